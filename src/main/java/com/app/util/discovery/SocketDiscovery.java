/*
 * Runs UDP discovery over one non-blocking datagram channel per usable local IPv4 address, with
 * every channel registered on one selector. start opens the selector and the channels and queues
 * the subclass's probes. run loops on the selector, refreshing channels before each wait, reading
 * every datagram and passing each device that parseResponse accepts to the listeners. flushPending
 * sends the queued probes through broadcast on every channel, and stop sets the flag and closes
 * the selector to end the loop. start must come before run or broadcast, because both use the
 * selector it opens.
 */
package com.app.util.discovery;

import com.alvavia.mc.device.LiteStationDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

public abstract class SocketDiscovery extends DiscoveryTask
{
  /**
   * Open channels in creation order; broadcast and closeChannel lock this list while they use it.
   */
  protected ArrayList channels;
  /**
   * Null until start; each key carries a ChannelInfo attachment, and findChannel and
   * refreshChannels depend on it.
   */
  protected Selector selector;
  /**
   * Probes from createProbes; every flushPending resends all of them, and each start appends more.
   */
  protected ArrayList pendingPackets = new ArrayList();

  private static LogProvider log = Logging.getLogProvider(SocketDiscovery.class);

  /**
   * Set by stop before it closes the selector, so run can tell a requested close from a failure.
   */
  protected boolean stopped;

  // probes to a loopback discovery address (setting ubnt.discovery.address) go out on the loopback interface only
  protected static final boolean LOOPBACK_TARGET = System.getProperty("ubnt.discovery.address", "").startsWith("127.");

  /**
   * With the default target this keeps only non-loopback IPv4 addresses; with a 127.x target it
   * keeps only loopback IPv4 addresses.
   */
  private boolean isUsable(InetAddress address)
  {
    if (address == null) return false;
    if (!(address instanceof Inet4Address)) return false;
    if (address.isLoopbackAddress() != LOOPBACK_TARGET) return false;
    return true;
  }

  /**
   * Flattens the interfaces and their sub-interfaces into one list; a SocketException during
   * enumeration returns whatever was gathered so far, which may be empty.
   */
  protected static List listInterfaces()
  {
    ArrayList nifs = new ArrayList();
    try
    {
      Enumeration netIfs = NetworkInterface.getNetworkInterfaces();
      while (netIfs.hasMoreElements())
      {
        NetworkInterface nif = (NetworkInterface)netIfs.nextElement();
        nifs.add(nif);
        Enumeration subIfs = nif.getSubInterfaces();
        while (subIfs.hasMoreElements())
        {
          nifs.add((NetworkInterface)subIfs.nextElement());
        }
      }
    }
    catch (SocketException e)
    {
    }
    nifs.trimToSize();
    return nifs;
  }

  protected void onSetup()
  {
  }

  /**
   * Linear scan of the selector's keys for the channel bound to this exact interface and address
   * pair; null tells refreshChannels to open one.
   */
  private DatagramChannel findChannel(NetworkInterface iface, InetAddress address)
  {
    for (Iterator keyIt = this.selector.keys().iterator(); keyIt.hasNext(); )
    {
      SelectionKey key = (SelectionKey)keyIt.next();

      Object attachment = key.attachment();
      if (attachment == null)
        continue;
      if (!(attachment instanceof ChannelInfo))
        continue;
      ChannelInfo info = (ChannelInfo)attachment;

      if ((info.networkInterface.equals(iface)) && (info.address.equals(address)))
      {
        return info.channel;
      }
    }
    return null;
  }

  /**
   * Closing the selector wakes a blocked select; the next selector call in run throws
   * ClosedSelectorException, which ends the loop quietly because stopped is already true.
   */
  public synchronized void stop()
  {
    this.stopped = true;
    if (this.selector != null)
      try
      {
        this.selector.close();
      }
      catch (IOException ignored)
      {
      }
  }

  /**
   * Resends every queued probe in order; an IOException from broadcast stops the ones still left.
   */
  public void flushPending()
    throws IOException
  {
    for (int i = 0; i < this.pendingPackets.size(); i++)
    {
      DatagramPacket packet = (DatagramPacket)this.pendingPackets.get(i);
      broadcast(packet);
    }
  }

