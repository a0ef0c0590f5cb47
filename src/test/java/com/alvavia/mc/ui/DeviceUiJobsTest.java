/*
 * Drives the device UI Seam components the way the pages call them, against a test application
 * that is booted once for the class. The tests add devices through the settings dialog, configure
 * custom attributes and archive buffers, and search and export the device table as TSV. They also
 * create static and criteria groups and click them in the group tree, add an auto grouping, save
 * table columns, and push device changes to an open page. Each test runs inside one call opened
 * before it and closed after it. Tests that span several requests end and begin calls themselves
 * and put page-scoped objects back into the new page context.
 */
package com.alvavia.mc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvavia.TestSupport;
import com.alvavia.mc.AutoGrouping;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeValue;
import com.alvavia.service.device.DeviceChangeSet;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceAttributeDef;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter.FilterOperator;

import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.grouping.DeviceGroupStaticImpl;

import com.alvavia.mc.User;
import com.alvavia.mc.ui.util.ClientResourceManager;
import com.alvavia.service.useradmin.PreferenceKeys.UserPreferencesKey;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.faces.event.FacesListener;

import org.richfaces.component.html.HtmlTree;
import org.richfaces.event.NodeSelectedEvent;
import org.richfaces.model.TreeNode;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.ajax4jsf.event.PushEventListener;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.richfaces.json.JSONObject;

/**
 * The device UI jobs (jobs.md §C U6-U10, U12, U13, U21) through the Seam components, called as the pages call them.
 */
public class DeviceUiJobsTest {

    /**
     * The page's push listener returned by UiTestSupport.beginCall. Tests that watch the tree
     * register it with the application-wide DeviceEventListenerProxy and remove it in a finally
     * block, so it does not stay registered after the test.
     */
    private DeviceEventSessionListener pageListener;

    @BeforeClass
    public static void boot() throws Exception {
        // The application is booted once per class, so devices, groups and settings made by one
        // test remain for the later ones. Each test therefore uses its own MACs, addresses and
        // names.
        TestSupport.boot("mc-ui-devices");
    }

    @Before
    public void beginCall() {
        // Every test runs inside a fresh call, so Component.getInstance resolves scoped components
        // against that call's contexts.
        pageListener = UiTestSupport.beginCall();
    }

    @After
    public void endCall() {
        UiTestSupport.endCall();
    }

    /** adds a device by hand through the device settings dialog, with a value for every custom attribute */
    private static Device addDevice(String mac, String hostname, String ip, String customValue) {
        DeviceSettingsAction settings = (DeviceSettingsAction) Component.getInstance("deviceSettingsAction");
        // Passing null opens the dialog for a new device; the fields below then fill in the new
        // device.
        settings.openDialog(null);
        settings.getNewDevice().setHwaddr(mac);
        settings.getNewDevice().setHostname(hostname);
        settings.getNewDevice().setIpaddr(ip);
        // Every custom attribute row gets the same value. Callers that pass null put null into
        // every row.
        for (Map item : settings.getCustomAttributes()) {
            item.put("value", customValue);
        }
        settings.save();
        // The device is looked up by the upper-cased MAC, so a caller may pass the MAC in lower
        // case, as the first test does.
        return ServiceLocator.getContext().getBean(DeviceService.class).getDeviceByHwaddr(mac.toUpperCase());
    }

    /** the component of a conversation that begins now (the previous dialog's conversation ended: @End) */
    private static Object newConversation(String component) {
        // Removing the component from the conversation context makes getInstance build a new
        // instance instead of returning the one the previous dialog left behind.
        Contexts.getConversationContext().remove(component);
        return Component.getInstance(component);
    }

