package unnamed;

/**
 * Класс, хранящий значение одного счетчика.
 */
public final class LcgSeed {
  /**
   * Mutable holder so an int can be shared or changed by reference.
   */
  public int seed;
}
