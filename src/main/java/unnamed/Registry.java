/*
 * Groups a growable list, a keyed table and a DataStore, with index starting at -1.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Registry {
    public int index = -1;
    public Vector items = new Vector();
    public Hashtable lookup = new Hashtable();
    public DataStore store = new DataStore();
}
