package com.example.sv_exoplayer;

import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * DRM callback for Widevine test content: holds the content id and provider that the key
 * requests would name. No DRM session runs in this player, so nothing is sent anywhere.
 */
public class WidevineTestMediaDrmCallback implements MediaDrmCallback {

  private final String contentId;
  private final String provider;

  public WidevineTestMediaDrmCallback(String contentId, String provider) {
    this.contentId = contentId;
    this.provider = provider;
  }

}
