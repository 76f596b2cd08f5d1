package rtmp;

import com.quanoria.uv.amf.IObjectCreator;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes one AMF3 value inside AMF0 data: the 0x11 marker, then the value as
 * {@link Amf3Writer} encodes it.
 */
public final class ObjectSerializer {

    private ObjectSerializer() {
        // Locked.
    }

    public static void writeValue(DataOutput out, Object value, AmfContext context, IObjectCreator creator)
            throws IOException {
        // The value, context and creator are passed on unchanged with the flag set to true.
        Amf3Writer.write(out, value, true, context, creator);
    }
}
