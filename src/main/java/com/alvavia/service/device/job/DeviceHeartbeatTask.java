/*
 * Keeps a live SSH heartbeat for one managed device for as long as someone keeps marking it
 * active. run() polls every pollInterval and, while the device is managed and no device operation
 * is queued for it, runs a DeviceContext whose connection is handed to runHeartbeatLoop. That loop
 * sends a status command over the same connection, parses the reply into a DeviceChangeSet and
 * publishes it through the event log service. While the loop runs, the connection is kept in a
 * field so buildAccessUrl can write a one-time login token to the device.
 */
package com.alvavia.service.device.job;

import com.app.util.NetworkUtils;
import com.alvavia.mc.User;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceChangeSet;
import com.alvavia.service.device.FirmwareVersion;
import com.alvavia.service.device.heartbeat.HeartbeatMessageParser;
import com.alvavia.service.device.job.SshDeviceConnector.SshConnectionFactory.SshConnection;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.HashSet;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

import unnamed.Messages;

/**
 * Task to acquire a continuous heartbeat for a single device. Exit when the heartbeat request is stale.
 */
public class DeviceHeartbeatTask implements DeviceTask {
    private static LogProvider log = Logging.getLogProvider(DeviceHeartbeatTask.class);

    private Device device;
    /**
     * Milliseconds without a markActive call before the task stops.
     */
    private long idleTimeout = 10000;
    private long pollInterval = 5000;
    private SshConnection connection;
    /**
     * Starts at construction, so the task ends about ten seconds later unless markActive is
     * called.
     */
    private long lastActivity = System.currentTimeMillis();

    public DeviceHeartbeatTask(Device device) {
        super();
        this.device = device;
    }

    @Override
    public void run() {

        DeviceContext context = ServiceLocator.getContext().getBean(DeviceContext.class);

        // Anonymous subclass that routes the connection DeviceContext provides into the heartbeat
        // loop.
        DeviceContext c = new DeviceContext(context, device) {
            @Override
            protected void runWithConnection(SshConnection sc) throws Exception {
                runHeartbeatLoop(sc);
            }
        };

        while (!isIdle()) {
            // Heartbeats are skipped while any listed operation targets this device, and are
            // retried on the next poll.
            if (device.getMcStatus() == Device.MCStatus.MANAGED && !hasActiveOperation()) {
                c.run();
            }
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
            }
        }
    }

    private boolean hasActiveOperation() {
        // Matches by Device.equals, so an operation on an equal device instance also counts.
        for (DeviceOperation operation : ServiceLocator.getDeviceManager().getOperations()) {
            if (operation.getDevice().equals(this.device)) {
                return true;
            }
        }

        return false;
    }

    private void runHeartbeatLoop(SshConnection sc) {

        // Publishes the connection for buildAccessUrl; it is cleared in the finally block below.
        connection = sc;

        try {
            // Ends when the task goes idle, when the device leaves MANAGED, or when any exception
            // is thrown; every exception is only logged at debug level.
            while (!isIdle()) {
                Thread.sleep(pollInterval);

                if (device.getMcStatus() != Device.MCStatus.MANAGED) {
                    break;
                }

                DeviceChangeSet changeSet = new DeviceChangeSet(device);

                String command = Messages.get("mca-status");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int rc = SshDeviceConnector.execCommand(sc.getSession(), command, output, output, 0);
                // A positive exit code aborts the loop, with the command's combined stdout and
                // stderr in the exception message.
                if (rc > 0) {
                    throw new Exception(String.format(Messages.get(""), command, rc,
                            new String(output.toByteArray())));
                }
                new HeartbeatMessageParser().process(changeSet, output.toByteArray(), new HashSet<String>());

                ServiceLocator.getEventLogService().notifyDeviceUpdate(changeSet);
            }
        } catch (Exception e) {
            log.debug(Messages.get(""), e);
        } finally {
            log.info(Messages.get("") + device);
            // Uses the same monitor as the synchronized buildAccessUrl, so the connection is not
            // cleared while a token is being written.
            synchronized (this) {
                connection = null;
            }
        }
    }

    /**
     * Exit condition for the heartbeat task: true once the idle timeout has passed since the last activity.
     */
    private boolean isIdle() {
        long idleEndTime = lastActivity + idleTimeout;
        log.info(Messages.get("") + new Timestamp(idleEndTime) + Messages.get("")
                + new Timestamp(System.currentTimeMillis()));
        // Example: lastActivity 1000 and idleTimeout 10000 make the task idle once the clock
        // passes 11000.
        return lastActivity + idleTimeout < System.currentTimeMillis();
    }

    public void markActive() {
        lastActivity = System.currentTimeMillis();
    }

    /** Generates an access token to a device for the user login. */
    public synchronized String buildAccessUrl(User user) throws Exception {

        // The plain web UI address is always returned; a token is appended only when every check
        // below passes.
        StringBuilder nonceAddress = new StringBuilder(buildUrl(device).toExternalForm());

        // No token for a missing or read-only user, an unmanaged device, an unknown firmware
        // version, firmware below 5.1, or when no heartbeat connection is open.
        if (user == null || user.getUserGroup() == User.UserGroup.READONLY) {
            // nothing
        } else if (device.getMcStatus() != Device.MCStatus.MANAGED) {
            // nothing
        } else if (device.getVersion() == null) {
            // nothing
        } else if (!FirmwareVersion.parse(device.getVersion()).isAtLeast5_1()) {
            // nothing
        } else if (connection != null) {
            // Sixteen bytes from SecureRandom, hex-encoded, are written to the device and appended
            // to the URL as the token.
            final byte[] entropy = new byte[16];
            new SecureRandom().nextBytes(entropy);
            final String entropyHex = NetworkUtils.toHexString(entropy);
            final String command = String.format(Messages.get("echo %s > /tmp/mc-login.token"), entropyHex);
            int rc = SshDeviceConnector.execCommand(connection.getSession(), command, System.out, System.err, 0);

            // The token is appended only when the device command exits with 0; otherwise the plain
            // address is returned.
            if (rc == 0) {
                nonceAddress.append(Messages.get("/login.cgi?token=") + entropyHex);
                log.info(Messages.get(""));
            } else {
                log.warn(Messages.get(""));
            }
        }

        return nonceAddress.toString();

    }

    @Override
    public TaskStatus getStatus() {
        // Reports IN_PROGRESS however far the task has run.
        return TaskStatus.IN_PROGRESS;
    }

    @Override
    public ConcurrencyMode getConcurrencyMode() {
        return ConcurrencyMode.UNBOUNDED;
    }

    /**
     * Per-device port and HTTPS flag win; each falls back to its system setting when the device
     * value is null.
     */
    public static URL buildUrl(Device device) throws Exception {
        int port;
        if (device.getWebUiPort() != null) {
            port = device.getWebUiPort();
        } else {
            port = ServiceLocator.getSystemSettings().getDefaultDeviceHttpPort();
        }

        boolean useSsl;
        if (device.getWebUiUsesHttps() != null) {
            useSsl = device.getWebUiUsesHttps();
        } else {
            useSsl = ServiceLocator.getSystemSettings().isDeviceWebUiUsesHttps();
        }
        String protocol = useSsl ? Messages.get("https") : Messages.get("http");
        return new URL(protocol, device.getIpaddr(), port, "");
    }
}
