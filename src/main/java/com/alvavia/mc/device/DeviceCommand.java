/*
 * Stores a command queued for one device in device_command, together with its text, creation time
 * and retry count. A new command takes the current time when it is constructed.
 * findNextDeviceCommandsForDevice returns a device's commands oldest first, with the id breaking
 * ties, and getDeviceCommand loads a single command by its id. The public string constants are
 * command names.
 */
package com.alvavia.mc.device;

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
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.validator.NotNull;

import unnamed.Messages;

/**
 * @class DeviceCommand 
 * Represents device specific command instance.
 */

@Entity
@Table(name = "device_command")
public class DeviceCommand {

    /**
     * Command name constants; MC_SET_CONFIG and MC_GET_CONFIG differ from their string values,
     * which carry an extra CMD segment.
     */
    public final static String DEV_READY = "DEV_READY";
    public final static String MC_SET_CONFIG = "MC_CMD_SET_CONFIG";
    public final static String MC_GET_CONFIG = "MC_CMD_GET_CONFIG";
	public static final String MC_END_COMM = "MC_END_COMM";
    public final static String DEV_COMMAND_STATUS = "DEV_COMMAND_STATUS";
    private Long id;
    private String command;
    private Date createdDate;
    private Device device;
    /**
     * A primitive int, so a newly built command starts at 0 retries.
     */
    private int retryCount;
    
    // Hibernate constructor
    DeviceCommand() {
    }
    
    /**
     * Creates the command for specified device.
     * 
     * @param device
     *            specifies the current device
     * @param command
     *            command string
     */
    public DeviceCommand(Device device, String command) {
        super();
        setDevice(device);
        // The time taken here sets this command's position in the order returned by
        // findNextDeviceCommandsForDevice.
        setCreatedDate(new Date());
        setCommand(command);
    }

    protected void setId(Long id) {
        this.id = id;
    }

    /** Gets the id for this instance */
    @Id
    @Column(name = "device_command_id", updatable = false, nullable = false)
    @GeneratedValue()
    public Long getId() {
        return this.id;
    }

    /** Gets the MC command for this instance */
    @Column(name = "command", nullable = false, updatable = false)
    public String getCommand() {
        return command;
    }
    
    public void setCommand(String command) {
        this.command = command;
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
    
    /** Gets the date the command was created */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ctime", nullable = false, updatable = false)
    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date ctime) {
        this.createdDate = ctime;
    }

    /** Returns the command instance for specified id */
    public static DeviceCommand getDeviceCommand(EntityManager em, Long id) {
        Query query = em.createQuery(Messages.get("select c from DeviceCommand c where c.id = :id"));
        // getSingleResult throws NoResultException when no command has this id, unlike
        // findAttributeByNameOrNull, which returns null.
        return (DeviceCommand) query.setParameter(Messages.get("id"), id).getSingleResult();
    }
    
    /** Returns the next command instances for specified device instance */
    public static List<DeviceCommand> findNextDeviceCommandsForDevice(EntityManager em, Device device) {
        // Ordering by creation time and then by id gives a stable order when two commands share a
        // timestamp.
        Query query = em.createQuery(Messages.get("select c from DeviceCommand c where c.device = :device order by c.createdDate, c.id"));
        return query.setParameter(Messages.get("device"), device).getResultList();
    }
    
    /**
     * Mapped as not updatable, so calling setRetryCount on a stored command does not change the
     * column; only the count present at insert is written.
     */
    @Column(name = "retry_count", nullable = false, updatable = false)
	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
}
