package rtmp;

import static rtmp.ConnectionUtils.closeQuietly;
import static rtmp.ConnectionUtils.connectFailureMessage;
import static rtmp.ConnectionUtils.currentTimeMillis;
import static rtmp.ConnectionUtils.inactivityTimeoutMessage;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

/**
 * RTMP protocol socket transport.
 */
public final class SocketTransport
    extends AbstractTransport
    implements TransportConnection
{
    /** Target host. */
    private String host = null;
    /** Target port. */
    private int port = 0;

    /** Read inactivity limit in milliseconds. */
    private long timeoutNanos = -1;
    /**
     * SSL engine.
     * 
     * <p>
     * Optional; use for SSL only.
     * </p>
     */
    private SSLEngine sslEngine = null;
    /** Connection socket. */
    private Socket socket = null;
    /** Connection input stream. */
    private InputStream input = null;
    /** Connection output stream. */
    private OutputStream output = null;
    /** Connection polling task. */
    private Runnable pollTask = null;
    /** Executor running the polling task. */
    private ScheduledExecutorService executor = null;
    /** Connection polling task holder. */
    private ScheduledFuture<?> pollFuture = null;
    /** Read timeout counter. */
    private int timeoutCount = 0;
    /** Flag indicating that this connection is in closing state. */
    private volatile boolean closing = false;
    /** Close reason message. */
    private String closeReason = null;

    /**
     * Creates a new client-side connection.
     * 
     * @param executor scheduled executor service
     * @param options connection options
     * @param host target host
     * @param port target port
     * @param stats traffic counter
     */
    public SocketTransport( final ScheduledExecutorService executor, final Map<String, Object> options, final String host,
        final int port,
        final TrafficCounter stats )
    {
        super( options, stats );

        this.executor = executor;
        this.host = host;
        this.port = port;
    }

    /**
     * Creates a connection over an already connected socket.
     * 
     * @param executor scheduled executor service
     * @param options connection options
     * @param socket connected socket
     * @param input socket input stream; may be null
     */
    public SocketTransport( final ScheduledExecutorService executor, final Map<String, Object> options, final Socket socket,
        final InputStream input )
    {
        // For an accepted socket, host and port are taken from the local end, not the peer.
        this( executor, options, socket.getLocalAddress().getHostName(), socket.getLocalPort(),
            new TrafficCounter() );

        this.socket = socket;
        this.input = input;
    }

    /**
     * Creates a new client-side connection.
     * 
     * @param executor scheduled executor service
     * @param options connection options
     * @param sslEngine SSL engine; may be null
     * @param host target host
     * @param port target port
     * @param stats traffic counter
     */
    public SocketTransport( final ScheduledExecutorService executor, final Map<String, Object> options, final SSLEngine sslEngine,
        final String host, final int port, final TrafficCounter stats )
    {
        this( executor, options, host, port, stats );

        this.sslEngine = sslEngine;
    }

    @Override
    public void connect( final TransportListener listener )
        throws IOException
    {
        if ( this.socket == null )
        {
            try
            {
                // Only a plain socket takes the proxy; the SSL socket shares this transport's
                // traffic counter.
                this.socket =
                    ( this.sslEngine == null ) ? new Socket( getProxy() ) : new SslSocket( this.sslEngine,
                        ( TrafficCounter )getStats() );
                configureSocket( this.socket );

                this.socket.connect( new InetSocketAddress( this.host, this.port ) );
            }
            catch ( final Exception ex )
            {
                // Any setup failure, including configuration, is reported as a connection failure
                // for this host and port; the socket made for it is closed.
                closeQuietly( this.socket, null, null );
                this.socket = null;
                throw new IOException( connectFailureMessage( this.host, this.port, ex ) );
            }
        }

        // The inactivity option, in seconds, is kept in milliseconds; the poll loop compares it
        // against millisecond timestamps.
        this.timeoutNanos = getInactivityTimeout() * 1000L;

        // A stream passed in the constructor is kept, but it is wrapped so reads are still
        // counted.
        this.input = wrapInput( ( this.input == null ) ? this.socket.getInputStream() : this.input );

        // The buffer is sized to the socket's send buffer, so writes reach the counter only when
        // flushed.
        this.output =
            new BufferedOutputStream( wrapOutput( ( this.output == null ) ? this.socket.getOutputStream() : this.output ),
                this.socket.getSendBufferSize() );

        // Without a listener, no polling happens and close acts at once.
        if ( listener != null )
        {
            this.pollTask = new PollTask( listener );
        }
    }

    @Override
    public void close( final String message )
    {
        // With polling active, the close is deferred to the poll thread, which releases the
        // streams and reports onClosed.
        if ( this.pollTask == null )
        {
            closeQuietly( this.socket, this.input, this.output );

            this.socket = null;
        }
        else
        {
            this.closing = true;
            this.closeReason = message;
        }
    }

    @Override
    public boolean isConnected()
    {
        return this.socket != null;
    }

    @Override
    public void start()
    {
        if ( this.pollTask != null )
        {
            // It polls every getIoTimeout milliseconds, starting immediately.
            this.pollFuture =
                this.executor.scheduleAtFixedRate( this.pollTask, 0L, getIoTimeout(), TimeUnit.MILLISECONDS );
        }
    }

    @Override
    public InputStream getInputStream()
        throws IOException
    {
        return this.input;
    }

    @Override
    public OutputStream getOutputStream()
        throws IOException
    {
        return this.output;
    }

    /**
     * Returns the host name of the remote end of the socket.
     * 
     * @return {@code String} that is the remote host
     */
    public final String getRemoteHost()
    {
        return this.socket.getInetAddress().getHostName();
    }

    /**
     * Returns the port of the remote end of the socket.
     * 
     * @return {@code int} that is the remote port
     */
    public final int getRemotePort()
    {
        return this.socket.getPort();
    }

    /**
     * The host given when this transport was created.
     * 
     * @return the host of this transport
     */
    public final String getHost()
    {
        return this.host;
    }

    /**
     * The port given when this transport was created.
     * 
     * @return the port of this transport
     */
    public final int getPort()
    {
        return this.port;
    }

    /**
     * Polling task.
     */
    final class PollTask
        implements Runnable
    {
        private final TransportListener listener;
        private long lastReadTime = 0;
        private long lastBytesRead = 0;
        private long lastActivity = 0;
        private long lastIdleCheck = 0;

        public PollTask( final TransportListener listener )
        {
            this.listener = listener;

            // Constructing the task counts as connecting: it clears any earlier close request and
            // fires onConnected at once.
            SocketTransport.this.closing = false;
            this.listener.onConnected();
        }

        private void reportActivity( final long ts )
        {
            this.listener.onWrite( ts, SocketTransport.this.output );

            final long writeCount = SocketTransport.this.getStats().getWriteCount();
            // This is compared against the write count, despite the name; any new writes refresh
            // the idle timestamp.
            final long delta = writeCount - this.lastBytesRead;
            this.listener.onDelta( ts, delta );
            this.lastBytesRead = writeCount;

            if ( delta > 0 )
            {
                this.lastIdleCheck = ts;
            }
        }

        /**
         * Polls the socket for incoming data and read inactivity, or finishes a pending close.
         */
        @Override
        public void run()
        {
            final long ts = currentTimeMillis();

            if ( SocketTransport.this.closing )
            {
                // Cancelled first, so that no other run starts closing the same socket again.
                if ( SocketTransport.this.pollFuture != null )
                {
                    SocketTransport.this.pollFuture.cancel( true );
                    SocketTransport.this.pollFuture = null;
                }

                // Final flush callback before the streams are closed.
                reportActivity( ts );
                closeQuietly( SocketTransport.this.socket, SocketTransport.this.input, SocketTransport.this.output );
                SocketTransport.this.input = null;
                SocketTransport.this.output = null;
                SocketTransport.this.socket = null;
                SocketTransport.this.executor = null;
                SocketTransport.this.pollTask = null;

                this.listener.onClosed( SocketTransport.this.closeReason );
            }
            else
            {
                // An available() failure counts as zero bytes and may lead to a timeout, not a
                // close.
                int n = 0;
                try
                {
                    n = SocketTransport.this.input.available();
                }
                catch ( final Exception ex )
                {
                    // treated as no data available
                }
                if ( n == 0 )
                {
                    if ( SocketTransport.this.timeoutNanos > 0 )
                    {
                        final long when = Math.max( this.lastActivity, this.lastIdleCheck );
                        // A clock going backward resets the idle reference instead of firing a
                        // spurious timeout.
                        if ( ts < when )
                        {
                            this.lastActivity = ( this.lastIdleCheck = 0 );
                        }
                        else if ( when > 0 && ( ts - when ) > ( SocketTransport.this.timeoutCount + 1 ) * SocketTransport.this.timeoutNanos )
                        {
                            this.listener.onTimeout(
                                ts,
                                ++SocketTransport.this.timeoutCount,
                                inactivityTimeoutMessage( ( int )( SocketTransport.this.timeoutNanos / 1000L ) ) );
                        }
                    }
                }
                else
                {
                    // The listener must consume from input; readCount afterwards shows how much it
                    // actually read.
                    this.listener.onData( ts, SocketTransport.this.input, n );

                    final long readCount = SocketTransport.this.getStats().getReadCount();
                    this.listener.onTransferred( ts, readCount - this.lastReadTime );
                    this.lastReadTime = readCount;

                    this.lastActivity = ts;
                }

                reportActivity( ts );
            }
        }
    }
}
