package rtmp;

/** Enumerates common RTMP protocol constants. */
public final class ProtocolConstants2 {

    /**
     * The version byte sent during the handshake.
     */
    public static final int PROTOCOL_VERSION = 0x02;

    /** Must not be instantiated */
    private ProtocolConstants2() {
    }

}
