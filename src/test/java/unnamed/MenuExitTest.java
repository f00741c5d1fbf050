package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu: its last row opens the exit dialog, and yes ends the MIDlet.
 */
public class MenuExitTest {

    private GameHarness game;

    @After
    public void stop() {
        if (game != null && MIDletBridge.getCurrentMIDlet() == game.mobile) {
            game.stop();
        }
    }

    @Test
    public void exitDialogEndsTheMidlet() throws Exception {
        game = GameHarness.toMainMenu();
        game.key(1); // up from the first row wraps to Exit
        game.key(81);
        game.waitFor("the exit dialog", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return game.topIs("unnamed.InfoPanel");
            }
        });
        assertEquals(207, ((Number) GameHarness.get(game.top(), "selectedIndex")).intValue());
        game.key(81);
        game.waitFor("the MIDlet to end", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != game.mobile;
            }
        });
    }
}
