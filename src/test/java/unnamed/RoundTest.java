package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing hole 1 of the shipped course (Quick Play): a drive from the tee, a landing in the pond
 * and a putt, in this order in one game, with no wind. The ball is placed for the later shots by
 * setting its rest position and starting the next shot (play mode 4) as the game does after each
 * shot. The select key held then released swings: the hold sets the power.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    private static GameHarness game;
    private static Object play; // unnamed.ShotController
    private static Object ball; // unnamed.ShotController2

    @BeforeClass
    public static void toTheFirstTee() throws Exception {
        game = GameHarness.toMainMenu();
        game.key(-2); // Quick Play
        game.key(81);
        game.waitFor("the Quick Play setup", 10000, () -> game.menuGroup() == 7);
        game.key(-2); // the course row: Bethel Park (index 2)
        game.key(-4);
        game.key(-4);
        game.key(81);
        game.waitFor("the first-time notice", 5000, () -> game.topIs("unnamed.InfoPanel"));
        game.key(81);
        final Object input = game.field("inputHandler");
        game.waitFor("the hole loaded", 30000, () -> GameHarness.get(input, "session") != null
                && num(GameHarness.get(input, "session"), "ballState") == 100);
        play = GameHarness.get(input, "session");
        ball = GameHarness.get(play, "course");
        waitForAim(5); // past the hint on the loading screen
        set(play, "aimAngleTarget", 0); // no wind
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Test
    public void test1TeeShotLandsOnTheHole() throws Exception {
        Object tee = GameHarness.get(game.field("holeView"), "teePos");
        swing(700);
        waitForAim(5, 9, 10);
        assertEquals("strokes on the hole", 1, holeStrokes());
        Object rest = GameHarness.get(ball, "restPos");
        assertTrue("the ball went 50 m down the hole", num(rest, "x") - num(tee, "x") > 50 * 16);
        int lie = num(ball, "lie");
        assertTrue("the ball lies on the course, lie " + lie, lie != 0 && lie != 8);
    }

    @Test
    public void test2WaterLandingDropsWithAPenalty() throws Exception {
        Object tee = GameHarness.get(game.field("holeView"), "teePos");
        place(num(tee, "x"), num(tee, "z"));
        waitForAim(5);
        set(play, "aimAngleTarget", 0); // no wind
        // aim 17 degrees left, at the pond on the left 150 to 190 m out
        GameHarness.call(GameHarness.get(play, "hud"), "setAngle", new Class<?>[] { int.class, boolean.class },
                new Object[] { 4 * (90 - 17), false });
        int before = holeStrokes();
        swing(1080); // about 63 % of the driver: 170 m
        game.waitFor("the water message", 20000, () -> game.topIs("unnamed.InfoPanel")
                && (num(game.top(), "selectedIndex") == 80 || dismiss()));
        waitForAim(5);
        assertEquals("the shot and a penalty stroke", before + 2, holeStrokes());
        assertTrue("the ball is dropped out of the water", num(ball, "lie") != 8);
    }

    @Test
    public void test3PuttHolesOut() throws Exception {
        Object pin = GameHarness.get(play, "aimPoint");
        place(num(pin, "x") - 20, num(pin, "z")); // 1.25 m short (16 units a metre)
        waitForAim(9); // the putting view
        game.key(81);
        waitForAim(8);
        int before = holeStrokes();
        swing(500);
        game.waitFor("the hole's end", 20000, () -> num(play, "shotType") == 26 || dismiss());
        assertEquals("strokes on the hole", before + 1, holeStrokes());
        Object save = game.field("saveSlots");
        assertEquals("score to par", holeStrokes() - 4, num(save, "bestScore"));
    }

    private static void swing(int holdMs) throws Exception {
        final Object canvas = game.canvas();
        game.waitFor("input accepted", 5000, () -> !((Boolean) GameHarness.getStatic(canvas.getClass(), "ignoreInput")).booleanValue()
                && num(game.mobile, "pendingEvent") == 0);
        final int mode = num(play, "shotType");
        GameHarness.call(canvas, "keyPressed", new Class<?>[] { int.class }, new Object[] { 53 });
        Thread.sleep(holdMs);
        GameHarness.call(canvas, "keyReleased", new Class<?>[] { int.class }, new Object[] { 53 });
        game.waitFor("the shot", 5000, () -> num(play, "shotType") != mode);
    }

    /** Waits for the play mode (5 aim, 9 putting view, 10 tap-in), dismissing the messages on the way. */
    private static void waitForAim(final int... modes) throws InterruptedException {
        game.waitFor("the next shot", 30000, () -> {
            for (int mode : modes) {
                if (num(play, "shotType") == mode && game.topIs("unnamed.GameInputHandler")) {
                    return true;
                }
            }
            return dismiss();
        });
    }

    private static boolean dismiss() throws Exception {
        if (game.topIs("unnamed.InfoPanel") || game.topIs("unnamed.GameScreen")) {
            game.key(81);
        }
        return false;
    }

    private static void place(int x, int z) throws Exception {
        Object rest = GameHarness.get(ball, "restPos");
        set(rest, "x", x);
        set(rest, "z", z);
        GameHarness.call(play, "setMode", new Class<?>[] { byte.class }, new Object[] { (byte) 4 });
        game.waitFor("the shot set up", 5000, () -> num(play, "mode") == 0 && num(play, "shotType") != 4);
    }

    private static int holeStrokes() {
        Object save = game.field("saveSlots");
        Object hole = GameHarness.call(save, "getSlotState");
        return num(GameHarness.call(save, "getSlotValue", new Class<?>[] { byte.class }, new Object[] { hole }), null);
    }

    private static int num(Object o, String field) {
        return ((Number) (field == null ? o : GameHarness.get(o, field))).intValue();
    }

    private static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }
}
