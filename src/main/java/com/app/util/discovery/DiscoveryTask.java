/*
 * Base for discovery runnables: subclasses supply start, stop and flushPending, while this class
 * keeps the listener list that notifyListeners walks in insertion order for each device, plus a
 * static registry that holds at most one instance per concrete class.
 */
package com.app.util.discovery;

import com.alvavia.mc.device.LiteStationDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class DiscoveryTask implements Runnable
{
  protected String name;
  protected List listeners = new ArrayList();
  /**
   * Keyed by concrete class and filled lazily by getInstance; entries are never removed.
   */
  private static HashMap<Class, DiscoveryTask> instances = new HashMap();

  public String getName()
  {
    return this.name;
  }

  public abstract boolean start();

  public abstract void stop();

  public abstract void flushPending()
    throws IOException;

  protected DiscoveryTask(String name)
  {
    this.name = name;
  }

  protected synchronized void notifyListeners(LiteStationDevice device)
  {
    Iterator iterator = this.listeners.iterator();
    while (iterator.hasNext()) {
      DeviceListener listener = (DeviceListener)iterator.next();
      listener.onDevice(device);
    }
  }

  public void addListener(DeviceListener listener) {
    this.listeners.add(listener);
  }

  public void removeListener(DeviceListener listener) {
    this.listeners.remove(listener);
  }

  // One shared instance per discovery class, created reflectively on first request
  public static synchronized DiscoveryTask getInstance(Class clazz)
  {
    if (!instances.containsKey(clazz)) {
      try {
        instances.put(clazz, (DiscoveryTask)clazz.newInstance());
      } catch (Exception e) {
        // When reflective construction fails nothing is stored, so the get below returns null and
        // a later call tries again.
        System.err.println(e);
      }
    }
    return instances.get(clazz);
  }
}
