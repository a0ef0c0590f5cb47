/*
 * Boots the service context on a temporary data directory that holds an empty deployed war and
 * server properties file, and serves an update manifest from a JDK HttpServer whose handler
 * answers with whatever the manifest field holds at request time and records each request's
 * User-Agent. The tests then drive the system admin action's update check and upgrade, the system
 * log search, grid, export and footer beans, the log table's stored column layout, and the Spring
 * bean lookup. Each test runs inside one request of a fresh session opened by the rule, so
 * components fetched by name resolve in that request's contexts. The update test relies on the
 * User-Agent list, where index n is the site's n-th request.
 */
package com.alvavia.mc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvavia.TestSupport;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.eventlog.EventLogService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;

import org.jboss.seam.Component;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The Seam UI jobs of system administration (update check, jobs.md U19), the system log (U20) and the Spring bean
 * lookup (U22), driven the way Seam/JSF calls the action beans (each test one request of a new session of the UI
 * host, UiHost) over the service context booted on a temporary data directory. The update site is a
 * JDK HttpServer on 127.0.0.1.
 */
public class SystemJobsTest {

    /**
     * Hardware address of the one persisted device; the MAC filter, the grid's device columns and
     * the exported line are all checked against it.
     */
    private static final String MAC = "00:15:6D:00:00:0A";

