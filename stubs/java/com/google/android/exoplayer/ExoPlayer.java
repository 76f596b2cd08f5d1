// Stand-in for ExoPlayer r1's ExoPlayer interface: only the members this project uses; decodes nothing.
package com.google.android.exoplayer;

/**
 * A player that takes its media from {@link TrackRenderer}s and reports its state to listeners
 * on the Looper of the thread that created it.
 */
public interface ExoPlayer {

  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;

  /** Receives state changes and errors on the player's Looper. */
  interface Listener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    void onPlayerError(ExoPlaybackException error);
  }

  /** Builds players. */
  final class Factory {
    private Factory() {}

    /** Must be called on a thread that has a Looper. */
    public static ExoPlayer newInstance(int rendererCount) {
      return new ExoPlayerImpl(rendererCount);
    }
  }

  void addListener(Listener listener);
  void prepare(TrackRenderer... renderers);
  void setPlayWhenReady(boolean playWhenReady);
  boolean getPlayWhenReady();
  int getPlaybackState();
  void stop();
  void release();
}
