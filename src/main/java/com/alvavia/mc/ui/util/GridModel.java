/*
 * Base class that serves a client-side data grid as JSON. The grid posts its selection, visible
 * row range, column widths and sort order through the setters, and getGridData returns the rows
 * for the current range. Subclasses supply the rows, the full column set, the id column and
 * TableState persistence. Column order comes from the saved state, and widths are kept in its JSON
 * under columnWidths. setViewPort should run before the no-argument getGridData, because from and
 * to default to the first row only.
 */
package com.alvavia.mc.ui.util;

import com.alvavia.mc.ui.TableState;
import com.alvavia.service.device.AttributeDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.convert.Converter;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

import unnamed.Messages;

public abstract class GridModel {
	private static LogProvider log = Logging.getLogProvider(GridModel.class);
	
	/**
	 * The row window [from, to) carries over from setViewPort to getGridData. The defaults cover
	 * one row starting at 0.
	 */
	private int from = 0;
	private int to = 1;
	/**
	 * Replaced as a whole on each setGridSelection, so a list already returned by getSelection is
	 * never changed afterwards.
	 */
	List<Long> selection = new ArrayList<Long>();

	/**
	 * Parses a separated list of ids. Null keeps the old selection, input containing the undefined
	 * marker gives an empty selection, and empty items are skipped.
	 */
	public void setGridSelection(String ids) {
		log.info( Messages.get("") + ids );
		if( ids == null ) {
			return;
		}
		List<Long> selection = new ArrayList<Long>();
		if( !ids.contains( Messages.get("undefined") ) ) {
			for (String s : ids.split( Messages.get(",") )) {
				// An empty item maps to -1 and is dropped, so a posted id of -1 is dropped too.
				// Non-numeric items throw NumberFormatException.
				long id = s.length() > 0 ? Long.parseLong(s) : -1;
				if( id != -1 ) {
					selection.add( id );
				}
			}
		}
		this.selection = selection;
	}
	
	public void setViewPort( String viewPortJSON ) throws JSONException {
		JSONObject o = new JSONObject( viewPortJSON );
		from = o.optInt(Messages.get("top"), 0);
	    // to is kept at least one past from, so the window is never empty. Top 10 with bottom 4,
	    // or with no bottom, gives rows 10 to 11. Top 10 with bottom 29 gives to = 30, which is 20
	    // rows.
	    to = Math.max( o.optInt( Messages.get("bottom"), 0 ) + 1, from + 1);
        log.info( Messages.get("") + viewPortJSON );
	}

	/**
	 * Merges the posted column widths into the saved state and saves it. Ids not found in
	 * getAllColumns are ignored. A JSON error is only logged, and then nothing is saved.
	 */
	public void setGridColumnsJson( String columnsJSON ) {
		try {
			Map<String, ReportColumn> columnsById = new HashMap<String, ReportColumn>();
			for (ReportColumn col : getAllColumns()) {
				columnsById.put(col.id, col);
			}
			JSONArray cols = new JSONArray( columnsJSON );
			JSONObject state = loadTableState().getJSON();
			JSONObject colState = state.optJSONObject(Messages.get("columnWidths"));
			if( colState == null ) {
				colState = new JSONObject();
			}
			for (int i = 0; i < cols.length(); i++) {
				JSONObject o = (JSONObject) cols.get(i);
				String id = o.getString(Messages.get("id"));
				ReportColumn col = columnsById.get(id);
				if( col != null ) {
					int width = o.optInt(Messages.get("width"), col.defaultWidth);
					// only widths that differ from the default are stored
					if( width != col.defaultWidth || o.has(id) ) {
						colState.put(id, width);
					}
				}
			}
			state.put(Messages.get("columnWidths"), colState);
			saveTableState( new TableState( state.toString() ) );
		} catch( JSONException e ) {
			log.error( Messages.get(""), e );
		}
	}

	public String getGridData() {
		// With the default window this requests one row, starting at 0.
		final int limit = to - from;
		return getGridData( from, limit );
	}

