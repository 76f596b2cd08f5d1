/*
 * Contract for a named packet transport: sending one packet or a batch, registering a listener
 * that gets inbound packets with a timestamp, and reading statistics, packet counts, options and
 * connection state.
 */
package rtmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Map;

public interface DatagramConnection
{
    String getName();

    void send( DatagramPacket packet ) throws IOException;

    void sendAll( DatagramPacket... packets ) throws IOException;

    void setListener( DatagramListener listener ) throws IOException;

    TransportStats getStats();

    long getPacketsReceived();

    long getPacketsSent();

    Map<String, Object> getOptions();

    boolean isConnected();

    void close();

    public static abstract interface DatagramListener
    {
        public abstract void onPacket( long timestamp, DatagramPacket packet );
    }

    /**
     * Listener whose onPacket discards every packet.
     */
    public static class NoopDatagramListener
        implements DatagramConnection.DatagramListener
    {
        @Override
        public void onPacket( long timestamp, DatagramPacket packet )
        {
        }
    }
}
