/*
 * Holds a JSON-marshallable cache of per-device configuration: a set of keys plus a map from
 * device UUID to an entry with an optional crc and attribute name-value pairs. getDevice creates
 * and registers a missing entry, while optDevice only looks one up and returns null when it is
 * absent. The main method marshals a sample instance to a string and reads it back with the same
 * marshaller.
 */
package com.alvavia.mc.device;

import com.twolattes.json.Entity;
import com.twolattes.json.Json;
import com.twolattes.json.Marshaller;
import com.twolattes.json.TwoLattes;
import com.twolattes.json.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.Messages;

@Entity
public class DeviceConfigurationCacheJson {
	
	@Value
	private Set<String> keys = new HashSet<String>();
	
	@Value
	private Map<String,DeviceEntryJson> devices = new HashMap<String, DeviceConfigurationCacheJson.DeviceEntryJson>();
	
	/**
	 * Lazily adds an empty entry on the first request, so repeated calls for one UUID return the
	 * same object.
	 */
	public DeviceEntryJson getDevice(String deviceUuid) {
		DeviceEntryJson ent = devices.get(deviceUuid);
		if (ent == null) {
			ent = new DeviceEntryJson();
			devices.put(deviceUuid, ent);
		}
		return ent;
	}
	
	public Set<String> getKeys() {
		return keys;
	}
	
	public static void main(String[] args) throws Exception {
		Marshaller marshaller = TwoLattes.createMarshaller(DeviceConfigurationCacheJson.class);
		DeviceConfigurationCacheJson confs = new DeviceConfigurationCacheJson();
		DeviceEntryJson dev0 = new DeviceEntryJson();
		dev0.crc = "ddd1";
		confs.devices.put(Messages.get(""), dev0);
		DeviceEntryJson dev1 = new DeviceEntryJson();
		dev1.crc = "ddd2";
		confs.devices.put(Messages.get(""), dev1);
		String json = marshaller.marshall(confs).toString();
		DeviceConfigurationCacheJson conf3 = (DeviceConfigurationCacheJson) marshaller.unmarshall((Json.Object) Json.fromString(json), null);
	}

	@Entity
	public static class DeviceEntryJson {
		@Value(optional = true)
		public String crc;
		
		@Value
		private Map<String,String> attributeValues = new HashMap<String, String>();

		public void setAttributeValues(Map<String, String> attributeValues) {
			this.attributeValues = attributeValues;
		}

		public Map<String, String> getAttributeValues() {
			return attributeValues;
		}
		
		/**
		 * Private, so code outside this class gets entries through getDevice.
		 */
		private DeviceEntryJson() {}
	}
	
	/**
	 * addKeys holds this instance's lock while adding, while getKeys returns the set field itself
	 * rather than a copy.
	 */
	public synchronized void addKeys(Collection<String> keys) {
		this.keys.addAll(keys);
	}
	
	public DeviceEntryJson optDevice(String deviceUuid) {
		return devices.get(deviceUuid);
	}
	
}
