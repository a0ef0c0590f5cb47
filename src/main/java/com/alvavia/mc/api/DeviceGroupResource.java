/*
 * Serves REST requests for one device group named in the path: a statistics chart export, a KML
 * map of device markers and a device table. The device table path shares queryDevices with other
 * resources. It chooses JSON or tab-separated output from the request, logs the caller in with the
 * given user name and password, builds the columns and sort order from that user's saved table
 * preferences, and then hands a DevicesQuery to the chosen output. That output streams the rows
 * when the container writes the response. Errors are reported as normal responses in the same
 * output format instead of thrown.
 */
package com.alvavia.mc.api;

import com.alvavia.mc.User;
import com.alvavia.mc.ui.AuthenticatorAction;
import com.alvavia.mc.ui.DeviceStatsChartAction;
import com.alvavia.mc.ui.DevicesAction;
import com.alvavia.mc.ui.TableState;
import com.alvavia.mc.ui.UserSettings;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceAttributeDef;
import com.alvavia.service.device.DeviceAttributeQuery;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.useradmin.PreferenceKeys;
import com.alvavia.util.export.ValueType;
import com.alvavia.util.export.ReportSource;
import com.alvavia.util.export.TabSeparatedWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.convert.Converter;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.Variant;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.security.Identity;
import org.jboss.seam.security.SimplePrincipal;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.richfaces.model.SortField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Messages;

@Path("/devicegroup/{deviceGroupName}")
public class DeviceGroupResource {

	private static final Logger logger = LoggerFactory
			.getLogger(DeviceGroupResource.class);

	/**
	 * Injected per request and passed to TaskResource.authenticate by the stats and KML endpoints.
	 */
	@Context
	HttpServletRequest request;

	@GET
	@Path("stats/{attributeName}")
	public Response getStats(
			@Context Request variantRequest,
			@PathParam("deviceGroupName") String deviceGroupName,
			@PathParam("attributeName") String attributeName,
			@QueryParam("statsIntervalPeriod") String statsIntervalPeriod,
			@QueryParam("statsIntervalCount") Long statsIntervalCount,
			@QueryParam("callback") String jsonCallback,
			@QueryParam("type") String typeExt) {

		// Any failure, including a failed authentication or an unknown group, ends in the catch
		// below and returns an error body with an OK status.
		try {
			TaskResource.authenticate(request, true);

			DeviceGroupView g = ServiceLocator.getDeviceGroupService()
					.findDeviceGroupByName(deviceGroupName);

			if (g == null) {
				throw new IllegalArgumentException(
						String.format(
								Messages.get("Unknown device group %s"),
								deviceGroupName));
			}
			// The model is built from the group's current device list; metric, aggregation period
			// and point count come straight from the query parameters, and a missing one is passed
			// on as null.
			DeviceStatsChartAction.DeviceChartModel model = new DeviceStatsChartAction.DeviceChartModel(
					Messages.get("deviceGroupStats"), g.getDevices(), null);
			model.setSelectedMetric(attributeName);
			model.setAggregationSelected(statsIntervalPeriod);
			model.setDataPoints(statsIntervalCount);

			FacesUtils.StreamingOutputExt out;
			// The exporter supplies both the streamed body and its content type, so the media type
			// always matches what is written.
			return Response.ok(out = model.getExporter())
					.type(out.getContentType()).build();
		} catch (Exception e) {
			FacesUtils.StreamingOutputExt out;
			return Response.ok(out = FacesUtils.errorStreamingOutput(e.getMessage(), null))
					.type(out.getContentType()).build();
		}
	}

