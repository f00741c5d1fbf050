package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Options rows that the round reads: Overview (row 3) is whether the hole overview shows when
 * a hole starts (the aim view paints it while the controller's debugMode is 1), Gimmes (row 4) is
 * whether a ball at rest within a unit of the hole is tapped in (state 10) instead of putted
 * (state 9). Both are turned off from the main menu and back on from the pause menu.
 */
public class OptionsTest extends GameTest {

    @Test
    public void overviewAndGimmesTakeEffectInTheRound() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        for (int i = 0; i < 7; i++) {
            round.menuKey(-2, 0);
        }
        round.menuKey(81, 1); // Options
        round.menuKey(-2, 1);
        round.menuKey(-2, 1);
        round.menuKey(-2, 1);
        round.menuKey(-4, 1); // Overview: Off
        round.menuKey(-2, 1);
        round.menuKey(-4, 1); // Gimmes: Off
        round.menuKey(81, 0); // Save

        round.startQuickPlay(0);
        assertEquals(0, round.sessionInt("debugMode"));
        restAtTheHole(round);
        assertEquals(9, round.sessionInt("shotType"));

        game.key(80);
        round.menuKey(-2, 8);
        round.menuKey(-2, 8);
        round.menuKey(81, 1); // Options, on the row left last time
        round.menuKey(-4, 1); // Gimmes: On
        round.menuKey(-1, 1);
        round.menuKey(-4, 1); // Overview: On
        round.menuKey(81, 8); // Save
        round.menuKey(81, -1); // Resume
        round.waitForShotType(9);
        restAtTheHole(round);
        assertEquals(10, round.sessionInt("shotType"));
        game.key(53); // the tap-in ends the hole
        round.waitForScorecard();
        round.nextHole();
        assertEquals(2, round.hole());
        assertEquals(1, round.sessionInt("debugMode"));
    }

    /** Puts the ball at rest at the hole and ends the stroke; returns once the next shot is set up. */
    private void restAtTheHole(final RoundDriver round) throws Exception {
        Object hole = GameHarness.get(game.field("holeView"), "holePos");
        Object ball = GameHarness.get(round.session(), "course");
        GameHarness.call(ball, "placeAt", new Class<?>[] { hole.getClass() }, new Object[] { hole });
        GameHarness.call(round.session(), "setMode", new Class<?>[] { byte.class }, new Object[] { Byte.valueOf((byte) 16) });
        game.waitFor("the stroke to end", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return round.sessionInt("shotType") == 19;
            }
        });
        round.waitConfirming("the next shot set up", new GameHarness.Condition() {
            public boolean holds() {
                int type = round.sessionInt("shotType");
                return type == 9 || type == 10;
            }
        });
    }
}
