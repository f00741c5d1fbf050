/*
 * Integer-only math helpers: fixed-point shifts, table-driven sine and cosine in quarter degrees,
 * and Newton square roots at three scales. There is also an approximate atan2 built on sqrt, a
 * linear congruential generator and an in-place quicksort of DepthItem arrays. The only state is
 * the static sine table, built once in the static initializer.
 */
package unnamed;

public final class MathUtil
{
    // Sine of 0..90 degrees in half-degree steps, 256 meaning 1.0.
    // Angles elsewhere are in quarter degrees (360 << 2 is a full turn).
    private static final short[] SIN_TABLE;
    
    public static final int toFixed( final int n )
    {
        return n << 4;
    }
    
    public static final int fromFixed( final int n )
    {
        return n >> 4;
    }
    
    public static final int constantOne( int n )
    {
        return 1;
    }
    
    public static final int fixedToInt( final int n )
    {
        return n >> 4;
    }
    
    public static final int identity( int n )
    {
        return n;
    }
    
    public static final int intToFixed( final int n )
    {
        return n << 4;
    }
    
    public static final int toFixed8( final int n )
    {
        return n << 8;
    }
    
    public static final int toQuarter( final int n )
    {
        return n << 2;
    }
    
    public static final int keep( final int n )
    {
        return n;
    }
    
    public static final int toFixed4( final int n )
    {
        return n << 4;
    }
    
    public static final int keepLong( final int n )
    {
        return n;
    }
    
    /**
     * Newton's method for sqrt(n * 256), the root of an 8-bit fixed-point value in the same
     * format. Example: n 1024 (4.0) goes 640, 524, 512 and stays at 512 (2.0). Zero input halves
     * the guess down to 0 and returns 0; negative input returns 0.
     */
    public static final int sqrt( final int n )
    {
        long value;
        long guess = ( value = n ) + 256L >> 1;
        if ( n < 0 )
        {
            return 0;
        }
        for ( int i = 16; i > 0; --i )
        {
            if ( guess == 0L )
            {
                return 0;
            }
            guess = guess + ( value << 8 ) / guess >> 1;
        }
        return (int)guess;
    }
    
    /**
     * The same iteration at 10 fractional bits, computing sqrt(n * 1024).
     */
    public static final int sqrtFixed10( final int n )
    {
        long value;
        long guess = ( value = n ) + 1024L >> 1;
        if ( n < 0 )
        {
            return 0;
        }
        for ( int i = 16; i > 0; --i )
        {
            if ( guess == 0L )
            {
                return 0;
            }
            guess = guess + ( value << 10 ) / guess >> 1;
        }
        return (int)guess;
    }
    
    /**
     * Plain integer root by 16 Newton steps; the zero check prevents dividing by zero.
     */
    public static final int isqrt( final int n )
    {
        long value;
        long guess = ( value = n ) + 1L >> 1;
        for ( int i = 16; i > 0; --i )
        {
            if ( guess == 0L )
            {
                return 0;
            }
            guess = guess + value / guess >> 1;
        }
        return (int)guess;
    }
    
    /**
     * Uses sin(-a) = -sin(a), reduces the angle to one turn and folds it into 0..90 degrees,
     * flipping the sign past 180. n >> 1 turns quarter degrees into the table's half-degree index.
     * Example: -400 sets the sign, 400 folds to 320 (80 degrees), and index 160 is read and
     * negated.
     */
    public static final int sin( int angle )
    {
        int negative = 0;
        if ( angle < 0 )
        {
            negative = 1;
            angle = -angle;
        }
        int n = angle % ( 360 << 2 );
        if ( n > 270 << 2 )
        {
            negative ^= 1;
            n = ( 360 << 2 ) - n;
        }
        else if ( n > 180 << 2 )
        {
            negative ^= 1;
            n -= 180 << 2;
        }
        else if ( n > 90 << 2 )
        {
            n = ( 180 << 2 ) - n;
        }
        if ( negative != 0 )
        {
            return -SIN_TABLE[n >> 1];
        }
        return SIN_TABLE[n >> 1];
    }
    
    public static final int cos( final int n )
    {
        return sin( n + ( 90 << 2 ) );
    }
    
    /**
     * Multiplying in 64 bits keeps value * mul from overflowing before the division. The result
     * truncates toward zero, and div 0 throws ArithmeticException.
     */
    public static final int mulDiv( final int value, final int mul, final int div )
    {
        return (int)( (long)value * mul / div );
    }
    
