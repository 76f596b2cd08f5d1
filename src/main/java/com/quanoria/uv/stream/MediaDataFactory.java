package com.quanoria.uv.stream;

import rtmp.ByteUtils;
import rtmp.ChunkedMediaData;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.util.List;

/**
 * MediaDataFactory
 * 
 */
public final class MediaDataFactory
{
    /**
     * Private default constructor.
     */
    private MediaDataFactory()
    {
        super();
    }
    
    /**
     * Creates a new {@link MediaData} object from the given arguments.
     *
     * @param rtime
     *    rtime
     * @param timestamp
     *    timestamp
     * @param tag
     *    tag
     * @param payload
     *    payload
     *
     * @return  a new {@link MediaData} object
     */
    public static MediaData create(final int       rtime,
                                   final long      timestamp,
                                   final int       tag,
                                   final ByteArray payload)
    {
        return new MediaDataByteArray(rtime, timestamp, tag, payload);
    }
    
    /**
     * Creates a new {@link MediaData} object from the given arguments.
     *
     * @param rtime
     *    rtime
     * @param timestamp
     *    timestamp
     * @param tag
     *    tag
     * @param payloads
     *    payloads
     *
     * @return  a new {@link MediaData} object
     */
    public static MediaData create(final int             rtime,
                                   final long            timestamp,
                                   final int             tag,
                                   final List<ByteArray> payloads)
    {
        // The list is copied into an array; later changes to the list do not reach the created
        // frame.
        return MediaDataFactory.create(rtime,
                                       timestamp,
                                       tag,
                                       payloads.toArray(new ByteArray[payloads.size()]));
    }
    
    /**
     * Creates a new {@link MediaData} object from the given arguments.
     *
     * @param rtime
     *    rtime
     * @param timestamp
     *    timestamp
     * @param tag
     *    tag
     * @param payloads
     *    payloads
     *
     * @return  a new {@link MediaData} object
     */
    public static MediaData create(final int         rtime,
                                   final long        timestamp,
                                   final int         tag,
                                   final ByteArray[] payloads)
    {
        return new ChunkedMediaData(rtime, timestamp, tag, payloads);
    }
    
    /**
     * @param rtime
     *    rtime
     * @param timestamp
     *    timestamp
     * @param payload
     *    payload
     *
     * @return  a new {@link MediaData} object
     */
    public static MediaData create(final int       rtime,
                                   final long      timestamp,
                                   final ByteArray payload)
    {
        return new MediaDataByteArray(rtime, timestamp, payload);
    }
    
    /**
     * @param tag
     *    tag
     * @param payload
     *    payload
     * @return  a new {@link MediaData} object
     */
    public static MediaData create(final int tag, final ByteArray payload)
    {
        return new MediaDataByteArray(tag, payload);
    }
    
    /**
     * @param tag
     *    tag
     * @param payload1
     *    leading payload
     * @param data
     *    media data
     * @return  a new {@link MediaData} object
     */
    public static MediaData create(final int       tag,
                                   final ByteArray payload1,
                                   final MediaData data)
    {
        if (data instanceof MediaDataByteArray)
        {
            final MediaDataByteArray mdba = (MediaDataByteArray) data;

            // The frame's own payload stays second, after the leading payload, and rtime and
            // timestamp come from the wrapped frame while the tag is the one passed in.
            return new ChunkedMediaData(mdba.rtime,
                                        mdba.timestamp,
                                        tag,
                                        new ByteArray[] {
                                            payload1,
                                            mdba.payload
                                        });
        }

        if (data instanceof ChunkedMediaData)
        {
            final ChunkedMediaData cmd = (ChunkedMediaData) data;

            // One slot more than the existing chunks, so the leading payload goes first and the
            // old chunks follow in their order; e.g. 3 chunks give an array of 4.
            final ByteArray payloads[] = new ByteArray[cmd.chunks.length + 1];

            payloads[0] = payload1;

            System.arraycopy(cmd.chunks, 0, payloads, 1, cmd.chunks.length);

            return new ChunkedMediaData(cmd.rtime,
                                        cmd.timestamp,
                                        tag,
                                        payloads);
        }
        
        // Any other MediaData kind is serialized into a fresh array through getMediaDataPayload
        // before being wrapped.
        return new ChunkedMediaData(data.rtime,
                                    data.timestamp,
                                    tag,
                                    new ByteArray[] {
                                        payload1,
                                        getMediaDataPayload(data)
                                    });
    }
    
