/*
 * Holds the protocol version value in a class that cannot be instantiated.
 */
package rtmp;

/**
 * Protocol constants.
 */
public final class ProtocolConstants
{
    public static final int PROTOCOL_VERSION = 0x02;

    /**
     * Prevents instantiation.
     */
    private ProtocolConstants()
    {
    }
}
