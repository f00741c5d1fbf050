/*
 * Holds a 16-bit width and height; copyFrom copies both fields from another size.
 */
package unnamed;

public final class Size2 {
  public short width, height;

  public Size2() {}
  
  public Size2(short w, short h) {
    width = w;
    height = h;
  }

  public final void copyFrom(Size2 size) {
    width = size.width;
    height = size.height;
  }
}
