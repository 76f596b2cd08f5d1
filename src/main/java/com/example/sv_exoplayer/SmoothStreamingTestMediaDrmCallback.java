package com.example.sv_exoplayer;

import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * DRM callback for PlayReady SmoothStreaming test content. No DRM session runs in this player,
 * so nothing is sent anywhere.
 */
public class SmoothStreamingTestMediaDrmCallback implements MediaDrmCallback {

}
