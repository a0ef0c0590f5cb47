/*
 * Records one reported value of a device attribute at a point in time in device_attr_value,
 * linking the attribute and device rows. The constructor stores the raw string and, when it parses
 * as a decimal, also a numeric copy. numValueDelta and the transient uptimeCount are only ever set
 * from outside the class. The static finders return all values for an attribute, the newest value
 * for one device and attribute pair, or the newest values per pair. That last one uses a native
 * SQL query whose IN list is built to match the number of devices given.
 */
package com.alvavia.mc.device;

import com.alvavia.service.device.AttributeValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.validator.NotNull;

import unnamed.Messages;

@Entity
@Table(name = "device_attr_value")
public class DeviceAttributeValue implements AttributeValue {
    private Long id;
    private String value;
    private BigDecimal numValue;
    private BigDecimal numValueDelta;
    private DeviceAttribute attribute;
    private Device device;
    private Date createdDate;
    /**
     * Marked transient, so it is never stored or loaded and stays null until a caller assigns it.
     */
    @Transient
    public BigDecimal uptimeCount;

    public DeviceAttributeValue(DeviceAttribute attribute, Device device, String value, Date date) {
        setAttribute(attribute);
        setDevice(device);
        setCreatedDate(date);
        setValue(value);
        // Parsing is tried after the string is stored; for example "42.50" gives numValue 42.50,
        // while "on" or a null value throws inside the try and leaves numValue null.
        try {
        	BigDecimal d = new BigDecimal(value);
        	setNumValue(d);
        } catch (Exception e) {
        	// non-numeric values keep no numeric value
        }
    }
    
    // Hibernate constructor
    DeviceAttributeValue() {
    }

    protected void setId(Long id) {
        this.id = id;
    }

    /** Gets the id for this instance */
    @Id
    @Column(name = "device_attr_value_id", updatable = false, nullable = false)
    @GeneratedValue()
    public Long getId() {
        return this.id;
    }
    
    /** Returns all device attribute values for the specified attribute */    
    public static List<DeviceAttributeValue> findAttributeValuesByAttribute(EntityManager em, DeviceAttribute attribute) {
        Query query = em.createQuery(Messages.get("select v from DeviceAttributeValue v where v.attribute = :attribute"));
        query.setParameter(Messages.get("attribute"), attribute);
        return query.getResultList();
    }

    /** Gets the attribute for this instance */
    @Override
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST,
            CascadeType.MERGE })
    @JoinColumn(name = "device_attr_id", nullable = false, updatable = false)
    public DeviceAttribute getAttribute() {
        return this.attribute;
    }

    public void setAttribute(DeviceAttribute attr) {
        this.attribute = attr;
    }

    /** Gets the device for this instance */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST,
            CascadeType.MERGE })
    @JoinColumn(name = "device_id", nullable = false, updatable = false)
    public Device getDevice() {
        return this.device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /** Gets the date this attribute value was created */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ctime", nullable = false, updatable = false)
    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date ctime) {
        this.createdDate = ctime;
    }

    @Override
    @Column(name = "value", nullable = false)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Not updatable, so the numeric copy written at insert stays even if setValue later changes
     * the text.
     */
    @Column(name = "num_value", nullable = true, updatable = false)
    public BigDecimal getNumValue() {
    	return numValue;
    }
    
    public void setNumValue(BigDecimal value) {
    	this.numValue = value;
    }

    @Column(name = "num_value_delta", nullable = true, updatable = false)
    public BigDecimal getNumValueDelta() {
        return numValueDelta;
    }

    public void setNumValueDelta(BigDecimal numValueDelta) {
        this.numValueDelta = numValueDelta;
    }
    
    // Finds device attribute value for the given device and attribute combination
    public static DeviceAttributeValue findDeviceAttributeValueByDeviceAndAttribute(EntityManager em,
    		Device device, DeviceAttribute attr) {
        try {
            // The subquery finds the latest ctime for this device and attribute, and the outer
            // query picks the row with that time; when there are no rows the catch returns null.
            return (DeviceAttributeValue) em.createQuery(
                  Messages.get("select v from DeviceAttributeValue v where v.attribute = :attribute and v.device = :device"
                          + " and v.createdDate = (select max(w.createdDate) from DeviceAttributeValue w"
                          + " where w.attribute = :attribute and w.device = :device)")).
                  setParameter(Messages.get("attribute"), attr).
                  setParameter(Messages.get("device"), device).
                  getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

	// Appends one parameter marker per value to the query
	private static void appendParametersMarkers(StringBuilder sb, int count) {
		// Writes a separator before every marker except the first, so a count of 3 yields marker,
		// separator, marker, separator, marker, and a count of 0 writes nothing.
		for (int i = 0; i < count; ++i) {
			if (i > 0)
				sb.append(Messages.get(", "));
			sb.append(Messages.get("?"));
		}
	}

	/**
	 * Finds the latest device stats, optionally restricted to the given devices.
	 */
	public static List<DeviceAttributeValue> findLatestDeviceStats(EntityManager em,
			List<Device> devices, List<DeviceAttribute> attrs) {
		// The correlated subquery keeps, for each device and attribute pair, the rows whose ctime
		// equals that pair's maximum, so rows tied at the newest time all appear.
		StringBuilder q = new StringBuilder(Messages.get("select v.* from device_attr_value v where v.ctime = (select max(w.ctime)"
				+ " from device_attr_value w where w.device_id = v.device_id and w.device_attr_id = v.device_attr_id)"));
		List<Long> deviceIds = Collections.emptyList();
		// With a null or empty device list no IN clause is added and deviceIds stays empty, so the
		// query covers every device.
		if (devices != null && !devices.isEmpty()) {
			deviceIds = new ArrayList<Long>(devices.size());
			q.append(Messages.get(" and v.device_id in ("));
			for (Device d : devices) {				
				// Ids are collected in list order so the positional markers line up with the
				// parameters bound below.
				deviceIds.add(d.getId());
			}
			appendParametersMarkers(q, deviceIds.size());
			q.append(Messages.get(")"));
		}
		// A native query mapped to this entity class, so each returned row becomes a
		// DeviceAttributeValue.
		Query query = em.createNativeQuery(q.toString(),
				DeviceAttributeValue.class);
		for (int i = 0; i < deviceIds.size(); ++i) {
			// Positional parameters start at 1, so the device at list index 0 binds to parameter
			// 1; for three devices, parameters 1 to 3 are bound.
			query.setParameter(i+1, deviceIds.get(i));
		}
		return (List<DeviceAttributeValue>) query.getResultList();
	}
}
