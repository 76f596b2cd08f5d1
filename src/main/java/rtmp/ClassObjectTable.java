package rtmp;

import com.quanoria.uv.amf.ClassObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The charm of a top:half bijection between index/objects. Handles capturing
 * ClassObjects into a separate table as it is common for class definitions to
 * be sent alone, then used again later. Our hashmap will maintain their index
 * regardless of paired instances of the class that they represent.
 */
public final class ClassObjectTable implements ReferenceTable {

    // The class index table.
    private Map<String, Integer> indexByClassName = null;

    // The class object table.
    private Map<String, ClassObject> objectByClassName = null;

    // The current index.
    private int nextIndex = 0;

    /**
     * Constructor.
     */
    public ClassObjectTable() {
        this(16);
    }

    /**
     * Constructor.
     *
     * @param tableSize the initial capacity of each map
     */
    public ClassObjectTable(int tableSize) {
        this.indexByClassName = new HashMap<String, Integer>(tableSize);
        this.objectByClassName = new HashMap<String, ClassObject>(tableSize);
    }

    // ---------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public int setAt(int index, Object obj) {
        // A negative index is handed back unchanged and nothing is stored.
        if (index < 0) {
            return index;
        }
        // Entries are keyed by class name, so a second ClassObject with the same name replaces the
        // first and takes the new index. Other objects are not stored but still use up an index
        // when added.
        if (obj instanceof ClassObject) {
            final ClassObject co = (ClassObject) obj;
            this.indexByClassName.put(co.className, index);
            this.objectByClassName.put(co.className, co);
        }
        return index;
    }

    /** {@inheritDoc} */
    @Override
    public int indexOf(Object obj) {
        // The defacto result.
        int result = -1;
        // Matches by class name, not identity: any ClassObject naming a stored class gets that
        // class's index.
        if (obj instanceof ClassObject) {
            final ClassObject co = (ClassObject) obj;
            final Integer index = this.indexByClassName.get(co.className);
            if (index != null) {
                // Non-obvious return.
                result = index;
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public Object get(int index) {
        // Linear scan over all stored names; null when no class holds this index.
        for (final Map.Entry<String, Integer> entry : this.indexByClassName.entrySet()) {
            if (index == entry.getValue().intValue()) {
                // Non-obvious return.
                return this.objectByClassName.get(entry.getKey());
            }
        }
        return null; // Non-obvious return.
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // Resets the next object index and removes all objects at all indexes.
        this.nextIndex = 0;
        this.indexByClassName.clear();
        this.objectByClassName.clear();
    }

    /** {@inheritDoc} */
    @Override
    public int add(Object obj) {
        // The counter advances even when nothing is stored, keeping indexes aligned with the order
        // of additions.
        return setAt(this.nextIndex++, obj);
    }

}
