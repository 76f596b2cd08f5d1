package com.quanoria.uv.stream.support;

import rtmp.RtmpCodec;
import rtmp.LimitedInputStream;
import rtmp.ReferenceTables;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A media stream reading FLV file.
 *
 */
final public class FlvFileMediaStream
    extends FileMediaStream
    implements IMediaStream
{
    /**
     * File input stream.
     */
    private InputStream input         = null;
    
    /**
     * Last read FLV tag timestamp.
     */
    private long        lastTimestamp = 0;
    
    /**
     * Last read FLV audio tag timestamp.
     */
    private long        lastAudioTimestamp = 0;

    /**
     * Last read FLV video tag timestamp.
     */
    private long        lastVideoTimestamp = 0;
    
    /**
     * Length of the FLV file in bytes.
     */
    private long        fileLength = 0;

    /**
     * Tag dispatcher.
     */
    private TagDispatcher    tagDispatcher = null;

    /**
     * Listener to pass the retrieved media data to.
     */
    private IMediaStream.IListener listener = null;

    /**
     * Constructor.
     *
     * @param path
     *    path of the FLV file to read
     * @param bufferSize
     *    buffer size
     *
     * @throws Exception
     *    if something goes wrong
     */
    public FlvFileMediaStream(final String path, final int bufferSize)
        throws Exception
    {
        this(new File(path), bufferSize);
    }
    
    /**
     * Constructor.
     *
     * @param path
     *    path of the FLV file to play
     *
     * @throws Exception
     *    if something goes wrong
     */
    public FlvFileMediaStream(final String path)
        throws Exception
    {
        this(new File(path));
    }
    
    /**
     * Constructor.
     *
     * @param file
     *    file to play
     *
     * @throws Exception
     *    if something goes wrong
     */
    public FlvFileMediaStream(final File file)
        throws Exception
    {
        this(file, -1);
    }
    
    /**
     * Constructor.
     *
     * @param file
     *    file to play
     * @param bufferSize
     *    buffer size
     *
     * @throws Exception
     *    if something goes wrong
     */
    public FlvFileMediaStream(final File file, final int bufferSize)
        throws Exception
    {
        super(file);
        
        // The file length is the upper bound used to reject implausible tag sizes.
        fileLength = file.length();
        
        // Buffer sizes under 128 KiB, including the default of -1, read the file without a
        // BufferedInputStream.
        input = bufferSize < 128 * 1024 ? new FileInputStream(file) :
                    new BufferedInputStream(new FileInputStream(file),
                                            bufferSize);
        
        tagDispatcher = new TagDispatcher();
        
        // Reads the header up front, so a bad header makes the constructor throw.
        Flv.readHeader(input);
    }
    
    /**
     * Releases the resources allocated by this object.
     */
    @Override
    public void release()
    {
        try
        {
            if (input != null)
            {
                input.close();

                // Cleared so retrieve returns false and a second release does not close the stream
                // again.
                input = null;
            }
        }
        catch (IOException ex)
        {
            // *** do nothing
        }

        super.release();
    }
    
    /**
     * Method <code>retrieve</code> allows the callee to pull data out of the
     * receiver.
     *
     * @param  listener
     *         listener to pass the retrieved media data to
     * @return {@code true} if data has been successfully read out of this
     *         media stream, otherwise {@code false}
     */
    @Override
    public boolean retrieve(final IMediaStream.IListener listener)
    {
        if (input == null)
        {
            return false;
        }
        
        // Tag callbacks run inside readTag and report to the listener saved here.
        this.listener = listener;
        
        try
        {
            if (Flv.readTag(input, tagDispatcher) > 0)
            {
                return true;
            }

            // A read count of 0 or less is taken as the end of the stream and is reported once per
            // call with the last tag timestamp.
            listener.onEnd(this.lastTimestamp);

            return false;
        }
        catch (Exception ex)
        {
            listener.onException(this.lastTimestamp, ex);
        }

        return false;
    }

    final class TagDispatcher
        extends Flv.TagProcessorAdapter
    {
        public TagDispatcher()
        {
            super();

            // *** empty
        }

        @Override
        public void onTag(final int      tag,
                          final int      size,
                          final long     timestamp,
                          final int      streamId,
                          final InputStream stream)
            throws IOException
        {
            FlvFileMediaStream.this.lastTimestamp = timestamp;

            // Checks audio and video sizes before allocating, so a corrupt size cannot ask for
            // more than the whole file.
            if ((tag == Flv.Tag.TYPE_AUDIO || tag == Flv.Tag.TYPE_VIDEO) &&
                (size < 0 || size > FlvFileMediaStream.this.fileLength))
            {
                throw new IOException("Invalid FLV tag size: " + size);
            }

            switch (tag)
            {
                // *** audio tag
                case Flv.Tag.TYPE_AUDIO:
                {
                    final ByteArray payload = new ByteArray(size);
                    // rtime is the gap to the previous audio tag; the first audio tag gets its
                    // full timestamp, as the last one starts at 0.
                    final MediaDataByteArray data =
                        new MediaDataByteArray((int)
                                               (timestamp -
                                                lastAudioTimestamp),
                                               timestamp,
                                               payload);
                    // One read call; a short read leaves the rest of the payload unfilled.
                    stream.read(payload.array,
                                payload.offset,
                                payload.length);
                    
                    FlvFileMediaStream.this.lastAudioTimestamp = timestamp;
                    
                    FlvFileMediaStream.this.listener.onAudioData(data);
                    
                    break;
                }

                // *** video tag
                case Flv.Tag.TYPE_VIDEO:
                {
                    final ByteArray payload = new ByteArray(size);
                    // Video keeps its own previous timestamp, so audio and video deltas are
                    // counted separately.
                    final MediaDataByteArray data =
                        new MediaDataByteArray((int)
                                               (timestamp -
                                                lastVideoTimestamp),
                                               timestamp,
                                               payload);
                    stream.read(payload.array,
                                payload.offset,
                                payload.length);
                    
                    FlvFileMediaStream.this.lastVideoTimestamp = timestamp;
                    
                    FlvFileMediaStream.this.listener.onVideoData(data);
                    
                    break;
                }

                // *** script data tag
                case Flv.Tag.TYPE_DATA:
                {
                    final LimitedInputStream lis =
                                new LimitedInputStream(stream, size);

                    try
                    {
                        // Errors while decoding the script data are swallowed; the remaining bytes
                        // are still skipped below.
                        FlvFileMediaStream.this.listener.onNotify(
                            RtmpCodec.readCommand(lis, new ReferenceTables(), null));
                    }
                    catch (Exception ex)
                    {
                        // *** do nothing
                    }

                    // Whatever the decoder left unread in this tag is skipped so the next tag
                    // starts in the right place.
                    final int bytesToSkip = lis.available();

                    if (bytesToSkip <= 0)
                    {
                        return;
                    }

                    stream.skip(bytesToSkip);

                    break;
                }

                // *** ignore all the rest
                default:
                {
                    // Unknown tags are skipped whole, using the tag size as the limit.
                    final LimitedInputStream lis =
                                new LimitedInputStream(stream, size);

                    final int bytesToSkip = lis.available();

                    if (bytesToSkip <= 0)
                    {
                        return;
                    }

                    stream.skip(bytesToSkip);

                    break;
                }
            }
        }
    }
}
