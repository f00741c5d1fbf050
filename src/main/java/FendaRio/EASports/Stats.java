/*
 * Five public int fields and no methods; callers read and write them directly.
 */
package FendaRio.EASports;

final class Stats {
   public int x;
   public int y;
   public int width;
   public int height;
   public int count;
}
