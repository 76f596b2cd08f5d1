/*
 * Stand-in for the media-analytics plug-in's callback interface: what the player reports on request.
 */
package com.akamai.android.analytics;

public interface PluginCallBacks {
	boolean isPlaying();

	String viewSize();

	long bytesLoaded();

	String videoSize();

	String streamURL();

	float streamLength();

	float streamHeadPosition();

	String serverIP();

	float playBackRate();

	boolean isLive();

	float getFps();

	int droppedFrames();
}
