package com.galvera.Galvera.communication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's event channel to the game engine, which can't be had here: named events go
 * to the listeners that the host registers.
 */
public final class EventDispatcher {
    public interface Listener {
        void onEvent(Object source, String name);
    }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private EventDispatcher() {
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void dispatch(Object source, String name) {
        for (Listener listener : listeners) {
            listener.onEvent(source, name);
        }
    }
}
