package rtmp;

/**
 *
 * This class is a context which uses its own {@link SegmentedObjectTable}
 * instances per object type to maintain dynamic object lookup tables.
 */
public final class ReferenceTables implements AmfContext {

    // Shared table used in place of every disabled table.
    private static final ReferenceTable NO_OP_TABLE = new NullReferenceTable();

    // The object reference lookup tables.
    private ReferenceTable[] tables = null;

    /**
     * Constructor.
     */
    public ReferenceTables() {
        // Defaults to all eight tables being real.
        this(true);
    }

    /**
     * Constructor.
     *
     * @param isReadable the object tables cannot be read when this is false
     */
    public ReferenceTables(boolean isReadable) {
        // Type codes run 0 to 7. Any other type throws ArrayIndexOutOfBoundsException in every
        // accessor below.
        this.tables = new ReferenceTable[8];
        // Tables 0 and 4 are always real tables; the others are disabled
        // unless readable.
        this.tables[0] = new SegmentedObjectTable();
        this.tables[1] = (isReadable) ? new SegmentedObjectTable() : NO_OP_TABLE;
        this.tables[2] = (isReadable) ? new SegmentedObjectTable() : NO_OP_TABLE;
        this.tables[3] = (isReadable) ? new SegmentedObjectTable() : NO_OP_TABLE;
        this.tables[4] = new SegmentedObjectTable();
        this.tables[5] = (isReadable) ? new SegmentedObjectTable() : NO_OP_TABLE;
        // When enabled, table 6 matches by equality and table 7 by class name. Tables 0 to 5 match
        // by identity.
        this.tables[6] = (isReadable) ? new HashObjectTable() : NO_OP_TABLE;
        this.tables[7] = (isReadable) ? new ClassObjectTable() : NO_OP_TABLE;

    }

    // ---------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public int setAt(int type, int index, Object value) {
        return this.tables[type].setAt(index, value);
    }

    /** {@inheritDoc} */
    @Override
    public int indexOf(int type, Object value) {
        return this.tables[type].indexOf(value);
    }

    /** {@inheritDoc} */
    @Override
    public Object get(int type, int index) {
        return this.tables[type].get(index);
    }

    /** {@inheritDoc} */
    @Override
    public void clearAll() {
        // This also clears the shared NO_OP_TABLE, which is the same instance in every context.
        for (ReferenceTable table : this.tables) {
            table.clear();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void clear(int type) {
        this.tables[type].clear();
    }

    /** {@inheritDoc} */
    @Override
    public int add(int type, Object value) {
        return this.tables[type].add(value);
    }

}
