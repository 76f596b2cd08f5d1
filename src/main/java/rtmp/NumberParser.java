package rtmp;

/**
 * Lenient number parsing with default values.
 */
public final class NumberParser {

	private NumberParser() {
		// Cannot be instantiated.
	}
	
	/**
	 * @return The number or {@code defaultNum}.
	 */
	public static double parseDoubleOr(String number, final double defaultNum) {
		try {
			return Double.parseDouble(number);
		} catch (Exception e) {
			// ignore
		}
		return defaultNum;
	}

	/**
	 * @return The number or {@code defaultNum}.
	 */
	public static int parseIntOr(String str, final int defaultNum) {
		try {
			// The value is parsed as a long, then truncated to int, e.g. "4294967297" gives 1.
			// Null or malformed input gives the default.
			return (int) Long.parseLong(str, 10);
		} catch (Exception e) {
			return defaultNum;
		}
	}
	
	public static int parseHexIntOr(String hex, final int defaultValue) {
		try {
			// Parsing through a long lets "FFFFFFFF" become -1 rather than fail.
			return (int) Long.parseLong(hex, 16);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
}
