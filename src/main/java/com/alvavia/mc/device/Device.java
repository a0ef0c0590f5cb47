/*
 * Persists a discovered or managed network device as a JPA entity using property access: the
 * mapping annotations sit on the getters, so Hibernate reads and writes state through them. Each
 * device carries its network identity, access ports, location, a management state that starts as
 * DISCOVERED, connection timestamps and a list of static groups. getShortVersion is a derived
 * property, computed from version on every read. Equality follows the database id once one is
 * assigned, and object identity before that.
 */
package com.alvavia.mc.device;

import com.alvavia.service.device.FirmwareVersion;
import com.alvavia.service.device.grouping.DeviceGroupStaticImpl;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A network device known to the controller. Column names are the property
 * names: the device queries use the attribute names as SQL columns.
 */
@Entity
@Table(name = "Device")
public class Device implements Serializable {

    /**
     * Management state of a device. Stored as its ordinal.
     */
    public static enum MCStatus {
        /**
         * Because the value is stored as an ordinal, new constants must go at the end; inserting
         * one earlier shifts the meaning of existing rows.
         */
        DISCOVERED, MANAGED, ERROR, DELETED;

        /** Managed devices are the provisioned ones, including those in error. */
        public boolean isManaged() {
            // DISCOVERED and DELETED return false.
            return this == MANAGED || this == ERROR;
        }
    }

    private Long id;
    private String hwaddr;
    private String ipaddr;
    private String hostname;
    private String product;
    private String version;
    private String essid;
    private String wlanOpMode;
    private String authKey;
    private Integer sshPort;
    private Integer webUiPort;
    private Boolean webUiUsesHttps;
    private Double latitude;
    private Double longitude;
    /**
     * New devices start as DISCOVERED, which meets the non-null mcStatus column without a setter
     * call.
     */
    private MCStatus mcStatus = MCStatus.DISCOVERED;
    private Date lastStatsTime;
    private Date lastConnectTime;
    /**
     * A primitive int, so it starts at 0 and cannot hold null.
     */
    private int connectAttemptCount;
    private List<DeviceGroupStaticImpl> deviceGroups;

    public Device() {
    }

    /** Returns the device with the given id, or null. */
    public static Device findDeviceById(EntityManager em, Long id) {
        return em.find(Device.class, id);
    }

    @Id
    @GeneratedValue
    @Column(name = "device_id")
    public Long getId() {
        return id;
    }

    /**
     * Protected, so only Hibernate, subclasses and classes in this package can set the id.
     */
    protected void setId(Long id) {
        this.id = id;
    }

    public String getHwaddr() {
        return hwaddr;
    }

    public void setHwaddr(String hwaddr) {
        this.hwaddr = hwaddr;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The version number part of the firmware version (the whole version
     * when it cannot be parsed). Kept as a column so that it can be queried.
     */
    public String getShortVersion() {
        // No version means no short version.
        if (version == null) {
            return null;
        }
        try {
            // Any exception from parsing, not only a format error, falls back to returning the
            // full version string unchanged.
            return FirmwareVersion.parse(version).getVersionNumber();
        } catch (Exception e) {
            return version;
        }
    }

    // derived from version; the stored value is not read back
    protected void setShortVersion(String shortVersion) {
    }

    public String getEssid() {
        return essid;
    }

    public void setEssid(String essid) {
        this.essid = essid;
    }

    public String getWlanOpMode() {
        return wlanOpMode;
    }

    public void setWlanOpMode(String wlanOpMode) {
        this.wlanOpMode = wlanOpMode;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    /** SSH port, null for the system default */
    public Integer getSshPort() {
        return sshPort;
    }

    public void setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
    }

    /** Web UI port, null for the system default */
    public Integer getWebUiPort() {
        return webUiPort;
    }

    public void setWebUiPort(Integer webUiPort) {
        this.webUiPort = webUiPort;
    }

    public Boolean getWebUiUsesHttps() {
        return webUiUsesHttps;
    }

    public void setWebUiUsesHttps(Boolean webUiUsesHttps) {
        this.webUiUsesHttps = webUiUsesHttps;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Non-null column, so a device with a null status cannot be stored.
     */
    @Column(nullable = false)
    public MCStatus getMcStatus() {
        return mcStatus;
    }

    public void setMcStatus(MCStatus mcStatus) {
        this.mcStatus = mcStatus;
    }

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastStatsTime() {
        return lastStatsTime;
    }

    public void setLastStatsTime(Date lastStatsTime) {
        this.lastStatsTime = lastStatsTime;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastConnectTime() {
        return lastConnectTime;
    }

    public void setLastConnectTime(Date lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public int getConnectAttemptCount() {
        return connectAttemptCount;
    }

    public void setConnectAttemptCount(int connectAttemptCount) {
        this.connectAttemptCount = connectAttemptCount;
    }

    /** Static groups this device is a member of */
    @ManyToMany(targetEntity = DeviceGroupStaticImpl.class)
    @JoinTable(name = "Device_DeviceGroup",
            joinColumns = @JoinColumn(name = "device_id"),
            inverseJoinColumns = @JoinColumn(name = "device_group_id"))
    public List<DeviceGroupStaticImpl> getDeviceGroups() {
        // Returns whatever Hibernate loaded or the setter stored; it may be null on a device built
        // in code and never given groups.
        return deviceGroups;
    }

    public void setDeviceGroups(List<DeviceGroupStaticImpl> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    @Override
    public boolean equals(Object obj) {
        // An unsaved device (null id) equals only itself; two saved instances are equal when their
        // ids match, even if they were loaded in different sessions.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Device) || id == null) {
            return false;
        }
        // The other id is read through getId() rather than the field, so a Hibernate proxy
        // subclass, which passes the instanceof check, still gives its real id.
        return id.equals(((Device) obj).getId());
    }

    @Override
    public int hashCode() {
        // The hash changes from the identity hash to the id's hash at the moment an id is
        // assigned, which keeps it consistent with equals in both states.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        // String concatenation prints an unset hostname or hwaddr as null.
        return hostname + " (" + hwaddr + ")";
    }
}
