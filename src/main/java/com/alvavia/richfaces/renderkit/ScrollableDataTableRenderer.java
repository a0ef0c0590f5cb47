/*
 * Before the inherited end encoding, reads a JSON state string from one of the table's value
 * expressions and sets each column child's width from it. doEncodeEnd calls setActualColumnWidth,
 * which gets its map of column id to width from getTableState. Components that are not a
 * UIScrollableDataTable go straight to the parent renderer.
 */
package com.alvavia.richfaces.renderkit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.el.ELException;
import javax.el.ValueExpression;
import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import org.jboss.seam.annotations.Logger;
import org.jboss.seam.log.Log;
import org.richfaces.component.UIScrollableDataTable;
import org.richfaces.component.html.HtmlColumn;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

import unnamed.a;

/**
 * Extends org.richfaces.renderkit.html.ScrollableDataTableRenderer so that column widths
 * stored in the table state are applied to the columns before the table is rendered.
 *
 */

public class ScrollableDataTableRenderer extends org.richfaces.renderkit.html.ScrollableDataTableRenderer {
	/**
	 * Static and injected, so it may be null; hence the check before use.
	 */
	@Logger
	private static Log log;

	/**
	 * Applies the stored column widths, then encodes the ending of this table.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void doEncodeEnd(ResponseWriter writer, FacesContext context, UIComponent component) throws IOException {
		if (log != null) {
				log.debug(a.a(""), new Object[0]);
		}

		if (component instanceof UIScrollableDataTable) {
			UIScrollableDataTable tableComponent = (UIScrollableDataTable) component;

			// Widths are set before the inherited encoding so the parent renderer writes the
			// updated values.
			setActualColumnWidth(context,tableComponent);
		}

		super.doEncodeEnd(writer, context, component);
	}

	/**
	 * Never returns null: it returns an empty map when there is no expression, the value is null
	 * or the nested object is missing. If the nested object is {"c1":"120"}, the map is {c1=120}.
	 */
	public Map<String, String> getTableState(UIComponent component) {
		ValueExpression ve = component.getValueExpression(a.a(""));
		Map<String, String> tableState = new HashMap<String, String>();

		if (ve != null) {
			String widths = null;
			try {
				// The expression must yield a String; anything else fails this cast.
				widths = (String) ve.getValue(FacesContext.getCurrentInstance().getELContext());
				if (widths != null) {
					JSONObject json = new JSONObject(widths);

					// opt yields null for a missing key, which the check below handles.
					JSONObject columnWidths = (JSONObject) json.opt(a.a(""));
					if (columnWidths != null) {
						for (Iterator iterator = columnWidths.keys(); iterator.hasNext();) {
							String id = (String) iterator.next();
							String width = columnWidths.getString(id);
							tableState.put(id, width);
						}
					}
				}
			} catch (ELException e) {
				// EL failures abort rendering; JSON failures below are only printed, and the map
				// keeps what was collected.
				throw new FacesException(e);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return tableState;
	}

	private void setActualColumnWidth(FacesContext context, UIScrollableDataTable tableComponent) {

		Map<String, String> tableStateMap = getTableState(tableComponent);

		// With no stored widths, every column keeps its current width.
		if ((null != tableStateMap && (tableStateMap.size() > 0))) {
			Iterator children = tableComponent.getChildren().iterator();

			while (children.hasNext()) {
				UIComponent uiComponent = (UIComponent) children.next();
				// Children that are not HtmlColumn are skipped.
				if (uiComponent instanceof HtmlColumn) {
					String c = ((HtmlColumn) uiComponent).getId();
					String width;
					if (null != tableStateMap.get((c.trim()))) {
						width = tableStateMap.get(c);
					} else {
						// A column missing from the stored state is given this fixed fallback
						// width rather than keeping its own.
						width = a.a("");
					}
					((HtmlColumn) uiComponent).setWidth(width);
				}
			}
		}
	}

}
