package unnamed;

import FendaRio.EASports.Mobile;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that drives the screen stack from its own thread: ticking the top screen, rendering the
 * pending one, and routing keys and visibility changes as events.
 */
public final class Options extends GameCanvas implements Runnable, SoundPaths
{
	private boolean running = true;
	
	/** Empty object used as a pushScreen method argument. */
	public static final Integer EMPTY_ARG = new Integer(0);
	
	/** The main Mobile application object. */
	public Mobile app;
	
	/** Latest graphics context received by the canvas. */
	public Graphics graphics;
	
	/** True while the canvas is hidden. */
	public boolean paused;
	
	/** Latest clip coordinates (set in the saveClip method) **/
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	
	
	public boolean wrongSize = false;
	public static boolean ignoreInput = false;
	
	/** The difference of the current and the recent game frames' clock milliseconds. */
	public static int frameDelta;
	
	// Timing fields.
	/** Timestamp of the current game frame. */
	public static long currentTime;
	/** Timestamp of the recent game frame. */
	public static long lastFrameTime;
	
	// Variables used to control the game update rate.
	/** Latest running frame's start timestamp. */
	public long frameStart;
	private static void updateFrameTime() {
		currentTime	= System.currentTimeMillis();
		// Runs once per game-loop frame. showNotify resets lastFrameTime so time spent hidden is
		// not counted.
		frameDelta = (int) (currentTime - lastFrameTime);
		lastFrameTime = currentTime;
	}
	
	/** The list of active screens. */
	public Stack screenStack = new Stack();
	
	public final Mobile.Screen currentScreen() {
		// Returns null rather than throwing when no screen is active.
		if (screenStack.empty()) return null;
		return (Mobile.Screen) screenStack.peek();
	}
	
	/** Creates a new canvas for the application. */
	public Options(Mobile a, int rate)
	{
		// Call parent constructor.
		super(false);
		setFullScreenMode(true);
		app = a;
		
		// Clamp the requested rate (the value is not used further).
		rate = Math.max(30, rate);
		
		running = true;
		
		// Attempt to acquire a Graphics context.
		graphics = super.getGraphics();
		
		// Initialize paused flag.
		frameStart = System.currentTimeMillis();
		paused = false;
		
		// Create the application thread.
		Thread gameThread = new Thread(this);
		// The thread starts from the constructor and loops until a Throwable escapes run.
		gameThread.start();
	}
	
	/** The application's main "game loop". */
	public final void run()
	{
		try
		{
			while (true)
			{
				// While hidden the loop only sleeps 60 ms at a time: no ticks and no rendering.
				if (paused)
				{
					// Skip logic updates.
					try { Thread.sleep(60); }
					catch (InterruptedException ex) {}
				}
				else
				{
					frameStart = System.currentTimeMillis();

					// Advance state as necessary.
					if (running)
					{
						// Input is reopened every active frame, which ends the block set by
						// initMenu or showNotify.
						ignoreInput = false;
						updateFrameTime();

						// Update with the latest state.
						tick();
						
						long currentFrameTime = System.currentTimeMillis();
						
						// Render the pending screen if a screen change was requested.
						if (screenChanging && pendingScreen != null)
						{
							graphics = super.getGraphics();
							pendingScreen.handleEvent(app, 65530, 0, graphics);
							super.flushGraphics();
						}
					}
					
					long frameEnd = System.currentTimeMillis();
					long sleepDuration = frameEnd - frameStart;
					
					// Aim at a 60 ms frame, but sleep at least 30 ms.
					long sleepDefinitiveTime = 60;
					// 20 ms of work gives a 40 ms sleep; 45 ms of work still sleeps 30 ms.
					sleepDefinitiveTime = Math.max(30, sleepDefinitiveTime - sleepDuration);
					try { Thread.sleep(sleepDefinitiveTime); }
					catch (InterruptedException ex) { }
				}
			}
		}
		// Print the exception to system out stream.
		catch (Throwable t)
		{
			System.out.println(t);
			t.printStackTrace();
		}
	}
	
	/** Advances the app state. */
	private void tick()
	{
		updateTopScreen();
	}
	
