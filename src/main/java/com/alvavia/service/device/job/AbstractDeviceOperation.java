package com.alvavia.service.device.job;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.eventlog.EventLogService.EventListener;
import com.alvavia.service.device.DeviceChangeSet;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.system.SystemSettings;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.beans.factory.annotation.Autowired;

import unnamed.Messages;

public abstract class AbstractDeviceOperation implements DeviceOperation, DeviceTask {

    private static LogProvider log = Logging.getLogProvider(AbstractDeviceOperation.class);

    // job properties
    @Autowired(required = true)
    protected DeviceService deviceService;

    @Autowired(required = true)
    protected SystemSettings systemSettings;

    protected Date startTime;

    // task properties
    private TaskStatus status = TaskStatus.PENDING;
    private Set<DeviceOperationProgressListener> listeners = new HashSet<DeviceOperationProgressListener>();

    // job properties
    private Device device;
    private String message;

    // metrics
    private int progress = 0;

    /** Optional parameter for customizing how the task will run. */
    public Trigger trigger = null;

    /**
     * Gets the current job message.
     */
    @Override
    public String getMessage2() {
        return message;
    }

    protected abstract void doOperation() throws Exception;

    @Override
    public void addProgressListener(DeviceOperationProgressListener listener) {
        if (TaskStatus.COMPLETED != status && TaskStatus.FAILED != status) {
            listeners.add(listener);
        }
    }

    /**
     * Notifies all listeners that the job has changed state or that its progress or message was updated.
     */
    private void notifyListeners() {
        for (DeviceOperationProgressListener listener : listeners) {
            listener.onChange(this);
        }
    }

    /**
     * Sets the start time, running the job.
     */
    @Override
    public final void run() {
        // do the actual activation work
        try {
            if (trigger != null && !trigger.shouldRun(this)) {
                log.warn(Messages.get("") + this);
                return;
            }

            startTime = new Date();
            onBeforeRun();
            status = TaskStatus.IN_PROGRESS;

            if (systemSettings.isMockDeviceOperations()) {
                simulateProvisioning();
            } else {
                doOperation();
            }

            if (status == TaskStatus.IN_PROGRESS) {
                status = TaskStatus.COMPLETED;
            }
        } catch (DeviceOperationFailure e) {
            reportFailure(e.eventType, e.getMessage(), e);
        } catch (Exception e) {
            reportFailure(EventType.UNKNOWN, Messages.get("") + e.getMessage(), e);
        } finally {
            try {
                // always call this event
                onFinished(status);
            } catch (Throwable t) {
                log.error(Messages.get("") + this);
            }

            // allows listeners to execute after onFinished
            notifyListeners();
            listeners.clear();
        }
    }

    @Override
    public final TaskStatus getStatus() {
        return status;
    }

    @Override
    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Simulates a provisioning run when device operations are mocked.
     */
    private final void simulateProvisioning() throws Exception {

        int percent = 0;
        while (percent < 100) {
            updateProgress(percent, Messages.get(""));
            log.info(String.format(Messages.get(""), getDevice(), percent, 100));
            Thread.sleep(1000);
            percent++;
        }

        // log the provisioning success event
        reportEvent(EventType.DEVICE_PROVISIONING_SUCCESS, Messages.get("") + getDevice().getHostname());
    }

    /**
     * Run method called right after the job is activated but before it does any work.
     */
    protected void onBeforeRun() {
    }

    /**
     * Called at the end of {@link #run()} with the status the job ended in.
     */
    protected void onFinished(TaskStatus endState) {
    }

    // progress handling

    /**
     * Updates the progress and message; percent values below 1 are raised to 1. Listeners are only notified when
     * something changed.
     */
    protected void updateProgress(int percent, String message) {
        percent = Math.max(1, percent);
        // don't send out any updates if there was none
        if (!(percent == progress && message.equals(this.message))) {
            progress = percent;
            this.message = message;
            notifyListeners();
            Thread.yield();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    // public helper methods

    protected void reportEvent(EventType eventLogType, String message) {
        // log the event
        log.info(String.format(Messages.get(""), device, eventLogType, message));
        this.message = message;
        notifyListeners();
        ServiceLocator.getEventLogService().recordEvent(eventLogType, message, device);
    }

    protected class DeviceOperationFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final EventType eventType;

        DeviceOperationFailure(EventType eventType, String message) {
            super(message);
            this.eventType = eventType;
        }
    }

    protected void reportFailure(EventType eventLogType, String message, Exception exception) {
        // defaults to convenient stack trace logging
        log.debug(String.format(Messages.get(""), getDevice()), exception);

        // set this job to failed
        status = TaskStatus.FAILED;

        // log the event
        this.message = message;
        ServiceLocator.getEventLogService().recordEventWithException(eventLogType, message, exception, device);
    }

    @Override
    public int getProgress() {
        return progress;
    }

    public AbstractDeviceOperation() {
        super();
    }

    @Override
    public ConcurrencyMode getConcurrencyMode() {
        return ConcurrencyMode.UNBOUNDED;
    }

    public interface Trigger {
        public <E extends AbstractDeviceOperation> boolean shouldRun(E operation);
    }

    protected static class DeviceHeartbeatListener implements EventListener {

        final BlockingQueue<Device> updatedDevices = new LinkedBlockingQueue<Device>();
        int updateCount = 0;
        final Device device;
        final long createdAt = System.currentTimeMillis();

        DeviceHeartbeatListener(Device device) {
            super();
            this.device = device;
        }

        @Override
        public void onNewEvent(EventLog eventLog) {
        }

        @Override
        public void onDeviceUpdate(DeviceChangeSet changeSet) {
            if (changeSet.getDevice().equals(device)) {
                Date dt = changeSet.timestamp;
                if (dt != null && dt.getTime() > createdAt) {
                    changeSet.getDevice().setConnectAttemptCount(0); // reset status
                    updatedDevices.add(changeSet.getDevice());
                    updateCount++;
                }
            }
        }

    }

}
