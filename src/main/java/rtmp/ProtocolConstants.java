package rtmp;

/**
 * Protocol constants.
 */
public final class ProtocolConstants
{
    /**
     * Prevents instantiation.
     */
    private ProtocolConstants()
    {
    }
}
