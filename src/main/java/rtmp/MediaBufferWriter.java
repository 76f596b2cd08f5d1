package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.IOException;

/**
 * Used for run-time buffer optimization. Writes {@link MediaData} to a reusable
 * buffer, starting over at its beginning when the remaining space is not sufficient.
 */
public final class MediaBufferWriter {

    /** Allocated buffer to be reused. */
    private byte[] buffer = null;

    /** Used to modify the allocated buffer in {@link #buffer}. */
    private ByteArrayOutputStream output = null;

    /**
     * Constructor associates an allocated buffer with itself.
     * 
     * @param buffer
     *            byte array to be reused
     */
    public MediaBufferWriter(final byte[] buffer) {
        this.buffer = buffer;
        // With a null buffer, output stays null and writeToBuffer throws.
        this.output = buffer != null ? new ByteArrayOutputStream(buffer) : null;
    }

    /**
     * Writes media data after the previously written data in the buffer, or if space
     * is not sufficient, at the beginning of the buffer, and returns the saved media data.
     * 
     * @param mediaData
     *            the media data to write
     * 
     * @return saved media data
     * @throws IOException
     *             in case of I/O error
     */
    public MediaData writeToBuffer(final MediaData mediaData) throws IOException {
        final int mediaDataSize = mediaData.size();
        final int prevWrittenBytes = output.getWritten();
        // Restarts at offset 0 when the data would reach or pass the end, so at least one byte is
        // always left unused. Data larger than the whole buffer is still written from 0; whether
        // that overflows depends on the stream. A restart overwrites what earlier returned results
        // still point to.
        if( prevWrittenBytes + mediaDataSize >= buffer.length ) {
            output = new ByteArrayOutputStream(buffer);
            mediaData.write(output, 0, mediaDataSize);
            // The returned view shares the buffer and is valid only until a later write covers
            // that range.
            return new MediaDataByteArray(mediaData.rtime, mediaData.timestamp, new ByteArray(buffer, 0, mediaDataSize));
        } else {
            mediaData.write(output, 0, mediaDataSize);
            return new MediaDataByteArray(mediaData.rtime, mediaData.timestamp, new ByteArray(buffer, prevWrittenBytes, mediaDataSize));
        }
    }
}
