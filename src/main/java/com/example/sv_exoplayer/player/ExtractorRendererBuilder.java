package com.example.sv_exoplayer.player;

import android.content.Context;
import android.net.Uri;

/**
 * Loads a media file and hands the player a renderer over it.
 */
public class ExtractorRendererBuilder extends UriRendererBuilder {

  public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
    // The base class fetches this URL as the whole media, in one GET.
    super(userAgent, uri.toString());
  }

}
