/*
 * Compares decoded AMF values by content, recursing through nested structures. isEqual settles
 * identity and null first, then compares class objects, arrays, lists and maps by recursing into
 * their parts. Anything else falls back to equals, so nested containers compare by the values they
 * hold rather than by identity. areEqual is a plain alias for isEqual.
 */
package rtmp;

import com.quanoria.uv.amf.ClassObject;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Compares AMF values by content: arrays, lists and maps element by element, class objects by
 * class name and properties.
 */
public final class ValueEquality {

    private ValueEquality() {
    }

    public static boolean areEqual(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Class objects match when their class names and property values match. The property
        // values go back through isEqual, so their nesting is compared as well.
        if (a instanceof ClassObject && b instanceof ClassObject) {
            final ClassObject x = (ClassObject) a, y = (ClassObject) b;
            return isEqual(x.className, y.className) && isEqual(x.propertyValues, y.propertyValues);
        }
        // Primitive arrays work too, because Array.get boxes each element. An int[] {1, 2} and an
        // Integer[] {1, 2} compare equal.
        if (a.getClass().isArray() && b.getClass().isArray()) {
            final int n = Array.getLength(a);
            if (n != Array.getLength(b)) {
                return false;
            }
            for (int i = 0; i < n; i++) {
                if (!isEqual(Array.get(a, i), Array.get(b, i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            final List<?> x = (List<?>) a, y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            // The sizes already match, so j runs out exactly when i does.
            for (Iterator<?> i = x.iterator(), j = y.iterator(); i.hasNext();) {
                if (!isEqual(i.next(), j.next())) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            final Map<?, ?> x = (Map<?, ?>) a, y = (Map<?, ?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (Map.Entry<?, ?> e : x.entrySet()) {
                // containsKey is checked separately because y.get returns null for a missing key
                // too. Without it, a null value in x would match an absent key in y.
                if (!y.containsKey(e.getKey()) || !isEqual(e.getValue(), y.get(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        // Mixed kinds, such as a List against an array, fall through to here and use the first
        // value's equals.
        return a.equals(b);
    }
}
