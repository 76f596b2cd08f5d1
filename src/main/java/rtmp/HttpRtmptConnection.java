/*
 * Carries an RTMP session over HTTP by sending each request as its own POST through
 * HttpURLConnection. setConnectionListener runs the handshake synchronously (optional ident, open
 * to obtain the session id, then idle) and creates the ReadTask. Because start dereferences that
 * task, setConnectionListener must come first. start then schedules the ReadTask at a fixed rate.
 * Writes to the output stream become "send" POSTs whose unread connections are queued in
 * pendingConnections. The ReadTask takes one queued response per run, decodes its first byte into
 * pollInterval and passes the rest to the listener. close only raises a flag that the next
 * ReadTask run acts on.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class HttpRtmptConnection extends AbstractRtmpConnection implements
        RtmpConnection {
    /**
     * Either "https" or "http"; combined with host, port and a path to build every request URL.
     */
    private final String scheme;
    private final String host;
    private final int port;

    /** The {@code POST} requests initiated whose responses are not read yet, oldest first. */
    private final Queue<HttpURLConnection> pendingConnections = new ConcurrentLinkedQueue<HttpURLConnection>();
    /** A stream providing access to the last {@code POST} request body. */
    private HttpRequestStream requestStream = null;
    /**
     * Runs the ReadTask; dropped once the close request has been sent.
     */
    private ScheduledExecutorService executor = null;
    /**
     * Handle of the fixed-rate ReadTask schedule, cancelled when closing.
     */
    private ScheduledFuture<?> pollFuture = null;
    private ReadTask readTask = null;

    /**
     * Trimmed body of the open response; embedded in every send, idle and close path.
     */
    private String sessionId = null;
    /** RTMPT request counter (starts with zero). */
    private int requestCount = 0;

    /**
     * Replaced from the first byte of each polled response; added to the clock to set
     * lastRequestTime, so it acts as a millisecond delay.
     */
    private int pollInterval = 100;
    /** Timestamp when we've last checked the connection. */
    private long lastRequestTime = 0L;

    /** Flag indicating connection is being closed. */
    private volatile boolean closing = false;

    /**
     * Only stores settings: secure selects the "rtmps" protocol name and the https scheme,
     * otherwise "rtmpt" and http. No request is made until setConnectionListener.
     */
    public HttpRtmptConnection(final ScheduledExecutorService executor,
            final Map<String, Object> parameters, final boolean secure,
            final String host, final int port) {
        super(secure ? "rtmps" : "rtmpt", parameters);
        this.scheme = secure ? "https" : "http";
        this.host = host;
        this.port = port;
        this.executor = executor;
        this.requestStream = new HttpRequestStream();
    }

    private String readResponse(final HttpURLConnection c, final byte[] b)
            throws IOException {
        return readResponse(c, b, 2000L);
    }

    /**
     * Polls available() every 20 ms, up to timeout/20 times (2000 ms gives 100 checks), until the
     * whole Content-Length body is buffered. It then reads it in one call and returns it trimmed.
     * A too-small b is replaced only locally. The connection is disconnected in the finally block
     * on success and on timeout alike.
     */
    private String readResponse(final HttpURLConnection c, byte[] b,
            final long timeout) throws IOException {
        final int length = c.getContentLength();
        final InputStream is = this.wrapInput(c.getInputStream());
        // One byte less than the body is counted, matching ReadTask, where the leading byte of a
        // response is the poll-interval code.
        addRead(length - 1);

        try {
            for (long i = timeout / 20; i > 0; --i) {
                if (is.available() >= length) {
                    if (length > b.length) {
                        b = new byte[length];
                    }
                    is.read(b, 0, length);
                    return new String(b, 0, length).trim();
                }
                ThreadFactories.sleepQuietly(20L);
            }
            throw new IOException("Connection timeout expired!");
        } finally {
            c.disconnect();
        }
    }

    @SuppressWarnings("nls")
    private HttpURLConnection openRequest(final String uri) throws IOException {
        // A control request carries the single byte at emptyBuffer[0]; with length 1, postRequest
        // adds nothing to the written count.
        return postRequest(uri, emptyBuffer, 0, 1);
    }

    /**
     * Opens the URL through getProxy(), sets the headers and writes and flushes the body. Any
     * failure disconnects, sleeps 500 ms and retries while the 2000 ms budget lasts, which allows
     * at most 4 attempts (2000, 1500, 1000, 500) before the IOException. The response is left
     * unread; the caller reads it or queues it.
     */
    @SuppressWarnings("nls")
    private HttpURLConnection postRequest(final String uri,
            final byte[] buffer, final int offset, final int length)
            throws IOException {
        long timeout = 2000L;
        while (timeout > 0) {
            final HttpURLConnection c =
                    (HttpURLConnection) new URL(this.scheme, getHost(),
                            getPort(), uri).openConnection(getProxy());

            c.setDoInput(true);
            c.setDoOutput(true);
            try {
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-fcs");
                c.setRequestProperty("User-Agent", "Shockwave Flash");
                c.setRequestProperty("Host", this.getHost() + ":"
                        + this.getPort());
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("Connection", "Keep-Alive");

                final OutputStream os = this.wrapOutput(c.getOutputStream());
                os.write(buffer, offset, length);
                os.flush();

                // Set into the future, so HttpRequestStream.flush stays silent until pollInterval
                // has passed since this request.
                this.lastRequestTime =
                        ConnectionUtils.currentTimeMillis() + this.pollInterval;
                // The count is embedded in the next send, idle or close path, so every successful
                // POST advances it.
                ++this.requestCount;

                if (length > 1) {
                    // Only payloads over one byte are counted, minus one; a 10-byte send adds 9.
                    this.addWritten(length - 1);
                }

                return c;
            }
            catch (final Exception e) {
                c.disconnect();
                ThreadFactories.sleepQuietly(500L);
                timeout -= 500L;
            }
        }
        throw new IOException("Reconnection timeout is expired");
    }

    @SuppressWarnings("nls")
    private HttpURLConnection sendPayload(final byte[] buffer, final int offset,
            final int length) throws IOException {
        return postRequest(
                RtmptUtils.buildRequestPath("send", this.sessionId,
                        this.requestCount), buffer, offset, length);
    }

    @SuppressWarnings("nls")
    private HttpURLConnection requestIdent(final int retries)
            throws IOException {
        // retries is appended as text, so 2 gives "/fcs/ident2".
        return openRequest("/fcs/ident" + retries);
    }

    @SuppressWarnings("nls")
    private String handshake() throws IOException {
        // Sets a starting interval from code 1 before any response has supplied one.
        this.pollInterval = RtmptUtils.decodePollInterval(1);
        this.lastRequestTime =
                ConnectionUtils.currentTimeMillis() + this.pollInterval;

        final byte[] b = new byte[4096];
        try {
            if (needsIdent()) {
                try {
                    // Ident failures are swallowed; the open request below decides whether the
                    // handshake succeeds.
                    readResponse(requestIdent(2), b);
                }
                catch (final Exception e) {
                    // ignore
                }
            }
            this.sessionId = readResponse(sendOpen(), b);
            // Reset because the ident and open POSTs already advanced the counter; the idle
            // request that follows is therefore numbered 0.
            this.requestCount = 0;
            // The idle response is read and discarded; none of the handshake responses go through
            // pendingConnections.
            readResponse(sendIdle(), b);

            return this.sessionId;
        }
        catch (final IOException e) {
            // Rewraps any failure with host:port and the original message.
            throw new IOException("Failed to connect to the '" + getHost()
                    + ":" + getPort() + "' (" + e.getMessage() + ")");
        }
    }

    @SuppressWarnings("nls")
    private HttpURLConnection sendOpen() throws IOException {
        return openRequest("/open/1");
    }

    @SuppressWarnings("nls")
    private HttpURLConnection sendIdle() throws IOException {
        return openRequest(RtmptUtils.buildRequestPath("idle", this.sessionId,
                this.requestCount));
    }

    @SuppressWarnings("nls")
    private HttpURLConnection sendClose() throws IOException {
        return openRequest(RtmptUtils.buildRequestPath("close", this.sessionId,
                this.requestCount));
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void setConnectionListener(final ConnectionListener listener)
            throws IOException {
        this.sessionId = handshake();
        // The ReadTask constructor calls onConnected, so the listener hears of the connection only
        // after a successful handshake.
        this.readTask = new ReadTask(listener);
    }

    public void setPendingConnection(final HttpURLConnection pendingConnection) {
        // Responses are consumed in insertion order by ReadTask or by
        // HttpResponseStream.available.
        this.pendingConnections.add(pendingConnection);
    }

    @SuppressWarnings("nls")
    @Override
    public String getLocalHostName() {
        // HttpURLConnection gives no access to its local socket, so fixed values are reported here
        // and in getLocalPort.
        return "localhost";
    }

    @Override
    public int getLocalPort() {
        return -1;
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
    public void start() {
        // The presence of the flag enables encryption. Incoming bytes are decrypted by the
        // ReadTask and outgoing bytes are encrypted by the request stream, with ciphers taken from
        // the parameters.
        if (getParameters().get("__use_encryption__") != null) {
            this.readTask.setCipher((Rc4) getParameters().get("__encryption_in__"));
            this.requestStream.setCipher((Rc4) getParameters().get("__encryption_out__"));
        }

        // The first run starts immediately; later runs follow every getPeriodMillis()
        // milliseconds.
        this.pollFuture =
                this.executor.scheduleAtFixedRate(this.readTask, 0L,
                        getPeriodMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call creates a fresh stream; all of them draw from the same queue as the ReadTask.
        return new HttpResponseStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.requestStream;
    }

    @Override
    public void close() {
        // The close request itself is sent by the next ReadTask run.
        this.closing = true;
    }


    /**
     * Scheduled poller that turns at most one queued response per run into a listener callback.
     */
    final class ReadTask implements Runnable {
        private Rc4 cipher = null;
        private final ConnectionListener listener;

        @SuppressWarnings("synthetic-access")
        public ReadTask(final ConnectionListener listener) {
            this.listener = listener;
            this.listener.onConnected();
        }

        public void setCipher(final Rc4 cipher) {
            this.cipher = cipher;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            // An empty queue yields null, handled as a zero-length response.
            final HttpURLConnection c = pendingConnections.poll();

            try {
                final int length = c == null ? 0 : c.getContentLength();
                if (length <= 0) {
                    this.listener.onInputReady(null, 0);

                }
                else {
                    final InputStream is =
                            wrapInput(c.getInputStream());
                    // The poll byte is consumed first. Content-Length 11 therefore yields 10
                    // payload bytes, delivered through a LimitedInputStream of length 10.
                    pollInterval = RtmptUtils.decodePollInterval(is.read());

                    if (length == 1) {
                        this.listener.onInputReady(null, 0);

                    }
                    else {
                        addRead(length - 1);

                        // The cipher wraps the stream after the poll byte has been read, so that
                        // byte is never decrypted.
                        InputStream cis = is;
                        if (cipher != null) {
                            cis = new TransformInputStream(is, this.cipher);
                        }

                        this.listener.onInputReady(new LimitedInputStream(cis,
                                length - 1), length - 1);
                    }
                }

                // do we need to close the connection?
                if (closing) {
                    // cancel(false) lets this run finish. The close POST is sent but its response
                    // is never read, and queued responses are dropped.
                    if (pollFuture != null) {
                        pollFuture.cancel(false);
                    }
                    sendClose();
                    // dispose resources
                    pendingConnections.clear();
                    pollFuture = null;
                    executor = null;
                }
            }
            catch (final Exception e) {
                // Catching everything keeps scheduleAtFixedRate from suppressing later runs after
                // a failure.
                e.printStackTrace();
            }
        }
    }


    /**
     * Pull-style view of one response: the first available() call binds it to the next queued
     * connection and strips the poll byte.
     */
    final class HttpResponseStream extends InputStream {
        private InputStream stream = null;

        public HttpResponseStream() {
            super();
        }

        @SuppressWarnings({
            "synthetic-access", "boxing"
        })
        @Override
        public int available() throws IOException {
            if (this.stream != null) {
                // Once bound, the stream stays tied to that single response.
                return this.stream.available();
            }

            try {
                // An empty queue makes c null; the resulting exception is caught and 0 is
                // returned.
                final HttpURLConnection c = pendingConnections.poll();
                final int length = c.getContentLength() - 1;
                this.stream =
                        wrapInput(c.getInputStream());
                pollInterval =
                        RtmptUtils.decodePollInterval(this.stream.read());
                return length;
            }
            catch (final Exception e) {
                return 0;
            }
        }

        @Override
        public int read() throws IOException {
            // available() must have bound a response first, or stream is still null.
            return this.stream.read();
        }

        @Override
        public int read(final byte[] b, final int off, final int len)
                throws IOException {

            addRead(len);
            return this.stream.read(b, off, len);
        }
    }


    final class HttpRequestStream extends OutputStream {
        private Rc4 cipher = null;

        public HttpRequestStream() {
            super();
        }

        public void setCipher(final Rc4 cipher) {
            this.cipher = cipher;
        }

        /**
         * Sends an idle POST to solicit server data, but only when needed. Take lastRequestTime T
         * with responses queued: a flush at T-10 or T+50 returns early, while one at T+150 sends
         * idle and queues its connection.
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public void flush() throws IOException {
            final long currentTimeMillis = ConnectionUtils.currentTimeMillis();
            final long delta =
                    currentTimeMillis
                            - HttpRtmptConnection.this.lastRequestTime;
            if (delta < 0) {
                return;
            }

            if (!HttpRtmptConnection.this.pendingConnections.isEmpty()
                    && delta < 100L) {
                return;
            }

            setPendingConnection(sendIdle());
        }

        @Override
        public void write(final int b) throws IOException {
            // Even a single byte becomes a full send POST.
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
            // Each write is an immediate POST; its response waits in the queue for the ReadTask.
            setPendingConnection(sendPayload(b, off, len));
        }
    }
}
