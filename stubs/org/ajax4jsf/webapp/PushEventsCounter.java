// Stand-in for org.ajax4jsf.webapp.PushEventsCounter (ajax4jsf / RichFaces 3): remembers that a push event arrived.
package org.ajax4jsf.webapp;

import java.io.Serializable;
import java.util.EventObject;

import org.ajax4jsf.event.PushEventListener;

public class PushEventsCounter implements PushEventListener, Serializable {

    private static final long serialVersionUID = 1L;

    private volatile boolean performed = false;

    public void onEvent(EventObject event) {
        performed = true;
    }

    public boolean isPerformed() {
        return performed;
    }
}
