package rtmp;

import static rtmp.ConnectionUtils.asBoolean;
import static rtmp.ConnectionUtils.asInt;
import static rtmp.ConnectionUtils.asProxy;
import static rtmp.ConnectionUtils.asSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTransport
    implements TransportConnection
{
    private final Map<String, Object> options;
    private final TrafficCounter stats;

    public AbstractTransport( final Map<String, Object> options )
    {
        this( options, new TrafficCounter());
    }

    /**
     * Creates a transport with the given options and traffic counter.
     * 
     * @param options connection options; may be null
     * @param stats traffic counter
     */
    public AbstractTransport( final Map<String, Object> options, final TrafficCounter stats )
    {
        // A null options map is replaced by an empty private map, so getOptions never returns
        // null.
        this.options = ( options == null ) ? new HashMap<String, Object>( 4 ) : options;
        this.stats = stats;
    }

    protected final int getIntOption( final String name, final int defaultValue )
    {
        return asInt( getOptions().get( name ), defaultValue );
    }

    @Override
    public final TransportStats getStats()
    {
        return stats;
    }

    /**
     * Wraps the given input stream with a read counter.
     * 
     * @param is raw input stream
     * @return the wrapped input stream
     */
    protected final InputStream wrapInput( final InputStream is )
    {
        return stats.new DualCountingInputStream( is );
    }

    /**
     * Wraps the given output stream with a write counter.
     * 
     * @param os raw output stream
     * @return the wrapped output stream
     */
    protected final OutputStream wrapOutput( final OutputStream os )
    {
        return stats.new DualCountingOutputStream( os );
    }

    /**
     * Configure the socket
     * 
     * @param socket is the socket to configure
     */
    protected final void configureSocket( final Socket socket )
        throws IOException
    {
        // Socket tuning is skipped entirely unless explicitly enabled; the defaults then are Nagle
        // on, 8192-byte buffers and traffic class 0.
        if ( !getBooleanOption( SocketOptions.SO_ENABLE_CONFIGURATION, false ) )
        {
            return;
        }
        socket.setTcpNoDelay( getBooleanOption( SocketOptions.SO_TCP_NO_DELAY, false ) );
        socket.setReceiveBufferSize( getIntOption( SocketOptions.SO_RCV_BUF, 8192 ) );
        socket.setSendBufferSize( getIntOption( SocketOptions.SO_SND_BUF, 8192 ) );
        socket.setTrafficClass( getIntOption( SocketOptions.SO_TRAFFIC_CLASS, 0 ) );

        final SocketAddress bindAddress = getBindAddress();
        if ( bindAddress == null )
        {
            return;
        }
        // Reuse must be set before bind to take effect. Binding happens before connect, so the
        // caller must configure before connecting.
        socket.setReuseAddress( true );
        socket.bind( bindAddress );
    }

    protected final boolean getBooleanOption( final String name, final boolean defaultValue )
    {
        return asBoolean( getOptions().get( name ), defaultValue );
    }

    @Override
    public final Map<String, Object> getOptions()
    {
        return options;
    }

    protected final int getIoTimeout()
    {
        // The I/O timeout defaults to 100 ms; it is the polling period in SocketTransport.
        return asInt( getOptions().get( SocketOptions.IO_TIMEOUT ), 100 );
    }

    protected final int getInactivityTimeout()
    {
        // The default of -1 disables inactivity checks.
        return asInt( getOptions().get( SocketOptions.IO_INACTIVITY_TIMEOUT ), -1 );
    }

    protected final Proxy getProxy()
    {
        return asProxy( getOptions().get( SocketOptions.PROXY ) );
    }

    protected final SocketAddress getBindAddress()
    {
        return asSocketAddress( getOptions().get( SocketOptions.SO_BIND_ADDRESS ) );
    }
}
