/*
 * Merges the device group, event log and device operation progress listener interfaces into one
 * type. It also defines shared string names: event names such as window load, column selection
 * change, device group change and device update, plus ids of page regions to update.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.job.DeviceOperation;
import com.alvavia.service.eventlog.EventLogService;

public interface DeviceEventListener extends DeviceGroupService.DeviceGroupEventListener, EventLogService.EventListener, DeviceOperation.DeviceOperationProgressListener {

    public static final String onWindowLoad = "onWindowLoad";
    
    public static final String onColumnSelectionChange = "onColumnSelectionChange";
    
    //update regions
    public static final String REGION_messageDeviceStatistics = "messageDeviceStatistics";

    public static final String REGION_notificationPanel = "globalnotificationpanelinner";
    
    public static final String REGION_deviceGroupsTree = "deviceGroupsTree";

    public static final String REGION_systemUpdateDialog = "systemUpdateDialogInclude";

    public static final String selectedDeviceGroupChange = "selectedDeviceGroupChange";
    
    public static final String onDeviceUpdate = "onDeviceUpdate";
    
}
