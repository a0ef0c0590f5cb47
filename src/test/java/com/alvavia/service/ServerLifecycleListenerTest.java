package com.alvavia.service;

import static org.junit.Assert.assertFalse;

import com.alvavia.TestSupport;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

/** The stop of a service context whose HSQL network server ran a CHECKPOINT (as FirmwareImporter ends with). */
public class ServerLifecycleListenerTest {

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
