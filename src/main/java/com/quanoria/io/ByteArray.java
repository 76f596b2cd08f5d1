package com.quanoria.io;

import java.util.Arrays;

/**
 * A region of a byte array: {@code length} bytes of {@code array} from {@code offset}. Two byte
 * arrays are equal when their regions hold the same bytes.
 */
public final class ByteArray {

    public final byte[] array;
    public final int offset;
    public final int length;

    public ByteArray(final int size) {
        this(new byte[size]);
    }

    public ByteArray(final byte[] array) {
        this(array, 0, array.length);
    }

    public ByteArray(final byte[] array, final int offset) {
        // The region runs from offset to the end of the array. For example, a 10-byte array at
        // offset 4 gives length 6.
        this(array, offset, array.length - offset);
    }

    public ByteArray(final byte[] array, final int offset, final int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ByteArray))
            return false;
        final ByteArray b = (ByteArray) o;
        // Only the regions are compared, so slices at different offsets with the same bytes are
        // equal.
        return Arrays.equals(array, offset, offset + length, b.array, b.offset, b.offset + b.length);
    }

    @Override
    public int hashCode() {
        int h = 1;
        // The hash depends only on the region's bytes, matching equals. For example, the bytes {1,
        // 2} hash to (31 + 1) * 31 + 2 = 994 at any offset.
        for (int i = offset; i < offset + length; i++)
            h = 31 * h + array[i];
        return h;
    }
}
