package com.alvavia.service.device.job;

import com.alvavia.mc.device.Device;
import com.alvavia.service.device.job.DeviceTask.TaskStatus;

public interface DeviceOperation {

    /**
     * Gets the device that this job is currently working with.
     */
    public Device getDevice();

    /**
     * Adds a callback handler that responds to job updates.
     */
    public void addProgressListener(DeviceOperationProgressListener listener);

    public TaskStatus getStatus();

    /**
     * The number of completed steps within the progress. The total number of steps must be determined by context of the
     * concrete class.
     */
    public int getCompletedSteps();

    /**
     * The total number of steps of the job.
     */
    public int getTotalSteps();

    /**
     * Descriptive text that can appear in a progress indicator.
     */
    public String getMessage2();

    /**
     * Gets a description of this operation, to be used for presentation purposes.
     */
    public String getDisplayName();

    /**
     * Gets essentially the percentage competed.
     */
    public int getProgress();

    /**
     * Implements a listener that gets called whenever the progress of a background job changes.
     */
    public interface DeviceOperationProgressListener {
        public void onChange(DeviceOperation task);
    }

}
