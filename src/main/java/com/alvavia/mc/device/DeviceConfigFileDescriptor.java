package com.alvavia.mc.device;

import java.io.File;
import java.util.Date;

/**
 * A stored configuration backup of a device: its id, name, date and file.
 */
public class DeviceConfigFileDescriptor {

    /** The properties shown (and sorted by) in backup tables */
    public static enum Property {
        id("Id"), backupName("Backup name"), backupDate("Backup date");

        private final String label;

        private Property(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private final Long id;
    private final String backupName;
    private final Date backupDate;
    private final File file;

    public DeviceConfigFileDescriptor(Long id, String backupName, Date backupDate, File file) {
        this.id = id;
        this.backupName = backupName;
        this.backupDate = backupDate;
        this.file = file;
    }

    public Long getId() {
        return id;
    }

    public String getBackupName() {
        return backupName;
    }

    public Date getBackupDate() {
        return backupDate;
    }

    public File getFile() {
        return file;
    }
}
