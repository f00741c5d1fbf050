package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A tap-in (play state 10, the ball stopped within tap-in range) knocks the ball into the cup and
 * scores the hole like a holed putt: a tap-in for one under par counts a birdie.
 */
public class TapInTest extends GameTest {

    @Test
    public void tappedInBirdieIsCounted() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.startQuickPlay(0);
        final int level = round.saveInt("difficultyLevel");
        while (round.saveInt("progressMark") < -2) {
            round.stroke();
        }
        // Stand in for the ball stopping within tap-in range and the tap-in prompt.
        GameHarness.call(round.session(), "setMode", new Class<?>[] { byte.class }, new Object[] { Byte.valueOf((byte) 10) });
        round.waitForScorecard();
        assertEquals(1, ((short[]) GameHarness.get(round.save(), "groupMisses"))[level]);
    }
}
