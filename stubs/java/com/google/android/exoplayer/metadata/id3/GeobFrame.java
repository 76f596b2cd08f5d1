// Stand-in for ExoPlayer r1's GeobFrame.
package com.google.android.exoplayer.metadata.id3;

/** A general encapsulated object frame. */
public final class GeobFrame extends Id3Frame {

  public final String mimeType;
  public final String filename;
  public final String description;

  /**
   * Unlike r1's, takes and keeps no data bytes.
   */
  public GeobFrame(String mimeType, String filename, String description) {
    super("GEOB");
    this.mimeType = mimeType;
    this.filename = filename;
    this.description = description;
  }
}
