// Stand-in for ExoPlayer r1's UnsupportedDrmException.
package com.google.android.exoplayer.drm;

/** The device cannot play the protected content. */
public final class UnsupportedDrmException extends Exception {

  public static final int REASON_UNSUPPORTED_SCHEME = 1;
  public static final int REASON_INSTANTIATION_ERROR = 2;

  public final int reason;

  public UnsupportedDrmException(int reason) {
    this.reason = reason;
  }
}
