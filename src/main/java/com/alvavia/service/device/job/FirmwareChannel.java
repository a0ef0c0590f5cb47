/*
 * Declares what a device's firmware channel offers: reboot, channel and station queries, config
 * read and write, and command execution. Async is a method annotation kept at runtime, and it tags
 * writeConfig(byte[]) and rebootAsync. BatchSynchronization holds every device of a batch at a
 * shared latch until all have reported or the batch is cancelled. ConfigContext is a plain holder
 * for config data.
 */
package com.alvavia.service.device.job;

import com.alvavia.mc.device.Device;

import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import unnamed.Messages;

public interface FirmwareChannel {
	/**
	 * RUNTIME retention lets the tag be read by reflection from the interface's methods.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD})
	public @interface Async{};
	void reboot() throws Exception;
	byte[] readChannels(String countryCode, boolean outdoor, boolean ht40, boolean twoChains) throws Exception;
	ConfigContext getConfig() throws Exception;
	byte[] getStationList() throws Exception;
	byte[] readConfig() throws Exception;
	@Async
	void writeConfig(byte[] config) throws Exception;
	@Async
	void rebootAsync() throws Exception;
	class BatchSynchronization {
		private final List<Device> devices;
		private CountDownLatch latch;
		private boolean cancelled = false;
		private final Map<Device,DeviceContext> jobsByDevice = new ConcurrentHashMap<Device,DeviceContext>();
		public void markDone() {
			
		}
		
		protected long getCompletedCount() {
			// This counts the devices that have counted down so far. With five devices and a latch
			// count of 2, it is 3. After cancel it equals the device count.
			return devices.size() - latch.getCount();
		}
		
		public BatchSynchronization(List<Device> devices) {
			this.devices = devices;
			this.latch = new CountDownLatch(devices.size());
		}
		
		/**
		 * Drains the latch so that each thread blocked in reportProgress wakes up and then throws
		 * on the cancelled flag.
		 */
		public void cancel() {
			cancelled = true;
			while(latch.getCount() > 0)
				latch.countDown();
		}
		
		protected int getDeviceCount() {
			return devices.size();
		}
		
		/**
		 * Registers the caller's context and counts it down. It then pushes the message at 100
		 * percent to every context registered so far and blocks until all devices have arrived. A
		 * cancel before or during the wait ends in InterruptedException.
		 */
		protected void reportProgress(DeviceContext context, String message) throws Exception { 
			jobsByDevice.put(context.getDevice(), context);
			if(cancelled) throw new InterruptedException(Messages.get(""));
			latch.countDown();
			
			for(DeviceContext job : jobsByDevice.values()) {
				job.updateProgress(100, message);
			}
			
			latch.await();
			if(cancelled) throw new InterruptedException(Messages.get(""));
		}
		
		public void countDown() {
			latch.countDown();
		}
	}
	
	class ConfigContext {
		public String script;
		public String channels;
		public byte[] payload;
		public String boardProperties;
	}
	void writeConfig(byte[] config, BatchSynchronization sync) throws Exception;
	void runCommand(String command, OutputStream out) throws Exception;
}
