/*
 * Drives the firmware library, firmware upgrade scheduling, schedule grid and management policy
 * components as the pages call them, against a test application booted once for the class.
 * Firmware images are built by TestSupport, fed through UiTestSupport.upload, and found again by
 * version in FirmwareAction's list. Managed devices are saved directly through TestSupport. Grids
 * are read through loadGridData with every column value evaluated for each row. To check which
 * policies are armed, one test reads a private trigger list of DeviceService by reflection.
 */
package com.alvavia.mc.ui;

import static com.alvavia.mc.ui.UiTestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvavia.TestSupport;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.ScheduledTaskInfo;
import com.alvavia.mc.api.ScheduledActionWrapper;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroupPoliciesJson;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.DeviceGroupPolicyJson;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.mc.ui.util.GridModel;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceChangeSet;
import com.alvavia.service.device.DeviceGroupTrigger;
import com.alvavia.service.device.DeviceService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jboss.seam.Component;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.richfaces.component.html.HtmlExtendedDataTable;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;

/**
 * The firmware library, firmware upgrade schedule, management policies and schedule management UI jobs
 * (jobs.md §C U14, U15, U17, U18) through the Seam components, called as the pages call them.
 */
public class FirmwareScheduleUiJobsTest {

    /**
     * The version stamped on every device made by managedDevice; NEWER is the image offered as the
     * upgrade from it.
     */
    private static final String CURRENT = "XM.ar7240.v5.3.2.10000.110101.1200";
    private static final String NEWER = "XM.ar7240.v5.5.4.15779.120920.1603";

    @BeforeClass
    public static void boot() throws Exception {
        TestSupport.boot("mc-ui-firmware");
    }

    @Before
    public void beginCall() {
        UiTestSupport.beginCall();
    }

    @After
    public void endCall() {
        UiTestSupport.endCall();
    }

    /** A firmware image (see TestSupport.firmwareImage) of the header and version. */
    private static byte[] image(String header, String version, int uncompressedSize) {
        // The build date argument is fixed, so images differ only by header, version and size.
        return TestSupport.firmwareImage(header, version, "120920-1603", uncompressedSize);
    }

    private static FirmwareFileInfo findFirmware(String version) {
        FirmwareAction firmware = (FirmwareAction) Component.getInstance("firmwareAction");
        // Returns the first library entry with an equal version, or null when none matches.
        for (FirmwareFileInfo info : firmware.getFirmwareFileInfo()) {
            if (version.equals(info.getVersion())) {
                return info;
            }
        }
        return null;
    }

    /** a managed device, as the SSH provisioning leaves it */
    private static Device managedDevice(String mac, String ip) {
        Device device = new LiteStationDevice(mac, ip, "NanoStation M5");
        // The hostname is built from the IP, so devices with distinct addresses get distinct
        // names.
        device.setHostname("fw-" + ip);
        device.setVersion(CURRENT);
        device.setMcStatus(Device.MCStatus.MANAGED);
        return TestSupport.saveDevice(device);
    }

    /** the rows of a grid, each column read by its id as the grid does */
    private static List<?> rows(GridModel grid) {
        List<?> rows = grid.loadGridData(0, 100, new int[1]);
        for (Object row : rows) {
            // Every column value is read for every row, so any column getter that throws fails the
            // test.
            for (GridModel.ReportColumn column : grid.getAllColumns()) {
                column.getValue(row);
            }
        }
        return rows;
    }

