package com.akamai.media.hls;

/**
 * Receives the downloaded (and decrypted) segments of an HlsClient.
 */
public interface MemoryBufferProcessor {
	/**
	 * Takes one segment; false ends the download thread.
	 */
	public boolean processBuffer(String urlKey, byte[] data, int bandwidth, boolean isLastSegmentInStream,
			boolean forceDiscontinuity, int segmentPosition, int segmentOffset, boolean isSegmentAfterSeek);

	/**
	 * type 0 = download failure, -1 = playlist parse failure, 6 = bad segment data.
	 */
	public void setLastErrorCode(int type, int httpCodeOrFailures);

	public int getBuffersInQueue();

	/**
	 * True makes the client download the next segment even with a full queue.
	 */
	public boolean forceBufferProcessing();

	/**
	 * 0 = direct, 1 = through the local NetSession client with fallback on error, 2 = only through it.
	 */
	public int getNetsessionMode();

	public int getBandwidth();
}
