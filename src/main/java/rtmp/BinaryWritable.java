package rtmp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that writes itself as bytes.
 */
public interface BinaryWritable {

    /**
     * Failures of the stream are passed on as IOException.
     */
    void writeTo(OutputStream out) throws IOException;
}
