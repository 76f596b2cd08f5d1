// Stand-in for ExoPlayer r1's Cue: no text track is rendered here.
package com.google.android.exoplayer.text;

/** A caption shown on screen. */
public class Cue {
}
