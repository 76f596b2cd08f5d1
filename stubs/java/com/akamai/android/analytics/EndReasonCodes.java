/*
 * Stand-in for the media-analytics plug-in's play-end reasons.
 */
package com.akamai.android.analytics;

public enum EndReasonCodes {
	Play_End_Detected, Application_Close
}
