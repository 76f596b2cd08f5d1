/*
 * Generates a keystream from a 256-byte permutation and XORs it into the data, so the same calls
 * both encrypt and decrypt. Each key method rebuilds the permutation from the identity table and
 * zeroes both indexes. Each output byte then swaps two entries, so one instance must process bytes
 * in stream order.
 */
package rtmp;

public final class Rc4 {

    private static final byte[] IDENTITY_SBOX = createIdentityTable();

    private byte[] sbox = new byte[256];

    private int outputIndex;

    private int sboxIndex;

    private static final byte[] createIdentityTable() {
        final byte[] sbox = new byte[256];
        for (int i = 0; i < 256; ++i) {
            sbox[i] = (byte) i;
        }
        return sbox;
    }

    /**
     * Index sums are masked with 0xff, so signed byte values still add correctly modulo 256.
     */
    private final int nextKeystreamByte() {
        final int a = (outputIndex + 1) & 0xff;
        final byte s1 = sbox[a];
        final int b = (sboxIndex + s1) & 0xff;
        final byte s2 = sbox[b];
        outputIndex = a;
        sboxIndex = b;
        sbox[b] = (byte) (s1 & 0xff);
        sbox[a] = (byte) (s2 & 0xff);
        return (sbox[(s1 + s2) & 0xff]);
    }

    public static Rc4 ofKey(final byte[] key) {
        final Rc4 rc4 = new Rc4();
        rc4.setKey(key);
        return rc4;
    }

    public static Rc4 ofKeyRange(final byte[] key, final int offset,
            final int length) {
        final Rc4 rc4 = new Rc4();
        rc4.setKeyRange(key, offset, length);
        return rc4;
    }

    public byte crypt(final byte b) {
        return (byte) ((b ^ nextKeystreamByte()) & 0xff);
    }

    /**
     * Each byte consumes one keystream byte, exactly as crypt, cryptByte and cryptRangeAlt do.
     */
    public void cryptRange(final byte[] input, int inputOffset,
            final byte[] output, int outputOffset, final int length) {
        final int end = length + inputOffset;
        while (inputOffset < end) {
            output[outputOffset++] = (byte) ((input[inputOffset++] ^ nextKeystreamByte()) & 0xff);
        }
    }

    public byte cryptByte(final byte b) {
        return (byte) ((b ^ nextKeystreamByte()) & 0xff);
    }

    /**
     * Uses key[i & 0xf], cycling over the first 16 key bytes, so the key needs at least 16 bytes.
     */
    public void setKey(final byte[] key) {
        outputIndex = 0;
        sboxIndex = 0;
        System.arraycopy(IDENTITY_SBOX, 0, sbox, 0, 256);
        int a = 0, b = 0;
        byte s;
        for (int i = 0; i < 256; ++i) {
            s = sbox[i];
            a = key[i & 0xf] + (int) s;
            b = (b + a) & 0xff;
            sbox[i] = sbox[b];
            sbox[b] = s;
        }
    }

    public void setKeyRange(final byte[] key, final int keyOffset,
            final int keyLength) {
        outputIndex = 0;
        sboxIndex = 0;
        System.arraycopy(IDENTITY_SBOX, 0, sbox, 0, 256);
        int a = 0, b = 0;
        byte s;
        for (int i = 0; i < 256; ++i) {
            s = sbox[i];
            // Cycles over keyLength bytes from keyOffset; a keyLength of 0 throws
            // ArithmeticException.
            a = key[i % keyLength + keyOffset] + (int) s;
            b = (b + a) & 0xff;
            sbox[i] = sbox[b];
            sbox[b] = s;
        }
    }

    public void cryptRangeAlt(final byte[] input, int inputOffset,
            final byte[] output, int outputOffset, final int length) {
        final int end = length + inputOffset;
        while (inputOffset < end) {
            output[outputOffset++] = (byte) ((input[inputOffset++] ^ nextKeystreamByte()) & 0xff);
        }
    }

}
