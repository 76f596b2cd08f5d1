/*
 * Chooses a connection class from the URL scheme, compared case-insensitively, and builds it with
 * the shared scheduler. Before building, it records tunnelling and encryption flags in the
 * caller's options map. That map must therefore be non-null and writable, and the same map is
 * handed to the new connection.
 */
package rtmp;

import static rtmp.ConnectionUtils.asBoolean;
import static rtmp.ConnectionUtils.asSSLContext;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

public final class RtmpConnectionFactory implements ConnectionFactory
{
    private final ScheduledExecutorService scheduler;

    /**
     * Creates the factory.
     * 
     * @param scheduler scheduled executor service
     */
    public RtmpConnectionFactory( final ScheduledExecutorService scheduler )
    {
    	this.scheduler = scheduler;
    }

    /**
     * Option rtmptUseHttpUrlConnection, default false, selects HttpRtmptConnection over
     * RtmptConnection for rtmpt and rtmpte.
     */
    private boolean useHttpUrlConnection( final Map<String, Object> options )
    {
        return asBoolean( options.get( "rtmptUseHttpUrlConnection" ), false );
    }

    /**
     * Option rtmpsBasedOnRtmp defaults to true, so rtmps uses RtmpEncryptedConnection with an SSL
     * engine unless this option is set to false.
     */
    private boolean isRtmpsBasedOnRtmp( final Map<String, Object> options )
    {
        return asBoolean( options.get( "rtmpsBasedOnRtmp" ), true );
    }

    private SSLContext getSslContext( final Map<String, Object> options )
    {
        return asSSLContext( options.get( "rtmpsSSLContext" ) );
    }

    @Override
    public RtmpConnection create( final String scheme, final String host, final int port, final Map<String, Object> options )
    {
        final SSLContext sslContext = getSslContext( options );
        // RTMPS needs an SSL context; without one, the connection fails rather than fall back to
        // plain RTMP.
        if ( "rtmps".equalsIgnoreCase( scheme ) && sslContext == null )
        {
            throw new IllegalArgumentException( "Parameter 'INetConnection.Configuration.RTMPS_SSL_CONTEXT' is not defined for RTMPS!" );
        }

        // rtmpt sets only the tunnelling flag and leaves any encryption option as given.
        if ( "rtmpt".equalsIgnoreCase( scheme ) )
        {
            options.put( "useTunneling", Boolean.TRUE );
            return useHttpUrlConnection( options ) ? new HttpRtmptConnection( scheduler, options, false, host, port ) :
                new RtmptConnection( scheduler, options, null, host, port );
        }
        // The check above guarantees a non-null sslContext here.
        if ( "rtmps".equalsIgnoreCase( scheme ) )
        {
            return isRtmpsBasedOnRtmp( options ) ? new RtmpEncryptedConnection( scheduler, options,
                sslContext.createSSLEngine(), host, port ) : new RtmptConnection( scheduler, options, sslContext,
                host, port );
        }
        // rtmpe and rtmpte differ only in the useTunneling flag; both set the encryption flag.
        if ( "rtmpe".equalsIgnoreCase( scheme ) )
        {
            options.put( "__use_encryption__", Boolean.TRUE );
            options.put( "useTunneling", Boolean.FALSE );
            return new RtmpEncryptedConnection( scheduler, options, host, port );
        }
        if ( "rtmpte".equalsIgnoreCase( scheme ) )
        {
            options.put( "__use_encryption__", Boolean.TRUE );
            options.put( "useTunneling", Boolean.TRUE );
            return useHttpUrlConnection( options ) ? new HttpRtmptConnection( scheduler, options, false, host, port ) :
                new RtmptConnection( scheduler, options, null, host, port );
        }

        // Any other scheme, plain rtmp or unknown, falls through to a non-tunnelled
        // RtmpEncryptedConnection without setting the encryption flag.
        options.put( "useTunneling", Boolean.FALSE );

        return new RtmpEncryptedConnection( scheduler, options, host, port );
    }
}
