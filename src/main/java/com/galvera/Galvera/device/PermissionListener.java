package com.galvera.Galvera.device;

/** Receives the answer to a permission request made through GalveraDevice.requestPermissions. */
public interface PermissionListener {
    /**
     * tag is the callback name given to requestPermissions. grantResults matches permissions index
     * by index.
     */
    void onPermissionResult(String tag, String[] permissions, int[] grantResults);
}
