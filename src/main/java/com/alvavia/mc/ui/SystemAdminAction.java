/*
 * Application-scoped Seam component that gives the UI system update and server controls, passing
 * each call to the system service obtained from ServiceLocator. Update checks, version comparison,
 * deferral, starting an update and restart all go to that service. The only state kept here is the
 * task returned by performUpgrade, which isUpdateInProgress polls; because the scope is
 * application-wide, every session sees that same task.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.job.DeviceTask;

import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

import unnamed.Messages;

@Name("systemAdminAction")
@Scope(ScopeType.APPLICATION)
public class SystemAdminAction {    
    /**
     * Null until performUpgrade runs, and replaced by each later call.
     */
    private DeviceTask job = null;
	
	public void setUpdateSiteUrl(String s) {
	    ServiceLocator.getSystemService().getProperties().setProperty("updateSite",s);
	}
	
	public boolean isNonAppliedUpgradeAvailable() {
	    String s = getUpdateVersionInfo(); 
	    // An available version equal to the installed "version" property does not count as an
	    // upgrade; e.g. available "2.1" with installed "2.1" yields false, as does no available
	    // version at all.
	    if (s == null || s.equals(ServiceLocator.getSystemService().getProperties().getProperty("version"))) {
	        return false;
	    } else return true;
	}

	public boolean isUpgradeAvailable() {
        return ServiceLocator.getSystemService().getPendingUpdateVersion() != null;
    }

	public void rejectUpgrade() {
	    ServiceLocator.getSystemService().deferUpdate();
	}
	
	public boolean isUpdateInProgress() {
	    // False before any upgrade has started, and false again once the task leaves IN_PROGRESS.
	    return (job != null && job.getStatus() == DeviceTask.TaskStatus.IN_PROGRESS);
	}
	
	public String getUpdateSiteUrl() {
	    return ServiceLocator.getSystemService().getProperties().
	            getProperty("updateSite");
	}
	
	public void performUpgrade() {
        job = ServiceLocator.getSystemService().startUpdate();
	}
	
	public String getCurrentVersionAndBuildNumber() {
	    Map props = ServiceLocator.getSystemService().getProperties();
		return String.format(Messages.get("%s (build %s)"),
		        props.get("version"), props.get(Messages.get("build")));
	}
	
	public void checkForUpdates() {
	    ServiceLocator.getSystemService().checkForUpdates(
    		Messages.get("check"));
	}

	public String getUpdateVersionInfo() {
        return ServiceLocator.getSystemService().getAvailableUpdateVersion();
	}

	public void restart() {
	    ServiceLocator.getSystemService().restartServer();
    }
}
