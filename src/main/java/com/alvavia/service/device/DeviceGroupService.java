/*
 * Declares the device group operations: static and criteria groups looked up by name or id,
 * membership changes, renames and deletion, plus automatic groupings by attribute value. Listeners
 * registered through addListener receive the group and auto-grouping events. DeviceFilter
 * describes a single attribute condition of a criteria group and serializes it to the JSON form
 * that criteria group code reads.
 */
package com.alvavia.service.device;

import com.alvavia.mc.AutoGrouping;
import com.alvavia.mc.device.Device;

import java.util.LinkedList;
import java.util.List;

import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

/**
 * Device groups: static groups (devices added by hand), criteria groups (devices selected by a filter)
 * and the automatic groupings by attribute value.
 */
public interface DeviceGroupService {

    /**
     * Notified when groups, their members or the auto groupings change.
     */
    public interface DeviceGroupEventListener {

        void onDeviceGroupCreate(DeviceGroupView group);

        void onDeviceGroupRemove(DeviceGroupView group);

        void onDeviceAdd(DeviceGroupView group, Device device);

        void onDeviceRemove(DeviceGroupView group, Device device);

        void onAutoGroupCreate(AutoGrouping autoGrouping);

        void onAutoGroupRemove(AutoGrouping autoGrouping);

        void onAutoGroupUpdate(AutoGrouping autoGrouping);
    }

    /**
     * The devices grouped by the values of one attribute.
     */
    public interface DeviceAttributeGrouping {

        String getName();

        List<DeviceGroupView> getGroups();
    }

    /**
     * A single attribute condition of a criteria group.
     */
    public static class DeviceFilter {

        /** JSON keys and values read by DeviceGroupCriteriaImpl.fromFilterJson */
        public static final String TYPE_KEY = "type";
        /**
         * TYPE_KEY always carries this value in what toJson writes.
         */
        public static final String PROPERTY_TYPE = "property";
        public static final String ATTRIBUTE_KEY = "attribute";
        public static final String OPERATOR_KEY = "operator";
        public static final String VALUE_KEY = "value";

        /**
         * Constant names are the field names of DeviceAttributeQuery.Filter.PropertyFilter.
         */
        public enum FilterOperator {
            /**
             * The labels are display text only. toJson writes the constant's name(), so renaming a
             * constant changes stored filters.
             */
            EQUAL("="),
            NOTEQUAL("!="),
            GREATERTHAN(">"),
            GREATEROREQUAL(">="),
            LESSTHAN("<"),
            LESSOREQUAL("<="),
            BEGINSWITH("begins with"),
            CONTAINS("contains"),
            ENDSWITH("ends with"),
            /**
             * The two emptiness tests use no comparison value. toJson still writes an empty value
             * for them.
             */
            ISNULL("is empty"),
            NOTNULL("is not empty");

            private final String label;

            private FilterOperator(String label) {
                this.label = label;
            }

            public String getLabel() {
                return label;
            }
        }

        private final AttributeDescriptor attribute;
        private final String value;
        private final FilterOperator operator;

        public DeviceFilter(AttributeDescriptor attribute, String value, FilterOperator operator) {
            this.attribute = attribute;
            this.value = value;
            this.operator = operator;
        }

        /**
         * Produces an object with type "property", the attribute's name, the operator's constant
         * name and the value, with a null value written as "". For example, attribute "vendor",
         * BEGINSWITH and "Ac" give type "property", attribute "vendor", operator "BEGINSWITH",
         * value "Ac".
         */
        public String toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put(TYPE_KEY, PROPERTY_TYPE);
                json.put(ATTRIBUTE_KEY, attribute.getName());
                json.put(OPERATOR_KEY, operator.name());
                json.put(VALUE_KEY, value == null ? "" : value);
                return json.toString();
            } catch (JSONException e) {
                // JSONException is checked, so it is wrapped, and toJson's callers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }

    DeviceGroupView createStaticGroup(String name, List<Device> devices);

    DeviceGroupView createCriteriaGroup(String name, String filterJson);

    DeviceGroupView findDeviceGroupByName(String name);

    boolean isMember(String groupName, Device device);

    DeviceGroupView addDevice(DeviceGroupView group, Device device);

    DeviceGroupView removeDevice(DeviceGroupView group, Device device);

    DeviceGroupView updateGroupName(DeviceGroupView group, String name);

    DeviceGroupView updateCriteriaGroup(DeviceGroupView group, String name, String filterJson);

    void deleteGroup(DeviceGroupView group);

    boolean isUserManagedGroup(DeviceGroupView group);

    void addListener(DeviceGroupEventListener eventListener);

    void removeListener(DeviceGroupEventListener eventListener);

    DeviceGroupView getAllDevicesGroup();

    List<DeviceGroupView> findStaticGroups();

    List<DeviceGroupView> findCriteriaGroups();

    List<DeviceGroupView> findAllGroups();

    DeviceGroupView findDeviceGroupById(Long groupId);

    DeviceAttributeGrouping getAttributeGrouping(String attributeName, AttributeDescriptor.DeviceAttributeCategory category);

    void createAutoGrouping(AutoGrouping autoGrouping) throws Exception;

    void removeAutoGrouping(AutoGrouping autoGrouping) throws JSONException;

    void updateAutoGrouping(AutoGrouping autoGrouping) throws Exception;

    LinkedList<AutoGrouping> findAllAutoGroupings() throws JSONException;
}
