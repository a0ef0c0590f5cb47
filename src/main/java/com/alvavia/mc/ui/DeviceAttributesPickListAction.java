/*
 * Drives a modal pick list in which the user chooses and orders device attributes for a details
 * view, then stores that choice as a user preference. Callers build a config with
 * getDeviceDetailsConfig and pass it to init, which splits the config's attributes into the
 * selected ones, in saved order, and the remaining available ones. save hands the selected names
 * back to the config, which writes them into the preference JSON; save and cancel both close the
 * panel and are marked to end the nested conversation. The inner config reads and writes a named
 * array property of the panel state through BeanUtils.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.useradmin.PreferenceKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.apache.commons.beanutils.BeanUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

import unnamed.Messages;

@Name("deviceAttributesPickListAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceAttributesPickListAction implements ModalDialogController.ModalDialogBase {
	
	@Logger private static Log log;
	
	@In(required=true, create=false) private User currentuser;
	@In private FacesMessages facesMessages;
	/**
	 * Direction for the next sort; sortAvailableAttributes flips it after each call.
	 */
	private Boolean sortAttributesAsc = true;

    private AttributesPickListConfig config;
	private String reRender;
    
	public List<AttributeDescriptor> getSelectedAttributes() { return this.selectedAttributes; }
	public List<AttributeDescriptor> getAvailableAttributes() { return this.availableAttributes;}
	public void setSelectedAttributes(List<AttributeDescriptor> selectedAttributes) { this.selectedAttributes = selectedAttributes; }
	public void setAvailableAttributes(List<AttributeDescriptor> availableAttributes) {
		this.availableAttributes = availableAttributes;
	}

	public Boolean getSortAttributesAsc() { return sortAttributesAsc; }

	private List<AttributeDescriptor> selectedAttributes;
	private List<AttributeDescriptor> availableAttributes;
	/**
	 * Stays false until init has built both lists, and cancel sets it back to false.
	 */
	private boolean enabled = false;

    @Begin(nested=true)
    public void init(AttributesPickListConfig config, String reRender) {
    	enabled = false;
    	this.config = config;
    	this.reRender = reRender;
    	// Works on a copy, so moving entries into the selected list leaves the config's own list
    	// unchanged.
    	availableAttributes = new ArrayList<AttributeDescriptor>(config.getAllAttributes());
    	selectedAttributes = shuffleAttributes(availableAttributes, config.getSelectedAttributeNames());
    	enabled = true;
    	// This first sort runs ascending and flips the flag, so the next sort the user triggers
    	// runs descending.
    	sortAvailableAttributes();
    	ModalDialogController.getInstance().showModalPanel(this);
    }
    
    public boolean isEnabled() { return enabled; }
    
	public DeviceDetailsAttributesConfig getDeviceDetailsConfig(boolean isGroup, String listName) {
		return new DeviceDetailsAttributesConfig(isGroup, listName);
	}
	
	/** Sorts by description and flips the direction for the next call. */
	public void sortAvailableAttributes() {
		// With descriptions B, A, C and the flag true, the list becomes A, B, C; the next call
		// gives C, B, A.
		Collections.sort(this.availableAttributes, new Comparator<AttributeDescriptor>() {
			public int compare(AttributeDescriptor e1, AttributeDescriptor e2) {
				int c = e1.getDescription().compareTo(e2.getDescription());
				return(sortAttributesAsc ? c: -c);
			}
		});
		this.sortAttributesAsc = !this.sortAttributesAsc;
		DeviceEventSessionListener.getInstance().addReRender(Messages.get(""));
	}
	
	/**
	 * Rebuilds both lists from the config's default names; the available list is left in the
	 * config's order and is not sorted again.
	 */
	public void restoreDefault() {
    	availableAttributes = new ArrayList<AttributeDescriptor>(config.getAllAttributes());
    	selectedAttributes = shuffleAttributes(availableAttributes, config.getDefaultAttributeNames());
	}
	
	/** Moves the named attributes out of src, returning them in the order of names. */
	private List<AttributeDescriptor> shuffleAttributes(List<AttributeDescriptor> src, String[] names) {
		List<AttributeDescriptor> selected = new ArrayList<AttributeDescriptor>(names.length);
		for(String name: names) {
    		// Each name scans src from the start, and the loop breaks right after the removal, so
    		// the iterator is not used again. Names with no match are skipped, and a repeated name
    		// finds nothing on its second pass because the first pass already removed it.
    		Iterator<AttributeDescriptor> it = src.iterator();
    		while(it.hasNext()) {
    			AttributeDescriptor a = it.next();
    			if(name.equals(a.getName())) {
    				src.remove(a);
    				selected.add(a);
    				break;
    			}
    		}
    	}
		return selected;
	}
	
	@End
	public void cancel() {
		this.config = null;
		this.selectedAttributes = null;
		this.availableAttributes = null;
		this.enabled = false;
		ModalDialogController.getInstance().closeModalPanel();
	}
	
	@End
	public void save() {
		try {
			// An empty selection is refused and cancel is not reached, so the panel stays open.
			if(selectedAttributes.isEmpty()) {
	    		facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""));
				return;
			}
			// Names are copied in the order of the selected list, and that order is what gets
			// saved.
			String[] selectedAttributeNames = new String[this.selectedAttributes.size()]; int i = 0;
			for(AttributeDescriptor a: this.selectedAttributes) selectedAttributeNames[i++] = a.getName();
			config.saveSelection(selectedAttributeNames); 
			cancel();
		} catch(Exception e) {
			log.error(Messages.get(""), e);
			facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), e.getMessage());
		}
	}
	
	public String getShowModalPanelName() {	return Messages.get(""); }
	public String getShowModalPanelParameters() { return Messages.get(""); }
	public String getIncludeViewId() { return Messages.get(""); }
	
	public String getReRender() {
		return this.reRender; 
	}

	/**
	 * Supplies the pick list's attributes and its saved and default name lists, and receives the
	 * final selection.
	 */
	interface AttributesPickListConfig {
		List<AttributeDescriptor> getAllAttributes(); 
		void saveSelection(String[] attributeNames);
		
		String[] getSelectedAttributeNames();
		String[] getDefaultAttributeNames();
	}
	
	private class DeviceDetailsAttributesConfig implements AttributesPickListConfig {
		
    	private String[] selectedAttributeNames;
		private List<AttributeDescriptor> allAttributes;
		/**
		 * Taken from the enclosing component at construction, so saveSelection writes the
		 * preference of that user.
		 */
		private final User currentuser = DeviceAttributesPickListAction.this.currentuser;
		private PreferenceKeys.UserPreferencesKey customizationScope = PreferenceKeys.UserPreferencesKey.DEVICE_DETAILS_VIEW;
		
		private String[] defaultAttributeNames;
		
		private String listKey;
		
		DeviceDetailsAttributesConfig(boolean isGroup, String listName) {
	    	this.customizationScope = isGroup ? PreferenceKeys.UserPreferencesKey.DEVICE_GROUP_DETAILS_VIEW: PreferenceKeys.UserPreferencesKey.DEVICE_DETAILS_VIEW;
			this.listKey = listName;
			
		 	allAttributes = ServiceLocator.getDeviceMonitor().getAttributesByCategory(null);
			// For groups, attributes in the field-property category and string-typed attributes
			// are removed from the list returned by the monitor.
			if(isGroup) {
				for(Iterator<AttributeDescriptor> it = allAttributes.iterator(); it.hasNext();) {
					AttributeDescriptor added = it.next();
					if(AttributeDescriptor.DeviceAttributeCategory.FIELDPROPERTY == added.getCategory()) { it.remove(); continue;}
					if(AttributeDescriptor.DeviceAttributeDataType.STRING == added.getDataType()) { it.remove();} 
				}
			}
			// Saved names come from the user's stored preference for this scope, while defaults
			// come from a state built from null.
			DeviceDetailsPanelState ddpsCustom = new DeviceDetailsPanelState(ServiceLocator.getUserAdminService().getPreferenceValue(currentuser, customizationScope), isGroup);
			DeviceDetailsPanelState ddpsDefault = new DeviceDetailsPanelState(null, isGroup);
	    	try {
	    		// listName names an array property of the panel state; any reflection failure
	    		// becomes an IllegalArgumentException that names the list.
	    		selectedAttributeNames = (String[])BeanUtils.getArrayProperty(ddpsCustom, listName);
	    		defaultAttributeNames = (String[])BeanUtils.getArrayProperty(ddpsDefault, listName);
	    	} catch(Exception e) { throw new IllegalArgumentException(Messages.get("") + listName, e); }
		}
		
		public String[] getDefaultAttributeNames() {
			return defaultAttributeNames;
		}

		public List<AttributeDescriptor> getAllAttributes() {
			return allAttributes;
		}

		public void saveSelection(String[] attributeNames) {
			// Reads the stored preference again, so other properties held in it keep their values
			// and only the listKey property is replaced before the state is written back as JSON.
			DeviceDetailsPanelState ddps = new DeviceDetailsPanelState( ServiceLocator.getUserAdminService().getPreferenceValue(currentuser, customizationScope)); 
			try { BeanUtils.setProperty(ddps, listKey, attributeNames); } catch(Exception e) { throw new IllegalArgumentException(Messages.get("") + listKey); }
			ServiceLocator.getUserAdminService().setPreferenceValue(currentuser, customizationScope, ddps.toJSONString());
		}

		@Override
		public String[] getSelectedAttributeNames() {
			return this.selectedAttributeNames;
		}	
	}
}
