/*
 * Read view of a device group: name, id, members, membership test, query filter.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;

import java.util.List;

public interface DeviceGroupView {

    List<Device> getDevices();

    String getName();

    boolean isMember(Device device);

    Long getId();

    DeviceAttributeQuery.Filter getFilter();
}
