package unnamed;

/**
 * Класс действующего лица. Объект этого класса описывает местоположение 
 * анимационного паттерна на трехмерной сцене, предоставляет возможность 
 * менять отображаемый паттерн.
 */
public final class Material {
  /** Тип действующего лица. */
  protected byte kind;
  
  /** Ссылка на подсистему отображения трехмерной сцены */
  protected RawImage owner;
  
  /** Ссылка на модель */
  protected PaletteBuilder model;
  
  /** Ссылка на паттерн анимации, хранящийся в модели */
  protected ShortArray data;  
  
  /** 
   * Устанавливает ссылку на подсистему отображения трехмерной
   * сцены, в которой данное действующее лицо будет активно.
   * 
   * @param owner ссылка на подсистему отображения
   */
  public final void setOwner(RawImage owner) {
    this.owner = owner;
  }

   /**
    * Метод позволяет привязать к действующему лицу проигрываемую 
    * анимацию, хранящуюся в модели.
    * @param m модель
    * @param dataArray анимационный паттерн, хранящийся в модели.
    * @return (boolean) результат выполнения операции
    */
  public final boolean bind(PaletteBuilder m, ShortArray dataArray) {
    // On a null argument nothing changes and the previous binding is kept.
    if (m == null || dataArray == null)
      return false;
    
    // The pattern is stored by reference. Later changes to the model's array are visible here.
    model = m;
    data = dataArray;
    
    return true;        
  }
  
  /**
   * Задает тип действующего лица.
   * @param kind идентификатор типа действующего лица
   */
  public final void setKind(byte kind) {
    this.kind = kind;
  }

  /**
   * Возвращает тип действующего лица.
   * @return идентификатор типа действующего лица
   */
  public final byte getKind() {
    return kind;
  }
}
