/*
 * Assembles an outgoing datagram in a growable byte array. The constructor writes a four-byte
 * header, each append adds one tag-length-value element, and build copies out the bytes in use and
 * fills in the payload length.
 */
package com.app.util.discovery;

import com.app.util.NetworkUtils;

import java.io.UnsupportedEncodingException;

// Header layout: version byte, packet type, 2-byte payload length; followed by tag-length-value elements
class PacketBuilder
{
   private byte[] buffer = new byte[128];
   private int length;
   private static final int HEADER_LENGTH = 4;

   public PacketBuilder(byte type)
   {
      buffer[0] = 1;
      buffer[1] = type;
      length = HEADER_LENGTH;
   }

   public void append(byte tag, byte[] data)
   {
      if (data == null)
      {
         return;
      }
      // Each element costs one tag byte, two length bytes and the data; for example, a 5-byte
      // value right after the header brings length from 4 to 12.
      int newLength = length + data.length + 1 + 2;
      if (newLength > buffer.length)
      {
         buffer = NetworkUtils.copyOf(buffer, newLength);
      }
      int pos = length;
      buffer[(pos++)] = tag;
      // The length is written big-endian in two bytes, which can hold sizes up to 65535.
      buffer[(pos++)] = (byte) (data.length / 256);
      buffer[(pos++)] = (byte) (data.length % 256);
      System.arraycopy(data, 0, buffer, pos, data.length);
      length = newLength;
   }

   public byte[] build()
   {
      byte[] result = NetworkUtils.copyOf(buffer, length);
      // Bytes 2 and 3 are written only into the copy, so each build reflects every element
      // appended up to that point.
      result[2] = (byte) ((length - HEADER_LENGTH) / 256);
      result[3] = (byte) ((length - HEADER_LENGTH) % 256);
      return result;
   }

   public void appendString(byte tag, String value)
   {
      if (value == null)
      {
         return;
      }
      byte[] bval = null;
      try
      {
         bval = value.getBytes(unnamed.a.a("UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
         // Falls back to the platform default charset.
         bval = value.getBytes();
      }
      append(tag, bval);
   }
}
