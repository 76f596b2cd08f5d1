// Stand-in for ExoPlayer r1's AudioTrack: only its error types; plays nothing.
package com.google.android.exoplayer.audio;

/** Writes decoded audio to the platform's AudioTrack. */
public final class AudioTrack {

  private AudioTrack() {}

  /** The platform AudioTrack could not be set up. */
  public static final class InitializationException extends Exception {
    public InitializationException(String message) {
      super(message);
    }
  }

  /** Writing to the platform AudioTrack failed. */
  public static final class WriteException extends Exception {
    /**
     * r1's takes an int errorCode and keeps it; this takes only text.
     */
    public WriteException(String message) {
      super(message);
    }
  }
}
