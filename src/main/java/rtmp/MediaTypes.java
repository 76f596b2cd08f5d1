/*
 * Media type name constants, plus extraction of the part of a MIME type before the slash.
 */
package rtmp;

public final class MediaTypes
{
    public static String AUDIO       = "audio";
    public static String VIDEO       = "video";
    public static String TEXT        = "text";
    public static String APPLICATION = "application";

    /**
     * Prevents instantiation.
     */
    private MediaTypes()
    {
    }

    /**
     * "video/mp4" gives "video"; a string without a slash is returned whole.
     */
    public static String getMainType( final String mimeType )
    {
        final int pos = mimeType.indexOf( '/' );

        return String.valueOf( pos < 0 ? mimeType : mimeType.substring( 0, pos ) );
    }
}
