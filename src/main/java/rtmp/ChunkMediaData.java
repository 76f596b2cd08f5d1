package rtmp;

import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * Subclass of {@link MediaData} which is specially tailored to wrap message packets.
 */
public final class ChunkMediaData extends MediaData {

    /**
     * The name is not serialVersionUID, so this field has no effect on serialization.
     */
    private static final long serialVersionUID2 = 1L;

    /** Message packet data source. */
    private final ChunkStream packet;

    public ChunkMediaData( final ChunkStream packet ){
        super(packet.header.timestamp);
        // Sets the timestamp again for empty packets; the super call already received the same
        // value.
        if( packet.size == 0 )
            this.timestamp = packet.header.timestamp;
        this.packet = packet;
    }

    @Override
    public InputStream read() throws IOException {
        return packet.openStream();
    }

    @Override
    public int size() {
        return packet.getSize();
    }

    /** Cached tag: the first byte of the packet data. */
    private int tagCache = -1;

    @Override
    public int tag() {
        // A negative cache means not yet read; read() returning -1 (empty data) or a failed open
        // is retried on every call. Streams opened here are never closed.
        if( tagCache < 0 ){
            try {
                return tagCache = packet.openStream().read();
            } catch( Exception e ){
                //Ignored
            }
        }
        return tagCache;
    }

    @Override
    public int write( final OutputStream output, final int offset, final int length ) throws IOException {
        return packet.writeTo(output, offset, length);
    }
}