	public String getGridData( int start, int limit ) {
		try {
			// Single-element out parameter. Index 0 is sent as total, so loadGridData must fill
			// it, or 0 is reported.
			int[] totalCount = new int[1];
			List<?> stations = loadGridData( start, limit, totalCount);
	        List<ReportColumn> columns = getVisibleColumns();
	        ReportColumn idColumn = getIdColumn();
	        
			JSONObject result = new JSONObject();
	        JSONArray array = new JSONArray();
	        for (Object s : stations) {
	        	JSONObject o = new JSONObject();
	        	for (ReportColumn col : columns) {
	        		o.put(col.id, col.getValue(s));
	        	}
	        	// Without an id column, each row's id is its position in this batch, starting at 0
	        	// whatever start is.
	        	if( idColumn != null ) {
	        		o.put( idColumn.id, idColumn.getValue(s) );
	        	} else {
	        		o.put( Messages.get("id"), array.length() );
	        	}
	            array.put(o);
	        }
	        
	        result.put( Messages.get("rows") , array);

        	result.put( Messages.get("start"), start );
	        result.put( Messages.get("count"), array.length() );
	        result.put( Messages.get("total"), totalCount[0] );
	        
	        // Column definitions are sent again only when a subclass overrides
	        // updateColumnVisibility to return true.
	        if( updateColumnVisibility() ) {
	        	result.put( Messages.get("columns"), getGridColumns() );        	
	        }
	        return result.toString();
		} catch( JSONException e) {
			log.error( Messages.get("") , e );
		}
		// Reached only after a JSONException has been logged, so callers get null instead of JSON.
		return null;
	}

	public abstract TableState loadTableState();
	
	public abstract void saveTableState( TableState state );
	
	public String getGridColumnsJson() throws JSONException {
		return getGridColumns().toString();
	}

	protected boolean updateColumnVisibility() {
		return false;
	}

	/**
	 * Builds column descriptors in the saved order. The stored width, or else the default, is sent
	 * only if it is positive, so a width of 0 or less is left out.
	 */
	private JSONArray getGridColumns() throws JSONException  {
        JSONObject state = loadTableState().getJSON();
        JSONObject colState = state.optJSONObject(Messages.get("columnWidths")) ;
        if( colState == null ) {
        	colState = new JSONObject();
        }
		JSONArray cols = new JSONArray();
		for (ReportColumn col : getVisibleColumns()) {
			JSONObject o = new JSONObject();
			o.put(Messages.get("id"), col.id);
            o.put( Messages.get("field"), col.id );
			o.put(Messages.get("name"), col.name);
			int val = colState.optInt(col.id, col.defaultWidth);
			if( val > 0 ) {
				o.put(Messages.get("width"), val );
			}
			o.put(Messages.get("sortable"), true );
			o.put(Messages.get("hidden"), !col.isVisible());
			cols.put(o);
		}
		return cols;
	}

	/**
	 * Orders columns by the saved column order. Ids with no matching column are skipped and
	 * columns missing from the order are left out. An id listed twice adds its column twice.
	 */
	private List<ReportColumn> getVisibleColumns() {
		final List<ReportColumn> visible = new ArrayList<ReportColumn>();
		ReportColumn[] columns = getAllColumns();
		for (String id : loadTableState().getColumnsOrder()) {
			for (ReportColumn col : columns) {
				if( col.id.equals(id) ) {
					visible.add(col);
				}
			}
		}
		return visible;
	}

	public abstract List<?> loadGridData(int start, int limit, int[] totalCount);
	
	public abstract ReportColumn[] getAllColumns();
	
	public abstract ReportColumn getIdColumn();

	public List<Long> getSelection() {
		return selection;
	}

	/**
	 * Replaces the whole saved sort order with the single posted sort object.
	 */
	public void setGridSortOrderJson(String sortOrderJSON) throws JSONException {
		JSONObject o = new JSONObject( sortOrderJSON );
		JSONArray sortOrder = new JSONArray();
		sortOrder.put(o);
		TableState state = loadTableState();
		state.setSortOrder( sortOrder );
		saveTableState( state );
	}
	
	/**
	 * Describes one grid column. id is a bean property path read from each row, and converter
	 * turns the value read into the cell text.
	 */
	public static class ReportColumn {
		public final Converter converter;
		public final String id;
		public final String name;
		public final int defaultWidth;
		public final AttributeDescriptor.DeviceAttributeDataType dataType;
		
		public ReportColumn(String id, String name, AttributeDescriptor.DeviceAttributeDataType dataType, Converter converter, int defaultWidth ) {
			this.id = id;
			this.name = name;
			this.dataType = dataType;
			this.converter = converter ;
			this.defaultWidth = defaultWidth;
		}
		
		public boolean isVisible() {
			return true;
		}

		public Object getValue( Object s ) {
			try {
				// getNestedProperty follows dotted paths. A null partway along the path gives a
				// null cell, while reflection failures are rethrown unchecked with the column id.
				// The converter receives null context and component, so it must not rely on them.
				Object o = PropertyUtils.getNestedProperty( s, id );
				return converter.getAsString( null, null, o );
			} catch( NestedNullException e ) {
				return null;
			} catch (IllegalAccessException e) {
				throw new RuntimeException( Messages.get("") + id, e );
			} catch (InvocationTargetException e) {
				throw new RuntimeException( Messages.get("") + id, e );
			} catch (NoSuchMethodException e) {
				throw new RuntimeException( Messages.get("") + id, e );
			}
		}
	}
}
