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

    Device findDeviceByName(String ifName);

    void removeDevice(Device device) throws Exception;

    List<String> getDeviceNames();

    DeviceSummary getSummary();

    void refresh();

    byte[] exportConfig(Device e) throws Exception;

    void applyConfig(Device e, byte[] buffer);

    void runProxyWork(Device device, DeviceProxyWork w) throws Exception;

    List<FirmwareFileInfo> getFirmwareFiles();

    Device updateNetAddresses(Device lsdev, List<LiteStationDevice.NetAddress> fromObjectJSON);

    List<DeviceOperation> getOperations();

    DeviceTask getStore();

    DeviceOperation triggerOperation(Device device,
            AbstractDeviceOperation.Trigger trigger);

    void resetDevice(Device e);

    Map<Device, List<Device>> groupByParent(Collection<Device> devices);

    void disconnectDevice(Device e);

    @Transactional
    void updateLocation(Device lsdev, Double latitude, Double longitude);

    DeviceOperation startFirmwareUpgrade(Device device, FirmwareFileInfo fileToUpgradeTo, String username,
            String password) throws Exception;

    void upgradeFirmware(List<Device> devices, FirmwareFileInfo fileToUpgradeTo, SshDeviceConnector.IdentitySource is) throws Exception;

    void writeConfig(Device d, byte[] configBytes) throws Exception;

    List<FirmwareFileInfo> parseFirmwareFiles(String fwFolder, String filenamefilter) throws ParseException;

    void reload();

    void updateGroup(List<String> macAddresses, String key, String value);

    void registerDevice(DeviceChangeSet reportToJSON, String username, String password, String sourceIPAddress, String sourceMACAddress);

    void registerDeviceWithAddresses(DeviceChangeSet deviceChangeSetForRegistration, String deviceName,
            List<LiteStationDevice.NetAddress> allowedAddresses);

    DeviceHeartbeatTask getDeviceStatus(Device luckyDevice);

    void scheduleTrigger(boolean enabled, AbstractDeviceOperation.Trigger t);

    void addProgressListener(DeviceOperation.DeviceOperationProgressListener l);

    DeviceOperation startOperation(Device luckyDevice) throws Exception;

    DeviceOperation startIdentityOperation(Device d, SshDeviceConnector.IdentitySource s) throws Exception;

    /**
     * Summary of the device information
     */
    public class DeviceSummary {

        public int totalCount;
        public int errorCount;
        public int warningCount;
        public int maxCount;

        public String toSummaryString() {
            return new StringBuilder(Messages.get(""))
                   .append(totalCount).append(',').append(warningCount)
                   .append(',').append(maxCount).append(',')
                   .append(errorCount).toString();
        }

    }

    public interface DeviceProxyWork {

        void doWork(Device n, FirmwareChannel sp) throws Exception;
    }

}
