/*
 * Wraps a JSON object holding a device details panel's layout string and one or two attribute name
 * lists, so the panel state can be stored as one string and read back. The constructor parses a
 * saved string. When that string is null or not valid JSON, it builds a default with both default
 * lists, or with only the single-list default when singleList is true. Getters fall back to the
 * default lists when a key is absent, and setters overwrite keys in place.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.useradmin.PreferenceKeys;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

public class DeviceDetailsPanelState {
    
    /**
     * Never null after construction, since every constructor path assigns it.
     */
    JSONObject jsonState;
    
    /**
     * Shared arrays from PreferenceKeys; the getters return these same arrays, not copies, when a
     * list key is absent.
     */
    private static String[] AL2_DEFAULT = PreferenceKeys.DEFAULT_ATTRIBUTE_LIST2;
    private static String[] AL1_DEFAULT = PreferenceKeys.DEFAULT_ATTRIBUTE_LIST1;
    
    private static final String attributeList1 = "attributeList1";
    private static final String LAYOUT_STATE = "layoutState";
    private static final String attributeList2 = "attributeList2";
    
    public void setAttributeList1(String[] attributeList1) throws JSONException {
        JSONArray attributeList1Values = new JSONArray(Arrays.asList(attributeList1));
        jsonState.put(DeviceDetailsPanelState.attributeList1, attributeList1Values);
    }
    
    /**
     * @return the layoutState
     */
    public String getLayoutState() {
        return jsonState.optString(LAYOUT_STATE);
    }

    /**
     * @param layoutState the layoutState to set
     * @throws JSONException 
     */
    public void setLayoutState(String layoutState) throws JSONException {
        jsonState.put(LAYOUT_STATE, layoutState);
    }

    public String toJSONString() {
        return jsonState.toString();
    }

    @Override
    public String toString() {
        return jsonState.toString();
    }

    public void setAttributeList2(String[] attributeList2) throws JSONException {
        JSONArray attributeList2Values = new JSONArray(Arrays.asList(attributeList2));
        jsonState.put(DeviceDetailsPanelState.attributeList2, attributeList2Values);
    }
    
    /**
     * Copies each entry as text, keeping its position.
     */
    public String[] fromJSONArray(JSONArray jsonArray) {
        String[] list = new String[jsonArray.length()];
        for(int i = 0; i < jsonArray.length(); ++i) {
            list[i] = jsonArray.optString(i);
        }
        return list;
    }

    /**
     * Invalid JSON is not reported; it quietly falls back to the defaults.
     */
    public DeviceDetailsPanelState(String jsonState, boolean singleList) {
        try {
            this.jsonState = jsonState != null ? new JSONObject(jsonState) : defaultState(singleList);
        } catch (JSONException e) {
            this.jsonState = defaultState(singleList);
        }
    }

    public String[] getAttributeList1() {
        JSONArray attributeList1Values = jsonState.optJSONArray(attributeList1);
        if (attributeList1Values == null) {
            return AL1_DEFAULT;
        }
        return fromJSONArray(attributeList1Values);
    }

    public String[] getAttributeList2() {        
        // Under a single-list default this key is absent, so the two-list default is returned.
        JSONArray attributeList2Values = jsonState.optJSONArray(attributeList2);
        if (attributeList2Values == null) {
            return AL2_DEFAULT;
        }
        return fromJSONArray(attributeList2Values);
    }


    public DeviceDetailsPanelState(String jsonState) {
        this(jsonState, false);
    }

    private static JSONObject defaultState(boolean singleList) {
        Map<String, Object> adState = new HashMap<String, Object>(3);
        if (!singleList) {
            adState.put(attributeList1, new JSONArray(Arrays.asList(AL1_DEFAULT)));
            adState.put(attributeList2, new JSONArray(Arrays.asList(AL2_DEFAULT)));
        } else {
            // Single-list mode stores only attributeList1, from the single-list preference.
            adState.put(attributeList1, new JSONArray(Arrays.asList(PreferenceKeys.SINGLE_ATTRIBUTE_LIST)));
        }
        return new JSONObject(adState);
    }
    
}
