// Stand-in for org.richfaces.event.NodeExpandedEvent (RichFaces 3): a tree node was expanded or collapsed.
package org.richfaces.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;

public abstract class NodeExpandedEvent extends FacesEvent {

    public NodeExpandedEvent(UIComponent component) {
        super(component);
    }
}
