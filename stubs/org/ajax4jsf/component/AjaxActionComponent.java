// Stand-in for org.ajax4jsf.component.AjaxActionComponent (ajax4jsf / RichFaces 3): an ajax command component.
package org.ajax4jsf.component;

import javax.faces.component.UICommand;

public abstract class AjaxActionComponent extends UICommand {

    public abstract void setData(Object data);

    public abstract void setOncomplete(String oncomplete);
}
