package com.alvavia.service.useradmin;

/**
 * The user service implemented by {@link UserManagerImpl}.
 */
public interface UserManager extends PreferenceKeys {

    /** Default columns of the device table. */
    public static final String[] defaultAttributeNames = DEFAULT_TABLE_STATE;

}
