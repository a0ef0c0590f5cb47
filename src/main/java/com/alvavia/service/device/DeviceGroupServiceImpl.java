/*
 * Manages device groups of three kinds: static groups that hold an explicit device list, criteria
 * groups defined by a JSON filter, both persisted through the JPA EntityManager, and transient
 * groupings built in memory by splitting devices on one attribute's values. Auto-groupings are
 * kept as one JSON object inside SystemSettings and saved back through the system service on every
 * change. Each create, update or delete notifies the registered DeviceGroupEventListener set
 * afterwards. Lookups that may load criteria groups first install statsRep in
 * DeviceGroupCriteriaImpl.DEVICE_REPOSITORY and remove it in a finally block, so the repository is
 * only present while the query runs.
 */
package com.alvavia.service.device;

import com.alvavia.mc.AutoGrouping;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.device.grouping.DeviceGroupCriteriaImpl;
import com.alvavia.service.device.grouping.DeviceGroupStaticImpl;
import com.alvavia.service.system.SystemSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import unnamed.Messages;

public class DeviceGroupServiceImpl implements EventLogService.EventListener, DeviceGroupService {

    /**
     * Device service handed to criteria groups and used to resolve attribute descriptors for
     * attribute groupings.
     */
    @Autowired(required = true)
    private DeviceService statsRep;

    /**
     * A HashSet, so registering the same listener twice has no extra effect and the order in which
     * listeners are notified is unspecified.
     */
    private Set<DeviceGroupEventListener> eventListeners = new HashSet<DeviceGroupEventListener>();

    /**
     * Holds the auto-grouping JSON string; it is modified in place and then saved through
     * ServiceLocator.getSystemService().
     */
    @Autowired(required = true)
    private SystemSettings config;

    @PersistenceContext
    EntityManager em;

    public DeviceGroupServiceImpl() {}

    /**
     * Shared guard for updates: rejects in-memory attribute groups (their id is -1) and the two
     * built-in group names, then returns the managed entity reloaded by id.
     */
    private DeviceGroupView getGroupForUpdate(DeviceGroupView group) {
        if (group.getId().longValue() == -1L) {
            throw new IllegalArgumentException(Messages.get("") + group);
        }
        if ("All Devices".equals(group.getName()) || "In-progress".equals(group.getName())) {
            throw new IllegalArgumentException(Messages.get("") + group.getName());
        }
        // The repository must be installed before loading so a criteria group comes back able to
        // evaluate its filter; the finally block clears it even if the lookup throws.
        DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.set(statsRep);
        try {
            group = com.alvavia.mc.device.DeviceGroup.findDeviceGroupById(em, group.getId());
        } finally {
            DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.remove();
        }

        // A group that no longer exists is reported as a concurrent change rather than returning
        // null to the caller.
        if (group == null) {
            throw new ConcurrentModificationException(Messages.get(""));
        }

        return group;
    }

    @Override
    @Transactional
    public DeviceGroupView createStaticGroup(String name, List<Device> devices) {
        DeviceGroupView ret = new DeviceGroupStaticImpl(name, devices);
        // Listeners are notified only after the persist call, so a failing persist skips
        // notification.
        em.persist(ret);
        for (DeviceGroupEventListener l : eventListeners) {
            l.onDeviceGroupCreate(ret);
        }
        return ret;
    }

    @Override
    @Transactional
    public DeviceGroupView createCriteriaGroup(String name, String filterJSON) {
        DeviceGroupCriteriaImpl ret = new DeviceGroupCriteriaImpl(statsRep, name);
        // The filter is applied before persisting so it is stored together with the new group.
        ret.setFilter(filterJSON);
        em.persist(ret);
        for (DeviceGroupEventListener l : eventListeners) {
            l.onDeviceGroupCreate(ret);
        }
        return ret;
    }

    @Override
    @Transactional
    public DeviceGroupView findDeviceGroupByName(String name) {

        // The lookup matches a name pattern, so several groups may match; only the first returned
        // is used, and null means no match.
        DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.set(statsRep);
        try {
            List<com.alvavia.mc.device.DeviceGroup> ret =
                com.alvavia.mc.device.DeviceGroup.findDeviceGroupsByNamePattern(
                    em,
                    name);
            if (ret.isEmpty()) {
                return null;
            }
            return ret.get(0);
        } finally {
            DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.remove();
        }
    }

