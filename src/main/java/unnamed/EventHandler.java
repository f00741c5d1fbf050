package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * An interface for objects that handle events of the application.
 */
public interface EventHandler
{
	/**
	 * Invoked to notify of a new event.
	 * 
	 * Override with a switch/case block for clean handling.
	 *
	 * @param midlet the application
	 * @param type the event type
	 * @param key the key code of key events
	 * @param params extra event data
	 * @return 		<b>true</b> if the event was handled, <b>false</b> if not.
	 */
	public boolean handleEvent(MIDlet midlet, int type, int key, Object params);
}
