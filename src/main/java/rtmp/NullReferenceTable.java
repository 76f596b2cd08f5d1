package rtmp;

/**
 * A table that keeps nothing: no value has an index.
 */
public final class NullReferenceTable implements ReferenceTable {

    @Override
    public int setAt(int index, Object value) {
        // Returns -1, as indexOf does, so no index is ever handed out.
        return -1;
    }

    @Override
    public int indexOf(Object value) {
        return -1;
    }

    @Override
    public Object get(int index) {
        // Always null, because nothing is stored.
        return null;
    }

    @Override
    public void clear() {
    }

    @Override
    public int add(Object value) {
        return -1;
    }
}
