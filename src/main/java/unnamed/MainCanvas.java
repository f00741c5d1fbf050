/*
 * Runs the game's frame loop on its own thread and keeps a stack of screens that receive numeric
 * lifecycle, tick, draw and key events through handleEvent. The loop sleeps while paused, and
 * shows a centred message while the canvas is not 180 by 320. Otherwise it ticks the top screen,
 * then draws whichever screen was last cached once caching is enabled. Push and pop ask the
 * outgoing screen (event 65532) and the incoming screen (event 65531) for consent before the stack
 * changes. Key presses, touch controls and soft keys go to the top screen's control or to the
 * shared TouchController, and the loop's tick and dispatchKey both synchronize on this canvas.
 */
package unnamed;

import FendaRio.EASports.Drawable;
import FendaRio.EASports.GameCanvas2;
import FendaRio.EASports.Log;
import FendaRio.EASports.MessageBox;
import FendaRio.EASports.Mobile;
import FendaRio.EASports.ScreenWrapper;
import FendaRio.EASports.TouchController;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends GameCanvas2 implements Drawable, Runnable {
	private Mobile midlet;
	/**
	 * Gates cacheScreen; popScreen clears it, so the loop stops drawing until enableCaching is
	 * called again.
	 */
	private boolean cachingEnabled;
	/**
	 * Cleared by the type-1 key event; while false the loop skips ticking and drawing but keeps
	 * sleeping.
	 */
	private boolean running;

	public static final Integer NO_ARGS = new Integer(0);
	private Screen cachedScreen;
	private Stack screenStack;

	public boolean paused;
	/**
	 * Set during the size message and showNotify; keyPressed and keyReleased drop keys while it is
	 * set.
	 */
	public static boolean inputBlocked;
	private long frameStartMillis;
	private Graphics graphics;
	/**
	 * Set by sizeChanged whenever the canvas is not exactly 180 by 320.
	 */
	public boolean needsRedraw;

	// screen last looked up for control drawing and input
	private Screen controlScreen;

	/**
	 * A single shared slot for saveClip and restoreClip, so a nested save overwrites the outer
	 * one.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	public static MainCanvas instance;

	/**
	 * Milliseconds between the last two ticks, capped at 1000.
	 */
	public static int frameDelta;
	private static long currentTimeMillis;
	private static long lastTimeMillis;

	public final Graphics getGraphics2() {
		return graphics;
	}

	public final Screen peekScreen() {
		if (screenStack.empty()) {
			return null;
		}
		return (Screen) screenStack.peek();
	}

	/**
	 * Publishes this as the static instance and starts the frame-loop thread at once, after the
	 * fields that run reads have been set.
	 */
	public MainCanvas(Mobile mobile, int targetFps) {
		super(false);
		screenStack = new Stack();
		running = true;
		needsRedraw = false;
		super.setFullScreenMode(true);
		midlet = mobile;
		Math.max(30, 30);
		running = true;
		graphics = super.getGraphics();
		frameStartMillis = System.currentTimeMillis();
		paused = false;
		instance = this;
		new Thread(this).start();
	}

	public final void paint(Graphics gfx) {
	}

	/**
	 * The loop only ends through an uncaught Throwable, which is printed.
	 */
	public final void run() {
		try {
			while (true) {
				if (paused) {
					try {
						Thread.sleep(60L);
						continue;
					} catch (InterruptedException e) {
						continue;
					}
				} else if (needsRedraw) {
					// While the wrong-size message is shown, input is blocked and sound is
					// silenced. The screen is cleared, and string 427 is drawn centred when a
					// string table exists.
					inputBlocked = true;
					ResourceManager.getSoundManager().silence();
					int screenW = super.getWidth();
					int screenH = super.getHeight();
					if (graphics != null) {
						graphics.setClip(0, 0, screenW, screenH);
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenW, screenH);
					}
					PagedText pagedText = new PagedText("font", "!\"#$%'.;0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,:-()`=*/?\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00cc\u00cd\u00ce\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc&@+<>[]_{}\\^\u00a9\u00ae\u2122\u00e2\u00eb\u00ef'\u00da", 1);
					pagedText.setSize(screenW, screenH);
					Mobile midlet = Mobile.getInstance();
					StringTable strings = midlet.getStringTable();

					if (strings != null) {
						pagedText.layout(strings.getString(427));
						pagedText.drawPage(graphics, screenW / 2, screenH / 2, 4608);
					}
					super.flushGraphics();
					super.repaint();
					super.serviceRepaints();
				} else {
					frameStartMillis = System.currentTimeMillis();
					if (running) {
						inputBlocked = false;

						if (super.isIdle()) {
							super.processFrame();
						} else {
							// Repeats processFrames(3) while the low four bits of its result are
							// at least 4, then clears the touch selection.
							while ((super.processFrames(3) & 15) >= 4) {
							}

							TouchController.getInstance().clearSelection();
						}

						currentTimeMillis = System.currentTimeMillis();
						// Example: ticks at 1000 and 4000 ms give a delta of 3000, which exceeds
						// 2600 and runs the showNotify resume path; the delta is then clamped to
						// 1000.
						frameDelta = (int) (currentTimeMillis - lastTimeMillis);
						lastTimeMillis = currentTimeMillis;
						if (frameDelta > 2600) {
							this.showNotify();
						}

						frameDelta = Math.min(1000, frameDelta);
						// tick the top screen
						Screen currentScreen = null;
						// The stack is re-read after the tick event, so the cached screen is
						// whatever is on top after the tick has run.
						synchronized (this) {
							if (!screenStack.empty()) {
								currentScreen = (Screen) screenStack.peek();
								currentScreen.handleEvent(midlet, 65535, 0, NO_ARGS);
								if (!screenStack.empty()) {
									cacheScreen((Screen) screenStack.peek());
								}
							}
						}

						// draw the cached screen
						if (cachingEnabled && cachedScreen != null) {
							// Drawing is clipped to the fixed 180 by 320 area and done by sending
							// event 65530 with the Graphics as data.
							graphics.setClip(0, 0, 180, 320);
							cachedScreen.handleEvent(midlet, 65530, 0, graphics);
							super.paintOverlay(graphics);
							super.flushGraphics();
						}
					}

					long frameTime = System.currentTimeMillis() - frameStartMillis;

					try {
						// Aims at a 60 ms frame but sleeps at least 30 ms: a 10 ms frame sleeps
						// 50, and a 45 ms frame sleeps 30.
						Thread.sleep(Math.max(30L, 60L - frameTime));
					} catch (InterruptedException e) {
					}
				}
			}
		} catch (Throwable e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Only an exact 180 by 320 size resumes normal frames; any other size switches the loop to the
	 * message branch.
	 */
	protected final void sizeChanged(int newWidth, int newHeight) {
		if (newWidth == 180 && newHeight == 320) {
			needsRedraw = false;
			if (graphics != null) {
				graphics.setClip(0, 0, 180, 320);
			}
		} else {
			needsRedraw = true;
		}
	}

	/**
	 * Type 0 is ignored. Type 1 stops the loop, sends 65532 and empties the stack, while types 2
	 * and 3 forward 65533 and 65534; all of these return false. Other types go to the top screen
	 * and that screen is cached, except that press (257) and release (258) are withheld when the
	 * midlet's mode is not 0.
	 */
	public final synchronized boolean dispatchKey(int eventType, int keyCode) {
		if (screenStack.empty()) {
			return false;
		}

		Screen currentScreen = (Screen) screenStack.peek();
		boolean handled = false;

		switch (eventType) {
			case 0:
				return false;
			case 1:
				running = false;
				currentScreen.handleEvent(midlet, 65532, keyCode, (Object) null);
				screenStack.removeAllElements();
				return false;
			case 2:
				currentScreen.handleEvent(midlet, 65533, keyCode, (Object) null);
				return false;
			case 3:
				currentScreen.handleEvent(midlet, 65534, keyCode, (Object) null);
				return false;
			default:
				Mobile midlet = Mobile.getInstance();
				if (eventType != 257 && eventType != 258 || midlet.mode == 0) {
					handled = currentScreen.handleEvent(this.midlet, eventType, keyCode, (Object) null);
				}

				cacheScreen(currentScreen);
				return handled;
		}
	}

	public final boolean pushScreen(Screen screen) {
		return pushScreen(screen, 0, NO_ARGS);
	}

	public final boolean pushScreen(Screen screen, int arg) {
		return pushScreen(screen, arg, NO_ARGS);
	}

	/**
	 * The current top must accept leaving with 65532, and the new screen must accept entering with
	 * 65531; with an empty stack only the new screen is asked. If the new screen refuses after the
	 * old one accepted, the old one stays on top.
	 */
	public final boolean pushScreen(Screen screen, int arg, Object data) {
		boolean handled = false;
		Screen oldScreen = null;
		if (!screenStack.empty()) {
			oldScreen = (Screen) screenStack.peek();
			handled = oldScreen.handleEvent(midlet, 65532, arg, data);
		}

		if (oldScreen != null && !handled) {
			return handled;
		}
		if (screen.handleEvent(midlet, 65531, arg, data)) {
			// Stack.push returns its argument, which is non-null here, so acceptance yields true.
			if (screenStack.push(screen) != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Turns caching off even when the pop is refused. The top is popped only if it accepts 65532;
	 * the exposed screen then gets 65531 and its answer is returned, and an emptied stack counts
	 * as success.
	 */
	public final boolean popScreen(int keyCode, Object parameters) {
		cachingEnabled = false;
		if (screenStack.empty()) {
			return false;
		}

		Screen currentScreen = (Screen) screenStack.peek();
		boolean handled = currentScreen.handleEvent(midlet, 65532, keyCode, parameters);
		if (!handled) {
			return false;
		} else {
			screenStack.pop();
			if (!screenStack.empty()) {
				currentScreen = (Screen) screenStack.peek();
				handled = currentScreen.handleEvent(midlet, 65531, keyCode, parameters);
				if (!handled) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	public final boolean processBack() {
		return popScreen(0, NO_ARGS);
	}

	public final boolean dispatchCommand(int command) {
		return popScreen(command, NO_ARGS);
	}

	/**
	 * Pops up to count screens, each of which must accept 65532. It stops with false at the first
	 * refusal or empty stack, and screens already popped stay removed; a count of 0 returns true.
	 */
	public final boolean popScreens(int count) {
		for (int i = 0; i < count; ++i) {
			if (screenStack.empty()) {
				return false;
			}

			Screen screen = (Screen) screenStack.peek();
			if (!screen.handleEvent(midlet, 65532, 0, NO_ARGS)) {
				return false;
			}

			screenStack.pop();
		}

		return true;
	}

	public final void resume(int arg) {
		running = true;
	}

	public static int getFrameDelta() {
		return frameDelta;
	}

	public final int getStackDepth() {
		return screenStack.size();
	}

	public final void enableCaching() {
		cachingEnabled = true;
	}

	private void cacheScreen(Screen cachedScreen_) {
		if (cachingEnabled) {
			cachedScreen = cachedScreen_;
		}

	}

	/**
	 * Waits half a second with input blocked and sends the type-3 event. It then resets
	 * lastTimeMillis so the next frameDelta does not span the pause.
	 */
	public final void showNotify() {
		inputBlocked = true;

		try {
			Thread.yield();
			Thread.sleep(500L);
		} catch (Exception e) {
		}

		dispatchKey(3, 0);
		lastTimeMillis = System.currentTimeMillis();
		paused = false;
		inputBlocked = false;
	}

	/**
	 * Pausing makes run sleep in 60 ms steps until showNotify clears the flag.
	 */
	public final void hideNotify() {
		paused = true;
		dispatchKey(2, 0);
		SoundPlayer soundManager = ResourceManager.getSoundManager();
		soundManager.silence();
	}

	/**
	 * Codes at or below -301 are always taken, and others only if the superclass does not consume
	 * them. Keys outside the listed set (digits 48 to 57, 42, 35 and a few special values) are
	 * mapped through getGameAction, and a key whose mapping throws is dropped.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode <= -301 || !super.consumesKey()) {
			int key = translateKey(keyCode);
			if (key != 0) {
				if (key != 1 && key != 6 && key != 2 && key != 5 && key != 8 && key != 48 && key != 49 && key != 50 && key != 51 && key != 52 && key != 53 && key != 54 && key != 55 && key != 56 && key != 57 && key != 42 && key != 35 && key != -6 && key != -7 && key != -8 && key != 0 && key != -444) {
					try {
						key = super.getGameAction(key);
					} catch (Throwable e) {
						return;
					}
				}

				if (!inputBlocked) {
					dispatchKey(257, key);
				}
			}
		}

	}

	/**
	 * Mirrors keyPressed but dispatches event 258.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode <= -301 || !super.consumesKey()) {
			int key = translateKey(keyCode);
			if (key != 0) {
				if (key != 1 && key != 6 && key != 2 && key != 5 && key != 8 && key != 48 && key != 49 && key != 50 && key != 51 && key != 52 && key != 53 && key != 54 && key != 55 && key != 56 && key != 57 && key != 42 && key != 35 && key != -6 && key != -7 && key != -8 && key != 0 && key != -444) {
					try {
						key = super.getGameAction(key);
					} catch (Throwable e) {
						return;
					}
				}

				if (!inputBlocked) {
					dispatchKey(258, key);
				}
			}
		}

	}

	/**
	 * Keeps the clip in static fields, so saves do not nest and each must pair with one
	 * restoreClip.
	 */
	public static void saveClip(Graphics gfx) {
		clipX = gfx.getClipX();
		clipY = gfx.getClipY();
		clipWidth = gfx.getClipWidth();
		clipHeight = gfx.getClipHeight();
	}

	public static void restoreClip(Graphics gfx) {
		gfx.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Ids of 2000 or more belong to the top screen's control, reached directly for a ScreenWrapper
	 * or through a MessageBox's active screen; lower ids go to TouchController. When
	 * TouchController does not draw a control, its bounds and id are outlined, with a second
	 * outline colour when focused.
	 */
	public final void paintControl(Graphics gfx, ControlEvent ctlEvent) {
		if (ctlEvent.id >= 2000) {
			controlScreen = this.peekScreen();
			if (controlScreen instanceof ScreenWrapper) {
				ScreenWrapper currentScreen = (ScreenWrapper) controlScreen;
				currentScreen.control.paintControl(gfx, ctlEvent);
			} else if (controlScreen instanceof MessageBox) {
				MessageBox currentScreen = (MessageBox) controlScreen;
				ScreenWrapper mb_sw = (ScreenWrapper) currentScreen.activeScreen;
				mb_sw.control.paintControl(gfx, ctlEvent);
			} else {
				Log.log((new StringBuffer()).append("=== FAILED: Draw ").append(controlScreen.getClass().toString()).append(" ctl.id:").append(ctlEvent.id).toString());
			}
		} else {
			boolean handled = TouchController.getInstance().paintControl(gfx, ctlEvent);
			if (!handled) {
				if (controlScreen != null) {
					Log.log(controlScreen.getClass().toString());
				}
				gfx.setColor(16777215);
				gfx.drawRect(ctlEvent.x, ctlEvent.y, ctlEvent.width, ctlEvent.height);
				gfx.drawString((new StringBuffer()).append(ctlEvent.id).append("").toString(), ctlEvent.x + 2, ctlEvent.y + 2, 20);
				if (ctlEvent.focused) {
					gfx.setColor(16776960);
					gfx.drawRect(ctlEvent.x, ctlEvent.y, ctlEvent.width, ctlEvent.height);
				}
			}

		}
	}

	/**
	 * Uses the same id split as paintControl; lower ids are logged with their event name before
	 * TouchController handles them.
	 */
	public final boolean processControlEvent(ControlEvent ctlEvent, short eventType) {
		if (ctlEvent.id >= 2000) {
			controlScreen = this.peekScreen();
			if (controlScreen instanceof ScreenWrapper) {
				ScreenWrapper currentScreen = (ScreenWrapper) this.peekScreen();
				return currentScreen.control.handleEvent(ctlEvent, eventType);
			} else if (controlScreen instanceof MessageBox) {
				MessageBox currentScreen = (MessageBox) controlScreen;
				ScreenWrapper mb_sw = (ScreenWrapper) currentScreen.activeScreen;
				return mb_sw.control.handleEvent(ctlEvent, eventType);
			} else {
				Log.log((new StringBuffer()).append("=== FAILED: Process").append(controlScreen.getClass().toString()).toString());
				return false;
			}
		} else {
			String logLine = (new StringBuffer()).append(ctlEvent.id).append(" ").toString();
			String eventName;
			switch (eventType) {
				case 1:
					eventName = "ENTER";
					break;
				case 2:
					eventName = "LEAVE";
					break;
				default:
					eventName = (new StringBuffer()).append("UNKNOWN ").append(eventType).toString();
					break;
				case 4:
					eventName = "ACTION_PRESS";
					break;
				case 5:
					eventName = "ACTION_RELEASE";
			}

			logLine = (new StringBuffer()).append(logLine).append(eventName).toString();
			Log.log(logLine);
			return TouchController.getInstance().handleEvent(ctlEvent, eventType) ? true : false;
		}
	}

	/**
	 * Soft keys go to the top ScreenWrapper's control when there is one, and otherwise to
	 * TouchController; controlScreen is updated either way.
	 */
	public final boolean processInput(int buttonId, boolean pressed) {
		if ((controlScreen = this.peekScreen()) instanceof ScreenWrapper) {
			ScreenWrapper currentScreen = (ScreenWrapper) controlScreen;
			return currentScreen.control.handleSoftKeyAction(buttonId, pressed);
		} else {
			return TouchController.getInstance().handleSoftKeyAction(buttonId, pressed) ? true : false;
		}
	}
}
