// Stand-in for org.richfaces.renderkit.html.ScrollableDataTableRenderer (RichFaces 3): the scrollable table
// renderer; renders nothing here.
package org.richfaces.renderkit.html;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

public class ScrollableDataTableRenderer extends Renderer {

    public void doEncodeEnd(ResponseWriter writer, FacesContext context, UIComponent component) throws IOException {
    }
}
