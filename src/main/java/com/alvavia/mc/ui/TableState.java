/*
 * Holds a grid's saved layout as a JSON object, built either from a stored JSON string or from an
 * initial column order, and turned back into a string by toString. The object holds a
 * columns-order array, a sort-order array and a visible-columns object whose keys are column ids
 * mapped to a marker value; getters read these keys and setters overwrite them. JSON parse and put
 * failures are rethrown as IllegalStateException. Static helpers convert RichFaces SortField
 * arrays to and from a JSON array string by copying bean properties with BeanUtils.
 */
package com.alvavia.mc.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONMap;
import org.richfaces.json.JSONObject;
import org.richfaces.model.SortField;

import com.alvavia.service.useradmin.UserAdminService;

import unnamed.Messages;

public class TableState {
	
	JSONObject jsonState;
	
	private static final String SORT_ORDER = "sortOrder";
	private static final String COLUMNS_ORDER = "columnsOrder";
	
	/**
	 * Throws IllegalStateException if the string does not parse as a JSON object;
	 * getTableStateOrDefault supplies a default when the string is null.
	 */
	public TableState(String state) {
		try {
			this.jsonState = new JSONObject(state);
		} catch (JSONException e) {
			throw new IllegalStateException(Messages.get
			    (""), e);
		}
	}
	
	public String[] getVisibleColumns() {
	    try {
            JSONObject obj = jsonState.getJSONObject(Messages.get("visibleColumns"));
            String[] columns = new String[obj.length()];
            int index = 0;
            if (obj != null) {
                Iterator<?> i = obj.keys();
                while (i.hasNext()) {
                    String column = i.next().toString();
                    // opt yields null for an absent value, so only keys whose value equals the
                    // marker are collected.
                    if (Messages.get("visible").equals(obj.opt(column))) {
                        columns[index] = column;
                        ++index;
                    }                        
                }
            }            
            // The array was sized for every key, so it is trimmed to the marked ones; e.g. three
            // keys with two marked give a two-element result.
            return Arrays.copyOf(columns, index);
        } catch (JSONException e) {
            throw new IllegalStateException(Messages.get(""), e);
        }	    
	}
	
	/**
	 * Each array element is a JSON object whose keys are copied onto a fresh SortField as bean
	 * properties; e.g. [{"name":"loginId","ascending":true}] yields one ascending SortField for
	 * loginId. A malformed string throws JSONException, and a failed property copy becomes a
	 * RuntimeException.
	 */
	public static SortField[] fromSortOrderString(String sortOrderState) throws JSONException {
        JSONArray jsonSortOrderArr = new JSONArray(sortOrderState);
        SortField[] sortOrder = new SortField[jsonSortOrderArr.length()];
        for (int i = 0; i < jsonSortOrderArr.length(); i++) {
            try {
                // Starts from an empty name and descending order, so a property the JSON omits
                // keeps that value.
                sortOrder[i] = new SortField("",false);
                BeanUtils.populate(sortOrder[i], new JSONMap(
                                                              jsonSortOrderArr.getJSONObject(i))
                                   );
            } catch (Exception e) {
                throw new RuntimeException(Messages.get(""));
            }
        }        
        return sortOrder;
    }

	public String[] getColumnsOrder() {
		try {
			JSONArray arr = jsonState.getJSONArray(COLUMNS_ORDER);
			if (arr == null) {
				return null;
			}
			String [] ret = new String[arr.length()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = arr.getString(i);
			}
			return ret;
		} catch (JSONException e) {
			throw new IllegalStateException(Messages.get
			    (""), e);
		}
	}
	
	/**
	 * Starts an empty state holding only the column order; the sort order then reads as an empty
	 * array.
	 */
	public TableState(String[] columnsOrder) {
		this.jsonState = new JSONObject();
		setColumnsOrder(columnsOrder);
	}
	
	@Override
	public String toString() {
		return jsonState.toString();
	}

	/**
	 * Replaces the whole visible-columns object, so columns not listed are dropped rather than
	 * kept, and duplicate ids collapse into one key.
	 */
	public void setVisibleColumns(String[] visibleColumns) {
		Map<String, String> visCols = new HashMap<String, String>();
		for (String col : visibleColumns) {
			visCols.put(col, Messages.get("visible"));
		}
		JSONObject obj = new JSONObject(visCols);
		try {
			jsonState.put(Messages.get("visibleColumns"), obj);
		} catch (JSONException e) {
			throw new IllegalStateException(Messages.get(""), e);
		}
	}
	
	public void setColumnsOrder(String[] columnsOrder) {
		JSONArray arr = new JSONArray(Arrays.asList(columnsOrder));
		try {
			jsonState.put(COLUMNS_ORDER,arr);
		} catch (JSONException e) {
			throw new IllegalStateException(Messages.get
			    (""), e);
		}
	}
	
	public void setSortOrder(JSONArray sortOrder) {
		try {
            jsonState.put(SORT_ORDER, sortOrder);
        } catch (JSONException e) {
            throw new IllegalStateException(Messages.get
                (""), e);
        }
	}
	
	/**
	 * A missing sort order yields a new empty array that is not stored in the state, so changes
	 * made to it are not kept.
	 */
	public JSONArray getSortOrder() {
		JSONArray sortOrder = jsonState.optJSONArray(SORT_ORDER);
		if (sortOrder == null) {
			return new JSONArray();
		}
		return sortOrder;
	}	
	
	/**
	 * Inverse of fromSortOrderString: the property map that BeanUtils.describe returns for each
	 * SortField becomes one element of the JSON array.
	 */
	public static String toSortOrderString(SortField[] sortOrder) {
        JSONArray jsonSortOrderArr = new JSONArray();
        for (SortField sortField : sortOrder) {
            try {
                jsonSortOrderArr.put(BeanUtils.describe(sortField));
            } catch (Exception e) {
                throw new RuntimeException(Messages.get(""));
            }
        }
        return jsonSortOrderArr.toString();
    }

    /**
     * A null saved state falls back to UserAdminService.DEFAULT_TABLE_STATE, which must itself
     * parse as a JSON object.
     */
    public static TableState getTableStateOrDefault(String s) {
        if (s == null) {
            return new TableState(UserAdminService.DEFAULT_TABLE_STATE);
        } else {
            return new TableState(s);
        }
    }

    /**
     * Returns the live object, so edits made through it change this state and its toString output.
     */
    public JSONObject getJSON() {
        return jsonState;
    }

}
