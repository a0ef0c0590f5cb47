/*
 * Calls the REST resources in-process: each test wraps a new resource object with a servlet
 * request from a chosen address through resource(), calls the resource method, and checks the
 * Response's status, headers and entity. Devices are created through DevicesResource.addDevice and
 * then read back through the device manager, the group, task and system resources. The Request
 * proxy from accepting() decides which variant a resource answers with, and body() turns any
 * entity type into a UTF-8 string for the assertions. The context is booted once for the whole
 * class, before any test runs.
 */
package com.alvavia.mc.api;

import static com.alvavia.TestSupport.resource;
import static com.alvavia.TestSupport.servletRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvavia.TestSupport;
import com.alvavia.mc.ScheduledTaskInfo;
import com.alvavia.mc.User;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.job.FirmwareChannel;
import com.app.util.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.springframework.util.FileCopyUtils;

/**
 * The REST jobs (jobs.md §B) through the resource classes, called the way Jersey calls them: inside a Seam call,
 * with the servlet request injected and the JAX-RS request choosing the variant (JSON, or the TSV fallback).
 */
public class RestApiTest {

    /**
     * Group name passed to the list, KML, statistics and task calls; the unknown-group checks pass
     * a different name instead.
     */
    private static final String ALL = "All Devices";

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once for the class, so every test in it shares this booted context.
        TestSupport.boot("mc-rest-test");
    }

    @Rule
    public final TestRule seamCall = TestSupport.seamCall();

    /** The JAX-RS request: a client accepting anything gets the first variant, one accepting none of them null. */
    private static Request accepting(final boolean anything) {
        // Every method on the proxy is answered the same way, by casting its first argument to a
        // list, so the proxy only fits the variant choice. Returning null means no variant is
        // acceptable, and the list call answers that with TSV.
        return (Request) Proxy.newProxyInstance(RestApiTest.class.getClassLoader(), new Class<?>[]{Request.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return anything ? ((List<?>) args[0]).get(0) : null;
                    }
                });
    }

    /**
     * A StreamingOutput is written into a buffer and a byte array is decoded, both as UTF-8;
     * anything else goes through String.valueOf, so a null entity yields the text "null".
     */
    private static String body(Response response) throws Exception {
        Object entity = response.getEntity();
        if (entity instanceof StreamingOutput) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((StreamingOutput) entity).write(out);
            return out.toString("UTF-8");
        }
        return entity instanceof byte[] ? new String((byte[]) entity, "UTF-8") : String.valueOf(entity);
    }

    private static Response addDevice(String json, HttpServletRequest request) throws Exception {
        // The JSON is wrapped in a UTF-8 stream because addDevice reads the raw request body.
        return resource(new DevicesResource(), request).addDevice(new ByteArrayInputStream(json.getBytes("UTF-8")));
    }

    private static void addLocalDevice(String mac, String name, String ip) throws Exception {
        // The device is posted from the loopback address with SSH port 2222, latitude 46.05 and
        // longitude 14.5; the KML test relies on these coordinates.
        Response r = addDevice("{\"hwaddr\":\"" + mac + "\",\"ipaddr\":\"" + ip + "\",\"name\":\"" + name
                + "\",\"sshPort\":2222,\"latitude\":46.05,\"longitude\":14.5}", servletRequest("127.0.0.1"));
        assertEquals(201, r.getStatus());
        // The Location must be "./" plus the MAC, a path relative to the devices collection.
        assertEquals("./" + mac, r.getMetadata().getFirst("Location").toString());
    }

    private static Device device(String mac) {
        // Reads the stored device by MAC from the device manager rather than through REST, so the
        // checks see what was persisted.
        return ServiceLocator.getDeviceManager().findDeviceByHwaddr(mac);
    }

    @Test
    public void addsDeviceAndListsTheGroupAsJsonJsonpOrTsv() throws Exception {
        addLocalDevice("00:15:6D:00:00:01", "ap-1", "127.0.0.1");
        // The name given in the posted JSON becomes the stored hostname.
        assertEquals("ap-1", device("00:15:6D:00:00:01").getHostname());

        DeviceGroupResource groups = resource(new DeviceGroupResource(), servletRequest("127.0.0.1"));
        // The fourth and fifth arguments are the user name and password; the last one asks for
        // JSON explicitly.
        Response json = groups.getDeviceList(accepting(true), ALL, "admin", "admin", null, "json");
        assertEquals("application/json", json.getMetadata().getFirst("Content-Type").toString());
        String text = body(json);
        // The JSON envelope puts the result first and ends with a status field of 200, and each
        // device carries a non-empty attributes array.
        assertTrue(text, text.startsWith("{") && text.contains("\"hwaddr\":\"00:15:6D:00:00:01\"")
                && text.contains("\"attributes\":[{") && text.endsWith("\"status\":200}"));

        // A valid callback name wraps the same JSON in a script call ending in ");".
        String jsonp = body(groups.getDeviceList(accepting(true), ALL, "admin", "admin", "cb", null));
        assertTrue(jsonp, jsonp.startsWith("cb({") && jsonp.endsWith("});"));
        // a callback that is no script name (jQuery's unreplaced "?") is left out
        jsonp = body(groups.getDeviceList(accepting(true), ALL, "admin", "admin", "?", null));
        assertTrue(jsonp, jsonp.startsWith("{") && jsonp.endsWith("}"));

        // With no acceptable variant the list falls back to TSV: each device line holds hostname,
        // IP and MAC in that order, separated by tabs.
        Response tsv = groups.getDeviceList(accepting(false), ALL, "admin", "admin", null, null);
        assertEquals("text/tab-separated-values", tsv.getMetadata().getFirst("Content-Type").toString());
        assertTrue(body(tsv).contains("\tap-1\t127.0.0.1\t00:15:6D:00:00:01\t"));

        // a device added without a MAC gets a unicast, locally administered one
        for (int i = 0; i < 32; i++) {
            // Checks the low two bits of the first octet: bit 0 clear means unicast and bit 1 set
            // means locally administered. For example 0x02 gives 2, while 0x03 (multicast) would
            // give 3. Repeating the check 32 times samples several random values.
            assertEquals(2, NetworkUtils.randomMac()[0] & 3);
        }
    }

    @Test
    public void currentStatsListOneDevice() throws Exception {
        addLocalDevice("00:15:6D:00:00:02", "ap-2", "127.0.0.2");
        addLocalDevice("00:15:6D:00:00:03", "ap-3", "127.0.0.3");
        String text = body(resource(new DevicesResource(), servletRequest("127.0.0.1"))
                .getCurrentStats(accepting(true), "00:15:6D:00:00:02", "admin", "admin", null, "json"));
        // Both devices were added, so the missing ap-3 shows the answer is filtered to the one MAC
        // asked for.
        assertTrue(text, text.contains("\"hostname\":\"ap-2\"") && !text.contains("ap-3"));
    }

    @Test
    public void mapsTheGroupAsKml() throws Exception {
        addLocalDevice("00:15:6D:00:00:04", "ap-4", "127.0.0.4");
        // A name with an ampersand and angle brackets, used to check escaping in the placemark
        // description.
        addLocalDevice("00:15:6D:00:00:0A", "R&D <lab>", "127.0.0.10");
        Response r = resource(new DeviceGroupResource(), servletRequest("127.0.0.1")).getKML(accepting(true), ALL);
        assertEquals("application/vnd.google-earth.kml+xml", r.getMetadata().getFirst("Content-Type").toString());
        String kml = body(r);
        assertTrue(kml, kml.contains("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Style id="));
        // The style reference ends in the device's status, DISCOVERED for a device that has only
        // been added.
        assertTrue(kml, kml.contains("<Placemark><name>ap-4</name><styleUrl>#null_DISCOVERED</styleUrl>"));
        // KML puts longitude first, so the coordinates from addLocalDevice appear as "14.5,46.05".
        // The description below is escaped twice: "R&D" becomes "R&amp;D" in the HTML, then
        // "R&amp;amp;D" once that HTML is embedded in the XML.
        assertTrue(kml, kml.contains("<Point><coordinates>14.5,46.05</coordinates></Point>"));
        // the description is HTML: the device's text in it is escaped
        assertTrue(kml, kml.contains("&lt;td&gt;R&amp;amp;D &amp;lt;lab&amp;gt;&lt;/td&gt;"));
    }

    @Test
    public void exportsGroupAndDeviceStatisticsAsTsv() throws Exception {
        addLocalDevice("00:15:6D:00:00:05", "ap-5", "127.0.0.5");
        EntityManager em = TestSupport.entityManager();
        // Marks the latency attribute archived directly through JPA and commits before the
        // resources are called; the statistics calls below ask for that attribute.
        em.getTransaction().begin();
        ((DeviceAttribute) em.createQuery("select a from DeviceAttribute a where a.name = 'latency'")
                .getSingleResult()).setArchived(Boolean.TRUE);
        em.getTransaction().commit();
        em.close();

        Response group = resource(new DeviceGroupResource(), servletRequest("127.0.0.1"))
                .getStats(accepting(true), ALL, "latency", "day", 10L, null, null);
        // The check uses startsWith because the TSV content type may carry parameters; the header
        // line starts with the time column.
        assertTrue(group.getMetadata().getFirst("Content-Type").toString().startsWith("text/tab-separated-values"));
        assertTrue(body(group).startsWith("time\t"));

        DevicesResource devices = resource(new DevicesResource(), servletRequest("127.0.0.1"));
        // With no period given, the device export is just the header: a time column and one column
        // named after the device's hostname, with no data rows.
        assertEquals("time\tap-5\n", body(devices.getStats(accepting(true), "00:15:6D:00:00:05", "latency", null,
                null, null, null)));
        Response unknown = devices.getStats(accepting(true), "00:15:6D:00:00:05", "nosuch", null, null, null, null);
        // An attribute name that does not exist is answered as plain text, not TSV.
        assertEquals("text/plain", unknown.getMetadata().getFirst("Content-Type").toString());
    }

    @Test
    public void schedulesATaskForDevicesOrAGroup() throws Exception {
        addLocalDevice("00:15:6D:00:00:06", "ap-6", "127.0.0.6");
        // Credentials go on the servlet request as auth.user and auth.password, because schedule
        // takes only the body stream.
        TaskResource tasks = resource(new TaskResource(), servletRequest("127.0.0.9", "auth.user", "admin",
                "auth.password", "admin"));
        Response r = tasks.schedule(new ByteArrayInputStream(
                "{\"actionType\":\"reboot\",\"deviceMacList\":[\"00:15:6D:00:00:06\"]}".getBytes("UTF-8")));
        assertEquals(201, r.getStatus());
        // The Location header holds the new task's numeric id, which is then used to look up the
        // stored ScheduledTaskInfo.
        Long id = Long.valueOf(r.getMetadata().getFirst("Location").toString());
        EntityManager em = TestSupport.entityManager();
        // A task for listed devices is named after the action, followed by each device's hostname
        // and MAC.
        assertEquals("REST reboot ap-6 (00:15:6D:00:00:06)", em.find(ScheduledTaskInfo.class, id).getName());
        // An unknown device or group is answered with a plain message body rather than the JSON
        // envelope.
        assertEquals("Unknown device 00:15:6D:00:00:99", body(tasks.schedule(new ByteArrayInputStream(
                "{\"actionType\":\"reboot\",\"deviceMacList\":[\"00:15:6D:00:00:99\"]}".getBytes("UTF-8")))));
        assertEquals("Unknown device group No such group", body(tasks.schedule(new ByteArrayInputStream(
                "{\"actionType\":\"reboot\",\"deviceGroup\":\"No such group\"}".getBytes("UTF-8")))));

        r = tasks.schedule(new ByteArrayInputStream("{\"actionType\":\"reboot\",\"deviceGroup\":\"All Devices\"}"
                .getBytes("UTF-8")));
        assertEquals(201, r.getStatus());
        id = Long.valueOf(r.getMetadata().getFirst("Location").toString());
        // For a group, the name gives the device count instead of listing each device.
        assertTrue(em.find(ScheduledTaskInfo.class, id).getName().matches("REST reboot \\(\\d+ devices\\)"));
        // One entity manager served both lookups and is closed only after the last of them.
        em.close();
    }

    @Test
    public void deletesADevice() throws Exception {
        addLocalDevice("00:15:6D:00:00:07", "ap-7", "127.0.0.7");
        // Deleting returns no response object and keeps the row: the device is still found by MAC,
        // with its status set to DELETED.
        assertNull(resource(new DevicesResource(), servletRequest("127.0.0.1")).deleteDevice("00:15:6D:00:00:07"));
        assertEquals(Device.MCStatus.DELETED, device("00:15:6D:00:00:07").getMcStatus());
    }

    @Test
    public void reportsStatusAndGroups() throws Exception {
        SystemResource system = resource(new SystemResource(), servletRequest("127.0.0.1"));
        String status = body(system.getStatus());
        // The status result must contain a version made of at least two dot-separated numbers,
        // inside the usual envelope.
        assertTrue(status, status.matches("\\{\"result\":\\{.*\"version\":\"\\d+\\.\\d+.*\"},\"status\":200}"));
        // A loopback caller with no credentials still gets the group list; the same call from a
        // remote address is refused further down.
        String groups = body(system.getDeviceGroupList(null));
        assertTrue(groups, groups.contains("{\"name\":\"All Devices\"}") && groups.endsWith("\"status\":200}"));
    }

    /** Refusals answer 200 with the error envelope {"error":…,"status":406} (JSON) or a plain text body (TSV). */
    @Test
    public void refusesWrongCredentialsRemoteCallersReadersAndUnknownGroups() throws Exception {
        // Every JSON refusal ends with this status field, even though the HTTP answer itself is
        // 200.
        String refused = "\"status\":406}";
        DeviceGroupResource groups = resource(new DeviceGroupResource(), servletRequest("127.0.0.1"));
        assertEquals("{\"error\":\"Wrong user name or password\"," + refused,
                body(groups.getDeviceList(accepting(true), ALL, "admin", "wrong", null, null)));
        // the device table needs credentials even from the local address
        assertTrue(body(groups.getDeviceList(accepting(true), ALL, null, null, null, null)).endsWith(refused));
        assertEquals("{\"error\":\"Unknown device group\"," + refused,
                body(groups.getDeviceList(accepting(true), "No such group", "admin", "admin", null, null)));
        // KML has no JSON envelope, so an unknown group is answered as text/plain.
        assertEquals("text/plain", groups.getKML(accepting(true), "No such group").getMetadata()
                .getFirst("Content-Type").toString());
        // The statistics call answers an unknown group with a plain message that names the group.
        assertEquals("Unknown device group No such group",
                body(groups.getStats(accepting(true), "No such group", "latency", null, null, null, null)));
        DevicesResource devices = resource(new DevicesResource(), servletRequest("127.0.0.1"));
        assertEquals("{\"error\":\"Unknown device 00:15:6D:99:99:99\"," + refused, body(devices.getCurrentStats(
                accepting(true), "00:15:6D:99:99:99", "admin", "admin", null, "json")));
        // A device with an empty name is refused.
        assertEquals("{\"error\":\"Device name required\"," + refused, body(addDevice(
                "{\"hwaddr\":\"00:15:6D:00:00:09\",\"ipaddr\":\"127.0.0.9\",\"name\":\"\"}",
                servletRequest("127.0.0.1"))));

        // An address outside loopback, so the allowance given to local callers no longer applies.
        String remote = "192.0.2.1";
        assertEquals("{\"error\":\"User name and password required\"," + refused,
                body(resource(new SystemResource(), servletRequest(remote)).getDeviceGroupList(null)));
        assertEquals("text/plain", resource(new DeviceGroupResource(), servletRequest(remote)).getKML(accepting(true),
                ALL).getMetadata().getFirst("Content-Type").toString());

        // The read-only account gets both password fields set to the same value and is marked
        // active before it is created.
        User reader = new User();
        reader.setLoginId("reader");
        reader.setName("Reader");
        reader.setEmailId("reader@example.org");
        reader.setPassword("secret");
        reader.setReTypePassword("secret");
        reader.setActive(true);
        reader.setUserGroup(User.UserGroup.READONLY);
        ServiceLocator.getUserAdminService().createUser(reader);
        HttpServletRequest asReader = servletRequest(remote, "auth.user", "reader", "auth.password", "secret");
        // A read-only user sending credentials from the remote address may read the group list.
        assertTrue(body(resource(new SystemResource(), asReader).getDeviceGroupList(null)).contains(ALL));
        Response r = addDevice("{\"hwaddr\":\"00:15:6D:00:00:08\",\"name\":\"ap-8\"}", asReader);
        assertEquals("{\"error\":\"Only an administrator may make changes\"," + refused, body(r));
        // The refused add left no stored device with that MAC.
        assertNull(device("00:15:6D:00:00:08"));

        // a configure task's whole-configuration check refuses the device's own empty SSID
        final FirmwareChannel.ConfigContext config = new FirmwareChannel.ConfigContext();
        // The configuration script is loaded as text from the classpath next to FirmwareChannel;
        // the payload is configuration text made of key=value lines.
        config.script = FileCopyUtils.copyToString(new InputStreamReader(
                FirmwareChannel.class.getResourceAsStream("SshDeviceConfigurator.js"), "UTF-8"));
        config.payload = "wireless.1.ssid=\nradio.1.freq=5745\n".getBytes("UTF-8");
        config.boardProperties = "";
        // 5785 is in this channel list, so the frequency edit is valid and the one error reported
        // comes from the untouched SSID.
        config.channels = "5745 5785";
        // The proxy returns the prepared context from every FirmwareChannel method, so the check
        // runs without any device connection.
        TaskResource.DeviceConfiguration edit = new TaskResource.DeviceConfiguration((FirmwareChannel) Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[]{FirmwareChannel.class},
                        new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                return config;
                            }
                        }), new LiteStationDevice());
        edit.setValue("radio.1.freq", "5785");
        try {
            // save must throw; if it returns, fail() ends the test.
            edit.save(null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Invalid configuration (errors: 1): SSID must have 1 to 32 characters", e.getMessage());
        }
    }
}
