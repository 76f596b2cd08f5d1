/*
 * Declares the chunk state that message reading and writing share for each channel: incoming and
 * outgoing chunk sizes, reassembly through push, each channel's head, tail and last acknowledged
 * header, and counters for pushes and acknowledgements.
 */
package rtmp;

import rtmp.ChunkStream.ChunkHeader;

public interface ChunkBuffer {

    /**
     * Returns messages pushed into the buffer.
     * 
     * @return pushed message count
     */
    public abstract int getPushCount();

    public abstract int availableBytes( final ChunkHeader header );

    /**
     * In ChunkBufferImpl, returns the whole message once all its bytes have arrived, and null
     * while chunks are still missing.
     */
    public abstract ChunkStream push( final ChunkStream packet );

    public abstract void setChunkSize( final int size );

    public abstract int getCompleteCount();

    public abstract void setOutgoingChunkSize( final int size );

    public abstract void setHead(final ChunkHeader header);

    public abstract int getChunkSize();

    public abstract ChunkHeader getHead(final int channel);

    public abstract void setTail(final ChunkHeader header);

    public abstract int getOutgoingChunkSize();

    public abstract ChunkHeader getTail(final int channel);

    public abstract void acknowledge( final ChunkHeader header );

    public abstract ChunkHeader getAcknowledged( final int channel );

    public abstract void remove( final int channel );

}
