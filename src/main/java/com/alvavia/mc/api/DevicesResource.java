/*
 * Exposes REST operations on single devices under /devices, with each device identified by the MAC
 * address in the path. Creating a device unmarshals optional JSON fields, saves the device,
 * triggers discovery when it has an IP, and stores a location when both coordinates are given.
 * Stats and deletion look the device up by MAC first. Failures become error responses instead of
 * propagating, and current stats reuse queryDevices from the parent resource with a filter
 * resolved only when that method asks for it.
 */
package com.alvavia.mc.api;

import com.app.util.NetworkUtils;
import com.twolattes.json.Entity;
import com.twolattes.json.Json;
import com.twolattes.json.Marshaller;
import com.twolattes.json.TwoLattes;
import com.twolattes.json.Value;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.mc.ui.DeviceStatsChartAction;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceAttributeQuery;
import com.alvavia.service.device.DeviceAttributeDef;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Messages;

/**
 * The request used for authentication and the queryDevices method are inherited from
 * DeviceGroupResource.
 */
@Path("/devices")
public class DevicesResource extends DeviceGroupResource {

    private static final Logger logger = LoggerFactory.getLogger(DevicesResource.class);

    /**
     * Create managed device.
     * <p/>
     * Data: { "name": "String", "ipaddr": "String", "longitude": Double, "latitude": Double,
     * "hwaddr": "String", "sshPort": Integer, "webPort": Integer }
     * <p/>
     * Responds with 201 Created and the new device's location, or with an error response.
     *
     * @param message JSON message
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addDevice(InputStream message) {
        Response r = null;
        try {
            // Authentication runs first; if it fails, the exception lands in the catch below and
            // becomes an error response.
            TaskResource.authenticate(super.request);
            Marshaller<DevicePropertiesJson> marshaller =
                    TwoLattes.createMarshaller(DevicePropertiesJson.class);
            DevicePropertiesJson object =
                    marshaller.unmarshall(Json.read(new InputStreamReader(message)), null);
            LiteStationDevice device = new LiteStationDevice();
            // An absent MAC is replaced by a random formatted one, so the device still has the
            // hwaddr used in its location URI and in later lookups.
            device.setHwaddr(object.hwaddr != null ? object.hwaddr
                    : NetworkUtils.formatMac(NetworkUtils.randomMac()));
            device.setHostname(object.name != null ? object.name : Messages.get("unnamed"));
            device.setIpaddr(object.ipaddr);
            // Ports are copied as given and may be null.
            device.setSshPort(object.sshPort);
            device.setWebUiPort(object.webPort);
            // Saved through updateNetAddresses with a null second argument; a null return is
            // treated as a missing name and reported with that message.
            Device savedDevice =
                    ServiceLocator.getDeviceManager().updateNetAddresses(device, null);
            if (savedDevice == null) {
                throw new IllegalArgumentException(Messages.get("Device name required"));
            }
            if (savedDevice.getIpaddr() != null) {
                try {
                    // Discovery is attempted only when an IP is present. If it fails, the failure
                    // is only logged as a warning and the device stays created.
                    ServiceLocator.getDeviceManager().discoverDevices(
                            Collections.singletonList(savedDevice.getIpaddr()),
                            null,
                            null
                    );
                } catch (Exception e) {
                    logger.warn(Messages.get(""), e);
                }
            }
            if (object.longitude != null && object.latitude != null) {
                // A location needs both coordinates; the call takes latitude before longitude.
                ServiceLocator.getDeviceManager().updateLocation(savedDevice, object.latitude,
                        object.longitude
                );
            }
            // Returns 201 Created with a relative location built from the saved device's MAC, the
            // same id the other endpoints take in their path.
            r = Response.created(URI.create(Messages.get("./") + savedDevice.getHwaddr())).build();
        } catch (Exception e) {
            // Any failure, including failed authentication, returns JSONOutput's error response
            // carrying the exception message.
            r = new JSONOutput().errorResponse(e.getMessage());
        }
        return r;
    }

    /**
     * Streams a chart export of one attribute for one device. The metric, aggregation period and
     * number of data points come from the path and query, and are set on a single-device chart
     * model before its exporter is returned. Errors are also sent through Response.ok, as an error
     * exporter with its own content type.
     */
    @Override
    @GET
    @Path("{deviceMacId}/stats/{attributeName}")
    public Response getStats(
            @Context Request req,
            @PathParam(value = "deviceMacId") final String deviceMac,
            @PathParam(value = "attributeName") final String attributeName,
            @QueryParam(value = "statsIntervalPeriod") final String intervalPeriod,
            @QueryParam(value = "statsIntervalCount") final Long intervalCount,
            @QueryParam(value = "callback") String callback,
            @QueryParam("type") String type) {
        FacesUtils.StreamingOutputExt exporter;
        try {
            TaskResource.authenticate(super.request, true);
            Device device = ServiceLocator.getDeviceManager().findDeviceByHwaddr(deviceMac);
            if (device == null) {
                throw new IllegalArgumentException(String.format(Messages.get("Unknown device %s"), deviceMac));
            }
            DeviceStatsChartAction.DeviceChartModel chartModel =
                    new DeviceStatsChartAction.DeviceChartModel(Messages.get("deviceStats"), Collections
                            .singletonList(device), null);
            chartModel.setSelectedMetric(attributeName);
            chartModel.setAggregationSelected(intervalPeriod);
            chartModel.setDataPoints(intervalCount);
            exporter = chartModel.getExporter();
            return Response.ok(exporter).type(exporter.getContentType()).build();
        } catch (Exception e) {
            exporter = FacesUtils.errorStreamingOutput(e.getMessage(), null);
            return Response.ok(exporter).type(exporter.getContentType()).build();
        }
    }

