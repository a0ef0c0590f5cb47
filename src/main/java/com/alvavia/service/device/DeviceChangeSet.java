/*
 * Records the attribute changes made to one device and writes each new value onto that device as
 * it goes. Most setters look up an attribute descriptor, read the device's current property
 * through BeanUtils, write the new value, then pass the old and new values to recordChange.
 * recordChange keeps the list of edited attributes and the map of old/new pairs in step. Repeated
 * edits collapse to one pair measured from the first old value. Both collections are handed out as
 * the live fields.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

import unnamed.Messages;

/**
 * Description of the changes made to a device. Attribute values that did not
 * change are not recorded.
 *
 * @see AttributeDescriptor
 */
public class DeviceChangeSet {

    public Date timestamp = null;

    public boolean dirty = false;

    private final Device device;

    /**
     * Edited attributes.
     */
    private List<AttributeDescriptor> attributes = new ArrayList<AttributeDescriptor>();

    /**
     * Recorded changes.
     */
    private Map<AttributeDescriptor, Object[]> changes = new HashMap<AttributeDescriptor, Object[]>();

    public DeviceChangeSet(Device currentDevice) {
        device = currentDevice;
    }

    public void setDescription(String s) {
        AttributeDescriptor attributeToSet = DeviceAttributeDef.findByName("");
        setAttribute(attributeToSet, s);
    }

    /**
     * Returns edited attributes.
     */
    public List<AttributeDescriptor> getAttributes() {
        return attributes;
    }

    /**
     * Example: recording A→B and then B→A removes the {A,B} pair, resets oldValue to A and finds
     * it equal to B→A's new value, so the attribute drops out of both collections.
     */
    public void recordChange(AttributeDescriptor attr, Object oldValue, Object newValue) {
        Object[] recorded = changes.remove(attr);
        if (recorded != null) {
            // changed before in this set: compare with the value before the first change
            attributes.remove(attr);
            oldValue = recorded[0];
        }
        // Two nulls count as unchanged, while exactly one null counts as a change. Non-null values
        // are compared with equals.
        if (oldValue == null || newValue == null) {
            if (oldValue != newValue) {
                attributes.add(attr);
                changes.put(attr, new Object[]{oldValue, newValue});
            }
        } else if (!oldValue.equals(newValue)) {
            attributes.add(attr);
            changes.put(attr, new Object[]{oldValue, newValue});
        }
    }

    public Device getDevice() {
        return device;
    }

    protected void setVersion(String s) {
        AttributeDescriptor attr = DeviceAttributeDef.findByName("version");
        setAttribute(attr, s);
    }

    protected void setProduct(String s) {
        AttributeDescriptor attr = DeviceAttributeDef.findByName("product");
        setAttribute(attr, s);
    }

    protected void setEssid(String s) {
        AttributeDescriptor attr = DeviceAttributeDef.findByName("essid");
        setAttribute(attr, s);
    }

    public void setAuthKey(String key) {
        // The descriptor-based property write comes first and records the change; the direct
        // device call then follows it.
        setAttribute(DeviceAttributeDef.authKeyAttribute, key);
        device.setAuthKey(key);
    }

    public void setIpAddress(String ip) {
        AttributeDescriptor attr = DeviceAttributeDef.findByName("ipaddr");
        setAttribute(attr, ip);
    }

    public Map<AttributeDescriptor, Object[]> getChanges() {
        return changes;
    }

    public void setMcStatus(Device.MCStatus status) {
        Device.MCStatus current;
        if ((current = device.getMcStatus()) != status) {
            device.setMcStatus(status);
        }
        // The change is recorded even when the status was already equal. recordChange then
        // discards it because old and new are equal.
        recordChange(DeviceAttributeDef.mcStatusAttribute, current, status);
    }

    public void setAttribute(AttributeDescriptor attribute, String value) {
        try {
            // The old value is read in BeanUtils' string form, so the recorded pair holds strings
            // on both sides.
            String cur = BeanUtils.getProperty(device, attribute.getName());
            BeanUtils.setProperty(device, attribute.getName(), value);
            recordChange(attribute, cur, value);
        } catch (Exception e) {
            throw new RuntimeException(
                    String.format(Messages.decode(""), attribute.getName()),
                    e
            );
        }
    }

    public void setHostname(String hostname) {
        AttributeDescriptor attr = DeviceAttributeDef.findByName("hostname");
        setAttribute(attr, hostname);
    }

    private void recordValueChange(AttributeDescriptor attr, AttributeValue oldC, AttributeValue newC) {
        // A missing holder counts as a null value, so adding or removing a holder is handled like
        // a value change to or from null.
        Object oldV = oldC != null ? oldC.getValue() : null;
        Object newV = newC != null ? newC.getValue() : null;
        recordChange(attr, oldV, newV);
    }

}