    private static String tsv(DevicesAction devices) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The table's TSV output is written into memory and decoded as UTF-8, so the assertions
        // can search it as a String.
        devices.getDeviceListTsvOutput().write(out);
        return out.toString("UTF-8");
    }

    @Test
    public void configuresAttributesAndAddsADeviceByHandWithACustomValue() throws Exception {
        AttributeConfigurationAction attributes =
                (AttributeConfigurationAction) Component.getInstance("attributeConfigurationAction");
        DevicesAction devicesAction = (DevicesAction) Component.getInstance("devicesAction");
        // With an empty device list the attribute being added is a custom one. The test later
        // finds it by its description, not by the name set here.
        attributes.init(Collections.<Device>emptyList(), devicesAction.getDeviceTableConfig());
        attributes.setAttributeName("ignored for custom attributes");
        attributes.setAttributeDescription("Tower");
        attributes.addDeviceAttribute();

        Device device = addDevice("00:15:6d:00:01:01", "hand-made", "127.0.0.11", "north");
        assertNotNull(device);
        assertEquals("127.0.0.11", device.getIpaddr());
        AttributeDescriptor custom = null;
        // Scans every custom attribute for the description; if several share it, the last one
        // found is kept.
        for (AttributeDescriptor a : ServiceLocator.getDeviceMonitor()
                .getAttributesByCategory(AttributeDescriptor.DeviceAttributeCategory.CUSTOM)) {
            if ("Tower".equals(a.getDescription())) {
                custom = a;
            }
        }
        assertNotNull(custom);
        AttributeValue value = ServiceLocator.getDeviceMonitor().getAttributeValue(device, custom);
        assertEquals("north", value.getValue());
        // the group summary's average: a text value adds no number
        assertEquals(BigDecimal.ZERO, ServiceLocator.getDeviceMonitor().getAttributeValues(
                Collections.singletonList(device), Collections.singletonList(custom)).get(0).getValue());
        // a configuration attribute whose values do not roll over
        assertFalse(ServiceLocator.getDeviceMonitor().createAttribute("radio.site", AttributeDescriptor.DeviceAttributeDataType.STRING,
                AttributeDescriptor.DeviceAttributeCategory.CONFIG, false, "Site").getRolloverValues());

        // the attribute table: a new description and archiving for the custom attribute
        for (Map<String, Object> row : attributes.getAvailableAttributes()) {
            // Each row of the attribute table is a mutable map. saveAttributeConfig persists the
            // description and archived entries edited here.
            if (custom.getName().equals(row.get("name"))) {
                assertEquals(AttributeDescriptor.DeviceAttributeCategory.CUSTOM, row.get("category"));
                row.put("description", "Tower site");
                row.put("archived", Boolean.TRUE);
            }
        }
        attributes.saveAttributeConfig();
        // A null category is passed here to list attributes across categories. The assertions run
        // only when the custom attribute's name comes up.
        for (AttributeDescriptor a : ServiceLocator.getDeviceMonitor().getAttributesByCategory(null)) {
            if (custom.getName().equals(a.getName())) {
                assertEquals("Tower site", a.getDescription());
                // The archived flag is read through the DeviceAttribute cast, since the descriptor
                // interface is not used for it here.
                assertTrue(((DeviceAttribute) a).isArchived());
            }
        }

        // archive buffer sizes
        for (AttributeConfigurationAction.AggregationLevelSettings level : attributes.getAggregationLevels()) {
            // Only the minute level changes, to a buffer size of 90.
            if ("minute".equals(level.getPeriod())) {
                level.setBufferSize(90);
            }
        }
        attributes.saveAggregationLevelSettings();
        // The archive buffer settings are stored as JSON keyed by period, each with a size, so the
        // minute entry must now read 90.
        assertEquals(90, new JSONObject(ServiceLocator.getSystemSettings().getAttributeArchiveBufferSettings())
                .getJSONObject("minute").getInt("size"));
    }

    @Test
    public void attributeDialogReopensAfterCancelAndForNoDeviceWithoutTheBackupKeys() throws Exception {
        Device device = addDevice("00:15:6D:00:01:02", "backed-up", "127.0.0.12", null);
        // A one-line backup with one key; the attribute dialog takes its configuration keys from
        // the device's backup.
        ServiceLocator.getConfigurationFileManager().saveBackup("wireless.1.ssid=tower\n".getBytes("UTF-8"), device, 5L, "adopted");
        AttributeConfigurationAction attributes =
                (AttributeConfigurationAction) Component.getInstance("attributeConfigurationAction");
        DevicesAction devicesAction = (DevicesAction) Component.getInstance("devicesAction");
        attributes.init(Collections.singletonList(device), devicesAction.getDeviceTableConfig());
        // Cancel is followed by init on the same component; the reopened dialog must still return
        // a result.
        attributes.cancel();
        assertNotNull(attributes.init(Collections.singletonList(device), devicesAction.getDeviceTableConfig()));
        // The backup line yields a single key, the part before the equals sign.
        assertEquals("wireless.1.ssid", attributes.getConfigurationKeys().get(0).getValue());
        // reopened for no device: a custom attribute, no keys of the other device's backup
        attributes.init(Collections.<Device>emptyList(), devicesAction.getDeviceTableConfig());
        attributes.setAttributeName("ignored for custom attributes");
        attributes.setAttributeDescription("Mast");
        attributes.addDeviceAttribute();
        assertFalse(attributes.isConfigAttribute());
        assertTrue(attributes.getConfigurationKeys().isEmpty());
    }

    @Test
    public void pageScriptsGetAPathEach() {
        ClientResourceManager resources = (ClientResourceManager) Component.getInstance("clientResourceManager");
        // The same script name must give the same path on repeated calls, and different names must
        // give different paths.
        assertEquals(resources.getScriptPath("map"), resources.getScriptPath("map"));
        assertFalse(resources.getScriptPath("map").equals(resources.getScriptPath("chart")));
    }

    @Test
    public void searchesTheDeviceTableAndExportsItAsTsv() throws Exception {
        addDevice("00:15:6D:00:02:01", "search-alpha", "127.0.0.21", null);
        addDevice("00:15:6D:00:02:02", "search-beta", "127.0.0.22", null);
        DevicesAction devicesAction = (DevicesAction) Component.getInstance("devicesAction");
        DeviceGroupAddAction.FilterDefinitionBean search = devicesAction.getSearchFilter();
        search.setAttribute(DeviceAttributeDef.findByName("hostname"));
        search.setOperator(FilterOperator.ENDSWITH);
        // The value is in upper case while the hostname is in lower case, so the test expects
        // ENDSWITH to ignore case.
        search.setValue("ALPHA");
        devicesAction.search(search);
        String tsv = tsv(devicesAction);
        assertTrue(tsv.contains("search-alpha"));
        assertFalse(tsv.contains("search-beta"));
        // the header row names every column
        String header = tsv.substring(0, tsv.indexOf('\n'));
        assertTrue(header, header.contains("Hostname\tIP address"));
        // A split limit of -1 keeps trailing empty fields, so a trailing tab or an unnamed column
        // would show up as an empty string and fail the check.
        assertFalse(header, Arrays.asList(header.split("\t", -1)).contains(""));

        // the advanced search dialog: a criteria expression over the table
        DeviceGroupAddAction searchDialog = (DeviceGroupAddAction) newConversation("deviceGroupAddAction");
        // The dialog edits the table's advanced search; its save replaces the simple hostname
        // search above.
        searchDialog.openSearchDialog(devicesAction.getAdvancedSearch());
        // An OR of two filters: IP equals the second device's address, or hostname equals
        // "nothing". Only the second device matches.
        searchDialog.setCriteriaJson("{\"type\":\"OR\",\"filters\":["
                + new DeviceFilter(DeviceAttributeDef.findByName("ipaddr"), "127.0.0.22", FilterOperator.EQUAL).toJson()
                + "," + new DeviceFilter(DeviceAttributeDef.findByName("hostname"), "nothing", FilterOperator.EQUAL).toJson()
                + "]}");
        searchDialog.save();
        tsv = tsv(devicesAction);
        assertTrue(tsv.contains("search-beta"));
        assertFalse(tsv.contains("search-alpha"));

        // the status links: hand-made devices are discovered, none is managed
        devicesAction.showDevicesForStatus("discovered");
        assertTrue(tsv(devicesAction).contains("search-beta"));
        devicesAction.showDevicesForStatus("managed");
        assertFalse(tsv(devicesAction).contains("search-beta"));
    }

    private static long id(Device device) {
        return device.getId().longValue();
    }

    private static Set<String> hostnames(DeviceGroupView group) {
        // Hostnames go into a set, so duplicates collapse and the order does not matter to the
        // comparison.
        Set<String> names = new HashSet<String>();
        for (Device d : group.getDevices()) {
            names.add(d.getHostname());
        }
        return names;
    }

    /** the tree node of that name, depth first */
    private static TreeNode findNode(TreeNode parent, String name) {
        // Children come as map entries whose values are the nodes. Each child is checked before
        // its subtree, and a match under an earlier child wins over a later sibling. The method
        // returns null when no node has the name.
        for (Iterator<?> it = parent.getChildren(); it.hasNext();) {
            TreeNode node = (TreeNode) ((Map.Entry<?, ?>) it.next()).getValue();
            if (name.equals(((DeviceGroupsAction.NodeData) node.getData()).getName())) {
                return node;
            }
            TreeNode found = findNode(node, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** clicks a node of the device group tree as RichFaces does: the selection event, then the action */
    private static void click(DeviceGroupsAction groups, final TreeNode node) {
        // The stub tree reports the given node as the current one. Its row key is the node itself,
        // so getModelTreeNode hands the same node back.
        HtmlTree tree = new HtmlTree() {
            public TreeNode getTreeNode() { return node; }
            public Object getRowData() { return node.getData(); }
            public Object getRowKey() { return node; }
            public TreeNode getModelTreeNode(Object rowKey) { return (TreeNode) rowKey; }
            public boolean isLeaf() { return true; }
            public boolean isExpanded() { return false; }
            public String getFamily() { return "org.richfaces.Tree"; }
        };
        // isAppropriateListener returns false, so the event reaches no registered listener; only
        // processSelection handles it.
        groups.processSelection(new NodeSelectedEvent(tree) {
            public boolean isAppropriateListener(FacesListener listener) { return false; }
            public void processListener(FacesListener listener) { }
        });
        // The action runs after the selection, in the same order as a click on the page.
        groups.processAction(null);
    }

    @Test
    public void groupsDevicesAndShowsTheSelectedGroupInTheTable() throws Exception {
        addDevice("00:15:6D:00:03:01", "grp-tower-1", "127.0.0.31", null);
        Device office = addDevice("00:15:6D:00:03:02", "grp-office", "127.0.0.32", null);
        DevicesAction devicesAction = (DevicesAction) Component.getInstance("devicesAction");

        DeviceGroupAddAction add = (DeviceGroupAddAction) Component.getInstance("deviceGroupAddAction");
        add.openDialog(null);
        add.setNewDeviceGroupName("grp-towers");
        // The group is dynamic with a criteria filter. BEGINSWITH "grp-tower" matches grp-tower-1
        // but not grp-office.
        add.setDynamic(true);
        add.setCriteriaJson(new DeviceFilter(DeviceAttributeDef.findByName("hostname"), "grp-tower",
                FilterOperator.BEGINSWITH).toJson());
        assertNotNull(add.save());
        DeviceGroupService groupService = ServiceLocator.getDeviceGroupService();
        assertEquals(Collections.singleton("grp-tower-1"), hostnames(groupService.findDeviceGroupByName("grp-towers")));

        add = (DeviceGroupAddAction) newConversation("deviceGroupAddAction");
        add.openDialog(null);
        // Without dynamic or criteria the dialog makes a static group, which the instanceof check
        // confirms.
        add.setNewDeviceGroupName("grp-favourites");
        add.save();
        DeviceGroupView favourites = groupService.findDeviceGroupByName("grp-favourites");
        assertTrue(favourites instanceof DeviceGroupStaticImpl);
        // The member is added through the group service directly, not through a dialog.
        groupService.addDevice(favourites, office);
        assertTrue(groupService.isMember("grp-favourites", office));

        // a second group of the same name is refused
        add = (DeviceGroupAddAction) newConversation("deviceGroupAddAction");
        add.openDialog(null);
        add.setNewDeviceGroupName("grp-towers");
        // A save under a name already in use returns null.
        assertNull(add.save());

        // the tree lists both groups; clicking one shows its devices in the table
        DeviceGroupsAction tree = (DeviceGroupsAction) Component.getInstance("deviceGroupsAction");
        // Clicking records the group both on devicesAction and in the current user's settings; the
        // TSV then lists only that group's devices.
        click(tree, findNode(tree.getDeviceGroupsRoot(), "grp-towers"));
        assertEquals("grp-towers", devicesAction.getSelectedDeviceGroup().getName());
        assertEquals("grp-towers", UserSettings.getCurrent().getSelectedDeviceGroup());
        String tsv = tsv(devicesAction);
        assertTrue(tsv.contains("grp-tower-1"));
        assertFalse(tsv.contains("grp-office"));
        click(tree, findNode(tree.getDeviceGroupsRoot(), "grp-favourites"));
        tsv = tsv(devicesAction);
        assertTrue(tsv.contains("grp-office"));
        assertFalse(tsv.contains("grp-tower-1"));

        // editing the criteria group changes its members
        add = (DeviceGroupAddAction) newConversation("deviceGroupAddAction");
        // Opening the dialog with an existing group edits it. CONTAINS "OFFICE" matches grp-office
        // despite the case, so the membership moves from the tower device to the office device.
        add.openDialog(groupService.findDeviceGroupByName("grp-towers"));
        add.setCriteriaJson(new DeviceFilter(DeviceAttributeDef.findByName("hostname"), "OFFICE",
                FilterOperator.CONTAINS).toJson());
        add.save();
        assertEquals(Collections.singleton("grp-office"), hostnames(groupService.findDeviceGroupByName("grp-towers")));
    }

    @Test
    public void autoGroupsDevicesByAnAttribute() throws Exception {
        addDevice("00:15:6D:00:04:01", "auto-a", "127.0.0.41", null);
        DeviceGroupsAction tree = (DeviceGroupsAction) Component.getInstance("deviceGroupsAction");
        // The tree is read before the auto grouping exists, so the final check shows that the
        // change reached a tree that was already loaded.
        tree.getDeviceGroupsRoot();
        DeviceEventListenerProxy proxy = (DeviceEventListenerProxy) Component.getInstance("deviceEventListenerProxy");
        // The page listener is registered with the proxy so that device events during the creation
        // reach the page; it is removed in finally.
        proxy.addListener(pageListener);
        try {
            AutoGroupingAction autoGrouping = (AutoGroupingAction) Component.getInstance("autoGroupingAction");
            autoGrouping.openDialog();
            autoGrouping.getNewAutoGrouping().setAttributeName("hostname");
            assertNotNull(autoGrouping.createAutoGrouping());
            List<AutoGrouping> created = autoGrouping.getAutoGroupings();
            AutoGrouping last = created.get(created.size() - 1);
            assertEquals("hostname", last.getAttributeName());
            // The new grouping is placed right after the previous last one, with a displayOrder
            // one higher. The list must already hold an earlier grouping, otherwise get(size - 2)
            // fails.
            assertEquals(created.get(created.size() - 2).getDisplayOrder().intValue() + 1,
                    last.getDisplayOrder().intValue());
        } finally {
            proxy.removeListener(pageListener);
        }
        // the tree got the new container with one group per host name
        assertNotNull(findNode(tree.getDeviceGroupsRoot(), "auto-a"));
    }

    @Test
    public void pickListSavesTheTableColumns() throws Exception {
        DevicesAction devicesAction = (DevicesAction) Component.getInstance("devicesAction");
        DeviceAttributesPickListAction pickList =
                (DeviceAttributesPickListAction) Component.getInstance("deviceAttributesPickListAction");
        // The picker opens on the device table's current configuration under the table id
        // "deviceTable".
        pickList.init(devicesAction.getDeviceTableConfig(), "deviceTable");
        List<AttributeDescriptor> selected = pickList.getSelectedAttributes();
        assertEquals("hostname", selected.get(0).getName());
        // The second selected column is moved to the end. The test edits the returned list in
        // place and expects save to use that order.
        AttributeDescriptor ipaddr = selected.remove(1);
        selected.add(ipaddr);
        pickList.save();

        // The saved table state is read back from the user's preferences, falling back to the
        // default state when none is stored.
        TableState state = TableState.getTableStateOrDefault(ServiceLocator.getUserAdminService().getPreferenceValue(
                (User) Component.getInstance("currentuser"), UserPreferencesKey.DEVICE_TABLE_STATE));
        String[] columns = state.getColumnsOrder();
        assertEquals("ipaddr", columns[columns.length - 1]);
        // Every column in the saved order is also visible, so the two sets are equal.
        assertEquals(new HashSet<String>(Arrays.asList(columns)),
                new HashSet<String>(Arrays.asList(state.getVisibleColumns())));
        List<AttributeDescriptor> tableColumns = devicesAction.getAvailableDeviceAttributes();
        assertEquals("ipaddr", tableColumns.get(tableColumns.size() - 1).getName());
        // a saved state that hides a column lists only the visible ones
        assertEquals(Arrays.asList("hostname"), Arrays.asList(new TableState(
                "{\"visibleColumns\":{\"hostname\":\"visible\",\"ipaddr\":\"hidden\"}}").getVisibleColumns()));
    }

    /** the page's push channel: records the re-render regions and on-complete scripts and their data */
    private static class RecordingListener extends DeviceEventSessionListener {
        /**
         * Scripts given without data are recorded.
         */
        final List<String> scripts = new ArrayList<String>();
        /**
         * The data argument of each call that passes a script with data is recorded.
         */
        final List<Object> data = new ArrayList<Object>();
        /**
         * Re-rendered region ids, collected in a set so repeats collapse.
         */
        final Set<String> regions = new HashSet<String>();

        /**
         * Each override records its argument and then calls super, so the listener still does its
         * normal work.
         */
        @Override
        public void addOnCompleteCall(String script, Object callData) {
            data.add(callData);
            super.addOnCompleteCall(script, callData);
        }

        @Override
        public void addOnCompleteCall(String script) {
            scripts.add(script);
            super.addOnCompleteCall(script);
        }

        @Override
        public void addReRender(String... region) {
            regions.addAll(Arrays.asList(region));
            super.addReRender(region);
        }
    }

    @Test
    public void pushesDeviceUpdatesToTheOpenPage() throws Exception {
        RecordingListener page = new RecordingListener();
        // The recording listener is put into the page context under the name the components look
        // up, before any device work starts.
        Contexts.getPageContext().set("deviceEventSessionListener", page);
        Device device = addDevice("00:15:6D:00:05:01", "live-before", "127.0.0.51", null);
        // With a refresh delay of zero, the search is expected to queue the table update at once.
        UserSettings.getCurrent().setDeviceTableRefreshDelaySeconds(0);
        DevicesAction devicesAction = (DevicesAction) Component.getInstance("devicesAction");
        devicesAction.search(null);
        // The last script updates the table from the call data, and that data includes the
        // device's hostname.
        assertEquals("updateDeviceTable(data.arg0);", page.scripts.get(page.scripts.size() - 1));
        assertTrue(page.data.get(page.data.size() - 1).toString().contains("live-before"));

        // the next request of the same page: a device changes, the application-wide proxy tells the page
        UiTestSupport.endCall();
        UiTestSupport.beginCall();
        Contexts.getPageContext().set("deviceEventSessionListener", page);
        Contexts.getPageContext().set("devicesAction", devicesAction);
        // Data is cleared so the count below covers only the push caused by the edit.
        page.data.clear();
        DeviceEventListenerProxy proxy = (DeviceEventListenerProxy) Component.getInstance("deviceEventListenerProxy");
        proxy.addListener(page);
        try {
            DeviceSettingsAction settings = (DeviceSettingsAction) Component.getInstance("deviceSettingsAction");
            settings.openDialog(device);
            settings.getNewDevice().setHostname("live-after");
            settings.save();
        } finally {
            proxy.removeListener(page);
        }
        // One saved change must give exactly one data push.
        assertEquals(1, page.data.size());
        assertTrue(page.data.get(0).toString().contains("live-after"));
    }

    @Test
    public void viewEventDispatcherPushesADeviceEventToThePage() throws Exception {
        Device device = addDevice("00:15:6D:00:06:01", "pushed", "127.0.0.61", null);
        final List<EventObject> pushed = new ArrayList<EventObject>();
        // the page's a4j:push and a device row of its table
        ((DeviceEventSessionListener.ViewEventDispatcher) Component.getInstance("viewEventDispatcher"))
                .registerPushListener(new PushEventListener() {
                    public void onEvent(EventObject event) {
                        pushed.add(event);
                    }
                });
        ((DeviceEventSessionListener.AjaxRegionManager) Component.getInstance("ajaxRegionManager"))
                .registerRegion("deviceTable", "deviceTable:0", device);
        // between the page's requests the device changes
        UiTestSupport.endCall();
        try {
            // The notification happens while no call is open. beginCall runs in finally so that
            // the @After endCall has a call to end.
            ServiceLocator.getEventLogService().notifyDeviceUpdate(new DeviceChangeSet(device));
        } finally {
            UiTestSupport.beginCall();
        }
        assertFalse(pushed.isEmpty());
    }

    @Test
    public void keepsTheTreeWhenAGroupIsEditedAndWhenTheSelectedOneIsDeleted() throws Exception {
        DeviceGroupService groupService = ServiceLocator.getDeviceGroupService();
        // Both groups use the same BEGINSWITH filter.
        String filter = new DeviceFilter(DeviceAttributeDef.findByName("hostname"), "tree-",
                FilterOperator.BEGINSWITH).toJson();
        groupService.createCriteriaGroup("tree-a", filter);
        groupService.createCriteriaGroup("tree-b", filter);
        DeviceGroupsAction tree = (DeviceGroupsAction) Component.getInstance("deviceGroupsAction");
        tree.getDeviceGroupsRoot();
        DeviceEventListenerProxy proxy = (DeviceEventListenerProxy) Component.getInstance("deviceEventListenerProxy");
        proxy.addListener(pageListener);
        try {
            // the edited group comes back into the tree beside the others
            groupService.updateCriteriaGroup(groupService.findDeviceGroupByName("tree-a"), "tree-a", filter);
            assertNotNull(findNode(tree.getDeviceGroupsRoot(), "tree-a"));
            assertNotNull(findNode(tree.getDeviceGroupsRoot(), "tree-b"));
            // the selected group is deleted: the next action finds no selection
            click(tree, findNode(tree.getDeviceGroupsRoot(), "tree-b"));
            groupService.deleteGroup(groupService.findDeviceGroupByName("tree-b"));
            // After the selected group is deleted, the next action must leave the tree with no
            // selected node.
            tree.processAction(null);
            assertNull(tree.getSelectedNode());
        } finally {
            proxy.removeListener(pageListener);
        }
    }

    @Test
    public void removesASessionListenerThatDoesNotAnswerEquals() {
        // A one-element array, so the anonymous handler can change the count.
        final int[] calls = new int[1];
        // Every method called through a dynamic proxy, equals and hashCode included, counts a call
        // and returns null. Returning null for a primitive return type makes the call throw
        // NullPointerException, so adding and removing must not call those methods on the
        // listener.
        DeviceEventListener session = (DeviceEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { DeviceEventListener.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls[0]++;
                        return null;
                    }
                });
        DeviceEventListenerProxy proxy = (DeviceEventListenerProxy) Component.getInstance("deviceEventListenerProxy");
        proxy.addListener(session);
        proxy.removeListener(session);
        // The change is delivered after removal and must reach no listener, leaving the count at
        // zero.
        proxy.onChange(null);
        assertEquals(0, calls[0]);
    }
}
