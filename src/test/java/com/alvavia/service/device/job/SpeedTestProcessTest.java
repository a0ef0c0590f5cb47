/*
 * Runs a two-line shell script through SpeedTestProcess on its own thread and collects the lines
 * passed to logMessage. The script writes 200000 bytes to standard error before printing done on
 * standard output. The test waits up to 20 seconds, then expects the thread to have ended and done
 * to have arrived.
 */
package com.alvavia.service.device.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.springframework.util.FileCopyUtils;

/**
 * The speed test run as a local command: its output lines go to the consumer.
 */
public class SpeedTestProcessTest {

    @Test
    public void endsWhenTheCommandFillsItsErrorStreamBeforeItsOutput() throws Exception {
        File script = File.createTempFile("speedtest", ".sh");
        script.deleteOnExit();
        FileCopyUtils.copy("head -c 200000 /dev/zero | tr '\\0' x >&2\necho done\n".getBytes("UTF-8"), script);
        // Copy-on-write because the process thread adds lines while the test thread reads them.
        final List<String> lines = new CopyOnWriteArrayList<String>();
        SpeedTestProcess test = new SpeedTestProcess("sh " + script.getAbsolutePath(), new SpeedTestProcess.TestConsumer() {
            public void logMessage(String outLine) {
                lines.add(outLine);
            }

            public void onStop() {
            }

            public void addBandwidthAndJitterMeasurement(int streamId, SpeedTestProcess.Measurement bandwidthData,
                    SpeedTestProcess.Measurement jitterData) {
            }

            public void addBandwidthMeasurement(int streamId, SpeedTestProcess.Measurement bandwidthData) {
            }

            public void onStart() {
            }
        });
        // Daemon, so a thread that never ends cannot keep the JVM alive.
        test.setDaemon(true);
        test.start();
        test.join(20000);
        boolean hung = test.isAlive();
        // Shut down before asserting, so the process stops even when an assertion fails.
        test.shutdown();
        assertFalse("the speed test hangs", hung);
        assertTrue("no output line", lines.contains("done"));
    }
}