    @Override
    @Transactional
    public boolean isMember(String groupName, Device device) {
        DeviceGroupView group = findDeviceGroupByName(groupName);
        // An unknown group name yields false rather than an exception.
        return group != null && group.isMember(device);
    }

    @Override
    @Transactional
    public DeviceGroupView addDevice(DeviceGroupView group, Device device) {
        // reload
        device = Device.findDeviceById(em, device.getId());

        // Only static groups keep an explicit device list; criteria groups derive membership from
        // their filter.
        if (!(group instanceof DeviceGroupStaticImpl)) {
            throw new IllegalArgumentException(Messages.get(""));
        }
        // Both sides of the association are updated below, the group's device list and the
        // device's group list, so the loaded objects stay consistent with each other.
        group = com.alvavia.mc.device.DeviceGroup.findDeviceGroupById(em, group.getId());

        // Adding a device that is already a member throws, so a second add of the same device
        // fails.
        if (group.getDevices().contains(device)) {
            throw new IllegalArgumentException(Messages.get("") + device);
        }

        group.getDevices().add(device);
        if (device.getDeviceGroups() == null) { // the device groups list can be null
            device.setDeviceGroups(new ArrayList<DeviceGroupStaticImpl>());
        }
        device.getDeviceGroups().add((DeviceGroupStaticImpl) group);

        // Flushing writes the change before listeners run, so a database error surfaces here and
        // no listener sees an add that did not persist.
        em.flush();

        for (DeviceGroupEventListener l : eventListeners) {
            l.onDeviceAdd(group, device);
        }

        return group;
    }

    @Override
    @Transactional
    public DeviceGroupView removeDevice(DeviceGroupView group, Device device) {
        // reload
        device = Device.findDeviceById(em, device.getId());

        if (!(group instanceof DeviceGroupStaticImpl)) {
            throw new IllegalArgumentException(Messages.get(""));
        }

        group = com.alvavia.mc.device.DeviceGroup.findDeviceGroupById(em, group.getId());
        // Removing a device that is not a member changes nothing, yet listeners are still
        // notified.
        group.getDevices().remove(device);
        if (device.getDeviceGroups() != null) { // the device groups list can be null
            device.getDeviceGroups().remove(group);
        }

        for (DeviceGroupEventListener l : eventListeners) {
            l.onDeviceRemove(group, device);
        }

        return group;
    }

    @Override
    @Transactional
    public DeviceGroupView updateGroupName(DeviceGroupView group, String name) {
        group = getGroupForUpdate(group);

        ((com.alvavia.mc.device.DeviceGroup) group).setName(name);

        // A rename is announced to each listener as a remove followed by a create of the same
        // group object.
        for (DeviceGroupEventListener l : eventListeners) {
            l.onDeviceGroupRemove(group);
            l.onDeviceGroupCreate(group);
        }

        return group;
    }

    @Override
    @Transactional
    public DeviceGroupView updateCriteriaGroup(DeviceGroupView group, String name, String filterJson) {
        group = getGroupForUpdate(group);

        // The type check happens after reloading, so passing a static group here throws after the
        // lookup.
        if (!(group instanceof DeviceGroupCriteriaImpl)) {
            throw new IllegalArgumentException(Messages.get(""));
        }

        DeviceGroupCriteriaImpl ret = (DeviceGroupCriteriaImpl) group;
        ret.setName(name);
        ret.setFilter(filterJson);

        // Flushing before notification keeps listeners from seeing a name or filter that failed to
        // persist.
        em.flush();

        for (DeviceGroupEventListener l : eventListeners) {
            l.onDeviceGroupRemove(group);
            l.onDeviceGroupCreate(ret);
        }

        return ret;
    }

