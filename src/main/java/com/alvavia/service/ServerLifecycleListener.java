/*
 * Spring bean that, on initialization, starts an embedded HSQLDB network server serving every
 * database already open in the process and registers the HSQL functions. It then starts a one-time
 * background device discovery. Device monitoring is switched off while discovery runs and switched
 * back on in a finally block. On context close or bean destruction it unregisters the functions
 * and shuts down the HSQL timer and server. hsqlServer links start to stop, and discoveryScheduled
 * keeps discovery from being scheduled twice.
 */
package com.alvavia.service;

import com.alvavia.service.device.job.DeviceContext;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.system.SystemSettings;
import com.alvavia.util.HsqlFunctions;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.hsqldb.DatabaseManager;
import org.hsqldb.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

import unnamed.a;

public class ServerLifecycleListener implements ApplicationListener, InitializingBean, DisposableBean {

	/**
	 * Set only when startHsqlServer actually launched a server; it stays null otherwise, so stop
	 * skips the shutdown.
	 */
	private Server hsqlServer;

	@Autowired(required=true)
	protected SystemSettings systemSettings;

	private final Logger log = LoggerFactory.getLogger(ServerLifecycleListener.class);

	private final DeviceManager deviceScanner;

	/**
	 * Set on the first scheduling call and never reset, so later context refreshes do nothing.
	 */
	private boolean discoveryScheduled;

	/** Runs the start's device discovery once: the bean's initialization and each context refresh all ask for it. */
	protected void scheduleDeviceDiscovery () {
		if (discoveryScheduled) {
			return;
		}
		discoveryScheduled = true;
		// Disabled before the thread starts and re-enabled in the finally block, even when
		// discovery throws.
		systemSettings.setDeviceMonitoringEnabled(false);
		Runnable r = new Runnable() {
			public void run() {
				try {
					// Wait until the service context has finished initializing
					while(ServiceLocator.initializing) {
						Thread.sleep(1000);
					}
					if (systemSettings.isDeviceDiscoveryBackgroundScan()) {
						log.info(a.a(""));
						deviceScanner.discoverDevices(null, null, null);
					}
					// The Date is taken when the thread reaches this line, after any discovery
					// scan has finished.
					deviceScanner.scheduleTrigger(false, new DeviceContext.LastContactBeforeFireTrigger(new Date()));
				} catch (Exception t) {
					log.error(a.a(""), t);
				} finally {
					systemSettings.setDeviceMonitoringEnabled(true);
				}
			}
		};
		// Each execute call runs the task on a new thread named with this prefix, so
		// initialization does not wait for discovery.
		new SimpleAsyncTaskExecutor(a.a("")).execute(r);
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
	public void destroy() throws Exception {
		// Both this and the ContextClosedEvent branch lead here, so stopHsqlServer can run twice
		// in one shutdown.
		stopHsqlServer();
	}

	protected ServerLifecycleListener(DeviceManager ds) {
		deviceScanner=ds;
	}

	public void afterPropertiesSet() throws Exception {
		// The server starts before discovery is scheduled; a registration failure throws here and
		// discovery is not scheduled.
		startHsqlServer();
		scheduleDeviceDiscovery();
	}

	/**
	 * Starts an HSQL server for the open databases when a server port is configured,
	 * then registers the HSQL functions.
	 *
	 */
	protected void startHsqlServer() {
		Integer port = systemSettings.getHsqlServerPort();
		// A port of null or 0 means no server, but the functions below are still registered.
		if (port != null && port != 0) {
			@SuppressWarnings("unchecked")
			List<String> databases = DatabaseManager.getDatabaseURIs();
			// If no database has been opened yet, no server is created.
			if (!databases.isEmpty()) {
				Server server = new Server();
				for (int i = 0; i < databases.size(); ++i) {
					log.info(a.a(""), databases.get(i), port);
					server.setDatabasePath(i, "" + databases.get(i));
					// Each database gets the same prefix with its index appended, so the second
					// one ends in 1.
					server.setDatabaseName(i, a.a("mc") + i);
				}
				server.setSilent(false);
				server.setPort(port);
				server.start();
				hsqlServer = server;
			}
		}
		try {
			HsqlFunctions.registerFunctions();
		} catch (Exception e) {
			// Wrapping makes a registration failure abort the bean's initialization.
			throw new RuntimeException(a.a(""),e);
		}
	}

	public void onApplicationEvent(ApplicationEvent ae) {
		if (ae instanceof ContextRefreshedEvent) {
			scheduleDeviceDiscovery();
		}
		if (ae instanceof ContextClosedEvent) {
			stopHsqlServer();
		}
	}

	protected void stopHsqlServer() {
		try {
			// Errors are only logged so that the timer and server shutdown still runs.
			HsqlFunctions.unregisterFunctions();
		} catch (Exception e) {
			log.error(a.a(""), e);
		}
		DatabaseManager.getTimer().shutdownImmediately();
		if (hsqlServer != null) {
			hsqlServer.shutdown();
		}
		// Invokes a non-public method of the HSQLDB timer by reflection
		Object timer = DatabaseManager.getTimer();
		String methodName = a.a("clearThread");
		try {
			// getDeclaredMethod looks only at the timer's runtime class, not inherited methods;
			// any failure is printed and ignored.
			Method method = timer.getClass().getDeclaredMethod(methodName);
			method.setAccessible(true);
			method.invoke(timer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
