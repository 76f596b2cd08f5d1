/*
 * String names of RTMP command messages, kept as constants so senders and comparisons share one
 * spelling.
 */
package rtmp;

public final class RtmpCommands {

    public static final String CONNECT = "connect";

    public static final String ON_STATUS = "onStatus";

    public static final String DISCONNECT = "disconnect";

    public static final String CREATE_STREAM = "createStream";

    public static final String DELETE_STREAM = "deleteStream";

    public static final String CLOSE_STREAM = "closeStream";

    public static final String RELEASE_STREAM = "releaseStream";

    public static final String PUBLISH = "publish";


    public static final String PAUSE = "pause";
    public static final String PAUSE_RAW = "pauseRaw";

    public static final String SEEK = "seek";
    /**
     * PLAY and PLAY2 are distinct command names, not aliases.
     */
    public static final String PLAY = "play";
    public static final String PLAY2 = "play2";
    /**
     * Holds the same text as DISCONNECT, so the two constants are interchangeable in string
     * comparisons.
     */
    public static final String DISCONNECT_ALT = "disconnect";
    public static final String RECEIVE_VIDEO = "receiveVideo";
    public static final String RECEIVE_AUDIO = "receiveAudio";


    /** Must not be instantiated */
    private RtmpCommands() {
    }

}
