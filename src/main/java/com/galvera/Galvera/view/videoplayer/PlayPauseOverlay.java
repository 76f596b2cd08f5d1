/*
 * Builds one button that toggles playback; it reads pause while the player is STARTED and play
 * otherwise. The constructor narrows the inherited visible states and places the button.
 * onStateChanged lets the base show or hide the button before setting the label, and onClick acts
 * on the player stored by onAttachedToPlayer.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;

/**
 * A play/pause button over the player: the editor's controls (bottom left, shown while playing too)
 * and its playback buttons (centred, shown while not playing).
 */
public final class PlayPauseOverlay extends PlayerOverlay implements View.OnClickListener {
    private final String name;
    private final Button button;

    public PlayPauseOverlay(Context context, String name, boolean centred) {
        super(context);
        this.name = name;
        // Never shown in ERROR or RECORDING; centred buttons also hide while STARTED, and the
        // corner control hides while IDLE.
        this.removeVisibleState(GalveraGenericVideoPlayerView.State.ERROR);
        this.removeVisibleState(GalveraGenericVideoPlayerView.State.RECORDING);
        this.removeVisibleState(centred ? GalveraGenericVideoPlayerView.State.STARTED
            : GalveraGenericVideoPlayerView.State.IDLE);
        this.button = new Button(context);
        this.button.setText(R.string.galvera_play);
        this.button.setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (centred) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        this.button.setLayoutParams(params);
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView.State state) {
        // The base call shows or hides the button for the new state; the label is updated either
        // way.
        super.onStateChanged(player, state);
        this.button.setText(state == GalveraGenericVideoPlayerView.State.STARTED
            ? R.string.galvera_pause : R.string.galvera_play);
    }

    @Override
    public void onClick(View view) {
        // Needs the player attached first; any state but STARTED, such as IDLE or COMPLETED, leads
        // to play.
        if (this.player.getState() == GalveraGenericVideoPlayerView.State.STARTED) {
            this.player.pause();
        } else {
            this.player.play();
        }
    }

    @Override
    public View getView() {
        return this.button;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
