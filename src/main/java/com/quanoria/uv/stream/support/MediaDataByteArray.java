package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media data held in a {@link ByteArray}. Unless given, the tag is the first payload byte, read
 * when asked for, since the payload may be filled after this object is made.
 */
public final class MediaDataByteArray extends MediaData
{
    private static final long serialVersionUID = 1L;

    public final ByteArray payload;

    private final int tag;

    public MediaDataByteArray(final int rtime, final long timestamp, final int tag, final ByteArray payload)
    {
        super(rtime, timestamp);
        this.tag     = tag;
        this.payload = payload;
    }

    public MediaDataByteArray(final int rtime, final long timestamp, final ByteArray payload)
    {
        // A tag of -1 makes tag() read the first payload byte on every call.
        this(rtime, timestamp, -1, payload);
    }

    public MediaDataByteArray(final int tag, final ByteArray payload)
    {
        // rtime -1 and timestamp -1 stand for times not given.
        this(-1, -1L, tag, payload);
    }

    public MediaDataByteArray(final int tag, final byte[] payload)
    {
        this(tag, new ByteArray(payload));
    }

    @Override
    public InputStream read() throws IOException
    {
        // The stream covers only the payload's slice: length bytes starting at payload.offset.
        return new ByteArrayInputStream(payload.array, payload.offset, payload.length);
    }

    @Override
    public int size()
    {
        return payload.length;
    }

    @Override
    public int tag()
    {
        // Any negative tag falls back to the payload byte. The mask gives 0 to 255, so byte -1
        // reads as 255.
        return tag >= 0 ? tag : payload.array[payload.offset] & 0xFF;
    }

    /** Writes {@code length} bytes of the payload from {@code offset}; returns {@code length}. */
    @Override
    public int write(final OutputStream out, final int offset, final int length) throws IOException
    {
        // offset counts from the payload's own start. With payload.offset 10 and offset 4, writing
        // begins at array index 14.
        out.write(payload.array, payload.offset + offset, length);
        return length;
    }
}
