package rtmp;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An invocation is either a notification (type <tt>0</tt>) or an invoke,
 * whose type holds the invocation ID.
 */
public final class CommandMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * CommandMessage type: <tt>0</tt> for a notification, otherwise the invocation ID.
     */
    public int transactionId = 0;

    /**
     * CommandMessage name.
     */
    public String name = null;

    /**
     * Set from extra, or from the only object given to the two-argument constructor.
     */
    public Object commandObject = null;

    /**
     * Additional payload.
     */
    public Object arguments = null;

    /**
     * All fields keep their defaults, transactionId 0 and a null name, so hashCode throws until a
     * name is set.
     */
    public CommandMessage(){
        //Empty invocation
    }

    /**
     * type becomes transactionId: 0 makes a notification, and any other value is an invoke ID.
     */
    public CommandMessage( final int type, final String name, final Object extra, final Object payload ){
        this.transactionId = type;
        this.name = name;
        this.commandObject = extra;
        this.arguments = payload;
    }

    /**
     * Constructs a notification; the given object is stored as {@link #commandObject}.
     *
     * @param name
     * @param payload
     */
    public CommandMessage( final String name, final Object payload ){
        // In this constructor the single object goes into extra and payload stays null, so
        // CommandMessage("x", p) does not equal CommandMessage("x", null, p).
        this.transactionId = 0x00;
        this.name = name;
        this.commandObject = payload;
        this.arguments = null;
    }

    /**
     * Constructs a notification with extra data and payload.
     *
     * @param name
     * @param extra
     * @param payload
     */
    public CommandMessage( final String name, final Object extra, final Object payload ){
        this.transactionId = 0x00;
        this.name = name;
        this.commandObject = extra;
        this.arguments = payload;
    }

    @Override
    public boolean equals(final Object anObject) {
        if( anObject == null )
            return false;
        if( anObject == this )
            return true;
        if( !(anObject instanceof CommandMessage) )
            return false;
        // Null and non-CommandMessage values are never equal; all other cases are decided by
        // MessageComparator.
        return MessageComparator.isSameMessage(this, (CommandMessage)anObject);
    }

    @Override
    public int hashCode() {
        // A notification hashes by name and an invoke by its ID, so two equal objects always hash
        // alike; a null name in a notification throws here.
        return transactionId == 0 ? name.hashCode() : transactionId;
    }

    @Override
    public String toString() {
        // Array payloads are expanded for readability; array extras are printed by identity.
        return (transactionId == 0 ? "Notify [" : "Invoke ["+transactionId+",")
            + name + "," + commandObject + ","
            + (arguments instanceof Object[] ? Arrays.toString((Object[])arguments) : arguments)
            + "]";
    }
}
