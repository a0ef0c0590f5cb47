package com.alvavia.mc.ui;

import static com.alvavia.TestSupport.device;
import static com.alvavia.TestSupport.deviceStatus;
import static com.alvavia.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvavia.TestSupport;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.mc.ui.util.GridModel;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.job.SshDeviceConnector;
import com.alvavia.stubs.device.DeviceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.richfaces.json.JSONObject;

/**
 * The legacy firmware upgrade and SSH enabling through the device web UI (jobs.md J11) and the device registration
 * dialog that chooses between it and the SSH adoption (U16), against device stand-ins whose SSH is switched off;
 * and the configuration dialog (U11), which edits only the older firmware, against an adopted 5.3 stand-in.
 */
public class LegacyProvisioningJobsTest {

    private static final String V33 = "XS5.ar2313.v3.3.2.4257.090921.1458";
    private static final String V36 = "XS5.ar2313.v3.6.1.4873.100802.1152";
    private static final String V55 = "XM.ar7240.v5.5.4.16054.120531.1554";
    private static final String V53 = "XM.ar7240.v5.3.2.10000.110101.1200";

    private static final List<DeviceStandIn> standIns = new ArrayList<DeviceStandIn>();

    @BeforeClass
    public static void boot() throws Exception {
        TestSupport.boot("mc-ui-legacy");
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        // Stands-ins are added to the list as soon as they start, so even those of a failed test
        // are stopped here.
        for (DeviceStandIn d : standIns) {
            d.stop();
        }
    }

    /** A device stand-in on {@code ip} with SSH and web UI, and its device row as discovery leaves it. */
    private static Device standIn(String ip, String mac, String version, boolean sshEnabled) throws Exception {
        int sshPort = freePort(ip);
        int httpPort = freePort(ip);
        standIns.add(DeviceStandIn.start("--ip", ip, "--mac", mac, "--version", version, "--product", "NanoStation5",
                "--ssh-port", String.valueOf(sshPort), "--http-port", String.valueOf(httpPort), "--udp-port", "0",
                "--boot-seconds", "1", "--controller-url", "http://127.0.0.1:" + freePort("127.0.0.1") + "/heartbeat"));
        // SSH is disabled by posting sshd.status=disabled as a multipart form and then calling
        // apply.cgi, with basic credentials scoped to this address and port. Either call must
        // answer 200, or the test fails before the row is saved.
        if (!sshEnabled) {
            // switched off in the device's own web UI, saved and applied
            HttpClient http = new HttpClient();
            http.getState().setCredentials(new AuthScope(ip, httpPort, null), new UsernamePasswordCredentials("ubnt", "ubnt"));
            PostMethod post = new PostMethod("http://" + ip + ":" + httpPort + "/sshd.cgi");
            post.setRequestEntity(new MultipartRequestEntity(new Part[] { new StringPart("sshd.status", "disabled") },
                    post.getParams()));
            assertEquals(200, http.executeMethod(post));
            assertEquals(200, http.executeMethod(new GetMethod("http://" + ip + ":" + httpPort + "/apply.cgi")));
        }
        // The row starts as DISCOVERED with a plain-HTTP web UI port, which is the state the
        // legacy path and registration work from.
        Device device = new LiteStationDevice(mac, ip, "NanoStation5");
        device.setHostname("legacy-" + ip);
        device.setVersion(version);
        device.setSshPort(sshPort);
        device.setWebUiPort(httpPort);
        device.setWebUiUsesHttps(false);
        device.setMcStatus(Device.MCStatus.DISCOVERED);
        return TestSupport.saveDevice(device);
    }

    /**
     * Reads the stored row every 250 ms and returns as soon as it is MANAGED. Past the deadline it
     * fails, listing the recent events.
     */
    private static void awaitManaged(String mac, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (device(mac).getMcStatus() != Device.MCStatus.MANAGED) {
            if (System.currentTimeMillis() > end) {
                fail(mac + " not managed; events:" + TestSupport.recentEvents());
            }
            Thread.sleep(250);
        }
    }

