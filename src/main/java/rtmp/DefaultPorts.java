package rtmp;

/** Enumerates default port for RTMP connections types. */
public final class DefaultPorts {

    /** The default port. */
    public static final int DEFAULT_PORT = 1935;

    /** Must not be instantiated */
    private DefaultPorts() {
    }

}
