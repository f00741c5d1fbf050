/*
 * Builds and runs the touch controls for the game's menu screens on a 180-by-320 canvas.
 * buildScreen lays out ControlEvent buttons for the active screen id and posts them to the canvas.
 * paintControl draws each posted control, and handleEvent turns its touch actions into selection
 * changes, edits on the active GameMenuScreen, or key presses simulated through the canvas. A
 * hidden type 1 control posted first on every screen makes each paint pass run updateButtonStates,
 * which enables buttons from the screen's scroll state, applies a pending focus and fires
 * held-button repeats. State lives in one lazily created instance plus static images and character
 * sets.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;

import unnamed.ControlEvent;
import unnamed.GameCanvas2;
import unnamed.PagedText;
import unnamed.RawImage;
import unnamed.ResourceManager;
import unnamed.SequenceSet;

/**
 * All control ids this class owns lie in 1000 to 1999, the range isMenuItem accepts. paintControl
 * and handleEvent return false for other ids so the caller can handle them.
 */
public final class TouchController implements Drawable {
    // Control IDs
    private static final int TC_RTN_BTN = 1050;

    /**
     * Left and right soft keys in the band from y 282 to 320; they are built on every screen and
     * still respond while an overlay shows.
     */
    static final int TC_BTN_BACK = 1052;
    static final int TC_BTN_CONTINUE = 1054;

    /**
     * Centre soft key, built only on the keyboard screens.
     */
    static final int TC_BTN_ENTER = 1053;

    /**
     * Up and down buttons from createSoftKeys; pressing one simulates a key and starts the
     * hold-repeat timer.
     */
    private static final int TC_BTN_APPSOFT_UP = 1055;
    private static final int TC_BTN_APPSOFT_DOWN = 1056;
    /**
     * Left and right arrows from createArrows and createSmallArrows; they repeat on hold like the
     * up and down buttons.
     */
    private static final int TC_ARROW_PREV = 1057;
    private static final int TC_ARROW_NEXT = 1058;
    /**
     * Page the on-screen keyboard by ten characters.
     */
    private static final int TC_KBD_PREV = 1068;
    private static final int TC_KBD_NEXT = 1069;

    // Image index constants
    private static final int TC_IMG_DPAD_LEFT_RIGHT = 1;
    private static final int TC_IMG_DPAD_UP_DOWN = 2;
    private static final int TC_IMG_ARROWS_BLACK_L_R = 3;
    private static final int TC_IMG_ARROWS_WHITE_L_R = 4;
    private static final int TC_IMG_BG_BLACK = 5;
    /**
     * Two-cell strip for the keyboard mode buttons; cell 1 marks the current set.
     */
    private static final int TC_IMG_BTN_RTN_SELECT = 6;

    /**
     * Soft key image, normal and pressed; its cell size sets the footprint of every soft key.
     */
    private static final int TC_IMG_SFK = 7;
    private static final int TC_IMG_SFK_ON = 8;

    private static final int TC_IMG_OPT_BG = 9;

    /**
     * Created by the first getInstance call and kept from then on.
     */
    private static TouchController instance = null;
    /**
     * Indexed by the TC_IMG constants; slot 0 and slots above 11 stay null. Being static, they are
     * loaded only by the first constructor call.
     */
    private static RawImage[] images;
    /**
     * For each image, its column count then its row count, used to cut the image into equal cells.
     */
    private static byte[][] imageCells;
    /**
     * Id of the screen currently built, or -1 when none is; showCurrentScreen and setScreen
     * rebuild only when the wanted id differs.
     */
    private int screenId = -1;
    /**
     * Focus chosen by a select action; the next updateButtonStates copies it into focusId, so the
     * highlight moves on the next paint.
     */
    private int pendingFocusId = -1;
    /**
     * Control drawn with the yellow focus rectangle; activate fires only on a control that is both
     * focused and selected.
     */
    private int focusId = -1;
    /**
     * Last control that got a select action; activate acts only on that same control, so a tap
     * works as select, then activate.
     */
    private int selectedId = -1;
    /**
     * Posted controls kept so updateButtonStates can enable them and drawSoftKeyLabel can read
     * their pressed state; null when the current screen has none.
     */
    private ControlEvent backButton;
    private ControlEvent continueButton;
    private ControlEvent enterButton;
    private ControlEvent upButton;
    private ControlEvent downButton;
    private ControlEvent prevArrow;
    private ControlEvent nextArrow;
    /**
     * Key code sent when control 1050 is activated; it starts as the same code a row activation
     * sends.
     */
    private int returnKey = -317;
    /**
     * Index into charsets for the keyboard; buildScreen resets it to 1, the lowercase set.
     */
    private int charsetIndex;
    /**
     * Start position of the ten keyboard keys within the current set: key k shows the character at
     * (charOffset + k) modulo the set length.
     */
    private int charOffset;

    // Character Sets
    private static String[] charsetsCopy;
    /**
     * Four sets, one per mode button. The digit set holds exactly ten characters, one per key, so
     * paging is disabled for it.
     */
    private static String[] charsets = charsetsCopy = new String[]{"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "1234567890", ".?!-\'`+_=#$%^&*{}/"};
    /**
     * When true, soft keys are drawn as main-font text with no key image.
     */
    public static boolean textOnlySoftKeys = false;
    /**
     * Mode button captions, matched by index to charsets.
     */
    private static String[] keyLabels = {"A B C", "a b c", "1 2 3", "# $ %"};
    /**
     * Set by cancelHold and cleared by each new press.
     */
    private boolean holdCancelled = false;
    /**
     * Set by createButton; buildScreen returns it and runs updateButtonStates only when it is
     * true.
     */
    private boolean controlsCreated;
    /**
     * Time of the last press on a repeating button, or 0 when nothing is held.
     */
    private long holdStartTime;
    private ControlEvent heldButton;
    /**
     * The four keyboard mode buttons, kept so they can be disabled together when the input is
     * full.
     */
    private ControlEvent[] modeButtons;
    /**
     * Reset to 0 by handleSoftKeyAction on any nonzero key and whenever no mapping applies.
     */
    private int repeatCount = 0;

    /**
     * Loads the shared images once. A failure is printed and leaves every slot not yet loaded as
     * null.
     */
    private TouchController() {
        if (images == null) {
            try {
                images = new RawImage[24];
                imageCells = new byte[24][];
                // The numbers after each path are columns and rows. Each arrow strip has four
                // cells: cells 0 and 1 are the two directions, and cells 2 and 3 are the same pair
                // pressed.
                loadImage(1, "/tc_arrows_l_r.png", 4, 1);
                loadImage(2, "/tc_arrows_u_d.png", 4, 1);
                loadImage(3, "/tc_arrows_black_l_r.png", 4, 1);
                loadImage(4, "/tc_arrows_white_l_r.png", 4, 1);
                loadImage(5, "/tc_black_grid.png", 1, 1);
                loadImage(6, "/tc_kbd_modes.png", 2, 1);
                loadImage(7, "/tc_sfk.png", 1, 1);
                loadImage(8, "/tc_sfk_on.png", 1, 1);
                loadImage(9, "/tc_opt_bg.png", 1, 1);
                loadImage(10, "/tc_opt_sel_bg.png", 1, 1);
                loadImage(11, "/tc_opt_title_bg.png", 1, 1);
                return;
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("TC_LOAD_IMG_ERROR: ").append(exception).toString());
                return;
            }
        }
    }

