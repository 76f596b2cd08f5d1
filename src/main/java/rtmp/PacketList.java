package rtmp;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Grow-only array list. clear() keeps the old references, and get() does not check against size,
 * so indexes past count return stale packets or null instead of throwing.
 */
public final class PacketList extends AbstractList {

    /** Message packets. */
    private ChunkStream[] packets;

    /** Number of valid packets. */
    private int count;

    public PacketList() {
        this(16);
    }

    public PacketList(final int initialCapacity) {
        this.packets = new ChunkStream[initialCapacity];
        this.count = 0;
    }

    /**
     * Returns packet at the specified location in the list.
     * 
     * @param index
     *            packet location in the list
     * 
     * @return packet at the given location
     * @throws ArrayIndexOutOfBoundsException
     *             if index is out of bounds
     */
    public ChunkStream packetAt( final int index ){
        return packets[index];
    }

    /**
     * Typed {@link #add} with type cast.
     * 
     * @param packet
     *            message data
     * 
     * @return <tt>true</tt>
     * @see #add(Object)
     */
    public boolean addPacket( final ChunkStream packet ){
        if( count >= packets.length ){
            // Doubles the capacity; an initial capacity of 0 never grows and throws on the first
            // add.
            final ChunkStream[] temp = new ChunkStream[packets.length * 2];
            System.arraycopy(packets, 0, temp, 0, packets.length);
            packets = temp;
        }
        packets[count++] = packet;
        return true;
    }

    @Override
    public boolean add( final Object o ){
        return addPacket((ChunkStream)o);
    }

    @Override
    public void clear() {
        count = 0;
    }

    @Override
    public Object get( final int index ){
        return packetAt(index);
    }

    @Override
    public Iterator<ChunkStream> iterator() {
        return new PacketIterator();
    }

    public int size() {
        return count;
    }

    final class PacketIterator implements Iterator {

        /** Current index in the list. */
        private int index = 0;

        public PacketIterator(){
            //Nothing to setup
        }

        public ChunkStream nextPacket() {
            // The iterator reads the live count and array, so concurrent changes are not detected.
            if( index >= count )
                throw new NoSuchElementException();

            final ChunkStream result = packets[index++];
            return result;
        }

        public boolean hasNext() {
            return index < count;
        }

        public Object next() {
            return nextPacket();
        }

        /**
         * Removal through the iterator is not supported.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
