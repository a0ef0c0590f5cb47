/*
 * Reads the device configuration over the open SSH connection, drops its management lines and,
 * unless the mode is REMOVE, appends fresh ones, then uploads the result, runs the save and apply
 * commands and publishes the device changes. The operation mode, set before the job runs, selects
 * every branch: CONNECT also counts a connection attempt in onBeforeRun, SETUP marks the device
 * MANAGED, REMOVE writes no management lines and reports no success event. A positive exit code
 * from any remote command fails the job.
 */
package com.alvavia.service.device.job;

import com.app.util.NetworkUtils;
import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceChangeSet;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Date;

/**
 * SSH provisioning job of a device (the prototype bean {@code deviceProvisioningJob}). On the open SSH connection it
 * rewrites the management settings of the device configuration {@link #CONFIG_FILE}: SETUP adopts the device (the
 * controller's heartbeat URL, heartbeat key and SSH public key; the device becomes managed), CONNECT pushes the same
 * settings again to a managed device, REMOVE takes them out.
 */
public class DeviceContext extends SshDeviceConnector {

    public enum OperationMode {
        CONNECT, SETUP, REMOVE
    }

    /**
     * Runs the operation only if the device has not sent statistics since the trigger was created.
     */
    public static class LastContactBeforeFireTrigger implements AbstractDeviceOperation.Trigger {
        /**
         * Compared with the device's last statistics time; set once and never changed.
         */
        private final Date fireTime;

        public LastContactBeforeFireTrigger(Date fireTime) {
            this.fireTime = fireTime;
        }

        @Override
        public <E extends AbstractDeviceOperation> boolean shouldRun(E operation) {
            // Example: fire time 10:00, last statistics at 09:55 gives true; at 10:05 gives false;
            // no statistics yet also gives true.
            Date lastContact = operation.deviceService.getLastStatsTime(operation.getDevice());
            return lastContact == null || lastContact.before(fireTime);
        }
    }

    static final String CONFIG_FILE = "/tmp/system.cfg";
    static final String READ_CONFIG_COMMAND = "cat " + CONFIG_FILE;
    static final String SAVE_CONFIG_COMMAND = "cfgmtd -w -p /etc/";
    static final String APPLY_CONFIG_COMMAND = "/usr/etc/rc.d/rc.softrestart save";
    static final String MGMT_PREFIX = "mgmt.";

    private OperationMode operationMode;

    public DeviceContext(SshConnectionFactory sshConnectionFactory) {
        this.sshConnectionFactory = sshConnectionFactory;
    }

    /**
     * A job with the connection settings and services of the given (Spring made) job, for the given device.
     */
    public DeviceContext(DeviceContext template, Device device) {
        this.sshConnectionFactory = template.sshConnectionFactory;
        this.identitySource = template.identitySource;
        this.deviceService = template.deviceService;
        this.systemSettings = template.systemSettings;
        setDevice(device);
    }

    public void setOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public void setIdentitySource(IdentitySource identitySource) {
        this.identitySource = identitySource;
    }

    @Override
    protected void onBeforeRun() {
        // Only CONNECT records the attempt time and raises the attempt count, before the
        // connection work runs.
        if (operationMode == OperationMode.CONNECT) {
            getDevice().setLastConnectTime(new Date());
            getDevice().setConnectAttemptCount(getDevice().getConnectAttemptCount() + 1);
        }
    }

    @Override
    protected void doWork(SshConnectionFactory.SshConnection connection) throws Exception {
        runWithConnection(connection);
    }

    protected void runWithConnection(SshConnectionFactory.SshConnection connection) throws Exception {
        Device device = getDevice();
        // Collects the key and status changes; it is published only after the save command has
        // succeeded.
        DeviceChangeSet changes = new DeviceChangeSet(device);

        ByteArrayOutputStream current = new ByteArrayOutputStream();
        exec(connection, READ_CONFIG_COMMAND, current);

        StringBuilder config = new StringBuilder();
        // Blank lines and lines starting with "mgmt." are dropped, so the management block is
        // rebuilt from scratch each run and never duplicated. Example:
        // "mgmt.status=enabled\nradio.1.mode=ap\n\n" keeps only "radio.1.mode=ap\n". A line with a
        // leading space before "mgmt." is kept, since the prefix check does not trim.
        for (String line : current.toString("UTF-8").split("\n")) {
            if (line.trim().length() > 0 && !line.startsWith(MGMT_PREFIX)) {
                config.append(line).append('\n');
            }
        }
        if (operationMode != OperationMode.REMOVE) {
            String authKey = device.getAuthKey();
            // A key is generated only when the device has none: 16 random bytes, recorded in the
            // change set as 32 hex digits.
            if (authKey == null || authKey.length() == 0) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                changes.setAuthKey(NetworkUtils.toHexString(key));
            }
            InetSocketAddress controller = sshConnectionFactory.resolveAddress(connection, device);
            config.append(MGMT_PREFIX).append("status=enabled\n");
            config.append(MGMT_PREFIX).append("url=http://").append(controller.getHostString()).append(':')
                    .append(controller.getPort()).append("/heartbeat\n");
            config.append(MGMT_PREFIX).append("interval=").append(systemSettings.getDeviceHeartbeatIntervalSeconds())
                    .append('\n');
            config.append(MGMT_PREFIX).append("authkey=").append(device.getAuthKey()).append('\n');
            IdentitySource controllerIdentity = sshConnectionFactory.getIdentity();
            // The SSH key line is written only when the controller identity has a public key.
            if (controllerIdentity != null && controllerIdentity.publicKey != null) {
                // the controller's public key, as an authorized_keys line
                config.append(MGMT_PREFIX).append("sshkey=").append(new String(controllerIdentity.publicKey, "UTF-8").trim())
                        .append('\n');
            }
        }

        updateProgress(50, CONFIG_FILE);
        scpUploadBytes(connection.getSession(), config.toString().getBytes("UTF-8"), CONFIG_FILE, null);
        // Runs after the upload, so the rewritten file is what gets saved; the output is discarded
        // unless the command fails.
        exec(connection, SAVE_CONFIG_COMMAND, new ByteArrayOutputStream());

        if (operationMode == OperationMode.SETUP) {
            changes.setMcStatus(Device.MCStatus.MANAGED);
        }
        // Publishing here, before the apply command, means the change set is recorded even if the
        // apply command then fails.
        ServiceLocator.getEventLogService().notifyDeviceUpdate(changes);

        exec(connection, APPLY_CONFIG_COMMAND, new ByteArrayOutputStream());
        if (operationMode != OperationMode.REMOVE) {
            reportEvent(EventType.DEVICE_PROVISIONING_SUCCESS, String.valueOf(device));
        }
    }

    private void exec(SshConnectionFactory.SshConnection connection, String command, ByteArrayOutputStream out)
            throws Exception {
        // A positive exit code throws with the command, the code and everything it printed; zero
        // or a negative code passes.
        int exitCode = execOnConnection(connection, command, out, out, 60000);
        if (exitCode > 0) {
            throw new Exception(String.format("%s: exit code %d: %s", command, exitCode, out.toString()));
        }
    }

    @Override
    public String getDisplayName() {
        // Shows the mode name, or "null" while no mode is set.
        return String.valueOf(operationMode);
    }

    @Override
    public int getCompletedSteps() {
        // The job counts as one step, done only once its status is COMPLETED.
        return getStatus() == TaskStatus.COMPLETED ? 1 : 0;
    }

    @Override
    public int getTotalSteps() {
        return 1;
    }

}
