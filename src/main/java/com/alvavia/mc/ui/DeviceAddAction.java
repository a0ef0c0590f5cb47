/*
 * Schedules device discovery as a stored task. A dialog fills the addresses and the device group,
 * then execute() stamps the current user on the task and hands this object to the entity service
 * under the task's name. The scheduler keeps the settings through toJSON() and later restores them
 * with fromJSON(), which also swaps in the stored ScheduledTaskInfo. executeTask() then asks the
 * device manager to discover the saved addresses.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.ScheduledTaskInfo;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.task.EntityService.ScheduledTask;

import java.util.ArrayList;
import java.util.List;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.quartz.SchedulerException;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

/**
 * Scheduled task that adds devices: probes the given network addresses (device discovery), optionally through the
 * remote network of a device group.
 */
@Name("deviceAddAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceAddAction implements ScheduledTask, ModalDialogController.ModalDialogBase {

    /**
     * JSON keys shared by toJSON() and fromJSON(). Renaming one makes tasks stored earlier
     * unreadable.
     */
    private static final String ADDRESSES = "addresses";
    private static final String DEVICE_GROUP = "deviceGroup";

    /**
     * Holds the name, user and immediate flag. execute() reads it, and fromJSON() replaces it with
     * the stored copy.
     */
    private ScheduledTaskInfo scheduledTaskInfo = new ScheduledTaskInfo();

    /**
     * Each entry is one non-empty token from the dialog text.
     */
    private List<String> addresses = new ArrayList<String>();

    private String deviceGroup;

    /**
     * @return the addresses to probe, separated by white space or commas
     */
    public String getAddresses() {
        // Joins the entries with a single space whatever the input used, so "a,b  c" reads back as
        // "a b c".
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(address);
        }
        return sb.toString();
    }

    public void setAddresses(String addresses) {
        this.addresses = new ArrayList<String>();
        for (String address : addresses.trim().split("[\\s,]+")) {
            if (address.length() > 0) {
                this.addresses.add(address);
            }
        }
    }

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(String deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    /**
     * Stores the task (new or edited) with the scheduler.
     */
    public void execute() throws JSONException, SchedulerException {
        // The user must be set before createTask stores the task.
        scheduledTaskInfo.setUser(UserSettings.getCurrent().getUser());
        ServiceLocator.getEntityService().createTask(scheduledTaskInfo.getName(), this);
        ModalDialogController.getInstance().closeModalPanel();
    }

    @Override
    @Restrict("true")
    public boolean executeTask() {
        // Always reports success. The discovery outcome is not checked here.
        ServiceLocator.getDeviceManager().discoverDevices(addresses, deviceGroup, null);
        return true;
    }

    @Override
    @Restrict("true")
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ADDRESSES, new JSONArray(addresses));
        json.put(DEVICE_GROUP, deviceGroup);
        return json;
    }

    @Override
    @Restrict("true")
    public void fromJSON(JSONObject json, ScheduledTaskInfo scheduledTaskInfo) throws JSONException {
        this.scheduledTaskInfo = scheduledTaskInfo;
        JSONArray list = json.getJSONArray(ADDRESSES);
        this.addresses = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            addresses.add(list.getString(i));
        }
        // A missing group comes back as null.
        this.deviceGroup = json.optString(DEVICE_GROUP, null);
    }

    @Override
    public void setScheduled(boolean isScheduled) {
        // The dialog's "scheduled" flag is the inverse of the stored immediate flag.
        scheduledTaskInfo.setImmediate(!isScheduled);
    }

    @Override
    public boolean isScheduled() {
        return !scheduledTaskInfo.isImmediate();
    }

    @Override
    public ScheduledTaskInfo getScheduledTaskInfo() {
        return scheduledTaskInfo;
    }

    @Override
    public String getIncludeViewId() {
        return "/deviceAdd.xhtml";
    }

    @Override
    public String getShowModalPanelName() {
        return "deviceAddPanel";
    }

    @Override
    public String getShowModalPanelParameters() {
        return "";
    }
}
