// Stand-in for ExoPlayer r1's MediaCodecUtil: only its query error type.
package com.google.android.exoplayer;

import java.io.IOException;

/** Questions about the device's decoders. */
public final class MediaCodecUtil {

  private MediaCodecUtil() {}

  /** The device's decoders could not be listed. */
  public static class DecoderQueryException extends IOException {
  }
}
