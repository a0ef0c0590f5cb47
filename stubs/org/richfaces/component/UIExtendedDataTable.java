// Stand-in for org.richfaces.component.UIExtendedDataTable (RichFaces 3): a data table whose rows are chosen by
// row key; the row key of a list model is the row index.
package org.richfaces.component;

import javax.faces.component.UIData;

public abstract class UIExtendedDataTable extends UIData {

    public void setRowKey(Object rowKey) {
        setRowIndex(rowKey == null ? -1 : ((Integer) rowKey).intValue());
    }
}
