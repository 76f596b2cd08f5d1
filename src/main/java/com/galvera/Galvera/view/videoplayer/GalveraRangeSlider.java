/*
 * Draws a seek bar and turns touches on it into moves of one of three fractions, each kept in
 * 0..1: the playback position or, when trimmingEnabled is TRUE, the start or end handle of a
 * range. onTouchEvent converts each event's x to a fraction with fractionAt and picks what to drag
 * on ACTION_DOWN. moveTo applies each move, redraws and tells the listener. Values set from
 * outside pass through clamp, and onDraw paints the track, buffered part, position, handles and
 * thumb from the current fields.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider over a video's length: the position (value), the buffered part and, when
 * trimming is enabled, a start and an end handle that mark the chosen range. All are fractions 0..1.
 */
public class GalveraRangeSlider extends View {
    /**
     * Callbacks of one gesture: touch start on each accepted down, drag start once at the first
     * move, a changed callback for each move, then touch end followed by seek finished on up or
     * cancel.
     */
    public interface RangeSliderListener {
        void onSliderTouchStart(GalveraRangeSlider slider);

        void onSliderTouchEnd(GalveraRangeSlider slider);

        void onSliderDragStart(GalveraRangeSlider slider);

        void onSliderPositionChanged(GalveraRangeSlider slider);

        void onSliderValueChanged(GalveraRangeSlider slider);

        void onSeekFinished();
    }

    private static final int NONE = 0;
    private static final int VALUE = 1;
    private static final int RANGE_START = 2;
    private static final int RANGE_END = 3;

    /**
     * A Boolean object, so null is possible; it counts as off, since every check uses
     * Boolean.TRUE.equals.
     */
    public Boolean trimmingEnabled = Boolean.FALSE;
    private float value;
    private float streamProgress;
    private float rangeStart = 0f;
    private float rangeEnd = 1f;
    /**
     * What the current gesture moves, one of the four constants; it is NONE between gestures, so
     * moves and ups that follow no accepted down are refused.
     */
    private int dragging = NONE;
    /**
     * Reset on each down so that onSliderDragStart fires only on the first move of a gesture.
     */
    private boolean dragStarted;
    private RangeSliderListener listener;
    private final Paint paint = new Paint();

    public GalveraRangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(RangeSliderListener listener) {
        this.listener = listener;
    }

    public float getValue() {
        return this.value;
    }

    public void setValue(float value) {
        this.value = clamp(value);
        invalidate();
    }

    public void setStreamProgress(float progress) {
        this.streamProgress = clamp(progress);
        invalidate();
    }

    public float getRangeStart() {
        return this.rangeStart;
    }

    public float getRangeEnd() {
        return this.rangeEnd;
    }

    /**
     * NaN fails f > 0 and becomes 0; for example -0.2 gives 0, 1.3 gives 1 and 0.4 stays 0.4.
     */
    private static float clamp(float f) {
        return f > 0f ? Math.min(f, 1f) : 0f;
    }

    private float fractionAt(MotionEvent event) {
        // Content width between the paddings; before layout it is zero or less, and every touch
        // then maps to 0. For example, width 220 with 10 px padding on each side gives 200, and x
        // = 110 gives (110 - 10) / 200 = 0.5.
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return width <= 0 ? 0f : clamp((event.getX() - getPaddingLeft()) / width);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final float at = fractionAt(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            this.dragging = VALUE;
            // A down alone moves nothing; the chosen target moves only on later moves and the
            // final up. The start handle is tested first, so when both handles lie within 0.05 of
            // the touch (start 0.50, end 0.53, touch 0.52), the start handle is taken.
            if (Boolean.TRUE.equals(this.trimmingEnabled)) {
                // A touch near a handle moves that handle; elsewhere it moves the position.
                if (Math.abs(at - this.rangeStart) < 0.05f) {
                    this.dragging = RANGE_START;
                } else if (Math.abs(at - this.rangeEnd) < 0.05f) {
                    this.dragging = RANGE_END;
                }
            }
            this.dragStarted = false;
            if (this.listener != null) {
                this.listener.onSliderTouchStart(this);
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            if (this.dragging == NONE) {
                return false;
            }
            if (!this.dragStarted) {
                this.dragStarted = true;
                if (this.listener != null) {
                    this.listener.onSliderDragStart(this);
                }
            }
            moveTo(at);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (this.dragging == NONE) {
                return false;
            }
            // Only ACTION_UP applies the final position; a cancel keeps the last value reached by
            // a move.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                moveTo(at);
            }
            this.dragging = NONE;
            if (this.listener != null) {
                this.listener.onSliderTouchEnd(this);
                this.listener.onSeekFinished();
            }
            return true;
        default:
            return false;
        }
    }

    /**
     * Handles can't cross, because start is capped at end and end is floored at start: with end at
     * 0.6, a start dragged to 0.8 stops at 0.6. Position moves report onSliderValueChanged, and
     * handle moves report onSliderPositionChanged.
     */
    private void moveTo(float at) {
        if (this.dragging == RANGE_START) {
            this.rangeStart = Math.min(at, this.rangeEnd);
        } else if (this.dragging == RANGE_END) {
            this.rangeEnd = Math.max(at, this.rangeStart);
        } else {
            this.value = at;
        }
        invalidate();
        if (this.listener != null) {
            if (this.dragging == VALUE) {
                this.listener.onSliderValueChanged(this);
            } else {
                this.listener.onSliderPositionChanged(this);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float left = getPaddingLeft();
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The bar fills the middle fifth of the height, from 40% to 60%.
        final float top = getHeight() * 0.4f;
        final float bottom = getHeight() * 0.6f;
        this.paint.setColor(0xFF555555);
        // Layers are painted in order, each covering the one before: full track, buffered part,
        // played part, then the handles, and the thumb last.
        canvas.drawRect(left, top, left + width, bottom, this.paint);
        this.paint.setColor(0xFF999999);
        canvas.drawRect(left, top, left + width * this.streamProgress, bottom, this.paint);
        this.paint.setColor(isEnabled() ? 0xFF2196F3 : 0xFF607D8B);
        canvas.drawRect(left, top, left + width * this.value, bottom, this.paint);
        if (Boolean.TRUE.equals(this.trimmingEnabled)) {
            this.paint.setColor(isEnabled() ? 0xFFFFC107 : 0xFF9E9E9E);
            // Each handle is an 8 px strip, 4 px either side of its fraction, spanning the full
            // height.
            canvas.drawRect(left + width * this.rangeStart - 4, 0, left + width * this.rangeStart + 4, getHeight(),
                this.paint);
            canvas.drawRect(left + width * this.rangeEnd - 4, 0, left + width * this.rangeEnd + 4, getHeight(),
                this.paint);
        }
        this.paint.setColor(0xFFFFFFFF);
        // The thumb's radius is 30% of the view height, and it is centred on the position.
        canvas.drawCircle(left + width * this.value, getHeight() / 2f, getHeight() * 0.3f, this.paint);
    }
}
