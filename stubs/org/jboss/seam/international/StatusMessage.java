// Stand-in for JBoss Seam 2: org.jboss.seam.international.StatusMessage, one queued message.
package org.jboss.seam.international;

import java.io.Serializable;

/**
 * No getters here, unlike Seam's StatusMessage.
 */
public class StatusMessage implements Serializable {

    public enum Severity {
        INFO, WARN, ERROR, FATAL
    }

    private final Severity severity;
    private final String controlId;
    private final String summary;

    public StatusMessage(Severity severity, String controlId, String summary) {
        this.severity = severity;
        this.controlId = controlId;
        this.summary = summary;
    }
}
