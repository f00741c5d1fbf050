/*
 * Mutable pair of `short` coordinates. The no-argument constructor starts at (50, 50), and the
 * byte constructor leaves both at 0.
 */
package unnamed;

public final class ShortPoint {
    public short x;
    public short y;

    public ShortPoint(byte ignored) {
    }

    public ShortPoint() {
        this.x = 50;
        this.y = 50;
    }

    public final void copyFrom(ShortPoint other) {
        this.x = other.x;
        this.y = other.y;
    }
}
