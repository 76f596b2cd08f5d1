package rtmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One chunk's payload as read from the transport. The bytes are copied, because the parser reuses
 * its buffer; the stream it opens reports exactly the bytes left.
 */
public class InboundPacket extends ChunkStream {

    private final byte[] data;

    public InboundPacket(final ChunkHeader header, final byte[] buf, final int off, final int len) {
        super(header);
        this.data = new byte[len];
        System.arraycopy(buf, off, this.data, 0, len);
    }

    @Override
    public InputStream openStream() {
        // Each call opens a new stream at the first byte.
        return new ByteArrayInputStream(data);
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public int writeTo(final OutputStream os, final int start, final int length) throws IOException {
        // The count is clamped to the bytes left after start, so a start at or past the end sends
        // 0. For example, 100 bytes with start 90 and length 20 send 10.
        final int sent = Math.max(0, Math.min(data.length - start, length));
        os.write(data, start, sent);
        return sent;
    }
}
