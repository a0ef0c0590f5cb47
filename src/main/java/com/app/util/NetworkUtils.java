/*
 * Static helpers for raw network data: converting between byte arrays, integers and hex strings,
 * generating, formatting and validating MAC addresses, checking for a link-local prefix,
 * decrypting AES buffers, and rendering an uptime as text through Messages. The methods do not
 * depend on each other's calls; the only shared field is timeFormat, used by formatUptime.
 */
package com.app.util;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

public class NetworkUtils {
  private static final String EMPTY = "";
  private static DecimalFormat timeFormat = new DecimalFormat(StringDecoder.decode("00")); //$NON-NLS-1$

  public static final byte[] emptyBytes(int size) {
    return new byte[size];
  }

  /**
   * Reads the bytes as a big-endian number, so {0x01, 0x02} gives 0x0102 = 258; an empty array
   * gives 0.
   */
  public static int bytesToInt(byte[] b) {
    int content = 0;
    for (int i = 0; i < b.length; i++) {
      content += (b[i] & 0xff) << (b.length - 1 - i) * 8;
    }

    return content;
  }

  /**
   * The result always has exactly size bytes: longer input is cut off and shorter input is
   * zero-filled at the end.
   */
  public static byte[] copyOf(byte[] input, int size) {
    byte[] ret = new byte[size];
    System.arraycopy(input, 0, ret, 0, Math.min(input.length, size));
    return ret;
  }

  /**
   * Each pair of hex digits becomes one byte, high digit first, so "0aFF" gives {0x0A, (byte)
   * 0xFF}; an odd length makes charAt throw on the last pair.
   */
  public static byte[] hexToBytes(String hex) {
    int len = hex.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Only the first two bytes are used, low byte first, so {0x34, 0x12} gives 0x1234; null or
   * shorter input gives 0.
   */
  public static int readLittleEndianShort(byte[] data) {
    if (data == null || data.length < 2) {
      return 0;
    }
    int value = 0;

    value = (data[1] & 0xff) << 8;
    value = value | ((data[0] & 0xff));
    return value;
  }

  public static String toHexString(byte[] data) {
    String out = EMPTY;
    if (data == null) {
      return EMPTY;
    }

    for (int i = 0; i < data.length; i++) {
      // Masking stops sign extension, so byte -1 yields "ff" rather than "ffffffff"; one-digit
      // results get a prefix before being appended.
      String tmp = Integer.toHexString(data[i] & 0xff);
      if (tmp.length() == 1) {
        tmp = StringDecoder.decode("0") + tmp; //$NON-NLS-1$
      }
      out += tmp;
    }
    return out;
  }

  public static byte[] randomMac() {
    Random randomGenerator = new Random();
    byte[] mac = new byte[6];
    randomGenerator.nextBytes(mac);
    // Setting bit 0x02 of the first octet marks the address as locally administered, and clearing
    // bit 0x01 keeps it unicast.
    mac[0] |= 2;
    mac[0] &= ~1;
    return mac;
  }

  /**
   * Decrypts only the first size bytes; a key length or IV that AES does not accept makes init
   * throw. It differs from decryptAes only in the transformation string given to StringDecoder.
   */
  public static byte[] decryptAesAlt(byte[] data, int size, byte[] key, byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(StringDecoder.decode("AES/CBC/NoPadding")); //$NON-NLS-1$
    SecretKeySpec aesKey = new SecretKeySpec(key, StringDecoder.decode("AES")); //$NON-NLS-1$
    IvParameterSpec aesIv = new IvParameterSpec(iv);
    cipher.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
    return cipher.doFinal(data, 0, size);
  }

  public static byte[] decryptAesFullAlt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
    return decryptAesAlt(data, data.length, key, iv);
  }

  public static byte[] decryptAesFull(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
    return decryptAes(data, data.length, key, iv);
  }

