package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online jobs from the menu, through LoadingScreen, RequestHandler and HttpWorker, against the
 * stand-in server (stubs/GameServer.java, started as the README starts it, on a free port; the
 * MIDlet's JE-Server-URL / JE-GAM-Server-URL from golf.jad are pointed at that port).
 */
public class OnlineTest {

    private static GameHarness game;
    private static Process server;
    private static final List<String> requests = new ArrayList<String>();
    private static String serverUrl, gamServerUrl;
    private static ServerSocket fake;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        String base = System.getProperty("basedir", System.getProperty("user.dir"));
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                "target/classes", "stubs/GameServer.java", String.valueOf(port)).directory(new File(base))
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        if (out.readLine() == null) {
            throw new AssertionError("the stand-in server did not start");
        }
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        synchronized (requests) {
                            requests.add(line);
                        }
                    }
                } catch (Exception e) {
                    // the server stopped
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        game = GameHarness.toMainMenu();
        serverUrl = ((String) game.field("serverUrl")).replace(":8642/", ":" + port + "/");
        gamServerUrl = ((String) game.field("gamServerUrl")).replace(":8642/", ":" + port + "/");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
        server.destroy();
        if (fake != null) {
            fake.close();
        }
    }

    /** Each test starts on the main menu (after a failed test too), logged out, at the stand-in server. */
    @Before
    public void toMainMenu() throws Exception {
        set(game.mobile, "serverUrl", serverUrl);
        set(game.mobile, "gamServerUrl", gamServerUrl);
        try {
            game.waitFor("the main menu", 3000, mainMenu());
        } catch (AssertionError previousTestFailed) {
            GameHarness.call(game.canvas(), "popScreens", new Class<?>[] { int.class },
                    new Object[] { Integer.valueOf(game.screenCount() - 1) });
            GameHarness.call(game.menuScreen(), "showStartMenu", new Class<?>[] { game.mobile.getClass() },
                    new Object[] { game.mobile });
        }
        game.waitFor("the main menu", 5000, mainMenu());
        set(save(), "lives", Integer.valueOf(0));
        set(save(), "gold", Integer.valueOf(0)); // no carrier id: the hardware id request goes first
    }

    @Test
    public void registersThenLogsInAndEachSendsTheStatBoost() throws Exception {
        buffer("musicNameBuffer").setLength(0);
        open(8, 14); // Online
        open(1, 16); // Register
        type(50, 51); // multi-tap: "AD"
        assertEquals("AD", buffer("musicNameBuffer").toString());
        fill("textureNameBuffer", "ad.golf");
        fill("levelNameBuffer", "Addy");
        fill("mapNameBuffer", "secret");
        fill("shortNameBuffer", "01011990");
        game.key(81); // Continue: the data-charge dialog 412
        confirm(412);
        confirm(385); // account created; then the stat boost
        confirm(375);
        game.waitFor("the main menu", 5000, mainMenu());
        int user = ((Number) GameHarness.get(save(), "lives")).intValue();
        assertTrue(user > 0);
        assertTrue(sent("|Register|0|AD@secret|ad.golf|Addy|DateOfBirth:01011990"));
        assertTrue(sent("|BoostConsoleStats|" + user + "|"));

        logIn("AD", "secret");
        confirm(343); // logged in; then the stat boost
        confirm(375);
        game.waitFor("the main menu", 5000, mainMenu());
        assertEquals(user, ((Number) GameHarness.get(save(), "lives")).intValue());
    }

    /**
     * A won challenge that is its course's third event (as pack tur's): "Event won!", the offer
     * (374), Yes: the Online menu, whose log-in sends the boost.
     */
    @Test
    public void aWonThirdEventOffersTheStatBoost() throws Exception {
        register("Eve", "Evie", "secret");
        final int boosts = count("BoostConsoleStats|");
        final RoundDriver round = new RoundDriver(game);
        // the shipped course's first event as a target challenge, also its third
        Array.set(GameHarness.get(game.field("tour"), "frames"), 2, round.openEvent(0));
        set(save(), "savedAim", Byte.valueOf((byte) 2));
        set(save(), "currentSlot", Byte.valueOf((byte) 0)); // the built-in golfer
        round.startEvent();
        round.waitForAim();
        EventTest.onTheGreen(round);
        round.waitConfirming("the drop for attempt 2", new GameHarness.Condition() {
            public boolean holds() {
                return round.saveInt("cameraY") == 1;
            }
        });
        round.confirmDialogs();
        round.holeOut();
        confirm(222); // Medal won!
        confirm(292); // Event won!
        confirm(374); // boost your stats with this event? Yes: the Online menu
        game.waitFor("the online menu", 5000, menu(14));
        logIn("Eve", "secret");
        confirm(343);
        confirm(375);
        game.waitFor("the main menu", 5000, mainMenu());
        game.waitFor("one more boost request", 2000, new GameHarness.Condition() {
            public boolean holds() {
                return count("BoostConsoleStats|") == boosts + 1;
            }
        });
    }

    @Test
    public void logsOut() throws Exception {
        register("Fay", "Fee", "secret");
        open(8, 14);
        select(3);
        game.key(81); // Log out: dialog 397
        confirm(397);
        confirm(395);
        assertEquals(0, ((Number) GameHarness.get(save(), "lives")).intValue());
        game.key(80);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        register("Bea", "", "secret");
        logIn("Bea", "wrong");
        confirm(359);
        game.waitFor("the login form", 5000, menu(15));
        assertEquals(0, ((Number) GameHarness.get(save(), "lives")).intValue());
        game.key(80);
        game.key(80);
    }

    @Test
    public void aLoginWithoutNicknameAsksForOneAndUpdatesTheAccount() throws Exception {
        register("Cy", "", "secret");
        logIn("Cy", "secret");
        confirm(419); // the nickname form
        game.waitFor("the nickname form", 5000, menu(21));
        fill("levelNameBuffer", "Cyclone");
        game.key(81); // Submit: update account
        confirm(385);
        confirm(375);
        game.waitFor("the main menu", 5000, mainMenu());
        assertTrue(sent("|UpdateNucleusAccount|" + GameHarness.get(save(), "lives") + "|Persona:Cyclone"));
    }

    @Test
    public void downloadsAGolferAndACoursePack() throws Throwable {
        open(1, 7); // Quick Play setup
        int golfer = download(0);
        int course = download(1);
        assertTrue(((boolean[]) GameHarness.get(save(), "ironFound"))[golfer]);
        assertTrue(((boolean[]) GameHarness.get(save(), "pakFound"))[course]);
        StringBuffer name = new StringBuffer();
        GameHarness.call(save(), "appendIronName", new Class<?>[] { int.class, StringBuffer.class, boolean.class },
                new Object[] { Integer.valueOf(golfer), name, Boolean.FALSE });
        assertTrue(sent("JEGAM|getAsset|golf/" + name + "_sonyericsson_k800i.pak/1|0|-1"));
        // the round's loaders read the members back from RMS by "<code>/<member>"
        StringBuffer pfx = new StringBuffer();
        MethodHandles.lookup().unreflect(save().getClass().getMethod("appendPakName", int.class, StringBuffer.class,
                boolean.class)).invoke(course, pfx, false);
        assertMember(name + "/" + name + "_iron.spr");
        assertMember(name + "/" + name + "_iron.png");
        assertMember(pfx + "/" + pfx + ".crs");
        assertMember(pfx + "/" + pfx + "18.hgo");
        // the setup now offers both: soft key 1 starts (text 10) instead of downloading (text 31)
        assertEquals(golfer, ((Number) GameHarness.get(save(), "currentSlot")).intValue());
        assertEquals(course, ((Number) GameHarness.get(save(), "currentCube")).intValue());
        assertEquals(10, ((Number) GameHarness.get(softKey(), "textId")).intValue());
        game.key(80);
    }

    @Test
    public void deletesADownloadedPack() throws Exception {
        open(1, 7);
        download(0);
        game.key(80);
        game.waitFor("the main menu", 5000, mainMenu());
        open(9, 23); // Manage Downloads
        open(0, 22); // Delete Downloads: one row per downloaded pack, golfers first
        int rows = ((Number) GameHarness.get(game.menuScreen(), "rowCount")).intValue();
        final int golfer = ((int[]) GameHarness.get(game.menuScreen(), "rowIds"))[0];
        assertTrue(((boolean[]) GameHarness.get(save(), "ironFound"))[golfer]);
        game.key(81); // Delete: dialog 420 on the first row
        confirm(420);
        game.waitFor("the golfer pack deleted", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return !((boolean[]) GameHarness.get(save(), "ironFound"))[golfer];
            }
        });
        if (rows == 1) {
            confirm(423); // nothing left to delete
        } else {
            final int left = rows - 1;
            game.waitFor("one row less", 2000, new GameHarness.Condition() {
                public boolean holds() {
                    return ((Number) GameHarness.get(game.menuScreen(), "rowCount")).intValue() == left;
                }
            });
            game.key(80);
        }
        game.key(80);
    }

    @Test
    public void aBrokenReplyShowsTheConnectionError() throws Exception {
        fakeServer("HTTP/1.0 200 OK\r\n\r\n0|MGR|Login|1|not-a-number|");
        set(save(), "gold", Integer.valueOf(1)); // a carrier id: no hardware id request first
        logIn("Dee", "secret");
        confirm(283);
        game.waitFor("the login form", 5000, menu(15));
        game.key(80);
        game.key(80);
    }

    @Test
    public void aSilentServerTimesOutAndADownloadCanBeCancelled() throws Exception {
        fakeServer(null);
        set(save(), "gold", Integer.valueOf(1)); // a carrier id: no hardware request first
        open(1, 7);
        int golfer = beforeLocked(0);
        game.key(5); // a locked golfer
        game.key(81); // Download
        confirm(412);
        Object loading = waitForLoadingScreen();
        Object request = GameHarness.get(loading, "loader");
        // 30 s after the last byte, LoadingScreen gives up: here the deadline is moved to the past.
        request.getClass().getField("timeoutAt").setLong(request, System.currentTimeMillis() - 1);
        confirm(283);

        game.key(81); // Download again, then cancel with the right soft key
        confirm(412);
        loading = waitForLoadingScreen();
        request = GameHarness.get(loading, "loader");
        game.key(80);
        game.waitFor("the setup", 5000, menu(7));
        assertFalse(((Boolean) GameHarness.call(GameHarness.get(request, "worker"), "isRunning")).booleanValue());
        assertFalse(((boolean[]) GameHarness.get(save(), "ironFound"))[golfer]);
        game.key(80);
    }

    // ---------------------------------------------------------------- helpers

    private static Object save() {
        return game.field("saveSlots");
    }

    private static void set(Object target, String name, Object value) throws Exception {
        target.getClass().getField(name).set(target, value);
    }

    private static StringBuffer buffer(String name) {
        return (StringBuffer) GameHarness.get(save(), name);
    }

    private static void fill(String name, String text) {
        buffer(name).setLength(0);
        buffer(name).append(text);
    }

    private static boolean sent(String part) {
        synchronized (requests) {
            for (String line : requests) {
                if (line.startsWith("200 ") && line.indexOf(part) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Storage.loadFromPath(path) gives the pack member's bytes as the stand-in sent them. */
    private static void assertMember(String path) throws Throwable {
        Class<?> storage = game.mobile.getClass().getClassLoader().loadClass("unnamed.Storage");
        Object data = MethodHandles.lookup().unreflect(storage.getMethod("loadFromPath", String.class)).invoke(path);
        String base = System.getProperty("basedir", System.getProperty("user.dir"));
        assertArrayEquals(path, Files.readAllBytes(new File(base, "stubs/packs/" + path.substring(path.indexOf('/') + 1)).toPath()),
                (byte[]) data);
    }

    private static int count(String part) {
        int n = 0;
        synchronized (requests) {
            for (String line : requests) {
                if (line.indexOf(part) != -1) {
                    n++;
                }
            }
        }
        return n;
    }

    private static GameHarness.Condition menu(final int group) {
        return new GameHarness.Condition() {
            public boolean holds() {
                return group() == group;
            }
        };
    }

    /** The menu group on top, or -1: GameHarness.menuGroup with the top read once. */
    private static int group() {
        Object top = game.top();
        if (top == null || !top.getClass().getName().equals("FendaRio.EASports.GameController")) {
            return -1;
        }
        return ((Number) GameHarness.get(GameHarness.get(GameHarness.get(top, "currentScreen"), "menu"), "current")).intValue();
    }

    private static GameHarness.Condition mainMenu() {
        return menu(0);
    }

    /** Moves to a row of the current menu screen with the down key. */
    private static void select(int row) throws Exception {
        Object menu = GameHarness.get(game.menuScreen(), "menu");
        for (int i = 0; i < 20 && ((Number) GameHarness.call(menu, "groupId")).intValue() != row; i++) {
            game.key(6);
        }
        assertEquals(row, ((Number) GameHarness.call(menu, "groupId")).intValue());
    }

    /** Selects a row of the current menu screen and opens it with the left soft key. */
    private static void open(int row, int screen) throws Exception {
        select(row);
        game.key(81);
        game.waitFor("menu screen " + screen, 5000, menu(screen));
        game.nextFrame(); // the screen's rows are set up after its group
    }

    private static void type(int... keys) throws Exception {
        for (int key : keys) {
            game.key(key);
        }
    }

    /** Waits for dialog text id on top and answers it with the left soft key. */
    private static void confirm(final int text) throws Exception {
        game.waitFor("dialog " + text, 10000, new GameHarness.Condition() {
            public boolean holds() {
                Object top = game.top();
                return top != null && top.getClass().getName().equals("unnamed.InfoPanel")
                        && ((Number) GameHarness.get(top, "selectedIndex")).intValue() == text;
            }
        });
        game.key(81);
    }

    private static Object waitForLoadingScreen() throws Exception {
        game.waitFor("the network screen", 5000, new GameHarness.Condition() {
            public boolean holds() {
                Object top = game.top();
                return top != null && top.getClass().getName().equals("unnamed.LoadingScreen")
                        && GameHarness.get(top, "loader") != null;
            }
        });
        return game.top();
    }

    private static Object softKey() {
        Object menu = GameHarness.get(game.menuScreen(), "menu");
        Object groups = ((Object[]) GameHarness.get(menu, "groups"))[((Number) GameHarness.get(menu, "current")).intValue()];
        Object key = GameHarness.get(game.menuScreen(), "tmpKeyState");
        return ((java.util.Hashtable<?, ?>) GameHarness.get(groups, "lookup")).get(key);
    }

    /** Sets the setup's golfer (row 0) or course (row 1) just before the first locked one. */
    private static int beforeLocked(int row) throws Exception {
        boolean[] found = (boolean[]) GameHarness.get(save(), row == 0 ? "ironFound" : "pakFound");
        int locked = 0;
        while (found[locked]) {
            locked++;
        }
        set(save(), row == 0 ? "currentSlot" : "currentCube", Byte.valueOf((byte) ((locked + 5) % 6)));
        return locked;
    }

    /** On a setup screen: steps the golfer (row 0) or course (row 1) to a locked one and downloads it. */
    private static int download(int row) throws Exception {
        select(row);
        int locked = beforeLocked(row);
        game.key(5);
        assertEquals(11, ((Number) GameHarness.get(softKey(), "action")).intValue());
        game.key(81); // Download
        confirm(412);
        confirm(282); // the download is complete
        game.waitFor("the setup", 5000, menu(7));
        return locked;
    }

    private static void register(String name, String nickname, String password) throws Exception {
        open(8, 14);
        open(1, 16);
        fill("musicNameBuffer", name);
        fill("textureNameBuffer", "x.golf");
        fill("levelNameBuffer", nickname);
        fill("mapNameBuffer", password);
        fill("shortNameBuffer", "01011990");
        game.key(81);
        confirm(412);
        confirm(385);
        confirm(375);
        game.waitFor("the main menu", 5000, mainMenu());
    }

    /** Online menu, Login (through dialog 396 when logged in), the form, and the data-charge dialog. */
    private static void logIn(String name, String password) throws Exception {
        if (group() != 14) {
            open(8, 14);
        }
        select(0);
        game.key(81);
        if (((Number) GameHarness.get(save(), "lives")).intValue() != 0) {
            confirm(396);
        }
        game.waitFor("the login form", 5000, menu(15));
        fill("pakNameBuffer", name);
        fill("ironNameBuffer", "x.golf");
        fill("soundNameBuffer", password);
        game.key(81);
        confirm(412);
    }

    /** Points both URLs at a server that reads a request and sends reply, or nothing when null. */
    private static void fakeServer(final String reply) throws Exception {
        if (fake != null) {
            fake.close();
        }
        fake = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        final ServerSocket socket = fake;
        Thread thread = new Thread() {
            public void run() {
                List<Socket> open = new ArrayList<Socket>();
                try {
                    while (true) {
                        Socket client = socket.accept();
                        open.add(client);
                        InputStream in = client.getInputStream();
                        for (int c, n = 0; n < 4 && (c = in.read()) != -1;) {
                            n = c == '\r' || c == '\n' ? n + 1 : 0;
                        }
                        if (reply != null) {
                            OutputStream out = client.getOutputStream();
                            out.write(reply.getBytes("ISO-8859-1"));
                            client.close();
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        String url = "http://127.0.0.1:" + fake.getLocalPort() + "/jeadmin/";
        set(game.mobile, "serverUrl", url + "jcmenc.jsp?");
        set(game.mobile, "gamServerUrl", url + "jcm.jsp?");
    }
}
