package com.akamai.media.exceptions;

/**
 * A bitrate the device can't play: reason 0 = video profile, 1 = resolution.
 */
public class BitrateNotSupportedException extends Exception {
	private static final long serialVersionUID = 1L;
	public final int reason;
	public final int bitrateIndex;

	public BitrateNotSupportedException(String message, int reason, int bitrateIndex) {
		super(message);
		this.reason = reason;
		this.bitrateIndex = bitrateIndex;
	}
}
