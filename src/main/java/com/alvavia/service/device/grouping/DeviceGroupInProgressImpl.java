/*
 * Defines a group whose members are the devices that currently have an operation in the device
 * manager, so the list is rebuilt on each call instead of stored. getFilter turns that live list
 * into an id IN filter, and the inherited isMember queries through it.
 */
package com.alvavia.service.device.grouping;

import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.job.DeviceOperation;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.DeviceAttributeQuery.Filter;
import com.alvavia.service.device.DeviceAttributeDef;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
public class DeviceGroupInProgressImpl extends DeviceGroupCriteriaImpl
		implements DeviceGroupView {

	@Override
	@Transient
	public List<Device> getDevices() {
		List<DeviceOperation> operations = ServiceLocator.getDeviceManager()
				.getOperations();
		List<Device> result = new ArrayList<Device>(operations.size());
		// Adds one entry per operation, so a device with two operations appears twice.
		for (DeviceOperation operation : operations)
			result.add(operation.getDevice());
		return result;
	}

	@Override
	@Transient
	public Filter getFilter() {
		if (this.getDevices().isEmpty())
			return Filter.EMPTY_RESULT_FILTER;
		else
			// the group's devices, by id
			return Filter.in(DeviceAttributeDef.idAttribute,
					getDevices());
	}

	protected DeviceGroupInProgressImpl() {
	}

	/**
	 * Both constructors take the device service from DEVICE_REPOSITORY through the implicit parent
	 * constructor, and the inherited isMember needs it.
	 */
	public DeviceGroupInProgressImpl(String name) {
		super.setName(name);
	}

}