	@GET
	@Path("map/kml")
	public Response getKML(@Context Request variantRequest,
			@PathParam("deviceGroupName") String deviceGroupName) {

		try {
			TaskResource.authenticate(request, true);

			DeviceGroupView g = ServiceLocator.getDeviceGroupService()
					.findDeviceGroupByName(deviceGroupName);

			if (g == null) {
				throw new IllegalArgumentException(
						Messages.get("Unknown device group"));
			}

			// The whole KML document is written to memory first, so any failure while exporting is
			// still caught here and turned into an error response.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A LinkedHashMap keeps the markers in the order the filter produced them, so the KML
			// lists them in that order.
			Map deviceMap = new LinkedHashMap();
			DeviceMapWriter.getDeviceMarkerMap(g.getFilter(),
					deviceMap);

			DeviceMapWriter writer = new DeviceMapWriter();
			writer.exportToKml(deviceMap, null, baos);
			return Response.ok(baos.toByteArray(),
					Messages.get("application/vnd.google-earth.kml+xml")).build();
		} catch (Exception e) {
			logger.error(Messages
.get(""), e);
			// A TSVOutput built without a query serves only to format the error as plain text.
			return new TSVOutput().errorResponse(e.getMessage());
		}
	}

	@GET
	public Response getDeviceList(
			@Context Request variantRequest,
			@PathParam("deviceGroupName") String deviceGroupName,
			@QueryParam("auth.user") String username,
			@QueryParam("auth.password") String password,
			@QueryParam("callback") String jsonCallback,
			@QueryParam("type") String typeExt) {

		// the password is masked so that it never reaches the log
		logger.info(String.format(
				Messages.get(""),
				deviceGroupName, username, password == null ? null : "********"));

		// The group lookup is deferred into this callback, so queryDevices runs it only after the
		// credentials are checked; an unknown group then reaches the caller as an error in the
		// negotiated format.
		DevicesResource.GetDeviceQueryFilter getDeviceQueryFilter = new DevicesResource.GetDeviceQueryFilter() {

			@Override
			public DeviceAttributeQuery.Filter getFilter() {
				DeviceGroupView g = ServiceLocator.getDeviceGroupService()
						.findDeviceGroupByName(deviceGroupName);

				if (g == null) {
					throw new IllegalArgumentException(
							Messages.get("Unknown device group"));
				}

				return g.getFilter();
			}

		};

		return queryDevices(variantRequest, username, password, jsonCallback,
				typeExt, getDeviceQueryFilter);
	}

	/**
	 * The output format is fixed before authentication so that every later failure, including bad
	 * credentials, is reported in that same format by out.errorResponse.
	 */
	protected static Response queryDevices(Request variantRequest,
			String username, String password, String jsonCallback,
			String typeExt, DevicesResource.GetDeviceQueryFilter getDeviceQueryFilter) {
		AbstractReportOutput out;
		Variant v = null;
		List<Variant> variants = new ArrayList<Variant>();
		Variant jsonVariant = new Variant(MediaType.APPLICATION_JSON_TYPE,
				null, null);
		// With type set to json only JSON is offered; otherwise JSON and HTML are offered and the
		// Accept header decides between them.
		if (typeExt != null && Messages.get("json").equals(typeExt)) {
			variants.add(jsonVariant);
		} else {
			variants.add(jsonVariant);
			variants.add(new Variant(MediaType.TEXT_HTML_TYPE, null, null));
		}
		v = variantRequest.selectVariant(variants);

		// Anything but a JSON choice, including an HTML match or no match at all, falls back to
		// tab-separated text, so a browser that prefers HTML receives TSV.
		if (v == null
				|| !v.getMediaType().equals(MediaType.APPLICATION_JSON_TYPE)) {
			v = new Variant(new MediaType(Messages.get("text"),
					Messages.get("tab-separated-values")), null, null);
			out = new TSVOutput();
		} else {
			JSONOutput jsonOut = new JSONOutput();
			jsonOut.callback = jsonCallback;
			out = jsonOut;
		}

		try {
			Identity identity = (Identity) Component
					.getInstance(Identity.class);
			// Blank covers null, empty and whitespace-only values, so a missing parameter fails
			// before the authenticator is called.
			if (StringUtils.isBlank(username)
					|| StringUtils.isBlank(password)) {
				throw new Exception(
						Messages.get("User name and password required"));
			}
			identity.getCredentials().setPassword(password);
			identity.getCredentials().setUsername(username);
			// The authenticator reads the credentials just set on the Identity, so those two calls
			// must come before this one.
			AuthenticatorAction authenticator = (AuthenticatorAction) Component
					.getInstance(
							Messages.get("authenticator"),
							ScopeType.EVENT);
			if (!authenticator.authenticate()) {
				throw new Exception(Messages.get("Wrong user name or password"));
			}
			Principal principal = new SimplePrincipal(username);
			// Marks the identity as logged in, so the "currentuser" component looked up next
			// resolves to this user.
			identity.acceptExternallyAuthenticatedPrincipal(principal);
			
			User user = (User) Component
					.getInstance(Messages.get("currentuser"));
			TableState tableState = TableState
					.getTableStateOrDefault(ServiceLocator.getUserAdminService()
							.getPreferenceValue(user,
									PreferenceKeys.UserPreferencesKey.DEVICE_TABLE_STATE));
			String[] columnsOrder = tableState.getColumnsOrder();

			List<AttributeDescriptor> attributes = DevicesAction
					.getAttributeList(columnsOrder);
			// Inserted at index 0 so the status attribute is always the first column, ahead of the
			// user's saved order.
			attributes.add(0, DeviceAttributeDef.mcStatusAttribute);

			// Stays null when the user has no saved sort order, and the query then runs unsorted.
			SortField[] sortBy = null;
			UserSettings userSettings = new UserSettings(user);
			String sortOrderString = userSettings.getDeviceTableSortOrder();
			if (sortOrderString != null) {
				sortBy = TableState.fromSortOrderString(sortOrderString);
			}
			out.query = new DevicesQuery(attributes,
					getDeviceQueryFilter.getFilter(), sortBy);
			try {
				// The rows are written only later, when the container calls write on out, so this
				// catch sees errors in building the response, not errors during streaming.
				return Response.ok(out).type(v.getMediaType()).build();
			} catch (Exception ex) {
				logger.error(Messages
						.get(""), ex);
				throw new Exception(
						Messages
								.get("") + ex.getMessage(),
						ex);
			}
		} catch (Exception e) {
			return out.errorResponse(e.getMessage());
		}
	}

