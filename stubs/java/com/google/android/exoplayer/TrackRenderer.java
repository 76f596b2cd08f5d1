// Stand-in for ExoPlayer r1's TrackRenderer: it renders nothing; it tells the player how much of
// its media has arrived.
package com.google.android.exoplayer;

/**
 * A source of media for the player. Subclasses load the media and call {@link #invalidate()}
 * whenever {@link #isReady()} or {@link #isEnded()} may have changed.
 */
public abstract class TrackRenderer {

  /** Set by the player while this renderer is prepared. */
  volatile Runnable onChange;

  /** Whether there is any media to play; asked once, when the player is prepared. */
  protected abstract boolean hasMedia();

  /** Whether enough media has arrived to play. */
  protected abstract boolean isReady();

  /** Whether the last of the media has been played. */
  protected abstract boolean isEnded();

  /** Tells the player that the state may have changed; may be called on any thread. */
  protected final void invalidate() {
    // Unlike r1, whose player polls its renderers, state is rechecked only when this runs.
    Runnable onChange = this.onChange;
    if (onChange != null) {
      onChange.run();
    }
  }
}
