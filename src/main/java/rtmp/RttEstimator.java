package rtmp;

/**
 * Tracks a retransmit timeout: successful samples set it from smoothed RTT, and failed retries
 * grow it by the factor up to windowSize attempts.
 */
public class RttEstimator
{
    private final long initialValue;
    private final double factor;
    private final RttSmoother smoother = new RttSmoother();
    private int retryCount = -1;
    private long recentTimestamp = -1;
    private long timeout;
    private int windowSize = 8;

    /**
     * Create an RTT (round-trip time) estimator with the given initial timeout value.
     * The estimator will increase the timeout after each failed retry by a factor
     * of 2.
     * 
     * @param initialRTT the initial timeout
     */
    public RttEstimator( final long initialRTT )
    {
        this( initialRTT, 2.0D );
    }

    /**
     * Create an RTT (round-trip time) estimator with the given initial timeout
     * value and a scaling factor for the timeout.
     * 
     * @param initialRTT the initial timeout
     * @param growthFactor factor by which to scale the timeout after each failure
     */
    public RttEstimator( final long initialRTT, final double growthFactor )
    {
        this( initialRTT, growthFactor, 8 );
    }

    /**
     * Create an RTT (round-trip time) estimator with the given initial timeout
     * value, a scaling factor for the timeout, and a limit for attempt count.
     * 
     * @param initialRTT the initial timeout
     * @param growthFactor factor by which to scale the timeout after each failure
     * @param windowSize the number of retries before the estimator expires
     */
    public RttEstimator( final long initialRTT, final double growthFactor, final int windowSize )
    {
        initialValue = initialRTT;
        timeout = initialRTT;
        factor = growthFactor;
        this.windowSize = windowSize;
    }

    /**
     * Update estimator with the given timestamp and a new sample.
     * 
     * @param recStamp stamp for the received confirmation packet
     * @param sample value fed to the smoother
     */
    public long update( final long recStamp, final long sample )
    {
        recentTimestamp = recStamp;

        this.smoother.update( sample );

        // Replaces any retry-grown timeout with one derived from the new sample.
        timeout = computeTimeout( smoother.smoothed, smoother.deviation );

        return timeout;
    }

    /**
     * Resets the initial timeout value.
     */
    public void reset()
    {
        timeout = initialValue;
        smoother.reset();
    }

    /**
     * Check if estimator has expired, returns true if expired
     */
    public boolean isExpired( final long ts )
    {
        // An estimator that has never been stamped is treated as expired.
        return ( recentTimestamp == -1 ) || ( ( ts - recentTimestamp - timeout ) > 0 );
    }

    /**
     * Compute the timeout from the current average and deviation.
     * 
     * @param average average RTT
     * @param deviation smoothed deviation
     * @return current timeout
     */
    protected long computeTimeout( final long average, final long deviation )
    {
        // The margin is at least 1e9 units; with nanosecond samples, an average of 2e8 and a
        // deviation of 1e8 give 1.2e9.
        return average + Math.max( 1000000000L, deviation * 4L );
    }

    /**
     * Set current timestamp, and reset timeout and retry count
     * 
     * @param recStamp stamp for the received confirmation packet
     */
    public void markStart( final long recStamp )
    {
        timeout = this.initialValue;
        retryCount = -1;
        recentTimestamp = recStamp;
    }

    /**
     * Records a retry and scales the timeout after the first one.
     * 
     * @return true if we should try to send again false if estimator has expired
     */
    public boolean tryRetry( final long recStamp )
    {
        recentTimestamp = recStamp;
        // retryCount starts at -1, so the first call only stamps the time and every later call
        // multiplies the timeout; with windowSize 8, the ninth call returns false.
        if ( ++retryCount > 0 )
        {
            timeout *= factor;
        }

        return retryCount < windowSize;
    }
}
