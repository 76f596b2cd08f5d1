package com.akamai.media;

/**
 * One variant for BitrateSelector. Each switch down from it raises its penalty; a switch up to it is
 * granted once it has been requested more times than its penalty.
 */
class BitrateInfo {
	private final int mBitrate;
	private final boolean mAudioOnly;
	private int mPenalty = 0;
	private int mRequests = 0;

	BitrateInfo(int bitrate, boolean audioOnly) {
		mBitrate = bitrate;
		mAudioOnly = audioOnly;
	}

	int getBitrate() {
		return mBitrate;
	}

	boolean isAudioOnly() {
		return mAudioOnly;
	}

	void increaseReliability() {
		mPenalty++;
	}

	boolean switchRequested() {
		mRequests++;
		if (mRequests > mPenalty) {
			mRequests = 0;
			return true;
		}
		return false;
	}
}
