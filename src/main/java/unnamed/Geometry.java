package unnamed;

/**
 * Класс для хранения данных о геометрии действующего лица.
 */
public final class Geometry {
  /** Вершины геометрии полигонов */
  protected final ShortVec3[] vertices;
  
  protected final Vector3[] normals;
  
  /**
   * Creates count vertices and count normals up front, so getVertex never returns null for a valid
   * index.
   */
  public Geometry(int count) {
    this.vertices = new ShortVec3[count];

    for (int k = 0; k < count; ++k) {
      this.vertices[k] = new ShortVec3();
    }

    this.normals = new Vector3[count];
    for (int k = 0; k < count; ++k)
      this.normals[k] = new Vector3();
  }

  /**
   * Метод устанавливает значение точки 
   * в массиве вершин геометрии действующего лица.
   * 
   * @param vertexIndex индекс соответствующей вершины
   * @param vX компонента X вершины.
   * @param vY компонента Y вершины.
   * @param vZ компонента Z вершины.
   */
  public final void setVertex(int vertexIndex, short vX, short vY, short vZ) {
    // Overwrites the shared vertex object in place. Any holder of a reference sees the change.
    vertices[vertexIndex].x = vX;
    vertices[vertexIndex].y = vY;
    vertices[vertexIndex].z = vZ;
  }
  
  /**
   * Метод возвращает количество точек геометрии.
   * @return (int) количество точек
   */
  public final int size() {
    // The vertex count, which equals the normal count.
    return this.vertices.length;  
  }
  
  /**
   * Метод возвращает вершины геометрии полигонов
   * @param i индекс требуемой вершины
   * @return вершина геометрии, по значению индекса 
   */
  public final ShortVec3 getVertex(int i) {
    return vertices[i];
  }
}
