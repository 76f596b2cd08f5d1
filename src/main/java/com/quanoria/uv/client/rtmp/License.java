package com.quanoria.uv.client.rtmp;

import rtmp.KeyCodec;

/**
 * The Java RTMP library license.
 */
public final class License
{
  /**
   * Holds only static methods, so no instances are needed.
   */
  private License()
  {
  }

  /**
   * Returns the product version.
   *
   * @return the product version
   */
  public final static String getProductVersion()
  {
    return "1.8.6";
  }

  /**
   * Sets the license key of the Java RTMP library and uses it from now on.
   *
   * @param key a key to use
   */
  public static void setKey(final String key)
  {
    // The key is decoded first, and only the decoded value is passed to the connection.
    NetConnection.setLicense(KeyCodec.decode(key));
  }
}
