package unnamed;

/**
 * Класс для хранения значений преобразований (трансформаций). 
 */
public final class Transform {
  /** Смещение модели */
  public final Vec3 offset = new Vec3();
  
  /** Масштабирование модели по x, y и z */
  public final ShortVec3 scale = new ShortVec3();
  
  /** Тип трансформации */
  public byte kind = 0;
}
