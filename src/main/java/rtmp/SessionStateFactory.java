package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

/**
 * The client side of the RTMP handshake: C0+C1, S0+S1, C2, S2. The simple handshake echoes S1; the
 * digest (Flash Player 9) handshake signs C1 and C2 with HMAC-SHA256 and checks the server's
 * digest in S1. The encrypted handshake (RTMPE) also swaps Diffie-Hellman keys in C1 and S1 and
 * derives the two RC4 ciphers of the session from the shared secret.
 */
public final class SessionStateFactory {

    /**
     * C1, S1, C2 and S2 all have this size. C0+C1 and S0+S1 are one byte longer.
     */
    private static final int SIZE = SessionState.HANDSHAKE_SIZE;
    private static final int DIGEST_SIZE = 32;
    private static final int DH_SIZE = 128;

    /** The 1024-bit MODP group of RFC 2409 (group 2) with generator 2. */
    static final BigInteger DH_PRIME = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B"
        + "0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
    static final BigInteger DH_GENERATOR = BigInteger.valueOf(2);

    /**
     * Appended to both key texts. C1 and S1 are signed with the text part only; the key for C2's
     * signature takes the full player key.
     */
    private static final byte[] KEY_TAIL = {
        (byte) 0xD4, (byte) 0xB9, (byte) 0xAF, (byte) 0x30, (byte) 0xFA, (byte) 0x18, (byte) 0xB2, (byte) 0xD4,
        (byte) 0x7D, (byte) 0x57, (byte) 0xFB, (byte) 0xAB, (byte) 0x02, (byte) 0xD6, (byte) 0x37, (byte) 0x79,
        (byte) 0x0E, (byte) 0xB3, (byte) 0x53, (byte) 0x2F, (byte) 0x43, (byte) 0xE7, (byte) 0x25, (byte) 0xA3,
        (byte) 0x9A, (byte) 0xCA, (byte) 0x97, (byte) 0x20, (byte) 0xD6, (byte) 0x9B, (byte) 0x7F, (byte) 0x9D };

    /** "Genuine Adobe Flash Player 001" and the common tail; the first 30 bytes sign C1. */
    static final byte[] PLAYER_KEY = key("Genuine Adobe Flash Player 001");

    /** "Genuine Adobe Flash Media Server 001" and the common tail; the first 36 bytes sign S1. */
    static final byte[] SERVER_KEY = key("Genuine Adobe Flash Media Server 001");

    private SessionStateFactory() {
    }

    /**
     * The ASCII text followed by KEY_TAIL. The 30-byte player text gives 62 bytes, and the 36-byte
     * server text gives 68.
     */
    private static byte[] key(final String text) {
        final byte[] head = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        final byte[] key = new byte[head.length + KEY_TAIL.length];
        System.arraycopy(head, 0, key, 0, head.length);
        System.arraycopy(KEY_TAIL, 0, key, head.length, KEY_TAIL.length);
        return key;
    }

