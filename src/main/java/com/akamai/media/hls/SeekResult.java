package com.akamai.media.hls;

/**
 * Where a seek lands: the URL key of the segment and the segment's start in seconds.
 */
public class SeekResult {
	public String SegmentUrl;
	public int Offset;
}
