package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A connection abstraction to support different types of connections.
 * The transport below a handler. It supplies the streams, the connect parameters and the
 * traffic counters.
 */
public interface RtmpConnection {

    /** The scheme of the connection's URL, e.g. rtmp or rtmpt. */
    String getScheme();

    void start();

    /**
     * The listener hears about connect success or failure and about when input becomes ready.
     */
    void setConnectionListener(ConnectionListener listener) throws IOException;

    String getLocalHostName();

    /**
     * Declared to throw IOException, so a caller must handle failure before it gets a stream.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Settings read under the ConnectionConfigKeys names. Values of the wrong type are turned into
     * defaults by the ConnectionUtils.as* helpers.
     */
    Map<String, Object> getParameters();

    OutputStream getOutputStream() throws IOException;

    int getPort();

    int getLocalPort();

    /**
     * Unlike the stream getters, close declares no checked exception, so callers need no
     * IOException handling to release the connection.
     */
    void close();

    TransportStats getTrafficCounter();

    String getHost();

    /**
     * A connection listener that ignores every event.
     */
    static class NullConnectionListener implements ConnectionListener {

        /**
         * The class is implicitly public and static as a member of an interface, so this
         * constructor lets any package create a listener without an outer instance.
         */
        public NullConnectionListener() {
        }

        /**
         * The reason is dropped, so a failure reported to this listener leaves no trace.
         */
        @Override
        public void onFailed(String reason) {
        }

        @Override
        public void onConnected() {
        }

        /**
         * The stream is never read here, so any bytes it reports as ready stay unread in it.
         */
        @Override
        public void onInputReady(InputStream is, int length) {
        }

    }

    /**
     * A type nested in an interface is implicitly public and static, and its methods are
     * implicitly public and abstract. Every implementation must handle all three events, even with
     * empty bodies.
     */
    static interface ConnectionListener {

        void onFailed(String reason);

        void onConnected();

        void onInputReady(InputStream is, int length);

    }

    /**
     * The key names used in the map returned by getParameters.
     */
    static final class ConnectionConfigKeys {

        /** A socket bind address. */
        public static final String SOCKET_BIND_ADDRESS = "socketBindAddress";

        /** Configures <code>Tcp No Delay</code> at socket layer. */
        public static final String SOCKET_TCP_NO_DELAY = "socketTcpNoDelay";

        /** Configures socket's traffic class. */
        public static final String SOCKET_TRAFFIC_CLASS = "socketTrafficClass";

        /** Configures socket's receive buffer size. */
        public static final String SOCKET_RCVBUF = "socketSoRcvBuf";

        /** Configures socket's send buffer size. */
        public static final String SOCKET_SNDBUF = "socketSoSndBuf";

        /** Enables configuration of the <code>socket*</code> parameters. */
        public static final String ENABLE_SOCKET_CONFIGURATION = "socketEnableConfiguration";

        public static final String RTMPS_BASED_ON_RTMP = "rtmpsBasedOnRtmp";

        /** Instance of an {@code SSLContext} for usage by RTMPS connections. */
        public static final String RTMPS_SSL_CONTEXT = "rtmpsSSLContext";

        /** Whether tunneling is used. */
        public static final String USE_TUNNELING = "useTunneling";

        /** Configures the I/O timeout. */
        public static final String IO_TIMEOUT = "IOTimeout";

        /** Whether pipelining for tunneling is enabled. */
        public static final String RTMPT_PIPELINING = "rtmptPipelining";

        /** Whether an {@code HttpURLConnection} should be used for tunneling. */
        public static final String RTMPT_USE_HTTP_URL_CONNECTION = "rtmptUseHttpUrlConnection";

        /** Whether socket connections should be reused for tunneling. */
        public static final String RTMPT_REUSE_SOCKET_CONNECTION = "rtmptReuseSocketConnection";

        /** Whether the FCS ident is enabled for tunneling. */
        public static final String RTMPT_ENABLE_FCS_IDENT = "rtmptEnableFcsIdent";

        /** Limits the outgoing traffic. */
        public static final String MAX_UPLOAD_BANDWIDTH = "maxUploadBandwidth";

        /** The {@code Proxy} to use. */
        public static final String PROXY = "proxy";

        /** Encryption flag. */
        public static final String USE_ENCRYPTION = "__use_encryption__";

        /** Encryption parameter <code>in</code>. */
        public static final String ENCRYPTION_IN = "__encryption_in__";

        /** Encryption parameter <code>out</code>. */
        public static final String ENCRYPTION_OUT = "__encryption_out__";

        /** Must not be instantiated */
        private ConnectionConfigKeys() {
        }

    }

}
