/*
 * Handles a logged-in user's password change within one request, and also lazily loads and saves
 * user preferences and system settings for the same view. changePassword checks the old password
 * against the injected current user, then checks that the new entry matches the verify field, and
 * only then saves the user through the user admin service and outjects the result.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.system.SystemSettings;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;

import unnamed.Messages;

@Scope(ScopeType.EVENT)
@Name("changePassword")
@Restrict("#{identity.loggedIn}")
public class ChangePasswordAction {
	
	private String verify;
	
	@In @Out private User currentuser;
	@In private FacesMessages facesMessages;
	
	private String oldPassword;
	private String newPassword;
	
	private SystemSettings systemSettings;
	private UserSettings preferences;
    private boolean changed;

	
    public String getNewPassword() { return newPassword; }
    public void setNewPassword(String newPassword) { this.newPassword = newPassword; }
    
    public String getOldPassword() { return oldPassword; }
    public void setOldPassword(String oldPassword) { this.oldPassword = oldPassword; }
    
    public String getVerify() { return verify; }
    public void setVerify(String verify) { this.verify = verify; }
    
    /**
     * Loaded on first access only; savePreferences does nothing unless this has already run in
     * this request.
     */
    public UserSettings getPreferences() {
    	if(preferences == null) preferences = UserSettings.getCurrent();
    	return preferences;
    }

    public void savePreferences() {
    	if(preferences != null) preferences.save();
    }
    
    public SystemSettings getSystemSettings() {
    	if(systemSettings == null) systemSettings = ServiceLocator.getSystemService().getSettings();
    	return systemSettings;
    }
    
    /**
     * Writes settings only if getSystemSettings fetched them earlier in this request.
     */
    public void saveSystemSettings() {
    	if(systemSettings != null) ServiceLocator.getSystemService().setSettings(systemSettings);
    }
    
    public boolean isChanged() { return changed; }
    
    /**
     * Every path returns null, so the same view is redisplayed. changed becomes true only when a
     * different new password is saved; entering the current password as the new one changes
     * nothing and shows no message.
     */
    public String changePassword() {
        if ( !currentuser.getPassword().equals(oldPassword) ) {
            facesMessages.addToControl( Messages.get(""), Messages.get("") );
            return null;
        } else {
        	if ( getNewPassword().equals(verify) ) {
                if ( !currentuser.getPassword().equals( getNewPassword() ) ) {
                    currentuser.setPassword( getNewPassword() );
                    currentuser = ServiceLocator.getUserAdminService().saveUser(currentuser);
                    changed = true;
                    facesMessages.add(Messages.get("") + currentuser.getLoginId() + Messages.get(""));
                    return null;
            	}
            } else {
                facesMessages.addToControl(Messages.get(""), Messages.get(""));
                // On a verify mismatch the user is read again by login id and verify is cleared,
                // so the field has to be typed again.
                currentuser = ServiceLocator.getUserAdminService().findUserByLoginId(currentuser.getLoginId());
                verify = null;
            }
        }
        return null;
    }
   
}
