package com.alvavia.mc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.device.job.SshDeviceConnector;
import com.alvavia.stubs.device.DeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.jboss.seam.Component;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jcraft.jsch.Session;

/**
 * The legacy firmware upgrade and SSH enabling through the device web UI (jobs.md J11) and the device registration
 * dialog that chooses between it and the SSH adoption (U16), against device stand-ins whose SSH is switched off.
 */
public class LegacyProvisioningJobsTest {

    private static final String V33 = "XS5.ar2313.v3.3.2.4257.090921.1458";
    private static final String V36 = "XS5.ar2313.v3.6.1.4873.100802.1152";
    private static final String V55 = "XM.ar7240.v5.5.4.16054.120531.1554";

    private static final List<DeviceStandIn> standIns = new ArrayList<DeviceStandIn>();

    @BeforeClass
    public static void boot() throws Exception {
        UiTestSupport.boot("mc-ui-legacy");
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        for (DeviceStandIn d : standIns) {
            d.stop();
        }
    }

    private static int freePort(String ip) throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(ip));
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** A device stand-in on {@code ip} with SSH and web UI, and its device row as discovery leaves it. */
    private static Device standIn(String ip, String mac, String version, boolean sshEnabled) throws Exception {
        int sshPort = freePort(ip);
        int httpPort = freePort(ip);
        standIns.add(DeviceStandIn.start("--ip", ip, "--mac", mac, "--version", version, "--product", "NanoStation5",
                "--ssh-port", String.valueOf(sshPort), "--http-port", String.valueOf(httpPort), "--udp-port", "0",
                "--boot-seconds", "1", "--controller-url", "http://127.0.0.1:" + freePort("127.0.0.1") + "/heartbeat"));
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
        Device device = new LiteStationDevice(mac, ip, "NanoStation5");
        device.setHostname("legacy-" + ip);
        device.setVersion(version);
        device.setSshPort(sshPort);
        device.setWebUiPort(httpPort);
        device.setWebUiUsesHttps(false);
        device.setMcStatus(Device.MCStatus.DISCOVERED);
        DeviceService devices = ServiceLocator.getContext().getBean(DeviceService.class);
        devices.saveDevice(device);
        return devices.getDeviceByHwaddr(mac);
    }

    private static Device device(String mac) {
        return ServiceLocator.getContext().getBean(DeviceService.class).getDeviceByHwaddr(mac);
    }

    private static void awaitManaged(String mac, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (device(mac).getMcStatus() != Device.MCStatus.MANAGED) {
            if (System.currentTimeMillis() > end) {
                StringBuilder events = new StringBuilder();
                for (EventLog e : ServiceLocator.getAlertService().findRecentEvents(50)) {
                    events.append('\n').append(e.getEventType()).append(' ').append(e.getMessage());
                }
                fail(mac + " not managed; events:" + events);
            }
            Thread.sleep(250);
        }
    }

    /** The first line of mca-status over SSH: hostname|MAC|firmware version|product|... */
    private static String deviceStatus(Device device) throws Exception {
        Session session = SshDeviceConnector.openSession(device.getIpaddr(), device.getSshPort(),
                new SshDeviceConnector.IdentitySource("ubnt", "ubnt"));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SshDeviceConnector.execCommand(session, "mca-status", out, out, 10000);
            return out.toString("UTF-8").split("\n")[0];
        } finally {
            session.disconnect();
        }
    }

    /** An image as the firmware library reads it: "UBNT", the version, then one "PART" partition from offset 268. */
    private static byte[] image(String version) {
        byte[] data = new byte[64];
        ByteBuffer b = ByteBuffer.allocate(268 + 4 + 52 + data.length + 12);
        b.put("UBNT".getBytes());
        b.put(version.getBytes());
        b.position(268);
        b.put("PART".getBytes());
        b.put("kernel\0\0\0\0\0\0\0\0\0\0".getBytes());
        b.put("100802-1152\0".getBytes());
        b.putInt(0x80002000).putInt(0x80002000).putInt(0x80002000).putInt(0);
        b.putInt(data.length).putInt(1024 * 1024);
        b.put(data);
        b.putInt(0).putInt(0);
        b.put("END.".getBytes());
        return b.array();
    }

    private static FirmwareFileInfo libraryImage(String version) {
        UiTestSupport.beginCall();
        try {
            FirmwareAction firmware = (FirmwareAction) Component.getInstance("firmwareAction");
            byte[] image = image(version);
            firmware.setData(image);
            firmware.setSize(image.length);
            firmware.setFileName(version + ".bin");
            firmware.setContentType("application/octet-stream");
            EntityManager em = (EntityManager) Component.getInstance("em");
            em.getTransaction().begin();
            firmware.upload();
            em.getTransaction().commit();
        } finally {
            UiTestSupport.endCall();
        }
        for (FirmwareFileInfo info : ServiceLocator.getDeviceScanner().getFirmwareFiles()) {
            if (version.equals(info.getVersion())) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void upgradesThroughTheWebUiThenEnablesSshAndAdopts() throws Exception {
        FirmwareFileInfo v36 = libraryImage(V36);
        assertNotNull(v36);
        Device device = standIn("127.0.0.131", "00:15:6D:00:31:01", V33, false);

        ServiceLocator.getDeviceScanner().startFirmwareUpgrade(device, v36, "ubnt", "ubnt");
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
            registration.init(Arrays.asList(legacy, current));
            assertTrue(registration.getProvisioningList().get(0).legacyEnableSSH);
            assertFalse(registration.getProvisioningList().get(1).legacyEnableSSH);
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
            registration.init(Arrays.asList(device(legacy.getHwaddr())));
            assertEquals("ubnt", registration.getUsername());
            assertEquals("ubnt", registration.getPassword());
        } finally {
            UiTestSupport.endCall();
        }
    }
}
