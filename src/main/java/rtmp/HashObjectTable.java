package rtmp;

import java.util.HashMap;
import java.util.Map;

/**
 * The most efficient kind of object lookup, but can be a little memory
 * intensive. All values are kept in two hashmaps, indexed opposite ways for
 * quick lookup and one maps indices (values) to objects (keys) as desired.
 * Handles bijection (1:1), so assumes an object can only be at one index and
 * setting that index to another object will replace all relationships.
 */
public final class HashObjectTable implements ReferenceTable {

    // The object index table.
    private Map<Object, Integer> indexByObject = null;

    // The object table.
    private Map<Integer, Object> objectByIndex = null;

    // The current index.
    private int nextIndex = 0;

    /**
     * Constructor.
     */
    public HashObjectTable() {
        this.indexByObject = new HashMap<Object, Integer>(32);
        this.objectByIndex = new HashMap<Integer, Object>(32);
    }

    // ---------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public int setAt(int index, Object obj) {
        // Negative indexes are returned as is and never stored.
        if (index < 0) {
            return index;
        }
        // Lookups use equals and hashCode, so equal but distinct objects share one entry, unlike
        // the identity matching in SegmentedObjectTable.
        this.indexByObject.put(obj, index);
        this.objectByIndex.put(index, obj);
        return index;
    }

    /** {@inheritDoc} */
    @Override
    public int indexOf(Object obj) {
        final Integer index = this.indexByObject.get(obj);
        // Non-obvious return.
        return (index == null) ? -1 : index;
    }

    /** {@inheritDoc} */
    @Override
    public Object get(int index) {
        // An index that was never set reads as null.
        return this.objectByIndex.get(index);
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // Resets the next object index and removes all objects at all indexes.
        this.nextIndex = 0;
        this.indexByObject.clear();
        this.objectByIndex.clear();
    }

    /** {@inheritDoc} */
    @Override
    public int add(Object obj) {
        // Indexes count up from 0 until clear resets them, e.g. three adds give 0, 1, 2.
        return setAt(this.nextIndex++, obj);
    }

}
