/*
 * Serves the "/task" REST resource and builds device configurations. The get method picks a
 * response type between JSON, HTML and tab-separated text, and returns its content with status
 * 200, even when that content is an error message. The schedule method authenticates the caller
 * and reads a JSON trigger action. It resolves the target devices from a MAC list or a group name,
 * then stores an unscheduled ScheduledActionWrapper through the entity service.
 * DeviceConfiguration loads a device's configuration script into a JavaScript engine. Its
 * constructor must run first, then any setValue calls, then save, which validates, substitutes
 * secrets and writes the result back to the device.
 */
package com.alvavia.mc.api;

import com.twolattes.json.Json;
import com.twolattes.json.Marshaller;
import com.twolattes.json.TwoLattes;
import com.alvavia.mc.AutoGrouping;
import com.alvavia.mc.User;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroupPoliciesJson;
import com.alvavia.mc.ui.AuthenticatorAction;
import com.alvavia.mc.ui.converter.DeviceAttributeConverter;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.job.FirmwareChannel;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.AttributeValue;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.util.StringCipher;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.security.Identity;
import org.jboss.seam.security.SimplePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

import unnamed.Messages;

@Path("/task")
public class TaskResource {
	private static final Logger logger = LoggerFactory.getLogger(TaskResource.class);

