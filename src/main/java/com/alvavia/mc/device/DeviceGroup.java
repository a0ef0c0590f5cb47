/*
 * Abstract base entity for device groups, mapped to the DeviceGroup table with a generated id and
 * a unique name of up to 50 characters. The static finders load a group by id, where em.find gives
 * null when no such group exists. They also search by name through a named query that compares the
 * lowercased stored name with a lowercased pattern.
 */
package com.alvavia.mc.device;

import com.alvavia.service.device.DeviceGroupView;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.validator.Length;

import unnamed.Messages;

@Entity
@Table(name = "DeviceGroup")
@NamedQueries({
    // Matching against lower(name) is only case-insensitive because the finder lowercases the
    // pattern; wildcards such as % must be part of the pattern itself.
    @NamedQuery(
    	      name="findDeviceGroupByDeviceNamePattern", query="select dg from DeviceGroup dg where lower(dg.name) like :namePattern")
})
public abstract class DeviceGroup implements DeviceGroupView {

	protected Long id;
	protected String name;

	// Find DeviceGroup instance by id
	public static DeviceGroup findDeviceGroupById(EntityManager em, Long id) {
		return em.find(DeviceGroup.class, id);
	}
	
    public static List<DeviceGroup> findDeviceGroupsByNamePattern(EntityManager em, String namePattern) {
        // Calls toLowerCase on the pattern, so a null pattern throws NullPointerException before
        // the query runs.
        return (List<DeviceGroup>)em.createNamedQuery(Messages.get("findDeviceGroupByDeviceNamePattern")).setParameter(Messages.get("namePattern"), namePattern.toLowerCase()).getResultList();
    }
	
	/**
	 * Returns device group name.
	 */
	@Column(unique = true, nullable = false)
	@Length(max = 50)
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the name for the device group.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/** Gets the id for this instance */
	@Override
	@Id
	@Column(name = "device_group_id")
	@GeneratedValue
	public Long getId() {
		return this.id;
	}

	// Sets the id for this instance
	protected void setId(Long id) {
		this.id = id;
	}

	// Hibernate requirement
	protected DeviceGroup() {
		super();
	}

	@Override
	public String toString() {
		return Messages.get("") + this.name + Messages.get("");
	}
}
