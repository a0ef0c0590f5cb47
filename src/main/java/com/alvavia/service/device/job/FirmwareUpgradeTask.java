/*
 * Upgrades one device's firmware over SSH. It uploads the image by SCP and, if grouped, waits at a
 * group barrier so the devices of a group flash together. It then runs the flash command and waits
 * for the device to reboot and reconnect before it records success. Upload progress arrives
 * through onProgress and feeds updateProgress, while the stage field tracks which of the two steps
 * is under way. GroupContext is shared by the tasks of a group: its latch is the barrier used in
 * awaitAll, and its pending counter lets the last finisher log one summary event. Exceptions from
 * performUpgrade are caught in doWork and passed to reportFailure.
 */
package com.alvavia.service.device.job;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.heartbeat.DeviceMessageProcessorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

import unnamed.Messages;

public class FirmwareUpgradeTask extends SshDeviceConnector implements Runnable, SshDeviceConnector.ScpProgressCallback {

	/**
	 * The constructor sizes both the latch and pending to the number of members. The latch is a
	 * one-shot barrier, and pending counts finished members.
	 */
	public static class GroupContext {
		private AtomicInteger pending = new AtomicInteger(1);
		private CountDownLatch latch;
		private boolean cancelled = false;
		public List<DeviceOperation> items;
		
		/**
		 * Counts down once without waiting. A member that will not reach awaitAll can free its
		 * slot this way, so the others are not left blocked.
		 */
		public void release() {
			latch.countDown();
		}
		
		protected int getItemCount() {
			return items.size();
		}
		
		/**
		 * Each member counts itself in and then waits until all members have arrived. A cancel
		 * seen before or after the wait becomes an InterruptedException.
		 */
		protected void awaitAll() throws Exception {
			if(cancelled) throw new InterruptedException(Messages.get(""));
			latch.countDown();
			latch.await();
			if(cancelled) throw new InterruptedException(Messages.get(""));
		}
		
		public void cancel() {
			cancelled = true;
			while(latch.getCount() > 0)
				latch.countDown();
		}
		
		/**
		 * The member that brings pending to zero counts the FAILED operations in items and records
		 * one success or failure event with the total and the failure count. For example, 4 items
		 * with 1 failed give a failure event carrying 4 and 1. A group of one logs nothing here.
		 */
		public void onItemFinished() {
			int pending = this.pending.decrementAndGet();
			
			if(getItemCount() > 1 && pending == 0) {
				int failureCount = 0;
				for(DeviceOperation info : items) {
					if(info.getStatus() == DeviceTask.TaskStatus.FAILED) failureCount++;
				}
				EventLog.EventType eventType = failureCount == 0 ? EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_SUCCESS : EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE;
				String message = String.format(Messages.get(""), getItemCount(), failureCount);
				ServiceLocator.getEventLogService().recordEvent(eventType, message, null);
			}
		}
		
		public GroupContext(int size) {
			this.latch = new CountDownLatch(size);
			this.pending = new AtomicInteger(size);
		}
	}
	
	/**
	 * Buffers output byte by byte. When parseProgress is set, it rescans the whole buffer after
	 * every byte and parses the number captured after the last progress marker as the task's
	 * percent.
	 */
	private class FirmwareFlashResponseStream extends OutputStream {
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private boolean parseProgress = false;
		
		public FirmwareFlashResponseStream(boolean parseProgress) {
			this.parseProgress = parseProgress;
		}
		
		@Override
		public void write(int c) throws IOException {
			// bufferovat
			buffer.write(c);
			if(!parseProgress) return;
			String buffString = new String(buffer.toByteArray());
			
			int progress = FirmwareUpgradeTask.this.getProgress();
			
			try {
				int idx = buffString.lastIndexOf(Messages.get("Writing"));
				if(idx > 0) {
					Matcher matcher = Pattern.compile(Messages.get("Writing\\D*(\\d+)%")).matcher(buffString);
					if(matcher.find(idx)) {
						progress = Integer.parseInt(matcher.group(1));
						
						// Progress is updated and logged only when the percent changes. Otherwise
						// every byte of the same line would log again.
						if(progress != FirmwareUpgradeTask.this.getProgress()) {
							FirmwareUpgradeTask.this.updateProgress(progress, buffString);
							// patchni progres
							FirmwareUpgradeTask.this.log.info(String.format(Messages.get(""), progress, buffString));
						}
					}
				}
			}
			catch(Throwable ex) {
				// Parse and update errors are logged and swallowed, so writing to the stream never
				// fails the command that produces the output.
				FirmwareUpgradeTask.this.log.error(Messages.get(""), ex);
			}
		}
		
	}
	
