/*
 * Declares the task service contract: finding stored tasks by criteria, loading one as a task
 * object, creating, running and deleting tasks, and tracking work in progress by task id. Tasks
 * move between their object form and a ScheduledTaskInfo row through toJSON and fromJSON. Batch
 * tasks expose a SchedulerWork whose items each carry an id and a status.
 */
package com.alvavia.service.task;

import com.alvavia.mc.ScheduledTaskInfo;
import com.alvavia.service.device.job.DeviceTask;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.SchedulerException;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

/**
 * The scheduled task service: user tasks stored as {@link ScheduledTaskInfo} rows and run by Quartz.
 */
public interface EntityService {

    /**
     * A task that can be stored and scheduled; it is a Seam component, restored with {@link #fromJSON}.
     */
    public interface ScheduledTask {

        /**
         * Restores the task's state from the JSON kept in the row; the row itself is passed in as
         * well.
         */
        void fromJSON(JSONObject json, ScheduledTaskInfo taskInfo) throws JSONException;

        /**
         * Produces the state that is stored as the row's JSON and later handed back to fromJSON.
         */
        JSONObject toJSON() throws JSONException;

        void setScheduled(boolean scheduled);

        boolean isScheduled();

        ScheduledTaskInfo getScheduledTaskInfo();

        boolean executeTask();
    }

    /**
     * A task whose work is a batch of items.
     */
    public interface ScheduledTaskExt extends ScheduledTask {

        SchedulerWork getSchedulerWork();
    }

    public interface SchedulerWork {

        public interface ScheduledWorkItem {

            Long getId();

            /**
             * May throw any exception; the item's outcome is then read through getStatus.
             */
            void execute() throws Exception;

            DeviceTask.TaskStatus getStatus();
        }

        List<ScheduledWorkItem> getRunnables();

        boolean isParallelExecution();
    }

    public static class ScheduledTaskInfoSearchCriteria {

        public enum Operator {
            /**
             * toString yields the comparison symbol, so an operator can be written straight into
             * query text.
             */
            greaterThanEqual(">="), lessThanEqual("<=");

            private final String symbol;

            private Operator(String symbol) {
                this.symbol = symbol;
            }

            @Override
            public String toString() {
                return symbol;
            }
        }

        /** The sortable columns: properties of {@link ScheduledTaskInfo}. */
        public enum Property {
            /**
             * The constant names must match the ScheduledTaskInfo field names exactly, so renaming
             * a field there means renaming the constant here.
             */
            name, startDate, endDate, interval, intervalType, processCount, status, modifiedDate
        }

        public String name;
        public String field;
        public Object fieldValue;
        public Property property;
        public Object propertyValue;
        public Date startDate;
        public Date endDate;
        public ScheduledTaskInfo.Status status;
        public ScheduledTaskInfo.IntervalType intervalType;
        public Boolean immediate;
        public String componentName;
        public Integer processCount;
        public Integer interval;
        public Map<String, Boolean> sortOrder;
        public String userName;
        public String scheduleName;
        public Date lastRunStartDate;
        public Date lastRunEndDate;
        public Map<Property, Boolean> sortOrderBy;
        public Operator scheduledTimeSearchOperator;
    }

    List<ScheduledTaskInfo> findScheduledTasks(ScheduledTaskInfoSearchCriteria criteria);

    ScheduledTask loadTask(long taskId);

    /**
     * Keyed by ScheduledTaskInfo id; a lookup with the id of a task that has no work registered
     * gives null.
     */
    Map<Long, SchedulerWork> getRunningWorks();

    void schedule(Runnable runnable) throws SchedulerException;

    long createTask(String name, ScheduledTask task) throws JSONException, SchedulerException;

    void runNow(long taskId);

    void deleteTask(long taskId);

}