    /**
     * Creates a new {@link MediaData} object from the given arguments.
     *
     * @param tag
     *    tag
     * @param payload
     *    payload
     *
     * @return  a new {@link MediaData} object
     */
    public static MediaData create(final int tag, final byte[] payload)
    {
        return new MediaDataByteArray(tag, payload);
    }
    
    /**
     * @param payload1
     *    leading payload
     * @param data
     *    media data
     * @return  a new {@link MediaData} object
     */
    public static MediaData create(final ByteArray payload1,
                                   final MediaData data)
    {
        // Keeps the tag of the wrapped frame.
        return MediaDataFactory.create(data.tag(), payload1, data);
    }
    
    /**
     * @param data
     *    media data
     * @return  the underlying {@link ByteArray} object
     */
    public static ByteArray getMediaDataPayload(final MediaData data)
    {
        return getMediaDataPayload(data, null, 0);
    }
    
    /**
     * Returns the underlying {@link ByteArray} object either by extracting
     * from {@link MediaDataByteArray} object(s) or by serializing a new one,
     * if {@code data} does not represent byte array itself.
     *
     * <p>
     *   {@code buf} and {@code off} parameters do not play role if {@code
     *   data} is an instance of {@link MediaDataByteArray}.
     * </p>
     *
     * @param buf
     *    buffer to use
     * @param off
     *    buffer offset to use
     * @param data
     *    media data
     *
     * @return  the underlying {@link ByteArray} object
     */
    public static ByteArray getMediaDataPayload(final MediaData data,
                                                final byte[]    buf,
                                                final int       off)
    {
        if (data instanceof MediaDataByteArray)
        {
            // Returns the frame's own payload, so writes through the result change that frame.
            return ((MediaDataByteArray) data).payload;
        }
        
        byte[] buffer = buf;
        int    offset = off;
        
        final int size = data.size();
        
        // A new array is used when no buffer is given or the payload would not fit; the check uses
        // >=, so a payload that ends exactly at the buffer end also gets a new array. The new
        // array has 4 spare bytes past the payload.
        if (buffer == null || (buf != null && (off + size) >= buf.length))
        {
            // create new buffer to serialize payload to
            
            buffer = new byte[size + 4];
            
            offset = 0;
        }
        
        // serialize payload to the buffer
        
        try
        {
            // A single read call; if the stream returns fewer bytes or throws, the rest of the
            // range is left as it was and no error is reported.
            data.read().read(buffer, offset, size);
        }
        catch (Exception ex)
        {
            // *** do nothing
        }
        
        // The result always claims size bytes starting at offset, whether or not that many were
        // read.
        return new ByteArray(buffer, offset, size);
    }
    
    /**
     * @param data
     *    array to convert to hex string
     * @return  string consisting of hex numbers representing the given array
     */
    public static String toHexString(final ByteArray data)
    {
        return ByteUtils.toHexString(data);
    }
    
    /**
     * @param data
     *    media data to convert to hex string
     * @return  string consisting of hex numbers representing the given media
     *          data instance
     */
    public static String toHexString(final MediaData data)
    {
        return ByteUtils.toHexString(getMediaDataPayload(data));
    }
    
    /**
     * @param data
     *    array to convert to hex string
     * @return  string consisting of hex numbers representing the given array
     */
    public static String toHexString(final byte[] data)
    {
        return ByteUtils.toHexString(new ByteArray(data));
    }
}
