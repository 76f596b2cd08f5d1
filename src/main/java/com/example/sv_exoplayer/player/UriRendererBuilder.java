package com.example.sv_exoplayer.player;

import android.os.SystemClock;

import com.google.android.exoplayer.TrackRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a URI on a thread of its own and hands the player one renderer over what it loaded;
 * failures reach the player's listeners. Results of a canceled build are dropped.
 */
public class UriRendererBuilder implements DemoPlayer.RendererBuilder {

  /** The source id that loads are reported under: the only renderer. */
  static final int SOURCE_ID = 0;

  /** The media that a builder has loaded so far; it decodes nothing. */
  static class Renderer extends TrackRenderer {

    /**
     * ready and ended are volatile because the loader thread writes them while the player's thread
     * reads them.
     */
    private final boolean hasMedia;
    private volatile boolean ready;
    private volatile boolean ended;

    Renderer(boolean hasMedia) {
      this.hasMedia = hasMedia;
    }

    void setLoaded(boolean ready, boolean ended) {
      this.ready = ready;
      this.ended = ended;
      invalidate();
    }

    @Override
    protected boolean hasMedia() {
      return hasMedia;
    }

    @Override
    protected boolean isReady() {
      return ready;
    }

    @Override
    protected boolean isEnded() {
      return ended;
    }
  }

  protected final String userAgent;
  protected final String url;
  DemoPlayer player;
  /**
   * The thread of the current build, or null after cancel. Every other thread counts as canceled,
   * and its posts are dropped.
   */
  private volatile Thread loader;

  public UriRendererBuilder(String userAgent, String url) {
    this.userAgent = userAgent;
    this.url = url;
  }

  @Override
  public void buildRenderers(DemoPlayer player) {
    // Set before the thread starts, so the loader thread sees this player.
    this.player = player;
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          load();
        } catch (final IOException e) {
          post(new Runnable() {
            @Override
            public void run() {
              player.onRenderersError(e);
            }
          });
        } catch (InterruptedException e) {
          // Canceled.
        }
      }
    }, getClass().getSimpleName());
    // Set before start, so the new thread's first canceled() check is already false.
    loader = thread;
    thread.start();
  }

  @Override
  public void cancel() {
    Thread thread = loader;
    // Clearing loader first makes the old thread canceled and drops its pending posts. The
    // interrupt then ends a blocking sleep. A second cancel finds null and does nothing.
    loader = null;
    if (thread != null) {
      thread.interrupt();
    }
  }

  /** Runs on the loader thread: loads the URI and hands over a renderer that is ready at once. */
  protected void load() throws IOException, InterruptedException {
    byte[] media = fetch(url);
    Renderer renderer = new Renderer(media.length > 0);
    renderer.setLoaded(true, false);
    handOver(renderer);
  }

  /** Whether this loader thread's build has been canceled. */
  protected boolean canceled() {
    // The check compares threads, so a thread from an earlier build stays canceled after a new
    // build starts.
    return loader != Thread.currentThread();
  }

  protected void handOver(final TrackRenderer renderer) {
    post(new Runnable() {
      @Override
      public void run() {
        player.onRenderers(new TrackRenderer[] {renderer});
      }
    });
  }

  /** Runs task on the player's Looper unless this loader thread's build is canceled by then. */
  protected void post(final Runnable task) {
    // The posting thread is captured now and compared when the task runs. A result posted just
    // before cancel is therefore still dropped.
    final Thread thread = Thread.currentThread();
    player.getMainHandler().post(new Runnable() {
      @Override
      public void run() {
        if (loader == thread) {
          task.run();
        }
      }
    });
  }

  /** GETs uri with the user agent; an answer other than 200 is an IOException. */
  protected byte[] fetch(final String uri) throws IOException {
    // Load events are posted, so they arrive on the player's Looper and stop after cancel. They
    // are skipped when no listener is set.
    final DemoPlayer.InfoListener infoListener = player.getInfoListener();
    if (infoListener != null) {
      post(new Runnable() {
        @Override
        public void run() {
          infoListener.onLoadStarted(SOURCE_ID, uri);
        }
      });
    }
    // elapsedRealtime is monotonic, so wall-clock changes do not skew the time. The time is taken
    // when the posted task runs, so it includes the wait on the Looper.
    final long startMs = SystemClock.elapsedRealtime();
    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
    try {
      connection.setRequestProperty("User-Agent", userAgent);
      // Any code but 200, including other 2xx codes, is an IOException.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      }
      final long bytes = out.size();
      if (infoListener != null) {
        post(new Runnable() {
          @Override
          public void run() {
            infoListener.onLoadCompleted(SOURCE_ID, bytes, SystemClock.elapsedRealtime() - startMs);
          }
        });
      }
      return out.toByteArray();
    } finally {
      // Disconnects on success and on failure alike.
      connection.disconnect();
    }
  }

}
