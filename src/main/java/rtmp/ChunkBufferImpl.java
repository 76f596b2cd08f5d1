package rtmp;

import java.util.HashMap;
import java.util.Map;

import rtmp.ChunkStream.ChunkHeader;

public final class ChunkBufferImpl implements ChunkBuffer {

    public static class Slot {

        /** Message being reassembled from chunks. */
        public PartialMessage partial = null;

        /** Active message head. */
        public ChunkHeader head = null;

        /** Last processed message tail. */
        public ChunkHeader tail = null;

        /** Last acknowledged message header. */
        public ChunkHeader acked = null;

        public final int index;
        public Slot( final int i ){
            this.index = i;
        }

        @Override
        public int hashCode() {
            return index;
        };
    }

    /** Chunk size of incoming messages */
    private int chunkSize = 128;
    /** Chunk size of outgoing messages */
    private int outgoingChunkSize = 128;

    /** Quick-chunk slot. */
    private Slot[] slots = new Slot[6];
    /** Slots for channels beyond the quick-chunk slots */
    private Map<Integer, Slot> overflow = null;

    /** Pushed message count */
    private int pushCount = 0;

    /** Acknowledged message count */
    private int completeCount = 0;

    public ChunkBufferImpl(){
        for( int i=0, len=slots.length; i<len; i++ )
            slots[i] = new Slot(i);
    }

    /**
     * Channels below 6 use fixed slots; higher channels get slots created on first use, so every
     * lookup returns a slot, never null.
     */
    private Slot slotAt( final int i ){
        if( i < slots.length )
            return slots[i];
        if( overflow == null )
            overflow = new HashMap<Integer, Slot>(32);
        Slot slot = overflow.get(i);
        if( slot != null )
            return slot;
        slot = new Slot(i);
        overflow.put(i, slot);
        return slot;
    }

    /**
     * Returns messages pushed into the buffer.
     * 
     * @return pushed message count
     */
    @Override
    public int getPushCount(){
        return pushCount;
    }

    @Override
    public int availableBytes( final ChunkHeader header ){
        final Slot slot = slotAt(header.channelId);
        if( slot.partial == null )
            return RtmpCodec.limitToLength(header, chunkSize);
        // The remaining bytes of the partial message, capped at one chunk.
        return Math.min(header.messageLength - slot.partial.getSize(), chunkSize);
    }

    @Override
    public ChunkStream push( final ChunkStream packet ){
        PartialMessage partial;
        pushCount++;
        final Slot slot = slotAt(packet.header.channelId);

        slot.tail = packet.header;

        // A packet that already holds the full length is returned at once without touching partial
        // state.
        if( packet.getSize() == packet.header.messageLength )
            return packet;

        if( slot.partial == null )
            slot.partial = new PartialMessage(packet.header, packet.header.messageLength / chunkSize + 1);

        slot.partial.add(packet);

        // Completion needs an exact size match; overshooting leaves the partial message open, so
        // null keeps being returned.
        if( slot.partial.getSize() == slot.partial.header.messageLength ) {
            partial = slot.partial;
            slot.partial = null;
            return partial;
        }

        // Null means more chunks are still needed.
        return null;
    }

    @Override
    public void setChunkSize( final int size ){
        chunkSize = size;
    }

    @Override
    public int getCompleteCount(){
        return completeCount;
    }

    @Override
    public void setOutgoingChunkSize( final int size ){
        this.outgoingChunkSize = size;
    }

    @Override
    public void setHead( final ChunkHeader header ){
        slotAt(header.channelId).head = header;
    }

    @Override
    public int getChunkSize(){
        return chunkSize;
    }

    @Override
    public ChunkHeader getHead( final int channel ){
        return slotAt(channel).head;
    }

    @Override
    public void setTail( final ChunkHeader header ){
        slotAt(header.channelId).tail = header;
    }

    @Override
    public int getOutgoingChunkSize(){
        return outgoingChunkSize;
    }

    @Override
    public ChunkHeader getTail( final int channel ){
        return slotAt(channel).tail;
    }

    @Override
    public void acknowledge( final ChunkHeader header ){
        final Slot slot = slotAt(header.channelId);
        // Only acknowledgement is synchronized per slot; the other slot accessors and counters are
        // not.
        synchronized( slot ){
            final ChunkHeader th = slot.acked;
            // Picks the header format from the previous acknowledged header on the same stream: 3
            // when length, type and timestamp all repeat, 2 when only the timestamp differs, 1
            // when length or type differ. Otherwise the format is left unchanged.
            if( th != null && th.messageStreamId == header.messageStreamId ){
                if( th.messageLength == header.messageLength && th.messageType == header.messageType ){
                    if( th.timestamp == header.timestamp )
                        header.format = 3;
                    else
                        header.format = 2;
                } else {
                    header.format = 1;
                }
            }
            slot.acked = header;
            completeCount++;
        }
    }

    @Override
    public ChunkHeader getAcknowledged( final int channel ){
        return slotAt(channel).acked;
    }

    @Override
    public void remove( final int channel ){
        // Only overflow slots are removed; the six fixed slots keep their state.
        if( overflow != null )
            overflow.remove(channel);
    }
}
