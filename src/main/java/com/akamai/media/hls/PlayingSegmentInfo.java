package com.akamai.media.hls;

/**
 * The segment being played; the native players fill these fields by name.
 */
public class PlayingSegmentInfo {
	public String path;
	public int offset;
}
