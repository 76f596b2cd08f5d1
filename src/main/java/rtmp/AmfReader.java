package rtmp;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.Undefined;
import com.quanoria.uv.amf.UnknownType;
import com.quanoria.uv.amf.XMLDocument;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF0 decoder. Objects, typed objects and arrays are kept in table 0 of the
 * context for references; the 0x11 marker switches to {@link Amf3Decoder} for one
 * AMF3 value. Unsupported markers are returned as UnknownTypes.
 */
public final class AmfReader {

    private AmfReader() {
        // Locked.
    }

    /**
     * Reads a string without a type marker: a u16 length and UTF-8 bytes.
     */
    public static String readKey(DataInput stream) throws IOException {
        // The length is an unsigned 16-bit count of bytes, not characters, so keys hold at most
        // 65535 bytes.
        return DataCodec.readUtf8(stream, stream.readUnsignedShort());
    }

    /**
     * Reads the next AMF0 value, its type marker first.
     */
    public static Object readTypedValue(DataInput stream, AmfContext context, IObjectCreator creator)
            throws IOException {
        // Masked to 0-255, so markers above 0x7f reach the default case as UnknownType with their
        // unsigned value.
        final int marker = stream.readByte() & 0xff;
        switch (marker) {
        case 0x00:
            return Amf3Decoder.readNumber(stream);
        case 0x01:
            return stream.readBoolean();
        case 0x02:
            return readKey(stream);
        case 0x03:
            final Map<String, Object> object = new LinkedHashMap<String, Object>();
            // The map is entered before its members, so a 0x07 reference inside it can point back
            // to it.
            context.add(0, object);
            return readProperties(stream, object, context, creator);
        case 0x05:
            return null;
        case 0x06:
            return Undefined.INSTANCE;
        case 0x07:
            // References are u16 indices into table 0, in the order values were first entered.
            return context.get(0, stream.readUnsignedShort());
        case 0x08:
            stream.readInt(); // the count is approximate; the end marker closes the array
            final Map<String, Object> map = new LinkedHashMap<String, Object>();
            context.add(0, map);
            return readProperties(stream, map, context, creator);
        case 0x0A:
            final int size = stream.readInt();
            final List<Object> list = new ArrayList<Object>();
            context.add(0, list);
            // Unlike 0x08, this count is exact and decides how many values are read.
            for (int i = 0; i < size; ++i) {
                list.add(readTypedValue(stream, context, creator));
            }
            return list;
        case 0x0B:
            // Milliseconds since the epoch as a double, truncated to long.
            final Date date = new Date((long) stream.readDouble());
            stream.readShort(); // time zone, unused
            return date;
        case 0x0C:
            return DataCodec.readUtf8(stream, stream.readInt());
        case 0x0F:
            return new XMLDocument(DataCodec.readUtf8(stream, stream.readInt()));
        case 0x10:
            final ClassObject typed = new ClassObject(readKey(stream));
            // The ClassObject is entered first so members can refer back to it, then replaced by
            // the creator's result. A reference read before that replacement gets the ClassObject
            // itself.
            final int index = context.add(0, typed);
            readProperties(stream, typed.propertyValues, context, creator);
            final Object result = (creator != null) ? creator.toObject(typed) : typed;
            context.setAt(0, index, result);
            return result;
        case 0x11:
            return Amf3Decoder.readValue(stream, context, creator);
        default:
            return new UnknownType(marker);
        }
    }

    // Reads key/value pairs up to the empty key and its end marker.
    private static Map<String, Object> readProperties(DataInput stream, Map<String, Object> map,
            AmfContext context, IObjectCreator creator) throws IOException {
        // An empty key ends the pairs; the byte after it is consumed without being checked.
        for (String key = readKey(stream); key.length() != 0; key = readKey(stream)) {
            map.put(key, readTypedValue(stream, context, creator));
        }
        stream.readByte(); // object end marker
        return map;
    }
}