	private GroupContext group;
	private final LogProvider log = Logging.getLogProvider(FirmwareUpgradeTask.class);
	private byte[] firmwareImage;
	private String targetVersion;
	/**
	 * Reported by getCompletedSteps out of a total of 2. It is 0 before the upload, 1 during the
	 * upload and group wait, and 2 from flashing on.
	 */
	private int stage = 0;
	
	public FirmwareUpgradeTask(SshConnectionFactory sshConnectionFactory) {
		super();
		this.sshConnectionFactory = sshConnectionFactory;
	}
	/**
	 * UNBOUNDED makes JobScheduler.submit use its unbounded executor. Group members block in
	 * awaitAll until all arrive, so a bounded pool smaller than the group could not hold them all
	 * at once.
	 */
	@Override
	public DeviceTask.ConcurrencyMode getConcurrencyMode() {
		return DeviceTask.ConcurrencyMode.UNBOUNDED;
	}

	@Override
	public void onProgress(long bytesTransferred, long totalBytes,	String filename) {
		String logMessage = Messages.get("");
		int percent = this.getProgress();
		logMessage = String.format(logMessage, filename, bytesTransferred, totalBytes);
		// Percent comes from the byte counts when the total is known: 512 of 2048 bytes gives 25.
		// With a zero total the current progress is kept, so nothing is updated.
		if(totalBytes > 0) percent = (int) (bytesTransferred * 100 / totalBytes);
		log.debug(String.format(Messages.get(""), percent, logMessage));

		if(percent != this.getProgress())
			this.updateProgress(percent, logMessage);
	}
	
	@Override
	public String getDisplayName() {
		return Messages.get("");
	}
	
	@Override
	public int getCompletedSteps() {
		return stage;
	}

	@Override
	public int getTotalSteps() {
		return 2;
	}

	/**
	 * Exceptions from the upgrade are turned into a failure event here instead of propagating out
	 * of doWork.
	 */
	@Override
	protected void doWork(final SshConnectionFactory.SshConnection connection) throws Exception {
		try {
			performUpgrade(connection);
		}catch(Exception ex) {
			String message = String.format(Messages.get(""), ex.getMessage(), getMessage2());
			this.reportFailure(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE, message, ex);
		}
	}
	
