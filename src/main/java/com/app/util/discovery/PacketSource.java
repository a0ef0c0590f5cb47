/*
 * Pairs a device with a datagram built for it.
 */
package com.app.util.discovery;

import com.alvavia.mc.device.Device;

import java.net.DatagramPacket;

public interface PacketSource
{
  public DatagramPacket buildPacket();

  public Device getDevice();
}
