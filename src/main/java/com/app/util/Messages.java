/*
 * Looks up localized text in one static resource bundle loaded at class initialization and formats
 * it with MessageFormat; while no bundle is loaded, or a key is absent, callers get the key itself
 * back.
 */
package com.app.util;

import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import unnamed.StringDecoder;

public class Messages {
  private static ResourceBundle bundle = null;
  static {
    try {
      bundle = PropertyResourceBundle.getBundle(StringDecoder.decode("")); //$NON-NLS-1$
    } catch (Exception e) {
      System.err.println(StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
    }
  }

  /**
   * With no bundle the key is returned as is, so the arguments are dropped.
   */
  public static String format(String key, Object[] argument) {
    if (bundle == null) {
      return key;
    }
    return MessageFormat.format(getMessage(key), argument);
  }

  public static String formatOne(String key, String value) {
    return format(key, new Object[] { value });
  }

  public static String getMessage(String key) {
    if (bundle == null) {
      return key;
    }
    try {
      return bundle.getString(key);
    } catch (Exception e) {
      System.err.println(StringDecoder.decode("") + key + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return key;
  }

  /**
   * A null argument is ignored, so once a bundle is loaded it cannot be cleared.
   */
  public static void setBundle(ResourceBundle myBundle) {
    if (myBundle != null) {
      bundle = myBundle;
    }
  }
}