	/**
	 * Has two paths. A request with a blank user or password passes only from a loopback address,
	 * and the admin check is then skipped whatever anonymousAllowed says. A request with
	 * credentials is checked by the event-scoped authenticator component, the user name is
	 * accepted as an external principal, and the current user must be an admin unless
	 * anonymousAllowed is true.
	 */
	protected static void authenticate(HttpServletRequest request, boolean anonymousAllowed) throws Exception {
		String username = request.getParameter(Messages.get("auth.user"));
		String password = request.getParameter(Messages.get("auth.password"));
		boolean localhost;
		Identity identity = (Identity)Component.getInstance(Identity.class);
		if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			// without credentials only requests from the local address are accepted
			String clientAddress = request.getRemoteAddr();
			// Both the IPv4 and the IPv6 loopback forms are accepted.
			localhost = clientAddress.equals(Messages.get("127.0.0.1")) || clientAddress.equals(Messages.get("0:0:0:0:0:0:0:1"));
			if (!localhost) {
				String message = String.format(Messages.get("%s required"), Messages.get("User name and password"));
				throw new Exception(message);
			}
		}
		else {
			// The credentials go onto the Seam Identity before the authenticator component is
			// invoked.
			identity.getCredentials().setPassword(password);
			identity.getCredentials().setUsername(username);
			boolean result = ((AuthenticatorAction)Component.getInstance(Messages.get("authenticator"), ScopeType.EVENT)).authenticate();
			if (!result) {
				throw new Exception(Messages.get("Wrong user name or password"));
			}
			// The principal is accepted only after the authenticator has returned true.
			Principal principal = new SimplePrincipal(username);
			identity.acceptExternallyAuthenticatedPrincipal(principal);

			User user = (User)Component.getInstance(Messages.get("currentuser"));
			// only admin allowed
			if (!anonymousAllowed && user.getUserGroup() != User.UserGroup.ADMIN) {
			throw new Exception(Messages.get("Only an administrator may make changes"));
			}
			return;
		}
	}

	/**
	 * Injected servlet request that schedule passes to authenticate; get uses its own JAX-RS
	 * Request parameter instead.
	 */
	@Context
	HttpServletRequest request;

	/**
	 * Logs the request with any password masked as "****". With type=json only JSON can be chosen;
	 * otherwise JSON or HTML can be. Any choice other than JSON is then replaced by
	 * text/tab-separated-values, so a client asking only for text/html receives the tab-separated
	 * type.
	 */
	@GET
	public Response get(
		@Context Request request, @PathParam("taskId") String taskId, @QueryParam("auth.user") String user, @QueryParam("auth.password") String password, @QueryParam("callback") String callback, @QueryParam("type") String type
	) {
		String message = String.format(Messages.get(""), taskId, user, password != null ? "****" : null);
		logger.info(message);

		List<Variant> variants = new ArrayList<Variant>();
		Variant jsonVariant = new Variant(MediaType.APPLICATION_JSON_TYPE, null, null);
		if (type != null && Messages.get("json").equals(type)) {
			variants.add(jsonVariant);
		}
		else {
			variants.add(jsonVariant);
			variants.add(new Variant(MediaType.TEXT_HTML_TYPE, null, null));
		}
		// selectVariant yields null when nothing in the list matches the Accept header, and that
		// case also falls back to tab-separated text.
		Variant reqVariant = request.selectVariant(variants);
		if (reqVariant == null || !reqVariant.getMediaType().equals(MediaType.APPLICATION_JSON_TYPE)) {
			reqVariant = new Variant(new MediaType(Messages.get("text"), Messages.get("tab-separated-values")), null, null);
		}

		// The inner catch logs the failure and rethrows it with a prefixed message. The outer
		// catch sends that message as a 200 body in the chosen type, and a bare server error is
		// returned only if building that response fails too.
		try {
			try {
				String content = Messages.get("");

				return Response.ok(content).type(reqVariant.getMediaType()).build();
			}
			catch (Exception ex) {
				logger.error(Messages.get(""), ex);
				throw new Exception(Messages.get("") + ex.getMessage(), ex);
			}
		}
		catch (Exception e) {
			try {
				return Response.ok(e.getMessage()).type(reqVariant.getMediaType()).build();
			}
			catch (Exception ex) {
				return Response.serverError().build();
			}
		}
	}

	/**
	 * The MAC list takes precedence over the group name. If both are null, the device list stays
	 * empty and a task is still created, named with a count of 0.
	 */
	@POST
	@Consumes("application/json")
	public Response schedule(InputStream is) {
		try {
			authenticate(request);
			Marshaller<DeviceGroupPoliciesJson.TriggerAction> marshaller = TwoLattes.createMarshaller(DeviceGroupPoliciesJson.TriggerAction.class);
			DeviceGroupPoliciesJson.TriggerAction triggerAction = marshaller.unmarshall(Json.read(new InputStreamReader(is)), null);
			List<Device> devices = new ArrayList<Device>();
			// The first unknown MAC ends the request with a 200 response carrying a message, and
			// nothing is scheduled.
			if (triggerAction.deviceMacList != null) {
				for (Iterator i = triggerAction.deviceMacList.iterator(); i.hasNext();) {
					String mac = (String)i.next();
					Device device = ServiceLocator.getContext().getBean(DeviceService.class).getDeviceByHwaddr(mac);
					if (device == null) {
						return Response.ok(String.format(Messages.get("Unknown device %s"), mac)).type(MediaType.APPLICATION_XHTML_XML_TYPE).build();
					}
					devices.add(device);
				}
			}
			else if (triggerAction.deviceGroup != null) {
				DeviceGroupService dgs = ServiceLocator.getDeviceGroupService();
				DeviceGroupView deviceGroup = dgs.findDeviceGroupByName(triggerAction.deviceGroup);
				// A name such as "Location/Floor 1" splits into two parts. The first must equal an
				// auto grouping's display name, and the second names a group inside that
				// grouping's attribute grouping. A name that does not split into exactly two parts
				// stays unresolved.
				if (deviceGroup == null) {
					// fall back to "<auto grouping>/<group>" style names
					String[] parts = triggerAction.deviceGroup.split(Messages.get("/"));
					if (parts.length == 2) {
						List<AutoGrouping> autoGroupings = dgs.findAllAutoGroupings();
						Iterator<AutoGrouping> i = autoGroupings.iterator();
						while (i.hasNext()) {
							AutoGrouping grouping = i.next();
 							if (parts[0].equals(grouping.getDisplayName())) {
								for (DeviceGroupView dg : dgs.getAttributeGrouping(grouping.getAttributeName(), null).getGroups()) {
									if (parts[1].equals(dg.getName())) {
										deviceGroup = dg;
										break;
									}
								}
							}
						}
					}

				}
				if (deviceGroup == null) {
					return Response.ok(String.format(Messages.get("Unknown device group %s"), triggerAction.deviceGroup)).type(MediaType.APPLICATION_XHTML_XML_TYPE).build();
				}
				else {
					List<Device> deviceList = deviceGroup.getDevices();
					// Devices with DELETED status are left out of the task.
					for (Device device : deviceList) {
						if (device.getMcStatus() != Device.MCStatus.DELETED) {
							devices.add(device);
						}
					}
				}
			}

			// One device puts that device's text form into the name; any other count, including
			// zero, is formatted in as a number, for example 3 gives "(3 devices)".
			String name = Messages.get("REST ") + triggerAction.toString();
			if (devices.size() == 1) {
				name += Messages.get(" ") + devices.get(0);
			}
			else {
				name = String.format(Messages.get("%s (%d devices)"), name, devices.size());
			}

			// The current user and name are set on the task info before initialize. The task is
			// stored unscheduled, and the new id ends the Location URI of the 201 response.
			ScheduledActionWrapper task = new ScheduledActionWrapper();
			task.getScheduledTaskInfo().setUser((User)Component.getInstance(Messages.get("currentuser")));
			task.getScheduledTaskInfo().setName(name);

			task.initialize(devices, triggerAction);
			task.setScheduled(false);
			Long id = ServiceLocator.getEntityService().createTask(name, task);

			return Response.created(URI.create(Messages.get("") + id)).build();
		}
		catch (Exception ex) {
			logger.error(Messages.get(""), ex);
			return new DeviceGroupResource.JSONOutput().errorResponse(ex.getMessage());
		}
	}

	/**
	 * Treats a caller that supplies credentials as needing the admin group.
	 */
	protected static void authenticate(HttpServletRequest request) throws Exception {
		authenticate(request, false);
	}

	public static class DeviceConfiguration {
		private final Invocable invocable;
		private final AttributeValuePlaceholderResolver placeholderResolver;
		/**
		 * Insertion order is kept, so save validates names in the order they were first set.
		 * Setting a name again replaces its value but keeps its position.
		 */
		private final LinkedHashMap<String,String> changes = new LinkedHashMap<String, String>();
		private final Object config;
		/**
		 * Filled by the script through the onValidationError bridge set up in the constructor, and
		 * cleared before each validateAll.
		 */
		private final List<String> errors = new ArrayList<String>();
		private final FirmwareChannel deviceProxy;

		/**
		 * Placeholders in the value are resolved from the device's attribute values before the
		 * value reaches the script; a null value is passed through unresolved.
		 */
		public void setValue(String name, String value) throws Exception
		{
			if (value != null) {
				value = placeholderResolver.resolvePlaceholders(value);
			}
			invocable.invokeMethod(config, Messages.get("setValue"), name, value);
			changes.put(name, value);
		}

		/**
		 * Each changed value is checked with validate, and the first error message throws
		 * IllegalArgumentException, for example "Invalid value for ssid: too long" with %3$s
		 * picking the message. Then validateAll must return a count of 0. Then the script's config
		 * string is passed through processPasswordChange and written to the device as UTF-8.
		 */
		public void save(FirmwareChannel.BatchSynchronization synchronization) throws Exception
		{
			for (Map.Entry<String, String> entry : changes.entrySet()) {
				String errorMessage = (String)invocable.invokeMethod(config, Messages.get("validate"), entry.getKey(), entry.getValue());
				if (errorMessage != null) {
					throw new IllegalArgumentException(String.format(Messages.get("Invalid value for %s: %3$s"), entry.getKey(), entry.getKey(), errorMessage));
				}
			}
			errors.clear();
			// the script reports validation errors through onValidationError
			Number errcnt = (Number)invocable.invokeMethod(config, Messages.get("validateAll"));
			if (errcnt.intValue() != 0) {
				throw new IllegalStateException(String.format(Messages.get("Invalid configuration (errors: %d): %s"), errors.size(), errors.get(0)));
			}

			String configContent = (String)invocable.invokeMethod(config, Messages.get("toConfigString"));
			String info = (String)invocable.invokeMethod(config, Messages.get("getInfo"));
			configContent = processPasswordChange(configContent, info);

			deviceProxy.writeConfig(configContent.getBytes("UTF-8"), synchronization);
		}

		/**
		 * Reads info as properties; null info leaves the properties empty, so the source comes
		 * back unchanged. The first password line is replaced only when passwordChanged is "true"
		 * and a password is present. The first wpa.psk line is replaced whenever wpaPsk is
		 * present. Both values are decrypted first, and quoteReplacement keeps any $ or \ in them
		 * literal.
		 */
		public static String processPasswordChange(String source, String info) throws Exception {
			Properties properties = new Properties();
			if (info != null) {
				properties.load(new StringReader(info));
			}
			String newValue;
			// password substitution
			if (Messages.get("true").equals(properties.getProperty(Messages.get("passwordChanged"), ""))) {
				if ((newValue = properties.getProperty(Messages.get("password"), null)) != null) {
					newValue = StringCipher.decrypt(Messages.get("alvavia-mc"), newValue);
					source = source.replaceFirst(Messages.get("(?m)^users\\.1\\.password=.*$"), Messages.get("users.1.password=") + java.util.regex.Matcher.quoteReplacement(newValue));
				}
			}
			// secret substitution
			if ((newValue = properties.getProperty(Messages.get("wpaPsk"), null)) != null) {
				newValue = StringCipher.decrypt(Messages.get("alvavia-mc"), newValue);
				source = source.replaceFirst(Messages.get("(?m)^aaa\\.1\\.wpa\\.psk=.*$"), Messages.get("aaa.1.wpa.psk=") + java.util.regex.Matcher.quoteReplacement(newValue));
			}
			return source;
		}

		/**
		 * Throws IllegalArgumentException when no JavaScript engine exists. The device script must
		 * be evaluated before "new DeviceConfig()" can run. The config object then receives the
		 * UTF-8 payload, the board properties and the trimmed channels.
		 */
		public DeviceConfiguration(FirmwareChannel deviceProxy, Device device) throws Exception {
			this.deviceProxy = deviceProxy;
			placeholderResolver = new AttributeValuePlaceholderResolver(device);
			ScriptEngineManager manager = new ScriptEngineManager();
			String engineName = Messages.get("JavaScript");
			ScriptEngine engine = manager.getEngineByName(engineName);
			if (engine == null) {
				throw new IllegalArgumentException(String.format(Messages.get(""), engineName));
			}

			FirmwareChannel.ConfigContext configContext = deviceProxy.getConfig();
			engine.eval(configContext.script);

			invocable = (Invocable)engine;
			engine.eval(Messages.get("var config = new DeviceConfig();"));
			config = engine.get(Messages.get("config"));
			invocable.invokeMethod(config, Messages.get("setConfig"), new String(configContext.payload, "UTF-8"));
			invocable.invokeMethod(config, Messages.get("setBoard"), configContext.boardProperties);
			invocable.invokeMethod(config, Messages.get("setChannels"), configContext.channels.trim());

			// Binds this object under the global name "configuration" so that the script's
			// onValidationError hook can forward messages into errors.
			engine.put(Messages.get("configuration"), this);
			engine.eval(Messages.get("config.onValidationError = function(key, message) { configuration.onValidationError(key, message); };"));
		}

		/**
		 * The key is dropped; only the message is kept, and save reports the first one.
		 */
		public void onValidationError(String key, String errorMessage) {
			errors.add(errorMessage);
		}
	}

	/**
	 * Reuses Spring's placeholder parsing, but each name is looked up as a device attribute
	 * through the device monitor rather than in properties.
	 */
	public static class AttributeValuePlaceholderResolver extends PropertyPlaceholderConfigurer {
		final Device device;

		public AttributeValuePlaceholderResolver(Device device) {
			this.device = device;
		}

		/**
		 * Returns null when no descriptor has that name or the monitor has no value. It returns an
		 * empty string when the value itself is null, and otherwise the value's text form, for
		 * example 42 becomes "42".
		 */
		private static String getAttributeValue(Device device, String placeholderName) {
			AttributeDescriptor attribute = DeviceAttributeConverter.findAttributeByName(placeholderName);
			if (attribute == null) {
				return null;
			}

			AttributeValue attributeValue = ServiceLocator.getDeviceMonitor().getAttributeValue(device, attribute);

			if (attributeValue == null) {
				return null;
			}
			return attributeValue.getValue()!=null?""+attributeValue.getValue():"";
		}

		@Override
		protected String resolvePlaceholder(String placeholderName, Properties props, int systemPropertiesMode) {
			return getAttributeValue(device, placeholderName);
		}

		/**
		 * Null properties are fine here because resolvePlaceholder ignores them. The new set
		 * tracks placeholders already being resolved within this one call.
		 */
		public String resolvePlaceholders(String text) {
			return parseStringValue(text, null, new HashSet<String>());
		}
	}
}
