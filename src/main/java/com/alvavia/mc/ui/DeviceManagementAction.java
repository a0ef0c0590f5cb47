package com.alvavia.mc.ui;

import com.alvavia.mc.ScheduledTaskInfo;
import com.alvavia.mc.api.ScheduledActionWrapper;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroupPoliciesJson;
import com.alvavia.mc.device.DeviceListGridModel;
import com.alvavia.service.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.SchedulerException;
import org.richfaces.json.JSONException;

/**
 * Base of the actions that apply a device action to the selected devices, now or as a scheduled task.
 */
public abstract class DeviceManagementAction {

    public static class Action {
        /** Keys of {@link DeviceManagementAction#getActionParamMap()}. */
        public enum ActionParameter {
            ACTION_JSON
        }
    }

    private List<Device> selectedDevices = new ArrayList<Device>();

    private final ScheduledActionWrapper scheduledAction = new ScheduledActionWrapper();

    private DeviceGroupPoliciesJson.TriggerAction anyAction;

    private final Map<String, Object> actionParamMap = new HashMap<String, Object>();

    private DeviceListGridModel deviceListGridModel;

    public DeviceManagementAction() {
    }

    public void setSelectedDevices(List<Device> devices) {
        this.selectedDevices = devices;
        this.deviceListGridModel = null;
    }

    public List<Device> getSelectedDevices() {
        return selectedDevices;
    }

    /**
     * @return the selected devices that are managed
     */
    public List<Device> getManagedDevices() {
        List<Device> managed = new ArrayList<Device>();
        for (Device device : selectedDevices) {
            if (device.getMcStatus().isManaged()) {
                managed.add(device);
            }
        }
        return managed;
    }

    /**
     * @return the task info (name, schedule) of the action being edited or scheduled
     */
    public ScheduledTaskInfo getScheduledTaskInfo() {
        return scheduledAction.getScheduledTaskInfo();
    }

    public void setAnyAction(DeviceGroupPoliciesJson.TriggerAction action) {
        this.anyAction = action;
    }

    public Map<String, Object> getActionParamMap() {
        return actionParamMap;
    }

    /**
     * Applies the action to the selected devices.
     *
     * @param runNow true: run it here and now; false: hand it to the scheduler as a task with the current task info
     */
    public void scheduleTask(boolean runNow) throws JSONException, SchedulerException {
        scheduledAction.getScheduledTaskInfo().setUser(UserSettings.getCurrent().getUser());
        scheduledAction.initialize(selectedDevices, anyAction);
        if (runNow) {
            scheduledAction.executeTask();
        } else {
            ServiceLocator.getEntityService().createTask(getScheduledTaskInfo().getName(), scheduledAction);
        }
    }

    /**
     * @return grid of the selected devices; its status column follows the scheduled task while it runs
     */
    public DeviceListGridModel getDeviceListGridModel() {
        if (deviceListGridModel == null) {
            deviceListGridModel = new DeviceListGridModel(selectedDevices);
        }
        Long taskId = getScheduledTaskInfo().getId();
        if (taskId != null) {
            deviceListGridModel.setSchedulerContext(ServiceLocator.getEntityService().getRunningWorks().get(taskId));
        }
        return deviceListGridModel;
    }
}
