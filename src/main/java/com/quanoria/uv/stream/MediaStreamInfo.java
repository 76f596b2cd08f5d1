package com.quanoria.uv.stream;

import java.io.Serializable;

public final class MediaStreamInfo
    implements Serializable
{
    /**
     * Version constant of this class.
     */
    private static final long VERSION = 1L;
    
    public final long stimestamp;
    public final StreamInfo audio;
    public final StreamInfo video;
    public final StreamInfo data;
    
    /**
     * Constructor.
     */
    public MediaStreamInfo()
    {
        this(0);
    }
    
    /**
     * Constructor.
     *
     * @param stimestamp
     *    timestamp of this piece of stream
     */
    public MediaStreamInfo(final long stimestamp)
    {
        // Each channel starts with an empty StreamInfo.
        this.stimestamp = stimestamp;
        
        this.audio = new StreamInfo();
        this.video = new StreamInfo();
        this.data  = new StreamInfo();
    }
    
    /**
     * Constructor.
     *
     * @param stimestamp
     *    timestamp of this piece of stream
     * @param previous
     *    previous state
     */
    public MediaStreamInfo(final long            stimestamp,
                           final MediaStreamInfo previous)
    {
        this.stimestamp = stimestamp;
        
        // Copies the channel counters, so later changes to previous do not show here.
        this.audio = new StreamInfo(previous.audio);
        this.video = new StreamInfo(previous.video);
        this.data  = new StreamInfo(previous.data);
    }
    
    /**
     * Constructor.
     *
     * @param previous
     *    previous state
     */
    public MediaStreamInfo(final MediaStreamInfo previous)
    {
        this(previous.stimestamp, previous);
    }
    
    /**
     * Convenience method for calculating bitrate.
     *
     * @param diff_timestamp
     *    millisecond interval
     * @param curr
     *    current stream info in millis. interval
     * @param prev
     *    previous stream info in millis. interval
     *
     * @return  bitrate in bytes per second
     */
    public static int calculateBitrate(final long       diff_timestamp,
                                       final StreamInfo curr,
                                       final StreamInfo prev)
    {
        // Bytes added between the two snapshots, scaled to a second; e.g. 50000 more bytes over
        // 2000 ms gives 25000. A zero interval gives 0 instead of a division error.
        return diff_timestamp == 0 ? 0 :
                             (int)((curr.size - prev.size) * 1000 / diff_timestamp);
    }
    
    /**
     * @param stream
     *    stream info
     * @param mediaData
     *    media data
     *
     * @return  time difference to the previous frame
     */
    public static int processMediaData(final StreamInfo stream,
                                       final MediaData mediaData)
    {
        int diff = 0;
        
        // *** skip empty packets
        if (mediaData.size() == 0)
        {
            // Empty packets still count as frames but add no size and leave duration alone; their
            // own rtime is returned.
            ++stream.frames;
            
            return mediaData.rtime;
        }
        
        // *** set timestamp when the first frame has arrived
        if (stream.frames == 0)
        {
            // The first non-empty frame sets the wall-clock start and forces its rtime to 0, so it
            // returns a difference of 0.
            stream.timestamp = System.currentTimeMillis();
            stream.duration  = 0;
            
            mediaData.rtime  = 0;
        }
        else
        {
            if (mediaData.hasAbsoluteTimestamp())
            {
                // With an absolute timestamp, duration jumps to that timestamp and the difference
                // is measured against the old duration.
                diff            = (int)(mediaData.timestamp - stream.duration);
                stream.duration = mediaData.timestamp;
            }
            else // mediaData has timestamp delta (rtime)
            {
                if (mediaData.rtime >= 0)
                {
                    // Deltas above 5000 ms are taken as absolute positions rather than increments;
                    // e.g. rtime 6000 with duration 5800 gives diff 200 and duration 6000.
                    if (mediaData.rtime > 5000)
                    {
                        diff            = (int)(mediaData.rtime - stream.duration);
                        stream.duration = mediaData.rtime;
                    }
                    else
                    {
                        // A normal delta: e.g. duration 1000 plus rtime 40 gives duration 1040 and
                        // diff 40.
                        diff            = (int)(mediaData.rtime);
                        stream.duration = mediaData.rtime + stream.duration;
                    }
                }
                else
                {
                    // A negative rtime still moves duration back but the returned diff stays 0.
                    stream.duration = mediaData.rtime + stream.duration;
                }
            }
        }
        
        ++stream.frames;
        
        stream.size += mediaData.size();
        
        return diff;
    }
    
    /**
     * @param stream
     *    stream info
     * @param timestamp
     *    timestamp
     * @param size
     *    size
     */
    public static void processMediaData(final StreamInfo stream,
                                        final long       timestamp,
                                        final int        size)
    {
        // *** set timestamp when the first frame has arrived
        if (stream.frames == 0)
        {
            stream.timestamp = System.currentTimeMillis();
            stream.duration  = 0;
        }
        else
        {
            // Here duration is set to the given timestamp, not added to it.
            stream.duration = timestamp;
        }
        
        ++stream.frames;
        
        stream.size += size;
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
        
        if (!(o instanceof MediaStreamInfo))
        {
            return false;
        }
        
        final MediaStreamInfo other = (MediaStreamInfo) o;

        if (this.stimestamp != other.stimestamp)
        {
            return false;
        }
        
        if (!this.audio.equals(other.audio))
        {
            return false;
        }
        
        if (!this.video.equals(other.video))
        {
            return false;
        }
        
        if (!this.data.equals(other.data))
        {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses only stimestamp, which equality also compares, so equal objects hash alike.
        return (int) this.stimestamp;
    }

    /**
     * @return  snapshot of the current state
     */
    public MediaStreamInfo reset()
    {
        // The snapshot is taken before the counters are cleared; only duration, frames and size
        // are cleared, and stimestamp and each channel timestamp are kept.
        final MediaStreamInfo ret = new MediaStreamInfo(this);

        audio.reset();
        video.reset();
        data.reset();

        return ret;
    }
    
    @Override
    public String toString()
    {
        return "MediaStreamInfo [" + stimestamp + ", " + audio + ", " +
               video + ", " + data + "]";
    }
}
