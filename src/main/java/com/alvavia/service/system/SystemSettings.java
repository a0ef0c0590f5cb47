/*
 * Holds server-wide settings as a JavaBean with built-in defaults, where some getters fall back to
 * values from the injected PropertiesValueResolver or to embedded JSON defaults. importState and
 * exportState use reflection to copy every property that has a setter to and from a map keyed by
 * property name, so a new getter/setter pair is included in both automatically. The HTTP, HTTPS
 * and HSQL ports are read from the resolver on each call and are not exported, because they have
 * no setter.
 */
package com.alvavia.service.system;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.config.java.valuesource.PropertiesValueResolver;
import org.springframework.config.java.valuesource.ValueResolutionException;
import org.springframework.util.StringUtils;

import unnamed.Messages;

public class SystemSettings {

    private static final Logger logger = LoggerFactory.getLogger(SystemSettings.class);
    /**
     * Default JSON structure for attribute archive buffer settings.
     *
     */
    private static final String attributeArchiveBufferDefaults = "{"
            + "\"minute\":{\"size\":60,\"min\":60,\"max\":120},"
            + "\"hour\":{\"size\":24,\"min\":24,\"max\":48},"
            + "\"day\":{\"size\":31,\"min\":7,\"max\":120},"
            + "\"week\":{\"size\":4,\"min\":4,\"max\":16}"
            + "}";
    /**
     * Default JSON for getAutoGrouping, used when the stored value is null or empty.
     */
    private static final String defaultAutoGroupingSettings = "{"
            + "\"shortVersion\":{\"displayOrder\":1,\"displayName\":\"Firmware\"},"
            + "\"essid\":{\"displayOrder\":-1,\"displayName\":\"AP-Groups\"}"
            + "}";

    /**
     * Key used as is rather than through Messages; the property is optional, see
     * getHsqlServerPort.
     */
    private static final String hsqlPortKey = "ubnt.hsql.port";

    private String version;
    private String mcServerAddress;
    private String mailUserName;
    private String mailPassword;
    private String mailServerName;
    private String deviceGroupPolicies;
    private String googleSignUpKeys;
    private String autoGrouping;
    private String systemStatus;

    private int defaultDeviceHttpPort;
    private int defaultDeviceSshPort;
    private int deviceHeartbeatIntervalSeconds;
    private int deviceHeartbeatTimeoutSeconds;
    private int logPurgeAfterDays;
    private int mailPort;

    private boolean deviceHeartbeatProcessingEnabled;
    private boolean deviceMonitoringEnabled;
    private boolean logHeartbeatMessages = false;
    private boolean mockDeviceOperations = false;
    private boolean deviceWebUiUsesHttps;
    boolean forceSecureLogin = false;
    private boolean deviceDiscoveryBackgroundScan;

    /**
     * Has no default, so it stays null until set.
     */
    private Integer mcServerHttpPort;

    private String attributeArchiveBufferSettings;

    /**
     * Source of property-file values, read on demand by the port getters and by
     * getDeviceGroupPolicies.
     */
    private final PropertiesValueResolver valueResolver;

    /**
     * Defaults: logs purged after 10 days, heartbeat every 30 s with a 180 s timeout, ssh 22, http
     * 80, mail 25; booleans not set here start false. These are assigned directly, bypassing the
     * setter limits, and already meet them (180 is at least 60 and at least 2 × 30).
     */
    public SystemSettings(PropertiesValueResolver valueResolver) {
        this.logPurgeAfterDays = 10;
        this.deviceHeartbeatProcessingEnabled = true;
        this.deviceHeartbeatIntervalSeconds = 30; // seconds
        this.deviceHeartbeatTimeoutSeconds = 180; // seconds
        this.deviceDiscoveryBackgroundScan = true;
        this.defaultDeviceSshPort = 22;
        this.defaultDeviceHttpPort = 80;
        this.mailPort = 25;
        this.valueResolver = valueResolver;
    }

    public int getDefaultDeviceHttpPort() {
        return defaultDeviceHttpPort;
    }

    public int getDefaultDeviceSshPort() {
        return this.defaultDeviceSshPort;
    }

    public int getDeviceHeartbeatIntervalSeconds() {
        return deviceHeartbeatIntervalSeconds;
    }

    public int getDeviceHeartbeatTimeoutSeconds() {
        return deviceHeartbeatTimeoutSeconds;
    }

    /**
     * A stored value wins; otherwise the property is looked up, and null is returned when it
     * cannot be resolved.
     */
    public String getDeviceGroupPolicies() {
        return this.deviceGroupPolicies != null
                ? this.deviceGroupPolicies
                : getOptString(this.valueResolver, Messages.getString("ubnt.deviceGroupPolicies"), null);
    }

