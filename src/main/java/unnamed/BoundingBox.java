/*
 * Tracks an axis-aligned box around points fed in one at a time, keeping min, max and an integer
 * midpoint. reset empties the box and updateBounds grows it. As a DepthItem, it can be ordered by
 * FixedMath.sort.
 */
package unnamed;

public class BoundingBox
        extends DepthItem {
    protected final Vector3 max = new Vector3();
    protected final Vector3 min = new Vector3();
    protected final Vector3 center = new Vector3();

    public BoundingBox() {
        this.reset();
    }

    /**
     * Widens the box to take in the point, then recomputes the midpoint, which truncates. After
     * reset, (2,-4,6) then (-2,8,0) give min (-2,-4,0), max (2,8,6) and center (0,2,3).
     */
    protected final void updateBounds(final short x, final short y, final short z) {
        if (x > this.max.x) {
            this.max.x = x;
        }
        if (y > this.max.y) {
            this.max.y = y;
        }
        if (z > this.max.z) {
            this.max.z = z;
        }
        if (x < this.min.x) {
            this.min.x = x;
        }
        if (y < this.min.y) {
            this.min.y = y;
        }
        if (z < this.min.z) {
            this.min.z = z;
        }
        this.center.x = (this.max.x + this.min.x) / 2;
        this.center.y = (this.max.y + this.min.y) / 2;
        this.center.z = (this.max.z + this.min.z) / 2;
    }

    /**
     * The inverted extremes make the first updateBounds call set both min and max to that point.
     */
    protected final void reset() {
        this.max.x = Integer.MIN_VALUE;
        this.max.y = Integer.MIN_VALUE;
        this.max.z = Integer.MIN_VALUE;

        this.min.x = Integer.MAX_VALUE;
        this.min.y = Integer.MAX_VALUE;
        this.min.z = Integer.MAX_VALUE;

        this.center.x = 0;
        this.center.y = 0;
        this.center.z = 0;
    }

    /**
     * Returns the box's own object, not a copy, so changes made by the caller alter the box.
     */
    public final Vector3 getMax() {
        return this.max;
    }

    public final Vector3 getMin() {
        return this.min;
    }
}
