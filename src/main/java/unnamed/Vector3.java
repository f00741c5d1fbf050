/*
 * Mutable integer 3D vector with copying, exact comparison and in-place subtraction.
 */
package unnamed;

public final class Vector3
{
    public int x;
    public int y;
    public int z;

    public final void copyFrom(Vector3 v)
    {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public final void copyFromPos(ShortVec3 e)
    {
        x = e.x;
        y = e.y;
        z = e.z;
    }

    public final boolean equalsVec(Vector3 v)
    {
        return x == v.x && y == v.y && z == v.z;
    }

    /**
     * Changes this vector and returns it, so calls can be chained.
     */
    public final Vector3 subtract(Vector3 v)
    {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }
}
