/*
 * Shows a loading screen while a Loader reports progress, then stays open until the chosen end
 * condition is met and closes the canvas screen. startLoading stores the Loader, zeroes progress
 * and shows this screen with an action id. The 65531 event turns that id into menuState and loads
 * the text box, background and throbber. Each per-frame event polls the Loader until it returns
 * 100, animates the throbber and forwards updates to playScreen. Keys are swallowed while loading;
 * afterwards they steer playScreen or send key 81.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.Animation;
import unnamed.AnimationListener;
import unnamed.RandomState;
import unnamed.TextBox;

public final class LoadingScreen implements EventHandler, AnimationListener, unnamed.Screen {
    private RandomState rng = new RandomState();
    /**
     * 0 draws the background alone, 2 and 3 add a tip panel, and 1 draws playScreen in place of
     * the background.
     */
    private int menuState;
    private Loader ticker;
    private TextBox textRenderer;
    private unnamed.Bitmap background;
    public unnamed.Sprite throbber;
    private Animation spinAnim;
    /**
     * String id of the tip: 344 plus nextInt % 8, chosen again at each 65531 event.
     */
    private int spinOffset;
    /**
     * Last value returned by the Loader; at 100 polling stops and keys are no longer all
     * swallowed.
     */
    private int progress;
    /**
     * Set for action ids 18 and 19 and cleared by the 28673 event; while set, most states keep the
     * screen open after loading ends.
     */
    private boolean waiting;

    public final boolean handleEvent(MIDlet midlet, int type, int code, Object arg) {
        Mobile game = (Mobile)midlet;
        boolean consumed = false;
        switch (type) {
            case 257: 
            case 65533: 
            case 65534: {
                consumed = true;
                break;
            }
            case 258: {
                // Every key is consumed and ignored until loading completes.
                if (this.progress != 100) {
                    consumed = true;
                    break;
                }
                consumed = handleKeyInput(this, game, code);
                break;
            }
            case 28673: {
                // Left unconsumed; it only releases a waiting screen.
                this.waiting = false;
                break;
            }
            case 65530: {
                Graphics graphics = (Graphics)arg;
                // Draws nothing until loadResources has supplied both the text box and the
                // background.
                if (this.textRenderer == null || this.background == null) {
                    consumed = true;
                    break;
                }
                if (this.menuState != 1) {
                    this.background.draw(graphics, 0, 0);
                    if (this.menuState != 0) {
                        int textWidth;
                        // The text box is narrowed to 284 for the tip, then reset to 320x213 at
                        // the end of this branch.
                        this.textRenderer.setSize(284, 213);
                        textWidth = this.textRenderer.setText(game.strings.get(this.spinOffset));
                        // Vertically centers a panel whose height is setText's result plus one
                        // line height, e.g. result 24, line height 12, padding 2: (213 - 2 - 11 -
                        // 36) >> 1 = 82.
                        DrawUtil.drawPanel(graphics, 8, 213 - this.textRenderer.getPadding() - 11 - (textWidth + this.textRenderer.getLineHeight()) >> 1, 304, textWidth + this.textRenderer.getLineHeight(), 0, 18);
                        this.textRenderer.drawText(graphics, 160, 106 - this.textRenderer.getPadding(), 4608);
                    }
                }
                if (this.menuState == 1) {
                    game.playScreen.paint(game, graphics, true);
                }
                boolean loading = false;
                StringBuffer text;
                // The soft key shows string 19 once loaded; before that it shows string 24 and the
                // loading flag is passed.
                if (this.progress == 100) {
                    text = game.strings.get(19);
                } else {
                    text = game.strings.get(24);
                    loading = true;
                }
                game.drawSoftKeys(graphics, text, null, false, loading);
                if (this.progress < 100 && this.spinAnim != null) {
                    // The throbber sits 2 pixels from the left, with its bottom 2 pixels above y
                    // 195.
                    this.spinAnim.draw(graphics, 2, 195 - this.throbber.getHeight() - 2);
                }
                this.textRenderer.setSize(320, 213);
                consumed = true;
                break;
            }
            case 65531: {
                this.spinOffset = 344 + unnamed.RandomGen.nextInt(this.rng) % 8;
                // Without a playScreen, every action id falls back to state 0, so playScreen is
                // never touched in those frames.
                if (game.playScreen == null) {
                    this.menuState = 0;
                    this.waiting = false;
                } else {
                    // An id other than 18 to 21 leaves menuState and waiting as the previous show
                    // left them.
                    switch (code) {
                        case 20: {
                            this.menuState = 0;
                            this.waiting = false;
                            break;
                        }
                        case 21: {
                            this.menuState = 2;
                            this.waiting = false;
                            break;
                        }
                        case 18: {
                            // The play screen is prepared before state 1 starts drawing and
                            // updating it.
                            game.playScreen.prepare(game);
                            this.menuState = 1;
                            this.waiting = true;
                            break;
                        }
                        case 19: {
                            this.menuState = 3;
                            this.waiting = true;
                            break;
                        }
                    }
                }
                // A missing resource leaves the event unconsumed; anything already loaded is kept
                // for the next attempt.
                if (!loadResources(this, game)) {
                    consumed = false;
                    break;
                }
                consumed = true;
                break;
            }
            case 65532: {
                LoadingScreen self = this;
                // Only the background is freed; the null check in loadResources reloads it on the
                // next show, while the throbber stays loaded.
                unnamed.Resources.release(self.background);
                self.background = null;
                // The play screen is released only when one is set.
                if (game.playScreen != null) {
                    game.playScreen.release();
                }
                consumed = true;
                break;
            }
            case 65535: {
                consumed = onUpdate(this, game);
            }
        }
        return consumed;
    }

    /**
     * Resetting progress to 0 makes the next per-frame event poll the new Loader.
     */
    public final void startLoading(Loader ticker, int actionId) {
        Mobile game = Mobile.getInstance();
        this.ticker = ticker;
        this.progress = 0;
        game.canvas.show(this, actionId);
    }

    public final void onSignal(short signal) {
    }

    /**
     * Any message from the spin animation restarts it, so the throbber keeps turning.
     */
    public final void onMessage(String msg) {
        this.spinAnim.restart();
    }

    // Only the -8 key is reported as handled once loading is done.
    private static boolean handleKeyInput(LoadingScreen self, Mobile game, int keyCode) {
        boolean handled = false;
        switch (keyCode) {
            case -8: {
                handled = true;
                break;
            }
            // Direction keys move the play screen only in state 1 and are never reported as
            // handled.
            case 1: 
            case 50: {
                if (self.menuState == 1) {
                    game.playScreen.moveUp();
                }
                handled = false;
                break;
            }
            case 5: 
            case 54: {
                if (self.menuState == 1) {
                    game.playScreen.moveRight();
                }
                handled = false;
                break;
            }
            case 6: 
            case 56: {
                if (self.menuState == 1) {
                    game.playScreen.moveDown();
                }
                handled = false;
                break;
            }
            case 2: 
            case 52: {
                if (self.menuState == 1) {
                    game.playScreen.moveLeft();
                }
                handled = false;
                break;
            }
            case 8: 
            case 53: 
            case 81: {
                // In state 1, with the game mode neither 5 nor 1, a confirm key puts the play
                // screen into state 2; otherwise, once loaded and while the play screen is not in
                // state 2, it sends key 81.
                if (self.menuState == 1 && self.progress == 100 && game.playScreen.state != 2 && game.settings.gameMode != 5 && game.settings.gameMode != 1) {
                    game.playScreen.setState(2);
                    handled = false;
                    break;
                }
                if (self.progress == 100 && game.playScreen.state != 2) {
                    game.sendKey(81);
                }
                handled = false;
                break;
            }
        }
        return handled;
    }

    private static boolean loadResources(LoadingScreen self, Mobile game) {
        // Each resource is fetched only when absent, so repeated setup events do not reload what
        // is already held.
        if (self.textRenderer == null) {
            self.textRenderer = game.loadingText;
            if (self.textRenderer == null) {
                return false;
            }
        }
        if (self.background == null) {
            self.background = (unnamed.Bitmap)unnamed.Resources.load(unnamed.Resources.TYPE_RAW, "menu_bg.raw");
            if (self.background == null) {
                return false;
            }
        }
        if (self.throbber == null) {
            self.throbber = (unnamed.Sprite)unnamed.Resources.load(unnamed.Resources.TYPE_SPRITE, "throbber.spr");
            if (self.throbber == null) {
                return false;
            }
            // Registering this screen as listener routes the animation's messages to onMessage.
            self.spinAnim = self.throbber.getAnimation("spin");
            self.spinAnim.setListener((AnimationListener)self);
        }
        return true;
    }

    private static boolean onUpdate(LoadingScreen self, Mobile game) {
        try {
            if (self.progress != 100) {
                // Polled with 100 each frame until it returns 100, after which the Loader is no
                // longer called.
                self.progress = self.ticker.update(100L);
            }
            // The screen closes when loaded and: not in state 1 and not waiting; or in state 1
            // with playScreen ready; or in state 1, not waiting, in game mode 5 or 1. For example,
            // state 3 at 100 stays open until the 28673 event clears waiting.
            if (!(self.menuState != 1 && self.progress == 100 && !self.waiting || self.menuState == 1 && self.progress == 100 && game.playScreen.ready) && (self.menuState != 1 || self.progress != 100 || self.waiting || game.settings.gameMode != 5 && game.settings.gameMode != 1)) {
                if (game.playScreen != null) {
                    // While the play screen is in state 2, key 81 is sent again on every frame.
                    if (self.menuState == 1 && game.playScreen.state == 2) {
                        game.sendKey(81);
                    }
                    game.playScreen.update();
                }
                if (self.spinAnim != null) {
                    self.spinAnim.advance(unnamed.Clock.getFrameTime());
                }
                game.canvas.requestRepaint();
            } else {
                game.canvas.closeScreen();
            }
        }
        catch (Exception e) {
            // Exceptions are printed and the frame is still reported as consumed.
            e.printStackTrace();
        }
        return true;
    }
}
