/*
 * Finds stations over UDP. createProbes prepares the datagrams that start queues and that
 * flushPending sends through the inherited broadcast. Replies picked up by the inherited receive
 * loop come back through parseResponse, which chooses the short or extended parser by the first
 * byte. A device is returned only when parsing succeeds, and the base class then passes it to the
 * listeners. The port is read from a system property once, at class load, and the target address
 * is read on each call to broadcastAddress.
 */
package com.app.util.discovery;

import com.app.util.NetworkUtils;
import com.alvavia.mc.device.LiteStationDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

public class LiteStationDiscovery extends SocketDiscovery
{
  /**
   * Integer.getInteger falls back to 10001 when the property is absent or not a number, and the
   * value then stays fixed for the life of the class.
   */
  protected static final int PORT = Integer.getInteger("ubnt.discovery.port", 10001).intValue();

  protected static final byte[] EMPTY_ADDRESS = { 0, 0, 0, 0 };
  protected static final byte[] BROADCAST_ADDRESS = { -1, -1, -1, -1 };

  /**
   * Tag values of the extended reply elements; any tag not handled in parseExtendedResponse is
   * logged in hex and skipped.
   */
  protected static final byte TAG_MAC = 1;
  protected static final byte TAG_NET_ADDRESS = 2;
  protected static final byte TAG_NAME = 3;
  protected static final byte TAG_VERSION = 6;
  protected static final byte TAG_ID = 7;
  protected static final byte TAG_DATA_8 = 8;
  protected static final byte TAG_RESERVED_9 = 9;
  protected static final byte TAG_UPTIME = 10;
  protected static final byte TAG_HOSTNAME = 11;
  protected static final byte TAG_PRODUCT = 12;
  protected static final byte TAG_ESSID = 13;
  protected static final byte TAG_WLAN_MODE = 14;
  protected boolean includeZeroAddress = false;

  private static LogProvider log = Logging.getLogProvider(LiteStationDiscovery.class);

  // Reports a station with random data to the listeners
  public void generateFakeStation()
  {
    Random random = new Random();
    byte[] mac = new byte[6];
    // The MAC is six random bytes; the other two constructor values are built from a random int
    // below 255 and a random float.
    random.nextBytes(mac);
    LiteStationDevice device = new LiteStationDevice(NetworkUtils.formatMac(mac), unnamed.a.a("") + random.nextInt(255), unnamed.a.a("") + random.nextFloat());
    notifyListeners(device);
  }
	
  protected List createProbes()
    throws Exception
  {
    ArrayList probes = new ArrayList();
    if (this.includeZeroAddress) {
      probes.add(new DatagramPacket(new byte[] { 0, 0 }, 2, InetAddress.getByAddress(EMPTY_ADDRESS), PORT));
      probes.add(new DatagramPacket(new byte[] { 0, 0 }, 2, broadcastAddress(), PORT));
    }

    if (!LOOPBACK_TARGET) // a loopback discovery address: probes stay on 127.0.0.0/8
      probes.add(createProbePacket(InetAddress.getByAddress(EMPTY_ADDRESS)));
    probes.add(createProbePacket(broadcastAddress()));
    probes.trimToSize();
    return probes;
  }

  // The probes go to the limited broadcast address unless the setting names another address
  protected static InetAddress broadcastAddress() throws UnknownHostException
  {
    // A host name here is resolved by InetAddress.getByName; an unresolvable one throws
    // UnknownHostException up through createProbes, and start then returns false.
    return InetAddress.getByName(System.getProperty("ubnt.discovery.address", "255.255.255.255"));
  }

  protected LiteStationDiscovery()
  {
    // No-argument constructor, the form that DiscoveryTask.getInstance calls reflectively.
    super(unnamed.a.a(""));
  }

  private static DatagramPacket createProbePacket(InetAddress address)
  {
    return new DatagramPacket(new byte[] { 1, 0, 0, 0 }, 4, address, PORT);
  }

  /**
   * Sends one probe at once on every open channel without touching pendingPackets; channels that
   * fail at socket level are closed inside broadcast.
   */
  public void sendProbe(InetAddress address)
    throws IOException
  {
    DatagramPacket packet = createProbePacket(address);
    broadcast(packet);
  }

  // The first byte selects the reply format: 0 = short, 1 = extended
  protected LiteStationDevice parseResponse(DatagramPacket datagramPacket)
  {
    LiteStationDevice device = null;
    // A null packet or empty buffer gives null, which run treats as no device.
    if (datagramPacket == null) {
      return null;
    }
    // When called from run, getData is the whole 1024-byte receive buffer, so only the first
    // getLength bytes belong to this reply.
    byte[] data = datagramPacket.getData();
    if ((data == null) || (data.length == 0)) {
      return null;
    }
    byte type = data[0];
    log.info(unnamed.a.a("") + data[0] + unnamed.a.a("") + datagramPacket.getAddress());
    switch (type) {
    case 0:
      device = parseShortResponse(data, datagramPacket.getLength());
      break;
    case 1:
      device = parseExtendedResponse(datagramPacket.getAddress(), data, datagramPacket.getLength());
      break;
    default:
      // An unknown type is only logged, and device stays null.
      log.warn(unnamed.a.a("") + type + unnamed.a.a(""));
    }

    return device;
  }

