/*
 * Tests how device group policies are read from and written back to JSON. The first test
 * unmarshals two policies: one holds connection settings, and one holds status-change triggers
 * with email, configure and backupConfiguration actions. It checks the typed fields, clones each
 * policy, marshals the list with the library's marshaller and expects the same JSON content. The
 * second test expects an action with no actionType to be refused.
 */
package com.alvavia.mc.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alvavia.mc.device.DeviceGroupPoliciesJson.ConfigurationBackupTask;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.ConfigurationTask;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.DeviceGroupPolicyJson;
import com.alvavia.mc.device.DeviceGroupPoliciesJson.TriggerActionEmail;
import com.twolattes.json.Json;
import com.twolattes.json.PrettyPrinter;
import com.twolattes.json.TwoLattes;

public class DeviceGroupPoliciesJsonTest {

    /**
     * The second trigger has no fromStatus, and the configure action gives attribute values twice:
     * as a name-to-value map and as a list of name/value pairs.
     */
    private static final String POLICIES = "["
            + "{\"deviceGroup\":\"Towers\",\"name\":\"Tower connection\",\"enabled\":true,\"type\":\"connectionSettings\","
            + "\"connectionSettings\":{\"heartbeatAddress\":\"127.0.0.1:8080\",\"heartbeatIntervalSeconds\":60,"
            + "\"sshReconnectEnabled\":true,\"tunnel\":{\"address\":\"127.0.0.1\",\"user\":\"tunnel\",\"remoteHttpPort\":8081}}},"
            + "{\"deviceGroup\":\"Towers\",\"name\":\"On managed\",\"enabled\":false,\"type\":\"statusChangeTrigger\","
            + "\"statusTriggers\":["
            + "{\"fromStatus\":\"DISCOVERED\",\"toStatus\":\"MANAGED\",\"action\":{\"actionType\":\"email\","
            + "\"emailSubject\":\"Tower managed\",\"emailTo\":\"admin@localhost\",\"deviceMacList\":[\"00:15:6D:00:00:01\"]}},"
            + "{\"toStatus\":\"MANAGED\",\"action\":{\"actionType\":\"configure\",\"executeSequential\":true,"
            + "\"attributeValues\":{\"resolv.host.1.name\":\"tower\"},\"attributeValueList\":[[\"snmp.contact\",\"ops\"]]}},"
            + "{\"toStatus\":\"ERROR\",\"action\":{\"actionType\":\"backupConfiguration\",\"backupName\":\"nightly\",\"backupCount\":5}}"
            + "]}]";

    @Test
    public void policiesRoundTripThroughTheMarshaller() throws Exception {
        List<DeviceGroupPolicyJson> policies = DeviceGroupPoliciesJson.unmarshal(POLICIES);

        assertEquals(2, policies.size());
        // The tunnel's HTTP port comes back boxed, so it is compared with an Integer and not an
        // int.
        assertEquals(Integer.valueOf(8081), policies.get(0).connectionSettings.tunnel.remoteHttpPort);
        assertTrue(policies.get(1).statusTriggers.get(0).action instanceof TriggerActionEmail);
        // A configure action's toString gives its action type, which is the string the policy
        // source uses.
        assertEquals("configure", policies.get(1).statusTriggers.get(1).action.toString());
        assertEquals("tower", ((ConfigurationTask) policies.get(1).statusTriggers.get(1).action).attributeValues.get("resolv.host.1.name"));
        // backupCount is held as a Long, so the literal 5 from the source is compared through
        // Long.valueOf.
        assertEquals(Long.valueOf(5), ((ConfigurationBackupTask) policies.get(1).statusTriggers.get(2).action).backupCount);

        // saved the way the policies page saves them
        List<DeviceGroupPolicyJson> copies = new ArrayList<DeviceGroupPolicyJson>();
        for (DeviceGroupPolicyJson policy : policies) {
            // Each policy goes through DeviceGroupPoliciesJson.clone before marshalling, so the
            // round trip also covers the clone keeping every field.
            copies.add(DeviceGroupPoliciesJson.clone(policy));
        }
        StringWriter saved = new StringWriter();
        // The pretty printer adds indentation, but that does not affect the result because both
        // sides are parsed again below.
        TwoLattes.createMarshaller(DeviceGroupPolicyJson.class).marshallList(copies).visit(new PrettyPrinter("  ", saved));

        // Both texts are parsed by Json.fromString and printed again, so only content is compared
        // and the pretty printer's layout does not count.
        assertEquals(Json.fromString(POLICIES).toString(), Json.fromString(saved.toString()).toString());
    }

    /**
     * The action carries email fields but no actionType, so unmarshal has no way to pick an action
     * class and must throw IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void triggerActionWithoutActionTypeIsRejected() throws Exception {
        DeviceGroupPoliciesJson.unmarshal("[{\"deviceGroup\":\"Towers\",\"statusTriggers\":"
                + "[{\"toStatus\":\"MANAGED\",\"action\":{\"emailSubject\":\"s\",\"emailTo\":\"admin@localhost\"}}]}]");
    }
}
