/*
 * Integer 3D vector that can copy from a 16-bit vector, compare fields exactly and subtract in
 * place.
 */
package unnamed;

public final class Vec3 {
  public int x, y, z;
  
  public final void set(Vec3 v) {
    x = v.x;
    y = v.y;
    z = v.z;
  }
  
  public final void set(ShortVec3 v) {
    x = v.x;
    y = v.y;
    z = v.z;
  }

  public final boolean sameAs(Vec3 v) {
    if (x == v.x && y == v.y && z == v.z)
      return true;

    return false;
  }

  /**
   * Changes this vector and returns it; (5,2,0) minus (1,1,1) leaves (4,1,-1).
   */
  public final Vec3 subtract(Vec3 v) {
    x -= v.x;
    y -= v.y;
    z -= v.z;

    return this;
  }
}
