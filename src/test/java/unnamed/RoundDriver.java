package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Test helper for the round's flow: reaches a Quick Play round on the shipped course through the
 * menus, and stands in for the shots (the ball's flight is not what these tests are about): a
 * stroke is the play controller's mode 16 (the shot has ended), a holed stroke first puts the
 * ball in the cup through the ball's own method.
 */
final class RoundDriver {

    final GameHarness game;

    RoundDriver(GameHarness game) {
        this.game = game;
    }

    Object save() {
        return game.field("saveSlots");
    }

    Object session() {
        return GameHarness.get(game.field("inputHandler"), "session");
    }

    int sessionInt(String name) {
        return ((Number) GameHarness.get(session(), name)).intValue();
    }

    int saveInt(String name) {
        return ((Number) GameHarness.get(save(), name)).intValue();
    }

    int hole() {
        return ((Number) GameHarness.call(save(), "getSlotState")).intValue();
    }

    /** Presses a key once the menu takes keys, then waits for the menu group it leads to (-1: none). */
    void menuKey(int key, final int group) throws Exception {
        game.waitFor("the menu taking keys", 5000, new GameHarness.Condition() {
            public boolean holds() {
                Object m = game.menuScreen();
                return m != null && !((Boolean) GameHarness.get(m, "paused")).booleanValue();
            }
        });
        final Object menu = GameHarness.get(game.menuScreen(), "menu");
        final Object row = GameHarness.call(menu, "groupId");
        game.key(key);
        // a row move the canvas dropped (input held by its late showNotify) is pressed again
        for (int i = 0; i < 3 && (key == -1 || key == -2) && GameHarness.call(menu, "groupId").equals(row); i++) {
            game.key(key);
        }
        if (group >= 0) {
            game.waitFor("menu group " + group, 5000, new GameHarness.Condition() {
                public boolean holds() {
                    return game.menuGroup() == group;
                }
            });
        }
    }

    /**
     * Main menu, Quick Play setup (group 7), the course row two steps right (course 2, the shipped
     * one), the match type row moved right matchTypeSteps times, start, the first-time notice,
     * the loaded hole's hint; returns once the first shot is being aimed.
     */
    void startQuickPlay(int matchTypeSteps) throws Exception {
        menuKey(-2, 0);
        menuKey(81, 7);
        menuKey(-2, 7);
        menuKey(-4, 7);
        menuKey(-4, 7);
        if (matchTypeSteps > 0) {
            menuKey(-2, 7);
            menuKey(-2, 7);
            for (int i = 0; i < matchTypeSteps; i++) {
                menuKey(-4, 7);
            }
        }
        startFromSetup();
    }

    /**
     * Main menu, Play Golf (group 2), its row `row`, the setup screen it opens, and there the course
     * row two steps right (course 2, the shipped one).
     */
    void openPlayGolfSetup(int row, int screen) throws Exception {
        menuKey(-2, 0);
        menuKey(-2, 0);
        menuKey(81, 2);
        for (int i = 0; i < row; i++) {
            menuKey(-2, 2);
        }
        menuKey(81, screen);
        menuKey(-2, screen);
        menuKey(-4, screen);
        menuKey(-4, screen);
    }

    /** Opens Play Golf's event setup and gives the course's first event the type; returns it. */
    Object openEvent(int type) throws Exception {
        openPlayGolfSetup(2, 11);
        Object event = Array.get(GameHarness.get(game.field("tour"), "frames"), 0);
        event.getClass().getField("type").setByte(event, (byte) type);
        return event;
    }

    /** What an event setup's Start does once the first-time notice is confirmed (action 8). */
    void startEvent() throws Exception {
        Method start = game.menuScreen().getClass().getDeclaredMethod("routeSelection", game.mobile.getClass(), int.class);
        start.setAccessible(true);
        start.invoke(null, game.mobile, Integer.valueOf(8));
    }

    /** Start on a setup screen, the first-time notice, the loaded hole's hint; returns once aiming. */
    void startFromSetup() throws Exception {
        menuKey(81, -1);
        game.waitFor("the first-time notice", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return game.topIs("unnamed.InfoPanel");
            }
        });
        game.key(81);
        nextHole();
    }

    /** Waits for the loading screen to finish (a hint or the scorecard), confirms, waits to aim. */
    void nextHole() throws Exception {
        game.waitFor("the loaded hole", 30000, new GameHarness.Condition() {
            public boolean holds() {
                return game.topIs("unnamed.GameScreen") && ((Number) GameHarness.get(game.top(), "state")).intValue() == 100;
            }
        });
        game.key(81);
        waitForAim();
    }

    void waitForAim() throws Exception {
        waitConfirming("the shot being aimed", new GameHarness.Condition() {
            public boolean holds() {
                return game.topIs("unnamed.GameInputHandler") && sessionInt("shotType") == 5;
            }
        });
    }

    /** A stroke that ends on the course; returns once the next shot is aimed. */
    void stroke() throws Exception {
        GameHarness.call(session(), "setMode", new Class<?>[] { byte.class }, new Object[] { Byte.valueOf((byte) 16) });
        game.waitFor("the stroke to start", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return sessionInt("shotType") != 5;
            }
        });
        waitForAim();
    }

    /** A stroke that ends in the cup. */
    void holeOut() {
        GameHarness.call(GameHarness.get(session(), "course"), "handleWater");
        GameHarness.call(session(), "setMode", new Class<?>[] { byte.class }, new Object[] { Byte.valueOf((byte) 16) });
    }

    /** Finishes the current hole in par: strokes until one under, then the holed stroke. */
    void playPar() throws Exception {
        while (saveInt("progressMark") < -1) {
            stroke();
        }
        holeOut();
    }

    /** Waits for the condition, confirming the commentary dialogs (awards) that come meanwhile. */
    void waitConfirming(String what, final GameHarness.Condition condition) throws Exception {
        final boolean[] dialog = new boolean[1];
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            game.waitFor(what, Math.max(1, end - System.currentTimeMillis()), new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    dialog[0] = game.topIs("unnamed.InfoPanel") && game.screenCount() > 2;
                    return dialog[0] || condition.holds();
                }
            });
            if (!dialog[0]) {
                return;
            }
            final Object panel = game.top();
            game.key(81);
            game.waitFor("the dialog to close", 5000, new GameHarness.Condition() {
                public boolean holds() {
                    return game.top() != panel;
                }
            });
        }
    }

    /** Waits for the loading screen showing the scorecard between holes. */
    void waitForScorecard() throws Exception {
        waitConfirming("the scorecard", new GameHarness.Condition() {
            public boolean holds() {
                return game.topIs("unnamed.GameScreen") && ((Number) GameHarness.get(game.top(), "mode")).intValue() == 1;
            }
        });
    }

    /** Confirms the commentary dialogs (awards) as they come until the play screen is idle. */
    void confirmDialogs() throws Exception {
        game.nextFrame(); // the step that set the state just waited for may still push a dialog
        while (true) {
            game.waitFor("a dialog or the idle play screen", 20000, new GameHarness.Condition() {
                public boolean holds() {
                    return game.topIs("unnamed.InfoPanel")
                            || game.topIs("unnamed.GameInputHandler") && sessionInt("blockFlag") == 0;
                }
            });
            if (!game.topIs("unnamed.InfoPanel")) {
                return;
            }
            final Object dialog = game.top();
            game.key(81);
            game.waitFor("the dialog to close", 5000, new GameHarness.Condition() {
                public boolean holds() {
                    return game.top() != dialog;
                }
            });
        }
    }

    void waitForShotType(final int type) throws Exception {
        waitConfirming("shot state " + type, new GameHarness.Condition() {
            public boolean holds() {
                return sessionInt("shotType") == type;
            }
        });
    }
}
