/*
 * Covers two start and stop paths of the service. The first hands a ServerLifecycleListener a
 * proxy DeviceManager that counts scheduleTrigger calls. It then replays the bean's init hook and
 * two context refreshes and expects discovery to be scheduled once. The second boots a file
 * database served over HSQL, runs a CHECKPOINT through the network port, then closes the service
 * context on a separate thread so that a hang shows up as a failed assertion rather than a stuck
 * test run.
 */
package com.alvavia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alvavia.TestSupport;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.system.SystemSettings;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The start's device discovery, and the stop of a service context whose HSQL network server ran a CHECKPOINT (as
 * FirmwareImporter ends with).
 */
public class ServerLifecycleListenerTest {

    @Test
    public void discoversDevicesOnceAtTheStart() throws Exception {
        final AtomicInteger scans = new AtomicInteger();
        DeviceManager scanner = (DeviceManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DeviceManager.class }, new InvocationHandler() {
                    // Every call on the proxy returns null; only scheduleTrigger is counted.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("scheduleTrigger")) {
                            scans.incrementAndGet();
                        }
                        return null;
                    }
                });
        ServerLifecycleListener listener = new ServerLifecycleListener(scanner);
        // Gives the listener a settings object to read, built with a null argument.
        listener.systemSettings = new SystemSettings(null);
        // the bean's initialization, then the refresh of its own context and of the web context below it
        listener.scheduleDeviceDiscovery();
        listener.onApplicationEvent(new ContextRefreshedEvent(new StaticApplicationContext()));
        listener.onApplicationEvent(new ContextRefreshedEvent(new StaticApplicationContext()));
        // Leaves time for any scheduling done on another thread before the count is read.
        Thread.sleep(1000);
        // Three start signals, one scan: the listener must ignore the repeated refreshes.
        assertEquals(1, scans.get());
    }

    @Test
    public void stopsAfterACheckpointThroughTheHsqlServer() throws Exception {
        // the controller's file database, served by the HSQL server
        File dataDir = TestSupport.dataDirectory();
        int hsqlPort = TestSupport.freePort();
        TestSupport.boot(dataDir, "jdbc:hsqldb:file:" + dataDir + "/db/mc;shutdown=true", hsqlPort, 8080, "127.0.0.1");
        Class.forName("org.hsqldb.jdbcDriver");
        Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + hsqlPort + "/mc0", "sa", "");
        c.createStatement().execute("CHECKPOINT");
        c.close();

        // Closing runs on its own thread so join can give up after 30 s.
        Thread stop = new Thread() {
            public void run() {
                ServiceLocator.getContext().close();
            }
        };
        stop.start();
        stop.join(30000);
        assertFalse("the service context did not stop within 30 s", stop.isAlive());
    }
}
