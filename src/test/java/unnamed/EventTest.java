package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The shipped course's events from the menu (Play Golf, Event): two challenges (type 4, phase 5)
 * and a back-nine rival match (type 2, phase 4). A challenge starts on its hole's tee, a met goal
 * drops the ball for the next attempt, the next hole's attempts follow the last of a hole, the
 * last one wins the event's medal and the next event starts; after the second challenge (two
 * holes) the rival is seated on the back nine's first hole.
 */
public class EventTest extends GameTest {

    @Test
    public void eventsArePlayedInTurnFromTheMenu() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.openPlayGolfSetup(2, 11);
        round.startFromSetup();
        assertEquals(5, round.sessionInt("phase"));
        assertEquals(3, round.hole());

        winBothAttempts(round);
        // The event's medal: cubeGrid[event 0][course 2][difficulty 0].
        assertEquals(1, ((byte[][][]) GameHarness.get(round.save(), "cubeGrid"))[0][2][0]);
        round.nextHole();
        assertEquals(5, round.sessionInt("phase"));
        assertEquals(1, round.hole());

        onTheGreen(round);
        await(round, "the drop for attempt 2", "cameraY", 1);
        round.confirmDialogs();
        round.holeOut();
        // The event's second hole.
        await(round, "the next round", "mineCount", 1);
        round.nextHole();
        assertEquals(7, round.hole());
        onTheGreen(round);
        await(round, "the rival match", "courseChoice", 2);
        round.nextHole();
        assertEquals(4, round.sessionInt("phase"));
        assertEquals(10, round.hole());
        assertEquals(10, ((Number) GameHarness.call(round.save(), "slotStateAt",
                new Class<?>[] { int.class }, new Object[] { Integer.valueOf(1) })).intValue());
    }

    /**
     * A target challenge (event type 0, phase 1; the pack course peb's first event, here the
     * shipped first event, the same round): the hole is its round's, a met goal drops the ball
     * for the next attempt, the last one wins the event's medal and the next event starts.
     */
    @Test
    public void targetChallengeIsPlayed() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.openEvent(0);
        round.save().getClass().getField("elapsedTicks").setInt(round.save(), 1); // an earlier round's hole 1
        round.startEvent();
        round.waitForAim(); // the loaded hole's panel and the goal's text confirmed
        assertEquals(1, round.sessionInt("phase"));
        assertEquals(3, round.hole());

        winBothAttempts(round);
        assertEquals(1, ((byte[][][]) GameHarness.get(round.save(), "cubeGrid"))[0][2][0]);
    }

    /** A tournament event (type 3; the pack course peb's second event) starts the tournament. */
    @Test
    public void tournamentEventStartsTheTournament() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.openEvent(3);
        round.startEvent();
        round.nextHole();
        assertEquals(2, round.sessionInt("phase"));
        assertEquals(63, round.saveInt("speedLevel"));
        assertEquals(262143, round.saveInt("elapsedTicks"));
    }

    /** Attempt 1 (the ball on the green) met, the drop, attempt 2 holed: the event is won. */
    private void winBothAttempts(RoundDriver round) throws Exception {
        onTheGreen(round);
        await(round, "the drop for attempt 2", "cameraY", 1);
        round.confirmDialogs();
        round.holeOut();
        await(round, "the next event", "courseChoice", 1);
    }

    /** Waits for a save field's value, confirming the dialogs (goal met, goal text, medals) meanwhile. */
    private void await(final RoundDriver round, String what, final String field, final int value) throws Exception {
        round.waitConfirming(what, new GameHarness.Condition() {
            public boolean holds() {
                return round.saveInt(field) == value;
            }
        });
    }

    /** A stroke that ends on the green (lie 3). */
    static void onTheGreen(RoundDriver round) throws Exception {
        Object ball = GameHarness.get(round.session(), "course");
        Field lie = ball.getClass().getDeclaredField("lie");
        lie.setAccessible(true);
        lie.setByte(ball, (byte) 3);
        GameHarness.call(round.session(), "setMode", new Class<?>[] { byte.class }, new Object[] { Byte.valueOf((byte) 16) });
    }
}
