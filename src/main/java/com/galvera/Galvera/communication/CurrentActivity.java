/*
 * Holds the host's current Activity for the SDK to read from any thread, and relays events to the
 * registered listeners. The listeners are called in turn on the sender's thread before sendEvent
 * returns.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

/** The host's current Activity, and the SDK's events to the host's listeners. */
public final class CurrentActivity {
    public enum Event {
        FACE_CAM_SESSION_STARTED, FACE_CAM_SESSION_STOPPED, FACE_CAM_SUPPORT_CHECKED
    }

    public interface Listener {
        void onEvent(Event event, Object value);
    }

    private static volatile Activity activity;
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being sent; the
     * change applies from the next event.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private CurrentActivity() {
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void sendEvent(Event event) {
        sendEvent(event, null);
    }

    public static void sendEvent(Event event, Object value) {
        for (Listener listener : listeners) {
            listener.onEvent(event, value);
        }
    }
}
