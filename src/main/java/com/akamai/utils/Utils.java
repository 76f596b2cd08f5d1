package com.akamai.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;

/**
 * Static helpers shared by the SDK: platform version checks, device and application names, and
 * host handling for downloads.
 */
public class Utils {

	public static boolean isAndroid3OrAbove() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean isAndroid31rAbove() {
		return Build.VERSION.SDK_INT >= 12;
	}

	public static boolean isAndroid40rAbove() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean isAndroid412rAbove() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static boolean isAndrodoi403rBelow() {
		return Build.VERSION.SDK_INT <= 15;
	}

	public static int getCPUCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Two null dates are equal; otherwise both must fall in the same second.
	 */
	public static boolean equalDatesSecondLevel(Date d1, Date d2) {
		if (d1 == null || d2 == null) {
			return d1 == d2;
		}
		return d1.getTime() / 1000 == d2.getTime() / 1000;
	}

	public static boolean isHTTPS(String url) {
		return url != null && url.toLowerCase().startsWith("https:");
	}

	/**
	 * True for host names outside letters, digits, '-' and '.', such as names with '_'. IP
	 * literals are standard.
	 */
	public static boolean isNonStandardHost(String host) {
		return host != null && !host.matches("[A-Za-z0-9.-]*|\\[[0-9A-Fa-f:.]*\\]");
	}

	/**
	 * The same URL with its host resolved to an IP address.
	 */
	public static URL setIPasHost(URL url) throws Exception {
		InetAddress address = InetAddress.getByName(url.getHost());
		String ip = address.getHostAddress();
		if (address instanceof Inet6Address) {
			ip = "[" + ip + "]";
		}
		return new URL(url.getProtocol(), ip, url.getPort(), url.getFile());
	}
}
