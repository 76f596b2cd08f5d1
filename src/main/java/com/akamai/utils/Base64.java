package com.akamai.utils;

import java.io.IOException;

/**
 * Base64 as LicenseManager calls it, handed on to net.iharder.Base64 (options 16 = URL_SAFE).
 */
public class Base64 {

	public static byte[] decode(String s, int options) throws IOException {
		try {
			return net.iharder.Base64.decode(s, options);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
