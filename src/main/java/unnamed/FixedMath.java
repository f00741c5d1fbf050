/*
 * Static integer helpers for fixed-point maths: shift conversions and Newton square roots. Sine
 * and cosine come from a read-only quarter-wave table on a 1440-unit circle, and atan2Degrees
 * works in the same units and builds on sqrt256. There is also a linear congruential generator and
 * a quicksort for DepthItem arrays. The methods keep no state of their own, and the generators
 * change only the object passed in.
 */
package unnamed;

public final class FixedMath {
    private static final short[] sineTable = new short[]{
            0, 2, 4, 7, 9, 11, 13, 16, 18, 20, 22, 25, 27, 29, 31, 33, 36, 38, 40, 42, 44, 47, 49, 51, 53, 55, 58, 60,
            62, 64, 66, 68, 71, 73, 75, 77, 79, 81, 83, 85, 88, 90, 92, 94, 96, 98, 100, 102, 104, 106, 108, 110, 112,
            114, 116, 118, 120, 122, 124, 126, 128, 130, 132, 134, 136, 138, 139, 141, 143, 145, 147, 149, 150, 152,
            154, 156, 158, 159, 161, 163, 165, 166, 168, 170, 171, 173, 175, 176, 178, 179, 181, 183, 184, 186, 187,
            189, 190, 192, 193, 195, 196, 198, 199, 200, 202, 203, 204, 206, 207, 208, 210, 211, 212, 213, 215, 216,
            217, 218, 219, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 237,
            238, 239, 240, 241, 241, 242, 243, 243, 244, 245, 245, 246, 247, 247, 248, 248, 249, 249, 250, 250, 251,
            251, 252, 252, 252, 253, 253, 254, 254, 254, 254, 255, 255, 255, 255, 255, 256, 256, 256, 256, 256, 256,
            256, 256
    };

    public static final int toFixed(int n) {
        return n << 4;
    }

    public static final int fromFixed(int n) {
        // The arithmetic shift rounds toward negative infinity, so -1 gives -1, not 0.
        return n >> 4;
    }

    public static final int floorFixed(int n) {
        return n >> 4;
    }

    public static final int toFixedHalf(int n) {
        return n << 4;
    }

    public static final int toFixed8(int n) {
        return n << 8;
    }

    public static final int toFixed2(int n) {
        return n << 2;
    }

    public static final int identityFixed(int n) {
        return n;
    }

    public static final int toFixed4(int n) {
        return n << 4;
    }

    public static final int identity(int n) {
        return n;
    }

    /**
     * Runs a fixed 16 Newton steps starting from (n+256)/2. n=256 settles on 256 and n=512 on 362,
     * while a negative n gives 0. The zero check stops a division by zero.
     */
    public static final int sqrt256(int n) {
        // Newton's iteration for the square root of n << 8
        long a = n;
        long x = a+256 >> 1;
        if (n < 0) {
            return 0;
        }
        for (int i = 16; i > 0; --i) {
            if (x == 0) {
                return 0;
            }
            x = x + (a << 8) / x >> 1;
        }
        return (int)x;
    }

    /**
     * Same scheme with a 1024 scale, so n=1024 yields 1024.
     */
    public static final int sqrt1024(int n) {
        // Newton's iteration for the square root of n << 10
        long a = n;
        long x = a+1024 >> 1;
        if (n < 0) {
            return 0;
        }
        for (int i = 16; i > 0; --i) {
            if (x == 0) {
                return 0;
            }
            x = x + (a << 10) / x >> 1;
        }
        return (int)x;
    }

    /**
     * Starts from (n+1)/2 and runs 16 steps, so n=0 returns 0 at once.
     */
    public static final int sqrt(int n) {
        // Newton's iteration for the integer square root
        long a = n;
        long x = a+1 >> 1;
        for (int i = 16; i > 0; --i) {
            if (x == 0) {
                return 0;
            }
            x = x + a/x >> 1;
        }
        return (int)x;
    }

    // a full turn is 1440 units; the result is scaled so that 1.0 is 256
    public static final int sineDegrees(int n) {
        int sign = 0;
        if (n < 0) {
            sign = 1;
            n = -n;
        }
        // The sign is pulled out and the angle reduced mod 1440. In the back half of the turn the
        // sign is flipped, and the second and fourth quarters are mirrored. This leaves deg in
        // 0..360 and the table index deg/2 in 0..180. For example, n=-100 gives sign 1 and deg
        // 100, so the result is -sineTable[50].
        int deg = n % 1440;
        if (deg > 1080) {
            sign ^= 1;
            deg = 1440 - deg;
        }
        else if (deg > 720) {
            sign ^= 1;
            deg -= 720;
        }
        else if (deg > 360) {
            deg = 720 - deg;
        }
        if (sign != 0) {
            return -sineTable[deg >> 1];
        } else {
            return sineTable[deg >> 1];
        }
    }

