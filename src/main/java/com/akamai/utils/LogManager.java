/*
 * Gates debug and error output to the Android log behind one static switch. The switch starts off,
 * so nothing is written until setLogEnabled(true) is called. The one-argument forms use a fixed
 * tag.
 */
package com.akamai.utils;

import android.util.Log;

public class LogManager {
	private static boolean mLogEnabled = false;
	
	public static void setLogEnabled(boolean bValue) {
		mLogEnabled = bValue;
	}
	
	public static void log(String tag, String message) {
		if(mLogEnabled) {
			Log.d(tag, message);
		}
	}
	
	public static void error(String tag, String message) {
		if(mLogEnabled) {
			Log.e(tag, message);
		}
	}
	
	public static void log(String message) {
		log("AndroidSDKv2", message);
	}
	
	public static void error(String message) {
		error("AndroidSDKv2", message);
	}
}
