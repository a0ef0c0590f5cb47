/*
 * Edits a device's connection settings and custom attribute values in a modal dialog inside a
 * nested conversation, creating a new device when none is given. openDialog must run first, since
 * the flag setters and setDisabledInputDefaults write into newDevice. Three flags mark inputs that
 * follow system defaults: while editing, those fields show the default value, and save clears them
 * to null before the device is created or updated through DeviceManager. Custom attributes are
 * loaded into a list of maps for the view and written back after the device update, skipping
 * unchanged values.
 */
package com.alvavia.mc.ui;

import com.app.util.NetworkUtils;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeValue;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.device.DeviceManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

import unnamed.Messages;

@Name("deviceSettingsAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceSettingsAction implements ModalDialogController.ModalDialogBase {
	@Logger
	private static Log log;
		
	private Device newDevice;
	/**
	 * When true the field follows the system default: it shows the default while editing and is
	 * stored as null on save.
	 */
	private boolean webUiPortInputDisabled = true;
	private boolean webUiUsesHttpsInputDisabled = true;
	private boolean sshPortInputDisabled = true;
	private DeviceDataService attributesService;
	/**
	 * One map per custom attribute, holding the descriptor and its current value under
	 * Messages-provided keys; the view edits the value entry.
	 */
	private List<Map> customAttributes = new ArrayList<Map>();
		
	public DeviceSettingsAction() {
		// Attribute descriptors and values are read and written through the device monitor
		// service.
		attributesService = ServiceLocator.getDeviceMonitor();
	}

	public boolean isWebUiPortInputDisabled() {
		return webUiPortInputDisabled;
	}

	public void setWebUiPortInputDisabled(boolean webUiPortInputDisabled) {
		// Enabling an input leaves the default already filled in as the starting value, since
		// setDisabledInputDefaults only touches disabled inputs.
		this.webUiPortInputDisabled = webUiPortInputDisabled;
		setDisabledInputDefaults();
	}
	
	public boolean isSshPortInputDisabled() {
		return sshPortInputDisabled;
	}

	public void setSshPortInputDisabled(boolean sshPortInputDisabled) {
		this.sshPortInputDisabled = sshPortInputDisabled;
		setDisabledInputDefaults();
	}
	
	public boolean isWebUiUsesHttpsInputDisabled() {
		return webUiUsesHttpsInputDisabled;
	}

	public void setWebUiUsesHttpsInputDisabled(boolean webUiUsesHttpsInputDisabled) {
		this.webUiUsesHttpsInputDisabled = webUiUsesHttpsInputDisabled;
		setDisabledInputDefaults();
	}

	@Override
	public String getIncludeViewId() {
		return Messages.get("");
	}
	
	@Override
	public String getShowModalPanelName() {
		return Messages.get("");
	}
	
	@Override
	public String getShowModalPanelParameters() {
		return Messages.get("");
	}

	@Begin(nested = true)
	public String openDialog(Device device) {
		// Clears messages left over from earlier actions before the dialog opens.
		FacesMessages.instance().clear();
		if (device == null) {
			// A new device has a null id, which save uses to tell creation from update.
			newDevice = new LiteStationDevice();
			newDevice.setHwaddr(Messages.get(""));
			newDevice.setHostname(Messages.get(""));
		} else {
			Device safeCopy = new Device();
			try {
				// The id is set reflectively through Device's setId, made accessible first;
				// BeanUtils.copyProperties then copies the bean properties, so the dialog edits a
				// separate Device instance. Reflection failures are rethrown unchecked.
				Method m = ReflectionUtils.findMethod(Device.class, Messages.get("setId"), null);
				m.setAccessible(true);
				m.invoke(safeCopy, device.getId());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			BeanUtils.copyProperties(device, safeCopy);
			newDevice = safeCopy;
		}
		// A null value on the device means it already uses the system default, so that input
		// starts disabled.
		sshPortInputDisabled = newDevice.getSshPort() == null;
		webUiPortInputDisabled = newDevice.getWebUiPort() == null;
		webUiUsesHttpsInputDisabled = newDevice.getWebUiUsesHttps() == null;
		setDisabledInputDefaults();
		// Runs after newDevice is set because it reads values for that device.
		populateCustomAttributes();
		ModalDialogController.getInstance().showModalPanel(this);
		return Messages.get("");
	}

	@End
	public void closeDialog() {
		newDevice = null;
		ModalDialogController.getInstance().closeModalPanel();
	}

	@End
	public void save() {
		// disabled inputs use the system defaults, which are not stored on the device
		if (webUiPortInputDisabled) {
			newDevice.setWebUiPort(null);
		}
		
		if (webUiUsesHttpsInputDisabled){
			newDevice.setWebUiUsesHttps(null);
		}

		if (sshPortInputDisabled) {
			newDevice.setSshPort(null);
		}

		// A missing or blank MAC is replaced by a random formatted MAC, and a supplied one is
		// upper-cased; the device is stored, then discovery runs on its IP, and any discovery
		// failure is ignored so the save still completes.
		if (newDevice.getId() == null) { // new device
			if (newDevice.getHwaddr() == null || Messages.get("").equals(newDevice.getHwaddr())) {
				newDevice.setHwaddr(NetworkUtils.formatMac(NetworkUtils.randomMac()));
			} else {
				newDevice.setHwaddr(newDevice.getHwaddr().toUpperCase());
			}
			ServiceLocator.getDeviceManager().updateNetAddresses(newDevice, null);
			
            DeviceManager service = ServiceLocator.getDeviceManager();
            try {
                service.discoverDevices(Collections.singletonList(newDevice.getIpaddr()), null, null);
            } catch (Exception e) {
                // ignored
            }
		} else {
			ServiceLocator.getDeviceManager().updateNetAddresses(newDevice, null);
		}
		// Attributes are saved after the device update, then the dialog closes and the
		// conversation ends.
		saveCustomAttributes();
		closeDialog();
	}

	/**
	 * Fills the disabled inputs with the system default values.
	 */
	private void setDisabledInputDefaults() {
		// Each default is read from the system settings at call time; enabled inputs are left as
		// they are.
		if (sshPortInputDisabled) {
			newDevice.setSshPort(ServiceLocator.getSystemSettings().getDefaultDeviceSshPort());
		}
	  
	  if (webUiPortInputDisabled) {
	    newDevice.setWebUiPort(ServiceLocator.getSystemSettings().getDefaultDeviceHttpPort());
	  }
	  
	  if (webUiUsesHttpsInputDisabled) {
		  newDevice.setWebUiUsesHttps(ServiceLocator.getSystemSettings().isDeviceWebUiUsesHttps());
	  }
	}


	public Device getNewDevice() {
		return newDevice;
	}
	
	private void populateCustomAttributes() {
	  List<AttributeDescriptor> allAttributes =
	    attributesService.getAttributesByCategory(AttributeDescriptor.DeviceAttributeCategory.CUSTOM);
	  
	  // Cleared first so reopening the dialog does not duplicate entries.
	  customAttributes.clear();

	  for (AttributeDescriptor attribute: allAttributes) {
	      Map<String, Object> item = new HashMap<String, Object>();

	      item.put(Messages.get("attribute"), attribute);
	      item.put(Messages.get("value"), null);

	      // A LiteStationDevice, as created for a new device, has no stored values, so its entries
	      // keep a null value.
	      if (!(newDevice instanceof LiteStationDevice)) {
	        AttributeValue av = attributesService.getAttributeValue(newDevice, attribute);
	        if (av != null) {
	          item.put(Messages.get("value"), av.getValue());
	        }
	      }
	      
	      customAttributes.add(item);
	  }
	}
	
	private void saveCustomAttributes() {
    try {
          for (Map attributeHash: customAttributes) {
              AttributeDescriptor attribute = (AttributeDescriptor)attributeHash.get(Messages.get("attribute"));
              AttributeValue av = attributesService.getAttributeValue(newDevice, attribute);
              String value = (String)attributeHash.get(Messages.get("value"));
              
              // Unchanged values are skipped; a missing value object is created with the current
              // time, an existing one is updated, and both are applied through the service.
              if ((av != null) && (av.getValue().equals(value))) {
                // this attribute wasn't changed
                continue;
              }
              
              if (av == null) {
                av = new DeviceAttributeValue((DeviceAttribute)attribute, newDevice, value, new Date());
              } else {
                ((DeviceAttributeValue)av).setValue(value);
              }
              
              attributesService.applyValue(av);
          }
    } catch (Exception e) {
      // Any exception ends the loop and is only logged, so save still goes on to close the dialog.
      log.error(Messages.get(""), e, newDevice);
    }
	}

	public List<Map> getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttributes(List<Map> customAttributes) {
		this.customAttributes = customAttributes;
	}
}
