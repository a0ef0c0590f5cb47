/*
 * Backs a conversation-scoped modal dialog for managing device attributes: listing them, editing
 * each one's description and archived flag, adding or removing attributes, and editing per-period
 * archive buffer sizes. init must run first. It resets the form, loads aggregation levels from
 * system settings, and for the first device picks a backup config file whose property keys (minus
 * runtime attribute names) fill configurationKeys. getAvailableAttributes builds the row maps that
 * saveAttributeConfig later walks. setSelection turns a table row into selectedAttribute for
 * removeDeviceAttribute. cancel ends the conversation and drops the backup-derived state.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceConfigFileDescriptor;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeCategory;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeDataType;
import com.alvavia.service.device.DeviceConfigurationFileManager;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.system.SystemSettings;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.core.Events;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.richfaces.component.html.HtmlExtendedDataTable;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.richfaces.model.selection.SimpleSelection;

import unnamed.Messages;

@Name("attributeConfigurationAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class AttributeConfigurationAction implements ModalDialogController.ModalDialogBase {
    /**
     * One aggregation period's buffer size with its allowed bounds, bound to the view and also
     * used as the JSF validator for that size.
     */
    public class AggregationLevelSettings {
        String period;
        Integer minBufferSize;
        Integer maxBufferSize;
        Integer bufferSize;
        private AggregationLevelSettings(String period, Integer bufferSize, Integer minBufferSize,
                                         Integer maxBufferSize) {
            this.period = period;
            this.bufferSize = bufferSize;
            this.minBufferSize = minBufferSize;
            this.maxBufferSize = maxBufferSize;
        }

        public Integer getMinBufferSize() {
            return minBufferSize;
        }

        public void setMinBufferSize(Integer minBufferSize) {
            this.minBufferSize = minBufferSize;
        }

        public Integer getBufferSize() {
            return bufferSize;
        }

        public void setBufferSize(Integer bufferSize) {
            this.bufferSize = bufferSize;
        }

        public Integer getMaxBufferSize() {
            return maxBufferSize;
        }

        public void setMaxBufferSize(Integer maxBufferSize) {
            this.maxBufferSize = maxBufferSize;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public String getPeriod() {
            return period;
        }

        /**
         * Accepts only sizes within the inclusive range minBufferSize..maxBufferSize; with min 10
         * and max 100, 10 and 100 pass while 9 and 101 throw a ValidatorException whose message is
         * built from the field label and both bounds.
         */
        public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
            Integer size = (Integer)value;
            // The label comes from a component attribute and falls back to the component id when
            // that attribute is absent.
            String name = (String)component.getAttributes().get(Messages.get(""));
            if (name == null) {
                name = component.getId();
            }
            if ((size < minBufferSize) || (size > maxBufferSize)) {
                String msg = name + Messages.get("") + minBufferSize + Messages.get("") + maxBufferSize;
                throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
            }

        }
    }

    /**
     * True only when init found at least one config file for the device; addDeviceAttribute then
     * creates CONFIG attributes instead of CUSTOM ones.
     */
    private boolean configAttribute;

    @Logger
    private Log log;

    @In
    private FacesMessages facesMessages;
    private Map<Long, DeviceConfigFileDescriptor> deviceConfigFilesMap;
    /**
     * First element of the device's config files after sorting by backup date in init; its
     * properties feed configurationKeys.
     */
    private DeviceConfigFileDescriptor latestBackupFile;
    private DeviceDataService attributesService = ServiceLocator.getDeviceMonitor();
    /**
     * Rows rebuilt by each getAvailableAttributes call, edited through the view and read back by
     * saveAttributeConfig, which needs them to be non-null.
     */
    private List<Map<String, Object>> attributes;
    /**
     * Sorted property keys of latestBackupFile that match no RUNTIME attribute name.
     */
    List<SelectItem> configurationKeys = new ArrayList<SelectItem>();
    private Device device;
    DeviceAttributesPickListAction.AttributesPickListConfig config;
    private String attributeName;

    private String attributeDescription;

    @In(required = false) @Out(required = false)
    private HtmlExtendedDataTable table;
    private SimpleSelection selection = new SimpleSelection();
    private AttributeDescriptor selectedAttribute;
    /**
     * Stays null until populateAggregationLevels finds archive buffer settings;
     * saveAggregationLevelSettings iterates it.
     */
    List<AggregationLevelSettings> aggregationLevels = null;

    public AttributeConfigurationAction() {
        attributes = null;
        configAttribute = false;
    }

    /**
     * Always clears the list, so it ends empty when there is no backup file. Otherwise the file
     * bytes are parsed as Properties and every key equal to a RUNTIME attribute name is dropped.
     * For keys {b, a, rt} where rt is a runtime attribute, the result is [a, b]. Exceptions from
     * reading or parsing propagate to the caller.
     */
    private void populateConfigurationKeys() throws Exception {
        configurationKeys.clear();
        if (latestBackupFile != null) {
            byte[] fileBytes = ServiceLocator.getConfigurationFileManager().getConfigBytes(latestBackupFile);
            Properties props = new Properties();
            props.load(new ByteArrayInputStream(fileBytes));
            List<AttributeDescriptor> runtimeAttributes = attributesService.getAttributesByCategory(DeviceAttributeCategory.RUNTIME);
            for (Object key : props.keySet()) {
                boolean runtime = false;
                for (AttributeDescriptor runtimeAttribute : runtimeAttributes) {
                    if (runtimeAttribute.getName().equals(key)) {
                        runtime = true;
                        break;
                    }
                }
                if (!runtime) {
                    configurationKeys.add(new SelectItem(key));
                }
            }
        }
        // Sorting is by label; a SelectItem built from a value alone uses that value's string form
        // as its label.
        Collections.sort(configurationKeys, new Comparator<SelectItem>() {
            public int compare(SelectItem arg0, SelectItem arg1) {
                return arg0.getLabel().compareTo(arg1.getLabel());
            }
        });
    }

    public List<AggregationLevelSettings> getAggregationLevels() {
        return aggregationLevels;
    }

    /**
     * Expects a JSON object keyed by period, each entry holding integer size, min and max; for
     * example {"hour":{"size":24,"min":1,"max":48}} yields one level with size 24 and bounds
     * 1..48. When no settings exist, the previous list is kept. A missing field throws
     * JSONException, which init catches.
     */
    public void populateAggregationLevels() throws JSONException {
        SystemSettings systemSettings = ServiceLocator.getSystemSettings();
        if (systemSettings.getAttributeArchiveBufferSettings() != null) {
            aggregationLevels = new ArrayList<AggregationLevelSettings>();
            JSONObject json = new JSONObject(systemSettings.getAttributeArchiveBufferSettings());
            Iterator i = json.keys();
            while (i.hasNext()) {
                String period = i.next().toString();
                JSONObject levelJson = json.getJSONObject(period);
                aggregationLevels.add(new AggregationLevelSettings(period, Integer.valueOf(levelJson.getInt("size")),
                                                                   Integer.valueOf(levelJson.getInt("min")),
                                                                   Integer.valueOf(levelJson.getInt("max"))));
            }
        }
    }

    public String getAttributeDescription() {
        return attributeDescription;
    }

    public HtmlExtendedDataTable getTable() {
        return table;
    }

    public AttributeDescriptor getSelectedAttribute() {
        return selectedAttribute;
    }

    public void setConfigAttribute(boolean configAttribute) {
        this.configAttribute = configAttribute;
    }

    public void setTable(HtmlExtendedDataTable table) {
        this.table = table;
    }

    /**
     * Reads only the first selected row key. It positions the table on that row and takes the name
     * from the row map built by getAvailableAttributes. It then looks that name up among all
     * attributes. If nothing matches or the row is unavailable, selectedAttribute keeps its
     * earlier value.
     */
    public void setSelection(SimpleSelection selection) {
        log.info(Messages.get("") + selection);
        this.selection = selection;
        Iterator<Object> keys = selection.getKeys();
        if (keys.hasNext()) {
            Object rowKey = keys.next();
            table.setRowKey(rowKey);
            if (table.isRowAvailable()) {

                @SuppressWarnings("unchecked")
                Map<String, Object> value = (Map<String, Object>)table.getRowData();
                String name = (String)value.get(Messages.get("name"));
                for (AttributeDescriptor attr : attributesService.getAttributesByCategory(null)) {
                    if (name.equals(attr.getName())) {
                        selectedAttribute = attr;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sorts every attribute by name and skips FIELDPROPERTY ones. It builds one map per attribute
     * with name, description, archived flag and category, where the archived flag needs the
     * descriptor to be a DeviceAttribute. Each call replaces the attributes field, discarding
     * unsaved edits held in the old rows.
     */
    public List<Map<String, Object>> getAvailableAttributes() {
        List<AttributeDescriptor> l = attributesService.getAttributesByCategory(null);
        Collections.sort(l, new Comparator<AttributeDescriptor>() {
            public int compare(AttributeDescriptor a, AttributeDescriptor b) {
                return a.getName().compareTo(b.getName());
            }
        });
        attributes = new ArrayList<Map<String, Object>>(l.size());
        for (final AttributeDescriptor attr : l) {
            if (attr.getCategory() == DeviceAttributeCategory.FIELDPROPERTY) {
                continue;
            }
            Map<String, Object> map = new HashMap<String, Object>(3);
            map.put(Messages.get("name"), attr.getName());
            map.put(Messages.get("description"), attr.getDescription());
            map.put(Messages.get("archived"), ((DeviceAttribute)attr).isArchived());
            map.put(Messages.get("category"), attr.getCategory());
            attributes.add(map);
        }
        return attributes;
    }

    /**
     * Starts a nested conversation and uses only the first device in the list. On any failure it
     * logs, queues an error message and returns null so the view does not navigate; on success it
     * opens this dialog as the modal panel.
     */
    @Begin(nested=true)
    public String init(List<Device> devices, DeviceAttributesPickListAction.AttributesPickListConfig config) {
        // Any open modal is closed before this one is shown at the end.
        ModalDialogController.getInstance().closeModalPanel();
        reset();
        this.config = config;
        configAttribute = false;
        latestBackupFile = null;
        configurationKeys.clear();
        try {
            populateAggregationLevels();
            if (!devices.isEmpty()) {
                device = devices.get(0);
                DeviceConfigurationFileManager deviceManager = ServiceLocator.getConfigurationFileManager();
                deviceConfigFilesMap = deviceManager.getConfigFiles(device);
                if (deviceConfigFilesMap != null && !deviceConfigFilesMap.isEmpty()) {
                    configAttribute = true;

                    List<DeviceConfigFileDescriptor> configFileDescriptors = new ArrayList<DeviceConfigFileDescriptor>(deviceConfigFilesMap.values());
                    // The comparator is built with a false flag and the first element is taken as
                    // latestBackupFile.
                    Collections.sort(configFileDescriptors, DeviceConfigurationFileManager.comparatorFor(DeviceConfigFileDescriptor.Property.backupDate, false));
                    latestBackupFile = configFileDescriptors.get(0);
                    populateConfigurationKeys();
                }
            }
        } catch (Exception e) {
            // Fields set before the failure, such as device or aggregationLevels, are left as they
            // were.
            log.error(Messages.get(""), e, device);
            facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), device);
            return null;
        }

        ModalDialogController.getInstance().showModalPanel(this);
        return Messages.get("");
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Ends the conversation and clears backup-related state; aggregation levels and selection stay
     * untouched.
     */
    @End
    public void cancel() {
        deviceConfigFilesMap = null;
        configurationKeys.clear();
        latestBackupFile = null;
        ModalDialogController.getInstance().closeModalPanel();
    }

    /**
     * Clears only the inputs of the add-attribute form.
     */
    public void reset() {
        attributeName = null;
        attributeDescription = null;
    }

    public boolean isConfigAttribute() {
        return configAttribute;
    }

    @Override
    public String getShowModalPanelName() {
        return Messages.get("");
    }

    @Override
    public String getShowModalPanelParameters() {
        return null;
    }

    /**
     * Each row is matched by name to a non-FIELDPROPERTY attribute. A blank description or a null
     * archived flag falls back to the stored value and does not count as a change. The attribute
     * service is called only when something differs. For example, stored "Temp" and not archived
     * against a row of "Temp" and archived saves ("Temp", true).
     */
    public void saveAttributeConfig() {
        List<AttributeDescriptor> attrs = attributesService.getAttributesByCategory(null);
        for (Map<String, Object> attribute : attributes) {
            String name = (String)attribute.get(Messages.get("name"));
            for (AttributeDescriptor attr : attrs) {
                if (attr.getCategory() == DeviceAttributeCategory.FIELDPROPERTY) {
                    continue;
                }
                if (attr.getName().compareTo(name) == 0) {
                    boolean modified = false;
                    String descr = (String)attribute.get(Messages.get("description"));
                    if (descr == null || descr.trim().length() == 0) {
                        descr = attr.getDescription();
                    } else {
                        modified |= descr.compareTo(attr.getDescription()) != 0;
                    }
                    Boolean b = (Boolean)attribute.get(Messages.get("archived"));
                    if (b == null) {
                        b = ((DeviceAttribute)attr).isArchived();
                    } else {
                        modified |= !b.equals(((DeviceAttribute)attr).isArchived());
                    }
                    if (modified) {
                        ServiceLocator.getDeviceMonitor().setAttributeSettings(attr, descr, b);
                    }
                }
            }
            // The column-selection event is raised once per row, carrying the picklist config's
            // selected names.
            Events.instance().raiseEvent(DeviceEventListener.onColumnSelectionChange, new Object[] { config.getSelectedAttributeNames() });
        }
        facesMessages.add(StatusMessage.Severity.INFO, Messages.get(""));
    }

    /**
     * Turns the levels into a period-to-bufferSize map, so a repeated period keeps its last size.
     * Bounds are checked only by the validate method during form processing, not here. Any
     * exception is logged and reported as an error message.
     */
    public void saveAggregationLevelSettings() {
        try {
            Map<String, Integer> settings = new HashMap<String, Integer>();
            for (AggregationLevelSettings als : aggregationLevels) {
                settings.put(als.period, als.bufferSize);
            }
            DeviceDataService deviceDataService = ServiceLocator.getDeviceMonitor();

            deviceDataService.setArchiveBufferSizes(settings);
            facesMessages.add(StatusMessage.Severity.INFO, Messages.get(""));
        } catch (Exception e) {
            log.error(Messages.get(""), e);
            facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""));
        }
    }

    /**
     * New attributes are always of STRING type with the same boolean flag; only the category
     * depends on configAttribute. After success the configuration keys are rebuilt and the form is
     * cleared; on failure the entered name and description are kept.
     */
    public void addDeviceAttribute() {
        try {
            if (configAttribute) {
                attributesService.createAttribute(attributeName, DeviceAttributeDataType.STRING, DeviceAttributeCategory.CONFIG, true, attributeDescription);
            } else {
                attributesService.createAttribute(attributeName, DeviceAttributeDataType.STRING, DeviceAttributeCategory.CUSTOM, true, attributeDescription);
            }
            facesMessages.add(StatusMessage.Severity.INFO, Messages.get(""));
            populateConfigurationKeys();
            reset();
        } catch (Exception e) {
            log.error(Messages.get(""), e);
            facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""));
        }
    }

    /**
     * Clears the selected attribute through the service, notifies column listeners and rebuilds
     * configuration keys before dropping the selection. If any step fails, the error is logged and
     * shown, and the selection is kept.
     */
    public void removeDeviceAttribute() throws Exception {
        try {
            attributesService.clearAttribute(selectedAttribute);
            Events.instance().raiseEvent(DeviceEventListener.onColumnSelectionChange, new Object[] { config.getSelectedAttributeNames() });
            populateConfigurationKeys();
            selectedAttribute = null;
            selection = new SimpleSelection();
        } catch (Exception e) {
            log.error(Messages.get(""), e);
            facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""));
        }
    }

    @Override
    public String getIncludeViewId() {
        return Messages.get("");
    }

    /**
     * Only logs the received value and stores nothing.
     */
    public void setExtendedDataTableSelection(String evt) {
        log.info(Messages.get(""), evt);
    }

    public SimpleSelection getSelection() {
        log.info(Messages.get("") + selection);
        return selection;
    }

    public void setAttributeDescription(String attributeDescription) {
        this.attributeDescription = attributeDescription;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public List<SelectItem> getConfigurationKeys() {
        return configurationKeys;
    }

    public void setAggregationLevels(List<AggregationLevelSettings> aggregationLevels) {
        this.aggregationLevels = aggregationLevels;
    }
}
