package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Statistics screen's per-hole rates (Fairways Hit %, Greens in Regulation %) count each hole
 * on its own: a fairway hit on hole 1 and none on hole 2 gives 1 of 2 holes, 50 %.
 */
public class StatisticsTest extends GameTest {

    @Test
    public void fairwayHitCountsForItsOwnHoleOnly() throws Exception {
        game = GameHarness.toMainMenu();
        final RoundDriver round = new RoundDriver(game);
        round.startQuickPlay(0);
        final int level = round.saveInt("difficultyLevel");
        // Stand in for a drive that ends on the fairway (lie 2) on hole 1.
        GameHarness.call(round.session(), "applyStat", new Class<?>[] { int.class, int.class, int.class, int.class },
                new Object[] { Integer.valueOf(25), Integer.valueOf(level), Integer.valueOf(2), Integer.valueOf(0) });
        round.playPar();
        round.waitForScorecard();
        round.nextHole();
        round.playPar();
        round.waitForScorecard();
        assertEquals(2, ((short[]) GameHarness.get(round.save(), "shots"))[level]);
        assertEquals(1, ((short[]) GameHarness.get(round.save(), "pairedHits"))[level]);
        assertEquals(50, ((Number) GameHarness.call(round.save(), "hitRatio", new Class<?>[] { int.class },
                new Object[] { Integer.valueOf(level) })).intValue());
    }
}
