package com.quanoria.uv.client.rtmp.video;

import com.quanoria.uv.stream.MediaData;

/**
 * Receives what a played stream brings: audio and video frames, aggregate (FLV) messages and
 * data messages. Each method ignores its data unless overridden.
 */
public abstract class AbstractVideo
{
    /**
     * Subclasses override only the callbacks for the data they want; the rest drop it.
     */
    protected AbstractVideo()
    {
    }

    public void onAudioData(final MediaData data)
    {
    }

    public void onVideoData(final MediaData data)
    {
    }

    /**
     * @param data an aggregate message: FLV tags without the file header
     */
    public void onFlvData(final MediaData data)
    {
    }

    /**
     * Metadata and cue points arrive as objects, apart from the frame callbacks.
     */
    public void onMetaData(final Object metaData)
    {
    }

    public void onCuePoint(final Object cuePoint)
    {
    }

    /**
     * @param name the name of the data frame set by {@code @setDataFrame}
     */
    public void onSetDataFrame(final String name, final Object dataFrame)
    {
    }

    /**
     * Called once, when the stream has ended.
     */
    public void release()
    {
    }
}
