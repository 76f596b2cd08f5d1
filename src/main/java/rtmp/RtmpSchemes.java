package rtmp;

/** Enumerates common RTMP schemes. */
public final class RtmpSchemes {

    public static final String RTMP = "rtmp";
    public static final String RTMPT = "rtmpt";
    public static final String RTMPS = "rtmps";
    public static final String RTMPE = "rtmpe";
    public static final String RTMPTE = "rtmpte";

    /** Must not be instantiated */
    private RtmpSchemes() {
    }

}
