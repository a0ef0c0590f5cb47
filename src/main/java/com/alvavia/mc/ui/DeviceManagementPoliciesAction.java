/*
 * Page-scoped Seam bean that lets a logged-in user view and edit device group policies, which are
 * kept as one JSON string in the system settings. getPolicies parses that string once into a
 * cached list that feeds the grid. Selecting a row clones the policy into a
 * DeviceGroupPolicyEditor, so dialog edits touch only the copy until saveSelectedPolicy writes it
 * back. savePolicies then serializes the list into settings. The raw source can also be edited as
 * text through deviceGroupSettings, and each save path clears the other cache so the next read
 * reloads from settings.
 */
package com.alvavia.mc.ui;

import com.twolattes.json.Marshaller;
import com.twolattes.json.PrettyPrinter;
import com.twolattes.json.TwoLattes;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroupPoliciesJson;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.ConnectionSettingsJson;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.ConnectionSettingsJson.SshTunnel;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.DeviceGroupPolicyJson;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.DeviceStatusUpdateTriggerJson;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.TriggerAction;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.TriggerActionConnect;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.TriggerActionEmail;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.TriggerActionFirmwareUpdate;
import com.alvavia.mc.ui.ModalDialogController.ModalDialogBase;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.mc.ui.util.FacesUtils.NullConverter;
import com.alvavia.mc.ui.util.GridModel;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeDataType;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.system.SystemSettings;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONArray;
import org.springframework.util.StringUtils;

import unnamed.Messages;

@Name("deviceManagementPoliciesAction")
@Scope(ScopeType.PAGE)
@Synchronized(timeout = 15000)
@Restrict("#{identity.loggedIn}")
public class DeviceManagementPoliciesAction extends GridModel implements ModalDialogBase {

    /**
     * Value sent by the first entry of the status drop-down, since a select item cannot submit a
     * Java null; the status setters turn it back into a real null.
     */
    private static final String NULL_STATUS = "null";
    @In
    private FacesMessages facesMessages;

    /**
     * Parsed cache of the stored policies; null means not yet loaded, or the last load failed.
     */
    private List<DeviceGroupPolicyJson> policies;

    /**
     * Cached raw JSON source for the text editor; null means the next getter call rereads it from
     * settings.
     */
    private String deviceGroupSettings;

    /**
     * Position in policies of the row being edited; null means the editor holds a new policy that
     * saving will append.
     */
    private Integer detailRowIndex = null;

    private boolean editSource = false;

    /**
     * Grid state, built on first loadTableState call from the column ids.
     */
    private TableState ts = null;

    @Logger
    private Log log;

    /**
     * Column order here is also the initial column order of the table state built by
     * loadTableState.
     */
    private ReportColumn[] columns = new ReportColumn[]{
            new ReportColumn("deviceGroup", Messages.get(""), DeviceAttributeDataType.STRING,
                    new NullConverter(), 250),
            new ReportColumn(Messages.get("name"), Messages.get(""), DeviceAttributeDataType.STRING,
                    new NullConverter(), 250),
            new ReportColumn(Messages.get("type"), Messages
            .get(""),
                    DeviceAttributeDataType.STRING, new NullConverter(), 250),
            new ReportColumn(Messages.get("enabled"), Messages.get(""),
                    DeviceAttributeDataType.STRING, new NullConverter(), 50)};

    /**
     * Editor around the working copy: a clone of a selected policy or a freshly created one.
     */
    private DeviceGroupPolicyEditor detailRow = null;

    public DeviceGroupPolicyEditor getDetailRowEditor() {
        return detailRow;
    }

    /**
     * Class editor for editing detail data.
     * 
     */
    public class DeviceGroupPolicyEditor {

        /**
         * Working copy that all getters and setters below read and change.
         */
        final DeviceGroupPolicyJson policy;

        DeviceGroupPolicyEditor(DeviceGroupPolicyJson toEdit) {
            this.policy = toEdit;
        }

        /**
         * Reads the first status trigger, creating it first if the policy has none.
         */
        public String getFromStatus() {
            return getStatusTrigger().fromStatus;
        }

        public void setFromStatus(String value) {
            getStatusTrigger().fromStatus = NULL_STATUS.equals(value) ? null : value;
        }

        public String getToStatus() {
            return getStatusTrigger().toStatus;
        }

        public void setToStatus(String value) {
            getStatusTrigger().toStatus = NULL_STATUS.equals(value) ? null : value;
        }

        public TriggerAction getStatusChangeAction() {
            return getStatusTrigger().action;
        }

