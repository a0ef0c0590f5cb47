/*
 * Builds one shared JavaConfig application context from contextClasses, lazily and at most once,
 * with double-checked locking. Each getter fetches a bean of a given type from it. The
 * initializing flag is true while the context is being built. ServerLifecycleListener's discovery
 * thread polls it until construction ends.
 */
package com.alvavia.service;

import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceConfigurationFileManager;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.system.SystemSettingsProvider;
import com.alvavia.service.system.SystemSettings;
import com.alvavia.service.task.EntityService;
import com.alvavia.service.useradmin.PreferenceKeys;

import org.springframework.config.java.context.JavaConfigApplicationContext;

public class ServiceLocator {
	private static JavaConfigApplicationContext context = null;
	/**
	 * True only while the constructor in getContext runs.
	 */
	public static boolean initializing = false;

	/**
	 * Read only on the first getContext call; changing it afterwards does not affect the context
	 * already built.
	 */
	public static Class<?>[] contextClasses = new Class<?>[] { AppContext.class };

	public static SystemSettingsProvider getSystemService() {
		return getContext().getBean(SystemSettingsProvider.class);
	}

	public static DeviceDataService getDeviceMonitor() {
		return getContext().getBean(DeviceDataService.class);
	}

	public static DeviceGroupService getDeviceGroupService() {
		return getContext().getBean(DeviceGroupService.class);
	}

	public static JavaConfigApplicationContext getContext() {
		// The second null check inside the lock stops two threads from each building a context.
		if (context == null) {
			synchronized (ServiceLocator.class) {
				if (context == null) {
					initializing = true;
					// If this throws, initializing stays true and context stays null, so a later
					// call tries again.
					context = new JavaConfigApplicationContext(contextClasses);
					initializing = false;
				}
			}
		}
		return context;
	}

	public static SystemSettings getSystemSettings() {
		return getContext().getBean(SystemSettings.class);
	}

	public static DeviceManager getDeviceManager() {
		return getContext().getBean(DeviceManager.class);
	}

	public static EventLogService getEventLogService() {
		return getContext().getBean(EventLogService.class);
	}

	public static EntityService getEntityService() {
		return getContext().getBean(EntityService.class);
	}

	public static DeviceConfigurationFileManager getConfigurationFileManager() {
		return getContext().getBean(DeviceConfigurationFileManager.class);
	}

	public static PreferenceKeys getUserAdminService() {
		return getContext().getBean(PreferenceKeys.class);
	}
}
