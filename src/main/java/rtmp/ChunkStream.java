package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/** Base of a chunk carrying its header. */
public abstract class ChunkStream {

    public final ChunkHeader header;
    public final int size;

    public ChunkStream(ChunkHeader header) {
        // Here size is set from header.format, which is the chunk format code (0 to 3), and not a
        // byte length.
        this.size = header.format;
        this.header = header;
    }

    public InputStream openStream() throws IOException {
        // The base version returns null. Callers must allow for that unless a subclass supplies a
        // stream.
        return null;
    }

    public abstract int getSize();

    public abstract int writeTo(OutputStream os, int length, int pos) throws IOException;

    /**
     * The <code>Chunk</code> header definition.
     */
    public static final class ChunkHeader implements Serializable {

        public static final byte FMT_FULL = (byte) 0x00;
        public static final byte FMT_NO_STREAM_ID = (byte) 0x01;
        public static final byte FMT_TIMESTAMP_ONLY = (byte) 0x02;
        public static final byte FMT_NO_HEADER = (byte) 0x03;

        private static final long serialVersionUID = 1L;

        /**
         * Can have values FMT_FULL, FMT_NO_STREAM_ID, FMT_TIMESTAMP_ONLY and FMT_NO_HEADER.
         */
        public int format;

        public int channelId;

        public int timestamp;

        public int messageLength;

        public int messageType;

        public int messageStreamId;

        public ChunkHeader() {
            super();
        }

        /** Creates a {@link #FMT_NO_HEADER} header for the given channel id. */
        public ChunkHeader(int channelId) {
            this(FMT_NO_HEADER, channelId, 0, 0, 0, 0);
        }

        /**
         * This constructor creates just a timestamp chunk header.
         */
        public ChunkHeader(int channelId, int timestamp) {
            this(FMT_TIMESTAMP_ONLY, channelId, timestamp, 0, 0, 0);
        }

        /**
         * This constructor creates a {@link #FMT_NO_STREAM_ID} chunk header.
         */
        public ChunkHeader(int channelId, int timestamp, int messageLength, byte messageType) {
            // The stream id is 0.
            this(FMT_NO_STREAM_ID, channelId, timestamp, messageLength, messageType, 0);
        }

        /**
         * This constructor creates a {@link #FMT_FULL} chunk header.
         */
        public ChunkHeader(int channelId, int timestamp, int messageLength, int messageType, int streamId) {
            this(FMT_FULL, channelId, timestamp, messageLength, messageType, streamId);
        }

        /**
         * The argument order is format, channel, timestamp, length, type, stream id.
         */
        private ChunkHeader(int format, int channelId, int timestamp, int messageLength, int messageType, int messageStreamId) {
            this.format = format;
            this.channelId = channelId;
            this.timestamp = timestamp;
            this.messageLength = messageLength;
            this.messageType = messageType;
            this.messageStreamId = messageStreamId;
        }

        /**
         * Takes the message stream id from a previous header.
         */
        public ChunkHeader(int channelId, int timestamp, int messageLength, int messageType, ChunkHeader header) {
            this(FMT_NO_STREAM_ID, channelId, timestamp, messageLength, messageType, header.messageStreamId);
        }

        /** This constructor uses the previous header for the remaining fields. */
        public ChunkHeader(int channelId, int timestamp, ChunkHeader header) {
            // The timestamp is set. The other fields are copied from the given header.
            this(FMT_TIMESTAMP_ONLY, channelId, timestamp, header.messageLength, header.messageType, header.messageStreamId);
        }

        /** This constructor uses the previous header for the remaining fields. */
        public ChunkHeader(int channelId, ChunkHeader header) {
            this(FMT_NO_HEADER, channelId, 0, header.messageLength, header.messageType, header.messageStreamId);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            if (!(o instanceof ChunkHeader)) {
                return false;
            }
            final ChunkHeader that = (ChunkHeader) o;
            if (this.format != that.format) {
                return false;
            }
            if (this.channelId != that.channelId) {
                return false;
            }
            if (this.timestamp != that.timestamp) {
                return false;
            }
            if (this.messageLength != that.messageLength) {
                return false;
            }
            if (this.messageType != that.messageType) {
                return false;
            }
            return (this.messageStreamId == that.messageStreamId);
        }

        @Override
        public int hashCode() {
            // This uses a subset of the fields that equals compares, so equal headers always
            // produce equal hashes.
            return format + messageType + messageLength;
        }

        @Override
        public String toString() {
            return "Header [" + format + "," + channelId + "," + timestamp + "," + messageLength + "," + messageType + "," + messageStreamId + "]";
        }
    }

}