    @Override
    @Transactional
    public void deleteGroup(DeviceGroupView group) {
        // Same guards as getGroupForUpdate, except that a group already gone is silently ignored
        // instead of throwing.
        if (group.getId().longValue() == -1L) {
            throw new IllegalArgumentException(Messages.get("") + group);
        }

        if ("All Devices".equals(group.getName()) || "In-progress".equals(group.getName())) {
            throw new IllegalArgumentException(Messages.get("") + group.getName());
        }
        group = com.alvavia.mc.device.DeviceGroup.findDeviceGroupById(em, group.getId());
        if (group == null) {
            return;
        }
        if (isUserManagedGroup(group)) {
            // detach devices
            for (Device d : new ArrayList<Device>(group.getDevices())) {
                group = removeDevice(group, d);
            }
        }
        em.remove(group);

        em.flush();

        for (DeviceGroupEventListener l : eventListeners) {
            l.onDeviceGroupRemove(group);
        }
    }

    @Override
    public boolean isUserManagedGroup(DeviceGroupView group) {
        // Only static groups count as user managed; criteria groups and attribute groups do not.
        return group instanceof DeviceGroupStaticImpl;
    }

    @Override
    public void addListener(DeviceGroupEventListener eventListener) {
        eventListeners.add(eventListener);
    }

    @Override
    public void removeListener(DeviceGroupEventListener dgEventListener) {
        eventListeners.remove(dgEventListener);
    }

    /**
     * Log events and device updates are ignored by this service.
     */
    @Override
    public void onNewEvent(EventLog evt) {
    }

    @Override
    public void onDeviceUpdate(DeviceChangeSet updateSet) {
    }

    @Override
    public DeviceGroupView getAllDevicesGroup() {
        DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.set(statsRep);
        try {
            List<com.alvavia.mc.device.DeviceGroup> ret =
                com.alvavia.mc.device.DeviceGroup.findDeviceGroupsByNamePattern(
                    em,
                    "All Devices");

            if (ret.isEmpty()) {
                throw new IllegalStateException(Messages.get(""));
            }

            return ret.get(0);
        } finally {
            DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.remove();
        }
    }

    @Override
    public List<DeviceGroupView> findStaticGroups() {
        // The JPQL is built from the entity class name and ordered by group name; the hints ask
        // Hibernate to cache the query result and load the groups read-only, so changes made to
        // them are not dirty-checked.
        Query q =
            em.createQuery(Messages.get("select g from ") + DeviceGroupStaticImpl.class.getName()
                + Messages.get(" g order by g.name"));
        q.setHint(Messages.get("org.hibernate.cacheable"), true);
        q.setHint(Messages.get("org.hibernate.readOnly"), true);
        q.setHint(Messages.get("org.hibernate.cacheMode"), Messages.get("NORMAL"));
        return q.getResultList();
    }

    @Override
    public List<DeviceGroupView> findCriteriaGroups() {
        // Criteria groups need the repository while they load, and this query sets no cache hints.
        DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.set(statsRep);
        try {
            Query q =
                em.createQuery(Messages.get("select g from ") + DeviceGroupCriteriaImpl.class.getName()
                    + Messages.get(" g order by g.name"));

            return q.getResultList();
        } finally {
            DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.remove();
        }
    }

    @Override
    public List<DeviceGroupView> findAllGroups() {

        DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.set(statsRep);
        try {
            // Querying the common base entity returns static and criteria groups together, sorted
            // by name.
            Query q =
                em.createQuery(Messages.get("select g from ") + com.alvavia.mc.device.DeviceGroup.class.getName()
                    + Messages.get(" g order by g.name"));
            return q.getResultList();
        } finally {
            DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.remove();
        }
    }

    @Override
    public DeviceGroupView findDeviceGroupById(Long groupId) {
        DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.set(statsRep);
        try {
            return com.alvavia.mc.device.DeviceGroup.findDeviceGroupById(em, groupId);

        } finally {
            DeviceGroupCriteriaImpl.DEVICE_REPOSITORY.remove();
        }
    }

    @Override
    public DeviceAttributeGrouping getAttributeGrouping(String attributeName, AttributeDescriptor.DeviceAttributeCategory category) {
        // The grouping is computed in its constructor, so attribute values are loaded immediately
        // and nothing is persisted.
        return new DeviceAttributeGroupingImpl(attributeName, category);
    }

