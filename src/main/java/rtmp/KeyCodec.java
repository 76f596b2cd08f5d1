package rtmp;

/**
 * Decodes a licence key for the connection. The key is kept as given.
 */
public final class KeyCodec {

    private KeyCodec() {
    }

    /** @return the key, unchanged */
    public static String decode(String key) {
        // The same reference is returned, so null stays null.
        return key;
    }
}
