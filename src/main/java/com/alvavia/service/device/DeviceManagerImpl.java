/*
 * Tracks network devices for a management service: it merges discovery results into the device
 * repository, moves devices between discovered, managed, error and deleted states, and starts
 * per-device operations through the operation dispatcher. A lazily started discovery scanner
 * passes each found device to discoveryListener, which calls updateNetAddresses; the scans
 * themselves run as DeviceDiscoveryTask jobs on the JobScheduler. reload checks heartbeat
 * timeouts, marks silent devices ERROR and hands them to resetDevice, whose ConnectAttemptPolicy
 * spaces reconnect attempts with exponential backoff. Stats, attributes and the shared config
 * cache live in DeviceService, and most state changes go out as DeviceChangeSet notifications
 * through the event log service.
 */
package com.alvavia.service.device;

import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.FirmwareFileInfo.FlashType;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.Device.MCStatus;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.mc.device.DeviceConfigurationCacheJson.DeviceEntryJson;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.ConnectionSettingsJson;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.mc.device.LiteStationDevice.NetAddress;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeCategory;
import com.alvavia.service.device.DeviceService.StatsList;
import com.alvavia.service.device.archive.PingManager;
import com.alvavia.service.device.archive.WlanClientCache.WlanClientInfo;
import com.alvavia.service.device.job.AbstractDeviceOperation;
import com.alvavia.service.device.job.DeviceContext;
import com.alvavia.service.device.job.DeviceContext.LastContactBeforeFireTrigger;
import com.alvavia.service.device.job.DeviceContext.OperationMode;
import com.alvavia.service.device.job.DeviceHeartbeatTask;
import com.alvavia.service.device.job.DeviceOperation;
import com.alvavia.service.device.job.DeviceOperation.DeviceOperationProgressListener;
import com.alvavia.service.device.job.DeviceOperationManager;
import com.alvavia.service.device.job.DeviceTask;
import com.alvavia.service.device.job.DeviceTask.TaskStatus;
import com.alvavia.service.device.job.FirmwareChannel;
import com.alvavia.service.device.job.FirmwareUpgradeTask;
import com.alvavia.service.device.job.FirmwareUpgradeTask.GroupContext;
import com.alvavia.service.device.job.FirmwareUpgrader;
import com.alvavia.service.device.job.JobScheduler;
import com.alvavia.service.device.job.JobScheduler.DuplicateJobInstanceException;
import com.alvavia.service.device.job.SshDeviceConnector.IdentitySource;
import com.alvavia.service.device.job.SshDeviceConnector.SshConnectionFactory;
import com.alvavia.service.device.job.SshDeviceConnector.SshConnectionFactory.RemoteNetwork;
import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.system.ConfigEvents.ConfigPropertyChangeEvent;
import com.alvavia.service.system.ConfigEvents.ConfigPropertyChangeEvent.ConfigPropertyName;
import com.alvavia.service.system.SystemSettings;
import com.app.util.NetworkUtils;
import com.app.util.discovery.DeviceListener;
import com.app.util.discovery.DiscoveryTask;
import com.app.util.discovery.LiteStationDiscovery;
import com.alvavia.util.IpAddressUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.beanutils.BeanUtils;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import unnamed.Messages;

/**
 * Spring bean that is both the DeviceManager implementation and a listener for config property
 * events; destroy stops the discovery scanner it may have started.
 */
