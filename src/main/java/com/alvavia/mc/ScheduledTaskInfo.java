/*
 * Persists the description of a scheduled task as a JPA entity: the component that runs it, its
 * state serialized as JSON, its schedule and counters about its runs. The class holds data only
 * and contains no scheduling logic; its one static helper looks a task up by id. Dates, status and
 * process count are all filled in from outside through the setters.
 */
package com.alvavia.mc;

import java.util.Date;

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
 * A stored scheduled task: the Seam component that runs it, its JSON state,
 * its schedule (start, end, repeat interval) and the outcome of its last run.
 * Not final: transient (immediate, never stored) tasks extend it.
 */
@Entity
@Table(name = "ScheduledTaskInfo")
public class ScheduledTaskInfo {

    /** Unit of the repeat interval */
    public static enum IntervalType {
        /**
         * Stored by name, so the constant names are part of the database format.
         */
        MINUTE, HOUR, DAY
    }

    /** Outcome of the last run */
    public static enum Status {
        /**
         * Also stored by name; a task that has never run may have a null status, because no
         * default is set here.
         */
        PENDING, SUCCESS, FAILED
    }

    /**
     * Generated key, null until the row is persisted; callers can use that to tell an unsaved task
     * from a stored one.
     */
    @Id
    @GeneratedValue
    @Column(name = "scheduled_task_id")
    private Long id;

    private String name;

    private String componentName;

    @Lob
    private String jsonString;

    /**
     * None of the date fields are set automatically; each stays null until its setter is called.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    /**
     * The column is named interval_value rather than interval, so native SQL must use that name,
     * while JPQL still uses the property name interval.
     */
    @Column(name = "interval_value")
    private Integer interval;

    @Enumerated(EnumType.STRING)
    private IntervalType intervalType;

    @Enumerated(EnumType.STRING)
    private Status status;

    /**
     * An Integer, so it is null until first set; any code that increments it must handle the null
     * case.
     */
    private Integer processCount;

    /**
     * A primitive boolean, so it starts false and can never be null in Java.
     */
    private boolean immediate;

    /**
     * Nullable, so a task may have no owning user.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = true)
    private User user;

    public ScheduledTaskInfo() {}

    /** Returns the task with the given id, or null. */
    public static ScheduledTaskInfo getScheduledTaskInfoById(EntityManager em, long id) {
        // The primitive id is boxed to Long for the em.find call.
        return em.find(ScheduledTaskInfo.class, id);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** Repeat interval in intervalType units; null when not repeated */
    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public IntervalType getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(IntervalType intervalType) {
        this.intervalType = intervalType;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Integer getProcessCount() {
        return processCount;
    }

    public void setProcessCount(Integer processCount) {
        this.processCount = processCount;
    }

    /** Run once, now, instead of on a schedule */
    public boolean isImmediate() {
        return immediate;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
