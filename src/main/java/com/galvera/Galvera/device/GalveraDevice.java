/*
 * Answers FaceCam capability queries from the camera list and from the Activity that
 * CurrentActivity holds, and runs permission requests. requestPermissions posts to the UI thread
 * and starts PermissionActivity with the target, the callback name and the permissions as extras.
 * That activity shows the system prompt, passes the answer to its static listener and its one-shot
 * callback target, then finishes.
 */
package com.galvera.Galvera.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.communication.CurrentActivity;

/** What the device can do for FaceCam: permissions, front camera and microphone. */
public final class GalveraDevice {
    /**
     * Intent extra keys that requestPermissions writes and PermissionActivity reads.
     */
    static final String EXTRA_TARGET = "target";
    static final String EXTRA_CALLBACK = "callback";
    static final String EXTRA_PERMISSIONS = "permissions";

    private GalveraDevice() {
    }

    /**
     * With no current Activity every permission counts as not granted.
     */
    private static boolean granted(String permission) {
        final Context context = CurrentActivity.getActivity();
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission() {
        return granted(android.Manifest.permission.CAMERA);
    }

    public static boolean hasRecordAudioPermission() {
        return granted(android.Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasFrontFacingCamera() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // One front-facing camera is enough; with no cameras the answer is false.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasMicrophone() {
        final Context context = CurrentActivity.getActivity();
        // False when no Activity is current.
        return context != null
            && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean isFaceCamSupported() {
        // FaceCam needs API level 14 or later, while video and hardware support need 18 or later,
        // and all three need a front camera.
        return Build.VERSION.SDK_INT >= 14 && hasFrontFacingCamera();
    }

    public static boolean isFaceCamVideoSupported() {
        return Build.VERSION.SDK_INT >= 18 && hasFrontFacingCamera();
    }

    public static boolean isFaceCamHardwareSupported() {
        return Build.VERSION.SDK_INT >= 18 && hasFrontFacingCamera();
    }

    /**
     * Asks for the permissions through PermissionActivity, started on the UI thread from any thread;
     * the answer goes to its listener and callback target with the callback name as tag.
     */
    public static void requestPermissions(final String target, final String callback, final String[] permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = CurrentActivity.getActivity();
                // Without a current Activity the request is logged and dropped, so no listener
                // hears an answer.
                if (activity == null) {
                    DeviceLog.error("No current Activity to ask for permissions");
                    return;
                }
                activity.startActivity(new Intent(activity, PermissionActivity.class)
                    .putExtra(EXTRA_TARGET, target)
                    .putExtra(EXTRA_CALLBACK, callback)
                    .putExtra(EXTRA_PERMISSIONS, permissions));
            }
        });
    }

    /** Shows the system's permission prompt and hands the answer on, then finishes. */
    public static class PermissionActivity extends Activity {
        /**
         * Static, so they outlive each PermissionActivity instance: the listener stays set until
         * replaced, while the callback target is cleared after each answer.
         */
        private static PermissionListener listener;
        private static PermissionListener callbackTarget;

        public static void setListener(PermissionListener permissionListener) {
            listener = permissionListener;
        }

        public static void setCallbackTarget(PermissionListener target) {
            callbackTarget = target;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Calls Activity's own requestPermissions, which hides the outer static method of the
            // same name; the request code is not checked in the answer.
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            final String callback = getIntent().getStringExtra(EXTRA_CALLBACK);
            final PermissionListener first = listener;
            final PermissionListener second = callbackTarget;
            // Cleared before the calls, so a target set for one request is not told of a later
            // one.
            callbackTarget = null;
            if (first != null) {
                first.onPermissionResult(callback, permissions, grantResults);
            }
            // An object set as both listener and target is told once.
            if (second != null && second != first) {
                second.onPermissionResult(callback, permissions, grantResults);
            }
            finish();
        }
    }
}
