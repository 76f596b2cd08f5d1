package rtmp;

/** Request paths and the server's poll hint of the RTMPT tunnel. */
public final class RtmptUtils {

    private RtmptUtils() {
    }

    /** For example "/send/SID/3". */
    public static String buildRequestPath(final String command, final String sessionId, final int requestCount) {
        return "/" + command + "/" + sessionId + "/" + requestCount;
    }

    /**
     * The wait before the next poll for the first body byte of a response: 1 (the shortest) asks
     * for an immediate poll, and the wait grows by 10 ms a step up to 0x21.
     */
    public static int decodePollInterval(final int pollByte) {
        // For example, 1 gives 0 ms and 0 is clamped to 0 ms. 5 gives 40 ms, and 0x21 or anything
        // above gives 320 ms.
        return Math.max(0, Math.min(pollByte, 0x21) - 1) * 10;
    }
}
