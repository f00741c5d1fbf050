package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An award's slot i is shown in the Awards viewer with title 150+i and description 168+i: a tee
 * shot holed on hole 1 (play controller stat case 24) counts in slot 13, and slot 13 reads as a
 * hole in one.
 */
public class AwardTextTest extends GameTest {

    @Test
    public void holeInOneCountsInTheSlotThatNamesIt() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.startQuickPlay(0);
        final int level = round.saveInt("difficultyLevel");
        round.holeOut();
        round.waitForScorecard();
        assertEquals(1, ((short[][]) GameHarness.get(round.save(), "cellGrid"))[13][level]);
        final Class<?>[] slot = new Class<?>[] { byte.class };
        final Object[] thirteen = new Object[] { Byte.valueOf((byte) 13) };
        assertEquals("Hole in One", GameHarness.call(game.mobile, "getTipText", slot, thirteen).toString());
        assertEquals("Hole your tee shot.", GameHarness.call(game.mobile, "formatMessage", slot, thirteen).toString());
    }
}
