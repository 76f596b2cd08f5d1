/*
 * Keeps a smoothed RTT and a smoothed deviation; a negative smoothed value means no sample has
 * arrived yet.
 */
package rtmp;

public class RttSmoother
{
    /**
     * Smoothed deviation.
     */
    public long deviation;
    /**
     * Smoothed value.
     */
    public long smoothed;

    public RttSmoother()
    {
        smoothed = -1L;
        deviation = 0L;
    }

    /**
     * A first sample of 100 gives smoothed 100 and deviation 50. A next sample of 180 gives
     * deviation (150+80)>>2 = 57, computed from the old smoothed value, and smoothed (700+180)>>3
     * = 110.
     */
    public long update( final long timestamp )
    {
        long _timestamp = timestamp;
        if ( smoothed < 0 )
        {
            deviation = ( _timestamp >> 1 );
        }
        else
        {
            deviation =
                ( ( ( ( deviation * 3 ) + Math.abs( smoothed - _timestamp ) ) >> 2 ) );
            _timestamp =
                ( ( ( ( smoothed * 7 ) + _timestamp ) >> 3 ) );
        }
        smoothed = _timestamp;
        return smoothed;
    }

    public void reset()
    {
        smoothed = -1L;
        deviation = 0L;
    }
}
