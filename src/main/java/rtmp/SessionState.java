package rtmp;

import java.io.Serializable;

/**
 * The outcome of a handshake: its times and blocks, with optional extended fields. The cached bytes and
 * the cipher state are transient, so they are left out of serialization.
 */
public final class SessionState implements Serializable {

    /**
     * The C0 byte of a plain handshake. The server's S0 must repeat it.
     */
    public static final byte VERSION_PLAIN = (byte) 0x03;

    /**
     * The C0 byte of an RTMPE handshake. The server's S0 must repeat it.
     */
    public static final byte VERSION_ENCRYPTED = (byte) 0x06;

    /** Handshake size in bytes. */
    public static final int HANDSHAKE_SIZE = 1536;

    /** The serial version id. */
    private static final long serialVersionUID = 1L;

    /**
     * The 42-byte SWF verification reply built during a digest handshake, or null when no
     * "swfHash" was given.
     */
    public transient byte[] cachedBytes = null;

    /** The cyphers. */
    public transient Rc4 decipher = null, cipher = null;

    /**
     * Set when the handshake completes, in milliseconds since the epoch.
     */
    public long timestamp;

    /**
     * S2 as received from the server.
     */
    public byte[] payload;

    public long originalTimestamp;

    public byte[] extendedHeader;

    /**
     * Taken before C0 and C1 are written.
     */
    public long handshakeStart;

    public byte[] extendedPayload;

    public SessionState() {
        super();
    }

    /**
     * The fields not passed stay at 0 or null.
     */
    public SessionState(long timestamp, byte[] body) {
        super();
        this.timestamp = timestamp;
        this.payload = body;
    }

    public SessionState(long timestamp, byte[] body, long originalTimestamp, byte[] extendedHeader, long handshakeStart, byte[] extendedPayload) {
        super();
        this.timestamp = timestamp;
        this.payload = body;
        this.originalTimestamp = originalTimestamp;
        this.extendedHeader = extendedHeader;
        this.handshakeStart = handshakeStart;
        this.extendedPayload = extendedPayload;
    }
}
