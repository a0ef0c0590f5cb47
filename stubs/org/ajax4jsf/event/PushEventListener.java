// Stand-in for org.ajax4jsf.event.PushEventListener (ajax4jsf / RichFaces 3): receives push events.
package org.ajax4jsf.event;

import java.util.EventListener;
import java.util.EventObject;

public interface PushEventListener extends EventListener {

    void onEvent(EventObject event);
}
