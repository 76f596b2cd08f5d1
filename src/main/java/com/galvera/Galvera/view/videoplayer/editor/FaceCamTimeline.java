/*
 * Shows a seek slider with elapsed and remaining time during face-cam recording. Playback position
 * callbacks move the slider unless the user is holding it, and refresh the time labels at most
 * every 500 ms on the view's thread. Slider value changes seek the player, throttled by a 220 ms
 * cooldown and by a seeking flag that onSeekComplete clears. FaceCamEditor looks this overlay up
 * by the name facecamtimeline and wires the stop button inside it.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;

public final class FaceCamTimeline extends PlayerOverlay implements GalveraRangeSlider.RangeSliderListener {
    /**
     * Package-visible so FaceCamEditor can find the stop button inside it.
     */
    View view;
    private GalveraRangeSlider rangeSlider;
    TextView elapsedText;
    TextView leftText;
    private long lastUpdateTime;
    /**
     * Minimum gap in ms between label refreshes.
     */
    private int updateInterval = 500;
    private boolean seeking;
    /**
     * Minimum gap in ms between seeks driven by the slider.
     */
    private int seekCooldown = 220;
    private long lastSeekTime = 0L;
    private boolean seekAllowed;
    private boolean sliderHeld;

    public FaceCamTimeline(Context context) {
        super(context);
        // Hidden in the error, idle and recording states. Unlike the editor buttons, no state is
        // added on attach.
        this.removeVisibleState(GalveraGenericVideoPlayerView.State.ERROR);
        this.removeVisibleState(GalveraGenericVideoPlayerView.State.IDLE);
        this.removeVisibleState(GalveraGenericVideoPlayerView.State.RECORDING);
        this.view = this.inflate(R.layout.galvera_facecam_timeline);
        this.rangeSlider = (GalveraRangeSlider) this.view.findViewById(R.id.videoRangeSlider);
        this.rangeSlider.trimmingEnabled = Boolean.valueOf(false);
        this.rangeSlider.setListener(this);
        this.elapsedText = (TextView) this.view.findViewById(R.id.videoTimeElapsedTextView);
        this.leftText = (TextView) this.view.findViewById(R.id.videoTimeLeftTextView);
        this.seeking = false;
        this.sliderHeld = false;
    }

    @Override
    public final void onAttachedToPlayer(GalveraGenericVideoPlayerView player) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width, pinned to the bottom of the player's layout.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.view.setLayoutParams(params);
    }

    @Override
    public final void onSeekComplete(GalveraGenericVideoPlayerView player) {
        super.onSeekComplete(player);
        // Clearing the flag here lets the next slider change issue a new seek.
        this.seeking = false;
    }

    @Override
    public final void onProgress(GalveraGenericVideoPlayerView player, int percent) {
        super.onProgress(player, percent);
        // A percent of 40 becomes a stream progress of 0.4.
        float streamProgress = percent / 100.0f;
        this.rangeSlider.setStreamProgress(streamProgress);
    }

    @Override
    public final void onPlaybackPosition(GalveraGenericVideoPlayerView player, final int position, final int duration) {
        float pos = position;
        if (!this.sliderHeld) {
            // Skipped while the thumb is held, so playback does not pull it from under the user's
            // finger. A duration of 0 makes this float division give infinity, or NaN when the
            // position is also 0.
            this.rangeSlider.setValue(pos / duration);
        }

        // lastUpdateTime starts at 0, so the first call always refreshes the labels. After that
        // they refresh at most every 500 ms.
        if (System.currentTimeMillis() >= this.lastUpdateTime) {
            long newTime = System.currentTimeMillis() + this.updateInterval;
            // The text is set through post so it runs on the view's thread. Position 65000 of
            // duration 200000 shows 01:05 elapsed and 02:15 left.
            this.view.post(new Runnable() {
                @Override
                public void run() {
                    elapsedText.setText(DateUtils.formatElapsedTime(position / 1000));
                    leftText.setText(DateUtils.formatElapsedTime((duration - position) / 1000));
                }
            });
            this.lastUpdateTime = newTime;
        }
    }

    @Override
    public final View getView() {
        return this.view;
    }

    @Override
    public final String getName() {
        return "facecamtimeline";
    }

    @Override
    public final void onSliderTouchStart(GalveraRangeSlider slider) {
        // sliderHeld is set here and cleared on touch end and in onSeekFinished.
        this.sliderHeld = true;
    }

    @Override
    public final void onSliderTouchEnd(GalveraRangeSlider slider) {
        this.sliderHeld = false;
    }

    /**
     * The drag-start and position callbacks are required by the listener and do nothing.
     */
    @Override
    public final void onSliderDragStart(GalveraRangeSlider slider) {

    }

    @Override
    public final void onSliderPositionChanged(GalveraRangeSlider slider) {

    }

    @Override
    public final void onSliderValueChanged(GalveraRangeSlider slider) {
        float newValue = slider.getValue();

        // A seek is issued only when none is pending and at least 220 ms have passed since the
        // last one. A value of 0.25 on a 200000 ms video seeks to 50000 ms.
        if (!this.seeking && System.currentTimeMillis() >= this.lastSeekTime + this.seekCooldown) {
            this.seeking = true;
            this.player.seekTo((int) (newValue * this.player.getDuration()));
            this.lastSeekTime = System.currentTimeMillis();
            // seekAllowed records whether this change led to a seek.
            this.seekAllowed = true;
        } else {
            this.seekAllowed = false;
        }

    }

    @Override
    public final void onClear() {

    }

    @Override
    public final void onReset() {

    }

    @Override
    public final void onRelease() {

    }

    @Override
    public final void onSeekFinished() {
        // A finished seek also releases the hold, so playback positions move the slider again.
        this.sliderHeld = false;
    }
}
