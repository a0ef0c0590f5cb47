package com.alvavia.service.device.job;

/**
 * A unit of background work run by the {@link JobScheduler}.
 */
public interface DeviceTask extends Runnable {

    public enum TaskStatus {
        PENDING, IN_PROGRESS, COMPLETED, FAILED
    }

    /**
     * How the scheduler runs the task: UNBOUNDED on its own thread, POOLED on the shared thread pool.
     */
    public enum ConcurrencyMode {
        UNBOUNDED, POOLED
    }

    public TaskStatus getStatus();

    public ConcurrencyMode getConcurrencyMode();

}
