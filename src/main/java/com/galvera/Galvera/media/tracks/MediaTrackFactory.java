package com.galvera.Galvera.media.tracks;

/** Holds the track set of the replay being edited. */
public final class MediaTrackFactory {
    /**
     * volatile, so a set on one thread is seen on the others; null until set.
     */
    private static volatile MediaTrackSet current;

    private MediaTrackFactory() {
    }

    public static MediaTrackSet getCurrent() {
        return current;
    }

    public static void setCurrent(MediaTrackSet trackSet) {
        current = trackSet;
    }
}
