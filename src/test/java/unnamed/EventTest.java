package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * An event of type 4 (phase 5, a challenge on the tour schedule's holes): it starts on the hole
 * of its first round, the met goal (here: holed) counts the attempt and arms the drop for the
 * next one, and the last attempt wins the event, which moves the schedule on to the next event.
 * The shipped schedule's events are type 0, so the test sets the first event's type.
 */
public class EventTest {

    private GameHarness game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void challengeEventIsWonOnItsGoal() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.menuKey(-2, 0);
        round.menuKey(-2, 0);
        round.menuKey(81, 2);
        round.menuKey(-2, 2);
        round.menuKey(-2, 2);
        round.menuKey(81, 11);
        round.menuKey(-2, 11);
        round.menuKey(-4, 11);
        round.menuKey(-4, 11);
        Object event = Array.get(GameHarness.get(game.field("tour"), "frames"), 0);
        Field type = event.getClass().getDeclaredField("type");
        type.setAccessible(true);
        type.setByte(event, (byte) 4);
        // What the menu's Start does once the first-time notice is confirmed (action 8).
        Method start = game.menuScreen().getClass().getDeclaredMethod("routeSelection", game.mobile.getClass(), int.class);
        start.setAccessible(true);
        start.invoke(null, game.mobile, Integer.valueOf(8));
        round.nextHole();
        assertEquals(5, round.sessionInt("phase"));
        assertEquals(0, round.saveInt("mineCount"));
        assertEquals(0, round.saveInt("cameraY"));
        assertEquals(1, round.hole());

        round.holeOut();
        round.waitForShotType(28);
        assertEquals(1, round.saveInt("cameraY"));
        assertEquals(1, round.saveInt("dropCount"));
        round.confirmDialogs();
        game.waitFor("the next event", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return round.saveInt("courseChoice") == 1;
            }
        });
        // The event's medal: cubeGrid[event 0][course 2][difficulty 0].
        assertEquals(1, ((byte[][][]) GameHarness.get(round.save(), "cubeGrid"))[0][2][0]);
    }
}
