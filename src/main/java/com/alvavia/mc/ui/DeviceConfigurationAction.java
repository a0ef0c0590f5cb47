/*
 * Backs a conversation-scoped modal dialog for viewing, downloading, restoring and editing device
 * configuration. init takes the chosen devices and uses the first device's firmware version to
 * decide whether editing is allowed. When exactly one device is chosen, it also loads that
 * device's stored configuration backups into a map, then opens the panel. The map feeds a lazily
 * built grid model, and the grid's selection drives download and restore. saveConfiguration either
 * writes a configuration straight to one device or schedules an attribute-change task through the
 * inherited scheduling support. cancel ends the conversation and clears the device, map and grid.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.api.ScheduledActionWrapper;
import com.alvavia.mc.api.TaskResource;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceConfigFileDescriptor;
import com.alvavia.mc.device.DeviceGroupPoliciesJson;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.mc.ui.util.GridModel;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.job.FirmwareChannel;
import com.alvavia.service.device.DeviceConfigurationFileManager;
import com.alvavia.service.device.FirmwareVersion;
import com.alvavia.service.device.AttributeDescriptor;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletResponse;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.richfaces.model.SortField;
import org.springframework.util.FileCopyUtils;

import unnamed.Messages;

/**
 * Seam component open only to logged-in users; its fields live for the conversation begun by init
 * and ended by cancel.
 */
