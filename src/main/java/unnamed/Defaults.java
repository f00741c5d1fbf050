package unnamed;

import FendaRio.EASports.Mobile;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs the frame loop and passes events to the screen on top of a stack of
 * screens.
 */
public final class Defaults extends GameCanvas implements SoundPaths, Runnable {
	public boolean fullSize = false; // True when the canvas is not 240x260
	/**
	 * Set while the canvas is being shown, key input is ignored meanwhile
	 */
	public static boolean ignoreInput = false;
	/**
	 * Only the top screen receives events. Screens below wait until the ones above are popped.
	 */
	private Stack screens = new Stack();
	private boolean running = true;
	public static int elapsed;

	public final Graphics currentGraphics() {
		return graphics;
	}

	public final EventHandler currentScreen() {
		if (screens.empty())
			return null;
		return ((EventHandler) screens.peek());
	}

	private Mobile midlet;
	private Graphics graphics;
	private long frameStart;
	public static final Integer defaultArg = new Integer(0);
	public boolean paused;
	private boolean repaintRequested;
	// Screen painted after each step
	private EventHandler pendingScreen;

	public Defaults(Mobile midlet, int fps) {
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		fps = Math.max(30, fps);
		running = true;
		graphics = getGraphics();
		startEngine();
	}

	private void startEngine() {
		// Start a new thread for the frame loop
		frameStart = System.currentTimeMillis();
		paused = false; // Tell the thread to continue if paused
		new Thread(this).start();
	}

	private static long lastTick, now;

