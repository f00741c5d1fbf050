package unnamed;

/**
 * Класс для хранения значений преобразований (трансформаций). 
 */
public final class PathState {
  /** Смещение модели */
  public final Vector3 offset = new Vector3();
  
  /** Масштабирование модели по x, y и z */
  public final ShortVec3 scale = new ShortVec3();
  
  /** Тип трансформации */
  public byte kind = 0;
}
