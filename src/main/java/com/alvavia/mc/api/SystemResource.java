/*
 * Serves two read-only JSON endpoints under /system: a list of device group names and the running
 * version. Each builds a small annotated entity, marshals it and hands the value to
 * toJsonResponse, which wraps it together with a status code in one envelope object.
 */
package com.alvavia.mc.api;

import com.twolattes.json.Entity;
import com.twolattes.json.Json;
import com.twolattes.json.Marshaller;
import com.twolattes.json.TwoLattes;
import com.twolattes.json.Value;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.system.UpdateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

import unnamed.Messages;

@Path("/system")
public class SystemResource {
	
	@Context
	private HttpServletRequest request;
	
	/**
	 * Puts the marshalled value into an envelope object under the result key and adds the status
	 * code. Arrays and objects are reparsed into the matching JSON type so that they nest as JSON
	 * rather than as strings. Success is always reported as 200.
	 */
	private Response toJsonResponse(Json.Value jsonResult) {
		Response.Status status = Response.Status.OK;
        JSONObject result = new JSONObject();
        try {
        	if (jsonResult instanceof Json.Array) {
        		result.put(Messages.get("result"), new JSONArray(jsonResult.toString()));
        	} else {
        		result.put(Messages.get("result"), new JSONObject(jsonResult.toString()));
        	}
        	result.put(Messages.get("status"), status.getStatusCode());
        } catch (JSONException e) {
            // JSON errors while building the envelope are rethrown unchecked rather than turned
            // into an error response.
            throw new RuntimeException(Messages.get(""), e);
        }
		
		
		try {
			return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(result.toString()).build();
		} catch (Exception e) {
			// A failure while building the response gives a bare server error with no body.
			return Response.serverError().build();
		}
	}
	
	@GET
	@Path("devicegroups")
    public Response getDeviceGroupList(@QueryParam("type") String type) {
        try {
            // Authentication runs first; any exception it throws, and any failure in the lookup,
            // is caught below and returned as an error response carrying the exception message.
            TaskResource.authenticate(request, true);
            List<DeviceGroupListEntryJson> resultList = new ArrayList<DeviceGroupListEntryJson>();

            DeviceGroupService deviceGroupService = ServiceLocator.getDeviceGroupService();

            // Only the name of each group is emitted, one entry per group, in the order
            // findAllGroups returns them.
            for (DeviceGroupView dgv: deviceGroupService.findAllGroups()) {
            	DeviceGroupListEntryJson json = new DeviceGroupListEntryJson();
            	json.name = dgv.getName();
            	resultList.add(json);
            }
            
            Marshaller<DeviceGroupListEntryJson> marshaller = TwoLattes.createMarshaller(DeviceGroupListEntryJson.class);
            return toJsonResponse(marshaller.marshallList(resultList));
        } catch (Exception e) {
            return new DeviceGroupResource.JSONOutput().errorResponse(e.getMessage());
        }
    }
	
	@Entity
	public static class DeviceGroupListEntryJson {
		/**
		 * optional=false makes the name a required field in the marshalled output.
		 */
		@Value(optional=false)
		public String name;
	}
	
	
	@GET
	@Path("status")
	public Response getStatus() {
		Map sys = ServiceLocator.getSystemService().getProperties();
		// The version string from the system properties is parsed into its text, major and minor
		// parts.
		UpdateManager.Version version = new UpdateManager.Version((String) sys.get("version"));
		
		SystemStatusJson jsonObj = new SystemStatusJson();
		jsonObj.version = version.text;
		jsonObj.versionMajor = version.major;
		jsonObj.versionMinor = version.minor;
		
		Marshaller<SystemStatusJson> marshaller = TwoLattes.createMarshaller(SystemStatusJson.class);
		return toJsonResponse(marshaller.marshall(jsonObj));
	}
	
	@Entity
	public static class SystemStatusJson {
		@Value(optional=false)
		public String version;
		
		@Value(optional=false)
		public int versionMinor;
		
		@Value(optional=false)
		public int versionMajor;
	}
}