    /** An image as the firmware library reads it: "UBNT", the version, then one "PART" partition from offset 268. */
    private static FirmwareFileInfo libraryImage(String version) {
        // The upload runs inside its own UI call. The file info is looked up afterwards and can be
        // null, which the caller asserts against.
        UiTestSupport.beginCall();
        try {
            UiTestSupport.upload(version + ".bin",
                    TestSupport.firmwareImage("UBNT", version, "100802-1152", 1024 * 1024));
        } finally {
            UiTestSupport.endCall();
        }
        return UiTestSupport.firmwareFile(version);
    }

    @Test
    public void upgradesThroughTheWebUiThenEnablesSshAndAdopts() throws Exception {
        FirmwareFileInfo v36 = libraryImage(V36);
        assertNotNull(v36);
        Device device = standIn("127.0.0.131", "00:15:6D:00:31:01", V33, false);

        // Only the web UI credentials are given. Reaching MANAGED within 40 s shows that the flow
        // goes on after flashing to enable SSH and adopt the device.
        ServiceLocator.getDeviceManager().startFirmwareUpgrade(device, v36, "ubnt", "ubnt");
        awaitManaged(device.getHwaddr(), 40000);

        assertEquals(V36, device(device.getHwaddr()).getVersion());
        // SSH answers again, and the device runs the flashed image
        assertTrue(deviceStatus(device).contains("|" + V36 + "|"));
    }

    @Test
    public void registrationEnablesSshOnLegacyDevicesAndAdoptsTheOthersOverSsh() throws Exception {
        Device legacy = standIn("127.0.0.132", "00:15:6D:00:31:02", V36, false);
        Device current = standIn("127.0.0.133", "00:15:6D:00:31:03", V55, true);

        UiTestSupport.beginCall();
        try {
            DeviceRegistrationAction registration =
                    (DeviceRegistrationAction) Component.getInstance("deviceRegistrationAction");
            // The provisioning list keeps the order of the devices given here. So index 0 is the
            // SSH-less 3.6 device, flagged for enabling SSH, and index 1 is the 5.5 device,
            // adopted over SSH.
            registration.init(Arrays.asList(legacy, current));
            assertTrue(registration.getProvisioningList().get(0).legacyEnableSSH);
            assertFalse(registration.getProvisioningList().get(1).legacyEnableSSH);
            // The remember flag is what makes the second init below prefill the username and
            // password.
            registration.setRememberCommonAuthDetails(true);
            registration.setUsername("ubnt");
            registration.setPassword("ubnt");
            registration.provision();
        } finally {
            UiTestSupport.endCall();
        }
        awaitManaged(legacy.getHwaddr(), 30000);
        awaitManaged(current.getHwaddr(), 30000);
        deviceStatus(legacy);

        // the dialog remembers the common credentials for the next time
        UiTestSupport.beginCall();
        try {
            DeviceRegistrationAction registration =
                    (DeviceRegistrationAction) Component.getInstance("deviceRegistrationAction");
            // A fresh component instance in a new call has to get the credentials back from what
            // provision() stored.
            registration.init(Arrays.asList(device(legacy.getHwaddr())));
            assertEquals("ubnt", registration.getUsername());
            assertEquals("ubnt", registration.getPassword());
        } finally {
            UiTestSupport.endCall();
        }
    }

    /** how often the controller saw the device come back after provisioning or flashing it */
    private static int provisioned(String mac) {
        // The count grows with each provisioning or flashing, so callers compare it against a
        // snapshot instead of testing for any event at all.
        return TestSupport.eventCount(EventLog.EventType.DEVICE_PROVISIONING_SUCCESS, mac);
    }

    /**
     * Waits for the count to rise strictly above the snapshot. For example, a count of 1 taken
     * before saving is satisfied only once a second success event is logged. The snapshot must
     * therefore be taken before the action is triggered.
     */
    private static void awaitProvisioned(final String mac, final int count) throws Exception {
        TestSupport.waitUntil("not flashed", 60000, 250, new Callable<Boolean>() {
            public Boolean call() {
                return provisioned(mac) > count;
            }
        });
    }

