package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A tournament (Play Golf, Tournament: phase 2) seats the AI players one hole ahead with their
 * first hole scored; at the end of each of the player's holes every AI player moves on a hole
 * and the scorecard lists them all.
 */
public class TournamentTest extends GameTest {

    @Test
    public void aiPlayersPlayAlong() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.openPlayGolfSetup(3, 12);
        round.startFromSetup();
        assertEquals(2, round.sessionInt("phase"));
        assertEquals(63, round.saveInt("speedLevel"));
        byte[] flags = (byte[]) GameHarness.get(round.save(), "slotFlags");
        byte[][] strokes = (byte[][]) GameHarness.get(round.save(), "slotValues");
        assertEquals(0, flags[0]);
        for (int seat = 1; seat < 6; seat++) {
            assertEquals(1, flags[seat]);
            assertEquals(2, ((Number) GameHarness.call(round.save(), "slotStateAt",
                    new Class<?>[] { int.class }, new Object[] { Integer.valueOf(seat) })).intValue());
            assertEquals(true, strokes[seat][0] > 0);
        }

        round.playPar();
        round.waitForScorecard();
        assertEquals(5, ((Number) GameHarness.get(game.field("scorecard"), "slotCount")).intValue()); // seat 5 is listed only as the player's own
        assertEquals(1, flags[0]);
        for (int seat = 1; seat < 6; seat++) {
            assertEquals(2, flags[seat]);
            assertEquals(true, strokes[seat][1] > 0);
        }
    }

    /** A new round seats only its own players: a later Quick Play lists the player alone. */
    @Test
    public void laterRoundDropsTheSeats() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.save().getClass().getField("speedLevel").setByte(round.save(), (byte) 63); // a tournament's seats
        round.startQuickPlay(0);
        assertEquals(1 << round.saveInt("currentSlot"), round.saveInt("speedLevel"));
    }
}
