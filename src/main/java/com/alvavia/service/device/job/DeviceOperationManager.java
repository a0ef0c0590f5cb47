/*
 * Submits device work to a JobScheduler under a key built from the DeviceContext class name and
 * the device's hardware address. runExclusive runs plain code under that key and records it in a
 * thread-local, which lets executeTask give a synchronous task submitted from inside that code its
 * own key. createProxy returns a FirmwareChannel whose calls each become a DeviceContext task that
 * invokes the same method on an SshDeviceConfigurator holding the task's SSH connection. Async
 * void methods are submitted without waiting; other methods run through a SyncTaskExecutor, and a
 * failed task is rethrown as a RuntimeException.
 */
package com.alvavia.service.device.job;

import com.alvavia.mc.device.Device;
import com.alvavia.service.device.job.DeviceOperation.DeviceOperationProgressListener;
import com.alvavia.service.device.job.SshDeviceConnector.SshConnectionFactory.SshConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;

import unnamed.Messages;

public class DeviceOperationManager {

    private final JobScheduler scheduler;
    /**
     * Attached to every task submitted afterwards, not to tasks already submitted.
     */
    private List<DeviceOperationProgressListener> listeners = new ArrayList<DeviceOperationProgressListener>();
    /**
     * Holds the per-device key only while a runExclusive runnable is running on this thread.
     */
    private ThreadLocal<String> activeTaskKey = new ThreadLocal<String>();

    public DeviceOperationManager(JobScheduler jobScheduler) {
        scheduler = jobScheduler;
    }

    /**
     * Submits the operation to the scheduler.
     */
    public DeviceOperation execute(AbstractDeviceOperation task) {
        return executeTask(task, null);
    }

    /**
     * Submits the operation to the scheduler with the given task executor.
     */
    private DeviceOperation executeTask(AbstractDeviceOperation task, TaskExecutor taskExecutor) {

        Device device = task.getDevice();
        if (device == null) {
            throw new IllegalArgumentException(Messages.get(""));
        }
        if (device.getIpaddr() == null) {
            throw new IllegalArgumentException(Messages.get("") + device);
        }

        // Same key format as runExclusive, so operations and exclusive runs for one device share a
        // key.
        String taskKey = DeviceContext.class.getName() + Messages.get(":") + device.getHwaddr();

        for (DeviceOperationProgressListener listener : listeners) {
            // Ignored by a task that has already COMPLETED or FAILED.
            task.addProgressListener(listener);
        }

        // Only a task with an explicit executor gets the nested key; execute() passes null and
        // keeps the held key.
        if (taskKey.equals(activeTaskKey.get())) {
            // the key is already held by the current thread
            if (taskExecutor != null) {
                taskKey += Messages.get(":nested");
            }
        }

        scheduler.submit(taskKey, task, taskExecutor);

        return task;
    }

    public void runExclusive(final Device device, final Runnable runnable) {
        final String taskKey = DeviceContext.class.getName() + Messages.get(":") + device.getHwaddr();
        DeviceTask task = new DeviceTask() {
            TaskStatus status = TaskStatus.PENDING;

            @Override
            public void run() {
                try {
                    activeTaskKey.set(taskKey);
                    runnable.run();
                    // Reached only if the runnable returns normally; a thrown exception leaves
                    // PENDING, which the finally block turns into FAILED before the exception
                    // propagates.
                    status = TaskStatus.COMPLETED;
                } finally {
                    activeTaskKey.remove();
                    if (status != TaskStatus.COMPLETED) {
                        status = TaskStatus.FAILED;
                    }
                }
            }

            @Override
            public ConcurrencyMode getConcurrencyMode() {
                return ConcurrencyMode.UNBOUNDED;
            }

            @Override
            public TaskStatus getStatus() {
                return status;
            }

        };

        scheduler.submit(taskKey, task, null);
    }

    /**
     * Obtains a proxy object, where any calls on the interface are propagated to the device. Void methods annotated
     * with {@link FirmwareChannel.Async} are run asynchronously. All other method calls are synchronous.
     */
    public FirmwareChannel createProxy(Device device) {

        SshDeviceConfigurator configurator = new SshDeviceConfigurator();
        configurator.device = device;

        return (FirmwareChannel) Proxy.newProxyInstance(FirmwareChannel.class.getClassLoader(),
                new Class<?>[] { FirmwareChannel.class }, new DeviceProxyJSchInvocationHandler(configurator));
    }

    public void addListener(DeviceOperationProgressListener l) {
        listeners.add(l);
    }

    private class DeviceProxyJSchInvocationHandler implements InvocationHandler {

        private SshDeviceConfigurator configurator;

        private DeviceProxyJSchInvocationHandler(SshDeviceConfigurator configurator) {
            super();
            this.configurator = configurator;
        }

        @Override
        public Object invoke(Object proxy, Method method, final Object[] args) throws Throwable {

            // Compares proxies by identity without running a device task.
            if (method.getName().equals(Messages.get("equals"))) {
                return proxy == args[0] ? Boolean.TRUE : Boolean.FALSE;
            }

            // run any JSch calls within the DeviceOperationManager
            DeviceContext template = scheduler.getBean(DeviceContext.class);
            // Single-element array lets the anonymous task hand the method's result back to this
            // method.
            final Object[] ret = new Object[] { null };

            DeviceContext task = new DeviceContext(template, configurator.device) {
                @Override
                protected void runWithConnection(SshConnection sshc) throws Exception {
                    configurator.sshConnection = sshc;
                    configurator.context = this;
                    try {
                        // The method is called on the configurator, so it must implement every
                        // FirmwareChannel method; a wrapped cause is rethrown with its own message
                        // so AbstractDeviceOperation.run records it through reportFailure.
                        ret[0] = method.invoke(configurator, args);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() != null) {
                            throw new Exception(e.getCause().getMessage(), e.getCause());
                        }
                        throw e;
                    } finally {
                        // The configurator is shared by all calls on this proxy, so its connection
                        // and context are cleared after each call.
                        configurator.sshConnection = null;
                        configurator.context = null;
                    }

                }
            };

            Class<?> returnType = method.getReturnType();
            FirmwareChannel.Async annotation = method.getAnnotation(FirmwareChannel.Async.class);

            if (returnType == void.class && annotation != null) {
                execute(task);
            } else {
                // blocks execution of this method until complete
                executeTask(task, new SyncTaskExecutor());
            }

            // For the synchronous path the task has already run, so a FAILED status carries the
            // message that reportFailure stored.
            if (task.getStatus() == DeviceTask.TaskStatus.FAILED) {
                throw new RuntimeException(task.getMessage2());
            } else {
                return ret[0];
            }
        }
    }

}
