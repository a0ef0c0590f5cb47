/*
 * Declares the operations of a system settings service: getting the current and default
 * SystemSettings and replacing them, raw Properties, configuration and data directory paths,
 * InitData loading, the update cycle (checking, starting, deferring, pending and available
 * versions) and a server restart.
 */
package com.alvavia.service.system;

import com.alvavia.service.device.job.DeviceTask;

import java.util.Properties;

public interface SystemSettingsProvider {

    public DeviceTask startUpdate();

    public SystemSettings getDefaultSettings();

    public String getConfigDir();

    public String getDataDirectory();

    public String getAvailableUpdateVersion();

    public SystemSettings getSettings();

    public Properties getProperties();

    public void setSettings(SystemSettings s);

    public void checkForUpdates(String reason);

    public String getPendingUpdateVersion();

    public InitData loadInitData() throws Exception;

    public void deferUpdate();

    public void restartServer();

}
