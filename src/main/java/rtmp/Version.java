/*
 * Models a major.minor.patch version number: parse builds one from a dotted string, isOlderThan
 * compares the parts in order, and equals checks all three parts.
 */
package rtmp;

public final class Version {
	
	public final int major, minor, patch;
	
	public Version(final int major, final int minor, final int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}
	
	public static final Version parse(final String string) {
		// The string needs at least three parts, or array[2] throws. A non-numeric part falls back
		// to 1 for major and 0 otherwise, so "x.3.7" gives 1.3.7.
		String[] array = string.replace('.', ' ').split(" ");
		return new Version(
			NumberParser.parseIntOr(array[0], 1),
			NumberParser.parseIntOr(array[1], 0),
			NumberParser.parseIntOr(array[2], 0)
		);
	}
	
	/**
	 * For example, 1.9.0 against 1.10.0 has equal majors, then 9 < 10, so it returns true.
	 */
	public static boolean isOlderThan(final Version version1, final Version version2) {
		if (version1.major != version2.major) {
			return version1.major < version2.major;
		} else if (version1.minor != version2.minor) {
			return version1.minor < version2.minor;
		} else {
			return version1.patch < version2.patch;
		}
	}

	@Override public boolean equals(final Object object) {
		if (object == this) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (!(object instanceof Version)) {
			return false;
		}
		final Version version = (Version) object;
		if (this.major != version.major) {
			return false;
		}
		if (this.minor != version.minor) {
			return false;
		}
		return this.patch == version.patch;
	}

	@Override public int hashCode() {
		// Equal versions hash alike; different ones may share a hash, since 0.100.0 and 1.0.0 both
		// give 10000.
		return (major * 10000) + (minor * 100) + patch;
	}
	
	@Override public String toString() {
		return this.major + "." + this.minor + "." + this.patch;
	}
	
}
