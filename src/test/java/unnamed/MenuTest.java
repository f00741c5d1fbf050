package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front-end menu (MenuScreen) as a user walks it from the main menu, one test per screen:
 * keys go in through the canvas, the checks read the menu and the save (GameSave). One game start
 * serves the whole class; each test begins on the main menu.
 */
public class MenuTest {

    private static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, Q = 81, P = 80;

    private static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** Back out to the main menu: P closes a dialog or pops a screen. */
    @Before
    public void toMainMenu() throws Exception {
        for (int i = 0; i < 10 && !(game.menuGroup() == 0 && !game.topIs("unnamed.InfoPanel")); i++) {
            game.key(P);
            Thread.sleep(100);
        }
        waitGroup(0);
    }

    // ---- helpers ----

    private static Object menu() {
        return game.menuScreen();
    }

    private static int row() {
        return num(GameHarness.call(GameHarness.get(menu(), "menu"), "groupId"));
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }

    private static int saved(String field) {
        return num(GameHarness.get(game.field("saveSlots"), field));
    }

    private static void setSaved(String field, Object value) throws Exception {
        Object save = game.field("saveSlots");
        save.getClass().getField(field).set(save, value);
    }

    private static int menuField(String field) {
        return num(GameHarness.get(menu(), field));
    }

    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            game.key(code);
            Thread.sleep(100); // a frame or two, as between a user's presses
        }
    }

    private static void waitGroup(final int group) throws Exception {
        game.waitFor("menu screen " + group, 5000, new GameHarness.Condition() {
            public boolean holds() {
                return game.menuGroup() == group && !game.topIs("unnamed.InfoPanel");
            }
        });
        game.nextFrame(); // the dialog's answer is carried out after the menu is back on top
    }

    /** Moves the main menu to a row and presses Q; returns once the screen is up. */
    private static void open(int mainRow, int group) throws Exception {
        for (int i = 0; i < 14 && row() != mainRow; i++) {
            keys(DOWN);
        }
        assertEquals(mainRow, row());
        keys(Q);
        waitGroup(group);
    }

    /** Waits for a dialog and returns the text id it shows. */
    private static int dialog() throws Exception {
        game.waitFor("a dialog", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return game.topIs("unnamed.InfoPanel");
            }
        });
        Thread.sleep(100);
        return num(GameHarness.get(game.top(), "selectedIndex"));
    }

    private static Class<?> gameClass(String name) throws Exception {
        return game.mobile.getClass().getClassLoader().loadClass(name);
    }

    /** tw.dat as the next start reads it: a fresh GameSave loaded from the record store. */
    private static Object reloadSave() throws Exception {
        Object fresh = game.field("saveSlots").getClass().getConstructor().newInstance();
        assertEquals(Boolean.TRUE, GameHarness.call(fresh, "load"));
        return fresh;
    }

    // ---- the screens ----

    @Test
    public void optionsChangeSaveAndLastInTwDat() throws Exception {
        // Fields of each width and place in tw.dat that the options screen's save writes too.
        Object live = game.field("saveSlots");
        setSaved("scoreTotal", Integer.valueOf(0x12345));
        setSaved("courseChoice", Byte.valueOf((byte) 4)); // the last byte written
        ((int[]) GameHarness.get(live, "depthSums"))[2] = -70000;
        ((short[]) GameHarness.get(live, "groupStreaks"))[1] = -300;
        ((short[][]) GameHarness.get(live, "cellGrid"))[17][2] = 1000;
        ((byte[][][]) GameHarness.get(live, "cubeGrid"))[3][5][2] = 7;
        open(7, 1);
        Object sound = GameHarness.getStatic(gameClass("unnamed.ResourceManager"), "soundManager");
        keys(RIGHT); // sound on: the menu music (track 1) starts
        assertEquals(1, num(GameHarness.get(sound, "currentTrack")));
        keys(RIGHT); // and off: it stops
        assertEquals(-1, num(GameHarness.get(sound, "currentTrack")));
        keys(DOWN, RIGHT); // vibration off
        assertEquals(Boolean.FALSE, GameHarness.getStatic(sound.getClass(), "vibrationEnabled"));
        keys(DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT); // music, backlight, club advice, units
        keys(DOWN, RIGHT); // language 2 (fr.loc does not ship: en.loc is loaded instead)
        Object strings = game.field("strings");
        keys(Q);
        waitGroup(0);

        assertNotSame(strings, game.field("strings"));
        Object table = GameHarness.get(game.field("strings"), "strings");
        assertEquals("Options", String.valueOf(((Object[]) table)[23]));
        Object save = reloadSave();
        assertEquals(2, num(GameHarness.get(save, "language")));
        assertEquals(0, num(GameHarness.get(save, "soundOn")));
        assertEquals(0, num(GameHarness.get(save, "sfxEnabled")));
        assertEquals(1, num(GameHarness.get(save, "musicOn")));
        assertEquals(0, num(GameHarness.get(save, "musicVolume")));
        assertEquals(0, num(GameHarness.get(save, "effectsVolume")));
        assertEquals(1, num(GameHarness.get(save, "fullscreen")));
        assertEquals(0x12345, num(GameHarness.get(save, "scoreTotal")));
        assertEquals(4, num(GameHarness.get(save, "courseChoice")));
        assertEquals(-70000, ((int[]) GameHarness.get(save, "depthSums"))[2]);
        assertEquals(-300, ((short[]) GameHarness.get(save, "groupStreaks"))[1]);
        assertEquals(1000, ((short[][]) GameHarness.get(save, "cellGrid"))[17][2]);
        assertEquals(7, ((byte[][][]) GameHarness.get(save, "cubeGrid"))[3][5][2]);

        // Metric units: the statistics print distances in metres.
        open(4, 3);
        final Object buffer = GameHarness.getStatic(game.mobile.getClass(), "formatBuffer");
        game.waitFor("the drive in metres", 2000, new GameHarness.Condition() {
            public boolean holds() {
                return buffer.toString().equals("m");
            }
        });
        keys(P);
        waitGroup(0);

        // Cancel drops a change.
        open(7, 1);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, P);
        waitGroup(0);
        assertEquals(1, saved("fullscreen"));
        assertEquals(1, menuField("swingFlag"));
    }

    @Test
    public void statisticsPerDifficultyScrollAndReset() throws Exception {
        setSaved("kills", new short[] { 3, 4, 5 });
        open(4, 3);
        int level = saved("difficultyLevel");
        keys(RIGHT);
        assertEquals((level + 1) % 3, saved("difficultyLevel"));
        keys(LEFT, LEFT);
        assertEquals((level + 2) % 3, saved("difficultyLevel"));
        for (int i = 0; i < 20; i++) {
            keys(DOWN);
        }
        int visible = menuField("visibleRows");
        assertTrue(visible > 0 && visible < 20);
        assertEquals(20 - visible, menuField("scrollTop"));
        keys(UP);
        assertEquals(19 - visible, menuField("scrollTop"));

        keys(Q);
        assertEquals(213, dialog());
        keys(P); // no
        waitGroup(3);
        assertEquals(5, ((short[]) GameHarness.get(game.field("saveSlots"), "kills"))[2]);
        keys(Q);
        assertEquals(213, dialog());
        keys(Q); // yes
        waitGroup(3);
        short[] kills = (short[]) GameHarness.get(game.field("saveSlots"), "kills");
        assertEquals(0, kills[0] + kills[1] + kills[2]);
    }

    @Test
    public void helpTopicsScroll() throws Exception {
        open(10, 6);
        Object strings = GameHarness.get(game.field("strings"), "strings");
        keys(RIGHT);
        game.waitFor("topic 1", 2000, titleIs(((Object[]) strings)[57]));
        keys(LEFT, LEFT); // wraps to topic 7, long enough to scroll
        game.waitFor("topic 7", 2000, titleIs(((Object[]) strings)[357]));
        Object font = GameHarness.get(menu(), "normalFont");
        keys(DOWN, DOWN);
        assertEquals(2, num(GameHarness.get(font, "scrollOffset")));
        keys(UP);
        assertEquals(1, num(GameHarness.get(font, "scrollOffset")));
        for (int i = 0; i < 7; i++) {
            keys(RIGHT);
        }
        assertEquals(6, menuField("selectedCourse"));
    }

    private static GameHarness.Condition titleIs(final Object title) {
        return new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.get(menu(), "cachedTitle") == title;
            }
        };
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        open(11, 13);
        game.waitFor("the version line", 2000, new GameHarness.Condition() {
            public boolean holds() {
                Object line = GameHarness.get(menu(), "cachedVersionLine");
                return line != null && line.toString().startsWith("Version 1.0~");
            }
        });
        keys(P);
        waitGroup(0);
        open(11, 13); // entered again, the version is not put in twice
        game.waitFor("the version line", 2000, new GameHarness.Condition() {
            public boolean holds() {
                Object line = GameHarness.get(menu(), "cachedVersionLine");
                return line != null && line.toString().indexOf("Version", 1) < 0;
            }
        });
    }

    @Test
    public void cardViewerAndCourseMedalsReset() throws Exception {
        open(5, 4);
        int card = menuField("versionSlot");
        keys(LEFT);
        assertEquals((card + 17) % 18, menuField("versionSlot"));
        keys(RIGHT, RIGHT);
        assertEquals((card + 1) % 18, menuField("versionSlot"));
        ((short[][]) GameHarness.get(game.field("saveSlots"), "cellGrid"))[1][2] = 3;
        keys(Q);
        assertEquals(210, dialog());
        keys(Q);
        waitGroup(4);
        assertEquals(0, ((short[][]) GameHarness.get(game.field("saveSlots"), "cellGrid"))[1][2]);
        keys(P);
        waitGroup(0);

        open(6, 5);
        int course = saved("currentCube");
        keys(RIGHT);
        assertEquals((course + 1) % 6, saved("currentCube"));
        ((byte[][][]) GameHarness.get(game.field("saveSlots"), "cubeGrid"))[3][course][0] = 1;
        keys(Q);
        assertEquals(211, dialog());
        keys(Q);
        waitGroup(5);
        assertEquals(0, ((byte[][][]) GameHarness.get(game.field("saveSlots"), "cubeGrid"))[3][course][0]);
    }

    @Test
    public void setupsUpToTheStart() throws Exception {
        // Quick play: golfer, course, difficulty, match type.
        open(1, 7);
        setSaved("currentSlot", Byte.valueOf((byte) 0));
        keys(RIGHT);
        assertEquals(1, saved("currentSlot"));
        keys(LEFT, DOWN);
        for (int i = 0; i < 6 && saved("currentCube") != 2; i++) {
            keys(RIGHT);
        }
        keys(DOWN, RIGHT, DOWN, RIGHT);
        assertEquals(1, saved("cannonCount"));
        assertEquals(1, num(GameHarness.get(reloadSave(), "cannonCount")));
        keys(UP, UP, UP, Q); // start requested: before the first round a notice comes first
        assertEquals(215, dialog());
        keys(P);
        waitGroup(7);
        keys(P);
        waitGroup(0);

        // Custom round: round type 5 adds the 18 hole rows, each toggles one bit of the mask.
        open(2, 2);
        keys(DOWN, Q);
        waitGroup(10);
        keys(DOWN, DOWN, DOWN);
        for (int i = 0; i < 6 && saved("wallCount") != 5; i++) {
            keys(RIGHT);
        }
        setSaved("scoreTotal", Integer.valueOf(0));
        keys(DOWN, RIGHT); // hole 1
        for (int i = 0; i < 17; i++) {
            keys(DOWN);
        }
        keys(RIGHT); // hole 18, scrolled into view
        assertEquals(21, menuField("selectedRow"));
        assertTrue(menuField("firstVisibleRow") > 0);
        assertEquals(1 | 1 << 17, saved("scoreTotal"));
        keys(P);
        waitGroup(2);

        // Event: the list keeps its row (1) on the way back.
        keys(DOWN);
        assertEquals(2, row());
        keys(Q);
        waitGroup(11);
        int course = saved("currentCube");
        keys(DOWN, RIGHT);
        assertEquals((course + 1) % 6, saved("currentCube"));
        boolean found = ((boolean[]) GameHarness.get(game.field("saveSlots"), "pakFound"))[(course + 1) % 6];
        Object list = GameHarness.get(menu(), "menu");
        // Soft key 1 starts the event (action 8), or asks to download a locked course (11).
        assertEquals(found ? 8 : 11, num(GameHarness.call(list, "valueAt", new Class<?>[] { int.class },
                new Object[] { Integer.valueOf(1) })));
    }

    @Test
    public void playerCreationPreviewAcceptAndUndo() throws Exception {
        open(3, 17);
        game.waitFor("the preview", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.get(menu(), "dialogView") != null;
            }
        });
        Object male = GameHarness.get(menu(), "ironSession");
        keys(RIGHT); // female: the preview is built again from f_iron
        assertEquals(1, menuField("gender"));
        assertNotSame(male, GameHarness.get(menu(), "ironSession"));
        keys(DOWN, RIGHT, RIGHT); // shoes: third swatch
        assertEquals(2, menuField("paletteIndex1"));
        keys(DOWN, LEFT); // skin stays at the first swatch
        assertEquals(0, menuField("paletteIndex2"));
        keys(Q); // accept: "back", then "fore", then the menu returns
        waitGroup(0);
        assertEquals(1, saved("towerCount"));
        assertEquals(2, saved("goldBonus"));
        assertEquals(1, num(GameHarness.get(reloadSave(), "towerCount")));

        open(3, 17);
        assertEquals(1, menuField("gender"));
        keys(LEFT, P); // undo
        waitGroup(0);
        assertEquals(1, saved("towerCount"));
        open(3, 17);
        assertEquals(1, menuField("gender"));
    }

    @Test
    public void textEntryMultiTap() throws Exception {
        // The login form (online menu, row 0) is a text form: name on row 0.
        open(8, 14);
        keys(Q);
        waitGroup(15);
        StringBuffer name = (StringBuffer) GameHarness.get(game.field("saveSlots"), "pakNameBuffer");
        name.setLength(0);
        keys(50, 50, 51); // 2 twice = B; another key commits it and starts D
        assertEquals("BD", name.toString());
        keys(51, 51, 51, 51, 51, 51); // six more presses of 3 come round to the digit
        assertEquals("B3", name.toString());
        keys(LEFT); // delete
        assertEquals("B", name.toString());
        keys(50);
        Thread.sleep(2200); // two seconds without a key commit the pending letter
        keys(50);
        assertEquals("BAA", name.toString());
    }
}
