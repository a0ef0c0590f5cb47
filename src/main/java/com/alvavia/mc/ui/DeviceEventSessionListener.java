/*
 * Bridges server-side device events to per-page Ajax push updates in a JSF/Seam application. A
 * session-scoped ViewEventDispatcher registers one dynamic proxy as a DeviceEventListener and fans
 * each proxy call out to every live page-scoped DeviceEventSessionListener. Each page listener
 * queues the call as a DeferredCall and collects the regions to re-render and the oncomplete
 * scripts. When something is queued outside a faces request, it signals the page's push listener
 * so the client sends a request. During that Ajax action, processAction drains the queue and
 * attaches the regions, script data and script to the triggering component.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.AutoGrouping;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.device.job.DeviceOperation;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.DeviceChangeSet;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.ActionListener;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.ServletContext;

import org.ajax4jsf.cache.CacheException;
import org.ajax4jsf.cache.CacheLoader;
import org.ajax4jsf.cache.LRUMapCache;
import org.ajax4jsf.component.AjaxActionComponent;
import org.ajax4jsf.context.AjaxContext;
import org.ajax4jsf.event.PushEventListener;
import org.ajax4jsf.webapp.PollEventsManager;
import org.ajax4jsf.webapp.PushEventsCounter;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Events;
import org.richfaces.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import unnamed.Messages;

public class DeviceEventSessionListener implements ActionListener, DeviceEventListener {
	/**
	 * Ids that start with this prefix mark the page's push component: init builds its id, and
	 * processAction treats such ids as push-triggered requests.
	 */
	private static final String COMPONENT_ID_PREFIX = "deviceEvents_";

	/**
	 * One instance per session, so all pages of a session share this dispatcher and its single
	 * proxy registration.
	 */
	@Name("viewEventDispatcher")
	@Scope(ScopeType.SESSION)
	@BypassInterceptors
	@Synchronized(timeout = 15000L)
	@Restrict("#{identity.loggedIn}")
	public static class ViewEventDispatcher implements InvocationHandler {
		private final Logger logger;
		/**
		 * Maps each page id to its page listener. Weak references let page-scoped listeners be
		 * collected, and invoke drops entries whose reference is cleared or whose page is
		 * inactive.
		 */
		private Map<String, WeakReference<DeviceEventSessionListener>> pageContextMap;
		/**
		 * Static, so page ids are numbered across all sessions; createPageContext increments it
		 * for each page that has no stored id.
		 */
		private static int windowId;
		private DeviceEventListener listenerProxy;

		@Create
		public void onCreate() {
			logger.info(Messages.get(""));
			// The proxy routes every DeviceEventListener method to invoke on this dispatcher, so a
			// single addListener call serves every page in the session.
			this.listenerProxy = (DeviceEventListener) Proxy
					.newProxyInstance(this.getClass().getClassLoader(),
							new Class[] { DeviceEventListener.class }, this);
			deviceEventListenerProxy().addListener(listenerProxy);
			ServletContext servletContext = (ServletContext) FacesContext
					.getCurrentInstance().getExternalContext().getContext();
			// The servlet-context attribute makes the cache replacement run once per application;
			// later sessions skip it.
			if (servletContext.getAttribute(this.getClass().getName()) == null) {
				PollEventsManager eventsManager = (PollEventsManager) servletContext
						.getAttribute(PollEventsManager.EVENTS_MANAGER_KEY);
				if (eventsManager == null)
					throw new FacesException(Messages.get(""));
				// Counters created by this loader block until an event arrives or the timeout expires
				CacheLoader loader = new CacheLoader() {
					public Object load(Object key, Object context)
							throws CacheException {
						return new PushEventsCounter() {
							private static final long serialVersionUID = 7129738123966587253L;

							@Override
							public boolean isPerformed() {
								// wait releases this monitor while blocked, and the notify in
								// onEvent, taken under the same monitor, wakes it early; otherwise
								// it waits VIEW_EVENT_TIMEOUT_MS (30000 ms).
								synchronized (this) {
									if (!super.isPerformed()) {
										try {
											this.wait(DeviceEventSessionListener.VIEW_EVENT_TIMEOUT_MS);
										} catch (InterruptedException e) {
											ViewEventDispatcher.this.logger.error(
													Messages.get(""), e);
										}
									}
								}

								// If nothing arrived before the timeout, the counter raises an
								// event itself before returning the base class result.
								if (!super.isPerformed())
									onEvent(new EventObject(Messages.get("")));
								return super.isPerformed();
							}

							@Override
							public void onEvent(EventObject event) {
								synchronized (this) {
									super.onEvent(event);
									this.notify();
								}
							}
						};
					}
				};
				LRUMapCache cache = new LRUMapCache(loader);
				// Replace the events manager's cache through reflection
				try {
					// The field name comes from a message lookup. Any failure becomes a
					// FacesException before the marker attribute is set, so a later session tries
					// the replacement again.
					Field f = eventsManager.getClass().getDeclaredField(
							Messages.get("cache"));
					f.setAccessible(true);
					f.set(eventsManager, cache);
				} catch (Exception ex) {
					throw new FacesException(Messages.get(""),
							ex);
				}
				servletContext.setAttribute(this.getClass().getName(), true);
			}
		}

		public ViewEventDispatcher() {
			this.logger = LoggerFactory.getLogger(ViewEventDispatcher.class);
			this.pageContextMap = new ConcurrentHashMap<String, WeakReference<DeviceEventSessionListener>>();
		}

		@Destroy
		public void onDestroy() {
			logger.info(Messages.get(""));
			// Unregisters the proxy so pages of an ended session receive no more device events,
			// then saves the current user settings.
			deviceEventListenerProxy().removeListener(listenerProxy);
			UserSettings.getCurrent().save();
		}

		private DeviceEventListenerProxy deviceEventListenerProxy() {
			return (DeviceEventListenerProxy) Component.getInstance(
					DeviceEventListenerProxy.class, true);
		}

		@Factory(value = "ajaxRegionManager", scope = ScopeType.EVENT)
		public AjaxRegionManager createAjaxRegionManager() {
			// Event-scoped, so each request gets a fresh manager bound to the current page's
			// listener.
			return DeviceEventSessionListener.getInstance()
					.getAjaxRegionManager();
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// When the method name matches the looked-up name, the proxy answers by identity with
			// the first argument and does not dispatch to pages.
			if (method.getName().equals(Messages.get("equals"))) {
				return (proxy == args[0]) ? Boolean.TRUE : Boolean.FALSE;
			}
			Iterator<Map.Entry<String, WeakReference<DeviceEventSessionListener>>> it = pageContextMap
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, WeakReference<DeviceEventSessionListener>> entry = it
						.next();
				DeviceEventSessionListener page = entry.getValue().get();
				// A page counts only if its listener is still reachable and checkActive still sees
				// a push listener; calls to any other page are dropped.
				boolean active = page != null && page.checkActive();
				if (active) {
					page.deferCall(method, args);
				} else {
					logger.info(Messages.get("")
							+ entry.getKey());
					// Removing during iteration is allowed because ConcurrentHashMap iterators are
					// weakly consistent.
					pageContextMap.remove(entry.getKey());
				}
			}
			return null;
		}

		@Factory(value = "deviceEventSessionListener", scope = ScopeType.PAGE)
		public DeviceEventSessionListener createPageContext() {
			DeviceEventSessionListener listener = new DeviceEventSessionListener();
			// The id lives in the page context, so requests on the same view reuse it; a view
			// without one takes the next number, such as "1" for the first page in the JVM.
			listener.id = (String) Contexts.getPageContext().get(
					Messages.get("deviceEventSessionListener.id"));
			if (listener.id == null) {
				listener.id = String.valueOf(++windowId);
				Contexts.getPageContext().set(
						Messages.get("deviceEventSessionListener.id"), listener.id);
			}
			pageContextMap.put(listener.id,
					new WeakReference<DeviceEventSessionListener>(listener));
			DeviceEventSessionListener.ViewEventPublisher listenerSwitch = new ViewEventPublisher();
			// The publisher runs after RENDER_RESPONSE. The anonymous listener below runs after
			// INVOKE_APPLICATION and replays any ActionEvent that processAction stored in the
			// request map.
			FacesContext.getCurrentInstance().getViewRoot()
					.addPhaseListener(listenerSwitch);
			FacesContext.getCurrentInstance().getViewRoot()
					.addPhaseListener(new PhaseListener() {
						private static final long serialVersionUID = 1L;

						public void afterPhase(PhaseEvent event) {
							ActionEvent actionEvent = (ActionEvent) FacesContext
									.getCurrentInstance().getExternalContext()
									.getRequestMap()
									.get(ActionEvent.class.getName());
							if (actionEvent != null) {
								// This is the second processAction call of the request: the stored
								// event makes it drain the deferred calls after the application's
								// own actions have run.
								DeviceEventSessionListener.getInstance()
										.processAction(actionEvent);
							}
						}

						public PhaseId getPhaseId() {
							return PhaseId.INVOKE_APPLICATION;
						}

						public void beforePhase(PhaseEvent event) {
						}
					});
			return listener;
		}

		public void registerPushListener(EventListener eventListener) {
			DeviceEventSessionListener listener = DeviceEventSessionListener
					.getInstance();
			// Storing the push listener and re-adding the weak reference makes a page active
			// again, even if invoke had pruned it earlier.
			listener.a4jListener = (PushEventListener) eventListener;
			pageContextMap.put(listener.id,
					new WeakReference<DeviceEventSessionListener>(listener));
		}
	}

	/**
	 * Replays a captured DeviceEventListener call on the owning page listener, inside a faces
	 * request, when processAction drains the queue.
	 */
	private class DeferredCall implements Runnable {
		@Override
		public void run() {
			ReflectionUtils.invokeMethod(targetMethod,
					DeviceEventSessionListener.this, args);
		}

		Method targetMethod;
		Object[] args;
	}

	public class AjaxRegionManager {

		/**
		 * The one-argument form only makes sure a group exists for the component and returns its
		 * id. The three-argument form also ties a client region to a device; a null device makes
		 * filterEvent match it for any device.
		 */
		public String registerRegion(String componentId) {
			return getRegionGroup(componentId).id;
		}

		public String registerRegion(String componentId, String clientRegionId,
				Device device) {
			getRegionGroup(componentId).add(clientRegionId, device);
			return clientRegionId;
		}
	}

	/**
	 * With the 30000 ms timeout, more than 35000 ms without a processAction call drops the push
	 * listener. The page then counts as inactive, and invoke removes it.
	 */
	private boolean checkActive() {

		// Check if listener expired even its session is still alive
		if (System.currentTimeMillis() - lastProcessingMillis > VIEW_EVENT_TIMEOUT_MS + 5000) {
			a4jListener = null;
		}

		return a4jListener != null;
	}

	/**
	 * Builds a map keyed by the looked-up prefix plus each index, matching the positions that
	 * addOnCompleteCall wrote into the script. The list is then cleared so each value is sent
	 * once; an empty list yields "".
	 */
	private Object getOnCompleteScriptData() throws JSONException {
		synchronized (completeCallArgs) {
			if (completeCallArgs.isEmpty())
				return "";
			Map map = new HashMap();
			for (int i = 0; i < completeCallArgs.size(); i++) {
				String key = Messages.get("arg") + i;
				map.put(key, completeCallArgs.get(i));
			}
			completeCallArgs.clear();
			return map;
		}
	}

	/**
	 * The lock keeps the index and the list in step. For example, the third value added gets
	 * position 2, and the placeholder in its script is rewritten to refer to that index.
	 */
	public void addOnCompleteCall(String script, Object callData) {
		synchronized (completeCallArgs) {
			completeCallArgs.add(callData);
			int pos = completeCallArgs.size() - 1;
			script = script.replace(
					Messages.get("{data}"),
					Messages.get("data.arg") + pos);
			addOnCompleteCall(script);
		}

	}

	public String init() {
		return COMPONENT_ID_PREFIX + id;
	}

	/**
	 * Swapping in a new buffer means each script is handed to one response only.
	 */
	private String getOnCompleteScript() {
		String script = onCompleteScript.toString();
		onCompleteScript = new StringBuffer();
		logger.info(Messages.get(""), script);
		return script;
	}

	private String id;

	/**
	 * Returns the old map's key set and installs a fresh map, so regions added afterwards wait for
	 * the next response.
	 */
	private Set<String> getReRenderRegions() {
		Set<String> result = reRender.keySet();
		reRender = new ConcurrentHashMap<String, String>();
		logger.info(Messages.get(""), result);
		return result;
	}

	/**
	 * The regions one component registered. updateDelayMillis, when positive, throttles how often
	 * filterEvent rescans the group, using lastUpdateMillis.
	 */
	private class RegionGroup {
		Map<String, Device> regionToDeviceMap;
		String id;
		int updateDelayMillis;
		long lastUpdateMillis;

		void add(String regionId, Device device) {
			synchronized (regionGroups) {
				this.regionToDeviceMap.put(regionId, device);
			}
		}

		@Override
		public String toString() {
			return this.regionToDeviceMap.toString();
		}
	}

	private static class ViewEventPublisher implements PhaseListener {
		private static final long serialVersionUID = 1L;

		/**
		 * Fires the push listener only when the page still has pending regions, script or deferred
		 * calls, so the client comes back for work queued while this response was rendering.
		 */
		public void afterPhase(PhaseEvent event) {
			DeviceEventSessionListener listener = DeviceEventSessionListener
					.getInstance();
			if ((!listener.reRender.isEmpty()
					|| listener.onCompleteScript.length() != 0 || listener.deferredCalls
						.size() != 0) && listener.a4jListener != null) {
				listener.a4jListener.onEvent(event);
			}
		}

		public PhaseId getPhaseId() {
			return PhaseId.RENDER_RESPONSE;
		}

		public void beforePhase(PhaseEvent event) {
		}
	}

	public static DeviceEventSessionListener getInstance() {
		// The create flag is false, so this looks up the existing page-scoped listener and does
		// not create one.
		return (DeviceEventSessionListener) Component
				.getInstance(Messages.get("deviceEventSessionListener"), false);
	}

	private PushEventListener a4jListener;

	private Map<String, RegionGroup> regionGroups = new HashMap<String, RegionGroup>();

	public synchronized void processAction(ActionEvent event)
			throws AbortProcessingException {

		// Refreshing this timestamp is what keeps checkActive from expiring the page.
		lastProcessingMillis = System.currentTimeMillis();

		// A push-component request with no registered push listener only schedules a re-render of
		// that component and is logged. Every other request takes the stash-then-drain path.
		if ((a4jListener != null)
				|| !(event.getComponent().getId()
						.startsWith(COMPONENT_ID_PREFIX))) {
			if (FacesContext.getCurrentInstance().getExternalContext()
					.getRequestMap().get(ActionEvent.class.getName()) != null) {
				try {
					// isProcessing stops the work run here from raising further push events
					// through triggerEvent.
					isProcessing = true;
					Runnable r;
					while ((r = deferredCalls.poll()) != null) {
						try {
							// A RuntimeException from one call is printed and draining continues
							// with the next call.
							r.run();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				} finally {
					isProcessing = false;
				}
			} else {
				FacesContext.getCurrentInstance().getExternalContext()
						.getRequestMap()
						.put(ActionEvent.class.getName(), event);
				return;
			}
		} else {
			addReRender(event.getComponent().getId());
			logger.warn(Messages.get("")
					+ event.getComponent().getId());
		}

		// The cast requires the action component to be an AjaxActionComponent.
		AjaxActionComponent component = (AjaxActionComponent) event
				.getComponent();
		AjaxContext ajaxContext = AjaxContext.getCurrentInstance(FacesContext
				.getCurrentInstance());
		try {
			for (String region : getReRenderRegions()) {
				ajaxContext.addComponentToAjaxRender(component, region);
			}
			component.setData(getOnCompleteScriptData());
			component.setOncomplete(getOnCompleteScript());
		} catch (Exception e) {
			// A failure while attaching regions or scripts is logged, and the action still
			// completes.
			logger.error(Messages
					.get(""));
		}
	}

	private StringBuffer onCompleteScript;

	@Override
	public void onDeviceAdd(DeviceGroupView groupView, Device device) {
		deviceGroupsAction().onDeviceAdd(groupView, device);
	}

	@Override
	public void onAutoGroupCreate(AutoGrouping group) {
		deviceGroupsAction().onAutoGroupCreate(group);
		scheduleAjaxRegionRefresh(REGION_deviceGroupsTree);
	}

	@Override
	public void onDeviceUpdate(DeviceChangeSet deviceChangeSet) {
		// Raises a Seam event that carries the change set and this page listener, so observers can
		// reply to the same page.
		Events.instance().raiseEvent(
				onDeviceUpdate,
				new Object[] { deviceChangeSet, this });
	}

	public void onDestroy() {
		System.out
				.println(Messages.get(""));
	}

	public void addReRender(String... region) {
		for (String name : region) {
			// put returns null only for a new name, so a region already pending does not signal
			// again.
			if (reRender.put(name, name) == null) {
				triggerEvent(reRender);
			}
		}
	}

	public void addErrorMessage(final String message) {
		// Deferred so the FacesMessage is added later, during a faces request, when processAction
		// drains the queue.
		Runnable work = new Runnable() {
			@Override
			public void run() {
				FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null,
						message);
				DeviceEventSessionListener.this
						.addReRender(
								Messages.get(""));
			}
		};
		addWork(work);
	}

	public void addWork(Runnable work) {
		deferredCalls.offer(work);
		triggerEvent(work);
	}

	private void triggerEvent(Object reason) {
		// Signals only from outside a faces request, such as a device event thread, and not while
		// draining. Within a request, ViewEventPublisher takes over.
		if (FacesContext.getCurrentInstance() == null
				&& a4jListener != null && !isProcessing) {
			a4jListener.onEvent(new EventObject(reason));
		}
	}

	public void addOnCompleteCall(String script) {
		onCompleteScript.append(script);
		triggerEvent(reRender);
	}

	private LinkedBlockingQueue<Runnable> deferredCalls;

	public void scheduleAjaxRegionRefresh(String componentId) {
		// Only components that registered a region group get refreshed.
		if (regionGroups.containsKey(componentId)) {
			addReRender(componentId);
		}
	}

	private AjaxRegionManager getAjaxRegionManager() {
		return new AjaxRegionManager();
	}

	private RegionGroup getRegionGroup(String componentId) {
		// Creates the group on first use, so registerRegion and scheduleAjaxRegionRefresh agree on
		// which components exist.
		synchronized (regionGroups) {
			RegionGroup regionGroup = regionGroups.get(componentId);
			if (regionGroup == null) {
				regionGroup = new RegionGroup();
				regionGroup.id = componentId;
				regionGroup.regionToDeviceMap = new HashMap<String, Device>(3);
				regionGroups.put(componentId, regionGroup);
			}
			return regionGroup;
		}
	}

	private long lastProcessingMillis;

	private void filterEvent(String componentId, Device origin) {
		synchronized (regionGroups) {
			for (Iterator<RegionGroup> itRegionGroup = regionGroups.values().iterator(); itRegionGroup
					.hasNext();) {

				RegionGroup regionGroup = itRegionGroup.next();
				// Example: with a 1000 ms delay and a last update 400 ms ago, the group is
				// skipped. Otherwise it is stamped now, even when none of its regions match.
				if ((regionGroup.updateDelayMillis > 0)
						&& (regionGroup.lastUpdateMillis > System
								.currentTimeMillis()
								- regionGroup.updateDelayMillis)) {
					continue;
				} else {
					regionGroup.lastUpdateMillis = System.currentTimeMillis();
				}

				for (Iterator<Map.Entry<String, Device>> itRegionMap = regionGroup.regionToDeviceMap
						.entrySet().iterator(); itRegionMap.hasNext();) {
					Map.Entry<String, Device> region = itRegionMap
							.next();

					// A region matches when it has no device or the same device id as the origin,
					// and its key starts with componentId.
					if (!((region.getValue() == null || origin.getId().equals(
							region.getValue().getId()))
							&& region.getKey().startsWith(componentId))) {
						continue;
					}
					addReRender(region.getKey());
				}
			}
		}
	}

	@Override
	public void onNewEvent(EventLog event) {
		addReRender(REGION_notificationPanel);
		addOnCompleteCall(Messages.get(""));
		// System updates additionally refresh the update dialog and queue a second script.
		if (event.getEventType() == EventLog.EventType.SYSTEM_UPDATE) {
			addReRender(REGION_systemUpdateDialog);
			addOnCompleteCall(Messages
					.get(""));
		}
	}

	private DeviceGroupsAction deviceGroupsAction() {
		return (DeviceGroupsAction) Component.getInstance(
				DeviceGroupsAction.class, true);
	}

	private void deferCall(Method method, Object... args) {
		// Without a push listener the call is discarded. A single DeviceChangeSet or
		// DeviceOperation argument schedules only the regions bound to its device; any other call
		// signals with the method name.
		if (a4jListener != null) {
			DeferredCall call = new DeferredCall();
			call.targetMethod = method;
			call.args = args;
			deferredCalls.offer(call);
			if (args.length == 1 && args[0] instanceof DeviceChangeSet) {
				filterEvent(Messages.get(""),
						((DeviceChangeSet) args[0]).getDevice());
			} else if (args.length == 1 && args[0] instanceof DeviceOperation) {
				filterEvent(Messages.get(""),
						((DeviceOperation) args[0]).getDevice());
			} else {
				triggerEvent(method.getName());
			}
		}
	}

	private Map<String, String> reRender;

	public DeviceEventSessionListener() {
		this.reRender = new ConcurrentHashMap<String, String>();
		this.onCompleteScript = new StringBuffer();
		this.completeCallArgs = new ArrayList(5);
		this.deferredCalls = new LinkedBlockingQueue<Runnable>();
		this.logger = LoggerFactory
				.getLogger(DeviceEventSessionListener.class);
		// Starting at the current time lets a new page count as recent before its first action.
		this.lastProcessingMillis = System.currentTimeMillis();
		isProcessing = false;
	}

	@Override
	public void onDeviceGroupCreate(DeviceGroupView groupView) {
		deviceGroupsAction().onDeviceGroupCreate(groupView);
		scheduleAjaxRegionRefresh(REGION_deviceGroupsTree);
	}

	@Override
	public void onDeviceGroupRemove(DeviceGroupView groupView) {
		deviceGroupsAction().onDeviceGroupRemove(groupView);
		scheduleAjaxRegionRefresh(REGION_deviceGroupsTree);
	}

	/**
	 * True only while processAction is draining deferredCalls.
	 */
	private boolean isProcessing;

	@Override
	public void onAutoGroupRemove(AutoGrouping group) {
		deviceGroupsAction().onAutoGroupRemove(group);
		scheduleAjaxRegionRefresh(REGION_deviceGroupsTree);
	}

	@Override
	public void onAutoGroupUpdate(AutoGrouping group) {
		deviceGroupsAction().onAutoGroupUpdate(group);
		scheduleAjaxRegionRefresh(REGION_deviceGroupsTree);
	}

	@Override
	public void onDeviceRemove(DeviceGroupView groupView, Device device) {
		deviceGroupsAction().onDeviceRemove(groupView, device);
	}

	@Override
	public void onChange(DeviceOperation deviceOperation) {
		addReRender(Messages.get(""));
	}

	public void clearListeners(String componentIds) {
		logger.info(Messages.get(""), componentIds);
		synchronized (regionGroups) {
			// Splits on the looked-up separator and drops each named group, so those components no
			// longer receive region refreshes.
			for (String componentId : componentIds.split(Messages
					.get(","))) {
				regionGroups.remove(componentId);
			}
		}
	}

	private List<Object> completeCallArgs;

	private final Logger logger;

	/**
	 * Static, so it is shared by every page. It bounds the counter's wait, and checkActive allows
	 * 5000 ms on top of it.
	 */
	private static long VIEW_EVENT_TIMEOUT_MS = 30000;
}
