/*
 * Declares the device-management service: finding, adopting, discovering and registering devices,
 * rebooting, resetting or disconnecting them, moving configuration bytes in and out, and starting
 * firmware upgrades and other operations whose progress goes to registered listeners. Because it
 * extends Spring's ApplicationListener, an implementation also receives application events.
 * DeviceSummary is the value that getSummary returns, and DeviceProxyWork is the callback that
 * runProxyWork takes.
 */
package com.alvavia.service.device;

import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.device.job.AbstractDeviceOperation;
import com.alvavia.service.device.job.DeviceHeartbeatTask;
import com.alvavia.service.device.job.DeviceOperation;
import com.alvavia.service.device.job.DeviceTask;
import com.alvavia.service.device.job.FirmwareChannel;
import com.alvavia.service.device.job.SshDeviceConnector;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

import unnamed.Messages;

/**
 * Service for managing devices, their configuration and firmware.
 */
public interface DeviceManager extends ApplicationListener {

    void adoptDevices(List<Device> devices);

    Device findDeviceById(Long id);

    Device findDeviceByHwaddr(String hwaddr);

    void rebootDevice(Device device) throws Exception;

    List<String> getRemoteNetworkGroups();

    DeviceSummary getSummary();

    void refresh();

    byte[] exportConfig(Device e) throws Exception;

    void applyConfig(Device e, byte[] buffer);

    void runProxyWork(Device device, DeviceProxyWork w) throws Exception;

    List<FirmwareFileInfo> getFirmwareFiles();

    Device updateNetAddresses(Device device, List<LiteStationDevice.NetAddress> netAddresses);

    List<DeviceOperation> getOperations();

    DeviceTask getAddressDiscoveryTask();

    DeviceOperation triggerOperation(Device device,
            AbstractDeviceOperation.Trigger trigger);

    void resetDevice(Device e);

    Map<Device, List<Device>> groupByParent(Collection<Device> devices);

    void disconnectDevice(Device e);

    @Transactional
    void updateLocation(Device device, Double latitude, Double longitude);

    DeviceOperation startFirmwareUpgrade(Device device, FirmwareFileInfo fileToUpgradeTo, String username,
            String password) throws Exception;

    void upgradeFirmware(List<Device> devices, FirmwareFileInfo fileToUpgradeTo, SshDeviceConnector.IdentitySource identity) throws Exception;

    void writeConfig(Device d, byte[] configBytes) throws Exception;

    List<FirmwareFileInfo> parseFirmwareFiles(String product, String version) throws ParseException;

    void reload();

    void discoverDevices(List<String> addresses, String deviceGroup, String info);

    void registerDevice(DeviceChangeSet deviceChanges, String hostname, String version, String product, String crc);

    void registerDeviceWithAddresses(DeviceChangeSet deviceChange, String ipAddress,
            List<LiteStationDevice.NetAddress> netAddresses);

    DeviceHeartbeatTask getDeviceStatus(Device device);

    void scheduleTrigger(boolean unconditional, AbstractDeviceOperation.Trigger trigger);

    void addProgressListener(DeviceOperation.DeviceOperationProgressListener l);

    DeviceOperation startOperation(Device device) throws Exception;

    DeviceOperation startIdentityOperation(Device d, SshDeviceConnector.IdentitySource s) throws Exception;

    /**
     * Summary of the device information
     */
    public class DeviceSummary {

        /**
         * These are plain public counters with no checks, and toSummaryString emits them in the
         * order total, warning, max, error rather than in field order.
         */
        public int totalCount;
        public int errorCount;
        public int warningCount;
        public int maxCount;

        /**
         * Joins the four counts with commas after a Messages.get prefix; for example, total 10,
         * warning 2, max 50 and error 1 append "10,2,50,1".
         */
        public String toSummaryString() {
            return new StringBuilder(Messages.get(""))
                   .append(totalCount).append(',').append(warningCount)
                   .append(',').append(maxCount).append(',')
                   .append(errorCount).toString();
        }

    }

    /**
     * This callback is passed to runProxyWork and receives the device and a FirmwareChannel. Both
     * doWork and runProxyWork are declared to throw Exception, so failures can reach
     * runProxyWork's caller.
     */
    public interface DeviceProxyWork {

        void doWork(Device device, FirmwareChannel channel) throws Exception;
    }

}
