package com.example.sv_exoplayer.player;

import android.content.Context;

import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * Loads a DASH manifest and hands the player a renderer over it. No DRM session runs here, so
 * the callback is not asked for keys.
 */
public class DashRendererBuilder extends UriRendererBuilder {

  public DashRendererBuilder(Context context, String userAgent, String url,
      MediaDrmCallback drmCallback) {
    super(userAgent, url);
  }

}