public class DeviceManagerImpl implements ApplicationListener, DisposableBean,
		DeviceManager {
	/**
	 * Receives every device the discovery scanner reports. The null check on discoveryScanner
	 * makes callbacks that arrive after destroy has cleared the scanner do nothing, and any error
	 * is logged so one bad device cannot break the scanner's callback loop.
	 */
	private DeviceListener discoveryListener = new DeviceListener() {

		@Override
		public void onDevice(LiteStationDevice device) {
			if (discoveryScanner != null) {
				try {
					updateNetAddresses(device, device.getNetAddresses());
				} catch (Throwable ex) {
					log.error(Messages.get("") + device, ex);
				}
			}
		}

	};
	private EventLogService eventService;
	private static LogProvider log = Logging.getLogProvider(DeviceManagerImpl.class);
	private static final String LATITUDE_KEY = "system.latitude";
	/**
	 * Daemon timer, so pending tasks never keep the JVM alive; registerDevice uses it to run
	 * delayed config pulls.
	 */
	private Timer scheduler = new Timer(Messages.get(""), true);
	private static final String LONGITUDE_KEY = "system.longitude";
	/**
	 * Set by both constructors; reload compares against it so no device is timed out before one
	 * full timeout has passed since startup.
	 */
	private Date startTime;
	private JobScheduler jobScheduler;
	@Autowired(required = true)
	private DeviceOperationManager operationDispatcher;
	@Autowired(required = true)
	private DeviceService deviceRepository;
	@Autowired(required = true)
	private SshConnectionFactory sshAccess;
	@Autowired(required = true)
	private SystemSettings systemSettings;
	@PersistenceContext
	EntityManager entityManager;

	@Override
	public Device findDeviceById(Long id) {
		return deviceRepository.getDeviceById(id);
	}

	@Override
	public List<DeviceOperation> getOperations() {
		return jobScheduler.getJobsOfType(DeviceOperation.class);
	}

	@Override
	public void runProxyWork(Device device, DeviceProxyWork work) throws Exception {
		// A fresh FirmwareChannel is created per call and handed to the caller's work, which runs
		// synchronously on this thread; exceptions from the work propagate unchanged.
		FirmwareChannel proxy = operationDispatcher.createProxy(device);
		work.doWork(device, proxy);
	}

	@Override
	@Transactional
	public void updateLocation(Device device, Double latitude, Double longitude) {
		device.setLatitude(latitude);
		device.setLongitude(longitude);
		// The coordinates are set on the entity first, then a change set is recorded and passed to
		// the repository's update hook so listeners see the location change.
		DeviceChangeSet deviceChange = new DeviceChangeSet(device);
		deviceChange.recordChange(DeviceAttributeDef.authKeyAttribute,
				Messages.get(""), Messages
						.get("location"));
		deviceRepository.onDeviceUpdate(deviceChange);
	}

	@Override
	public Map<Device, List<Device>> groupByParent(Collection<Device> devices) {
		// Indexes the input by hardware address so client MACs from the config cache can be
		// resolved to Device objects in one lookup each.
		Map<String, Device> map = new HashMap<String, Device>(devices.size());
		for (Device d : devices) {
			map.put(d.getHwaddr(), d);
		}
		Map<String, Set<String>> clientsByDevice = deviceRepository.configCache
				.getClientsByDevice();
		Map<Device, List<Device>> ret = new HashMap<Device, List<Device>>(
				map.size());
		// Every input device becomes a key, even with no clients (empty list). Client MACs that
		// are not among the input devices are dropped, so with devices A and B and cache A -> {B,
		// C}, the result is A -> [B], B -> [].
		for (Device d : devices) {
			Set<String> clients = clientsByDevice.get(d.getHwaddr());
			List<Device> devClients = new ArrayList<Device>();
			if (clients != null) {
				for (String clientMac : clients) {
					Device device = map.get(clientMac);
					if (device != null) {
						devClients.add(device);
					}
				}
			}
			ret.put(d, devClients);
		}
		return ret;
	}

	// also called from the discovery listener
	@Override
	public Device updateNetAddresses(Device device, List<NetAddress> netAddresses) {
		// Merges a reported device into the repository. The existing record is looked up by
		// hardware address, then by id (the record found takes the new MAC), then among devices
		// returned for the incoming IP that are unmanaged and have no valid MAC; a match there
		// also takes the new MAC, and the last such match wins. With no match the device is saved
		// as new; otherwise the existing record is updated. Returns the stored device, or null
		// when a new device has no hostname.
		Device exDevice = deviceRepository.getDeviceByHwaddr(device.getHwaddr());
		if (exDevice == null) {
			if (device.getId() != null 
					&& (exDevice = deviceRepository.getDeviceById(device.getId())) != null) {
				exDevice.setHwaddr(device.getHwaddr());
			}
			List<Device> devsToMove = deviceRepository.findDevicesByHwaddr(device.getIpaddr());
			if (devsToMove != null) {
				for (Device dm : devsToMove) {
					if (!dm.getMcStatus().isManaged() && !NetworkUtils.isValidMac(dm.getHwaddr())) {
						exDevice = dm;
						dm.setHwaddr(device.getHwaddr());
					}
				}
			}
		}
		if (exDevice == null) {
			// A self-assigned APIPA address is not reachable, so the first reported interface
			// address replaces it when one exists.
			if (LiteStationDevice.isApipaAddress(device.getIpaddr())
					&& netAddresses != null && !netAddresses.isEmpty()) {
				device.setIpaddr(netAddresses.get(0).getInetAddress()
						.getHostAddress());
			}
			// New devices without a hostname are rejected before saving; nothing is persisted or
			// announced for them.
			if (device.getHostname() == null
					|| device.getHostname().equals("")) {
				log.error(Messages.get("")
						+ device);
				return null;
			}

			deviceRepository.saveDevice(device);
			eventService.recordEvent(
					EventType.DEVICE_DISCOVERED,
					String.format(
							Messages.get(""),
							device.getHostname()), device);
			DeviceChangeSet deviceChanges = new DeviceChangeSet(device);

			deviceChanges.dirty = true;
			deviceChanges.setMcStatus(Device.MCStatus.DELETED);
			deviceChanges.setMcStatus(Device.MCStatus.DISCOVERED);

			// Every attribute of a new device is recorded as a change from null to its current
			// value, so listeners receive the full attribute set. An attribute that cannot be read
			// is logged and skipped.
			for (DeviceAttributeDef def : DeviceAttributeDef.values()) {
				try {
					deviceChanges.recordChange(def, null,
							BeanUtils.getProperty(device, def.getName()));
				} catch (Exception e) {
					log.warn(
							String.format(
									Messages.get(""),
									def), e);
				}
			}

			eventService.notifyDeviceUpdate(deviceChanges);
			return deviceChanges.getDevice();
		}

		DeviceChangeSet deviceChanges = new DeviceChangeSet(exDevice);
		deviceChanges.dirty = true;

		// A deleted device that shows up again returns to DISCOVERED, takes the reported IP, and
		// loses an explicit SSH port of 22 so the stored port is left unset.
		if (Device.MCStatus.DELETED == exDevice.getMcStatus()) {
			deviceChanges.setMcStatus(Device.MCStatus.DISCOVERED);
			if (exDevice.getSshPort() != null && exDevice.getSshPort().longValue() == 22) {
				exDevice.setSshPort(null);
			}
			exDevice.setIpaddr(device.getIpaddr());
		}

		// The IP is only re-registered when the reported address differs and the stored one is not
		// among the device's reported interfaces, so a device seen on a second interface keeps its
		// known address.
		if (device.getIpaddr() != null
				&& !device.getIpaddr().equals(exDevice.getIpaddr())
				&& (netAddresses == null
						|| netAddresses.isEmpty() || !isAddressInNetAddresses(
						exDevice.getIpaddr(), netAddresses))) {
			registerDeviceWithAddresses(deviceChanges, device.getIpaddr(),
					netAddresses);
		}

		// Hostname and product come from discovery only while the device is not MANAGED; a managed
		// device reports them itself through registerDevice.
		if (!Device.MCStatus.MANAGED.equals(exDevice.getMcStatus())) {
			deviceChanges.setAttribute(
					DeviceAttributeDef.findByName("hostname"),
					device.getHostname());
			deviceChanges.setAttribute(
					DeviceAttributeDef.findByName("product"),
					device.getProduct());
			// A device in ERROR that answers discovery is reachable again, so a connect operation
			// is started at once; a duplicate job means one is already running and is only logged.
			if (exDevice.getMcStatus() == Device.MCStatus.ERROR) {

				try {
					triggerOperation(exDevice,
							(AbstractDeviceOperation.Trigger) null);
				} catch (JobScheduler.DuplicateJobInstanceException e) {
					log.warn(
							String.format(
									Messages.get(""),
									exDevice, e.getMessage()));
				}
			}

		}

		deviceChanges.setVersion(device.getVersion());

		if (device.getEssid() != null) {
			deviceChanges.setEssid(device.getEssid());

		}

		// Port and HTTPS settings are copied only when the reported device carries an id, which
		// means it came from the repository and not from a raw discovery packet.
		if (device.getId() != null) {
			deviceChanges.getDevice().setWebUiPort(device.getWebUiPort());
			deviceChanges.getDevice()
					.setWebUiUsesHttps(device.getWebUiUsesHttps());
			deviceChanges.getDevice().setSshPort(device.getSshPort());
		}

		eventService.notifyDeviceUpdate(deviceChanges);
		return deviceChanges.getDevice();
	}

	private LiteStationDiscovery discoveryScanner = null;

	/**
	 * Gets the shared LiteStationDiscovery instance and runs it on a daemon thread only when start
	 * returns true; the instance is returned either way. Any failure is wrapped in a
	 * RuntimeException.
	 */
	private static LiteStationDiscovery startDiscoveryThread() {

		try {

			LiteStationDiscovery discoveryTask = (LiteStationDiscovery) DiscoveryTask
					.getInstance(LiteStationDiscovery.class);

			if (discoveryTask.start()) {
				Thread thread = new Thread(discoveryTask,
						discoveryTask.getName());
				thread.setDaemon(true);
				thread.start();
			}

			return discoveryTask;
		} catch (Exception e) {

			throw new RuntimeException(Messages.get(""), e);
		}

	}

	@Override
	public void addProgressListener(
			DeviceOperation.DeviceOperationProgressListener listener) {
		// The listener is attached to all operations running now and registered with the
		// dispatcher for operations created later.
		for (DeviceOperation v : ServiceLocator.getDeviceManager().getOperations()) {
			v.addProgressListener(listener);
		}
		operationDispatcher.addListener(listener);
	}

	@Override
	public void refresh() {

		// Cancels only address-list scans; the broadcast scan, whose address list is null, keeps
		// running. Cancellation sets a flag that the task checks between addresses.
		List<DeviceDiscoveryTask> runningTasks = jobScheduler
				.getJobsOfType(DeviceDiscoveryTask.class);

		for (DeviceDiscoveryTask task : runningTasks) {
			if (task.addresses != null && !task.addresses.isEmpty()) {
				task.cancel();
			}
		}
	}

	@Override
	@Transactional
	public DeviceSummary getSummary() {
		DeviceSummary ret = new DeviceSummary();
		// Counts every non-deleted device in the stats map into totalCount; DISCOVERED devices add
		// to maxCount, MANAGED and ERROR devices to warningCount, and ERROR devices also to
		// errorCount. For one DISCOVERED and two ERROR devices the totals are 3, 1, 2 and 2.
		for (Device device : deviceRepository.getStatsMap().keySet()) {
			MCStatus mcStatus = device.getMcStatus();
			if (mcStatus == Device.MCStatus.DELETED) {
				continue;
			}
			if (mcStatus == Device.MCStatus.DISCOVERED) {
				++ret.maxCount;
			} else if (mcStatus == Device.MCStatus.MANAGED
					|| mcStatus == Device.MCStatus.ERROR) {
				++ret.warningCount;
				if (mcStatus == Device.MCStatus.ERROR) {
					++ret.errorCount;
				}
			}
			++ret.totalCount;
		}
		return ret;
	}

	@Override
	public DeviceOperation triggerOperation(Device device,
			AbstractDeviceOperation.Trigger trigger) {
		// Builds a CONNECT context for the repository's copy of the device and executes it; a
		// DuplicateJobInstanceException from the dispatcher reaches the caller, which is why
		// callers catch it.
		DeviceContext deviceAction = createOperation(device,
				OperationMode.CONNECT);
		deviceAction.trigger = trigger;
		log.warn(Messages.get("") + deviceAction);
		DeviceOperation op = operationDispatcher.execute(deviceAction);
		return op;
	}

	@Override
	public void writeConfig(Device device, byte[] configBytes) throws Exception {
		operationDispatcher.createProxy(device).writeConfig(configBytes);
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {

		if (event instanceof ConfigPropertyChangeEvent) {
			ConfigPropertyChangeEvent configEvent = (ConfigPropertyChangeEvent) event;
			// A change to the heartbeat interval or server address or port triggers a new connect
			// operation for each ERROR device that has no running operation and allows SSH
			// reconnects; managed devices are left alone because the call is not unconditional.
			if (configEvent.propertyName == ConfigPropertyName.deviceHeartbeatIntervalSeconds
					|| configEvent.propertyName == ConfigPropertyName.mcServerAddress
					|| configEvent.propertyName == ConfigPropertyName.mcServerHttpPort) {
				log.info(Messages.get(""));
				scheduleTrigger(false, null);
			}
		}
	}

	@Override
	public void disconnectDevice(Device device) {
		// A managed device is first sent a REMOVE operation through startOperation, which also
		// sets it to DISCOVERED; failure there is only logged so the device is still marked
		// DELETED afterwards.
		if (device.getMcStatus().isManaged()) {
			try {
				startOperation(device);
			} catch (Exception e) {
				log.warn(Messages.get("") + device);
			}
		}
		DeviceChangeSet change = new DeviceChangeSet(device);
		change.setMcStatus(Device.MCStatus.DELETED);
		// Stats are snapshotted before the status notification, the same order startOperation and
		// reload use.
		deviceRepository.snapshotStats(device);
		eventService.notifyDeviceUpdate(change);
	}

	@Override
	public void registerDeviceWithAddresses(DeviceChangeSet deviceChange,
			String ipAddress, List<NetAddress> netAddresses) {
		Device device = deviceChange.getDevice();
		// Leaves the address unchanged when it already equals the new one, or when it is a valid
		// hostname and interface addresses were reported.
		if (device.getIpaddr() != null) {
			if (netAddresses != null
					&& IpAddressUtil.isValidHostname(device.getIpaddr())) {
				return;
			}
			if (device.getIpaddr().equals(ipAddress)) {
				return;
			}
		}
		// The new address is taken only if isAddressInNetAddresses accepts it, so an APIPA or null
		// address is never stored and an empty list accepts any other address.
		if (isAddressInNetAddresses(ipAddress, netAddresses)) {
			String msg = String
					.format(Messages.get(""),
							device.getIpaddr(), ipAddress);
			ServiceLocator.getEventLogService().recordEvent(EventType.DEVICE_DISCOVERED, msg, device);
			deviceChange.setIpAddress(ipAddress);
			// A managed device at a new address needs a fresh connection, so a connect operation
			// is triggered with the current time as its trigger.
			if (device.getMcStatus().isManaged()) {
				try {
					triggerOperation(device,
							new LastContactBeforeFireTrigger(new Date()));
				} catch (DuplicateJobInstanceException dup) {
					log.warn(String
							.format(Messages.get(""),
									device, dup.getMessage()));
				}
			}
		}
		return;
	}

	@Override
	public void adoptDevices(List<Device> devices) {
		// Refreshes the wireless client list of each managed device in access-point mode,
		// comparing the operation mode with a value looked up through Messages. Errors for one
		// device are logged and the loop goes on; the config cache is saved once after all
		// devices.
		for (Device d : devices) {
			if (!Messages.get("ap").equals(d.getWlanOpMode())) {
				continue;
			}
			if (d.getMcStatus() != MCStatus.MANAGED) {
				continue;
			}
			try {
				FirmwareChannel proxy = operationDispatcher.createProxy(d);
				byte[] firmware = proxy.getStationList();
				List<WlanClientInfo> wlanClients = new ArrayList<WlanClientInfo>();

					String lines = new String(firmware);
					// first try JSON
					if (lines.length() > 0 && lines.charAt(0) == '[') {
						JSONArray arr = new JSONArray(lines);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject c = arr.getJSONObject(i);
							WlanClientInfo client = new WlanClientInfo();
							client.mac = c.getString(Messages.get("mac"));
							client.blocked = Messages.get("true")
									.equals(c.optString(
											Messages.get("blocked"), Messages.get("false")));
							wlanClients.add(client);
						}

					} else {
						BufferedReader osr = new BufferedReader(
								new InputStreamReader(new ByteArrayInputStream(
										firmware)));
						String line1 = osr.readLine();
						while (line1 != null) {

							// In the text format the MAC is the text before the first separator
							// from Messages; lines with the separator at position 0 or none at
							// all, and lines starting with the comment marker, are skipped.
							int macSep = line1.indexOf(Messages.get(" "));
							if (macSep > 0 && !line1.startsWith(Messages.get("#"))) {
								WlanClientInfo client = new WlanClientInfo();
								client.mac = line1.substring(0, macSep);
								wlanClients.add(client);
							}
							line1 = osr.readLine();
						}

					}
					// The parsed list replaces the cached clients of this device, keyed by its
					// hardware address; groupByParent later reads these entries.
					deviceRepository.configCache.setClients(d.getHwaddr(),
							wlanClients);

			} catch (Exception e) {
				log.error(Messages.get("") + d, e);
			}
		}
		deviceRepository.configCache.save();
	}

	@Override
	public DeviceTask getAddressDiscoveryTask() {
		// Returns the first running scan that has an address list, which is the only kind that
		// reports a completion percentage, or null when only the broadcast scan or none is
		// running.
		List<DeviceDiscoveryTask> runningTasks = jobScheduler
				.getJobsOfType(DeviceDiscoveryTask.class);

		for (DeviceDiscoveryTask task : runningTasks) {
			if (task.addresses != null && !task.addresses.isEmpty()) {
				return task;
			}
		}
		return null;
	}

	private DeviceContext createOperation(Device device,
			OperationMode operationMode) {
		DeviceContext deviceAction;
		// Each call takes a new DeviceContext bean from the scheduler; the device is reloaded by
		// id so the operation works on the repository's instance, not the caller's copy.
		deviceAction = jobScheduler.getBean(DeviceContext.class);
		deviceAction.setOperationMode(operationMode);
		Device managedDevice = deviceRepository.getDeviceById(device.getId());
		deviceAction.setDevice(managedDevice);
		return deviceAction;
	}

	private boolean isAddressInNetAddresses(final String ipAddress,
			List<NetAddress> netAddresses) {
		if (ipAddress == null || LiteStationDevice.isApipaAddress(ipAddress)) {
			return false;
		}
		if (netAddresses == null || netAddresses.isEmpty()) {
			return true;
		}
		for (NetAddress na : netAddresses) {
			if (na.getInetAddress().getHostAddress().equals(ipAddress)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void scheduleTrigger(boolean unconditional,
			AbstractDeviceOperation.Trigger trigger) {

		// Starts connect operations for managed-list devices that have no running operation and
		// allow SSH reconnects: ERROR devices always, MANAGED devices only when unconditional is
		// true.
		List<Device> managedDevices = deviceRepository.getManagedDevices();
		Collection<DeviceOperation> deviceOperations = getOperations();
		if (unconditional) {
			log.warn(Messages.get(""));
		}
		for (Device device : managedDevices) {

			Device entityDevice = deviceRepository.getDeviceById(device.getId());

			// Devices are compared with equals against each running operation's device, so a
			// device with an operation in progress gets no second one.
			boolean foundAction = false;
			for (final DeviceOperation deviceAction : deviceOperations) {
				if (entityDevice.equals(deviceAction.getDevice())) {
					foundAction = true;
					break;
				}
			}
			if (foundAction) {
				continue;
			}
			ConnectionSettingsJson connectionSettings = sshAccess
					.getConnectionSettings(entityDevice);
			if (connectionSettings != null
					&& Boolean.FALSE.equals(connectionSettings.sshReconnectEnabled)) {
				continue;
			}

			if (Device.MCStatus.ERROR == entityDevice.getMcStatus()
					|| (Device.MCStatus.MANAGED == entityDevice.getMcStatus() && unconditional)) {
				try {
					triggerOperation(entityDevice, trigger);
				} catch (DuplicateJobInstanceException e) {
					log.warn(String.format(
							Messages.get(""),
							entityDevice, e.getMessage()));
				}
			}
		}
	}

	@Override
	public void registerDevice(DeviceChangeSet deviceChanges, String hostname,
			String version, String product, String crc) {
		// Records what a device reports about itself; a device whose status counts as managed but
		// is not MANAGED itself is moved to MANAGED and the transition is logged.
		Device device = deviceChanges.getDevice();
		deviceChanges.setHostname(hostname);
		deviceChanges.setVersion(version);
		deviceChanges.setProduct(product);

		if (device.getMcStatus().isManaged()
				&& device.getMcStatus() != Device.MCStatus.MANAGED) {
			deviceChanges.setMcStatus(Device.MCStatus.MANAGED);
			String msg = String
					.format(Messages.get(""));
			eventService.recordEvent(
					EventType.DEVICE_STATE_TRANSITION, msg, device);
		}
		String storedCfgCacheValue;
		// pull the config from the device when its crc differs from the cached one
		if (crc != null
				&& ((storedCfgCacheValue = deviceRepository.configCache
						.getConfigCache().getDevice(device.getHwaddr()).crc) == null
				|| !crc.equals(storedCfgCacheValue))) {
			// When the reported config checksum is new or differs from the cached one, a task
			// reads the config from the device and applies it through applyConfig; failures are
			// logged inside the task.
			TimerTask task = new TimerTask() {

				@Override
				public void run() {

					try {
						String msg = String.format(
								Messages.get(""), crc,
								device);
						log.warn(msg);
						byte[] exportedBytes = exportConfig(device);
						applyConfig(device, exportedBytes);

					} catch (Exception e) {
						log.error(Messages.get("")
								+ device, e);
					}
				}

			};
			// The task is passed to the dispatcher to run exclusively for this device and is also
			// put on the timer for five minutes from now (5 * 60000 ms).
			operationDispatcher.runExclusive(device, task);

			scheduler.schedule(task, new Date(System.currentTimeMillis()
					+ 5 * 60000));
			// The cached checksum is updated at once, before the config has been pulled, so the
			// same checksum reported again does not schedule another pull.
			deviceRepository.configCache.getConfigCache()
					.getDevice(device.getHwaddr()).crc = crc;

		}
	}

	@Override
	@Transactional
	public DeviceOperation startOperation(Device device) throws Exception {

		// Marks the device DISCOVERED and snapshots its stats before the REMOVE operation starts,
		// so the UI sees the state change even while removal runs.
		DeviceChangeSet deviceChanges = new DeviceChangeSet(device);
		deviceChanges.setMcStatus(Device.MCStatus.DISCOVERED);
		deviceRepository.snapshotStats(device);
		eventService.notifyDeviceUpdate(deviceChanges);

		// execute device action
		DeviceContext deviceAction = createOperation(device, OperationMode.REMOVE);
		DeviceOperation operation = operationDispatcher.execute(deviceAction);
		return operation;
	}

	@Override
	public void destroy() throws Exception {
		// Detaches the listener before stopping the scanner, then clears the field so
		// discoveryListener ignores later callbacks and a later startDiscovery would create a new
		// scanner.
		if (discoveryScanner != null) {
			discoveryScanner.removeListener(discoveryListener);
			discoveryScanner.stop();
			discoveryScanner = null;
		}
	}

	@Override
	public List<String> getRemoteNetworkGroups() {
		// One entry per configured remote network, in the order the SSH factory returns them;
		// duplicates are not removed.
		List<String> groups = new ArrayList<String>();
		for (SshConnectionFactory.RemoteNetwork remoteNetwork : sshAccess
				.getRemoteNetworks()) {
			groups.add(remoteNetwork.getDeviceGroup());
		}
		return groups;
	}

	@Override
	public DeviceOperation startIdentityOperation(Device device,
			IdentitySource identity) throws Exception {
		// A SETUP operation carrying the given identity; the scheduled event is recorded before
		// the operation is executed.
		DeviceContext deviceAction = createOperation(device, OperationMode.SETUP);
		deviceAction.setIdentitySource(identity);
		eventService.recordEvent(
				EventType.DEVICE_PROVISIONING_SCHEDULED,
				Messages.get(""), device);
		DeviceOperation ret = operationDispatcher.execute(deviceAction);
		return ret;
	}

	@Override
	public void reload() {
		// Periodic health check. It does nothing when monitoring is off; it starts a one-pass
		// broadcast scan when background scanning is on; it returns when the timeout is not
		// positive or when less than one timeout has passed since startup.
		if (!systemSettings.isDeviceMonitoringEnabled()) {
			return;
		}
		List<Device> managedDevices = deviceRepository.getManagedDevices();

		if (systemSettings.isDeviceDiscoveryBackgroundScan()) {
			startDiscovery(1, 0l, null, null, null);
		}
		long now = System.currentTimeMillis();
		long timeoutMs = systemSettings.getDeviceHeartbeatTimeoutSeconds()
				* 1000l;
		long heartbeatMs = systemSettings.getDeviceHeartbeatIntervalSeconds()
				* 1000l;
		if (timeoutMs <= 0) {
			return;
		}
		// The timeout must cover at least one heartbeat; when the interval exceeds it the timeout
		// becomes three intervals, so a 60 s heartbeat with a 30 s timeout gives 180000 ms.
		if (heartbeatMs > timeoutMs) {
			log.warn(Messages.get(""));
			timeoutMs = 3 * heartbeatMs;
		}
		// no checks until the timeout has passed since startup
		if (now - timeoutMs < startTime.getTime()) {
			return;
		}

		for (Device device : managedDevices) {
			Device entityDevice = deviceRepository.getDeviceById(device.getId());
			if (entityDevice == null) {
				log.error(Messages.get(""));
				continue;
			}
			// Last contact is the last stats time, falling back to the last connect time; a device
			// with neither skips the timeout check and goes straight to resetDevice.
			Date lastStatsTime = deviceRepository.getLastStatsTime(entityDevice);
			if (lastStatsTime == null) {
				lastStatsTime = entityDevice.getLastConnectTime();
			}
			if (lastStatsTime != null) {
				// A device heard from within the timeout is skipped; for example with a 180 s
				// timeout a device last seen 100 s ago is left alone.
				if (lastStatsTime.getTime() + timeoutMs > now) {
					continue;
				}
				// device is in the ERROR status, leave it as is
				if (Device.MCStatus.ERROR == entityDevice.getMcStatus()) {

				} else {
					// A timed-out device with an operation already running is skipped; otherwise
					// it is set to ERROR, its attempt counter is reset to 0 so backoff starts
					// over, and the transition is recorded.
					List<DeviceOperation> deviceOperations = getOperations();
					boolean foundAction = false;
					for (DeviceOperation deviceAction : deviceOperations) {
						if (deviceAction.getDevice().equals(entityDevice)) {
							foundAction = true;
							break;
						}
					}
					if (foundAction) {
						continue;
					}
					DeviceChangeSet changeSet = new DeviceChangeSet(entityDevice);
					changeSet.setMcStatus(MCStatus.ERROR);
					entityDevice.setConnectAttemptCount(0);
					deviceRepository.snapshotStats(entityDevice);
					eventService.notifyDeviceUpdate(changeSet);
					String msg = String
							.format(Messages.get(""),
									timeoutMs / 1000l);
					eventService.recordEvent(
							EventType.DEVICE_STATE_TRANSITION, msg, entityDevice);
					log.debug(String.format(Messages.get(""), entityDevice, msg));
				}
			}

			// Devices whose group settings explicitly disable SSH reconnect are not retried; a
			// null setting allows it.
			ConnectionSettingsJson connectionSettings = sshAccess
					.getConnectionSettings(entityDevice);
			if (connectionSettings != null
					&& Boolean.FALSE.equals(connectionSettings.sshReconnectEnabled)) {
				continue;
			}
			log.debug(String.format(Messages.get(""),
							entityDevice, timeoutMs / 1000l));
			resetDevice(entityDevice);

		}
	}

	/**
	 * Scan job run by the JobScheduler. With a null address list it flushes the scanner's
	 * broadcast queue repeatCount times; with a list it probes each address directly or, with a
	 * remote network, scans through that network and feeds results to discoveryListener.
	 */
	public class DeviceDiscoveryTask implements DeviceTask {
		public String getInfo() {
			return info;
		}

		/**
		 * Percent of addresses started: progress[0] * 100 / size, so 5 of 20 addresses gives 25.
		 * Broadcast scans always report 0.
		 */
		public int getCompletionPercentage() {
			if (addresses != null && !addresses.isEmpty()) {
				return (int) (progress[0] * 100l / addresses.size());
			}
			return 0;
		}

		@Override
		public ConcurrencyMode getConcurrencyMode() {
			return ConcurrencyMode.UNBOUNDED;
		}

		String info;
		/**
		 * One-element arrays are used so the same cell can be passed to remoteNetwork.scanDevices,
		 * which can update progress and see cancellation through the shared reference.
		 */
		int[] progress = new int[] { 0 };
		DeviceTask.TaskStatus status = TaskStatus.PENDING;
		RemoteNetwork remoteNetwork;
		long timeoutMs = 5000l;
		int repeatCount = 2;
		boolean[] cancelled = new boolean[] { false };
		List<String> addresses;

		DeviceDiscoveryTask(int repeatCount, long timetoutMs,
				List<String> addresses, RemoteNetwork remoteNetwork, String info) {
			this.repeatCount = repeatCount;
			this.addresses = addresses;
			this.remoteNetwork = remoteNetwork;
			this.info = info;
		}

		/**
		 * Clamps the index because progress is incremented before each probe, so after the last
		 * address it equals the list size.
		 */
		public String getCurrentAddress() {
			if (addresses.size() > 0) {
				return addresses.get(Math.min(progress[0], addresses.size() - 1));
			}
			return null;
		}

		@Override
		public void run() {

			try {
				if (addresses == null) {
					// Broadcast mode: each round flushes pending discovery packets, then waits
					// timeoutMs before the next.
					for (int i = 0; i < repeatCount; i++) {
						discoveryScanner.flushPending();
						Thread.sleep(timeoutMs);
					}
				} else {
					if (remoteNetwork == null) {
						for (String address : addresses) {
							// The cancel flag is checked before each address, so a cancelled scan
							// stops after its current address. Each address gets two probes half a
							// second apart.
							if (cancelled[0]) {
								break;
							}
							++progress[0];
							discoveryScanner.sendProbe(InetAddress.getByName(address));
							Thread.sleep(500);
							discoveryScanner.sendProbe(InetAddress.getByName(address));
						}
					} else {
						List<LiteStationDevice> devices = remoteNetwork.scanDevices(
								addresses, progress, cancelled);
						for (LiteStationDevice v : devices) {
							discoveryListener.onDevice(v);
						}
					}
				}
			} catch (Exception e) {
				log.error(Messages.get(""), e);
			}
			// Status becomes COMPLETED even after an exception, which is only logged, so the
			// scheduler always sees the task finish.
			status = TaskStatus.COMPLETED;
		}

		@Override
		public TaskStatus getStatus() {
			return status;
		}

		private void cancel() {
			this.cancelled[0] = true;
		}
	}

	/**
	 * Decides whether a reconnect may be tried now. The delay after the last stats time is
	 * BASE_BACKOFF_MS doubled once per previous attempt, with the exponent capped at 30 so the
	 * shift cannot overflow.
	 */
	public static class ConnectAttemptPolicy {
		final long BASE_BACKOFF_MS = 60000l;
		final int MAX_ATTEMPTS = 5;

		public Date computeNextAttemptTime(Device device, long now) {
			int pow = Math.min(device.getConnectAttemptCount(), 30);
			// For three attempts: 60000 * 2^3 = 480000 ms, so the next attempt is due eight
			// minutes after the last stats time.
			long relative = BASE_BACKOFF_MS * (1l << pow);

			return new Date(device.getLastStatsTime().getTime() + relative);
		}

		/**
		 * Allowed when there are no stats yet or no previous attempts; devices whose parsed
		 * firmware version is at least 5.2 are refused, and a version that cannot be parsed is
		 * logged and ignored.
		 */
		public boolean isConnectAllowed(Device device, long now) {
			if (device.getLastStatsTime() == null) {
				return true;
			}
			if (device.getConnectAttemptCount() <= 0) {
				return true;
			}
			Date nextTime
			
			= computeNextAttemptTime(device, now);
			if (nextTime.before(device.getLastStatsTime())) {
				// next attempt would fall before the last stats time
				return false;
			}
			try {
				FirmwareVersion version = FirmwareVersion.parse(device.getVersion());
				if (version.isAtLeast5_2()) {
					return false;
				}
			} catch (Exception e) {
				log.warn(Messages.get(""), e);
			}
			// Before the backoff time has passed, a connect is still allowed when stats are less
			// than 24 hours old and the last connect was more than an hour ago; otherwise it is
			// refused until the backoff expires.
			if (nextTime.getTime() > now) {
				if (device.getLastConnectTime() != null) {

					final long RETRY_RESET_THRESHOLD_MS = 60l * 60 * 1000;
					final long MAX_BACKOFF_MS = 24l * 60 * 60 * 1000;

					if (device.getLastStatsTime().getTime() + MAX_BACKOFF_MS > now
							&& device.getLastConnectTime().getTime()
									+ RETRY_RESET_THRESHOLD_MS < now) {
						return true;
					}

				}
				return false;
			}
			return true;
		}
	}

	protected DeviceManagerImpl() {

		startTime = new Date();
	}

	/**
	 * The PingManager argument is not stored; the job scheduler and event service are taken here
	 * while the remaining collaborators are autowired.
	 */
	public DeviceManagerImpl(JobScheduler jobScheduler,
			final EventLogService eventLogService, PingManager pingStore) {
		super();
		this.jobScheduler = jobScheduler;
		this.eventService = eventLogService;
		startTime = new Date();

	}

	@Override
	public List<FirmwareFileInfo> parseFirmwareFiles(String product,
			String version) throws ParseException {
		// Builds a version-to-file map from all stored firmware files, then asks the current
		// version for upgrade candidates among those versions and returns their files in the order
		// returned.
		List<FirmwareFileInfo> allFirmwareInfo = FirmwareFileInfo
				.getAllFirmwareFileInfo(entityManager);
		Map<FirmwareVersion, FirmwareFileInfo> mapping = new HashMap<FirmwareVersion, FirmwareFileInfo>();

		for (FirmwareFileInfo f : allFirmwareInfo) {
			FirmwareVersion fv = FirmwareVersion.parse(f.getVersion());
			// For one product type the flash size must match the product: products with the prefix
			// from Messages keep only 8M images, all others drop them.
			if (Messages.get("").equals(fv.getProductType())) {
				if (product.startsWith(Messages.get(""))) {
					if (f.getFlashType() != FlashType.TYPE_8M) {
						continue;
					}

				}
				else {
					if (f.getFlashType() == FlashType.TYPE_8M) {
						continue;
					}
				}
			}
			mapping.put(fv, f);
		}
		FirmwareVersion currentVersion = FirmwareVersion.parse(version);
		List<FirmwareVersion> fvs = currentVersion.findUpgradeCandidates(product,
				mapping.keySet());
		List<FirmwareFileInfo> ret = new ArrayList<FirmwareFileInfo>();
		for (FirmwareVersion fv : fvs) {
			ret.add(mapping.get(fv));
		}
		return ret;
	}

	@Override
	public void applyConfig(Device device, byte[] configBytes) {
		// Parses the config as Java properties and overlays it on the device's latest stats. Each
		// CONFIG attribute is removed from the working map and put back only if the properties
		// contain it, so CONFIG attributes absent from the config disappear from stored stats.
		Properties props = new Properties();
		try {
			InputStream in = new ByteArrayInputStream(configBytes);
			props.load(in);
			Map<String, AttributeValue> vals = Collections.emptyMap();
			Date lastStatsTime = null;
			StatsList list = deviceRepository.getStats(device);
			if (list != null) {
				lastStatsTime = list.lastStatsTime;
				vals = new HashMap<String, AttributeValue>(list.attributeValues);
			}

			Map<String, AttributeValue> devAttrs = new HashMap<String, AttributeValue>(
					vals);

			Map<String, String> written = new HashMap<String, String>();

			for (AttributeDescriptor a : deviceRepository
					.listAttributes(DeviceAttributeCategory.CONFIG)) {
				AttributeValue v = devAttrs.remove(a.getName());
				String pval = (String) props.get(a.getName());
				if (pval != null) {
					// An attribute with no current value is looked up by name in the repository;
					// otherwise the descriptor of the existing value is reused.
					if (v == null) {
						a = deviceRepository.getAttribute(a.getName(), null);

					} else {
						a = v.getAttribute();
					}
					DeviceAttributeValue value = new DeviceAttributeValue(
							(DeviceAttribute) a, device, pval,
							device.getLastStatsTime());
					devAttrs.put(a.getName(), value);
					written.put(a.getName(), pval);
				}
			}
			// The stats keep their previous timestamp, while each new value is stamped with the
			// device's last stats time.
			deviceRepository.storeStats(device, lastStatsTime, (Map) devAttrs);
			DeviceEntryJson deviceEntry = deviceRepository.configCache
					.getConfigCache().getDevice(device.getHwaddr());
			// The config cache entry receives only the CONFIG values written above, and the
			// cache's key set is extended with every property name, including non-attribute ones.
			deviceEntry.setAttributeValues(written);
			deviceRepository.configCache.getConfigCache().addKeys(props.stringPropertyNames());
			String latitudeStr = StringUtils.trimWhitespace((String) props
					.get(LATITUDE_KEY));
			String longitudeStr = StringUtils.trimWhitespace((String) props
					.get(LONGITUDE_KEY));
			// Location is updated only when both coordinates are present and at least one differs;
			// the device is reloaded by id before updateLocation. A non-numeric value throws and,
			// like any failure here, is rethrown wrapped in a RuntimeException.
			if (StringUtils.hasLength(latitudeStr)
					&& StringUtils.hasLength(longitudeStr)) {
				Double latitude = Double.valueOf(latitudeStr);
				Double longitude = Double.valueOf(longitudeStr);
				if (!latitude.equals(device.getLatitude())
						|| !longitude.equals(device.getLongitude())) {
					device = findDeviceById(device.getId());
					updateLocation(device, latitude, longitude);
				}
			}

			deviceRepository.configCache.save();
		} catch (Exception e) {
			throw new RuntimeException(Messages.get("") + device, e);
		}
	}

	@Override
	public void discoverDevices(List<String> addresses, String deviceGroup, String info) {
		// The group name selects the first remote network with that device group; an unknown or
		// null group scans from this host. Scans started here request three rounds.
		RemoteNetwork remoteNetwork = null;
		if (deviceGroup != null) {
			for (RemoteNetwork mgroup : sshAccess.getRemoteNetworks()) {
				if (deviceGroup.equals(mgroup.getDeviceGroup())) {
					remoteNetwork = mgroup;
					break;
				}
			}
		}
		startDiscovery(3, 5000l, addresses, remoteNetwork, info);
	}

	@Override
	public void resetDevice(Device device) {

		// Tries to reconnect a device that reload found silent. A missing last stats time is set
		// to now so the backoff has a base time, and that run then proceeds only when the device
		// has no previous attempts.
		ConnectAttemptPolicy connectionPolicy = new ConnectAttemptPolicy();
		long now = System.currentTimeMillis();
		if (device.getLastStatsTime() == null) {
			log.error(String.format(
					Messages.get(""),
					device));
			device.setLastStatsTime(new Date());
		}
		if (connectionPolicy != null
				&& !connectionPolicy.isConnectAllowed(device, now)) {
			log.debug(String
					.format(Messages.get(""),
							device, device.getConnectAttemptCount(),
							device.getLastConnectTime(),
							connectionPolicy.computeNextAttemptTime(device, now)));
			return;
		}

		// Exactly at MAX_ATTEMPTS (5) the device is marked ERROR and the count is logged; the
		// connect operation is still triggered below.
		if (device.getConnectAttemptCount() == connectionPolicy.MAX_ATTEMPTS) {
			DeviceChangeSet changeSet = new DeviceChangeSet(device);
			changeSet.setMcStatus(MCStatus.ERROR);
			eventService.notifyDeviceUpdate(changeSet);
			String msg = String.format(
					Messages.get(""),
					device.getConnectAttemptCount());
			eventService.recordEvent(EventType.DEVICE_STATE_TRANSITION, msg, device);
			log.error(String.format(Messages.get(""), device, msg));
		}

		try {
			triggerOperation(device, new LastContactBeforeFireTrigger(
					new Date()));
		} catch (DuplicateJobInstanceException e) {
			log.warn(String.format(
					Messages.get(""), device,
					e.getMessage()));
		}
	}

	/**
	 * Synchronized so concurrent callers start at most one scanner. A single address with no
	 * remote network is probed directly and no job is created.
	 */
	private synchronized void startDiscovery(int repeatCount, long timeoutMs,
			List<String> addresses, RemoteNetwork remoteNetwork, String info) {
		if (discoveryScanner == null) {
			discoveryScanner = startDiscoveryThread();
			discoveryScanner.addListener(discoveryListener);
		}
		if (remoteNetwork == null && addresses != null && addresses.size() == 1) {
			try {

				// ping
				discoveryScanner.sendProbe(InetAddress.getByName(addresses.get(0)));
			} catch (Exception e) {
				log.error(Messages.get("") + addresses.get(0), e);
			}

			return;
		}

		// Job names end in an address or broadcast suffix, so the scheduler allows one scan of
		// each kind at a time.
		String name = DeviceDiscoveryTask.class.getName() + (addresses != null
				&& addresses.size() > 0 ? Messages.get("-addresses") : Messages.get("-broadcast"));

		try {
			DeviceDiscoveryTask actualTask = new DeviceDiscoveryTask(
					repeatCount, timeoutMs, addresses, remoteNetwork, info);
			jobScheduler.submit(name, actualTask, null);
		} catch (DuplicateJobInstanceException e) {
			// On a duplicate name, a running address scan is reported by its info text; if only
			// the broadcast scan is running the original exception is rethrown.
			List<DeviceDiscoveryTask> runningTasks = jobScheduler
					.getJobsOfType(DeviceDiscoveryTask.class);
			for (DeviceDiscoveryTask task : runningTasks) {
				if (task.addresses == null) {
					continue;
				}
				throw new RuntimeException(Messages.get("")
						+ task.getInfo());
			}
			throw e;
		}
	}

	@Override
	public byte[] exportConfig(Device device) throws Exception {
		return operationDispatcher.createProxy(device).readConfig();
	}

	@Override
	public DeviceHeartbeatTask getDeviceStatus(Device device) {
		// One heartbeat job per device id, named after the class plus the id.
		String taskName = DeviceHeartbeatTask.class.getName() + device.getId();

		Runnable action = jobScheduler.getJob(taskName);
		if (action == null) {
			DeviceHeartbeatTask actualAction = new DeviceHeartbeatTask(device);

			// A duplicate means another caller submitted the same job first, so the job is fetched
			// again; if it already finished and is gone, the unsubmitted local instance is
			// returned.
			try {
				jobScheduler.submit(taskName, actualAction, null);
			} catch (DuplicateJobInstanceException e) {
			}
			action = jobScheduler.getJob(taskName);
			if (action == null) {
				action = actualAction;
			}
		}
		return (DeviceHeartbeatTask) action;
	}

	@Override
	public Device findDeviceByHwaddr(String hwaddr) {
		return deviceRepository.getDeviceByHwaddr(hwaddr);
	}

	@Override
	@Transactional
	public DeviceOperation startFirmwareUpgrade(Device device,
			FirmwareFileInfo firmware, String username, String password) throws Exception {
		// SETUP context with the given credentials wrapped in a FirmwareUpgrader; the upgrader
		// itself is returned so callers can follow its progress.
		DeviceContext deviceAction = createOperation(device, OperationMode.SETUP);
		deviceAction.setIdentitySource(new IdentitySource(username, password));
		AbstractDeviceOperation upgrader = new FirmwareUpgrader(
				entityManager, deviceAction, firmware);
		operationDispatcher.execute(upgrader);
		eventService.recordEvent(EventType.DEVICE_PROVISIONING_SCHEDULED,
				Messages.get(""), device);
		return upgrader;
	}

	@Override
	public void rebootDevice(Device d) throws Exception {
		operationDispatcher.createProxy(d).rebootAsync();
	}

	@Override
	@Transactional
	public void upgradeFirmware(final List<Device> devices,
			final FirmwareFileInfo firmware, IdentitySource identity) throws Exception {
		// read the image in this transaction: callers hand over file infos of other persistence contexts
		byte[] firmwareImage = entityManager.find(FirmwareFileInfo.class, firmware.getId()).getFirmwareFile().getData();

		// The group is sized to the device count; each task reports completion or failure to it
		// through onItemFinished, and failures also call release.
		GroupContext group = new GroupContext(devices.size());
		group.items = new ArrayList<>(devices.size());
		boolean success = false;
		try {
			for (final Device device : devices) {
				final FirmwareUpgradeTask task = jobScheduler
						.getBean(FirmwareUpgradeTask.class);
				task.setDevice(deviceRepository.getDeviceById(device.getId()));
				task.setIdentitySource(identity);
				task.setFirmwareImage(firmwareImage);
				task.setTargetVersion(firmware.getVersion());
				task.setGroup(group);
				task.addProgressListener(new DeviceOperationProgressListener() {

					// A successful upgrade of a managed device starts a new connect operation so
					// it reports its new version.
					@Override
					public void onChange(DeviceOperation deviceTask) {
						if (deviceTask.getStatus() == TaskStatus.COMPLETED) {
							Device device = deviceTask.getDevice();
							if (device.getMcStatus().isManaged()) {
								try {
									DeviceManagerImpl.this
									.triggerOperation(device,
											(AbstractDeviceOperation.Trigger) null);
								} catch (DuplicateJobInstanceException e) {
									log.warn(String.format(
											Messages.get(""), device,
											e.getMessage()));
								}
							}
							group.onItemFinished();
						}
						else if (deviceTask.getStatus() == TaskStatus.FAILED) {
							group.release();
							group.onItemFinished();
						}
					}
				});
				((List) group.items).add(operationDispatcher.execute(task));
				String msg = String.format(Messages.get(""),
						firmware.getVersion());
				eventService.recordEvent(
						EventType.DEVICE_FIRMWARE_UPGRADE_SCHEDULED, msg,
						device);
			}
			success = true;
		} finally {
			// If any task setup or submission throws, the group is cancelled; tasks already
			// executed stay in group.items for cancel to reach.
			if (!success) {
				log.warn(Messages.get(""));
				group.cancel();
			}
		}
	}

	@Override
	public List<FirmwareFileInfo> getFirmwareFiles() {
		// Returns every stored firmware file, unfiltered by product or version.
		return FirmwareFileInfo.getAllFirmwareFileInfo(entityManager);
	}
}
