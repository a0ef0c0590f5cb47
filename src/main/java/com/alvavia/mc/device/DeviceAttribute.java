/*
 * Maps a named, typed device attribute to the device_attribute table and provides static lookups
 * over it. The public constructors require a non-empty name and copy it into the description. The
 * package-private no-argument constructor is left for the persistence provider, which reads and
 * writes state through the annotated getters and their setters. The three finders run JPQL queries
 * that carry query-cache, read-only and cache-region hints, and the entity itself sits in the
 * second-level cache with non-strict read-write use. Equality and hashing depend only on the
 * generated id, so they only tell instances apart once a row has an id.
 */
package com.alvavia.mc.device;

import com.alvavia.service.device.AttributeDescriptor;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import unnamed.Messages;

/**
 * @class DeviceAttribute
 * Represents a device attribute.
 */
@Entity
@Table(name = "device_attribute")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class DeviceAttribute implements AttributeDescriptor {
    private Long id;
    private String name;
    private String description;
    private DeviceAttributeCategory category;
    private DeviceAttributeDataType dataType;
	private boolean isUpTimeAgg;
	private Boolean rolloverValues;
    private Date createdDate;
    private Boolean archived;

    /**
     * Creates the attribute with given name and data type
     * 
     * @param name
     *            the attribute name
     * @param dataType
     *            specifies the attribute data type
     */
    public DeviceAttribute(String name, DeviceAttributeDataType dataType) {
        // Delegates to the four-argument constructor with RUNTIME category and no uptime
        // aggregation, so the same non-empty name check applies.
        this(name, dataType, AttributeDescriptor.DeviceAttributeCategory.RUNTIME, false);
    }

    /*
     * Provides defaults: 
     * 	- RUNTIME category, 	
     * 	- String dataType, 
     * 	- no uptime aggregation, 
     * 	- name used as description.
     * 
     * @param name
     * 	          the attribute name
     */
    public DeviceAttribute(String name) {
        // A null or empty name fails in the delegated constructor with IllegalArgumentException.
        this(name, DeviceAttributeDataType.STRING, AttributeDescriptor.DeviceAttributeCategory.RUNTIME, false);
    }

    /**
     * The setters are protected while the getters carry the mapping annotations, so the
     * persistence provider uses these property accessors to fill in loaded rows.
     */
    protected void setId(Long id) {
        this.id = id;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setCategory(DeviceAttributeCategory category) {
        this.category = category;
    }

    protected void setUpTimeAgg(boolean isUpTimeAgg) {
        this.isUpTimeAgg = isUpTimeAgg;
    }

    // Hibernate constructor
    DeviceAttribute() {
    }

    /**
     * Creates the attribute with given name and data type and category
     * 
     * @param name
     *            the attribute name
     * @param dataType
     *            specifies the attribute data type
     * @param category
     *            specifies the attribute category
     * @param uptimeAgg
     *            specifies whether attribute is uptime aggregated
     */
    public DeviceAttribute(String name, DeviceAttributeDataType dataType, DeviceAttributeCategory category, boolean uptimeAgg) {
        super();
        // Rejects null and empty names before any field is set; a name made only of spaces has a
        // length above zero and passes.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(Messages.get(""));
        }
        this.name = name;
        // The description starts as a copy of the name; setDescription can replace it later, but
        // the attr_desc column does not accept null.
        this.description = name;
        this.dataType = dataType;
        this.category = category;
        this.isUpTimeAgg = uptimeAgg;
        // The creation time is the moment of construction; the ctime column is not updatable, so
        // setCreatedDate only affects the stored value before the first insert.
        this.createdDate =  new Date();
    }
    
    @Id
    @Column(name = "device_attr_id", updatable = false, nullable = false)
    @GeneratedValue
    public Long getId() {
        return id;
    }

    /**
     * The attr_name column is unique and not null, which is what lets findAttributeByNameOrNull
     * expect at most one row.
     */
    @Override
    @Column(name = "attr_name", nullable = false, unique = true)
    public String getName() {
        return name;
    }

    /**
     * Stored by enum constant name, so renaming a constant stops existing rows from loading, while
     * reordering constants does not.
     */
    @Override
    @Column(name = "data_type", nullable = false)
    @Enumerated(EnumType.STRING)
    public DeviceAttributeDataType getDataType() {
        return dataType;
    }

    /** Gets the date the attribute was created */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ctime", nullable = false, updatable = false)
    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date ctime) {
        this.createdDate = ctime;
    }
    
    public void setRolloverValues(Boolean rolloverValues) {
        this.rolloverValues = rolloverValues;
    }

    /**
     * Mapped as not updatable, so the uptime-aggregation flag keeps the value it had at insert.
     */
    @Column(name = "is_uptime_agg", updatable = false, nullable = true)
    public boolean isUpTimeAgg() {
        return isUpTimeAgg;
    }

    @Override
    @Column(name = "category", nullable = false)
    @Enumerated(EnumType.STRING)
    public DeviceAttributeCategory getCategory() {
        return this.category;
    }

    @Override
    public boolean equals(Object obj) {
        // Two distinct instances are equal only when both have the same non-null id, so unsaved
        // instances are equal only to themselves.
        if (this == obj) {
            return true;
        } else if (!(obj instanceof DeviceAttribute)) {
            return false;
        } else {
            return this.getId() != null && this.getId().equals(((DeviceAttribute) obj).getId());
        }
    }    
    
    @Override
    public int hashCode() {
        // Matches equals: every instance without an id hashes to 0, and the id is narrowed to int,
        // so for example ids 1 and 4294967297 both hash to 1.
        return id == null ? 0 : id.intValue();
    }
    
    // returns all device attributes
    public static List<DeviceAttribute> findAllAttributes(EntityManager em) {
    	// Loads every row; the hints are set before getResultList so the result can be served from
    	// the named cache region.
    	Query q = em.createQuery(Messages.get("select a from DeviceAttribute a"));
		q.setHint(Messages.get("org.hibernate.cacheable"), true);
		q.setHint(Messages.get("org.hibernate.readOnly"), true);		
		q.setHint(Messages.get("org.hibernate.cacheRegion"), Messages.get("query.DeviceAttribute"));
    	return q.getResultList();
    }

    // returns all device attributes by category
    public static List<DeviceAttribute> findAttributesByCategory(EntityManager em, DeviceAttributeCategory category) {
    	// Binds the category enum as the query parameter; when no row matches, the returned list
    	// is empty rather than null.
    	Query q = em.createQuery(Messages.get("select a from DeviceAttribute a where a.category = :category"));
		q.setHint(Messages.get("org.hibernate.cacheable"), true);
		q.setHint(Messages.get("org.hibernate.readOnly"), true);	
		q.setHint(Messages.get("org.hibernate.cacheRegion"), Messages.get("query.DeviceAttribute"));
        q.setParameter(Messages.get("category"), category);
    	return q.getResultList();
    }

    /**
     * Returns the ATTRIBUTE object with matching name from the database.
     * Returns null if no ATTRIBUTE matched that name.
     */
    public static DeviceAttribute findAttributeByNameOrNull(EntityManager em, String name) {
        try {
			Query q = em.createQuery(Messages.get("select a from DeviceAttribute a where a.name = :name"));
			q.setParameter(Messages.get("name"), name);
			q.setHint(Messages.get("org.hibernate.cacheable"), true);
			q.setHint(Messages.get("org.hibernate.readOnly"), true);
			q.setHint(Messages.get("org.hibernate.cacheRegion"), Messages.get("query.DeviceAttribute"));
            // getSingleResult throws NoResultException when no name matches, and that case is
            // turned into null below; any other persistence exception propagates.
            return (DeviceAttribute) q.getSingleResult();

        } catch (javax.persistence.NoResultException e) {
            return null;
        }
    }

    /**
     * No constructor sets rolloverValues, so a newly built instance reports null here.
     */
    public Boolean getRolloverValues() {
    	return rolloverValues;
    }
    
    /**
     * No constructor sets archived either, so a new instance reports null until setArchived is
     * called.
     */
    public Boolean isArchived() {
		return archived;
	}
    
	public void setArchived(Boolean archived) {
		this.archived = archived;
	}
    
    public void setDataType(DeviceAttributeDataType dataType) {
        this.dataType = dataType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    @Column(name = "attr_desc", nullable = false)
    public String getDescription() {
        return description;
    }

    @Override
	public String toString() {
		// Builds the text by reflection over the fields of this instance.
		return (new ReflectionToStringBuilder(this)).toString();
	}

}
