package unnamed;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window (fresh in-memory RMS) on target/classes and
 * golf.jad, and drives it as a user would: keys into the canvas, then waits for a state.
 * The game's classes come from MicroEmulator's MIDlet class loader, so they are reached only by
 * reflection here; a test must not name them as types. One start per JVM (fork per test class).
 */
public final class GameHarness {

    /** A state to wait for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The running FendaRio.EASports.Mobile. */
    public final Object mobile;

    private GameHarness(Object mobile) {
        this.mobile = mobile;
    }

    /** Starts the MIDlet on a 240x260 device and returns once startApp has run. */
    public static GameHarness start() {
        System.setProperty("java.awt.headless", "true");
        String base = System.getProperty("basedir", System.getProperty("user.dir"));
        Headless.main(new String[] { "--resizableDevice", "240", "260",
                "--appclasspath", new File(base, "target/classes").getAbsolutePath(),
                "--propertiesjad", new File(base, "golf.jad").getAbsolutePath(),
                "FendaRio.EASports.Mobile" });
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("FendaRio.EASports.Mobile")) {
            throw new AssertionError("MIDlet did not start: " + midlet);
        }
        return new GameHarness(midlet);
    }

    /**
     * Starts the MIDlet and goes through the intro as a new user does (English, sound off, the
     * logos, the first load); returns once the main menu (MenuScreen group 0) is on top.
     */
    public static GameHarness toMainMenu() throws InterruptedException {
        return start().intro(0);
    }

    /**
     * Stops the MIDlet and starts it again in the same emulator, its record stores kept, as a user
     * does; answers the sound prompt and returns once the main menu is on top.
     */
    public GameHarness restart() throws InterruptedException {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new GameHarness(MIDletBridge.getCurrentMIDlet()).intro(1);
    }

    /**
     * The intro from its state (0 the language menu, 1 the sound prompt) to the main menu; if that
     * fails, stops the MIDlet, which the test does not hold yet.
     */
    private GameHarness intro(int state) throws InterruptedException {
        try {
            if (state == 0) {
                answerIntro(0, 81); // the language menu: English
            }
            answerIntro(1, 80); // the sound prompt: off
            waitFor("the main menu", 60000, new Condition() {
                public boolean holds() {
                    return menuGroup() == 0;
                }
            });
            return this;
        } catch (AssertionError e) {
            stop();
            throw e;
        }
    }

    /**
     * Presses the key on the intro in this state until it is taken: the intro drops it while the
     * canvas's showNotify, late on a busy machine, holds input (the sound choice sets a deadline).
     */
    public void answerIntro(final int state, final int keyCode) throws InterruptedException {
        waitForIntro(state);
        waitFor("intro state " + state + " to take key " + keyCode, 10000, new Condition() {
            public boolean holds() throws InterruptedException {
                if (introAt(state)) {
                    key(keyCode);
                }
                return !introAt(state);
            }
        });
    }

    /** Whether the intro shows this state with no choice taken yet. */
    private boolean introAt(int state) {
        return topIs("unnamed.MainMenuScreen") && ((Number) get(top(), "state")).intValue() == state
                && ((Number) get(top(), "deadline")).longValue() == 0;
    }

    private void waitForIntro(final int state) throws InterruptedException {
        waitFor("intro state " + state, 5000, new Condition() {
            public boolean holds() {
                return topIs("unnamed.MainMenuScreen") && ((Number) get(top(), "state")).intValue() == state;
            }
        });
    }

    /** The MenuScreen on the menu host (GameController), or null while another screen is on top. */
    public Object menuScreen() {
        Object top = top();
        return top != null && top.getClass().getName().equals("FendaRio.EASports.GameController")
                ? get(top, "currentScreen") : null;
    }

    /** The menu group MenuScreen shows (tw.mnu numbering), or -1. */
    public int menuGroup() {
        Object menuScreen = menuScreen();
        Object menu = menuScreen == null ? null : get(menuScreen, "menu");
        return menu == null ? -1 : ((Number) get(menu, "current")).intValue();
    }

    /** A field of Mobile (canvas, view, saveSlots, strings, ...). */
    public Object field(String name) {
        return get(mobile, name);
    }

    /** The canvas (unnamed.Defaults). */
    public Object canvas() {
        return field("canvas");
    }

    /** The screen on top of the canvas stack, or null. */
    public Object top() {
        return call(canvas(), "currentScreen");
    }

    public int screenCount() {
        return ((Number) call(canvas(), "getScreenCount")).intValue();
    }

    /** Whether the top screen's class has this name. */
    public boolean topIs(String className) {
        Object top = top();
        return top != null && top.getClass().getName().equals(className);
    }

    /**
     * Presses and releases a key, as the device does, once the frame step under way has ended (it
     * may be setting up the screen just seen) and the game takes input again (the canvas drops keys
     * while Defaults.ignoreInput is set or a soft-key command is pending). The key goes in while the
     * frame loop waits between two steps, held on the canvas's lock.
     */
    public void key(final int keyCode) throws InterruptedException {
        final Object canvas = canvas();
        final Class<?> type = canvas.getClass();
        nextFrame();
        waitFor("input accepted for key " + keyCode + " between two frame steps", 10000, new Condition() {
            public boolean holds() throws InterruptedException {
                synchronized (canvas) { // the lock of dispatchEvent and of the frame loop's step
                    for (int i = 0; i < 50 && !blockedOn(canvas); i++) {
                        Thread.sleep(2);
                    }
                    if (!blockedOn(canvas) || ((Boolean) getStatic(type, "ignoreInput")).booleanValue()
                            || ((Number) field("pendingEvent")).intValue() != 0) {
                        return false;
                    }
                    call(canvas, "keyPressed", new Class<?>[] { int.class }, new Object[] { Integer.valueOf(keyCode) });
                    call(canvas, "keyReleased", new Class<?>[] { int.class }, new Object[] { Integer.valueOf(keyCode) });
                    return true;
                }
            }
        });
    }

    /** Whether a thread (the frame loop) waits for this lock. */
    private static boolean blockedOn(Object lock) {
        int id = System.identityHashCode(lock);
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            if (info.getThreadState() == Thread.State.BLOCKED && info.getLockInfo() != null
                    && info.getLockInfo().getIdentityHashCode() == id) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the frame loop's next step: the one under way (a screen seen half set up) has ended. */
    public void nextFrame() throws InterruptedException {
        final Class<?> type = canvas().getClass();
        final Object tick = getStatic(type, "lastTick");
        waitFor("the next frame", 5000, new Condition() {
            public boolean holds() {
                return !getStatic(type, "lastTick").equals(tick);
            }
        });
    }

    /** Polls every 20 ms until the condition holds; fails after timeoutMs. */
    public void waitFor(String what, long timeoutMs, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(20);
        }
        AssertionError error = new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what
                + "; top screen " + describe(top()) + ", " + screenCount() + " on the stack");
        if (last != null) {
            error.initCause(last);
        }
        throw error;
    }

    /** Stops the frame loop's stepping (dispatch kind 1) and destroys the MIDlet. */
    public void stop() {
        call(canvas(), "dispatchEvent", new Class<?>[] { int.class, int.class },
                new Object[] { Integer.valueOf(1), Integer.valueOf(0) });
        call(mobile, "destroyApp", new Class<?>[] { boolean.class }, new Object[] { Boolean.TRUE });
    }

    private static String describe(Object o) {
        return o == null ? "none" : o.getClass().getName();
    }

    /** A field of any object, declared in its class or a superclass, private or not. */
    public static Object get(Object target, String name) {
        try {
            return findField(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class. */
    public static Object getStatic(Class<?> type, String name) {
        try {
            return findField(type, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a no-argument method. */
    public static Object call(Object target, String name) {
        return call(target, name, new Class<?>[0], new Object[0]);
    }

    /** Calls a method declared in the object's class or a superclass, protected or private too. */
    public static Object call(Object target, String name, Class<?>[] types, Object[] args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                // A method handle, not Method.invoke: after a few calls Method.invoke defines an
                // accessor class in the game's class loader, which MicroEmulator's loader refuses.
                Object[] all = new Object[args.length + 1];
                all[0] = target;
                System.arraycopy(args, 0, all, 1, args.length);
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Throwable e) {
                throw new AssertionError(name + " failed: " + e, e);
            }
        }
        throw new AssertionError("no method " + name + " on " + target.getClass().getName());
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " on " + type.getName());
    }
}
