package com.example.sv_exoplayer.player;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an {@link ExoPlayer}: a {@link RendererBuilder} supplies its renderers, and listeners
 * hear of its state, errors, loads and metadata. Must be created on a thread with a Looper;
 * every callback arrives on that Looper.
 */
public class DemoPlayer implements ExoPlayer.Listener {

  /**
   * Builds the renderers for a player and hands them over with {@link DemoPlayer#onRenderers} or
   * reports {@link DemoPlayer#onRenderersError}, on the player's Looper.
   */
  public interface RendererBuilder {
    void buildRenderers(DemoPlayer player);
    /** Drops a build in progress; its results are not handed over. */
    void cancel();
  }

  /** Hears of state changes and errors. */
  public interface Listener {
    void onStateChanged(boolean playWhenReady, int playbackState);
    void onError(Exception e);
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
        float pixelWidthHeightRatio);
  }

  /** Hears of internal errors; playback may go on after some of them. */
  public interface InternalErrorListener {
    void onRendererInitializationError(Exception e);
    void onAudioTrackInitializationError(AudioTrack.InitializationException e);
    void onAudioTrackWriteError(AudioTrack.WriteException e);
    void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);
    void onCryptoError(MediaCodec.CryptoException e);
    void onLoadError(int sourceId, IOException e);
    void onDrmSessionManagerError(Exception e);
  }

  /** Hears of loads. */
  public interface InfoListener {
    void onLoadStarted(int sourceId, String uri);
    void onLoadCompleted(int sourceId, long bytesLoaded, long loadDurationMs);
  }

  /** Hears of captions. */
  public interface CaptionListener {
    void onCues(List<Cue> cues);
  }

  /** Hears of ID3 timed metadata. */
  public interface Id3MetadataListener {
    void onId3Metadata(List<Id3Frame> id3Frames);
  }

  /** One renderer: the audio. */
  public static final int RENDERER_COUNT = 1;

  private final RendererBuilder rendererBuilder;
  private final ExoPlayer player;
  private final Handler mainHandler;
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

  private volatile boolean building;
  private boolean lastReportedPlayWhenReady;
  private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
  private boolean backgrounded;

  private InternalErrorListener internalErrorListener;
  private InfoListener infoListener;
  private Id3MetadataListener id3MetadataListener;

  public DemoPlayer(RendererBuilder rendererBuilder) {
    this.rendererBuilder = rendererBuilder;
    mainHandler = new Handler();
    player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
    player.addListener(this);
  }

  public ExoPlayer getPlayer() {
    return player;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void setInternalErrorListener(InternalErrorListener listener) {
    internalErrorListener = listener;
  }

  public void setInfoListener(InfoListener listener) {
    infoListener = listener;
  }

  public void setMetadataListener(Id3MetadataListener listener) {
    id3MetadataListener = listener;
  }

  /** Audio only, so there is no video track to turn off: the flag is only kept. */
  public void setBackgrounded(boolean backgrounded) {
    this.backgrounded = backgrounded;
  }

  public boolean getBackgrounded() {
    return backgrounded;
  }

  public void prepare() {
    rendererBuilder.cancel();
    building = true;
    player.stop();
    reportPlayerState();
    rendererBuilder.buildRenderers(this);
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    player.setPlayWhenReady(playWhenReady);
  }

  public boolean getPlayWhenReady() {
    return player.getPlayWhenReady();
  }

  /** STATE_PREPARING while the renderers are being built, else the player's state. */
  public int getPlaybackState() {
    return building ? ExoPlayer.STATE_PREPARING : player.getPlaybackState();
  }

  public void release() {
    rendererBuilder.cancel();
    building = false;
    player.release();
  }

  // For the renderer builders, on this player's Looper.

  Handler getMainHandler() {
    return mainHandler;
  }

  InfoListener getInfoListener() {
    return infoListener;
  }

  void onRenderers(TrackRenderer[] renderers) {
    building = false;
    player.prepare(renderers);
  }

  void onRenderersError(Exception e) {
    building = false;
    if (internalErrorListener != null) {
      internalErrorListener.onRendererInitializationError(e);
    }
    for (Listener listener : listeners) {
      listener.onError(e);
    }
    reportPlayerState();
  }

  void onLoadError(int sourceId, IOException e) {
    if (internalErrorListener != null) {
      internalErrorListener.onLoadError(sourceId, e);
    }
  }

  void onId3Metadata(List<Id3Frame> id3Frames) {
    if (id3MetadataListener != null && !id3Frames.isEmpty()) {
      id3MetadataListener.onId3Metadata(id3Frames);
    }
  }

  // ExoPlayer.Listener

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int state) {
    reportPlayerState();
  }

  @Override
  public void onPlayerError(ExoPlaybackException exception) {
    for (Listener listener : listeners) {
      listener.onError(exception);
    }
  }

  private void reportPlayerState() {
    boolean playWhenReady = player.getPlayWhenReady();
    int playbackState = getPlaybackState();
    if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
      for (Listener listener : listeners) {
        listener.onStateChanged(playWhenReady, playbackState);
      }
      lastReportedPlayWhenReady = playWhenReady;
      lastReportedPlaybackState = playbackState;
    }
  }

}
