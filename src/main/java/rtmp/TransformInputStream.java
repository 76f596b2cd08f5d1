package rtmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * A filter input stream, that will pass any data read through a transform.
 * This class is not thread safe, use it with one thread.
 *
 */
public final class TransformInputStream extends InputStream {

  /**
   * null means bytes pass through unchanged; a transform can be set later through setTransform.
   */
  private Rc4 transform = null;
  private final InputStream in;

  /**
   * Creates a data input stream from the data that comes from the given data input.
   * 
   * @param in Data input of raw data.
   */
  public TransformInputStream(InputStream in) {
    this.in = in;
  }

  /**
   * Creates a data input stream from the data input and a transform.
   * 
   * @param in Data input of raw data.
   * @param transform Algorithm used to decrypt incoming data.
   */
  public TransformInputStream(InputStream in, Rc4 transform) {
    this.in = in;
    this.transform = transform;
  }

  /**
   * Sets a transform reader used to decrypt incoming data. Use
   * just one transform instance for each of both parties.
   * 
   * @param transform A reader algorithm.
   */
  public void setTransform(Rc4 transform) {
    this.transform = transform;
  }

  public int available() throws IOException {
    return this.in.available();
  }

  public void close() throws IOException {
    this.in.close();
  }

  public int read() throws IOException {
    final int value = this.in.read();
    // End of stream is returned before the transform, so the transform's state does not advance on
    // -1.
    if (value < 0) {
      return value;
    }

    return (this.transform != null) ? (this.transform.crypt((byte) value) & 0xFF) : value;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    final int read = this.in.read(b, off, len);

    if (this.transform != null) {
      // Transforms in place only the bytes just read, keeping the transform's state in step with
      // the stream.
      this.transform.cryptRange(b, off, b, off, read);
    }

    return read;
  }

  public long skip(long n) throws IOException {
    // Skipping is limited to available bytes, so the transform advances only for bytes already
    // present.
    n = Math.min(n, available());
    if (n <= 0) {
      return 0;
    }

    // keep the transform state in step with the skipped bytes
    if (this.transform != null) {
      for (int i = 0; i < n; i++) {
        this.transform.crypt((byte) 0);
      }
    }

    return in.skip(n);
  }
}
