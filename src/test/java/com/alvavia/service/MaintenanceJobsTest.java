/*
 * Starts one service context with an in-memory database and an HSQL network server on a free port,
 * then runs maintenance jobs by triggering them by name through the context's Quartz scheduler.
 * The jobs run on scheduler threads, so each test prepares rows, fires the job, polls with await
 * until its effect is visible, and then checks what must remain. The static helpers open a new
 * EntityManager per call and close it, so each lookup or bulk update sees committed data and no
 * entity state carries over between steps. The last test reaches the same database from outside
 * through the HSQL server port.
 */
package com.alvavia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvavia.TestSupport;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.device.archive.PingStatsStore.PingStatsRecord;
import com.alvavia.service.device.job.SshDeviceConnector;
import com.alvavia.stubs.device.DeviceStandIn;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.richfaces.json.JSONObject;

/**
 * The maintenance jobs of AppContext.JobTriggers (jobs.md J4), each fired through the Quartz scheduler the service
 * context starts, and the HSQL network server with the registered SQL function (J2).
 */
public class MaintenanceJobsTest {

    /**
     * One day in milliseconds; the tests backdate rows by multiples of it.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static int hsqlPort;
    /**
     * Shared with the archive test, which looks for the files the job writes below this directory.
     */
    private static File dataDir;

    @BeforeClass
    public static void boot() throws Exception {
        dataDir = TestSupport.dataDirectory();
        hsqlPort = TestSupport.freePort();
        // A single boot gives every test in the class the same context, database and HSQL port.
        TestSupport.boot(dataDir, "jdbc:hsqldb:mem:mc-maintenance", hsqlPort, 8080, "127.0.0.1");
    }

    /** Fires the maintenance job of the JobTriggers method now. */
    private static void fire(String method) throws Exception {
        // The job name is the binary name of the nested JobTriggers class plus the method name, in
        // the default group. triggerJob only queues the run, so callers must wait for its effect.
        Scheduler scheduler = (Scheduler) ServiceLocator.getContext().getBean("jobScheduler");
        scheduler.triggerJob(AppContext.class.getName() + "$JobTriggers." + method, Scheduler.DEFAULT_GROUP);
    }

    private static Object find(Class<?> type, Object id) {
        EntityManager em = TestSupport.entityManager();
        try {
            return em.find(type, id);
        } finally {
            em.close();
        }
    }

