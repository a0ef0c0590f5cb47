/*
 * Defines the JSON model for per-device-group policies and the actions those policies trigger,
 * read and written with the twolattes marshaller. A policy belongs to a device group and carries
 * either connection settings or a list of status triggers, and each trigger holds one polymorphic
 * TriggerAction picked by its "actionType" discriminator. The unmarshal method rewrites array
 * entries that carry a flat address field into connection-settings policies before the normal
 * unmarshalling runs. Firmware, connect, email and fetch-client-list actions call services
 * directly. DeviceProxyAction subclasses instead wrap each device in a scheduled work item and run
 * the items through a BatchRunner, on either a sync or an async executor, and a parallel batch
 * shares one BatchSynchronization.
 */
package com.alvavia.mc.device;

import com.twolattes.json.Entity;
import com.twolattes.json.Json;
import com.twolattes.json.Marshaller;
import com.twolattes.json.TwoLattes;
import com.twolattes.json.Value;
import com.alvavia.util.LogAppenders;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.api.TaskResource;
import com.alvavia.service.task.EntityService;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.job.BatchRunner;
import com.alvavia.service.device.job.DeviceTask;
import com.alvavia.service.device.job.SshDeviceConnector;
import com.alvavia.service.device.job.FirmwareChannel;
import com.alvavia.service.device.DeviceConfigurationFileManager;
import com.alvavia.service.device.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.mail.MailSender;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

import unnamed.Messages;

@Entity(inline = true)
public class DeviceGroupPoliciesJson {

    /**
     * Starts as the immutable Collections.emptyList(), so adding to the returned list of such an
     * instance throws UnsupportedOperationException.
     */
    @Value(name = "policies", optional = true)

    private List<DeviceGroupPolicyJson> policyList = Collections.emptyList();

    /**
     * Returns the field itself rather than a copy, so changes a caller makes to the list also
     * change this object.
     */
    public List<DeviceGroupPolicyJson> getPolicies() {
        return policyList;
    }

    public static DeviceGroupPolicyJson clone(DeviceGroupPolicyJson def) {
        Marshaller<DeviceGroupPolicyJson> marshaller = TwoLattes.createMarshaller(DeviceGroupPolicyJson.class);
        return marshaller.unmarshall(marshaller.marshall(def));
    }

    /**
     * Private, so instances come only from the marshaller, as in unmarshal below.
     */
    private DeviceGroupPoliciesJson() {
    }

    /**
     * Expects a JSON array of policy objects and returns the parsed list; malformed JSON or a
     * top-level value that is not an array throws.
     */
    public static List<DeviceGroupPolicyJson> unmarshal(String json) throws Exception {
        // Entries with a flat tunnel address are converted into connection settings policies
        JSONArray policies = new JSONArray(json);
        // An index loop is used because matching entries are replaced in place with put(n, ...).
        for (int n = 0; n < policies.length(); n++) {
            JSONObject policy = policies.getJSONObject(n);
            // Only entries that have the address key, looked up through Messages, are converted;
            // all other entries pass through unchanged.
            String address = policy.optString(Messages.get("address"), null);
            if (address != null) {
                ConnectionSettingsJson connSettings = new ConnectionSettingsJson();
                connSettings.tunnel = new ConnectionSettingsJson.SshTunnel();
                connSettings.tunnel.address = address;
                connSettings.tunnel.user = policy.optString(Messages.get("user"), null);
                String http = policy.optString(Messages.get("remoteHttpPort"), null);
                // new Integer throws NumberFormatException when the port text is not a decimal
                // integer, and that aborts the whole unmarshal.
                connSettings.tunnel.remoteHttpPort = http != null ? new Integer(http) : null;
                connSettings.heartbeatAddress = policy.optString(Messages.get("heartbeatAddress"), null);
                DeviceGroupPolicyJson newPolicy = new DeviceGroupPolicyJson();
                newPolicy.connectionSettings = connSettings;
                // With no deviceGroup key the group falls back to the Messages value for "All
                // Devices", and the name falls back to a Messages prefix followed by that group.
                newPolicy.deviceGroup = policy.optString("deviceGroup", Messages.get("All Devices"));
                newPolicy.name = policy.optString(Messages.get("name"), Messages.get("") + newPolicy.deviceGroup);
                // The built policy replaces the whole entry, so only address, user,
                // remoteHttpPort, heartbeatAddress, deviceGroup and name carry over; enabled
                // returns to its default of true and any other keys are dropped.
                Marshaller<DeviceGroupPolicyJson> marshaller = TwoLattes.createMarshaller(DeviceGroupPolicyJson.class);
                String strPolicy = marshaller.marshall(newPolicy).toString();
                policies.put(n, new JSONObject(strPolicy));
            }
        }
        // The array is wrapped under the policies key so the entity marshaller for
        // DeviceGroupPoliciesJson can read it, and only the inner list is returned.
        JSONObject list = new JSONObject();
        list.put(Messages.get("policies"), policies);
        json = list.toString();
        Marshaller<DeviceGroupPoliciesJson> marshaller = TwoLattes.createMarshaller(DeviceGroupPoliciesJson.class);
        return marshaller.unmarshall(Json.fromString(json)).getPolicies();
    }

