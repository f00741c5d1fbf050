/*
 * Runs a game loop on its own thread that, about every 60 ms, sends an update event to the screen
 * on top of a stack. When a repaint has been requested, it also sends a draw event to the
 * remembered screen and flushes the canvas. Pushes and pops go through event handshakes: the
 * outgoing top screen must accept event 65532 before the change happens, and the incoming screen
 * gets 65531. showNotify and hideNotify pause or resume the loop and forward commands 3 and 2
 * through handleCommand, which also routes the 257 and 258 key commands built by keyPressed and
 * keyReleased. runTimer and handleCommand are synchronized on the view, so an update and an input
 * event never run at the same time.
 */
package unnamed;

import FendaRio.EASports.Constants;
import FendaRio.EASports.Mobile;
import FendaRio.EASports.ResumeHandler;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main application canvas: runs the game loop and keeps a stack of screens.
 */
public final class GameView extends GameCanvas implements Constants, Runnable {
    /**
     * Takes over the full screen, waits half a second, records the MIDlet, graphics and start
     * time, and only then starts the loop thread, because run reads midlet, graphics and
     * lastFrameMillis from its first pass.
     */
    public GameView(Mobile midlet, int frameRate) {
        super(false);
        this.setFullScreenMode(true);

        try {
            // Blocks the calling thread for 500 ms before any field is set; an interruption is
            // swallowed and construction continues.
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        this.midlet = midlet;
        Math.max(30, 30);
        this.updating = true;
        this.graphics = this.getGraphics();
        this.frameStart = System.currentTimeMillis();
        // Seeding lastFrameMillis here makes the first frameTime the time since construction; left
        // at 0, now minus 0 cast to int would give a meaningless huge value.
        lastFrameMillis = this.frameStart;
        this.paused = false;
        (new Thread(this)).start();
    }

    /**
     * Returns the cached Graphics instance.
     */
    public final Graphics getGraphics2() {
        return graphics;
    }

    /**
     * Returns the top screen on the stack, or {@code null}.
     */
    public final Screen peekScreen() {
        if (screens.empty()) {
            return null;
        }

        return (Screen) screens.peek();
    }

    /**
     * Each active pass measures frameTime as the gap since the previous update, runs the update,
     * and draws if asked, then sleeps 60 ms minus the work time but never less than 30 ms: 20 ms
     * of work sleeps 40 ms, and 45 ms of work sleeps 30 ms. While paused, a pass only sleeps 60 ms
     * and leaves lastFrameMillis alone, so showNotify resets it. Any Throwable that escapes ends
     * the thread after printing it.
     */
    public final void run() {
        try {
            while (true) {
                if (!this.paused) {
                    this.frameStart = System.currentTimeMillis();
                    if (this.updating) {
                        // Input is accepted again on every update pass, even if showNotify set
                        // ignoreInput.
                        ignoreInput = false;
                        now = System.currentTimeMillis();
                        // The int cast is read by getFrameTime, so screens can scale movement by
                        // the real gap between updates.
                        frameTime = (int) (now - lastFrameMillis);
                        lastFrameMillis = now;
                        this.runTimer();
                        // Both conditions are needed; repaintRequested stays true until
                        // popScreenWithData clears it, so the recorded screen is redrawn on every
                        // pass until then.
                        if (this.repaintRequested && this.repaintScreen != null) {
                            // Graphics is fetched again before each draw rather than reusing the
                            // field as it was.
                            this.graphics = this.getGraphics();
                            this.repaintScreen.handleEvent(this.midlet, 65530, 0, this.graphics);
                            this.flushGraphics();
                        }
                    }

                    long elapsed = System.currentTimeMillis() - this.frameStart;

                    try {
                        Thread.sleep(Math.max(30L, 60L - elapsed));
                        continue;
                    } catch (InterruptedException e) {
                        continue;
                    }
                }

                try {
                    Thread.sleep(60L);
                } catch (InterruptedException e) {
                    continue;
                }
            }
        } catch (Throwable t) {
            System.out.println(t);
            t.printStackTrace();
        }
    }

    /**
     * Sends the update event to the top-most screen and keeps it for repainting.
     */
    private synchronized void runTimer() {
        GameView self = this;
        GameView view = this;
        // The stack is checked again after the update so peek is never called on an empty stack;
        // whichever screen is on top afterwards becomes the repaint target.
        if (!screens.empty()) {
            Screen top = (Screen) view.screens.peek();
            top.handleEvent(view.midlet, 65535, 0, NO_ARG);
            if (!view.screens.empty()) {
                view.setPendingScreen((Screen) view.screens.peek());
            }
        }
    }

    /**
     * Track size mismatches for custom-size canvases and reset the clip.
     */
    protected final void sizeChanged(int width, int height) {
        // Only exactly 320 by 213 clears sizeMismatch and resets the clip; any other size sets the
        // flag and leaves the clip untouched. graphics can still be null if this arrives before
        // the constructor fetches it, for example from setFullScreenMode.
        if (width != 320 || height != 213) {
            this.sizeMismatch = true;
        } else {
            this.sizeMismatch = false;
            if (this.graphics != null) {
                this.graphics.setClip(0, 0, 320, 213);
            }
        }
    }

    /**
     * Handles lifecycle commands (1 = exit, 2 = hide, 3 = show), forwards other
     * events to the active screen, and returns whether the event was consumed.
     */
    public final synchronized boolean handleCommand(int command, int param) {
        // Every lifecycle case returns false whatever the screen answers; only the default case
        // returns the screen's own result.
        boolean consumed = false;
        if (screens.empty()) {
            return false;
        } else {
            Screen top = (Screen) screens.peek();
            switch (command) {
                case 0:
                    return false;
                case 1:
                    // Stop updates, notify the top screen and clear the stack.
                    this.updating = false;
                    top.handleEvent(this.midlet, 65532, param, null);
                    GameView view = this;
                    // After this, updates stay off until resumeUpdates is called, though screens
                    // can still be pushed.
                    screens.removeAllElements();
                    return false;
                case 2:
                    top.handleEvent(this.midlet, 65533, param, null);
                    return false;
                case 3:
                    top.handleEvent(this.midlet, 65534, param, null);
                    return false;
                default:
                    // Key events are dropped while the MIDlet locks input; others go to the current screen.
                    Mobile mobile = Mobile.getInstance();
                    // Only key commands 257 and 258 are blocked by inputLock; every other command
                    // always reaches the screen. The screen is recorded for repainting even when
                    // the key was dropped.
                    if (command != 257 && command != 258 || mobile.inputLock == 0) {
                        consumed = top.handleEvent(this.midlet, command, param, null);
                    }
                    this.setPendingScreen(top);
                    break;
            }

            return consumed;
        }
    }

    /**
     * Pushes a new screen with zero data.
     */
    public final boolean pushScreen(Screen screen) {
        return this.pushScreenWithData(screen, 0, NO_ARG);
    }

    /**
     * Pushes a screen with an integer flag only.
     */
    public final boolean pushScreenWithFlag(Screen screen, int flag) {
        return this.pushScreenWithData(screen, flag, NO_ARG);
    }

    /**
     * The current top screen must accept 65532 first; if it refuses, nothing changes. The new
     * screen then gets 65531 and is pushed only if it accepts, and the old screen stays on the
     * stack below it. Stack.push returns its argument, so the null check passes for any non-null
     * screen.
     */
    public final boolean pushScreenWithData(Screen screen, int flag, Object data) {
        Screen current = null;
        boolean accepted = false;
        if (!screens.empty()) {
            current = (Screen) screens.peek();
            accepted = current.handleEvent(this.midlet, 65532, flag, data);
        }

        // A null current means the stack was empty, so the first screen needs no handshake with
        // anyone below it.
        if (current != null && !accepted) {
            return accepted;
        } else if (screen.handleEvent(this.midlet, 65531, flag, data) && screens.push(screen) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pops the top screen and notifies the screen below it that it is shown again.
     */
    public final boolean popScreenWithData(int count, Object data) {
        // Clearing the flag stops the loop from drawing the popped screen; a screen must call
        // requestRepaint again to be drawn.
        this.repaintRequested = false;
        if (screens.empty()) {
            return false;
        } else {
            Screen top = (Screen) screens.peek();
            // A top screen that refuses 65532 stays on the stack, and false is returned with
            // nothing popped.
            if (!top.handleEvent(this.midlet, 65532, count, data)) {
                return false;
            } else {
                screens.pop();
                Screen below;
                // The pop has already happened here, so false from a refusing screen below does
                // not mean the stack is unchanged. An empty stack after the pop counts as success.
                if (!screens.empty() && !(below = (Screen) screens.peek()).handleEvent(this.midlet, 65531, count, data)) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    public final boolean popCurrentScreen() {
        return this.popScreenWithData(0, NO_ARG);
    }

    /**
     * Pops one screen and passes count only as the event parameter to the screens involved.
     */
    public final boolean popScreensTo(int count) {
        return this.popScreenWithData(count, NO_ARG);
    }

    /**
     * Pops the given number of screens, stopping when a screen refuses to close.
     */
    public final boolean popScreens(int count) {
        // Each screen gets 65532 with parameter 0. Unlike popScreenWithData, no screen below
        // receives 65531 and repaintRequested is untouched. Returns false if the stack runs out
        // before count screens are popped; a count of 0 or less returns true with no change.
        for (int i = 0; i < count; i++) {
            if (screens.empty()) {
                return false;
            }
            Screen top = (Screen) screens.peek();
            if (!top.handleEvent(this.midlet, 65532, 0, NO_ARG)) {
                return false;
            }
            screens.pop();
        }
        return true;
    }

    /**
     * The flag argument is ignored; this only turns updates back on after command 1 turned them
     * off.
     */
    public final void resumeUpdates(int flag) {
        this.updating = true;
    }

    /**
     * Returns the last measured frame time.
     */
    public static int getFrameTime() {
        return frameTime;
    }

    /**
     * Returns the size of the screen stack.
     */
    public final int getScreenCount() {
        return this.screens.size();
    }

    /**
     * Marks that a repaint is needed on the next update.
     */
    public final void requestRepaint() {
        // The flag stays set until the next popScreenWithData.
        this.repaintRequested = true;
    }

    private void setPendingScreen(Screen screen) {
        // While no repaint is requested, repaintScreen keeps whichever screen it last recorded.
        if (this.repaintRequested) {
            this.repaintScreen = screen;
        }
    }

    /**
     * ignoreInput blocks key events during the 500 ms wait and the command 3 handoff.
     * lastFrameMillis is reset so the first frameTime after resuming does not include the hidden
     * period. shown makes the next key press call ResumeHandler.resumeIfPlaying once.
     */
    public final void showNotify() {
        ignoreInput = true;

        try {
            Thread.yield();
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        this.handleCommand(3, 0);
        lastFrameMillis = System.currentTimeMillis();
        this.paused = false;
        ignoreInput = false;
        shown = true;
    }

    public final void hideNotify() {
        // paused is set first so the loop stops updating before the screen handles command 2; the
        // sound player is stopped afterwards.
        this.paused = true;
        this.handleCommand(2, 0);
        SoundPlayer player = ResourceManager.getSoundPlayer();
        SoundPlayer player2 = player;
        SoundPlayer player3 = player;
        player.stop();
    }

    /**
     * Codes from 'H' to 'y' that match a case are replaced by the code the switch gives, and other
     * codes in that range pass unchanged. Code 8 is ignored entirely. Codes outside the listed set
     * go through getGameAction, and an exception there leaves the code as it was. The result is
     * sent as command 257 unless input is ignored.
     */
    public final void keyPressed(int key) {
        if (key >= 'H' && key <= 'y') {
            int mapped = key;
            switch(key) {
                case 72:
                    mapped = 35;
                    break;
                case 89:
                    mapped = 42;
                    break;
                case 98:
                    mapped = 56;
                    break;
                case 102:
                    mapped = 52;
                    break;
                case 103:
                    mapped = 53;
                    break;
                case 104:
                    mapped = 54;
                    break;
                case 109:
                    mapped = 48;
                    break;
                case 110:
                    mapped = 57;
                    break;
                case 114:
                    mapped = 49;
                    break;
                case 116:
                    mapped = 50;
                    break;
                case 118:
                    mapped = 55;
                    break;
                case 121:
                    mapped = 51;
            }

            key = mapped;
        }

        if (key != 8) {
            if (key != 1 && key != 6 && key != 2 && key != 5 && key != 8 && key != 48 && key != 49 && key != 50 && key != 51 && key != 52 && key != 53 && key != 54 && key != 55 && key != 56 && key != 57 && key != 42 && key != 35 && key != 81 && key != 80 && key != -8 && key != 0) {
                try {
                    key = this.getGameAction(key);
                } catch (Exception e) {
                }
            }

            if (!ignoreInput) {
                this.handleCommand(257, key);
            }

            // This runs even when ignoreInput dropped the key, so the first press after showNotify
            // always triggers the resume check.
            if (shown) {
                ResumeHandler.resumeIfPlaying();
                shown = false;
            }

        }
    }

    /**
     * Uses the same code translation as keyPressed and sends command 258, but skips the shown and
     * resume handling.
     */
    public final void keyReleased(int key) {
        if (key >= 'H' && key <= 'y') {
            int mapped = key;
            switch(key) {
                case 72:
                    mapped = 35;
                    break;
                case 89:
                    mapped = 42;
                    break;
                case 98:
                    mapped = 56;
                    break;
                case 102:
                    mapped = 52;
                    break;
                case 103:
                    mapped = 53;
                    break;
                case 104:
                    mapped = 54;
                    break;
                case 109:
                    mapped = 48;
                    break;
                case 110:
                    mapped = 57;
                    break;
                case 114:
                    mapped = 49;
                    break;
                case 116:
                    mapped = 50;
                    break;
                case 118:
                    mapped = 55;
                    break;
                case 121:
                    mapped = 51;
            }

            key = mapped;
        }

        if (key != 8) {
            if (key != 1 && key != 6 && key != 2 && key != 5 && key != 8 && key != 48 && key != 49 && key != 50 && key != 51 && key != 52 && key != 53 && key != 54 && key != 55 && key != 56 && key != 57 && key != 42 && key != 35 && key != 81 && key != 80 && key != -8 && key != 0) {
                try {
                    key = this.getGameAction(key);
                } catch (Exception e) {
                }
            }

            if (!ignoreInput) {
                this.handleCommand(258, key);
            }

        }
    }

    /**
     * The saved rectangle is static, so one slot is shared by every caller; a second save
     * overwrites the first.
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

    /**
     * Milliseconds between the last two update passes, written only by the loop thread.
     */
    public static int frameTime;
    private static long lastFrameMillis;
    private static long now;
    private Graphics graphics;
    public boolean sizeMismatch;
    /**
     * Static and checked by both key handlers before they forward anything.
     */
    public static boolean ignoreInput;
    private Stack screens = new Stack();
    private Mobile midlet;
    private boolean repaintRequested;
    private boolean updating;
    /**
     * The screen the loop draws, set only through setPendingScreen.
     */
    private Screen repaintScreen;
    public boolean paused;
    private long frameStart;
    /**
     * The default data argument for the push and pop helpers.
     */
    public static final Integer NO_ARG = new Integer(0);
    public static boolean shown = false;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
}
