// Stand-in for ExoPlayer r1's player engine: it decodes nothing; its state follows what its
// renderers report about their media.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Idle until prepared; then buffering, ready once a renderer is ready, ended once every renderer
 * has ended. Listeners hear of each change on the Looper that created the player.
 */
final class ExoPlayerImpl implements ExoPlayer {

  private final int rendererCount;
  private final Handler handler;
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private volatile TrackRenderer[] renderers = new TrackRenderer[0];
  private volatile int playbackState = STATE_IDLE;
  private volatile boolean playWhenReady;

  ExoPlayerImpl(int rendererCount) {
    Looper looper = Looper.myLooper();
    if (looper == null) {
      throw new IllegalStateException("ExoPlayer must be created on a thread with a Looper");
    }
    this.rendererCount = rendererCount;
    // No playback thread is started here, unlike ExoPlayer r1's player, which runs an internal
    // thread. In this stub all state changes and listener calls go through this Handler on the
    // creating Looper.
    handler = new Handler(looper);
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public void prepare(TrackRenderer... renderers) {
    if (renderers.length > rendererCount) {
      throw new IllegalArgumentException(renderers.length + " renderers, player built for " + rendererCount);
    }
    detach();
    boolean hasMedia = false;
    for (TrackRenderer renderer : renderers) {
      hasMedia |= renderer.hasMedia();
    }
    if (!hasMedia) {
      final ExoPlaybackException error = new ExoPlaybackException("No renderer has media");
      setState(STATE_IDLE);
      handler.post(new Runnable() {
        @Override
        public void run() {
          for (Listener listener : listeners) {
            listener.onPlayerError(error);
          }
        }
      });
      return;
    }
    this.renderers = renderers;
    // Prepare goes straight from idle to buffering here. ExoPlayer r1 reports STATE_PREPARING
    // first, while its renderers are prepared.
    setState(STATE_BUFFERING);
    Runnable update = new Runnable() {
      @Override
      public void run() {
        handler.post(new Runnable() {
          @Override
          public void run() {
            updateState();
          }
        });
      }
    };
    for (TrackRenderer renderer : renderers) {
      renderer.onChange = update;
    }
    update.run();
  }

  private void updateState() {
    TrackRenderer[] renderers = this.renderers;
    if (renderers.length == 0) {
      return;
    }
    boolean ready = false;
    boolean ended = true;
    for (TrackRenderer renderer : renderers) {
      ready |= renderer.isReady();
      ended &= renderer.isEnded();
    }
    setState(ended ? STATE_ENDED : ready ? STATE_READY : STATE_BUFFERING);
  }

  private void setState(int state) {
    if (playbackState != state) {
      playbackState = state;
      notifyState();
    }
  }

  private void notifyState() {
    final boolean playWhenReady = this.playWhenReady;
    final int state = playbackState;
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (Listener listener : listeners) {
          listener.onPlayerStateChanged(playWhenReady, state);
        }
      }
    });
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      this.playWhenReady = playWhenReady;
      notifyState();
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void stop() {
    detach();
    setState(STATE_IDLE);
  }

  @Override
  public void release() {
    stop();
    listeners.clear();
  }

  private void detach() {
    for (TrackRenderer renderer : renderers) {
      renderer.onChange = null;
    }
    renderers = new TrackRenderer[0];
  }
}
