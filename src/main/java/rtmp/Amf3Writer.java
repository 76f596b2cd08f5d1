/*
 * Encodes Java values as AMF3 and keeps the writer-side reference tables of an AmfContext up to
 * date, so a repeated string, object or trait set is written as an index. write chooses the marker
 * for simple values and passes everything else to writeComplex, which registers each object at the
 * point where a reader creates it. That keeps the indices of both sides aligned, also when a value
 * refers back to its own container. Nested values go back through write with no 0x11 prefix.
 */
package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.Undefined;
import com.quanoria.uv.amf.XMLDocument;
import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * An AMF3 encoder, the mirror of {@link Amf3Decoder}: table 5 holds objects,
 * table 6 strings and table 7 class traits. Maps are written as anonymous
 * dynamic objects, lists and arrays as dense arrays, class objects as sealed
 * typed objects.
 */
public final class Amf3Writer {

    private Amf3Writer() {
        // Locked.
    }

    /**
     * Writes a value with its AMF3 type marker.
     *
     * @param prefix
     *            whether the AMF0 0x11 marker goes first
     */
    public static void write(DataOutput out, Object value, boolean prefix, AmfContext context,
            IObjectCreator creator) throws IOException {
        if (prefix) {
            // 0x11 lets the value sit inside an AMF0 stream.
            out.writeByte(0x11);
        }
        // A Character is sent as a one-character string.
        if (value instanceof Character) {
            value = value.toString();
        }
        // Markers: 1 null, 0 undefined, 2 false, 3 true.
        if (value == null) {
            out.writeByte(1);
        } else if (value instanceof Undefined) {
            out.writeByte(0);
        } else if (value instanceof Boolean) {
            out.writeByte(((Boolean) value) ? 3 : 2);
        } else if ((value instanceof Integer || value instanceof Short || value instanceof Byte)
                && ((Number) value).intValue() >= -(1 << 28) && ((Number) value).intValue() < (1 << 28)) {
            // Only Integer, Short and Byte in [-2^28, 2^28) take the integer marker. Long values
            // and ints outside the range are written as doubles. The mask stores negatives as
            // 29-bit two's complement, so -1 becomes 0x1fffffff.
            out.writeByte(4);
            writeUint29(out, ((Number) value).intValue() & 0x1fffffff);
        } else if (value instanceof Number) {
            out.writeByte(5);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            out.writeByte(6);
            writeString(out, (String) value, context);
        } else {
            writeComplex(out, value, context, creator);
        }
    }

    /**
     * Writes a 29-bit integer in one to four bytes, as Amf3Decoder.readUint29 reads it.
     */
    public static void writeUint29(DataOutput out, int value) throws IOException {
        // The first three forms carry 7 bits per byte, and the high bit means that more bytes
        // follow. For example, 300 gives 0x82 0x2C. The fourth byte carries a full 8 bits, so
        // 0x1fffffff gives FF FF FF FF.
        if (value < 0x80) {
            out.writeByte(value);
        } else if (value < 0x4000) {
            out.writeByte((value >> 7) | 0x80);
            out.writeByte(value & 0x7f);
        } else if (value < 0x200000) {
            out.writeByte((value >> 14) | 0x80);
            out.writeByte(((value >> 7) & 0x7f) | 0x80);
            out.writeByte(value & 0x7f);
        } else {
            out.writeByte(((value >> 22) & 0x7f) | 0x80);
            out.writeByte(((value >> 15) & 0x7f) | 0x80);
            out.writeByte(((value >> 8) & 0x7f) | 0x80);
            out.writeByte(value & 0xff);
        }
    }

    /**
     * Writes a string without a type marker, or a reference to an earlier one.
     */
    public static void writeString(DataOutput out, String value, AmfContext context) throws IOException {
        if (value.length() == 0) {
            // The byte 0x01 is a zero length with the inline bit set. Since the empty string is
            // never added to table 6, its indices stay aligned with the reader.
            out.writeByte(1); // the empty string is never referenced
            return;
        }
        final int index = context.indexOf(6, value);
        if (index >= 0) {
            // A reference is the table index with a low bit of 0.
            writeUint29(out, index << 1);
            return;
        }
        // The string is registered before its bytes are written, so its index is the next one the
        // reader assigns.
        context.add(6, value);
        writeBytes(out, AmfWriter.utf8(value));
    }

    private static void writeBytes(DataOutput out, byte[] bytes) throws IOException {
        // The header is the UTF-8 byte count shifted left, with the low bit set for inline. For
        // example, "abc" gives 7.
        writeUint29(out, (bytes.length << 1) | 1);
        out.write(bytes);
    }

