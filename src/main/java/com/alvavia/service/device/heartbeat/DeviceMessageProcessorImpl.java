package com.alvavia.service.device.heartbeat;

import com.app.util.NetworkUtils;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceChangeSet;
import com.alvavia.service.device.DeviceService;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Decodes the heartbeat a device posts to the heartbeat servlet.
 * <pre>
 * offset size
 *  0      4   magic 0x544E4255 ("TNBU"), big endian
 *  4      4   message type 0, big endian
 *  8      6   device MAC address
 * 14      2   flags, little endian: 0x01 = payload is encrypted (a plain payload is refused)
 * 16     16   AES initialisation vector
 * 32      4   payload version, big endian
 * 36      4   payload length, big endian
 * 40      n   payload: AES/CBC/PKCS5Padding with the device's authKey (32 hex digits) as key,
 *             or DEFAULT_KEY while the device has none
 * </pre>
 * The decrypted payload is the text read by {@link HeartbeatMessageParser}.
 */
public class DeviceMessageProcessorImpl implements HeartbeatProcessor {

    /** md5("ubnt"): the key of devices that were not given their own key yet */
    public static final String DEFAULT_KEY = "ba86f2bbe107c7c57eb5f2690775c712";

    /**
     * The fixed header before the payload: 4 + 4 + 6 + 2 + 16 + 4 + 4 = 40 bytes, matching the
     * offsets above.
     */
    private static final int HEADER_SIZE = 40;

    /** Devices being provisioned */
    public static Map<Device, Device> pendingDevices = new ConcurrentHashMap<Device, Device>();

    /** Devices being upgraded */
    public static Map<Device, Device> heartbeatDevices = new ConcurrentHashMap<Device, Device>();

    @Autowired(required = true)
    private DeviceService deviceService;

    /**
     * One instance per processor; process may run on several threads at once, hence the atomic
     * counters and the volatile time.
     */
    private final Statistics statistics = new Statistics();

    /**
     * Counters since this processor was made; getResult hands out this live object, not a copy.
     */
    public static class Statistics {
        final AtomicLong received = new AtomicLong();
        final AtomicLong rejected = new AtomicLong();
        /**
         * Written without a lock; volatile so readers on other threads see the latest value.
         */
        volatile long lastReceived;

        public long getReceived() {
            return received.get();
        }

        public long getRejected() {
            return rejected.get();
        }

        public long getLastReceived() {
            return lastReceived;
        }
    }

    @Override
    public void process(byte[] buffer, int magic, int msgType, InetAddress from) throws IllegalArgumentException,
            GeneralSecurityException {
        // Every call is counted as received before any check, so rejected never exceeds received.
        statistics.received.incrementAndGet();
        // Set before validation, so a refused heartbeat also moves the last-received time.
        statistics.lastReceived = System.currentTimeMillis();
        // Set only after the last step, so the finally block counts any exception, checked or not,
        // as one rejection.
        boolean done = false;
        try {
            // Checked before any arraycopy so a short buffer ends in IllegalArgumentException, not
            // an index error.
            if (buffer.length < HEADER_SIZE) {
                throw new IllegalArgumentException("heartbeat too short: " + buffer.length);
            }
            byte[] mac = new byte[6];
            System.arraycopy(buffer, 8, mac, 0, mac.length);
            // The device is looked up by this text form of the six MAC bytes.
            String hwaddr = NetworkUtils.formatMac(mac);
            byte[] flags = new byte[2];
            System.arraycopy(buffer, 14, flags, 0, flags.length);
            byte[] iv = new byte[16];
            System.arraycopy(buffer, 16, iv, 0, iv.length);
            byte[] intBuffer = new byte[4];
            System.arraycopy(buffer, 36, intBuffer, 0, intBuffer.length);
            // Bytes 36..39, big endian; the payload version at 32..35 is not read.
            int length = NetworkUtils.bytesToInt(intBuffer);
            // A negative length is refused; a payload shorter than the rest of the buffer is
            // accepted and the bytes after it are ignored.
            if (length < 0 || HEADER_SIZE + length > buffer.length) {
                throw new IllegalArgumentException("heartbeat payload length " + length);
            }

            // The device must be known before decrypting, since its authKey is the AES key.
            Device device = findDevice(hwaddr);
            if (device == null) {
                throw new IllegalArgumentException("heartbeat from unknown device " + hwaddr);
            }

            byte[] payload = new byte[length];
            System.arraycopy(buffer, HEADER_SIZE, payload, 0, length);
            // Only bit 0x01 of the little-endian flags decides; other bits are ignored.
            if ((NetworkUtils.readLittleEndianShort(flags) & 0x01) != 0) {
                // A null or empty authKey falls back to DEFAULT_KEY, so a device not yet given its
                // own key still gets through. 32 hex digits decode to 16 bytes, an AES-128 key.
                String key = device.getAuthKey() != null && device.getAuthKey().length() > 0 ? device.getAuthKey()
                        : DEFAULT_KEY;
                payload = NetworkUtils.decryptAesFull(payload, NetworkUtils.hexToBytes(key), iv);
            } else {
                throw new GeneralSecurityException("unencrypted heartbeat from " + hwaddr);
            }

            DeviceChangeSet changeSet = new DeviceChangeSet(device);
            // The address the request came from becomes the device's IP address in the change set.
            changeSet.setIpAddress(from.getHostAddress());
            Set<String> deviceSet = new HashSet<String>();
            try {
                new HeartbeatMessageParser().process(changeSet, payload, deviceSet);
            } catch (IOException e) {
                // Read errors become IllegalArgumentException with the cause kept, so a bad
                // message always surfaces as that type.
                throw new IllegalArgumentException("unreadable heartbeat from " + hwaddr, e);
            }
            // Reached only for a decrypted and parsed heartbeat.
            ServiceLocator.getEventLogService().notifyDeviceUpdate(changeSet);
            done = true;
        } finally {
            if (!done) {
                statistics.rejected.incrementAndGet();
            }
        }
    }

    /**
     * The device of a heartbeat: a device being provisioned or upgraded, else the stored device.
     */
    private Device findDevice(String hwaddr) {
        // Provisioning devices first, then upgrading ones, then the store; the in-memory object
        // wins, so its authKey is the one used. MACs compare ignoring case.
        for (Device d : pendingDevices.keySet()) {
            if (hwaddr.equalsIgnoreCase(d.getHwaddr())) {
                return d;
            }
        }
        for (Device d : heartbeatDevices.keySet()) {
            if (hwaddr.equalsIgnoreCase(d.getHwaddr())) {
                return d;
            }
        }
        // A null result here makes process refuse the heartbeat.
        return deviceService.getDeviceByHwaddr(hwaddr);
    }

    @Override
    public Object getResult() {
        return statistics;
    }
}
