package com.alvavia.service.device;

import static com.alvavia.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvavia.TestSupport;
import com.alvavia.mc.ui.UiHost;
import com.alvavia.mc.User;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.heartbeat.HeartbeatServlet;
import com.alvavia.service.device.job.DeviceHeartbeatTask;
import com.alvavia.service.device.job.SshDeviceConnector;
import com.alvavia.service.device.job.SshDeviceConnector.IdentitySource;
import com.alvavia.service.device.job.SshDeviceConnector.SshConnectionFactory;
import com.alvavia.stubs.device.DeviceStandIn;
import com.jcraft.jsch.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.EntityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.util.FileCopyUtils;

/**
 * The device conversation jobs with the device stand-in playing the device: UDP discovery (J8), SSH provisioning
 * (J9), heartbeats through the heartbeat servlet (J7), the heartbeat-timeout monitor and reconnect (J4, J3) and the
 * SSH heartbeat / admin URL task (J12). The controller's heartbeat URL is a JDK HTTP server on 127.0.0.1 that hands
 * each request to {@link HeartbeatServlet}; every device has its own loopback address.
 */
public class DeviceConversationTest {

    /**
     * Started once for the class and stopped in stopController; its port is the heartbeat URL the
     * devices are given.
     */
    private static HttpServer controller;
    /** heartbeats from these addresses are dropped before the servlet (a device whose heartbeats do not arrive) */
    private static final Set<String> silenced = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static int discoveryPort;
    private static DeviceManager manager;
    private static DeviceService repository;

