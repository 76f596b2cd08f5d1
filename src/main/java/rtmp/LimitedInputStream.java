package rtmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * A filter input stream that you can read only the <code>int</code> of provided number of bytes.
 * This class is not thread safe and should be used with single thread.
 * 
 *
 */
public final class LimitedInputStream extends InputStream {

  private final InputStream in;

  private int remaining;

  /**
   * Creates a new instance of <code>InputStream</code>.
   * 
   * @param in A given <code>InputStream</code> instance.
   * @param available A maximum number of bytes that can be read.
   * @throws IllegalArgumentException If the <code>available</code> argument is less than 0
   */
  public LimitedInputStream(InputStream in, int available) {
    // A zero limit is allowed and makes the stream empty from the start.
    if (available < 0) {
      throw new IllegalArgumentException("Parameter 'available' is negative");
    }

    this.in = in;
    this.remaining = available;
  }

  public int available() throws IOException {
    // Never reports more than the limit still allows, even if the underlying stream holds more.
    return Math.min(this.remaining, this.in.available());
  }

  public int read() throws IOException {
    if (this.remaining > 0) {
      int value = this.in.read();
      // The limit is spent even when the underlying read returns -1.
      --this.remaining;
      return value;

    } else {
      return -1; // end of stream
    }
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (this.remaining == 0 && len > 0) {
      return -1; // end of stream
    }
    // Caps the request at the limit. A -1 from the underlying read leaves remaining untouched.
    len = (this.remaining < len) ? this.remaining : len;
    int read = this.in.read(b, off, len);
    if (read > 0) {
      this.remaining -= read;
    }

    return read;
  }

  public long skip(long n) throws IOException {
    n = Math.min(n, this.remaining);
    if (n <= 0) {
      return 0;
    }

    n = this.in.skip(n);
    // Subtracts what was actually skipped, which may be less than requested.
    this.remaining -= n;
    return n;
  }
}