    /**
     * Returns the current statistics of one device through queryDevices, handing the query-string
     * credentials on instead of authenticating here.
     */
    @GET
    @Path("{deviceMacId}/currentStats")
    public Response getCurrentStats(
            @Context Request req,
            @PathParam(value = "deviceMacId") final String deviceMac,
            @QueryParam(value = "auth.user") final String user,
            @QueryParam(value = "auth.password") final String password,
            @QueryParam(value = "callback") String callback,
            @QueryParam("type") String type) {
        // the password is masked so that it never reaches the log
        String message =
                String.format(Messages.get(""),
                        deviceMac, user, "****"
                );
        logger.info(message);
        // The device is looked up only when getFilter is called, so an unknown MAC surfaces as an
        // IllegalArgumentException raised during queryDevices' call.
        GetDeviceQueryFilter filter = new GetDeviceQueryFilter() {
            @Override
            public DeviceAttributeQuery.Filter getFilter() {
                Device device = ServiceLocator.getDeviceManager().findDeviceByHwaddr(deviceMac);
                if (device == null) {
                    throw new IllegalArgumentException(String.format(
                            Messages.get("Unknown device %s"),
                            deviceMac
                    ));
                }
                // Restricts the query to the single device whose id attribute equals the found
                // device's id.
                return DeviceAttributeQuery.Filter.compare(
                        DeviceAttributeDef.idAttribute,
                        device.getId(),
                        "="
                );
            }
        };

        return queryDevices(req, user, password, callback, type, filter);
    }

    /**
     * Disconnect device.
     *
     * @param deviceMacId MAC address of the device
     */
    @DELETE
    @Path("{deviceMacId}")
    public Response deleteDevice(@PathParam(value = "deviceMacId") final String deviceMacId) {
        // Authenticates, looks the device up by MAC and disconnects it; an unknown MAC or any
        // other failure yields the JSON error response.
        try {
            TaskResource.authenticate(super.request);
            Device device = ServiceLocator.getDeviceManager().findDeviceByHwaddr(deviceMacId);
            if (device == null) {
                throw new IllegalArgumentException(String.format(Messages.get("Unknown device %s"), deviceMacId));
            }
            ServiceLocator.getDeviceManager().disconnectDevice(device);
            // Returning a null Response makes JAX-RS answer 204 No Content.
            return null;
        } catch (Exception e) {
            return new JSONOutput().errorResponse(e.getMessage());
        }
    }

    /**
     * JSON body of addDevice. Every field is optional, so absent keys leave nulls, which addDevice
     * checks for name, hwaddr and the coordinates.
     */
    @Entity
    public static class DevicePropertiesJson {

        @Value(optional = true)
        public String hwaddr;
        @Value(optional = true)
        public String ipaddr;
        @Value(optional = true)
        public String name;
        @Value(optional = true)
        public Integer sshPort;
        @Value(optional = true)
        public Integer webPort;
        @Value(optional = true)
        public Double latitude;
        @Value(optional = true)
        public Double longitude;

    }

    /**
     * Lets a caller supply a filter that is built on demand rather than in advance;
     * getCurrentStats uses it to defer the device lookup.
     */
    protected static interface GetDeviceQueryFilter {

        DeviceAttributeQuery.Filter getFilter();

    }

}
