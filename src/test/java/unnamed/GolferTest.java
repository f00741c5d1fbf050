package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Create Golfer: the preview (MenuScreen.reloadIron) and the created golfer in a round
 * (IronConfig.loadAnimation) build their palette from the same saved choices, so the round's golfer
 * wears the colours picked on the preview; it stands at the ball, on the screen.
 */
public class GolferTest extends GameTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, Q = 81;

    @Test
    public void roundGolferWearsThePreviewsColours() throws Exception {
        game = GameHarness.toMainMenu();
        RoundDriver round = new RoundDriver(game);
        final Object menu = game.menuScreen();
        toRow(round, menu, 3); // Create Golfer
        round.menuKey(Q, 17);
        round.menuKey(RIGHT, 17); // female
        // The last three rows each on another swatch: first, second, third.
        for (int i = 0; i < 5; i++) {
            round.menuKey(DOWN, 17);
        }
        round.menuKey(RIGHT, 17);
        round.menuKey(DOWN, 17);
        round.menuKey(RIGHT, 17);
        round.menuKey(RIGHT, 17);
        game.waitFor("the preview built", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return ((Number) GameHarness.get(menu, "savedBodyType")).intValue() == 2
                        && !((Boolean) GameHarness.get(menu, "loadingIron")).booleanValue();
            }
        });
        int[] preview = pixels(GameHarness.get(menu, "ironSession"));
        round.menuKey(Q, 0); // accept

        // Quick Play with the created golfer (slot 5) on the shipped course.
        toRow(round, menu, 1);
        round.menuKey(Q, 7);
        round.menuKey(LEFT, 7);
        assertEquals(5, round.saveInt("currentSlot"));
        round.menuKey(DOWN, 7);
        round.menuKey(RIGHT, 7);
        round.menuKey(RIGHT, 7);
        round.startFromSetup();
        // The golfer stands at the ball, on the screen.
        final Object hud = GameHarness.get(round.session(), "hud");
        Object at = GameHarness.get(hud, "tempPos");
        int x = ((Number) GameHarness.get(at, "x")).intValue(), y = ((Number) GameHarness.get(at, "y")).intValue();
        assertTrue("golfer at " + x + "," + y, x > 0 && x < 240 && y > 0 && y < 260);
        // The round's f_iron comes from the cache (which keys an image by name only) as long as the
        // preview holds it, so the holed stroke's f_sink, the same picture, is the one the round
        // builds itself.
        round.holeOut();
        round.waitConfirming("the golfer's sink animation", new GameHarness.Condition() {
            public boolean holds() {
                // currentAnim is set before the set loads: its label is made last
                return "f_sink".equals(GameHarness.get(hud, "currentAnim")) && GameHarness.get(hud, "sprite") != null;
            }
        });
        assertArrayEquals(preview, pixels(GameHarness.get(hud, "anim")));
    }

    /** Moves the main menu's cursor up or down to a row. */
    private static void toRow(RoundDriver round, Object menu, int row) throws Exception {
        int at;
        round.game.nextFrame(); // the menu sets its cursor just after its group
        while ((at = ((Number) GameHarness.call(GameHarness.get(menu, "menu"), "groupId")).intValue()) != row) {
            round.menuKey(at < row ? DOWN : UP, 0);
        }
    }

    /** The pixels of a SpriteHolder's sheet image, as drawn with its palette. */
    private static int[] pixels(Object holder) {
        Object frame = GameHarness.get(GameHarness.get(holder, "spriteSheet"), "sprite");
        int w = ((Number) GameHarness.get(frame, "width")).intValue();
        int h = ((Number) GameHarness.get(frame, "height")).intValue();
        int[] rgb = new int[w * h];
        GameHarness.call(GameHarness.get(frame, "image"), "getRGB",
                new Class<?>[] { int[].class, int.class, int.class, int.class, int.class, int.class, int.class },
                new Object[] { rgb, 0, w, 0, 0, w, h });
        return rgb;
    }
}
