package com.alvavia.service.device;

import com.alvavia.mc.device.Device;

import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Devices with their values for a common list of attributes.
 */
public class DeviceAttributesList {

    /**
     * Common attributes for all entries.
     */
    public List<AttributeDescriptor> attributes;

    public List<Entry> entries;

    public static class Entry {

        public Device device;

        /**
         * Retrieved attribute values.
         */
        public List<AttributeValue> values;

        @Override
        public String toString() {
            return new ReflectionToStringBuilder(this).toString();
        }
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this).toString();
    }

}
