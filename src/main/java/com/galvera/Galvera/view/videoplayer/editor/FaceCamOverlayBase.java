/*
 * Lets a box supplied by a subclass be dragged around the player and pinned to one of four
 * corners. setBox must run before the first setOrigin or touch, since both use frame. setBox and
 * setPreview route touches on the box or its preview to onTouch. During a drag the box moves only
 * by translation; on release, onTouch picks the corner from the box centre, and setOrigin
 * re-anchors the box with alignment rules and the margin, clearing the translation.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;

/**
 * An overlay holding a box (frame) in a corner of the player. The box can be dragged, and on release
 * it snaps to the nearest corner, which becomes its origin.
 */
public abstract class FaceCamOverlayBase extends PlayerOverlay {
    /**
     * Starts as TOP_LEFT, but the box is only placed there once setOrigin runs.
     */
    protected GalveraFaceCamPreviewOrigin origin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
    protected RelativeLayout frame;
    protected Rect padding = new Rect();
    /**
     * Applied as the box's margins on every setOrigin.
     */
    protected Rect margin = new Rect();
    private float downX;
    private float downY;

    public FaceCamOverlayBase(Context context) {
        super(context);
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            FaceCamOverlayBase.this.onTouch(event);
            // Consuming every event, including the down, is what makes the view receive the later
            // moves and the up.
            return true;
        }
    };

    protected void setBox(RelativeLayout box) {
        this.frame = box;
        box.setOnTouchListener(this.touchListener);
    }

    protected void setPreview(View preview) {
        // Touches on the preview drag the frame, not the preview itself.
        preview.setOnTouchListener(this.touchListener);
    }

    protected void setOrigin(GalveraFaceCamPreviewOrigin newOrigin) {
        this.origin = newOrigin;
        final boolean top = newOrigin == GalveraFaceCamPreviewOrigin.TOP_LEFT
            || newOrigin == GalveraFaceCamPreviewOrigin.TOP_RIGHT;
        final boolean left = newOrigin == GalveraFaceCamPreviewOrigin.TOP_LEFT
            || newOrigin == GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(this.margin.left, this.margin.top, this.margin.right, this.margin.bottom);
        this.frame.setLayoutParams(params);
        // Alignment now places the box, so the drag offset is cleared; if it were kept, the box
        // would sit off its corner by the distance dragged.
        this.frame.setTranslationX(0f);
        this.frame.setTranslationY(0f);
    }

    /** Drags the box with the finger; on release it goes to the corner nearest to its centre. */
    protected void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Raw screen coordinates are used because view-local ones would change as the box
            // moves under the finger.
            this.downX = event.getRawX();
            this.downY = event.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // The offset from the down point is added to the box's laid-out place; translation is
            // zero at each down because setOrigin clears it after every release.
            this.frame.setTranslationX(event.getRawX() - this.downX);
            this.frame.setTranslationY(event.getRawY() - this.downY);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            final View parent = (View) this.frame.getParent();
            // Centre in the parent: laid-out left, plus the drag, plus half the width. For
            // example, with a parent 1000 wide, left 20, width 200 and a 600 drag, the centre is
            // 820, which is not below 500, so the box goes right.
            final float x = this.frame.getLeft() + this.frame.getTranslationX() + this.frame.getWidth() / 2f;
            final float y = this.frame.getTop() + this.frame.getTranslationY() + this.frame.getHeight() / 2f;
            // With no parent both tests count as true and the box goes top left; a centre exactly
            // on the middle line counts as right or bottom.
            final boolean left = parent == null || x < parent.getWidth() / 2f;
            final boolean top = parent == null || y < parent.getHeight() / 2f;
            setOrigin(top ? (left ? GalveraFaceCamPreviewOrigin.TOP_LEFT : GalveraFaceCamPreviewOrigin.TOP_RIGHT)
                : (left ? GalveraFaceCamPreviewOrigin.BOTTOM_LEFT : GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT));
            break;
        default:
            break;
        }
    }
}
