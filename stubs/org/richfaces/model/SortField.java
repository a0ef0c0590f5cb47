// Stand-in for org.richfaces.model.SortField (RichFaces 3): a JavaBean naming a sort column and its direction.
package org.richfaces.model;

import java.io.Serializable;

public class SortField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Boolean ascending;

    public SortField(String name, Boolean ascending) {
        this.name = name;
        this.ascending = ascending;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getAscending() {
        return ascending;
    }

    public void setAscending(Boolean ascending) {
        this.ascending = ascending;
    }
}
