/*
 * Forwards all data, sizing and reset calls to one wrapped Digest and names itself by prefixing
 * the digest's algorithm name; subclasses reach or replace that digest through getDigest and
 * setDigest.
 */
package rtmp;

public abstract class AbstractHmac implements Mac {

    private Digest digest = null;

    public AbstractHmac(final Digest digest) {
        this.digest = digest;
    }

    @Override
    public String getAlgorithmName() {
        return "Hmac" + digest.getAlgorithmName();
    }

    @Override
    public void update(final byte b) {
        digest.update(b);
    }

    protected final void setDigest(final Digest digest) {
        this.digest = digest;
    }

    @Override
    public void update(final byte[] input, final int offset, final int length) {
        digest.update(input, offset, length);
    }

    @Override
    public int getMacSize() {
        return digest.getDigestLength();
    }

    @Override
    public Mac reset() {
        // Resets only the wrapped digest; state a subclass keeps elsewhere is left as is.
        digest.reset();
        return this;
    }

    protected final Digest getDigest() {
        return digest;
    }

}
