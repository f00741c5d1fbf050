package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Storage {
  /**
   * Shared one-byte buffer for the compression flag. It is static and unsynchronized, so
   * concurrent saves and reads would interfere.
   */
  private static final byte[] flag = new byte[1];

  /**
   * Метод загружает данные из ресурса с заданным именем. 
   * Для ресурса из архива имя записи строится с префиксом "z9q".
   * 
   * @param archiveName имя архива, или null
   * @param name полное имя ресурса
   * @return массив байт данных
   */
  public static final byte[] loadBytes(String archiveName, String name) {
    String recordName;

    // Archive members live in separate RMS stores named "z9q" plus the archive name without its
    // extension plus the resource name. For example, "a.pak" and "b" give "z9qab".
    if (archiveName != null && archiveName.length() != 0) {
      if (archiveName.lastIndexOf('.') == -1)
        recordName = "z9q" + archiveName + name;
      else
        recordName = "z9q" + archiveName.substring(0, archiveName.lastIndexOf('.')) + name;
    } else {
      recordName = name;
    }

    // Bundled JAR resources take precedence over RMS stores with the same name.
    switch (probeStore(recordName)) {
      case 1:
        return readResource(recordName);
      case 2:
        return readRecord(recordName);
    }

    return null;
  }

  /**
   * Метод возвращает данные, хранящиеся в RMS-записи с
   * заданным именем. Записи с префиксом "z9q" при установленном
   * флаге сжатия распаковываются.
   *  
   * @param recordName имя ресурса
   * @return массив полученных данных
   */
  private static final byte[] readRecord(String recordName) {
    RecordStore r = null;

    try {
      r = RecordStore.openRecordStore(recordName, false);

      // Only archive members have a compression flag in record 2. Plain stores return record 1 as
      // is.
      if (!recordName.startsWith("z9q"))
        return r.getRecord(1);

      byte[] record0 = r.getRecord(1);
      r.getRecord(2, flag, 0);

      if (flag[0] != 0) {
        // A compressed member begins with a 4-byte big-endian unpacked size, followed by the
        // packed bytes.
        byte[] record1 = Compression.inflate(record0, 4, readInt(record0, 0));
        return record1;
      }

      return record0;
    } catch (Exception ex) {
      return null;
    } finally {
      try {
        if (r != null)
          r.closeRecordStore();
      } catch (Exception ex) {}
    }
  }

  /**
   * Метод считывает данные из ресурса с заданным именем.
   * @param resourceName наименование ресурса
   * @return массив байт данных, полученных из ресурса
   */
  private static final byte[] readResource(String resourceName) {
    int resourceStreamLength = 0;

    // The resource is read twice: once to count its length and once to fill an exact-size buffer.
    if ((resourceStreamLength = resourceLength(resourceName)) <= 0) 
      return null;
    
    byte[] chunk = new byte[resourceStreamLength];
    int bytesRead = 0;

    InputStream in = null;

    try {
      in = resourceName.getClass().getResourceAsStream("/" + resourceName);

      int read;
      while (resourceStreamLength > 0) {
        // Assumes read never returns -1 before the counted length is reached. Otherwise the loop
        // would subtract -1 and not finish.
        read = in.read(chunk, bytesRead, resourceStreamLength);
        bytesRead += read;
        resourceStreamLength -= read;
      }

      return chunk;
    } catch (Exception exc) {
      return null;
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (Exception ex) {}
    }
  }

  /**
   * Метод возвращает значение размера ресурса, имя которого передано.
   * @param resourceName полное наименование ресурса
   * @return размер указанного ресурса, или 0
   */
  private static int resourceLength(String resourceName) {
    int total = 0;
    byte[] scratch = new byte[32];
    InputStream in = resourceName.getClass().getResourceAsStream("/" + resourceName);

    if (in == null)
      return 0;

    try {
      int n;

      while ((n = in.read(scratch)) != -1)
        total += n;

      return total;
    } catch (Exception e) {
      return 0;
    } finally {
      try {
        in.close();
      } catch (Exception ex) {}
    }
  }

  /**
   * Метод загружает данные из ресурса, использующего путь.
   * 
   * @param resourcePath полный путь к ресурсу
   * @return массив байт данных
   */
  public static final byte[] loadFromPath(String resourcePath) {
    String temp = null;
    int divIndex;

    // The part before the first slash names an archive. For example, "lvl/map" loads "map" from
    // "lvl.pak". Without a slash, or with a leading slash, the path is loaded directly. A null
    // path throws on the next line.
    if ((resourcePath != null) && ((divIndex = resourcePath.indexOf('/')) > 0))
      temp = resourcePath.substring(0, divIndex) + ".pak";

    return loadBytes(temp, resourcePath.substring(resourcePath.indexOf('/') + 1).trim());
  }

  /**
   * Метод сохраняет переданный массив байт данных в новой записи
   * с заданным именем. Данные с именем на ".pak" сохраняются как архив.
   * 
   * @param recordName имя сохраняемой записи или архива
   * @param data массив данных, содержащий данные, подлежащие сохранению
   * @param length фактический размер используемой части массива
   * @param compress не используется
   * @return (boolean) результат выполнения операции
   */  
  public static final boolean save(String recordName, byte[] data, int length, boolean compress) {
    if (data == null || data.length < length)
      return false;

    // Names in the "z9q" namespace are reserved for archive members.
    if (recordName.startsWith("z9q"))
      return false;

    // The limit of 16 keeps names within RMS store name length, but it does not account for the
    // longer member names built later.
    if (recordName.length() < 1 || recordName.length() > 16)
      return false;

    int type = probeStore(recordName);

    // Refuses to shadow a bundled resource, and also refuses when probing failed.
    if (type == 1)
      return false;
    if (type == -1)
      return false;

    try {
      // Compares the last 4 characters without regard to case. Names shorter than 4 characters
      // fail the match and are saved as plain records.
      if (!recordName.regionMatches(true, recordName.length() - 4, ".pak", 0, 4)) {
        if (saveRecord(recordName, data, length, false))
          return true;
        return false;
      }

      if (type == 2) {
        // The old archive and its members are removed first so that stale members do not remain.
        if (!deleteArchive(recordName))
          return false;
      }

      if (!saveArchive(recordName, data, false))
        return false;

      return true;
    } catch (Exception e) {
      throw new RuntimeException(e.getClass().toString() + e.getMessage());
    }
  }

  /**
   * Метод сохраняет каждый ресурс архива в отдельной записи,
   * затем таблицу имен ресурсов в записи с именем архива.
   * 
   * @param archiveName имя архива
   * @param data данные архива
   * @param compress true - распаковывать сжатые ресурсы перед сохранением
   * @return (boolean) результат выполнения операции
   */
  private static final boolean saveArchive(String archiveName, byte[] data, boolean compress) {
    ByteArrayInputStream in = new ByteArrayInputStream(data);

    String recordBasename = null;
    String[] recordName = null;

    byte[] p_aux;
    int sizeUnprocessed,
      sizeProcessed;

    short resourceCount = 0;
    short processed = 0;

    try {
      // Archive header: "IGL", the generic type, version 1 and one more byte, then a big-endian
      // short giving the member count.
      if (!(((char)in.read() == 'I') && 
          ((char)in.read() == 'G') && 
          ((char)in.read() == 'L') && 
          in.read() == ResourceManager.TYPE_DEFAULT.intValue() && 
          in.read() == 1))
        return false;

      // пропустить один байт заголовка
      in.read();

      p_aux = new byte[2];
      in.read(p_aux);

      recordName = new String[resourceCount = readShort(p_aux, 0)];

      for (short i = 0; i < resourceCount; i = (short)(i + 1)) {
        // разобрать имя ресурса
        byte recordNameSize = 0;
        // Each name is stored as a one-byte length followed by its bytes, then 4 more bytes. The
        // length is a signed byte, so names longer than 127 bytes fail.
        byte[] recordNameEncoded = new byte[recordNameSize = (byte)in.read()];
        in.read(recordNameEncoded);

        recordName[i] = new String(recordNameEncoded);
        recordName[i] = recordName[i].trim();

        // пропустить 4 байта
        in.read();
        in.read();
        in.read();
        in.read();

        // уступить процессорное время другим потокам
        Thread.currentThread();
        Thread.yield();
      }

      // базовое имя записей для вложенных ресурсов
      recordBasename = new StringBuffer()
          .append("z9q")
          .append(archiveName.substring(0, archiveName.lastIndexOf('.')))
          .toString();

      p_aux = new byte[4];

      for (short i = 0; i < resourceCount; i = (short)(i + 1)) {
        in.read(p_aux);
        sizeUnprocessed = readInt(p_aux, 0);

        in.read(p_aux);
        sizeProcessed = readInt(p_aux, 0);

        byte[] data_new;

        // Differing sizes mark a packed member. In that case sizeUnprocessed is the packed length
        // and sizeProcessed is the unpacked length.
        if (sizeUnprocessed != sizeProcessed) {
          if (compress) {
            // сжатый ресурс распаковывается сразу
            byte[] data_compr = new byte[sizeUnprocessed];

            in.read(data_compr, 0, sizeUnprocessed);

            data_new = Compression.inflate(data_compr, 0, sizeProcessed);

            // сохраняется уже несжатый ресурс
            sizeUnprocessed = sizeProcessed;
          } else {
            // сжатый ресурс сохраняется как есть
            data_new = new byte[sizeUnprocessed + 4];

            in.read(data_new, 4, sizeUnprocessed);

            // в начало записывается размер распакованных данных
            Storage.writeInt(sizeProcessed, data_new, 0);
          }
        } else {
          // несжатый ресурс нужно только считать
          data_new = new byte[sizeProcessed];

          in.read(data_new, 0, sizeProcessed);
        }

        try {
          // Incremented before saving, so a failed save still gets its partial store deleted
          // during rollback.
          processed = (short)(processed + 1);

          // сохранить ресурс в отдельную запись с флагом сжатия
          saveRecord(new StringBuffer().append(recordBasename).append(recordName[i]).toString(), 
              data_new, data_new.length, sizeUnprocessed != sizeProcessed);
        } catch (Exception exc) {
          throw new RuntimeException(exc.getMessage());
        }

        // уступить процессорное время другим потокам
        Thread.currentThread();
        Thread.yield();
      }

      // Name table: a 2-byte count, then for each name a length byte and the name bytes. For
      // example, names "a" and "bc" give 2+2+3=7 bytes.
      int size = 2;

      for (int k = 0; k < processed; ++k) {      
        size += 1 + recordName[k].getBytes().length;
      }

      // создание таблицы
      byte[] table = new byte[size];

      int at = writeShort(resourceCount, table, 0);

      for (short k = 0; k < processed; k = (short)(k + 1)) {
        // запись имени как длина / строка
        at += writeByte((byte)recordName[k].getBytes().length, table, at);
        System.arraycopy(recordName[k].getBytes(), 0, table, at, (int)table[at - 1] & 255);
        at += (int)table[at - 1] & 255;

        // уступить процессорное время другим потокам
        Thread.currentThread();
        Thread.yield();
      }

      saveRecord(archiveName, table, table.length, false);
    } catch (Exception exc) {
      // удалить запись архива
      deleteStore(archiveName);

      // удалить сохраненные записи
      for (short k = 0; k < processed; k = (short)(k + 1)) {
        try {
          deleteStore(new StringBuffer().append(recordBasename).append(recordName[k]).toString());
        } catch (Exception ex) {}

        // уступить процессорное время другим потокам
        Thread.currentThread();
        Thread.yield();
      }

      return false;
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (Exception ex) {}
    }

    return true;
  }
  
  /**
   * Метод сохраняет данные в RMS-хранилище с заданным именем:
   * запись 1 содержит данные, запись 2 - флаг сжатия.
   * 
   * @param recordName имя создаваемой записи
   * @param data массив данных, подлежащих записи
   * @param length фактический размер данных в массиве
   * @param compressed значение true - запись в сжатом виде, false - без сжатия
   * @return (boolean) результат выполнения операции
   * @throws Exception при ошибке сохранения
   */
  private static final boolean saveRecord(String recordName, byte[] data, int length, boolean compressed) throws Exception {
    if (data.length < length)
      return false;

    RecordStore r = null;

    try {
      r = RecordStore.openRecordStore(recordName, true);

      // A new store gets two empty records with ids 1 and 2. If the ids differ, the layout is
      // unusable and false is returned.
      if ((r.getNumRecords() == 0) && 
          ((1 != r.addRecord(null, 0, 0)) || (2 != r.addRecord(null, 0, 0))))
        return false;

      r.setRecord(1, data, 0, length);

      // The flag is written even for plain records, so record 2 always exists after a save.
      flag[0] = 0;
      if (compressed) flag[0] = 1;
      
      r.setRecord(2, flag, 0, 1);
    } catch (Exception exc) {
      throw new Exception("Failed save!");
    } finally {
      try {
        if (r != null)
          r.closeRecordStore();
      } catch (Exception ex) {}
    }
    
    return true;
  }

  /**
   * Данный метод удаляет запись переданным именем, метод не дает
   * гарантии того, что целевая запись будет удалена.
   * 
   * @param recordName имя записи, подлежащей удалению
   */
  private static final void deleteStore(String recordName) {
    RecordStore r = null;

    try {
      r = RecordStore.openRecordStore(recordName, false);

      // Records are emptied before the store is deleted. If the store cannot be opened, it is left
      // alone.
      // Zero bytes of an array, not null: setRecord copies from the array even for zero bytes.
      r.setRecord(1, flag, 0, 0); // data 
      r.setRecord(2, flag, 0, 0); // compression flag
    } catch (Exception exc) {
      // хранилище не удалось открыть или очистить - не удалять
      return;
    } finally {
      try {
        if (r != null)
          r.closeRecordStore();
      } catch (Exception exc) {}
    }

    try {
      RecordStore.deleteRecordStore(recordName);
    } catch (Exception exc) {}
  }

  /**
   * Удаляет запись с заданным именем, для архива ".pak"
   * также все вложенные записи.
   * 
   * @param recordName имя удаляемой записи
   * @return (boolean) результат выполнения операции
   */
  public static final boolean deleteArchive(String recordName) {

    // проверить имя  
    if (recordName.startsWith("z9q"))
      return false;

    // убедиться в том, что это RMS-запись
    if (probeStore(recordName) != 2)
      return false;

    try {
      if (!recordName.regionMatches(true, recordName.length() - 4, ".pak", 0, 4)) {
        deleteStore(recordName);

        return true;
      }

      // запросить таблицу имен архива
      byte[] archive = readRecord(recordName);

      // базовое имя вложенных записей
      String recordBasename = new StringBuffer().append("z9q")
          .append(recordName.substring(0, recordName.lastIndexOf('.'))).toString();

      // начало таблицы информации о ресурсе
      int at = 0;

      // количество ресурсов в архиве
      int resourceCount = readShort(archive, at);
      at += 2;

      // читать и удалять все вложенные записи
      for (short i = 0; i < resourceCount; i = (short)(i + 1)) {
        byte[] p_originalNameEncoded;

        // извлечь имя ресурса
        p_originalNameEncoded = new byte[archive[at] & 0xFF];
        at++;

        System.arraycopy(archive, at,
            p_originalNameEncoded, 0, p_originalNameEncoded.length);
        at += p_originalNameEncoded.length;

        String originalName = new String(p_originalNameEncoded);

        deleteStore(new StringBuffer().append(recordBasename).append(originalName).toString());
      }

      deleteStore(recordName);

      // освободить память
      System.gc();

      return true;
    } catch (Exception e) {
      System.gc();
      return false;
    }
  }

  /**
   * Метод проверяет наличие записи с заданным именем,
   * возвращает тип записи.
   * 
   * @param recordName имя для проверки
   * @return 1 - ресурс, 2 - RMS-запись, 0 - не найдено, -1 - ошибка
   */
  private static final int probeStore(String recordName) {
    // Tries the bundled resource first. An RMS store counts only if record 1 is non-empty, so an
    // empty store reports 0.
    InputStream in = recordName.getClass().getResourceAsStream("/" + recordName);

    if (in != null) {
      try {
        in.close();
      } catch (Exception exc) {}

      return 1;
    }

    RecordStore r = null;

    try {
      r = RecordStore.openRecordStore(recordName, false);

      if (0 != r.getRecordSize(1))
        return 2;
    } catch (RecordStoreNotFoundException exc) {
      // нет записи - это нормально
    } catch (InvalidRecordIDException exc) {
      // нет записи - это нормально
    } catch (Exception exc) {
      return -1;
    } finally {
      try {
        if (r != null)
          r.closeRecordStore();
      } catch (Exception exc) {}
    }

    return 0;
  }

  /**
   * Проверяет наличие ресурса или RMS-записи с заданным именем.
   * 
   * @param name имя записи, для проверки на наличие
   * @return (boolean) результат проверки, true - запись существует
   */
  public static final boolean exists(String name) {
    // True for both resources and RMS stores. A probe error (-1) counts as absent.
    return probeStore(name) > 0;
  }

  /**
   * Копирует length байт из начала исходного массива в массив
   * назначения, начиная с позиции 4. Смещения не используются.
   *
   * @param dst массив назначения
   * @param dstOffset не используется
   * @param src исходный массив
   * @param srcOffset не используется
   * @param length количество байт для копирования
   * @return (int) количество скопированных байт, или -1 при ошибке
   */
  public static final int copyBytes(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length) {
    try {
      // Always reads src from 0 and writes dst from 4, ignoring both offsets. The space is left
      // for a 4-byte size prefix.
      System.arraycopy(src, 0, dst, 4, length);
      return length;
    } catch (Exception exc) {
      return -1;
    }
  }

  /**
   * Метод считывает значение байта из массива байт, 
   * по рассчитанному смещению.
   * @param src массив значений, из которого производится считывание
   * @param at смещение, по которому должно находиться значение
   * @return byte, определенный по смещению
   */
  public static final byte readByte(byte[] src, int at) {
    return src[at];
  }

  /**
   * Метод считывает значение короткого целого из массива байт, 
   * по рассчитанному смещению.
   * @param src массив значений, из которого производится считывание
   * @param at смещение, по которому находится двухбайтное целое
   * @return значение short, определенное по указанному смещению
   */
  public static final short readShort(byte[] src, int at) {
    // Big-endian and signed. For example, bytes FF FE give -2.
    return (short)((((int)src[at++] & 255) << 8) + 
        ((int)src[at] & 255));
  }

  /**
   * Метод считывает значение целого из массива байт, 
   * по рассчитанному смещению.
   * @param src массив значений, из которого производится считывание
   * @param at смещение, по которому находится значение типа int
   * @return значение типа int, определенное по указанному смещению
   */
  public static final int readInt(byte[] src, int at) {
    // Big-endian. For example, bytes 00 00 01 00 give 256.
    return (((int)src[at++] & 255) << 24) + (((int)src[at++] & 255) << 16) + 
        (((int)src[at++] & 255) << 8) + ((int)src[at++] & 255);
  }

  /**
   * Метод выполняет запись значения байта в массив, по рассчитанному смещению.
   * @param value записываемое значение
   * @param dst массив назначения, куда записывается значение
   * @param at смещение, по которому должно находиться значение
   * @return (int) количество записанных байт
   */
  public static final int writeByte(byte value, byte[] dst, int at) {
    dst[at] = value;

    return 1;
  }

  /**
   * Метод выполняет запись двухбайтного целого в массив, по рассчитанному смещению.
   * @param value записываемое значение
   * @param dst массив назначения, куда записывается значение
   * @param at смещение, по которому должно находиться значение
   * @return (int) количество записанных байт
   */
  public static final int writeShort(short value, byte[] dst, int at) {
    dst[at++] = (byte)(value >> 8);
    dst[at] = (byte)value;

    return 2;
  }

  /**
   * Метод выполняет запись целого в массив, по рассчитанному смещению.
   * @param value записываемое значение
   * @param dst массив назначения, куда записывается значение
   * @param at смещение, по которому должно находиться значение
   * @return (int) количество записанных байт
   */
  public static final int writeInt(int value, byte[] dst, int at) {
    // Big-endian, the mirror of readInt. Returns the byte count so callers can advance their
    // offset.
    dst[at++] = (byte)(value >>> 24);
    dst[at++] = (byte)(value >> 16);
    dst[at++] = (byte)(value >> 8);
    dst[at] = (byte)value;

    return 4;
  }
}
