package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the menu screen and acts as the Loader that the loading screen polls to build the game
 * objects.
 */
public final class GameController implements Loader, EventHandler {
    private Mobile mobile;
    public MenuScreen currentScreen;
    private boolean ownsResources;
    private boolean exitRequested;

    public final boolean handleEvent(MIDlet midlet, int type, int code, Object arg) {
        boolean consumed = false;
        Mobile self = (Mobile)midlet;
        switch (type) {
            case 257: {
                consumed = true;
                break;
            }
            case 258: {
                if (this.currentScreen != null) {
                    consumed = this.currentScreen.onKeyInput(self, code);
                    break;
                }
                consumed = this.updateScreen(self);
                break;
            }
            case 28673: {
                // currentScreen is not null-checked here, unlike the key event above.
                consumed = this.currentScreen.onKeyPress(self, code);
                break;
            }
            case 65530: {
                Graphics graphics = (Graphics)arg;
                if (this.currentScreen != null) {
                    this.currentScreen.paint(self, graphics);
                }
                consumed = true;
                break;
            }
            case 65531: {
                self.canvas.setMode(20);
                if (code == 8) {
                    // An arg value of 1 on code 8 exits the MIDlet.
                    if (((Integer)arg).intValue() == 1) {
                        ((MIDlet)self).notifyDestroyed();
                        consumed = true;
                        break;
                    }
                } else if (code == 29 && ((Integer)arg).intValue() == 1) {
                    if (!this.currentScreen.musicPending) {
                        this.currentScreen.musicPending = true;
                    }
                    try {
                        if (this.currentScreen.pendingMode == 0) {
                            // productUris holds two entries per team index: even for pendingMode 0
                            // and odd for pendingMode 1.
                            MenuScreen.openUrl(self, Mobile.productUris[this.currentScreen.teamIndex << 1]);
                        } else if (this.currentScreen.pendingMode == 1) {
                            MenuScreen.openUrl(self, Mobile.productUris[(this.currentScreen.teamIndex << 1) + 1]);
                        }
                    }
                    catch (Exception e) {
                        // a failed request is ignored
                    }
                    consumed = true;
                    break;
                }
                // If code 27 arrives while gameView is still loading, the app exits when
                // exitRequested is set; otherwise loading restarts.
                if (code == 27 && self.gameView != null && self.gameView.progress != 100) {
                    if (this.exitRequested) {
                        ((MIDlet)self).notifyDestroyed();
                        consumed = true;
                        break;
                    }
                    self.loadingScreen.startLoading(this, 20);
                }
                if (this.currentScreen != null) {
                    consumed = this.currentScreen.onEvent(self, code, arg);
                    break;
                }
                consumed = true;
                break;
            }
            case 65532: {
                if (this.ownsResources) {
                    unnamed.Resources.getSound().pause();
                }
                consumed = true;
                break;
            }
            case 65533: {
                unnamed.Resources.getSound().pause();
                unnamed.Resources.getSound().stop();
                consumed = true;
                break;
            }
            case 65534: {
                if (self.settings.soundEnabled == 1) {
                    unnamed.Sound.enable();
                }
                consumed = true;
                break;
            }
            case 65535: {
                consumed = this.updateScreen(self);
                break;
            }
        }
        return consumed;
    }

    // Updates the menu; on first use creates it and starts loading through the loading screen.
    private boolean updateScreen(Mobile game) {
        if (this.currentScreen != null) {
            this.currentScreen.update(game);
            return true;
        }
        this.currentScreen = new MenuScreen();
        // new never returns null, so this branch does not run.
        if (this.currentScreen == null) {
            return false;
        }
        game.loadingScreen.startLoading(this, 20);
        // This stays true until update completes, so code 27 during the first load exits the app.
        this.exitRequested = true;
        return true;
    }

    /**
     * Maps two stages onto 0 to 100. Menu assets map to 0 to 49, and gameView creation reports 50.
     * The language load adds the asset progress halved on top of 50, so for example 60 becomes 80.
     * -1 means failure.
     */
    public final int update(long totalTime) {
        int progress;
        Mobile mobile = this.mobile;
        if ((progress = this.currentScreen.loadAssets(totalTime)) == -1) {
            progress = -1;
        } else if (progress < 100) {
            progress >>= 1;
        } else {
            if (mobile.gameView == null) {
                mobile.gameView = new GameView(0, 0, 320, 213);
                if (mobile.gameView == null) {
                    progress = -1;
                } else {
                    progress = 50;
                }
            } else {
                StringBuffer localeCode = new StringBuffer(10);
                // This runs on every poll after gameView exists, so the language loads again on
                // each call until progress reaches 100.
                if (!Mobile.loadLanguage(mobile, mobile.settings.regionCode, mobile.settings.getLocale(), localeCode)) {
                    progress = -1;
                } else if (progress == -1) {
                    progress = -1;
                } else if (progress < 100) {
                    progress = 50 + (progress >> 1);
                } else {
                    if (mobile.playScreen == null) {
                        mobile.playScreen = new PlayScreen();
                    }
                    if (mobile.gameData == null) {
                        mobile.gameData = new GameData();
                    }
                    mobile.settings.prepareRound();
                    mobile.settings.preparePlayers();
                    this.exitRequested = false;
                    this.ownsResources = true;
                    progress = 100;
                }
            }
        }
        return progress;
    }

    public GameController() {
        this.mobile = Mobile.getInstance();
        this.exitRequested = false;
        this.ownsResources = true;
    }
}