	private void performUpgrade(SshConnectionFactory.SshConnection connection) throws Exception {
		// pokud je zarizeni jiz na pozadovane verzi, nic nedelej
		if(targetVersion.equals(getDevice().getVersion())) {
			// The task goes through reportFailure with a built exception and returns before any
			// upload.
			String message = Messages.get("") + getDevice().getVersion();
			this.reportFailure(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE, message, new Exception(message));
			return;
		}
		stage = 1;
		this.updateProgress(0, Messages.get(""));
		String token = getOrCreateToken(connection);
		String firmwarePath = Messages.get("/tmp/fwupdate-") + token + Messages.get(".bin"); // upload file to remote server

		ByteArrayInputStream buffStream = new ByteArrayInputStream(this.firmwareImage);
		// The upload reads from memory with this task as the SCP callback, so onProgress drives
		// the percentage during the transfer.
		scpPut(connection.getSession(), buffStream, firmwareImage.length, firmwarePath, this);

		if(group != null) {
			// Members that have already counted down: with 6 items and a latch count of 4, this
			// shows 2.
			long completed = (group.getItemCount() - group.latch.getCount());
			String message = String.format(Messages.get(""), completed);
			
			updateProgress(100, message);
			
			group.awaitAll(); // wait for the other devices of the group
		}
		stage = 2;
		// Duration hint in seconds for the flash command. It is 10, plus half the group size, plus
		// 300 when the MTD listing contains the checked marker; for example, a group of 8 with the
		// marker gives 10 + 4 + 300 = 314. Ungrouped tasks skip the listing and use 10.
		int expectedDuration = 10;
		if(group != null) {
			expectedDuration += group.getItemCount()/2; // seconds
			
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			this.execOnConnection(connection, Messages.get("cat /proc/mtd"), buff, null, 0);
			if(buff.toString("UTF-8").contains(Messages.get("u-boot"))) {
				expectedDuration += 300;
			}
		}
		
		String flashCommand = Messages.get("fwupdate -m ") + firmwarePath + Messages.get(" -d ") + expectedDuration;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stdout and stderr share one buffer, so both the failure message and the reboot-delay
		// parse see all the output. Only a positive exit status counts as failure.
		int result = this.execOnConnection(connection, flashCommand, out, out, 0);
		String cmdMessage = new String(out.toByteArray());
		if(result > 0) {
			String message = String.format(Messages.get(""),flashCommand,result,cmdMessage);
			reportFailure(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE, message, new Exception(message));
			return;
		}
		
		// A delay announced by the command replaces the 300-second default. The wait is always at
		// least 60 seconds, so an announced 20 becomes 60000 ms and 120 becomes 120000 ms.
		Matcher matcher = Pattern.compile(Messages.get("Rebooting in (\\d+) seconds")).matcher(cmdMessage);
		int wait = 300; // seconds to wait
		if(matcher.find()) {
			wait = Integer.parseInt(matcher.group(1));
			log.info(String.format(Messages.get(""), wait));
		}
		updateProgress(100, cmdMessage);
		int waitMillis = 60000;
		
		wait = Math.max(wait * 1000, waitMillis);
		
		int minOfflineMillis = 30000;

		
		// Registers a heartbeat listener for this device so heartbeats during the reboot are
		// captured. The finally block unregisters it on every exit path.
		AbstractDeviceOperation.DeviceHeartbeatListener listener = new AbstractDeviceOperation.DeviceHeartbeatListener(this.getDevice());
		
		ConnectAttemptListener connectListener = new ConnectAttemptListener(listener, Messages.get(""), wait);
		
		try {
			DeviceMessageProcessorImpl.heartbeatDevices.put(listener.device, listener.device);
			ServiceLocator.getEventLogService().addListener(listener);
			
			connectListener.hasReportedIn(wait, wait, 0);

			long startTime = System.currentTimeMillis();
			long currentTime = 0;
			// Sleeps in 2-second steps for the first minute whatever the device's state, giving it
			// time to go down before SSH reconnection is tried.
			while((currentTime) < waitMillis) {
				Thread.sleep(2000);
				
				connectListener.hasReportedIn(0, 0, 0);
				currentTime = System.currentTimeMillis() - startTime;
			}

			// Waits for SSH for the rest of the window: 60000 ms more when the wait is 120000 ms,
			// and 0 when it is 60000 ms. A final 30-second attempt follows before the device is
			// reported as not returning.
			boolean connected = sshConnectionFactory.waitForConnect(listener.device, wait - waitMillis, 5000, connectListener);
			
			if(!connected) connected = sshConnectionFactory.waitForConnect(listener.device, minOfflineMillis, 3000, connectListener);
			
			if(!connected)
			{
				String message = String.format(Messages.get(""), wait/1000);
				this.reportFailure(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE, message, new Exception(message));
				return;
			}
			
		}finally {
			// odregistrace heartbeatu
			DeviceMessageProcessorImpl.heartbeatDevices.remove(listener.device);
			ServiceLocator.getEventLogService().removeListener(listener);
		}

		// prereg info o tom kde je
		Device newDevice = listener.updatedDevices.poll();
		// Takes the IP address from the first device update the listener captured, if there is
		// one.
		if(newDevice != null) {
			this.getDevice().setIpaddr(newDevice.getIpaddr());
		}
		Device dev = this.getDevice();
		dev.setIpaddr(this.getDevice().getIpaddr());
		
		// A successful reconnect resets the connect-attempt counter.
		dev.setConnectAttemptCount(0);
		
		// pro neridena
		if(!dev.getMcStatus().isManaged()) {
			dev.setVersion(targetVersion);	
		}
		String message = String.format(Messages.get(""), targetVersion);
		reportEvent(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_SUCCESS, message);	
	}
	
	public void setFirmwareImage(byte[] firmwareImage) {
		this.firmwareImage = firmwareImage;
	}
	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}
	public void setGroup(GroupContext group) {
		// A null group leaves the task ungrouped, with no barrier and no group-based duration.
		this.group = group;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append(Messages.get(""), getDevice()).append(Messages.get(""),getMessage2()).append(Messages.get(""),stage).toString();
	}
	
	public void setIdentitySource(IdentitySource identitySource) {
		this.identitySource = identitySource;
	}

}
