package rtmp;

/**
 * The parts of an FLV video tag's first byte.
 */
public final class VideoTagInfo {

    private VideoTagInfo() {
    }

    public static int codecId(int tag) {
        // The low four bits. For example, 0x17 gives codec 7.
        return tag & 0x0F;
    }

    public static int frameType(int tag) {
        // The high four bits. For example, 0x17 gives frame type 1.
        return (tag >> 4) & 0x0F;
    }
}
