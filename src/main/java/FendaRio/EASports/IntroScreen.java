/*
 * Runs the start-up sequence: a language list in phase 0, a sound on/off prompt in phase 1, then
 * two timed logo screens in phases 2 and 3, after which the canvas switches to mainMenu. The 65531
 * event loads settings and starts at phase 0 when no language is saved, or at phase 1 otherwise.
 * Key events move phase 0 to 1; in phase 1 they load the first logo and arm a one-second deadline.
 * The per-frame event turns that deadline into phase 2 and times phases 2 and 3 by accumulated
 * frame time. Drawing reads phase, selectedItem and the loaded bitmaps, and the release event
 * frees both logos.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.TextBox;

public final class IntroScreen implements EventHandler, unnamed.Screen {
    private Mobile app = Mobile.getInstance();
    private int screenWidth;
    private int screenHeight;
    /**
     * Frame time accumulated within the current phase; reset to 0 on each timed phase change.
     */
    private int elapsed = 0;
    private unnamed.Bitmap eaLogo;
    private unnamed.Bitmap tigerLogo;
    private unnamed.Bitmap titleLine;
    private byte phase;
    private TextBox textRenderer;
    /**
     * Highlighted language entry, 0 to 4, wrapping at both ends.
     */
    private int selectedItem = 0;
    /**
     * Phase 3 ends once elapsed exceeds this value, and phase 2 once it exceeds this value plus
     * 1000, i.e. 4200.
     */
    private static int holdTime = 3200;
    private StringBuffer pText;
    private StringBuffer qText;
    /**
     * Static; after a sound choice, further phase-1 keys are ignored until the 65531 event clears
     * it.
     */
    private static boolean inputLocked = false;
    /**
     * Zero means no deadline is armed; otherwise it is the wall-clock time after which phase 1
     * gives way to phase 2.
     */
    private long deadline;

    // x is ignored; the rectangle always starts at the left edge
    private static void fillColorRect(Graphics gfx, int color, int x, int y, int w, int h) {
        int oldColor = gfx.getColor();
        gfx.setColor(color);
        gfx.fillRect(0, y, w, h);
        gfx.setColor(oldColor);
    }

    /**
     * Covers the fixed 320x213 area set in the 65531 event, not the canvas's actual size.
     */
    private void fillBackground(Graphics gfx, int color) {
        IntroScreen.fillColorRect(gfx, color, 0, 0, this.screenWidth, this.screenHeight);
    }

    public final boolean handleEvent(MIDlet midlet, int type, int code, Object arg) {
        boolean consumed = false;
        switch (type) {
            case 257: {
                consumed = true;
                break;
            }
            case 65533: 
            case 65534: {
                consumed = true;
                break;
            }
            case 258: {
                int selected;
                Mobile midletApp = (Mobile)midlet;
                selected = code;
                if (this.phase == 1) {
                    if (!inputLocked) {
                        switch (selected) {
                            // Keys 8, 53 and 81 turn sound on and key 80 turns it off; both save
                            // the choice, load the first logo and arm the deadline, but the phase
                            // changes only in the per-frame event.
                            case 8: 
                            case 53: 
                            case 81: {
                                midletApp.settings.soundEnabled = 1;
                                midletApp.settings.save();
                                unnamed.Sound.enable();
                                unnamed.Resources.getSound().play((byte)11, false);
                                this.eaLogo = (unnamed.Bitmap)unnamed.Resources.load(unnamed.Resources.TYPE_RAW, "ealogo.raw");
                                this.deadline = System.currentTimeMillis() + 1000L;
                                IntroScreen.inputLocked = true;
                                break;
                            }
                            case 80: {
                                midletApp.settings.soundEnabled = 0;
                                midletApp.settings.save();
                                unnamed.Resources.getSound().stop();
                                this.eaLogo = (unnamed.Bitmap)unnamed.Resources.load(unnamed.Resources.TYPE_RAW, "ealogo.raw");
                                this.deadline = System.currentTimeMillis() + 1000L;
                                IntroScreen.inputLocked = true;
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                if (this.phase == 0) {
                    if (selected == 81 || selected == 53 || selected == 8) {
                        // Stored as selectedItem + 1, so the third entry (index 2) saves 3 and 0
                        // stays free to mean no choice, which the 65531 event tests.
                        midletApp.settings.language = (byte)(this.selectedItem + 1);
                        midletApp.settings.save();
                        midletApp.applyLanguage();
                        this.textRenderer.setText(this.app.strings.get(30));
                        this.phase = 1;
                    } else if (selected == 1) {
                        // Key 1 moves up and key 6 moves down, wrapping over five entries: up from
                        // 0 goes to 4, down from 4 goes to 0.
                        --this.selectedItem;
                        if (this.selectedItem < 0) {
                            this.selectedItem = 4;
                        }
                    } else if (selected == 6) {
                        ++this.selectedItem;
                        if (this.selectedItem > 4) {
                            this.selectedItem = 0;
                        }
                    }
                }
                consumed = true;
                break;
            }
            case 65530: {
                Mobile midletApp = (Mobile)midlet;
                Graphics gfx = (Graphics)arg;
                // Any canvas size other than 320x213, the size this screen assumes, is flagged on
                // the canvas.
                if (213 != ((Displayable)midletApp.canvas).getHeight() || 320 != ((Displayable)midletApp.canvas).getWidth()) {
                    midletApp.canvas.sizeChanged = true;
                }
                switch (this.phase) {
                    case 0: {
                        int index;
                        int startY;
                        StringBuffer[] mainMenuItems;
                        // Nothing is drawn until the string table exists.
                        if (midletApp.strings == null) break;
                        // Centers five entries, each two line heights tall; with line height 12
                        // and height 213, startY is (213 - 120) >> 1 = 46.
                        startY = this.screenHeight - this.textRenderer.getLineHeight() * 5 * 2 >> 1;
                        // Places the title line just below the selected entry's text, e.g. with
                        // selectedItem 1: 46 + 24 + 12 + 2 = 84.
                        index = startY + this.selectedItem * (this.textRenderer.getLineHeight() * 2) + this.textRenderer.getLineHeight() + 2;
                        this.fillBackground(gfx, 5070440);
                        // A 16-pixel band at the bottom with three one-pixel lines of different
                        // colors stacked above it.
                        IntroScreen.fillColorRect(gfx, 4283242, 0, this.screenHeight - 16, this.screenWidth, 16);
                        IntroScreen.fillColorRect(gfx, 8158588, 0, this.screenHeight - 16 - 1, this.screenWidth, 1);
                        IntroScreen.fillColorRect(gfx, 14935528, 0, this.screenHeight - 16 - 2, this.screenWidth, 1);
                        IntroScreen.fillColorRect(gfx, 6320499, 0, this.screenHeight - 16 - 3, this.screenWidth, 1);
                        // The string ids appear in this order, so the array position, and through
                        // it the language number saved, follows this list rather than the ids.
                        mainMenuItems = new StringBuffer[]{this.app.strings.get(2), this.app.strings.get(3), this.app.strings.get(6), this.app.strings.get(4), this.app.strings.get(5)};
                        for (int i = 0; i < 5; ++i) {
                            if (i == this.selectedItem) {
                                StringBuffer string = mainMenuItems[i];
                                // The markers go into a new buffer, so the buffer returned by
                                // strings.get is left unchanged.
                                mainMenuItems[i] = new StringBuffer().append("*  ").append(string).append("  *");
                            }
                            this.textRenderer.drawString(gfx, mainMenuItems[i], 0, startY, 2);
                            startY += this.textRenderer.getLineHeight() * 2;
                        }
                        // Works on a copy of string 9 with "(Q)" appended; the suffix is trimmed
                        // and the copy dropped right after drawing.
                        this.qText = new StringBuffer(this.app.strings.get(9).toString());
                        this.qText.append("(Q)");
                        this.textRenderer.drawString(gfx, this.qText, 0, this.screenHeight, 3072);
                        this.qText.delete(this.qText.length() - 3, this.qText.length());
                        this.qText = null;
                        this.titleLine.draw(gfx, 0, index);
                        ((Canvas)this.app.canvas).setFullScreenMode(true);
                        break;
                    }
                    case 2: {
                        this.fillBackground(gfx, 16777215);
                        unnamed.Bitmap logo = this.eaLogo;
                        // Centers the logo: on the 320-wide screen, a 200-wide logo sits at x 60.
                        int logoX = this.screenWidth - logo.getWidth() >> 1;
                        int logoY = this.screenHeight - logo.getHeight() >> 1;
                        logo.draw(gfx, logoX, logoY);
                        break;
                    }
                    case 3: {
                        this.fillBackground(gfx, 16777215);
                        // If the second logo failed to load, only the white background is shown
                        // for this phase.
                        if (this.tigerLogo != null) {
                            this.tigerLogo.draw(gfx, this.screenWidth - this.tigerLogo.getWidth() >> 1, this.screenHeight - this.tigerLogo.getHeight() >> 1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.fillBackground(gfx, 5070440);
                        IntroScreen.fillColorRect(gfx, 4283242, 0, this.screenHeight - 16, this.screenWidth, 16);
                        IntroScreen.fillColorRect(gfx, 8158588, 0, this.screenHeight - 16 - 1, this.screenWidth, 1);
                        IntroScreen.fillColorRect(gfx, 14935528, 0, this.screenHeight - 16 - 2, this.screenWidth, 1);
                        IntroScreen.fillColorRect(gfx, 6320499, 0, this.screenHeight - 16 - 3, this.screenWidth, 1);
                        // Draws the sound prompt text set from string 30 on entry to phase 1.
                        this.textRenderer.drawText(gfx, 0, 0, 34);
                        this.qText = null;
                        this.pText = null;
                        this.qText = new StringBuffer(this.app.strings.get(28).toString());
                        this.qText.append("(Q)");
                        this.pText = new StringBuffer(this.app.strings.get(29).toString());
                        this.pText.append("(P)");
                        // The two key labels sit at the bottom, 2 pixels in from the left and
                        // right edges.
                        this.textRenderer.drawString(gfx, this.qText, 2, this.screenHeight, 3072);
                        this.textRenderer.drawString(gfx, this.pText, this.screenWidth - 2, this.screenHeight, 9216);
                        this.pText.delete(this.pText.length() - 3, this.pText.length());
                        this.qText.delete(this.qText.length() - 3, this.qText.length());
                        this.qText = null;
                        this.pText = null;
                    }
                }
                consumed = true;
                break;
            }
            case 65531: {
                Mobile midletApp;
                IntroScreen self;
                // Clearing the lock and the deadline lets a re-shown intro accept phase-1 input
                // and start its timer again.
                unnamed.Clock.started = true;
                IntroScreen.inputLocked = false;
                self = this;
                self.deadline = 0L;
                midletApp = (Mobile)midlet;
                midletApp.settings.load();
                // Fixed dimensions are used here, which is why the draw branch flags any other
                // canvas size.
                self.screenWidth = 320;
                self.screenHeight = 213;
                // The text renderer and title line are fetched once and kept across later shows;
                // only the logos are released.
                if (self.textRenderer == null) {
                    self.textRenderer = midletApp.menuText;
                }
                if (self.titleLine == null) {
                    self.titleLine = (unnamed.Bitmap)unnamed.Resources.load(unnamed.Resources.TYPE_RAW, "mn_title_line.raw");
                }
                self.textRenderer.setSize(self.screenWidth, self.screenHeight);
                // A saved language skips the list and goes straight to the sound prompt.
                if (midletApp.settings.language == 0) {
                    self.phase = 0;
                } else {
                    self.phase = 1;
                    self.textRenderer.setText(self.app.strings.get(30));
                }
                midletApp.canvas.requestRepaint();
                consumed = true;
                break;
            }
            case 65532: {
                IntroScreen self = this;
                // Only the logos are freed here; titleLine and textRenderer stay loaded.
                if (self.eaLogo != null) {
                    unnamed.Resources.release(self.eaLogo);
                    self.eaLogo = null;
                }
                if (self.tigerLogo != null) {
                    unnamed.Resources.release(self.tigerLogo);
                    self.tigerLogo = null;
                }
                consumed = true;
                break;
            }
            case 65535: {
                Mobile midletApp = (Mobile)midlet;
                IntroScreen self = this;
                // While the canvas is paused, nothing is repainted and no frame time accumulates.
                if (!midletApp.canvas.paused) {
                    midletApp.canvas.requestRepaint();
                    // Phase 0 advances only on key input, never on time.
                    if (self.phase != 0) {
                        self.elapsed += unnamed.Clock.getFrameTime();
                        // Resetting elapsed here gives phase 2 its full timer, counted from the
                        // moment the deadline passes.
                        if (self.phase == 1 && self.deadline > 0L && System.currentTimeMillis() > self.deadline) {
                            self.deadline = 0L;
                            self.elapsed = 0;
                            self.phase = 2;
                        }
                        switch (self.phase) {
                            case 3: {
                                // After holdTime, the intro closes itself and hands the canvas to
                                // mainMenu.
                                if (self.elapsed > holdTime) {
                                    midletApp.canvas.closeScreen();
                                    midletApp.canvas.setScreen(midletApp.mainMenu);
                                }
                                break;
                            }
                            case 2: {
                                // The first logo is freed before the second is loaded, so only one
                                // logo is held at a time.
                                if (self.elapsed > holdTime + 1000) {
                                    unnamed.Resources.release(self.eaLogo);
                                    self.eaLogo = null;
                                    self.tigerLogo = (unnamed.Bitmap)unnamed.Resources.load(unnamed.Resources.TYPE_RAW, "twlogo.raw");
                                    self.phase = 3;
                                    self.elapsed = 0;
                                }
                            }
                        }
                    }
                }
                consumed = true;
            }
        }
        return consumed;
    }

    public IntroScreen() {
        this.elapsed = 0;
    }
}
