/*
 * Sits between the services and the per-session listeners as a single application-scoped relay. On
 * creation it registers itself once with the event log, the device group service and the device
 * manager's progress events. Sessions add and remove their own listeners at any time, and each
 * callback is passed on unchanged to every listener registered at that moment. onDestroy
 * unregisters from the event log and device group services.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.AutoGrouping;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceChangeSet;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.job.DeviceOperation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Application-wide fan-out: registers once with the event log, device group and device services and forwards
 * every callback to the registered per-session listeners.
 */
@Name("deviceEventListenerProxy")
@Scope(ScopeType.APPLICATION)
public class DeviceEventListenerProxy implements DeviceEventListener {

    /**
     * Iteration works on a snapshot. A listener can therefore be added or removed while a callback
     * is being dispatched, from another thread or inside the callback, without a
     * ConcurrentModificationException.
     */
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<DeviceEventListener>();

    @Create
    public void onCreate() {
        // The device manager's progress events arrive here as onChange calls.
        ServiceLocator.getEventLogService().addListener(this);
        ServiceLocator.getDeviceGroupService().addListener(this);
        ServiceLocator.getDeviceManager().addProgressListener(this);
    }

    @Destroy
    public void onDestroy() {
        ServiceLocator.getEventLogService().removeListener(this);
        ServiceLocator.getDeviceGroupService().removeListener(this);
    }

    public void addListener(DeviceEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes by identity: the session listeners are dynamic proxies that do not answer equals/hashCode themselves.
     */
    public void removeListener(final DeviceEventListener listener) {
        // Compares by reference, so only that exact instance is removed. An equal but distinct
        // object stays registered.
        listeners.removeIf(new Predicate<DeviceEventListener>() {
            public boolean test(DeviceEventListener l) {
                return l == listener;
            }
        });
    }

    @Override
    public void onNewEvent(EventLog event) {
        // Listeners are called in registration order on the caller's thread. If one throws, the
        // loop ends and later listeners miss that event. The same holds for every callback below.
        for (DeviceEventListener l : listeners) {
            l.onNewEvent(event);
        }
    }

    @Override
    public void onDeviceUpdate(DeviceChangeSet event) {
        for (DeviceEventListener l : listeners) {
            l.onDeviceUpdate(event);
        }
    }

    @Override
    public void onChange(DeviceOperation task) {
        for (DeviceEventListener l : listeners) {
            l.onChange(task);
        }
    }

    @Override
    public void onDeviceGroupCreate(DeviceGroupView group) {
        for (DeviceEventListener l : listeners) {
            l.onDeviceGroupCreate(group);
        }
    }

    @Override
    public void onDeviceGroupRemove(DeviceGroupView group) {
        for (DeviceEventListener l : listeners) {
            l.onDeviceGroupRemove(group);
        }
    }

    @Override
    public void onDeviceAdd(DeviceGroupView group, Device device) {
        for (DeviceEventListener l : listeners) {
            l.onDeviceAdd(group, device);
        }
    }

    @Override
    public void onDeviceRemove(DeviceGroupView group, Device device) {
        for (DeviceEventListener l : listeners) {
            l.onDeviceRemove(group, device);
        }
    }

    @Override
    public void onAutoGroupCreate(AutoGrouping autoGrouping) {
        for (DeviceEventListener l : listeners) {
            l.onAutoGroupCreate(autoGrouping);
        }
    }

    @Override
    public void onAutoGroupRemove(AutoGrouping autoGrouping) {
        for (DeviceEventListener l : listeners) {
            l.onAutoGroupRemove(autoGrouping);
        }
    }

    @Override
    public void onAutoGroupUpdate(AutoGrouping autoGrouping) {
        for (DeviceEventListener l : listeners) {
            l.onAutoGroupUpdate(autoGrouping);
        }
    }
}
