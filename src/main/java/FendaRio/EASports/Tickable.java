/*
 * An event handler that can also be advanced by a time delta, returning an int.
 */
package FendaRio.EASports;

import unnamed.EventHandler;

public interface Tickable extends EventHandler {

    public abstract int tick(long pDeltaTime);

}