    @Override
    @Transactional
    public void createAutoGrouping(AutoGrouping autoGrouping) throws Exception {
        if (autoGrouping == null) {
            throw new IllegalArgumentException(Messages.get(""));
        }

        try {
            // An empty or missing setting starts from an empty object; each entry is keyed by
            // attribute name, e.g. {"os":{"displayName":"OS","displayOrder":2}}, and creating an
            // existing key overwrites its entry.
            JSONObject ag =
                StringUtils.hasLength(config.getAutoGrouping()) ?
                    new JSONObject(config.getAutoGrouping())
                    : new JSONObject();

            JSONObject val = new JSONObject();
            val.put("displayName", autoGrouping.getDisplayName());
            val.put("displayOrder", autoGrouping.getDisplayOrder());
            ag.put(autoGrouping.getAttributeName(), val);
            config.setAutoGrouping(ag.toString());
            ServiceLocator.getSystemService().setSettings(config);

            for (DeviceGroupEventListener l : eventListeners) {
                l.onAutoGroupCreate(autoGrouping);
            }
        } catch (JSONException e) {
            throw new Exception(Messages.get("")
                + autoGrouping.getAttributeName(), e);
        }
    }

    @Override
    @Transactional
    public void removeAutoGrouping(AutoGrouping autoGrouping) throws JSONException {
        JSONObject ag =
            StringUtils.hasLength(config.getAutoGrouping()) ?
                new JSONObject(config.getAutoGrouping())
                : new JSONObject();

        // Removing an attribute that has no entry leaves the JSON unchanged, but the settings are
        // still saved and listeners still notified.
        ag.remove(autoGrouping.getAttributeName());
        config.setAutoGrouping(ag.toString());
        ServiceLocator.getSystemService().setSettings(config);
        ServiceLocator.getSystemService().setSettings(config);
        for (DeviceGroupEventListener l : eventListeners) {
            l.onAutoGroupRemove(autoGrouping);
        }
    }

    @Override
    @Transactional
    public void updateAutoGrouping(AutoGrouping autoGrouping) throws Exception {
        if (autoGrouping == null) {
            throw new IllegalArgumentException(Messages.get(""));
        }

        try {
            JSONObject ag =
                StringUtils.hasLength(config.getAutoGrouping()) ?
                    new JSONObject(config.getAutoGrouping())
                    : new JSONObject();
            // getJSONObject throws when the attribute has no entry, so an update requires an
            // earlier create; that error is wrapped by the catch below.
            JSONObject val = ag.getJSONObject(autoGrouping.getAttributeName());
            val.put("displayName", autoGrouping.getDisplayName());
            val.put("displayOrder", autoGrouping.getDisplayOrder());
            ag.put(autoGrouping.getAttributeName(), val);
            config.setAutoGrouping(ag.toString());
            ServiceLocator.getSystemService().setSettings(config);
            ServiceLocator.getSystemService().setSettings(config);

            for (DeviceGroupEventListener l : eventListeners) {
                l.onAutoGroupUpdate(autoGrouping);
            }
        } catch (JSONException e) {
            throw new Exception(Messages.get("")
                + autoGrouping.getAttributeName(), e);
        }
    }

    @Override
    public LinkedList<AutoGrouping> findAllAutoGroupings() throws JSONException {
        LinkedList<AutoGrouping> ret = new LinkedList<AutoGrouping>();

        // An empty or missing setting gives an empty list; the result follows the JSON object's
        // key order, not displayOrder.
        if (StringUtils.hasLength(config.getAutoGrouping())) {
            JSONObject ag = new JSONObject(config.getAutoGrouping());
            Iterator<?> agi = ag.keys();
            while (agi.hasNext()) {
                String key = agi.next().toString();
                JSONObject val = (JSONObject) ag.get(key);
                // The casts assume each entry was written by createAutoGrouping or
                // updateAutoGrouping with a string name and an integer order.
                AutoGrouping ac = new AutoGrouping(key, (String) val.get("displayName"), (Integer) val.get("displayOrder"));
                ret.add(ac);
            }
        }

        return ret;
    }

    /**
     * Implementation of {@link DeviceAttributeGrouping}
     */
    private class DeviceAttributeGroupingImpl implements DeviceAttributeGrouping {
        /**
         * Filled by the constructor; the lazy branch in getGroups only runs if the list is null
         * again.
         */
        List<DeviceGroupView> groups = null;

        @Override
        public List<DeviceGroupView> getGroups() {

            if (groups == null) {
                groups = initGrouping();
            }

            return groups;
        }

