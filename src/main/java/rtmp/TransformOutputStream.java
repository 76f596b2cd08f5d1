package rtmp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A filter output stream, that will pass any data written through a transform.
 * This class is not thread safe, use it with one thread.
 *
 */
public final class TransformOutputStream extends OutputStream {

  /**
   * null means data is written out unchanged.
   */
  private Rc4 transform = null;
  private final OutputStream out;

  /**
   * A buffer used to store some plain data in before encoding and writing it out.
   */
  private byte[] buffer = new byte[1024];

  /**
   * Create a new filter output stream, which has transformed data written out
   * to the target stream.
   * 
   * @param out Output stream to be decorated with this filter.
   * @param transform Algorithm used to encrypt outgoing data, or <code>null</code> for plain data.
   */
  public TransformOutputStream(OutputStream out, Rc4 transform) {
    this.out = out;
    this.transform = transform;
  }

  /**
   * Sets a transform used to encrypt outgoing data. Use
   * just one transform instance for each of both parties.
   * 
   * @param transform A writer algorithm.
   */
  public void setTransform(Rc4 transform) {
    this.transform = transform;
  }

  public void close() throws IOException {
    this.out.close();
  }

  public void flush() throws IOException {
    out.flush();
  }

  public void write(int b) throws IOException {
    // crypt returns a signed byte; & 0xFF turns it back into 0 to 255 for write(int).
    out.write((transform != null) ? (transform.crypt((byte) b) & 0xFF) : b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (this.transform == null) {
      this.out.write(b, off, len);

    } else {
      // The caller's array is never modified: each chunk is transformed into the 1024-byte scratch
      // buffer first. For example, len 2500 goes out as 1024, 1024 and 452 bytes. This shared
      // buffer is why the class needs a single thread.
      int write_ryte = 0;
      int buffer_off = off;
      int remaining = len;

      // Because this is a do-while, len 0 still runs once and writes an empty chunk.
      do {
        int chunk = Math.min(buffer.length, remaining);

        this.transform.cryptRange(b, buffer_off, buffer, write_ryte, chunk);
        this.out.write(buffer, 0, chunk);

        buffer_off += chunk;
        remaining -= chunk;
      } while (remaining > 0);
    }
  }
}
