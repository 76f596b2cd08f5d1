package com.galvera.Galvera;

/** The corner of the screen that the FaceCam preview sits in. */
public enum GalveraFaceCamPreviewOrigin {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
