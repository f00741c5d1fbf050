package unnamed;

import org.junit.After;

/** A test class whose test starts the game (GameHarness) in `game`; the game is destroyed after it. */
public abstract class GameTest {

    protected GameHarness game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }
}
