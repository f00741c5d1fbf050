package unnamed;

/**
 * This class is a simple point class.
 */

public final class Point
{

    /**
     * This is the x coordinate.
     */
    public int x;
    /**
     * This is the y coordinate.
     */
    public int y;

    /**
     * Sets my coordinates to those of p.
     */
    public final void set(Point p)
    {
        // Copies the values, so this point does not share p.
        this.x = p.x;
        this.y = p.y;
    }

    /**
     * Compares coordinates only. p must not be null.
     */
    public final boolean equalsPoint(Point p)
    {
        return (this.x == p.x && this.y == p.y);
    }
}
