/*
 * Wraps a DemoPlayer so a plain object, not an Android activity, can play one media sample at a
 * time and report through isPlaying whether a failure has been reported. initPlayer must run
 * first: it stores the context, installs the shared cookie manager and registers the audio
 * capabilities receiver. startPlaying records the sample's URI, type, id and provider, then builds
 * and prepares a player through a renderer builder chosen by that type. stopAudio and stopPlayer
 * both stop and release the player, and stopPlayer also unregisters the receiver. The error
 * callbacks clear the _isPlaying flag, and onError also marks the player as needing a fresh
 * prepare.
 */
package com.example.sv_exoplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.example.sv_exoplayer.player.DashRendererBuilder;
import com.example.sv_exoplayer.player.DemoPlayer;
import com.example.sv_exoplayer.player.ExtractorRendererBuilder;
import com.example.sv_exoplayer.player.HlsRendererBuilder;
import com.example.sv_exoplayer.player.SmoothStreamingRendererBuilder;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

/**
 * Plays media using {@link DemoPlayer}.
 */
public class PlayerActivity implements SurfaceHolder.Callback, View.OnClickListener,
    DemoPlayer.Listener, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener,
    DemoPlayer.InternalErrorListener, AudioCapabilitiesReceiver.Listener {

  private static final String TAG = "PlayerActivity";
  private Context _context;
  /**
   * Off by default and overwritten by initPlayer; LogPlayerActivity writes to the debug log only
   * while it is true.
   */
  private boolean logPlayerActivity = false;
  /**
   * The TAG parameter shadows the class constant, though every caller here passes that constant.
   */
  void LogPlayerActivity(String TAG, String message){
    if(logPlayerActivity) Log.d(TAG, message);
  }

  private EventLogger eventLogger;
  private DemoPlayer player;

  /**
   * Copied from the current sample by onShown and read by getRendererBuilder, so they must be set
   * before preparePlayer creates a player.
   */
  private Uri contentUri;
  private int contentType;
  private String contentId;
  private String provider;

  /**
   * Set when a new DemoPlayer is created or after onError, and cleared once prepare() has run, so
   * preparePlayer calls prepare() only when this is true.
   */
  private boolean playerNeedsPrepare;

  /**
   * onShown and stopPlayer set it true, and the error and underrun callbacks set it false, so it
   * tracks failure reports rather than the player's own state.
   */
  private boolean _isPlaying = true;

  /**
   * Created and registered in initPlayer and unregistered in stopPlayer, so stopPlayer needs
   * initPlayer to have run first.
   */
  private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

  /**
   * Shared by all instances and installed as the default by initPlayer; ACCEPT_ORIGINAL_SERVER
   * takes cookies only from the host that sent them.
   */
  private static final CookieManager defaultCookieManager;
  static {
    defaultCookieManager = new CookieManager();
    defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  public PlayerActivity(){
    LogPlayerActivity(TAG, "constructed PlayerActivity instance");
  }

  public boolean isPlaying(){
    LogPlayerActivity(TAG, "isPlaying() = "+_isPlaying+" getPlayerState = "+ getPlayerStateLabel());
    return _isPlaying;
  }

  /**
   * Must run before startPlaying, because the renderer builders and the receiver both use
   * _context. The default cookie handler is process-wide, so it is replaced only when a different
   * one is installed.
   */
  public void initPlayer(Activity context, boolean _logPlayerActivity) {
    logPlayerActivity = _logPlayerActivity;
    this._context = context;
    if (CookieHandler.getDefault() != defaultCookieManager) {
      CookieHandler.setDefault(defaultCookieManager);
    }
    audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(_context, this);
    audioCapabilitiesReceiver.register();
    LogPlayerActivity(TAG, "onCreate()");
  }

  public void startPlaying(Samples.Sample sample) {
    onShown(sample);
    LogPlayerActivity(TAG, "started playing");
  }

  /**
   * The first call, or any call after releasePlayer has cleared player, builds a new player that
   * starts as soon as it is ready. If a player already exists, only setBackgrounded(false) is
   * called, so the new URI and type are stored but not loaded into that player. SV_Player calls
   * stopAudio first, which releases the player, so each sample it plays gets a fresh one.
   */
  private void onShown(Samples.Sample sample) {
    _isPlaying = true;

    LogPlayerActivity(TAG, "playing sample");

    contentUri = Uri.parse(sample.uri);
    contentType = sample.type;
    contentId = sample.contentId;
    provider = sample.provider;

    if (player == null) {
      preparePlayer(true);
    } else {
      player.setBackgrounded(false);
    }
    LogPlayerActivity(TAG, "prepared player");
  }



  /**
   * Stops and releases any player, then unregisters the receiver created in initPlayer; _isPlaying
   * is left true.
   */
  public void stopPlayer() {
    _isPlaying = true;
    if (player != null) {
      player.getPlayer().stop();
      releasePlayer();
    }
    audioCapabilitiesReceiver.unregister();
    LogPlayerActivity(TAG, "stopPlayer() completed");
  }

  /**
   * Maps the playback state to a name for logging; a null player gives a fixed text, and any value
   * outside the listed cases gives UNKNOWN.
   */
  public String getPlayerStateLabel(){
    if(player == null) return "player is null";
    switch (player.getPlaybackState()){
      case -1: //ExoPlayer.TRACK_DISABLED
        return "TRACK_DISABLED";
      case 0: //ExoPlayer.TRACK_DEFAULT
        return "TRACK_DEFAULT";
      case ExoPlayer.STATE_IDLE:
        return "STATE_IDLE";
      case ExoPlayer.STATE_PREPARING:
        return "STATE_PREPARING";
      case ExoPlayer.STATE_BUFFERING:
        return "STATE_BUFFERING";
      case ExoPlayer.STATE_READY:
        return "STATE_READY";
      case ExoPlayer.STATE_ENDED:
        return "STATE_ENDED";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * Rebuilds the player from the stored sample fields when audio capabilities change. The
   * background and play-when-ready flags are read before releasePlayer discards the old player,
   * then restored on the new one, so a paused player in the foreground comes back paused and in
   * the foreground. With no player the call does nothing.
   */
  @Override
  public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
    if (player == null) {
      return;
    }
    boolean backgrounded = player.getBackgrounded();
    boolean playWhenReady = player.getPlayWhenReady();
    // releasePlayer sets player to null, so preparePlayer creates and prepares a new one.
    releasePlayer();
    preparePlayer(playWhenReady);
    player.setBackgrounded(backgrounded);
  }

  /**
   * Unlike stopPlayer, it keeps the receiver registered and leaves _isPlaying unchanged, so
   * startPlaying can follow straight away; with no player it does nothing.
   */
  public void stopAudio() {
    if (player != null) {
      player.getPlayer().stop();
      releasePlayer();
    }
  }

  // Internal methods

  private DemoPlayer.RendererBuilder getRendererBuilder() {
    // The same user agent string goes to each of the builders below.
    String userAgent = Util.getUserAgent(_context, "ExoPlayerDemo");
    // contentType comes from Sample.type: 0 to 3 select DASH, SmoothStreaming, HLS and extractor
    // playback, and any other value throws. SV_Player's own samples and its URL overload all use
    // 2. Only DASH and SmoothStreaming get a DRM callback, and only the DASH one receives
    // contentId and provider.
    switch (contentType) {
      case 0: // DASH
        return new DashRendererBuilder(_context, userAgent, contentUri.toString(),
            new WidevineTestMediaDrmCallback(contentId, provider));
      case 1: // SmoothStreaming
        return new SmoothStreamingRendererBuilder(_context, userAgent, contentUri.toString(),
            new SmoothStreamingTestMediaDrmCallback());
      case 2: // HLS
        return new HlsRendererBuilder(_context, userAgent, contentUri.toString());
      case 3: // other formats via extractors
        return new ExtractorRendererBuilder(_context, userAgent, contentUri);
      default:
        throw new IllegalStateException("Unsupported type: " + contentType);
    }
  }

  /**
   * Creates a player only if none exists, registering this object for state, metadata and internal
   * error events and starting a new EventLogger session for info events. prepare() runs only while
   * playerNeedsPrepare is true, so a second call on an existing prepared player just updates
   * playWhenReady. The renderer builder is taken from the current contentType at creation time.
   */
  private void preparePlayer(boolean playWhenReady) {
    LogPlayerActivity(TAG, "preparePlayer");
    if (player == null) {
      player = new DemoPlayer(getRendererBuilder());
      player.addListener(this);
      player.setMetadataListener(this);
      playerNeedsPrepare = true;
      eventLogger = new EventLogger();
      eventLogger.startSession();
      player.setInfoListener(eventLogger);
      player.setInternalErrorListener(this);
      LogPlayerActivity(TAG,"created player");
    }
    if (playerNeedsPrepare) {
      LogPlayerActivity(TAG,"player needs prepare");
      player.prepare();
      playerNeedsPrepare = false;
      LogPlayerActivity(TAG,"player was prepared");
    }
    player.setPlayWhenReady(playWhenReady);
    LogPlayerActivity(TAG,"player has setPlayWhenReday");
  }

  /**
   * Setting player to null makes later calls treat it as absent and lets preparePlayer build a new
   * one. The logger session ends together with the player, so each player has its own session. A
   * second call does nothing because of the null check.
   */
  private void releasePlayer() {
    LogPlayerActivity(TAG,"releasePlayer");
    if (player != null) {
      player.release();
      player = null;
      if (eventLogger != null) {
        eventLogger.endSession();
        eventLogger = null;
      }
      LogPlayerActivity(TAG,"player was released");
    }
  }

  // DemoPlayer.Listener implementation

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    // Only logs the flag and state; _isPlaying is not changed here.
    String text = "playWhenReady=" + playWhenReady + ", playbackState=";
    switch(playbackState) {
      case ExoPlayer.STATE_BUFFERING:
        text += "buffering";
        break;
      case ExoPlayer.STATE_ENDED:
        text += "ended";
        break;
      case ExoPlayer.STATE_IDLE:
        text += "idle";
        break;
      case ExoPlayer.STATE_PREPARING:
        text += "preparing";
        break;
      case ExoPlayer.STATE_READY:
        text += "ready";
        break;
      default:
        text += "unknown";
        break;
    }
    LogPlayerActivity(TAG,"state changed to: "+text);
  }

  /**
   * Builds a readable message for two known failure kinds: DRM problems, judged by API level and
   * reason, and decoder start failures, judged by whether a decoder was named, queried or required
   * to be secure. Every error, known or not, clears _isPlaying and sets playerNeedsPrepare, so a
   * later preparePlayer on the same player calls prepare() again. For example, a cause with no
   * decoder name and secureDecoderRequired true logs the secure decoder message with the MIME
   * type.
   */
  @Override
  public void onError(Exception e) {
    String errorString = null;
    if (e instanceof UnsupportedDrmException) {
      // Special case DRM failures.
      UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
      // Below API 18 the message ignores the reason field; from API 18 on, only
      // REASON_UNSUPPORTED_SCHEME gets its own message.
      errorString = Util.SDK_INT < 18 ? "Protected content not supported on API levels below 18"
          : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
          ? "This device does not support the required DRM scheme"
          : "An unknown DRM error occurred";
    } else if (e instanceof ExoPlaybackException
        && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
      // Special case for decoder initialization failures.
      MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
          (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
      // A null decoderName means no decoder was picked, so the cause and the secure flag decide
      // the message; a non-null name means the decoder was found but could not be instantiated.
      if (decoderInitializationException.decoderName == null) {
        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
          errorString = "Unable to query device decoders";
        } else if (decoderInitializationException.secureDecoderRequired) {
          errorString = "This device does not provide a secure decoder for "
              + decoderInitializationException.mimeType;
        } else {
          errorString = "This device does not provide a decoder for "
              + decoderInitializationException.mimeType;
        }
      } else {
        errorString = "Unable to instantiate decoder " + decoderInitializationException.decoderName;
      }
    }
    if (errorString != null) {
      LogPlayerActivity(TAG,errorString);
    }
    _isPlaying = false;
    playerNeedsPrepare = true;
  }

  /**
   * Video size, caption cues, surface and click events are accepted but ignored.
   */
  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
      float pixelWidthHeightRatio) {
  }

  @Override
  public void onCues(List<Cue> cues) {
  }

  /**
   * Logs each frame at info level whatever logPlayerActivity says, with fields chosen by frame
   * type; any other frame type logs only its id.
   */
  @Override
  public void onId3Metadata(List<Id3Frame> id3Frames) {
    for (Id3Frame id3Frame : id3Frames) {
      if (id3Frame instanceof TxxxFrame) {
        TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
        Log.i(TAG, String.format("ID3 TimedMetadata %s: description=%s, value=%s",
            txxxFrame.id, txxxFrame.description, txxxFrame.value));
      } else if (id3Frame instanceof PrivFrame) {
        PrivFrame privFrame = (PrivFrame) id3Frame;
        Log.i(TAG, String.format("ID3 TimedMetadata %s: owner=%s",
            privFrame.id, privFrame.owner));
      } else if (id3Frame instanceof GeobFrame) {
        GeobFrame geobFrame = (GeobFrame) id3Frame;
        Log.i(TAG, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
            geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
      } else {
        Log.i(TAG, String.format("ID3 TimedMetadata %s", id3Frame.id));
      }
    }
  }

  // SurfaceHolder.Callback implementation

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width,
      int height) {
    // Do nothing.
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  // OnClickListener methods

  @Override
  public void onClick(View view) {
  }

  /**
   * Each callback from here down clears _isPlaying, except onLoadError. Only onShown or stopPlayer
   * set it true again.
   */
  @Override
  public void onRendererInitializationError(Exception e) {
    LogPlayerActivity(TAG,"onRendererInitializationError "+e.getMessage());
    _isPlaying = false;
  }

  @Override
  public void onAudioTrackInitializationError(
          AudioTrack.InitializationException e) {
    LogPlayerActivity(TAG,"onAudioTrackInitializationError "+e.getMessage());
    _isPlaying = false;
  }

  @Override
  public void onAudioTrackWriteError(
          AudioTrack.WriteException e) {
    LogPlayerActivity(TAG,"onAudioTrackWriteError "+e.getMessage());
    _isPlaying = false;
  }

  @Override
  public void onAudioTrackUnderrun(
          int bufferSize,
          long bufferSizeMs,
          long elapsedSinceLastFeedMs){
    // An audio underrun clears _isPlaying just as the errors do.
    LogPlayerActivity(TAG,"onAudioTrackUnderrun bufferSize = "+bufferSize+
      " bufferSizeMs = "+bufferSizeMs+
      " elapsedSinceLastFeedMs = "+elapsedSinceLastFeedMs);
    _isPlaying = false;
  }

  @Override
  public void onDecoderInitializationError(
      MediaCodecTrackRenderer.DecoderInitializationException e) {
    LogPlayerActivity(TAG,"onDecoderInitializationError "+e.getMessage());
    _isPlaying = false;
  }

  @Override
  public void onCryptoError(MediaCodec.CryptoException e) {
    _isPlaying = false;
    LogPlayerActivity(TAG,"onCryptoError "+e.getMessage());
  }

  @Override
  public void onLoadError(int sourceId, IOException e) {
    // A load error is only logged, so isPlaying can go on returning true while loads fail.
    LogPlayerActivity(TAG,"onLoadError "+e.getMessage()+"isPlaying = "+_isPlaying);
  }

  @Override
  public void onDrmSessionManagerError(Exception e) {
    LogPlayerActivity(TAG,"onDrmSessionManagerError "+e.getMessage());
    _isPlaying = false;
  }

}
