package rtmp;

import java.io.Serializable;

/**
 * Holds the parts of one timestamped packet, with optional extended fields. The cached bytes and
 * the cipher state are transient, so they are left out of serialization.
 */
public final class RtmpPacketData implements Serializable {

    public static final byte TYPE_FIRST = (byte) 0x03;

    public static final byte TYPE_SECOND = (byte) 0x06;

    /** Handshake size in bytes. */
    public static final int HANDSHAKE_SIZE = 1536;

    /** The serial version id. */
    private static final long serialVersionUID = 1L;

    public transient byte[] cachedBytes = null;

    /** The cyphers. */
    public transient Rc4 writeBuffer = null, readBuffer = null;

    public long timestamp;

    public byte[] payload;

    public long originalTimestamp;

    public byte[] extendedHeader;

    public long messageLength;

    public byte[] extendedPayload;

    public RtmpPacketData() {
        super();
    }

    public RtmpPacketData(long timestamp, byte[] body) {
        super();
        this.timestamp = timestamp;
        this.payload = body;
    }

    public RtmpPacketData(long timestamp, byte[] body, long originalTimestamp, byte[] extendedHeader, long messageLength, byte[] extendedPayload) {
        super();
        this.timestamp = timestamp;
        this.payload = body;
        this.originalTimestamp = originalTimestamp;
        this.extendedHeader = extendedHeader;
        this.messageLength = messageLength;
        this.extendedPayload = extendedPayload;
    }
}
