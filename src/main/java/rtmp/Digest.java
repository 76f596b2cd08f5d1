/*
 * Hash fed through update, finished by doFinal, and copyable and resettable.
 */
package rtmp;

public interface Digest {
    String getAlgorithmName();

    void update(byte input);

    void update(byte[] input, int offset, int length);

    int getDigestLength();

    Digest copy();

    Digest reset();

    byte[] doFinal();
}
