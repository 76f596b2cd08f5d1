package rtmp;

/**
 * A bit source that can also move backward.
 */
public interface SeekableBitSource extends BitSource {
    /**
     * Seek backward by a number of bits.
     *
     * @param numBits the number of bits
     */
    void rewindBits(int numBits);
}
