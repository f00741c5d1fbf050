package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Quick start: select on the main menu's Quick Play row starts a round at once (a locked course
 * gives way to course 2); before the first round the welcome notice comes first. The round itself
 * is not followed here.
 */
public class QuickStartTest extends GameTest {

    @Test
    public void selectOnQuickPlayRequestsTheRound() throws Exception {
        game = GameHarness.toMainMenu();
        game.key(6); // down to Quick Play
        game.key(53); // select: the row's own action, not the soft key's set-up screen
        game.waitFor("the welcome notice", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return game.topIs("unnamed.InfoPanel");
            }
        });
        assertEquals(215, ((Number) GameHarness.get(game.top(), "selectedIndex")).intValue());
        Object save = game.field("saveSlots");
        assertEquals(2, ((Number) GameHarness.get(save, "currentCube")).intValue());
        game.key(81);
        game.waitFor("the round", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return game.topIs("unnamed.GameInputHandler") || game.topIs("unnamed.GameScreen");
            }
        });
    }
}
