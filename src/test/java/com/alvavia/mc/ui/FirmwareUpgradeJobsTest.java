package com.alvavia.mc.ui;

import static com.alvavia.TestSupport.device;
import static com.alvavia.TestSupport.deviceStatus;
import static com.alvavia.TestSupport.freePort;
import static com.alvavia.TestSupport.resource;
import static com.alvavia.TestSupport.servletRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvavia.TestSupport;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.api.TaskResource;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.job.SshDeviceConnector;
import com.alvavia.stubs.device.DeviceStandIn;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

import org.jboss.seam.Component;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The firmware upgrade over SSH (jobs.md J10) from its three entries: the device service, the "firmwareUpdate" task
 * action posted to the REST task resource (J21) and the upgrade scheduled from the firmware upgrade dialog (U15),
 * each against its own device stand-in. The upgrade waits at least 60 s for a flashed device to come back (the
 * task's fixed minimum), so the three run at the same time.
 */
public class FirmwareUpgradeJobsTest {

    /**
     * The devices start on this version, so upgrading them to NEWER is not refused as an upgrade
     * to the version they already run.
     */
    private static final String CURRENT = "XM.ar7240.v5.5.4.16054.120531.1554";
    /**
     * Shares CURRENT's "XM.ar7240" prefix, so the upgrade dialog offers it to a device on CURRENT.
     */
    private static final String NEWER = "XM.ar7240.v5.6.2.27929.150227.1211";

    private static final List<DeviceStandIn> standIns = new ArrayList<DeviceStandIn>();
    private static FirmwareFileInfo newer;

    @BeforeClass
    public static void boot() throws Exception {
        TestSupport.boot("mc-ui-fwupgrade");
        UiTestSupport.beginCall();
        try {
            // The XS5 image is of another product type and XM 5.3.2 is older than CURRENT; the
            // second test's candidate list depends on exactly these three images.
            UiTestSupport.upload("XM-v5.6.2.bin", image(NEWER));
            UiTestSupport.upload("XS5-v3.6.1.bin", image("XS5.ar2313.v3.6.1.4873.100802.1152"));
            UiTestSupport.upload("XM-v5.3.2.bin", image("XM.ar7240.v5.3.2.10000.110101.1200"));
            // This is null if the upload is not listed under this version; the first test asserts
            // against that.
            newer = UiTestSupport.firmwareFile(NEWER);
        } finally {
            // The call is ended in finally, so a failed upload does not leave a call open for the
            // tests.
            UiTestSupport.endCall();
        }
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        for (DeviceStandIn d : standIns) {
            d.stop();
        }
    }

    /** An image as the firmware library reads it: "UBNT", the version, then one "PART" partition from offset 268. */
    private static byte[] image(String version) {
        // Each image is 1 MiB (1024 * 1024 bytes).
        return TestSupport.firmwareImage("UBNT", version, "150227-1211", 1024 * 1024);
    }

    /** A device stand-in on {@code ip} (SSH only) and its device row, as discovery leaves it. */
    private static Device standIn(String ip, String mac) throws Exception {
        int sshPort = freePort(ip);
        standIns.add(DeviceStandIn.start("--ip", ip, "--mac", mac, "--ssh-port", String.valueOf(sshPort),
                "--http-port", "0", "--udp-port", "0", "--boot-seconds", "1",
                "--controller-url", "http://127.0.0.1:" + freePort("127.0.0.1") + "/heartbeat"));
        Device device = new LiteStationDevice(mac, ip, "NanoStation M5");
        device.setHostname("fw-" + ip);
        device.setVersion(CURRENT);
        device.setSshPort(sshPort);
        device.setMcStatus(Device.MCStatus.DISCOVERED);
        return TestSupport.saveDevice(device);
    }

    private static boolean hasEvent(EventLog.EventType type, String mac) {
        return TestSupport.eventCount(type, mac) > 0;
    }

    private static void awaitEvent(EventLog.EventType type, String mac, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!hasEvent(type, mac)) {
            // An upgrade failure for this MAC ends the wait at once rather than after the full
            // timeout, even while awaiting a provisioning event.
            if (hasEvent(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE, mac)
                    || System.currentTimeMillis() > end) {
                fail("no " + type + " for " + mac + "; events:" + TestSupport.recentEvents());
            }
            Thread.sleep(250);
        }
    }

    @Test
    public void upgradesOverSshFromTheServiceTheTaskActionAndTheUpgradeDialog() throws Exception {
        assertNotNull(newer);
        // The test uses three addresses and MACs so that the three upgrades and their events stay
        // apart while they run at the same time.
        Device direct = standIn("127.0.0.121", "00:15:6D:00:21:01");
        Device byTask = standIn("127.0.0.122", "00:15:6D:00:21:02");
        Device byDialog = standIn("127.0.0.123", "00:15:6D:00:21:03");

        // the dialog upgrades managed devices with the controller's key: adopt that device first (J9)
        ServiceLocator.getDeviceManager().startIdentityOperation(byDialog,
                new SshDeviceConnector.IdentitySource("ubnt", "ubnt"));
        awaitEvent(EventLog.EventType.DEVICE_PROVISIONING_SUCCESS, byDialog.getHwaddr(), 20000);
        assertEquals(Device.MCStatus.MANAGED, device(byDialog.getHwaddr()).getMcStatus());

        // J10: the device service
        upgrade(direct);
        // This is asserted straight after upgradeFirmware returns, so the scheduled event must be
        // recorded before that call returns.
        assertTrue(hasEvent(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_SCHEDULED, direct.getHwaddr()));

        // J21: the task action, as POST /task schedules it
        UiTestSupport.beginCall();
        try {
            // admin/admin log in to the REST resource; the login and password in the body are the
            // device's own SSH credentials.
            Response r = resource(new TaskResource(), servletRequest("127.0.0.1", "auth.user", "admin",
                    "auth.password", "admin")).schedule(new ByteArrayInputStream(("{\"actionType\":\"firmwareUpdate\","
                    + "\"deviceMacList\":[\"" + byTask.getHwaddr() + "\"],\"firmwareVersion\":\"" + NEWER
                    + "\",\"login\":\"ubnt\",\"password\":\"ubnt\"}").getBytes("UTF-8")));
            assertEquals(201, r.getStatus());
        } finally {
            UiTestSupport.endCall();
        }

        // U15: the upgrade dialog, scheduled two seconds ahead
        UiTestSupport.beginCall();
        try {
            DeviceFirmwareUpgradeAction upgrade =
                    (DeviceFirmwareUpgradeAction) Component.getInstance("deviceFirmwareUpgradeAction");
            // The row is reloaded so the dialog sees the MANAGED status set by adoption, not the
            // stale DISCOVERED object.
            upgrade.init(Collections.singletonList(device(byDialog.getHwaddr())));
            DeviceFirmwareUpgradeAction.FirmwareUpgradeGroup group = upgrade.getUpgradeGrouping().iterator().next();
            // The newest image comes first among the offered files.
            assertEquals(newer.getId(), group.getFirmwareList().get(0).getId());
            group.setSelectedfirmwareFileInfoId(newer.getId());
            upgrade.setScheduled(true);
            // A start time in the future takes the scheduled path rather than the immediate one.
            upgrade.getScheduledTaskInfo().setStartDate(new Date(System.currentTimeMillis() + 2000));
            assertNotNull(upgrade.execute());
        } finally {
            UiTestSupport.endCall();
        }

        for (Device d : Arrays.asList(direct, byTask, byDialog)) {
            // The timeout is 150 s per device; since the three upgrades run together, the 60 s
            // minimum wait is spent only once.
            awaitEvent(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_SUCCESS, d.getHwaddr(), 150000);
            // The version is matched between the "|" delimiters, so a version that merely starts
            // with NEWER does not count.
            assertTrue(deviceStatus(d).contains("|" + NEWER + "|"));
        }
        // a device that is not managed sends no heartbeats: the upgrade itself records the new version
        assertEquals(NEWER, device(direct.getHwaddr()).getVersion());
    }

    private static void upgrade(Device device) throws Exception {
        ServiceLocator.getDeviceManager().upgradeFirmware(Collections.singletonList(device), newer,
                new SshDeviceConnector.IdentitySource("ubnt", "ubnt"));
    }

    @Test
    public void offersNewerImagesOfTheSameProductTypeAndRefusesTheCurrentVersion() throws Exception {
        // of XS5 3.6.1, XM 5.3.2 and XM 5.6.2 a device on XM 5.5.4 is offered XM 5.6.2 and the older XM 5.3.2
        List<FirmwareFileInfo> candidates = ServiceLocator.getDeviceManager().parseFirmwareFiles("NanoStation M5", CURRENT);
        List<String> versions = new ArrayList<String>();
        for (FirmwareFileInfo f : candidates) {
            versions.add(f.getVersion());
        }
        // The order is part of the assertion: XS5 is left out by product type, and XM 5.3.2 is
        // offered even though it is older.
        assertEquals(Arrays.asList(NEWER, "XM.ar7240.v5.3.2.10000.110101.1200"), versions);

        // a device already on the image's version is left alone
        Device current = standIn("127.0.0.124", "00:15:6D:00:21:04");
        current.setVersion(NEWER);
        upgrade(current);
        long end = System.currentTimeMillis() + 20000;
        // Here the failure event is the expected outcome, which is why awaitEvent, which fails on
        // it, is not used.
        while (!hasEvent(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE, current.getHwaddr())) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
        assertTrue(deviceStatus(current).contains("|" + CURRENT + "|"));
    }
}
