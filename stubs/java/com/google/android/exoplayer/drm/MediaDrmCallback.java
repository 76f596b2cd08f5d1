// Stand-in for ExoPlayer r1's MediaDrmCallback: no DRM session runs here, so nothing calls it.
package com.google.android.exoplayer.drm;

/** Carries DRM key and provisioning requests to a licence server. */
public interface MediaDrmCallback {
}