	/**
	 * Each tick sends 65535 to the top screen. If a repaint is requested, it then sends 65530 with
	 * the Graphics to pendingScreen and flushes.
	 */
	public final void run() {
		try {
			while (true) {
				if (!paused) {
					frameStart = System.currentTimeMillis();
					if (running) {
						ignoreInput = false;
						// ms
						elapsed = (int) ((now = System.currentTimeMillis()) - lastTick);
						lastTick = now;
						// Step the top screen
						synchronized (this) {
						if (!screens.empty()) {
							((EventHandler) screens.peek()).handleEvent(midlet, 65535, 0, defaultArg);
							// The step may have popped the last screen, so the stack is checked
							// again.
							if (!screens.empty())
								setPendingScreen((EventHandler) screens.peek());
						}
						}
						// popScreen clears repaintRequested, so a screen must call requestRepaint
						// again to be painted.
						if (repaintRequested && pendingScreen != null) {
							graphics = getGraphics();
							pendingScreen.handleEvent(midlet, 65530, 0, graphics); // Paint
							flushGraphics();
						}
					}
					// The loop aims for 60 ms per tick but always sleeps at least 30 ms, even
					// after a slow frame.
					final long elapsed = System.currentTimeMillis() - frameStart;
					try {
						// Sleep until next tick
						Thread.sleep(Math.max(30, 60 - elapsed));
					} catch (InterruptedException e) {
					}
				} else
					// If paused, wait a while and try again
					try {
						Thread.sleep(60);
					} catch (InterruptedException ex) {
					}
			}
		} catch (final Throwable ex) {
			// Any Throwable ends the loop, and the thread is not restarted.
			System.out.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Only exactly 240x260 counts as the normal size. Any other size sets fullSize.
	 */
	protected final void sizeChanged(int w, int h) {
		if (w == 240 && h == 260) {
			fullSize = false;
			if (graphics != null)
				graphics.setClip(0, 0, 240, 260);
		} else
			fullSize = true;
	}

	/**
	 * Sends an event to the top screen
	 * 
	 * @param kind    the type
	 * @param keyCode the arg or code
	 */
	public final synchronized boolean dispatchEvent(final int kind, final int keyCode) {
		// Returns false when no screen is present. Kinds 1-3 become 65532, 65533 and 65534. Only
		// the default kinds can report handled.
		boolean handled = false;
		if (screens.empty())
			return false;
		final EventHandler current = (EventHandler) screens.peek();
		switch (kind) {
		case 0:
			return false;
		case 1: { // Exit
			running = false;
			current.handleEvent(midlet, 65532, keyCode, null);
			// running stays false, so stepping and painting stop until resume is called.
			screens.removeAllElements();
			return false;
		}
		case 2: { // Canvas hidden
			current.handleEvent(midlet, 65533, keyCode, null);
			return false;
		}
		case 3: { // Canvas shown
			current.handleEvent(midlet, 65534, keyCode, null);
			return false;
		}
		default: {
			// Key presses and releases are dropped while a command is pending
			final Mobile mobile = Mobile.getInstance();
			// Kinds 257 and 258 are key press and release. Any other kind is passed on even while
			// a command is pending.
			if (kind != 257 && kind != 258 || mobile.pendingEvent == 0)
				handled = current.handleEvent(midlet, kind, keyCode, null);
			setPendingScreen(current);
			return handled;
		}
		}
	}

	/**
	 * Equivalent to pushScreen(notifier, 0, defaultArg)
	 * 
	 * @param notifier a handler's reference
	 */
	public final boolean pushScreen(final EventHandler notifier) {
		return pushScreen(notifier, 0, defaultArg);
	}

	/**
	 * Equivalent to pushScreen(notifier, code, defaultArg)
	 * 
	 * @param notifier a handler's reference
	 * @param code     passed to both screens
	 */
	public final boolean pushScreen(final EventHandler notifier, final int code) {
		return pushScreen(notifier, code, defaultArg);
	}

	/**
	 * Pushes a new EventHandler onto the screen stack
	 * 
	 * @param notifier the new screen
	 * @return true if successful
	 */
	public final boolean pushScreen(final EventHandler notifier, final int code, final Object result) {
		// Let the previous screen clean up
		boolean ret = false;
		// The old top gets 65532 and can refuse the push. If the new screen then refuses 65531,
		// the old top has still seen 65532 and stays on top.
		EventHandler prev = null;
		if (!screens.empty()) {
			prev = (EventHandler) screens.peek();
			ret = prev.handleEvent(midlet, 65532, code, result);
		}
		if (prev != null && !ret) // The previous screen refused
			return ret;

		if (notifier.handleEvent(midlet, 65531, code, result)) {
			// Stack.push returns its argument, so a non-null screen always yields true here.
			if (screens.push(notifier) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pops the top screen off the stack.
	 * 
	 * @param code   the code passed to the screens
	 * @param result the argument passed to the screens
	 * @return true if successful
	 * @see #pushScreen(EventHandler, int, Object)
	 */
	public final boolean popScreen(final int code, final Object result) {
		// The top screen gets 65532 and can refuse to close. If the new top refuses 65531, the
		// method returns false but the pop still stands.
		repaintRequested = false;
		if (screens.empty())
			return false;
		final EventHandler closed = (EventHandler) screens.peek();
		if (!closed.handleEvent(midlet, 65532, code, result))
			return false;
		screens.pop();

		// If nothing's below..
		if (screens.empty())
			return true;
		final EventHandler newTop = (EventHandler) screens.peek();
		if (!newTop.handleEvent(midlet, 65531, code, result))
			return false;
		return true;
	}

	/**
	 * Shows the previous screen. Same as popScreen(0, defaultArg)
	 * 
	 * @see #popScreen(int, Object)
	 */
	public final boolean goBack() {
		return popScreen(0, defaultArg);
	}

	/**
	 * Pops the top screen with the given code and defaultArg
	 * 
	 * @see #popScreen(int, Object)
	 */
	public final boolean sendEvent(final int event) {
		return popScreen(event, defaultArg);
	}

	/**
	 * Screens left on top get no 65531. Stopping at a refusal keeps the pops already made.
	 */
	public final boolean popScreens(final int count) {
		for (int i = 0; i < count; i++) {
			if (screens.empty())
				return false;
			final EventHandler closed = (EventHandler) screens.peek();
			if (!closed.handleEvent(midlet, 65532, 0, defaultArg))
				return false;
			screens.pop(); // POP THE STACK
		}
		return true;
	}

	public final void resume(int msec) {
		running = true;
	}

	/**
	 * @return the time in ms the last tick took
	 */
	public static int getElapsed() {
		return elapsed;
	}

	public final int getScreenCount() {
		return screens.size();
	}

	/**
	 * Makes the frame loop paint the screen set by the last event after each step
	 * 
	 * @see #pushScreen(EventHandler, int, Object)
	 */
	public final void requestRepaint() {
		repaintRequested = true;
	}

	/**
	 * Sets the screen painted by the frame loop, only while a repaint is requested
	 * 
	 * @param handler the handler to paint
	 */
	private void setPendingScreen(final EventHandler handler) {
		if (repaintRequested)
			pendingScreen = handler;
	}

	/**
	 * Input is ignored for the 500 ms wait. lastTick is reset so the next elapsed leaves out the
	 * hidden time.
	 */
	public final void showNotify() {
		ignoreInput = true;
		try {
			Thread.yield();
			Thread.sleep(500);
		} catch (Exception ex) {
		}

		dispatchEvent(3, 0);
		lastTick = System.currentTimeMillis();
		paused = false;
		ignoreInput = false;
	}

	/**
	 * Pauses the loop before notifying the screen and stopping the sound.
	 */
	public final void hideNotify() {
		paused = true;
		dispatchEvent(2, 0);
		ResourceManager.getSoundManager().stop();
	}

	/**
	 * Codes outside this list go through getGameAction, and the raw code is kept if that throws.
	 * -6, -7, -8, 0 and the soft keys 81 (Q), 80 (P) and 27 (ESC) pass unchanged.
	 */
	public final void keyPressed(int keyCode) {
		// Other key codes are mapped to game actions
		if (keyCode != Canvas.UP && keyCode != Canvas.DOWN && keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT
				&& keyCode != Canvas.FIRE && keyCode != Canvas.KEY_NUM0 && keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM2
				&& keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6
				&& keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.KEY_NUM9 && keyCode != Canvas.KEY_STAR
				&& keyCode != Canvas.KEY_POUND && keyCode != -6 && keyCode != -7 && keyCode != -8 && keyCode != 0
				&& keyCode != 81 && keyCode != 80 && keyCode != 27) {
			try {
				keyCode = getGameAction(keyCode);
			} catch (final Exception ex) {
			}
		}
		if (!ignoreInput) {
			System.out.println("keyCode:" + (char) keyCode);
			dispatchEvent(257, keyCode);
		}
	}

	public final void keyReleased(int keyCode) {

		if (keyCode != Canvas.UP && keyCode != Canvas.DOWN && keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT
				&& keyCode != Canvas.FIRE && keyCode != Canvas.KEY_NUM0 && keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM2
				&& keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6
				&& keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.KEY_NUM9 && keyCode != Canvas.KEY_STAR
				&& keyCode != Canvas.KEY_POUND && keyCode != -6 && keyCode != -7 && keyCode != -8 && keyCode != 0
				&& keyCode != 81 && keyCode != 80 && keyCode != 27) {
			try {
				keyCode = getGameAction(keyCode);
			} catch (final Exception ex) {
			}
		}

		if (!ignoreInput)
			dispatchEvent(258, keyCode);

	}

	/**
	 * There is a single saved slot, so a nested saveClip overwrites the outer one.
	 */
	private static int savedClipX, savedClipY, savedClipW, savedClipH;

	public static void saveClip(Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipW = g.getClipWidth();
		savedClipH = g.getClipHeight();
	}

	public static void restoreClip(Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

}
