/*
 * Base for datagram connections that holds a name, an options map and a traffic counter, and keeps
 * a packet count for each direction. Subclasses call recordReceived and recordSent once per packet
 * they move. Each call adds one to the packet count and adds the length to both byte totals of the
 * counter, which getStats and the packet getters then report.
 */
package rtmp;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDatagramTransport
    implements DatagramConnection
{
    private final String name;
    private final Map<String, Object> options;
    private final TrafficCounter stats;
    private long packetsReceived = 0L;
    private long packetsSent = 0L;

    public AbstractDatagramTransport( final String name, final Map<String, Object> options )
    {
        this( name, options, new TrafficCounter());
    }

    public AbstractDatagramTransport( final String name, final Map<String, Object> options, final TrafficCounter stats )
    {
        this.name = name;
        // A null options map becomes an empty, writable map, so getOptions never returns null.
        this.options = ( options == null ) ? new HashMap<String, Object>( 4 ) : options;
        this.stats = stats;
    }

    @Override
    public final String getName()
    {
        return name;
    }

    /**
     * Record reception statistics.
     * 
     * @param length length of the received packet
     */
    protected final void recordReceived( final int length )
    {
        ++packetsReceived;

        stats.addRead( length );
        stats.addReadProgress( length );
    }

    @Override
    public final TransportStats getStats()
    {
        return stats;
    }

    /**
     * Record sending statistics.
     * 
     * @param length length of the sent packet
     */
    protected final void recordSent( final int length )
    {
        ++packetsSent;
        stats.addWritten( length );
        stats.addWriteProgress( length );
    }

    @Override
    public final long getPacketsReceived()
    {
        return packetsReceived;
    }

    @Override
    public final long getPacketsSent()
    {
        return packetsSent;
    }

    @Override
    public  final Map<String, Object> getOptions()
    {
        return options;
    }
}
