package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * This class represents an abstract media data (audio and video frames)
 * packet.
 * 
 */
abstract public class MediaData
    implements Serializable
{
    /**
     * Version constant of this class.
     */
    private static final long VERSION = 1L;
    
    /**
     * Rtime: time difference in milliseconds between the current frame and its
     * predecessor (or the beginning of the stream).
     */
    public int  rtime     = -1;

    /**
     * The absolute timestamp.
     */
    public long timestamp = -1;

    /**
     * Constructor.
     */
    public MediaData()
    {
        super();
    }
    
    /**
     * Constructor.
     *
     * @param rtime
     *    (relative) timestamp
     */
    public MediaData(final int rtime)
    {
        // Only rtime is set; timestamp stays at -1.
        this.rtime = rtime;
    }
    
    /**
     * Constructor.
     *
     * @param rtime
     *    (relative) timestamp
     * @param timestamp
     *    absolute timestamp
     */
    public MediaData(final int rtime, final long timestamp)
    {
        this.rtime     = rtime;
        this.timestamp = timestamp;
    }
    
    /**
     * Returns {@code true} if this object holds absolute timestamp.
     *
     * @return {@code true} if this object holds absolute timestamp, otherwise
     *         {@code false}
     */
    public boolean hasAbsoluteTimestamp()
    {
        // A frame counts as carrying an absolute timestamp only when rtime equals timestamp, so
        // both defaults of -1 also count as absolute; e.g. rtime 40 with timestamp 40 is treated
        // as absolute, not as a 40 ms delta.
        return rtime == timestamp;
    }
    
    /**
     * @return  this piece of media data as stream
     *
     * @throws IOException
     *    if some I/O error occurs
     */
    public abstract InputStream read() throws IOException;
    
    /**
     * @return  size of this piece of media data in bytes
     */
    public abstract int size();
    
    /**
     * @return  tag of this piece of media data
     */
    public abstract int tag();
    
    /**
     * Converts this object to a string.
     *
     * @return  string that represents this object
     */
    @Override
    public String toString()
    {
        // Calls the subclass size(), so toString fails if size() does on a partly built subclass.
        return "MediaData [" + size() + " " + rtime + " " + timestamp + "]";
    }
    
    /**
     * Writes this piece of media data to the given output stream.
     * 
     * @param out
     *        the output stream to write to.
     * @param written
     *        the number of bytes written until this moment.
     * @param streamId
     *        the stream identifier.
     * @return the number of the remaining bytes to write.
     * @throws IOException
     */
    public abstract int write(final OutputStream out,
                              final int          written,
                              final int          streamId) throws IOException;
}
