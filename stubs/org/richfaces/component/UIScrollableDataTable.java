// Stand-in for org.richfaces.component.UIScrollableDataTable (RichFaces 3): a scrollable data table (no rendering).
package org.richfaces.component;

import javax.faces.component.UIData;

public abstract class UIScrollableDataTable extends UIData {
}