@Name("deviceConfigurationAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceConfigurationAction extends DeviceManagementAction implements ModalDialogController.ModalDialogBase {
    
    @In
    private FacesMessages facesMessages;
    
    /**
     * Device the dialog acts on: the first selected device after init, replaceable through
     * setSelectedDeviceId, and null after cancel.
     */
    private Device device;
    /**
     * Filled by prepareDownloadConfigurationFile and streamed by downloadConfigurationFile, so the
     * prepare call must run first.
     */
    private byte[] downloadBytes;
    private String downloadFileName;
    private boolean showScheduleConfirm;
    private boolean editEnabled;
    private boolean deviceSelectionRequired;
    /**
     * Current-configuration mode; init clears it unless editing is enabled, and isEditCurrent
     * reports true anyway when several devices are selected.
     */
    private boolean isEditCurrentCfg;
    /**
     * Built on the first call to getDeviceConfigFileGridModel and kept until cancel clears it.
     */
    private GridModel gridModel;
    /**
     * Backups keyed by id. Starts as an immutable empty map and is replaced by init only for a
     * single device. cancel sets it to null, after which getDeviceConfigFileGridModel returns
     * null.
     */
    private Map<Long, DeviceConfigFileDescriptor> deviceConfigFilesMap = Collections.emptyMap();
    private Map<String, String> scriptParams;

    @Logger 
    private static Log log;

    /**
     * Grid over a list of backup descriptors held in memory; sorting and paging work on that list
     * rather than through a query.
     */
    public static class DeviceConfigFileGridModel extends GridModel {
        /**
         * Visible columns, backup name and backup date, 350 and 200 wide.
         */
        private ReportColumn[] columns = {
                new ReportColumn(DeviceConfigFileDescriptor.Property.backupName.name(), DeviceConfigFileDescriptor.Property.backupName.getLabel(),
                        AttributeDescriptor.DeviceAttributeDataType.STRING, new FacesUtils.NullConverter(), 350),
                new ReportColumn(DeviceConfigFileDescriptor.Property.backupDate.name(), DeviceConfigFileDescriptor.Property.backupDate.getLabel(),
                        AttributeDescriptor.DeviceAttributeDataType.DATE, FacesUtils.getLocalizedDateConverter(), 200)
        };

        /**
         * Zero-width id column, returned by getIdColumn but not among getAllColumns.
         */
        private ReportColumn idColumn = new ReportColumn(DeviceConfigFileDescriptor.Property.id.name(),
                DeviceConfigFileDescriptor.Property.id.getLabel(), AttributeDescriptor.DeviceAttributeDataType.NUMERIC,
                new FacesUtils.NullConverter(), 0);
        
        /**
         * Cached here; loadTableState builds a default while it is still null.
         */
        private TableState tableState = null;

        private List<DeviceConfigFileDescriptor> deviceConfigFiles;
        

        /**
         * Sorts the held list in place by the first sort field, then returns the slice from start
         * to start+count, clipped to the list size. For 12 files, start 10 and count 5, end is
         * clipped from 15 to 12, two rows come back and totalCountHolder[0] is 12. Because the
         * list itself is reordered, later pages keep the same order.
         */
        @Override
        public List<DeviceConfigFileDescriptor> loadGridData(int start, int count, int[] totalCountHolder) {
            TableState tableState = loadTableState();
            JSONArray sortOrder = tableState.getSortOrder();
            String sortColumn = null;
            boolean ascending = false;
            if (sortOrder != null) {
                try {
                    // Only the first sort field counts; the loop takes its direction only after
                    // matching its name against a known column id.
                    SortField[] sortFields = TableState.fromSortOrderString(sortOrder.toString());
                    if (sortFields.length > 0) {
                        String sortColumnName = sortFields[0].getName();
                        for (ReportColumn column : getAllColumns()) {
                            if (column.id.equals(sortColumnName)) {
                                sortColumn = sortFields[0].getName();
                                ascending = sortFields[0].getAscending();
                                break;
                            }
                        }

                        // The comparator is chosen by the descriptor property whose name equals
                        // the column id.
                        Collections.sort(this.deviceConfigFiles, DeviceConfigurationFileManager.comparatorFor(DeviceConfigFileDescriptor.Property.valueOf(sortColumn), ascending));
                    }
                } catch (JSONException e) {
                    // A malformed sort order is logged, and the list is paged in its current
                    // order.
                    log.warn(Messages.get(""), e);
                }
            }

            int devicesSize = deviceConfigFiles.size();
            int end = (start + count) > devicesSize ? devicesSize : (start + count); 

            // subList is a view of the held list, not a copy, so it reflects the sort just
            // applied.
            List<DeviceConfigFileDescriptor> result = deviceConfigFiles.subList(start, end);
            
            // Full size, not the page size, so the grid can page through every row.
            totalCountHolder[0] = devicesSize; 
            return result;
        }

        @Override
        public ReportColumn getIdColumn() {
            return idColumn;
        }

        /**
         * Private, so only the enclosing action builds it; it is given a copy of the map's values.
         */
        private DeviceConfigFileGridModel(List<DeviceConfigFileDescriptor> deviceConfigFiles) {
            super();
            this.deviceConfigFiles = deviceConfigFiles;
        }

        @Override
        public ReportColumn[] getAllColumns() {
            return columns;
        }
        
        @Override
        public void saveTableState(TableState state) {
            tableState = state;
        }
        
        /**
         * When nothing was selected before this call, a re-render is queued on the session
         * listener before the base class records the new selection.
         */
        @Override
        public void setGridSelection(String selectedRowKeys) {
            if (getSelection().size() == 0) {
                DeviceEventSessionListener.getInstance().addReRender(Messages.get(""));
            }
            super.setGridSelection(selectedRowKeys);
            
        }

        /**
         * The default state lists every visible column id in order, backupName then backupDate,
         * and is cached for later calls.
         */
        @Override
        public TableState loadTableState() {
            if (tableState == null) {
                String initSort[] = new String[columns.length];
                for (int i = 0; i < initSort.length; ++i) {
                    initSort[i] = columns[i].id;
                }
                tableState = new TableState(initSort);
            }
            return tableState;
        }

    }

    /**
     * Starts with editing off, current-configuration mode on, schedule confirmation shown and no
     * grid or download data.
     */
    public DeviceConfigurationAction() {
        super();
        editEnabled = false;
        deviceSelectionRequired = false;
        isEditCurrentCfg = true;
        showScheduleConfirm = true;
        downloadBytes = null;
        downloadFileName = null;
        gridModel = null;
        scriptParams = new HashMap<String, String>();
    }

    public Map<Long, DeviceConfigFileDescriptor> getDeviceConfigFilesMap() {
        return deviceConfigFilesMap;
    }

    /**
     * Switching mode also clears the need to pick a device.
     */
    public void setEditCurrent(boolean editCurrent) {
        isEditCurrentCfg = editCurrent;
        deviceSelectionRequired = false;
    }

    public boolean isEditCurrent() {
        return isMultiDeviceSelection() || isEditCurrentCfg;
    }
    
    /**
     * Begins a nested conversation. With devices given, it opens the panel and returns the outcome
     * string. It returns null and queues an error when the list is null or empty, or when several
     * devices are given but the managed device count differs.
     */
    @Begin(nested = true)
    public String init(List<Device> devices) {
        ModalDialogController.getInstance().closeModalPanel();
        if (devices != null && !devices.isEmpty()) {
            super.setSelectedDevices(devices);
            this.device = devices.get(0);
            // With several devices the user must pick which one to act on.
            this.deviceSelectionRequired = devices.size() > 1;
            
            this.editEnabled = false;
            this.showScheduleConfirm = false;
            if (devices.size() > 1 && getManagedDevices().size() != devices.size()) {
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[] {});
                return null;
            }

            // Editing is allowed only for a managed device whose version parses as 5.x below 5.5
            // or 3.x below 3.7. For example, 5.4 and 3.6 enable it, while 5.5 and 4.0 do not. A
            // version that fails to parse is logged and leaves editing off.
            if (device.getMcStatus().isManaged() && device.getVersion() != null)  {
                try {
                    FirmwareVersion fv = FirmwareVersion.parse(device.getVersion());
                    if (fv.getMajor() == 5 && fv.getMinor() < 5 || 
                            fv.getMajor() == 3 && fv.getMinor() < 7) 
                        editEnabled = true;
                } catch (Exception e) {
                    log.error(Messages.get(""), e);
                }
            }
            // Non-short-circuit AND on booleans: current-configuration mode survives only when
            // editing is enabled.
            this.isEditCurrentCfg = editEnabled & this.isEditCurrentCfg;

            // Backups load only for a single device; with several, the map keeps its earlier
            // value. An empty or null result adds an info message but still opens the panel.
            if (devices.size() == 1) {
                deviceConfigFilesMap = ServiceLocator.getConfigurationFileManager().getConfigFiles(device);
                if (deviceConfigFilesMap == null || deviceConfigFilesMap.isEmpty()) {
                    facesMessages.add(StatusMessage.Severity.INFO, Messages.get(""), new Object[] {});
                }
            }
            ModalDialogController.getInstance().showModalPanel(this);
            return Messages.get("");
        } else {
            facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[] {});
        }
        return null;
    }


    /**
     * Ends the conversation and drops device, backups and grid, so getDeviceConfigFileGridModel
     * returns null while the map stays null.
     */
    @End
    public void cancel() {
        device = null;
        deviceConfigFilesMap = null;
        gridModel = null;
        ModalDialogController.getInstance().closeModalPanel();
    }

    /**
     * True only for a managed device with at least one selected grid row; the call may build the
     * grid.
     */
    public boolean isRestoreEnabled() {
        if (device == null) {
            return false;
        }
        return device.getMcStatus().isManaged() && getDeviceConfigFileGridModel() != null && !getDeviceConfigFileGridModel().getSelection().isEmpty();
    }

    /**
     * @return the deviceSelectionRequired
     */
    public boolean isDeviceSelectionRequired() {
        return deviceSelectionRequired;
    }
    
    public Long getSelectedDeviceId() {
        return (device != null ? device.getId() : null);
    }
    
    public boolean showScheduleConfirm() {
        return showScheduleConfirm;
    }

    /**
     * Finds the backup by the first selected row's id. The file name is the hardware address, a
     * delimiter, the localized backup date and the extension, sanitized, and the bytes come from
     * the file manager. downloadBytes is reset first, so a failed call leaves no earlier bytes
     * behind. Missing files and other errors both log and queue an error; only the latter passes
     * the exception text.
     */
    public void prepareDownloadConfigurationFile() {
        downloadBytes = null;
        if (gridModel.getSelection().size() > 0) {
            Long fileId = gridModel.getSelection().get(0);
            DeviceConfigFileDescriptor configFileDescriptor = deviceConfigFilesMap.get(fileId);
            try {
                String baseFileName = device.getHwaddr() + DeviceConfigurationFileManager.FileNameCharacterConstants.DEVICE_ATTRIB_DELIMITER + FacesUtils.getLocalizedDateFormat().format(configFileDescriptor.getBackupDate()) + DeviceConfigurationFileManager.FileNameCharacterConstants.FILE_EXTENSION;
                 
                downloadFileName = DeviceConfigurationFileManager.sanitizeFileName(baseFileName);
                downloadBytes = ServiceLocator.getConfigurationFileManager().getConfigBytes(configFileDescriptor);
            } catch (FileNotFoundException e) {
                log.error(Messages.get(""), e);
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[] {});
            } catch (Exception e) {
                log.error(Messages.get(""), e);
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[] {e.getLocalizedMessage()});
            }
        } else {
            facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[] {});
        }
    }
    
    /**
     * Runs a one-device task against this.device that reads the configuration from its firmware
     * channel. The result, or an error object, is handed to the session listener as a completion
     * call named callbackName.
     */
    public void loadConfiguration(final String callbackName) {
        // Fetched once here and captured by the proxy action, which uses it inside doProxyWork.
        final DeviceEventSessionListener sessionListener = DeviceEventSessionListener.getInstance();
        DeviceGroupPoliciesJson.TriggerAction proxyAction = new DeviceGroupPoliciesJson.DeviceProxyAction() {
            
            @Override
            public String toString() {
                return Messages.get("");
            }
            
            @Override
            public void doProxyWork(final Device device, FirmwareChannel fwChannel,
                    FirmwareChannel.BatchSynchronization batchSync) throws Exception {
                try {
                    FirmwareChannel.ConfigContext configContext = fwChannel.getConfig();

                    JSONObject configValues = new JSONObject();
                    configValues.put(Messages.get("username"), configContext.script);
                    // The configuration payload bytes are decoded as UTF-8 before going into the
                    // JSON object.
                    configValues.put(Messages.get("configuration"), new String(configContext.payload, "UTF-8"));                    
                    configValues.put(Messages.get("sourcePath"), configContext.boardProperties);
                    configValues.put(Messages.get("host"), configContext.channels.trim());

                    sessionListener.addOnCompleteCall(callbackName, configValues.toString());
                } catch (Exception dde) {
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put(Messages.get(""), Messages.get("") + dde.getMessage());
                    sessionListener.addOnCompleteCall(callbackName, errorMessage.toString());
                }

            }
        };

        ScheduledActionWrapper task = new ScheduledActionWrapper();
        // The task runs as the current user and takes the proxy action's toString as its name.
        task.getScheduledTaskInfo().setUser(UserSettings.getCurrent().getUser());
        task.getScheduledTaskInfo().setName(proxyAction.toString());
        task.initialize(Collections.singletonList(this.device), proxyAction);
        task.executeTask();
    }
    
    /**
     * Reads the first selected backup's bytes and writes them to the device, reporting success or
     * failure as faces messages. With no selection it only queues an error.
     */
    public void restoreConfiguration() {
        if (gridModel.getSelection().size() > 0) {
            Long fileId = gridModel.getSelection().get(0);
            DeviceConfigFileDescriptor configFileDescriptor = deviceConfigFilesMap.get(fileId);
            try {
                byte[] configBytes = ServiceLocator.getConfigurationFileManager().getConfigBytes(configFileDescriptor);
                ServiceLocator.getDeviceManager().writeConfig(device, configBytes);
                facesMessages.add(StatusMessage.Severity.INFO, Messages.get(""), new Object[] {});
            } catch (FileNotFoundException e) {
                log.error(Messages.get(""), e);
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[] {});
            } catch (Exception e) {
                log.error(Messages.get(""), e);
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[] {e.getLocalizedMessage()});
            }
        } else {
            facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[] {});
        }
    }
    
    public Map<String, String> getScriptParams() {
        return scriptParams;
    }

    /**
     * Built from a copy of the map's values, so sorting the grid never reorders anything inside
     * the map.
     */
    public GridModel getDeviceConfigFileGridModel() {
        if (gridModel == null && deviceConfigFilesMap != null) {
            gridModel = new DeviceConfigFileGridModel(new ArrayList<DeviceConfigFileDescriptor>(deviceConfigFilesMap.values()));
        }
        return gridModel;
    }

    /**
     * @return the editEnabled
     */
    public boolean isConfigurationEditEnabled() {
        return editEnabled;
    }

    /**
     * @return The facelets panel ID for this controller
     */
    @Override
    public String getShowModalPanelName() {
        return Messages.get("");
    }

    /**
     * An id not among the selected devices leaves device unchanged.
     */
    public void setSelectedDeviceId(Long id) {
        for (Device device : getSelectedDevices()) {
            if (device.getId().equals(id)) {
                this.device = device;
                break;
            }
        }
    }

    public boolean isMultiDeviceSelection() {
        return getSelectedDevices().size() > 1;
    }
    
    /**
     * Refuses while a task with this task info's id is among the running works. A submitted
     * configuration, with one selected device and an immediate schedule, is passed through
     * processPasswordChange and written straight to the device. Otherwise the attributeValueList
     * pairs become a ConfigurationTask that is scheduled. Any exception, including a missing
     * attributeValueList, becomes an error message.
     */
    public void saveConfiguration(String submitString) {
        if (getScheduledTaskInfo().getId() != null
                && ServiceLocator.getEntityService().getRunningWorks().get(getScheduledTaskInfo().getId()) != null) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""), getScheduledTaskInfo().getName());
            return;
        }
        
        try { 
            JSONObject configChanges = new JSONObject(submitString);
            String configuration = configChanges.optString(Messages.get("configuration"), null);
            String originalUsername = configChanges.optString(Messages.get("username"), null);
            if (configuration != null && 
                    (super.getSelectedDevices().size() == 1 && getScheduledTaskInfo().isImmediate())) {
                String updatedConfig = TaskResource.DeviceConfiguration.processPasswordChange(configuration, originalUsername);
                ServiceLocator.getDeviceManager().writeConfig(device, updatedConfig.getBytes("UTF-8"));
                FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, null, Messages.get(""));
            } else {
                DeviceGroupPoliciesJson.ConfigurationTask ctask = new DeviceGroupPoliciesJson.ConfigurationTask();
                String[] attributesValuePairs;
                JSONArray avp = configChanges.getJSONArray(Messages.get("attributeValueList"));
                List<String[]> attributeValueList = new ArrayList<String[]>();
                for (int i = 0; i < avp.length(); ++i) {
                    JSONArray attrValues = avp.getJSONArray(i);
                    // Each entry must be an array whose first two items are attribute and value;
                    // any further items are ignored.
                    attributesValuePairs = new String[] { attrValues.getString(0), attrValues.getString(1)};
                    attributeValueList.add(attributesValuePairs);
                }
                ctask.attributeValueList = attributeValueList;
                super.setAnyAction(ctask);
                super.scheduleTask(false);
            }
        } catch (Exception dde) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""), dde.getMessage());
        }
    }

    /**
     * Fills a format template with the backup grid's columns and rows, the device grid's columns
     * and rows, and the action JSON. Without an action JSON parameter a default is used; otherwise
     * one field is read from it. On any error it logs and falls back to a fixed string.
     */
    @Override
    public String getShowModalPanelParameters() {
        String panelParameters = Messages.get("");
        try {
            String actionJson = (String) super.getActionParamMap()
                    .get(DeviceManagementAction.Action.ActionParameter.ACTION_JSON.name());
            if (actionJson == null) {
                actionJson = Messages.get("");
            } else {
                actionJson = new JSONObject(actionJson).getString("");
            }
            // Each row count is the full size, so every row is sent in a single page.
            panelParameters = String.format(panelParameters, getDeviceConfigFileGridModel().getGridColumnsJson(),
                    getDeviceConfigFileGridModel().getGridData(0, deviceConfigFilesMap.size()),
                    getDeviceListGridModel().getGridColumnsJson(),
                    getDeviceListGridModel().getGridData(0, getSelectedDevices().size()), actionJson);
        } catch (Exception e) {
            log.error(Messages.get(""), e, new Object[] { getIncludeViewId() });
            panelParameters = Messages.get("");
        }
        return panelParameters;
    }
    
    /**
     * @return The id of the view (xhtml) that the modal panel will display
     */
    @Override
    public String getIncludeViewId() {
        return Messages.get("");
    }

    /**
     * @return the selected devices as select items
     */
    public List<SelectItem> getAllDevices() {
        // One item per selected device, valued by id and labelled by toString, giving the ids
        // setSelectedDeviceId accepts.
        List<SelectItem> selectables = new ArrayList<SelectItem>();
        for (Device s : getSelectedDevices()) {
            selectables.add(new SelectItem(s.getId(), s.toString()));
        }
        return selectables;
    }
    
    /**
     * Streams the bytes from prepareDownloadConfigurationFile as an attachment with caching
     * disabled.
     */
    public void downloadConfigurationFile() {
        
        try {
            FacesContext fc = FacesContext.getCurrentInstance();
            HttpServletResponse resp = (HttpServletResponse) fc.getExternalContext().getResponse();
            resp.setContentType(Messages.get("application/octet-stream"));
            resp.setHeader(Messages.get("Content-Disposition"), Messages.get("attachment; filename=\"") + downloadFileName + Messages.get("\""));
            resp.setHeader(Messages.get("Cache-Control"), Messages.get("no-cache"));
            // An Expires date of 0 is the epoch, so the response is already stale.
            resp.setDateHeader(Messages.get("Expires"), 0);
    
            FileCopyUtils.copy(downloadBytes, resp.getOutputStream());
            // Marks the response complete so JSF renders no page after the file.
            fc.responseComplete();
        } catch (Exception e) {
            log.error(Messages.get(""), e);
            facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[] {e.getLocalizedMessage()});
        }
    }
    

}