  /**
   * Fixed layout: type byte, 6-byte MAC, 4-byte IPv4 address, 4-byte name length, then the name;
   * for example, a 5-byte name makes a 20-byte reply with the name at offsets 15 to 19.
   */
  protected LiteStationDevice parseShortResponse(byte[] data, int length)
  {
    int index = 0;
    if ((length < 15) && (data[index] != 0)) {
      return null;
    }
    index++;

    byte[] macAddr = new byte[6];
    System.arraycopy(data, index, macAddr, 0, macAddr.length);
    index += macAddr.length;

    byte[] ipAddr = new byte[4];
    System.arraycopy(data, index, ipAddr, 0, ipAddr.length);
    index += ipAddr.length;

    byte[] nameLenData = new byte[4];
    System.arraycopy(data, index, nameLenData, 0, nameLenData.length);
    index += nameLenData.length;
    int nameLength = NetworkUtils.bytesToInt(nameLenData);
    String name = unnamed.a.a("");
    // The name is copied only when its length is positive and fits in the array; otherwise the
    // initial value is kept instead of failing.
    if ((nameLength > 0) && (data.length >= index + nameLength))
    {
      byte[] nameB = new byte[nameLength];
      System.arraycopy(data, index, nameB, 0, nameB.length);
      index += nameB.length;
      // Decoded with the platform default charset, and trim strips leading and trailing characters
      // up to the space code.
      name = new String(nameB).trim();
    }
    LiteStationDevice device;
    try
    {
      // getByAddress throws only for an illegal array length, and four bytes is legal, so the
      // catch below does not trigger here.
      device = new LiteStationDevice(NetworkUtils.formatMac(macAddr), InetAddress.getByAddress(ipAddr).getHostAddress(), name);
    }
    catch (UnknownHostException e)
    {
      return null;
    }
    return device;
  }

  public void flushPending()
    throws IOException
  {
    // Queued probes go out first; then, if the system property read here equals exactly "true"
    // (case-sensitive), random stations follow.
    super.flushPending();
    if (Boolean.TRUE.toString().equals(System.getProperty(unnamed.a.a("ubnt.discovery.fakeStations"))))
    {
      // Twenty new random stations on every flush, each handed to the listeners immediately.
      for (int i = 0; i < 20; i++)
        generateFakeStation();
    }
  }

