/*
 * Read and write byte totals and counts of a transport, with a settable listener and reporting
 * interval; TrafficCounter implements it.
 */
package rtmp;

public interface TransportStats
{
    long getReadBytes();

    void setListener( TransportStatsListener listener );

    void setInterval( boolean received, long bytes );

    long getWriteBytes();

    long getReadCount();

    long getWriteCount();

    public static  interface TransportStatsListener
    {
        void onRecorded( boolean received, long bytes );

        void onSent( boolean received, long bytes );
    }
}
