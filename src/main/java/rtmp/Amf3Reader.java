package rtmp;

import com.quanoria.uv.amf.IObjectCreator;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the keys and values of shared object events from a plain input stream:
 * keys without a type marker, values as AMF0 or, after 0x11, AMF3.
 */
public final class Amf3Reader {

    private Amf3Reader() {
        // Locked.
    }

    public static String readString(InputStream in) throws IOException {
        return AmfReader.readKey(asDataInput(in));
    }

    /**
     * The value starts with an AMF0 marker; 0x11 hands a single value to the AMF3 decoder.
     */
    public static Object readValue(InputStream in, AmfContext context, IObjectCreator creator) throws IOException {
        return AmfReader.readTypedValue(asDataInput(in), context, creator);
    }

    private static DataInput asDataInput(InputStream in) {
        // Streams that already implement DataInput are read directly; any other stream is wrapped
        // once.
        return (in instanceof DataInput) ? (DataInput) in : new DataInputStream(in);
    }
}
