package com.akamai.media.hls;

import java.util.LinkedList;

/**
 * Estimates the bandwidth (bps) as the mean of the last measurements above zero.
 */
public class BandwidthManager {
	private static final int MAX_MEASUREMENTS = 5;
	private final LinkedList<Integer> mMeasurements = new LinkedList<Integer>();

	public synchronized void reset() {
		mMeasurements.clear();
	}

	public synchronized void addMeasurement(int bandwidth) {
		if (bandwidth <= 0) {
			return;
		}
		mMeasurements.add(bandwidth);
		if (mMeasurements.size() > MAX_MEASUREMENTS) {
			mMeasurements.removeFirst();
		}
	}

	/**
	 * 0 while nothing was measured.
	 */
	public synchronized int getEstimatedBandwidth() {
		if (mMeasurements.isEmpty()) {
			return 0;
		}
		long sum = 0;
		for (int value : mMeasurements) {
			sum += value;
		}
		return (int) (sum / mMeasurements.size());
	}
}