    @Test
    public void uploadsFirmwareImages() {
        // The uncompressed size is 5 × 1024 × 1024 = 5,242,880 bytes; the test expects such an
        // image to be classed as TYPE_8M.
        upload("XM-v5.5.4.bin", image("UBNT", NEWER, 5 * 1024 * 1024));
        FirmwareFileInfo info = findFirmware(NEWER);
        assertNotNull(info);
        assertEquals("XM-v5.5.4.bin", info.getFileName());
        assertEquals(FirmwareFileInfo.FlashType.TYPE_8M, info.getFlashType());

        int count = ((FirmwareAction) Component.getInstance("firmwareAction")).getFirmwareFileInfo().size();
        // An image with a foreign header and one cut to its first 300 bytes must both be refused,
        // leaving the library size unchanged.
        upload("junk.bin", image("JUNK", "XM.ar7240.v5.6.0.1.2.3", 1024));
        upload("cut.bin", Arrays.copyOf(image("UBNT", "XM.ar7240.v5.6.0.1.2.3", 1024), 300));
        assertEquals(count, ((FirmwareAction) Component.getInstance("firmwareAction")).getFirmwareFileInfo().size());

        // delete: the table's selected row range
        upload("XM-v5.6.0.bin", image("UBNT", "XM.ar7240.v5.6.0.1.2.3", 1024));
        FirmwareAction firmware = UiHost.bean("firmwareAction");
        List<FirmwareFileInfo> rows = firmware.getFirmwareFileInfo();
        HtmlExtendedDataTable table = new HtmlExtendedDataTable();
        table.setValue(rows);
        firmware.setExtendedTable(table);
        // The selection is a from-to row range, so "n-n" selects only row n.
        int row = rows.indexOf(findFirmware("XM.ar7240.v5.6.0.1.2.3"));
        firmware.setExtendedDataTableSelection(row + "-" + row);
        firmware.remove();
        assertNull(findFirmware("XM.ar7240.v5.6.0.1.2.3"));
        assertNotNull(findFirmware(NEWER));
    }

    @Test
    public void scheduleGridTakesAnEmptySelectionAndAPagePastTheEnd() {
        ScheduleManagementAction schedules = (ScheduleManagementAction) Component.getInstance("scheduleManagementAction");
        // An empty string selects nothing, and "7,,9" skips the empty entry, giving 7 and 9.
        schedules.setGridSelection("");
        assertTrue(schedules.getSelection().isEmpty());
        schedules.setGridSelection("7,,9");
        assertEquals(Arrays.asList(7L, 9L), schedules.getSelection());
        // An offset of 1000 lies past the last schedule, so the page is empty.
        assertTrue(schedules.loadGridData(1000, 50, new int[1]).isEmpty());
    }

    @Test
    public void refusesAnImageWhoseVersionIsInTheLibrary() {
        String version = "XS5.ar2313.v3.6.9.1000.101010.1000";
        upload("XS5-v3.6.9.bin", image("UBNT", version, 1024));
        // The second upload carries a version already in the library: the form keeps its file
        // name, and the entry keeps the first file's name.
        upload("again.bin", image("UBNT", version, 1024));
        // the duplicate check names the image already there and keeps the form
        assertEquals("again.bin", ((FirmwareAction) Component.getInstance("firmwareAction")).getFileName());
        assertEquals("XS5-v3.6.9.bin", findFirmware(version).getFileName());
    }

