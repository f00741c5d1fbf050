package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A hole played in par strokes: the strokes and the score to par are counted, the hole's end
 * shows the scorecard (GameScreen code 18) with the hole played, tw.dat is written with the
 * hole's strokes and the grown career tally, and confirming the scorecard starts the next hole
 * from its tee. The Statistics screen's per-hole rates (Fairways Hit %, Greens in Regulation %)
 * count each hole on its own: a fairway hit on hole 1 and none on hole 2 gives 1 of 2 holes, 50 %.
 */
public class HoleOutTest extends GameTest {

    @Test
    public void parHolesShowTheScorecardThenTheNextHoleAndCountTheirOwnStats() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.startQuickPlay(0);
        assertEquals(1, round.hole());
        int par = -round.saveInt("progressMark");
        final int level = round.saveInt("difficultyLevel");
        // Stand in for a drive that ends on the fairway (lie 2) on hole 1.
        GameHarness.call(round.session(), "applyStat", new Class<?>[] { int.class, int.class, int.class, int.class },
                new Object[] { Integer.valueOf(25), Integer.valueOf(level), Integer.valueOf(2), Integer.valueOf(0) });

        round.stroke();
        assertEquals(1 - par, round.saveInt("progressMark"));
        round.playPar();
        round.waitForScorecard();
        assertEquals(2, round.hole());
        assertEquals(0, round.saveInt("bestScore"));
        // tw.dat: strokes of seat 0 on hole 1 (offset 105), holes shown for seat 0 (98), the
        // rounds-of-holes tally shots[0] (430, big-endian short).
        Method load = game.mobile.getClass().getClassLoader().loadClass("unnamed.Storage")
                .getDeclaredMethod("loadFromPath", String.class);
        byte[] file = (byte[]) load.invoke(null, "tw.dat");
        assertEquals(589, file.length);
        assertEquals(par, file[105]);
        assertEquals(1, file[98]);
        assertEquals(1, (file[430] << 8) | (file[431] & 255));

        round.nextHole();
        assertEquals(2, round.hole());
        Object tee = GameHarness.get(game.field("holeView"), "teePos");
        Object ball = GameHarness.get(GameHarness.get(round.session(), "course"), "restPos");
        assertEquals(GameHarness.get(tee, "x"), GameHarness.get(ball, "x"));
        assertEquals(GameHarness.get(tee, "z"), GameHarness.get(ball, "z"));
        int par2 = ((Number) GameHarness.call(game.field("inputHandler"), "readTerrain",
                new Class<?>[] { int.class }, new Object[] { Integer.valueOf(1) })).intValue();
        assertEquals(-par2, round.saveInt("progressMark"));

        round.playPar();
        round.waitForScorecard();
        assertEquals(2, ((short[]) GameHarness.get(round.save(), "shots"))[level]);
        assertEquals(1, ((short[]) GameHarness.get(round.save(), "pairedHits"))[level]);
        assertEquals(50, ((Number) GameHarness.call(round.save(), "hitRatio", new Class<?>[] { int.class },
                new Object[] { Integer.valueOf(level) })).intValue());
    }
}
