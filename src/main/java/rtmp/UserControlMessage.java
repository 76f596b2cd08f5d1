package rtmp;

import java.io.Serializable;
import java.util.Arrays;

/**
 * User control message: an event type with up to three integer parameters
 * and optional data.
 */
public final class UserControlMessage implements Serializable {

    /**
     * Stream begin event type.
     */
    public static final short TYPE_STREAM_BEGIN = 0;

    /**
     * Stream EOF event type.
     */
    public static final short TYPE_STREAM_EOF = 1;

    /**
     * Stream dry event type.
     */
    public static final short TYPE_STREAM_DRY = 2;

    /**
     * Set buffer length event type.
     */
    public static final short TYPE_SET_BUFFER_LENGTH = 3;

    /**
     * Stream is recorded event type.
     */
    public static final short TYPE_STREAM_IS_RECORDED = 4;

    /**
     * Ping request event type.
     */
    public static final short TYPE_PING_REQUEST = 6;

    /**
     * Ping response event type.
      */
    public static final short TYPE_PING_RESPONSE = 7;

    /**
     * Event type code 26.
     */
    public static final short TYPE_SWF_VERIFY = 26;

    /**
     * Event type code 27.
     */
    public static final short TYPE_SWF_VERIFY_RESPONSE = 27;

    /**
     * Buffer empty event type.
     */
    public static final short TYPE_BUFFER_EMPTY = 31;

    /**
     * Buffer full event type.
     */
    public static final short TYPE_BUFFER_FULL = 32;

    private static final long serialVersionUID = 1L;

    /**
     * Event type.
     */
    public final int eventType;

    /**
     * First parameter. Its meaning varies depending on the {@link #eventType}.
     */
    public final int param1;

    /**
     * Second parameter. Its meaning varies depending on the {@link #eventType};
     * <tt>-1</tt> if not given.
     */
    public final int param2;

    /**
     * Third parameter. Its meaning varies depending on the {@link #eventType};
     * <tt>-1</tt> if not given.
     */
    public final int param3;

    /**
     * Event data; compared as a byte array.
     */
    public Object data = null;

    public UserControlMessage( final int eventType, final int param1 ) {
        // Parameters that are not given are stored as -1.
        this(eventType, param1, -1);
    }

    public UserControlMessage( final int eventType, final int param1, final int param2) {
        this(eventType, param1, param2, -1);
    }

    public UserControlMessage( final int eventType, final int param1, final int param2, final int param3 ){
        this.eventType = eventType;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    @Override
    public boolean equals(final Object obj) {
        if( obj == null )
            return false;
        if( obj == this )
            return true;
        if( !(obj instanceof UserControlMessage) )
            return false;
        final UserControlMessage rhs = (UserControlMessage)obj;
        if( eventType != rhs.eventType )
            return false;
        if( param1 != rhs.param1 )
            return false;
        if( param2 != rhs.param2 )
            return false;
        if( param3 != rhs.param3 )
            return false;
        // Data counts only when this side has it: when this.data is null the other side's data is
        // ignored, so equals is not symmetric. Non-null data must be a byte[] or the cast throws.
        if( data != null ){
            if( rhs.data == null )
                return false;
            else if( !Arrays.equals((byte[])data, (byte[])rhs.data) )
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Plain sum, so messages with swapped parameters collide; data is not hashed.
        int hash = 0;
        hash += eventType;
        hash += param1;
        hash += param2;
        hash += param3;
        return hash;
    }

    @Override
    public String toString() {
        return "UserControlMessage [" + eventType + "," + param1 + "," + param2 + "," + param3 + "]";
    }
}
