/*
 * Runs device actions end to end: each test builds a task from action JSON, hands it to
 * EntityService as an immediate task, and polls until the row is gone (success) or marked FAILED.
 * The actions reach a DeviceStandIn over SSH, and the tests read its files back to see their
 * effect. boot() starts the heartbeat server before the first device, because that device is given
 * the server's URL, then adds and adopts the device so every test starts with it managed. The
 * tests share that device and its files; the policy test adds a second device, which stop() also
 * shuts down.
 */
package com.alvavia.mc.device;

import static com.alvavia.TestSupport.device;
import static com.alvavia.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvavia.TestSupport;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.ScheduledTaskInfo;
import com.alvavia.mc.api.ScheduledActionWrapper;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.TriggerAction;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceConfigurationFileManager;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.device.heartbeat.HeartbeatProcessor;
import com.alvavia.service.device.job.DeviceTask;
import com.alvavia.service.device.job.JobScheduler;
import com.alvavia.service.device.job.SshDeviceConnector.SshConnectionFactory;
import com.alvavia.service.task.EntityService;
import com.alvavia.stubs.device.DeviceStandIn;
import com.app.util.NetworkUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.twolattes.json.Json;
import com.twolattes.json.TwoLattes;

import java.io.File;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.jboss.seam.annotations.Name;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.richfaces.json.JSONObject;
import org.springframework.util.FileCopyUtils;

/**
 * The device channel actions (jobs.md J13-J20) run as tasks (EntityService.createTask with a ScheduledActionWrapper,
 * as POST /api/task makes them) against the device stand-in, which posts its heartbeats to a small loopback server
 * handing them to the HeartbeatProcessor as the heartbeat servlet does; and a device-group policy firing an action (J5).
 */
public class DeviceChannelActionsTest {

    /**
     * MAC of the device adopted in boot and used by every test.
     */
    private static final String MAC = "00:15:6D:00:C0:01";
    /**
     * MAC of the second device, added only by the policy test.
     */
    private static final String MAC_B = "00:15:6D:00:C0:02";
    /**
     * Started in boot before any device, so its port can go into the controller URL that
     * startDevice passes on.
     */
    private static HttpServer heartbeats;
    private static DeviceStandIn standIn;
    /**
     * Stays null unless the policy test ran, which is why stop() checks it.
     */
    private static DeviceStandIn standInB;

