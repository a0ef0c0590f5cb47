/*
 * Persists system log entries as JPA entities, each with a type, a message, an optional stack
 * trace, a creation time and an optional device. The public constructor stamps the creation time,
 * while the device and the stack trace are set afterwards through their setters. The two static
 * finders read entries back newest first: one is filtered by device, the other covers all rows,
 * and both cap the count with setMaxResults.
 */
package com.alvavia.mc;

import com.alvavia.mc.device.Device;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An entry of the system log, about a device or about the system.
 */
@Entity
@Table(name = "EventLog")
public class EventLog {

    /**
     * Stored by name (EnumType.STRING on eventType), so renaming a constant orphans existing rows,
     * while reordering constants is harmless.
     */
    public static enum EventType {
        UNKNOWN,
        SYSTEM_UPDATE,
        DEVICE_DISCOVERED,
        DEVICE_CONNECT_FAILURE,
        DEVICE_STATE_TRANSITION,
        DEVICE_PROVISIONING_SCHEDULED,
        DEVICE_PROVISIONING_SUCCESS,
        DEVICE_PROVISIONING_FAILURE,
        DEVICE_FIRMWARE_UPGRADE_SCHEDULED,
        DEVICE_FIRMWARE_UPGRADE_SUCCESS,
        DEVICE_FIRMWARE_UPGRADE_FAILURE
    }

    /**
     * Filled in by the provider when the entity is persisted; it is null until then.
     */
    @Id
    @GeneratedValue
    @Column(name = "event_log_id")
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private EventType eventType;

    private String message;

    @Lob
    private String stackTrace;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date createdTime;

    /**
     * Nullable foreign key: a null device is what marks a system-wide entry.
     */
    @ManyToOne
    @JoinColumn(name = "device_id", nullable = true)
    private Device device;

    /**
     * The no-arg constructor required by Hibernate.
     */
    protected EventLog() {}

    /**
     * Sets createdTime to the current clock time, so each entry built this way meets the non-null
     * column; device and stackTrace start null.
     */
    public EventLog(EventType eventType, String message) {
        this.eventType = eventType;
        this.message = message;
        this.createdTime = new Date();
    }

    /** Newest events of the device first, at most max of them. */
    public static List<EventLog> findRecentEventsForDevice(EntityManager em, Device device, int max) {
        // The id is a second sort key, so entries with equal timestamps still come back in a fixed
        // order, higher ids first; with max 10 and 25 matching rows, only the 10 newest are
        // returned.
        return em.createQuery("select e from EventLog e where e.device = ?1 order by e.createdTime desc, e.id desc")
                .setParameter(1, device).setMaxResults(max).getResultList();
    }

    /** Newest events first, at most max of them. */
    public static List<EventLog> findRecentEventsForSystem(EntityManager em, int max) {
        // There is no where clause, so device entries are included along with system ones.
        return em.createQuery("select e from EventLog e order by e.createdTime desc, e.id desc")
                .setMaxResults(max).getResultList();
    }

    public Long getId() {
        return id;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