        /**
         * Maps the action's class to the key used by the action select items; null when the
         * trigger has no action or an action of another subtype.
         */
        public String getStatusChangeActionType() {
            DeviceStatusUpdateTriggerJson trgr = getStatusTrigger();
            if (trgr.action instanceof TriggerActionFirmwareUpdate) {
                return "firmwareUpdate";
            }
            if (trgr.action instanceof TriggerActionConnect) {
                return "connect";
            }
            if (trgr.action instanceof TriggerActionEmail) {
                return "email";
            }
            return null;
        }

        /**
         * A recognised key always installs a new, empty action, even when the type is unchanged,
         * so fields of the previous action are lost; an unknown key leaves the action as it is.
         */
        public void setStatusChangeActionType(String type) {
            DeviceStatusUpdateTriggerJson trgr = getStatusTrigger();
            if ("firmwareUpdate".equals(type)) {
                trgr.action = new TriggerActionFirmwareUpdate();
            } else if ("connect".equals(type)) {
                trgr.action = new TriggerActionConnect();
            } else if ("email".equals(type)) {
                trgr.action = new TriggerActionEmail();
            }
        }

        /**
         * Creates the settings object on demand so the form can bind to its nested fields.
         */
        public ConnectionSettingsJson getConnectionSettings() {
            if (policy.connectionSettings == null) {
                policy.connectionSettings = new ConnectionSettingsJson();
            }
            return policy.connectionSettings;
        }

        /**
         * Unlike getConnectionSettings, this check creates nothing.
         */
        public boolean isConnectionSettingsTunnelEnabled() {
            return policy.connectionSettings != null && policy.connectionSettings.tunnel != null;
        }

        /**
         * Expects connectionSettings to exist already, as after getConnectionSettings; enabling
         * keeps an existing tunnel and creates one only when absent, disabling drops it.
         */
        public void setConnectionSettingsTunnelEnabled(boolean value) {
            if (!value) {
                policy.connectionSettings.tunnel = null;
            } else if (policy.connectionSettings.tunnel == null) {
                policy.connectionSettings.tunnel = new SshTunnel();
            }
        }

        /**
         * True only for an explicit FALSE; null counts as not disabled.
         */
        public boolean isConnectionSettingsReconnectDisabled() {
            return Boolean.FALSE.equals(policy.connectionSettings.sshReconnectEnabled);
        }

        public void setConnectionSettingsReconnectDisabled(boolean value) {
            // Unchecking stores null rather than TRUE, so only the disabled case is written out.
            policy.connectionSettings.sshReconnectEnabled = value ? Boolean.FALSE : null;
        }

        /**
         * Only the first trigger is edited. A missing or empty list gets one new trigger whose
         * action is connect, the first entry of the action select items.
         */
        private DeviceStatusUpdateTriggerJson getStatusTrigger() {
            if (policy.statusTriggers == null || policy.statusTriggers.isEmpty()) {
                // Create the first status change trigger entry
                policy.statusTriggers = new ArrayList<DeviceStatusUpdateTriggerJson>();
                policy.statusTriggers.add(new DeviceStatusUpdateTriggerJson());
                // First status action available
                setStatusChangeActionType("connect");
            }
            return policy.statusTriggers.get(0);
        }

    }

    /**
     * Exposes the working copy to the page, or null when nothing is being edited.
     */
    public DeviceGroupPolicyJson getDetailRow() {
        return detailRow != null ? detailRow.policy : null;
    }

    public void setDeviceGroupSettings(final String deviceSettings) {
        this.deviceGroupSettings = deviceSettings;
    }

    /**
     * Loaded from settings only while the cache is empty; savePolicies clears it so the text view
     * reflects list edits.
     */
    public String getDeviceGroupSettings() {
        if (deviceGroupSettings == null) {
            deviceGroupSettings = ServiceLocator.getSystemSettings().getDeviceGroupPolicies();
        }
        return deviceGroupSettings;
    }

