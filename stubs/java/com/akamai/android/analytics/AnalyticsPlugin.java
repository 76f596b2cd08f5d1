/*
 * Stand-in for the media-analytics plug-in (com.akamai.android.analytics), which can't be had: it sends
 * no beacons and only logs each call (tag "AnalyticsPlugin") with its values.
 */
package com.akamai.android.analytics;

import android.content.Context;
import android.util.Log;

public class AnalyticsPlugin {
	private static final String TAG = "AnalyticsPlugin";
	private PluginCallBacks mCallBacks;

	public AnalyticsPlugin(Context context, String configUrl) {
		Log.i(TAG, "created with config " + configUrl);
	}

	public static void setViewerId(String viewerId) {
		Log.i(TAG, "setViewerId " + viewerId);
	}

	public static void setViewerDiagnosticsId(String viewerDiagnosticsId) {
		Log.i(TAG, "setViewerDiagnosticsId " + viewerDiagnosticsId);
	}

	public void handleSessionInit(PluginCallBacks callBacks, boolean isLive) {
		mCallBacks = callBacks;
		Log.i(TAG, "handleSessionInit live=" + isLive);
	}

	public void setData(String name, String value) {
		Log.i(TAG, "setData " + name + "=" + value);
	}

	public void handlePlay() {
		Log.i(TAG, "handlePlay " + (mCallBacks != null ? mCallBacks.streamURL() : null));
	}

	public void handlePlayEnd(String endReason) {
		Log.i(TAG, "handlePlayEnd " + endReason);
	}

	public void handleError(String error) {
		Log.i(TAG, "handleError " + error);
	}

	public void handleBufferStart() {
		Log.i(TAG, "handleBufferStart");
	}

	public void handleBufferEnd() {
		Log.i(TAG, "handleBufferEnd");
	}

	public void handleSwitchedTo(int bitrate) {
		Log.i(TAG, "handleSwitchedTo " + bitrate);
	}

	public void handleSeekStart(float position) {
		Log.i(TAG, "handleSeekStart " + position);
	}

	public void handleSeekEnd(float position) {
		Log.i(TAG, "handleSeekEnd " + position);
	}

	public void handlePause() {
		Log.i(TAG, "handlePause");
	}

	public void handleResume(boolean isBuffering) {
		Log.i(TAG, "handleResume " + isBuffering);
	}

	public void handleFullScreen(boolean fullScreen) {
		Log.i(TAG, "handleFullScreen " + fullScreen);
	}

	public void handleEnterBackground() {
		Log.i(TAG, "handleEnterBackground");
	}

	public void handleExitBackground() {
		Log.i(TAG, "handleExitBackground");
	}
}