    /**
     * One policy: deviceGroup is the only required field, and its payload is either statusTriggers
     * or connectionSettings, as getType reports.
     */
    @Entity
    public static class DeviceGroupPolicyJson {
        @Value(optional = false)

        public String deviceGroup;
        @Value(optional = true)

        public String name;
        /**
         * Defaults to true, so both entries without the key and entries converted by unmarshal
         * come out enabled.
         */
        @Value(optional = true)

        public Boolean enabled = true;
        @Value(optional = true)

        public String type;
        @Value(optional = true)

        public List<DeviceStatusUpdateTriggerJson> statusTriggers = null;
        @Value(optional = true)

        public ConnectionSettingsJson connectionSettings = null;

        public DeviceGroupPolicyJson() {
        }

        /**
         * Leaves enabled true and both payloads null.
         */
        public DeviceGroupPolicyJson(String deviceGroup, String name, String type) {
            this.deviceGroup = deviceGroup;
            this.name = name;
            this.type = type;
        }

        public void setDeviceGroup(String deviceGroup) {
            this.deviceGroup = deviceGroup;
        }

        public String getDeviceGroup() {
            return deviceGroup;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public Boolean getEnabled() {
            return enabled;
        }

        /**
         * Setting a known type clears the payload of the other kind, so a policy keeps only one
         * payload; any other value, including null, clears nothing.
         */
        public void setType(String type) {
            this.type = type;
            if (TYPE_CONNECTION_SETTINGS.equals(type)) {
                statusTriggers = null;
            } else if (TYPE_STATUSTRIGGER.equals(type)) {
                connectionSettings = null;
            }
        }

        /**
         * An explicit type wins. Otherwise the type is inferred, and a non-empty trigger list
         * beats connection settings. For example, with type null, an empty statusTriggers list and
         * connectionSettings set, this returns TYPE_CONNECTION_SETTINGS; with neither payload set
         * it returns null.
         */
        public String getType() {
            if (type == null) {
                if (statusTriggers != null && !statusTriggers.isEmpty()) {
                    return TYPE_STATUSTRIGGER;
                } else if (connectionSettings != null) {
                    return TYPE_CONNECTION_SETTINGS;
                }
            }
            return type;
        }

        public static final String TYPE_STATUSTRIGGER = "statusChangeTrigger";
        public static final String TYPE_CONNECTION_SETTINGS = "connectionSettings";

    }


    /**
     * How a device is reached: an optional SSH tunnel, a heartbeat address and interval, and a
     * reconnect flag, all optional and null by default.
     */
    @Entity
    public static class ConnectionSettingsJson {