    public static final int cosineDegrees(int n) {
        // A quarter turn is 360 units, so the cosine is the sine shifted ahead by that much.
        return sineDegrees(n + 360);
    }

    public static final int scale(final int n, final int num, final int den) {
        // The product is taken in 64 bits, so scale(100000, 50000, 1000) gives 5000000 even though
        // 5e9 overflows an int. A den of 0 throws ArithmeticException.
        return (int)((long)n * num /den);
    }

    /**
     * Gives the angle from the positive y axis toward positive x, in 1440-unit turns, within
     * -720..720. The axes map to 0, 360, 720 and -360, and (0,0) gives 0.
     */
    public static final int atan2Degrees(final int x, final int y) {
        if (x == 0) {
            if (y >= 0) {
                return 0;
            }
            return 720;
        }
        if (y == 0) {
            if (x > 0) {
                return 360;
            }
            return -360;
        }
        // xx is |x/y| scaled by 256. From it, sqrt becomes sqrt(1+ratio squared) and frac the sine
        // of the angle, both scaled by 256.
        final int xx = Math.abs((x << 8) / y);
        int angle;
        int sqrt = sqrt256(256 + (xx >> 4) * (xx >> 4));
        if (sqrt == 0) {
            angle = 360;
        } else {
            int frac = (xx << 8) / sqrt;
        boolean fracNeg = false;
        if (frac < 0) {
            frac = -frac;
            fracNeg = true;
        }
        // Trace for x=y=1: xx is 256, sqrt is 362 and frac is 181. sqrt256(75) is 138 and the
        // polynomial gives 373, so the angle is 180, an eighth of a turn.
        sqrt = sqrt256(256 - frac);
        // polynomial approximation of the arc cosine
        int degFrac = -4 * frac / 256;
        degFrac += 19;
        degFrac = degFrac * frac / 256;
        degFrac -= 54;
        degFrac = degFrac * frac / 256;
        degFrac += 402;
        angle = 360 - 720 * degFrac * sqrt/205824;
        if (fracNeg) {
            angle = -angle;
        }
        }
        // The unsigned angle is mirrored left of the y axis by negation, and below the x axis by
        // taking it from a half turn.
        if (y > 0) {
            if (x > 0) {
                return angle;
            }
            return -angle;
        } else {
            if (x > 0) {
                return 720 - angle;
            }
            return angle - 720;
        }
    }

    public static final void nextLcgState(Point point) {
        // The state lives in point.y. point.x receives bits 16 to 30 of the new state, a value in
        // 0..32767.
        point.y = (point.y * 1103515245 + 12345);
        point.x = (point.y >> 16 & 0x7FFF);
    }

    // advances seed state
    public static final int nextLcgValue(LcgSeed lcg) {
        // Uses the same multiply-add step and 15-bit output as nextLcgState, but returns the value
        // instead of storing it.
        lcg.seed = (lcg.seed * 1103515245 + 12345);
        return (lcg.seed >> 16 & 0x7FFF);
    }

    /**
     * Quicksort over the inclusive range left..right, so a whole array is sorted with sort(0,
     * length-1, data). Items end ordered from shallow to deep by the DepthItem comparisons, and
     * ranges of zero or one element are left untouched.
     */
    public static void sort(final int left, final int right, final DepthItem[] data) {
        int i = left;
        int j = right;
        DepthItem pivot = null;
        if (right > left) {
            // The unsigned shift takes the midpoint even when left+right overflows an int.
            pivot = data[left + right >>> 1];
            while (i <= j) {
                // The bounds on i and j keep both scans inside the range. After a swap, both move
                // past the exchanged pair.
                while (i < right && data[i].isShallowerThan(pivot)) {
                    ++i;
                }
                while (j > left && data[j].isDeeperThan(pivot)) {
                    --j;
                }
                if (i <= j) {
                    final DepthItem stateBaseState = data[i];
                    data[i] = data[j];
                    data[j] = stateBaseState;
                    ++i;
                    --j;
                }
            }
            // Recurses into each side only when it holds at least two elements.
            if (left < j) {
                sort(left, j, data);
            }
            if (i < right) {
                sort(i, right, data);
            }
        }
    }
}
