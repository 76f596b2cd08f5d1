package rtmp;

/**
 * The reference tables of an AMF reader or writer, by type: 0 to 3 for reading (AMF0 objects,
 * AMF3 objects, strings, traits), 4 to 7 for writing likewise.
 */
public interface AmfContext {

    int setAt(int type, int index, Object value);

    int indexOf(int type, Object value);

    Object get(int type, int index);

    void clearAll();

    void clear(int type);

    /**
     * Returns the new entry's index, which setAt can later overwrite in place.
     */
    int add(int type, Object value);
}
