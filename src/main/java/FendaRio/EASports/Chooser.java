/*
 * Picks between two stored int values by comparing an input to a fixed cutoff.
 */
package FendaRio.EASports;

final class Chooser {
   public int index;
   public int highChoice;
   public int lowChoice;
   public int x;
   public int y;
   public int type;
   protected int limit;

   // values below the threshold take the low choice
   public final int select(int param) {
       int returnVal;
       // The comparison is strict, so 2138614 itself returns highChoice, while 2138613 returns
       // lowChoice.
       if (param < 2138614) {
           returnVal = this.lowChoice;
       } else {
           returnVal = highChoice;
       }
       return returnVal;
   }
}
