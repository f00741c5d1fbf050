package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * First start, as a user goes through it: the intro's language menu (golf.jad's Force-Locale
 * "menu"; fresh RMS), the sound prompt, the two logos (4200 + 3200 ms of frame time), the first
 * load, and the main menu.
 */
public class StartTest extends GameTest {

    private Object intro() {
        return game.topIs("unnamed.MainMenuScreen") ? game.top() : null;
    }

    private int introState() {
        Object intro = intro();
        return intro == null ? -1 : ((Number) GameHarness.get(intro, "state")).intValue();
    }

    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        game = GameHarness.start();
        game.waitFor("the language menu", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return introState() == 0;
            }
        });

        game.answerIntro(0, 81); // Q: the first row, English
        game.waitFor("the sound prompt", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return introState() == 1;
            }
        });
        Object save = game.field("saveSlots");
        assertEquals(1, ((Number) GameHarness.get(save, "language")).intValue());

        game.answerIntro(1, 80); // P: sound off
        game.waitFor("the first logo", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return introState() == 2;
            }
        });
        assertEquals(0, ((Number) GameHarness.get(save, "soundOn")).intValue());

        // The logos take 7.4 s of frame time, then the first load runs behind the loading screen.
        game.waitFor("the main menu", 60000, new GameHarness.Condition() {
            public boolean holds() {
                if (!game.topIs("FendaRio.EASports.GameController")) {
                    return false;
                }
                Object menuScreen = GameHarness.get(game.top(), "currentScreen");
                Object menu = menuScreen == null ? null : GameHarness.get(menuScreen, "menu");
                return menu != null && ((Number) GameHarness.get(menu, "current")).intValue() == 0;
            }
        });
        assertTrue(game.top() == game.field("view"));
        assertEquals(1, game.screenCount());
    }
}
