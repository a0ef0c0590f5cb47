/*
 * Keeps one user's device-view settings in a JSON object that the constructor loads from the user
 * admin service's stored preference and that save() writes back as a string. Getters read single
 * keys with fallback defaults, and setters change only the in-memory object, so nothing persists
 * until save() is called. Permission checks go through the user's group, and getCurrent() fetches
 * the instance Seam holds under a component name.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.mc.User.UserGroup;
import com.alvavia.mc.User.UserGroup.Permission;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.useradmin.PreferenceKeys;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.seam.Component;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Messages;

/**
 * Hold user specific settings info
 */
public class UserSettings {
	private final Logger logger = LoggerFactory.getLogger(UserSettings.class);

	/**
	 * Sole store for all settings; replaced wholesale when a stored preference parses.
	 */
	private JSONObject jsonState;

	private static final String SELECTED_DEVICE_GROUP = "selectedDeviceGroup";
	private static final String CONTENT_AREA_HEIGHT = "contentAreaHeight";
	private static final String deviceTableRefreshDelaySeconds = "deviceTableRefreshDelaySeconds";

	private User user;

	public String getSelectedDeviceGroup() {
		return jsonState.optString(SELECTED_DEVICE_GROUP, null);
	}

	/**
	 * Wraps the checked JSONException in an unchecked one so the String setters need no throws
	 * clause; the Number and boolean setters put directly and declare it instead.
	 */
	private void putValue(String key, String value) {
		try {
			jsonState.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(Messages.get(""), e);
		}
	}

	public void setDeviceTableSortOrder(String order) {
		putValue(Messages.get("deviceTableSortOrder"), order);
	}

	public UserSettings(User user) {
		// Starting empty means a missing stored value still leaves every getter returning its
		// default.
		jsonState = new JSONObject();

		this.user = user;

		String prefValue = ServiceLocator.getUserAdminService().getPreferenceValue(user,
				PreferenceKeys.UserPreferencesKey.DEVICES_VIEW_SETTINGS);

		if (prefValue != null) {
			try {
				jsonState = new JSONObject(prefValue);
			} catch (JSONException e) {
				// keep the empty settings if the stored value cannot be parsed
			}
		}
	}

	public boolean hasPermission(String permissionName) {
		Permission permission;
		try {
			// An unknown name makes valueOf throw IllegalArgumentException, which becomes a logged
			// warning and a false result instead of an error.
			permission = Permission.valueOf(permissionName);
		} catch (IllegalArgumentException e) {
			permission = null;
		}
		if (permission == null) {
			logger.warn(Messages.get("") + permissionName);
			return false;
		}

		return hasPermission(permission);
	}

	public void setDeviceTableRefreshDelaySeconds(Number value) throws JSONException {
		jsonState.put(deviceTableRefreshDelaySeconds, value);
	}

	public void save() {
		ServiceLocator.getUserAdminService().setPreferenceValue(user, PreferenceKeys.UserPreferencesKey.DEVICES_VIEW_SETTINGS,
				jsonState.toString());
		logger.info(String.format(Messages.get("")));
	}

	public boolean hasPermission(Permission permission) {
		UserGroup userGroup = user.getUserGroup();
		// A user without a group has no permissions.
		if (userGroup == null) {
			return false;
		}
		return userGroup.getPermissions().contains(permission);
	}

	public Number getDeviceTableRefreshDelaySeconds() {
		// Defaults to 60 when the key is missing or its value cannot be read as an int.
		return jsonState.optInt(deviceTableRefreshDelaySeconds, 60);
	}

	public void setEnableGroupSummary(boolean enableGroupSummary) throws JSONException {
		jsonState.put(Messages.get("enableGroupSummary"), enableGroupSummary);
	}

	public User getUser() {
		return user;
	}

	public String getDeviceTableSortOrder() {
		return jsonState.optString(Messages.get("deviceTableSortOrder"), null);
	}

	public boolean isEnableGroupSummary() {
		// Group summary counts as enabled unless a stored boolean false says otherwise.
		return jsonState.optBoolean(Messages.get("enableGroupSummary"), true);
	}

	public void setContentAreaHeight(String value) {
		Matcher matcher = Pattern.compile(Messages.get("(\\d+)")).matcher(value);
		if (matcher.find()) {
			// The first captured run is clamped to at least 50, so a captured 30 is stored as 50
			// plus the unit suffix; a number too large for int makes parseInt throw
			// NumberFormatException.
			int newHeight = Math.max(50, Integer.parseInt(matcher.group(1)));
			value = "" + newHeight + Messages.get("px");
			logger.info(Messages.get(""), CONTENT_AREA_HEIGHT, value);
			putValue(CONTENT_AREA_HEIGHT, value);
		} else {
			// With no match the stored height stays unchanged and only a warning is logged.
			logger.warn(Messages.get(""), CONTENT_AREA_HEIGHT, value);
		}
	}

	public static UserSettings getCurrent() {
		return (UserSettings) Component.getInstance(Messages.get("userSettings"));
	}

	public void setSelectedDeviceGroup(String groupName) {
		putValue(SELECTED_DEVICE_GROUP, groupName);
	}

	public String getContentAreaHeight() {
		return jsonState.optString(CONTENT_AREA_HEIGHT, Messages.get("500px"));
	}
}
