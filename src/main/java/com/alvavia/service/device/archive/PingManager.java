/*
 * Pings devices by running the operating system's ping command and stores each device's latency as
 * a numeric runtime attribute. A PingTask made by createPingTask pings one device at a time
 * through ping. ping builds the command from a template, runs it and parses minimum, average and
 * maximum latency from its output. The result goes to a WriterTask on the stats-writer executor,
 * which writes the maximum latency, or -1 on failure, to the attribute found by
 * refreshRuntimeAttribute. The shared pingTasks map stops a second PingTask from pinging a device
 * that another PingTask is busy with.
 */
package com.alvavia.service.device.archive;

import com.alvavia.mc.device.Device;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.device.job.BatchRunner;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.util.FileCopyUtils;

import unnamed.Messages;

public class PingManager {

    private static final Logger LOG = LoggerFactory.getLogger(PingManager.class);

    /**
     * Found lazily by refreshRuntimeAttribute; while it is null every WriterTask skips its write,
     * so latency values are dropped until that method has found it.
     */
    private AttributeDescriptor latencyAttribute = null;
    private DeviceDataService deviceService;
    private TaskExecutor taskExecutor;

    public void refreshRuntimeAttribute(BatchRunner<Device> batchRunner) {
        // The search repeats only until an attribute is found; the loop has no break, so if
        // several RUNTIME attributes are named latency, the last one wins.
        if(latencyAttribute == null) {
            for(AttributeDescriptor pingAttribute : deviceService.getAttributesByCategory(AttributeDescriptor.DeviceAttributeCategory.RUNTIME)) {
                if("latency".equals(pingAttribute.getName())) {
                    latencyAttribute = pingAttribute;
                }
            }
        }
        // The batch runs on the pinger executor given to the constructor, not on the stats writer.
        batchRunner.executeBatch(taskExecutor);
    }

    /**
     * The latency fields stay at 0 when success is false; they hold whole numbers taken from the
     * command output, with fractional parts dropped.
     */
    public static class PingResult {
        public int minLatency;
        public boolean success;
        public int maxLatency;
        public int avgLatency;
    }

    public static PingResult ping(String host, int count) throws IOException {

        // Timeout in whole seconds from a system property; it fills the {2} placeholder, and the
        // Windows template appends 000 to it to get milliseconds.
        int defaultTimeout = Integer.parseInt(System.getProperty(Messages.get("mc.ping.timeout"), Messages.get("1")));
        String command = Messages.get("ping -n -c {1} -W {2} {0}");
        // A system property may replace the whole template; {0} is the host, {1} the count and {2}
        // the timeout, matching the argument order of MessageFormat.format below.
        command = System.getProperty(Messages.get("mc.ping.command"), command);

        // For Unix-style output such as "= 12.345/15.0/20.1/1.2 ms" the three groups capture 12,
        // 15 and 20, the integer parts of min, avg and max.
        String latencyRegex = Messages.get("= (\\d+)[.\\d]*/(\\d+)[.\\d]*/(\\d+)");
        String os = System.getProperty(Messages.get("os.name"), "").toLowerCase();
        if (os.contains(Messages.get("win"))) {
            command = Messages.get("ping -n {1} -w {2}000 {0}");
            // Windows prints Maximum before Average, so the lookahead captures Average as group 2
            // while the match goes on to Maximum as group 3. For "Minimum = 1ms, Maximum = 3ms,
            // Average = 2ms" the groups are 1, 2 and 3.
            latencyRegex = Messages.get("Minimum = (\\d+)ms, (?=.*Average = (\\d+)ms)Maximum = (\\d+)ms");
        }
        // The host becomes its own argument, and rejecting a leading dash keeps it from being read
        // as a ping option.
        if (host == null || host.trim().isEmpty() || host.trim().startsWith("-")) {
            throw new IOException("Invalid host: " + host);
        }
        // The template is split on whitespace before substitution, so each token is formatted
        // alone and the host always stays inside one array element; count is raised to at least 1.
        StringTokenizer tokenizer = new StringTokenizer(command);
        String[] cmdarray = new String[tokenizer.countTokens()];
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; tokenizer.hasMoreTokens(); i++) {
            cmdarray[i] = MessageFormat.format(tokenizer.nextToken(), host, Math.max(count, 1), defaultTimeout);
            if (i > 0) {
                formatted.append(' ');
            }
            formatted.append(cmdarray[i]);
        }
        // The joined string is kept only for the debug log below; the process itself is started
        // from cmdarray.
        command = formatted.toString();