    /**
     * Runs the handshake on the given streams.
     *
     * @param digest whether to use the digest handshake (always used with encryption)
     * @param useEncryption whether to run the RTMPE handshake
     * @param timeoutMs how long to wait for the server's blocks
     * @param params connect parameters; "swfHash" (32 bytes) and "swfSize" give the SWF
     *        verification reply kept in cachedBytes
     */
    public static SessionState create(final boolean digest, final boolean useEncryption, final InputStream in,
        final OutputStream out, final int timeoutMs, final Map<String, Object> params) throws IOException {
        final SessionState state = new SessionState();
        // Taken before any I/O, so it covers the whole exchange.
        state.handshakeStart = System.currentTimeMillis();
        try {
            final byte type = useEncryption ? SessionState.VERSION_ENCRYPTED : SessionState.VERSION_PLAIN;
            // Time and zero fields stay 0: the session's time starts here.
            final byte[] c1 = Handshake.randomBytesFrom(SIZE, 8);
            int c1Digest = -1;
            // A random exponent in 0 to 2^1024 - 1.
            final BigInteger privateKey = useEncryption ? new BigInteger(1024, new SecureRandom()) : null;
            // Left-padded to exactly 128 bytes, the size reserved for it in C1.
            final byte[] publicKey = useEncryption ? unsigned128(DH_GENERATOR.modPow(privateKey, DH_PRIME)) : null;
            if (digest || useEncryption) {
                // Bytes 4 to 7 get these fixed values only when a digest is used. Otherwise they
                // stay 0.
                c1[4] = 9;
                c1[5] = 0;
                c1[6] = 124;
                c1[7] = 2;
                if (useEncryption)
                    System.arraycopy(publicKey, 0, c1, dhOffset(c1, 8), DH_SIZE);
                c1Digest = digestOffset(c1, 8);
                // The HMAC covers C1 without the 32 digest bytes and is then written into that
                // gap.
                System.arraycopy(digestOf(c1, c1Digest, PLAYER_KEY, 30), 0, c1, c1Digest, DIGEST_SIZE);
            }
            // C0 and C1 go in one write: a tunnel sends each write as a request of its own.
            final byte[] c0c1 = new byte[SIZE + 1];
            c0c1[0] = type;
            System.arraycopy(c1, 0, c0c1, 1, SIZE);
            out.write(c0c1);
            out.flush();

            // S0 must carry the same type as C0, or the handshake fails.
            final byte[] s0s1 = DataCodec.readFully(in, new byte[SIZE + 1], 0, SIZE + 1, timeoutMs);
            if (s0s1[0] != type)
                throw new IOException("Unexpected handshake type " + s0s1[0]);
            // Drops S0 and keeps the 1536-byte S1.
            final byte[] s1 = DataCodec.copyOfRange(s0s1, 1, SIZE);

            // The simple handshake answers with S1 unchanged.
            byte[] c2 = s1;
            if (c1Digest >= 0) {
                // Scheme 772 is tried before 8. The same scheme then locates the server's key.
                final int scheme = findDigest(s1);
                if (scheme < 0)
                    throw new IOException("Server digest not found");
                final byte[] serverDigest = DataCodec.copyOfRange(s1, digestOffset(s1, scheme), DIGEST_SIZE);
                if (useEncryption) {
                    final byte[] serverKey = DataCodec.copyOfRange(s1, dhOffset(s1, scheme), DH_SIZE);
                    // The shared secret, padded to 128 bytes like the public keys.
                    final byte[] secret = unsigned128(new BigInteger(1, serverKey).modPow(privateKey, DH_PRIME));
                    // decipher deciphers what the server sends, cipher ciphers what we send.
                    state.cipher = Rc4.ofKey(hmac(secret, DH_SIZE, serverKey, 0, DH_SIZE));
                    state.decipher = Rc4.ofKey(hmac(secret, DH_SIZE, publicKey, 0, DH_SIZE));
                }
                // A random C2 whose last 32 bytes are HMAC(HMAC(full player key, server digest),
                // first 1504 bytes).
                c2 = Handshake.randomBytes(SIZE);
                final byte[] key = hmac(PLAYER_KEY, PLAYER_KEY.length, serverDigest, 0, DIGEST_SIZE);
                System.arraycopy(hmac(key, DIGEST_SIZE, c2, 0, SIZE - DIGEST_SIZE), 0, c2, SIZE - DIGEST_SIZE, DIGEST_SIZE);
                // Only a digest handshake builds the SWF verification reply.
                state.cachedBytes = swfVerification(params, s1);
            }
            out.write(c2);
            out.flush();

            state.payload = DataCodec.readFully(in, new byte[SIZE], 0, SIZE, timeoutMs);
            if (state.cipher != null) {
                // Both key streams start after one handshake block's worth of bytes.
                final byte[] skip = new byte[SIZE];
                // The zero block is thrown away. Only the advance of each key stream matters, and
                // both must advance by the same 1536 bytes.
                state.cipher.cryptRange(skip, 0, skip, 0, SIZE);
                state.decipher.cryptRange(skip, 0, skip, 0, SIZE);
            }
            state.timestamp = System.currentTimeMillis();
        } catch (final Exception e) {
            // Every failure, a timeout, a type mismatch or a runtime error alike, goes here. If
            // this returns, the partly filled state is returned.
            Handshake.failHandshake(e);
        }
        return state;
    }

