/*
 * Writes the SDK's error messages to Android's log under one fixed tag.
 */
package com.galvera.Galvera.device;

import android.util.Log;

/** The SDK's device log. */
public final class DeviceLog {
    private static final String TAG = "Galvera";

    private DeviceLog() {
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
