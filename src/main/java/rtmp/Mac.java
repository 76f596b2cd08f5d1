/*
 * Keyed authentication code fed through update and finished by doFinal.
 */
package rtmp;

public interface Mac {
    String getAlgorithmName();

    void update(byte input);

    void update(byte[] input, int offset, int length);

    int getMacSize();

    Mac reset();

    byte[] doFinal();
}
