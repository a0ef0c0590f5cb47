// Stand-in for org.richfaces.event.NodeSelectedEvent (RichFaces 3): a tree node was selected.
package org.richfaces.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;

public abstract class NodeSelectedEvent extends FacesEvent {

    public NodeSelectedEvent(UIComponent component) {
        super(component);
    }
}
