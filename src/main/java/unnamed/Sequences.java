package unnamed;

/**
 * Класс последовательности играемых анимаций, вводит понятие треков.
 */
public final class Sequences extends CachedResource {
  /** Индекс текущего активного трека из массива треков */
  public int index = -1;  
  
  /** Массив треков */
  public Track[] tracks;
  
  /**
   * Освобождение ресурсов.
   */  
  public final void release() {
    tracks = null;
  }

  /**
   * Метод задает номер активного трека.
   * @param index индекс требуемого трека
   */
  public final void setIndex(int index) {
    if (this.index != index)
      this.index = index;
  }
  
  /**
   * Возвращает количество кадров в текущем треке.
   * @return (int) количество кадров в текущем треке
   */
  public final int getItemCount() {
    // Like the other track accessors, this assumes index points at an existing track. With index
    // -1 it throws.
    Track track = tracks[index];
    return track.frames.size();
  }
    
  /**
   * Метод возвращает номер кадра в текущем треке.
   * @return номер активного кадра в текущем треке 
   */
  public final int getCurrent() {
    Track track = tracks[index];
    return track.current;
  }
  
  public final void setCurrent(int current) {
    Track track = tracks[index];
    if (track.current != current)
      track.current = current;
  }

  /**
   * Метод возвращает текст кадра с заданным номером в текущем треке.
   * @return текст кадра, или null, если трек пуст
   */
  public final StringBuffer getText(StringTable strings, int current) {
    Track track = tracks[index];
    if (track.frames.size() == 0) return null;
    
    Frame f = (Frame)track.frames.elementAt(current);
    return f.getText(strings);
  }

  /**
   * Looks up a frame that was stored by a nonzero key. The shared cursor key is mutated on every
   * lookup, so this is not reentrant per track.
   */
  public final StringBuffer getTextAt(StringTable strings, int at) {
    Track track = tracks[index];
    track.cursor.setIndex(at);
    Frame f = (Frame)track.framesByKey.get(track.cursor);
    if (f == null) return null;
    return f.getText(strings);
  }

  /**
   * Возвращает время старта для текущего кадра в текущем треке.
   * @return значение start текущего кадра, или -1, если трек пуст
   */
  public final int getCurrentStart() {
    Track track = tracks[index];
    if (track.frames.size() == 0) return -1;
    // Assumes current lies within the frame list. setCurrent does not check the range.
    Frame f = ((Frame) track.frames.elementAt(track.current));
    return f.start;
  }
  
  public final int getCurrentEnd() {
    Track track = tracks[index];
    if (track.frames.size() == 0) return -1;
    Frame f = ((Frame) track.frames.elementAt(track.current));
    return f.end;
  }
  
  public final int getStartAt(int at) {
    Track track = tracks[index];
    track.cursor.setIndex(at);     
    Frame f = (Frame)track.framesByKey.get(track.cursor);
    if (f == null) return -1;
    return f.start;
  }
  
  public final int getEndAt(int at) {
    Track track = tracks[index];
    track.cursor.setIndex(at);    
    Frame f = (Frame)track.framesByKey.get(track.cursor);
    if (f == null) return -1;
    return f.end;
  }

  /**
   * Метод переключает текущий трек на предыдущий кадр.
   * После первого кадра выбирается последний.
   */  
  public final void prev() {
    Track track = tracks[index];
    if (track.frames.size() > 0) {
      // Wraps to the last frame. For example, current 0 with 3 frames gives 2.
      --track.current;
      if (track.current < 0)
        track.current = track.frames.size() - 1;
    }
  }
  
  /**
   * Метод переключает текущий трек на следующий кадр.
   * После последнего кадра выбирается первый.
   */
  public final void next() {
    Track track = tracks[index];
    if (track.frames.size() > 0) 
      track.current = (track.current + 1) % track.frames.size();
  }
  
  /**
   * Parses tracks whose header carries the sound type and version at most 1. Each frame takes 8
   * bytes: text, delay, tail and key.
   */
  protected final CachedResource parse(byte[] src, String resourceName, byte[] resourceKey) {
    if (src[0] != 'I' || src[1] != 'G' || src[2] != 'L' ||
        src[3] != ResourceManager.TYPE_SOUND.intValue())
      return null;
        
    int version = src[4];
    if (version > 1) 
      return null;

    Sequences sequences = new Sequences();
    int at = 5;
    
    short trackCount = Storage.readShort(src, at);
    at += 2;
    
    sequences.tracks = new Track[trackCount];
    
    for (int t = 0; t < trackCount; ++t) {    
      Track track = new Track();

      // два 16-битных поля заголовка трека пропускаются
      at += 2;
      at += 2;

      short frameCount = Storage.readShort(src, at);
      at += 2;
            
      for (int i = 0; i < frameCount; ++i) {
        short text = Storage.readShort(src, at);
        at += 2;

        short delay = Storage.readShort(src, at);
        at += 2;

        short tail = Storage.readShort(src, at);
        at += 2;        

        // The constructor takes tail before delay, which is the reverse of the order in the data.
        Frame frame = new Frame(text, tail, delay);

        short key = Storage.readShort(src, at);
        at += 2;        

        // Frames with key 0 go into the ordered list used by next and prev. All other frames are
        // reachable only through the *At methods.
        if (key == 0x00) {
          track.frames.addElement(frame);
        } else {
          CacheKey cacheKey = new CacheKey(key);
          track.framesByKey.put(cacheKey, frame);          
        }
      }
      
      // A track with no frames keeps its default current value.
      if (frameCount > 0)
        track.current = 0;
      
      sequences.tracks[t] = track;      
    }
    
    sequences.setIndex(0);    
    // Forced to 0 even if setIndex skipped the assignment. With zero tracks, later accessors
    // throw.
    sequences.index = 0;
    
    return sequences;
  }

  protected Sequences() {}  
}
