package rtmp;

import rtmp.MessageBody.MessageHeader;

public interface ChunkBuffer {

    /**
     * Returns messages pushed into the buffer.
     * 
     * @return pushed message count
     */
    public abstract int getPushCount();

    /**
     * How many bytes the next chunk for this header's channel may carry.
     */
    public abstract int availableBytes( final MessageHeader header );

    /**
     * Returns the complete message once all chunks have arrived, otherwise null.
     */
    public abstract MessageBody push( final MessageBody packet );

    public abstract void setChunkSize( final int size );

    public abstract int getCompleteCount();

    public abstract void setWindowSize( final int size );

    public abstract void setHead(final MessageHeader header);

    public abstract int getChunkSize();

    public abstract MessageHeader getHead(final int channel);

    public abstract void setTail(final MessageHeader header);

    public abstract int getWindowSize();

    public abstract MessageHeader getTail(final int channel);

    /**
     * Records the header as last acknowledged on its channel and may rewrite its format.
     */
    public abstract void acknowledge( final MessageHeader header );

    public abstract MessageHeader getAcknowledged( final int channel );

    public abstract void remove( final int channel );

}
