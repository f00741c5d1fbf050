package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The saved round: a shot played, the MIDlet stopped and started again (the record stores kept),
 * the main menu's first row resumes the round on the same hole from the saved shot, at the
 * difficulty it was set up with.
 */
public class ResumeTest extends GameTest {

    @Test
    public void resumeAfterARestart() throws Exception {
        game = GameHarness.toMainMenu();
        RoundDriver round = new RoundDriver(game);
        round.save().getClass().getField("difficultyLevel").setByte(round.save(), (byte) 1); // the setup's Pro
        round.startQuickPlay(0);
        Object ball = GameHarness.get(GameHarness.get(round.session(), "course"), "restPos");
        int x = ((Number) GameHarness.get(ball, "x")).intValue() + 300;
        ball.getClass().getField("x").setInt(ball, x); // stands in for the drive's flight
        round.stroke();

        game = game.restart();
        round = new RoundDriver(game);
        round.menuKey(81, -1); // Resume Round, the selected first row
        round.nextHole();
        assertEquals(1, round.hole());
        assertEquals(1, round.saveInt("difficultyLevel"));
        assertEquals(1, ((Number) GameHarness.call(round.save(), "getSlotValue", new Class<?>[] { byte.class },
                new Object[] { Byte.valueOf((byte) 1) })).intValue());
        ball = GameHarness.get(GameHarness.get(round.session(), "course"), "restPos");
        assertEquals(x, ((Number) GameHarness.get(ball, "x")).intValue());
    }
}
