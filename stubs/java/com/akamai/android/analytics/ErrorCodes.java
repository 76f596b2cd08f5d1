/*
 * Stand-in for the media-analytics plug-in's error codes.
 */
package com.akamai.android.analytics;

public enum ErrorCodes {
	Application_Close, Stream_Not_Found
}
