package com.alvavia.service.device;

public interface AttributeValue {

    /**
     * Get the attribute this value belongs to
     */
    public AttributeDescriptor getAttribute();

    /**
     * Get the current value
     */
    public Object getValue();
}
