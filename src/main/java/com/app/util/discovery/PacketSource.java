package com.app.util.discovery;

import com.alvavia.mc.device.Device;

import java.net.DatagramPacket;

public abstract interface PacketSource
{
  public abstract DatagramPacket buildPacket();

  public abstract Device getDevice();
}
