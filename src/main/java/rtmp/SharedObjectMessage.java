package rtmp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Shared object message: a named shared object with its version,
 * persistence flag and a list of "events".
 */
public final class SharedObjectMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A single "event" on a shared object.
     */
    public static final class Event implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Event type.
         */
        public int type = 0;

        /**
         * The key used in this event if applicable.
         */
        public String key = null;

        /**
         * Event value.
         */
        public Object value = null;

        public Event(){
            //Empty Event
        }

        public Event( final int type ){
            this.type = type;
            this.key = null;
            this.value = null;
        }

        public Event( final int type, final String key, final Object value ){
            this.type = type;
            this.key = key;
            this.value = value;
        }

        /**
         * Events are considered equal when they have the same keys. Events with no
         * keys are equal only when they are the same object.
         *
         * @param obj
         *            the event to compare to
         */
        @Override
        public boolean equals(final Object obj) {
            if( obj == null )
                return false;
            if( obj == this )
                return true;
            if( !(obj instanceof Event) )
                return false;
            final Event rhs = (Event)obj;
            // Equality is by key only: type and value are ignored, and a null key is equal only to
            // the same instance (handled above).
            return key == null ? false : key.equals(rhs.key);
        }

        @Override
        public int hashCode() {
            // Consistent with equals: key-less events all hash to 0.
            return key == null ? 0 : key.hashCode();
        }

        @Override
        public String toString() {
            return "SharedObjectMessage.Event ["
                + type + "," + key + "," + (value instanceof Object[] ? Arrays.toString((Object[])value) : value) + "]";
        }
    }

    /**
     * Shared object name.
     */
    public String name = null;

    /**
     * The version of this shared object.
     */
    public int version = 0;

    /**
     * <tt>true</tt> if this object is persistent.
     */
    public boolean persistent = false;

    /**
     * The list of events for this shared object.
     */
    public List<Event> events = null;

    public SharedObjectMessage(){
        //Empty Message
    }

    public SharedObjectMessage( final String name, final int version, final boolean persistent ){
        // The default event list is a new mutable LinkedList; the four-argument constructor keeps
        // the caller's list without copying it.
        this(name, version, persistent, new LinkedList<Event>());
    }

    public SharedObjectMessage( final String  name, final int version, final boolean persistent, final List<Event> events )
    {
        this.name = name;
        this.version = version;
        this.persistent = persistent;
        this.events = events;
    }

    @Override
    public boolean equals(final Object anObject) {
        if( anObject == null )
            return false;
        if( anObject == this )
            return true;
        if( !(anObject instanceof SharedObjectMessage) )
            return false;
        return MessageComparator.isSameSharedObject(this, (SharedObjectMessage)anObject);
    }

    @Override
    public int hashCode() {
        // Case-sensitive hash with case-insensitive equals: names that differ only in case compare
        // equal but may hash differently.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // events is null after the no-argument constructor.
        return "SharedObjectMessage ["
            + name + "," + version + "," + persistent + "," + events + "]";
    }
}
