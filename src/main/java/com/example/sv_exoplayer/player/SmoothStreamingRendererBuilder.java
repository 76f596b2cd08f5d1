package com.example.sv_exoplayer.player;

import android.content.Context;

import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * Loads a SmoothStreaming manifest and hands the player a renderer over it. No DRM session runs
 * here, so the callback is not asked for keys.
 */
public class SmoothStreamingRendererBuilder extends UriRendererBuilder {

  public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
      MediaDrmCallback drmCallback) {
    // Only the URL and user agent are kept; the base class fetches the manifest in one GET.
    super(userAgent, url);
  }

}