        /**
         * unmarshal fills address, user and remoteHttpPort here, but never shellInput.
         */
        @Entity
        public static class SshTunnel {

            @Value(optional = true)
            public String address = null;

            @Value(optional = true)
            public String user = null;

            @Value(optional = true)
            public String shellInput = null;

            @Value(optional = true)
            public Integer remoteHttpPort = null;

            public void setAddress(String address) {
                this.address = address;
            }

            public String getAddress() {
                return address;
            }

            public String getUser() {
                return user;
            }

            public void setUser(String user) {
                this.user = user;
            }
        }

        @Value(optional = true)
        public SshTunnel tunnel = null;

        @Value(optional = true)
        public String heartbeatAddress = null;

        @Value(optional = true)
        public Integer heartbeatIntervalSeconds = null;

        @Value(optional = true)
        public Boolean sshReconnectEnabled = null;

        public ConnectionSettingsJson() {
        }

        public void setHeartbeatAddress(String heartbeatAddress) {
            this.heartbeatAddress = heartbeatAddress;
        }

        public String getHeartbeatAddress() {
            return heartbeatAddress;
        }

        public SshTunnel getTunnel() {
            return tunnel;
        }
    }


    /**
     * Holds a from-status, a to-status and the action to run; all three are optional and may be
     * null.
     */
    @Entity
    public static class DeviceStatusUpdateTriggerJson {
        @Value(optional = true)

        public String fromStatus;
        @Value(optional = true)

        public String toStatus;
        @Value(optional = true)

        public TriggerAction action;

    }

    @Entity(discriminatorName = "actionType", subclasses = {
            TriggerActionFirmwareUpdate.class,
            TriggerActionConnect.class,
            TriggerActionEmail.class,
            TriggerActionFetchClientList.class,
            DeviceGroupPoliciesJson.ConfigurationTask.class,
            DeviceGroupPoliciesJson.ConfigurationBackupTask.class,
            DeviceGroupPoliciesJson.ConfigurationRestoreTask.class,
            DeviceGroupPoliciesJson.RebootTask.class,
            DeviceGroupPoliciesJson.ExecuteCommandTask.class
    })
    public static abstract class TriggerAction {
        public static final String TYPE_EMAIL = "email";
        public static final String TYPE_FWUPDATE = "firmwareUpdate";
        public static final String TYPE_CONNECT = "connect";

        // Only Boolean.TRUE makes a DeviceProxyAction run sequentially; null or false means
        // parallel.
        @Value(optional = true)
        public Boolean executeSequential;
        @Value(optional = true)
        public String deviceGroup = null;
        @Value(optional = true)
        public Set<String> deviceMacList = null;

        /**
         * Execute action for this trigger on the given list of items.
         *
         * @param items       satisfying this trigger
         * @param description optional descriptive string for this trigger
         * @throws Exception general enough
         */
        public abstract void execute(List<Device> items, String description)
                throws Exception;

        public TriggerAction() {
        }

        // Returns the runtime class's discriminator, for example "reboot" for a RebootTask.
        @Override

        public String toString() {
            return getClass().getAnnotation(Entity.class).discriminator();
        }
    }