    private static File dataDir;
    private static HttpServer updateSite;
    /**
     * Written by the test thread and read on the HttpServer's thread, so volatile makes each new
     * manifest visible to the next check without restarting the server.
     */
    private static volatile String manifest;
    /**
     * Appended from the server thread, hence synchronized; checks 1 to 4 of the update test land
     * at indexes 0 to 3.
     */
    private static final List<String> userAgents = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void boot() throws Exception {
        dataDir = TestSupport.dataDirectory();
        // The webapps directory must exist first, or the createNewFile below throws an IOException
        // because its parent is missing.
        new File(dataDir, "webapps").mkdirs();
        // the deployed application the update would replace, and the server settings the update edits
        new File(dataDir, "webapps/ROOT.war").createNewFile();
        new File(dataDir, "conf/catalina.properties").createNewFile();
        // An in-memory HSQLDB database, so its rows last only as long as this JVM and leave no
        // files under the data directory.
        TestSupport.boot(dataDir, "jdbc:hsqldb:mem:mc-ui-system", 0, 8080, "127.0.0.1");

        // The manifest is read inside handle, so each check gets the value assigned just before
        // it.
        updateSite = TestSupport.httpServer("/update/updates.json", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                byte[] body = manifest.getBytes("UTF-8");
                // The exact body length is sent as the content length, so the response is not
                // chunked.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    @AfterClass
    public static void stopUpdateSite() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        updateSite.stop(0);
    }

    /**
     * Opens a new session and request before each test and ends the request after it.
     */
    @Rule
    public final TestRule request = UiTestSupport.request();

    /**
     * Runs inside the rule's request, because UiHost.request only begins a request when there is
     * no FacesContext, so the identity and currentuser stay in the test's session.
     */
    private static void logInAsAdmin() throws Exception {
        assertTrue(UiHost.logIn("admin", "admin"));
    }

    /**
     * Uses its own EntityManager and commits, so the UI beans' queries see the row; the returned
     * device is detached, with its generated id set.
     */
    private static Device persistDevice() {
        EntityManager em = TestSupport.entityManager();
        try {
            em.getTransaction().begin();
            Device device = new Device();
            device.setHwaddr(MAC);
            device.setIpaddr("127.0.0.10");
            device.setHostname("ap-log");
            em.persist(device);
            em.getTransaction().commit();
            return device;
        } finally {
            em.close();
        }
    }

    @Test
    public void checksTheUpdateSiteAndOffersANewerVersion() throws Exception {
        // Taken straight from the request's contexts rather than through a UiHost.bean proxy, so
        // its methods run in this request without the proxy's transaction handling.
        final SystemAdminAction admin = (SystemAdminAction) Component.getInstance("systemAdminAction");
        String site = "http://127.0.0.1:" + updateSite.getAddress().getPort() + "/update/";
        // Kept so the later broken-manifest check can show the product's site was restored.
        String productSite = admin.getUpdateSiteUrl();

        // The running version is 2.0.0 (see the User-Agent below): 1.9.0 is older, and 3.0.0 needs
        // minVersion 2.5, above 2.0.0, so 2.1.0 is the version the asserts expect to be offered.
        manifest = "{\"channels\":[{\"version\":\"1.9.0\",\"url\":\"mc-1.9.0.war\"},"
                + "{\"version\":\"2.1.0\",\"url\":\"mc-2.1.0.war\",\"hash\":\"00\"},"
                + "{\"version\":\"3.0.0\",\"minVersion\":\"2.5\",\"url\":\"mc-3.0.0.war\"}],"
                + "\"conditions\":{\"report\":{\"actions\":[0]}}}";
        admin.setUpdateSiteUrl(site);
        admin.checkForUpdates();
        assertTrue(userAgents.get(0), userAgents.get(0).startsWith("MC/2.0.0 ("));
        assertTrue(admin.isUpgradeAvailable());
        // The offered 2.1.0 has not been applied yet, so both flags hold.
        assertTrue(admin.isNonAppliedUpgradeAvailable());
        assertEquals("2.1.0", admin.getUpdateVersionInfo());

        // a rejected version is not offered again, a newer one is; the check after the one that finds no update
        // reports what the manifest asked for
        admin.rejectUpgrade();
        assertFalse(admin.isUpgradeAvailable());
        admin.checkForUpdates();
        // Same manifest as before, with 2.1.0 rejected, so this second request offers nothing.
        assertFalse(admin.isUpgradeAvailable());
        manifest = "{\"channels\":[{\"version\":\"2.2.0\",\"url\":\"mc-2.2.0.war\"}]}";
        admin.checkForUpdates();
        // The third request carries the report; the regex requires a 36-character string of hex
        // digits and dashes after check&0=.
        assertTrue(userAgents.get(2), userAgents.get(2).matches("MC/2\\.0\\.0 \\(.*\\) check&0=[-0-9a-f]{36}"));
        assertTrue(admin.isUpgradeAvailable());
        assertEquals("2.2.0", admin.getUpdateVersionInfo());

        // a broken manifest restores the product's update site
        manifest = "not json";
        admin.checkForUpdates();
        assertEquals(productSite, admin.getUpdateSiteUrl());
        // Four checks made exactly four requests, one each, with no retry after the broken reply.
        assertEquals(4, userAgents.size());

        // an offered version without a hash is not installed
        File war = File.createTempFile("mc-2.3.0", ".war");
        manifest = "{\"channels\":[{\"version\":\"2.3.0\",\"url\":\"" + war.toURI() + "\"}]}";
        // Points the action back at the test site, since the broken manifest replaced it with the
        // product's site.
        admin.setUpdateSiteUrl(site);
        admin.checkForUpdates();
        assertEquals("2.3.0", admin.getUpdateVersionInfo());
        admin.performUpgrade();
        // performUpgrade finishes in the background; this polls every 100 ms for up to 20 s until
        // no update is in progress.
        TestSupport.waitUntil("the upgrade did not end", 20000, 100, new Callable<Boolean>() {
            public Boolean call() {
                return !admin.isUpdateInProgress();
            }
        });
        // No copy of ROOT.war suffixed with the running version exists, so the deployed
        // application was left in place.
        assertFalse(new File(dataDir, "webapps/ROOT.war.2.0.0").exists());
    }

    @Test
    public void searchesSortsAndExportsTheSystemLog() throws Exception {
        // The device must exist before the events that refer to it are recorded.
        Device device = persistDevice();
        EventLogService events = ServiceLocator.getEventLogService();
        events.recordEvent(EventLog.EventType.DEVICE_DISCOVERED, "discovered ap-log", device);
        // Has no device, so it appears in the unfiltered grid but never under the MAC filter.
        events.recordEvent(EventLog.EventType.UNKNOWN, "no device here", null);
        Thread.sleep(20); // the newest event is the one with the latest time
        EventLog failure = events.recordEventWithException(EventLog.EventType.DEVICE_CONNECT_FAILURE,
                "Connect refused", new IOException("refused"), device);
        // Events are recorded before login so the first grid read already includes them.
        logInAsAdmin();

        SearchSystemLogBean log = (SearchSystemLogBean) Component.getInstance("searchsystemlog");
        // the recent entries: every event, also when sorted on a device column
        JSONObject all = new JSONObject(log.getGridData(0, 100));
        log.setGridSortOrderJson("{\"name\":\"device.hwaddr\",\"ascending\":true}");
        // The row count under a device-column sort must equal the unsorted total, so sorting on
        // device.hwaddr does not drop the event with no device.
        assertEquals(all.getInt("total"), new JSONObject(log.getGridData(0, 100)).getJSONArray("rows").length());

        log.setMacAddress(MAC);
        // The MAC filter leaves the device's two events: discovered and connect failure.
        log.search();
        // Ascending time puts the discovered event first and the later failure second.
        log.setGridSortOrderJson("{\"name\":\"createdTime\",\"ascending\":true}");
        JSONObject grid = new JSONObject(log.getGridData(0, 10));
        assertEquals(2, grid.getInt("total"));
        JSONArray rows = grid.getJSONArray("rows");
        assertEquals("DEVICE_DISCOVERED", rows.getJSONObject(0).getString("eventType"));
        assertEquals(MAC, rows.getJSONObject(1).getString("device.hwaddr"));
        assertEquals("ap-log", rows.getJSONObject(1).getString("device.hostname"));
        assertEquals(String.valueOf(failure.getId()), rows.getJSONObject(1).getString("id"));

        // The MAC filter is still set; the lower-case text still matches "Connect refused", which
        // leaves one row.
        log.setCriteriaValue("connect");
        log.search();
        assertEquals(1, new JSONObject(log.getGridData(0, 10)).getInt("total"));
        // Selects by the id as a string; the hidden detail holds the message and the exception's
        // text.
        log.setGridSelection(String.valueOf(failure.getId()));
        assertTrue(log.getSelectedLogEntryHidden().contains("Connect refused"));
        assertTrue(log.getSelectedLogEntryHidden().contains("java.io.IOException: refused"));

        log.setCriteriaValue(null);
        // The criteria text is cleared but the MAC filter stays, so exactly the failure matches.
        log.setEventType(EventLog.EventType.DEVICE_CONNECT_FAILURE);
        log.search();
        assertEquals(1, new JSONObject(log.getGridData(0, 10)).getInt("total"));
        log.setEventType(null);
        // One hour (3600000 ms) ahead, later than every recorded event, so nothing matches.
        log.setStartDate(new Date(System.currentTimeMillis() + 3600000L));
        log.search();
        assertEquals(0, new JSONObject(log.getGridData(0, 10)).getInt("total"));

        // With only the MAC filter left, the export holds the header plus the device's two events:
        // three lines.
        log.setStartDate(null);
        log.search();
        FacesUtils.StreamingOutputExt exporter = log.getExporter();
        assertEquals("systemlog.tsv", exporter.getFileName());
        assertEquals("text/tab-separated-values", exporter.getContentType());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.write(out);
        String[] lines = out.toString("UTF-8").split("\n");
        assertEquals(3, lines.length);
        assertEquals("Event Type\tTime\tMAC Address\tIP Address\tHostname\tMessage", lines[0]);
        // The test does not fix the order of the two data lines, so it takes whichever holds the
        // failure.
        String failureLine = lines[1].startsWith("DEVICE_CONNECT_FAILURE\t") ? lines[1] : lines[2];
        // The time is written as yyyy-MM-dd HH:mm:ss, and the line ends with the message, without
        // the exception text.
        assertTrue(failureLine, failureLine.matches("DEVICE_CONNECT_FAILURE\t\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\t"
                + MAC + "\t127\\.0\\.0\\.10\tap-log\tConnect refused"));

        SearchSystemAsync footer = (SearchSystemAsync) Component.getInstance("searchsystemlogasync");
        // The footer shows the newest entry, the failure: it starts with the device's IP and ends
        // with its message.
        assertTrue(footer.getRecentEntryFull(), footer.getRecentEntryFull().startsWith("127.0.0.10"));
        assertTrue(footer.getRecentEntryFull(), footer.getRecentEntryFull().endsWith("Connect refused"));
    }

    @Test
    public void keepsTheLogTableLayoutInTheUserPreferences() throws Exception {
        logInAsAdmin();
        SearchSystemLogBean log = (SearchSystemLogBean) Component.getInstance("searchsystemlog");
        // Keeps two columns, message first.
        log.saveSelection(new String[] { "message", "eventType" });
        log.setGridColumnsJson("[{\"id\":\"message\",\"width\":600},{\"id\":\"eventType\",\"width\":200}]");

        // the next session
        UiTestSupport.nextSession();
        // Logging in again loads the admin's stored layout into the new session's bean.
        logInAsAdmin();
        log = (SearchSystemLogBean) Component.getInstance("searchsystemlog");
        JSONArray columns = new JSONArray(log.getGridColumnsJson());
        assertEquals(2, columns.length());
        assertEquals("message", columns.getJSONObject(0).getString("id"));
        assertEquals(600, columns.getJSONObject(0).getInt("width"));
        assertEquals(200, columns.getJSONObject(1).getInt("width"));
        assertEquals(2, log.getSelectedAttributeNames().length);
    }

    @Test
    public void looksUpSpringBeansByName() {
        SpringBeanLookup lookup = (SpringBeanLookup) Component.getInstance("springBeanLookup");
        // The name eventService resolves to the same instance the service locator hands out.
        assertSame(ServiceLocator.getEventLogService(), lookup.getBean("eventService"));
    }
}
