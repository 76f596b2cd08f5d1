// Stand-in for ExoPlayer r1's MediaCodecTrackRenderer: only its decoder error type; decodes nothing.
package com.google.android.exoplayer;

/** A renderer that decodes with MediaCodec. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

  /** A decoder could not be found or started. */
  public static class DecoderInitializationException extends Exception {

    /** Null when no decoder was chosen. */
    public final String decoderName;
    public final boolean secureDecoderRequired;
    public final String mimeType;

    public DecoderInitializationException(String mimeType, boolean secureDecoderRequired,
        String decoderName, Throwable cause) {
      super("Decoder init failed: " + decoderName + ", " + mimeType, cause);
      this.mimeType = mimeType;
      this.secureDecoderRequired = secureDecoderRequired;
      this.decoderName = decoderName;
    }
  }
}
