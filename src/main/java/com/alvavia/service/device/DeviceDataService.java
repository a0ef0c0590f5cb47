package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.service.device.archive.PingStatsStore;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.richfaces.json.JSONException;
import org.richfaces.model.SortField;

public interface DeviceDataService {

    public AttributeValue getAttributeValue(Device dev, AttributeDescriptor attr);

    public List<AttributeValue> getAttributeValues(List<Device> devices, List<AttributeDescriptor> attributes);

    /**
     * Returns all devices with corresponding attribute values.
     */
    public DeviceAttributesList loadAttributes(List<Device> devices, List<AttributeDescriptor> attrs);

    public void setAttributeSettings(AttributeDescriptor attribute, String description, boolean archived);

    /**
     * Applies the attribute value to its device.
     *
     * @param attributeValue
     */
    public void applyValue(AttributeValue attributeValue);

    public void fillSearchResult(List<AttributeDescriptor> attrs, DeviceAttributeQuery.Filter filter, SortField sortField[], DeviceSearchResult result);

    public List<AttributeDescriptor> getAttributes();

    /**
     * Applies changes to the device.
     */
    public void applyChanges(DeviceChangeSet set, Map<String, String> securityContext);

    public void setArchiveBufferSizes(Map<String, Integer> bufferSizes) throws JSONException;

    public com.alvavia.mc.device.DeviceAttribute createAttribute(String name, AttributeDescriptor.DeviceAttributeDataType dataType, AttributeDescriptor.DeviceAttributeCategory cat, boolean visibility, String dc);

    /**
     * Resets all values in this attribute.
     *
     * @param a Attribute to be cleared.
     */
    public void clearAttribute(AttributeDescriptor a);

    public List<AttributeDescriptor> getAttributesByCategory(AttributeDescriptor.DeviceAttributeCategory cat);

    public PingStatsStore.PingStatsRecord[] getPingStats(String targetAddr, Device d, AttributeDescriptor a);

    /**
     * Returns available time intervals.
     */
    public List<DateAggregationLevel> getAggregationLevels();

    /**
     * Sets a numeric value of an attribute for a device.
     *
     * @param d     Device for record.
     * @param a     Attribute for record.
     * @param value Value to be set.
     */
    public void setNumericAttribute(Device d, AttributeDescriptor a, BigDecimal value);

    /**
     * Refreshes data.
     */
    public void refresh();

    public static interface DateAggregationLevel {

        public String getName();

        public long getInterval();

        public int getMaxRecords();
    }

    public static interface DeviceSearchResult {

        public void addRow(Object[] rowData);


    }
}
