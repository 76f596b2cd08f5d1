/*
 * Contract for a stream transport: connect with an optional listener, start polling, exchange data
 * through the input and output streams, and close with a reason. In SocketTransport, connect must
 * come before start. A listener passed to connect is what enables polling and the deferred close.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface TransportConnection
{
    TransportStats getStats();

    void connect( TransportListener listener ) throws IOException;

    void close( String message );

    Map<String, Object> getOptions();

    boolean isConnected();

    void start();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    public static class SocketOptions
    {
        /**
         * Unless this option is true, configureSocket applies none of the other socket options.
         */
        public static final String SO_ENABLE_CONFIGURATION = "socketEnableConfiguration";
        public static final String SO_BIND_ADDRESS = "socketBindAddress";
        public static final String SO_RCV_BUF = "socketSoRcvBuf";
        public static final String SO_SND_BUF = "socketSoSndBuf";
        public static final String SO_TCP_NO_DELAY = "socketTcpNoDelay";
        public static final String SO_TRAFFIC_CLASS = "socketTrafficClass";
        /**
         * Poll period in milliseconds, default 100, read by AbstractTransport.getIoTimeout.
         */
        public static final String IO_TIMEOUT = "IOTimeout";
        /**
         * Read inactivity limit in seconds; the default of -1 leaves the inactivity check off.
         */
        public static final String IO_INACTIVITY_TIMEOUT = "IOInactivityTimeout";
        public static final String PROXY = "proxy";

        private SocketOptions() {
        }
    }

    public interface TransportListener
    {
        void onConnected();

        void onClosed( String message );

        void onData( long timestamp, InputStream input, int available );

        void onWrite( long timestamp, OutputStream output );

        void onTimeout( long timestamp, int retryCount, String message );

        void onTransferred( long timestamp, long bytes );

        void onDelta( long timestamp, long delta );
    }
}
