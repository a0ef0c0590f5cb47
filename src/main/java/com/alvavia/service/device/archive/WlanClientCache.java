/*
 * Tracks which WLAN client MAC addresses belong to which device and persists them together with a
 * device configuration cache. clientsByDevice maps each device id to its client MACs, and
 * clientToDevice maps each MAC back to one device. mapClient keeps the two maps in step by
 * removing a MAC from its previous device's set when it moves. The constructor loads the
 * per-device sets and the configuration cache from their files when those exist. save writes them
 * back, while the reverse map is rebuilt on load.
 */
package com.alvavia.service.device.archive;

import com.twolattes.json.Json;
import com.twolattes.json.Marshaller;
import com.twolattes.json.TwoLattes;
import com.alvavia.mc.device.DeviceConfigurationCacheJson;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

import unnamed.Messages;

public class WlanClientCache {

    private File clientsFile;
    private Map<String, Set<String>> clientsByDevice =   new ConcurrentHashMap<String,Set<String>>();
    /**
     * Reverse index from MAC to device; save does not write it, and loadClients rebuilds it
     * through mapClient.
     */
    private Map<String, String> clientToDevice =
                    new ConcurrentHashMap<String, String>();

    private static final Logger LOG = LoggerFactory.getLogger(WlanClientCache.class);

    private File configFile;
    private DeviceConfigurationCacheJson configCache = new DeviceConfigurationCacheJson();

    public DeviceConfigurationCacheJson getConfigCache() {
        return configCache;
    }

    /**
     * blocked is consulted only by setClients and is not part of the saved file.
     */
    public static class WlanClientInfo {
        public String mac;
        public boolean blocked;
        protected String name;
    }

    /**
     * Replaces the device's whole set, blocked MACs included, but only unblocked MACs are claimed
     * in clientToDevice, so a blocked MAC is not taken from another device's set. A null list
     * leaves the device with an empty set.
     */
    public void setClients(String deviceId, List<WlanClientInfo> clients) {
        Set<String> allClients = new HashSet<String>();
        if(clients != null) {
          for (WlanClientInfo oc : clients) {
              allClients.add(oc.mac);
              if(!oc.blocked)
                mapClient(oc.mac, deviceId);
          }
        }
        clientsByDevice.put(deviceId, allClients);
    }

    private void mapClient(String mac, String deviceId) {
        // The previous device's set loses the MAC only when the device changes; remapping a MAC to
        // the same device leaves that set alone.
        String old = clientToDevice.put(mac, deviceId);
        if(old != null && !deviceId.equals(old)) {
            Set<String> clients = clientsByDevice.get(old);
            if(clients != null)  clients.remove(mac);
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers appear in the cache and in the
     * next save.
     */
    public Map<String, Set<String>> getClientsByDevice() {
        return clientsByDevice;
    }

    /**
     * Synchronized so two saves never write the files at once. Both writes share one try block, so
     * if writing the clients file fails the configuration file is not written; errors are only
     * logged. The clients JSON is indented by 3 spaces.
     */
    public synchronized void save() {
        try {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Set<String>> ds : clientsByDevice.entrySet()) {
                object.put(ds.getKey(), ds.getValue());
            }
            String data = object.toString(3);
            FileCopyUtils.copy(data.getBytes("UTF-8"), clientsFile);

            Marshaller cacheMarshaller = TwoLattes.createMarshaller(DeviceConfigurationCacheJson.class);
            {
                Json.Value js = cacheMarshaller.marshall(configCache);
                String xml = js.toString();
                FileCopyUtils.copy(xml.getBytes("UTF-8"), configFile);
            }


        } catch (Exception ex) {
            LOG.error(Messages.get(""), ex);
        }
    }

    public void addClient(String mac, String deviceId) {
        // A null device id is ignored; otherwise the device's set is created on first use.
        if(deviceId == null)
            return;
        Set<String> clients = clientsByDevice.get(deviceId);
        if(clients == null) {
            clients = new HashSet<String>();
            clientsByDevice.put(deviceId, clients);
        }
        clients.add(mac);
        mapClient(mac, deviceId);
    }

    /**
     * Only an IOException while reading is caught and logged, and configCache then keeps its
     * default instance.
     */
    private void loadConfig() {
        try {
            Marshaller cacheMarshaller = TwoLattes.createMarshaller(DeviceConfigurationCacheJson.class);
            String xml = new String(FileCopyUtils.copyToByteArray(configFile));

            configCache = (DeviceConfigurationCacheJson) cacheMarshaller.unmarshall(
                    (Json.Object)Json.fromString(xml),
                    null);
        } catch (IOException ex) {
            LOG.error(Messages.get("") + configFile, ex);
        }
    }

    private void loadClients() {
        try {
            byte[] clientsStr = FileCopyUtils.copyToByteArray(clientsFile);
            JSONObject object = new JSONObject(new String(clientsStr, "UTF-8"));

            // Keys are device ids. Every stored MAC is mapped, since the blocked flag is not
            // saved; a MAC listed under two devices ends up only in the set of whichever key is
            // read later.
            Iterator it = object.keys();
            while(it.hasNext()) {
                String deviceMac = it.next().toString();
                JSONArray list = object.getJSONArray(deviceMac);
                Set<String> clients = new HashSet<String>(list.length());
                for(int i =0; i < list.length(); i++) {
                    clients.add(list.getString(i));
                    mapClient(list.getString(i), deviceMac);
                }
                clientsByDevice.put(deviceMac, clients);
            }
        } catch (Exception ex) {
            LOG.error(Messages.get(""), ex);
        }
    }

    public WlanClientCache(File dataDir) {

        // The clients file sits in the JVM temporary directory, not under dataDir, while the
        // configuration file is in dataDir/conf. Each file is loaded only if it exists, so a first
        // start begins with empty maps and the default configuration cache.
        clientsFile = new File(new File(System.getProperty(Messages.get("java.io.tmpdir"))), Messages.get("wlanClients.json"));
        if(clientsFile.exists()) loadClients();

        File conf = new File(dataDir, Messages.get("conf"));
        configFile = new File(conf, Messages.get("deviceConfigCache.json"));
        if(configFile.exists()) loadConfig();

    }
}
