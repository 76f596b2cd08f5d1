// Stand-in for ExoPlayer r1's ExoPlaybackException.
package com.google.android.exoplayer;

/** Thrown or reported when playback fails. */
public class ExoPlaybackException extends Exception {

  /**
   * Takes only a message; r1's class also accepts a cause.
   */
  public ExoPlaybackException(String message) {
    super(message);
  }
}