    @Test
    public void schedulesAFirmwareUpgradeAndManagesTheSchedule() throws Exception {
        // The image is uploaded only if an earlier test in the class has not already done so.
        if (findFirmware(NEWER) == null) {
            upload("XM-v5.5.4.bin", image("UBNT", NEWER, 5 * 1024 * 1024));
        }
        FirmwareFileInfo newer = findFirmware(NEWER);
        Device device = managedDevice("00:15:6D:00:10:01", "127.0.0.101");

        DeviceFirmwareUpgradeAction upgrade =
                (DeviceFirmwareUpgradeAction) Component.getInstance("deviceFirmwareUpgradeAction");
        upgrade.init(Collections.singletonList(device));
        // A single device gives one upgrade group for its current version, and the newer image is
        // expected first among the offered firmware.
        DeviceFirmwareUpgradeAction.FirmwareUpgradeGroup group = upgrade.getUpgradeGrouping().iterator().next();
        assertEquals(CURRENT, group.getVersion());
        assertEquals(newer.getId(), group.getFirmwareList().get(0).getId());
        group.setSelectedfirmwareFileInfoId(newer.getId());
        upgrade.setScheduled(true);
        upgrade.getScheduledTaskInfo().setName("upgrade towers");
        // The start date is one day ahead: 24 × 3600 × 1000 = 86,400,000 ms. The L suffix keeps
        // the product in long arithmetic.
        upgrade.getScheduledTaskInfo().setStartDate(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        assertNotNull(upgrade.execute());

        ScheduleManagementAction schedules = (ScheduleManagementAction) Component.getInstance("scheduleManagementAction");
        schedules.setGridSortOrderJson("{\"name\":\"startDate\",\"ascending\":true}");
        ScheduledTaskInfo task = null;
        for (Object row : rows(schedules)) {
            if ("upgrade towers".equals(((ScheduledTaskInfo) row).getName())) {
                task = (ScheduledTaskInfo) row;
            }
        }
        assertNotNull(task);
        assertEquals("deviceFirmwareUpgradeAction", task.getComponentName());
        // The task's JSON maps the chosen firmware id, as a string key, to the array of device ids
        // to upgrade.
        assertEquals("[" + device.getId() + "]",
                new JSONObject(task.getJsonString()).getJSONArray(String.valueOf(newer.getId())).toString());

        // a schedule of another type, a day later: the grid sorts by start date and filters by type
        ScheduledActionWrapper reboot = new ScheduledActionWrapper();
        reboot.initialize(Collections.singletonList(device), new DeviceGroupPoliciesJson.RebootTask());
        reboot.setScheduled(true);
        reboot.getScheduledTaskInfo().setName("reboot towers");
        // The reboot starts 48 hours ahead, a day after the upgrade, so the descending start-date
        // sort puts it first.
        reboot.getScheduledTaskInfo().setStartDate(new Date(System.currentTimeMillis() + 48L * 3600 * 1000));
        ServiceLocator.getEntityService().createTask(reboot.getScheduledTaskInfo().getName(), reboot);
        schedules.setGridSortOrderJson("{\"name\":\"startDate\",\"ascending\":false}");
        assertEquals("reboot towers", ((ScheduledTaskInfo) rows(schedules).get(0)).getName());
        // The schedule type filters by component name, and an empty string turns the filter off
        // again.
        schedules.setScheduleType("deviceFirmwareUpgradeAction");
        List<?> upgrades = rows(schedules);
        assertEquals(1, upgrades.size());
        assertEquals("upgrade towers", ((ScheduledTaskInfo) upgrades.get(0)).getName());
        schedules.setScheduleType("");
        assertEquals("reboot towers", ((ScheduledTaskInfo) rows(schedules).get(0)).getName());

        // editing: the grid opens the schedule's dialog, whose save changes the same schedule
        schedules.setGridSelection(String.valueOf(task.getId()));
        schedules.editSelectedSchedule();
        upgrade = (DeviceFirmwareUpgradeAction) Component.getInstance("deviceFirmwareUpgradeAction");
        upgrade.getScheduledTaskInfo().setName("upgrade towers edited");
        // The edited dialog's save must change the same task; the name is checked after the run.
        assertNotNull(upgrade.execute());

        // run now: the device is no longer managed, so the upgrade leaves it alone and the run succeeds
        DeviceChangeSet lost = new DeviceChangeSet(device);
        lost.setMcStatus(Device.MCStatus.DISCOVERED);
        ServiceLocator.getEventLogService().notifyDeviceUpdate(lost);
        schedules.executeSelectedSchedule();
        ScheduledTaskInfo.Status status = null;
        // Polls at most 100 times, 100 ms apart, which is about ten seconds, until the task
        // reports SUCCESS.
        for (int i = 0; i < 100 && status != ScheduledTaskInfo.Status.SUCCESS; i++) {
            Thread.sleep(100);
            // the page polls: each look is a request of its own, with its own persistence context
            UiHost.endRequest();
            UiHost.beginRequest();
            status = ServiceLocator.getEntityService().loadTask(task.getId()).getScheduledTaskInfo().getStatus();
        }
        assertEquals(ScheduledTaskInfo.Status.SUCCESS, status);
        assertEquals("upgrade towers edited",
                ServiceLocator.getEntityService().loadTask(task.getId()).getScheduledTaskInfo().getName());

        schedules.deleteSelectedSchedule();
        for (Object row : rows(schedules)) {
            // After deletion, no grid row may carry the task's id.
            assertFalse(task.getId().equals(((ScheduledTaskInfo) row).getId()));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<DeviceGroupTrigger> armedTriggers() throws Exception {
        // Reads DeviceService's private updateTriggers list by reflection. This throws if the
        // field is renamed.
        Field f = DeviceService.class.getDeclaredField("updateTriggers");
        f.setAccessible(true);
        return (List<DeviceGroupTrigger>) f.get(ServiceLocator.getContext().getBean(DeviceService.class));
    }

    @Test
    public void savesManagementPoliciesAndArmsThem() throws Exception {
        DeviceManagementPoliciesAction policies =
                (DeviceManagementPoliciesAction) Component.getInstance("deviceManagementPoliciesAction");
        // A new rule is added at the end, so it lands at row index before.
        int before = rows(policies).size();
        policies.addPolicy();
        DeviceGroupPolicyJson rule = policies.getDetailRow();
        rule.deviceGroup = "All Devices";
        rule.name = "connect new devices";
        rule.enabled = true;
        // fromStatus is given as the string "null", and the trigger fires on the move to
        // DISCOVERED.
        policies.getDetailRowEditor().setFromStatus("null");
        policies.getDetailRowEditor().setToStatus("DISCOVERED");
        policies.getDetailRowEditor().setStatusChangeActionType("connect");
        policies.saveSelectedPolicy();

        assertEquals(before + 1, rows(policies).size());
        assertTrue(ServiceLocator.getSystemSettings().getDeviceGroupPolicies().contains("connect new devices"));
        // The test expects this rule to be the only armed trigger.
        assertEquals(1, armedTriggers().size());

        // disabling the rule (the grid selection edits a copy) disarms it
        policies.setGridSelection(String.valueOf(before));
        policies.flipRuleEnabled();
        assertFalse(((DeviceGroupPolicyJson) rows(policies).get(before)).getEnabled());
        assertEquals(0, armedTriggers().size());

        // the raw source saved while the rule is selected: flipping it again reloads the policies
        policies.getDeviceGroupSettings();
        policies.saveDeviceGroupSettings();
        policies.flipRuleEnabled();
        assertTrue(((DeviceGroupPolicyJson) rows(policies).get(before)).getEnabled());
        assertEquals(1, armedTriggers().size());
        // a page past the last rule is empty; the policies cleared: no rule stays armed
        assertTrue(policies.loadGridData(before + 10, 10, new int[1]).isEmpty());
        // Clearing the stored policies must disarm every trigger.
        ServiceLocator.getSystemSettings().setDeviceGroupPolicies("");
        assertEquals(0, armedTriggers().size());

        // a stored source that does not read as policies stays when a rule is added
        policies.setDeviceGroupSettings("[1]");
        policies.saveDeviceGroupSettings();
        policies.addPolicy();
        policies.saveSelectedPolicy();
        assertEquals("[1]", ServiceLocator.getSystemSettings().getDeviceGroupPolicies());
    }

    @Test
    public void restoresAnUpgradeWhoseDevicesOfOneVersionGetDifferentImages() throws Exception {
        upload("XS5-v3.6.1.bin", image("UBNT", "XS5.ar2313.v3.6.1.1000.101010.1000", 1024));
        upload("XS5-v3.6.2.bin", image("UBNT", "XS5.ar2313.v3.6.2.1000.101010.1000", 1024));
        String first = String.valueOf(findFirmware("XS5.ar2313.v3.6.1.1000.101010.1000").getId());
        String second = String.valueOf(findFirmware("XS5.ar2313.v3.6.2.1000.101010.1000").getId());
        JSONObject json = new JSONObject().put(first, new JSONArray()).put(second, new JSONArray());
        for (int i = 1; i <= 4; i++) {
            Device device = new LiteStationDevice("00:15:6D:00:11:0" + i, "127.0.0.11" + i, "NanoStation5");
            device.setVersion("XS5.ar2313.v3.5.0.1000.101010.1000");
            device.setMcStatus(Device.MCStatus.MANAGED);
            // Devices 1 and 2 go under the first image and devices 3 and 4 under the second, all
            // with the same old version.
            json.getJSONArray(i <= 2 ? first : second).put(TestSupport.saveDevice(device).getId());
        }
        DeviceFirmwareUpgradeAction upgrade =
                (DeviceFirmwareUpgradeAction) Component.getInstance("deviceFirmwareUpgradeAction");
        upgrade.fromJSON(json, new ScheduledTaskInfo());
        // one version group, two images: each device keeps its image
        assertEquals(2, upgrade.toJSON().getJSONArray(first).length());
        assertEquals(2, upgrade.toJSON().getJSONArray(second).length());
    }
}