  // Extended reply: type byte, status byte, 2-byte content length, then tag-length-value elements
  public static LiteStationDevice parseExtendedResponse(InetAddress forAddress, byte[] data, int dataLen)
  {
    log.debug(unnamed.a.a("") + dataLen + unnamed.a.a(""));

    // pos starts past the type byte, which parseResponse has already read.
    int pos = 1;
    byte status = data[(pos++)];
    byte[] length = new byte[2];
    System.arraycopy(data, pos, length, 0, length.length);
    pos += length.length;
    int len = NetworkUtils.bytesToInt(length);
    log.debug(unnamed.a.a("") + len);
    // A declared content length that runs past the array rejects the whole reply.
    if (pos + len > data.length)
    {
      log.debug(unnamed.a.a(""));
      return null;
    }
    LiteStationDevice device;
    // end is one past the last content byte: with len 30 the elements span offsets 4 to 33 and end
    // is 34.
    int end = len + 1 + 1 + 2;

    String deviceName = unnamed.a.a("");
    String hostname = "";
    String product = "";
    String essid = null;
    String wlanMode = null;

    ArrayList netAddresses = new ArrayList();
    byte[] mac = new byte[6];
    byte[] devData7 = null;
    byte[] devData8 = null;
    long uptime = -1L;
  
    // Each element is one tag byte, a two-byte length and the value; the length buffer is reused
    // for every element.
    while (pos < end)
    {
      byte type = data[(pos++)];
      System.arraycopy(data, pos, length, 0, length.length);
      pos += length.length;
      int elementLength = NetworkUtils.bytesToInt(length);
      // An element that overruns end rejects the reply, discarding every element already parsed.
      if (pos + elementLength > end)
      {
        log.debug(unnamed.a.a("") + elementLength + unnamed.a.a("") + type);

        return null;
      }
      log.debug(unnamed.a.a("") + type + unnamed.a.a("") + elementLength);
      byte[] elemData = new byte[elementLength];
      System.arraycopy(data, pos, elemData, 0, elemData.length);
      switch (type)
      {
      case TAG_MAC:
        // A MAC value of any other length is ignored, and mac keeps its initial bytes.
        if (elemData.length == 6)
        {
          System.arraycopy(elemData, 0, mac, 0, elemData.length);
          log.debug(unnamed.a.a("") + NetworkUtils.formatMac(mac) + unnamed.a.a(""));
        }

        break;
      case TAG_NET_ADDRESS:
        // Ten bytes: 6 hardware-address bytes followed by 4 IPv4 bytes; a value of any other
        // length is skipped.
        if (elemData.length == 10)
        {
          byte[] addressBytes = new byte[6];
          byte[] ip4Bytes = new byte[4];
          System.arraycopy(elemData, 0, addressBytes, 0, addressBytes.length);
          System.arraycopy(elemData, addressBytes.length, ip4Bytes, 0, ip4Bytes.length);
          try
          {
            InetAddress ip = InetAddress.getByAddress(ip4Bytes);
            LiteStationDevice.NetAddress address = new LiteStationDevice.NetAddress(addressBytes, ip);

            netAddresses.add(address);
            log.debug(unnamed.a.a("") + NetworkUtils.formatMac(address.getHwaddr()) + unnamed.a.a("") + address.getInetAddress().getHostAddress() + unnamed.a.a(""));
          }
          catch (UnknownHostException ignored)
          {
          }
        }
        break;
      case TAG_NAME:
        deviceName = new String(elemData).trim();
        log.debug(unnamed.a.a("") + deviceName + unnamed.a.a(""));
        break;
      // The version is logged only and not passed to the device.
      case TAG_VERSION:
        log.debug(unnamed.a.a("") + new String(elemData) + unnamed.a.a(""));
        break;
      case TAG_ID:
        devData7 = NetworkUtils.copyOf(elemData, elemData.length);
        log.debug(unnamed.a.a("") + NetworkUtils.toHexString(devData7) + unnamed.a.a(""));

        break;
      case TAG_DATA_8:
        devData8 = NetworkUtils.copyOf(elemData, elemData.length);
        log.debug(unnamed.a.a("") + NetworkUtils.toHexString(devData8) + unnamed.a.a(""));

        break;
      case TAG_UPTIME:
        uptime = NetworkUtils.bytesToInt(elemData);
        log.debug(unnamed.a.a("") + NetworkUtils.formatUptime(uptime) + unnamed.a.a("") + uptime + unnamed.a.a(""));

        break;
      case TAG_HOSTNAME:
        // Unlike the name, hostname and product are not trimmed.
        hostname = new String(elemData);
        log.debug(unnamed.a.a("") + hostname + unnamed.a.a(""));
        break;
      case TAG_PRODUCT:
        product = new String(elemData);
        log.debug(unnamed.a.a("") + product + unnamed.a.a(""));
        break;
      case TAG_ESSID:
        essid = new String(elemData);
        log.debug(unnamed.a.a("") + essid + unnamed.a.a(""));
        break;
      case TAG_WLAN_MODE:
        // Only mode bytes 2 and 3 set wlanMode; any other value leaves it null, so setWlanOpMode
        // is skipped.
        if (elemData[0] == 2)
        {
          wlanMode = unnamed.a.a("sta");
        } else if (elemData[0] == 3)
        {
          wlanMode = unnamed.a.a("ap");
        }
        log.debug(unnamed.a.a("") + wlanMode + unnamed.a.a("") + elemData[0] + unnamed.a.a(""));

        break;
      case TAG_RESERVED_9:
      // Tag 9 and any unknown tag are logged in hex and otherwise skipped.
      default:
        String content = NetworkUtils.toHexString(elemData);
        log.debug(unnamed.a.a("") + type + unnamed.a.a("") + content + unnamed.a.a(""));
      }

      // The bounds check above guarantees this advance never passes end.
      pos += elemData.length;
    }
    // Status is checked only after every element has been read; a nonzero status discards them
    // all.
    if (status != 0) {
      log.debug(unnamed.a.a("") + status + unnamed.a.a(""));
      return null;
    }
    // A reply without at least one valid 10-byte address element yields no device.
    if (netAddresses.size() == 0)
    {
      return null;
    }
    // The reported address is the packet's source address, not one of the addresses from the
    // elements.
    device = new LiteStationDevice(NetworkUtils.formatMac(mac), forAddress.getHostAddress(), deviceName, 1);
    device.setHostname(hostname);
    // An empty product string leaves the product unset; any other value is passed through
    // getProductName.
    if ((product != null) && (product.length() > 0))
      device.setProduct(LiteStationDevice.getProductName(product));
    if (essid != null)
      device.setEssid(essid);
    if (wlanMode != null)
      device.setWlanOpMode(wlanMode);
    for (int i = 0; i < netAddresses.size(); i++)
    {
      device.addNetAddress((LiteStationDevice.NetAddress)netAddresses.get(i));
    }
    
    return device;
  }
}
