package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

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
        round.openPlayGolfSetup(2, 11);
        Object event = Array.get(GameHarness.get(game.field("tour"), "frames"), 0);
        event.getClass().getField("type").setByte(event, (byte) 1);
        event.getClass().getField("attributes").setByte(event, (byte) 1);
        // What the menu's Start does once the first-time notice is confirmed (action 8).
        Method start = game.menuScreen().getClass().getDeclaredMethod("routeSelection", game.mobile.getClass(), int.class);
        start.setAccessible(true);
        start.invoke(null, game.mobile, Integer.valueOf(8));
        round.nextHole();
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
}