  public void run()
  {
    // One buffer is reused for every datagram, and the DatagramPacket built below wraps its array
    // without copying, so the packet is only valid until the next receive.
    ByteBuffer buffer = ByteBuffer.allocate(1024);
    this.stopped = false;
    while (!this.stopped)
      try
      {
        log.debug(unnamed.a.a(""));
        // Refreshing before every wait picks up interfaces or addresses that changed since the
        // last wakeup.
        refreshChannels();
        // Blocks until a channel is readable or a wakeup from broadcast, refreshChannels or stop
        // arrives.
        this.selector.select();

        Set selectedKeys = this.selector.selectedKeys();
        log.debug(String.format(unnamed.a.a(""), selectedKeys.size()));
        for (Iterator keyIt = selectedKeys.iterator(); keyIt.hasNext(); )
        {
          SelectionKey key = (SelectionKey)keyIt.next();
          if ((key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ)
          {
            DatagramChannel channel = (DatagramChannel)key.channel();
            // Locking the channel keeps a send in broadcast from running while this loop receives
            // on it.
            synchronized (channel)
            {
              buffer.clear();
              SocketAddress sender = null;
              // Drains the channel: because it is non-blocking, receive returns null once no
              // datagram is waiting.
              while ((sender = channel.receive(buffer)) != null)
              {
                buffer.flip();
                byte[] data = buffer.array();
                DatagramPacket packet = new DatagramPacket(data, buffer.limit(), sender);
                LiteStationDevice device;
                if ((device = parseResponse(packet)) != null)
                {
                  notifyListeners(device);
                }

                buffer.clear();
              }
            }
          }
          // The selector never clears its selected set itself, so without this removal the key
          // would be handled again.
          keyIt.remove();
        }
      }
      catch (ClosedSelectorException e)
      {
        // A closed selector is an error only if stop was not called; it is then rethrown and ends
        // the thread.
        if (!this.stopped)
        {
          log.error(unnamed.a.a(""), e);
          throw e;
        }
      }
      catch (Throwable th)
      {
        // Any other failure, including one from select, is logged and the loop carries on.
        log.warn(unnamed.a.a(""), th);
      }
  }

  /**
   * Detaches and cancels the key first, so findChannel no longer matches it and refreshChannels
   * skips it; then the channel is closed and dropped from the list under the list lock.
   */
  protected void closeChannel(DatagramChannel channel)
  {
    SelectionKey key;
    if ((key = channel.keyFor(this.selector)) != null)
    {
      key.attach(null);
      key.cancel();
    }
    synchronized (this.channels) {
      try {
        channel.socket().close();
        channel.close(); } catch (IOException ignored) {
      }
      this.channels.remove(channel);
    }
  }

  /**
   * Sends one copy of the packet out of every channel, each copy leaving from its channel's bound
   * address.
   */
  protected void broadcast(DatagramPacket packet) throws IOException
  {
    ArrayList failedChannels = new ArrayList();
    ByteBuffer buffer = ByteBuffer.allocate(packet.getLength());

    // The wakeup makes run return from select and refresh its channels before waiting again.
    this.selector.wakeup();

    synchronized (this.channels) {
      for (int i = 0; i < this.channels.size(); i++)
      {
        // The buffer is refilled for each channel because send consumes its remaining bytes.
        buffer.clear();
        buffer.put(packet.getData());
        buffer.flip();
        DatagramChannel channel = (DatagramChannel)this.channels.get(i);
        try
        {
          synchronized (channel) {
            log.debug(unnamed.a.a("") + channel.socket().getLocalSocketAddress() + unnamed.a.a("") + packet.getSocketAddress());

            channel.send(buffer, packet.getSocketAddress());
          }
        }
        catch (SocketException e) {
          failedChannels.add(channel);
        }
        catch (Exception ignored)
        {
        }
      }
    }

    // Channels whose send failed at socket level are dropped
    if (failedChannels.size() > 0) {
      for (int i = 0; i < failedChannels.size(); i++) {
        closeChannel((DatagramChannel)failedChannels.get(i));
      }
      // A second wakeup lets run reopen channels for the addresses just dropped, since findChannel
      // no longer finds them.
      this.selector.wakeup();
    }
  }

  abstract protected LiteStationDevice parseResponse(DatagramPacket packet);

  abstract protected List createProbes()
    throws Exception;

  public SocketDiscovery(String name)
  {
    super(name);
    this.channels = new ArrayList();

    // Stays null until start opens it.
    this.selector = null;

    this.stopped = false;
  }

  /**
   * Returns false only when createProbes fails; a failure to open the selector or the channels is
   * thrown as a RuntimeException instead.
   */
  public boolean start()
  {
    try
    {
      this.selector = Selector.open();
      refreshChannels();
    }
    catch (Exception e) {
      throw new RuntimeException(unnamed.a.a(""), e);
    }
    try {
      this.pendingPackets.addAll(createProbes());
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  // Closes channels whose interface no longer owns their address, then opens a
  // broadcast channel for every usable IPv4 address that has none yet
  private void refreshChannels()
  {
    boolean dirty = false;
    for (Iterator keyIt = this.selector.keys().iterator(); keyIt.hasNext(); )
    {
      SelectionKey key = (SelectionKey)keyIt.next();

      Object attachment = key.attachment();
      // Keys without a ChannelInfo, such as those detached by closeChannel, are logged and
      // skipped.
      if ((attachment == null) || (!(attachment instanceof ChannelInfo)))
      {
        log.error(unnamed.a.a(""));
        continue;
      }

      NetworkInterface realIface = null;
      ChannelInfo info = (ChannelInfo)attachment;
      try {
        // Gives the interface that now holds the address, or null when none does; a lookup failure
        // also leaves null.
        realIface = NetworkInterface.getByInetAddress(info.address); } catch (SocketException ignored) {
      }
      // For a channel opened on a sub-interface, the lookup result is swapped for the matching
      // child, so the comparison below does not fail just because the parent was returned.
      if ((info.networkInterface.getParent() != null) && (realIface != null))
      {
        Enumeration subIfs = realIface.getSubInterfaces();
        while (subIfs.hasMoreElements()) {
          NetworkInterface subIface = (NetworkInterface)subIfs.nextElement();
          if (info.networkInterface.equals(subIface)) {
            realIface = subIface;
            break;
          }
        }
      }
      // Any mismatch, including null for an address that has left the host, closes the channel;
      // the second pass below then opens a fresh one if the address is still usable elsewhere.
      if (!info.networkInterface.equals(realIface)) {
        closeChannel(info.channel);
        dirty = true;
      }
    }
    // Second pass: opens a channel for each usable address that has none.
    List interfaces = listInterfaces();
    for (int i = 0; i < interfaces.size(); i++)
    {
      NetworkInterface iface = (NetworkInterface)interfaces.get(i);
      Enumeration enumeration = iface.getInetAddresses();
      while (enumeration.hasMoreElements())
      {
        InetAddress address = (InetAddress)enumeration.nextElement();

        if (!isUsable(address))
          continue;
        DatagramChannel channel = findChannel(iface, address);
        if (channel != null)
        {
          continue;
        }
        DatagramSocket socket = null;
        try
        {
          channel = DatagramChannel.open();
          channel.configureBlocking(false);

          socket = channel.socket();
          // Binding to the address itself, with port 0 for any free port, makes each send leave
          // from that address.
          socket.bind(new InetSocketAddress(address, 0));
          // Needed so that sends to broadcast addresses are permitted.
          socket.setBroadcast(true);

          // Registered for reads only; broadcast sends on the channel directly.
          SelectionKey selectionKey = channel.register(this.selector, SelectionKey.OP_READ);
          this.channels.add(channel);
          ChannelInfo info = new ChannelInfo(iface, address, channel);
          // findChannel matches on this attachment, so without it the channel would be opened
          // again on the next pass.
          selectionKey.attach(info);
          dirty = true;
          log.debug(unnamed.a.a("") + socket.getLocalAddress() + unnamed.a.a("") + socket.getLocalPort());
        }
        catch (Exception e)
        {
          // A failure at any step closes whatever was opened, and the address is tried again on
          // the next refresh.
          if (socket != null) socket.close();
          if (channel != null)
            try {
              channel.close(); } catch (Exception ignored) {
            }
        }
      }
    }
    // Called from run, this wakeup makes the next select return at once, so run passes through
    // refreshChannels once more after any change.
    if (dirty) {
      this.selector.wakeup();
    }
  }

  /**
   * Attachment that ties a selection key to the interface and address its channel was bound for.
   */
  private static class ChannelInfo
  {
    public InetAddress address;
    public NetworkInterface networkInterface;
    public DatagramChannel channel;

    public ChannelInfo(NetworkInterface iface, InetAddress addr, DatagramChannel channel)
    {
      this.networkInterface = iface;
      this.address = addr;
      this.channel = channel;
    }
  }
}
