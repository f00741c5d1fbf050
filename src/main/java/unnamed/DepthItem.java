package unnamed;

/**
 * Класс элемента, имеющий параметр Глубина.
 */
public class DepthItem {
  /** Значение величины глубины */
  protected int depth;

  /**
   * Метод позволяет сравнить этот элемент с 
   * переданным элементом по величине глубины.
   * @param item элемент, с которым производится сравнение
   * @return (boolean) результат операции, true, если этот элемент глубже
   */
  public final boolean isDeeperThan(DepthItem item) {
    // Strictly greater, so equal depths are neither deeper nor shallower.
    if (this.depth > item.depth)
      return true;

    return false;
  }

  /**
   * Метод позволяет сравнить этот элемент с 
   * переданным элементом по величине глубины.
   * @param item элемент, с которым производится сравнение
   * @return (boolean) результат операции, true, если этот элемент ближе
   */
  public final boolean isShallowerThan(DepthItem item) {
    if (this.depth < item.depth)
      return true;

    return false;
  }
}
