/*
 * Wraps a device trigger action, the devices it targets and an optional start delay so that a
 * scheduler can store, restore and run it. fromJSON rebuilds this state from a stored JSON object
 * by turning either a list of device ids or a device group into selectedDevices, and toJSON writes
 * the same keys back. At run time the scheduler either asks getSchedulerWork for per-device work
 * items, which exist only for proxy actions, or calls executeTask, which waits out the delay and
 * then runs the action on the selected devices. scheduledTaskInfo is shared with the scheduler and
 * carries the task name and the immediate or scheduled flag.
 */
package com.alvavia.mc.api;

import com.twolattes.json.Json;
import com.twolattes.json.Marshaller;
import com.twolattes.json.TwoLattes;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.ScheduledTaskInfo;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroupPoliciesJson;
import com.alvavia.service.task.EntityService;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.DeviceManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Messages;

@Name("scheduledActionWrapper")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class ScheduledActionWrapper implements EntityService.ScheduledTaskExt {

    private ScheduledTaskInfo scheduledTaskInfo;

    private long delayMillis;

    private DeviceGroupView deviceGroup;

    /**
     * Action to run, which stays unset until fromJSON or initialize supplies it.
     */
    private DeviceGroupPoliciesJson.TriggerAction action = null;
    
    /**
     * True only while executeTask is running; the finally block there resets it.
     */
    boolean processing;

    private static final Logger log = LoggerFactory.getLogger(ScheduledActionWrapper.class);

    private List<Device> selectedDevices;

    /**
     * Keys of the stored JSON object, which fromJSON and toJSON must both use.
     */
    private static final String EXECUTE_DELAY_MILLIS = "executeDelayMillis";
    private static final String DEVICE_ACTION = "action";
    private static final String DEVICE_GROUP = "deviceGroup";
    private static final String DEVICE_LIST = "deviceIdList";
    
    
    
    /**
     * Starts with no delay, an empty task info and an empty device list, so the getters return
     * non-null values before fromJSON or initialize runs.
     */
    public ScheduledActionWrapper(){
    	this.delayMillis = 0L;
    	this.scheduledTaskInfo = new ScheduledTaskInfo();
    	this.selectedDevices = new ArrayList<Device>(1);    	
    	this.processing = false;
    }
    
    @Begin(nested=true)
	@Restrict("true")
    @Override
	public void fromJSON(JSONObject jsonData, ScheduledTaskInfo scheduledTaskInfo) throws JSONException{
    	this.scheduledTaskInfo = scheduledTaskInfo;
    	// The device list is rebuilt on every call, so devices from an earlier load never carry
    	// over; an empty object leaves the list empty and changes nothing else.
    	this.selectedDevices = new ArrayList<Device>();
    	if(jsonData.length() > 0){
	    	// An explicit id list wins over a group: when both keys are present only the list is
	    	// read and deviceGroup is cleared, so toJSON later writes the list back rather than
	    	// the group.
	    	if(jsonData.has(DEVICE_LIST)) {
	    		DeviceManager deviceSvc = ServiceLocator.getDeviceManager();
	    		deviceGroup = null;
	    		final JSONArray devices = jsonData.getJSONArray(DEVICE_LIST);
	            for(int i = 0; i < devices.length(); i++) {
	                final Long id = devices.getLong(i);
	                final Device device;
	                // Ids with no matching device are skipped without error; for example ids [4,
	                // 7] where only 4 exists give one selected device.
	                if((device = deviceSvc.findDeviceById(id)) != null) {
	                	this.selectedDevices.add(device);
	                }
	            }
	        } else if (jsonData.has(DEVICE_GROUP)) {
	            Long deviceGroupId = jsonData.getLong(DEVICE_GROUP);
	            if(deviceGroupId != null) {
	            	DeviceGroupService deviceGroupSvc = ServiceLocator.getDeviceGroupService();
	            	this.deviceGroup = deviceGroupSvc.findDeviceGroupById(deviceGroupId);
	            	if(deviceGroup != null) {
		            	// Group members marked DELETED are left out, so a group of three with one
		            	// deleted member yields two selected devices.
		            	for (Device device : deviceGroup.getDevices()) {
		            		if (device.getMcStatus() != Device.MCStatus.DELETED) {
		            			this.selectedDevices.add(device);
		            		}
						}
	            	}
	            }
	        }
    		// When the key is absent the delay keeps its previous value.
    		if (jsonData.has(EXECUTE_DELAY_MILLIS)) {
    			this.delayMillis = jsonData.getLong(EXECUTE_DELAY_MILLIS);
    		}
    		// The action is stored as JSON text nested inside the object, and getString throws
    		// JSONException if the key is missing, so every non-empty stored object needs an
    		// action; the text is then parsed and unmarshalled into a TriggerAction.
    		final String jsonAction = jsonData.getString(ScheduledActionWrapper.DEVICE_ACTION);
    		final Marshaller<DeviceGroupPoliciesJson.TriggerAction> marshaller = TwoLattes.createMarshaller(DeviceGroupPoliciesJson.TriggerAction.class);
	        try {
	        	this.action = marshaller.unmarshall(Json.read(new StringReader(jsonAction)), null);
	        } catch(IOException ioe){
	        	// A parse failure is rethrown unchecked, with the IOException as its cause.
	        	throw new RuntimeException(Messages.get(""), ioe);
	        } 
    	}
    }
    
    /**
     * Sets the action and the devices directly and leaves deviceGroup and the delay untouched; the
     * list is stored as given.
     */
    public void initialize(List<Device> devices, DeviceGroupPoliciesJson.TriggerAction action){
    	this.action = action;
    	this.selectedDevices = devices;
    }
    
    @Override
    public void setScheduled(boolean isScheduled){
    	// The task info keeps the inverse flag, so "scheduled" means "not immediate".
    	scheduledTaskInfo.setImmediate(!isScheduled);
    }
    
    @Override
    public boolean isScheduled(){
    	return !scheduledTaskInfo.isImmediate();
    }
    
    @Override
    public ScheduledTaskInfo getScheduledTaskInfo(){
    	return scheduledTaskInfo;
    }
    
    public void setDelayMillis(long delayMillis){
    	this.delayMillis = delayMillis;
    }
    
    public void setDeviceGroup(DeviceGroupView deviceGroup){
    	this.deviceGroup = deviceGroup;
    }
    
    public DeviceGroupView getDeviceGroup(){
    	return this.deviceGroup;
    }
    
    public void setSelectedDevices(List<Device> selectedDevices){
    	this.selectedDevices = selectedDevices;
    }
    
	/**
	 * Builds per-device work items only when the action is a DeviceProxyAction; any other action,
	 * or a null runnable list, yields null.
	 */
	@Override
	@Restrict("true")
	@End
	public EntityService.SchedulerWork getSchedulerWork() {
		if (action instanceof DeviceGroupPoliciesJson.DeviceProxyAction) {
			final List<EntityService.SchedulerWork.ScheduledWorkItem> runnables = ((DeviceGroupPoliciesJson.DeviceProxyAction)action).getRunnables(selectedDevices, scheduledTaskInfo.getName());
			if (runnables != null) {
				return new EntityService.SchedulerWork() {
					
					@Override
					public List<EntityService.SchedulerWork.ScheduledWorkItem> getRunnables() {
						return runnables;
					}
					
					@Override
					public boolean isParallelExecution() {
						// The parallel-execution flag is read from the action each time it is
						// asked for, not captured when the work is built.
						return ((DeviceGroupPoliciesJson.DeviceProxyAction)action).isParallelExecution();
					}
				};
			}
		}
		return null;
	}
	
	
	public List<Device> getSelectedDevices(){
		return this.selectedDevices;
	}

	/**
	 * Runs the action in the calling thread after the optional delay; any exception, including an
	 * interrupted sleep, is logged, recorded in the event log as type UNKNOWN and turned into a
	 * false return.
	 */
	@Override
	@Restrict("true")
	@End
	public boolean executeTask(){
		boolean result = true;
		try {
			this.processing = true;
			log.info(String.format(Messages.get(""),this.action, this.selectedDevices));
			// A zero or negative delay skips the sleep.
			if(this.delayMillis > 0){
				Thread.sleep(this.delayMillis);
			}
			action.execute(selectedDevices, scheduledTaskInfo.getName());
		} catch(Exception ex){
			result = false;
			log.error(Messages.get("")+ ex, this.action);
			String description = String.format(Messages.get(""), scheduledTaskInfo.getName(), ex.getMessage());
			ServiceLocator.getEventLogService().recordEventWithException(EventLog.EventType.UNKNOWN, description, ex, null);
		} finally {
			this.processing = false;
		}
		return result;
	}
	
	/**
	 * Writes the group id when a group is set, otherwise the device ids if there are any,
	 * otherwise no target key. It always writes the delay, and it stores the action as marshalled
	 * JSON text, which is the form fromJSON reads back.
	 */
	@Override
	@Restrict("true")
	public JSONObject toJSON() throws JSONException{
		JSONObject jsonResult = new JSONObject();
		final JSONArray devices = new JSONArray();
        if(deviceGroup != null) {
            jsonResult.put(ScheduledActionWrapper.DEVICE_GROUP, deviceGroup.getId());
        } else if(this.selectedDevices != null && selectedDevices.size()>0) {
        	for(Device device: this.selectedDevices){
        		devices.put(device.getId());
        	}
            jsonResult.put(ScheduledActionWrapper.DEVICE_LIST, devices);
        }
        jsonResult.put(EXECUTE_DELAY_MILLIS, this.delayMillis);
        final Marshaller marshaller = TwoLattes.createMarshaller(DeviceGroupPoliciesJson.TriggerAction.class);
        String actionStr = marshaller.marshall(this.action).toString();
        
        jsonResult.put(ScheduledActionWrapper.DEVICE_ACTION, actionStr);
		return jsonResult;
		
	}
}