    /**
     * Stores the edited policy source after checking that it is a JSON array.
     */
    public void saveDeviceGroupSettings() {
        // Settings are fetched first but written only after the text passes the check below.
        SystemSettings set = ServiceLocator.getSystemService().getSettings();
        String json = deviceGroupSettings;
        // Blank text skips parsing and is stored as it is.
        if (StringUtils.hasText(json)) {
            try {
                // The parsed array is discarded; parsing only validates, and a failure returns
                // before anything is stored.
                new JSONArray(json);
            } catch (Exception e) {
                FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""), e.getMessage());
                return;
            }
        }
        set.setDeviceGroupPolicies(deviceGroupSettings);
        ServiceLocator.getSystemService().setSettings(set);
        // Drops the parsed list so the grid reparses the new source on its next load.
        policies = null;
    }

    @Override
    public GridModel.ReportColumn[] getAllColumns() {
        return columns;
    }

    @Override
    public ReportColumn getIdColumn() {
        // No id column: rows are identified only by their position in the policy list.
        return null;
    }

    @Override
    public String getShowModalPanelName() {
        return Messages.get("");
    }

    @Override
    public String getShowModalPanelParameters() {
        return Messages.get("") ;
    }

    @Override
    public String getIncludeViewId() {
        return Messages.get("");
    }

    @Override
    public void saveTableState(TableState state) {
        ts = state;
    }

    @Override
    public TableState loadTableState() {
        // Initial state lists every column id in declaration order, starting with "deviceGroup".
        if (ts == null) {
            String[] data = new String[columns.length];
            for (int i = 0; i < data.length; i++) {
                data[i] = columns[i].id;
            }
            ts = new TableState(data);
        }
        return ts;
    }

    @Override
    public void setGridSelection(String selection) {
        super.setGridSelection(selection);
        // Only the first selected index is opened in the editor; an index past the end of the list
        // leaves the previous editor in place.
        if (getSelection().size() > 0) {
            int idx = getSelection().get(0).intValue();
            List<DeviceGroupPolicyJson> policies = getPolicies();
            if (idx < policies.size()) {
                // Editing a clone keeps a cancelled dialog from changing the cached list.
                DeviceGroupPolicyJson toEdit = DeviceGroupPoliciesJson.clone(getPolicies().get(idx));
                detailRow = new DeviceGroupPolicyEditor(toEdit);
                detailRowIndex = idx;
            }
        }
        // Asks for a re-render after the selection changes.
        DeviceEventSessionListener.getInstance().addReRender(Messages.get(""));
    }

    /**
     * Creates a new rule.
     */
    public void addPolicy() {
        // New rules start as status change triggers; a null index marks the editor for append on
        // save.
        DeviceGroupPolicyJson quickRule = new DeviceGroupPolicyJson();
        quickRule.type = "statusChangeTrigger";
        detailRow = new DeviceGroupPolicyEditor(quickRule);
        detailRowIndex = null;
        ModalDialogController.getInstance().showModalPanel(this);
    }

    /**
     * Saves current edited rule.
     */
    public void saveSelectedPolicy() {

        // Blank heartbeat address and tunnel user are stored as null instead of empty strings.
        if (detailRow.policy.connectionSettings != null) {
            ConnectionSettingsJson cfg = detailRow.policy.connectionSettings;
            if (!StringUtils.hasText(cfg.heartbeatAddress)) {
                cfg.heartbeatAddress = null;
            }
            if (cfg.tunnel != null && !StringUtils.hasText(cfg.tunnel.user)) {
                cfg.tunnel.user = null;
            }
        }
        try {
            // After replacing the entry, the list and the editor share the same object, so later
            // edits in the still-open editor change the list directly.
            if (detailRowIndex != null) {
                //Update current editing policy
                getPolicies().set(detailRowIndex, detailRow.policy);
            } else {
                // Add new policy
                getPolicies().add(detailRow.policy);
                // The editor is cleared after an append, but an updated row keeps its editor.
                detailRow = null;
            }
            // The list is changed first, then serialized, then the dialog is closed; any exception
            // on the way keeps the dialog open and shows its message.
            savePolicies();
            closeDialog();
        } catch (Exception e) {
            facesMessages.addToControl(null, StatusMessage.Severity.ERROR, e.getMessage());
        }
    }

    /**
     * Removes policies that are selected.
     */
    public void removeSelected() {
        // Objects are collected before removal because removing by index one at a time would shift
        // later indices; selection {0, 2} of three policies removes the first and third.
        List<DeviceGroupPolicyJson> toRemove = new ArrayList<DeviceGroupPolicyJson>();
        List<DeviceGroupPolicyJson> allPolicies = getPolicies();
        for (long idx : getSelection()) {
            if (idx < allPolicies.size()) {
                toRemove.add(allPolicies.get((int) idx));
            }
        }
        allPolicies.removeAll(toRemove);
        detailRow = null;
        savePolicies();
    }

    @Override
    public List<DeviceGroupPolicyJson> loadGridData(int first, int count, final int[] total) {
        List<DeviceGroupPolicyJson> allPolicies = getPolicies();
        total[0] = allPolicies.size();
        // Clamps the page to the list: first 20, count 10, total 25 gives rows 20 to 25; first 30
        // gives min(30, 25) = 25, an empty page. The result is a view of the cached list.
        int to = first + count <= total[0] ? first + count : total[0];
        return allPolicies.subList(Math.min(first, to), to);
    }

    /**
     * With no loaded list there is nothing to write, so the stored source stays untouched after a
     * failed load.
     */
    private void savePolicies() {
        if (policies == null) {
            return;
        }
        Marshaller m = TwoLattes.createMarshaller(DeviceGroupPolicyJson.class);
        StringWriter w = new StringWriter();
        // Writes the list as pretty-printed JSON into the string buffer.
        m.marshallList(policies).visit(new PrettyPrinter(Messages.get("  "), w));
        SystemSettings set = ServiceLocator.getSystemService().getSettings();
        set.setDeviceGroupPolicies(w.toString());
        ServiceLocator.getSystemService().setSettings(set);
        // Clears the cached text so the source view rereads the newly written settings.
        deviceGroupSettings = null;
    }

    /**
     * On a parse error the message is shown and the cache stays null, so the next call retries.
     * Callers get a fresh empty list whose changes are never saved.
     */
    private List<DeviceGroupPolicyJson> getPolicies() {
        if (policies == null) {
            policies = new ArrayList<DeviceGroupPolicyJson>();
            try {
                String json = ServiceLocator.getSystemSettings().getDeviceGroupPolicies();
                if (StringUtils.hasText(json)) {
                    policies.addAll(DeviceGroupPoliciesJson.unmarshal(json));
                }
            } catch (Exception e) {
                FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null,
                        Messages.get(""), e.getMessage());
                // not loaded: savePolicies keeps the stored source
                policies = null;
                return new ArrayList<DeviceGroupPolicyJson>();
            }
        }
        return policies;
    }

    public void flipRuleEnabled() {
        if (detailRow != null) {
            // The toggle acts on the working copy. For an existing row, the copy replaces the list
            // entry and is saved at once; for a new rule, the list is saved without it.
            detailRow.policy.setEnabled(!detailRow.policy.getEnabled());
            // Update rule in case we are managing already created rule
            if (detailRowIndex != null) {
                getPolicies().set(detailRowIndex, detailRow.policy);
            }
            savePolicies();
        }
    }

    public void setEditSource(boolean editSource) {
        this.editSource = editSource;
    }

    public boolean isEditSource() {
        return editSource;
    }

    /**
     * Close editing dialogue.
     */
    public void closeDialog() {
        ModalDialogController.getInstance().closeModalPanel();
    }

    /**
     * Start editing of device group policy.
     */
    public void editSelected() {
        // Opens the dialog only when setGridSelection has already built an editor; with nothing
        // selected an error message is shown instead.
        if (getSelection().size() > 0) {
            if (detailRow != null) {
                ModalDialogController.getInstance().showModalPanel(this);
            }
        } else {
            facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""));
        }
    }

    public List<SelectItem> getDeviceGroupSelectItems() {
        List<SelectItem> items = new ArrayList<SelectItem>();
        // Each group's name serves as both the submitted value and the label.
        for (DeviceGroupView item : ServiceLocator.getDeviceGroupService().findAllGroups()) {
            items.add(new SelectItem(item.getName(), item.getName()));
        }
        return items;
    }

    public List<SelectItem> getStatusSelectItems() {
        List<SelectItem> items = new ArrayList<SelectItem>();
        // The first entry submits the sentinel that the status setters turn into null.
        items.add(new SelectItem(NULL_STATUS, Messages.get("")));
        items.add(new SelectItem(Device.MCStatus.DISCOVERED.name(), Device.MCStatus.DISCOVERED.name()));
        items.add(new SelectItem(Device.MCStatus.MANAGED.name(), Device.MCStatus.MANAGED.name()));
        items.add(new SelectItem(Device.MCStatus.ERROR.name(), Device.MCStatus.ERROR.name()));
        return items;
    }

    /**
     * Values are the policy type keys; "statusChangeTrigger" matches the type addPolicy assigns.
     */
    public static List<SelectItem> getRuleTypeSelectItems() {
        List<SelectItem> items = new ArrayList<SelectItem>();
        items.add(new SelectItem("connectionSettings", Messages.get("")));
        items.add(new SelectItem("statusChangeTrigger", Messages.get("")));
        return items;
    }

    public List<SelectItem> getStatusChangeActionTypeSelectItems() {
        List<SelectItem> items = new ArrayList<SelectItem>();
        // Values match the keys that setStatusChangeActionType accepts, with connect first as the
        // default.
        items.add(new SelectItem("connect", Messages.get("")));
        items.add(new SelectItem("firmwareUpdate", Messages.get("")));
        items.add(new SelectItem("email", Messages.get("")));
        return items;
    }

    public List<SelectItem> getFirmwareSelectItems() {
        // Each firmware version serves as both value and label; the list is sized to the file
        // count.
        List<FirmwareFileInfo> files = ServiceLocator.getDeviceManager().getFirmwareFiles();
        List<SelectItem> items = new ArrayList<SelectItem>(files.size());
        for (FirmwareFileInfo file : files) {
            items.add(new SelectItem(file.getVersion(), file.getVersion()));
        }
        return items;
    }
}
