/*
 * Round-trips values through the AMF0 and AMF3 writers and readers. A sample map holds strings, a
 * date, a list shared under two keys, null, undefined, bytes, XML, a typed object, an
 * externalizable Point, a record set, a collection and a proxy. It is encoded inside a command and
 * checked field by field after decoding. Other tests cover reference tables for repeated strings,
 * objects and traits, unknown markers, objects with no AMF form, and the UTF-8 readers that handle
 * whole and cut-short input. Reads that must resolve references share one ReferenceTables across
 * calls.
 */
package rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.RecordSet;
import com.quanoria.uv.amf.Undefined;
import com.quanoria.uv.amf.UnknownType;
import com.quanoria.uv.amf.XMLDocument;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AmfCodecTest {

    /** An externalizable class known to the creator below. */
    public static final class Point implements Externalizable {
        int x;
        String label;

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // readExternal reads the fields in this same order, int then object; changing one side
            // alone breaks both round trips of Point.
            out.writeInt(x);
            out.writeObject(label);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            x = in.readInt();
            label = (String) in.readObject();
        }
    }

    /**
     * Maps every externalizable to "test.Point" on write and builds a Point only for that name on
     * read. toObject hands a ClassObject back unchanged, so the typed entry stays a ClassObject
     * after decoding.
     */
    static final IObjectCreator CREATOR = new RecordSetAwareObjectCreator(new IObjectCreator() {
        public String getClassName(Externalizable external) {
            return "test.Point";
        }

        public Externalizable getExternalizable(String className) {
            // The null returned for any other name is what makes the renamed-class read at the end
            // of externalizableTraitReferencesAndUnknownClasses fail.
            return "test.Point".equals(className) ? new Point() : null;
        }

        public ClassObject toClassObject(Object input) {
            return null;
        }

        public Object toObject(ClassObject input) {
            return input;
        }
    });

    static Map<String, Object> sample() {
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        // "abc" appears twice to exercise string references. 1 << 29 (536870912) lies outside
        // AMF3's 29-bit signed integer range of -268435456 to 268435455, so it cannot take the
        // integer form; check compares it through Number for that reason.
        final List<Object> list = new ArrayList<Object>(Arrays.asList("abc", "abc", -5, 1 << 29, 2.5));
        // ü and ß each take two bytes in UTF-8, so this string exercises multi-byte encoding.
        map.put("text", "grüße");
        map.put("date", new Date(1234567890123L));
        map.put("list", list);
        // The same list instance under two keys, which check expects to come back as one instance.
        map.put("again", list);
        // A null value whose key must survive the round trip, checked with containsKey.
        map.put("none", null);
        map.put("undefined", Undefined.INSTANCE);
        map.put("bytes", new ByteArray(new byte[] { 9, 8, 7 }));
        map.put("xml", new XMLDocument("<a b=\"1\"/>"));
        final ClassObject typed = new ClassObject("test.Typed");
        typed.propertyValues.put("flag", true);
        map.put("typed", typed);
        final Point point = new Point();
        point.x = 42;
        point.label = "p";
        map.put("point", point);
        final RecordSet records = new RecordSet();
        records.columnNames.add("id");
        records.rows.add(new ArrayList<Object>(Arrays.asList("r1")));
        map.put("records", records);
        map.put("collection", new ArrayCollection(new ArrayList<Object>(Arrays.asList("x"))));
        map.put("proxy", new ObjectProxy(new LinkedHashMap<String, Object>(Map.of("k", "v"))));
        return map;
    }

    @SuppressWarnings("unchecked")
    static void check(Object value) {
        // Serves both encodings and both copies of the sample in a command, so it asserts only
        // what each reader must preserve.
        final Map<String, Object> map = (Map<String, Object>) value;
        assertEquals("grüße", map.get("text"));
        assertEquals(new Date(1234567890123L), map.get("date"));
        final List<Object> list = (List<Object>) map.get("list");
        assertEquals(Arrays.asList("abc", "abc"), list.subList(0, 2));
        // Read through Number, because a reader may return an integer or a double for the same
        // value.
        assertEquals(-5, ((Number) list.get(2)).intValue());
        assertEquals(1 << 29, ((Number) list.get(3)).intValue());
        assertEquals(2.5, ((Number) list.get(4)).doubleValue(), 0);
        assertSame(list, map.get("again"));
        assertTrue(map.containsKey("none") && map.get("none") == null);
        assertSame(Undefined.INSTANCE, map.get("undefined"));
        assertEquals(new ByteArray(new byte[] { 9, 8, 7 }), map.get("bytes"));
        assertEquals("<a b=\"1\"/>", ((XMLDocument) map.get("xml")).getXml());
        final ClassObject typed = (ClassObject) map.get("typed");
        assertEquals("test.Typed", typed.className);
        assertEquals(true, typed.propertyValues.get("flag"));
        assertEquals(42, ((Point) map.get("point")).x);
        assertEquals("p", ((Point) map.get("point")).label);
        final RecordSet records = (RecordSet) map.get("records");
        assertEquals(Arrays.asList("id"), records.columnNames);
        assertEquals(Arrays.asList("r1"), records.rows.get(0));
        assertEquals(Arrays.asList("x"), ((ArrayCollection) map.get("collection")).array);
        assertEquals("v", ((ObjectProxy) map.get("proxy")).object.get("k"));
    }

    /** An RPC call as RtmpProtocol encodes and decodes it, values in its command object and arguments. */
    private static CommandMessage roundTrip(ObjectEncoding encoding, int leadingByte) throws IOException {
        final Map<String, Object> sample = sample();
        // The command object and the first argument are the same map instance, so a writer with
        // reference tables can encode the second as a reference.
        final CommandMessage call = new CommandMessage(3, "echo", sample, new Object[] { sample, "last" });
        final ByteArray bytes = RtmpCodec.encodeCommandFor(new ByteArray(8192), call, encoding,
                new ReferenceTables(), CREATOR);
        // For AMF0, 0x02 is the string marker that starts the name "echo". For AMF3, the command
        // is expected to begin with a 0x00 byte.
        assertEquals(leadingByte, bytes.array[bytes.offset]);
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // Fresh tables on the reading side, so only references written into these bytes can
        // resolve.
        final CommandMessage back = (encoding == ObjectEncoding.AMF0)
                ? RtmpCodec.readIndexedCommand(in, new ReferenceTables(), CREATOR)
                : RtmpCodec.readAmf3Command(in, new ReferenceTables(), CREATOR);
        assertEquals("echo", back.name);
        assertEquals(3, back.transactionId);
        check(back.commandObject);
        final Object[] args = (Object[]) back.arguments;
        check(args[0]);
        assertEquals("last", args[1]);
        return back;
    }

    @Test
    public void amf0CommandRoundTrip() throws IOException {
        final CommandMessage back = roundTrip(ObjectEncoding.AMF0, 0x02);
        // The second copy of the sample is a reference to the first, in AMF0's table.
        assertSame(back.commandObject, ((Object[]) back.arguments)[0]);
    }

    @Test
    public void amf3CommandRoundTrip() throws IOException {
        // Only the contents are checked here; unlike AMF0, identity between the two copies is not
        // asserted.
        roundTrip(ObjectEncoding.AMF3, 0x00);
    }

    @Test
    public void amf3WriterMirrorsAmf3Reader() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final Map<String, Object> one = new LinkedHashMap<String, Object>(Map.of("name", "repeated"));
        // Two equal but distinct maps, then the first again: the first two are compared by
        // equality and the third by identity. 1 << 28 (268435456) is one past AMF3's largest
        // integer, while -(1 << 28) is exactly its smallest.
        final List<Object> values = Arrays.asList(one, new LinkedHashMap<String, Object>(Map.of("name", "repeated")),
                one, 1 << 28, -(1 << 28));
        Amf3Writer.write(new DataOutputStream(bytes), values, false, new ReferenceTables(), CREATOR);
        final byte[] written = bytes.toByteArray();
        // "repeated" and "name" are written once, later uses are references.
        assertEquals(1, new String(written, "ISO-8859-1").split("repeated", -1).length - 1);
        assertEquals(1, new String(written, "ISO-8859-1").split("name", -1).length - 1);
        final List<?> back = (List<?>) Amf3Decoder.readValue(new DataInputStream(new java.io.ByteArrayInputStream(
                written)), new ReferenceTables(), CREATOR);
        assertEquals(values.subList(0, 2), back.subList(0, 2));
        // The third list element is an object reference back to the first.
        assertSame(back.get(0), back.get(2));
        assertEquals(1 << 28, ((Number) back.get(3)).intValue());
        assertEquals(-(1 << 28), ((Number) back.get(4)).intValue());
    }

    @Test
    public void unknownAndBrokenInput() throws IOException {
        final DataInputStream movieClip = new DataInputStream(new java.io.ByteArrayInputStream(new byte[] { 0x04 }));
        // AMF0 marker 0x04 has no decoder here and comes back as an UnknownType carrying the
        // marker, instead of failing the read.
        assertEquals(4, ((UnknownType) AmfReader.readTypedValue(movieClip, new ReferenceTables(), null)).marker);
        try {
            // A string marker with a declared length of 9 but no bytes after it must end in
            // EOFException.
            AmfReader.readTypedValue(new DataInputStream(new java.io.ByteArrayInputStream(new byte[] { 0x02, 0, 9 })),
                    new ReferenceTables(), null);
            fail("string cut short");
        } catch (EOFException expected) {
        }
        // Both the AMF0 and the AMF3 writer must reject a Thread with an IOException that names
        // its class.
        for (final boolean amf3 : new boolean[] { false, true }) {
            try {
                final DataOutputStream out = new DataOutputStream(new ByteArrayOutputStream());
                if (amf3) {
                    ObjectSerializer.writeValue(out, new Thread(), new ReferenceTables(), CREATOR);
                } else {
                    AmfWriter.writeValue(out, new Thread(), new ReferenceTables(), CREATOR);
                }
                fail("no AMF form for a thread");
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("java.lang.Thread"));
            }
        }
        final ByteArrayOutputStream key = new ByteArrayOutputStream();
        AmfWriter.writeString(new DataOutputStream(key), "so");
        // A two-byte big-endian length, then the bytes.
        assertArrayEquals(new byte[] { 0, 2, 's', 'o' }, key.toByteArray());
        // Amf3Reader.readString reads back the same length-prefixed form that
        // AmfWriter.writeString produced.
        assertEquals("so", Amf3Reader.readString(new java.io.ByteArrayInputStream(key.toByteArray())));
    }

    @Test
    public void externalizableTraitReferencesAndUnknownClasses() throws IOException {
        final Point point = new Point();
        point.x = 7;
        point.label = "q";
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf3Writer.write(new DataOutputStream(bytes), point, false, new ReferenceTables(), CREATOR);
        final byte[] one = bytes.toByteArray(); // 0x0A, inline traits 0x07, "test.Point" (0x15 + 10 bytes), its data
        // A second Point as servers send it: a reference to the first one's traits, then its data; then "z".
        bytes.write(new byte[] { 0x0A, 0x01 });
        // Byte 13 is where Point's data starts: the marker, the traits byte, the length byte and
        // ten name bytes fill 0 to 12.
        bytes.write(one, 13, one.length - 13);
        // 0x06 is AMF3's string marker and 0x03 is (1 << 1) | 1, an inline length of 1. Reading
        // "z" correctly proves the second Point's data was consumed exactly.
        bytes.write(new byte[] { 0x06, 0x03, 'z' });
        final DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        // One table shared by the three reads, so the second object's traits reference finds the
        // first object's traits.
        final ReferenceTables tables = new ReferenceTables();
        assertEquals(7, ((Point) Amf3Decoder.readValue(in, tables, CREATOR)).x);
        final Point second = (Point) Amf3Decoder.readValue(in, tables, CREATOR);
        assertEquals(7, second.x);
        assertEquals("q", second.label);
        assertEquals("z", Amf3Decoder.readValue(in, tables, CREATOR));
        // The data of a class that the creator does not know can't be skipped: the read fails.
        one[12] = 'X';
        try {
            Amf3Decoder.readValue(new DataInputStream(new java.io.ByteArrayInputStream(one)), new ReferenceTables(), CREATOR);
            fail("unknown externalizable class");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("test.PoinX"));
        }
    }

    @Test(timeout = 10000)
    public void readsEveryUtf8FormAndWholeBuffers() throws IOException {
        // The surrogate pair encodes as four bytes, making 1 + 4 + 1 = 6 bytes in all.
        final byte[] utf8 = "a\uD83D\uDE00b".getBytes("UTF-8"); // a four-byte form between two one-byte ones
        assertEquals("a\uD83D\uDE00b", DataCodec.readUtf8(new DataInputStream(new java.io.ByteArrayInputStream(utf8)), 6));
        assertEquals("a\uD83D\uDE00b", DataCodec.readUtf8Stream(new java.io.ByteArrayInputStream(utf8), 6));
        assertEquals("a\uD83D\uDE00b", DataCodec.decodeUtf8(utf8, 0, 6));
        // 0x80 is a continuation byte with no lead byte; the readers turn it into U+FFFD and carry
        // on.
        final byte[] stray = { 'a', (byte) 0x80, 'b' };
        assertEquals("a\uFFFDb", DataCodec.readUtf8(new DataInputStream(new java.io.ByteArrayInputStream(stray)), 3));
        assertEquals("a\uFFFDb", DataCodec.readUtf8Stream(new java.io.ByteArrayInputStream(stray), 3));
        try {
            // Only the first byte is available but 3 are asked for, so the stream reader must
            // throw EOFException instead of returning a short string.
            DataCodec.readUtf8Stream(new java.io.ByteArrayInputStream(stray, 0, 1), 3);
            fail("stream ended");
        } catch (EOFException expected) {
        }
        // A stream that hands over one byte per read.
        final java.io.InputStream trickle = new java.io.FilterInputStream(new java.io.ByteArrayInputStream(utf8)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping every read at one byte means readBytes must loop until all 6 bytes have
                // arrived; the test's timeout catches a loop that never finishes.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(utf8, DataCodec.readBytes(trickle, 6));
    }
}
