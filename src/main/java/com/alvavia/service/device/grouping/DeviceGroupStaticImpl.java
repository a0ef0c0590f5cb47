/*
 * Defines a group whose members are an explicit, persisted list of devices, with the group kept in
 * the second-level cache. getFilter turns the list into an id IN filter for queries, while
 * isMember checks the in-memory list directly without any query.
 */
package com.alvavia.service.device.grouping;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.service.device.DeviceAttributeQuery.Filter;
import com.alvavia.service.device.DeviceAttributeDef;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class DeviceGroupStaticImpl extends DeviceGroup {

	private List<Device> devices;

	public DeviceGroupStaticImpl(String name, List<Device> devices) {
		this.setName(name);
		this.setDevices(devices);
	}

	protected DeviceGroupStaticImpl() {
	}

	@Override
	@Transient
	public Filter getFilter() {
		List<Device> devices = getDevices();
		if (devices.isEmpty())
			return Filter.EMPTY_RESULT_FILTER;
		else
			// the group's devices, by id
			return Filter.in(DeviceAttributeDef.idAttribute, devices);
	}

	@Override
	public boolean isMember(Device device) {
		// Membership depends on Device equality, because contains compares with equals.
		return devices.contains(device);
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	/**
	 * mappedBy makes deviceGroups on the Device side own the join, and persist is the only
	 * operation cascaded to the devices.
	 */
	@Override
	@ManyToMany(cascade = { CascadeType.PERSIST }, targetEntity = Device.class, mappedBy = "deviceGroups")
	public List<Device> getDevices() {
		return devices;
	}

}