  public static byte[] decryptAes(byte[] data, int size, byte[] key, byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(StringDecoder.decode("AES/CBC/PKCS5Padding")); //$NON-NLS-1$
    SecretKeySpec aesKey = new SecretKeySpec(key, StringDecoder.decode("AES")); //$NON-NLS-1$
    IvParameterSpec aesIv = new IvParameterSpec(iv);
    cipher.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
    return cipher.doFinal(data, 0, size);
  }

  /**
   * Writes the low 16 bits high byte first, the reverse order of readLittleEndianShort, so 0x1234
   * gives {0x12, 0x34}; higher bits are dropped.
   */
  public static final byte[] shortToBytes(int val) {
    return new byte[] { (byte) ((val >> 8) & 0XFF), (byte) (val & 0XFF) };
  }

  /**
   * A null address counts as link-local; otherwise the result is true only when the first two
   * bytes are 169 and 254.
   */
  protected static boolean isLinkLocal(InetAddress scopedAddr) {
    if (scopedAddr == null) {
      return true;
    }

    byte adr[] = scopedAddr.getAddress();

    if ((adr[0] & 0xFF) == 169 && (adr[1] & 0xFF) == 254) {
      return true;
    }
    return false;
  }

  public static String formatUptime(final long systemSeconds) {
    long days = 0;
    long hours = 0;
    long minutes = 0;
    long seconds = systemSeconds;
    // Negative input is clamped so that no field comes out negative; 90061 seconds splits into 1
    // day, 1 hour, 1 minute and 1 second.
    if (seconds < 0) {
      seconds = 0;
    }
    days = seconds / (3600 * 24);
    hours = (seconds / 3600) % 24;
    minutes = (seconds / 60) % 60;
    seconds = seconds % 60;

    StringBuffer s = new StringBuffer();
    if (days > 0) {
      String daysString = Long.toString(days);
      // The day count chooses between two message keys, depending on whether it equals one.
      if (days == 1) {
        s.append(Messages.formatOne(StringDecoder.decode(""), daysString)); //$NON-NLS-1$
      } else {
        s.append(Messages.formatOne(StringDecoder.decode(""), daysString)); //$NON-NLS-1$
      }
      s.append(StringDecoder.decode(""));
    }
    final String time = Messages.format(StringDecoder.decode(""), //$NON-NLS-1$
        new String[] { timeFormat.format(hours), timeFormat.format(minutes), timeFormat.format(seconds) });
    s.append(time);
    return s.toString();
  }

  public static String getSystemProperty() {
    return System.getProperty(StringDecoder.decode(""));
  }

  /**
   * Needs at least six bytes and otherwise returns null; each byte is rendered as upper-case hex
   * before being filled into the pattern.
   */
  public static String formatMac(byte[] macData) {
    if (macData != null && macData.length > 5) {
      String mac[] = new String[macData.length];
      for (int i = 0; i < macData.length; i++) {
        String tmp = Integer.toHexString(macData[i] & 0xff);
        if (tmp.length() == 1) {
          tmp = StringDecoder.decode("0") + tmp; //$NON-NLS-1$
        }
        tmp = tmp.toUpperCase();
        mac[i] = tmp;
      }
      return MessageFormat.format(StringDecoder.decode("{0}:{1}:{2}:{3}:{4}:{5}"), (Object[]) mac);
    }
    return null; // invalid mac length !!
  }

  public static boolean isValidMac(String macStr) {
    if (macStr == null) {
      return false;
    }

    try {
      byte macBytes[] = NetworkUtils.hexToBytes(macStr.replace(StringDecoder.decode(":"), EMPTY));

      // Rejects any result that is not six bytes, and any address whose first octet has bit 0x02
      // set, so "020000000001" fails; a parse exception also gives false.
      if (macBytes.length != 6 || (macBytes[0] & 0x02) != 0) {
        return false; // invalid mac length !!
      }
    } catch (Exception e) {
      return false; // invalid mac
    }

    return true;
  }
}
