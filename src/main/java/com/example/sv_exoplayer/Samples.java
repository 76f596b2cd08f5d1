package com.example.sv_exoplayer;

/**
 * Holds the description of a piece of content to play.
 */
public class Samples {

  /**
   * A named URI and its content type: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other formats.
   * contentId and provider are read only for DASH; no sample here sets them.
   */
  public static class Sample {

    public final String name;
    public final String uri;
    public final int type;
    public final String contentId;
    public final String provider;

    public Sample(String name, String uri, int type) {
      this.name = name;
      this.uri = uri;
      this.type = type;
      this.contentId = null;
      this.provider = null;
    }

  }

  private Samples() {
  }

}
