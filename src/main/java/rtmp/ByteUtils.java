package rtmp;

import com.quanoria.io.ByteArray;

/**
 * Byte array helpers.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static long totalLength(ByteArray[] arrays) {
        // Summed as a long so many large arrays cannot overflow the total.
        long total = 0;
        for (ByteArray a : arrays) {
            total += a.length;
        }
        return total;
    }

    /** @return the bytes as two lower-case hex digits each */
    public static String toHexString(ByteArray data) {
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = data.offset; i < data.offset + data.length; i++) {
            // High nibble first, each as a lower-case digit, so byte 0xA7 becomes a7. The shift is
            // masked because bytes are signed.
            sb.append(Character.forDigit((data.array[i] >> 4) & 0x0F, 16)).append(Character.forDigit(data.array[i] & 0x0F, 16));
        }
        return sb.toString();
    }

    public static int putInt32Be(byte[] buffer, int offset, int value) {
        return DataCodec.putInt32Be(buffer, offset, value);
    }

    public static int getInt32Be(byte[] buffer, int offset) {
        return DataCodec.getInt32Be(buffer, offset);
    }
}
