/*
 * Adapts the platform's SHA-256 MessageDigest to the Digest interface, and every call goes
 * straight to it. Bytes from either update feed the running hash, and doFinal returns the hash and
 * resets the digest for the next message. copy clones the running state, so a shared prefix can be
 * hashed once and then finished several ways.
 */
package rtmp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 {@link Digest} over the platform's MessageDigest, for the handshake's HMAC. */
public final class Sha256Digest implements Digest {

    private final MessageDigest md;

    public Sha256Digest() {
        try {
            // A missing SHA-256 provider becomes an unchecked IllegalStateException, so
            // constructing a digest never needs a checked exception.
            this.md = MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Sha256Digest(final MessageDigest md) {
        this.md = md;
    }

    @Override
    public String getAlgorithmName() {
        return "SHA256";
    }

    @Override
    public void update(final byte input) {
        md.update(input);
    }

    @Override
    public void update(final byte[] input, final int offset, final int length) {
        md.update(input, offset, length);
    }

    @Override
    public int getDigestLength() {
        return md.getDigestLength();
    }

    @Override
    public Digest copy() {
        try {
            // The clone carries the bytes absorbed so far. Updating or finishing it leaves this
            // digest's state unchanged.
            return new Sha256Digest((MessageDigest) md.clone());
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Digest reset() {
        md.reset();
        // Returning this lets a reset chain straight into update or doFinal.
        return this;
    }

    @Override
    public byte[] doFinal() {
        return md.digest();
    }
}
