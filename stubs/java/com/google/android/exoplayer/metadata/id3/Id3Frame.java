// Stand-in for ExoPlayer r1's Id3Frame.
package com.google.android.exoplayer.metadata.id3;

/** One frame of an ID3v2 tag. */
public abstract class Id3Frame {

  /** The four-letter frame id, such as "TXXX". */
  public final String id;

  public Id3Frame(String id) {
    this.id = id;
  }
}
