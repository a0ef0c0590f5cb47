/*
 * Seam-registered, conversation-scoped JSF converter between attribute descriptors and their
 * names. getAsString remembers each descriptor it renders in an instance map, and getAsObject
 * answers from that map first, falling back to a linear scan of the device monitor's attributes
 * when this instance never rendered that name.
 */
package com.alvavia.mc.ui.converter;

import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.faces.Converter;
import org.jboss.seam.annotations.intercept.BypassInterceptors;

import unnamed.Messages;

/**
 * A JSF {@link javax.faces.convert.Converter} implementation to lookup an attribute by name.
 */
@Name("com.alvavia.mc.ui.converter.deviceAttributeConverter")
@Scope(ScopeType.CONVERSATION)
@Converter
@BypassInterceptors
public class DeviceAttributeConverter implements javax.faces.convert.Converter {
	/**
	 * Name-to-descriptor cache filled only by getAsString; a later descriptor with the same name
	 * replaces the earlier one.
	 */
	Map<String, AttributeDescriptor> map = new HashMap<String, AttributeDescriptor>();

	public static AttributeDescriptor findAttributeByName(String name) {
		// Returns the first descriptor whose name equals the argument, or null when none does,
		// including for a null argument.
		for (AttributeDescriptor deviceAttribute : ServiceLocator.getDeviceMonitor()
				.getAttributesByCategory(null)) {
			if (deviceAttribute.getName().equals(name))
				return deviceAttribute;
		}

		return null;
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (value == null) {
			return null;
		}

		AttributeDescriptor deviceAttribute = map.get(value);
		if (deviceAttribute == null) {
			return findAttributeByName(value);
		} else {
			return deviceAttribute;
		}
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			// A String is taken to be a name already and is returned as is.
			return (String) value;
		} else if (value instanceof AttributeDescriptor) {
			AttributeDescriptor deviceAttribute = (AttributeDescriptor) value;
			map.put(deviceAttribute.getName(), deviceAttribute);
			return deviceAttribute.getName();
		} else {
			throw new IllegalArgumentException(Messages.get("")
					+ AttributeDescriptor.class.getName());
		}
	}
}