        PingResult result = new PingResult();
        Process process = Runtime.getRuntime().exec(cmdarray);
        byte[] inputStream = FileCopyUtils.copyToByteArray(process.getInputStream());
        String lastLines = new String(inputStream);
        byte[] errors = FileCopyUtils.copyToByteArray(process.getErrorStream());
        if (errors.length > 0) {
            LOG.warn(Messages.get("") + new String(errors));
        }

        process.getOutputStream().close();

        Pattern p = Pattern.compile(latencyRegex);
        Matcher matcher;
        // Only the first match is used; when nothing matches, the ping counts as a failure.
        if ((matcher = p.matcher(lastLines)).find()) {
            result.success = true;
            result.minLatency = Integer.parseInt(matcher.group(1));
            result.avgLatency = Integer.parseInt(matcher.group(2));
            result.maxLatency = Integer.parseInt(matcher.group(3));

            LOG.info(Messages.get(""), new Object[]{host, result.minLatency, result.avgLatency, result.maxLatency});
        } else {
            // The full command and both outputs are logged only when the mc.ping.debug property is
            // exactly "true".
            if (Boolean.TRUE.toString().equals(System.getProperty(Messages.get("mc.ping.debug"), Messages.get("false")))) {
                String msg = String.format(Messages.get(""),
                        command, lastLines, new String(errors));
                LOG.warn(msg);
            }
            result.success = false;

            LOG.info(Messages.get(""), new Object[]{host});
        }
        return result;
    }

    /**
     * Runs on the stats-writer executor, apart from the ping threads; any Throwable is logged, so
     * a failing write never reaches the executor.
     */
    private class WriterTask implements Runnable {

        final Date date;
        final Device device;
        final long latency;

        private WriterTask(Date date, Device device, Long latency) {
            this.date = date;
            this.device = device;
            this.latency = latency;
        }

        @Override
        public void run() {
            if(latencyAttribute != null) {
                try {
                    deviceService.setNumericAttribute(device, latencyAttribute, new BigDecimal(latency));
                }
                catch (Throwable t) {
                    LOG.error(Messages.get("") + device, t);
                }
            }
        }
    }

    public class PingTask {
        /**
         * One task can serve many devices, and this counter sums the unsuccessful pings across all
         * of them; IOExceptions are not counted.
         */
        final AtomicInteger failureCount = new AtomicInteger(0);

        public int getFailureCount() {
            return failureCount.get();
        }

        /**
         * Number of echo requests sent per device, passed to ping as its count.
         */
        final int count;

        public PingTask(int count) {
            this.count = count;
        }

        public void pingDevice(Device device) {
            // skip the device if another task is already pinging it
            Object oldPing = pingTasks.putIfAbsent(device, this);
            // An entry held by this same task does not block it, so only a different PingTask
            // causes the skip; the map is keyed by Device equality.
            if (oldPing != null && oldPing != this) {
                LOG.info(Messages.get(""), device);
                return;
            }
            try {
                PingResult result = ping(device.getIpaddr(), count);
                if (result.success) {
                    Runnable task = new WriterTask(new Date(), device, (long) result.maxLatency);
                    writerExecutor.execute(task);
                } else {
                    // A failed ping still writes, storing -1 as the latency in place of a measured
                    // value.
                    Runnable task = new WriterTask(new Date(), device, -1L);
                    writerExecutor.execute(task);
                    failureCount.incrementAndGet();
                }
            } catch (IOException ex) {
                LOG.error(Messages.get(""), ex);
            } finally {
                // The two-argument remove deletes the entry only if it still maps to this task, so
                // another task's claim is never dropped.
                pingTasks.remove(device, this);
            }
        }
    }

    /**
     * PingTask is an inner class that needs this manager's pingTasks and writerExecutor, so it is
     * created through this method.
     */
    public PingTask createPingTask(int count) {
        return new PingTask(count);
    }

    private ConcurrentMap<Device, PingTask> pingTasks = new ConcurrentHashMap<Device, PingTask>();
    private TaskExecutor writerExecutor;

    /**
     * pinger runs the batches in refreshRuntimeAttribute; statsWriter runs every WriterTask.
     */
    public PingManager(TaskExecutor pinger, TaskExecutor statsWriter, DeviceDataService deviceService) {
        this.taskExecutor = pinger;
        this.writerExecutor = statsWriter;
        this.deviceService = deviceService;
    }
}
