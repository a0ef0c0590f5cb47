package com.alvavia;

import static org.junit.Assert.fail;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.device.job.SshDeviceConnector;
import com.jcraft.jsch.Session;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.contexts.Lifecycle;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/** The setup the tests share: the booted service context, ports, waiting, devices, requests and firmware images. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A fresh temporary data directory (catalina.base) with its conf/ and temp/ directories. */
    public static File dataDirectory() throws IOException {
        // createTempFile reserves a unique name; the file is deleted so mkdirs can create a
        // directory of that name together with conf/ and temp/.
        File dataDir = File.createTempFile("mc-data", "");
        dataDir.delete();
        new File(dataDir, "conf").mkdirs();
        new File(dataDir, "temp").mkdirs();
        return dataDir;
    }

    /**
     * Boots the service context the way the web application does (ServiceLocator → AppContext) on a temporary data
     * directory and the in-memory database, without the HSQL network server.
     */
    public static void boot(String database) throws Exception {
        // Each distinct name gives a separate in-memory database.
        boot(dataDirectory(), "jdbc:hsqldb:mem:" + database, 0, 8080, "127.0.0.1");
    }

    /** Boots the service context on {@code dataDir} and the database {@code url} with these ports and addresses. */
    public static void boot(File dataDir, String url, int hsqlPort, int httpPort, String discoveryAddress) {
        // Set before the context is asked for, so it starts with these values.
        System.setProperty("catalina.base", dataDir.getAbsolutePath());
        System.setProperty("hibernate.connection.url", url);
        System.setProperty("ubnt.hsql.port", String.valueOf(hsqlPort));
        System.setProperty("ubnt.http.port", String.valueOf(httpPort));
        System.setProperty("ubnt.discovery.address", discoveryAddress);
        ServiceLocator.getContext();
    }

    /** A rule running each test inside a Seam call: Lifecycle.beginCall before it, Lifecycle.endCall after it. */
    public static TestRule seamCall() {
        return new ExternalResource() {
            @Override
            protected void before() {
                // Each test runs in a fresh Seam call; after runs even when the test fails.
                Lifecycle.beginCall();
            }

            @Override
            protected void after() {
                Lifecycle.endCall();
            }
        };
    }

    /** The persistence unit "mc" alone on the database {@code url}. */
    public static EntityManagerFactory persistenceUnit(String url) {
        // the start sets the database URL as a system property; Hibernate reads it when its
        // Environment class loads, so the same value is also passed in case that happened earlier
        System.setProperty("hibernate.connection.url", url);
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("hibernate.connection.url", url);
        // These properties take precedence over those of the unit "mc".
        return Persistence.createEntityManagerFactory("mc", properties);
    }

    /** A new entity manager of the booted service context. */
    public static EntityManager entityManager() {
        // A new entity manager per call; the caller must close it.
        return ServiceLocator.getContext().getBean(EntityManagerFactory.class).createEntityManager();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before returning, so the
        // port is only known to be free at that moment.
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    public static int freePort(String ip) throws IOException {
        // The same, bound to the given local address with a backlog of 1.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(ip));
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** A started JDK HTTP server on 127.0.0.1 (any free port) serving {@code path} with {@code handler}. */
    public static HttpServer httpServer(String path, HttpHandler handler) throws IOException {
        // Port 0 picks any free port; backlog 0 leaves the queue size to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /** Polls the condition every {@code pollMillis} until it holds; fails with {@code message} after the time. */
    public static void waitUntil(String message, long millis, long pollMillis, Callable<Boolean> condition)
            throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so it gets at least one try even with
        // millis 0; the wait can overrun by one poll plus one check.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail(message);
            }
            Thread.sleep(pollMillis);
        }
    }

    /** The 50 most recent events, each on a line of its own, for failure messages. */
    public static String recentEvents() {
        StringBuilder events = new StringBuilder();
        for (EventLog e : ServiceLocator.getEventLogService().findRecentEvents(50)) {
            events.append('\n').append(e.getEventType()).append(' ').append(e.getMessage());
        }
        return events.toString();
    }

    /** How many of the 500 most recent events are of the type and about the device of that MAC. */
    public static int eventCount(EventLog.EventType type, String mac) {
        int n = 0;
        for (EventLog e : ServiceLocator.getEventLogService().findRecentEvents(500)) {
            // Events without a device are skipped; the MAC compare is case-sensitive.
            if (e.getEventType() == type && e.getDevice() != null && mac.equals(e.getDevice().getHwaddr())) {
                n++;
            }
        }
        return n;
    }

    public static Device device(String mac) {
        return ServiceLocator.getContext().getBean(DeviceService.class).getDeviceByHwaddr(mac);
    }

    /** Saves the device row through the device service and returns the stored one. */
    public static Device saveDevice(Device device) {
        DeviceService devices = ServiceLocator.getContext().getBean(DeviceService.class);
        devices.saveDevice(device);
        // Read back by MAC, so the caller gets the stored row, not the argument.
        return devices.getDeviceByHwaddr(device.getHwaddr());
    }

    /** What the command prints on the device, run over SSH with the device login. */
    public static String sshCommand(String ip, int sshPort, String command) throws Exception {
        Session session = SshDeviceConnector.openSession(ip, sshPort,
                new SshDeviceConnector.IdentitySource("ubnt", "ubnt"));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // 10000 ms is a ten second limit; stdout and stderr share one buffer. The session is
            // disconnected even if the command throws.
            SshDeviceConnector.execCommand(session, command, out, out, 10000);
            return out.toString("UTF-8");
        } finally {
            session.disconnect();
        }
    }

    /** The first line of mca-status on the device: hostname|MAC|firmware version|product|... */
    public static String deviceStatus(Device device) throws Exception {
        // Only the first line is returned; callers split its fields at '|'.
        return sshCommand(device.getIpaddr(), device.getSshPort(), "mca-status").split("\n")[0];
    }

    /** A servlet request from {@code remoteAddr} with the query parameters name, value, name, value, ... */
    public static HttpServletRequest servletRequest(final String remoteAddr, final String... params) {
        return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only getRemoteAddr and getParameter answer; every other method returns
                        // null, so one with a primitive return type would fail on unboxing.
                        if (method.getName().equals("getRemoteAddr")) {
                            return remoteAddr;
                        }
                        if (method.getName().equals("getParameter")) {
                            // params alternate name, value; the first pair with a matching name
                            // wins, an unmatched name gives null.
                            for (int i = 0; i < params.length; i += 2) {
                                if (params[i].equals(args[0])) {
                                    return params[i + 1];
                                }
                            }
                        }
                        return null;
                    }
                });
    }

    /** The REST resource as Jersey hands it the servlet request (its field "request"). */
    public static <T> T resource(T resource, HttpServletRequest request) throws Exception {
        Class<?> c = resource.getClass();
        // Walks up the class chain, so an inherited request field is found; none at all throws
        // IllegalStateException.
        while (c != Object.class) {
            try {
                Field field = c.getDeclaredField("request");
                // The field may be private, so access checks are turned off.
                field.setAccessible(true);
                field.set(resource, request);
                return resource;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new IllegalStateException();
    }

    /**
     * A firmware image as FirmwareImage reads it: the header ("UBNT"), the version at offset 4, then from offset 268
     * one "PART" partition (16 byte name, 12 byte date, base, exec, entry, checksum, size, uncompressed size; the
     * data) and the image end (8 bytes) followed by the "END." tag.
     */
    public static byte[] firmwareImage(String header, String version, String date, int uncompressedSize) {
        byte[] data = new byte[64];
        // 268 header bytes + 4 for "PART" + 52 (16 name, 12 date, six 4-byte ints) + 64 data + 12
        // (8 end bytes, "END.") = 400 bytes.
        ByteBuffer b = ByteBuffer.allocate(268 + 4 + 52 + data.length + 12);
        // header and version together must stay within the first 268 bytes; the rest of that area
        // stays zero.
        b.put(header.getBytes());
        b.put(version.getBytes());
        b.position(268);
        b.put("PART".getBytes());
        // "kernel" plus ten NUL bytes fills the 16-byte name.
        b.put("kernel\0\0\0\0\0\0\0\0\0\0".getBytes());
        // With its NUL, date must be 11 characters to fill the 12-byte field; any other length
        // shifts everything after it.
        b.put((date + "\0").getBytes());
        // ByteBuffer writes big endian; the checksum is 0.
        b.putInt(0x80002000).putInt(0x80002000).putInt(0x80002000).putInt(0);
        // The size matches the 64 data bytes written; the uncompressed size is the caller's.
        b.putInt(data.length).putInt(uncompressedSize);
        b.put(data);
        b.putInt(0).putInt(0);
        b.put("END.".getBytes());
        return b.array();
    }
}
