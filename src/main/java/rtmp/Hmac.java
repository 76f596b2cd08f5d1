/*
 * Computes a keyed hash by running the wrapped digest over an inner-padded key plus the data, then
 * a copy of it over an outer-padded key plus the inner result.
 */
package rtmp;

public final class Hmac extends AbstractHmac {

    private Digest outerDigest = null;

    private final int blockSize;

    public Hmac(final Digest digest) {
        this(digest, 64);
    }

    public Hmac(final Digest digest, final int blockSizeInBytes) {
        super(digest);
        this.blockSize = blockSizeInBytes;
    }

    public void updateWith(final Object param) {
        if (param != null) {
            final byte[] key = (byte[]) param;
            initKey(key, 0, key.length);
        }
    }

    /**
     * Must run before doFinal, which uses outerDigest. Keys longer than blockSize are hashed first
     * and shorter ones are zero-padded to blockSize; a key of exactly blockSize is used in place
     * from keyOffset.
     */
    public void initKey(byte[] key, int keyOffset, int keyLength) {
        final Digest md = getDigest();
        if (keyLength > blockSize) {
            md.reset();
            md.update(key, keyOffset, keyLength);
            key = md.doFinal();
            keyLength = key.length;
            keyOffset = 0;
        }
        if (keyLength < blockSize) {
            final byte[] bytes = new byte[blockSize];
            System.arraycopy(key, keyOffset, bytes, 0,
                    Math.min(keyLength, blockSize));
            keyOffset = 0;
            key = bytes; // pad
        }

        md.reset();
        // Copied from the freshly reset digest so both pads start from the same empty state.
        this.outerDigest = md.copy();
        for (int end = keyOffset + blockSize; keyOffset < end; ++keyOffset) {
            final byte b = key[keyOffset];
            md.update((byte) (b ^ 0x36)); // inner key pad
            this.outerDigest.update((byte) (b ^ 0x5c)); // outer key pad
        }
    }

    @Override
    public byte[] doFinal() {
        this.outerDigest.update(getDigest().doFinal(), 0, getMacSize());
        return this.outerDigest.doFinal();
    }
}
