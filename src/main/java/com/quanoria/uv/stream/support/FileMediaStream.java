package com.quanoria.uv.stream.support;

import java.io.File;

/**
 * A media stream read from a file.
 */
public abstract class FileMediaStream
{
    /**
     * Fixed at construction. release does nothing unless a subclass overrides it.
     */
    protected final File file;

    protected FileMediaStream(final File file)
    {
        this.file = file;
    }

    /**
     * Releases the resources of this stream.
     */
    public void release()
    {
    }
}
