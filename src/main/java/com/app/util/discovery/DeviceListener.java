/*
 * Callback contract through which discovery tasks hand parsed devices to subscribers.
 */
package com.app.util.discovery;

import com.alvavia.mc.device.LiteStationDevice;

import java.util.EventListener;

public interface DeviceListener extends EventListener
{
   public void onDevice(LiteStationDevice device);
}
