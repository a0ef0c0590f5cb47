package com.alvavia.service.useradmin;

import com.alvavia.mc.User;

/**
 * The user service with the per-user preferences, stored as {@code Settings} rows named after the key.
 */
public interface PreferenceKeys extends UserAdminService {

    public enum UserPreferencesKey {
        DEVICE_DETAILS_VIEW, DEVICE_GROUP_DETAILS_VIEW, DEVICE_TABLE_STATE, DEVICE_PROVISIONING_PANEL,
        DEVICES_VIEW_SETTINGS, LOG_VIEW_SETTINGS
    }

    /** Default attributes of the two lists of the device details panel. */
    public static final String[] DEFAULT_ATTRIBUTE_LIST1 = new String[] { "hostname", "ipaddr", "hwaddr", "product",
            "version" };
    public static final String[] DEFAULT_ATTRIBUTE_LIST2 = new String[] { "essid", "wlanOpMode", "lastStatsTime",
            "latitude", "longitude" };

    /** Default attributes of the single list of the device group details panel. */
    public static final String[] SINGLE_ATTRIBUTE_LIST = new String[] { "uptime" };

    User findUserByLoginId(String loginId);

    String[] getPreferenceValues(User user, UserPreferencesKey key);

    String getPreferenceValue(User user, UserPreferencesKey key);

    void setPreferenceValues(User user, UserPreferencesKey key, String[] values);

    void setPreferenceValue(User user, UserPreferencesKey key, String value);

}