    /**
     * Upgrades a batch of devices to the firmware file whose version equals firmwareVersion.
     */
    @Entity(discriminator = TriggerAction.TYPE_FWUPDATE)
    public static class TriggerActionFirmwareUpdate extends TriggerAction {
        @Value
        private String firmwareVersion;
        @Value(optional = true)
        private String login;
        @Value(optional = true)
        private String sshKeyFile;
        @Value(optional = true)
        private String password;

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        @Override
        public void execute(List<Device> items, String description) throws Exception {
            // The early return also guards items.get(0) below.
            if (items.isEmpty()) return;
            SshDeviceConnector.IdentitySource identitySource = null;
            // Credentials are built only when login has text. A password wins over a key file, and
            // with neither an IllegalArgumentException is thrown. Without a login, identitySource
            // stays null and is passed to upgradeFirmware as null.
            if (StringUtils.hasText(getLogin())) {
                if (StringUtils.hasLength(password)) {
                    identitySource = new SshDeviceConnector.IdentitySource(login, password);
                } else if (StringUtils.hasLength(sshKeyFile)) {
                    // The key file is read whole from the local filesystem on each execute, and an
                    // IOException propagates.
                    byte[] sshKey = FileCopyUtils.copyToByteArray(new File(sshKeyFile));
                    identitySource = new SshDeviceConnector.IdentitySource(login, sshKey, null);
                } else {
                    throw new IllegalArgumentException(Messages.get(""));
                }
            }
            DeviceManager deviceService = ServiceLocator.getDeviceManager();
            // Firmware files are listed for the product and version of the first device only; the
            // other devices' product and version are not checked.
            for (FirmwareFileInfo firmwareFileInfo : deviceService.parseFirmwareFiles(items.get(0).getProduct(), items.get(0).getVersion())) {
                // The first file with an exactly equal version is used for the whole batch, and
                // the method returns right after the upgrade call.
                if (firmwareFileInfo.getVersion().equals(getFirmwareVersion())) {
                    deviceService.upgradeFirmware(items, firmwareFileInfo, identitySource);
                    return;
                }
            }
            // Reached when no file matches, including when the list is empty; the message names
            // the requested version.
            throw new IllegalArgumentException(Messages.get("") + getFirmwareVersion());
        }

        public String getLogin() {
            return login;
        }
    }

    /**
     * Starts an identity operation on each device; unlike the firmware action, credentials here
     * are mandatory.
     */
    @Entity(discriminator = TriggerAction.TYPE_CONNECT)
    public static class TriggerActionConnect extends TriggerAction {
        @Value
        private String login;
        @Value(optional = true)
        private String sshKeyFile;
        @Value(optional = true)
        private String password;

        public void setLogin(String login) {
            this.login = login;
        }

