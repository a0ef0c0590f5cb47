/*
 * Page-scoped backing component for a device list page. It builds the JSON rows of a client-side
 * device table from the user's saved column and sort preferences and from one active filter: the
 * selected group, the quick search, a status filter or the advanced search. It also tracks the
 * selected device ids and drives the details panel, which works in a single-device mode or a group
 * mode. Device-update events push a table refresh through DeviceEventSessionListener as an
 * on-complete script call, at most once per request. Group summaries are computed by
 * GroupDetailsReport on the JobScheduler and read back on later requests. Panel, table, chart and
 * sort state is kept as JSON user preferences.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.User;
import com.alvavia.mc.api.DeviceGroupResource;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.mc.ui.converter.ByteCountConverter;
import com.alvavia.mc.ui.converter.DistanceConverter;
import com.alvavia.mc.ui.converter.PerMilleConverter;
import com.alvavia.mc.ui.converter.TimeDurationConverter;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.useradmin.PreferenceKeys.UserPreferencesKey;
import com.alvavia.service.useradmin.UserManagerImpl;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.job.DeviceTask;
import com.alvavia.service.device.job.JobScheduler;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.AttributeValue;
import com.alvavia.service.device.DeviceAttributeQuery.Filter;
import com.alvavia.service.device.DeviceChangeSet;
import com.alvavia.service.device.grouping.DeviceGroupCriteriaImpl;
import com.alvavia.service.device.grouping.DeviceGroupStaticImpl;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.device.DeviceAttributesList;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.device.DeviceAttributeRegistry;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceAttributeDef;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.richfaces.model.SortField;
import org.springframework.util.StringUtils;

import unnamed.Messages;

@Name("devicesAction")
@Scope(ScopeType.PAGE)
@Synchronized(timeout = 15000)
@Restrict("#{identity.loggedIn}")
public class DevicesAction {
    /**
     * View model for one details panel, keyed by id, holding that panel's slice of the details
     * JSON state. getDetailsView creates and caches it and assigns user and prefsKey after
     * construction, so saveState works only on instances obtained there.
     */
    public class DetailsView {
        /**
         * Shared with the chart model built in getChartController, whose savePreferences writes
         * its own entry into this object before calling saveState.
         */
        final JSONObject panelState;
        private String type;
        private final String id;
        private DeviceStatsChartAction.DeviceChartModel chartModel;
        private User user;
        private UserPreferencesKey prefsKey;

        /**
         * Every type change is persisted at once through saveState, not batched.
         */
        public void setType(String type) {
            this.type = type;
            saveState();
        }

        public String getType() {
            return type;
        }

        /**
         * The type comes from the stored panel state. When none is stored, a default is chosen by
         * panel id from one id table for the group mode and another for the single-device mode,
         * read from the outer component when the view is built. An id matching neither table
         * leaves type null.
         */
        DetailsView(String id, JSONObject panelState) {
            this.id = id;
            this.panelState = panelState;
            this.type = panelState.optString(Messages.get(""), null);
            if (type == null && !isDetailsGroupView()) {
                if (Messages.get("").equals(id)) {
                    type = "";
                } else if (Messages.get("").equals(id)) {
                    type = "";
                } else if (Messages.get("").equals(id)) {
                    type = "";
                }
            } else if (type == null) {
                if (Messages.get("").equals(id)) {
                    type = "";
                } else if (Messages.get("").equals(id)) {
                    type = "";
                } else if (Messages.get("").equals(id)) {
                    type = "";
                }
            }
        }

        public String getId() {
            return id;
        }

        /**
         * A new Date on each call, so every render reads the time of its own request.
         */
        public Date getTime() {
            return new Date();
        }

        /**
         * Only the group mode picks a template by type. In the single-device mode the result is
         * always the empty literal, whatever the type.
         */
        public String getTemplate() {
            if (isDetailsGroupView()) {
                if ("".equals(type))
                    return Messages.get("");
                if (Messages.get("").equals(type))
                    return Messages.get("");
                else
                    return "";
            } else {
                return "";
            }
        }

        /**
         * Re-reads the whole stored preference instead of reusing a cached copy, so entries that
         * other panels saved in the meantime are kept. Only this id's entry is replaced, with
         * panelState now carrying the current type. A JSONException is logged and the preference
         * is still written back.
         */
        private void saveState() {
            log.debug(Messages.get("") + panelState.toString());
            DeviceDetailsPanelState state = new DeviceDetailsPanelState(
                    ServiceLocator.getUserAdminService().getPreferenceValue(
                            user, prefsKey));
            try {
                panelState.put(Messages.get(""), type);
                state.jsonState.put(id, panelState);
            } catch (JSONException e) {
                log.error(Messages.get(""), e);
            }
            ServiceLocator.getUserAdminService().setPreferenceValue(user, prefsKey,
                    state.toJSONString());
        }
    }

    /**
     * Per-request memo of attribute values and event history for each device, so repeated EL
     * lookups during one render call the services once per device. The EVENT-scoped factory
     * getDeviceDetails builds a new one per request, and it copies em and currentuser from the
     * outer component when built.
     */
    public class DeviceDetailsCache {
        private EntityManager em;

        private User currentuser;
        private Map<Device, List<EventLog>> historyCache = new HashMap<Device, List<EventLog>>(
                3);
        private Map<Device, List<AttributeValue>> attributesCache = new HashMap<Device, List<AttributeValue>>(
                3);

        public DeviceDetailsCache() {
            this.em = DevicesAction.this.em;
            this.currentuser = DevicesAction.this.currentuser;
        }


        /**
         * The attribute names are read from the DEVICE_DETAILS_VIEW preference on every call. Only
         * the loaded values are cached, not the name lists.
         */
        public List<AttributeValue> getAttributeValueList1(Device device) {
            String[] attrList = new DeviceDetailsPanelState(
                    ServiceLocator.getUserAdminService().getPreferenceValue(
                            currentuser, UserPreferencesKey.DEVICE_DETAILS_VIEW))
                    .getAttributeList1();
            return getCurrentAttributeValues(device, attrList);
        }

        /**
         * Same as the first list, but uses the second name list from the same preference.
         */
        public List<AttributeValue> getAttributeValueList2(Device device) {
            String[] attrList = new DeviceDetailsPanelState(
                    ServiceLocator.getUserAdminService().getPreferenceValue(
                            currentuser, UserPreferencesKey.DEVICE_DETAILS_VIEW))
                    .getAttributeList2();
            return getCurrentAttributeValues(device, attrList);
        }

        /**
         * A null device gives null. The first call for a device loads its values for every
         * attribute, with a null category, and caches them; later calls only filter. The result
         * follows attrList order, skips names with no value, and adds every value whose attribute
         * matches a name. For example, names [a, b] against loaded values [b, c, a] give [a, b].
         */
        private List<AttributeValue> getCurrentAttributeValues(Device device,
                                                               String[] attrList) {
            if (device == null) {
                return null;
            }
            List<AttributeValue> attributeValues = attributesCache.get(device);
            if(attributeValues == null){
                DeviceDataService deviceMonitor = ServiceLocator.getDeviceMonitor();
                List<AttributeDescriptor> attributeList = deviceMonitor
                        .getAttributesByCategory(null);
                DeviceAttributesList attributes = deviceMonitor.loadAttributes(
                        Collections.singletonList(device), attributeList);
                // A one-device list yields exactly one entry, so index 0 holds that device's
                // values.
                attributeValues = ((DeviceAttributesList.Entry) attributes.entries.get(0)).values;
                attributesCache.put(device, attributeValues);
            }
            List<AttributeValue> result = new ArrayList<AttributeValue>(
                    attrList.length);
            for (String attrName : attrList) {
                for (Object item : attributeValues) {
                    AttributeValue override = (AttributeValue) item;
                    if (override != null
                            && override.getAttribute().getName().equals(
                            attrName)) {
                        result.add(override);
                    }
                }
            }
            return result;
        }

        /**
         * Starts with a five-name list and falls back to a three-name list when the enabled check
         * below returns false. Both lists go through the same cached lookup.
         */
        public List<AttributeValue> getAirMaxInfoAttributeValues(Device device) {
            String[] attrList = new String[]{
                    "",
                    Messages.get(""),
                    Messages.get(""),
                    Messages.get(""),
                    Messages.get("")};
            if(!isAirMaxEnabled(device)){
                attrList = new String[]{
                        "",
                        Messages.get(""),
                        Messages.get("")
                        };
            }
            return getCurrentAttributeValues(device,attrList);
        }

        /**
         * Reads one attribute through the cache and compares its value with a message constant. It
         * returns false for a null device or when the attribute has no value.
         */
        public boolean isAirMaxEnabled(Device device) {
            String[] attrList = new String[]{Messages.get("")};
            List<AttributeValue> attributeValues = getCurrentAttributeValues(
                    device, attrList);
            if (attributeValues == null || attributeValues.isEmpty()) {
                return false;
            }
            return attributeValues.get(0).getValue().equals(Messages.get(""));
        }

        /**
         * Loads up to 10 recent events for the device once per request and caches them by Device.
         * A null device returns null without a query.
         */
        public List<EventLog> getHistory(final Device deviceEntity) {
            if (deviceEntity == null) {
                return null;
            }
            List<EventLog> result = historyCache.get(deviceEntity);
            if (result == null) {
                log.info(Messages.get("") + deviceEntity);
                result = EventLog.findRecentEventsForDevice(em, deviceEntity,
                        10);
                historyCache.put(deviceEntity, result);
            }
            return result;
        }
    }

    /**
     * Adapter that exposes the device table columns to the attribute pick list. tableState is
     * captured when the adapter is created, so the selected names reflect the stored preference as
     * it was then.
     */
    private class DeviceTableAttributeConfig implements DeviceAttributesPickListAction.AttributesPickListConfig {
        TableState tableState = getTableState();

        /**
         * Does not write preferences itself. It raises onColumnSelectionChange, which this
         * component observes to store the columns and refresh the table.
         */
        @Override
        public void saveSelection(String[] selection) {
            Events.instance().raiseEvent(DeviceEventListener.onColumnSelectionChange,
                    new Object[]{selection});
        }

        @Override
        public String[] getSelectedAttributeNames() {
            return tableState.getColumnsOrder();
        }

        @Override
        public String[] getDefaultAttributeNames() {
            return UserManagerImpl.defaultAttributeNames;
        }

        @Override
        public List<AttributeDescriptor> getAllAttributes() {
            return ServiceLocator.getDeviceMonitor().getAttributesByCategory(
                    null);
        }
    }

    /**
     * Filter used by deviceListQuery only when no group is selected. It is set by search,
     * showDevicesForStatus and the advanced search callback.
     */
    private Filter effectiveFilter;


    private GroupDetailsReport groupDetailsReport;
    /**
     * Minimum gap between table refreshes triggered by device updates. Each table build reloads it
     * from UserSettings; before the first build it is the constructor default of 30000 ms.
     */
    private long deviceTableRefreshDelayMillis;
    /**
     * Time of the last table JSON build. Starting at 0 means the first qualifying device update
     * always refreshes.
     */
    private long deviceTableLastUpdateTime;
    /**
     * Null means no group is selected, and effectiveFilter then decides the rows.
     */
    private DeviceGroupView selectedDeviceGroup;
    /**
     * Injected from and outjected to the session, so the advanced search criteria outlive this
     * page-scoped instance.
     */
    @In(required = false)
    @Out(required = false, scope = ScopeType.SESSION)
    private DeviceGroupCriteriaImpl advancedSearchCriteria;

    /**
     * Builds or returns the group summary. With more than one selected id the selected devices are
     * used; otherwise the selected group's devices, re-read through em for user-managed groups. A
     * missing group, a failed load or an empty list clears the report. If the report has no
     * refresh flag and already covers the same devices, it is returned unchanged. Otherwise the
     * attribute list from the group details preference is set and the report is submitted to
     * JobScheduler under this component's toString(). The method returns at once, and values
     * arrive when the job finishes. With group summary disabled, the report is returned untouched.
     */
    @Factory(value = "devicesAction_deviceGroupDetails", scope = ScopeType.EVENT)
    public GroupDetailsReport getDeviceGroupDetails() {
        UserSettings viewSettings = UserSettings.getCurrent();
        if(!viewSettings.isEnableGroupSummary()){
            return groupDetailsReport;
        }
        List<Device> devices = null;
        // Several selected devices take precedence over the selected group.
        if(getSelectedDeviceIds().size() > 1){
            devices = getSelectedDevices();
        } else if (selectedDeviceGroup == null){
            return groupDetailsReport;
        }else {
            if(ServiceLocator.getDeviceGroupService().isUserManagedGroup(selectedDeviceGroup)){
                // em.find returns null once the row is gone, which the next check handles.
                selectedDeviceGroup = em.find(selectedDeviceGroup.getClass(),selectedDeviceGroup.getId());
                if(selectedDeviceGroup == null){
                    groupDetailsReport.clear();
                    //the selected group were just deleted
                    return groupDetailsReport;
                }}
            // A failure to list the group's devices is shown as a session error message, and the
            // report is cleared rather than the exception propagating.
            try{
                devices = selectedDeviceGroup.getDevices();
            }catch(Exception e){
                String errorMessage = Messages.get("") + e.getMessage();
                DeviceEventSessionListener.getInstance().addErrorMessage(errorMessage);
                groupDetailsReport.clear();
                return groupDetailsReport;
            }if (devices.isEmpty()) {
                groupDetailsReport.clear();
                return groupDetailsReport;
            }}
        // Same size plus containsAll treats order as irrelevant. For example, a report holding [A,
        // B] and a new list [B, A] counts as up to date, so no job is resubmitted.
        boolean upToDate = !groupDetailsReport.requiresRefresh &&
                groupDetailsReport.devices != null &&
                groupDetailsReport.devices.size() == devices.size() &&
                groupDetailsReport.devices.containsAll(devices);

        if (!upToDate) {
            DeviceDetailsPanelState ps = new DeviceDetailsPanelState(ServiceLocator.getUserAdminService()
                    .getPreferenceValue(currentuser,
                            UserPreferencesKey.DEVICE_GROUP_DETAILS_VIEW),
                    true);
            final List<AttributeDescriptor> attributes = getAttributeList(ps.getAttributeList1());
            // With no resolvable attribute names there is nothing to summarize, so the report is
            // cleared and no job is submitted.
            if(attributes.isEmpty()){
                groupDetailsReport.clear();
                return groupDetailsReport;
            }
            groupDetailsReport.attributeList = attributes;
            groupDetailsReport.devices = devices;
            // inProgress is true while run executes, so a request that arrives during a run only
            // updates devices and attributes, which that run or the next submission picks up. A
            // duplicate submission is logged, not rethrown.
            if(!groupDetailsReport.inProgress){
                try {
                    ServiceLocator.getContext().getBean(JobScheduler.class).submit(toString(), groupDetailsReport,null);
                } catch (JobScheduler.DuplicateJobInstanceException e) {
                    log.error(Messages.get(""),e);
                }
            }

        }
        return groupDetailsReport;
    }

    /**
     * With create=false only an existing instance receives the event. A refresh happens when the
     * updated device is in the table and either its status attribute changed or the delay has
     * passed. For example, with a 30000 ms delay and the last build at 100000, an update at 120000
     * is skipped (100000 <= 90000 is false), while one at 130000 refreshes (100000 <= 100000).
     */
    @Observer(value = DeviceEventListener.onDeviceUpdate, create = false)
    public void onDeviceUpdate(DeviceChangeSet changeSet,DeviceEventSessionListener listener) {
        Set<Long> deviceIds = currentlyDisplayedDevicesInTable;
        boolean stateChange = changeSet.getAttributes().contains(DeviceAttributeDef.mcStatusAttribute);
        if(deviceIds.contains(changeSet.getDevice().getId())){
            boolean requireTableRefresh = stateChange || deviceTableLastUpdateTime <= System.currentTimeMillis() - deviceTableRefreshDelayMillis;
            if(requireTableRefresh){
                scheduleTableRefresh();
                // In group mode the summary is flagged stale and recomputed, since
                // getDeviceGroupDetails would otherwise treat an unchanged device set as up to
                // date.
                if(isDetailsGroupView()){
                    groupDetailsReport.requiresRefresh = true;
                    getDeviceGroupDetails();
                }
            }
        }
        // A status change rerenders the statistics region even when the device is not shown in the
        // table.
        if(stateChange)
        {
            listener.addReRender(DeviceEventListener.REGION_messageDeviceStatistics);
        }
    }

    /**
     * Runs the table query with the id column first and turns every row into JSON through
     * per-column converters. displayedDevices goes to the id column's converter and then becomes
     * the set onDeviceUpdate checks. The build also reloads the refresh delay and stamps
     * deviceTableLastUpdateTime. The result is an object whose single key is the group name, or
     * the All Devices message, mapped to the rows array.
     */
    private String getDeviceTableJSON() throws JSONException {
        DeviceGroupResource.DevicesQuery jsonQuery = deviceListQuery(true);
        final HashSet<Long> displayedDevices = new HashSet<Long>();
        // Index 0 is the id column because deviceListQuery(true) inserts idAttribute at position
        // 0. The other indices follow jsonQuery.attributes, as JSONDeviceList expects.
        Converter[] converters = new Converter[jsonQuery.attributes.size()];
        converters[0] = new FacesUtils.IdConverter(displayedDevices);
        for (int i = 1; i < jsonQuery.attributes.size(); i++) {
            converters[i] = getAttributeConverter(jsonQuery.attributes.get(i));
        }
        JSONDeviceList jsonDeviceList = new JSONDeviceList(jsonQuery.attributes, converters);
        jsonQuery.process(jsonDeviceList);
        currentlyDisplayedDevicesInTable= displayedDevices;
        UserSettings viewSettings = UserSettings.getCurrent();
        // Seconds become milliseconds. For example, a setting of 15 gives 15000.
        deviceTableRefreshDelayMillis = viewSettings
                .getDeviceTableRefreshDelaySeconds().intValue() * 1000;
        deviceTableLastUpdateTime = System.currentTimeMillis();
        String groupName = getSelectedDeviceGroup() != null ? getSelectedDeviceGroup().getName()
                : Messages.get("All Devices");
        JSONObject response = new JSONObject();
        response.put(groupName, jsonDeviceList.jsonArray);
        return response.toString();
    }

    /**
     * With interceptors bypassed, this can be called per cell from EL without locking or
     * injection, so it must not use injected fields. A null attribute gives null.
     */
    @BypassInterceptors
    public String getAttributeRendererType(AttributeDescriptor attribute) {
        if (attribute == null) {
            return null;
        }
        if (Messages.get("")
                .equals(attribute.getName())
                || Messages.get("").equals(
                attribute.getName())) {
            return Messages.get("");
        } else if (Messages.get("").equals(attribute.getName())) {
            return Messages.get("");
        } else {
            return Messages.get("");
        }
    }

    /**
     * Rebooting is offered only for devices whose status reports them as managed.
     */
    public boolean isRebootEnabled(Device device) {
        return device != null && device.getMcStatus().isManaged();
    }



    /**
     * Clears both the table selection and the selected id list. Callers use it after changing
     * group membership.
     */
    private void find() {
        setScrollableDataTableSelection(null);
        clearSelection();
        if (selectedDeviceGroup != null) {
            log.info(Messages.get("") + selectedDeviceGroup.getName());
            DeviceGroupView group = selectedDeviceGroup;
            if (group.getId().longValue() != -1 && group instanceof DeviceGroupStaticImpl) {
                group = DeviceGroup.findDeviceGroupById(em, group.getId());
            }
        }
    }

    /**
     * The chart model is created once per DetailsView and cached on it. Its device list is fixed
     * at creation: the report's devices in group mode, otherwise the selected devices. Because
     * viewMap is cleared on each selection change, a new selection gets a new view and a new chart
     * model. The override stores the chart's state under prefsKey inside the panel state and then
     * persists the whole panel preference.
     */
    public DeviceStatsChartAction.DeviceChartModel getChartController(DetailsView viewModel) {
        List<Device> devices = isDetailsGroupView() ? groupDetailsReport.getDevices()
                : getSelectedDevices();
        final String prefsKey = Messages
                .get("");
        if (viewModel.chartModel == null) {
            viewModel.chartModel = new DeviceStatsChartAction.DeviceChartModel(viewModel.id
                    + Messages.get(""), devices, viewModel.panelState.optJSONObject(prefsKey)) {
                @Override
                public void savePreferences() {
                    JSONObject state = new JSONObject();
                    try {
                        super.savePreferences(state);
                        viewModel.panelState.put(prefsKey, state);
                        viewModel.saveState();
                    } catch (JSONException e) {
                        log.error(Messages.get(""), e);
                    }
                }
            };
        }
        return viewModel.chartModel;
    }

    /**
     * Converter cache keyed by attribute name. It is replaced by a fresh copy on each addition, so
     * lock-free readers in bypassed methods see either the old map or the new one, never one being
     * modified.
     */
    private Map<String, Converter> attributeConverterMap = new HashMap<String, Converter>();

    /**
     * Chooses a converter by precedence: time series first, then the ccq name, then names ending
     * in _bytes or _packets, then distance, then signal, then DATE type, and a null converter
     * otherwise. Order matters, so a time-series attribute ending in _bytes still gets the
     * duration converter.
     */
    @BypassInterceptors
    public Converter getAttributeConverter(final AttributeDescriptor attribute) {
        Converter converter = attributeConverterMap.get(attribute.getName());
        if (converter != null) {
            return converter;
        }
        if (DeviceAttributeRegistry.isTimeSeries(attribute)) {
            converter = new TimeDurationConverter();
        } else if (attribute.getName().equals(Messages.get("ccq"))) {
            converter = new PerMilleConverter();
        } else if (attribute.getName().endsWith(
                Messages.get("_bytes"))
                || attribute.getName().endsWith(
                Messages.get("_packets"))) {
            converter = new ByteCountConverter();
        } else if (attribute.getName().equals("distance")) {
            converter = new DistanceConverter();
        } else if (attribute.getName().equals(
                Messages.get("signal"))) {
            // The signal converter renders the bar value from FacesUtils, the separator message
            // and the raw value, in that order. Null stays null, and parsing returns the submitted
            // string unchanged.
            converter = new Converter() {
                FacesUtils utils = new FacesUtils();

                @Override
                public Object getAsObject(FacesContext context, UIComponent component,
                                          String value) {
                    return value;
                }

                @Override
                public String getAsString(FacesContext context, UIComponent component,
                                          Object value) {
                    if (value == null) {
                        return null;
                    }
                    return ""
                            + utils.getSignalPctBarValue(value)
                            + Messages.get("|")
                            + value;
                }
            };
        } else if (attribute.getDataType().equals(
                AttributeDescriptor.DeviceAttributeDataType.DATE)) {
            converter = FacesUtils.getLocalizedDateConverter();
        } else {
            converter = new FacesUtils.NullConverter();
        }
        // Copy-on-write under the lock. Two concurrent misses for one name each build a converter
        // and the later write wins, and either result is usable.
        synchronized (attributeConverterMap) {
            Map<String, Converter> copy = new HashMap<String, Converter>(
                    this.attributeConverterMap);
            copy.put(attribute.getName(), converter);
            this.attributeConverterMap = copy;
        }
        return converter;
    }

    /**
     * An event-context flag makes several triggers in one request, such as many device updates,
     * build the table JSON once. The flag is set only after the call is queued, so a failure lets
     * a later trigger in the same request retry. JSON errors are logged; other errors are shown to
     * the user through the listener.
     */
    private void scheduleTableRefresh() {
        String key = Messages.get("devicesAction.tableRefreshScheduled");
        if (Contexts.getEventContext().get(key) == null) {
            DeviceEventSessionListener listener = DeviceEventSessionListener.getInstance();
            try {
                listener.addOnCompleteCall(Messages.get("updateDeviceTable({data});"),
                        getDeviceTableJSON());
                Contexts.getEventContext().set(key, true);
            } catch (JSONException e) {
                log.error(Messages.get(""), e);
            }catch(Exception e){
                String errorMessage = Messages.get("") + e.getMessage();
                listener.addErrorMessage(errorMessage);
            }

        } else {
            log.debug(Messages.get(""));
        }
    }

    /**
     * A failed reboot becomes a faces error message formatted with the device and the exception
     * message, not an exception.
     */
    public void reboot(Device device) {
        try {
            ServiceLocator.getDeviceManager().rebootDevice(device);
        } catch (Exception e) {
            String errorMessage = String.format(Messages.get(""), device, e.getMessage());
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, errorMessage);
        }
    }

    /**
     * Matches static groups by exact name and, for each match, adds every selected device and
     * posts an info message per device. An exception stops the remaining devices for that group
     * and is shown as an error, while the loop continues with other groups of the same name. With
     * no match nothing happens and no message is shown.
     */
    public void addSelectedDevicesToGroup(String groupName) {
        Collection<? extends DeviceGroupView> staticGroups = ServiceLocator.getDeviceGroupService().findStaticGroups();
        for (DeviceGroupView group : staticGroups) {
            if(!group.getName().equals(groupName))
                continue;
            try{
                List<Device> selectedDevices = getSelectedDevices();
                for (Device device : selectedDevices) {
                    ServiceLocator.getDeviceGroupService().addDevice(group, device);
                    log.debug(String.format(Messages.get(""), device,group.getName()));
                    String msg = Messages.get("");
                    FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, null, msg,device.getHwaddr(), groupName);
                }
            }catch(Exception x){
                FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, x.getMessage());
            }
        }
    }

    /**
     * Without an IP address this reports an error and returns null. Otherwise it builds the
     * device's access URL for the current user, redirects the HTTP response and marks the response
     * complete so JSF skips rendering. A failed redirect is only logged and the URL is still
     * returned. Failure to build the URL gives an error message and null.
     */
    public String getAdminURL(Device device) {
        if (device.getIpaddr() == null) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""));
            return null;
        }
        try {
            DeviceManager deviceMonitorService = ServiceLocator.getDeviceManager();
            String adminUrl = deviceMonitorService
                    .getDeviceStatus(device).buildAccessUrl(currentuser);
            try {
                HttpServletResponse res = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
                res.sendRedirect(adminUrl);
                FacesContext.getCurrentInstance().responseComplete();
            } catch (Exception e) {
                log.error(Messages.get(""), e);
            }
            return adminUrl;
        } catch (Exception e) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get("")
                    + e.getMessage());
            return null;
        }

    }

    /**
     * Builds an OR of one comparison per attribute. A null operator defaults to CONTAINS, a null
     * value returns null so no filter applies, and a null list counts as empty. The id attribute
     * with an Iterable value gets an IN filter. Numeric attributes are skipped when the value is
     * not numeric or the operator is BEGINSWITH or ENDSWITH. For example, value abc over a text
     * and a numeric attribute yields only the text comparison. When nothing remains,
     * EMPTY_RESULT_FILTER is returned.
     */
    public static Filter getSearchFilter(List<AttributeDescriptor> attributeList,
                                         DeviceGroupService.DeviceFilter.FilterOperator operator, Object value) {
        if (operator == null) {
            operator = DeviceGroupService.DeviceFilter.FilterOperator.CONTAINS;
        }
        if (value == null) {
            return null;
        }
        if (attributeList == null) {
            attributeList = Collections.emptyList();
        }
        String ccOperator = Filter.PropertyFilter.constantValue(operator.name());
        boolean intValue = false;
        try {
            // intValue is true for any string BigDecimal parses, such as 12 or 2.5, and false for
            // 12a; the exception is the test itself.
            new BigDecimal(value + "");
            intValue = true;
        } catch (Exception x) {
        }
        List<Filter> statusFilters = new ArrayList<Filter>(attributeList.size());
        for (AttributeDescriptor statusAttribute : attributeList) {
            if (DeviceAttributeDef.idAttribute.equals(statusAttribute)
                    && value instanceof Iterable) {
                statusFilters.add(Filter.in(statusAttribute, (Iterable<?>) value));
                continue;
            } else if (statusAttribute.getDataType() == AttributeDescriptor.DeviceAttributeDataType.NUMERIC) {
                if (!intValue) {
                    continue;
                }
                if ("BEGINSWITH".equals(ccOperator)) {
                    continue;
                } else if ("ENDSWITH".equals(ccOperator)) {
                    continue;
                }
            }
            statusFilters.add(Filter.compare(statusAttribute, value, ccOperator));
        }
        return statusFilters.isEmpty() ? Filter.EMPTY_RESULT_FILTER : Filter.LogicFilter
                .or(statusFilters);
    }

    public DeviceGroupService.DeviceFilter.FilterOperator[] getFilterOperators() {
        return DeviceGroupService.DeviceFilter.FilterOperator.values();
    }

    /**
     * The client posts its column array. Widths are merged into the columnWidths object of the
     * stored table state, and entries for columns not posted are kept. A missing width counts as
     * the default 100, and default widths are normally not recorded. The whole state is then
     * stored. A JSON error is logged and nothing is saved.
     */
    public void setSlickGridColumnsJson(String json) {
        try {
            JSONArray columns = new JSONArray(json);
            TableState tableState = getTableState();
            JSONObject visualState = tableState.jsonState;
            JSONObject widths = visualState
                    .optJSONObject(Messages.get("columnWidths"));
            if(widths == null){
                widths = new JSONObject();
            }
            for (int i = 0; i < columns.length(); i++) {
                JSONObject object = (JSONObject) columns.get(i);
                String id = object.getString(Messages.get("id"));
                int width = object.optInt(Messages.get("width"), 100);
                if(width != 100 || object.has(id)){
                    widths.put(id,width);
                }
            }
            visualState.put(Messages.get("columnWidths"), widths);
            setTableState(visualState.toString());
        } catch (JSONException e) {
            log.error(Messages.get(""), e);
        }
    }

    /**
     * Injected on each intercepted call. currentuser is required, so a call without a user in
     * context fails at injection.
     */
    @In(required = false, create = true)
    private EntityManager em;
    @Logger
    private static Log log;
    @In(required = true, create = false)
    private User currentuser;

    /**
     * One DetailsView per panel id. It is cleared on every selection change, so views are rebuilt
     * with the preference key for the new single or group mode.
     */
    private Map<String, DetailsView> viewMap;

    /**
     * Initial state: nothing selected, no group and no filters, a 30000 ms refresh delay, and a
     * last update of 0.
     */
    public DevicesAction() {
        this.selectedDeviceIds = Collections.emptyList();
        this.currentlyDisplayedDevicesInTable = Collections.emptySet();
        this.deviceTableRefreshDelayMillis = 30000;
        this.deviceTableLastUpdateTime = 0;
        this.selectedDeviceGroup = null;
        this.effectiveFilter = null;
        this.advancedSearchFilter = null;

        this.groupDetailsReport = new GroupDetailsReport();
        this.deviceDetailsReportingPeriod = 0;
        this.attributeConverterMap = new HashMap<String, Converter>();
        this.viewMap = new HashMap<String, DetailsView>();
    }

    /**
     * Stored as an int and exposed to the page as a string.
     */
    private int deviceDetailsReportingPeriod;
    private Filter advancedSearchFilter;
    /**
     * Ids shown in the last table build, replaced on each build, and checked by onDeviceUpdate.
     */
    private Set<Long> currentlyDisplayedDevicesInTable;

    /**
     * Returns the session criteria when present; otherwise creates them. The criteria keep a
     * reference to the DevicesAction that created them, and setting a filter expression switches
     * that instance to the advanced filter: selection and group are cleared, the parsed filter
     * becomes effectiveFilter, and the table refreshes. currentuser is reset to the captured user
     * first, because the refresh reads that user's preferences.
     */
    public DeviceGroupCriteriaImpl getAdvancedSearch() {
        if(advancedSearchCriteria != null){
            return advancedSearchCriteria;
        }
        final User user = currentuser;
        advancedSearchCriteria = new DeviceGroupCriteriaImpl(ServiceLocator.getContext().getBean(
                DeviceService.class), Messages.get("Advanced search")) {
            @Override
            public void setFilter(String expr) {
                super.setFilter(expr);

                advancedSearchFilter = super.getFilter();
                setScrollableDataTableSelection(null);
                clearSelection();
                selectedDeviceGroup = null;
                effectiveFilter = advancedSearchFilter;
                currentuser = user;
                scheduleTableRefresh();
            }
        };
        return advancedSearchCriteria;
    }

    /**
     * The chosen columns become both the visible set and the column order.
     * getAvailableDeviceAttributes reads that order, so the next table build uses the new columns.
     */
    @Observer(value = DeviceEventListener.onColumnSelectionChange, create = false)
    public void onColumnSelectionChange(String[] selection) {
        TableState tableState = getTableState();
        tableState.setVisibleColumns(selection);
        tableState.setColumnsOrder(selection);
        setTableState(tableState.toString());
        scheduleTableRefresh();
    }

    /**
     * Disconnects each selected device through DeviceManager and then empties the selection. No
     * table refresh is scheduled here.
     */
    public void hideSelectedDevices() {
        DeviceManager deviceScanner = ServiceLocator.getDeviceManager();
        for (Long deviceId : selectedDeviceIds) {
            Device device = getDevice(deviceId);
            deviceScanner.disconnectDevice(device);
        }
        this.selectedDeviceIds = Collections.emptyList();
    }


    /**
     * LinkedHashMap keeps the insertion order of total, warning, max and error for display.
     */
    public Map<String, String> getDeviceStatistics() {
        DeviceManager.DeviceSummary summary = ServiceLocator.getDeviceManager().getSummary();
        Map<String, String> result = new LinkedHashMap<String, String>(4);
        result.put(Messages.get("total"), String
                .valueOf(summary.totalCount));
        result.put(Messages.get("warning"), String
                .valueOf(summary.warningCount));
        result.put(Messages.get("max"), String
                .valueOf(summary.maxCount));
        result.put(Messages.get("error"), String
                .valueOf(summary.errorCount));
        return result;
    }

    /**
     * Both the preference key and the group flag come from the current selection mode, so the
     * result changes when the selection crosses between one device and several.
     */
    private DeviceDetailsPanelState getDetailsPanelState() {
        return new DeviceDetailsPanelState(ServiceLocator.getUserAdminService().getPreferenceValue(currentuser,
                getDetailsPreferencesKey()), isDetailsGroupView());
    }


    /**
     * Parses a comma-separated id list, dropping -1 entries. For example, 12,-1,7 gives [12, 7].
     * Null input or text containing the message for key undefined gives an empty list, and a
     * non-integer item throws NumberFormatException. The rerender set depends on whether the old
     * and new counts are both other than 1, both exactly 1, or one of each. A single selection
     * also rerenders extra regions and queues one of two calls depending on isRebootEnabled.
     * viewMap is cleared last.
     */
    public void setScrollableDataTableSelection(String selection) {
        log.info(Messages.get(""),selection);
        List<Long> selectionList = new ArrayList<Long>();
        if (selection != null && !selection.contains(Messages.get("undefined"))) {
            String[] selectionArray = selection.split(Messages.get(","));
            for (String item : selectionArray) {
                if (item != null) {
                    long selectedRowIndex = Integer.parseInt(item);
                    if (selectedRowIndex == -1) {
                        continue;
                    }
                    selectionList.add(selectedRowIndex);
                }
            }
        }
        // Captured before replacement, because the rerender choice below compares the old count
        // with the new one.
        int previousCount = getSelectedDeviceIds().size();
        selectedDeviceIds = selectionList;
        DeviceEventSessionListener events = DeviceEventSessionListener.getInstance();
        events.clearListeners(Messages.get(""));
        if (selectedDeviceIds.size() != 1 && previousCount != 1) {
            events.addReRender(Messages.get(""), Messages.get(""),
                    Messages.get(""));
            events.addReRender(Messages.get(""), Messages.get(""));
        } else if (selectedDeviceIds.size() == 1 && previousCount == 1) {
            events.addReRender(Messages.get(""));
            events.addReRender(Messages.get(""));
            events.addReRender(Messages.get(""));
            events.addReRender(Messages.get(""));
            events.addReRender(Messages.get(""));
            events.addReRender(Messages.get(""));
        } else {
            events.addReRender(Messages.get(""));
            events.addReRender(Messages.get(""), Messages.get(""));
        }

        if (selectedDeviceIds.size() == 1) {
            Long id = selectedDeviceIds.get(0);
            Device selectedDevice = getDevice(id);
            events.addReRender(Messages.get(""), Messages.get(""));
            if (selectedDevice != null && isRebootEnabled(selectedDevice)) {
                events.addOnCompleteCall(Messages.get(""));
            } else {
                events.addOnCompleteCall(Messages.get(""));
            }
        }
        viewMap.clear();
        events.addOnCompleteCall(Messages.get(""));
    }



    /**
     * Maps a status keyword to the ordinal of the matching MCStatus as a string and filters the
     * status attribute with =. The ordinal depends on the enum's declaration order. An unknown
     * keyword clears the filter, so all devices show. search(null) keeps this filter and clears
     * the group and selection.
     */
    public void showDevicesForStatus(String statusFilter) {
        Object filterValue = null;
        if (Messages.get("managed").equals(statusFilter)) {
            filterValue = String.valueOf(Device.MCStatus.MANAGED.ordinal());
        } else if (Messages.get("discovered").equals(statusFilter)) {
            filterValue = String.valueOf(Device.MCStatus.DISCOVERED.ordinal());
        } else if (Messages.get("error").equals(statusFilter)) {
            filterValue = String.valueOf(Device.MCStatus.ERROR.ordinal());
        }
        if (filterValue != null) {
            effectiveFilter = Filter.compare(DeviceAttributeDef.mcStatusAttribute, filterValue, "=");
        } else {
            effectiveFilter = null;
        }
        search(null);

    }


    /**
     * Uses the query without the id column, so the export holds the status and the user's columns.
     * The query is built now but rows are written only when the stream is written. Failure to
     * build the query returns an error output carrying the message.
     */
    public FacesUtils.StreamingOutputExt getDeviceListTsvOutput() {
        try {
            final DeviceGroupResource.TSVOutput tsvOutput = new DeviceGroupResource.TSVOutput(deviceListQuery(false));
            return new FacesUtils.StreamingOutputExt() {
                @Override
                public void write(OutputStream output) throws IOException, WebApplicationException {
                    tsvOutput.write(output);
                }

                @Override
                public String getContentType() {
                    return "text/tab-separated-values";
                }

                @Override
                public String getFileName() {
                    return Messages.get("devices.tsv");
                }
            };
        } catch (Exception e) {
            return FacesUtils.errorStreamingOutput(e.getMessage(), null);
        }
    }

    /**
     * Always null. The selection only flows from the page into the setter.
     */
    public String getScrollableDataTableSelection() {
        return null;
    }


    /**
     * Selects the criteria group named exactly In-progress as if the user had chosen it. With no
     * such group nothing changes.
     */
    public void showInProgressDevices() {
        Collection<? extends DeviceGroupView> groups = ServiceLocator.getDeviceGroupService().findCriteriaGroups();
        for (DeviceGroupView deviceGroupView : groups) {
            if ("In-progress".equals(deviceGroupView.getName())) {
                onSelectedDeviceGroupChange(deviceGroupView);
                return;
            }
        }
    }

    /**
     * Stores the raw JSON string under DEVICE_TABLE_STATE, replacing the previous value.
     */
    private void setTableState(String json){
        log.info(Messages.get("")+json);
        ServiceLocator.getUserAdminService().setPreferenceValue(currentuser, UserPreferencesKey.DEVICE_TABLE_STATE, json);
    }

    /**
     * Wraps the posted sort object in a one-element array, so only one sort column is kept.
     * deviceListQuery reads it back from UserSettings. Malformed JSON throws JSONException to the
     * caller before anything is stored.
     */
    public void setSlickGridSortOrderJson(String json) throws JSONException {
        UserSettings settings = UserSettings.getCurrent();
        JSONObject jsonObject = new JSONObject(json);
        JSONArray sortOrder = new JSONArray();
        sortOrder.put(jsonObject);
        settings.setDeviceTableSortOrder(sortOrder.toString());
        // recompute the table
        scheduleTableRefresh();
    }

    /**
     * Search-result sink that turns each row into a JSON object keyed by attribute name with
     * converter-formatted values. attributes, converters and each row's values must share one
     * order. When two attributes share a name, the later column overwrites the earlier in the row.
     */
    public static class JSONDeviceList
            implements DeviceDataService.DeviceSearchResult {
        public JSONArray jsonArray = new JSONArray();
        final List<AttributeDescriptor> attributes;
        Converter[] attributeConverter;


        public JSONDeviceList(List<AttributeDescriptor> attributes,
                              Converter[] converters) {

            this.attributes = attributes;
            this.attributeConverter = converters;
        }

        @Override
        public void addRow(Object[] values) {
            Map<String, String> jsonRow = new HashMap<String, String>();
            for (int i = 0; i < attributes.size(); i++) {
                String key = attributes.get(i).getName();
                // Converters are called with null context and component, so any converter used
                // here must not rely on either.
                String value = attributeConverter[i].getAsString(null, null, values[i]);
                jsonRow.put(key, value);
            }
            jsonArray.put(jsonRow);
        }
    }

    /**
     * Column definitions for the client grid: status first, then the user's columns, each
     * sortable. Widths come from the saved widths with a default of 100, and a width of 0 or less
     * is left out of the column object.
     */
    public String getSlickGridColumnsJson() throws JSONException {
        List<AttributeDescriptor> attributeList = getAvailableDeviceAttributes();
        // getAvailableDeviceAttributes returns a new list from getAttributeList, so inserting at
        // index 0 does not touch shared state.
        attributeList.add(0, DeviceAttributeDef.mcStatusAttribute);
        TableState tableState = getTableState();
        JSONObject savedColumnWidths = tableState.jsonState
                .optJSONObject(Messages.get("columnWidths"));
        if (savedColumnWidths == null) {
            savedColumnWidths = new JSONObject();
        }
        JSONArray jsonArray = new JSONArray();
        for (AttributeDescriptor attribute : attributeList) {
            JSONObject object = new JSONObject();
            object.put(Messages.get("id"), attribute.getName());
            object.put(Messages.get("name"), attribute.getDescription());
            object.put(Messages.get("field"), attribute.getName());
            int width = savedColumnWidths.optInt(attribute.getName(), 100);
            if (width > 0) {
                object.put(Messages.get("width"), width);
            }
            object.put(Messages.get("sortable"), true);
            jsonArray.put(object);
        }
        return jsonArray.toString();
    }

    /**
     * Column order is [id when all is true, status, user columns]. The selected group's filter
     * wins, re-read through em for user-managed groups; a deleted group leaves no filter. Without
     * a group, effectiveFilter applies, otherwise no filter. The sort order comes from
     * UserSettings when stored.
     */
    private DeviceGroupResource.DevicesQuery deviceListQuery(boolean all)
            throws JSONException {
        List<AttributeDescriptor> attributeList = getAvailableDeviceAttributes();
        attributeList.add(0, DeviceAttributeDef.mcStatusAttribute);
        if(all){
            attributeList.add(0, DeviceAttributeDef.idAttribute);
        }
        Filter ccFilter = null;
        DeviceGroupView selectedGroup = getSelectedDeviceGroup();
        if (selectedGroup != null) {
            if(ServiceLocator.getDeviceGroupService().isUserManagedGroup(selectedGroup)){
                selectedGroup = em.find(selectedDeviceGroup.getClass(),selectedGroup.getId());
            }
            if(selectedGroup != null){
                ccFilter = selectedGroup.getFilter();
            }
        } else if (effectiveFilter != null) {
            ccFilter = effectiveFilter;
        }
        UserSettings viewSettings = UserSettings.getCurrent();
        SortField[] sortOrder = null;
        String sortOrderJson = viewSettings.getDeviceTableSortOrder();
        if(sortOrderJson != null){
            sortOrder = TableState.fromSortOrderString(sortOrderJson);
        }

        return new DeviceGroupResource.DevicesQuery(attributeList, ccFilter, sortOrder);
    }
    /**
     * Reads the DEVICE_TABLE_STATE preference on each call; the name of the factory method
     * indicates a default state when none is stored.
     */
    private TableState getTableState(){
        log.info(Messages.get(""));
        return TableState.getTableStateOrDefault(ServiceLocator.getUserAdminService().getPreferenceValue(currentuser, UserPreferencesKey.DEVICE_TABLE_STATE));
    }


    /**
     * Returns the first unit's symbol, or null when the attribute has no units.
     */
    @BypassInterceptors
    public String getAttributeUomLabel(AttributeDescriptor attribute) {
        DeviceAttributeRegistry.UoM[] u = DeviceAttributeRegistry.getUnits(attribute);
        if (u != null && u.length > 0) {
            return u[0].symbol;
        }
        return null;
    }

    /**
     * Bean behind the quick search form, exposed by the no-argument getSearchFilter.
     */
    private DeviceGroupAddAction.FilterDefinitionBean quickSearchParameters = new DeviceGroupAddAction.FilterDefinitionBean();

    /**
     * Null data keeps the current effectiveFilter, which showDevicesForStatus relies on. With
     * data, only the chosen attribute is searched, or every visible column when none is chosen. In
     * both cases the group and selection are cleared and the table refreshes.
     */
    public void search(DeviceGroupAddAction.FilterDefinitionBean data) {
        if (data != null) {
            List<AttributeDescriptor> attributeList = getAvailableDeviceAttributes();
            if(data.getAttribute() != null){
                attributeList = Collections.singletonList(data.getAttribute());
            }
            effectiveFilter = getSearchFilter(attributeList, data.getOperator(),
                    data.getValue());
        }
        setScrollableDataTableSelection(null);
        clearSelection();
        selectedDeviceGroup = null;

        scheduleTableRefresh();

    }

    /**
     * One service lookup per selected id, in selection order.
     */
    public List<Device> getSelectedDevices() {
        List<Device> deviceList = new ArrayList<Device>();
        for (Long deviceId : getSelectedDeviceIds()) {
            Device d = getDevice(deviceId);
            deviceList.add(d);
        }
        return deviceList;
    }

    /**
     * Requires a selected, user-managed group and shows an error otherwise. Devices are removed
     * one by one and the selection is then cleared. An exception stops the remaining removals and
     * is shown as an error.
     */
    public void removeSelectedDevicesFromSelectedGroup() {
        if (selectedDeviceGroup == null) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""));
        } else {
            if(!ServiceLocator.getDeviceGroupService().isUserManagedGroup(selectedDeviceGroup)){
                FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""),selectedDeviceGroup.getName());
                return;
            }
            try {
                List<Device> deviceList = getSelectedDevices();
                for (Device device : deviceList){
                    ServiceLocator.getDeviceGroupService().removeDevice(selectedDeviceGroup, device);
                    String msg = String.format(Messages.get(""), device, selectedDeviceGroup.getName());
                    log.debug(msg);
                }
                find();
            }catch (Exception x){
                FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""), x.getMessage());
            }
        }
    }

    /**
     * True for several selected devices, or for none selected while a group is selected. For
     * example, 0 ids with a group gives true, while 1 id, or 0 ids with no group, gives false.
     */
    public boolean isDetailsGroupView() {
        boolean result = getSelectedDeviceIds().size() > 1
                || (getSelectedDeviceIds().size() == 0 && selectedDeviceGroup != null);
        log.debug(Messages.get("") + result);
        return result;
    }

    /**
     * Resolves names to descriptors in the order of names, drops unknown names and adds every
     * descriptor matching a name. It returns a new mutable list, so callers may insert into it.
     */
    public static List<AttributeDescriptor> getAttributeList(String[] names) {

        List<AttributeDescriptor> allAttrList = ServiceLocator.getDeviceMonitor()
                .getAttributesByCategory(null);
        List<AttributeDescriptor> outAttrList = new ArrayList<AttributeDescriptor>(
                names.length);
        for (String id : names) {
            for (AttributeDescriptor a : allAttrList) {
                if (id.equals(a.getName())) {
                    outAttrList.add(a);
                }
            }
        }
        return outAttrList;
    }

    /**
     * An empty stored layout in group mode falls back to a message constant. The single-device
     * mode returns whatever is stored.
     */
    public String getDetailsPanelLayoutState() {
        String result = getDetailsPanelState().getLayoutState();
        if (!StringUtils.hasLength(result) && isDetailsGroupView()) {
            result = Messages.get("");
        }
        return result;
    }

    /**
     * Group and single-device panels keep separate preferences, chosen by the current selection
     * mode.
     */
    private UserPreferencesKey getDetailsPreferencesKey() {
        return isDetailsGroupView() ? UserPreferencesKey.DEVICE_GROUP_DETAILS_VIEW
                : UserPreferencesKey.DEVICE_DETAILS_VIEW;
    }

    public String getDeviceDetailsReportingPeriod() {
        return String.valueOf(deviceDetailsReportingPeriod);
    }

    /**
     * When no group was selected before, a one-element selection is set so that
     * setScrollableDataTableSelection sees a previous count of 1 and takes its mixed-count
     * rerender branch. That call then empties the selection.
     */
    @Observer(DeviceEventListener.selectedDeviceGroupChange)
    public void onSelectedDeviceGroupChange(DeviceGroupView group) {
        if(selectedDeviceGroup == null){
            // initially we set zero device
            selectedDeviceIds = Collections.singletonList(0L);
        }
        selectedDeviceGroup = group;
        setScrollableDataTableSelection(null);
        clearSelection();
        scheduleTableRefresh();
    }

    /**
     * EVENT scope gives a new cache per request, so cached values never outlive one request.
     */
    @Factory(value = "devicesAction_deviceDetails", scope = ScopeType.EVENT)
    public DeviceDetailsCache getDeviceDetails() {
        return new DeviceDetailsCache();
    }

    /**
     * Reads, changes and writes back the details state under the key for the current mode. A JSON
     * error is logged and the unchanged state is still written.
     */
    public void setDetailsPanelLayoutState(String layoutState) {
        DeviceDetailsPanelState ps = getDetailsPanelState();
        try {
            ps.setLayoutState(layoutState);
        } catch (JSONException e) {
            log.error(Messages.get(""), e);
        }
        ServiceLocator.getUserAdminService().setPreferenceValue(currentuser,
                getDetailsPreferencesKey(), ps.toJSONString());
    }

    /**
     * As long as a single device is selected, keeps its status alive.
     */
    public void keepAlive() {
        // With no device selected and no group, the mode check passes but the list is empty, so
        // nothing is marked.
        if (!isDetailsGroupView()) {
            List<Device> devices = getSelectedDevices();
            if(!devices.isEmpty()){
                ServiceLocator.getDeviceManager().getDeviceStatus(devices.get(0)).markActive();
            }
        }
    }

    /**
     * Resolves DeviceService from the Spring context on every call, with no caching here.
     */
    public Device getDevice(Long deviceId) {
        log.debug(Messages.get("") + deviceId + Messages.get(""));
        DeviceService deviceService = ServiceLocator.getContext().getBean(DeviceService.class);
        return deviceService.getDeviceById(deviceId);
    }

    /**
     * Null is ignored, and a non-numeric string throws NumberFormatException.
     */
    public void setDeviceDetailsReportingPeriod(String reportingPeriod) {
        if (reportingPeriod != null) {
            this.deviceDetailsReportingPeriod = new Integer(reportingPeriod);
        }
    }

    public DeviceGroupView getSelectedDeviceGroup() {
        return selectedDeviceGroup;
    }

    /**
     * Session-scoped factory, so one UserSettings per session, built for the user present at first
     * access.
     */
    @Factory(value = "userSettings", scope = ScopeType.SESSION)
    public UserSettings getViewSettings() {
        return new UserSettings(currentuser);
    }

    public DeviceTableAttributeConfig getDeviceTableConfig() {
        return new DeviceTableAttributeConfig();
    }

    /**
     * On a miss, builds the view from this id's entry in the details state for the current mode,
     * or from an empty object, and gives it the user and key saveState needs. The key is fixed at
     * creation, which is why viewMap is cleared when the mode can change.
     */
    public DetailsView getDetailsView(String id) {
        DetailsView v = viewMap.get(id);
        if (v == null) {
            JSONObject panelState = getDetailsPanelState().jsonState.optJSONObject(id);
            if (panelState == null) {
                panelState = new JSONObject();
            }
            v = new DetailsView(id, panelState);
            v.user = currentuser;
            v.prefsKey = getDetailsPreferencesKey();
            viewMap.put(id, v);
        }
        return v;
    }

    public List<Long> getSelectedDeviceIds() {
        return selectedDeviceIds;
    }

    private void clearSelection() {
        selectedDeviceIds = Collections.emptyList();
    }


    /**
     * Mirrors the checks in removeSelectedDevicesFromSelectedGroup, and also requires a non-empty
     * selection.
     */
    public boolean removeSelectedDevicesFromSelectedGroupEnabled() {
        return selectedDeviceIds.size() > 0 && selectedDeviceGroup != null && ServiceLocator.getDeviceGroupService().isUserManagedGroup(selectedDeviceGroup);
    }

    private List<Long> selectedDeviceIds = Collections.emptyList();

    /**
     * Resolves the stored column order to descriptors. Direct calls recompute it each time and
     * return a new list, while the EVENT-scope factory caches it for EL within one request.
     */
    @Factory(value = "devicesAction_availableDeviceAttributes", scope = ScopeType.EVENT)
    public List<AttributeDescriptor> getAvailableDeviceAttributes() {
        log.debug(Messages.get(""));
        String[] availableAttrs = getTableState().getColumnsOrder();
        return getAttributeList(availableAttrs);
    }

    /**
     * No-argument overload that returns the quick search bean, separate from the static filter
     * builder.
     */
    public DeviceGroupAddAction.FilterDefinitionBean getSearchFilter() {
        return quickSearchParameters;
    }

    /**
     * Background task for the group summary. getDeviceGroupDetails sets devices and attributeList
     * before submission; run fills values, reportingDeviceCount and updateDate, then pushes the
     * rerender ids registered through getAttributeValues. UNBOUNDED concurrency is reported to the
     * scheduler.
     */
    public static class GroupDetailsReport implements DeviceTask {
        /**
         * Number of devices in the list whose status equals MANAGED, recounted on each run.
         */
        int reportingDeviceCount;
        private boolean inProgress;
        String reRender;
        List<AttributeDescriptor> attributeList;
        DeviceEventSessionListener listener;
        List<AttributeValue> values;
        List<Device> devices = Collections.emptyList();
        /**
         * Set by onDeviceUpdate to force the next getDeviceGroupDetails to resubmit even for an
         * unchanged device set. It is cleared when a run completes.
         */
        boolean requiresRefresh;
        Date updateDate;

        @Override
        public DeviceTask.TaskStatus getStatus() {
            return null;
        }

        public GroupDetailsReport() {
            values = Collections.emptyList();
            updateDate = new Date();
            reportingDeviceCount = 0;
            requiresRefresh = false;
            inProgress = false;
        }

        /**
         * Values are fetched only when at least one device is managed; otherwise they become
         * empty. A failed fetch is logged and the previous values stay. inProgress is reset in
         * finally, so a failed run does not block later submissions.
         */
        @Override
        public void run() {
            inProgress = true;
            try {
                reportingDeviceCount = 0;
                for (Device device : devices) {
                    if (device.getMcStatus() == Device.MCStatus.MANAGED) {
                        reportingDeviceCount++;
                    }
                }
                DeviceDataService deviceMonitor = ServiceLocator.getDeviceMonitor();
                if (reportingDeviceCount > 0) {
                    try {
                        values = deviceMonitor.getAttributeValues(devices,
                                attributeList);
                    } catch (Exception e) {
                        log.error(Messages.get(""), e);
                    }
                } else {
                    values = Collections.emptyList();
                }
                updateDate = new Date();
                requiresRefresh = false;
                // Notification happens only after some page has registered a listener through
                // getAttributeValues. The comma-separated ids are split and rerendered together.
                if (listener != null && reRender != null) {
                    log.info(Messages.get(""), reRender);
                    String[] ids = reRender.split(Messages.get(","));
                    listener.addReRender(ids);
                }
            } catch (Exception e) {
                log.error(Messages.get(""), e);
            } finally {
                inProgress = false;
            }
        }

        /**
         * Getter and registration at once: the listener and rerender ids are kept for the next
         * run's notification. The values returned may come from an earlier run.
         */
        public List<AttributeValue> getAttributeValues(DeviceEventSessionListener listener, String reRender) {
            this.listener = listener;
            this.reRender = reRender;
            return values;
        }

        /**
         * Resets the listener, values, devices and count. requiresRefresh, updateDate and
         * attributeList are kept. With an empty device list, the next non-empty request is never
         * up to date.
         */
        private void clear() {
            listener = null;
            values = Collections.emptyList();
            devices = Collections.emptyList();
            reportingDeviceCount = 0;
        }

        @Override
        public DeviceTask.ConcurrencyMode getConcurrencyMode() {
            return DeviceTask.ConcurrencyMode.UNBOUNDED;
        }

        public int getReportingDeviceCount() {
            return reportingDeviceCount;
        }

        public List<Device> getDevices() {
            return devices;
        }

        public Date getUpdateDate() {
            return updateDate;
        }

        /**
         * Counts every device in the report, while getReportingDeviceCount counts only managed
         * ones.
         */
        public int getTotalDeviceCount() {
            return devices.size();
        }
    }

}
