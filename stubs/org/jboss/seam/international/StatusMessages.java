// Stand-in for JBoss Seam 2: org.jboss.seam.international.StatusMessages, a plain list of queued messages
// (nothing renders them: there are no JSF views).
package org.jboss.seam.international;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jboss.seam.core.Interpolator;

/**
 * Concrete, with no instance() lookup, unlike Seam's abstract StatusMessages, which is reached
 * through StatusMessages.instance().
 */
public class StatusMessages implements Serializable {

    private final List<StatusMessage> messages = new ArrayList<StatusMessage>();

    public void add(String messageTemplate, Object... params) {
        add(StatusMessage.Severity.INFO, messageTemplate, params);
    }

    public void add(StatusMessage.Severity severity, String messageTemplate, Object... params) {
        addToControl(null, severity, messageTemplate, params);
    }

    public void addToControl(String id, String messageTemplate, Object... params) {
        addToControl(id, StatusMessage.Severity.INFO, messageTemplate, params);
    }

    public void addToControl(String id, StatusMessage.Severity severity, String messageTemplate, Object... params) {
        messages.add(new StatusMessage(severity, id, Interpolator.interpolate(messageTemplate, params)));
    }

    public void clear() {
        messages.clear();
    }
}
