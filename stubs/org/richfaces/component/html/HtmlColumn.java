// Stand-in for org.richfaces.component.html.HtmlColumn (RichFaces 3): a table column with a width (no rendering).
package org.richfaces.component.html;

import javax.faces.component.UIColumn;

public class HtmlColumn extends UIColumn {

    private String width;

    public void setWidth(String width) {
        this.width = width;
    }
}
