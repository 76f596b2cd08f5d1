package rtmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class &mdash; Container class for miscellaneous tidbits.
 */
public final class ObjectConverter {

    /**
     * Empty array constant.
     */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    private ObjectConverter(){
        //Utility class
    }

    /**
     * Converts a singular object into a boolean. If <tt>o</tt> is an
     * array, converts first element of the array into a boolean. If
     * <tt>o</tt> is a boolean, then use it directly.
     * 
     * @param o
     *            object to convert
     * @return boolean
     */
    public static final Boolean toBoolean( final Object o ){
        if( o instanceof Boolean )
            return (Boolean)o;
        if( o instanceof Object[] ) {
            final Object[] params = (Object[])o;
            // An empty array gives null; nested arrays are unwrapped recursively through their
            // first element.
            return params.length > 0 ? toBoolean(params[0]) : null;
        }
        return null;
    }

    /**
     * Converts the extra field of the invocation into a map or, if the extra
     * field is null, the payload.
     *
     * @param call
     *            Invocation to examine
     * @return initialized properties object
     */
    public static final Map<String, Object> payloadToMap( final CommandMessage call ){
        // A non-null extra takes priority even when the payload is also set.
        return toMap(call.commandObject == null ? call.arguments : call.commandObject);
    }

    /**
     * Concatenates two objects an returns a result as a newly allocated array.
     * The result is equivalent to iterating through arrays and appending items
     * in the order of occurrence, from the first to the second.
     * <p>
     * If any of the parameters is <tt>null</tt>, then the other parameter is
     * converted into an array and returned; if both are <tt>null</tt>, an empty
     * array is returned. Otherwise convert both parameters to arrays
     * and concatenate them.
     * 
     * @param a
     *            first object to concatenate
     * @param b
     *            second object to concatenate
     * @return concatenated array
     */
    public static final Object[] concat( final Object a, final Object b ){
        // With one side null, the other side is returned by toArray, which may be the caller's own
        // array or the shared EMPTY_ARRAY rather than a new array.
        if( a == null )
            return toArray(b);
        if( b == null )
            return toArray(a);
        // Arrays are flattened one level only; for example, concat(new Object[]{1, 2}, 3) gives
        // [1, 2, 3].
        final ArrayList<Object> list = new ArrayList<Object>(16);
        if( a instanceof Object[] ) {
            for( final Object o : (Object[])a )
                list.add(o);
        } else {
            list.add(a);
        }
        if( b instanceof Object[] ) {
            for( final Object o : (Object[])b )
                list.add(o);
        } else {
            list.add(b);
        }

        return list.toArray();
    }

    /**
     * Converts a singular object into an integer. If <tt>o</tt> is an
     * array, converts first element of the array into an integer. If
     * <tt>o</tt> is an integer, then use it directly.
     * 
     * @param o
     *            object to convert
     * @return integer
     */
    public static final Integer toInteger( final Object o ){
        if( o instanceof Integer )
            return (Integer)o;
        if( o instanceof Object[] ) {
            final Object[] params = (Object[])o;
            // An empty array gives null; other numeric types such as Long also give null.
            return params.length > 0 ? toInteger(params[0]) : null;
        }
        return null;
    }

    /**
     * Converts a singular object into a string. If <tt>o</tt> is an
     * array, converts first element of the array into a string. If
     * <tt>o</tt> is a string, then use it directly.
     * 
     * @param o
     *            object to convert
     * @return string
     */
    public static final String toStringValue( final Object o ){
        if( o instanceof String )
            return (String)o;
        if( o instanceof Object[] ) {
            final Object[] params = (Object[])o;
            // An empty array gives null; non-strings are not converted with toString.
            return params.length > 0 ? toStringValue(params[0]) : null;
        }
        return null;
    }

    /**
     * Converts an object into a map. If <tt>o</tt> is already a map,
     * then use it directly. Otherwise create a <tt>HashMap&lt;&gt;(4)</tt>
     * with a single element:
     * <tt>"result"&nbsp;&mdash;&gt;&nbsp;o</tt>.
     *  
     * @param o
     *            object to convert
     * @return a map
     */
    public static final Map<String, Object> toMap( final Object o ){
        if( o instanceof Map )
            return (Map<String, Object>)o;
        final Map<String, Object> container = new HashMap<String, Object>(4);
        // A non-map, including null, is wrapped under the key "result".
        container.put("result", o);
        return container;
    }

    /**
     * Converts an object into an array. If <tt>o</tt> is <tt>null</tt>,
     * {@link #EMPTY_ARRAY} is returned. If <tt>o</tt> is an array, it
     * will be used directly. Otherwise wrap it into an array with a single
     * element being the source object.
     * 
     * @param o
     *            object to convert
     * @return an array
     */
    public static final Object[] toArray( final Object o ){
        // An existing array is returned as is, not copied; callers must not modify EMPTY_ARRAY's
        // contents or a caller's array by accident.
        return o == null ? EMPTY_ARRAY : (Object[])(o instanceof Object[] ? o : new Object[] {o});
    }

}
