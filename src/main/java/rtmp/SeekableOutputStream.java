package rtmp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Seekable output stream. Allows writing to any position of an abstract device.
 * 
 *
 */
public abstract class SeekableOutputStream extends OutputStream {

  /**
   * Returns current logical position in the stream.
   * 
   * @return stream logical position, from 0 till the stream length in bytes, exclusively, as index in array.
   * @throws <code>IOException</code> On any I/O error.
   */
  public abstract long getPosition() throws IOException;

  /**
   * Clears buffered (if present) data and moves to the given position. 
   * 
   * @param pos Position to reach in the stream.
   * @throws <code>IOException</code> On any I/O error.
   */
  public abstract void seek(long pos) throws IOException;

  /**
   * Returns <code>true</code>, as a seekable stream always supports mark/reset operations.
   */
  public boolean markSupported() {
    // OutputStream declares no markSupported, so this is not an override. It is reachable only
    // through this type or a subclass.
    return true;
  }

}