    @BeforeClass
    public static void boot() throws Exception {
        // Binding port 0 and closing again yields a free UDP port number for discovery.
        DatagramSocket udp = new DatagramSocket(0);
        discoveryPort = udp.getLocalPort();
        udp.close();
        controller = TestSupport.httpServer("/heartbeat", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The body is read before the sender is checked, so a silenced heartbeat is still
                // fully consumed.
                byte[] body = FileCopyUtils.copyToByteArray(exchange.getRequestBody());
                String from = exchange.getRemoteAddress().getAddress().getHostAddress();
                int status = 200;
                // A silenced sender still gets 200, so the device sees success while nothing
                // reaches the controller.
                if (!silenced.contains(from)) {
                    status = UiHost.heartbeat(body, from);
                }
                // -1 tells the JDK server that no response body follows.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });

        // Set before the boot so the value is in place when the context starts.
        System.setProperty("ubnt.discovery.port", String.valueOf(discoveryPort));
        TestSupport.boot(TestSupport.dataDirectory(), "jdbc:hsqldb:mem:mc-device-conversation", 0,
                controller.getAddress().getPort(), "127.0.0.2");
        // Looked up once; every test works through the same manager and device store.
        manager = ServiceLocator.getDeviceManager();
        repository = ServiceLocator.getContext().getBean(DeviceService.class);
    }

    @AfterClass
    public static void stopController() {
        controller.stop(0);
    }

    @Test
    public void discoveryStoresTheAnsweringDeviceAsDiscovered() throws Exception {
        DeviceStandIn d = DeviceStandIn.start("--ip", "127.0.0.2", "--mac", "00:15:6D:00:02:01", "--hostname", "ap-2",
                "--udp-port", String.valueOf(discoveryPort), "--ssh-port", "0", "--http-port", "0");
        try {
            // Discovery runs in the background, so the test polls for up to 12 s.
            manager.discoverDevices(null, null, null);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return repository.getDeviceByHwaddr("00:15:6D:00:02:01") != null;
                }
            }, 12000);
            Device device = repository.getDeviceByHwaddr("00:15:6D:00:02:01");
            assertEquals(Device.MCStatus.DISCOVERED, device.getMcStatus());
            assertEquals("127.0.0.2", device.getIpaddr());
            assertEquals("ap-2", device.getHostname());
            // The product and firmware version come from the discovery answer, since the device
            // was never added by hand.
            assertEquals("NanoStation M5", device.getProduct());
            assertEquals("XM.ar7240.v5.5.4.16054.120531.1554", device.getVersion());
        } finally {
            d.stop();
        }
    }

    @Test
    public void setupAdoptsTheDeviceItsHeartbeatsUpdateItAndRemoveReleasesIt() throws Exception {
        final int sshPort = freePort();
        DeviceStandIn d = DeviceStandIn.start("--ip", "127.0.0.3", "--mac", "00:15:6D:00:03:01", "--udp-port", "0",
                "--ssh-port", String.valueOf(sshPort), "--http-port", "0");
        try {
            final Device device = adopt("00:15:6D:00:03:01", "127.0.0.3", sshPort, 0);
            // After adoption, the device's configuration must carry the management lines: the auth
            // key, the controller's heartbeat URL and an ssh-dss key.
            String config = deviceConfig("127.0.0.3", sshPort);
            assertTrue(config, config.contains("mgmt.status=enabled\n"));
            assertTrue(config, config.contains("mgmt.authkey=" + device.getAuthKey() + "\n"));
            assertTrue(config, config.contains("mgmt.url=http://127.0.0.1:" + controller.getAddress().getPort()
                    + "/heartbeat\n"));
            assertTrue(config, config.contains("mgmt.sshkey=ssh-dss "));
            EntityManager em = TestSupport.entityManager();
            try {
                // The auth key must also be stored in the database, not only held on the in-memory
                // device.
                assertEquals(device.getAuthKey(), em.createQuery("select d.authKey from Device d where d.hwaddr = ?1")
                        .setParameter(1, "00:15:6D:00:03:01").getSingleResult());
            } finally {
                em.close();
            }

            // the stand-in's heartbeats (encrypted with the pushed key) reach the servlet and update the statistics
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return repository.getLastStatsTime(device) != null;
                }
            }, 8000);
            DeviceService.StatsList stats = repository.getStats(device);
            assertNotNull(stats.attributeValues.get("signal"));
            assertNotNull(stats.attributeValues.get("uptime"));
            assertEquals("standin", device.getEssid());
            assertEquals("ap-1", device.getHostname());
            assertEquals(Device.MCStatus.MANAGED, device.getMcStatus());

            // The status changes at once. Removing the management lines from the device happens
            // later over SSH, so that is polled for up to 15 s.
            manager.disconnectDevice(device);
            assertEquals(Device.MCStatus.DELETED, device.getMcStatus());
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !deviceConfig("127.0.0.3", sshPort).contains("mgmt.");
                }
            }, 15000);
        } finally {
            d.stop();
        }
    }

    @Test
    public void heartbeatServletRefusesMalformedAndWronglyKeyedMessages() throws Exception {
        LiteStationDevice added = new LiteStationDevice();
        added.setHwaddr("00:15:6D:00:06:01");
        added.setHostname("ap-6");
        added.setIpaddr("127.0.0.6");
        // The device is added without provisioning, and the key is set directly on it so the
        // packets below can be encrypted with the key the servlet expects.
        Device device = manager.updateNetAddresses(added, null);
        // 32 hex digits give a 16-byte AES key.
        String key = "00112233445566778899aabbccddeeff";
        device.setAuthKey(key);
        // A header line of five fields separated by |, then a blank line, then one name=value line
        // per statistic.
        String text = "ap-6|00:15:6D:00:06:01|XM.v5.5.4|NanoStation M5|Linux\n\nuptime=100\nsignal=-60\n";

        // 406 for framing errors: a body of only four bytes, a wrong magic number, type 1, or a
        // text without its header line.
        assertEquals(406, UiHost.heartbeat(new byte[] { 0x54, 0x4E, 0x42, 0x55 }, "127.0.0.6"));
        assertEquals(406, UiHost.heartbeat(heartbeat(0x12345678, 0, device, key, text), "127.0.0.6"));
        assertEquals(406, UiHost.heartbeat(heartbeat(0x544E4255, 1, device, key, text), "127.0.0.6"));
        assertEquals(406, UiHost.heartbeat(heartbeat(0x544E4255, 0, device, key, "no header line\n"), "127.0.0.6"));
        // 417 when the framing is right but the text does not decrypt with the device's key.
        assertEquals(417, UiHost.heartbeat(heartbeat(0x544E4255, 0, device, "ffeeddccbbaa99887766554433221100", text),
                "127.0.0.6"));
        // the same text unencrypted (flags 0)
        byte[] plain = Arrays.copyOf(heartbeat(0x544E4255, 0, device, key, text), 40 + text.length());
        // Byte 14 is the first of the pair written as {1, 0}; it is set to 0 here.
        plain[14] = 0;
        // The text is 77 bytes, so only the low byte of the big-endian length at 36–39 has to
        // change. The encrypted length of 80 also fit in that byte, which leaves 36–38 zero.
        plain[39] = (byte) text.length();
        System.arraycopy(text.getBytes("UTF-8"), 0, plain, 40, text.length());
        assertEquals(417, UiHost.heartbeat(plain, "127.0.0.6"));
        // None of the refused messages may have stored statistics.
        assertNull(repository.getLastStatsTime(device));

        // Only the correctly framed and keyed message succeeds, and its signal value is stored.
        assertEquals(200, UiHost.heartbeat(heartbeat(0x544E4255, 0, device, key, text), "127.0.0.6"));
        assertEquals("-60", repository.getStats(device).attributeValues.get("signal").getValue());
    }

    @Test
    public void silentManagedDeviceTurnsErrorAndIsReconnected() throws Exception {
        int sshPort = freePort();
        DeviceStandIn d = DeviceStandIn.start("--ip", "127.0.0.4", "--mac", "00:15:6D:00:04:01", "--udp-port", "0",
                "--ssh-port", String.valueOf(sshPort), "--http-port", "0");
        try {
            final Device device = adopt("00:15:6D:00:04:01", "127.0.0.4", sshPort, 0);
            // From here its HTTP heartbeats are dropped, as for a device that has gone quiet.
            silenced.add("127.0.0.4");
            // its last statistics are older than the heartbeat timeout, and the controller runs longer than that
            long timeoutMs = ServiceLocator.getSystemSettings().getDeviceHeartbeatTimeoutSeconds() * 1000L;
            Date old = new Date(System.currentTimeMillis() - 2 * timeoutMs);
            // Rewrites the current values with a time two timeouts ago, so the device looks
            // overdue.
            repository.storeStats(device, old, repository.getStats(device).attributeValues);
            // The manager bean is a Spring AOP proxy. The private startTime is set on the object
            // behind it, so the controller also appears to have run longer than the timeout.
            Field startTime = DeviceManagerImpl.class.getDeclaredField("startTime");
            startTime.setAccessible(true);
            startTime.set(((Advised) manager).getTargetSource().getTarget(), old);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ServiceLocator.getSystemSettings().isDeviceMonitoringEnabled();
                }
            }, 5000);
            // the system settings form reads the stored settings
            ServiceLocator.getSystemService().getSettings();

            // The status is already ERROR when reload returns.
            manager.reload();
            assertEquals(Device.MCStatus.ERROR, device.getMcStatus());
            // Heartbeats are let through again before the reconnect is awaited.
            silenced.remove("127.0.0.4");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return device.getLastConnectTime() != null && manager.getOperations().isEmpty();
                }
            }, 15000);
            // The reconnect must succeed on its first attempt.
            assertEquals(1, device.getConnectAttemptCount());

            // the heartbeat the reconnected device sends makes it managed again
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return device.getMcStatus() == Device.MCStatus.MANAGED;
                }
            }, 8000);
        } finally {
            // Removed again in finally so a failure does not leave the address silenced for later
            // tests.
            silenced.remove("127.0.0.4");
            d.stop();
        }
    }

    @Test
    public void sshHeartbeatTaskPollsTheDeviceAndHandsOutAOneTimeLoginUrl() throws Exception {
        int sshPort = freePort();
        int httpPort = freePort();
        DeviceStandIn d = DeviceStandIn.start("--ip", "127.0.0.5", "--mac", "00:15:6D:00:05:01", "--udp-port", "0",
                "--ssh-port", String.valueOf(sshPort), "--http-port", String.valueOf(httpPort));
        try {
            final Device device = adopt("00:15:6D:00:05:01", "127.0.0.5", sshPort, httpPort);
            silenced.add("127.0.0.5");
            final Date before = new Date();

            final DeviceHeartbeatTask task = manager.getDeviceStatus(device);
            final User admin = new User();
            admin.setUserGroup(User.UserGroup.ADMIN);
            final String[] url = new String[1];
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // markActive is called on every poll so the task keeps running while the
                    // condition is awaited.
                    task.markActive();
                    url[0] = task.buildAccessUrl(admin);
                    // Retried until the URL carries a token, which it does only once the task has
                    // obtained one from the device.
                    return url[0].contains("token=");
                }
            }, 10000);
            assertTrue(url[0], url[0].startsWith("http://127.0.0.5:" + httpPort + "/login.cgi?token="));
            HttpURLConnection login = (HttpURLConnection) new URL(url[0]).openConnection();
            assertEquals(200, login.getResponseCode());

            User readOnly = new User();
            readOnly.setUserGroup(User.UserGroup.READONLY);
            // A read-only user gets the plain web address, with no token.
            assertEquals("http://127.0.0.5:" + httpPort, task.buildAccessUrl(readOnly));

            // each session with the controller key gets its own token (the name of its temporary files)
            IdentitySource key = ServiceLocator.getContext().getBean(SshConnectionFactory.class).getIdentity();
            Session one = SshDeviceConnector.openSession("127.0.0.5", sshPort, key);
            Session two = SshDeviceConnector.openSession("127.0.0.5", sshPort, key);
            // Each session's token is read from its mc.token config entry.
            assertFalse(one.getConfig("mc.token").equals(two.getConfig("mc.token")));
            one.disconnect();
            two.disconnect();

            // the task polls mca-status over SSH while it is kept alive; the HTTP heartbeats are silenced
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    task.markActive();
                    Date last = repository.getLastStatsTime(device);
                    // Statistics newer than before can come only from the task's SSH polling,
                    // because heartbeats from this address are dropped.
                    return last != null && last.after(before);
                }
            }, 12000);
        } finally {
            silenced.remove("127.0.0.5");
            d.stop();
        }
    }

    @Test
    public void handingOutALoginUrlLeavesTheConsoleOpen() throws Exception {
        int sshPort = freePort();
        DeviceStandIn d = DeviceStandIn.start("--ip", "127.0.0.7", "--mac", "00:15:6D:00:07:01", "--udp-port", "0",
                "--ssh-port", String.valueOf(sshPort), "--http-port", "0");
        // Kept so finally can restore the real console.
        PrintStream console = System.out;
        try {
            final DeviceHeartbeatTask task =
                    manager.getDeviceStatus(adopt("00:15:6D:00:07:01", "127.0.0.7", sshPort, 0));
            silenced.add("127.0.0.7");
            final User admin = new User();
            admin.setUserGroup(User.UserGroup.ADMIN);
            // Output goes to an in-memory stream whose error flag shows whether the stream was
            // closed.
            System.setOut(new PrintStream(new ByteArrayOutputStream()));
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    task.markActive();
                    return task.buildAccessUrl(admin).contains("token=");
                }
            }, 10000);
            System.out.println("after the link");
            // checkError turns true if the stream was closed or failed while the URL was built.
            assertFalse(System.out.checkError());
        } finally {
            System.setOut(console);
            silenced.remove("127.0.0.7");
            d.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Adds the device the way POST /api/devices does, then runs the SETUP provisioning with the device login. */
    private static Device adopt(String mac, String ip, int sshPort, int webPort) throws Exception {
        LiteStationDevice added = new LiteStationDevice();
        added.setHwaddr(mac);
        added.setHostname("ap");
        added.setIpaddr(ip);
        added.setSshPort(sshPort);
        // A web port of 0 means none and is stored as null.
        added.setWebUiPort(webPort > 0 ? webPort : null);
        // Stores the device, then the identity operation provisions it over SSH in the background.
        final Device device = manager.updateNetAddresses(added, null);
        manager.startIdentityOperation(device, new IdentitySource("ubnt", "ubnt"));
        // Adoption is complete when the device is MANAGED, has an auth key and has no operation
        // pending; the wait is up to 15 s.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return device.getMcStatus() == Device.MCStatus.MANAGED && device.getAuthKey() != null
                        && manager.getOperations().isEmpty();
            }
        }, 15000);
        return device;
    }

    /** The device's running configuration, read over SSH with the device login. */
    private static String deviceConfig(String ip, int sshPort) throws Exception {
        return TestSupport.sshCommand(ip, sshPort, "cat /tmp/system.cfg");
    }

    /** A heartbeat message as a device sends it: header, then the text encrypted with the key. */
    private static byte[] heartbeat(int magic, int type, Device device, String key, String text) throws Exception {
        // The IV is left zero-filled and is also written into the header below, so the receiver
        // can decrypt.
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key), "AES"), new IvParameterSpec(iv));
        byte[] payload = cipher.doFinal(text.getBytes("UTF-8"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(magic);
        out.writeInt(type);
        // The MAC without colons, for example 00156D000601, becomes its 6 raw bytes.
        out.write(hex(device.getHwaddr().replace(":", "")));
        out.write(new byte[] { 1, 0 });
        out.write(iv);
        out.writeInt(1);
        // The length counts encrypted bytes: PKCS5 pads to whole 16-byte blocks, so 77 text bytes
        // give 80.
        out.writeInt(payload.length);
        out.write(payload);
        return bytes.toByteArray();
    }

    private static byte[] hex(String hex) {
        // Two hex digits per byte, so "0011" gives 0x00, 0x11; a trailing odd digit would be
        // ignored.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // Polls every 200 ms; the failure message names the timeout.
        TestSupport.waitUntil("condition not met within " + timeoutMs + " ms", timeoutMs, 200, condition);
    }
}
