/*
 * Holds one automatic grouping choice: the device attribute to group by, the label to show for it
 * and where it sits in the display order. Only the attribute name decides identity, so equals and
 * hashCode both read that one field and ignore the label and the order.
 */
package com.alvavia.mc;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class AutoGrouping {
    
    /**
     * Label shown for the grouping; it plays no part in equality.
     */
    private String displayName;
    
    private String attributeName;
    
    /**
     * Position among the groupings; it is an Integer, so it can stay null when no order was given.
     */
    private Integer displayOrder;
    
    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public AutoGrouping(String attributeName, String displayName, Integer displayOrder) {
    	this.attributeName = attributeName;
    	this.displayName = displayName;
    	this.displayOrder = displayOrder;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoGrouping)) {
            return false;
        }
        // Only attributeName is compared, so two groupings on the same attribute are equal even
        // with different labels or orders, and a Set keeps just the first of them.
        EqualsBuilder eb = new EqualsBuilder();
        AutoGrouping that = (AutoGrouping) other;
        eb.append(this.attributeName, that.attributeName);
        return eb.isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects get equal hashes;
        // changing attributeName while the object sits in a hash-based collection makes it
        // unreachable there.
        return new HashCodeBuilder().append(attributeName).toHashCode();
    }
    
	/**
	 * @param attributeName the attributeName to set
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	
    public AutoGrouping() {
        super();
    }

	/**
	 * @return the attributeName
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the displayOrder
	 */
	public Integer getDisplayOrder() {
		return displayOrder;
	}

	/**
	 * @param displayOrder the displayOrder to set
	 */
	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	

}
