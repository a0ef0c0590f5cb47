/*
 * Manages configuration backups on disk. Each device gets a folder named after its sanitized
 * hardware address, and each backup is one file whose name carries a millisecond time (which is
 * both the id and the date) and the URL-encoded backup name. getConfigFiles() rebuilds the
 * descriptors by parsing file names, and ignores files that do not fit the pattern. saveBackup()
 * writes a new file under a unique time, then prunes the oldest files beyond the requested count.
 * getConfigBytes() reads a descriptor's file back.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceConfigFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device configuration backup store (bean "deviceConfigurationFileManager").
 * Each device has a directory named after its MAC address below the store directory; each backup is one file
 * named {@code <backup time in ms>_<URL-encoded backup name>.cfg}. The backup time is also the backup id.
 */
public class DeviceConfigurationFileManager {

    public static class FileNameCharacterConstants {
        public static final String DEVICE_ATTRIB_DELIMITER = "_";
        public static final String FILE_EXTENSION = ".cfg";
    }

    private final File directory;

    public DeviceConfigurationFileManager(File directory) {
        this.directory = directory;
    }

    /**
     * Orders configuration backups by the given property, descending when {@code ascending} is false.
     */
    public static Comparator<DeviceConfigFileDescriptor> comparatorFor(final DeviceConfigFileDescriptor.Property property,
            final boolean ascending) {
        // Nulls sort first in ascending order. Any property other than id or backupName falls
        // through to the date.
        return new Comparator<DeviceConfigFileDescriptor>() {
            public int compare(DeviceConfigFileDescriptor a, DeviceConfigFileDescriptor b) {
                int ret;
                switch (property) {
                case id:
                    ret = compareValues(a.getId(), b.getId());
                    break;
                case backupName:
                    ret = compareValues(a.getBackupName(), b.getBackupName());
                    break;
                default:
                    ret = compareValues(a.getBackupDate(), b.getBackupDate());
                    break;
                }
                // Descending order simply negates the ascending result.
                return ascending ? ret : -ret;
            }
        };
    }

    private static <T extends Comparable<T>> int compareValues(T a, T b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /**
     * Replaces every character that is not safe in a file name.
     */
    public static String sanitizeFileName(String name) {
        // For example, "00:1A:2b" becomes "00_1A_2b".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private File getDeviceDirectory(Device device) {
        return new File(directory, sanitizeFileName(device.getHwaddr()));
    }

    /**
     * The stored configuration backups of a device, by id, oldest first.
     */
    public Map<Long, DeviceConfigFileDescriptor> getConfigFiles(Device device) {
        List<DeviceConfigFileDescriptor> files = new ArrayList<DeviceConfigFileDescriptor>();
        // listFiles returns null when the folder does not exist yet, which yields an empty map.
        File[] list = getDeviceDirectory(device).listFiles();
        if (list != null) {
            for (File f : list) {
                String fileName = f.getName();
                // The id ends at the first underscore, so names may contain underscores. A leading
                // underscore, a non-file or a name without ".cfg" is skipped.
                int sep = fileName.indexOf(FileNameCharacterConstants.DEVICE_ATTRIB_DELIMITER);
                if (!f.isFile() || sep < 1 || !fileName.endsWith(FileNameCharacterConstants.FILE_EXTENSION)) {
                    continue;
                }
                long time;
                try {
                    // A non-numeric prefix means the file is not a backup, so it is skipped. For
                    // example, "1234_my+cfg.cfg" gives id 1234 and name "my cfg".
                    time = Long.parseLong(fileName.substring(0, sep));
                } catch (NumberFormatException e) {
                    continue;
                }
                String name = decode(fileName.substring(sep + 1,
                        fileName.length() - FileNameCharacterConstants.FILE_EXTENSION.length()));
                files.add(new DeviceConfigFileDescriptor(Long.valueOf(time), name, new Date(time), f));
            }
        }
        // Id and date come from the same number, so sorting by date also orders by id. The
        // LinkedHashMap keeps that oldest-first order for callers, and saveBackup relies on it
        // when pruning.
        Collections.sort(files, comparatorFor(DeviceConfigFileDescriptor.Property.backupDate, true));
        Map<Long, DeviceConfigFileDescriptor> ret = new LinkedHashMap<Long, DeviceConfigFileDescriptor>();
        for (DeviceConfigFileDescriptor d : files) {
            ret.put(d.getId(), d);
        }
        return ret;
    }

    /**
     * The contents of a stored configuration backup.
     */
    public byte[] getConfigBytes(DeviceConfigFileDescriptor descriptor) throws IOException {
        File file = descriptor.getFile();
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file length at this moment. The loop stops at end of
            // stream, when read returns -1, or when the buffer is full.
            byte[] ret = new byte[(int) file.length()];
            int pos = 0;
            int n;
            while (pos < ret.length && (n = in.read(ret, pos, ret.length - pos)) > 0) {
                pos += n;
            }
            return ret;
        } finally {
            in.close();
        }
    }

    /**
     * Stores a new configuration backup of the device. When {@code backupCount} is given, only that many of the
     * newest backups of the device are kept.
     */
    public synchronized void saveBackup(byte[] config, Device device, Long backupCount, String backupName)
            throws IOException {
        // Synchronized so that two saves on this manager cannot pick the same time for one device.
        File dir = getDeviceDirectory(device);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A null name is stored as empty, which gives "<time>_.cfg" and still parses, with an
        // empty name.
        String name = encode(backupName == null ? "" : backupName);
        long time = System.currentTimeMillis();
        File file;
        // Moves the time forward until no stored backup uses it. For example, with 1000 and 1001
        // already present and a clock of 1000, the new id is 1002.
        while (true) {
            boolean used = false;
            for (Long id : getConfigFiles(device).keySet()) {
                if (id.longValue() == time) {
                    used = true;
                }
            }
            if (!used) {
                break;
            }
            time++;
        }
        file = new File(dir, time + FileNameCharacterConstants.DEVICE_ATTRIB_DELIMITER + name
                + FileNameCharacterConstants.FILE_EXTENSION);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(config);
        } finally {
            out.close();
        }

        // Files are oldest first, so the first size minus count entries are deleted. For example,
        // 7 files with a count of 5 delete the two oldest. A null, zero or negative count keeps
        // all.
        if (backupCount != null && backupCount.longValue() > 0) {
            List<DeviceConfigFileDescriptor> files = new ArrayList<DeviceConfigFileDescriptor>(getConfigFiles(device).values());
            for (int i = 0; i < files.size() - backupCount.longValue(); i++) {
                files.get(i).getFile().delete();
            }
        }
    }

    private static String encode(String s) {
        try {
            // UTF-8 is a required charset on every Java platform, so this exception is not
            // expected. The same holds for decode.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
