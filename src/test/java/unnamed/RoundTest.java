package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing hole 1 of the shipped course (Quick Play): a drive from the tee, a landing in the pond,
 * a shot at a target moved sideways, the next shot's target, the aim preview and a putt, each in
 * its own round started from the main menu (and quit through the pause menu after it), with no
 * wind. The ball is placed for a shot by setting its rest position and starting the next shot
 * (play mode 4) as the game does after each shot. The select key held then released swings: the
 * hold sets the power.
 */
public class RoundTest {
    private static GameHarness game;
    private RoundDriver round;
    private Object play; // unnamed.ShotController
    private Object ball; // unnamed.ShotController2

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Before
    public void toTheFirstTee() throws Exception {
        round = new RoundDriver(game);
        // The setup shows the last round's course; startQuickPlay steps from course 0 to the shipped 2.
        round.save().getClass().getField("currentCube").setByte(round.save(), (byte) 0);
        round.startQuickPlay(0);
        play = round.session();
        ball = GameHarness.get(play, "course");
        set(play, "aimAngleTarget", 0); // no wind
    }

    /** Quits the round from the pause menu (after the scorecard if the hole has ended). */
    @After
    public void toTheMainMenu() throws Exception {
        if (num(play, "shotType") == 26 || !game.topIs("unnamed.GameInputHandler")) {
            round.waitForScorecard();
            round.nextHole();
        }
        game.key(80);
        game.waitFor("the pause menu", 5000, () -> game.menuGroup() == 8);
        round.menuKey(-2, 8);
        round.menuKey(-2, 8);
        round.menuKey(-2, 8);
        round.menuKey(81, 0); // Quit Round
    }

    @Test
    public void teeShotLandsOnTheHole() throws Exception {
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
    public void waterLandingDropsWithAPenalty() throws Exception {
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
    public void shotGoesToTheMovedTarget() throws Exception {
        Object from = GameHarness.get(ball, "restPos");
        int x0 = num(from, "x"), z0 = num(from, "z");
        game.key(81); // target mode
        waitForAim(6);
        GameHarness.call(game.canvas(), "keyPressed", new Class<?>[] { int.class }, new Object[] { 52 });
        Thread.sleep(1000); // the target moves left
        GameHarness.call(game.canvas(), "keyReleased", new Class<?>[] { int.class }, new Object[] { 52 });
        game.key(81);
        waitForAim(5);
        Object target = GameHarness.get(play, "ballPos"); // in 1/16 units
        double aim = Math.atan2(num(target, "z") - 16 * z0, num(target, "x") - 16 * x0);
        swing(1080);
        waitForAim(5, 9, 10);
        Object rest = GameHarness.get(ball, "restPos");
        double shot = Math.atan2(num(rest, "z") - z0, num(rest, "x") - x0);
        assertEquals("the shot's direction (degrees)", Math.toDegrees(aim), Math.toDegrees(shot), 1);
    }

    @Test
    public void nextShotsTargetIsItsClubsLandingByThePin() throws Exception {
        Object pin = GameHarness.get(play, "aimPoint");
        place(num(pin, "x") - 80 * 16, num(pin, "z")); // 80 m short, after the tee's driver at full power
        waitForAim(5);
        Object target = GameHarness.get(play, "ballPos"); // in 1/16 units
        double fromPin = Math.hypot(num(target, "x") / 16.0 - num(pin, "x"), num(target, "z") / 16.0 - num(pin, "z"));
        assertEquals("the target's distance from the pin (m)", 0, fromPin / 16, 10);
    }

    @Test
    public void aimPreviewScalesTheClubByThePowerOnce() throws Exception {
        waitForAim(5);
        Object hud = GameHarness.get(play, "hud");
        Object club = ((Object[]) GameHarness.get(hud, "clubs"))[num(GameHarness.call(hud, "getClubIndex"), null)];
        Object direction = GameHarness.get(hud, "position");
        synchronized (game.canvas()) {
            int atHalfPower = previewLift(club, direction, 50);
            int top = num(club, "top"), right = num(club, "right");
            set(club, "top", top / 2); // the club's reach halved, at full power
            set(club, "right", right / 2);
            int halfClub = previewLift(club, direction, 100);
            set(club, "top", top);
            set(club, "right", right);
            assertEquals("the preview's launch lift", halfClub, atHalfPower);
        }
    }

    @Test
    public void puttHolesOut() throws Exception {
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

    private void swing(int holdMs) throws Exception {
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
    private void waitForAim(final int... modes) throws InterruptedException {
        game.waitFor("the next shot", 30000, () -> {
            for (int mode : modes) {
                if (num(play, "shotType") == mode && game.topIs("unnamed.GameInputHandler")) {
                    return true;
                }
            }
            return dismiss();
        });
        game.nextFrame(); // the step that entered the mode has set it up (the target, the view)
    }

    private static boolean dismiss() throws Exception {
        if (game.topIs("unnamed.InfoPanel") || game.topIs("unnamed.GameScreen")) {
            game.key(81);
        }
        return false;
    }

    private void place(int x, int z) throws Exception {
        Object rest = GameHarness.get(ball, "restPos");
        set(rest, "x", x);
        set(rest, "z", z);
        GameHarness.call(play, "setMode", new Class<?>[] { byte.class }, new Object[] { (byte) 4 });
        game.waitFor("the shot set up", 5000, () -> num(play, "mode") == 0 && num(play, "shotType") != 4);
    }

    private int previewLift(Object club, Object direction, int power) {
        GameHarness.call(ball, "predictPoint", new Class<?>[] { club.getClass(), direction.getClass(), int.class, int.class },
                new Object[] { club, direction, num(club, "margin"), power });
        return num(GameHarness.get(ball, "spin"), "y");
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
