/*
 * Builds a modal dialog that sorts selected devices into upgrade groups, lets the user pick one
 * firmware file per group, and schedules or runs the upgrade as a task. init feeds the devices to
 * createUpdateGrouping, which keys them by product and current version, loads the firmware offered
 * for each key, and merges keys whose offers differ only by each other's current versions. execute
 * hands this object to the entity service as a task. toJSON stores each chosen file id with its
 * device ids, and fromJSON rebuilds the grouping from that data and re-applies the choices,
 * splitting groups where devices chose differently. executeTask then upgrades each group that has
 * a choice.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.ScheduledTaskInfo;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.ui.ModalDialogController.ModalDialogBase;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.task.EntityService.ScheduledTask;
import com.alvavia.service.device.DeviceManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage.Severity;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

import unnamed.Messages;

@Name("deviceFirmwareUpgradeAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceFirmwareUpgradeAction implements ScheduledTask, ModalDialogBase {

	/**
	 * One dialog row: devices that share a current firmware version, the firmware files offered
	 * for them, and the file id the user chose; a null id means no choice, which toJSON and
	 * executeTask skip.
	 */
	public class FirmwareUpgradeGroup {
		private List<Device> devices;
		private List<FirmwareFileInfo> firmwareList;
		private String message;
		private String version;
		/**
		 * Bound from the dialog through the setter; fromJSON also writes the field directly when
		 * restoring a saved task.
		 */
		private Long selectedfirmwareFileInfoId;
		
		public List<Device> getDevices() {
		    return devices;
		}
		
        public String getMessage() {
			return message;
		}

        private FirmwareUpgradeGroup(String version, List<FirmwareFileInfo> firmwareList) {
			this.version = version;
			this.firmwareList = firmwareList;
		}

        public void setSelectedfirmwareFileInfoId(Long selectedfirmwareFileInfoId) {
			this.selectedfirmwareFileInfoId = selectedfirmwareFileInfoId;
		}

        public Long getSelectedfirmwareFileInfoId() {
			return selectedfirmwareFileInfoId;
		}

		/**
		 * Creates the list on first use, so a group built by the constructor has a null device
		 * list until its first device is added.
		 */
		public void addDevice(Device device) {
			if (devices == null) {
				devices = new ArrayList<Device>(5);
			}
			devices.add(device);
		}
		
		public String getVersion() {
			return version;
		}
		
		public List<FirmwareFileInfo> getFirmwareList() {
			return firmwareList;
		}

	}

    @In
    private FacesMessages facesMessages;

    /**
     * Size of the device list last passed to createUpdateGrouping, counting the devices it
     * skipped; only the dialog height uses it.
     */
    private int deviceCount = 0;
    
    private List<FirmwareUpgradeGroup> upgradeGrouping;
    
    @Logger
    private static Log log;

    /**
     * Replaced wholesale by fromJSON with the stored task's info.
     */
    private ScheduledTaskInfo scheduledTaskInfo = new ScheduledTaskInfo();
    
    @In(required=false,create=true) private EntityManager em;

    @Override
    public void setScheduled(boolean isScheduled) {
        scheduledTaskInfo.setImmediate(!isScheduled);
    }

    @Override
    public ScheduledTaskInfo getScheduledTaskInfo() {
        return scheduledTaskInfo;
    }

    @Override
    public String getIncludeViewId() {
        return Messages.get("");

    }

    /**
     * The method-level restriction evaluates to true and takes the place of the class-level
     * logged-in check. Each group is handled separately, and a failing upgrade is logged while the
     * loop goes on, so the method returns true even if every upgrade fails.
     */
    @Override
    @Restrict("true")
    @End
    public boolean executeTask()
    {
        log.info(Messages.get(""));
        DeviceManager service = ServiceLocator.getDeviceManager();
        for (FirmwareUpgradeGroup upgradeGroup : this.upgradeGrouping)                
        {
            // A group without a choice is skipped; it is logged as an error only when it had
            // firmware to choose from, since a group with an empty list could never get a choice.
            if (upgradeGroup.selectedfirmwareFileInfoId == null) {
                if (!upgradeGroup.firmwareList.isEmpty())
                    log.error(Messages.get(""), upgradeGroup.getVersion());
                continue;
            }
            // The file is looked up by id through the injected entity manager at run time rather
            // than kept from the dialog.
            FirmwareFileInfo fileInfo = FirmwareFileInfo.getFirmwareFileInfoById(em, upgradeGroup.selectedfirmwareFileInfoId);
            try {
                log.info(Messages.get(""), upgradeGroup.getDevices(), fileInfo);
                service.upgradeFirmware(upgradeGroup.getDevices(), fileInfo, null);
            } catch (Exception ex) {
                log.error(Messages.get(""), ex);
            }
        }
        return true;
    }

    @Override
    @Restrict("true")
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Keys are file ids written as strings, since JSON object keys are strings, and fromJSON
        // reads them back with Long.valueOf. Example: a group choosing file 42 for devices 3 and 8
        // gives {"42":[3,8]}.
        for (FirmwareUpgradeGroup group : this.upgradeGrouping) {
            if (group.selectedfirmwareFileInfoId == null)
                continue;
            JSONArray devices = new JSONArray();
            for (Device device : group.getDevices()) {
                devices.put(device.getId());
            }
            json.put(String.valueOf(group.selectedfirmwareFileInfoId), devices);
        }
        return json;
    }

    /**
     * Restores from toJSON's data: each key's devices are looked up, missing or unmanaged ones are
     * dropped, the key is resolved to a file id, and the grouping is rebuilt from all kept devices
     * before the choices are re-applied.
     */
    @Override
    @Restrict("true")
    @Begin(nested = true)
    public void fromJSON(JSONObject json, ScheduledTaskInfo scheduledTaskInfo) throws JSONException {
        this.scheduledTaskInfo = scheduledTaskInfo;
        
        DeviceManager p = ServiceLocator.getDeviceManager();
        Map<Long,List<Device>> firmwareMap = new HashMap<Long,List<Device>> ();
        // Collects kept devices across all keys; a key whose file id cannot be resolved still
        // contributes its devices here, so they reappear in the grouping without a choice.
        List <Device> deviceList = new ArrayList<Device>();
        Iterator ik = json.keys();
        while (ik.hasNext()) {
            String key = ik.next().toString();
            List<Device> devices = new ArrayList<Device>();
            JSONArray deviceIds = json.getJSONArray(key);
            for (int i=0; i < deviceIds.length(); i++) {
                Long id = deviceIds.getLong(i);
                Device device = p.findDeviceById(id);
                if(device != null && device.getMcStatus().isManaged())
                {
                    devices.add(device);
                    deviceList.add(device);
                }
            }
            // A key with no kept devices is dropped before the id lookup, which also guarantees
            // that devices.get(0) below exists.
            if (devices.isEmpty())
            {
                continue;
            }

            Long fileId = null;
            try {
                // fileIds are stored here as strings!
                fileId = Long.valueOf(key);
            } catch(NumberFormatException nfe) {
                // A non-numeric key is taken as a firmware version: it is matched against the
                // files offered for the first kept device's product and version, and the first
                // file with exactly that version gives the id.
                try {
                    List<FirmwareFileInfo> firmwares = p.parseFirmwareFiles(devices.get(0).getProduct(), devices.get(0).getVersion());
                    for (FirmwareFileInfo firmware : firmwares) {
                        if(firmware.getVersion().equals(key)) {
                            fileId = firmware.getId();
                            break;
                        }
                    }
                } catch(ParseException pe) {
                    log.error(Messages.get(""), pe);
                }
            }
            if (fileId != null)
                firmwareMap.put(fileId, devices);
            else
                log.error(Messages.get("") + key);
        }
        
        // The grouping is rebuilt from the devices' current state, so groups and offered files may
        // differ from when the task was saved.
        createUpdateGrouping(deviceList);
        
        // map devices to groups
        Map<Device, FirmwareUpgradeGroup> deviceMap = new HashMap<Device, FirmwareUpgradeGroup>();
        // Each device maps to its rebuilt group; the map is updated when a device moves, so a
        // later key for that device finds its current group.
        Iterator <FirmwareUpgradeGroup> groups = this.upgradeGrouping.iterator();
        while (groups.hasNext()) {
            FirmwareUpgradeGroup group = groups.next();
            Iterator <Device> devices = group.devices.iterator();
            while (devices.hasNext()) {
                Device device = devices.next();
                deviceMap.put(device, group);
            }
        }

        // try to restore selected (non-default) selectedFirmwarefileInfo
        Iterator<Entry<Long, List<Device>>> it = firmwareMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, List<Device>> entry = it.next();
            // the group split off for this firmware file, by the group its devices leave
            Map<FirmwareUpgradeGroup, FirmwareUpgradeGroup> newGroups = new HashMap<FirmwareUpgradeGroup, FirmwareUpgradeGroup>();
            Iterator<Device> devices = entry.getValue().iterator();
            while (devices.hasNext()) {
                Device device = devices.next();
                FirmwareUpgradeGroup upgradeGroup = deviceMap.get(device);
                if (upgradeGroup == null) {
                    log.error(Messages.get("") + device);
                    continue;
                }
                // The device's group already selects this file, so nothing changes.
                if (entry.getKey().equals(upgradeGroup.selectedfirmwareFileInfoId))
                    continue;
                boolean found = false;
                Iterator<FirmwareFileInfo>ff = upgradeGroup.firmwareList.iterator();
                while(ff.hasNext()) {
                    FirmwareFileInfo firmware = ff.next();
                    if(entry.getKey().compareTo(firmware.getId())==0) {
                        found = true;
                        // The first device to meet a group without a choice sets the choice for
                        // the whole group; a device of that group stored under another key is
                        // split off when that key comes up, so which devices keep the original
                        // group follows HashMap order.
                        if (upgradeGroup.selectedfirmwareFileInfoId == null)
                            upgradeGroup.selectedfirmwareFileInfoId = firmware.getId();
                        else {
                            // A device whose group already chose a different file moves to a split
                            // group with the same version and offers. Example: group G chose file
                            // 5 and devices A and B are stored under file 7; both leave G and land
                            // in one new group choosing 7, appended to the grouping.
                            upgradeGroup.devices.remove(device);
                            FirmwareUpgradeGroup newGroup = newGroups.get(upgradeGroup);
                            if (newGroup == null) {
                                newGroup = new FirmwareUpgradeGroup(upgradeGroup.version, upgradeGroup.firmwareList);
                                newGroup.selectedfirmwareFileInfoId = firmware.getId();
                                this.upgradeGrouping.add(newGroup);
                                newGroups.put(upgradeGroup, newGroup);
                            }
                            newGroup.addDevice(device);
                            // Keeps the map current so a later key for this device finds the split
                            // group.
                            deviceMap.put(device, newGroup);
                        }
                    }
                }
                // The stored file is no longer offered for this device's group, so the device
                // keeps the group's choice, or none.
                if(!found)
                    log.error(String.format(Messages.get(""), device));
            }
        }
    }

    @End
    public void cancel()
    {
        // Clearing the grouping discards the dialog state; execute calls this only after
        // createTask has been given the object with its grouping still set.
        this.upgradeGrouping = null;
        ModalDialogController.getInstance().closeModalPanel();
    }


    private void createUpdateGrouping(List<Device> devices) {
        // A LinkedHashMap keeps groups in the order their product and version first appear among
        // the devices.
        LinkedHashMap<String, FirmwareUpgradeGroup> firmwareGroupMap = new LinkedHashMap<String, FirmwareUpgradeGroup>();
        DeviceManager p = ServiceLocator.getDeviceManager();
        for (Device d : devices)
        {
            // Unmanaged devices and devices without a reported version get an info message and are
            // left out of every group.
            if(!d.getMcStatus().isManaged())
            {
                String message = Messages.get("");
                facesMessages.add(Severity.INFO, message, d.getHostname(), d.getHwaddr());
                continue;
            }
            String dv = d.getVersion();
            if (dv == null)
            {
                String message = Messages.get("");
                facesMessages.add(Severity.INFO, message, d.getHostname(), d.getHwaddr());
                continue;
            }
            // The key joins product and version, so devices of different products with the same
            // version get separate groups; the firmware list is parsed once per key.
            String devKey = "" + d.getProduct() + Messages.get("/") + d.getVersion();

            FirmwareUpgradeGroup upgradeGroup;
            try {
                upgradeGroup = firmwareGroupMap.get(devKey);
                if (upgradeGroup == null) {
                    upgradeGroup = new FirmwareUpgradeGroup(dv, p.parseFirmwareFiles(d.getProduct(), dv));
                    firmwareGroupMap.put(devKey, upgradeGroup);
                }
                upgradeGroup.addDevice(d);
            } catch (ParseException e) {
                String message = Messages.get("");
                facesMessages.add(Severity.INFO, message, d.getHostname(), d.getHwaddr(), e.getMessage());
            }
            
        }
        
        // Merges groups whose offers agree apart from their own versions: a candidate joins the
        // first earlier group where every file missing from the other list, as decided by
        // contains, carries the other group's version. Example: a group at 1.0 offering [1.1, 2.0]
        // and one at 1.1 offering [1.0, 2.0] merge; the first takes the second's devices, keeps
        // version 1.0 and ends with [1.1, 2.0, 1.0].
        List<FirmwareUpgradeGroup> groupingList = new ArrayList<FirmwareUpgradeGroup>();
        for (Entry<String, FirmwareUpgradeGroup> e : firmwareGroupMap.entrySet()) {
            boolean match = false;
            Iterator<FirmwareUpgradeGroup> it = groupingList.iterator();
            while(it.hasNext()) {
                match = true;                
                FirmwareUpgradeGroup group = it.next();
                // A candidate with nothing on offer never merges and stays its own group.
                if (e.getValue().firmwareList.isEmpty()) {
                    match = false;
                }
                FirmwareFileInfo currentVersion = null;
                for (FirmwareFileInfo firmware : group.firmwareList) {
                    if (!e.getValue().firmwareList.contains(firmware)) {
                        if (!e.getValue().version.equals(firmware.getVersion())) {
                            match = false;
                            break;
                        }
                    }
                }
                if (match) {
                    for (FirmwareFileInfo firmware : e.getValue().firmwareList) {
                        if (!group.firmwareList.contains(firmware)) {
                            if (!group.version.equals(firmware.getVersion())) {
                                match = false;
                                break;
                            }
                            // The candidate's file missing from the group's list is the one at the
                            // group's own version; the last such file is appended on merge so the
                            // joined devices are offered it too.
                            currentVersion = firmware;
                        }
                    }
                }
                if (match) {
                    group.devices.addAll(e.getValue().devices);
                    if (currentVersion != null)
                        group.firmwareList.add(currentVersion);
                    break;
                }
            }
            if (!match) {
                groupingList.add(e.getValue());
            }
        }
        this.upgradeGrouping = groupingList;
        this.deviceCount = devices.size();
    }

    private void setDefaultScheduleName() {
        Date currentDate = new Date();
        // The default task name is the prefix plus the current date in the user's localized date
        // format; it is set only by init, so a task restored by fromJSON keeps its stored name.
        scheduledTaskInfo.setName(Messages.get("Firmware upgrade ") + FacesUtils.getLocalizedDateFormat().format(currentDate));
    }
    
    /**
     * Closes any open dialog first; a null or empty list only adds an error message and returns
     * null, leaving the grouping untouched.
     */
    @Begin(nested=true)
    public String init(List<Device> devices)
    {
        ModalDialogController.getInstance().closeModalPanel();
        if(devices == null || devices.isEmpty())
        {

            this.facesMessages.add(Severity.ERROR, Messages.get(""));
            return null;
        }
        
        createUpdateGrouping(devices);

        setDefaultScheduleName();

        ModalDialogController.getInstance().showModalPanel(this);

            
        return Messages.get("");
    }

    @Override
    public String getShowModalPanelParameters()
    {
        JSONObject params = new JSONObject();
        // The params object is empty; the height grows by 20 per device over a base of 300, so
        // five devices give 400.
        int height=300 + this.deviceCount*20;
        String parameterString = Messages.get("{\"params\":%s,\"height\":%d}");
        return String.format(parameterString, params.toString(), height);
    }

    @End
    public String execute()
    {
        try
        {
            // The current user is recorded on the task info before the task is created.
            this.scheduledTaskInfo.setUser(UserSettings.getCurrent().getUser());
            ServiceLocator.getEntityService().createTask(DeviceFirmwareUpgradeAction.class.getName(), this);
            this.facesMessages.add(Messages.get(""));
            // The dialog is cleared and closed only after the task exists; on failure it stays
            // open with an error message and a null outcome.
            cancel();
        } catch(Exception ex) {
            this.facesMessages.add(Severity.ERROR, Messages.get(""), ex.getMessage());
            log.error(Messages.get(""), ex);
            return null;
        }
        return Messages.get("");
    }

    public Collection<FirmwareUpgradeGroup> getUpgradeGrouping() {
        return upgradeGrouping;
    }

    @Override
    public boolean isScheduled() {
        return !scheduledTaskInfo.isImmediate();
    }

    @Override
    public String getShowModalPanelName() {
        return Messages.get("");
    }

}
