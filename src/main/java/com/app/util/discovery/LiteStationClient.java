/*
 * Builds UDP broadcast packets, sent to port 10001, for a two-step exchange with one device. Until
 * setChallengeResponse supplies a challenge and response, buildPacket returns a challenge request
 * carrying the device's hardware address and the username. After that, it returns a packet of the
 * constructor's type carrying the address, the username and a digest derived from the password,
 * challenge and response. The challenge must be received elsewhere and set before the second
 * build.
 */
package com.app.util.discovery;

import com.app.util.ChallengeHasher;
import com.app.util.NetworkUtils;
import com.app.util.Sha256Digest;
import com.alvavia.mc.device.Device;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.Messages;

public class LiteStationClient implements PacketSource {
    private static Logger logger = Logger.getLogger(LiteStationClient.class.getName());
    protected Device device;
    protected String username;
    protected String password;
    protected byte packetType;
    protected LiteStationChallengeResponse challengeResponse;
    /**
     * The TYPE constants are packet types, and the ATTR constants tag each field that
     * PacketBuilder appends.
     */
    protected static final byte TYPE_INFO = 1;
    public static final byte TYPE_DISCOVER = 0;
    public static final byte TYPE_CHALLENGE_REQUEST = 2;
    public static final byte ATTR_HW_ADDRESS = 1;
    protected static final byte ATTR_USERNAME = 6;
    protected static final byte ATTR_PAYLOAD = 9;

    /**
     * The constructor copies both arrays, so callers may reuse their buffers. The getters return
     * the held arrays themselves, which must not be modified.
     */
    protected static class LiteStationChallengeResponse {
        private byte[] response;
        private byte[] challenge;

        public LiteStationChallengeResponse(byte[] challenge, byte[] response) {
            this.challenge = new byte[challenge.length];
            this.response = new byte[response.length];
            System.arraycopy(challenge, 0, this.challenge, 0, challenge.length);
            System.arraycopy(response, 0, this.response, 0, response.length);
        }

        public byte[] getChallenge() {
            return this.challenge;
        }

        public byte[] getResponse() {
            return this.response;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(Messages.get(""));
            sb.append(NetworkUtils.toHexString(this.challenge));
            sb.append(Messages.get(""));
            sb.append(NetworkUtils.toHexString(this.response));
            sb.append(Messages.get(""));
            return sb.toString();
        }
    }

    public LiteStationClient(Device device, byte packetType, String username, String password) {
        this.device = device;
        this.packetType = packetType;
        this.username = username;
        this.password = password;
        this.challengeResponse = null;
    }

    public void setChallengeResponse(LiteStationChallengeResponse challengeResponse) {
        this.challengeResponse = challengeResponse;
    }

    public boolean hasChallengeResponse() {
        return this.challengeResponse != null;
    }

    private DatagramPacket buildAuthPacket() {
        // The challenge becomes a String and the hash becomes bytes in the platform default
        // charset, so both sides must agree on it for non-ASCII values.
        String hash = ChallengeHasher.hash(this.password, new String(this.challengeResponse.getChallenge()));
        byte[] hashBytes = hash.getBytes();
        // data is sized as the hash length plus the response length, with the response written
        // after the hash bytes. For example, a 40-byte hash and a 16-byte response put the
        // response at offsets 40 to 55.
        byte[] data = NetworkUtils.copyOf(hashBytes, hashBytes.length + this.challengeResponse.getResponse().length);
        System.arraycopy(this.challengeResponse.getResponse(), 0, data, hashBytes.length, this.challengeResponse.getResponse().length);
        byte[] encryptedResponse = new Sha256Digest().digest(data);
        // The guard keeps the hex strings from being built while FINEST logging is off.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(Messages.get("") + new String(hashBytes) + Messages.get(""));
            logger.finest(Messages.get("") + NetworkUtils.toHexString(data) + Messages.get(""));
            logger.finest(Messages.get("") + NetworkUtils.toHexString(encryptedResponse) + Messages.get(""));
        }
        PacketBuilder builder = new PacketBuilder(this.packetType);
        // Colons are stripped before hex decoding, so 00:11:22:33:44:55 is passed on as
        // 001122334455.
        builder.append(ATTR_HW_ADDRESS, NetworkUtils.hexToBytes(this.device.getHwaddr().replace(":", "")));
        builder.appendString(ATTR_USERNAME, this.username);
        builder.append(ATTR_PAYLOAD, encryptedResponse);
        byte[] buffer = builder.build();
        DatagramPacket packet = null;
        try {
            // If the address can't be built, the exception is dropped and null is returned, so
            // callers of buildPacket must handle null.
            packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByAddress(LiteStationDiscovery.BROADCAST_ADDRESS), 10001);
        } catch (Exception e) {
        }
        return packet;
    }

    private DatagramPacket buildDiscoverPacket() {
        // The first step uses TYPE_CHALLENGE_REQUEST whatever packetType was given, because
        // packetType applies only to the second packet.
        PacketBuilder builder = new PacketBuilder(TYPE_CHALLENGE_REQUEST);
        builder.append(ATTR_HW_ADDRESS, NetworkUtils.hexToBytes(this.device.getHwaddr().replace(":", "")));
        builder.appendString(ATTR_USERNAME, this.username);
        byte[] buffer = builder.build();
        DatagramPacket packet = null;
        try {
            packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByAddress(LiteStationDiscovery.BROADCAST_ADDRESS), 10001);
        } catch (Exception e) {
        }
        return packet;
    }

    @Override
    public DatagramPacket buildPacket() {
        // The held challenge response decides the step: null means no challenge has been received
        // yet.
        if (this.challengeResponse == null) {
            return buildDiscoverPacket();
        }
        return buildAuthPacket();
    }

    @Override
    public Device getDevice() {
        return this.device;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(Messages.get(""));
        sb.append(this.device.getHwaddr());
        sb.append(Messages.get(""));
        sb.append(this.packetType);
        sb.append(Messages.get(""));
        sb.append(this.username);
        sb.append(Messages.get(""));
        if (this.challengeResponse != null) {
            sb.append(Messages.get(""));
            sb.append(this.challengeResponse.toString());
        } else {
            sb.append(Messages.get(""));
        }
        return sb.toString();
    }
}
