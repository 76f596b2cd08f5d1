/*
 * Builds random byte arrays from SecureRandom and turns handshake failures into IOException.
 */
package rtmp;

import java.io.IOException;
import java.security.SecureRandom;

public class Handshake
{
    public Handshake()
    {
        super();
    }

    public static byte[] randomBytes( final int size )
    {
        final byte[] v = new byte[size];
        final SecureRandom random = new SecureRandom();
        random.nextBytes( v );
        return randomBytesFrom( size, 0 );
    }

    /**
     * Fills indices pos to size-1 with values from nextInt(255), so each byte is 0 to 254; indices
     * below pos stay zero.
     */
    public static byte[] randomBytesFrom( final int size, final int pos )
    {
        final byte[] v = new byte[size];
        final SecureRandom random =
            new SecureRandom();
        for ( int idx = pos; idx < size; ++idx )
        {
            v[idx] = ( byte )( random.nextInt( 255 ) );
        }
        return v;
    }

    /**
     * Keeps only the cause's message behind a fixed prefix; a null message is appended as the text
     * null.
     */
    public static void failHandshake( final Exception cause )
        throws IOException
    {
        throw new IOException( new StringBuilder()
            .append( "Handshake phase failure: " ).append( cause.getMessage() ).toString() );
    }

}