	protected static class JSONOutput extends AbstractReportOutput {
		/**
		 * Name of a JSONP function; used only when it passes the identifier check in toJsonString.
		 */
		String callback;

		/**
		 * Adds the given status to the object before serializing, so clients can read a status
		 * from the body even though the HTTP status is always OK.
		 */
		private String toJsonString(JSONObject output, int status)
				throws IOException {
			try {
				output.put(Messages.get("status"),
						status);
			} catch (JSONException e) {
				logger.error(Messages.get(""), e);
				throw new IOException(Messages.get(""), e);
			}
			String json = output.toString();
			// The pattern accepts dotted identifier names such as app.onDevices; when it matches,
			// the JSON is wrapped in a call to that name, and any other callback value is ignored
			// and plain JSON is returned.
			if (callback != null && callback.matches(Messages.get("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*"))) {
				json = callback
						+ Messages.get("(") + json
						+ Messages.get(");");
			}
			return json;
		}

		@Override
		Response errorResponse(String errorMessage) {
			try {
				JSONObject output = new JSONObject();
				output.put(Messages.get("error"),
						errorMessage);
				
				// The HTTP status stays OK, so JSONP script callers still receive the body; the
				// body status is 406, and the message is also sent in an X-Error header. Any
				// failure here falls back to a bare 500 response.
				return Response
						.status(Response.Status.OK.getStatusCode())
						.entity(toJsonString(output,
								Response.Status.NOT_ACCEPTABLE.getStatusCode()))
						.header(Messages.get("X-Error"),
								errorMessage).build();
			} catch (Exception e) {
				return Response.serverError().build();
			}
		}

