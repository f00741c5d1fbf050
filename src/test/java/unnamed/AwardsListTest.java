package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The awards list at the round's end (state 28) is drawn in the HUD font inside a panel whose
 * height ShotController counts in that font's lines: the page holds every award of the round.
 */
public class AwardsListTest extends GameTest {

    @Test
    public void roundEndPageHoldsEveryAward() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.startQuickPlay(1);
        GameHarness.call(round.save(), "setSlotState", new Class<?>[] { byte.class }, new Object[] { Byte.valueOf((byte) 9) });
        // At least two awards (texts 150 and 161) besides those the round gives.
        GameHarness.call(round.save(), "addFlags", new Class<?>[] { int.class }, new Object[] { Integer.valueOf(3) });
        round.playPar();
        round.waitForShotType(22);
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
    }
}