    public static TouchController getInstance() {
        if (instance == null) {
            instance = new TouchController();
        }
        return instance;
    }

    static Mobile getMobile() {
        return Mobile.getInstance();
    }

    /**
     * Registers a control with the canvas; clearScreen removes all of them again.
     */
    private static void postEvent(ControlEvent control) {
        ((GameCanvas2) Mobile.getInstance().canvas).addControl(control);
    }

    /**
     * Sends a key code through the canvas's own press and release handlers, so a touch acts
     * exactly like a tap of that key.
     */
    private static void simulateKey(int keyCode) {
        Mobile.getInstance().canvas.keyPressed(keyCode);
        Mobile.getInstance().canvas.keyReleased(keyCode);
    }

    /**
     * Returns null instead of throwing when any link in the chain to the active screen is missing.
     */
    private static GameMenuScreen getGameState() {
        try {
            return Mobile.getInstance().menuSystem.activeScreen;
        } catch (Throwable throwable) {
            return null;
        }
    }

    private static SequenceSet getCurrentMenu() {
        try {
            return Mobile.getInstance().menuSystem.activeScreen.getMenu();
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Stores the column count and a fixed row count of 1.
     */
    private static void loadImage(int index, String path, int columns, int rows) {
        images[index] = new RawImage(path);
        imageCells[index] = new byte[]{(byte) columns, 1};
    }

    /**
     * Cells are numbered row by row. For example, with 4 columns on a strip 40 wide and 10 high,
     * cell 3 is the 10-by-10 region at x 30, y 0, drawn at (x, y).
     */
    public static void drawCell(int index, Graphics graphics, int x, int y, int cell) {
        RawImage image = images[index];
        byte columns = imageCells[index][0];
        byte rows = imageCells[index][1];
        int cellWidth = image.getWidth() / columns;
        int cellHeight = image.getHeight() / rows;
        image.drawRegion(graphics, x, y, cellWidth, cellHeight, cell % columns * cellWidth, cell / columns * cellHeight);
    }

    /**
     * Width of one cell: the image width divided by the column count.
     */
    public static int getCellWidth(int index) {
        return images[index].getWidth() / imageCells[index][0];
    }

    public static int getCellHeight(int index) {
        return images[index].getHeight() / imageCells[index][1];
    }

    /**
     * Ids from 1000 to 1999 belong to this class; any other id is left to other handlers.
     */
    private static boolean isMenuItem(ControlEvent control) {
        if (control.id >= 1000 && control.id <= 1999) {
            return true;
        }
        return false;
    }

    /**
     * True while the game's overlay is shown; painting is skipped then, and only the back and
     * continue keys respond.
     */
    private static boolean hasOverlay() {
        Overlay overlay;
        if ((overlay = Mobile.getInstance().overlay) != null) {
            return overlay.isShowing(Mobile.getInstance());
        }
        return false;
    }

    private boolean isFocused(ControlEvent control) {
        if (control.id == this.focusId) {
            return true;
        }
        return false;
    }

    /**
     * Clears the two-step selection, but only once the finger is up and not dragging, so a
     * selection made by the current touch survives.
     */
    public final void resetSelection() {
        if (!((GameCanvas2) Mobile.getInstance().canvas).isPressed() && !((GameCanvas2) Mobile.getInstance().canvas).isDragging()) {
            this.selectedId = -1;
        }
    }

    /**
     * Yellow outline that marks the focused control.
     */
    private static void drawFocusRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(255, 255, 0);
        graphics.drawRect(x, y, width, height);
    }

    private void drawFocusIfFocused(Graphics graphics, ControlEvent control) {
        if (isFocused(control)) {
            drawFocusRect(graphics, control.x, control.y, control.width, control.height);
        }
    }

    /**
     * Draws one soft key with its label: position 0 is the left key, 1 the right key and 2 the
     * centre key. The key is centred vertically on y 301, the middle of the 38-pixel soft key band
     * that starts at y 282.
     */
    public final void drawSoftKeyLabel(Graphics graphics, PagedText font, StringBuffer buffer, int position) {
        int keyWidth = getCellWidth(TC_IMG_SFK);
        int keyHeight = getCellHeight(TC_IMG_SFK);
        int textWidth = font.bufferWidth(buffer);
        // Number of pixels by which the text exceeds the key's inner width (the key width less 8),
        // or 0 when it fits; a key 60 wide with a label 70 wide gives 18.
        int overflow = Math.max(0, textWidth - (keyWidth - 8));
        int centerShift = 0;
        int keyX = 2;
        if (position == 1) {
            keyX = 180 - keyWidth - 2;
        }
        if (position == 2) {
            keyX = (180 - keyWidth) / 2;
        }
        int keyY = 301 - keyHeight / 2;
        if (!textOnlySoftKeys) {
            // Use the pressed image while the matching posted button is held.
            boolean pressed = position == 0 && this.backButton.pressed
                    || position == 1 && this.continueButton.pressed
                    || position == 2 && this.enterButton.pressed;

            int image = TC_IMG_SFK;
            if (pressed) {
                image = TC_IMG_SFK_ON;
            }

            if (position != 2) {
                drawCell(image, graphics, keyX, keyY, 0);
            } else {
                // The centre key is shifted right in layout modes 3 and 4; the same shift moves
                // its label.
                if (Mobile.getInstance().settings.layoutMode == 3) {
                    centerShift = 9;
                }

                if (Mobile.getInstance().settings.layoutMode == 4) {
                    centerShift = 4;
                }

                drawCell(image, graphics, keyX + centerShift, keyY, 0);
            }

            // Long labels get a second key image so the key grows toward the screen centre.
            if (overflow > 0) {
                // The left key clips to its right half and draws a second copy shifted right by
                // overflow, so it widens toward the middle. The right key clips to its left half
                // and shifts left; overflow is negated so the label position below also works for
                // it.
                if (position == 0) {
                    graphics.setClip(keyX + keyWidth / 2, 0, 180, 320);
                } else if (position == 1) {
                    graphics.setClip(0, 0, keyX + keyWidth / 2, 320);
                    overflow = -overflow;
                }

                drawCell(image, graphics, keyX + overflow, keyY, 0);
                // Restore the full 180-by-320 clip for later drawing.
                graphics.setClip(0, 0, 180, 320);
            }
        } else {
            // Text-only keys use the main font, whatever font was passed in.
            font = Mobile.getInstance().mainFont;
        }
        // Centres the label over the key as widened by overflow. With the left key at x 2, width
        // 60, overflow 18 and a label 70 wide, x is 2 + (60 + 18 - 70) / 2 - 2 = 4.
        font.drawString(graphics, buffer, keyX + (keyWidth + overflow - textWidth) / 2 - 2 + centerShift,
                keyY + (keyHeight - font.measureHeight(buffer)) / 2 - 1, 17);
    }

    /**
     * Tiles the black grid image over the area above y 282. Rows start just above the soft key
     * band and move up until a row's top passes -cellHeight, so the top row may be partly
     * off-screen.
     */
    public static void drawBackground(Graphics graphics) {
        int cellHeight = getCellHeight(TC_IMG_BG_BLACK);
        int cellWidth = getCellWidth(TC_IMG_BG_BLACK);
        for (int y = 282 - cellHeight; y > -cellHeight; y -= cellHeight) {
            for (int x = 0; x < 180; x += cellWidth) {
                images[TC_IMG_BG_BLACK].draw(graphics, x, y);
            }
        }
    }

    /**
     * Fills a colour-picker control. The id encodes both choices: 1123 means palette 2, colour 3,
     * looked up in that palette for the screen's skin tone.
     */
    private void drawColorSwatch(Graphics graphics, ControlEvent control) {
        int paletteIndex = (control.id - 1100) / 10;
        int colorIndex = (control.id - 1100) % 10;
        GameMenuScreen screen;
        if ((screen = getGameState()) != null) {
            boolean selected = false;
            int[][] palette = null;
            switch (paletteIndex) {
                case 0 -> {
                    palette = screen.firstPalette[screen.skinTone];
                    selected = colorIndex == screen.firstColorIndex;
                }
                case 1 -> {
                    palette = screen.secondPalette[screen.skinTone];
                    selected = colorIndex == screen.secondColorIndex;
                }
                case 2 -> {
                    palette = screen.thirdPalette[screen.skinTone];
                    selected = colorIndex == screen.thirdColorIndex;
                }
                default -> {
                }
            }

            // Each palette entry holds red, green and blue.
            graphics.setColor(palette[colorIndex][0], palette[colorIndex][1], palette[colorIndex][2]);
            graphics.fillRect(control.x, control.y, control.width, control.height);
            graphics.setColor(0);
            graphics.drawRect(control.x, control.y, control.width, control.height);

            // The chosen colour gets two extra outlines, 2 and 3 pixels outside the swatch.
            if (selected) {
                graphics.setColor(-4591);

                for (int border = 2; border <= 3; border++) {
                    graphics.drawRect(control.x - border, control.y - border, control.width + (border << 1), control.height + (border << 1));
                }
            }
        }
    }

    /**
     * Draws one posted control and returns true if its id is in this class's range, even when an
     * overlay skips the drawing. The low seven bits of the type choose the look. For arrow types
     * the lowest bit chooses the direction cell and pressed adds 2, so type 5 pressed draws cell
     * 3.
     */
    public final boolean paintControl(Graphics graphics, ControlEvent control) {
        if (isMenuItem(control)) {
            if (hasOverlay()) {
                return true;
            }
            graphics.setClip(0, 0, 180, 320);
            int frame = control.type & 1;

            switch (control.type & 0x7F) {
                // The hidden control posted by buildScreen has type 1, so painting it refreshes
                // the button states once per paint pass.
                case 1 ->
                        updateButtonStates();
                case 2 ->
                        drawFocusIfFocused(graphics, control);
                case 4, 5 ->
                        drawCell(TC_IMG_DPAD_LEFT_RIGHT, graphics, control.x, control.y, (control.pressed ? 2 : 0) + frame);
                case 6, 7 ->
                        drawCell(TC_IMG_DPAD_UP_DOWN, graphics, control.x, control.y, (control.pressed ? 2 : 0) + frame);
                case 8, 9 ->
                        drawCell(TC_IMG_ARROWS_WHITE_L_R, graphics, control.x, control.y, (control.pressed ? 2 : 0) + frame);
                // Keyboard backdrop; the soft-key line image is loaded once into the HUD and drawn
                // along the top and bottom edges.
                case 10 -> {
                    graphics.setColor(15);
                    graphics.fillRect(control.x, control.y, control.width, control.height);
                    if (Mobile.getInstance().hud.softKeyLine == null) {
                        Mobile.getInstance().hud.softKeyLine = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "sk_line.raw");
                    }

                    RawImage line = Mobile.getInstance().hud.softKeyLine;

                    line.draw(graphics, 0, control.y);
                    line.draw(graphics, 0, control.y + control.height);
                }
                case 11 -> {
                    // One key of the on-screen keyboard.
                    int keyIndex;
                    // Only keys whose index is below the set length are drawn.
                    if ((keyIndex = control.id - 1070) < charsets[this.charsetIndex].length()) {
                        // With the uppercase set, offset 20 and key 7, the index is (20 + 7) % 26
                        // = 1, which is the letter B.
                        int charIndex = (this.charOffset + keyIndex) % charsets[this.charsetIndex].length();
                        char key = charsets[this.charsetIndex].charAt(charIndex);
                        StringBuffer buffer = new StringBuffer(key + "");
                        PagedText font = Mobile.getInstance().mainFont;
                        // The alternate font marks a focused key that is under the finger.
                        if (isFocused(control) && control.pressed) {
                            font = Mobile.getInstance().altFont;
                        }
                        font.drawString(graphics, buffer, control.x + (control.width - font.bufferWidth(buffer)) / 2,
                                control.y + (control.height - font.getLineHeight()) / 2, 17);
                        drawFocusIfFocused(graphics, control);
                    }
                }
                case 12 -> {
                    // Keyboard mode selector.
                    int mode = control.id - 1060;
                    // The mode button for the current set uses cell 1 and the main font.
                    boolean selected = this.charsetIndex == mode;
                    drawCell(TC_IMG_BTN_RTN_SELECT, graphics, control.x, control.y, selected ? 1 : 0);
                    PagedText font = selected ? Mobile.getInstance().mainFont : Mobile.getInstance().altFont;
                    StringBuffer buffer = new StringBuffer(keyLabels[mode]);
                    font.drawString(graphics, buffer, control.x + (control.width - font.bufferWidth(buffer)) / 2,
                            control.y + (control.height - font.getLineHeight()) / 2, 17);
                    if (selected && control.id - 1060 == this.charsetIndex) {
                        drawFocusRect(graphics, control.x, control.y, control.width, control.height);
                    }
                }
                // Option items are drawn by the screen itself, indexed from id 1090, 4 pixels
                // below the control's top.
                case 14, 15 -> {
                    GameMenuScreen screen = getGameState();
                    int item = control.id - 1090;
                    screen.drawItem(graphics, control.y + 4, item);
                }
                case 16 ->
                        drawColorSwatch(graphics, control);
                // Centre soft key of the keyboard screens, labelled with entry 422 of the string
                // table.
                case 17 ->
                        drawSoftKeyLabel(graphics, Mobile.getInstance().mainFont, Mobile.getInstance().strings.get(422), 2);
                case 18, 19 ->
                        drawCell(TC_IMG_ARROWS_BLACK_L_R, graphics, control.x, control.y, (control.pressed ? 2 : 0) + frame);
                default -> {
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs each time the hidden type 1 control is painted and after each build; it does nothing
     * until a screen is built.
     */
    private void updateButtonStates() {
        if (this.screenId == -1) {
            return;
        }

        // Apply the focus chosen by the last select action.
        if (this.pendingFocusId >= 0) {
            this.focusId = this.pendingFocusId;
            this.pendingFocusId = -1;
        }

        GameMenuScreen screen = getGameState();
        SequenceSet menu = getCurrentMenu();

        switch (this.screenId) {
            case 0:
            case 1:
            case 8:
            case 10:
            case 15:
            case 19: {
                boolean canScrollUp = screen.firstVisible > 0;

                // On screen 0 in game mode 1, and on screen 8 under the listed menu and session
                // conditions, up needs the list scrolled past row 1.
                if (this.screenId == 0) {
                    if (Mobile.getInstance().settings.gameMode == 1) {
                        canScrollUp = screen.firstVisible > 1;
                    }
                } else if (this.screenId == 8 && menu.getType() == 3
                        && (!Mobile.getInstance().session.isActive() || Mobile.getInstance().settings.playMode == 1)) {
                    canScrollUp = screen.firstVisible > 1;
                }

                if (this.upButton != null) {
                    this.upButton.setEnabled(canScrollUp);
                }
                // Down needs rows below the window. With first visible row 3, 5 rows visible and 8
                // rows in all, 3 + 5 < 8 is false, so down is disabled.
                if (this.downButton != null) {
                    this.downButton.setEnabled(screen.firstVisible + screen.visibleCount < screen.rowCount);
                }

                break;
            }
            case 3:
                if (this.upButton != null) {
                    this.upButton.setEnabled(screen.scrollTop > 0);
                }
                if (this.downButton != null) {
                    // This screen scrolls over a fixed 20 rows.
                    this.downButton.setEnabled(screen.scrollTop + screen.visibleRows < 20);
                }

                break;
            case 6:
            case 14:
                if (this.upButton != null) {
                    // Paged screens follow the paging of the selected font.
                    this.upButton.setEnabled(screen.selectedFont.hasPreviousPage());
                }
                if (this.downButton != null) {
                    this.downButton.setEnabled(screen.selectedFont.hasNextPage());
                }

                break;
            case 9: {
                MapView mapView;
                // This is the same map and play-mode test buildScreen uses to create these four
                // controls.
                if ((mapView = Mobile.getInstance().mapView) != null && Mobile.getInstance().settings.playMode != 1
                        && Mobile.getInstance().settings.playMode != 5) {
                    // The arrows stay disabled while the map moves at a speed of 20 or more in
                    // either direction.
                    boolean settled = Math.abs(mapView.scrollSpeed) < 20;

                    this.upButton.setEnabled(settled && mapView.scrollY > 0);
                    this.downButton.setEnabled(settled && mapView.scrollY < mapView.contentHeight - mapView.viewHeight);
                    this.prevArrow.setEnabled(settled && mapView.scrollX > 0);
                    this.nextArrow.setEnabled(settled && mapView.scrollX < mapView.contentWidth - mapView.viewWidth);
                }

                break;
            }
            case 16:
            case 17:
            case 20:
            case 22: {
                this.upButton.setEnabled(screen.firstVisible > 0);
                this.downButton.setEnabled(screen.firstVisible + screen.visibleCount < screen.rowCount);

                boolean modesEnabled = true;
                // When the input is full, mode switching is blocked and the keyboard is forced to
                // the digit set.
                if (screen.isInputFull()) {
                    modesEnabled = false;
                    this.charsetIndex = 2;
                }

                for (int mode = 0; mode < 4; mode++) {
                    this.modeButtons[mode].setEnabled(modesEnabled);
                }

                // Paging is disabled for the digit set, whose ten characters already fill the ten
                // keys.
                this.prevArrow.setEnabled(this.charsetIndex != 2);
                this.nextArrow.setEnabled(this.charsetIndex != 2);
                break;
            }
            case 18:
                // This screen is refreshed from its state on every update.
                screen.refresh(Mobile.getInstance());

                break;
            case 23:
                this.upButton.setEnabled(true);
                this.downButton.setEnabled(true);

                break;
            default:
                break;
        }

        // A button held for more than 600 ms starts repeating.
        if (this.holdStartTime > 0L && this.heldButton != null && System.currentTimeMillis() - this.holdStartTime > 600L) {
            ControlEvent button = this.heldButton;
            // The hold is cleared before acting. handleEvent with action 1 starts it again with a
            // new start time, so a held button repeats about every 600 ms until it is released or
            // cancelled.
            this.holdStartTime = 0L;
            this.heldButton = null;
            // A recorded cancel drops this repeat and clears the flag.
            if (this.holdCancelled) {
                this.holdCancelled = false;
                return;
            }

            // Disabled buttons do not repeat; for example, up stops once the list reaches its top.
            if (button != null && button.isEnabled()) {
                handleEvent(button, (short) 1);
            }
        }
    }

    /**
     * Stops any hold repeat and shows the held button as released; the flag stays set until the
     * next press.
     */
    public final void cancelHold() {
        if (this.heldButton != null) {
            this.heldButton.pressed = false;
        }
        this.holdStartTime = 0L;
        this.heldButton = null;
        this.holdCancelled = true;
    }

    /**
     * Takes the screen id from the active menu, or 101 while a HUD popup is open. Id 101 has no
     * layout case, so only the base controls are built for it. Nothing is rebuilt while the id is
     * unchanged.
     */
    public final void showCurrentScreen() {
        SequenceSet menu = getCurrentMenu();
        int id = menu.screenType;
        if (Mobile.getInstance().hud.popup != null) {
            id = 101;
        }
        if (id != this.screenId) {
            clearScreen();
            buildScreen(id);
        }
    }

    /**
     * Same rebuild rule, with an id given by the caller.
     */
    final void setScreen(int id) {
        if (id != this.screenId) {
            clearScreen();
            buildScreen(id);
        }
    }

    /**
     * Removes every posted control and forgets the screen, so the next show or set call rebuilds
     * even the same id.
     */
    public final void clearScreen() {
        ((GameCanvas2) Mobile.getInstance().canvas).clearControls();
        this.screenId = -1;
    }

    /**
     * Resets all per-screen state, then posts the controls for screen id. Without an active
     * GameMenuScreen, only the three base controls are posted and screenId stays -1, which keeps
     * updateButtonStates idle. A layout error is printed, leaving the controls posted so far in
     * place with screenId already set.
     */
    private boolean buildScreen(int id) {
        this.focusId = -1;
        this.pendingFocusId = -1;
        this.screenId = -1;
        this.holdStartTime = 0L;
        this.heldButton = null;
        this.controlsCreated = false;
        this.selectedId = -1;
        this.downButton = null;
        this.upButton = null;
        this.enterButton = null;
        this.continueButton = null;
        this.backButton = null;
        this.nextArrow = null;
        this.prevArrow = null;
        this.modeButtons = null;
        // Keyboards open on the lowercase set.
        this.charsetIndex = 1;
        // Hidden 0-by-0 control placed off-screen; painting it drives updateButtonStates.
        postEvent(createButton((byte) 1, 1051, -100, -100, 0, 0));
        // Back and continue each span 95 of the 180 pixels and overlap by 10 in the middle.
        postEvent(this.backButton = createButton((byte) 3, TC_BTN_BACK, 0, 282, 95, 38));
        postEvent(this.continueButton = createButton((byte) 3, TC_BTN_CONTINUE, 85, 282, 95, 38));
        GameMenuScreen screen;
        if ((screen = getGameState()) != null) {
            try {
                this.screenId = id;
                switch (this.screenId) {
                    case 0:
                    case 2:
                    case 8:
                    case 12:
                    case 15:
                    case 19:
                    case 24: {
                        // List screens: one row control per visible row, with ids from 1000.
                        int listTop = screen.headerImage.getHeight() + 30;
                        int rowX = 0;
                        int rows;
                        int totalRowHeight = (rows = Math.min(screen.visibleCount, screen.rowCount)) * screen.rowHeight;
                        if (this.screenId == 19 || this.screenId == 24 || this.screenId == 12 || this.screenId == 2
                                || this.screenId == 15 || this.screenId == 2) {
                            int base = screen.titleImage.getHeight() + 30;
                            if (this.screenId == 15) {
                                base = screen.headerImage.getHeight() + 30;
                            }

                            // Centres the rows in the list area: a list height of 120 with 4 rows
                            // of 20 gives base + 60 - 40 = base + 20.
                            listTop = base + ((screen.listHeight >> 1) - (totalRowHeight >> 1));
                            if (this.screenId == 12) {
                                // Screen 12 has two rows at x 64, placed below the team logo and
                                // one line of text.
                                rows = 2;
                                rowX = 64;
                                listTop = screen.titleImage.getHeight() + 30 + screen.teamLogo.getHeight() + screen.selectedFont.getLineHeight();
                            }

                            if (this.screenId == 24) {
                                rowX = 64;
                            }
                            if (this.screenId == 2) {
                                rowX = 64;
                            }
                        }
                        int rowY = listTop;
                        for (int row = 0; row < rows; row++) {
                            // Touch rows start 6 pixels above the drawn row.
                            postEvent(createButton((byte) 3, row + 1000, rowX, rowY - 6, screen.rowImage.getWidth(), screen.rowHeight));
                            rowY += screen.rowHeight;
                        }
                        // The up button ends 17 pixels above the first row, and the down button
                        // starts 5 pixels below the last row.
                        createSoftKeys(listTop - 12 - 5, rowY + 5, screen.buttonImage.getWidth() / 2, false);
                        // With more than one player, small arrows are added on both sides of the
                        // team logo, at half its height.
                        if (this.screenId == 12 && Mobile.playerCount > 1) {
                            int arrowY = screen.titleImage.getHeight() + 30 + screen.teamLogo.getHeight() / 2;
                            int arrowWidth = getCellWidth(TC_IMG_ARROWS_BLACK_L_R);
                            createSmallArrows((180 - screen.teamLogo.getWidth()) / 2 - (arrowWidth << 1), arrowY);
                        }
                        break;
                    }
                    case 1:
                    case 7:
                    case 10:
                    case 11:
                    case 13: {
                        int itemWidth;
                        int itemHeight;
                        // Option lists: one control per option, with ids from 1090, right-aligned
                        // inside the frame; screen 1 uses items the size of a soft key.
                        if (this.screenId == 1) {
                            itemWidth = getCellWidth(TC_IMG_SFK);
                            itemHeight = getCellHeight(TC_IMG_SFK);
                        } else {
                            itemWidth = screen.buttonImage.getWidth();
                            itemHeight = screen.buttonImage.getHeight();
                        }

                        int itemX = 180 - screen.rightMargin - (screen.cornerImage.getWidth() >> 1) - 4 - itemWidth;
                        int itemY = screen.titleImage.getHeight() + 30 + screen.topBarImage.getHeight() + screen.topPadding
                                + (screen.cornerImage.getHeight() >> 1) + 1;
                        for (int item = 0; item < screen.optionList.size(); item++) {
                            postEvent(expandRect(0, 4, createButton((byte) 14, item + 1090, itemX, itemY, itemWidth, itemHeight)));
                            itemY += screen.buttonImage.getHeight() + 2;
                        }

                        // The list is reset to its top so that the ids map directly to entries.
                        screen.firstVisible = 0;
                        if (this.screenId == 10) {
                            // Screen 10 adds two lines of nine icon buttons below the options,
                            // with ids 1140 to 1157.
                            int iconY = itemY + (screen.buttonImage.getHeight() + 2);
                            int iconWidth = screen.smallIconImage.getWidth();
                            int iconHeight = screen.smallIconImage.getHeight();
                            for (int line = 0; line < 2; line++) {
                                int firstIcon = line * 9;
                                // Centres nine icons with 1-pixel gaps: an icon width of 16 gives
                                // (180 - 144 - 8) / 2 = 14.
                                int iconX = 180 - screen.smallIconImage.getWidth() * 9 - 8 >> 1;
                                for (int icon = firstIcon; icon < firstIcon + 9; icon++) {
                                    postEvent(expandRect(0, 4, createButton((byte) 14, icon + 1140, iconX, iconY, iconWidth, iconHeight)));
                                    iconX += screen.smallIconImage.getWidth() + 1;
                                }
                                iconY += screen.buttonImage.getHeight() + 2;
                            }
                        }
                        break;
                    }
                    case 3:
                    case 6:
                    case 14: {
                        int arrowHeight = getCellHeight(TC_IMG_DPAD_UP_DOWN);
                        int top = screen.titleImage.getHeight() + 9;

                        // Paged screens get up and down buttons centred on x 90 around the text
                        // area; screens 3 and 6 also get large side arrows.
                        createSoftKeys(top - 3, top + screen.getAvailableHeight() + 3, 90, true);
                        if (this.screenId != 3 && this.screenId != 6) {
                            break;
                        }

                        createArrows(11, top + (arrowHeight >> 1) - 2);
                        break;
                    }
                    case 4:
                    case 5: {
                        // Screens 4 and 5 get only side arrows, raised by 30 or 10 pixels and
                        // spread over 159 or 167 pixels; screen 4's left arrow lands at (180 -
                        // 159) / 2 + 2 = 12.
                        int arrowY = screen.titleImage.getHeight() + 30 - 8;
                        if (this.screenId == 4) {
                            arrowY -= 30;
                        }
                        if (this.screenId == 5) {
                            arrowY -= 10;
                        }
                        int span = 143;
                        if (this.screenId == 4) {
                            span += 16;
                        }
                        if (this.screenId == 5) {
                            span += 24;
                        }
                        createArrows((180 - span) / 2 + 2, arrowY + (getCellHeight(TC_IMG_DPAD_UP_DOWN) >> 1) - 2);

                        break;
                    }
                    case 9: {
                        MapView mapView;
                        // Map scrolling controls exist only when a map view is present and the
                        // play mode is neither 1 nor 5.
                        if ((mapView = Mobile.getInstance().mapView) != null && Mobile.getInstance().settings.playMode != 1
                                && Mobile.getInstance().settings.playMode != 5) {
                            int arrowHeight = getCellHeight(TC_IMG_DPAD_UP_DOWN);
                            createSoftKeys(57, 254, 90, true);
                            createSmallArrows(11, 263 - arrowHeight);
                        }

                        break;
                    }
                    case 16:
                    case 17:
                    case 20:
                    case 22: {
                        int arrowHeight = getCellHeight(TC_IMG_DPAD_UP_DOWN);

                        // Keyboard screens: text-area controls at the top, and the keyboard panel
                        // below, from y 160 to 233.
                        createSoftKeys(screen.titleImage.getHeight(), 160 - arrowHeight - 6, 90, true);

                        // On-screen keyboard.
                        int kbdArrowWidth = getCellWidth(TC_IMG_ARROWS_WHITE_L_R);
                        int kbdArrowHeight = getCellHeight(TC_IMG_ARROWS_WHITE_L_R);
                        int modeWidth = getCellWidth(TC_IMG_BTN_RTN_SELECT);
                        int modeHeight = getCellHeight(TC_IMG_BTN_RTN_SELECT);
                        postEvent(createButton((byte) 10, 1040, 0, 160, 180, 73));
                        int keyY = 167;
                        int keyId = 1070;
                        // Two rows of five keys, each 30 by 26 and spaced 34 apart from x 7, at y
                        // 167 and y 200, with ids 1070 to 1079.
                        for (int line = 0; line < 2; line++) {
                            int keyX = 7;
                            for (int column = 0; column < 5; column++) {
                                postEvent(expandRect(2, 3, createButton((byte) 11, keyId, keyX, keyY, 30, 26)));
                                keyId++;
                                keyX += 34;
                            }
                            keyY += 33;
                        }
                        // Keyboard paging arrows at both edges, centred on y 189.
                        int kbdArrowY = 189 - kbdArrowHeight / 2;
                        this.prevArrow = createButton((byte) 8, TC_KBD_PREV, 1, kbdArrowY, kbdArrowWidth, kbdArrowHeight);
                        this.nextArrow = createButton((byte) 9, TC_KBD_NEXT, 180 - kbdArrowWidth - 1, kbdArrowY, kbdArrowWidth, kbdArrowHeight);
                        postEvent(expandRect(2, 12, this.prevArrow));
                        postEvent(expandRect(2, 12, this.nextArrow));
                        // Centres the four mode buttons with 4-pixel gaps: a button width of 40
                        // gives (180 - 176 + 4) / 2 = 4, so the buttons sit at 4, 48, 92 and 136.
                        int modeX = (180 - (modeWidth + 4) * charsets.length + 4) / 2;
                        this.modeButtons = new ControlEvent[4];
                        for (int mode = 0; mode < 4; mode++) {
                            postEvent(this.modeButtons[mode] = expandRect(2, 7,
                                    createButton((byte) 12, mode + 1060, modeX + (modeWidth + 4) * mode, 240, modeWidth, modeHeight)));
                        }
                        // The centre soft key sits between back and continue and overlaps both.
                        postEvent(this.enterButton = createButton((byte) 17, TC_BTN_ENTER, 60, 282, 60, 38));
                        int rowTop = screen.titleImage.getHeight() + 12;
                        // Each text-row control covers two list rows, so its height is the
                        // character height plus 4, doubled; ids start at 1130.
                        for (int row = 0; row < Math.min(screen.visibleCount, screen.rowCount) / 2; row++) {
                            int rowSize = screen.selectedFont.getCharHeight() + 4 << 1;
                            postEvent(createButton((byte) 3, row + 1130, 0, rowTop + rowSize * row, 180, rowSize));
                        }

                        break;
                    }
                    case 18:
                        // One pair of left and right arrow controls per menu entry, both with id
                        // 1090 plus the entry index; their types tell them apart. The first entry
                        // sits at y 75, and later entries every 28 pixels from y 99.
                        for (int item = 0; item < screen.getMenu().size(); item++) {
                            int itemTop;
                            if (item == 0) {
                                itemTop = 75;
                            } else {
                                itemTop = 99 + 28 * (item - 1);
                            }

                            int arrowY = itemTop + 2;
                            int controlId = item + 1090;
                            int arrowWidth = getCellWidth(TC_IMG_DPAD_LEFT_RIGHT);
                            int arrowHeight = getCellHeight(TC_IMG_DPAD_LEFT_RIGHT);
                            if (controlId == 1090) {
                                this.prevArrow = createButton((byte) 4, controlId, 8, arrowY - 2, arrowWidth + 40, arrowHeight + 3);
                                this.nextArrow = createButton((byte) 5, controlId, 98, arrowY - 2, arrowWidth + 40, arrowHeight + 3);
                            } else {
                                this.prevArrow = createButton((byte) 4, controlId, 8, arrowY - 5, arrowWidth + 40, arrowHeight + 8);
                                this.nextArrow = createButton((byte) 5, controlId, 98, arrowY - 5, arrowWidth + 40, arrowHeight + 8);
                            }
                            // The touch area is 40 pixels wider than the arrow, so the drawn size
                            // is set separately.
                            this.prevArrow.setImageSize(arrowWidth, arrowHeight);
                            this.nextArrow.setImageSize(arrowWidth, arrowHeight);
                            // prevArrow and nextArrow end up holding the last entry's pair.
                            postEvent(this.prevArrow);
                            postEvent(this.nextArrow);
                        }
                        break;
                    case 23: {
                        int quarterWidth = getCellWidth(TC_IMG_DPAD_UP_DOWN) / 4;
                        int top;
                        int listTop = (top = screen.titleImage.getHeight() + 30 - 2) + screen.topBarImage.getHeight() + screen.topPadding;
                        int rowSize = screen.selectedFont.getCharHeight() + 2;
                        int rows;
                        if ((rows = screen.listHeight / rowSize) > screen.maxRows) {
                            rows = screen.maxRows;
                        }
                        // The up button goes above the title bar and the down button below the
                        // visible rows, both centred on 90 less half of a quarter of the arrow
                        // width.
                        createSoftKeys(top, listTop + (screen.cornerImage.getHeight() + rows * rowSize + 4), (180 - quarterWidth) / 2, true);
                        break;
                    }
                    case 102:
                    case 103: {
                        int optionHeight = getCellHeight(TC_IMG_OPT_BG);
                        // One full-width option control: screen 102 places it at y 160, and screen
                        // 103 places it one option height higher.
                        postEvent(createButton((byte) 14, 1090, 0, 160 - (this.screenId & 1) * optionHeight, 180, optionHeight));
                        break;
                    }
                    default:
                        break;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        // The base controls have already set the flag, so the states are applied right after
        // building.
        if (this.controlsCreated) {
            updateButtonStates();
        }
        return this.controlsCreated;
    }

    /**
     * Makes a control of the given type and bounds without posting it; callers post it, sometimes
     * after widening its touch area.
     */
    private ControlEvent createButton(byte type, int id, int x, int y, int width, int height) {
        this.controlsCreated = true;
        ControlEvent control;
        (control = new ControlEvent(id, x, y, width, height)).type = type;
        return control;
    }

    /**
     * The up button's bottom edge sits at top and the down button's top edge at bottom, both
     * centred on centerX, with touch areas widened 12 to the left and 6 upward; enabled sets their
     * starting state.
     */
    private void createSoftKeys(int top, int bottom, int centerX, boolean enabled) {
        int width = getCellWidth(TC_IMG_DPAD_UP_DOWN);
        int height = getCellHeight(TC_IMG_DPAD_UP_DOWN);
        postEvent(this.upButton = expandRect(12, 6, createButton((byte) 6, TC_BTN_APPSOFT_UP, centerX - width / 2, top - height, width, height)));
        postEvent(this.downButton = expandRect(12, 6, createButton((byte) 7, TC_BTN_APPSOFT_DOWN, centerX - width / 2, bottom, width, height)));

        this.upButton.setEnabled(enabled);
        this.downButton.setEnabled(enabled);
    }

    /**
     * Mirror-image pair: the right arrow is as far from the right edge as the left arrow is from
     * the left edge.
     */
    private void createArrows(int x, int y) {
        int width = getCellWidth(TC_IMG_DPAD_LEFT_RIGHT);
        int height = getCellHeight(TC_IMG_DPAD_LEFT_RIGHT);
        int rightX = 180 - x - width;
        postEvent(this.prevArrow = expandRect(12, 12, createButton((byte) 4, TC_ARROW_PREV, x, y, width, height)));
        postEvent(this.nextArrow = expandRect(12, 12, createButton((byte) 5, TC_ARROW_NEXT, rightX, y, width, height)));
    }

    /**
     * Same mirror-image layout as createArrows, using the black arrow image and types 18 and 19.
     */
    private void createSmallArrows(int x, int y) {
        int width = getCellWidth(TC_IMG_ARROWS_BLACK_L_R);
        int height = getCellHeight(TC_IMG_ARROWS_BLACK_L_R);
        int rightX = 180 - x - width;
        postEvent(this.prevArrow = expandRect(12, 12, createButton((byte) 18, TC_ARROW_PREV, x, y, width, height)));
        postEvent(this.nextArrow = expandRect(12, 12, createButton((byte) 19, TC_ARROW_NEXT, rightX, y, width, height)));
    }

    /**
     * Reacts to a touch action on one of this class's controls: 1 is press, 2 release, 4 select
     * and 5 activate. Row, option, icon and key controls need a select first; activate then works
     * only on that same control once focus has moved to it. Returns true for every id in the
     * class's range.
     */
    public final boolean handleEvent(ControlEvent control, short action) {
        if (isMenuItem(control)) {
            // While an overlay shows, only back and continue respond.
            if (hasOverlay() && control.id != TC_BTN_BACK && control.id != TC_BTN_CONTINUE) {
                return true;
            }
            boolean select = action == 4;
            boolean activate = action == 5;
            boolean press = action == 1;
            boolean release = action == 2;
            GameMenuScreen screen = getGameState();
            SequenceSet menu = getCurrentMenu();
            if (control.id >= 1000 && control.id <= 1039) {
                // Row controls map to list rows counted from the first visible row: id 1002 with
                // first visible row 5 selects row 7.
                int row = control.id - 1000 + screen.firstVisible;
                if (activate && this.selectedId == control.id && isFocused(control)) {
                    // A second tap on the selected, focused row sends the activation key.
                    simulateKey(-317);
                } else if (select) {
                    this.selectedId = control.id;
                    this.pendingFocusId = control.id;
                    screen.selectedRow = row;
                    menu.setSelected(row);
                    screen.refresh(Mobile.getInstance());
                }
            } else if (control.id >= 1090 && control.id <= 1099) {
                int row = control.id - 1090 + screen.firstVisible;
                if (activate && this.selectedId == control.id && isFocused(control)) {
                    // On screen 18, an entry's arrow pair sends the same codes as the previous and
                    // next arrows.
                    if (this.screenId == 18 && row >= 0) {
                        if (row < screen.getMenu().size()) {
                            if (control.type == 4) {
                                simulateKey(-315);
                            } else if (control.type == 5) {
                                simulateKey(-316);
                            }
                        }
                    } else {
                        simulateKey(-444);
                    }
                } else if (select) {
                    this.pendingFocusId = control.id;
                    this.selectedId = control.id;
                    if (menu != null) {
                        menu.setSelected(row);
                        screen.refresh(Mobile.getInstance());
                        screen.selectedRow = row;
                    }
                }
            } else if (control.id >= 1100 && control.id <= 1129) {
                // Picking a swatch stores the colour in the palette its id encodes, then refreshes
                // the screen.
                int paletteIndex = (control.id - 1100) / 10;
                byte colorIndex = (byte) ((control.id - 1100) % 10);
                if (select) {
                    switch (paletteIndex) {
                        case 0 -> screen.firstColorIndex = colorIndex;
                        case 1 -> screen.secondColorIndex = colorIndex;
                        case 2 -> screen.thirdColorIndex = colorIndex;
                        default -> {
                        }
                    }

                    screen.refresh(Mobile.getInstance());
                }
            } else if (control.id >= 1130 && control.id <= 1139) {
                if (select) {
                    // Each text-row control stands for two list rows: id 1132 selects the first
                    // visible row plus 4.
                    int rowOffset = control.id - 1130 << 1;
                    screen.selectedRow = screen.firstVisible + rowOffset;
                    menu.setSelected(screen.selectedRow);
                }
            } else if (control.id >= 1060 && control.id <= 1064) {
                if (activate && this.selectedId == control.id && isFocused(control)) {
                    this.pendingFocusId = control.id;
                }

                if (select) {
                    this.selectedId = control.id;
                    this.pendingFocusId = control.id;
                    int mode = control.id - 1060;
                    // An empty set cannot be selected, but the offset is reset anyway.
                    if (charsets[mode].length() > 0) {
                        this.charsetIndex = mode;
                    }

                    this.charOffset = 0;
                }
            } else if (control.id >= 1070 && control.id <= 1089) {
                if (activate && this.selectedId == control.id && isFocused(control)) {
                    this.pendingFocusId = control.id;
                }

                if (select) {
                    this.selectedId = control.id;
                    this.pendingFocusId = control.id;
                    int keyIndex;
                    // Appends the character the key currently shows, using the same index as
                    // paintControl.
                    if ((keyIndex = control.id - 1070) <= charsets[this.charsetIndex].length()) {
                        int charIndex = (this.charOffset + keyIndex) % charsets[this.charsetIndex].length();
                        char key = charsets[this.charsetIndex].charAt(charIndex);
                        screen.appendChar(Mobile.getInstance(), key);
                    }
                }
            } else if (control.id >= 1140 && control.id <= 1158) {
                // Icons are numbered after the menu entries: icon id 1142 with a 6-entry menu
                // selects entry 8.
                int index = control.id - 1140 + menu.size();
                if (activate && this.selectedId == control.id && isFocused(control)) {
                    if (this.screenId == 18 && index >= 0) {
                        if (index < screen.getMenu().size()) {
                            if (control.type == 4) {
                                simulateKey(-315);
                            } else if (control.type == 5) {
                                simulateKey(-316);
                            }
                        }
                    } else {
                        simulateKey(-444);
                    }
                } else if (select) {
                    this.pendingFocusId = control.id;
                    this.selectedId = control.id;
                    if (menu != null) {
                        menu.setSelected(index);
                        screen.refresh(Mobile.getInstance());
                        screen.selectedRow = index;
                    }
                }
            } else {
                switch (control.id) {
                    case TC_RTN_BTN:
                        // Sends returnKey when activated.
                        if (activate) {
                            simulateKey(this.returnKey);
                        }
                        break;
                    case TC_BTN_BACK:
                        // Soft keys also need a prior select on the same control, but not focus.
                        handleKey(control, select, activate, -318);
                        break;
                    case TC_BTN_ENTER:
                        handleKey(control, select, activate, -320);
                        break;
                    case TC_BTN_CONTINUE:
                        handleKey(control, select, activate, -319);
                        break;
                    case TC_BTN_APPSOFT_UP:
                        // Sends the key at once and starts timing for the hold repeat.
                        if (press) {
                            simulateKey(-313);
                            this.holdCancelled = false;
                            this.holdStartTime = System.currentTimeMillis();
                            this.heldButton = control;
                        }
                        // Release ends the hold, so no repeat fires.
                        if (release) {
                            this.holdStartTime = 0L;
                            this.heldButton = null;
                        }
                        break;
                    case TC_BTN_APPSOFT_DOWN:
                        if (press) {
                            simulateKey(-314);
                            this.holdCancelled = false;
                            this.holdStartTime = System.currentTimeMillis();
                            this.heldButton = control;
                        }
                        if (release) {
                            this.holdStartTime = 0L;
                            this.heldButton = null;
                        }
                        break;
                    case TC_ARROW_PREV:
                        if (press) {
                            simulateKey(-315);
                            this.holdCancelled = false;
                            this.holdStartTime = System.currentTimeMillis();
                            this.heldButton = control;
                        }
                        if (release) {
                            this.holdStartTime = 0L;
                            this.heldButton = null;
                        }
                        break;
                    case TC_ARROW_NEXT:
                        if (press) {
                            simulateKey(-316);
                            this.holdCancelled = false;
                            this.holdStartTime = System.currentTimeMillis();
                            this.heldButton = control;
                        }
                        if (release) {
                            this.holdStartTime = 0L;
                            this.heldButton = null;
                        }
                        break;
                    case TC_KBD_PREV:
                        if (press) {
                            // Steps back ten characters modulo the set length; an offset past
                            // length - 10 is first reset to 0. In a 26-letter set, offset 0
                            // becomes 16.
                            if (this.charOffset > charsets[this.charsetIndex].length() - 10) {
                                this.charOffset = 0;
                            }
                            this.charOffset = (this.charOffset + charsets[this.charsetIndex].length() - 10) % charsets[this.charsetIndex].length();
                        }
                        break;
                    case TC_KBD_NEXT:
                        if (press) {
                            // Steps forward ten characters and wraps to 0 at the end: 26 letters
                            // give 0, 10, 20, then 0 again.
                            this.charOffset = this.charOffset + 10;
                            if (this.charOffset >= charsets[this.charsetIndex].length()) {
                                this.charOffset = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Activate sends keyCode only when this control is the one last selected; select only records
     * the control.
     */
    private void handleKey(ControlEvent control, boolean select, boolean activate, int keyCode) {
        if (activate && control.id == this.selectedId) {
            simulateKey(keyCode);
            return;
        }
        if (select) {
            this.selectedId = control.id;
        }
    }

    // Extends the touch area left and up by the given margins.
    private static ControlEvent expandRect(int marginX, int marginY, ControlEvent control) {
        // Width and height grow by the same margins, so the right and bottom edges stay put:
        // touchX 50 and width 20 with marginX 12 become 38 and 32, still ending at 70.
        control.touchX -= marginX;
        control.touchY -= marginY;
        control.touchWidth += marginX;
        control.touchHeight += marginY;
        return control;
    }

    /**
     * Maps directional keys 1 to 4 to simulated codes for the current screen and returns whether
     * one was sent. Keys 3 and 4 send the up and down button codes, swapped on screens 3, 6 and
     * 14. Keys 1 and 2 send the next and previous arrow codes on screens that allow horizontal
     * moves.
     */
    public final boolean handleSoftKeyAction(int key, boolean repeat) {
        boolean handled = false;
        // Any nonzero key restarts the repeat count.
        if (key != 0) {
            this.repeatCount = 0;
        }
        boolean vertical = false;
        boolean verticalInverted = false;
        boolean horizontal = false;
        switch (this.screenId) {
            case 0, 2, 7, 8, 10, 11, 13, 15, 18, 19, 24 -> vertical = true;
            case 3, 6, 14 -> {
                verticalInverted = true;
                horizontal = true;
            }
            case 4, 5 -> {
                vertical = true;
                horizontal = true;
            }
            case 9 -> {
                vertical = true;
                horizontal = true;
            }
            case 16, 17, 20, 22 -> {
                vertical = true;
                horizontal = true;
            }
            default -> {
            }
        }

        if (vertical) {
            switch (key) {
                case 3:
                    simulateKey(-313);
                    handled = true;
                    break;
                case 4:
                    simulateKey(-314);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        if (verticalInverted) {
            switch (key) {
                case 3:
                    simulateKey(-314);
                    handled = true;
                    break;
                case 4:
                    simulateKey(-313);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        if (horizontal) {
            switch (key) {
                case 1:
                    simulateKey(-316);
                    handled = true;
                    break;
                case 2:
                    simulateKey(-315);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        // Keys with no mapping also reset the count.
        if (!handled) {
            this.repeatCount = 0;
        }
        return handled;
    }
}