    /**
     * Runs a JPQL bulk update in its own committed transaction, binding params in order to the
     * positional parameters ?1, ?2 and so on.
     */
    private static void execute(String jpql, Object... params) {
        EntityManager em = TestSupport.entityManager();
        try {
            em.getTransaction().begin();
            javax.persistence.Query q = em.createQuery(jpql);
            for (int i = 0; i < params.length; i++) {
                q.setParameter(i + 1, params[i]);
            }
            q.executeUpdate();
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls the condition every 100 ms for up to 10 s before failing with the given
        // description.
        TestSupport.waitUntil(what, 10000, 100, condition);
    }

    private static Device device(String mac, Device.MCStatus status, Date lastStats) {
        // Every device gets the same IP address; only the MAC and the hostname built from it tell
        // them apart.
        Device device = new LiteStationDevice(mac, "127.0.0.141", "NanoStation M5");
        device.setHostname("maint-" + mac);
        device.setMcStatus(status);
        device.setLastStatsTime(lastStats);
        return TestSupport.saveDevice(device);
    }

    @Test
    public void purgesEventsOlderThanTheSetting() throws Exception {
        // With a limit of 3 days, the event backdated by 4 days falls past it and the one
        // backdated by 2 days does not.
        ServiceLocator.getSystemSettings().setLogPurgeAfterDays(3);
        final EventLog old = ServiceLocator.getEventLogService().recordEvent(EventLog.EventType.UNKNOWN, "old", null);
        final EventLog recent = ServiceLocator.getEventLogService().recordEvent(EventLog.EventType.UNKNOWN, "recent", null);
        // Creation times are changed by bulk update after recording, because recordEvent is given
        // no time.
        execute("update EventLog e set e.createdTime = ?1 where e.id = ?2", new Date(System.currentTimeMillis() - 4 * DAY),
                old.getId());
        execute("update EventLog e set e.createdTime = ?1 where e.id = ?2", new Date(System.currentTimeMillis() - 2 * DAY),
                recent.getId());

        fire("purgeEvents");
        await("old event purged", new Callable<Boolean>() {
            public Boolean call() {
                return find(EventLog.class, old.getId()) == null;
            }
        });
        // Checked only after the old event is gone, so the job has already run when the recent one
        // is looked up.
        assertNotNull(find(EventLog.class, recent.getId()));
    }

    @Test
    public void removesDevicesDeletedLongAgoWithTheirRows() throws Exception {
        // Only the device that is both DELETED and 40 days old must go. The DELETED one at 10 days
        // and the MANAGED one at 40 days both stay, so neither age alone nor status alone is
        // enough.
        final Device stale = device("00:15:6D:00:41:01", Device.MCStatus.DELETED, new Date(System.currentTimeMillis() - 40 * DAY));
        Device lately = device("00:15:6D:00:41:02", Device.MCStatus.DELETED, new Date(System.currentTimeMillis() - 10 * DAY));
        Device active = device("00:15:6D:00:41:03", Device.MCStatus.MANAGED, new Date(System.currentTimeMillis() - 40 * DAY));
        // a statistics row of the stale device
        DeviceAttribute latency = (DeviceAttribute) ServiceLocator.getContext().getBean(DeviceService.DeviceEntityManager.class)
                .findAttributeByName("latency");
        EntityManager em = TestSupport.entityManager();
        try {
            em.getTransaction().begin();
            // Inserted with native SQL straight into the value table, so the stale device has a
            // dependent row that the removal must delete as well.
            em.createNativeQuery("insert into device_attr_value (device_attr_id, device_id, ctime, value) values (?, ?, ?, '5')")
                    .setParameter(1, latency.getId()).setParameter(2, stale.getId()).setParameter(3, new Date())
                    .executeUpdate();
            em.getTransaction().commit();
        } finally {
            em.close();
        }

        // The job fired under this name is the one expected to remove the stale device.
        fire("flushDeviceStatistics");
        // HSQLDB 1.8 shows the uncommitted delete before the job drops the device from the service's memory
        await("stale device removed", new Callable<Boolean>() {
            public Boolean call() {
                return find(Device.class, stale.getId()) == null
                        && ServiceLocator.getContext().getBean(DeviceService.class).getDeviceByHwaddr(stale.getHwaddr()) == null;
            }
        });
        em = TestSupport.entityManager();
        try {
            // Zero rows left shows that the job deletes the device's statistics values along with
            // the device.
            assertEquals(0, ((Number) em.createNativeQuery("select count(*) from device_attr_value where device_id = ?")
                    .setParameter(1, stale.getId()).getSingleResult()).intValue());
        } finally {
            em.close();
        }
        assertNull(ServiceLocator.getContext().getBean(DeviceService.class).getDeviceByHwaddr(stale.getHwaddr()));
        assertNotNull(find(Device.class, lately.getId()));
        assertNotNull(find(Device.class, active.getId()));
    }

    @Test
    public void purgesAStaleDeviceThatHasEvents() throws Exception {
        Device stale = device("00:15:6D:00:41:06", Device.MCStatus.DELETED, new Date(System.currentTimeMillis() - 40 * DAY));
        ServiceLocator.getEventLogService().recordEvent(EventLog.EventType.DEVICE_DISCOVERED, "discovered", stale);
        // Called directly rather than through the scheduler, so the purge has finished when it
        // returns. The event that refers to the device must not prevent its removal.
        ServiceLocator.getContext().getBean(DeviceService.class).purgeStaleDevices();
        assertNull(find(Device.class, stale.getId()));
    }

    @Test
    public void commitsTheStatisticsArchiveToFilesThatReadBack() throws Exception {
        final Device device = device("00:15:6D:00:41:04", Device.MCStatus.MANAGED, null);
        final DeviceAttribute latency = (DeviceAttribute) ServiceLocator.getContext()
                .getBean(DeviceService.DeviceEntityManager.class).findAttributeByName("latency");
        // Two samples of 12 and 20 are expected to archive as one minute record of (12 + 20) / 2 =
        // 16.
        ServiceLocator.getDeviceMonitor().setNumericAttribute(device, latency, new BigDecimal(12));
        ServiceLocator.getDeviceMonitor().setNumericAttribute(device, latency, new BigDecimal(20));

        fire("archiveAttributes");
        // The file name is the MAC with colons replaced by underscores plus the attribute name. A
        // non-empty file shows the job has written.
        final File minutes = new File(dataDir, "archive/minute/00_15_6D_00_41_04_latency.dat");
        await("archive written", new Callable<Boolean>() {
            public Boolean call() {
                return minutes.length() > 0;
            }
        });
        PingStatsRecord[] records = ServiceLocator.getDeviceMonitor().getPingStats("minute", device, latency);
        assertEquals(1, records.length);
        assertEquals(16, records[0].value);
        // The weekly resolution also holds a single record after one archive run.
        assertEquals(1, ServiceLocator.getDeviceMonitor().getPingStats("week", device, latency).length);
    }

    @Test
    public void fetchesTheClientListsOfManagedAccessPoints() throws Exception {
        int sshPort = TestSupport.freePort("127.0.0.142");
        DeviceStandIn standIn = DeviceStandIn.start("--ip", "127.0.0.142", "--mac", "00:15:6D:00:42:01", "--mode", "ap",
                "--ssh-port", String.valueOf(sshPort), "--http-port", "0", "--udp-port", "0",
                "--controller-url", "http://127.0.0.1:9/heartbeat");
        try {
            Device ap = new LiteStationDevice("00:15:6D:00:42:01", "127.0.0.142", "NanoStation M5");
            ap.setHostname("ap-42");
            ap.setVersion("XM.ar7240.v5.5.4.16054.120531.1554");
            ap.setWlanOpMode("ap");
            ap.setSshPort(sshPort);
            ap.setMcStatus(Device.MCStatus.DISCOVERED);
            final Device device = TestSupport.saveDevice(ap);
            // adopted (J9): the client lists are read with the controller's key
            ServiceLocator.getDeviceManager().startIdentityOperation(device,
                    new SshDeviceConnector.IdentitySource("ubnt", "ubnt"));
            // Adoption runs in the background. The test goes on only when no operation is pending
            // and the device is MANAGED, because the client lists are expected for managed access
            // points.
            await("adopted", new Callable<Boolean>() {
                public Boolean call() {
                    return ServiceLocator.getDeviceManager().getOperations().isEmpty()
                            && device.getMcStatus() == Device.MCStatus.MANAGED;
                }
            });

            fire("triggerDeviceStatisticsPurge");
            // A Set, so the comparison ignores order; the cache must map the access point's MAC to
            // exactly these two clients.
            final Set<String> expected = new HashSet<String>(Arrays.asList("02:15:6D:00:42:02", "02:15:6D:00:42:03"));
            await("client list fetched", new Callable<Boolean>() {
                public Boolean call() {
                    return expected.equals(ServiceLocator.getContext().getBean(DeviceService.class).configCache
                            .getClientsByDevice().get(device.getHwaddr()));
                }
            });
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void persistsTheRuntimeSettings() throws Exception {
        // Changed only in memory; the job fired next must write it to the Settings row.
        ServiceLocator.getSystemSettings().setMailPort(2525);
        fire("pushDeviceAttributes");
        await("settings stored", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                EntityManager em = TestSupport.entityManager();
                try {
                    Object value = em.createQuery("select s.value from Settings s where s.name = ?1")
                            .setParameter(1, "systemSettings").getSingleResult();
                    // The settings row holds JSON text, which is parsed on each poll until
                    // mailPort reads 2525.
                    return new JSONObject((String) value).getInt("mailPort") == 2525;
                } finally {
                    em.close();
                }
            }
        });
    }

    @Test
    public void servesTheDatabaseWithTheSortFunctionOverHsql() throws Exception {
        // Loads the HSQLDB JDBC driver class so DriverManager can find it for the hsql: URL.
        Class.forName("org.hsqldb.jdbcDriver");
        // Connects through the network server on the port chosen at boot, to the database alias
        // mc0, rather than through the in-memory URL.
        Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + hsqlPort + "/mc0", "sa", "");
        try {
            device("00:15:6D:00:41:05", Device.MCStatus.DISCOVERED, null);
            ResultSet rs = c.createStatement().executeQuery("select \"AirControl.getIpAddressSortValue\"(ipaddr) from Device"
                    + " where hwaddr = '00:15:6D:00:41:05'");
            assertTrue(rs.next());
            assertEquals("127.000.000.141", rs.getString(1));
        } finally {
            c.close();
        }
    }
}
