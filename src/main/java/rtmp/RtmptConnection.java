/*
 * Carries an RTMP session over the RTMPT polling protocol by writing hand-built HTTP request
 * frames to a Transport and parsing response frames from it. The transport is either a socket this
 * class opens or another RtmpConnection. setConnectionListener performs the handshake and creates
 * the PollTask, which start schedules at a fixed rate. Once started, writes are buffered under
 * lock. Each PollTask run drains every available response frame to the listener, then, when no
 * request is outstanding (or pipelining is on) and nextPollTime has passed, sends the buffer as
 * one "send" request or an idle request. Before start, writes are sent directly. close only raises
 * a flag handled by the next PollTask run.
 */
package rtmp;

import com.quanoria.io.ByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public final class RtmptConnection extends AbstractRtmpConnection implements
        RtmpConnection {
    /**
     * SocketTransport or DelegatingTransport depending on the constructor; set to null after
     * closing.
     */
    private Transport transport = null;
    private PollingOutputStream outputStream = null;
    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> pollFuture = null;
    private PollTask pollTask = null;

    /**
     * When false, every request reconnects the socket before being written.
     */
    private boolean reuseSocket = true;
    /**
     * When true, PollTask may send a new request while an earlier response is still awaited.
     */
    private boolean pipelining = false;
    private String sessionId = null;
    /** RTMPT request counter (starts with zero). */
    private int requestCount = 0;
    private int pollInterval = 100;
    /**
     * Set from the second value of each response frame header; when true, the next sendRequest
     * reconnects first.
     */
    private boolean pendingData = false;
    /**
     * Raised by each reconnect and reset by a successful connect and by every decoded response;
     * passing 5 ends the connection.
     */
    private int failureCount = 0;
    private long nextPollTime = 0L;
    /**
     * Set after every sent request; cleared when a response is parsed, when PollTask fails and at
     * start.
     */
    private boolean awaitingResponse = false;
    /**
     * False until start, so writes made before then go straight to the transport.
     */
    private volatile boolean buffering = false;
    private volatile boolean closing = false;
    /**
     * Guards buffer and bufferedLength between writer threads and the PollTask flush.
     */
    private final Object lock = new Object();
    /**
     * Starts at 128 KiB and grows in PollingOutputStream.write.
     */
    private byte[] buffer = new byte[128 << 10];
    private volatile int bufferedLength = 0;
    /**
     * Request header prefix built by SocketTransport.reconnect; it stays null when a
     * DelegatingTransport is used.
     */
    private byte[] handshakeBuffer = null;
    private byte[] readBuffer = new byte[1024];
    /**
     * Reused for frames whose payload is under 16384-1024 = 15360 bytes, leaving 1024 bytes for
     * the header; a 20000-byte payload gets a new 21024-byte array.
     */
    private byte[] writeBuffer = new byte[16384];

    /**
     * Tunnels over an existing connection; since the transport is not a SocketTransport, no
     * reconnect is ever attempted.
     */
    public RtmptConnection(final ScheduledExecutorService executor,
            final Map<String, Object> parameters,
            final RtmpConnection connection,
            final TrafficCounter trafficCounter) {
        super("rtmpt", parameters, trafficCounter); //$NON-NLS-1$
        this.transport = new DelegatingTransport(connection);
        this.executor = executor;
        this.outputStream = new PollingOutputStream();
    }

    /**
     * A non-null sslContext selects "rtmps" and an SSL socket. The socket is opened lazily on the
     * first stream access.
     */
    public RtmptConnection(final ScheduledExecutorService executor,
            final Map<String, Object> parameters, final SSLContext sslContext,
            final String host, final int port) {
        super(sslContext == null ? "rtmpt" : "rtmps", parameters); //$NON-NLS-1$ //$NON-NLS-2$
        this.transport = new SocketTransport(sslContext, host, port);
        this.executor = executor;
        this.outputStream = new PollingOutputStream();
    }

    private String readResponse(final byte[] b) throws IOException {
        return readResponse(b, 2000L);
    }

    /**
     * Checks every 20 ms, up to timeout/20 times. As soon as any byte is available it reads the
     * frame size, then the whole body within the timeout, and returns it trimmed. A larger array
     * is allocated only locally.
     */
    private String readResponse(final byte[] b, final long timeout)
            throws IOException {
        for (long i = timeout / 20; i > 0; --i) {
            final InputStream is = this.transport.getInputStream();
            if (is.available() > 0) {
                final int length = StreamUtils.readFrameSize(is, this.readBuffer);
                if (length < 0) {
                    throw new IOException("Invalid frame size: " + length); //$NON-NLS-1$
                }
                final byte[] data = length > b.length ? new byte[length] : b;
                DataCodec.readFully(is, data, 0, length, (int) timeout);
                return new String(data, 0, length).trim();
            }
            ThreadFactories.sleepQuietly(20L);
        }
        throw new IOException("Connection timeout expired!"); //$NON-NLS-1$
    }

    /**
     * Header and body are assembled into one array and written in a single call and flush. Only
     * bodies over one byte are counted, since control requests carry one byte.
     */
    private void writeRequest(final OutputStream os, final String uri,
            final byte[] buffer, final int offset, final int length)
            throws IOException {
        byte[] frame;
        if (length < this.writeBuffer.length - 1024) {
            frame = this.writeBuffer;
        }
        else {
            frame = new byte[length + 1024];
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(frame);
        StreamUtils.writeHeader(baos, uri, this.handshakeBuffer, length);
        baos.write(buffer, offset, length);
        baos.flush();

        os.write(frame, 0, baos.getWritten());
        os.flush();

        if (length > 1) {
            this.addWritten(length);
        }
    }

    private void sendPath(final String uri) throws IOException {
        // Control requests carry the single byte at emptyBuffer[0].
        this.sendRequest(uri, emptyBuffer, 0, 1);
    }

    private void sendRequest(final String uri, final byte[] buffer,
            final int offset, final int length) throws IOException {
        // A response flagged with pending data, or disabled socket reuse, forces a fresh socket
        // before writing.
        if (this.pendingData || !this.reuseSocket) {
            if (this.transport instanceof SocketTransport) {
                ((SocketTransport) this.transport).reconnect();
            }
            this.pendingData = false;
        }

        // Retries every 250 ms within a 2000 ms budget, up to 8 attempts, reconnecting after each
        // failure. A ConnectionLostException from reconnect escapes from the catch block and ends
        // the loop.
        long timeout = 2000L;
        while (timeout > 0) {
            try {
                writeRequest(
                        this.transport.getOutputStream(),
                        this.transport.qualifyPath(uri),
                        buffer,
                        offset, length);
                ++this.requestCount;
                this.awaitingResponse = true;
                return;
            }
            catch (final Exception e) {
                // While closing, a failed write is dropped silently instead of being retried.
                if (this.closing) {
                    return;
                }
                ThreadFactories.sleepQuietly(250L);
                timeout -= 250L;
                if (this.transport instanceof SocketTransport) {
                    ((SocketTransport) this.transport).reconnect();
                }
            }
        }
        throw new IOException("Reconnection timeout is expired"); //$NON-NLS-1$
    }

    private void sendPayload(final byte[] buffer, final int offset,
            final int length) throws IOException {
        sendRequest(
                RtmptUtils.buildRequestPath("send", this.sessionId, this.requestCount),//$NON-NLS-1$
                buffer, offset, length);
    }

    /**
     * header[0] is the body length including the poll byte. If it is 0 or less, 0 is returned
     * without reading further. Otherwise the poll byte updates pollInterval, so header[0] = 33
     * returns 32 payload bytes.
     */
    private int readPollResult(final InputStream is) throws IOException {
        final int[] header = StreamUtils.readFrameHeader(is, this.readBuffer);
        if (header[0] <= 0) {
            return 0;
        }
        this.pollInterval = RtmptUtils.decodePollInterval(is.read());
        this.pendingData = header[1] != 0;
        return header[0] - 1;
    }

    private void requestIdent(final int retries) throws IOException {
        sendPath("/fcs/ident" + retries); //$NON-NLS-1$
    }

    /**
     * Reads the reuse and pipelining options, then sends ident (when needed), open and idle, each
     * followed by a blocking readResponse. Unlike the other requests here, an ident failure aborts
     * the handshake.
     */
    private String handshake() throws IOException {
        this.reuseSocket =
                this.getBooleanParam("rtmptReuseSocketConnection", true); //$NON-NLS-1$
        this.pipelining = this.getBooleanParam("rtmptPipelining", false); //$NON-NLS-1$

        try {
            final byte[] b = new byte[4096];
            if (this.needsIdent()) {
                requestIdent(2);
                readResponse(b);
            }

            sendOpen();
            this.sessionId = readResponse(b);
            // Reset because the ident and open requests already advanced the counter.
            this.requestCount = 0;

            sendIdle();
            readResponse(b);

            // The starting interval comes from code 1, and the first PollTask send is held back
            // until it elapses.
            this.pollInterval = RtmptUtils.decodePollInterval(1);
            this.nextPollTime =
                    ConnectionUtils.currentTimeMillis() + this.pollInterval;

            return this.sessionId;
        }
        catch (final IOException e) {
            // The original message is dropped; only host and port are reported, including for a
            // ConnectionLostException.
            throw new IOException("Failed to connect to the '" //$NON-NLS-1$
                    + this.transport.getHost() + ':' + this.transport.getPort()
                    + '\'');
        }
    }

    private void sendOpen() throws IOException {
        sendPath("/open/1"); //$NON-NLS-1$
    }

    private void sendIdle() throws IOException {
        sendPath(RtmptUtils.buildRequestPath("idle", this.sessionId, this.requestCount)); //$NON-NLS-1$
    }

    private void sendClose() throws IOException {
        sendPath(RtmptUtils.buildRequestPath("close", this.sessionId, this.requestCount)); //$NON-NLS-1$
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void setConnectionListener(final ConnectionListener listener)
            throws IOException {
        // Must precede start, which dereferences pollTask; the PollTask constructor then calls
        // onConnected.
        handshake();
        this.pollTask = new PollTask(listener);
    }

    @Override
    public String getLocalHostName() {
        return this.transport.getLocalHostName();
    }

    @Override
    public int getLocalPort() {
        return this.transport.getLocalPort();
    }

    @Override
    public String getHost() {
        return this.transport.getHost();
    }

    @Override
    public int getPort() {
        return this.transport.getPort();
    }

    @Override
    public void start() {
        if (getParameters().get("__use_encryption__") != null) {//$NON-NLS-1$
            this.pollTask.setCipher((Rc4) getParameters().get("__encryption_in__"));//$NON-NLS-1$
            this.outputStream.setCipher((Rc4) getParameters().get("__encryption_out__"));//$NON-NLS-1$
        }
        // The first run starts immediately. Writes switch to buffering, and awaitingResponse is
        // cleared so the first eligible run may send.
        this.pollFuture =
                this.executor.scheduleAtFixedRate(this.pollTask, 0L,
                        this.getPeriodMillis(), TimeUnit.MILLISECONDS);
        this.buffering = true;
        this.awaitingResponse = false;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call creates a new reader over the same shared transport.
        return new PollingInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.outputStream;
    }

    @Override
    public void close() {
        // The PollTask flushes the buffer, sends close and closes the transport on its next run.
        this.closing = true;
    }


    /**
     * Base transport with empty defaults: null streams, no host, port -1, and paths left
     * unqualified.
     */
    class Transport {
        public Transport() {
            super();
        }

        public String getLocalHostName() {
            return ""; //$NON-NLS-1$
        }

        public String qualifyPath(final String path) {
            return path;
        }

        public int getLocalPort() {
            return -1;
        }

        public String getHost() {
            return ""; //$NON-NLS-1$
        }

        public int getPort() {
            return -1;
        }

        public InputStream getInputStream() throws IOException {
            return null;
        }

        public OutputStream getOutputStream() throws IOException {
            return null;
        }

        public void close() {
            // Do nothing.
        }
    }


    /**
     * Scheduled poller that reads responses, feeds the listener and paces outgoing requests.
     */
    final class PollTask implements Runnable {
        private Rc4 cipher;
        private final ConnectionListener listener;

        @SuppressWarnings("synthetic-access")
        public PollTask(final ConnectionListener listener) {
            super();
            this.listener = listener;
            this.listener.onConnected();
        }

        public void setCipher(final Rc4 cipher) {
            this.cipher = cipher;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            // Sampled once before any I/O; both the send check and the next nextPollTime use it.
            final long now = ConnectionUtils.currentTimeMillis();
            try {
                // Are we in the process of closing?
                if (closing) {
                    // Buffered output is still sent before the close request, under lock so no
                    // concurrent write is lost.
                    if (pollFuture != null) {
                        pollFuture.cancel(false);
                        pollFuture = null;
                    }
                    // Flush buffered data, if any.
                    if (bufferedLength > 0) {
                        synchronized (lock) {
                            sendPayload(buffer, 0, bufferedLength);
                            bufferedLength = 0;
                        }
                    }

                    sendClose();
                    // Close resources.
                    if (transport != null) {
                        transport.close();
                    }
                    // Dispose resources.
                    transport = null;
                    // The transport and executor are dropped, so the task must not run again after
                    // this branch.
                    executor = null;

                }
                else {
                    final InputStream is = transport.getInputStream();
                    // Are there any incoming data available?
                    int available = is.available();
                    if (available == 0) {
                        this.listener.onInputReady(null, 0);

                    }
                    else {
                        // Decode all available packets.
                        do {
                            // Each parsed frame clears awaitingResponse and failureCount; the loop
                            // continues while more bytes are already available.
                            final int length = readPollResult(is);
                            awaitingResponse = false;
                            failureCount = 0;

                            if (length == 0) {
                                this.listener.onInputReady(null, 0);

                            }
                            else {
                                addRead(length);

                                InputStream cis = is;
                                // The cipher is applied after readPollResult, so the poll byte is
                                // read unencrypted.
                                if (this.cipher != null) {
                                    cis =
                                            new TransformInputStream(is,
                                                    this.cipher);
                                }

                                this.listener.onInputReady(
                                        new LimitedInputStream(cis, length),
                                        length);
                            }
                        } while ((available = is.available()) > 0);
                    }

                    // Are we busy with already sent request?
                    if ((!awaitingResponse || pipelining)
                            // Is it time for the next poll?
                            && now > nextPollTime) {
                        // Do we have any pending data to send?
                        if (bufferedLength > 0) {
                            // The whole buffer becomes one send request. Holding the lock makes
                            // concurrent writes wait until bufferedLength is reset.
                            synchronized (lock) {
                                sendPayload(buffer, 0, bufferedLength);
                                bufferedLength = 0;
                            }

                        }
                        else {
                            sendIdle();
                        }
                        // With pollInterval 100 and now 5000, the next send may happen after 5100.
                        nextPollTime = now + pollInterval;
                    }
                }
            }
            catch (final ConnectionLostException e) {
                // Reached when reconnect gives up; the listener is told, and the task stays
                // scheduled.
                this.listener.onFailed(e.getMessage());
            }
            catch (final Exception e) {
                // Other failures clear awaitingResponse so a later run can send again.
                awaitingResponse = false;
            }
        }
    }


    /**
     * Pull-based reader that tracks in remaining how many payload bytes of the current response
     * frame are left.
     */
    final class PollingInputStream extends InputStream {
        private InputStream stream = null;
        private int remaining = 0;

        public PollingInputStream() {
            super();
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public int available() throws IOException {
            // If nothing is buffered and no frame is open, an idle is sent (unless a response is
            // awaited) and 0 is returned. Mid-frame it returns min(remaining, available).
            // Otherwise it parses a new header; with header[0] = 33 it returns 32.
            final InputStream is = RtmptConnection.this.transport.getInputStream();
            final int available = is.available();
            if (available == 0 && this.remaining == 0) {
                if (!awaitingResponse) {
                    sendIdle();
                }
                return 0;
            }
            if (this.remaining > 0) {
                return Math.min(this.remaining, available);
            }
            awaitingResponse = false;
            this.stream = is;
            return this.remaining = readPollResult(is);
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public int read() throws IOException {
            // available() must have bound the stream first; one byte is counted and taken off
            // remaining.
            final int b = this.stream.read();
            addRead(1);
            --this.remaining;
            return b;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public int read(final byte[] b, final int off, final int len)
                throws IOException {
            // The read is capped at remaining so it never runs into the next response frame.
            final int bytesRead = this.stream.read(b, off, Math.min(len, this.remaining));
            addRead(bytesRead);
            this.remaining -= bytesRead;
            return bytesRead;
        }
    }


    /**
     * Output stream whose bytes are buffered for the PollTask once started, or sent directly
     * before that.
     */
    final class PollingOutputStream extends OutputStream {
        private Rc4 cipher = null;

        public PollingOutputStream() {
            super();
        }

        public void setCipher(final Rc4 cipher) {
            this.cipher = cipher;
        }

        /**
         * Nothing to flush here: buffered bytes leave on the PollTask schedule, and unbuffered
         * ones are sent in write.
         */
        @Override
        public void flush() throws IOException {
            // Do nothing.
        }

        @Override
        public void write(final int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @SuppressWarnings( {
            "synthetic-access"
        })
        @Override
        public void write(final byte[] b, final int off, final int len)
                throws IOException {
            if (this.cipher != null) {
                // The caller's array is passed as both source and destination of the cipher.
                this.cipher.cryptRange(b, off, b, off, len);
            }

            if (buffering) {
                synchronized (lock) {
                    final byte[] arr;
                    // Grows when the total would reach capacity. With capacity 131072, 131000
                    // buffered and len 100, 131100 ≥ 131072, so the new size is 262144.
                    if (bufferedLength + len >= buffer.length) {
                        arr = new byte[Math.max(buffer.length * 2, bufferedLength + len)];
                        System.arraycopy(buffer, 0, arr, 0, bufferedLength);
                        buffer = arr;
                    }
                    System.arraycopy(b, off, buffer, bufferedLength, len);
                    bufferedLength += len;
                }

            }
            else {
                // Before start the payload goes out as its own send request immediately.
                sendPayload(b, off, len);
            }
        }
    }


    /**
     * Raised only by SocketTransport.reconnect; PollTask catches it separately to report onFailed.
     */
    final class ConnectionLostException extends IOException {
        private static final long serialVersionUID = 8001154821035270752L;

        public ConnectionLostException(final String s) {
            super(s);
        }
    }


    /**
     * Transport over a plain or SSL socket, opened and replaced by reconnect, optionally through a
     * proxy.
     */
    final class SocketTransport extends Transport {
        private final SSLContext sslContext;
        private final String host;
        private final int port;

        private Socket socket = null;
        private InputStream inputStream = null;
        private OutputStream outputStream = null;
        /**
         * Set when an HTTP proxy is used, so request paths become absolute URIs.
         */
        private String proxyPrefix = null;

        public SocketTransport(final SSLContext sslContext, final String host,
                final int port) {
            super();
            this.sslContext = sslContext;
            this.host = host;
            this.port = port;
        }

        @Override
        public String getLocalHostName() {
            return this.socket == null
                    ? "" //$NON-NLS-1$
                    : this.socket.getLocalAddress().getHostName();
        }

        @Override
        public String qualifyPath(final String path) {
            return this.proxyPrefix != null ? this.proxyPrefix + path : path;
        }

        @Override
        public int getLocalPort() {
            return this.socket == null ? -1 : this.socket.getLocalPort();
        }

        @Override
        public String getHost() {
            return this.host;
        }

        @Override
        public int getPort() {
            return this.port;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // A missing or unconnected socket triggers reconnect, so the first stream access opens
            // the connection.
            if (this.socket == null || !this.socket.isConnected()) {
                reconnect();
            }
            return this.inputStream;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (this.socket == null || !this.socket.isConnected()) {
                reconnect();
            }
            return this.outputStream;
        }

        @Override
        public void close() {
            // Return right away, if socket is already (being) closed.
            if (this.socket == null) {
                return;
            }
            // Close resources quietly.
            ConnectionUtils.closeQuietly(this.socket, this.inputStream,
                    this.outputStream);
            // Dispose resources.
            this.inputStream = null;
            this.outputStream = null;
            this.socket = null;
        }

        // Close the current connection and reconnect to the server.
        @SuppressWarnings( {
                "synthetic-access"
        })
        public void reconnect() throws IOException {
            if (++failureCount > 5) {
                throw new ConnectionLostException(
                        "Reconnection failure: server connection is lost");
            }
            close();

            InetSocketAddress address = new InetSocketAddress(this.host, this.port);
            Proxy p = getProxy();
            handshakeBuffer =
                    StreamUtils.buildHandshake(getHost(), getPort(),
                            "application/x-fcs", "Shockwave Flash",//$NON-NLS-1$ //$NON-NLS-2$
                            p.type() == Proxy.Type.HTTP);

            if (p.type() == Proxy.Type.HTTP) {
                address = (InetSocketAddress) p.address();
                p = Proxy.NO_PROXY;
                this.proxyPrefix = "http://" + this.host + ':' + this.port; //$NON-NLS-1$
            }

            this.socket = this.sslContext == null
                    ? new Socket(p)
                    : new SslSocket(this.sslContext.createSSLEngine(), (TrafficCounter) getTrafficCounter());

            attachSocket(this.socket);

            // The streams are wrapped only after connect succeeds; failureCount is cleared only at
            // that point.
            this.socket.connect(address);
            this.inputStream = wrapInput(this.socket.getInputStream());
            this.outputStream = wrapOutput(this.socket.getOutputStream());
            failureCount = 0;
        }
    }


    /**
     * Transport that forwards to another RtmpConnection. Paths stay unqualified, and close also
     * closes that connection.
     */
    final class DelegatingTransport extends Transport {
        private RtmpConnection source;

        public DelegatingTransport(final RtmpConnection source) {
            super();
            this.source = source;
        }

        @Override
        public String getLocalHostName() {
            return this.source.getLocalHostName();
        }

        @Override
        public int getLocalPort() {
            return this.source.getLocalPort();
        }

        @Override
        public String getHost() {
            return this.source.getHost();
        }

        @Override
        public int getPort() {
            return this.source.getPort();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return this.source.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return this.source.getOutputStream();
        }

        @Override
        public void close() {
            this.source.close();
            // The reference is dropped after close, so the source is closed at most once through
            // this transport.
            this.source = null;
        }
    }
}
