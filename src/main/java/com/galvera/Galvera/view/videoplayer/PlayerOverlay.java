/*
 * Gives each overlay a shared life cycle: the player stores itself through onAttachedToPlayer,
 * then forwards state, progress, configuration and teardown events to the hooks. Most hooks do
 * nothing unless a subclass overrides them. onStateChanged drives visibility by testing the new
 * state against visibleStates. show, hide, enable and disable all act on the single view that
 * getView returns.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A layer of views over the video player. The player attaches its view, then calls the hooks; the
 * overlay shows itself in its visible states and hides in the others.
 */
public abstract class PlayerOverlay {
    protected final Context context;
    protected GalveraGenericVideoPlayerView player;
    protected final List<OverlayListener> listeners = new ArrayList<OverlayListener>();
    /**
     * Starts with every state, so an overlay is visible in all of them until its subclass removes
     * some.
     */
    private final EnumSet<GalveraGenericVideoPlayerView.State> visibleStates =
        EnumSet.allOf(GalveraGenericVideoPlayerView.State.class);

    public PlayerOverlay(Context context) {
        this.context = context;
    }

    public void addVisibleState(GalveraGenericVideoPlayerView.State state) {
        this.visibleStates.add(state);
    }

    public void removeVisibleState(GalveraGenericVideoPlayerView.State state) {
        this.visibleStates.remove(state);
    }

    void updateVisibility(GalveraGenericVideoPlayerView.State state) {
        if (this.visibleStates.contains(state)) {
            show();
        } else {
            hide();
        }
    }

    protected View inflate(int layoutId) {
        // The throwaway RelativeLayout parent makes the layout's params come out as RelativeLayout
        // params, while attachToRoot false returns the inflated view unattached.
        return LayoutInflater.from(this.context).inflate(layoutId, new RelativeLayout(this.context), false);
    }

    public void onAttachedToPlayer(GalveraGenericVideoPlayerView player) {
        this.player = player;
    }

    /**
     * Subclasses that override this must call super, or the overlay stops following visibleStates.
     */
    public void onStateChanged(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView.State state) {
        updateVisibility(state);
    }

    public void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration newConfig) {
    }

    public void onSeekComplete(GalveraGenericVideoPlayerView player) {
    }

    public void onProgress(GalveraGenericVideoPlayerView player, int percent) {
    }

    public void onPlaybackPosition(GalveraGenericVideoPlayerView player, int position, int duration) {
    }

    public void onClear() {
    }

    public void onReset() {
    }

    public void onRelease() {
    }

    public void addListener(OverlayListener listener) {
        // The list is guarded by its own monitor, so code that reads it elsewhere must lock it as
        // well.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(OverlayListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public void show() {
        getView().setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so a hidden overlay takes no room in the layout.
        getView().setVisibility(View.GONE);
    }

    public void enable() {
        getView().setEnabled(true);
    }

    public void disable() {
        getView().setEnabled(false);
    }

    public abstract View getView();

    public abstract String getName();
}
