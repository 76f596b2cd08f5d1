package com.galvera.Galvera.engine;

/**
 * Stand-in for the game-recording engine's state, which the native engine sets once it has started.
 * Here the host (or a test) sets it.
 */
public final class EngineState {
    public enum Values {
        NOT_READY, READY
    }

    public static volatile Values current = Values.NOT_READY;

    private EngineState() {
    }
}
