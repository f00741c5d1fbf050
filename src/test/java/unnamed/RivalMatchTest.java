package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A rival match (event type 1, phase 3): the front nine against the event's rival seat, who
 * starts on hole 1 beside the player and is scored on each hole the player finishes. The shipped
 * course reaches its match (the back nine) after two won challenges (EventTest), so the test sets
 * the first event's type and rival.
 */
public class RivalMatchTest extends GameTest {

    @Test
    public void rivalPlaysTheFrontNineAlongside() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        startFrontNineMatch(round);
        assertEquals(3, round.sessionInt("phase"));
        assertEquals(511, round.saveInt("elapsedTicks"));
        assertEquals(3, round.saveInt("speedLevel"));
        assertEquals(1, round.hole());

        round.playPar();
        round.waitForScorecard();
        assertEquals(2, ((Number) GameHarness.get(game.field("scorecard"), "slotCount")).intValue());
        assertEquals(1, ((byte[]) GameHarness.get(round.save(), "slotFlags"))[1]);
        assertTrue(((byte[][]) GameHarness.get(round.save(), "slotValues"))[1][0] > 0);
        assertEquals(2, ((Number) GameHarness.call(round.save(), "slotStateAt",
                new Class<?>[] { int.class }, new Object[] { Integer.valueOf(1) })).intValue());
    }

    /**
     * A tied match goes to a one-hole playoff (phase 7); losing it ends the match as an event
     * (text 223, the retry prompt; no tournament counted).
     */
    @Test
    public void lostPlayoffEndsTheMatch() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        startFrontNineMatch(round);
        round.save().getClass().getField("elapsedTicks").setInt(round.save(), 1); // a one-hole match
        // The rival at the first difficulty scores par: the par hole ties, and the playoff follows.
        round.playPar();
        round.waitForShotType(28);
        game.waitFor("the playoff", 20000, new GameHarness.Condition() { // text 315, then the key
            public boolean holds() throws Exception {
                if (round.sessionInt("phase") == 7) {
                    return true;
                }
                game.key(81);
                Thread.sleep(500);
                return false;
            }
        });
        round.nextHole();
        assertEquals(7, round.sessionInt("phase"));
        assertEquals(3, round.saveInt("mode"));
        short played = ((short[]) GameHarness.get(round.save(), "groupTotals"))[0];
        while (round.saveInt("progressMark") < 0) {
            round.stroke();
        }
        round.holeOut();
        round.waitForShotType(22);
        game.key(81);
        round.waitForShotType(28);
        game.waitFor("the match's end", 20000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (!game.topIs("unnamed.InfoPanel")) {
                    return false;
                }
                int text = ((Number) GameHarness.get(game.top(), "selectedIndex")).intValue();
                if (text != 223) {
                    game.key(81);
                    Thread.sleep(300);
                }
                return text == 223;
            }
        });
        assertEquals(played, ((short[]) GameHarness.get(round.save(), "groupTotals"))[0]);
    }

    /** The course's first event as a front-nine match against seat 1, started and on its first tee. */
    private static void startFrontNineMatch(RoundDriver round) throws Exception {
        Object event = round.openEvent(1);
        event.getClass().getField("attributes").setByte(event, (byte) 1);
        round.startEvent();
        round.nextHole();
    }
}
