package rtmp;

import com.quanoria.io.ByteArray;

import java.io.InputStream;

/**
 * Reads a sequence of byte arrays as one stream.
 */
public final class ChunkInputStream extends InputStream {

    private final ByteArray[] chunks;
    private int index = 0;
    private int position = 0;

    public ChunkInputStream(ByteArray[] chunks) {
        this.chunks = chunks;
    }

    @Override
    public int read() {
        final byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length read returns 0, not -1, even at the end, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        int total = 0;
        // Copies across chunk boundaries until len bytes are read or the chunks run out. A
        // zero-length chunk is passed over with n = 0.
        while (total < len && index < chunks.length) {
            final ByteArray c = chunks[index];
            final int n = Math.min(len - total, c.length - position);
            System.arraycopy(c.array, c.offset + position, b, off + total, n);
            total += n;
            position += n;
            if (position == c.length) {
                index++;
                position = 0;
            }
        }
        return total == 0 ? -1 : total;
    }

    @Override
    public int available() {
        // Starts at minus the bytes already consumed from the current chunk. The cast assumes
        // fewer than 2^31 bytes remain.
        long left = -position;
        for (int i = index; i < chunks.length; i++) {
            left += chunks[i].length;
        }
        return (int) left;
    }
}
