package rtmp;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Primitive numeric data types codec, byte-to-string and vice-versa converters.
 *
 */
public final class DataCodec {

  /**
   * Static helpers only; the private constructor keeps the class from being instantiated.
   */
  private DataCodec() {

  }

  /**
   * @param writer A body writer to be written somewhere, e.g. in a byte array buffer.
   * @return A number of bytes used to write out this body writer.
   */
  public static int sizeOf(BinaryWritable writer) {
    // Measures by writing the whole body into a counter that keeps no bytes. A null writer and an
    // IOException both give 0, which cannot be told apart from an empty body.
    if (writer == null) {
      return 0;
    }

    final ByteCounter bc = new ByteCounter();

    try {
      writer.writeTo(bc);
      return bc.getCount();

    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * Sink that discards everything and only counts. Both write methods must add to the count, since
   * a writer may use either.
   */
  static final class ByteCounter extends OutputStream {

    private int count = 0;

    public ByteCounter() {

    }

    public int getCount() {
      return this.count;
    }

    public void write(int byte1) throws IOException {
      this.count++;
    }

    /**
     * Adds len without reading b, so bulk writes cost nothing beyond the count.
     */
    public void write(byte[] b, int off, int len) throws IOException {
      this.count += len;
    }
  }

  /**
   * Put some UTF-encoded data into the given data ouput.
   * 
   * @param out An instance of <code>DataOutput</code>.
   * @param data A string to be encoded and written out.
   * @return Length of the written out data.
   * @throws IOException On any I/O error.
   */
  public static int writeUtf8(DataOutput out, String data) throws IOException {
    // A null string writes nothing and returns 0, the same as an empty one.
    if (data == null) {
      return 0;
    }

    final int strLen = data.length();
    int utfLen = 0;

    // Each char is encoded on its own. Surrogate halves land in the last branch, so a character
    // outside the Basic Multilingual Plane becomes two 3-byte sequences, 6 bytes in all. NUL is
    // written as the single byte 0x00.
    for (int i = 0; i < strLen; i++) {
      int ch = data.charAt(i);
      if (ch >= 0x0000 && ch <= 0x007F) {
        ++utfLen; // 2^7

      } else if (ch >= 0x0080 && ch <= 0x07FF) { // '80' - 5 bits in the first octet and 6 bits in the second octet; 2^11
        utfLen += 2;
        // Example: U+00E9 gives lead byte 0xC3 here and continuation byte 0xA9 below.
        int b = ((ch >> 6) & 0x1F) | 0xC0; // '00011111' : '11000000'
        out.writeByte((byte) b);
        ch = ((ch) & 0x3F) | 0x80; // '00111111' : '10000000'

      } else { // >=07FF
        utfLen += 3; // differnet masks for 1st, 2nd and 3rd bytes
        // Example: U+20AC gives 0xE2, 0x82 and 0xAC.
        int b = ((ch >> 12) & 0xF) | 0xE0; // 4 and lower bits for the 1st octet
        out.writeByte((byte) b);
        b = ((ch >> 6) & 0x3F) | 0x80; // first 6 bits (3+3) in the 2nd octet
        out.writeByte((byte) b);
        ch = ((ch) & 0x3F) | 0x80; // the last octet is the same
      }

      // The last, or only, byte of every sequence is written here, after the branch above has
      // prepared it.
      out.writeByte((byte) ch);
    }

    // Returns bytes written, not chars: a string of 'a' and U+00E9 returns 3.
    return utfLen;
  }

  /**
   * Reads a uint16 (big-endian) from input stream.
   * 
   * @param in Input stream to get data from.
   * @return An uint16 value
   * @throws IOException On any I/O error.
   */
  public static int readUint16Be(InputStream in) throws IOException {
    // The high byte is read first. 0x01 then 0x02 gives 0x0102 = 258.
    return (in.read() << 8) + (in.read() << 0);
  }

  /**
   * Line feed.
   */
  public static final int LF = 0x0A;

  /**
   * Carriage return.
   */
  public static final int CR = 0x0D;

  /**
   * Reads a line of data up to a CR; the byte following the CR is skipped. The buffer must be large
   * enough to hold the whole line.
   * 
   * @param in The given input stream.
   * @param buffer The buffer to store read data in.
   * @return A number of characters being read.
   * @throws IOException In case of any I/O error.
   */
  public static int readLine(InputStream in, byte[] buffer) throws IOException {
    int i = 0;
    int ch = 0;

    // Only CR ends a line. A lone LF is stored as ordinary data.
    while ((ch = in.read()) != -1) {
      if (ch == CR) { // '\r' == 13
        // The byte after CR is discarded without checking that it is LF.
        in.read(); // '\n' == 10
        return i; // skip this LF

      } else {
        buffer[i++] = (byte) ch;
      }
    }

    // Reached at end of stream. The count is 0 when nothing was read.
    return i;
  }

  /**
   * Bytes of CR and LF in sequence.
   */
  public static final byte[] CRLF = new byte[] {CR, LF};

  /**
   * Writes an int as 16-bit unsigned integer value.
   * 
   * @param out An output stream to put this value in.
   * @param value a value to put into the stream.
   * @return number of bytes that have been written out.
   * @throws IOException On any I/O error.
   */
  public static int writeUint16Be(OutputStream out, int value) throws IOException {
    // Only the low 16 bits are kept: 0x12345 writes 0x23, 0x45.
    out.write((value >> 8) & 0xFF);
    out.write((value >> 0) & 0xFF);

    return 2;
  }

  /**
   * Writes a long number (int64) to the given output stream.
   * 
   * @param out An output stream to receive data.
   * @param value A long value to be encoded.
   * @return a number of bytes written out, always 8.
   * @throws IOException On any I/O error.
   */
  public static int writeInt64Be(OutputStream out, long value) throws IOException {
    // The most significant byte goes first. OutputStream.write keeps only the low 8 bits; the mask
    // makes that explicit.
    out.write((int) ((value >> 56) & 0xFF));
    out.write((int) ((value >> 48) & 0xFF));
    out.write((int) ((value >> 40) & 0xFF));
    out.write((int) ((value >> 32) & 0xFF));
    out.write((int) ((value >> 24) & 0xFF));
    out.write((int) ((value >> 16) & 0xFF));
    out.write((int) ((value >> 8) & 0xFF));
    out.write((int) ((value >> 0) & 0xFF));

    return 8;
  }

  /**
   * Puts some UTF-encoded data into an output stream.
   * 
   * @param out An instance of <code>OutputStream</code>.
   * @param data A string to be encoded and written out.
   * @return Length of the written out data.
   * @throws IOException On any I/O error.
   */
  public static int writeUtf8Stream(OutputStream out, String data) throws IOException {
    if (data == null) {
      return 0;
    }

    final int strLen = data.length();
    int utfLen = 0;

    for (int i = 0; i < strLen; i++) {
      int ch = data.charAt(i);
      if (ch >= 0x0000 && ch <= 0x007F) {
        ++utfLen; // 2^7

      } else if (ch >= 0x0080 && ch <= 0x07FF) { // '80' - 5 bits in the first octet and 6 bits in the second octet; 2^11
        utfLen += 2;
        int b = ((ch >> 6) & 0x1F) | 0xC0; // '00011111' : '11000000'
        out.write((byte) b);
        ch = ((ch) & 0x3F) | 0x80; // '00111111' : '10000000'

      } else { // >=07FF
        utfLen += 3; // differnet masks for 1st, 2nd and 3rd bytes
        int b = ((ch >> 12) & 0xF) | 0xE0; // 4 and lower bits for the 1st octet
        out.write((byte) b);
        b = ((ch >> 6) & 0x3F) | 0x80; // first 6 bits (3+3) in the 2nd octet
        out.write((byte) b);
        ch = ((ch) & 0x3F) | 0x80; // the last octet is the same
      }

      out.write((byte) ch);
    }

    return utfLen;
  }

  /**
   * Returns UTF-encoded string length in bytes.
   * 
   * @param str A given string to measure.
   * @return <code>String</code>'s UTF-encoded EXactLength in bytes.
   */
  public static int utf8Length(String str) {
    if (str == null) {
      return 0;
    }

    int utfLen = 0;
    final int strLen = str.length();

    for (int i = 0; i < strLen; i++) {
      char ch = str.charAt(i);
      if (ch >= 0x0001 && ch <= 0x007F) {
        ++utfLen; // 2^7
      } else if (ch > 0x07FF) { // >=07FF
        utfLen += 3; // differnet masks for 1st, 2nd and 3rd bytes
      } else { // NUL and '80'..'7FF' take two bytes
        utfLen += 2;
      }
    }

    return utfLen;
  }

  /**
   * Decodes a uint16, big-endian.
   * 
   * @param rawData A byte array to read from.
   * @param offset Offset to start with.
   * @return An 16-bit unsigned value.
   */
  public static int getUint16Be(byte[] rawData, int offset) {
    // The 0xFF masks undo the sign extension of Java's signed bytes; without them 0x80 would read
    // as -128.
    return ((rawData[offset + 0] & 0xFF) << 8) + ((rawData[offset + 1] & 0xFF) << 0);
  }

  /**
   * Encode a long number (int64) to the given array.
   * 
   * @param buffer A byte array that can accomodate at least 8 bytes, starting from the given offset.
   * @param offset An offset to start writing data with.
   * @param value A long value to be encoded.
   * @return a number of bytes written out, always 8 as long number needs 8 bytes.
   */
  public static int putInt64Be(byte[] buffer, int offset, long value) {
    // The (byte) cast keeps the low 8 bits of each shift, so no mask is needed.
    buffer[offset + 0] = (byte) (value >> 56);
    buffer[offset + 1] = (byte) (value >> 48);
    buffer[offset + 2] = (byte) (value >> 40);
    buffer[offset + 3] = (byte) (value >> 32);
    buffer[offset + 4] = (byte) (value >> 24);
    buffer[offset + 5] = (byte) (value >> 16);
    buffer[offset + 6] = (byte) (value >> 8);
    buffer[offset + 7] = (byte) (value >> 0);

    return 8;
  }

  /**
   * Puts some UTF-encoded data into a byte array.
   * 
   * @param buffer A buffer to accumulate encoded data.
   * @param offset Offset to put data at.
   * @param data A string to be encoded and written out.
   * @return Length of the written out data.
   */
  public static int putUtf8(byte[] buffer, int offset, String data) {
    if (data == null) {
      return 0;
    }

    // The caller must size the buffer for the encoded length; nothing is checked here.
    final int strLen = data.length();
    int pos = offset;

    for (int i = 0; i < strLen; i++) {
      char ch = data.charAt(i);
      if (ch >= 0x0000 && ch <= 0x007F) {
        buffer[pos++] = (byte) ch; // 2^7

      } else if (ch >= 0x0080 && ch <= 0x07FF) { // '80' - 5 bits in the first octet and 6 bits in the second octet; 2^11
        int b = ((ch >> 6) & 0x1F) | 0xC0; // '00011111' : '11000000'
        buffer[pos++] = (byte) b;
        b = ((ch) & 0x3F) | 0x80; // '00111111' : '10000000'
        buffer[pos++] = (byte) b;

      } else { // >=07FF
        int b = ((ch >> 12) & 0xF) | 0xE0; // 4 and lower bits for the 1st octet
        buffer[pos++] = (byte) b;
        b = ((ch >> 6) & 0x3F) | 0x80; // first 6 bits (3+3) in the 2nd octet
        buffer[pos++] = (byte) b;
        b = ((ch) & 0x3F) | 0x80; // the last octet is the same
        buffer[pos++] = (byte) b;
      }
    }

    return pos - offset; // a number of written out bytes
  }

  /**
   * Reads some UTF encoded data from the given data input.
   * 
   * @param in An (native) data input reader.
   * @param length Length of the string to be read (in bytes, not in characters).
   * @return String read from the stream.
   * @throws IOException On any I/O error.
   */
  public static String readUtf8(DataInput in, int length) throws IOException {
    // No sequence yields more chars than bytes (a 4-byte sequence gives two chars), so length
    // chars always suffice.
    char strData[] = new char[length];

    int bytesCount = 0;

    int i = 0;

    // length counts bytes. A sequence's size is added before its trailing bytes are read, so a
    // sequence that crosses the limit is still read whole.
    while (bytesCount < length) {

      int c = in.readByte() & 0xFF;
      if (c >= 0x00 && c <= 0x7F) {
        ++bytesCount;
        strData[i++] = (char) c; // 1 byte only, the first bit is zero

      } else if (c >= 0xC0 && c <= 0xDF) { // 110xxxxx
        bytesCount += 2;
        // Example: 0xC3 0xA9 decodes to (0x03 << 6) | 0x29 = 0xE9.
        strData[i++] = (char) (((c & 0x1F) << 6) | ((in.readByte() & 0xFF & 0x3F)));

      } else if (c >= 0xE0 && c <= 0xEF) { // 1110xxxx
        bytesCount += 3;
        strData[i++] = (char) (((c & 0x0F) << 12) | ((in.readByte() & 0xFF & 0x3F) << 6) | ((in.readByte() & 0xFF & 0x3F) << 0));

      } else if (c >= 0xF0 && c <= 0xF7) { // 11110xxx, a surrogate pair
        bytesCount += 4;
        // Example: F0 9F 98 80 gives code point 0x1F600, stored as the pair 0xD83D 0xDE00.
        final int cp = ((c & 0x07) << 18) | ((in.readByte() & 0xFF & 0x3F) << 12) | ((in.readByte() & 0xFF & 0x3F) << 6) | ((in.readByte() & 0xFF & 0x3F) << 0);
        strData[i++] = Character.highSurrogate(cp);
        strData[i++] = Character.lowSurrogate(cp);

      } else { // a byte that starts no sequence
        ++bytesCount;
        // Stray continuation bytes and bytes 0xF8 to 0xFF each become one U+FFFD and consume one
        // byte.
        strData[i++] = '\uFFFD';
      }
    }

    return new String(strData, 0, i);
  }

  /**
   * Read a byte array of the given length.
   * 
   * @param in Input stream to read data from.
   * @param length Data length (number of bytes).
   * @return a new array of bytes read, it is atleast <code>0</code> in size.
   * @throws <code>IOException</code> On I/O error.
   */
  public static byte[] readBytes(InputStream in, int length) throws IOException {
    final byte buffer[] = new byte[length];

    // readFully blocks until all bytes arrive and throws EOFException if the stream ends first.
    // DataInputStream does not buffer, so nothing beyond length is taken from in. A zero length
    // returns an empty array at once.
    new DataInputStream(in).readFully(buffer);
    return buffer;
  }

  /**
   * Read a byte array of the given length with some timeout. An <code>IOException</code> is thrown
   * if the timeout expires.
   * 
   * @param in Input stream to read data from.
   * @param length Data length (number of bytes).
   * @param timeout A time to wait till some data becomes available. In milliseconds.
   * @return a new array of bytes read, it is atleast <code>0</code> in size.
   * @throws <code>IOException</code> On I/O error.
   */
  public static byte[] readBytesWithTimeout(InputStream in, int length, int timeout) throws IOException {
    return readFully(in, new byte[length], 0, length, timeout);
  }

  /**
   * read data from the <code>InputStream</code> with some timeout. An <code>IOException</code> is thrown
   * if the timeout expires.
   * 
   * @param in Input stream to read data from.
   * @param buffer A byte buffer to put read data in.
   * @param offset Offset to offer this buffer to.
   * @param length Data length (number of bytes).
   * @param timeout A time to wait till some data becomes available. In milliseconds.
   * @return the given buffer.
   * @throws <code>IOException</code> On I/O error.
   */
  public static byte[] readFully(InputStream in, byte[] buffer, int offset, int length, int timeout)
      throws IOException {
    // The timeout becomes a count of 10 ms idle steps. For 100 ms this gives 10, and the exception
    // comes on the empty poll after 11 waits. Values below 10 give 0, which means one wait. Only
    // empty polls spend the budget, and it is never refilled when data arrives.
    long n_of_steps = timeout / 10L;

    while (length > 0) {

      // Only what available() reports is read, so read() here does not wait for more. A stream
      // that keeps reporting 0 runs into the timeout.
      int chunk = Math.min(length, in.available());
      if (chunk > 0) {
        int chunk_read = in.read(buffer, offset, chunk);
        length -= chunk_read;
        offset += chunk_read;
      }

      else {
        if (n_of_steps < 0) {
          throw new IOException("Timeout expired!");
        }
        ThreadFactories.sleepQuietly(10L);
        --n_of_steps;
      }

      if (length == 0) {
        break;
      }
    }
    return buffer;
  }

  /**
   * Returns a byte array from the given one. Each next byte in source array after the given offset is copied to
   * the result each time, increasing the target buffer index. The range being copied must lie within the input
   * array.
   * 
   * @param input Target array of bytes to be copied with the given offset.
   * @param offset An offset to start with.
   * @param length Number of bytes to be copied to the output array.
   * @return Byte array of the given length.
   */
  public static byte[] copyOfRange(byte[] input, int offset, int length) {
    byte result[] = new byte[length];
    // arraycopy throws IndexOutOfBoundsException when offset + length exceeds input.length.
    System.arraycopy(input, offset, result, 0, result.length);
    return result;
  }

  /**
   * Reads a uint16 (little-endian) from input stream.
   * 
   * @param in Input stream to get data from.
   * @return An uint16 value
   * @throws IOException On any I/O error.
   */
  public static int readUint16Le(InputStream in) throws IOException {
    // The low byte is read first. 0x02 then 0x01 gives 0x0102.
    return (in.read() << 0) + (in.read() << 8);
  }

  /**
   * Read the fiven amount of data into a string. Read characters are UTF-8 encoded.
   * 
   * @param in An input stream to read data from.
   * @param length Length of the string in bytes.
   * @return UTF-8 string.
   * @throws <code>IOException</code> On any I/O error.
   */
  public static String readUtf8Stream(InputStream in, int length) throws IOException {
    char strData[] = new char[length];

    int bytesCount = 0;

    int i = 0;

    while (bytesCount < length) {

      int c = in.read();
      if (c >= 0x00 && c <= 0x7F) {
        ++bytesCount;
        strData[i++] = (char) c; // 1 byte only, the first bit is zero

      } else if (c >= 0xC0 && c <= 0xDF) { // 110xxxxx
        bytesCount += 2;
        strData[i++] = (char) (((c & 0x1F) << 6) | ((in.read() & 0x3F)));

      } else if (c >= 0xE0 && c <= 0xEF) { // 1110xxxx
        bytesCount += 3;
        strData[i++] = (char) (((c & 0x0F) << 12) | ((in.read() & 0x3F) << 6) | ((in.read() & 0x3F) << 0));

      } else if (c >= 0xF0 && c <= 0xF7) { // 11110xxx, a surrogate pair
        bytesCount += 4;
        final int cp = ((c & 0x07) << 18) | ((in.read() & 0x3F) << 12) | ((in.read() & 0x3F) << 6) | ((in.read() & 0x3F) << 0);
        strData[i++] = Character.highSurrogate(cp);
        strData[i++] = Character.lowSurrogate(cp);

      } else if (c < 0) {
        throw new EOFException();

      } else { // a byte that starts no sequence
        ++bytesCount;
        strData[i++] = '\uFFFD';
      }
    }

    return new String(strData, 0, i);
  }

  /**
   * Writes an int as 16-bit unsigned little-endian integer value.
   * 
   * @param out An output stream to put this value in.
   * @param value a value to put into the stream.
   * @return number of bytes that have been written out.
   * @throws IOException On any I/O error.
   */
  public static int writeUint16Le(OutputStream out, int value) throws IOException {
    out.write((value >> 0) & 0xFF);
    out.write((value >> 8) & 0xFF);

    return 2;
  }

  /**
   * Writes a long number (int64) to the given output stream.
   * 
   * @param out An output stream to receive data.
   * @param value A long value to be encoded.
   * @return a number of bytes written out, always 8.
   * @throws IOException On any I/O error.
   */
  public static int writeInt64Le(OutputStream out, long value) throws IOException {
    out.write((int) ((value >> 0) & 0xFF));
    out.write((int) ((value >> 8) & 0xFF));
    out.write((int) ((value >> 16) & 0xFF));
    out.write((int) ((value >> 24) & 0xFF));
    out.write((int) ((value >> 32) & 0xFF));
    out.write((int) ((value >> 40) & 0xFF));
    out.write((int) ((value >> 48) & 0xFF));
    out.write((int) ((value >> 56) & 0xFF));

    return 8;
  }

  /**
   * Decodes a uint16, little-endian.
   * 
   * @param rawData A byte array to read from.
   * @param offset Offset to start with.
   * @return An 16-bit unsigned value.
   */
  public static int getUint16Le(byte[] rawData, int offset) {
    return ((rawData[offset + 1] & 0xFF) << 8) + ((rawData[offset + 0] & 0xFF) << 0);
  }

  /**
   * Encodes a uint16, big-endian.
   * 
   * @param buffer Buffer to accumulate data.
   * @param offset An offset to write data into.
   * @param value Data to be written.
   * @return Number of bytes written (always 2 as the size of the short value).
   */
  public static int putUint16Be(byte[] buffer, int offset, int value) {
    buffer[offset + 0] = (byte) (value >> 8);
    buffer[offset + 1] = (byte) (value >> 0);

    return 2;
  }

  /**
   * Encode a long number (int64) to the given array.
   * 
   * @param buffer A byte array that can accomodate at least 8 bytes, starting from the given offset.
   * @param offset An offset to start writing data with.
   * @param value A long value to be encoded.
   * @return a number of bytes written out, always 8 as long number needs 8 bytes.
   */
  public static int putInt64Le(byte[] buffer, int offset, long value) {
    buffer[offset + 0] = (byte) (value >> 0);
    buffer[offset + 1] = (byte) (value >> 8);
    buffer[offset + 2] = (byte) (value >> 16);
    buffer[offset + 3] = (byte) (value >> 24);
    buffer[offset + 4] = (byte) (value >> 32);
    buffer[offset + 5] = (byte) (value >> 40);
    buffer[offset + 6] = (byte) (value >> 48);
    buffer[offset + 7] = (byte) (value >> 56);

    return 8;
  }

  /**
   * Reads a uint24 (big-endian) from input stream.
   * 
   * @param in Input stream to get data from.
   * @return An uint24 value
   * @throws IOException On any I/O error.
   */
  public static int readUint24Be(InputStream in) throws IOException {
    // Three bytes, high first. 0x01 0x02 0x03 gives 0x010203 = 66051.
    return (in.read() << 16) + (in.read() << 8) + (in.read() << 0);
  }

  /**
   * Writes an int as 24-bit unsigned integer value.
   * 
   * @param out An output stream to put this value in.
   * @param value a value to put into the stream.
   * @return number of bytes that have been written out.
   * @throws IOException On any I/O error.
   */
  public static int writeUint24Be(OutputStream out, int value) throws IOException {
    out.write((value >> 16) & 0xFF);
    out.write((value >> 8) & 0xFF);
    out.write((value >> 0) & 0xFF);

    return 3;
  }

  /**
   * Decodes a uint24, big-endian.
   * 
   * @param rawData A byte array to read from.
   * @param offset Offset to start with.
   * @return An 24-bit unsigned value.
   */
  public static int getUint24Be(byte[] rawData, int offset) {
    return ((rawData[offset + 0] & 0xFF) << 16) + ((rawData[offset + 1] & 0xFF) << 8) + ((rawData[offset + 2] & 0xFF) << 0);
  }

  /**
   * Encodes a uint16, little-endian.
   * 
   * @param buffer Buffer to accumulate data.
   * @param offset An offset to write data into.
   * @param value Data to be written.
   * @return Number of bytes written (always 2 as the size of the short value).
   */
  public static int putUint16Le(byte[] buffer, int offset, int value) {
    buffer[offset + 0] = (byte) (value >> 0);
    buffer[offset + 1] = (byte) (value >> 8);

    return 2;
  }

  /**
   * Reads an int32, big-endian.
   * 
   * @param in Input stream to get data from.
   * @return An int32 value.
   * @throws IOException On any I/O error.
   */
  public static int readInt32Be(InputStream in) throws IOException {
    // A first byte of 0x80 or more makes the result negative, as a signed int32 requires.
    return (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0);
  }

  /**
   * Writes an big-endian int32 value.
   * 
   * @param out An output stream to put this value in.
   * @param value a value to put into the stream.
   * @return number of bytes that have been written out, always 4.
   * @throws IOException On any I/O error.
   */
  public static int writeInt32Be(OutputStream out, int value) throws IOException {
    out.write((value >> 24) & 0xFF);
    out.write((value >> 16) & 0xFF);
    out.write((value >> 8) & 0xFF);
    out.write((value >> 0) & 0xFF);

    return 4;
  }

  /**
   * Decodes a uint24, little-endian.
   * 
   * @param rawData A byte array to read from.
   * @param offset Offset to start with.
   * @return An 24-bit unsigned value.
   */
  public static int getUint24Le(byte[] rawData, int offset) {
    return ((rawData[offset + 0] & 0xFF) << 0) + ((rawData[offset + 1] & 0xFF) << 8) + ((rawData[offset + 2] & 0xFF) << 16);
  }

  /**
   * Encode a 24-bit interger into a buffer array, big-endian.
   * 
   * @param buffer A buffer to get data at.
   * @param offset A position to put data in.
   * @param value 24-bit integer to be encoded.
   * @return the number of bytes written out.
   */
  public static int putUint24Be(byte[] buffer, int offset, int value) {
    buffer[offset + 0] = (byte) (value >> 16);
    buffer[offset + 1] = (byte) (value >> 8);
    buffer[offset + 2] = (byte) (value >> 0);

    return 3;
  }

  /**
   * Reads an int32, little-endian.
   * 
   * @param in Input stream to get data from.
   * @return An int32 value.
   * @throws IOException On any I/O error.
   */
  public static int readInt32Le(InputStream in) throws IOException {
    // The lowest byte comes first, and the fourth byte lands in the sign bit.
    return (in.read() << 0) + (in.read() << 8) + (in.read() << 16) + (in.read() << 24);
  }

  /**
   * Writes a little-endian int32 value.
   * 
   * @param out An output stream to put this value in.
   * @param value a value to put into the stream.
   * @return number of bytes that have been written out, always 4.
   * @throws IOException On any I/O error.
   */
  public static int writeInt32Le(OutputStream out, int value) throws IOException {
    out.write((value >> 0) & 0xFF);
    out.write((value >> 8) & 0xFF);
    out.write((value >> 16) & 0xFF);
    out.write((value >> 24) & 0xFF);

    return 4;
  }

  /**
   * Decodes a 32-bit integer, big-endian.
   * 
   * @param rawData A byte array to read from.
   * @param offset Offset to start with.
   * @return An 32-bit signed value.
   */
  public static int getInt32Be(byte[] rawData, int offset) {
    return ((rawData[offset + 0] & 0xFF) << 24) + ((rawData[offset + 1] & 0xFF) << 16) + ((rawData[offset + 2] & 0xFF) << 8) + ((rawData[offset + 3] & 0xFF) << 0);
  }

  /**
   * Encodes an int32, big-endian.
   * 
   * @param buffer Buffer to accumulate data.
   * @param offset An offset to write data into.
   * @param value Data to be written.
   * @return Number of bytes written (always 4 as the size of the int value).
   */
  public static int putInt32Be(byte[] buffer, int offset, int value) {
    buffer[offset + 0] = (byte) (value >> 24);
    buffer[offset + 1] = (byte) (value >> 16);
    buffer[offset + 2] = (byte) (value >> 8);
    buffer[offset + 3] = (byte) (value >> 0);

    return 4;
  }

  /**
   * Decodes a 32-bit integer, little-endian.
   * 
   * @param rawData A byte array to read from.
   * @param offset Offset to start with.
   * @return An 32-bit signed value.
   */
  public static int getInt32Le(byte[] rawData, int offset) {
    return ((rawData[offset + 0] & 0xFF) << 0) + ((rawData[offset + 1] & 0xFF) << 8) + ((rawData[offset + 2] & 0xFF) << 16) + ((rawData[offset + 3] & 0xFF) << 24);
  }

  /**
   * Encodes an int32, little-endian.
   * 
   * @param buffer Buffer to accumulate data.
   * @param offset An offset to write data into.
   * @param value Data to be written.
   * @return Number of bytes written (always 4 as the size of the int value).
   */
  public static int putInt32Le(byte[] buffer, int offset, int value) {
    buffer[offset + 0] = (byte) (value >> 0);
    buffer[offset + 1] = (byte) (value >> 8);
    buffer[offset + 2] = (byte) (value >> 16);
    buffer[offset + 3] = (byte) (value >> 24);

    return 4;
  }

  /**
   * Reads a long (int64) value from the stream, big-endian.
   * 
   * @param in Input stream to get data from.
   * @return An int64 value.
   * @throws IOException On any I/O error.
   */
  public static long readInt64Be(InputStream in) throws IOException {
    // Each read is cast to long before shifting. An int shift uses only the low 5 bits of the
    // distance, so << 56 on an int would act as << 24.
    return (((long) in.read()) << 56) + (((long) in.read()) << 48) + (((long) in.read()) << 40) + (((long) in.read()) << 32)
        + (((long) in.read()) << 24) + (((long) in.read()) << 16) + (((long) in.read()) << 8)
        + (((long) in.read()) << 0);
  }

  /**
   * Reads a long (int64) value from the stream, little-endian.
   * 
   * @param in Input stream to get data from.
   * @return An int64 value.
   * @throws IOException On any I/O error.
   */
  public static long readInt64Le(InputStream in) throws IOException {
    return (((long) in.read()) << 0) + (((long) in.read()) << 8) + (((long) in.read()) << 16)
        + (((long) in.read()) << 24) + (((long) in.read()) << 32) + (((long) in.read()) << 40)
        + (((long) in.read()) << 48) + (((long) in.read()) << 56);
  }

  /**
   * Decodes a 64-bit integer, big-endian.
   * 
   * @param rawData A byte array to read from.
   * @param offset Offset to start with.
   * @return A 64-bit signed value.
   */
  public static long getInt64Be(byte[] rawData, int offset) {
    // The cast binds before & 0xFF, so the sign-extended long is masked back to one byte before
    // the shift.
    return (((long) (rawData[offset + 0] & 0xFF)) << 56) + (((long) rawData[offset + 1] & 0xFF) << 48) + (((long) rawData[offset + 2] & 0xFF) << 40)
        + (((long) rawData[offset + 3] & 0xFF) << 32) + (((long) rawData[offset + 4] & 0xFF) << 24)
        + (((long) rawData[offset + 5] & 0xFF) << 16) + (((long) rawData[offset + 6] & 0xFF) << 8)
        + (((long) rawData[offset + 7] & 0xFF) << 0);
  }

  /**
   * String in a byte array to string.
   * 
   * @param data a byte buffer with UTF-8 encoded string chars.
   * @param startFrom string offset.
   * @param length Length of the UTF-8 string.
   * @return the decoded string.
   */
  public static String decodeUtf8(byte[] data, int startFrom, int length) {
    // Unlike readUtf8, bytes that start no sequence (0x80 to 0xBF, 0xF8 to 0xFF) are dropped and
    // produce no char.
    char strData[] = new char[length];

    int bytesCount = 0;

    int i = 0;

    while (bytesCount < length) {

      // bytesCount doubles as the read index relative to startFrom and advances once per consumed
      // byte.
      int c = data[bytesCount++ + startFrom] & 0xFF;
      if (c >= 0x00 && c <= 0x7F) {
        strData[i++] = (char) c; // 1 byte only, the first bit is zero

      } else if (c >= 0xC0 && c <= 0xDF) { // 110xxxxx
        strData[i++] = (char) (((c & 0x1F) << 6) | ((data[bytesCount++ + startFrom] & 0xFF & 0x3F)));

      } else if (c >= 0xE0 && c <= 0xEF) { // 1110xxxx
        strData[i++] = (char) (((c & 0x0F) << 12) | ((data[bytesCount++ + startFrom] & 0xFF & 0x3F) << 6) | ((data[bytesCount++ + startFrom] & 0xFF & 0x3F) << 0));

      } else if (c >= 0xF0 && c <= 0xF7) { // 11110xxx, a surrogate pair
        final int cp = ((c & 0x07) << 18) | ((data[bytesCount++ + startFrom] & 0xFF & 0x3F) << 12) | ((data[bytesCount++ + startFrom] & 0xFF & 0x3F) << 6) | ((data[bytesCount++ + startFrom] & 0xFF & 0x3F) << 0);
        strData[i++] = Character.highSurrogate(cp);
        strData[i++] = Character.lowSurrogate(cp);
      }
    }

    return new String(strData, 0, i);
  }

  /**
   * Decodes a 64-bit integer, little-endian.
   * 
   * @param rawData A byte array to read from.
   * @param offset Offset to start with.
   * @return A 64-bit signed value.
   */
  public static long getInt64Le(byte[] rawData, int offset) {
    return (((long) (rawData[offset + 0] & 0xFF)) << 0) + (((long) rawData[offset + 1] & 0xFF) << 8) + (((long) rawData[offset + 2] & 0xFF) << 16)
        + (((long) rawData[offset + 3] & 0xFF) << 24) + (((long) rawData[offset + 4] & 0xFF) << 32)
        + (((long) rawData[offset + 5] & 0xFF) << 40) + (((long) rawData[offset + 6] & 0xFF) << 48)
        + (((long) rawData[offset + 7] & 0xFF) << 56);
  }

}
