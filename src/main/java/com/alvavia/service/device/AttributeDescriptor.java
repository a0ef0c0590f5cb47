package com.alvavia.service.device;

/**
 * A device attribute: a built-in device field, a runtime statistic, a configuration key or a custom value.
 */
public interface AttributeDescriptor {

    public enum DeviceAttributeCategory {
        RUNTIME, CONFIG, CUSTOM, FIELDPROPERTY
    }

    public enum DeviceAttributeDataType {
        STRING, NUMERIC, DATE
    }

    /**
     * Attributes are looked up by this name, e.g. by a chart's selected metric.
     */
    String getName();

    String getDescription();

    DeviceAttributeCategory getCategory();

    DeviceAttributeDataType getDataType();
}
