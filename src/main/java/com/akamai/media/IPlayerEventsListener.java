package com.akamai.media;

/**
 * Receives the player's events (0 progress, 1 stopped, 2 started, 3 error, 4/5 buffering or seek
 * start/end, 6/7 switch requested/done, 8 load start, 13 loading, ...) and extended events (9 bandwidth,
 * 10 seek end). Returning false to event 13 holds the load until resume().
 */
public interface IPlayerEventsListener {
	public boolean onPlayerEvent(int eventCode);

	public boolean onPlayerExtendedEvent(int eventCode, int param1, int param2);
}