    /** The configuration dialog (U11) of a managed 5.3 device: load, edit and save now; restore a selected backup. */
    @Test
    public void configurationDialogSavesTheEditedConfigurationAndRestoresASelectedBackup() throws Exception {
        final String mac = "00:15:6D:00:31:04";
        standIn("127.0.0.134", mac, V53, true);
        final DeviceStandIn standIn = standIns.get(standIns.size() - 1);
        ServiceLocator.getDeviceManager().startIdentityOperation(device(mac),
                new SshDeviceConnector.IdentitySource("ubnt", "ubnt"));
        awaitManaged(mac, 30000);
        String original = new String(standIn.readFile("/tmp/system.cfg"), "UTF-8");
        // Storing the adopted configuration as a backup gives the grid below a row to download and
        // restore.
        ServiceLocator.getConfigurationFileManager().saveBackup(original.getBytes("UTF-8"), device(mac), 5L, "adopted");

        UiTestSupport.beginCall();
        try {
            // A thread-safe list, because the test polls it while the listener adds to it.
            final List<Object> pushed = new CopyOnWriteArrayList<Object>();
            // Replaces the page's event listener so the data pushed back by loadConfiguration is
            // captured here. The script argument is ignored.
            Contexts.getPageContext().set("deviceEventSessionListener", new DeviceEventSessionListener() {
                @Override
                public void addOnCompleteCall(String script, Object callData) {
                    pushed.add(callData);
                }
            });
            DeviceConfigurationAction dialog =
                    (DeviceConfigurationAction) Component.getInstance("deviceConfigurationAction");
            dialog.init(Collections.singletonList(device(mac)));
            dialog.loadConfiguration("showConfiguration({data})");
            TestSupport.waitUntil("no configuration", 20000, 100, new Callable<Boolean>() {
                public Boolean call() {
                    return !pushed.isEmpty();
                }
            });
            // The first pushed item is a JSON string whose "configuration" member holds the file
            // read from the device.
            JSONObject config = new JSONObject((String) pushed.get(0));
            assertEquals(original, config.getString("configuration"));
            // If the original lacks that exact ssid line, the replace changes nothing and the
            // check after saving fails.
            config.put("configuration", original.replace("wireless.1.ssid=standin\n", "wireless.1.ssid=edited\n"));
            // Setting it immediate makes the save run at once instead of being scheduled.
            dialog.getScheduledTaskInfo().setImmediate(true);
            int flashed = provisioned(mac);
            dialog.saveConfiguration(config.toString());
            awaitProvisioned(mac, flashed);
            assertTrue(new String(standIn.readFile("/tmp/system.cfg"), "UTF-8").contains("wireless.1.ssid=edited\n"));

            // the backups' grid: the page selects a row by its id
            GridModel backups = dialog.getDeviceConfigFileGridModel();
            // Rows are fetched as JSON, starting at 0 with up to 10 rows, and the first row's id
            // is selected the same way the page selects it.
            backups.setGridSelection(new JSONObject(backups.getGridData(0, 10)).getJSONArray("rows")
                    .getJSONObject(0).getString("id"));
            assertTrue(dialog.isRestoreEnabled());
            // The download writes into the mock response. It must equal the backup, which is the
            // configuration the device had at adoption.
            dialog.prepareDownloadConfigurationFile();
            dialog.downloadConfigurationFile();
            assertEquals(original, UiHost.response().getContentAsString());
            // Restoring flashes the device again, after which the edited ssid is gone and the file
            // matches the original.
            flashed = provisioned(mac);
            dialog.restoreConfiguration();
            awaitProvisioned(mac, flashed);
            assertEquals(original, new String(standIn.readFile("/tmp/system.cfg"), "UTF-8"));
        } finally {
            UiTestSupport.endCall();
        }
    }
}
