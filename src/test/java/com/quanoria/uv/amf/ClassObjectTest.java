/*
 * Checks that ClassObject and the AMF3 wrappers Array, ArrayCollection and ObjectProxy compare by
 * content. Nested lists, nested objects, Object arrays and byte arrays are built separately on
 * each side, so only a deep comparison makes the pairs equal.
 */
package com.quanoria.uv.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ClassObjectTest {

    /**
     * Each call puts in a new byte array, so two points can be equal only if byte arrays are
     * compared by content.
     */
    private static ClassObject point(double x, Object tags) {
        ClassObject o = new ClassObject("Point");
        o.propertyValues.put("x", x);
        o.propertyValues.put("tags", tags);
        o.propertyValues.put("raw", new byte[] { 1, 2 });
        return o;
    }

    @Test
    public void valuesCompareByContent() {
        // A fixed-size Arrays.asList and an ArrayList with the same elements, each holding a
        // nested point, must count as equal.
        assertEquals(point(1, Arrays.asList("a", point(2, null))), point(1, new ArrayList<Object>(Arrays.asList("a", point(2, null)))));
        assertNotEquals(point(1, Arrays.asList("a")), point(1, Arrays.asList("b")));
        // The same property map under a different class name must not be equal.
        assertNotEquals(point(1, null), new ClassObject("Other", point(1, null).propertyValues));

        Map<String, Object> m1 = new LinkedHashMap<String, Object>(), m2 = new LinkedHashMap<String, Object>();
        m1.put("p", point(3, null));
        m2.put("p", point(3, null));
        // Each list holds one Object[] with a point inside, so equality has to look into arrays
        // nested in lists.
        List<Object> l1 = new ArrayList<Object>(Arrays.asList((Object) new Object[] { point(4, null) }));
        List<Object> l2 = new ArrayList<Object>(Arrays.asList((Object) new Object[] { point(4, null) }));
        assertEquals(new Array(m1, l1), new Array(m2, l2));
        assertEquals(new ArrayCollection(l1), new ArrayCollection(l2));
        assertEquals(new ObjectProxy(m1), new ObjectProxy(m2));
        // One extra key in the second map is enough to make the proxies unequal.
        m2.put("q", 1);
        assertNotEquals(new ObjectProxy(m1), new ObjectProxy(m2));
    }
}
