// Stand-in for org.richfaces.component.html.HtmlExtendedDataTable (RichFaces 3): the HTML extended data table
// (no rendering here).
package org.richfaces.component.html;

import org.richfaces.component.UIExtendedDataTable;

public class HtmlExtendedDataTable extends UIExtendedDataTable {
}
