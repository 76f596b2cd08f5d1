/*
 * Buffers input into fixed-size blocks and passes each full block to the subclass's processBlock,
 * either from the internal buffer or straight from the caller's array. Subclasses supply the block
 * size, the trailing bytes written by encodeLength and the final value from finishDigest. doFinal
 * feeds those trailing bytes through the normal update path, takes the result and resets.
 * byteCount is the only running counter, and both update methods derive the partial block's fill
 * level from it as byteCount % blockSize.
 */
package rtmp;

/* A base message digest algorithm operating on fixed-length blocks of bytes. */
public abstract class AbstractBlockDigest implements Digest {

    /**
     * Source for clearing buffer and turing by arraycopy, so their length, getBlockSize() + 8,
     * must not exceed 128.
     */
    private static final byte[] ZERO_BLOCK = new byte[128];

    private final byte[] buffer;

    private final byte[] turing;

    private long byteCount = 0;

    /**
     * getBlockSize() runs here before any subclass constructor body, so it must return a constant
     * that does not depend on subclass fields.
     */
    protected AbstractBlockDigest() {
        this.buffer = new byte[getBlockSize() + 8];
        this.turing = new byte[this.buffer.length];
    }

    protected AbstractBlockDigest(final AbstractBlockDigest src) {
        this.buffer = src.buffer.clone();
        this.turing = new byte[this.buffer.length];
        this.byteCount = src.byteCount;
    }

    protected abstract void processBlock(byte[] input, int offset);

    protected abstract int encodeLength(byte[] output);

    protected abstract int getBlockSize();

    protected abstract byte[] finishDigest();

    public static Digest feed(final Digest out, final byte[] input) {
        out.update(input, 0, input.length);
        return out;
    }

    @Override
    public void update(final byte input) {
        // bytes read but not accounted for
        final int blockSize = getBlockSize();
        // Example with block size 64: after 63 bytes the remainder is 63, so this byte fills the
        // last slot and the block is processed.
        final int remainder = (int) (this.byteCount % blockSize);
        this.byteCount++;
        this.buffer[remainder] = input;
        if (remainder == blockSize - 1) {
            processBlock(this.buffer, 0);
        }
    }

    @Override
    public void update(final byte[] input, final int inputOffset,
            final int inputLength) {
        final int blockSize = getBlockSize();
        // bytes read but not accounted for
        final int remainder = (int) (this.byteCount % blockSize);
        this.byteCount += inputLength;
        // count of input bytes already consumed
        int offset = 0;
        // position in the buffer to continue at
        int unused = remainder;
        if (inputLength >= (offset = blockSize - remainder)) {
            System.arraycopy(input, inputOffset, this.buffer, remainder, offset);
            processBlock(this.buffer, 0);
            // Each i is the end of the next whole block in the input, and such blocks are
            // processed in place. Example with block size 64, remainder 10 and 150 input bytes: 54
            // bytes complete the buffer, input 54..117 is one block, and the last 32 bytes go to
            // buffer[0..31].
            for (int i = offset + blockSize; i - 1 < inputLength; offset = i, i += blockSize) {
                processBlock(input, inputOffset + offset);
            }
            // restart
            unused = 0;
        } else {
            offset = 0;
        }
        if (offset < inputLength) {
            System.arraycopy(input, inputOffset + offset, this.buffer, unused,
                    inputLength - offset);
        }
    }

    @Override
    public Digest reset() {
        System.arraycopy(ZERO_BLOCK, 0, this.buffer, 0, this.buffer.length);
        System.arraycopy(ZERO_BLOCK, 0, this.turing, 0, this.turing.length);
        this.byteCount = 0;
        return this;
    }

    @Override
    public byte[] doFinal() {
        System.arraycopy(ZERO_BLOCK, 0, this.turing, 0, this.turing.length);
        // encodeLength may read getByteCount(), which still counts only message bytes here; the
        // update that follows raises it.
        final int offset = encodeLength(this.turing);
        update(this.turing, 0, offset); // flush
        final byte[] digest = finishDigest();
        reset();
        return digest;
    }

    protected final long getByteCount() {
        return this.byteCount;
    }

}
