package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A front-nine round (match type 1) holes 1 to 9 only; holing out on hole 9 ends the round: the
 * final scorecard (state 22), the awards list with the round's score (state 28), then the main
 * menu with the session dropped and the nine-hole rounds tally in tw.dat grown. The awards list is
 * drawn in the HUD font inside a panel whose height ShotController counts in that font's lines:
 * the page holds every award of the round.
 */
public class RoundEndTest extends GameTest {

    @Test
    public void frontNineEndsAfterHoleNineWithEveryAwardOnThePage() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.startQuickPlay(1);
        assertEquals(1, round.hole());
        assertEquals(511, round.saveInt("elapsedTicks"));

        // Stand in for holes 1 to 8: the player is on hole 9.
        GameHarness.call(round.save(), "setSlotState", new Class<?>[] { byte.class }, new Object[] { Byte.valueOf((byte) 9) });
        // At least two awards (texts 150 and 161) besides those the round gives.
        GameHarness.call(round.save(), "addFlags", new Class<?>[] { int.class }, new Object[] { Integer.valueOf(3) });
        round.playPar();
        round.waitForShotType(22);
        assertEquals(0, round.saveInt("bestScore"));
        game.key(81);
        round.waitForShotType(28);
        round.confirmDialogs();
        final Object font = GameHarness.get(round.session(), "arrowsSprite");
        game.waitFor("the awards wrapped", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return ((Number) GameHarness.get(font, "lineCount")).intValue() >= 2;
            }
        });
        assertEquals(GameHarness.get(font, "lineCount"), GameHarness.get(font, "pageLines"));
        game.key(81);
        game.waitFor("the main menu", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return game.menuGroup() == 0;
            }
        });
        assertNull(round.session());
        // tw.dat: the nine-hole rounds tally depthSamples[0] (offset 466, big-endian short).
        Method load = game.mobile.getClass().getClassLoader().loadClass("unnamed.Storage")
                .getDeclaredMethod("loadFromPath", String.class);
        byte[] file = (byte[]) load.invoke(null, "tw.dat");
        assertEquals(1, (file[466] << 8) | (file[467] & 255));
    }

    @Test
    public void awardSixtyGoesInFrontOfTheLogAndAMedalCountsOnce() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.startQuickPlay(0);
        Object session = round.session();
        Object save = round.save();
        synchronized (game.canvas()) {
            for (byte code : new byte[] { 31, 32, 60 }) {
                GameHarness.call(session, "appendLog", new Class<?>[] { byte.class }, new Object[] { Byte.valueOf(code) });
            }
            byte[] log = (byte[]) GameHarness.get(session, "actionStack");
            assertEquals(3, ((Number) GameHarness.get(session, "actionStackTop")).intValue());
            assertEquals(60, log[0]);
            assertEquals(31, log[1]);
            assertEquals(32, log[2]);

            int cube = ((Number) GameHarness.get(save, "currentCube")).intValue();
            byte[][][] grid = (byte[][][]) GameHarness.get(save, "cubeGrid");
            ((byte[]) GameHarness.get(save, "cubeFlags"))[cube] = 3; // medals of difficulties 0 and 1 won
            for (int row = 0; row < 4; row++) {
                grid[row][cube][0] = 1;
            }
            GameHarness.call(session, "applyStatEvent", new Class<?>[] { int.class, int.class }, new Object[] { Integer.valueOf(64), Integer.valueOf(0) });
            assertEquals(1, grid[3][cube][0]);
        }
    }
}
