package rtmp;

import com.quanoria.uv.ProtocolLayerInfo;

import java.util.Arrays;

import rtmp.ChunkStream.ChunkHeader;

public final class ChunkComparator {

    private ChunkComparator(){
        //Utility class
    }

    /**
     * Returns <tt>true</tt> if two specified packets are the same.
     *
     * @param a
     *            first packet to compare
     * @param b
     *            second packet to compare
     *
     * @return <tt>true</tt> if the packets are the same
     */
    public static boolean isSameHeader(
            final SessionState a,
            final SessionState b)
    {
        // Compares every field, including the three byte arrays by content; null arrays equal only
        // null.
        if( a.timestamp != b.timestamp )
            return false;
        if( a.originalTimestamp != b.originalTimestamp )
            return false;
        if( a.handshakeStart != b.handshakeStart )
            return false;
        if( !Arrays.equals(a.payload, b.payload) )
            return false;
        if( !Arrays.equals(a.extendedHeader, b.extendedHeader) )
            return false;
        if( !Arrays.equals(a.extendedPayload, b.extendedPayload) )
            return false;

        return true;
    }

    /**
     * Returns <tt>true</tt> if two specified chunk headers are the same.
     *
     * @param a
     *            first header to compare
     * @param b
     *            second header to compare
     *
     * @return <tt>true</tt> if the headers are the same
     */
    public static boolean isSameChunk(
            final ChunkHeader a,
            final ChunkHeader b)
    {
        // Channel, type, length and stream ID are compared; timestamp and format are not.
        if( a.channelId != b.channelId )
            return false;
        if( a.messageType != b.messageType )
            return false;
        if( a.messageLength != b.messageLength )
            return false;
        if( a.messageStreamId != b.messageStreamId )
            return false;

        return true;
    }

    /**
     * Returns <tt>true</tt> if two transport stats are the same.
     *
     * @param a
     *            first stats to compare
     * @param b
     *            second stats to compare
     *
     * @return <tt>true</tt> if the stats are the same
     */
    public static boolean isSameLayerInfo(
            final ProtocolLayerInfo a,
            final ProtocolLayerInfo b)
    {
        // Every counter must match exactly, including the timestamp.
        if( a.timestamp != b.timestamp )
            return false;
        if( a.readBytes != b.readBytes )
            return false;
        if( a.writtenBytes != b.writtenBytes )
            return false;
        if( a.readPackets != b.readPackets )
            return false;
        if( a.writtenPackets != b.writtenPackets )
            return false;
        if( a.transportReadBytes != b.transportReadBytes )
            return false;
        if( a.transportWrittenBytes != b.transportWrittenBytes )
            return false;
        return true;
    }
}
