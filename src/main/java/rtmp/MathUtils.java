/*
 * Static helpers that clamp integers and doubles into fixed bit-width ranges or caller-given
 * ranges, pick a min or max, and take the median of three values.
 */
package rtmp;

public class MathUtils
{
    protected MathUtils()
    {
    }

    public static double clamp_double( double min, double max, double t )
    {
        return ( t < min ) ? min : ( ( t > max ) ? max : t );
    }

    public static int clamp_seven_bits( int value )
    {
        if ( value<0 )
        {
            value = 0;
        }
        else if ( value>127 )
        {
            value = 127;
        }

        return value;
    }

    public static int min(int a, int b)
    {
        return ( b <= a ) ? b : a;
    }

    public static int clamp_into( int min, int max, int t )
    {
        return ( t < min ) ? min : ( ( t > max ) ? max : t );
    }

    public static int clamp_eight_bits( int value )
    {
        if ( value<0 )
        {
            value = 0;
        }
        else if ( value>255 )
        {
            value = 255;
        }

        return value;
    }

    public static int max(int a, int b)
    {
        return ( b >= a ) ? b : a;
    }

    /**
     * Returns the median of the three values.
     */
    public static int limitRgbByteValue( int value, int min, int max )
    {
        // Example: value 5 with bounds 10 and 20 gives 10, and value 25 gives 20; the bounds may
        // come in either order, so value 15 with min 20 and max 10 still gives 15.
        if ( value < min )
        {
            if ( value > max )
            {
                return value;
            }
            if ( min <= max )
            {
                return min;
            }
        }
        else
        {
            if ( min > max )
            {
                return min;
            }
            if ( value <= max )
            {
                return value;
            }
        }

        return max;
    }

    /**
     * Clamps to 0..255 before the narrowing cast, so 200 comes back as the signed byte -56 and 300
     * as -1.
     */
    public static byte clamp_gen( int value )
    {
        if ( value<0 )
        {
            value = 0;
        }
        else if ( value>255 )
        {
            value = 255;
        }

        return ( byte )value;
    }

    /**
     * Keeps to within 0..from: with from 10, a to of 15 gives 10 and a to of -3 gives 0.
     */
    public static int around_zero_in( int from, int to )
    {
        return ( to < 0 ) ? 0 : ( ( to > from ) ? from : to );
    }

    public static int clamp_twelve_bits( int value )
    {
        if ( value<-2048 )
        {
            value = -2048;
        }
        else if ( value>2047 )
        {
            value = 2047;
        }

        return value;
    }

    /**
     * Returns the value closest to zero when both have the same sign, otherwise zero.
     */
    public static int __public_clamp__( final int a, final int b )
    {
        // Examples: (3, 7) gives 3, (-4, -9) gives -4, and (-2, 5) gives 0.
        return ( a < b ) ? ( ( a > 0 ) ? a : ( ( b > 0 ) ? 0 : b ) )
                         : ( ( b > 0 ) ? b : ( ( a > 0 ) ? 0 : a ) );
    }

}
