/*
 * Builds a per-device provisioning list from each device's firmware version, shows it in a modal
 * dialog inside a nested conversation, and on provision starts one operation per supported device
 * through DeviceManager. init must run first: it creates provisioningList and reads
 * defaultSshPort, which the getters and ProvisioningItem rely on. Common credentials live on the
 * action; setUsername and setPassword push them into every item that does not override
 * authentication. Remembered credentials are read from the user's preference in init and written
 * back in provision. Both provision and cancel end the nested conversation and close the panel.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.User;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.device.FirmwareVersion;
import com.alvavia.service.device.job.SshDeviceConnector;
import com.alvavia.service.useradmin.PreferenceKeys;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONException;

import unnamed.Messages;

/**
* Controller for the add and provision action for net devices.
*/
@Name("deviceRegistrationAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceRegistrationAction implements ModalDialogController.ModalDialogBase{

	/**
	 * Non-static inner class so each item can read the action's username, password and
	 * defaultSshPort; loginId takes the action's username at the moment the item is built.
	 */
	public class ProvisioningItem {
		Device device;
		String message;
		String loginId = username;
		String password;
		FacesMessage.Severity severity = FacesMessage.SEVERITY_ERROR;
		boolean isSupported = false;
		/**
		 * Turning the override off copies the common credentials back into the item; turning it on
		 * clears both so the user must enter per-device values.
		 */
		public void setOverrideAuth(boolean overrideAuth) {
			this.overrideAuth = overrideAuth;
			if (!overrideAuth) {
				this.loginId = username;
				this.password = DeviceRegistrationAction.this.password;
			} else {
				this.loginId = null;
				this.password = null;
			}
		}

		boolean overrideAuth = false;
		boolean legacyEnableSSH = false;
		FirmwareFileInfo ffi = null;
		boolean stopManage = false;
		public void setLoginId(String value) {
			loginId = value;
		}
		public void setPassword(String value) {
			password = value;
		}
		/**
		 * @return null in override auth
		 */
		public String getLoginId() {
			return loginId;
		}
		/**
		 * @return null in override auth
		 */
		public String getPassword() {
			return password;
		}
		public Number getSshPort() {
			// A null port on the device means it uses the system default, which is shown instead;
			// defaultSshPort is set in init after the items are built, but this is only read later
			// by the view.
			return device.getSshPort() != null ? device.getSshPort() : defaultSshPort;
		}
		public void setSshPort(Number sshPort) {
			// Entering the default stores null so the device keeps following the system default;
			// e.g. with a default of 2222, entering 2222 stores null and entering 2200 stores
			// 2200.
			if (sshPort != null && sshPort.intValue() != defaultSshPort)			
				device.setSshPort(sshPort.intValue());
			else
				device.setSshPort(null);
		}
		public boolean isStopManage() {
			return stopManage;
		}

		public void setStopManage(boolean stopManage) {
			this.stopManage = stopManage;
		}

		public boolean isManaged() {
			return device.getMcStatus().isManaged();
		}

		public boolean isOverrideAuth() {
			return overrideAuth;
		}

		public String getMessage() {
			return message;
		}

		public boolean isSupported() {
			return isSupported;
		}

		public Device getDevice() {
			return device;
		}

		public FacesMessage.Severity getSeverity() {
			return severity;
		}


	}
	
	/**
	 * Null until init builds it and again after cancel.
	 */
	private List<ProvisioningItem> provisioningList;
	private String password;
	private String username;
	private int panelMinWidth = 500;
	private int panelMinHeight = 230;
	private int defaultSshPort;
	/**
	 * Only ever set to true while items are built in buildProvisioningItem (or through the
	 * setter); it tells the view that at least one item needs the common credentials.
	 */
	private boolean showCommonAuthDetails = false;
	/**
	 * Only ever set to true while items are built (or through the setter) when some item carries a
	 * per-device message; it also enlarges the panel in getMinWidthHeight.
	 */
	private boolean showIndividualDevice = false;
	private boolean rememberCommonAuthDetails = false;
	
	@In(required = true, create = false) private User currentuser;

	@Logger private static Log log;
	@In private FacesMessages facesMessages;

	@End
	public void cancel() {
		// Also called at the end of provision; the @End annotation closes the nested conversation
		// begun in init.
		provisioningList = null;
		ModalDialogController.getInstance().closeModalPanel();
	}

    /**
     * Builds the provisioning list for the given devices and shows the dialog.
     * @return view to showModalPanel
     */
	@Begin(nested = true)
	public String init(List<Device> newList) {
		// load panel state
		DeviceProvisioningPanelState panelState = new DeviceProvisioningPanelState(ServiceLocator.getUserAdminService().
				getPreferenceValue(currentuser, PreferenceKeys.UserPreferencesKey.DEVICE_PROVISIONING_PANEL));
		// Preferences are loaded before any item is built, so remembered credentials are already
		// in username when each item's loginId is initialised.
		rememberCommonAuthDetails = panelState.isRememberCommonAuthDetails();
		if (panelState.isRememberCommonAuthDetails()) {
			username = panelState.getCommonAuthUser();
			password = panelState.getCommonAuthPassword();
		}
		
		// build list
		if (newList == null || newList.isEmpty()) {
			// Null or empty input shows an error and returns null, so no dialog is opened and no
			// list exists.
			facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""));
			return null;
		}
		// One item per device, in input order.
		provisioningList = new ArrayList<DeviceRegistrationAction.ProvisioningItem>(newList.size());
		for (Device device : newList) {
			ProvisioningItem item = buildProvisioningItem(device);
			provisioningList.add(item);
		}

		defaultSshPort = ServiceLocator.getSystemSettings().getDefaultDeviceSshPort();

		ModalDialogController.getInstance().showModalPanel(this);
		// Returns the outcome used to show the modal panel.
		return Messages.get("");
	}

	private void preFillCredentials() {
		// Items with overrideAuth keep their own credentials; all others are overwritten with the
		// common ones.
		for (ProvisioningItem item : provisioningList) {
			if (!item.overrideAuth) {
				item.setLoginId(username);
				item.setPassword(password);
			}
		}
	}
	
	private ProvisioningItem buildProvisioningItem(Device device) {
		// Classifies the device by firmware: unknown, too old (below 2.2), current (3.4 and up
		// except a marked 3.4 build), or upgradeable (the rest); each case sets isSupported,
		// message and severity.
		ProvisioningItem item = new DeviceRegistrationAction.ProvisioningItem();
		item.device = device;
        try {
        	// An unknown version returns early, so the managed/stopManage check below is skipped
        	// for it.
        	if (device.getVersion() == null) {
        		// unknown firmware: credentials are asked for
        		showCommonAuthDetails = true;
        		item.isSupported = true;
        		item.message = "";
        		item.severity = FacesMessage.SEVERITY_WARN;
        		return item;
        	}
        		
            FirmwareVersion fw = FirmwareVersion.parse(device.getVersion());
            int major = fw.getMajor();
            int minor = fw.getMinor();
			// For example, 1.9 and 2.1 are rejected here, while 2.2 falls to the upgrade branch.
			if (major < 2 || (major == 2 && minor < 2)) {
				// now we not support
				item.isSupported = false;
				item.message = String.format(Messages.get(""), device.getShortVersion()) 
						+ Messages.get("");
				item.severity = FacesMessage.SEVERITY_ERROR;
				showIndividualDevice = true;
				return item;
			} else if (major >=3 && (major != 3 || minor >= 4) && (major != 3 || minor != 4 || !fw.getFullVersion().contains(Messages.get("")))) {
				// no trouble
				if (major < 4) {
					item.legacyEnableSSH = true;
				}
				item.isSupported = true;
				item.message = "";
				item.severity = FacesMessage.SEVERITY_INFO;
			} else {
				// older firmware: an upgrade to at least 3.4 is needed first
				List<FirmwareFileInfo> firmwares = ServiceLocator.getDeviceManager().parseFirmwareFiles(device.getProduct(), fw.getFullVersion());
				// Only the first firmware file found is considered, and it must be at least 3.4;
				// e.g. a first entry of 3.2 leaves the device unsupported.
				boolean hasUpgrade = !firmwares.isEmpty();
				if (hasUpgrade) {
					FirmwareVersion nextFw = FirmwareVersion.parse(firmwares.get(0).getVersion());
					if (nextFw.getMajor() < 3 || (nextFw.getMajor() == 3 && nextFw.getMinor() < 4)) {
						hasUpgrade = false;
					}					
				}
				if (hasUpgrade) {
					item.isSupported = true;
					item.ffi = firmwares.get(0);
					item.message = Messages.get("") + String.format(Messages.get(""), item.ffi.getVersion()) + Messages.get("");
					item.severity = FacesMessage.SEVERITY_WARN;
					showIndividualDevice = true;
					// Minor versions below 3, such as 2.2 or 3.1, get an extra note appended.
					if (minor < 3) {
						item.message += Messages.get("");
					}
				} else {
					// no way now
					item.isSupported = false;
					item.message = "";
					item.severity = FacesMessage.SEVERITY_ERROR;
					showIndividualDevice = true;
					return item;
				}
			}
			// A managed device needing no upgrade is preset to stop management and needs no
			// credentials; e.g. a managed 3.5 device gets stopManage, while a managed 2.5 device
			// with an upgrade needs credentials.
			if (device.getMcStatus().isManaged() && item.ffi == null) {
				item.stopManage = true;
			} else
				showCommonAuthDetails = true;
			return item;
		} catch (ParseException e) {
			// Severity keeps its field default of ERROR.
			item.isSupported = false;
			item.message = Messages.get("") + device.getVersion();
		}
		return item;
	}

	@End
	public void provision() {
		log.info(Messages.get(""));
		try {
			// The stored panel state is re-read so its other settings survive; credentials are
			// stored only when remembering is on and cleared otherwise; a JSON failure is only
			// logged and provisioning still runs.
			DeviceProvisioningPanelState panelState = new DeviceProvisioningPanelState(ServiceLocator.getUserAdminService().
					getPreferenceValue(currentuser, PreferenceKeys.UserPreferencesKey.DEVICE_PROVISIONING_PANEL));
			panelState.setRememberCommonAuthDetails(rememberCommonAuthDetails);
			if (isRememberCommonAuthDetails()) {
				panelState.setCommonAuthUser(username);
				panelState.setCommonAuthPassword(password);
			} else {
				panelState.setCommonAuthUser(null);
				panelState.setCommonAuthPassword(null);
			}
			ServiceLocator.getUserAdminService().setPreferenceValue(currentuser, PreferenceKeys.UserPreferencesKey.DEVICE_PROVISIONING_PANEL, panelState.toJSONString());
		} catch (JSONException ex) {
			log.error(Messages.get(""), ex);
		}
		
		DeviceManager service = ServiceLocator.getDeviceManager();
		// Unsupported items are skipped; managed items marked stopManage get startOperation; items
		// with a firmware file or legacyEnableSSH get a firmware upgrade (the file may be null for
		// the legacy case); all others get an identity operation with their credentials.
		for (ProvisioningItem item : provisioningList) {
			try {
				if (item.isSupported == false) {
					continue;
				}
				if (item.isManaged() && item.stopManage) {
					service.startOperation(item.device);
					continue;
				}
				log.info(item.device + Messages.get("") + item.device.getSshPort() + Messages.get("") + item.loginId);
				if (item.ffi != null || item.legacyEnableSSH) {
					service.startFirmwareUpgrade(item.device, item.ffi, item.loginId, item.password);
				} else {
					SshDeviceConnector.IdentitySource idSrc = new SshDeviceConnector.IdentitySource(item.loginId, item.password);
					service.startIdentityOperation(item.device, idSrc);
				}				
			} catch(Exception e) {
				// A failure for one device is logged and shown, and the loop continues with the
				// next device.
				log.error(Messages.get("") + item.device, e);
				String msg = String.format(Messages.get(""), item.device, e.getMessage());
				facesMessages.add(StatusMessage.Severity.ERROR, msg);
			}
		}
		facesMessages.add(Messages.get(""));
		log.info(Messages.get(""));
		// Closes the dialog and ends the conversation after every item has been tried.
		cancel();
	}
	
	@Override
	public String getShowModalPanelName() {
		return Messages.get("");
	}
	
	@Override
	public String getShowModalPanelParameters() {
		return Messages.get("");
	}

	public String getMinWidthHeight() {
		// With per-device rows the height is 340 plus 30 per item, capped at 460; e.g. 3 items
		// give 430 and 5 items give 460. The result is stored in the fields, so the plain getters
		// return it afterwards.
		if (showIndividualDevice) {
			panelMinWidth = 550;
			panelMinHeight = 230 + 110  + provisioningList.size() * 30;
			if (panelMinHeight > 460) {
				panelMinHeight = 460;
			}
		}
		return panelMinWidth + Messages.get("x") + panelMinHeight;
	}
	
	@Override
	public String getIncludeViewId() {
		return Messages.get("");
	}
	
	public boolean isDisconnectAll() {
		// True only if every item is set to stop management; an empty list yields true.
		for (ProvisioningItem item : provisioningList) {
			if (!item.stopManage) {
				return false;
			}
		}
		return true;
	}

	public boolean isDefaultAuthRequired() {
		// True when any supported item will use the common credentials because it neither
		// overrides them nor stops management.
		for (ProvisioningItem item : getProvisioningList()) {
			if (item.isSupported && !item.overrideAuth && !item.stopManage) {
				return true;
			}
		}
		return false;
	}

	public List<ProvisioningItem> getProvisioningList() {
		return provisioningList;
	}

	public boolean isSingleProvisioningItem() {
		return provisioningList != null && provisioningList.size() == 1;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		// Setting the common password immediately updates every non-overriding item.
		this.password = password;
		preFillCredentials();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		// Setting the common username immediately updates every non-overriding item.
		this.username = username;
		preFillCredentials();
	}

	public void setProvisioningList(List<ProvisioningItem> provisioningList) {
		this.provisioningList = provisioningList;
	}

	public int getPanelMinWidth() {
		return panelMinWidth;
	}

	public void setPanelMinWidth(int panelMinWidth) {
		this.panelMinWidth = panelMinWidth;
	}

	public int getPanelMinHeight() {
		return panelMinHeight;
	}

	public void setPanelMinHeight(int panelMinHeight) {
		this.panelMinHeight = panelMinHeight;
	}

	public boolean isShowCommonAuthDetails() {
		return showCommonAuthDetails;
	}

	public void setShowCommonAuthDetails(boolean showCommonAuthDetails) {
		this.showCommonAuthDetails = showCommonAuthDetails;
	}

	public boolean isRememberCommonAuthDetails() {
		return rememberCommonAuthDetails;
	}

	public void setRememberCommonAuthDetails(boolean rememberCommonAuthDetails) {
		this.rememberCommonAuthDetails = rememberCommonAuthDetails;
	}

	public boolean isShowIndividualDevice() {
		return showIndividualDevice;
	}

	public void setShowIndividualDevice(boolean showIndividualDevice) {
		this.showIndividualDevice = showIndividualDevice;
	}
}
