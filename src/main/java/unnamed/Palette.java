/*
 * Keeps a fixed number of 16-bit points, each created up front so that no slot is ever null.
 */
package unnamed;

public final class Palette {
  protected final ShortVec3[] vertices;

  public Palette(int count) {
    vertices = new ShortVec3[count];

    for (int i = 0; i < count; ++i) 
      vertices[i] = new ShortVec3();    
  }

  public final int size() {
    return vertices.length;
  }

  public final ShortVec3 get(int index) {
    return vertices[index];
  }

  /**
   * Overwrites the existing point in place, so earlier get results see the change.
   */
  public final void set(int index, short x, short y, short z) {
    vertices[index].x = x;
    vertices[index].y = y;
    vertices[index].z = z;
  }
}
