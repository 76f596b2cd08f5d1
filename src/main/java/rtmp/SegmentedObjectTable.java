package rtmp;

import java.util.ArrayList;
import java.util.List;

/**
 * A straightforward, segmented object->index and index->object table which can
 * dynamically grow as needed. Handles bijection (1:1), so assumes an object can
 * only be at one index and setting that index to another object will replace
 * all relationships.
 */
public final class SegmentedObjectTable implements ReferenceTable {

    // Segmented baby.
    private List<Object[]> chunks = null;

    // The current index.
    private int nextIndex = 0;

    // Hold how many elements per table chunk.
    private final int chunkSize;

    /**
     * Constructor.
     */
    public SegmentedObjectTable() {
        this(16);
    }

    /**
     * Constructor.
     *
     * @param chunkSize the number of elements contained in each segment
     */
    public SegmentedObjectTable(int chunkSize) {
        this.chunkSize = chunkSize;
        this.chunks = new ArrayList<Object[]>(8);
    }

    // ---------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public int setAt(int index, Object obj) {
        // Negative indexes are returned without storing anything.
        if (index < 0) {
            return index;
        }
        // Determine the array we're looking for.
        int chunk = index / chunkSize;
        // While we have not reached our array bound...
        while (chunk >= this.chunks.size()) {
            // Make new segments.
            this.chunks.add(new Object[chunkSize]);
        }
        // With 16-element chunks, index 37 lands in chunk 2, slot 5. The loop above first grows
        // the list to three chunks.
        this.chunks.get(chunk)[index % chunkSize] = obj;
        return index;
    }

    /** {@inheritDoc} */
    @Override
    public int indexOf(Object obj) {
        // Matches by identity and stops at the first empty slot. Only objects in the unbroken run
        // from index 0 are found, and null is never found.
        for (int i = 0, n = chunks.size(); i < n; ++i) {
            Object[] eles = chunks.get(i);
            for (int j = 0, cnt = eles.length; j < cnt; ++j) {
                // Here we reached the first uninitialized instance.
                if (eles[j] == null) {
                    // Fail fast.
                    return -1;
                }
                // I want to test if the same instance is used here.
                if (eles[j] == obj) {
                    // With 16-element chunks, chunk 2, slot 5 maps back to index 37.
                    return i * chunkSize + j;
                }
            }
        }
        return -1;
    }

    /** {@inheritDoc} */
    @Override
    public Object get(int index) {
        final int chunk = index / chunkSize;
        // Indexes past the last chunk read as null instead of throwing.
        if (chunk < 0 || chunk >= this.chunks.size()) {
            return null;
        }
        final Object[] eles = this.chunks.get(chunk);
        if (eles == null) {
            return null;
        }
        return eles[index % chunkSize];
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // Resets the next object index and removes all objects at all indexes.
        this.nextIndex = 0;
        // Drops every chunk, so later setAt calls allocate fresh ones.
        this.chunks.clear();
    }

    /** {@inheritDoc} */
    @Override
    public int add(Object obj) {
        return setAt(this.nextIndex++, obj);
    }

}