        @Override
        public String getName() {
            return attributeName;
        }

        final String attributeName;
        final AttributeDescriptor.DeviceAttributeCategory category;

        public DeviceAttributeGroupingImpl(String attributeName, AttributeDescriptor.DeviceAttributeCategory category) {
            this.attributeName = attributeName;
            this.category = category;
            groups = initGrouping();
        }

        private List<DeviceGroupView> initGrouping() {
            // The attribute is resolved by name within the given category; an unknown attribute
            // makes construction fail.
            final AttributeDescriptor attribute = statsRep.getAttribute(attributeName, category);
            if (attribute == null) {
                throw new IllegalStateException(String.format(Messages.get(""),
                    attributeName));
            }
            List<AttributeDescriptor> attList = Collections.singletonList(attribute);
            DeviceAttributesList al = ServiceLocator.getDeviceMonitor().loadAttributes(null, attList);
            final String UNKNOWN_GROUP_NAME = Messages.get("Unknown");
            // A TreeMap keeps value groups sorted by the string key, so "10" comes before "9".
            Map<String, List<Device>> values =
                new TreeMap<String, List<Device>>();
            final List<Device> unknown = new ArrayList<Device>();
            for (Iterator<DeviceAttributesList.Entry> entries = al.entries.iterator(); entries.hasNext(); ) {
                final DeviceAttributesList.Entry e = entries.next();
                // Devices marked deleted are left out of every group, including Unknown.
                if (e.device.getMcStatus() == Device.MCStatus.DELETED) {
                    continue;
                }
                // Only the first value is read because a single attribute was requested; a null
                // value or one that is blank after trimming, such as "  ", sends the device to the
                // Unknown group.
                AttributeValue first = e.values.get(0);
                if (first != null && first.getValue() != null && first.getValue().toString().trim().length() > 0) {
                    // The key is the untrimmed string form of the value, so " a" and "a" form two
                    // separate groups.
                    String key = "" + e.values.get(0).getValue();
                    List<Device> group = values.get(key);
                    if (group == null) {
                        group = new ArrayList<Device>();
                        values.put(key, group);

                    }
                    group.add(e.device);
                } else {
                    unknown.add(e.device);
                }
            }

            // devices without a value go into an extra group placed last
            if (!unknown.isEmpty()) {
                // Copying into a LinkedHashMap keeps the sorted order and appends Unknown at the
                // end; putting it into the TreeMap would sort it among the values.
                Map<String, List<Device>> tmp = new LinkedHashMap<String, List<Device>>(values);
                tmp.put(UNKNOWN_GROUP_NAME, unknown);
                values = tmp;
            }

            final List<DeviceGroupView> ret = new ArrayList<DeviceGroupView>(values.size());

            for (Iterator<Map.Entry<String, List<Device>>> valueGroup = values.entrySet().iterator(); valueGroup.hasNext(); ) {
                final Map.Entry<String, List<Device>> groupEntry = valueGroup.next();

                // Each view is backed by its map entry and never persisted; the id -1 makes the
                // update and delete methods reject it.
                DeviceGroupView group =
                    new DeviceGroupView() {

                        @Override
                        public String getName() {
                            return groupEntry.getKey();
                        }

                        @Override
                        public List<Device> getDevices() {
                            return groupEntry.getValue();
                        }

                        @Override
                        public boolean isMember(Device device) {
                            return groupEntry.getValue().contains(device);
                        }

                        @Override
                        public Long getId() {
                            return -1L;
                        }

                        @Override
                        public DeviceAttributeQuery.Filter getFilter() {
                            // The Unknown group filters by the ids of its devices, while value
                            // groups compare the attribute for equality with the key.
                            if (groupEntry.getKey() == UNKNOWN_GROUP_NAME) {
                                return unknown.isEmpty() ?
                                    DeviceAttributeQuery.Filter.EMPTY_RESULT_FILTER :
                                    DeviceAttributeQuery.Filter.in(
                                        DeviceAttributeDef.idAttribute,
                                        unknown);
                            }
                            return DeviceAttributeQuery.Filter.PropertyFilter.compare(
                                attribute,
                                groupEntry.getKey(),
                                "=");
                        }
                    };

                ret.add(group);
            }
            return ret;
        }
    }
}
