package rtmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** A message being joined from its chunks; getSize() counts the bytes received so far. */
public final class PartialMessage extends ChunkStream {

    private final List<ChunkStream> chunks;
    private int received = 0;

    @SuppressWarnings("unchecked")
    public PartialMessage(final ChunkHeader header, final int expectedChunks) {
        super(header);
        // The expected chunk count is passed to PacketList.
        this.chunks = new PacketList(expectedChunks);
    }

    public void add(final ChunkStream chunk) {
        chunks.add(chunk);
        // received is the sum of the chunk sizes so far, and both getSize and openStream depend on
        // it.
        received += chunk.getSize();
    }

    @Override
    public InputStream openStream() throws IOException {
        final ByteArrayOutputStream joined = new ByteArrayOutputStream(received);
        // All received bytes are joined into one array, so the stream is a copy fixed at this
        // point.
        writeTo(joined, 0, received);
        return new ByteArrayInputStream(joined.toByteArray());
    }

    @Override
    public int getSize() {
        return received;
    }

    @Override
    public int writeTo(final OutputStream os, int start, int length) throws IOException {
        int sent = 0;
        for (final ChunkStream chunk : chunks) {
            final int size = chunk.getSize();
            // Chunks lying wholly before start are skipped, and start is reduced by their size.
            // For example, with two chunks of 128 and start 200, the first is skipped and writing
            // begins at 72 in the second.
            if (start >= size) {
                start -= size;
                continue;
            }
            // Asks for no more than the rest of this chunk and the rest of the requested length.
            final int n = chunk.writeTo(os, start, Math.min(size - start, length - sent));
            sent += n;
            // After the first chunk that is written, later chunks start at their beginning.
            start = 0;
            if (sent >= length)
                break;
        }
        return sent;
    }
}
