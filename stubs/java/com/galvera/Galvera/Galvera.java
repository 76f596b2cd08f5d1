package com.galvera.Galvera;

/**
 * Stand-in for the SDK's facade, whose account and configuration gates can't be had here. Only the
 * sharing gate is used; the host (or a test) sets it.
 */
public final class Galvera {
    public static volatile boolean sharingAvailable = true;

    private Galvera() {
    }

    public static boolean canShowSharing() {
        return sharingAvailable;
    }
}