    @BeforeClass
    public static void boot() throws Exception {
        TestSupport.boot("mc-channel-test");
        // Plays the heartbeat servlet's part: each POST body goes straight to the
        // HeartbeatProcessor bean.
        heartbeats = TestSupport.httpServer("/heartbeat", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                int status = 200;
                try {
                    byte[] body = FileCopyUtils.copyToByteArray(exchange.getRequestBody());
                    // The first four bytes of the body are read as the magic and the next four as
                    // the type; both go to process() along with the whole body and the sender's
                    // address.
                    int magic = NetworkUtils.bytesToInt(Arrays.copyOfRange(body, 0, 4));
                    int type = NetworkUtils.bytesToInt(Arrays.copyOfRange(body, 4, 8));
                    ServiceLocator.getContext().getBean(HeartbeatProcessor.class)
                            .process(body, magic, type, exchange.getRemoteAddress().getAddress());
                } catch (Exception e) {
                    // Any failure while reading or processing answers 500 instead of escaping the
                    // handler.
                    status = 500;
                }
                try {
                    // A length of -1 sends headers with no body; an error here is ignored so the
                    // exchange is still closed below.
                    exchange.sendResponseHeaders(status, -1);
                } catch (Exception ignored) {
                }
                exchange.close();
            }
        });
        // The device is given a free local port for its SSH server, and the same port is stored on
        // the Device so the controller connects to it.
        int sshPort = freePort();
        standIn = startDevice("127.0.0.31", MAC, sshPort);
        // The device must be stored before it is adopted, because the connect task runs against
        // the stored Device.
        adopt(addDevice(MAC, "127.0.0.31", sshPort));
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.stop();
        if (standInB != null) {
            standInB.stop();
        }
        heartbeats.stop(0);
    }

    /** a 5.3 device (the configuration editor serves 3.6+ and 5.0-5.4), rebooting in a second */
    private static DeviceStandIn startDevice(String ip, String mac, int sshPort) throws Exception {
        // Boot time is 1 second to keep reboot waits short. The controller URL uses the heartbeat
        // server's actual port, so heartbeats must be set first.
        return DeviceStandIn.start("--ip", ip, "--mac", mac, "--ssh-port", String.valueOf(sshPort),
                "--http-port", "0", "--udp-port", "0", "--boot-seconds", "1",
                "--version", "XM.ar7240.v5.3.2.10000.110101.1200", "--controller-url",
                "http://127.0.0.1:" + heartbeats.getAddress().getPort() + "/heartbeat");
    }

    private static Device addDevice(String mac, String ip, int sshPort) throws Exception {
        // Creates the device with the given MAC and IP and the model name "NanoStation M5".
        Device device = new LiteStationDevice(mac, ip, "NanoStation M5");
        device.setSshPort(sshPort);
        return TestSupport.saveDevice(device);
    }

    /** the connect task (J21) adopts the device; it is ready once it is managed and its heartbeats arrive */
    private static void adopt(Device device) throws Exception {
        succeeds("{\"actionType\":\"connect\",\"login\":\"ubnt\",\"password\":\"ubnt\"}", device);
        // A 20 s deadline polled every 200 ms, about 100 checks. The device is read again each
        // time because heartbeats change the stored row from another thread.
        long end = System.currentTimeMillis() + 20000;
        Device d = device(device.getHwaddr());
        // Adoption counts as done only when all three hold: status MANAGED, wireless mode "ap",
        // and a reported version.
        while (d.getMcStatus() != Device.MCStatus.MANAGED || !"ap".equals(d.getWlanOpMode())
                || d.getVersion() == null) {
            if (System.currentTimeMillis() > end) {
                fail("not adopted: " + d.getMcStatus() + " " + d.getWlanOpMode());
            }
            Thread.sleep(200);
            d = device(device.getHwaddr());
        }
    }

    /** Creates an immediate task as POST /api/task does and waits for it: true when it succeeded. */
    static boolean runTask(String json, Device... devices) throws Exception {
        // Reads the JSON into the same TriggerAction type that group policies and POST /api/task
        // use.
        TriggerAction action = TwoLattes.createMarshaller(TriggerAction.class)
                .unmarshall(Json.read(new StringReader(json)), null);
        ScheduledActionWrapper task = new ScheduledActionWrapper();
        // The task name is "test " followed by the action's string form.
        task.getScheduledTaskInfo().setName("test " + action);
        task.initialize(new ArrayList<Device>(Arrays.asList(devices)), action);
        // Not scheduled means immediate, which waitForTask relies on to read a deleted row as
        // success.
        task.setScheduled(false);
        // createTask returns the stored task's id, which is then polled.
        long id = ServiceLocator.getEntityService().createTask(task.getScheduledTaskInfo().getName(), task);
        return waitForTask(id);
    }

    /** Runs the task as runTask does and fails with the newest events when it did not succeed. */
    static void succeeds(String json, Device... devices) throws Exception {
        if (!runTask(json, devices)) {
            StringBuilder events = new StringBuilder("task failed:");
            // Adds the three newest events to the failure message, each as " | type message", to
            // show why the task failed.
            for (EventLog event : ServiceLocator.getEventLogService().findRecentEvents(3)) {
                events.append(" | ").append(event.getEventType()).append(' ').append(event.getMessage());
            }
            fail(events.toString());
        }
    }

    /** a finished immediate task is deleted when it succeeded and kept as FAILED otherwise */
    private static boolean waitForTask(long id) throws Exception {
        // Each poll opens a fresh entity manager, so an entity cached by an earlier poll cannot
        // hide the row's deletion or status change.
        EntityManagerFactory emf = ServiceLocator.getContext().getBean(EntityManagerFactory.class);
        // Up to 60 s in 200 ms steps; while the row exists with any status other than FAILED,
        // polling continues.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            EntityManager em = emf.createEntityManager();
            try {
                ScheduledTaskInfo info = em.find(ScheduledTaskInfo.class, id);
                if (info == null) {
                    return true;
                }
                if (info.getStatus() == ScheduledTaskInfo.Status.FAILED) {
                    return false;
                }
            } finally {
                em.close();
            }
            Thread.sleep(200);
        }
        // A timeout raises an AssertionError instead of returning false, so a task that hangs is
        // told apart from one that failed.
        throw new AssertionError("task " + id + " did not finish");
    }

    private static String file(DeviceStandIn d, String path) throws Exception {
        byte[] data = d.readFile(path);
        // Returns null when the device has no such file; the reboot test uses this to see /tmp
        // cleared.
        return data == null ? null : new String(data, "UTF-8");
    }

    private static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        // Polls the condition every 200 ms until it holds or the time runs out.
        TestSupport.waitUntil(what, millis, 200, condition);
    }

    /** as the configuration page encrypts a secret for StringCipher */
    private static String encrypt(String text) throws Exception {
        // The MD5 digest is 16 bytes, so the key is AES-128; encryption uses ECB with PKCS5
        // padding, and the result is Base64 so it fits in the JSON.
        byte[] key = MessageDigest.getInstance("MD5").digest("alvavia-mc".getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    @Test
    public void executesCommandsIntoTheLogAndRefusesRebootAndFailingCommands() throws Exception {
        // A temporary file that the executeCommand action writes its log to.
        File log = File.createTempFile("commands", ".log");
        succeeds("{\"actionType\":\"executeCommand\",\"command\":\"echo hello > /tmp/hello; cat /tmp/hello\","
                + "\"log\":\"" + log.getAbsolutePath() + "\"}", device(MAC));
        // The command ran in the device's shell, so the redirection and the ";" both took effect.
        assertEquals("hello\n", file(standIn, "/tmp/hello"));
        String logged = new String(FileCopyUtils.copyToByteArray(log), "UTF-8");
        // The log line holds the device's string form, the command and its output.
        assertTrue(logged, logged.contains(device(MAC) + " echo hello > /tmp/hello; cat /tmp/hello 6 hello"));

        // a reboot goes through the reboot action only; a command exiting non-zero fails the task
        assertFalse(runTask("{\"actionType\":\"executeCommand\",\"command\":\" reboot\",\"log\":\""
                + log.getAbsolutePath() + "\"}", device(MAC)));
        // cat on a missing file exits non-zero, which fails the task.
        assertFalse(runTask("{\"actionType\":\"executeCommand\",\"command\":\"cat /tmp/nothing\",\"log\":\""
                + log.getAbsolutePath() + "\"}", device(MAC)));
    }

    /** a task whose run throws */
    @Name("failingTestTask")
    public static class FailingTask implements EntityService.ScheduledTask {
        /**
         * Starts as a fresh info so the test can name it and set it immediate before it is
         * created; fromJSON swaps in the given info.
         */
        private ScheduledTaskInfo info = new ScheduledTaskInfo();

        /**
         * Keeps the info it is given and reads nothing from the JSON.
         */
        public void fromJSON(JSONObject json, ScheduledTaskInfo taskInfo) {
            info = taskInfo;
        }

        public JSONObject toJSON() {
            // Fixed content, since the task has no settings to store.
            return new JSONObject(Collections.singletonMap("fails", "yes"));
        }

        public void setScheduled(boolean scheduled) {
            // The scheduled flag is kept only as the inverse of immediate on the info, so it and
            // isScheduled always agree.
            info.setImmediate(!scheduled);
        }

        public boolean isScheduled() {
            return !info.isImmediate();
        }

        public ScheduledTaskInfo getScheduledTaskInfo() {
            return info;
        }

        public boolean executeTask() {
            // Every run throws, so the outcome depends only on how the task service handles an
            // exception.
            throw new IllegalStateException("fails");
        }
    }

    @Test
    public void keepsATaskThatThrowsAsFailed() throws Exception {
        FailingTask task = new FailingTask();
        task.getScheduledTaskInfo().setName("test failing");
        task.setScheduled(false);
        // A throwing task is kept as FAILED instead of deleted, so waitForTask returns false.
        assertFalse(waitForTask(ServiceLocator.getEntityService().createTask("test failing", task)));
    }

    @Test
    public void rebootsTheDevice() throws Exception {
        // Writes a marker into /tmp to show later that the reboot happened; a null log means no
        // log file is written.
        succeeds("{\"actionType\":\"executeCommand\",\"command\":\"echo x > /tmp/marker\",\"log\":null}",
                device(MAC));
        assertNotNull(file(standIn, "/tmp/marker"));
        succeeds("{\"actionType\":\"reboot\"}", device(MAC));
        // a reboot clears /tmp
        waitUntil("no reboot", 10000, new Callable<Boolean>() {
            // Polled for up to 10 s; with boot time set to 1 second the device comes back well
            // inside that.
            public Boolean call() throws Exception {
                return file(standIn, "/tmp/marker") == null;
            }
        });
    }

    @Test
    public void backsUpKeepingTheNewestAndRestoresABackup() throws Exception {
        DeviceConfigurationFileManager backups = ServiceLocator.getConfigurationFileManager();
        // The configuration before any backup, to compare with the stored backup and with the
        // restored file.
        String original = file(standIn, "/tmp/system.cfg");
        // Three runs against a backup count of 2 must leave exactly two stored files for the
        // device.
        for (int i = 0; i < 3; i++) {
            succeeds("{\"actionType\":\"backupConfiguration\",\"backupName\":\"nightly\",\"backupCount\":2}",
                    device(MAC));
        }
        List<DeviceConfigFileDescriptor> files =
                new ArrayList<DeviceConfigFileDescriptor>(backups.getConfigFiles(device(MAC)).values());
        assertEquals(2, files.size());
        assertEquals("nightly", files.get(1).getBackupName());
        // The stored backup's bytes equal the device's configuration as it was.
        assertEquals(original, new String(backups.getConfigBytes(files.get(1)), "UTF-8"));

        // the device's configuration changes; restoring the backup writes it back, saves it and reboots
        succeeds("{\"actionType\":\"executeCommand\",\"command\":\"echo broken=1 > /tmp/system.cfg; "
                + "cfgmtd -w -p /etc/\",\"log\":null}", device(MAC));
        // The broken configuration is in place before the restore, so the restore's effect can be
        // seen.
        assertEquals("broken=1\n", file(standIn, "/tmp/system.cfg"));
        succeeds("{\"actionType\":\"restoreConfiguration\",\"backupName\":\"nightly\"}", device(MAC));
        // The restore reboots the device, so this waits until the file is back and holds mgmt.
        // keys, which the broken one lacks.
        waitUntil("not restored", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return file(standIn, "/tmp/system.cfg") != null && file(standIn, "/tmp/system.cfg").contains("mgmt.");
            }
        });
        assertEquals(original, file(standIn, "/tmp/system.cfg"));

        // Restoring a backup name that does not exist fails the task.
        assertFalse(runTask("{\"actionType\":\"restoreConfiguration\",\"backupName\":\"no such backup\"}",
                device(MAC)));
    }

    /**
     * The configure action edits the configuration through the device's JavaScript (password through StringCipher,
     * management keys left alone), flashes it and reboots; the next heartbeat's changed cfgcrc makes the controller
     * read the configuration back (its location keys move the device).
     */
    @Test
    public void configuresTheDeviceAndSyncsTheChangedConfiguration() throws Exception {
        // Frequency 5000 is refused; the task fails and the file still holds 5745.
        assertFalse(runTask("{\"actionType\":\"configure\",\"attributeValues\":{\"radio.1.freq\":\"5000\"}}",
                device(MAC)));
        assertTrue(file(standIn, "/tmp/system.cfg").contains("radio.1.freq=5745\n"));

        // The password goes in encrypted, as the configuration page sends it; its "$" and
        // backslash must be written to the file literally.
        succeeds("{\"actionType\":\"configure\",\"attributeValues\":{\"wireless.1.ssid\":\"edited\","
                + "\"radio.1.freq\":\"5785\",\"users.1.password\":\"" + encrypt("n3w$pa\\ss") + "\","
                + "\"mgmt.status\":\"disabled\",\"system.latitude\":\"46.05\",\"system.longitude\":\"14.5\"}}",
                device(MAC));
        // The device reboots after flashing, so this waits until the edited SSID shows up in the
        // file.
        waitUntil("not configured", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String cfg = file(standIn, "/tmp/system.cfg");
                return cfg != null && cfg.contains("wireless.1.ssid=edited\n");
            }
        });
        String cfg = file(standIn, "/tmp/system.cfg");
        // mgmt.status stays enabled even though disabled was sent.
        assertTrue(cfg, cfg.contains("radio.1.freq=5785\n") && cfg.contains("users.1.password=n3w$pa\\ss\n")
                && cfg.contains("mgmt.status=enabled\n"));

        // Location keys reach the stored device only once a later heartbeat shows a changed cfgcrc
        // and the configuration is read back, hence the longer 20 s wait.
        waitUntil("configuration not synchronized", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Double.valueOf(46.05).equals(device(MAC).getLatitude());
            }
        });
        assertEquals(Double.valueOf(14.5), device(MAC).getLongitude());
    }

    @Test
    public void mailsTheNotification() throws Exception {
        int port = freePort();
        // An SMTP server from GreenMail on a free loopback port catches the mail.
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // These mail settings stay in place for the rest of the run; the user name is set to
            // empty.
            ServiceLocator.getSystemSettings().setMailServerName("127.0.0.1");
            ServiceLocator.getSystemSettings().setMailPort(port);
            ServiceLocator.getSystemSettings().setMailUserName("");
            succeeds("{\"actionType\":\"email\",\"emailSubject\":\"Device down\","
                    + "\"emailTo\":\"ops@example.org\"}", device(MAC));
            // Waits up to 10 s for exactly one message to arrive.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage message = smtp.getReceivedMessages()[0];
            assertEquals("ops@example.org", message.getAllRecipients()[0].toString());
            assertTrue(message.getSubject(), message.getSubject().startsWith("Device down"));
            assertTrue(message.getContentType(), message.getContentType().startsWith("text/plain"));
            // The plain-text body mentions the device's MAC.
            assertTrue(String.valueOf(message.getContent()).contains(MAC));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            smtp.stop();
        }
    }

    @Test
    public void fetchesAndStoresTheWlanClients() throws Exception {
        succeeds("{\"actionType\":\"fetchClientList\"}", device(MAC));
        // Expects exactly these two client MACs, kept in the service's configuration cache under
        // the device's MAC.
        assertEquals(new java.util.HashSet<String>(Arrays.asList("02:15:6D:00:C0:02", "02:15:6D:00:C0:03")),
                ServiceLocator.getContext().getBean(DeviceService.class).configCache.getClientsByDevice().get(MAC));
    }

    /** A policy of the group fires its action when a device of the group turns MANAGED. */
    @Test
    public void firesTheGroupPolicyOnTheStatusChange() throws Exception {
        // One enabled policy on All Devices: a DISCOVERED to MANAGED change runs a command. The
        // setting stays in place until a later test replaces it.
        ServiceLocator.getSystemSettings().setDeviceGroupPolicies("[{\"deviceGroup\":\"All Devices\","
                + "\"name\":\"greet\",\"enabled\":true,\"statusTriggers\":[{\"fromStatus\":\"DISCOVERED\","
                + "\"toStatus\":\"MANAGED\",\"action\":{\"actionType\":\"executeCommand\","
                + "\"command\":\"echo adopted > /tmp/policy\",\"log\":null}}]}]");
        int sshPort = freePort();
        // A new device goes through DISCOVERED to MANAGED during adoption, which gives the policy
        // its trigger.
        standInB = startDevice("127.0.0.32", MAC_B, sshPort);
        adopt(addDevice(MAC_B, "127.0.0.32", sshPort));
        waitUntil("policy did not fire", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "adopted\n".equals(file(standInB, "/tmp/policy"));
            }
        });
        // The first device was already MANAGED before the policy existed, so it never made the
        // transition and has no file.
        assertNull(file(standIn, "/tmp/policy"));
    }

    @Test
    public void clearingThePoliciesDropsTheirConnectionSettings() throws Exception {
        SshConnectionFactory factory = ServiceLocator.getContext().getBean(SshConnectionFactory.class);
        ServiceLocator.getSystemSettings().setDeviceGroupPolicies("[{\"deviceGroup\":\"All Devices\",\"name\":\"slow\","
                + "\"enabled\":true,\"type\":\"connectionSettings\",\"connectionSettings\":{\"heartbeatIntervalSeconds\":60}}]");
        // A connectionSettings policy on the device's group gives the device connection settings.
        assertNotNull(factory.getConnectionSettings(device(MAC)));
        // Setting empty text removes every policy, and the connection settings they gave go with
        // them.
        ServiceLocator.getSystemSettings().setDeviceGroupPolicies("");
        assertNull(factory.getConnectionSettings(device(MAC)));
    }

    @Test
    public void startsAJobQueuedWhileTheRunningJobOfItsKeyFinishes() throws Exception {
        final JobScheduler scheduler = ServiceLocator.getContext().getBean(JobScheduler.class);
        final CountDownLatch finish = new CountDownLatch(1);
        final CountDownLatch secondRan = new CountDownLatch(1);
        // Both jobs share a key, so the scheduler runs the second only after the first.
        scheduler.submit("same key", new Job() {
            public void run() {
                try {
                    // The first job blocks until its getStatus releases it.
                    finish.await();
                } catch (InterruptedException e) {
                }
            }

            /** asked while the second job is submitted: this one ends meanwhile */
            public TaskStatus getStatus() {
                // Lets run() finish, so the first job ends while the second is being submitted.
                finish.countDown();
                try {
                    // Waits until the scheduler no longer holds this job for the key, plus 200 ms,
                    // so the job is gone before the status returns.
                    while (scheduler.getJob("same key") == this) {
                        Thread.sleep(10);
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                // Reports IN_PROGRESS even though the job has ended, so submit sees a stale
                // status.
                return TaskStatus.IN_PROGRESS;
            }
        }, null);
        scheduler.submit("same key", new Job() {
            public void run() {
                secondRan.countDown();
            }
        }, null);
        // The second job must still start within 10 s instead of waiting behind a job that has
        // already ended.
        assertTrue(secondRan.await(10, TimeUnit.SECONDS));
    }

    /**
     * Base for the scheduler test jobs: fixed status and concurrency mode, with run() left to each
     * job.
     */
    private abstract static class Job implements DeviceTask {
        public TaskStatus getStatus() {
            // The default status; only the first job overrides it.
            return TaskStatus.PENDING;
        }

        public ConcurrencyMode getConcurrencyMode() {
            // Both test jobs report UNBOUNDED.
            return ConcurrencyMode.UNBOUNDED;
        }
    }
}