	/** Sends the tick event to the top screen and marks the top screen as pending. */
	private synchronized void updateTopScreen()
	{
		if (! screenStack.empty())
		{
			Mobile.Screen s = (Mobile.Screen) screenStack.peek();
			s.handleEvent(app, 65535, 0, EMPTY_ARG);//EVENT_TICK = 0xFFFF

			// The tick handler may push or pop screens, so the stack is read again and may now be
			// empty.
			if (! screenStack.empty())
				setPendingScreen((Mobile.Screen) screenStack.peek());
		}
	}
	/**
	* Keeps track of whether the current resolution is the expected one or not.
	*/
	public final void sizeChanged(int w, int h)
	{
		// If the screen size is supported...
		if (w == 240 && h == 320)
		{
			// Note the size toggle (error -> ok).
			wrongSize = false;

			if (graphics != null)
				graphics.setClip(0, 0, 240, 320);
		}
		// If not...
		else
		{
			wrongSize = true;
		}
	}
	
	
	/**
	* Dispatches an event to the current screen.
	*
	* @param key - the event: 1 stops updates, 2 hides, 3 shows, anything else is passed on (257 key pressed, 258 key released)
	* @param variant - the key code or argument passed to the screen
	*/
	public final synchronized boolean dispatchKey(int key, int variant)
	{
		// Fetch the current screen.
		if (screenStack.empty())
			return false;
		
		Mobile.Screen screen = (Mobile.Screen) screenStack.peek();
		switch (key)
		{
			// No special keys.
			case 0:
				return false;
			
			// Stop the application's screens.
			case 1:
				// Halt all the updates and render calls from now on.
				running = false;
				//EVENT_RETURN = 0xFFFC;
				screen.handleEvent(app, 0xFFFC, variant, null);
				
				// Clear the screen stack as well.
				clearScreens();
				return false;
			
			// The application is being hidden.
			case 2:
				//EVENT_EXIT = 0xFFFD;
				screen.handleEvent(app, 0xFFFD, variant, null);
				return false;
			
			// The application is being shown.
			case 3:
				//EVENT_CANCEL = 0xFFFE;
				screen.handleEvent(app, 0xFFFE, variant, null);
				return false;
			
			// Any other event - dispatch it to the current screen.
			default:
			{
				Mobile mobile = Mobile.getInstance();
				boolean retval = false;

				// Key events are dropped while the application locks keys.
				if ((key != 257 && key != 258) || mobile.keyLock == 0)
				{
					retval = screen.handleEvent(this.app, key, variant, null);
				}
				setPendingScreen(screen);
				return retval;
			}
		}
	}
	
	/** Changes the screen currently active by pushing a new one. */
	public final boolean pushScreen(Mobile.Screen scr)
	{
		return pushScreen(scr, 0, EMPTY_ARG);
	}
	
	/** Changes the current screen by pushing a new one. */
	public final boolean pushScreen(Mobile.Screen scr, int type)
	{
		return pushScreen(scr, type, EMPTY_ARG);
	}

	/** Pushes a screen to the top of the stack. */
	public final boolean pushScreen(Mobile.Screen scr, int arg, Object data)
	{
		boolean canGoNextScreen = true;
		Mobile.Screen lastScreen = null;
		if (! screenStack.empty()) {
			lastScreen = (Mobile.Screen) screenStack.peek();
			// The outgoing screen gets 65532 and can veto the push. If the new screen then refuses
			// 65531, the old screen stays on top after it has already seen 65532.
			canGoNextScreen = lastScreen.handleEvent(app, 65532, arg, data);
			//EVENT_RETURN = 0xFFFC;
		}

		if (lastScreen != null)
		{
			if (! canGoNextScreen) {
				return false;
			}
		}
		boolean didLoadScreen = scr.handleEvent(app, 65531, arg, data);
		if (didLoadScreen) {
			// Stack.push returns its argument, so a non-null screen yields true.
			Object ret = screenStack.push(scr);
			//EVENT_LOAD = 0xFFFB;
			if (ret != null)
			{
				return true;
			}
		}
		
		return false;
	}
	/*
	* Pops the top screen and reloads the screen below it, passing the given argument and data.
	*/
	public final boolean popScreensWithArg(int amount, Object data)
	{
		// Reset flags.
		screenChanging = false;
		// Cleared before any check, so even a failed pop cancels the pending render request.
		if (screenStack.empty())
			return false;
		
		// Fetch the current screen - remove it from the stack if possible.
		Mobile.Screen scr = (Mobile.Screen) screenStack.peek();
		if (scr.handleEvent(app, 65532, amount, data))
		{
			//EVENT_RETURN = 0xFFFC;
			screenStack.pop();
		}
		else return false;
		
		// Load the screen below.
		if (! screenStack.empty())
		{
			scr = (Mobile.Screen) screenStack.peek();
			// A refused reload returns false, but the top screen has already been popped.
			if (! scr.handleEvent(app, 65531, amount, data))
				return false;
		}
		
		// All right, screen was switched successfully.
		return true;
	}
	
	/*
	* Pops the top screen with argument 0.
	*/
	public final boolean popNothing()
	{
		return popScreensWithArg(0, EMPTY_ARG);
	}
	/*
	* Pops the top screen with the given argument.
	*/