    // Writes the types that are kept in the object table.
    @SuppressWarnings("unchecked")
    private static void writeComplex(DataOutput out, Object value, AmfContext context, IObjectCreator creator)
            throws IOException {
        // The marker is picked by type: 8 date, 11 XML, 12 byte array, 9 collection, array or
        // Array, and 10 for every other object.
        final int marker = (value instanceof Date) ? 8 : (value instanceof XMLDocument) ? 11
                : (value instanceof ByteArray) ? 12
                : (value instanceof Collection || value instanceof Object[] || value instanceof Array) ? 9 : 10;
        out.writeByte(marker);
        // Empty XML gets the same empty-inline byte and, like the empty string, takes no table
        // slot.
        if (marker == 11 && ((XMLDocument) value).getXml().length() == 0) {
            out.writeByte(1); // read back as a new empty document, never referenced
            return;
        }
        // Objects are looked up in table 5, and a match is written as index<<1 right after the
        // marker.
        final int index = context.indexOf(5, value);
        if (index >= 0) {
            writeUint29(out, index << 1);
            return;
        }
        ClassObject typed = null;
        if (marker == 10 && !(value instanceof Map || value instanceof ClassObject || value instanceof Externalizable
                || value instanceof ArrayCollection || value instanceof ObjectProxy)) {
            // Objects with no built-in form need the creator to turn them into a ClassObject.
            // Without one, an IOException is thrown.
            typed = (creator != null) ? creator.toClassObject(value) : null;
            if (typed == null) {
                throw new IOException("Cannot write " + value.getClass().getName() + " as AMF3");
            }
        }
        switch (marker) {
        case 8:
            context.add(5, value);
            // The flag 0x01 marks an inline date, followed by milliseconds since the epoch as a
            // double.
            out.writeByte(1);
            out.writeDouble(((Date) value).getTime());
            return;
        case 11:
            writeBytes(out, AmfWriter.utf8(((XMLDocument) value).getXml()));
            // Writing the text touches no table, so adding afterwards gives the same index as
            // adding first.
            context.add(5, value);
            return;
        case 12:
            final ByteArray bytes = (ByteArray) value;
            context.add(5, value);
            writeUint29(out, (bytes.length << 1) | 1);
            out.write(bytes.array, bytes.offset, bytes.length);
            return;
        case 9:
            // The array is registered before its elements, so an element that contains the array
            // is written as a reference.
            context.add(5, value);
            final Array array = (value instanceof Array) ? (Array) value : null;
            final Collection<Object> list = (array != null) ? array.list
                    : (value instanceof Object[]) ? Arrays.asList((Object[]) value) : (Collection<Object>) value;
            // The dense length is followed by the associative part: Array.map ended by an empty
            // key, or just the empty key 0x01 for the other kinds.
            writeUint29(out, (list.size() << 1) | 1);
            if (array != null) {
                writeDynamic(out, array.map, context, creator);
            } else {
                out.writeByte(1);
            }
            for (final Object o : list) {
                write(out, o, false, context, creator);
            }
            return;
        default:
            break;
        }
        if (value instanceof ArrayCollection || value instanceof ObjectProxy || value instanceof Externalizable) {
            final String className = (value instanceof ArrayCollection) ? ArrayCollection.CLASS_NAME
                    : (value instanceof ObjectProxy) ? ObjectProxy.CLASS_NAME
                    : (creator != null) ? creator.getClassName((Externalizable) value) : value.getClass().getName();
            context.add(5, value);
            // 7 means inline object, inline traits and externalizable, with no member names after
            // the class name.
            writeUint29(out, 7); // inline externalizable traits
            writeString(out, className, context);
            // Registered so that later trait references keep the reader's trait numbering.
            context.add(7, new ClassObject(className));
            if (value instanceof ArrayCollection) {
                write(out, ((ArrayCollection) value).array, false, context, creator);
            } else if (value instanceof ObjectProxy) {
                write(out, ((ObjectProxy) value).object, false, context, creator);
            } else {
                ((Externalizable) value).writeExternal(new AmfObjectOutput((OutputStream) out, context, creator));
            }
            return;
        }
        final ClassObject object = (typed != null) ? typed
                : (value instanceof ClassObject) ? (ClassObject) value : null;
        if (object == null || object.className.length() == 0) {
            // Anonymous: dynamic traits without sealed members.
            writeTraits(out, new ClassObject(""), 0x0b, context);
            context.add(5, value);
            // 0x0b is dynamic inline traits with no sealed members. The properties then follow as
            // name/value pairs.
            writeDynamic(out, (object != null) ? object.propertyValues : (Map<?, Object>) value, context, creator);
            return;
        }
        // The sealed member count sits above bit 4, with 0x03 for inline. For example, two
        // properties give 0x23. Values are written in the same map order that writeTraits used for
        // the names.
        writeTraits(out, object, (object.propertyValues.size() << 4) | 0x03, context);
        context.add(5, value);
        for (final Object o : object.propertyValues.values()) {
            write(out, o, false, context, creator);
        }
    }

    // Writes the traits of an object, or a reference to the same traits written before.
    private static void writeTraits(DataOutput out, ClassObject object, int inline, AmfContext context)
            throws IOException {
        // A reference (index<<2)|1 is used only when the stored traits also list the same property
        // names in the same order. For example, index 2 gives 9.
        final int index = context.indexOf(7, object);
        final Object known = (index >= 0) ? context.get(7, index) : null;
        if (known != null && new ArrayList<String>(((ClassObject) known).propertyValues.keySet())
                .equals(new ArrayList<String>(object.propertyValues.keySet()))) {
            writeUint29(out, (index << 2) | 1);
            return;
        }
        writeUint29(out, inline);
        writeString(out, object.className, context);
        for (final String name : object.propertyValues.keySet()) {
            writeString(out, name, context);
        }
        // The name and map are stored for later comparison.
        context.add(7, new ClassObject(object.className, object.propertyValues));
    }

    // Writes key/value pairs and the empty key that ends them.
    private static void writeDynamic(DataOutput out, Map<?, Object> map, AmfContext context, IObjectCreator creator)
            throws IOException {
        for (final Map.Entry<?, Object> entry : map.entrySet()) {
            // Keys are turned to strings with String.valueOf, so a null key is written as "null".
            writeString(out, String.valueOf(entry.getKey()), context);
            write(out, entry.getValue(), false, context, creator);
        }
        // The empty string ends the pairs.
        out.writeByte(1);
    }
}
