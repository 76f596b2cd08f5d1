package rtmp;

import com.quanoria.uv.ProtocolLayerInfo;

/**
 * Protocol layers constants and utilities.
 */
public final class ProtocolLayers
{
    /** Input stream read error message. */
    public static final String ERROR_READ = "Failed to read bytes from the transport input stream";

    /** Output stream write error message. */
    public static final String ERROR_WRITE = "Failed to write bytes to the transport output stream";

    /** HTTP connection close error message. */
    public static final String ERROR_CONNECTION_CLOSE = "Closed because of header 'Connection: close'";

    /**
     * Prevents instantiation.
     */
    private ProtocolLayers()
    {
    }

    /**
     * Creates an information object about protocol layers activity.
     * 
     * @param stats transport statistics
     * @return the information object
     */
    public static ProtocolLayerInfo createLayerInfo( final TransportStats stats, final long handshakeCycles, final long messagesConverted )
    {
        // Before any read is recorded, the shorter form without operation counts is used.
        if ( stats.getReadCount() == 0L )
        {
            return new ProtocolLayerInfo( stats.getReadBytes(), stats.getWriteBytes(), handshakeCycles, messagesConverted );
        }

        return new ProtocolLayerInfo( stats.getReadBytes(), stats.getWriteBytes(), handshakeCycles, messagesConverted,
            stats.getReadCount(), stats.getWriteCount() );
    }

    /**
     * Creates an information object about protocol layers activity.
     * 
     * @param connection datagram transport connection
     * @return the information object
     */
    public static ProtocolLayerInfo createLayerInfo( final DatagramConnection connection )
    {
        final TransportStats stats = connection.getStats();

        // The byte counts fill the byte-count slots, and the packet counts follow.
        return new ProtocolLayerInfo( stats.getReadBytes(), stats.getWriteBytes(), connection.getPacketsReceived(), connection.getPacketsSent() );
    }
}
