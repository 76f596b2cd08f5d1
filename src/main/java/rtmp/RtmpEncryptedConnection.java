package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLEngine;

/**
 * A direct socket connection: plain RTMP, RTMPE (RC4 once the handshake is done) or RTMPS (over
 * an SSL engine).
 */
public final class RtmpEncryptedConnection extends AbstractRtmpConnection {

    private final SocketTransport transport;
    private InputStream input = null;
    private OutputStream output = null;

    public RtmpEncryptedConnection(final ScheduledExecutorService executor, final Map<String, Object> parameters,
        final SSLEngine engine, final String host, final int port) {
        // This constructor always reports the "rtmps" scheme, whatever the parameters hold.
        super("rtmps", parameters);
        this.transport = new SocketTransport(executor, getParameters(), engine, host, port, (TrafficCounter) getTrafficCounter());
    }

    public RtmpEncryptedConnection(final ScheduledExecutorService executor, final Map<String, Object> parameters,
        final String host, final int port) {
        // Any non-null "__use_encryption__" value selects "rtmpe", and a null map gives "rtmp".
        // The same key decides in start() whether the cipher streams are installed.
        super(parameters != null && parameters.get("__use_encryption__") != null ? "rtmpe" : "rtmp", parameters);
        this.transport = new SocketTransport(executor, getParameters(), host, port, (TrafficCounter) getTrafficCounter());
    }

    @Override
    public void setConnectionListener(final ConnectionListener listener) throws IOException {
        transport.connect(new TransportConnection.TransportListener() {

            @Override
            public void onConnected() {
                listener.onConnected();
            }

            @Override
            public void onClosed(final String message) {
                listener.onFailed(message);
            }

            @Override
            public void onData(final long timestamp, final InputStream in, final int available) {
                // Until start() wraps the streams, the listener reads the transport's raw stream.
                // After that it reads the deciphering wrapper.
                listener.onInputReady(input == null ? in : input, available);
            }

            @Override
            public void onWrite(final long timestamp, final OutputStream out) {
                // A write-ready socket is passed on as input ready, with no stream and zero bytes.
                listener.onInputReady(null, 0);
            }

            @Override
            public void onTimeout(final long timestamp, final int retryCount, final String message) {
                listener.onFailed(message);
            }

            @Override
            public void onTransferred(final long timestamp, final long bytes) {
            }

            @Override
            public void onDelta(final long timestamp, final long delta) {
            }
        });
    }

    /** The handshake is done: installs the ciphers, if any, and starts polling. */
    @Override
    public void start() {
        try {
            // The streams are wrapped only here, so the handshake bytes exchanged before start()
            // travel unciphered.
            if (getParameters().get("__use_encryption__") != null) {
                input = new TransformInputStream(transport.getInputStream(), (Rc4) getParameters().get("__encryption_in__"));
                output = new TransformOutputStream(transport.getOutputStream(), (Rc4) getParameters().get("__encryption_out__"));
            }
        } catch (final IOException e) {
            // A failure to get the transport's streams closes the transport with the exception's
            // message.
            transport.close(e.getMessage());
        }
        transport.start();
    }

    @Override
    public void close() {
        transport.close(null);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Before start() this is the raw stream, which is what the plain handshake needs.
        return input == null ? transport.getInputStream() : input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return output == null ? transport.getOutputStream() : output;
    }

    @Override
    public String getLocalHostName() {
        // A fixed value: the socket's local address is not reported.
        return "localhost";
    }

    @Override
    public int getLocalPort() {
        return -1;
    }

    @Override
    public String getHost() {
        return transport.getHost();
    }

    @Override
    public int getPort() {
        return transport.getPort();
    }
}
