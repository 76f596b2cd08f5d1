package rtmp;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An invocation is either a notification (type <tt>0</tt>) or an invoke,
 * whose type holds the invocation ID.
 */
public final class Invocation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Invocation type: <tt>0</tt> for a notification, otherwise the invocation ID.
     */
    public int type = 0;

    /**
     * Invocation name.
     */
    public String name = null;

    public Object extra = null;

    /**
     * Additional payload.
     */
    public Object payload = null;

    public Invocation(){
        //Empty invocation
    }

    public Invocation( final int type, final String name, final Object extra, final Object payload ){
        this.type = type;
        this.name = name;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Constructs a notification; the given object is stored as {@link #extra}.
     *
     * @param name
     * @param payload
     */
    public Invocation( final String name, final Object payload ){
        // In this constructor the single object goes into extra and payload stays null, so
        // Invocation("x", p) does not equal Invocation("x", null, p).
        this.type = 0x00;
        this.name = name;
        this.extra = payload;
        this.payload = null;
    }

    /**
     * Constructs a notification with extra data and payload.
     *
     * @param name
     * @param extra
     * @param payload
     */
    public Invocation( final String name, final Object extra, final Object payload ){
        this.type = 0x00;
        this.name = name;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public boolean equals(final Object anObject) {
        if( anObject == null )
            return false;
        if( anObject == this )
            return true;
        if( !(anObject instanceof Invocation) )
            return false;
        return MessageComparator.isSameMessage(this, (Invocation)anObject);
    }

    @Override
    public int hashCode() {
        // A notification hashes by name and an invoke by its ID, so two equal objects always hash
        // alike; a null name in a notification throws here.
        return type == 0 ? name.hashCode() : type;
    }

    @Override
    public String toString() {
        // Array payloads are expanded for readability; array extras are printed by identity.
        return (type == 0 ? "Notify [" : "Invoke ["+type+",")
            + name + "," + extra + ","
            + (payload instanceof Object[] ? Arrays.toString((Object[])payload) : payload)
            + "]";
    }
}
