/*
 * Routes MIDlet events to the current MenuScreen and runs the two-stage load that comes before the
 * menu is usable. handleEvent switches on the event type and sends key, menu-key, draw and command
 * events to currentScreen. The per-frame event, and a key event that arrives before any menu
 * exists, go through updateScreen; on first use it creates the MenuScreen and passes this Tickable
 * to gameScreen.start. tick then combines the menu's loadStep with creating holeView, scorecard
 * and courseGrid into one progress value. exitRequested and ownsResources are shared between that
 * load path and the exit and sound-pause branches.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.EventHandler;
import unnamed.GreenView;
import unnamed.HoleView;
import unnamed.MenuScreen;
import unnamed.ResourceManager;
import unnamed.ScorecardPanel;
import unnamed.SoundPlayer;

public final class GameController implements Tickable, EventHandler {
    /**
     * Singleton fetched once in the constructor so tick can reach the round objects without a
     * MIDlet argument.
     */
    private Mobile mobile;
    public MenuScreen currentScreen;
    /**
     * Gates the sound pause in the 65532 branch; the constructor and a completed tick set it true.
     */
    private boolean ownsResources;
    /**
     * True only between updateScreen's first start and the end of tick; while true, a qualifying
     * code 27 exits the app instead of restarting the load.
     */
    private boolean exitRequested;

    public final boolean handleEvent(MIDlet midlet, int type, int code, Object arg) {
        boolean consumed = false;
        Mobile self = (Mobile)midlet;
        switch (type) {
            // Swallowed with no action.
            case 257: {
                consumed = true;
                break;
            }
            case 258: {
                if (this.currentScreen != null) {
                    consumed = this.currentScreen.onKeyInput(self, code);
                    break;
                }
                // With no menu yet, a key takes the same creation path as the per-frame event, so
                // the first key press can also start loading.
                consumed = this.updateScreen(self);
                break;
            }
            case 28673: {
                if (this.currentScreen != null) {
                    consumed = this.currentScreen.onMenuKey(self, code);
                }
                break;
            }
            case 65530: {
                Graphics graphics = (Graphics)arg;
                if (this.currentScreen != null) {
                    this.currentScreen.drawScreen(self, graphics);
                }
                consumed = true;
                break;
            }
            case 65531: {
                // Runs for every command before the code-specific handling below.
                self.canvas.resume(20);
                // Code 8 exits only when its answer is 1; any other answer falls through to the
                // generic handling at the end of this case.
                if (code == 8) {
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
                        // productUris holds two entries per team, so teamIndex 3 opens index 6
                        // when pendingMode is 0 and index 7 when it is 1; any other mode opens
                        // nothing.
                        if (this.currentScreen.pendingMode == 0) {
                            MenuScreen.openUrl(self, Mobile.productUris[this.currentScreen.teamIndex << 1]);
                        } else if (this.currentScreen.pendingMode == 1) {
                            MenuScreen.openUrl(self, Mobile.productUris[(this.currentScreen.teamIndex << 1) + 1]);
                        }
                    }
                    catch (Exception e) {
                        // a failed request is ignored
                    }
                    // Reported as handled whether or not the request succeeded.
                    consumed = true;
                    break;
                }
                // If code 27 arrives while holeView is still loading, the app exits when
                // exitRequested is set; otherwise loading restarts. A 27 that starts a round (its
                // answer > 0, handleCommand below) leaves the hole to the round's own load.
                if (code == 27 && self.holeView != null && self.holeView.state != 100 && ((Integer)arg).intValue() <= 0) {
                    if (this.exitRequested) {
                        ((MIDlet)self).notifyDestroyed();
                        consumed = true;
                        break;
                    }
                    self.gameScreen.start(this, 20);
                }
                // Every remaining command, including a 27 that just restarted loading, goes to the
                // menu, and its result is returned.
                if (this.currentScreen != null) {
                    consumed = this.currentScreen.handleCommand(self, code, arg);
                    break;
                }
                consumed = true;
                break;
            }
            case 65532: {
                // The pause applies only after a completed load or right after construction, when
                // ownsResources is true.
                if (this.ownsResources) {
                    ResourceManager.getSoundManager().pause();
                }
                consumed = true;
                break;
            }
            case 65533: {
                // Pause first, then stop, so playback is fully halted.
                ResourceManager.getSoundManager().pause();
                ResourceManager.getSoundManager().stop();
                consumed = true;
                break;
            }
            case 65534: {
                // Sound comes back only if the saved setting has it on.
                if (self.saveSlots.soundOn == 1) {
                    SoundPlayer.enableSound();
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
        if (this.currentScreen == null) {
            return false;
        }
        game.gameScreen.start(this, 20);
        // This stays true until tick completes, so code 27 during the first load exits the app.
        this.exitRequested = true;
        return true;
    }

    /**
     * Maps two stages onto 0 to 100. Menu assets map to 0 to 49, and holeView creation reports 50.
     * The next poll builds the hole file name and creates the round objects; progress still holds
     * the menu's 100 there, so it reports 100 at once. -1 means failure.
     */
    public final int tick(long totalTime) {
        int progress;
        Mobile mobile = this.mobile;
        // A result of 100 means the menu stage is done; the hole stage below then takes over.
        if ((progress = this.currentScreen.loadStep(totalTime)) == -1) {
            progress = -1;
        } else if (progress < 100) {
            // Halving maps the menu stage into the lower half, e.g. a loadStep of 60 reports 30.
            progress >>= 1;
        } else {
            if (mobile.holeView == null) {
                // Created on the first poll after the menu finishes; the next poll sees it
                // non-null and moves on to the hole file.
                mobile.holeView = new HoleView(0, 0, 240, 260);
                if (mobile.holeView == null) {
                    progress = -1;
                } else {
                    progress = 50;
                }
            } else {
                StringBuffer localeCode = new StringBuffer(10);
                // progress is the menu's 100 here, so the 50 + p/2 branch below is never taken.
                if (!Mobile.buildHoleFile(mobile, mobile.saveSlots.currentCube, mobile.saveSlots.getSlotState(), localeCode)) {
                    progress = -1;
                } else if (progress == -1) {
                    progress = -1;
                } else if (progress < 100) {
                    progress = 50 + (progress >> 1);
                } else {
                    // Created only when absent, so a load restarted by code 27 reuses existing
                    // panels.
                    if (mobile.scorecard == null) {
                        mobile.scorecard = new ScorecardPanel();
                    }
                    if (mobile.courseGrid == null) {
                        mobile.courseGrid = new GreenView();
                    }
                    mobile.saveSlots.refreshPak();
                    mobile.saveSlots.refreshIron();
                    // Ends the window in which code 27 exits and lets the pause branch act on
                    // sound again.
                    this.exitRequested = false;
                    this.ownsResources = true;
                    progress = 100;
                }
            }
        }
        return progress;
    }

    /**
     * exitRequested starts false, so a code 27 before updateScreen's first start restarts loading
     * instead of exiting.
     */
    public GameController() {
        this.mobile = Mobile.getInstance();
        this.exitRequested = false;
        this.ownsResources = true;
    }
}