		@Override
		public void write(OutputStream os) throws IOException,
				WebApplicationException {
			// Converters are indexed like query.attributes, so column i of each row is converted
			// by converters[i].
			Converter converters[] = new Converter[query.attributes.size()];
			for (int i = 0; i < query.attributes.size(); i++) {
				if (query.attributes.get(i).getDataType() == AttributeDescriptor.DeviceAttributeDataType.DATE) {
					// Date columns use a fixed non-localized format, so the output does not depend
					// on the server locale.
					converters[i] = new FacesUtils.FastDateConverter(
							FacesUtils.NON_LOCALIZED_DATE_FORMAT);
				} else {
					converters[i] = new FacesUtils.NullConverter();
				}
			}

			DevicesAction.JSONDeviceList jsonList = new DevicesAction.JSONDeviceList(
					query.attributes, converters);
			// Fills jsonList with one entry per device row; nothing is added when the filter is
			// the empty-result filter.
			query.process(jsonList);

			JSONObject o = new JSONObject();
			try {
				JSONArray attrArray = new JSONArray();
				for (AttributeDescriptor attrib : query.attributes) {
					JSONObject jattr = new JSONObject();
					jattr.put(Messages.get("name"),
							attrib.getName());
					jattr.put(Messages
							.get("description"), attrib
							.getDescription());
					attrArray.put(jattr);
				}

				o.put(Messages.get("devices"),
						jsonList.jsonArray);
				o.put(Messages.get("attributes"), attrArray);
			} catch (JSONException e) {
				logger.error(Messages
						.get(""), e);
			}
			String json = toJsonString(o, Response.Status.OK.getStatusCode());
			// UTF-8 is given explicitly so the bytes do not depend on the platform's default
			// charset.
			os.write(json.getBytes("UTF-8"));
		}
	}

	public static class TSVOutput extends AbstractReportOutput {
		@Override
		public void write(OutputStream os) throws IOException,
				WebApplicationException {
			// One metadata entry per attribute, in the same order as the row values, built before
			// the header so header and rows line up.
			final List<ReportSource.ExportMetaData> metaData = new ArrayList<ReportSource.ExportMetaData>();
			for (AttributeDescriptor attrib : query.attributes) {

				ValueType dataType = ValueType.STRING;
				// Only DATE attributes get a date type; every other type, numbers included, is
				// exported as a string.
				if (attrib.getDataType().equals(AttributeDescriptor.DeviceAttributeDataType.DATE))
					dataType = ValueType.DATE;
				ReportSource.ExportMetaData exportMetaData = new ReportSource.ExportMetaData(
						attrib.getDescription(), dataType);
				metaData.add(exportMetaData);
			}

			final TabSeparatedWriter writer = new TabSeparatedWriter();

			writer.writeHeader(metaData, os);
			final OutputStream out = os;
			query.process(new DeviceDataService.DeviceSearchResult() {

				// Each row is written to the stream as it arrives instead of being collected
				// first.
				public void addRow(Object[] row) {
					try {
						writer.writeRow(row, metaData, out);
					} catch (IOException e) {
						// addRow cannot throw a checked exception, so the IOException is wrapped
						// and carried out through process.
						throw new RuntimeException(
								Messages
										.get(""),
								e);
					}
				}
			});
		}

		public TSVOutput(DevicesQuery query) {
			this.query = query;
		}

		@Override
		Response errorResponse(String errorMessage) {
			return Response
					.ok(Messages
							.get("")
							+ errorMessage
							+ Messages.get(""))
					.type(Messages.get("text/plain")).build();
		}

		/**
		 * Leaves query null; such an instance is only good for errorResponse, and calling write on
		 * it would fail.
		 */
		protected TSVOutput() {

		}
	}

	/**
	 * The query field must be set before the container calls write; errorResponse formats failures
	 * that happen before streaming starts.
	 */
	public static abstract class AbstractReportOutput implements StreamingOutput {
		DevicesQuery query;

		abstract Response errorResponse(String errorMessage);
	}

	public static class DevicesQuery {
		public final List<AttributeDescriptor> attributes;

		public final SortField[] sortBy;

		public final DeviceAttributeQuery.Filter filter;

		public DevicesQuery(List<AttributeDescriptor> attributes,
				DeviceAttributeQuery.Filter filter, SortField[] sortBy) {
			this.attributes = attributes;
			this.filter = filter;
			this.sortBy = sortBy;
		}

		public final void process(DeviceDataService.DeviceSearchResult resultProcessor) {
			// The identity check against the empty-result filter skips the device search, so JSON
			// then holds an empty device list and TSV only its header line.
			if (filter != DeviceAttributeQuery.Filter.EMPTY_RESULT_FILTER) {
				ServiceLocator.getDeviceMonitor().fillSearchResult(attributes, filter,
						sortBy, resultProcessor);
			}
		}
	}
}
