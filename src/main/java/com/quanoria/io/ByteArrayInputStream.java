package com.quanoria.io;

import java.io.DataInputStream;

/** An input stream, also a {@link java.io.DataInput}, over the bytes of a {@link ByteArray}. */
public class ByteArrayInputStream extends DataInputStream {

    public ByteArrayInputStream(final ByteArray bytes) {
        // Reads stop at the region's end; a DataInput read past it throws EOFException.
        super(new java.io.ByteArrayInputStream(bytes.array, bytes.offset, bytes.length));
    }
}