    public String getGoogleSignUpKeys() {
        return this.googleSignUpKeys;
    }

    /**
     * Read from the resolver on every call with no fallback; a resolution exception is not caught
     * here, and a non-numeric value throws NumberFormatException.
     */
    public int getHttpPort() {
        return Integer.valueOf(this.valueResolver.getString(Messages.getString("ubnt.http.port")));
    }

    public int getHttpsPort() {
        return Integer.valueOf(this.valueResolver.getString(Messages.getString("ubnt.https.port")));
    }

    /**
     * When the key cannot be resolved, the default string passed in is parsed instead.
     */
    public Integer getHsqlServerPort() {
        return Integer.valueOf(getOptString(this.valueResolver, hsqlPortKey, Messages.getString("0")));
    }

    /**
     * Turns a ValueResolutionException into defaultValue; any other exception still propagates.
     */
    public static String getOptString(PropertiesValueResolver providedResolver, String key, String defaultValue) {
        try {
            return providedResolver.getString(key);
        } catch (ValueResolutionException vre) {
            return defaultValue;
        }
    }

    public String getVersion() {
        return version;
    }

    public boolean isDeviceDiscoveryBackgroundScan() {
        return deviceDiscoveryBackgroundScan;
    }

    public boolean isDeviceHeartbeatProcessingEnabled() {
        return deviceHeartbeatProcessingEnabled;
    }

    public boolean isDeviceMonitoringEnabled() {
        return deviceMonitoringEnabled;
    }

    public boolean isLogHeartbeatCipherKey() {
        return this.logHeartbeatCipherKey;
    }

    public boolean isLogHeartbeatMessages() {
        return logHeartbeatMessages;
    }

    public boolean isMockDeviceOperations() {
        return mockDeviceOperations;
    }

    public boolean isDeviceWebUiUsesHttps() {
        return this.deviceWebUiUsesHttps;
    }

    public void setDeviceDiscoveryBackgroundScan(boolean deviceDiscoveryBackgroundScan) {
        this.deviceDiscoveryBackgroundScan = deviceDiscoveryBackgroundScan;
    }

    /**
     * For example, 5 is raised to 15, 900 is cut to 600 and 45 is kept. The stored timeout is not
     * checked again here.
     */
    public void setDeviceHeartbeatIntervalSeconds(int deviceHeartbeatIntervalSeconds) {
        // make sure the heartbeat interval is within limits
        // between 15 seconds and 10 minutes (600 seconds)
        this.deviceHeartbeatIntervalSeconds = Math.max(Math.min(deviceHeartbeatIntervalSeconds, 600), 15);
    }

    public void setDeviceHeartbeatProcessingEnabled(boolean deviceHeartbeatProcessingEnabled) {
        this.deviceHeartbeatProcessingEnabled = deviceHeartbeatProcessingEnabled;
    }

    /**
     * A positive value is raised to at least 60 and then to at least twice the current interval:
     * with interval 45, a request of 70 gives max(70, 60) = 70 and then max(70, 90) = 90. Zero or
     * a negative value stores 0. The interval is read at call time, so changing it afterwards does
     * not adjust the timeout.
     */
    public void setDeviceHeartbeatTimeoutSeconds(int deviceHeartbeatTimeoutSeconds) {

        if (deviceHeartbeatTimeoutSeconds > 0) {

            // timeout needs to be at least 60 seconds
            deviceHeartbeatTimeoutSeconds = Math.max(deviceHeartbeatTimeoutSeconds, 60);

            // timeout needs to be twice as long as the heartbeat interval
            this.deviceHeartbeatTimeoutSeconds = Math.max(deviceHeartbeatTimeoutSeconds, this.deviceHeartbeatIntervalSeconds * 2);
        } else {
            this.deviceHeartbeatTimeoutSeconds = 0;
        }
    }

    public void setDeviceMonitoringEnabled(boolean deviceMonitoringEnabled) {
        this.deviceMonitoringEnabled = deviceMonitoringEnabled;
    }

    public void setDeviceWebUiUsesHttps(boolean deviceWebUiUsesHttps) {
        this.deviceWebUiUsesHttps = deviceWebUiUsesHttps;
    }

    public String getMcServerAddress() {
        return this.mcServerAddress;
    }

    public void setMcServerAddress(String mcServerAddress) {
        this.mcServerAddress = mcServerAddress;
    }

    public void setLogHeartbeatCipherKey(boolean logHeartbeatCipherKey) {
        this.logHeartbeatCipherKey = logHeartbeatCipherKey;
    }

    private boolean logHeartbeatCipherKey = false;

    public Integer getMcServerHttpPort() {
        return mcServerHttpPort;
    }

    public void setDefaultDeviceHttpPort(int defaultDeviceHttpPort) {
        this.defaultDeviceHttpPort = defaultDeviceHttpPort;
    }

