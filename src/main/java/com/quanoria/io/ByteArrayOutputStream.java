package com.quanoria.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * An output stream, also a {@link java.io.DataOutput}, that writes into a given array from a start
 * offset. It never grows: a write past the end of the region throws
 * {@link IndexOutOfBoundsException} and writes nothing.
 */
public class ByteArrayOutputStream extends DataOutputStream {

    private final byte[] array;
    private final int start;

    public ByteArrayOutputStream(final byte[] array) {
        this(array, 0);
    }

    public ByteArrayOutputStream(final byte[] array, final int start) {
        this(new ByteArray(array, start));
    }

    public ByteArrayOutputStream(final ByteArray region) {
        // array and start are kept so that getArray can return the written bytes in place, without
        // a copy.
        super(new Region(region));
        this.array = region.array;
        this.start = region.offset;
    }

    /** @return the number of bytes written since the start offset */
    public int getWritten() {
        return size();
    }

    /** @return the written bytes, in the backing array */
    public ByteArray getArray() {
        return new ByteArray(array, start, size());
    }

    private static final class Region extends OutputStream {
        private final byte[] array;
        private final int end;
        private int position;

        Region(final ByteArray region) {
            this.array = region.array;
            this.position = region.offset;
            this.end = region.offset + region.length;
        }

        @Override
        public void write(final int b) {
            // A single byte goes through the same bounds check as an array write.
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) {
            // Comparing against the space left, instead of checking position + len, cannot
            // overflow. A write that fails copies nothing and does not count in size().
            if (len > end - position)
                throw new IndexOutOfBoundsException("buffer full: " + (end - position) + " bytes left, " + len + " to write");
            System.arraycopy(b, off, array, position, len);
            position += len;
        }
    }
}
