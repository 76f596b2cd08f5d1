package rtmp;

/**
 * Contains various methods to identify the <em>OS</em> and build an <em>OS</em>
 * id.
 */
public final class Platform {

    /**
     * OS type: Macintosh OS X.
     */
    private static final int OS_MAC = 0;
    /**
     * OS type: Linux.
     */
    private static final int OS_LINUX = 1;
    /**
     * OS type: Windows.
     */
    private static final int OS_WINDOWS = 2;
    /**
     * OS type: Solaris
     */
    private static final int OS_SOLARIS = 3;
    /**
     * OS type: FreeBSD
     */
    private static final int OS_FREEBSD = 4;
    /**
     * OS type: OpenBSD.
     */
    private static final int OS_OPENBSD = 5;

    /**
     * Detected once at class load; a null "os.name" would fail class initialization.
     */
    private static int osType  = detectOs();

    private Platform() {
        //Utility Class
    }

    /**
     * Returns version of the Java platform we are currently running on,
     * as parsed by {@link #parseVersion(String)}.
     * 
     * @return version of the Java platform
     * @see #parseVersion(String)
     */
    public static int getJavaVersion() {
        final String version = System.getProperty("java.version");
        return parseVersion(version);
    }

    /**
     * Same as {@link #getJavaVersion()} except it returns platform version
     * represented by the supplied string. Returns <tt>0</tt> if the string
     * can not be parsed.
     * 
     * @param version
     *            : version string to parse
     * 
     * @return platform version in a numeric form
     * @see #getJavaVersion()
     */
    public static int parseVersion(final String version) {
        try {
            // Anything after '-' is dropped and dots become underscores, giving four numeric
            // tokens. For "1.6.0_02-R6" the tokens are 1,6,0,02, giving 10000000 + 600000 + 0 + 2
            // = 10600002. A string with fewer than four tokens, such as "11.0.2", throws inside
            // the try and yields 0.
            final String tokens[] = (version.indexOf('-') < 0 ? version : version.substring(0, version.indexOf('-'))).replace('.', '_').split("_");
            // 1.6.0_02-R6 --> 10600002
            return Integer.parseInt(tokens[3])
            + Integer.parseInt(tokens[2]) * 1000
            + Integer.parseInt(tokens[1]) * 100000
            + Integer.parseInt(tokens[0]) * 10000000;
        } catch( Exception e ){
            // A null version also lands here and returns 0.
            System.err.println("'java.version' parsing error: " + version);
            return 0;
        }
    }

    /**
     * Returns OS id. The OS id is built by appending the
     * <tt>sun.arch.data.model</tt> property to one of the following strings:
     * <ul>
     * <li><tt>mac</tt>: Macintosh OS X
     * <li><tt>nix</tt>: Linux, FreeBSD, OpenBSD
     * <li><tt>win</tt>: Windows
     * </ul>
     * Other systems get no prefix.
     * 
     * @return OS id
     */
    public static String getPlatformId() {
        String id = "";

        switch( osType ){
            case OS_MAC:
                id = "mac";
                break;
            case OS_LINUX:
            case OS_FREEBSD:
            case OS_OPENBSD:
                id = "nix";
                break;
            case OS_WINDOWS:
                id = "win";
                break;
            default:
                break;
        }

        // An unrecognised OS gets no prefix, so the id is only the data model, for example "64"; a
        // missing property appends "null".
        return id + System.getProperty("sun.arch.data.model");
    }

    /**
     * Returns <tt>true</tt> unless the JVM reports a 32-bit data model.
     * 
     * @return <tt>true</tt> if the processor is 64-bit
     */
    public static boolean is64Bit(){
        // A missing property counts as 64-bit.
        return !"32".equals(System.getProperty("sun.arch.data.model"));
    }

    /**
     * Returns <tt>true</tt> if the operating system is Mac OS.
     * 
     * @return <tt>true</tt> if running on Mac OS
     */
    public static boolean isMac() {
        return osType == OS_MAC;
    }

    /**
     * Returns <tt>true</tt> if the operating system is Windows.
     * 
     * @return <tt>true</tt> if running on Windows
     */
    public static boolean isWindows() {
        return osType == OS_WINDOWS;
    }

    /**
     * Returns <tt>true</tt> if the operating system is Windows XP.
     * 
     * @return <tt>true</tt> if running on Windows XP
     */
    public static boolean isWindowsXP() {
        return System.getProperty("os.name").indexOf("XP") >= 0;
    }

    /**
     * Returns <tt>true</tt> if the operating system is <b>considered to be Unix
     * like</b>, that is anything but Windows and Mac OS.
     * 
     * @return <tt>true</tt> if running on a Unix-like system
     */
    public static boolean isUnix() {
        // An undetected OS (-1) also counts as Unix here, even though getPlatformId gives it no
        // "nix" prefix.
        return !isWindows() && !isMac();
    }

    /**
     * Looks up the <tt>os.name</tt> property prefix and returns the OS type,
     * or <tt>-1</tt> if it is not recognized.
     * 
     * @return OS type identifier
     */
    private static final int detectOs() {
        final String name = System.getProperty("os.name");
        if( name.startsWith("Linux") )
            return OS_LINUX;
        // "Darwin" is mapped to Mac as well.
        if( name.startsWith("Mac") || name.startsWith("Darwin") )
            return OS_MAC;
        if( name.startsWith("Windows") )
            return OS_WINDOWS;
        if( name.startsWith("Solaris") || name.startsWith("SunOS") )
            return OS_SOLARIS;
        if( name.startsWith("FreeBSD") )
            return OS_FREEBSD;
        if( name.startsWith("OpenBSD") )
            return OS_OPENBSD;
        return -1;
    }

}