    public void setDefaultDeviceSshPort(int defaultDeviceSshPort) {
        this.defaultDeviceSshPort = defaultDeviceSshPort;
    }

    public void setGoogleSignUpKeys(String googleSignUpKeys) {
        this.googleSignUpKeys = googleSignUpKeys;
    }

    public void setLogHeartbeatMessages(boolean logHeartbeatMessages) {
        this.logHeartbeatMessages = logHeartbeatMessages;
    }

    public void setMcServerHttpPort(Integer mcServerHttpPort) {
        this.mcServerHttpPort = mcServerHttpPort;
    }

    public void setMockDeviceOperations(boolean mockDeviceOperations) {
        this.mockDeviceOperations = mockDeviceOperations;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A null, empty or whitespace-only value falls back to the default JSON.
     */
    public String getAttributeArchiveBufferSettings() {
        return (attributeArchiveBufferSettings == null || attributeArchiveBufferSettings.trim().length() <= 0) ? attributeArchiveBufferDefaults
                : attributeArchiveBufferSettings;
    }

    public void setAttributeArchiveBufferSettings(String attributeArchiveBufferSettings) {
        this.attributeArchiveBufferSettings = attributeArchiveBufferSettings;
    }

    /**
     * Passes state's value to each property's setter when the property has a setter and its name
     * is a key in state, so values must already fit the setter's parameter type (an Integer works
     * for an int, a null does not). Setter limits such as the heartbeat clamping still apply. The
     * first failure is wrapped with the property name and stops the loop, and the properties set
     * before it keep their new values.
     */
    public void importState(Map<String, Object> state) {
        for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(SystemSettings.class)) {
            Object propVal;
            Method writeMethod = pd.getWriteMethod();
            if (writeMethod == null) {
                continue;
            }

            // device monitoring is the running server's switch (ServerLifecycleListener), not a stored setting
            if (!state.containsKey(pd.getName()) || pd.getName().equals("deviceMonitoringEnabled")) {
                continue;
            }

            propVal = state.get(pd.getName());

            try {
                writeMethod.invoke(this, propVal);
            } catch (Throwable t) {
                throw new RuntimeException(Messages.getString("") + pd.getName(), t);
            }
        }
    }

    /**
     * Stores the getter result of each property that has a setter, so the map can be fed back to
     * importState. Because the getters apply fallbacks, unset autoGrouping,
     * attributeArchiveBufferSettings and deviceGroupPolicies are exported as their default or
     * resolved values. deviceMonitoringEnabled is exported even though importState skips it.
     */
    public void exportState(Map<String, Object> state) {
        for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(SystemSettings.class)) {
            Method writeMethod = pd.getWriteMethod();
            if (writeMethod == null) {
                continue;
            }
            try {
                state.put(pd.getName(), pd.getReadMethod().invoke(this));
            } catch (Throwable t) {
                throw new RuntimeException(Messages.getString("") + pd.getName(), t);
            }
        }
    }

    public String getMailUserName() {
        return this.mailUserName;
    }

    public void setMailUserName(String mailUserName) {
        this.mailUserName = mailUserName;
    }

    public String getMailPassword() {
        return this.mailPassword;
    }

    public void setMailPassword(String password) {
        this.mailPassword = password;
    }

    public String getMailServerName() {
        return this.mailServerName;
    }

    public void setMailServerName(String mailServerName) {
        this.mailServerName = mailServerName;
    }

    public int getMailPort() {
        return this.mailPort;
    }

    public void setMailPort(int mailPort) {
        this.mailPort = mailPort;
    }

    public void setLogPurgeAfterDays(int days) {
        this.logPurgeAfterDays = days;
    }

    public int getLogPurgeAfterDays() {
        return this.logPurgeAfterDays;
    }

    public void setDeviceGroupPolicies(String deviceGroupPolicies) {
        this.deviceGroupPolicies = deviceGroupPolicies;
    }

    /**
     * Uses hasLength, so unlike getAttributeArchiveBufferSettings a whitespace-only value is
     * returned as is.
     */
    public String getAutoGrouping() {
        return StringUtils.hasLength(autoGrouping) ? autoGrouping : defaultAutoGroupingSettings;
    }

    public void setAutoGrouping(String autoGrouping) {
        this.autoGrouping = autoGrouping;
    }

    public boolean isForceSecureLogin() {
        return forceSecureLogin;
    }

    public void setForceSecureLogin(boolean forceSecureLogin) {
        this.forceSecureLogin = forceSecureLogin;
    }

    public void setSystemStatus(String systemStatus) {
        this.systemStatus = systemStatus;
    }

    public String getSystemStatus() {
        return systemStatus;
    }

}
