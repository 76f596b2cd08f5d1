/*
 * Encodes Java values as AMF0. writeValue writes scalars, strings, dates and XML inline and sends
 * the Flex and binary types to ObjectSerializer. Maps, collections, arrays and convertible objects
 * reach writeComplex unless table 4 already holds them, in which case a reference is written
 * instead. Strings use the same UTF-8 form through utf8 for keys and values, and Amf3Writer uses
 * it too.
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

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * An AMF0 encoder, the mirror of {@link AmfReader}. Maps, lists, arrays and
 * typed objects are kept in table 4 of the context for references. Byte arrays,
 * externalizables and the Flex types have no AMF0 form and are written as AMF3
 * after the 0x11 marker.
 */
public final class AmfWriter {

    private AmfWriter() {
        // Locked.
    }

    /**
     * Encodes a string the way {@link DataCodec#readUtf8} decodes it.
     */
    static byte[] utf8(String value) throws IOException {
        // The string length is only the initial capacity, and the buffer grows for multi-byte
        // characters.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
        DataCodec.writeUtf8(new DataOutputStream(bytes), value);
        return bytes.toByteArray();
    }

    /**
     * Writes a string without a type marker: a u16 length and UTF-8 bytes.
     */
    public static void writeString(DataOutput out, String value) throws IOException {
        final byte[] bytes = utf8(value);
        // The length is a u16, so callers pass keys of at most 65535 encoded bytes.
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Writes a value with its AMF0 type marker.
     */
    public static void writeValue(DataOutput out, Object value, AmfContext context, IObjectCreator creator)
            throws IOException {
        if (value == null) {
            out.writeByte(0x05);
        } else if (value instanceof Undefined) {
            out.writeByte(0x06);
        } else if (value instanceof Boolean) {
            out.writeByte(0x01);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Number) {
            // Every Number, integers included, is written as a double.
            out.writeByte(0x00);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String || value instanceof Character) {
            final byte[] bytes = utf8(value.toString());
            // Strings over 65535 encoded bytes switch to the long-string marker with a 32-bit
            // length.
            if (bytes.length > 0xffff) {
                out.writeByte(0x0C);
                out.writeInt(bytes.length);
            } else {
                out.writeByte(0x02);
                out.writeShort(bytes.length);
            }
            out.write(bytes);
        } else if (value instanceof Date) {
            out.writeByte(0x0B);
            // Milliseconds as a double, then a zero 16-bit time zone.
            out.writeDouble(((Date) value).getTime());
            out.writeShort(0);
        } else if (value instanceof XMLDocument) {
            final byte[] bytes = utf8(((XMLDocument) value).getXml());
            out.writeByte(0x0F);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof ByteArray || value instanceof Externalizable || value instanceof Array
                || value instanceof ArrayCollection || value instanceof ObjectProxy) {
            ObjectSerializer.writeValue(out, value, context, creator);
        } else {
            // Only values that reach this branch can be referenced. Strings, numbers, dates and
            // XML are always written in full.
            final int index = context.indexOf(4, value);
            if (index >= 0) {
                out.writeByte(0x07);
                out.writeShort(index);
                return;
            }
            writeComplex(out, value, context, creator);
        }
    }

    // Writes an object, map, list or array; it is listed for references before its members.
    @SuppressWarnings("unchecked")
    private static void writeComplex(DataOutput out, Object value, AmfContext context, IObjectCreator creator)
            throws IOException {
        if (value instanceof Collection || value instanceof Object[]) {
            // The list is registered before its elements, so a self-containing list comes out as a
            // reference.
            context.add(4, value);
            final Collection<Object> list = (value instanceof Object[]) ? Arrays.asList((Object[]) value)
                    : (Collection<Object>) value;
            out.writeByte(0x0A);
            // A strict array gives an exact count, and no end marker follows it.
            out.writeInt(list.size());
            for (final Object o : list) {
                writeValue(out, o, context, creator);
            }
            return;
        }
        // Maps and ClassObjects are written directly, and other objects are converted by the
        // creator when there is one.
        final ClassObject typed = (value instanceof Map || value instanceof ClassObject || creator == null) ? null
                : creator.toClassObject(value);
        if (typed == null && !(value instanceof Map) && !(value instanceof ClassObject)) {
            // The exception comes before any byte or table entry is written.
            throw new IOException("Cannot write " + value.getClass().getName() + " as AMF0");
        }
        context.add(4, value);
        final ClassObject object = (typed != null) ? typed
                : (value instanceof ClassObject) ? (ClassObject) value : null;
        final Map<?, Object> properties = (object != null) ? object.propertyValues : (Map<?, Object>) value;
        if (object == null || object.className.length() == 0) {
            // 0x03 is an anonymous object, while 0x10 is a typed object followed by its class
            // name.
            out.writeByte(0x03);
        } else {
            out.writeByte(0x10);
            writeString(out, object.className);
        }
        for (final Map.Entry<?, Object> entry : properties.entrySet()) {
            writeString(out, String.valueOf(entry.getKey()));
            writeValue(out, entry.getValue(), context, creator);
        }
        // An empty key (a zero u16) followed by 0x09 ends the object. This matches readProperties,
        // which stops at the empty key and then reads one byte.
        out.writeShort(0);
        out.writeByte(0x09);
    }
}
