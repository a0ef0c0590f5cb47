/*
 * Backs a modal dialog for managing auto-groupings, each tied to one device attribute name and
 * carrying a display name and a display order. openDialog must run first: it fills the
 * name-to-descriptor map, loads the groupings from the device group service and sorts them by
 * display order, and the other actions read that list and map. Create, update and remove go
 * through the service, after which the local list is reloaded or edited and re-sorted so it stays
 * in ascending display order. A table row selection picks the grouping that removeAutoGrouping
 * deletes, and closeDialog ends the nested conversation that openDialog began.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.AutoGrouping;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceGroupService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.richfaces.component.html.HtmlExtendedDataTable;
import org.richfaces.json.JSONException;
import org.richfaces.model.selection.SimpleSelection;
import org.springframework.util.StringUtils;

import unnamed.Messages;

@Name("autoGroupingAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class AutoGroupingAction implements ModalDialogController.ModalDialogBase {

	/**
	 * Kept sorted by ascending display order; it stays null until openDialog or setAutoGroupings
	 * supplies it, so methods that iterate it must run after that.
	 */
	private LinkedList<AutoGrouping> autoGroupings;
	private SimpleSelection selection;
	private AutoGrouping newAutoGrouping;
	/**
	 * setSelection reads the selected row from this table, so the table must be set before a
	 * selection arrives.
	 */
	@In(required=false) @Out(required=false)
	private HtmlExtendedDataTable table;

	@In FacesMessages facesMessages;
	@Logger private static Log log;
	@In(value = "#{devicesAction.getAvailableDeviceAttributes()}", required=false) List<AttributeDescriptor> availableAttributes;

	/** 
	 * Maps attribute name to device attribute
	 */
	Map<String, AttributeDescriptor> allAttributesMap = new HashMap<String, AttributeDescriptor>();

	/**
	 * Grouping in the row selected last in the table; removeAutoGrouping deletes this one.
	 */
	private AutoGrouping selectedAttributeGrouping;
	
	public AutoGroupingAction() {
		newAutoGrouping = new AutoGrouping();
		autoGroupings = null; selection = new SimpleSelection();
	}

	public void setAutoGroupings(LinkedList<AutoGrouping> autoGroupings) {
		this.autoGroupings = autoGroupings;
	}


	public Map<String, AttributeDescriptor> getAllAttributesMap() {
		return allAttributesMap;
	} 

	public List<AutoGrouping> getAutoGroupings() { return this.autoGroupings; }

	private void sortAutoGroupings() {
		// Sorts in place by ascending display order, which lets createAutoGrouping treat getLast()
		// as the grouping with the highest order.
		Collections.sort(this.autoGroupings, new Comparator<AutoGrouping>() {
			public int compare(AutoGrouping o1, AutoGrouping o2) {
				if(o1 == o2) return 0;
				Integer displayOrder1 = o1.getDisplayOrder();
				Integer displayOrder2 = o2.getDisplayOrder();
				return displayOrder1.compareTo(displayOrder2);
			}
		});
	}


	public HtmlExtendedDataTable getTable() { return this.table; }
	public AutoGrouping getNewAutoGrouping() { return this.newAutoGrouping; }
	
	public String createAutoGrouping() {
		DeviceGroupService svc = ServiceLocator.getDeviceGroupService();
		try {
			// The new grouping goes after the highest existing order: with orders 1 to 4 the last
			// entry has 4 and the new one gets 5, and with an empty list it gets 1.
			Integer displayOrder = 0;
			if(this.autoGroupings.size() > 0) { // continue numbering after the last entry
				displayOrder = this.autoGroupings.getLast().getDisplayOrder();
			}
			newAutoGrouping.setDisplayOrder(++displayOrder);
			// A blank display name falls back to the attribute's description, looked up in the map
			// that openDialog filled.
			if(!StringUtils.hasLength(newAutoGrouping.getDisplayName())) {
				AttributeDescriptor attr = this.allAttributesMap.get(newAutoGrouping.getAttributeName());
				newAutoGrouping.setDisplayName(attr.getDescription());
			}
			svc.createAutoGrouping(newAutoGrouping);
			// Reloads the full list from the service rather than appending the new grouping, then
			// sorts it again.
			this.autoGroupings = ServiceLocator.getDeviceGroupService().findAllAutoGroupings();
			sortAutoGroupings();
			// Replaces the form object so the next create starts from an empty grouping.
			this.reset();
			facesMessages.add(StatusMessage.Severity.INFO, Messages.get(""));
		} catch (Exception e) {
        	log.error(Messages.get(""), e, newAutoGrouping.getAttributeName());
    		facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), newAutoGrouping.getAttributeName());
    		// Returning null redisplays the current view, and the form keeps the values that were
    		// entered.
    		return null;
		}
		return Messages.get("");
	}

	public void setNewAutoGrouping(AutoGrouping newAutoGrouping) { this.newAutoGrouping = newAutoGrouping; }
	public void setTable(HtmlExtendedDataTable htmlExtendedDataTable) { this.table = htmlExtendedDataTable; }

	/**
	 * Only the first selected key is used; if there is no key or that row is unavailable, the
	 * previous selectedAttributeGrouping stays in place.
	 */
	public void setSelection(SimpleSelection selection) {
		this.selection = selection;
		if(this.selection.getKeys().hasNext()) {
			Object key = this.selection.getKeys().next();
			this.table.setRowKey(key);
			if (this.table.isRowAvailable()) {
				this.selectedAttributeGrouping = (AutoGrouping)this.table.getRowData();
			}
		}
	}

	/**
	 * Offers only attributes that no grouping uses yet, with the name as value and the description
	 * as label; for example, attributes a, b and c with a grouping on b give a and c.
	 */
	public List<SelectItem> getAvailableAttributes() {

		List<SelectItem> ret = new ArrayList<SelectItem>();
		
		for(AttributeDescriptor a: availableAttributes) {
			boolean add = true;
			for(AutoGrouping g: this.autoGroupings) {
				if(a.getName().equals(g.getAttributeName())) {
					add = false;
					break;
				}
			}
			if(add) ret.add(new SelectItem(a.getName(), a.getDescription()));
		}

		return ret;
	}

	public void reset() { 
		this.newAutoGrouping = new AutoGrouping();
	}

	/**
	 * The nested conversation keeps this component's state alive until closeDialog ends it.
	 */
	@Begin(nested=true)
	public String openDialog() {
		try {
			// Must run before any create, because createAutoGrouping reads fallback display names
			// from this map.
			populateAllAttributesMap();
			this.autoGroupings= ServiceLocator.getDeviceGroupService().findAllAutoGroupings();
			sortAutoGroupings();
			ModalDialogController.getInstance().showModalPanel(this);
		} catch (JSONException e) {
        	log.error(Messages.get(""), e);
    		facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""));
    		return null;
		}
		return Messages.get("");
	}

	/**
	 * Sends only edited rows: each in-memory grouping is matched to its stored copy by attribute
	 * name and updated when its display name or display order differs.
	 */
	public void updateAutoGroupings() {
		DeviceGroupService svc = ServiceLocator.getDeviceGroupService();
		try {
			List<AutoGrouping> exist = ServiceLocator.getDeviceGroupService().findAllAutoGroupings();
			Map<String, AutoGrouping> existMap = new HashMap<String, AutoGrouping>(); 
			for(AutoGrouping g: exist) existMap.put(g.getAttributeName(), g); 
			for(AutoGrouping g: this.autoGroupings) { 
				String attributeName = g.getAttributeName();
				String displayName = g.getDisplayName();
				Integer displayOrder = g.getDisplayOrder();
				
				AutoGrouping eg = existMap.get(attributeName);
				boolean change = false;
				change = !eg.getDisplayName().equals(displayName);
				if(!change)	change = !eg.getDisplayOrder().equals(displayOrder);
				if(change) svc.updateAutoGrouping(g);
			}
			// Sorting locally lets edited display orders show in the list without a reload.
			sortAutoGroupings(); // refresh order
			facesMessages.add(StatusMessage.Severity.INFO, Messages.get(""));
		} catch (Exception e) {
			log.error(Messages.get(""), e);
			facesMessages.add(StatusMessage.Severity.ERROR, e.getMessage());
		}
	}

	/**
	 * Adds every attribute the device monitor returns for a null category, keyed by name; the map
	 * is never cleared, so reopening the dialog overwrites entries that share a name and keeps the
	 * others.
	 */
	private void populateAllAttributesMap() {
		Collection<AttributeDescriptor> allOutputAttributes = ServiceLocator.getDeviceMonitor().getAttributesByCategory(null);
		for(Iterator<AttributeDescriptor> it = allOutputAttributes.iterator(); it.hasNext();) {
			AttributeDescriptor a = it.next();
			this.allAttributesMap.put(a.getName(), a);
		}
	}

	public SimpleSelection getSelection() { return this.selection; }

	public String getIncludeViewId() { return Messages.get(""); }

	public String getShowModalPanelName() { return Messages.get(""); }
	public String getShowModalPanelParameters() { return Messages.get(""); }

	@End
	public void closeDialog() {
		ModalDialogController.getInstance().closeModalPanel();
	}

	/**
	 * Deletes through the service first, then from the local list; the remaining groupings keep
	 * their display orders.
	 */
	public void removeAutoGrouping() {
		DeviceGroupService svc = ServiceLocator.getDeviceGroupService();
		try {
			svc.removeAutoGrouping(this.selectedAttributeGrouping);
			this.autoGroupings.remove(this.selectedAttributeGrouping);
			sortAutoGroupings();
			facesMessages.add(StatusMessage.Severity.INFO, Messages.get(""));
		} catch (JSONException e) {
			log.error(Messages.get(""), e, selectedAttributeGrouping.getAttributeName());
			facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), selectedAttributeGrouping.getAttributeName());
		}
	}
}
