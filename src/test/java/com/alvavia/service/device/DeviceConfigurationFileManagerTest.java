/*
 * Saves two configuration backups for one device in a temporary directory, then reads them back
 * through getConfigFiles. It sorts them by backup date with the comparator the store provides and
 * checks their order, names and stored bytes. The TemporaryFolder rule gives each run an empty
 * root and removes it afterwards.
 */
package com.alvavia.service.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceConfigFileDescriptor;
import com.alvavia.mc.device.LiteStationDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration backup store keeps the backups of a device and lists them newest first.
 */
public class DeviceConfigurationFileManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesTwoBackupsAndListsThemNewestFirst() throws Exception {
        DeviceConfigurationFileManager store = new DeviceConfigurationFileManager(new File(folder.getRoot(), "configBackups"));
        Device device = new LiteStationDevice("00:15:6D:00:00:01", "127.0.0.1", "NanoStation");

        store.saveBackup("radio.1.mode=master\n".getBytes("UTF-8"), device, null, "before upgrade");
        store.saveBackup("radio.1.mode=managed\n".getBytes("UTF-8"), device, null, "after upgrade");

        List<DeviceConfigFileDescriptor> backups =
                new ArrayList<DeviceConfigFileDescriptor>(store.getConfigFiles(device).values());
        // Passing false as the second argument yields newest first here: the backup saved second
        // must come out at index 0.
        Collections.sort(backups, DeviceConfigurationFileManager.comparatorFor(DeviceConfigFileDescriptor.Property.backupDate, false));

        assertEquals(2, backups.size());
        assertEquals("after upgrade", backups.get(0).getBackupName());
        assertEquals("before upgrade", backups.get(1).getBackupName());
        // The newest descriptor must resolve to the exact bytes of the second save.
        assertArrayEquals("radio.1.mode=managed\n".getBytes("UTF-8"), store.getConfigBytes(backups.get(0)));
    }
}
