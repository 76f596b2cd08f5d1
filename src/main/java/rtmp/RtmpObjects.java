/*
 * Builds the string-keyed maps exchanged in RTMP commands: info objects with code, level and
 * description, status variants, and the parameter object of a connect call. The public constants
 * are the key names used by createConnectParams.
 */
package rtmp;

import com.quanoria.uv.ObjectEncoding;

import java.util.HashMap;
import java.util.Map;

public final class RtmpObjects {

    public static final String APP = "app";

    public static final String FPAD = "fpad";

    /** The page url. */
    public static final String PAGE_URL = "pageUrl";

    /** The url for the swf file. */
    public static final String SWF_URL = "swfUrl";

    /** The url of the server. */
    public static final String TC_URL = "tcUrl";

    public static final String FLASH_VER = "flashVer";

    public static final String AUDIO_CODECS = "audioCodecs";

    public static final String VIDEO_CODECS = "videoCodecs";

    public static final String VIDEO_FUNCTION = "videoFunction";

    public static final String CAPABILITIES = "capabilities";

    public static final String OBJECT_ENCODING = "objectEncoding";

    /** Must not be instantiated */
    private RtmpObjects() {
    }

    /**
     * Example: createErrorInfo(c, d) yields code=c, level=error, description=d.
     */
    public static Map<String, Object> createErrorInfo(String code, String description) {
        return createInfo(code, "error", description);
    }

    /**
     * Returns a fresh mutable HashMap on each call; capacity 8 has a rehash threshold of 6, so it
     * also holds the five entries of createStatusInfo without growing.
     */
    public static Map<String, Object> createInfo(String code, String level, String description) {

        final Map<String, Object> r = new HashMap<String, Object>(8);

        r.put("code", code);
        r.put("level", level);
        r.put("description", description);

        return r;
    }

    /**
     * Adds details and clientid to a status-level info map; createStatusObject gives the same map
     * without those two keys.
     */
    public static Map<String, Object> createStatusInfo(String code, String description, String details, String clientId) {
        final Map<String, Object> r = createInfo(code, "status", description);

        r.put("details", details);
        r.put("clientid", clientId);

        return r;
    }

    public static Map<String, Object> createConnectParams(String appName, boolean fpad, String pageUrl, String swfUrl, String tcUrl, String flashVer,
            int videoCodecs, int audioCodecs, int videoFunction, int capabilities, ObjectEncoding encoding) {
        // Capacity 16 gives a rehash threshold of 12, above the eleven entries put below.
        final Map<String, Object> r = new HashMap<String, Object>(16);

        r.put(APP, appName);
        r.put(FPAD, fpad);
        r.put(PAGE_URL, pageUrl);
        r.put(SWF_URL, swfUrl);
        r.put(TC_URL, tcUrl);
        r.put(FLASH_VER, flashVer);
        r.put(VIDEO_CODECS, videoCodecs);
        r.put(AUDIO_CODECS, audioCodecs);
        r.put(VIDEO_FUNCTION, videoFunction);
        r.put(CAPABILITIES, capabilities);
        // Only AMF0 maps to 0; any other value, null included, becomes 3.
        r.put(OBJECT_ENCODING, encoding == ObjectEncoding.AMF0 ? 0 : 3);

        return r;
    }

    public static Map<String, Object> createStatusObject(String code, String description) {
        return createInfo(code, "status", description);
    }

}
