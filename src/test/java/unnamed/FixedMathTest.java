/*
 * Checks the fixed-point routines against java.lang.Math within tolerances: integer and 256-scaled
 * square roots, sine and cosine of quarter-degree angles scaled by 256, an atan2 that returns
 * quarter degrees measured from the y axis, and a depth sort.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fixed-point math the flight, the camera and the aim rest on. */
public class FixedMathTest {

    @Test
    public void squareRootsMatchTheRealRoot() {
        for (int n = 1; n < 200000; n += 997) {
            assertEquals("sqrt " + n, Math.sqrt(n), FixedMath.sqrt(n), 1.0);
            // Math.sqrt(n / 256.0) * 256 equals 16 * sqrt(n), so n = 256 expects 256.
            assertEquals("sqrt256 " + n, Math.sqrt(n / 256.0) * 256, FixedMath.sqrt256(n), 2.0);
        }
        assertEquals(0, FixedMath.sqrt256(-5));
    }

    @Test
    public void sineAndCosineFollowAQuarterDegreeTurn() {
        // Angles run from -2880 to 2880 quarter degrees, two full turns each way; a = 360 is 90
        // degrees, where sine should be near 256.
        for (int a = -2880; a <= 2880; a += 7) {
            double rad = Math.toRadians(a / 4.0);
            assertEquals("sin " + a, Math.sin(rad) * 256, FixedMath.sineDegrees(a), 3.0);
            assertEquals("cos " + a, Math.cos(rad) * 256, FixedMath.cosineDegrees(a), 3.0);
        }
    }

    @Test
    public void atan2IsMeasuredFromTheYAxis() {
        for (int deg = -179; deg <= 179; deg += 4) {
            double rad = Math.toRadians(deg);
            int x = (int) Math.round(Math.sin(rad) * 1000);
            int y = (int) Math.round(Math.cos(rad) * 1000);
            assertEquals("angle " + deg, deg * 4, FixedMath.atan2Degrees(x, y), 12.0);
        }
        assertEquals(0, FixedMath.atan2Degrees(0, 0));
        // x = 0 with a negative y points back along the y axis: 180 degrees, which is 720 quarter
        // degrees.
        assertEquals(720, FixedMath.atan2Degrees(0, -3));
        assertEquals(-360, FixedMath.atan2Degrees(-3, 0));
    }

    @Test
    public void sortOrdersByDepth() {
        int[] depths = {5, -1, 9, 3, 3, 0, 7};
        DepthItem[] items = new DepthItem[depths.length];
        for (int i = 0; i < depths.length; i++) {
            items[i] = new DepthItem();
            items[i].depth = depths[i];
        }
        FixedMath.sort(0, items.length - 1, items);
        for (int i = 1; i < items.length; i++) {
            assertEquals(false, items[i].isShallowerThan(items[i - 1]));
        }
    }
}
