// Stand-in for org.richfaces.renderkit.html.ExtendedDataTableRenderer (RichFaces 3): the extended table renderer;
// renders nothing here.
package org.richfaces.renderkit.html;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

import org.ajax4jsf.renderkit.ComponentVariables;
import org.richfaces.component.UIExtendedDataTable;

public class ExtendedDataTableRenderer extends Renderer {

    /**
     * Writes nothing in this stub, unlike RichFaces, whose renderer writes the start of the
     * table's HTML.
     */
    public void doEncodeBegin(ResponseWriter writer, FacesContext context, UIExtendedDataTable component,
            ComponentVariables variables) throws IOException {
    }
}