        @Override
        public void execute(List<Device> items, String description) throws Exception {
            SshDeviceConnector.IdentitySource idSource = null;

            // Same priority as the firmware action: a password first, then a key file, otherwise
            // an exception before any device is touched.
            if (StringUtils.hasLength(password)) {
                idSource = new SshDeviceConnector.IdentitySource(login, password);
            } else if (StringUtils.hasLength(sshKeyFile)) {
                byte[] sshKey = FileCopyUtils.copyToByteArray(new File(sshKeyFile));
                idSource = new SshDeviceConnector.IdentitySource(login, sshKey, null);
            } else {
                throw new IllegalArgumentException(Messages.get("A password or an SSH key file is required"));
            }
            DeviceManager deviceService = ServiceLocator.getDeviceManager();
            // Devices are handled one after another in list order, so an exception on one device
            // skips the rest.
            for (Device device : items) {
                deviceService.startIdentityOperation(device, idSource);
            }
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Sends one plain-text mail listing the devices that met the trigger.
     */
    @Entity(discriminator = TriggerAction.TYPE_EMAIL)
    public static class TriggerActionEmail extends TriggerAction {
        @Value
        private String emailSubject;
        @Value
        private String emailTo;

        public void setEmailTo(String emailTo) {
            this.emailTo = emailTo;
        }

        public String getEmailSubject() {
            return emailSubject;
        }

        public void setEmailSubject(String emailSubject) {
            this.emailSubject = emailSubject;
        }

        public String getEmailTo() {
            return emailTo;
        }

        @Override
        public void execute(List<Device> items, String description) throws Exception {
            // The bean is fetched by the MailSender type and cast, so a bean of another MailSender
            // type gives a ClassCastException.
            JavaMailSender mailSender = (JavaMailSender) ServiceLocator.getContext().getBean(MailSender.class);
            MimeMessage message = mailSender.createMimeMessage();
            // InternetAddress.parse accepts a comma-separated list; an empty string yields zero
            // addresses, which raises the exception below.
            InternetAddress[] address = InternetAddress.parse(getEmailTo());
            if (address.length < 1) {
                throw new IllegalStateException(Messages.get(""));
            }
            message.addRecipients(Message.RecipientType.TO, address);

            // The sender is the system mail user name when it has text and contains the Messages
            // "@" marker; otherwise the first recipient's address is used.
            String replyTo = ServiceLocator.getSystemSettings().getMailUserName();
            if (!StringUtils.hasText(replyTo) || !replyTo.contains(Messages.get("@"))) {
                replyTo = address[0].getAddress();
            }

            // Subject and body are both the subject text, a Messages separator and the list's
            // toString, so each Device's toString appears in the mail.
            message.setSubject(getEmailSubject() + Messages.get("") + items);
            message.setFrom(new InternetAddress(replyTo, Messages.get("")));
            message.setContent(getEmailSubject() + Messages.get("") + items, Messages.get("text/plain; charset=UTF-8"));
            mailSender.send(message);
        }

    }

    /**
     * Passes the whole list to adoptDevices in one call; final keeps subclasses from changing
     * this.
     */
    @Entity(discriminator = "fetchClientList")
    public static class TriggerActionFetchClientList extends TriggerAction {
        /**
         * Execute action for this trigger on the given list of items.
         *
         * @param items       satisfying this trigger
         * @param description optional descriptive string for this trigger
         * @throws Exception general enough
         */
        @Override
        public final void execute(List<Device> items, String description) throws Exception {
            ServiceLocator.getDeviceManager().adoptDevices(items);
        }
    }

    /**
     * Runs doProxyWork once per device inside DeviceManager.runProxyWork, which supplies the
     * FirmwareChannel; subclasses supply only the per-device work.
     */
    public static abstract class DeviceProxyAction extends TriggerAction {

        public boolean isParallelExecution() {
            return !Boolean.TRUE.equals(executeSequential);
        }

        /**
         * sync is null whenever the batch is sequential, so every implementation must accept a
         * null sync.
         */
        protected abstract void doProxyWork(final Device target, final FirmwareChannel channel,
                                            final FirmwareChannel.BatchSynchronization sync) throws Exception;

        /**
         * Builds one work item per device in list order; each item reports PENDING until it runs.
         */
        public List<EntityService.SchedulerWork.ScheduledWorkItem> getRunnables(final List<Device> items,
                                                                                final String description) {
            final List<EntityService.SchedulerWork.ScheduledWorkItem> workItems =
                    new ArrayList<EntityService.SchedulerWork.ScheduledWorkItem>();
            // A parallel batch shares one BatchSynchronization built from the full device list; a
            // sequential batch gets null.
            final FirmwareChannel.BatchSynchronization sync = isParallelExecution()
                    ? new FirmwareChannel.BatchSynchronization(items) : null;
            for (final Device device : items) {
                workItems.add(new EntityService.SchedulerWork.ScheduledWorkItem() {
                    // Moves from PENDING to IN_PROGRESS, then to COMPLETED or FAILED.
                    DeviceTask.TaskStatus status = DeviceTask.TaskStatus.PENDING;

                    @Override
                    public Long getId() {
                        // The work item's id is the device id.
                        return device.getId();
                    }

                    @Override
                    public void execute() throws Exception {
                        try {
                            status = DeviceTask.TaskStatus.IN_PROGRESS;
                            DeviceManager.DeviceProxyWork work = new DeviceManager.DeviceProxyWork() {
                                @Override
                                public void doWork(final Device target, final FirmwareChannel channel) throws Exception {
                                    doProxyWork(target, channel, sync);
                                }
                            };
                            ServiceLocator.getDeviceManager().runProxyWork(device, work);
                            status = DeviceTask.TaskStatus.COMPLETED;
                        } catch (Exception ex) {
                            // On failure the event is recorded with the exception and the device,
                            // and cancel is called on the shared sync. The exception is then
                            // rethrown so the BatchRunner sees the failure.
                            status = DeviceTask.TaskStatus.FAILED;
                            final String str = StringUtils.hasText(description)
                                    ? description : Messages.get("");
                            ServiceLocator.getEventLogService().recordEventWithException(EventLog.EventType.DEVICE_PROVISIONING_FAILURE,
                                    str + Messages.get("") + ex.getMessage(), ex, device);
                            if (sync != null) sync.cancel();
                            throw ex;
                        } finally {
                            // Runs on success and on failure alike; after a failure it comes after
                            // cancel.
                            if (sync != null) sync.markDone();
                        }
                    }

                    @Override
                    public DeviceTask.TaskStatus getStatus() {
                        return status;
                    }
                });
            }
            return workItems;
        }

        /**
         * Execute action for this trigger on the given list of items.
         *
         * @param items       satisfying this trigger
         * @param description optional descriptive string for this trigger
         * @throws Exception general enough
         */
        @Override
        public final void execute(final List<Device> items, final String description) throws Exception {
            // Because one isParallelExecution call decides both the sync object and the executor,
            // a parallel batch pairs the shared sync with an async executor.
            // SimpleAsyncTaskExecutor starts a new thread per item, with a name prefix made from a
            // Messages value plus the description. SyncTaskExecutor runs each item in the calling
            // thread.
            List<EntityService.SchedulerWork.ScheduledWorkItem> workItems = getRunnables(items, description);
            BatchRunner<EntityService.SchedulerWork.ScheduledWorkItem> batchRunner =
                    new BatchRunner<EntityService.SchedulerWork.ScheduledWorkItem>(workItems) {
                @Override
                protected void executeItem(final EntityService.SchedulerWork.ScheduledWorkItem item)
                        throws Exception {
                    item.execute();
                }
            };
            final TaskExecutor executor = isParallelExecution()
                    ? new SimpleAsyncTaskExecutor(Messages.get("") + description) : new SyncTaskExecutor();
            batchRunner.executeBatch(executor);
        }
    }

    /**
     * Sets configuration values on the device and saves them through the batch's sync.
     */
    @Entity(discriminator = "configure")
    public static class ConfigurationTask extends DeviceProxyAction {
        /**
         * A TreeMap, so these values are applied in sorted key order, before any entries of
         * attributeValueList.
         */
        @Value(optional = true)
        public SortedMap<String, String> attributeValues = new TreeMap<String, String>();

        @Value(optional = true)
        public List<String[]> attributeValueList = null;

        @Override
        protected void doProxyWork(final Device target, final FirmwareChannel channel,
                                   final FirmwareChannel.BatchSynchronization sync) throws Exception {
            TaskResource.DeviceConfiguration deviceConfiguration =
                    new TaskResource.DeviceConfiguration(channel, target);
            // Keys that start with the Messages "mgmt." prefix are skipped in both sources.
            if (attributeValues != null) for (Map.Entry<String, String> entry : attributeValues.entrySet()) {
                if (!entry.getKey().startsWith(Messages.get("mgmt."))) deviceConfiguration.setValue(entry.getKey(), entry.getValue());
            }
            if (attributeValueList != null) for (String[] keyValue : attributeValueList) {
                // Each list entry must hold exactly a key and a value. A wrong-length entry throws
                // after earlier values were set, and save is then not reached.
                if (keyValue.length != 2) throw new IllegalArgumentException(Messages.get("") + Arrays.asList(keyValue));
                if (!keyValue[0].startsWith(Messages.get("mgmt."))) deviceConfiguration.setValue(keyValue[0], keyValue[1]);
            }
            // Passes the sync, which is null in sequential mode.
            deviceConfiguration.save(sync);
        }
    }

    /**
     * Writes a stored configuration backup back to the device.
     */
    @Entity(discriminator = "restoreConfiguration")
    public static class ConfigurationRestoreTask extends DeviceProxyAction {
        @Value
        public String backupName;

        @Override
        protected void doProxyWork(final Device target, final FirmwareChannel channel,
                                   final FirmwareChannel.BatchSynchronization sync) throws Exception {
            final DeviceConfigurationFileManager manager = ServiceLocator.getConfigurationFileManager();
            Collection<DeviceConfigFileDescriptor> files = manager.getConfigFiles(target).values();
            List<DeviceConfigFileDescriptor> sortedFiles = new ArrayList<DeviceConfigFileDescriptor>(files);

            // Files are ordered by backup date, using comparatorFor with false as its second
            // argument, and the first match in that order is written.
            Collections.sort(sortedFiles, DeviceConfigurationFileManager.comparatorFor(DeviceConfigFileDescriptor.Property.backupDate, false));
            for (DeviceConfigFileDescriptor backupFile : sortedFiles) {
                // A null backupName matches any file, so the first file in the sorted order is
                // used.
                if (backupName == null || backupFile.getBackupName().equals(backupName)) {
                    byte[] config = manager.getConfigBytes(backupFile);
                    channel.writeConfig(config, sync);
                    return;
                }
            }
            // Thrown when no file matches, including when the device has no backups.
            throw new IllegalArgumentException(String.format(Messages.get("No configuration backup %s for %s"), backupName, target));
        }
    }

    /**
     * Reads the device configuration, stores it as a backup and then hands the same bytes to
     * applyConfig.
     */
    @Entity(discriminator = "backupConfiguration")
    public static class ConfigurationBackupTask extends DeviceProxyAction {
        @Value
        public String backupName;
        @Value
        public Long backupCount;

        /**
         * Always sequential, so sync is null and the executor runs items in the calling thread,
         * whatever executeSequential says.
         */
        @Override
        public boolean isParallelExecution() {
            return false;
        }

        @Override
        protected void doProxyWork(final Device target, final FirmwareChannel channel,
                                   final FirmwareChannel.BatchSynchronization sync) throws Exception {
            final DeviceConfigurationFileManager manager = ServiceLocator.getConfigurationFileManager();
            byte[] config = channel.readConfig();
            // backupCount and backupName go to saveBackup unchanged; both are required @Value
            // fields.
            manager.saveBackup(config, target, backupCount, backupName);
            ServiceLocator.getDeviceManager().applyConfig(target, config);
        }
    }

    @Entity(discriminator = "reboot")
    public static class RebootTask extends DeviceProxyAction {
        @Override
        protected void doProxyWork(final Device target, final FirmwareChannel channel,
                                   final FirmwareChannel.BatchSynchronization sync) throws Exception {
            // Only reboots; sync is not used.
            channel.reboot();
        }
    }

    /**
     * Runs a shell command on each device and can log its output to a rolling file.
     */
    @Entity(discriminator = "executeCommand")
    public static class ExecuteCommandTask extends DeviceProxyAction {
        @Value
        public String command;
        @Value
        public String log;

        @Override
        protected void doProxyWork(final Device target, final FirmwareChannel channel,
                                   final FirmwareChannel.BatchSynchronization sync) throws Exception {
            // The command output is captured in memory and is discarded when log is null.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            channel.runCommand(command, stream);
            if (log == null) return;
            // The logger is created once per instance from the log value and reused for later
            // devices.
            if (logger == null) {
                logger = LogAppenders.getRollingFileLogger(log);
            }
            // The format gives the device, the command, the output size in bytes and the output
            // decoded with the platform default charset.
            logger.info(String.format(Messages.get("%s %s %d %s"), target, command, stream.size(), stream.toString()));
        }

        private Logger logger = null;
    }
}