    /** The digest position for a scheme whose 4 offset bytes start at base (8 or 772). */
    static int digestOffset(final byte[] block, final int base) {
        // The sum is at most 1020. For example, offset bytes 1, 2, 3 and 4 with base 8 sum to 10,
        // giving position 22. Digests fall within base+4..base+731, so 772 still ends by 1535.
        final int sum = (block[base] & 0xFF) + (block[base + 1] & 0xFF) + (block[base + 2] & 0xFF) + (block[base + 3] & 0xFF);
        return sum % 728 + base + 4;
    }

    /** The HMAC of a block without the 32 digest bytes at offset. */
    static byte[] digestOf(final byte[] block, final int offset, final byte[] key, final int keyLength) {
        final Hmac mac = new Hmac(new Sha256Digest());
        mac.initKey(key, 0, keyLength);
        // Two updates skip the 32-byte gap. offset must leave at least 32 bytes after it.
        mac.update(block, 0, offset);
        mac.update(block, offset + DIGEST_SIZE, block.length - offset - DIGEST_SIZE);
        return mac.doFinal();
    }

    static byte[] hmac(final byte[] key, final int keyLength, final byte[] data, final int offset, final int length) {
        final Hmac mac = new Hmac(new Sha256Digest());
        mac.initKey(key, 0, keyLength);
        mac.update(data, offset, length);
        return mac.doFinal();
    }

    /** The Diffie-Hellman key's position for the scheme whose digest bytes start at base. */
    static int dhOffset(final byte[] block, final int base) {
        // Scheme 8 reads the key's offset bytes at 1532 and places the key in 772..1403. Scheme
        // 772 reads them at 768 and places it in 8..639. For example, a sum of 640 under scheme 8
        // gives 780.
        final int at = base == 8 ? 1532 : 768;
        final int sum = (block[at] & 0xFF) + (block[at + 1] & 0xFF) + (block[at + 2] & 0xFF) + (block[at + 3] & 0xFF);
        return sum % 632 + (base == 8 ? 772 : 8);
    }

    static byte[] unsigned128(final BigInteger value) {
        // Holds 129 bytes when a leading sign byte is added, or fewer than 128 for a small value.
        final byte[] bytes = value.toByteArray();
        final byte[] key = new byte[DH_SIZE];
        final int n = Math.min(bytes.length, DH_SIZE);
        // Keeps the low 128 bytes and left-pads with zeros. Values reduced mod DH_PRIME always
        // fit.
        System.arraycopy(bytes, bytes.length - n, key, DH_SIZE - n, n);
        return key;
    }

    /** The scheme (the base, 772 or 8) under which S1 carries the server's digest, or -1. */
    private static int findDigest(final byte[] s1) {
        for (final int base : new int[] { 772, 8 }) {
            final int offset = digestOffset(s1, base);
            // The server's digest is checked with the first 36 bytes of its key.
            if (Arrays.equals(digestOf(s1, offset, SERVER_KEY, 36), DataCodec.copyOfRange(s1, offset, DIGEST_SIZE)))
                return base;
        }
        return -1;
    }

    private static byte[] swfVerification(final Map<String, Object> params, final byte[] s1) {
        final Object hash = params == null ? null : params.get("swfHash");
        // No reply unless "swfHash" is a byte array. A missing "swfSize" counts as 0.
        if (!(hash instanceof byte[]))
            return null;
        final int size = ConnectionUtils.asInt(params.get("swfSize"), 0);
        final byte[] reply = new byte[10 + DIGEST_SIZE];
        reply[0] = 1;
        reply[1] = 1;
        DataCodec.putInt32Be(reply, 2, size);
        DataCodec.putInt32Be(reply, 6, size);
        final byte[] h = (byte[]) hash;
        // Signed with the last 32 bytes of S1 as key. A hash of any length is accepted.
        System.arraycopy(hmac(DataCodec.copyOfRange(s1, SIZE - DIGEST_SIZE, DIGEST_SIZE), DIGEST_SIZE, h, 0, h.length), 0, reply, 10, DIGEST_SIZE);
        return reply;
    }
}
