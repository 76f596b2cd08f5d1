package com.galvera.Galvera.view.videoplayer;

/** Marks a listener that an overlay keeps (PlayerOverlay.addListener). */
public interface OverlayListener {
}
