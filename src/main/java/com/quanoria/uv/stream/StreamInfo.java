package com.quanoria.uv.stream;

import java.io.Serializable;

public final class StreamInfo
    implements Serializable
{
    /**
     * Version constant of this class.
     */
    private static final long VERSION = 1L;
    
    public long timestamp;
    public long duration;
    public long frames;
    public long size;
    
    /**
     * Constructor.
     */
    public StreamInfo()
    {
        super();
    }
    
    /**
     * Constructor.
     *
     * @param timestamp
     *    timestamp of this piece of stream
     * @param duration
     *    duration
     * @param frames  
     *    number of frames
     * @param size    
     *    size of data
     */
    public StreamInfo(final long timestamp,
                      final long duration,
                      final long frames,
                      final long size)
    {
        this.timestamp = timestamp;
        this.duration  = duration;
        this.frames    = frames;
        this.size      = size;
    }
    
    /**
     * Constructor.
     *
     * @param timestamp
     *    timestamp of this piece of stream
     * @param pi
     *    state to copy duration, frames and size from
     */
    public StreamInfo(final long       timestamp,
                      final StreamInfo pi)
    {
        this.timestamp = timestamp;
        this.duration  = pi.duration;
        this.frames    = pi.frames;
        this.size      = pi.size;
    }
    
    /**
     * Constructor.
     *
     * @param si
     *    previous state
     */
    public StreamInfo(final StreamInfo si)
    {
        // Keeps the same timestamp as si.
        this(si.timestamp, si);
    }
    
    @Override
    public boolean equals(final Object o)
    {
        if (o == null)
        {
            return false;
        }
        
        if (o == this)
        {
            return true;
        }
        
        if (!(o instanceof StreamInfo))
        {
            return false;
        }
        
        final StreamInfo other = (StreamInfo) o;

        if (this.timestamp != other.timestamp)
        {
            return false;
        }
        
        if (this.duration != other.duration)
        {
            return false;
        }
        
        if (this.frames != other.frames)
        {
            return false;
        }
        
        if (this.size != other.size)
        {
            return false;
        }
        
        return true;
    }
    
    public int getAvgRtime()
    {
        // Average gap between frames; n frames have n-1 gaps, e.g. duration 400 over 5 frames
        // gives 100. Fewer than 2 frames give 0.
        return frames < 2 ? 0 : (int)Math.floor((double)duration /
                                                (double)(frames - 1));
    }

    @Override
    public int hashCode()
    {
        // Uses only timestamp, which equality also compares.
        return (int) this.timestamp;
    }

    /**
     * @return  snapshot of the current state
     */
    public StreamInfo reset()
    {
        // Copies the current values before duration, frames and size go to zero; timestamp is
        // kept.
        final StreamInfo ret = new StreamInfo(this);

        this.duration = 0;
        this.frames   = 0;
        this.size     = 0;

        return ret;
    }
    
    @Override
    public String toString()
    {
        return "StreamInfo [" + timestamp + ", " + duration + ", " + frames +
               ", " + size + "]";
    }
}
