package com.galvera.Galvera.communication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the JNI bridge to the native game-recording engine, which can't be had here. It keeps
 * the engine's key/value store in memory and logs the calls that the engine receives; the texture
 * id, the readiness and the FaceCam support answer are set by the host (or a test).
 */
public final class GalveraNativeBridge {
    private static final Map<String, Object> store = new HashMap<String, Object>();
    private static final List<String> calls = new ArrayList<String>();

    /** The engine's GL texture that the FaceCam preview is drawn into; 0 for none. */
    public static volatile int textureId;
    public static volatile boolean readyForRecording;
    public static volatile boolean faceCamNativeSupported;

    private GalveraNativeBridge() {
    }

    /** The engine calls received so far, by method name, oldest first. */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    /** Empties the store and the call log. */
    public static synchronized void reset() {
        store.clear();
        calls.clear();
    }

    private static synchronized void log(String method) {
        calls.add(method);
    }

    public static synchronized boolean getBoolean(String key, boolean defaultValue) {
        final Object value = store.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static synchronized void setBoolean(String key, boolean value) {
        store.put(key, value);
    }

    public static synchronized int getInt(String key, int defaultValue) {
        final Object value = store.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public static synchronized void setInt(String key, int value) {
        store.put(key, value);
    }

    public static synchronized void setFloatArray(String key, float[] value) {
        store.put(key, value.clone());
    }

    /** Copies the stored array into out; out keeps its values when nothing is stored. */
    public static synchronized void getFloatArray(String key, float[] out) {
        final Object value = store.get(key);
        if (value instanceof float[]) {
            final float[] stored = (float[]) value;
            System.arraycopy(stored, 0, out, 0, Math.min(stored.length, out.length));
        }
    }

    public static boolean isReadyForRecording() {
        return readyForRecording;
    }

    public static int callStaticIntMethod(boolean onEngineThread, String method) {
        log(method);
        if ("faceCamGetTextureId".equals(method)) {
            return textureId;
        }
        throw new UnsupportedOperationException(method);
    }

    public static boolean callStaticBooleanMethod(boolean onEngineThread, String method) {
        log(method);
        if ("isFaceCamNativeSupported".equals(method)) {
            return faceCamNativeSupported;
        }
        throw new UnsupportedOperationException(method);
    }

    public static void callStaticVoidMethod(boolean onEngineThread, boolean wait, String method) {
        log(method);
    }
}