    public static final int atan2( final int y, final int x )
    {
        // Returns quarter degrees. When either argument is zero the answer is given directly, and
        // y 0 with a negative x gives 720.
        if ( y == 0 )
        {
            if ( x >= 0 )
            {
                return 0;
            }
            return 180 << 2;
        }
        if ( x == 0 )
        {
            if ( y > 0 )
            {
                return 90 << 2;
            }
            return -( 90 << 2 );
        }
        // ratio is |y / x| with 8 fractional bits, hyp is sqrt(1 + ratio²) at that scale, and sine
        // is ratio / hyp. Example with y = x = 1: ratio 256, hyp 362, sine 181, root 138,
        // polynomial steps 17, -42 and 373, giving 360 - 180 = 180, i.e. 45 degrees.
        int ratio = Math.abs( ( y << 8 ) / x );
        int hyp;
        int angle;
        // Guards the division below: a zero root sends the angle to 90 degrees.
        if ( ( hyp = sqrt( 256 + ( ratio >> 4 ) * ( ratio >> 4 ) ) ) == 0 )
        {
            angle = 90 << 2;
        }
        else
        {
            int sine = ( ratio << 8 ) / hyp;
            int negative = 0;
            if ( sine < 0 )
            {
                negative = 1;
                sine = -sine;
            }
            // arcsine approximation: 90 degrees minus sqrt(1 - s) times a polynomial in s
            int root = sqrt( 256 - sine );
            int poly = sine * -4 / 256;
            poly += 19;
            int poly2 = poly * sine / 256;
            poly2 -= 54;
            int poly3 = poly2 * sine / 256;
            poly3 += 402;
            int result = ( 90 << 2 ) - root * poly3 * ( 180 << 2 ) / 205824;
            if ( negative != 0 )
            {
                result = -result;
            }
            angle = result;
        }
        // Maps the first-quadrant angle into the quadrant of (x, y). For example, x = -1 and y =
        // -1 give 180 - 720 = -540, i.e. -135 degrees.
        if ( x > 0 )
        {
            if ( y > 0 )
            {
                return angle;
            }
            return -angle;
        }
        if ( y > 0 )
        {
            return ( 180 << 2 ) - angle;
        }
        return angle - ( 180 << 2 );
    }
    
    /**
     * Linear congruential step. The state in vec2.y wraps modulo 2^32, and bits 16 to 30 become
     * the output in vec2.x, in the range 0..32767.
     */
    public static final void nextRandom( final Vec2 vec2 )
    {
        vec2.y = vec2.y * 1103515245 + 12345;
        vec2.x = (vec2.y >> 16 & 0x7FFF);
    }
    
    public static final int nextRandom( final Counter counter )
    {
        counter.value = counter.value * 1103515245 + 12345;
        return counter.value >> 16 & 0x7FFF;
    }
    
    // Quicksort; the right part is handled by looping instead of recursing.
    public static void sort( int lo0, final int hi0, final DepthItem[] a )
    {
        // Sorts a[lo0..hi0] inclusive. Entries for which isShallowerThan(pivot) holds end up left
        // of those for which isDeeperThan(pivot) holds. The lo < hi0 and hi > lo0 tests keep both
        // scans inside the range.
        while ( true )
        {
            int lo = lo0;
            int hi = hi0;
            if ( hi0 <= lo0 )
            {
                return;
            }
            // The unsigned shift keeps the midpoint non-negative even if lo0 + hi0 overflows int.
            final DepthItem pivotObj = a[ lo0 + hi0 >>> 1 ];
            while ( lo <= hi )
            {
                while ( lo < hi0 && a[ lo ].isShallowerThan( pivotObj ) )
                {
                    ++lo;
                }
                while ( hi > lo0 && a[ hi ].isDeeperThan( pivotObj ) )
                {
                    --hi;
                }
                if ( lo <= hi )
                {
                    final DepthItem temp = a[ lo ];
                    a[ lo ] = a[ hi ];
                    a[ hi ] = temp;
                    ++lo;
                    --hi;
                }
            }
            if ( lo0 < hi )
            {
                sort( lo0, hi, a );
            }
            // Once lo reaches hi0, the right part holds at most one element and the sort is done;
            // otherwise the loop restarts on lo..hi0.
            if ( lo >= hi0 )
            {
                break;
            }
            lo0 = lo;
        }
    }
    
    static {
        SIN_TABLE = new short[] { 0, 2, 4, 7, 9, 11, 13, 16, 18, 20, 22, 25, 27, 29, 31, 33, 36, 38, 40, 42, 44, 47, 49, 51, 53, 55, 58, 60, 62, 64, 66, 68, 71, 73, 75, 77, 79, 81, 83, 85, 88, 90, 92, 94, 96, 98, 100, 102, 104, 106, 108, 110, 112, 114, 116, 118, 120, 122, 124, 126, 128, 130, 132, 134, 136, 138, 139, 141, 143, 145, 147, 149, 150, 152, 154, 156, 158, 159, 161, 163, 165, 166, 168, 170, 171, 173, 175, 176, 178, 179, 181, 183, 184, 186, 187, 189, 190, 192, 193, 195, 196, 198, 199, 200, 202, 203, 204, 206, 207, 208, 210, 211, 212, 213, 215, 216, 217, 218, 219, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 237, 238, 239, 240, 241, 241, 242, 243, 243, 244, 245, 245, 246, 247, 247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 252, 253, 253, 254, 254, 254, 254, 255, 255, 255, 255, 255, 256, 256, 256, 256, 256, 256, 256, 256 };
    }
}
