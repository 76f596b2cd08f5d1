package rtmp;

/**
 * A table of objects referred to by index.
 */
public interface ReferenceTable {

    /** Stores a value at the given index; returns the index. */
    int setAt(int index, Object value);

    /** @return the index of the value, or -1 */
    int indexOf(Object value);

    /**
     * Returns the value at an index given by add or setAt.
     */
    Object get(int index);

    void clear();

    /** Adds a value; returns its index. */
    int add(Object value);
}
