package com.alvavia.service.system;

import com.alvavia.service.device.job.DeviceTask;

import java.util.Properties;

import org.springframework.transaction.annotation.Transactional;

public interface SystemSettingsProvider {

    public DeviceTask getDeviceConfig();

    public SystemSettings getDefaultSettings();

    public String getConfigDir();

    public String getDataDirectory();

    public String getDataPath();

    public SystemSettings getSettings();

    public Properties getProperties();

    public void setSettings(SystemSettings s);

    public void setConfigPath(String p);

    public String getKeyPath();

    public InitData loadInitData() throws Exception;

    public void save();

    public void reload();

    @Transactional
    default SystemSettings getSystemSettings() {
        return getSettings();
    }

    @Transactional
    default void saveSystemSettings(SystemSettings s) {
        setSettings(s);
    }

    default DeviceTask startUpgrade() {
        return getDeviceConfig();
    }

    default void checkForUpdates(String p) {
        setConfigPath(p);
    }

    default String getUpdateVersion() {
        return getDataPath();
    }

    default String getUpgradeInfo() {
        return getKeyPath();
    }

    default void rejectUpgrade() {
        save();
    }

    default void restart() {
        reload();
    }

}
