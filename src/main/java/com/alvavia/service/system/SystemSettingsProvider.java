package com.alvavia.service.system;

import com.alvavia.service.device.job.DeviceTask;

import java.util.Properties;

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

}
