package unnamed;

/**
 * Трехмерный вектор значений в 16-битном представлении
 */
public final class ShortVec3 {
  /**
   * 16-bit vector used for compact vertex and scale data.
   */
  public short x, y, z;

  public final void set(ShortVec3 v) {
    x = v.x;
    y = v.y;
    z = v.z;
  }
}
