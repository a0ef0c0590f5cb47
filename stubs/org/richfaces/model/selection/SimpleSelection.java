// Stand-in for org.richfaces.model.selection.SimpleSelection (RichFaces 3): the row keys selected in a data table.
package org.richfaces.model.selection;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SimpleSelection implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Object> keys = new HashSet<Object>();

    public Iterator<Object> getKeys() {
        return keys.iterator();
    }

    public void addKey(Object rowKey) {
        keys.add(rowKey);
    }
}
