package rtmp;

/** A sequential reader (source) of bits. */
public interface BitSource {
    /**
     * Return the count of the readable bits.
     *
     * @return the count of bits
     */
    int bitsLeft();

    /**
     * Retrieve a number of bits without advancing the position.
     *
     * @param numBits the number of bits
     * @return the bits
     */
    int peekBits(int numBits);

    /**
     * True when the next bit read is the top bit of a byte.
     */
    boolean isByteAligned();

    int readBits(int numBits);

    int peekBit();

    /**
     * Moves forward without returning the bits.
     */
    void skipBits(int numBits);

    void alignToByte();

    int readBit();

    int readByte();
}
