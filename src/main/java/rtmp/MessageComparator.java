package rtmp;

/**
 * Utility class implements the low-level algorithms for comparing RTMP messages.
 */
public final class MessageComparator {

    private MessageComparator(){
        //Utility class
    }

    /**
     * Returns <tt>true</tt> if two specified invocations are the same.
     *
     * @param a
     *            first invocation to compare
     * @param b
     *            second invocation to compare
     * 
     * @return <tt>true</tt> if the invocations are the same
     */
    public static boolean isSameMessage(
            final CommandMessage a,
            final CommandMessage b)
    {
        // Invocations are compared by type, name, extra data and payload, in that order; a null
        // name on the first argument throws rather than returning false.
        if( a.transactionId != b.transactionId )
            return false;
        if( !a.name.equals(b.name) )
            return false;
        if( !ValueEquality.areEqual(a.commandObject, b.commandObject) )
            return false;
        if( !ValueEquality.areEqual(a.arguments, b.arguments) )
            return false;

        return true;
    }

    /**
     * Returns <tt>true</tt> if two specified shared object events are the same.
     * 
     * @param a
     *            first event to compare
     * @param b
     *            second event to compare
     * 
     * @return <tt>true</tt> if the events are the same
     */
    public static boolean isSameEvent(
            final SharedObjectMessage.Event a,
            final SharedObjectMessage.Event b)
    {
        // Compares type, key and value; this is stricter than Event.equals, which ignores type and
        // value.
        if( a.type != b.type )
            return false;
        if( !ValueEquality.areEqual(a.key, b.key) )
            return false;
        if( !ValueEquality.areEqual(a.value, b.value) )
            return false;

        return true;
    }

    /**
     * Returns <tt>true</tt> if two specified shared objects are the same.
     *
     * @param a
     *            first shared object to compare
     * @param b
     *            second shared object to compare
     * 
     * @return <tt>true</tt> if the shared objects are the same
     */
    public static boolean isSameSharedObject(
            final SharedObjectMessage a,
            final SharedObjectMessage b)
    {
        // Shared object names are compared case-insensitively, unlike invocation names; a null
        // name on the first argument throws.
        if( !a.name.equalsIgnoreCase(b.name) )
            return false;
        if( a.version != b.version )
            return false;
        if( a.persistent != b.persistent )
            return false;
        // Events must match in count and order, so the same events in a different order make the
        // objects unequal.
        if( a.events.size() != b.events.size() )
            return false;
        for( int i=0, len=a.events.size(); i<len; i++ ) {
            final SharedObjectMessage.Event ae = a.events.get(i), be = b.events.get(i);
            // Events are compared through isSameEvent (type, key and value), not through
            // Event.equals, which looks at keys only.
            if( !isSameEvent(ae, be) )
                return false;
        }

        return true;
    }

}
