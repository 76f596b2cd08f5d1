package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;

/**
 * The editor's trimmer: a range slider with trimming on, at the bottom of the player, whose handles
 * hold the chosen part of the replay.
 */
public final class TrimmerView extends PlayerOverlay {
    private final GalveraRangeSlider rangeSlider;

    public TrimmerView(Context context) {
        super(context);
        this.rangeSlider = new GalveraRangeSlider(context, null);
        // Turning trimming on makes the slider draw its start and end handles and accept drags on
        // them.
        this.rangeSlider.trimmingEnabled = Boolean.TRUE;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (int) (48 * context.getResources().getDisplayMetrics().density));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.rangeSlider.setLayoutParams(params);
    }

    @Override
    public View getView() {
        return this.rangeSlider;
    }

    @Override
    public String getName() {
        // MicrophoneEditor finds this overlay by this name through getOverlay("trimmer").
        return "trimmer";
    }
}
