// Stand-in for ExoPlayer r1's PrivFrame.
package com.google.android.exoplayer.metadata.id3;

/** A private frame: an owner and its data. */
public final class PrivFrame extends Id3Frame {

  public final String owner;

  /**
   * Unlike r1's, takes and keeps no privateData bytes.
   */
  public PrivFrame(String owner) {
    super("PRIV");
    this.owner = owner;
  }
}
