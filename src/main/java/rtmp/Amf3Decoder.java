package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.Undefined;
import com.quanoria.uv.amf.UnknownType;
import com.quanoria.uv.amf.XMLDocument;
import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF3 decoder. Type markers that are not supported are returned as
 * UnknownTypes.<br>
 * The deserialization code takes a context/lookup table so references may be
 * used: table 1 holds objects, table 2 strings and table 3 class traits.
 */
public final class Amf3Decoder {

    /**
     * A marker entry in a trait map, not a property. It is skipped when values are read, and a
     * sealed member with this name is taken as the dynamic flag.
     */
    private static final String DYNAMIC_KEY = "__dynamic__";

    /**
     * Marks trait entries of externalizable classes, so that a later trait reference goes to the
     * externalizable branch again.
     */
    private static final String EXTERNALIZABLE_KEY = "__externalizable__";

    // Size of each block read while filling a byte array.
    private static final int READ_BLOCK_SIZE = 8192;

    /**
     * Private constructor.
     */
    private Amf3Decoder() {
        // Locked.
    }

    // ---------------------------------------------------------------------------

    /**
     * Reads a number from the stream.
     *
     * @param stream
     *            the data input stream
     * @return the next data type as a num
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static Number readNumber(DataInput stream) throws IOException {
        final double value = stream.readDouble();
        // Whole values come back as Long and others as Double: 3.0 gives 3L, 2.5 stays 2.5. NaN
        // and infinities stay Double, and -0.0 becomes 0L.
        if (value == Math.round(value)) {
            return (long) value;
        }
        return value;
    }

    // ---------------------------------------------------------------------------

    /**
     * Reads a value from the stream based on the type. This call is the actual
     * type conversion before being returned to the caller of the main read
     * call.
     *
     * @param stream
     *            the data input stream
     * @param marker
     *            the value type
     * @param context
     *            the reading context
     * @param creator
     *            the creator to resolve custom objects
     * @return the next data type
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static Object readTyped(DataInput stream, int marker, AmfContext context, IObjectCreator creator)
            throws IOException {
        // A marker without a case, 7 among them, yields an UnknownType, and none of its payload is
        // read.
        switch (marker) {
        case 0:
            return Undefined.INSTANCE;
        case 1:
            return null;
        case 2:
            return Boolean.FALSE;
        case 3:
            return Boolean.TRUE;
        case 4:
            // Can be negative, since readUint29 sign-extends four-byte values.
            return readUint29(stream);
        case 5:
            return readNumber(stream);
        case 6:
            return readString(stream, context);
        case 8:
            return readDate(stream, context);
        case 9:
            return readArray(stream, context, creator);
        case 10:
            return readObject(stream, context, creator);
        case 11:
            return readXml(stream, context);
        case 12:
            return readByteArray(stream, context);
        default:
            break;
        }
        return new UnknownType(marker); // Non-obvious return.
    }

    /**
     * Reads a type from the stream.
     *
     * @param stream
     *            the data input stream
     * @param context
     *            the reading context
     * @param creator
     *            the creator to resolve custom objects
     * @return the next data type
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static Object readValue(DataInput stream, AmfContext context, IObjectCreator creator) throws IOException {
        final byte marker = stream.readByte();
        // A 17 marker is followed by the actual type marker.
        return readTyped(stream, ((marker == 17) ? stream.readByte() : marker), context, creator);
    }

    // ---------------------------------------------------------------------------

    /**
     * Reads properties from an object. This method being in its own function
     * cuts down on casting after anonymous object detection.
     *
     * @param stream
     *            the data input stream
     * @param ref
     *            the reference holder as a class object
     * @param context
     *            the reading context
     * @param creator
     *            the creator to resolve custom objects
     * @return the next data type
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static Object readObjectProperties(DataInput stream, ClassObject ref, AmfContext context,
            IObjectCreator creator) throws IOException {
        // Keep the table in sync with the writer. The order is important to
        // maintain.
        final ClassObject remoteObject = new ClassObject(ref.className);
        // Starts as the placeholder. It is registered in table 1 before any property is read, so
        // the table indices match the writer's order. A reference to this object met while its own
        // properties are read gets the placeholder.
        Object remoteObject2 = remoteObject;

        final int index = context.add(1, remoteObject2);
        // Sealed values are read in trait order, which the LinkedHashMap keeps.
        final boolean isDynamic = ref.propertyValues.containsKey(DYNAMIC_KEY);
        final Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (final String key : ref.propertyValues.keySet()) {
            if (DYNAMIC_KEY.equals(key)) {
                continue; // Skip the dynamic marker.
            }
            values.put(key, readValue(stream, context, creator));
        }
        if (isDynamic) {
            String key;
            for (;;) {
                key = readString(stream, context);
                // An empty name ends the dynamic members, so a dynamic key can never be empty.
                if ("".equals(key)) {
                    break; // Non-obvious return.
                }
                values.put(key, readValue(stream, context, creator));
            }
        }
        // Convert to objects?
        if (remoteObject.className.length() == 0) {
            // They get captured as generic maps for simplicity sake.
            context.setAt(1, index, values);
            remoteObject2 = values;
        } else {
            remoteObject.propertyValues = values;
            if (creator != null) {
                // With no creator, the ClassObject itself is returned.
                remoteObject2 = creator.toObject(remoteObject);
            }
            // Replaces the placeholder, so later references get the final object.
            context.setAt(1, index, remoteObject2);
        }
        return remoteObject2;
    }

    // ---------------------------------------------------------------------------

    /**
     * Reads a string, or a reference to one, from the stream.
     *
     * @param stream
     *            the data input stream
     * @param context
     *            the reading context
     * @return the decoded string
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static String readString(DataInput stream, AmfContext context) throws IOException {
        final int ref = readUint29(stream);
        // An inline empty string is never added to table 2, so it takes no reference index.
        if (ref == 1) {
            return ""; // Non-obvious return.
        }
        // A low bit of 0 means a reference: 0x04 gives string index 2. A low bit of 1 means
        // inline: 0x0B gives 5 UTF-8 bytes.
        if ((ref & 1) == 0) {
            return (String) context.get(2, (ref >> 1));
        }
        final String value = DataCodec.readUtf8(stream, ref >> 1);
        context.add(2, value);
        return value;
    }

    // ---------------------------------------------------------------------------

    public static List<Object> readListItems(List<Object> list, int capacity, DataInput stream, AmfContext context,
            IObjectCreator creator) throws IOException {
        // capacity is the number of values to read, not a buffer size.
        for (int i = 0; i < capacity; ++i) {
            list.add(readValue(stream, context, creator));
        }
        return list;
    }

    // ---------------------------------------------------------------------------

    public static Map<String, Object> readMapEntries(Map<String, Object> map, String key, DataInput stream,
            AmfContext context, IObjectCreator creator) throws IOException {
        // The caller has already read the first key. Each pass stores one pair, then reads the
        // next key, and stops on the empty key.
        do {
            map.put(key, readValue(stream, context, creator));
            key = readString(stream, context);
        } while (!"".equals(key));
        return map;
    }

    // ---------------------------------------------------------------------------

    /**
     * Reads an XML document, or a reference to one, from the stream.
     *
     * @param stream
     *            the data input stream
     * @param context
     *            the reading context
     * @return the next data type as an XML document
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static XMLDocument readXml(DataInput stream, AmfContext context) throws IOException {
        final int ref = readUint29(stream);
        // The empty XML document is not added to table 1, unlike other documents.
        if (ref == 1) {
            return new XMLDocument(""); // Non-obvious return.
        }
        if ((ref & 1) == 0) {
            // XML documents share table 1 with objects, arrays, dates and byte arrays.
            return (XMLDocument) context.get(1, ref >> 1);
        }
        final XMLDocument document = new XMLDocument(DataCodec.readUtf8(stream, ref >> 1));
        context.add(1, document);
        return document;
    }

    // ---------------------------------------------------------------------------

    /**
     * <p>
     * A likely encoding for a 29-bit integer (a uint29), depending on where the
     * most significant bit of the original is set, is as follows:</p>
     *
     * <table border="1" summary="UINT29 example table">
     * <tr>
     * <th>29 bit value</th>
     * <th>Compact U32 encoding</th>
     * </tr>
     * <tr>
     * <td>0x00000000 - 0x0000007F</td>
     * <td>0xxxxxxx</td>
     * </tr>
     * <tr>
     * <td>0x00000080 - 0x00003FFF</td>
     * <td>1xxxxxxx 0xxxxxxx</td>
     * </tr>
     * <tr>
     * <td>0x00004000 - 0x001FFFFF</td>
     * <td>1xxxxxxx 1xxxxxxx 0xxxxxxx</td>
     * </tr>
     * <tr>
     * <td>0x00200000 - 0x3FFFFFFF</td>
     * <td>1xxxxxxx 1xxxxxxx 1xxxxxxx xxxxxxxx</td>
     * </tr>
     * <caption>A table of how the uint29 data type is handled when serialized.
     * </caption>
     * </table>
     *
     * @param stream
     *            the data input stream
     * @return the next data type
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static Integer readUint29(DataInput stream) throws IOException {
        // Up to three bytes give seven bits each while their high bit is set. A fourth byte gives
        // all eight bits. For example, 0x81 0x00 gives 128, and 0xFF 0xFF 0xFF 0xFF gives
        // 0x1FFFFFFF, which bit 28 sign-extends to -1.
        int n = 0;
        int result = 0;
        int b = stream.readByte() & 0xff;
        while (((b & 0x80) != 0) && (n < 3)) {
            result = (result << 7) | (b & 0x7f);
            b = stream.readByte() & 0xff;
            ++n;
        }
        if (n < 3) {
            result = (result << 7) | b;
        } else {
            // Use all 8 bits from the 4th byte
            result = (result << 8) | b;
            // Check if the integer should be negative.
            if ((result & 0x10000000) != 0) {
                // Sign extend
                result |= (0xe0 << 24);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------

    /**
     * Reads an array (list, map, or both), or a reference to one, from the
     * stream.
     *
     * @param stream
     *            the data input stream
     * @return the next data type as a list, map or {@link Array}
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static Object readArray(DataInput stream, AmfContext context, IObjectCreator creator) throws IOException {
        final int ref = readUint29(stream);
        // A low bit of 0 means a reference into table 1: 0x02 gives index 1.
        if ((ref & 1) == 0) {
            // Non-obvious return.
            return context.get(1, ref >> 1);
        }
        final int size = ref >> 1;
        // Only a sign-extended four-byte value can make this negative.
        if (size < 0) {
            throw new IOException("Invalid array length: " + size);
        }
        String key = readString(stream, context);
        // Just a plain list. No dynamic.
        if ("".equals(key)) {
            // The list is registered before its items, so nested references to it resolve.
            final ArrayList<Object> values = new ArrayList<Object>();
            context.add(1, values);
            // Non-obvious return. Final return.
            return readListItems(values, size, stream, context, creator);
        }
        // Bust out a dynamic array list that contains a list and map.
        final Array array;
        // If we're looking at a map with key/values first.
        if (size == 0) {
            final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            context.add(1, (map));
            // Non-obvious return. Final return.
            return readMapEntries(map, key, stream, context, creator);
        } else {
            // The Array is registered before either part is read. The keyed part is read first,
            // then the dense part.
            array = new Array(new LinkedHashMap<String, Object>(), new ArrayList<Object>());
            context.add(1, array);
            // Read the map.
            readMapEntries(array.map, key, stream, context, creator);
            // Read the list of data.
            readListItems(array.list, size, stream, context, creator);
            // Final return.
            return array;
        }
    }

    // ---------------------------------------------------------------------------

    public static Object readObject(DataInput stream, AmfContext context, IObjectCreator creator) throws IOException {
        final int ref = readUint29(stream);
        if ((ref & 1) == 0) {
            return context.get(1, ref >> 1);
        }
        // Prepare a dummy container for capturing the map. It has a... class
        // name, undefined values for each property name, and a possible dynamic
        // flag as the last child.
        final ClassObject obj;
        // After the inline bit, bit 0 set means inline traits, and bit 0 clear means a trait
        // reference at traitInfo >> 1 in table 3. Example: 0x0B gives traitInfo 5, which is
        // inline, not externalizable, dynamic, with no sealed members.
        final int traitInfo = ref >> 1;
        final ClassObject traitsRef = ((traitInfo & 1) == 0) ? (ClassObject) context.get(3, traitInfo >> 1) : null;
        // Non-obvious return!
        if (traitsRef != null && !traitsRef.propertyValues.containsKey(EXTERNALIZABLE_KEY)) {
            return readObjectProperties(stream, traitsRef, context, creator);
        } else if (traitsRef == null && ((traitInfo >> 1) & 1) == 0) {
            // Set the flags and swap the handling between each case.
            final int traitInfo2 = traitInfo >> 2;
            final boolean isDynamic = ((traitInfo2 & 1) != 0);
            final int traitSize = traitInfo2 >> 1;
            final String className = readString(stream, context);
            final Map<String, Object> traits = new LinkedHashMap<String, Object>();
            for (int i = 0; i < traitSize; ++i) {
                // Only the keys matter. Their order is the order the sealed values are read in.
                traits.put(readString(stream, context), "<>");
            }
            // A track to determine later if we should read more objects when
            // parsing its values.
            if (isDynamic) {
                traits.put(DYNAMIC_KEY, "<>");
            }
            obj = new ClassObject(className, traits);
            // Registered before the values are read, so nested objects of the same class can refer
            // to these traits.
            context.add(3, obj);
            return readObjectProperties(stream, obj, context, creator);
        } else {
            // Externalizable object: the class name, or a reference to its
            // traits, is followed by its own data.
            final String className = (traitsRef != null) ? traitsRef.className : readString(stream, context);
            if (traitsRef == null) {
                // Create the lookup, marked so a later reference reads the
                // data too.
                final ClassObject traits = new ClassObject(className);
                traits.propertyValues.put(EXTERNALIZABLE_KEY, "<>");
                context.add(3, traits);
            }
            // These two classes are read as one wrapped value, registered before that value. A
            // wrapped value of another type ends in a ClassCastException.
            if ("flex.messaging.io.ArrayCollection".equals(className)) {
                final ArrayCollection collection = new ArrayCollection();
                context.add(1, collection);
                @SuppressWarnings("unchecked")
                final Collection<Object> value = (Collection<Object>) readValue(stream, context, creator);
                collection.array.addAll(value);
                return collection;
            } else if ("flex.messaging.io.ObjectProxy".equals(className)) {
                final ObjectProxy proxy = new ObjectProxy();
                context.add(1, proxy);
                @SuppressWarnings("unchecked")
                final Map<String, Object> value = (Map<String, Object>) readValue(stream, context, creator);
                proxy.object.putAll(value);
                return proxy;
            }
            // Every other externalizable class must come from the creator. With no creator, any
            // such class throws.
            final Externalizable external = (creator != null) ? creator.getExternalizable(className) : null;
            // Its data has no length, so nothing after it can be read without
            // the class.
            if (external == null) {
                throw new IOException("Unknown externalizable class: " + className);
            }
            // Read an object from the data stream.
            context.add(1, external);
            try {
                // Read it.
                external.readExternal(new AmfObjectInput((InputStream) stream, context, creator));
            } catch (final ClassNotFoundException e) {
                // Only the message of the ClassNotFoundException is kept.
                throw new IOException(e.getMessage());
            }
            return external;
        }
    }

    // ---------------------------------------------------------------------------

    /**
     * Reads a date, or a reference to one, from the stream.
     *
     * @param stream
     *            the data input stream
     * @param context
     *            the reading context
     * @return the retrieved date
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static Date readDate(DataInput stream, AmfContext context) throws IOException {
        final int ref = readUint29(stream);
        if ((ref & 1) == 0) {
            // Non-obvious return.
            return (Date) context.get(1, ref >> 1);
        }
        // Milliseconds since the epoch, held as a double. The cast drops any fraction.
        final Date date = new Date((long) stream.readDouble());
        context.add(1, date);
        return date;
    }

    // ---------------------------------------------------------------------------

    /**
     * Reads a byte array, or a reference to one, from the stream.
     *
     * @param stream
     *            the data input stream
     * @param context
     *            the reading context
     * @return the retrieved byte array
     * @throws IOException
     *             if stream handling for AMF types blows up
     */
    public static ByteArray readByteArray(DataInput stream, AmfContext context) throws IOException {
        final int ref = readUint29(stream);
        if ((ref & 1) == 0) {
            // Non-obvious return.
            return (ByteArray) context.get(1, ref >> 1);
        }
        // ref >> 1 is the length in bytes.
        final byte[] bytes = readBytes(stream, ref >> 1);
        final ByteArray ba = new ByteArray(bytes);
        context.add(1, ba);
        return ba;
    }

    // Reads the given number of bytes, growing the buffer only as data arrives.
    private static byte[] readBytes(DataInput stream, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid byte array length: " + length);
        }
        // Capacity is capped at one block, so a large claimed length reserves no memory up front.
        // For example, a claim of 100,000,000 bytes on a 10-byte stream fails with EOFException
        // after one block.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, READ_BLOCK_SIZE));
        final byte[] buffer = new byte[READ_BLOCK_SIZE];
        int remaining = length;
        while (remaining > 0) {
            final int n = Math.min(remaining, buffer.length);
            // Blocks until n bytes arrive, and throws EOFException if the stream ends first.
            stream.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------

}
