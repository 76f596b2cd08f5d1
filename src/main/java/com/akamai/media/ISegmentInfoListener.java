package com.akamai.media;

/**
 * Receives segment events: 1 = a segment (url, bytes) was delivered, 2 = progress (url, ms) in it.
 */
public interface ISegmentInfoListener {
	public boolean onPlayerExtendedEvent(int eventCode, String segmentUrl, byte[] data);

	public boolean onPlayerExtendedEvent(int eventCode, String segmentUrl, int status);
}
