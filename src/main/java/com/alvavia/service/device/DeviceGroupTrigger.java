/*
 * Turns enabled device group policies into one trigger per status transition and, when a device
 * update matches a trigger, queues a delayed action for that device. fromPolicies builds the
 * triggers and gives each one the shared DeviceGroupService and the policy's group. onDeviceUpdate
 * is then called with each change set. It checks the prior status, the current status and group
 * membership, in that order, before creating a task through the entity service. A trigger made by
 * the constructor alone has no group or service, so onDeviceUpdate needs triggers that came from
 * fromPolicies.
 */
package com.alvavia.service.device;

import com.alvavia.mc.api.ScheduledActionWrapper;
import com.alvavia.mc.device.Device.MCStatus;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.DeviceGroupPolicyJson;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.DeviceStatusUpdateTriggerJson;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.TriggerAction;
import com.alvavia.service.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Messages;

public class DeviceGroupTrigger {

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append(Messages.get(""), fromStatus)
                .append(Messages.get(""), toStatus)
                .append("", triggerAction)
                .toString();
    }

    private String name, deviceGroup;
    private MCStatus fromStatus, toStatus;
    private TriggerAction triggerAction;
    private static final Logger log = LoggerFactory.getLogger(DeviceGroupTrigger.class);
    private DeviceGroupService groupService;

    DeviceGroupTrigger(String name, MCStatus fromStatus, MCStatus toStatus, TriggerAction triggerAction) {
        this.name = name;
        this.fromStatus = fromStatus;
        this.toStatus = toStatus;
        this.triggerAction = triggerAction;
    }

    /**
     * Policies that are disabled or have no status triggers are skipped, and each remaining
     * trigger entry yields one object, so a policy with three triggers gives three. Status names
     * go through MCStatus.valueOf, which throws for a name that is not a constant. A missing
     * fromStatus stays null.
     */
    public static List<DeviceGroupTrigger> fromPolicies(DeviceGroupService groupService, List<DeviceGroupPolicyJson> jsonList) {
        List<DeviceGroupTrigger> policies = new ArrayList<DeviceGroupTrigger>(jsonList.size());
        for (DeviceGroupPolicyJson deviceGroupPolicyJson : jsonList) {
            if (deviceGroupPolicyJson.enabled && deviceGroupPolicyJson.statusTriggers != null && !deviceGroupPolicyJson.statusTriggers.isEmpty()) {
                for (DeviceStatusUpdateTriggerJson deviceStatusUpdateTrigger : deviceGroupPolicyJson.statusTriggers) {
                    MCStatus fromStatus = deviceStatusUpdateTrigger.fromStatus != null ? MCStatus.valueOf(deviceStatusUpdateTrigger.fromStatus) : null;
                    MCStatus toStatus = MCStatus.valueOf(deviceStatusUpdateTrigger.toStatus);
                    DeviceGroupTrigger policy = new DeviceGroupTrigger(deviceGroupPolicyJson.name, fromStatus, toStatus, deviceStatusUpdateTrigger.action);
                    policy.deviceGroup = deviceGroupPolicyJson.deviceGroup;
                    policy.groupService = groupService;
                    policy.name = deviceGroupPolicyJson.name;
                    policies.add(policy);
                }
            }
        }
        return policies;
    }

    /**
     * Index 0 of the recorded status change is taken as the prior status, while the device's
     * current status is what must equal toStatus; enum constants are compared by identity.
     */
    public void onDeviceUpdate(DeviceChangeSet changeSet) {
        Object[] newValues = changeSet.getChanges().get(DeviceAttributeDef.mcStatusAttribute);
        if (newValues == null) {
            if (!changeSet.dirty) return;
            // With no status change recorded, a dirty change set is treated as a move from the
            // current status to itself, so a trigger whose fromStatus equals its toStatus fires on
            // any other change. A clean change set is ignored.
            newValues = new Object[] { changeSet.getDevice().getMcStatus(), changeSet.getDevice().getMcStatus() };
        }
        Object status = newValues[0];

        // A null fromStatus matches only when the prior status is null or DELETED.
        if (fromStatus == null) {
            if (status != null && !MCStatus.DELETED.equals(status))
                return;
        } else if (fromStatus != status) return;

        if (changeSet.getDevice().getMcStatus() != toStatus) return;
        if (!groupService.isMember(this.deviceGroup, changeSet.getDevice())) return;

        try {
            log.info(String.format(Messages.get(""), this, changeSet.getDevice()));
            ScheduledActionWrapper wrapper = new ScheduledActionWrapper();
            wrapper.initialize(Collections.singletonList(changeSet.getDevice()), triggerAction);
            // The action runs 20000 ms (20 seconds) after the task is created; the task is named
            // after the policy or, without a name, after this trigger's toString.
            wrapper.setDelayMillis(20000L);
            String actionName = name != null ? name : toString();
            wrapper.getScheduledTaskInfo().setName(actionName);
            wrapper.setScheduled(false);
            ServiceLocator.getEntityService().createTask(actionName, wrapper);
        } catch (Exception e) {
            log.error(String.format(Messages.get(""), this, changeSet.getDevice()), e);
        }
    }

}
