/*
 * Wraps a JSON object holding the provisioning dialog's remembered credentials. The constructor
 * parses the stored text, the getters read keys with defaults, the setters write keys, and
 * toJSONString gives back the text to store again.
 */
package com.alvavia.mc.ui;

import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

/**
 * The user's saved state of the device provisioning dialog (common SSH credentials), kept as JSON.
 */
public class DeviceProvisioningPanelState {

    private static final String REMEMBER_COMMON_AUTH_DETAILS = "rememberCommonAuthDetails";
    private static final String COMMON_AUTH_USER = "commonAuthUser";
    private static final String COMMON_AUTH_PASSWORD = "commonAuthPassword";

    private JSONObject jsonState;

    public DeviceProvisioningPanelState(String jsonState) {
        try {
            // Null and malformed input both fall back to an empty object, so every getter then
            // returns its default instead of the constructor failing.
            this.jsonState = jsonState != null ? new JSONObject(jsonState) : new JSONObject();
        } catch (JSONException e) {
            this.jsonState = new JSONObject();
        }
    }

    public boolean isRememberCommonAuthDetails() {
        // A missing key gives false.
        return jsonState.optBoolean(REMEMBER_COMMON_AUTH_DETAILS, false);
    }

    public void setRememberCommonAuthDetails(boolean remember) throws JSONException {
        jsonState.put(REMEMBER_COMMON_AUTH_DETAILS, remember);
    }

    public String getCommonAuthUser() {
        // The null default makes a missing key come back as null rather than as an empty string.
        return jsonState.optString(COMMON_AUTH_USER, null);
    }

    public void setCommonAuthUser(String user) throws JSONException {
        jsonState.put(COMMON_AUTH_USER, user);
    }

    public String getCommonAuthPassword() {
        return jsonState.optString(COMMON_AUTH_PASSWORD, null);
    }

    public void setCommonAuthPassword(String password) throws JSONException {
        jsonState.put(COMMON_AUTH_PASSWORD, password);
    }

    public String toJSONString() {
        return jsonState.toString();
    }

    @Override
    public String toString() {
        return jsonState.toString();
    }
}
