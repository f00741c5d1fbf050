package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The pause menu (menu group 8) over a round: P while aiming opens it with the shot parked, its
 * Scorecard row shows the scorecard (group 9), Resume returns to the shot; the MIDlet being
 * paused and started again (pauseApp/startApp) opens it too, and Quit Round leaves for the main
 * menu; a round played after the quit ends at the main menu, where Resume Round finds nothing
 * left to resume.
 */
public class PauseMenuTest extends GameTest {

    @Test
    public void pauseResumeAndQuit() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.startQuickPlay(0);

        game.key(80);
        game.waitFor("the pause menu", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return game.menuGroup() == 8;
            }
        });
        assertEquals(34, round.sessionInt("shotType"));
        assertEquals(1, game.screenCount());
        round.menuKey(-2, 8);
        round.menuKey(81, 9);
        round.menuKey(80, 8);
        round.menuKey(81, -1); // Resume: the selection is back on row 0
        round.waitForAim();

        GameHarness.call(game.mobile, "pauseApp");
        GameHarness.call(game.mobile, "startApp");
        game.waitFor("the pause menu after the MIDlet was paused", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return game.menuGroup() == 8;
            }
        });
        round.menuKey(-2, 8);
        round.menuKey(-2, 8);
        round.menuKey(-2, 8);
        round.menuKey(81, 0); // Quit Round

        // Quick Play again (the setup keeps the shipped course), the match type one step right:
        // the front nine, played here from its last hole.
        round.menuKey(-2, 0);
        round.menuKey(81, 7);
        for (int i = 0; i < 3; i++) {
            round.menuKey(-2, 7);
        }
        round.menuKey(-4, 7);
        round.startFromSetup();
        GameHarness.call(round.save(), "setSlotState", new Class<?>[] { byte.class }, new Object[] { Byte.valueOf((byte) 9) });
        round.playPar();
        round.waitForShotType(22);
        game.key(81);
        round.waitForShotType(28);
        round.confirmDialogs();
        game.key(81);
        game.waitFor("the main menu after the round", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return game.menuGroup() == 0;
            }
        });
        assertEquals(1, game.screenCount());
        round.menuKey(81, -1); // Resume Round: nothing left to resume
        Thread.sleep(1000);
        assertEquals(0, game.menuGroup());
        assertEquals(1, game.screenCount());
    }

    @Test
    public void resumeDropsTheChargingMeter() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.startQuickPlay(0);
        final Object canvas = game.canvas();
        game.nextFrame();
        synchronized (canvas) { // 5 held down: the meter charges
            GameHarness.call(canvas, "keyPressed", new Class<?>[] { int.class }, new Object[] { Integer.valueOf(53) });
        }
        final Object hud = GameHarness.get(round.session(), "hud");
        game.waitFor("the meter charging", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return ((Number) GameHarness.get(hud, "state")).intValue() == 3;
            }
        });
        game.key(80);
        game.waitFor("the pause menu", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return game.menuGroup() == 8;
            }
        });
        round.menuKey(81, -1); // Resume
        round.waitForAim();
        game.nextFrame();
        assertEquals(0, ((Number) GameHarness.get(hud, "state")).intValue());
    }
}
