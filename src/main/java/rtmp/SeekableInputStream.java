package rtmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Seekable input stread. Allows read from an abstract device any portion of data without losing current
 * position in the underlying target device.
 * 
 *
 */
public abstract class SeekableInputStream extends InputStream {

  /**
   * Number of bytes to be read from the seekable stream with the given length.
   * 
   * @param streamLength Stream length, including the current position.
   * @return a number of bytes available for reading.
   */
  public static int available(long streamLength) {
    // InputStream.available() returns an int, so lengths above Integer.MAX_VALUE are capped:
    // 3000000000 gives 2147483647.
    return (streamLength > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) streamLength;
  }

  /**
   * Checks seek() method argument.
   * 
   * @param position A given offset to seek to.
   * @throws IllegalArgumentException If the position is outside [0, length) range.
   */
  public static void checkSeekPosition(long position, long length) {
    // Valid positions are 0 to length - 1. With length 0 the range is empty and every position is
    // rejected.
    ArgUtils.checkLongRange("pos", position, 0, length - 1);
  }

  /**
   * Returns length of this seekable stream or -1, if the length is not known,
   * e.g. for write-only target devices.
   * 
   * @return current stream length or -1 if it is not defined.
   * @throws IOException On any I/O error.
   */
  public long getLength() throws IOException {
    // Default for subclasses that cannot tell their length. Callers must treat -1 as unknown, not
    // as empty.
    return -1;
  }

  /**
   * Returns current logical position in the stream.
   * 
   * @return stream logical position, from 0 till the stream length in bytes, exclusively, as index in array.
   */
  public abstract long getPosition() throws IOException;

  /**
   * Clears buffered (if present) data and moves to the given position. 
   * 
   * @param pos Position to reach in the stream.
   * @throws IOException On any I/O error.
   */
  public abstract void seek(long pos) throws IOException;

  /**
   * Returns <code>true</code>, as a seekable stream always supports mark/reset operations.
   */
  public boolean markSupported() {
    return true;
  }

}
