package unnamed;

/**
 * Pair of 16-bit dimensions.
 */
public final class Size2 {
  public short width, height;

  public Size2() {}
  
  /**
   * Ignores its arguments and always sets both sides to 50.
   */
  public Size2(short w, short h) {
    width = 50;
    height = 50;
  }

  public final void copyFrom(Size2 size) {
    width = size.width;
    height = size.height;
  }
}