	public final boolean popScreens(int amount)
	{
		return popScreensWithArg(amount, EMPTY_ARG);
	}
	
	
	/*
	* Removes the given number of screens from the stack.
	* int amount Number of screens to remove from the stack
	* int extra Argument passed to each removed screen
	*/
	private boolean popScreens(int amount, int extra, Object extraData)
	{
		// Stops at the first empty stack or refusing screen; screens already removed stay removed.
		// An amount of 0 returns true.
		for (int i = 0; i < amount; i++)
		{
			if (screenStack.empty())
				return false;
			
			// Fetch the current screen - remove it from the stack if possible.
			Mobile.Screen scr = (Mobile.Screen) screenStack.peek();
			if (! scr.handleEvent(app, 65532, extra, extraData))
				return false;
			screenStack.pop();
			//EVENT_RETURN = 0xFFFC;
		}
		return true;
	}
	
	
	/**
	*  Pops one or more screens without loading the screen below.
	* @param amount The Number of screens to remove from the stack.
	* @return Success of operation
	*/
	public final boolean popScreensSilently(int amount)
	{
		// The screen left on top gets no 65531 event.
		return popScreens(amount, 0, EMPTY_ARG);
	}
	
	public final void resumeUpdates(int ignoredEvent)
	{
		// Counterpart to event 1, which sets running to false.
		running = true;
	}
	
	public static int getFrameDelta()
	{
		return frameDelta;
	}

	/*
	* Stack size
	*
	* return int size of the screen stack
	*/
	public final int getScreenCount()
	{
		return screenStack.size();
	}
	/**
	 * Sets the screenChanging flag.
	 */
	public final void requestScreenChange() {
		screenChanging = true;
	}
	
	private void setPendingScreen(Mobile.Screen scr)
	{
		// We have a pending screen change - prepare for it.
		if (screenChanging)
		{
			// Does nothing unless a screen change was requested.
			pendingScreen = scr;
		}
	}
	
	/** Clears the screen stack. */
	private void clearScreens()
	{
		screenStack.removeAllElements();
	}
	/** Upcoming screen, rendered in the next game loop. */
	private Mobile.Screen pendingScreen;
	/** Set when a screen change is requested, unset when screens are popped. */
	public boolean screenChanging = false;
	
	/**
	* Called when the MIDlet enters the foreground.
	*/
	public final void showNotify()
	{
		// Ignore input while resuming.
		ignoreInput = true;
		try
		{
			Thread.yield();
			// Blocks the calling thread for about 500 ms with input ignored before the screen is
			// told it is shown.
			Thread.sleep(500);
		}catch(Exception ex){}

		dispatchKey(3, 0);
		lastFrameTime = System.currentTimeMillis();
		paused = false;
		ignoreInput = false;
	}
	/**
	* Called when the MIDlet enters the background.
	*/
	public final void hideNotify()
	{
		// Paused is set before the hide event so the loop stops ticking before the screen hears of
		// it.
		paused = true;
		dispatchKey(2, 0);
		
		SoundPlayer sp = ResourceManager.getSoundPlayer();
		sp.stopPlayback();
	}
	
	/**
	* Called when a key is pressed.
	* Key codes other than game actions, digits, star, pound and the soft keys (-6, -7, -8)
	* are mapped to game actions.
	*/
	public final void keyPressed(int keyCode)
	{
		// Set the respective keyCode if possible.
		boolean bigSwitch=( keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND
				|| keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1
				|| keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3
				|| keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5
				|| keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7
				|| keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9);
		// Codes outside this list are turned into game actions, so screens compare arrows and fire
		// against Canvas game actions. Digits, star, pound and -6/-7/-8 arrive raw. If the mapping
		// throws, the raw code is kept.
		if ((keyCode != Canvas.UP) && (keyCode != Canvas.DOWN) && (keyCode != Canvas.LEFT) && (keyCode != Canvas.RIGHT) && (keyCode != Canvas.FIRE) && (!bigSwitch) && (keyCode != -6) && (keyCode != -7) && (keyCode != -8) && (keyCode != 0))
		{
			try
			{
				keyCode = super.getGameAction(keyCode);
			}
			catch (Exception ex) {  }//For cases what keypads dont have keycodes assigned
		}


		if (!ignoreInput) {
			System.out.println(new StringBuffer().append("keyCode:").append((char) keyCode).toString());
			dispatchKey(0x101, keyCode);
		}
	}
	/**
	* Called when a key is released.
	*/
	public final void keyReleased(int keyCode)
	{
		boolean bigSwitch = ( keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND
				|| keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1
				|| keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3
				|| keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5
				|| keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7
				|| keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9);

		if ((keyCode != Canvas.UP) && (keyCode != Canvas.DOWN) && (keyCode != Canvas.LEFT) && (keyCode != Canvas.RIGHT) && (keyCode != Canvas.FIRE) && (!bigSwitch) && (keyCode != -6) && (keyCode != -7) && (keyCode != -8) && (keyCode != 0))
		{
			try
			{
				keyCode = super.getGameAction(keyCode);
			}
			catch (Exception ex) {  }//For cases what keypads dont have gamecodes assigned
		}

		if (!ignoreInput)
		{
			dispatchKey(0x102, keyCode);
		}
	}
	/**
	 * One static slot is shared, so a nested saveClip overwrites the outer one.
	 */
	public static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}
	public static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
