/*
 * Wraps a MediaPlayer that renders on a child SurfaceView and reports to named PlayerOverlay
 * objects layered above it. The constructor starts asynchronous preparation; play and seekTo calls
 * made before onPrepared are stored and applied there. setState tells overlays of state changes,
 * and a 250 ms tick sends the position while playing. Completion, errors, seeks, buffering and
 * configuration changes are passed on as well.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.device.DeviceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a replay's video with MediaPlayer on a SurfaceView, and tells its overlays of the state,
 * buffering, position, seeks and configuration changes.
 */
public class GalveraGenericVideoPlayerView extends RelativeLayout implements SurfaceHolder.Callback,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {
    public enum State {
        IDLE, STARTED, PAUSED, COMPLETED, ERROR, RECORDING
    }

    private static final int POSITION_INTERVAL = 250;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final SurfaceView surfaceView;
    private final List<PlayerOverlay> overlays = new ArrayList<PlayerOverlay>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.IDLE;
    private boolean prepared;
    private boolean playWhenPrepared;
    /**
     * -1 means no pending seek; only the latest seek made before preparation is kept.
     */
    private int pendingSeek = -1;
    /**
     * Sends the position, then reposts itself every 250 ms only while STARTED, so pausing,
     * completion or an error ends the chain.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            dispatchPosition();
            if (state == State.STARTED) {
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    public GalveraGenericVideoPlayerView(Context context, String videoPath) {
        super(context);
        this.surfaceView = new SurfaceView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(this.surfaceView, params);
        this.surfaceView.getHolder().addCallback(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        try {
            this.mediaPlayer.setDataSource(videoPath);
            // Preparation finishes later in onPrepared; until then duration and position read as
            // 0.
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DeviceLog.error("Cannot open video " + videoPath + " : " + e.getLocalizedMessage());
            // No overlay exists yet, so none hears this; one added later gets ERROR through
            // updateVisibility.
            setState(State.ERROR);
        }
    }

    public State getState() {
        return this.state;
    }

    private void setState(State newState) {
        // A repeated state tells nobody.
        if (this.state == newState) {
            return;
        }
        this.state = newState;
        // A copy, because an overlay may add or remove overlays while it is told.
        for (PlayerOverlay overlay : new ArrayList<PlayerOverlay>(this.overlays)) {
            // An overlay that changes the state again from its callback stops this round, so later
            // overlays never get the older state after the newer one.
            if (this.state != newState) {
                break;
            }
            // Skips overlays removed by an earlier overlay during this round.
            if (this.overlays.contains(overlay)) {
                overlay.onStateChanged(this, newState);
            }
        }
    }

    public void play() {
        if (!this.prepared) {
            // Before preparation only the intent is stored, and not once an error has happened.
            this.playWhenPrepared = this.state != State.ERROR;
            return;
        }
        if (this.state == State.ERROR) {
            return;
        }
        this.mediaPlayer.start();
        setState(State.STARTED);
        // Removing first keeps a single tick chain when play is called while already playing.
        this.handler.removeCallbacks(this.positionTick);
        this.handler.post(this.positionTick);
    }

    public void pause() {
        // Also cancels a play requested before preparation.
        this.playWhenPrepared = false;
        if (this.state == State.STARTED) {
            this.mediaPlayer.pause();
            setState(State.PAUSED);
        }
    }

    public void seekTo(int positionMs) {
        if (this.prepared && this.state != State.ERROR) {
            this.mediaPlayer.seekTo(positionMs);
        } else {
            // Stored while unprepared or in error, and applied in onPrepared.
            this.pendingSeek = positionMs;
        }
    }

    public int getDuration() {
        return this.prepared ? this.mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return this.prepared ? this.mediaPlayer.getCurrentPosition() : 0;
    }

    public void setVolume(float left, float right) {
        this.mediaPlayer.setVolume(left, right);
    }

    /** Stops playback and frees the player; the overlays are told. */
    public void release() {
        this.handler.removeCallbacks(this.positionTick);
        // prepared is cleared so dispatchPosition and the getters stop touching the released
        // player; state is left as it was.
        this.mediaPlayer.release();
        this.prepared = false;
        for (PlayerOverlay overlay : new ArrayList<PlayerOverlay>(this.overlays)) {
            overlay.onRelease();
        }
    }

    public PlayerOverlay getOverlay(String name) {
        for (PlayerOverlay overlay : this.overlays) {
            if (overlay.getName().equals(name)) {
                return overlay;
            }
        }
        return null;
    }

    /** Attaches the overlay's view, in place of any overlay of the same name, then tells the overlay. */
    public void addOverlay(PlayerOverlay overlay) {
        // A same-named overlay is removed first, so names stay unique among the overlays.
        removeOverlay(getOverlay(overlay.getName()));
        overlay.player = this;
        this.overlays.add(overlay);
        // Added last, so its view is drawn above the surface and the earlier overlays.
        addView(overlay.getView());
        overlay.onAttachedToPlayer(this);
        // Passes the current state at once, since setState only reports changes.
        overlay.updateVisibility(this.state);
    }

    public void removeOverlay(PlayerOverlay overlay) {
        if (overlay != null && this.overlays.remove(overlay)) {
            removeView(overlay.getView());
        }
    }

    private void dispatchPosition() {
        // Nothing is sent before preparation or after release.
        if (!this.prepared) {
            return;
        }
        final int position = this.mediaPlayer.getCurrentPosition();
        final int duration = this.mediaPlayer.getDuration();
        for (PlayerOverlay overlay : new ArrayList<PlayerOverlay>(this.overlays)) {
            overlay.onPlaybackPosition(this, position, duration);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (PlayerOverlay overlay : new ArrayList<PlayerOverlay>(this.overlays)) {
            overlay.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        // The stored seek is issued before any deferred play, so playback starts from that
        // position.
        if (this.pendingSeek >= 0) {
            this.mediaPlayer.seekTo(this.pendingSeek);
            this.pendingSeek = -1;
        }
        if (this.playWhenPrepared) {
            this.playWhenPrepared = false;
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.handler.removeCallbacks(this.positionTick);
        // Overlays get the final position before COMPLETED.
        dispatchPosition();
        setState(State.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DeviceLog.error("Video player error " + what + "/" + extra);
        this.handler.removeCallbacks(this.positionTick);
        setState(State.ERROR);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Overlays see the new position before onSeekComplete.
        dispatchPosition();
        for (PlayerOverlay overlay : new ArrayList<PlayerOverlay>(this.overlays)) {
            overlay.onSeekComplete(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        for (PlayerOverlay overlay : new ArrayList<PlayerOverlay>(this.overlays)) {
            overlay.onProgress(this, percent);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the destroyed surface; surfaceCreated attaches the new one.
        this.mediaPlayer.setDisplay(null);
    }
}
