/*
 * Drives the golf game's front-end menus: it loads the menu art step by step, keeps a stack of
 * screen numbers over one SequenceSet, turns key presses into list movement, value cycling or
 * multi-tap text entry, and paints whichever screen menu.selected names. loadAssets has to report
 * 100 before paint or key handling runs, because both use the loaded images and fonts without null
 * checks. pushMenu, popMenu, showMainMenu and showRootMenu all end in enterMenu, which sets the
 * layout fields (listHeight, rowHeight, selectedRow, firstVisible) that paint and onKeyPressed
 * read. Soft-key actions go through performAction, and dialog answers come back through onResult,
 * which re-enters the current screen and reloads the option copies from gameData.
 */
package FendaRio.EASports;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimationSequence;
import unnamed.CacheKey;
import unnamed.DataReader;
import unnamed.Frame;
import unnamed.MainCanvas;
import unnamed.PagedText;
import unnamed.RawImage;
import unnamed.ResourceManager;
import unnamed.Sequence;
import unnamed.SequenceSet;
import unnamed.SoundPlayer;
import unnamed.Sprite;
import unnamed.SpriteBundle;
import unnamed.StringTable;
import unnamed.TextBox;
import unnamed.Tickable;

/**
 * Acts as both the menu painter and its per-frame updater, and is handed to the preview model as
 * its listener in rebuildModel, which is how onStateChange receives the "back" and "fore" events.
 */
public final class GameMenuScreen implements Drawable, Tickable {
    /**
     * Left x of the centred framed boxes, computed in loadAssets as (180 - top bar width) >> 1;
     * for a 160-pixel bar this gives 10.
     */
    public int boxX = 0;
    /**
     * Half the width of the corner image; it is both the gap under the top bar and the extra
     * indent for labels inside a frame.
     */
    public int headerGap = 0;

    // Set while the "please wait" overlay is painted on top of the menu
    public static boolean showingDialog = false;

    /**
     * Loaded when the object is built, not in loadAssets; paint draws it as the line above and
     * below the overlay strip.
     */
    private RawImage dialogEdge = (RawImage) ResourceManager.load(
            ResourceManager.TYPE_PNG, "sk_line.raw");

    /**
     * Holds the profile or course index between the first delete prompt (result 23 or 24) and the
     * confirming answer (result 25 or 26) that performs the delete.
     */
    private byte pendingIndex;

    /**
     * Working copies of the option values: the options screen edits them, action 12 writes them to
     * gameData, action 13 and every onResult reload them from gameData.
     */
    private byte optionSfx;
    private byte optionMusic;
    private byte optionFlag2;
    private byte optionFlag3;
    private byte optionFlag4;
    private byte optionFlag5;
    private byte difficulty;

    /**
     * Index in the edited buffer where the next character is written; enterMenu, key moves and
     * updateCaret keep it within 0..maxLength-1.
     */
    private byte caretPos;
    /**
     * Digit of the pending multi-tap character, or -1 when none is pending; cycleValue and the
     * creation screen also store the last key code here.
     */
    private byte lastKey;
    /**
     * Position in keyChars[lastKey] of the character currently shown for the pending tap.
     */
    private byte tapIndex;
    /**
     * Time after which a pending tap is committed by updateCaret(-1); each digit press pushes it
     * 2000 ms ahead.
     */
    private long caretDeadline;
    /**
     * Caret blink phase, flipped every 350 ms in update; paintMenuItems also clears it to hide the
     * caret.
     */
    private boolean caretVisible;
    /**
     * Time of the next caret blink flip.
     */
    private long blinkDeadline;

    /**
     * Multi-tap table indexed by digit; the first entry of every row is the digit itself, which is
     * what digit-only fields insert directly.
     */
    private char[][] keyChars;

    /**
     * Swatch colours as [set][swatch][r,g,b]; the set is chosen by skinTone. paintPlayerCreation
     * draws palPartA with 3 swatches for hair, and palPartB and palPartC with 6 each for shirt and
     * pants.
     */
    int[][][] palPartA = new int[2][3][3];
    int[][][] palPartB = new int[2][6][3];
    int[][][] palPartC = new int[2][6][3];
    private int[][][] palPartD = new int[2][3][3];
    private int[][][] palPartE = new int[2][3][3];
    private int[][][] palPartF = new int[2][3][3];

    /**
     * Index of the first swatch shown in each five-wide swatch window on the creation screen.
     */
    private byte hairScroll;
    private byte shirtScroll;
    private byte pantsScroll;

    /**
     * Current selections on the creation screen; action 22 copies them into gameData.
     */
    byte skinTone;
    byte hairChoice;
    byte shirtChoice;
    byte pantsChoice;
    private byte shoeChoice;
    private byte gloveChoice;
    private byte capChoice;

    /**
     * Selections that rebuildModel actually builds the preview from; applyAppearance copies the
     * current choices here and action 31 copies the stored look from gameData.
     */
    private byte savedSkin;
    private byte savedHair;
    private byte savedShirt;
    private byte savedPants;
    private byte savedShoe;
    private byte savedGlove;
    private byte savedCap;

    /**
     * Pixel height the current screen's list may use, set per screen in enterMenu; paint methods
     * divide it by a row height to get visibleCount.
     */
    int listHeight;
    /**
     * Height left between header and footer, from getListHeight; paint recomputes it every frame
     * and enterMenu sets it when a screen is entered.
     */
    private int availableHeight;
    /**
     * Makes sure the version prefix goes into the about text only once; action 12 clears it when
     * the difficulty changes.
     */
    private boolean versionAdded;
    /**
     * Row pitch of button lists, set in enterMenu (button height plus 12 on most screens); it
     * stays 0 on screens that do not set it.
     */
    int rowHeight;
    /**
     * One reusable lookup key for itemsByKey, so updateFocus and setItemState do not allocate a
     * key on every call.
     */
    private CacheKey rowKey = new CacheKey();
    /**
     * Index into the Mobile.region* arrays for the region screen; cycled by left and right keys
     * and reset to 0 when screen 12 is entered.
     */
    int teamIndex;
    int lastChoice;
    /**
     * The two row labels of the region screen, rebuilt by updateRegion.
     */
    private StringBuffer[] entryTexts = new StringBuffer[2];
    /**
     * Time input was blocked by onResult, or -1 when no block is pending; update unblocks input
     * once 1000 ms have passed since then.
     */
    private long keyReleaseDeadline = -1L;

    /**
     * One TextBox per possible row (32 of them). Screens index them by row, and the options screen
     * also by row + item count, so row indexes have to stay below 32.
     */
    private TextBox[] textRows;

    /**
     * Labels and values of the deletable-save list on screen 23: values below 100 are profile
     * indexes, and course indexes are stored plus 100.
     */
    private StringBuffer[] listLabels = null;
    private int[] listValues = null;
    int itemCount = 0;

    /**
     * Scratch buffer reused for right-hand values, cleared with setLength(0) before each use.
     */
    private StringBuffer rowText = new StringBuffer();

    /**
     * Length limit of the screen 20 field, read from the TAF_MAX_DIGITS application property in
     * onResult; it stays 0 when the property is missing or empty.
     */
    private int maxDigits = 0;

    /**
     * Name of the golfer or course whose package requestDownload asked for.
     */
    public StringBuffer statusMessage;

    /**
     * While set, onKeyPressed swallows every key; update mirrors it into mobile.menuBusy.
     */
    private boolean inputDisabled;

    /**
     * Holds every screen's item sequence; menu.selected is the screen number that every switch in
     * this class dispatches on.
     */
    SequenceSet menu;

    /**
     * Fonts shared with Mobile; methods that narrow their bounds set them back to 180x320
     * afterwards.
     */
    PagedText selectedFont;
    private PagedText normalFont;

    /**
     * Text boxes created lazily by enterMenu and reset when the golfer, course or slot changes so
     * that their text is laid out again.
     */
    private TextBox footerBox;
    private TextBox subBox;
    private TextBox descBox;

    private RawImage menuBackground;
    RawImage headerImage;
    RawImage nonSelectImage;
    RawImage selectImage;
    private RawImage menuMidImage;
    RawImage creationHeader;
    RawImage holeNonSelImage;
    private RawImage holeSelImage;
    private RawImage playerCreationImage;
    private RawImage menuArrowUp;
    private RawImage menuArrowDown;
    private RawImage menuTigerImage;

    private PagedText menuFont;
    private PagedText highlightFont;

    private RawImage arrowUpImage;
    private RawImage arrowDownImage;
    private RawImage arrowLeftImage;
    private RawImage arrowRightImage;
    private RawImage arrowLeftInner;
    private RawImage arrowRightInner;

    public RawImage cornerImage;
    public RawImage topBarImage;

    /**
     * Medal sprite; frames 1 to 3 are drawn for medals 0 to 2 over the ball shadow image.
     */
    private Sprite checkSprite;

    /**
     * Animated preview of the created player, advanced in update; rebuildModel replaces it and the
     * loader that owns its sprites.
     */
    private AnimationSequence playerModel;
    private SpriteBundle modelLoader;

    // Set while the player model is rebuilt so it is not painted half loaded
    private boolean loading = false;

    private RawImage ballBigShadow;

    /**
     * Screen numbers as Integer; the top entry matches menu.selected, and popping the last entry
     * closes the menu.
     */
    private Stack screenStack = new Stack();

    private long elapsedMillis;

    /**
     * Scroll position and window size of the 20-row statistics screen (screen 3).
     */
    int scrollTop;
    int visibleRows;

    /**
     * Help category 0..7 shown on screen 6.
     */
    private int categoryIndex;

    /**
     * Texts built lazily by paint; setting them to null forces a reload and a new text layout on
     * the next frame.
     */
    private StringBuffer line1Text;
    private StringBuffer line2Text;
    private StringBuffer infoText;

    /**
     * Scroll window shared by the list screens: first shown row, selected row, rows that fit, and
     * total rows.
     */
    int firstVisible;
    int selectedRow;
    int visibleCount;
    int rowCount;

    /**
     * Cursor row saved when action 11 runs; requestDownload reads it to choose between the golfer
     * file and the course file.
     */
    private int lastChoiceIndex;
    /**
     * Layout widths computed in enterMenu from the widest item label and the side arrow images.
     */
    private int maxLabelWidth;
    private int contentRight;
    private int contentWidth;

    /**
     * Player shown on the player card (screen 4), cycled over 18 entries.
     */
    private byte playerIndex;

    /**
     * Region logo, loaded in loadAssets when mobile.variant is not 0 and reloaded by updateRegion.
     */
    public RawImage teamLogo;

    /**
     * When set and sound is on, entering the main menu enables sound and clears the flag.
     */
    public boolean musicPending = false;

    /**
     * Parallel row arrays filled by addChoice and drawn by paintListItem, with room for 32 rows.
     */
    private StringBuffer[] rowRightText = new StringBuffer[32];
    private StringBuffer[] rowLeftText = new StringBuffer[32];
    private boolean[] rowHighlight = new boolean[32];

    private TextBox rowLeftBox = new TextBox();
    private TextBox rowRightBox = new TextBox();

    private int scrollOffset = 0;

    /**
     * Gives callers the sequence set, whose selected field is the current screen.
     */
    public final SequenceSet getMenu() {
        return menu;
    }

    /**
     * Builds the multi-tap table and the row text boxes; images and fonts come later from
     * loadAssets.
     */
    public GameMenuScreen() {
        new StringBuffer();
        // Input mapping for multi-tap text entry (0-9)
        this.keyChars = new char[10][];
        this.keyChars[0] = new char[] {'0'};
        this.keyChars[1] = new char[] {'1', '.', '?', '!', '-', '\'', '`', '+',
                '_', '=', '#', '$', '%', '^', '&', '*', '{', '}', '/'};
        this.keyChars[2] = new char[] {'2', 'A', 'B', 'C', 'a', 'b', 'c'};
        this.keyChars[3] = new char[] {'3', 'D', 'E', 'F', 'd', 'e', 'f'};
        this.keyChars[4] = new char[] {'4', 'G', 'H', 'I', 'g', 'h', 'i'};
        this.keyChars[5] = new char[] {'5', 'J', 'K', 'L', 'j', 'k', 'l'};
        this.keyChars[6] = new char[] {'6', 'M', 'N', 'O', 'm', 'n', 'o'};
        this.keyChars[7] = new char[] {'7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r',
                's'};
        this.keyChars[8] = new char[] {'8', 'T', 'U', 'V', 't', 'u', 'v'};
        this.keyChars[9] = new char[] {'9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y',
                'z'};
        // Every row gets its own TextBox so that per-row text state is kept between frames.
        this.textRows = new TextBox[32];
        for (int i = 0; i < 32; i++)
            textRows[i] = new TextBox();
        this.hairScroll = 0;
        this.shirtScroll = 0;
        this.pantsScroll = 0;
    }

    // Loads one asset per pass until done or the time budget is used up;
    // returns the progress in percent or -1 on failure
    public final int loadAssets(long timeLimitMs) {
        // Each pass loads the first asset still null in a fixed order, so repeated calls resume
        // where the last one stopped. The loop ends on failure (-1), at 99 or more, or when the
        // time budget is spent; with 20 ms per asset and a 50 ms budget one call loads three
        // assets. The intermediate percentages are fixed per step.
        long startTime = System.currentTimeMillis();
        int progress;
        do {
            Mobile mobile = Mobile.getInstance();
            // The menu is loaded first because the item removals and the root stack entry below
            // need it.
            if (menu == null) {
                menu = (SequenceSet) ResourceManager.load(ResourceManager.TYPE_UI, "tw.mnu");
                if (menu == null) progress = -1; else {
                    // Removes items from the root screen by text id, depending on device flags; on
                    // the limited version an item is also removed from screen 24.
                    if (mobile.variant == 0) removeItem(0, 289);
                    if (mobile.hideEntry388) removeItem(0, 388);
                    if (mobile.hideEntry333) removeItem(0, 333);
                    if (!mobile.fullVersion) removeItem(24, 421);
                    // The root screen 0 becomes the bottom of the stack, so popMenu only reports
                    // empty after leaving it.
                    screenStack.push(new Integer(0));

                    // Default swatch colours until the palette is loaded
                    for (int i = 1; i < 3; i++)
                        for (int set = 0; set < 2; set++) {
                            palPartA[set][i][0] = 255 / (i + 1);
                            palPartA[set][i][1] = 128;
                            palPartA[set][i][2] = 255 - i * 85;
                        }
                    // For six swatches the blue channel falls by 42 per step; swatch 5 gets
                    // 42,0,45.
                    for (int i = 0; i < 6; i++)
                        for (int set = 0; set < 2; set++) {
                            palPartB[set][i][0] = 255 / (i + 1);
                            palPartB[set][i][1] = 0;
                            palPartB[set][i][2] = 255 - i * 42;
                        }
                    for (int i = 0; i < 6; i++)
                        for (int set = 0; set < 2; set++) {
                            palPartC[set][i][0] = 255 / (i + 1);
                            palPartC[set][i][1] = 0;
                            palPartC[set][i][2] = 255 - i * 42;
                        }
                    for (int i = 0; i < 3; i++)
                        for (int set = 0; set < 2; set++) {
                            palPartD[set][i][0] = 255 / (i + 1);
                            palPartD[set][i][1] = 0;
                            palPartD[set][i][2] = 255 - i * 85;
                        }
                    for (int i = 0; i < 3; i++)
                        for (int set = 0; set < 2; set++) {
                            palPartE[set][i][0] = 255 / (i + 1);
                            palPartE[set][i][1] = 0;
                            palPartE[set][i][2] = 255 - i * 85;
                        }
                    for (int i = 0; i < 3; i++)
                        for (int set = 0; set < 2; set++) {
                            palPartF[set][i][0] = 255 / (i + 1);
                            palPartF[set][i][1] = 0;
                            palPartF[set][i][2] = 255 - i * 85;
                        }
                    progress = 5;
                }
            }
            else if (selectedFont == null) {
                selectedFont = mobile.selectedFont;
                if (selectedFont == null) progress = -1; else {
                    // Sets the shared font bounds to the full 180x320 screen.
                    selectedFont.setBounds(180, 320);
                    progress = 10;
                }
            }
            else if (normalFont == null) {
                normalFont = mobile.normalFont;
                if (normalFont == null) progress = -1; else {
                    normalFont.setBounds(180, 320);
                    progress = 15;
                }
            }
            else if (menuBackground == null) {
                menuBackground = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "menu_bg.raw");
                progress = menuBackground == null ? -1 : 16;
            }
            else if (headerImage == null) {
                headerImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "menu_header.raw");
                progress = headerImage == null ? -1 : 17;
            }
            else if (nonSelectImage == null) {
                nonSelectImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "menu_nonselect.raw");
                progress = nonSelectImage == null ? -1 : 18;
            }
            else if (selectImage == null) {
                selectImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "menu_select.raw");
                progress = selectImage == null ? -1 : 19;
            }
            else if (menuMidImage == null) {
                menuMidImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "menu_mg.raw");
                progress = menuMidImage == null ? -1 : 19;
            }
            else if (creationHeader == null) {
                creationHeader = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "creation_header.raw");
                progress = creationHeader == null ? -1 : 20;
            }
            else if (holeNonSelImage == null) {
                holeNonSelImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "hole_nonsel.raw");
                progress = holeNonSelImage == null ? -1 : 21;
            }
            else if (holeSelImage == null) {
                holeSelImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "hole_sel.raw");
                progress = holeSelImage == null ? -1 : 22;
            }
            else if (playerCreationImage == null) {
                playerCreationImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "playercreation.raw");
                progress = playerCreationImage == null ? -1 : 27;
            }
            else if (menuArrowUp == null) {
                menuArrowUp = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "menu_arrow_up.raw");
                progress = menuArrowUp == null ? -1 : 30;
            }
            else if (menuArrowDown == null) {
                menuArrowDown = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "menu_arrow_down.raw");
                progress = menuArrowDown == null ? -1 : 35;
            }
            else if (menuTigerImage == null) {
                menuTigerImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "menu_tiger.raw");
                progress = menuTigerImage == null ? -1 : 40;
            }
            else if (menuFont == null) {
                // Load menu font using shared palette
                byte[] palette = RawImage.extractPalette(DataReader.readResource("/pal.bin"), 51);
                menuFont = new PagedText("menu_font",
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00c0\u00c1\u00c4\u00c7\u00c8\u00d1\u00d3\u00da\u00dc\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc'.",
                        1, palette);
                progress = menuFont == null ? -1 : 45;
            }
            else if (highlightFont == null) {
                // Load highlighted font for selected menu items
                highlightFont = new PagedText("menu_font",
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00c0\u00c1\u00c4\u00c7\u00c8\u00d1\u00d3\u00da\u00dc\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc'.",
                        1);
                progress = highlightFont != null ? 50 : -1;
            }
            else if (checkSprite == null) {
                checkSprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "ball_big.spr");
                progress = checkSprite != null ? 55 : -1;
            }
            else if (ballBigShadow == null) {
                ballBigShadow = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "ball_big_shadow.raw");
                progress = ballBigShadow != null ? 60 : -1;
            }
            else if (arrowUpImage == null) {
                arrowUpImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "arwu.raw");
                progress = arrowUpImage != null ? 65 : -1;
            }
            else if (arrowDownImage == null) {
                arrowDownImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "arwd.raw");
                progress = arrowDownImage != null ? 70 : -1;
            }
            else if (arrowLeftImage == null) {
                arrowLeftImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "arwl.raw");
                progress = arrowLeftImage != null ? 75 : -1;
            }
            else if (arrowRightImage == null) {
                arrowRightImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "arwr.raw");
                progress = arrowRightImage != null ? 80 : -1;
            }
            else if (arrowLeftInner == null) {
                arrowLeftInner = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "arwli.raw");
                progress = arrowLeftInner != null ? 85 : -1;
            }
            else if (arrowRightInner == null) {
                arrowRightInner = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "arwri.raw");
                progress = arrowRightInner != null ? 90 : -1;
            }
            else if (cornerImage == null) {
                cornerImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "box1_crn.raw");
                if (cornerImage != null) {
                    // Half the corner image width is used as the frame inset, e.g. 8 for a
                    // 16-pixel image.
                    headerGap = cornerImage.getWidth() >> 1;
                    progress = 92;
                } else progress = -1;
            }
            else if (topBarImage == null) {
                topBarImage = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, "topbar.raw");
                if (topBarImage != null) {
                    // The shift binds after the subtraction, so this is (180 - width) / 2: the x
                    // that centres the top bar.
                    boxX = 180 - topBarImage.getWidth() >> 1;
                    progress = 94;
                } else progress = -1;
            }
            else if (teamLogo == null && mobile.variant != 0) {
                teamLogo = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG,
                        new StringBuffer().append(Mobile.regionCodes[teamIndex].toLowerCase()).append(".raw").toString());
                progress = teamLogo != null ? 95 : 100;
            }
            else progress = 100;
        } while (progress >= 0 && progress < 99
                && System.currentTimeMillis() - startTime < timeLimitMs);
        return progress;
    }

    /**
     * Maps soft-key codes to the menu's soft key slots: -7 runs slot 2, while -6, 8 and 53 run
     * slot 1; -8 is consumed without action. Any other code returns false.
     */
    public final boolean onSoftKey(Mobile mobile, int key) {
        switch (key) {
            case -8:
                return true;
            case -7:
                return tryOpenMenu(mobile, 2);
            case -6:
                return tryOpenMenu(mobile, 1);
            case 8:
            case 53:
                return tryOpenMenu(mobile, 1);
            default:
                return false;
        }
    }

    /**
     * Handles key presses in three stages: text entry on form screens, then movement and soft
     * keys, then left/right value changes. It returns true when the key was consumed; the last
     * stage returns whether a value changed.
     */
    public final boolean onKeyPressed(Mobile mobile, int keyCode) {
        // Keys are swallowed while a save or model rebuild is in progress or before the menu is
        // loaded.
        if (this.inputDisabled) return true;
        if (this.menu == null) return true;

        // Text entry on form screens
        if (isTextScreen(this.menu.selected)) {
            int screen = this.menu.selected;
            int row = this.menu.getCursor();
            StringBuffer text = getTextFor(mobile, screen, row);
            byte digit = -1;
            boolean handled;
            switch (keyCode) {
                case -8:
                case 2:
                    // Delete removes the last character, not the one at the caret, and moves the
                    // caret back only when it is at or past the end; "AB" with the caret at 2
                    // becomes "A" with the caret at 1. Any pending tap is dropped.
                    if (text.length() <= caretPos && caretPos > 0) caretPos--;
                    if (text.length() > 0) text.deleteCharAt(text.length() - 1);
                    tapIndex = 0;
                    lastKey = -1;
                    handled = true;
                    break;
                case 5:
                    // Moves the caret right only over an existing character, which commits the
                    // pending tap.
                    if (text.length() > caretPos) {
                        caretPos++;
                        tapIndex = 0;
                        lastKey = -1;
                    }
                    handled = true;
                    break;
                // The digit is found by fall-through: it starts at -1 and each case below adds
                // one. Key 52 passes through 52, 51, 50, 49 and 48 and so ends at 4; key 57 first
                // sets 0 and then adds nine, giving 9.
                case 57:
                    digit = 0;
                case 56:
                    digit++;
                case 55:
                    digit++;
                case 54:
                    digit++;
                case 53:
                    digit++;
                case 52:
                    digit++;
                case 51:
                    digit++;
                case 50:
                    digit++;
                case 49:
                    digit++;
                case 48:
                    digit++;
                default: {
                    // Non-digit keys land here with digit -1; they still push the tap deadline but
                    // are left unhandled.
                    caretDeadline = System.currentTimeMillis() + 2000L;
                    int maxLen = getMaxLength(screen, row);
                    if (digit == -1) {
                        handled = false;
                        break;
                    }
                    // Digit-only fields (screen 17 row 8 and screen 20) take the digit itself. The
                    // caret stops at maxLen-1, so further digits overwrite the last slot.
                    if (screen == 17 && row == 8 || screen == 20) {
                        // Digit-only fields take the digit itself
                        if (caretPos >= text.length()) text.append(keyChars[digit][0]);
                        else text.setCharAt(caretPos, keyChars[digit][0]);
                        if (caretPos < maxLen - 1) caretPos++;
                    } else {
                        // updateCaret first commits the previous character if a different key was
                        // pressed; then tapIndex advances. Starting from 0, the first press of 2
                        // shows 'A' and the seventh wraps to '2'.
                        updateCaret(digit);
                        tapIndex = (byte) (++tapIndex % keyChars[digit].length);
                        char ch = keyChars[digit][tapIndex];
                        if (caretPos >= text.length()) text.append(ch);
                        else text.setCharAt(caretPos, ch);
                    }
                    handled = true;
                    break;
                }
            }
            if (handled) return true;
        }

        // General key handling; a break here continues to the value-changing switch below.
        switch (keyCode) {
            case -444:
                break;
            case -8:
                return true;
            case -7:
                // Soft key 2 does nothing while the overlay is shown or when the screen defines
                // neither an action nor a target for it.
                if (showingDialog) return true;
                if (menu.getSoftKeyAction(2) == -1 && menu.getSoftKeyTarget(2) == -1) return true;
                mobile.handleSoftKey(-7);
                return true;
            case -6:
                // Any exception from the soft key 1 handler is swallowed so that the key is still
                // consumed.
                try {
                    if (menu.getSoftKeyAction(1) == -1 && menu.getSoftKeyTarget(1) == -1) return true;
                    mobile.handleSoftKey(-6);
                } catch (Throwable e) {
                }
                return true;
            // Up on the statistics view scrolls it; on other screens it falls into the shared
            // up/down block, which tests the direction with isUpKey.
            case 1:
            case 50:
                if (menu.selected == 9) {
                    mobile.statsView.scrollUp();
                    return true;
                }
            case 6:
            case 56: {
                if (menu.selected == 9) {
                    mobile.statsView.scrollDown();
                    return true;
                }
                // Screen-specific movement; a "break navigate" skips the generic list movement
                // below, while a plain break, from the default and from case 12, runs it.
                navigate: {
                    switch (menu.selected) {
                        case 0:
                        case 1:
                        case 8: {
                            // firstRow is 1 when the top row is hidden: on screen 0 once
                            // registered, or on screen 8 when the cursor is on row 3 and no game
                            // can be continued. Moving up past firstRow wraps to the last row;
                            // with 5 rows and 3 visible the window becomes rows 2 to 4.
                            int firstRow = 0;
                            int screen = menu.selected;
                            if (screen == 0 ? mobile.gameData.registered == 1
                                    : screen == 8 && menu.getCursor() == 3
                                            && (!mobile.gameScreen.hasGame() || mobile.gameData.gameState == 1)) {
                                firstRow = 1;
                            }
                            if (isUpKey(keyCode)) {
                                selectedRow--;
                                if (selectedRow < firstRow) {
                                    selectedRow = rowCount - 1;
                                    firstVisible = rowCount - visibleCount;
                                }
                                if (firstVisible > selectedRow) firstVisible--;
                            } else if (isDownKey(keyCode)) {
                                selectedRow++;
                                if (selectedRow > rowCount - 1) {
                                    selectedRow = firstRow;
                                    firstVisible = firstRow;
                                }
                                if (selectedRow - firstVisible >= visibleCount) firstVisible++;
                            }
                            // This movement bypasses menu.moveUp/moveDown, so the new row is
                            // written back as the sequence cursor.
                            menu.sequences[screen].cursor = selectedRow;
                            break navigate;
                        }
                        case 3:
                            // The statistics list has 20 rows, so scrollTop stays in
                            // 0..20-visibleRows; with 8 visible rows it stops at 12.
                            if (isUpKey(keyCode) && scrollTop > 0) {
                                scrollTop--;
                                break navigate;
                            }
                            if (isDownKey(keyCode) && scrollTop < 20 - visibleRows) scrollTop++;
                            break navigate;
                        case 6:
                        case 14:
                            // Text screens page their text: down scrolls with 1, up with 0.
                            if (keyCode != 1 && keyCode != 50) {
                                normalFont.scroll((byte) 1);
                                break navigate;
                            }
                            normalFont.scroll((byte) 0);
                            break navigate;
                        case 7:
                        case 11:
                        case 13:
                            // The menu moves the cursor on these screens; selectedRow is synced
                            // before and read back after.
                            menu.setCursor(selectedRow);
                            if (isUpKey(keyCode)) menu.moveUp();
                            else menu.moveDown();
                            selectedRow = menu.getCursor();
                            break navigate;
                        case 10:
                            // Same wrapping as screens 0, 1 and 8 with the first row at 0;
                            // rowCount here includes the hole rows that paintSetupList adds for a
                            // custom round.
                            if (isUpKey(keyCode)) {
                                selectedRow--;
                                if (selectedRow < 0) {
                                    selectedRow = rowCount - 1;
                                    firstVisible = rowCount - visibleCount;
                                }
                                if (firstVisible > selectedRow) firstVisible--;
                            } else if (isDownKey(keyCode)) {
                                selectedRow++;
                                if (selectedRow > rowCount - 1) {
                                    selectedRow = 0;
                                    firstVisible = 0;
                                }
                                if (selectedRow - firstVisible >= visibleCount) firstVisible++;
                            }
                            menu.sequences[10].cursor = selectedRow;
                            break navigate;
                        case 12:
                            // On the region screen generic movement runs only when both rows are
                            // selectable: the first row is allowed, the second row is allowed or
                            // the variant isn't 2, and the variant isn't 1; otherwise the cursor
                            // stays put.
                            if (Mobile.regionAllowsFirst[teamIndex]
                                    && (mobile.variant != 2 || Mobile.regionAllowsSecond[teamIndex])
                                    && mobile.variant != 1) {
                                break;
                            }
                            break navigate;
                        default:
                            break;
                    }
                    // Generic list movement, skipping rows without text on form screens
                    if (isUpKey(keyCode)) {
                        menu.moveUp();
                        if (selectedRow > 0) selectedRow--;
                        else {
                            selectedRow = rowCount - 1;
                            firstVisible = rowCount - visibleCount;
                        }
                        if (firstVisible > selectedRow) firstVisible--;
                        if (isTextScreen(menu.selected)) {
                            while (menu.getItemText(mobile.strings, menu.getCursor()) == null) {
                                menu.moveUp();
                                if (selectedRow > 0) selectedRow--;
                                else {
                                    selectedRow = rowCount - 1;
                                    firstVisible = rowCount - visibleCount;
                                }
                                if (firstVisible > selectedRow) firstVisible--;
                            }
                        }
                    } else {
                        menu.moveDown();
                        if (selectedRow < rowCount - 1) selectedRow++;
                        else {
                            selectedRow = 0;
                            firstVisible = 0;
                        }
                        // Scrolls down only while rows remain below the window.
                        if (selectedRow >= visibleCount && firstVisible + visibleCount < rowCount) firstVisible++;
                        if (isTextScreen(menu.selected)) {
                            while (menu.getItemText(mobile.strings, menu.getCursor()) == null) {
                                menu.moveDown();
                                if (selectedRow < rowCount - 1) selectedRow++;
                                else {
                                    selectedRow = 0;
                                    firstVisible = 0;
                                }
                                if (selectedRow >= visibleCount && firstVisible + visibleCount < rowCount) firstVisible++;
                            }
                        }
                    }
                }
                // Remembers the region row so it can be restored later.
                if (menu.selected == 12) lastChoice = menu.getCursor();
                if (isTextScreen(menu.selected)) {
                    // Puts the caret at the end of the new row's text, at most maxLen-1; a
                    // 10-character text in an 8-character field puts it at 7.
                    caretPos = (byte) Math.max(0, Math.min(getTextFor(mobile, menu.selected, menu.getCursor()).length(),
                            getMaxLength(menu.selected, menu.getCursor()) - 1));
                    lastKey = -1;
                    tapIndex = 0;
                }
                // Keeps a label and its field row on screen together: while the row after the
                // selection would fall below the window, the window moves down two rows. With 10
                // visible rows and selectedRow 9, firstVisible goes from 0 to 2.
                if (isTextScreen(menu.selected)) {
                    int row;
                    if ((row = visibleCount - firstVisible + 1) == menu.getCursor() && row + 1 < menu.getItemCount()
                            && menu.getItemText(mobile.strings, row + 1) == null) {
                        firstVisible++;
                    }
                    while (selectedRow + 2 > firstVisible + visibleCount) {
                        firstVisible += 2;
                    }
                }
                // Refreshes the soft key item for the new cursor row.
                updateFocus(mobile);
                return true;
            }
            // Left on the statistics view scrolls it; elsewhere it falls through the right-key
            // check and reaches the value switch with its own code.
            case 2:
            case 52:
                if (menu.selected == 9) {
                    mobile.statsView.scrollLeft();
                    return true;
                }
            case 5:
            case 54:
                if (menu.selected == 9) {
                    mobile.statsView.scrollRight();
                    return true;
                }
                break;
            case 8:
            case 53:
                // The select key runs soft key 1 unless the screen defines neither an action nor a
                // target for it.
                if (menu.getSoftKeyAction(1) == -1 && menu.getSoftKeyTarget(1) == -1) return true;
                mobile.handleSoftKey(8);
                return true;
            // Unknown keys are reported as not handled.
            default:
                return false;
        }

        // On these screens code -444 is treated as a right press (5); elsewhere it stays -444,
        // which cycleValue ignores.
        int key = keyCode;
        switch (this.menu.selected) {
            case 1:
            case 4:
            case 5:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
                if (key == -444) key = 5;
                break;
            default:
                break;
        }

        // Handle left/right input depending on active menu and item
        boolean changed;
        switch (this.menu.selected) {
            case 1: // Options
                switch (this.menu.getCursor()) {
                    // Each option flips between 0 and 1. Turning sound off stops the sound manager
                    // at once, and turning it on starts it again; music works the same way through
                    // SoundPlayer.
                    case 0:
                        optionSfx = (byte) (optionSfx == 1 ? 0 : 1);
                        if (optionSfx == 0) {
                            ResourceManager.getSoundManager().stop();
                            break;
                        }
                        SoundPlayer.enableSound();
                        ResourceManager.getSoundManager().play((byte) 1, true);
                        break;
                    case 1:
                        optionMusic = (byte) (optionMusic == 1 ? 0 : 1);
                        if (optionMusic == 0) {
                            SoundPlayer.disableMusic();
                            break;
                        }
                        SoundPlayer.enableMusic();
                        SoundPlayer.playMenuMusic();
                        break;
                    case 2:
                        optionFlag2 = (byte) (optionFlag2 == 1 ? 0 : 1);
                        break;
                    case 3:
                        optionFlag3 = (byte) (optionFlag3 == 1 ? 0 : 1);
                        break;
                    case 4:
                        optionFlag4 = (byte) (optionFlag4 == 1 ? 0 : 1);
                        break;
                    case 5:
                        optionFlag5 = (byte) (optionFlag5 == 1 ? 0 : 1);
                        break;
                    default:
                        break;
                }
                changed = true;
                break;
            case 3:
                // Steps the statistics slot through its three values.
                mobile.gameData.playerSlot = cycleValue(key, mobile.gameData.playerSlot, 3);
            default:
                changed = false;
                break;
            case 4:
                // Steps through the 18 player cards.
                playerIndex = cycleValue(key, playerIndex, 18);
                changed = true;
                break;
            case 5:
                cycleCourse(mobile, key);
                changed = true;
                break;
            case 6:
                // Clearing both texts makes paint load the new category's strings and lay the page
                // out again.
                categoryIndex = cycleValue(key, categoryIndex, 8);
                this.line2Text = null;
                this.line1Text = null;
                changed = true;
                break;
            case 7:
                // Rows 0 to 3 cycle golfer, course, slot and game length; the result is whether
                // gameData.save succeeded.
                switch (this.menu.getCursor()) {
                    case 0:
                        cycleGolfer(mobile, key);
                        this.footerBox.reset();
                        break;
                    case 1:
                        cycleCourse(mobile, key);
                        break;
                    case 2:
                        mobile.gameData.playerSlot = cycleValue(key, mobile.gameData.playerSlot, 3);
                        break;
                    case 3:
                        mobile.gameData.gameLength = cycleValue(key, mobile.gameData.gameLength, 5);
                        break;
                    default:
                        break;
                }
                changed = mobile.gameData.save();
                break;
            case 10:
                // Switches on selectedRow rather than the menu cursor, because the hole rows lie
                // beyond the menu's own items.
                switch (this.selectedRow) {
                    case 0:
                        cycleGolfer(mobile, key);
                        this.footerBox.reset();
                        break;
                    case 1:
                        cycleCourse(mobile, key);
                        break;
                    case 2:
                        mobile.gameData.playerSlot = cycleValue(key, mobile.gameData.playerSlot, 3);
                        break;
                    case 3:
                        mobile.gameData.roundType = cycleValue(key, mobile.gameData.roundType, 6);
                        break;
                    default: {
                        // Hole rows toggle their bit in the selection mask
                        int mask = 1 << (byte) (selectedRow - 3) - 1;
                        if ((mobile.gameData.holeMask & mask) != 0) {
                            mobile.gameData.holeMask &= ~mask;
                            break;
                        }
                        mobile.gameData.holeMask |= mask;
                        break;
                    }
                }
                mobile.gameData.save();
                // A custom round uses the full height so that the hole rows fit; otherwise the
                // list height is one line per item.
                if (mobile.gameData.roundType == 5) {
                    listHeight = availableHeight;
                } else
                    listHeight = menu.getItemCount() * selectedFont.getLineHeight();
                changed = true;
                break;
            case 11:
                switch (this.menu.getCursor()) {
                    case 0:
                        cycleGolfer(mobile, key);
                        this.footerBox.reset();
                        break;
                    case 1:
                        cycleCourse(mobile, key);
                        // A course change refreshes the soft key, reloads course data when the
                        // course is unlocked, and restarts at event 0.
                        setItemState(mobile, 0, 1, 8);
                        if (mobile.gameData.courseUnlocked[mobile.gameData.course]) {
                            mobile.courseInfo.loadCourse(mobile.gameData.course);
                        }
                        mobile.gameData.eventIndex = 0;
                        break;
                    case 2:
                        mobile.gameData.playerSlot = cycleValue(key, mobile.gameData.playerSlot, 3);
                        mobile.gameData.eventIndex = 0;
                        break;
                    default:
                        break;
                }
                changed = mobile.gameData.save();
                break;
            case 12:
                // With only one region there is nothing to cycle.
                if (Mobile.regionCount <= 1) {
                    changed = true;
                    break;
                }
                // Cycles the region, reloads its logo and row labels, and sets the soft key for
                // the row the cursor now sits on.
                teamIndex = cycleValue(key, teamIndex, Mobile.regionCount);
                updateRegion(mobile);
                updateFocus(mobile);
                changed = true;
                break;
            case 13:
                switch (this.menu.getCursor()) {
                    case 0:
                        cycleGolfer(mobile, key);
                        this.footerBox.reset();
                        break;
                    case 1:
                        cycleCourse(mobile, key);
                        // Resets whichever text box shows the changed value.
                        this.subBox.reset();
                        break;
                    case 2:
                        mobile.gameData.playerSlot = cycleValue(key, mobile.gameData.playerSlot, 3);
                        this.descBox.reset();
                        break;
                    default:
                        break;
                }
                changed = mobile.gameData.save();
                break;
            case 18: {
                int row = this.menu.getCursor();
                boolean rebuild = false;
                // Row 0 switches between the two skin tone sets, which also changes the swatch set
                // that is drawn.
                if (row == 0) {
                    skinTone = cycleValue(key, skinTone, 2);
                    rebuild = true;
                } else if (row == 1 || row == 2 || row == 3) {
                    this.lastKey = (byte) key;

                    // Grab the current selection and scroll
                    byte choice = 0;
                    byte scroll = 0;
                    int max = 0;
                    if (row == 1) {
                        choice = this.hairChoice;
                        scroll = this.hairScroll;
                        max = 3;
                    } else if (row == 2) {
                        choice = this.shirtChoice;
                        scroll = this.shirtScroll;
                        max = 6;
                    } else if (row == 3) {
                        choice = this.pantsChoice;
                        scroll = this.pantsScroll;
                        max = 6;
                    }

                    // Keys 52 and 2 step left, keys 54 and 5 step right; other keys leave the
                    // choice unchanged.
                    if (key != 52 && key != 2) {
                        if (key == 54 || key == 5) choice++;
                    } else {
                        choice--;
                    }

                    // Adjust scroll, without wrapping around
                    if (choice < scroll) {
                        if (choice < 0) choice = 0;
                        scroll = choice;
                    } else if (choice >= scroll + 5 || choice >= max) {
                        if (choice >= max) choice = (byte) (max - 1);
                        if (max >= 5) {
                            scroll = (byte) (choice - 5 + 1);
                        } else {
                            scroll = 0;
                        }
                    }

                    // Save back
                    if (row == 1) {
                        rebuild = this.hairChoice != choice || this.hairScroll != scroll;
                        this.hairChoice = choice;
                        this.hairScroll = scroll;
                    } else if (row == 2) {
                        rebuild = this.shirtChoice != choice || this.shirtScroll != scroll;
                        this.shirtChoice = choice;
                        this.shirtScroll = scroll;
                    } else if (row == 3) {
                        rebuild = this.pantsChoice != choice || this.pantsScroll != scroll;
                        this.pantsChoice = choice;
                        this.pantsScroll = scroll;
                    }
                }
                if (rebuild) {
                    applyAppearance();
                }
                changed = true;
                break;
            }
        }

        // Every value change refreshes the soft key item before the result is returned.
        this.updateFocus(mobile);
        return changed;
    }

    /**
     * Paints the current screen: background and header, the screen-specific body, the soft keys,
     * and finally the modal "please wait" strip when showingDialog is set.
     */
    public final void paint(Mobile mobile, Graphics graphics) {
        // Avoid painting while loading
        if (this.loading) return;

        // Restart sound if it stopped while the menu is shown
        if (!ResourceManager.getSoundManager().isPlaying() && !mobile.dialog.visible
                && ((Displayable) mobile.canvas).isShown() && optionSfx != 0) {
            MainCanvas.inputBlocked = true;
            ResourceManager.getSoundManager().play((byte) 1, true);
            MainCanvas.inputBlocked = false;
        }

        int screen = this.menu.selected;
        // The statistics view paints the whole screen itself, so background and header are skipped
        // for it.
        if (screen != 9) {
            availableHeight = getListHeight(screen);
            menuBackground.draw(graphics, 0, 0);
            if (screen != 0 && screen != 8 && screen != 15) {
                creationHeader.draw(graphics, 0, 0);
            } else {
                headerImage.draw(graphics, 0, 0);
            }
        }

        switch (screen) {
            // Main button list. With buttons 20 pixels tall, rowHeight is 32, and a listHeight of
            // 160 shows 5 rows starting at firstVisible. The selected button moves right to x 18
            // with its text at 24. The item with text id 289 always uses the middle image and the
            // highlight font.
            case 0: {
                menuTigerImage.draw(graphics, 180, 296, 40);
                rowCount = menu.getItemCount();
                rowHeight = nonSelectImage.getHeight() + 12;
                visibleCount = listHeight / rowHeight;
                int top = headerImage.getHeight() + 30;
                int span = visibleCount * rowHeight;
                int row = firstVisible - 1;
                for (int y = top; y + rowHeight <= top + span && row < rowCount - 1; y += rowHeight) {
                    row++;
                    StringBuffer text = menu.getItemText(mobile.strings, row);
                    int x = 6;
                    int textX = 6;
                    PagedText font = menuFont;
                    RawImage button = nonSelectImage;
                    if (menu.getCursor() == row) {
                        x = 18;
                        textX = 24;
                        font = highlightFont;
                        button = selectImage;
                    }
                    if (((Frame) menu.sequences[menu.selected].items.elementAt(row)).textId == 289) {
                        button = menuMidImage;
                        font = highlightFont;
                    }
                    button.draw(graphics, x, y);
                    textRows[row].setWidth(button.getWidth() - 10);
                    textRows[row].setAlignment(1);
                    textRows[row].draw(graphics, font, text, textX + 5,
                            y + (button.getHeight() - font.getTextHeight(text) >> 1), 2304);
                }
                break;
            }
            case 1: {
                // Options list with on/off labels on the right
                int top = creationHeader.getHeight() + 30;
                drawTopBar(mobile, graphics, 180 - topBarImage.getWidth() >> 1, top, 23);
                int y = top + (topBarImage.getHeight() + headerGap);
                // Centres the text vertically in element 7, and the rows step by that element's
                // height plus 2.
                int textOffset = (TouchController.getElementHeight(7) - selectedFont.getFontHeight()) / 2;
                int step = TouchController.getElementHeight(7) + 2;
                // The toggle column sits left of the right frame edge by half a corner, 4 pixels
                // and one element width.
                int toggleX = 180 - boxX - (cornerImage.getWidth() >> 1) - 4 - TouchController.getElementWidth(7);
                int labelX = boxX + 4 + headerGap;
                drawFrame(graphics, boxX, y, 180 - (boxX << 1), step, menu.getItemCount(), 1 << menu.getCursor());
                int rowY;
                int firstY = rowY = y + ((cornerImage.getHeight() >> 1) + 1);
                for (int row = 0; row < menu.getItemCount(); row++) {
                    StringBuffer text = menu.getItemText(mobile.strings, row);
                    // Labels use textRows[itemCount + row] because drawLabel uses textRows[row]
                    // for the toggles; the two ranges stay apart as long as there are at least six
                    // items.
                    textRows[row + menu.getItemCount()].setWidth(toggleX - labelX - 4);
                    textRows[row + menu.getItemCount()].setAlignment(1);
                    if (menu.getCursor() == row) {
                        textRows[row + menu.getItemCount()].draw(graphics, selectedFont, text, labelX, rowY + textOffset, 2304);
                    } else {
                        textRows[row + menu.getItemCount()].draw(graphics, normalFont, text, labelX, rowY + textOffset, 2304);
                    }
                    rowY += step;
                }
                int toggleY = firstY;
                // Toggle texts are laid out in the narrower content width, and the full bounds are
                // restored after the last one.
                normalFont.setBounds(contentWidth, 320);
                selectedFont.setBounds(contentWidth, 320);
                drawOptionLabel(graphics, toggleX, toggleY, textOffset, optionSfx, 0);
                toggleY += step;
                drawOptionLabel(graphics, toggleX, toggleY, textOffset, optionMusic, 1);
                toggleY += step;
                drawOptionLabel(graphics, toggleX, toggleY, textOffset, optionFlag2, 2);
                toggleY += step;
                drawOptionLabel(graphics, toggleX, toggleY, textOffset, optionFlag3, 3);
                toggleY += step;
                drawOptionLabel(graphics, toggleX, toggleY, textOffset, optionFlag4, 4);
                toggleY += step;
                // The last row shows one of the strings 44 and 43 instead of the pair 28/29 used
                // by the other toggles.
                if (optionFlag5 != 0) {
                    drawLabel(graphics, toggleX, toggleY, textOffset, 44, 5);
                } else {
                    drawLabel(graphics, toggleX, toggleY, textOffset, 43, 5);
                }
                normalFont.setBounds(180, 320);
                selectedFont.setBounds(180, 320);
                break;
            }
            case 2:
            case 15:
            case 19:
            case 24:
                paintButtonList(mobile, graphics);
                break;
            case 3: {
                // Statistics of the selected player slot
                int top = creationHeader.getHeight() + 9;
                int boxHeight = availableHeight + 21;
                int titleY = top + 3 + 9;
                MessageBox.drawBox(graphics, 8, top, 164, boxHeight, 1, 18);
                selectedFont.drawText(graphics, mobile.getSlotLabel(mobile.gameData.playerSlot), 90, titleY, 4608);
                top += 24;
                visibleRows = listHeight / normalFont.getLineHeight();
                int y = top;
                y--;
                int end = Math.min(scrollTop + visibleRows, menu.getItemCount());
                for (int row = scrollTop; row < end; row++) {
                    rowText.setLength(0);
                    switch (row) {
                        case 0: {
                            rowText.append(mobile.gameData.getCompletedCount(mobile.gameData.playerSlot, false));
                            rowText.append('/');
                            // Shows completed items out of 24, or, on the limited version, out of
                            // 4 per unlocked course; 3 unlocked courses give 12.
                            int total = 24;
                            if (!mobile.fullVersion) {
                                total = 4 * mobile.gameData.getUnlockedCount();
                            }
                            rowText.append(total);
                            rowText.append(" ");
                            break;
                        }
                        case 1:
                            rowText.append(mobile.gameData.getHolesCompleted((int) mobile.gameData.playerSlot));
                            rowText.append('/');
                            rowText.append(18);
                            rowText.append(" ");
                            break;
                        case 2:
                            rowText.append(mobile.gameData.rounds[mobile.gameData.playerSlot]).append(" ");
                            break;
                        case 3:
                            rowText.append(mobile.gameData.wins[mobile.gameData.playerSlot]).append(" ");
                            break;
                        case 4:
                            // A stored best of 0 or less shows "--"; otherwise the score is shown
                            // against 72, so 70 is shown as -2.
                            if (mobile.gameData.bestScores[mobile.gameData.playerSlot] <= 0) {
                                rowText.append("-- ");
                                break;
                            }
                            rowText.append(mobile.gameData.bestScores[mobile.gameData.playerSlot] - 72).append(" ");
                            break;
                        case 5: {
                            byte average;
                            if ((average = mobile.gameData.getAverageScore(mobile.gameData.playerSlot)) == 0) {
                                rowText.append((Object) mobile.strings.get(78));
                                rowText.append(" ");
                                break;
                            }
                            // Positive averages get a '+'; an average of exactly 0 shows string 78
                            // instead.
                            rowText.append(average > 0 ? "+" : "").append(average).append(" ");
                            break;
                        }
                        case 6:
                            rowText.append(mobile.gameData.holesPlayed[mobile.gameData.playerSlot]).append(" ");
                            break;
                        case 7:
                            if (mobile.gameData.bestNineScores[mobile.gameData.playerSlot] <= 0) {
                                rowText.append("-- ");
                                break;
                            }
                            // Nine-hole bests are shown against 36.
                            rowText.append(mobile.gameData.bestNineScores[mobile.gameData.playerSlot] - 36).append(" ");
                            break;
                        case 8: {
                            byte average;
                            if ((average = mobile.gameData.getAverageNine(mobile.gameData.playerSlot)) == 0) {
                                rowText.append((Object) mobile.strings.get(78));
                                rowText.append(" ");
                                break;
                            }
                            if (average > 0) {
                                rowText.append("+").append(average).append(" ");
                                break;
                            }
                            rowText.append(average).append(" ");
                            break;
                        }
                        case 9: {
                            int distance = mobile.formatDistance(mobile.gameData.longestDrives[mobile.gameData.playerSlot],
                                    0, mobile.gameData.unitsFlag);
                            rowText.append(distance).append((Object) Mobile.distanceUnit).append(" ");
                            break;
                        }
                        case 10:
                            rowText.append(mobile.gameData.getFairwayPercent(mobile.gameData.playerSlot)).append(" ");
                            break;
                        case 11:
                            rowText.append(mobile.gameData.getGreenPercent(mobile.gameData.playerSlot)).append(" ");
                            break;
                        case 12: {
                            int distance = mobile.formatDistance(mobile.gameData.longestPutts[mobile.gameData.playerSlot],
                                    1, mobile.gameData.unitsFlag);
                            rowText.append(distance).append((Object) Mobile.distanceUnit).append(" ");
                            break;
                        }
                        case 13:
                            rowText.append(mobile.gameData.getPuttAverage(mobile.gameData.playerSlot)).append(" ");
                            break;
                        case 14:
                            rowText.append(mobile.gameData.eagles[mobile.gameData.playerSlot]).append(" ");
                            break;
                        case 15:
                            rowText.append(mobile.gameData.birdies[mobile.gameData.playerSlot]).append(" ");
                            break;
                        case 16:
                            rowText.append(mobile.gameData.pars[mobile.gameData.playerSlot]).append(" ");
                            break;
                        case 17:
                            rowText.append(mobile.gameData.bogeys[mobile.gameData.playerSlot]).append(" ");
                            break;
                        case 18:
                            rowText.append(mobile.gameData.holesInOne[mobile.gameData.playerSlot]).append(" ");
                            break;
                        case 19:
                            rowText.append(mobile.gameData.getSandSaves(mobile.gameData.playerSlot)).append(" ");
                            break;
                        default:
                            break;
                    }
                    StringBuffer label = menu.getItemText(mobile.strings, row);
                    normalFont.drawText(graphics, rowText, 164, y, 8192);
                    // The label gets what is left of 152 pixels after the right-aligned value and
                    // a 4-pixel gap.
                    textRows[row - scrollTop].setWidth(152 - normalFont.getTextWidth(rowText) - 4);
                    textRows[row - scrollTop].setAlignment(0);
                    textRows[row - scrollTop].draw(graphics, normalFont, label, 12, y, 0);
                    textRows[row - scrollTop].setAlignment(2);
                    y += selectedFont.getLineHeight();
                }
                // The page count passed is 22 - visibleRows; with 8 visible rows it is 14.
                drawStrengthBar(graphics, top, 164, 20 - visibleRows + 2);
                break;
            }
            case 4:
                paintPlayerCard(mobile, graphics);
                break;
            case 5:
                paintCourseMedals(mobile, graphics);
                break;
            case 6: {
                int top = creationHeader.getHeight() + 9;
                int boxHeight = availableHeight + 21;
                int titleY = top + 3 + 9;
                MessageBox.drawBox(graphics, 8, top, 164, boxHeight, 1, 18);
                // Loads the category's title and body text only when they were cleared, so that
                // the page layout is not redone every frame.
                if (line2Text == null) {
                    StringTable strings = Mobile.getInstance().strings;
                    switch (categoryIndex) {
                        case 0:
                            line1Text = strings.get(59);
                            line2Text = strings.get(141);
                            break;
                        case 1:
                            line1Text = strings.get(57);
                            line2Text = strings.get(138);
                            break;
                        case 2:
                            line1Text = strings.get(311);
                            line2Text = strings.get(308);
                            break;
                        case 3:
                            line1Text = strings.get(312);
                            line2Text = strings.get(309);
                            break;
                        case 4:
                            line1Text = strings.get(313);
                            line2Text = strings.get(310);
                            break;
                        case 5:
                            line1Text = strings.get(136);
                            line2Text = strings.get(140);
                            break;
                        case 6:
                            line1Text = strings.get(137);
                            line2Text = strings.get(142);
                            break;
                        case 7:
                            line1Text = strings.get(357);
                            line2Text = strings.get(382);
                            break;
                        default:
                            break;
                    }
                    // Lays the body out inside the box: 148 pixels wide, with the height reduced
                    // by the 21-pixel title area.
                    normalFont.setBounds(148, boxHeight - 3 - 18);
                    normalFont.setText(line2Text);
                }
                textRows[0].setWidth(112);
                textRows[0].setAlignment(2);
                textRows[0].draw(graphics, selectedFont, line1Text, 34, titleY, 4608);
                top += 24;
                // Draws the current page of the laid-out text below the title, with a scroll bar
                // beside it.
                normalFont.drawPage(graphics, 16, top, 2304);
                drawStrengthBar(graphics, top, 164, 0);
                break;
            }
            case 7:
                paintSetupList(mobile, graphics, 7);
                break;
            case 8:
                paintPlayMenu(mobile, graphics);
                break;
            case 9:
                mobile.statsView.paint(mobile, graphics, false);
                break;
            case 10:
                paintSetupList(mobile, graphics, 10);
                break;
            case 11:
                paintSetupList(mobile, graphics, 11);
                break;
            case 12:
                paintRegionSelect(mobile, graphics);
                break;
            case 13:
                paintSetupList(mobile, graphics, 13);
                break;
            case 14: {
                // About screen with the application version in front of the text
                int top = creationHeader.getHeight() + 9;
                int boxHeight = availableHeight + 21;
                int titleY = top + 3 + 9;
                MessageBox.drawBox(graphics, 8, top, 164, boxHeight, 1, 18);
                selectedFont.drawText(graphics, mobile.strings.get(25), 90, titleY, 4608);
                normalFont.setBounds(135 - arrowUpImage.getWidth(), listHeight);
                // On the first paint after entering, the about text gets the version label, a
                // space, the MIDlet-Version property and a '~' in front of it.
                if (infoText == null) {
                    infoText = mobile.strings.get(143);
                    if (!versionAdded) {
                        String version = ((MIDlet) mobile).getAppProperty("MIDlet-Version");
                        infoText.insert(0, new StringBuffer().append(mobile.strings.get(145).toString()).append(" ")
                                .append(version).append('~').toString());
                        versionAdded = true;
                    }
                    normalFont.setBounds(148, boxHeight - 3 - 18);
                    normalFont.setText(infoText);
                }
                textRows[0].setWidth(112);
                textRows[0].setAlignment(2);
                textRows[0].draw(graphics, selectedFont, mobile.strings.get(25), 34, titleY, 4608);
                top += 24;
                normalFont.drawPage(graphics, 16, top, 2304);
                drawStrengthBar(graphics, top, 164, 0);
                break;
            }
            case 16:
            case 17:
            case 20:
            case 22:
                paintMenuItems(mobile, graphics);
                break;
            case 18:
                paintPlayerCreation(mobile, graphics);
                // Sets the clip back to the full 180x320 screen after the creation screen.
                graphics.setClip(0, 0, 180, 320);
                break;
            case 23:
                paintTextList(mobile, graphics);
                break;
            default:
                paintTitle(mobile, graphics);
                break;
        }
        TouchController.getInstance().endFrame();

        // Soft key labels are drawn only while this menu is the canvas's current screen.
        if (mobile.canvas.getCurrentScreen() == mobile.menuScreen) {
            mobile.drawSoftKeys(graphics, this.menu.getSoftKeyLabel(1), this.menu.getSoftKeyLabel(2), false);
        }

        // Overlay dialog on top of the menu
        if (showingDialog) {
            // The strip is centred on y 160 and is one line plus 8 pixels tall; with 14-pixel
            // lines it runs from 149 for 22 pixels.
            menuBackground.draw(graphics, 0, 320, 36);
            int lineHeight = selectedFont.getLineHeight();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 160 - (lineHeight >> 1) - 4, 180, lineHeight + 8);

            // Draw edge above and below
            dialogEdge.draw(graphics, 0, 160 - (lineHeight >> 1) - 4);
            dialogEdge.draw(graphics, 0, 160 + (lineHeight >> 1) + 4);

            StringBuffer text = mobile.strings.get(410);
            selectedFont.drawText(graphics, text, 90, 160, 4608);

            // Pushes the frame to the display at once, because onResult paints the overlay and
            // then runs a blocking record delete before another frame would come.
            mobile.canvas.repaintNow();
            ((GameCanvas) mobile.canvas).flushGraphics();

            if (!Overlay.active) {
                Overlay.active = true;
            }
        }
    }

    /**
     * Per-frame tick: ends the input block started by onResult, advances the preview model, and
     * runs the caret blink and the tap timeout on form screens.
     */
    public final void update(Mobile mobile) {
        // Input stays blocked for 1000 ms after a dialog result so that the key that closed the
        // dialog does not act on the menu.
        if (keyReleaseDeadline > -1L && System.currentTimeMillis() > keyReleaseDeadline + 1000L) {
            keyReleaseDeadline = -1L;
            MainCanvas.inputBlocked = false;
        }
        mobile.menuBusy = inputDisabled;
        int frameTime = MainCanvas.getFrameTime();
        if (playerModel != null) {
            // Caps the animation step at the model's maximum, so a long frame cannot skip too far.
            int step = frameTime;
            if (frameTime > playerModel.getMaxStep()) {
                step = playerModel.getMaxStep();
            }
            playerModel.advance(step);
        }
        elapsedMillis += (long) frameTime;
        if (isTextScreen(this.menu.selected)) {
            // Caret blink
            if (System.currentTimeMillis() >= blinkDeadline) {
                blinkDeadline = System.currentTimeMillis() + 350L;
                caretVisible = !caretVisible;
            }
            // Commits a pending multi-tap character once its 2000 ms deadline has passed.
            updateCaret((byte) -1);
        }
        mobile.canvas.repaintNow();
    }

    /**
     * Handles a dialog or sub-screen result: key is the result code given to canvas.show and
     * result its value. Nothing happens until the game loader and the menu exist, and then it
     * returns true. The current screen is entered again first, so its layout is fresh for whatever
     * the code does next.
     */
    public final boolean onResult(Mobile mobile, int key, Object result) {
        // Blocks input and records the time; update unblocks it 1000 ms later.
        MainCanvas.inputBlocked = true;
        keyReleaseDeadline = System.currentTimeMillis();
        maxDigits = 0;
        String maxDigitsProperty;
        if ((maxDigitsProperty = ((MIDlet) mobile).getAppProperty("TAF_MAX_DIGITS")) != null
                && maxDigitsProperty.length() > 0) {
            maxDigits = Integer.parseInt(maxDigitsProperty);
        }

        if (mobile.gameLoader != null && this.menu != null) {
            enterMenu(mobile, this.menu.selected);

            // Codes 6, 4, 7 and 5 carry a yes/no answer; 1 runs the matching reset and saves.
            if (key == 6 && ((Integer) result).intValue() == 1) {
                mobile.gameData.resetPlayerStats();
                mobile.gameData.save();
            }
            if (key == 4 && ((Integer) result).intValue() == 1) {
                mobile.gameData.resetRecords();
                mobile.gameData.save();
            }
            if (key == 7 && ((Integer) result).intValue() == 1) {
                mobile.gameData.resetUnlocks();
                mobile.gameData.save();
            }
            if (key == 5 && ((Integer) result).intValue() == 1) {
                mobile.gameData.resetSettings();
                mobile.gameData.save();
            }
            if (key == 22 && ((Integer) result).intValue() == 1) {
                requestDownload(mobile);
            }
            // First step of deleting a profile: remember it and ask again. The answer comes back
            // as code 25.
            if (key == 23 && ((Integer) result).intValue() > 0) {
                // Ask before deleting the profile
                this.pendingIndex = ((Integer) result).byteValue();
                StringBuffer name = mobile.getProfileName(((Integer) result).intValue());
                mobile.dialog.setup(5, 209, 7, 5, 0, name);
                mobile.canvas.show(mobile.dialog, 25);
            }
            if (key == 25 && ((Integer) result).intValue() == 1) {
                StringBuffer fileName = new StringBuffer(20);
                mobile.gameData.getProfileFile(this.pendingIndex, fileName, true);
                // Deletes the record and refreshes the list; if it was the active golfer, both
                // active indexes return to 0 and the selection is reset.
                DataReader.deleteRecord(fileName.toString());
                mobile.gameData.refreshProfiles();
                if (this.pendingIndex == mobile.gameData.activeGolfer) {
                    mobile.gameData.activeCourse = 0;
                    mobile.gameData.activeGolfer = 0;
                    mobile.gameData.resetSelection();
                }
                showingDialog = false;
                requestDownload(mobile);
            }
            // Same two-step delete for courses; here index 0 is accepted, and the confirming
            // answer comes back as 26.
            if (key == 24 && ((Integer) result).intValue() >= 0) {
                // Ask before deleting the course
                this.pendingIndex = ((Integer) result).byteValue();
                StringBuffer name = mobile.getCourseName((int) ((Integer) result).byteValue());
                mobile.dialog.setup(5, 208, 7, 5, 0, name);
                mobile.canvas.show(mobile.dialog, 26);
            }
            if (key == 26 && ((Integer) result).intValue() == 1) {
                Overlay.active = true;
                StringBuffer fileName = new StringBuffer(20);
                CourseRecords.getFileName(this.pendingIndex, fileName, true);
                DataReader.deleteRecord(fileName.toString());
                mobile.gameData.refreshCourses();
                if (this.pendingIndex == mobile.gameData.activeCourse) {
                    mobile.gameData.activeCourse = 0;
                    mobile.gameData.activeGolfer = 0;
                    mobile.gameData.resetSelection();
                }
                Overlay.active = false;
                showingDialog = false;
                requestDownload(mobile);
            }
            if (key == 1) {
                showMainMenu(mobile);
            }
            // Answer to the registration prompt from performAction; the value is the action that
            // was blocked, and it now opens its game mode.
            if (key == 27 && ((Integer) result).intValue() > 0) {
                openGameMode(mobile, ((Integer) result).intValue());
            }
            if (key == 30) {
                if (mobile.gameLoader != null) {
                    mobile.gameLoader.release();
                }
                pushMenu(mobile, 15);
            }
            if (key == 32) {
                mobile.gameData.uploadState = 0;
                // Continues the upload choice made before the warning: row 0 opens screen 16, row
                // 1 screen 17.
                if (((Integer) result).intValue() == 0) pushMenu(mobile, 16);
                else if (((Integer) result).intValue() == 1) pushMenu(mobile, 17);
            }
            if (key == 33) {
                mobile.gameData.uploadState = 0;
                mobile.dialog.setup(5, 395, 19, 0);
                mobile.canvas.show(mobile.dialog, 0);
            }
            if (key == 31) {
                performAction(mobile, 23);
                performAction(mobile, 22);
            }
            if (key == 35) {
                showMainMenu(mobile);
            }
            // Deleting the entry in use by an unregistered user first marks the user registered
            // and then continues as a normal delete (36).
            if (key == 37) {
                mobile.gameData.registered = 1;
                mobile.gameData.save();
                key = 36;
            }
            if (key == 36) {
                // Delete the chosen profile or course file
                StringBuffer fileName = new StringBuffer();
                int value;
                // Values of 100 and up name courses, so 102 deletes course 2; smaller values are
                // profile indexes.
                if ((value = ((Integer) result).intValue()) >= 100) {
                    CourseRecords.getFileName(value - 100, fileName, true);
                } else {
                    mobile.gameData.getProfileFile(value, fileName, true);
                }
                // The overlay is painted and flushed before the blocking delete and cleared after
                // it; screen 23 is then rebuilt, and enterMenu pops it when nothing is left to
                // delete.
                showingDialog = true;
                paint(mobile, mobile.canvas.getBufferGraphics());
                DataReader.deleteRecord(new String(fileName));
                showingDialog = false;
                mobile.gameData.refreshProfiles();
                mobile.gameData.refreshCourses();
                enterMenu(mobile, 23);
            }
            if (key == 38) {
                pushMenu(mobile, 23);
            }

            // The option copies are reloaded from gameData after every result, so edits that
            // weren't stored are dropped here.
            if (mobile != null && mobile.gameData != null) {
                this.optionSfx = mobile.gameData.soundOn;
                optionMusic = mobile.gameData.musicOn;
                optionFlag2 = mobile.gameData.flag2;
                optionFlag3 = mobile.gameData.flag3;
                optionFlag4 = mobile.gameData.flag4;
                optionFlag5 = mobile.gameData.unitsFlag;
                difficulty = mobile.gameData.difficulty;
            }

            // Once registered, the main menu's row 0 is hidden, so the cursor starts on row 1.
            if (this.menu.selected == 0 && mobile.gameData.registered == 1) {
                this.menu.setCursor(1);
            }
            updateFocus(mobile);
            return true;
        }
        return false;
    }

    /**
     * Finishes the creation save started by action 22 (which disabled input and sent "back" to the
     * model): on "back" the model is sent "fore", and on "fore" input is enabled again and the
     * creation screen is popped.
     */
    public final void onStateChange(String event) {
        if (event.equals("back")) {
            playerModel.send("fore");
            return;
        }
        if (event.equals("fore")) {
            inputDisabled = false;
            popMenu(Mobile.getInstance());
        }
    }

    public final void onEvent(short event) {
    }

    /**
     * Fallback painter for screens without their own case: one centred line per item, using the
     * selected font for the cursor row.
     */
    private void paintTitle(Mobile mobile, Graphics graphics) {
        int y = creationHeader.getHeight() + 30;
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getCursor() == i) {
                selectedFont.drawText(graphics, menu.getItemText(mobile.strings, i), 90, y, 4096);
            }
            else normalFont.drawText(graphics, menu.getItemText(mobile.strings, i), 90, y, 4096);
            y += selectedFont.getLineHeight();
        }
    }

    // Form screens: labels alternate with input fields
    private void paintMenuItems(Mobile mobile, Graphics graphics) {
        // Form screens: rows with text are labels, and each row without text is the input field of
        // the label above it (index - 1). Ten rows are shown, each one font height plus 4 apart.
        int y = creationHeader.getHeight() + 12;
        int screen = this.menu.selected;
        this.listHeight = availableHeight;
        this.rowCount = this.menu.getItemCount();
        this.visibleCount = 10;
        int span = this.visibleCount * (selectedFont.getFontHeight() + 4);
        int index = this.firstVisible - 1;
        int top = y;
        for (; y < top + span && index < rowCount - 1; y += selectedFont.getFontHeight() + 4) {
            index++;
            StringBuffer text = this.menu.getItemText(mobile.strings, index);
            // Fields are drawn with the bounds narrowed to the 136-pixel box and one line of
            // height.
            selectedFont.setBounds(136, selectedFont.getFontHeight() + 2);

            if (text == null) {
                StringBuffer field;
                int length;
                // Works on a copy so that masking and separators never change the stored buffer;
                // the caret is also hidden when the field is non-empty, shorter than its limit and
                // ends in '0'.
                if ((length = (field = new StringBuffer(getTextFor(mobile, screen, index - 1).toString())).length()) > 0
                        && length < getMaxLength(screen, index) && field.charAt(length - 1) == '0') {
                    this.caretVisible = false;
                }
                // Screen 17 row 8's field gets '/' after the 2nd and 4th digits: "11223344" is
                // shown as "11/22/3344", and "12" as "12/".
                if (screen == 17 && index == 9) {
                    // Date field separators
                    if (field.length() > 2) field.insert(2, '/');
                    else if (field.length() == 2) field.append('/');
                    if (field.length() > 5) field.insert(5, '/');
                    else if (field.length() == 5) field.append('/');
                    if (index - 1 == this.menu.getCursor()) this.caretVisible = false;
                } else if (screen == 17 && index == 7 || screen == 16 && index == 5) {
                    // Password fields show asterisks
                    StringBuffer masked = new StringBuffer();
                    int maskedLength = field.length();
                    for (int i = 0; i < maskedLength; i++)
                        masked.append('*');
                    if (this.caretPos < maskedLength && index - 1 == this.menu.getCursor()) {
                        masked.setCharAt(field.length() - 1, field.charAt(this.caretPos));
                    }
                    field = masked;
                }

                // Remove text exceeding the width of the field
                while (selectedFont.getTextWidth(field) >= 132)
                    field.deleteCharAt(0);

                // Only the field under the current label gets the highlighted box and the selected
                // font.
                if (this.menu.getCursor() == index - 1) {
                    graphics.setColor(16776960);
                    graphics.fillRect(22, y - 2, 136, selectedFont.getFontHeight() + 3);
                    graphics.setColor(0);
                    graphics.drawRect(22, y - 2, 136, selectedFont.getFontHeight() + 3);

                    // For the blink the last character is left out and the rest is shifted left by
                    // half that character's width, rounded up (a 7-pixel character gives 4); the
                    // character is put back afterwards.
                    if (this.caretVisible && caretPos != length) {
                        // Hide the last character while the caret blinks
                        if (field.length() > 0) {
                            int last = field.length() - 1;
                            char ch = field.charAt(last);
                            int charWidth;
                            int shift = (charWidth = selectedFont.getCharWidth(ch)) >> 1;
                            if ((charWidth & 1) == 1) shift++;
                            field.deleteCharAt(last);
                            selectedFont.drawText(graphics, field, 90 - shift, y, 4096);
                            field.append(ch);
                        }
                    } else
                        selectedFont.drawText(graphics, field, 90, y, 4096);
                } else {
                    graphics.setColor(10197915);
                    graphics.fillRect(22, y - 2, 136, selectedFont.getFontHeight() + 3);
                    graphics.setColor(0);
                    graphics.drawRect(22, y - 2, 136, selectedFont.getFontHeight() + 3);
                    normalFont.drawText(graphics, field, 90, y, 4096);
                }
            } else {
                // Labels are drawn with the full bounds.
                selectedFont.setBounds(180, 320);
                if (this.menu.getCursor() == index) {
                    selectedFont.drawText(graphics, text, 90, y, 4096);
                } else
                    normalFont.drawText(graphics, text, 90, y, 4096);
            }
        }
        selectedFont.setBounds(180, 320);
    }

    /**
     * Draws button element 7 at x, y with a string inside it as wide as the button, using
     * textRows[row] for the layout.
     */
    private void drawLabel(Graphics graphics, int x, int y, int textOffset, int textId, int row) {
        Mobile mobile = Mobile.getInstance();
        StringBuffer text = mobile.strings.get(textId);
        textRows[row].setAlignment(2);
        PagedText font = normalFont;
        int width = TouchController.getElementWidth(7);
        textRows[row].setWidth(width);
        TouchController.drawElement(7, graphics, x, y, 0);
        textRows[row].draw(graphics, font, text, x, y + textOffset, 4352);
    }

    /**
     * Shows string 28 for a non-zero value and 29 for zero.
     */
    private void drawOptionLabel(Graphics graphics, int x, int y, int textOffset,
            byte enabled, int row) {
        if (enabled != 0)
            drawLabel(graphics, x, y, textOffset, 28, row);
        else
            drawLabel(graphics, x, y, textOffset, 29, row);
    }

    /**
     * Draws the top bar with its title 14 pixels in, centred vertically in the bar.
     */
    private void drawTopBar(Mobile mobile, Graphics graphics, int x, int y, int textId) {
        topBarImage.draw(graphics, x, y);
        StringBuffer text = mobile.strings.get(textId);
        PagedText font = normalFont;
        int textY = y + (topBarImage.getHeight() - normalFont.getFontHeight() >> 1);
        int textX = x + 14;
        font.drawText(graphics, text, textX, textY, 0);
    }

    /**
     * Draws a framed list: four 1-pixel outline rings stepping inward, row backgrounds that
     * alternate or are highlighted where bit n of highlightMask is set for row n, and the four
     * quarters of the corner image. With a 16-pixel corner image, 6 rows and a 22-pixel pitch the
     * frame is 6*22 + 16 = 148 pixels tall. A mask of 0 highlights nothing.
     */
    private final void drawFrame(Graphics graphics, int x, int y,
            int width, int rowHeight, int rows, int highlightMask) {
        if (cornerImage == null) return;

        int cornerW = cornerImage.getWidth() >> 1;
        int cornerH = cornerImage.getHeight() >> 1;

        // Height of the frame
        final int height = rowHeight * rows + (cornerH << 1);
        graphics.setColor(0x7E7F7A);

        graphics.drawLine(x + cornerW, y, x + width - cornerW - 1, y);
        graphics.drawLine(x + cornerW, y + height - 1, x + width
                - cornerW - 1, y + height - 1);
        graphics.drawLine(x, y + cornerH, x, y + height - cornerH - 1);
        graphics.drawLine(x + width - 1, y + cornerH, x + width - 1, y
                + height - cornerH - 1);

        graphics.setColor(0xE8E8E8);

        graphics.drawLine(x + cornerW, y + 1, x + width - cornerW - 1, y + 1);
        graphics.drawLine(x + cornerW, y + height - 1 - 1, x + width - cornerW - 1, y
                + height - 1 - 1);
        graphics.drawLine(x + 1, y + cornerH, x + 1, y + height - cornerH - 1);
        graphics.drawLine(x + width - 2, y + cornerH, x + width - 2, y
                + height - cornerH - 1);

        graphics.setColor(0x6C786A);

        graphics.drawLine(x + cornerW, y + 2, x + width - cornerW - 1, y + 2);
        graphics.drawLine(x + cornerW, y + height - 2 - 1, x + width - cornerW - 1, y
                + height - 2 - 1);
        graphics.drawLine(x + 2, y + cornerH, x + 2, y + height - cornerH - 1);
        graphics.drawLine(x + width - 3, y + cornerH, x + width - 3, y
                + height - cornerH - 1);

        graphics.setColor(0xB8BFC5);

        graphics.drawLine(x + cornerW, y + 3, x + width - cornerW - 1, y + 3);
        graphics.drawLine(x + cornerW, y + height - 3 - 1, x + width - cornerW - 1, y
                + height - 3 - 1);
        graphics.drawLine(x + 3, y + cornerH, x + 3, y + height - cornerH - 1);
        graphics.drawLine(x + width - 4, y + cornerH, x + width - 4, y
                + height - cornerH - 1);

        // Fill background behind the rows, highlighted rows in blue
        for (int row = 0; row < rows; row++) {
            if ((highlightMask & (1 << row)) == 0) {
                if ((row & 1) == 0)
                    graphics.setColor(0xDBE0E3);
                else
                    graphics.setColor(0xCACFD5);

                graphics.fillRect(x + cornerW, y + cornerH + row * rowHeight, width
                        - (cornerW << 1), rowHeight);
            } else {
                graphics.setColor(0x557E9C);
                // Highlighted rows are one pixel wider on each side, and the first and last rows
                // also reach one pixel into the border so the highlight meets the frame.
                if (row == 0)
                    graphics.fillRect(x + cornerW - 1, y + cornerH + row * rowHeight - 1, width
                            - (cornerW << 1) + 2, rowHeight + 1);
                else if (row == rows - 1) graphics.fillRect(x + cornerW - 1,
                        y + cornerH + row * rowHeight, width - (cornerW << 1) + 2,
                        rowHeight + 1);
                else graphics.fillRect(x + cornerW - 1, y + cornerH + row * rowHeight, width
                        - (cornerW << 1) + 2, rowHeight);
            }
        }

        // Corners
        cornerImage.draw(graphics, x, y, cornerW, cornerH, 0, 0);
        // Each corner is the matching quarter of the corner image, cut out by its source offset.
        cornerImage.draw(graphics, x + width - cornerW, y, cornerW, cornerH,
                cornerW, 0);
        cornerImage.draw(graphics, x, y + height - cornerH, cornerW, cornerH, 0,
                cornerH);
        cornerImage.draw(graphics, x + width - cornerW, y + height - cornerH, cornerW,
                cornerH, cornerW, cornerH);
    }

    /**
     * Player card: a box with the name, the wrapped info text, and then three stat rows, each with
     * a ball shadow, a medal frame when the stat is above 0, and its value right-aligned at x 162.
     */
    private void paintPlayerCard(Mobile mobile, Graphics graphics) {
        int y = creationHeader.getHeight() + 30 - 8;
        y -= 30;
        StringBuffer[] labels = new StringBuffer[3];
        int titleY = y + 3 + 9;
        MessageBox.drawBox(graphics, 10, y, 159, availableHeight + 36, 1, 18);
        selectedFont.drawText(graphics, mobile.getPlayerName(playerIndex), 90, titleY, 4608);
        int textY = y + selectedFont.getLineHeight();

        StringBuffer info = mobile.getPlayerInfo(playerIndex);
        normalFont.setBounds(153, 320);
        // The height returned by setText places the stat rows right under the info text.
        int infoHeight = normalFont.setText(info);
        normalFont.drawPage(graphics, 90, textY + 7, 4096);
        int rowY = textY + (infoHeight + 10);

        labels[0] = mobile.strings.get(46);
        labels[1] = mobile.strings.get(47);
        labels[2] = mobile.strings.get(48);
        StringBuffer rating = mobile.strings.get(186);
        int ratingX = ballBigShadow.getWidth() + 4 + 2;
        for (int i = 0; i < 3; i++) {
            int labelX = (180 - normalFont.getTextWidth(labels[i])) / 2;
            ballBigShadow.draw(graphics, 14, rowY + (selectedFont.getLineHeight() << 1), 36);
            if (mobile.gameData.playerStats[playerIndex][i] > 0) {
                checkSprite.drawFrame(graphics, 14, rowY + (normalFont.getLineHeight() << 1) - checkSprite.getHeight(), i + 1);
            }
            normalFont.drawText(graphics, labels[i], labelX, rowY, 1);
            int valueY = rowY + normalFont.getLineHeight();
            normalFont.drawText(graphics, rating, ratingX + 10, valueY, 2048);
            rowText.setLength(0);
            rowText.append(mobile.gameData.playerStats[playerIndex][i]);
            normalFont.drawText(graphics, rowText, 162, valueY - 2, 8192);
            rowY = valueY + (normalFont.getFontHeight() + 6);
        }
        normalFont.setBounds(180, 320);
    }

    // Vertical scroll bar on the right of text boxes
    private void drawStrengthBar(Graphics graphics, int top, int x, int pages) {
        int trackHeight = creationHeader.getHeight() + 30 + availableHeight - top - 3;
        int barY = top - 1;
        int barHeight = trackHeight;
        graphics.setColor(12370374);
        graphics.fillRect(161, barY, 8, barHeight);
        barY += 2;
        barHeight -= 4;
        graphics.setColor(5267049);
        graphics.fillRect(163, barY, 4, barHeight);

        if (normalFont.getLineCount() > 0 || pages > 0) {
            if (pages > 0) {
                barY += barHeight * scrollTop / pages;
                barHeight = trackHeight / (pages - 3) + 7;
            } else {
                if (normalFont.getFirstLine() > 0) {
                    barY += barHeight * normalFont.getFirstLine() / normalFont.getLineCount();
                }
                barHeight = barHeight * normalFont.getVisibleLineCount() / normalFont.getLineCount();
            }
        }
        graphics.setColor(15724786);
        graphics.fillRect(163, barY, 4, barHeight);
    }

    /**
     * Course medal grid: an unlabelled row from courseMedals[3] and then three labelled rows, each
     * with three ball shadows and the earned medal frames.
     */
    private void paintCourseMedals(Mobile mobile, Graphics graphics) {
        int x = 90;
        int y = creationHeader.getHeight() + 30;
        StringBuffer[] labels = new StringBuffer[3];
        y -= 16;
        int titleY = y + 3 + 9;
        MessageBox.drawBox(graphics, 6, y, 167, availableHeight + 15, 1, 18);
        selectedFont.drawText(graphics, mobile.getCourseTitle((int) mobile.gameData.course), 90, titleY, 4608);

        int gap = listHeight - y >> 2;
        // Column pitch is (90 - 3w)/3 + w for sprite width w; 20 pixels give 30.
        int step = (90 - checkSprite.getWidth() * 3) / 3 + checkSprite.getWidth();

        labels[0] = mobile.strings.get(277);
        labels[1] = mobile.strings.get(278);
        labels[2] = mobile.strings.get(279);

        int rowY = y + (gap + 18);
        normalFont.drawText(graphics, mobile.strings.get(51), 90 - normalFont.indent - 16 + 7,
                rowY + ballBigShadow.getHeight(), 9216);
        for (int i = 0; i < 3; i++) {
            ballBigShadow.draw(graphics, x - 16 + 7, rowY);
            if (mobile.gameData.courseMedals[3][mobile.gameData.course][i] > 0) {
                checkSprite.drawFrame(graphics, x - 16 + 7, rowY, i + 1);
            }
            x += step;
        }

        for (int row = 0; row < labels.length; row++) {
            int columnX = 90;
            rowY += normalFont.getLineHeight() << 1;
            normalFont.drawText(graphics, labels[row], 90 - normalFont.indent - 16 + 7,
                    rowY + ballBigShadow.getHeight(), 9216);
            for (int i = 0; i < 3; i++) {
                ballBigShadow.draw(graphics, columnX - 16 + 7, rowY);
                if (mobile.gameData.courseMedals[row][mobile.gameData.course][i] > 0) {
                    checkSprite.drawFrame(graphics, columnX - 16 + 7, rowY, i + 1);
                }
                columnX += step;
            }
        }
        normalFont.setBounds(180, 320);
    }

    /**
     * Region screen: logo at the top, then up to two buttons whose labels come from updateRegion.
     */
    private void paintRegionSelect(Mobile mobile, Graphics graphics) {
        int y = creationHeader.getHeight() + 30;
        rowHeight = nonSelectImage.getHeight() + 12;
        PagedText font = highlightFont;
        font.setBounds(160, listHeight);
        teamLogo.draw(graphics, 90, y, 17);
        int rowY = y + (teamLogo.getHeight() + font.getLineHeight());
        int x = (180 - selectImage.getWidth()) / 2;

        for (int row = 0; row < menu.getItemCount(); row++) {
            // A hidden first row still takes up its space; a hidden second row (variant 2 and the
            // region doesn't allow it) takes none.
            if (row == 0 && (!Mobile.regionAllowsFirst[teamIndex] || mobile.variant == 1)) {
                // Keep the space of the hidden row
                rowY += rowHeight;
            } else if (row != 1 || Mobile.regionAllowsSecond[teamIndex] || mobile.variant != 2) {
                PagedText rowFont = menu.getCursor() == row ? selectedFont : normalFont;
                RawImage button = menu.getCursor() == row ? selectImage : nonSelectImage;
                button.draw(graphics, x, rowY);
                textRows[row].setWidth(button.getWidth() - 10);
                textRows[row].setAlignment(1);
                textRows[row].draw(graphics, rowFont, entryTexts[row],
                        (180 - (button.getWidth() - 10)) / 2, rowY + 2, 2304);
                rowY += rowHeight;
            }
        }
        font.setBounds(180, 320);
    }

    /**
     * Setup screens 7, 10, 11 and 13: a framed list of golfer, course, slot and length rows with
     * values in button boxes; on screen 10 with a custom round, rows of hole buttons follow.
     * Screen 11 also gets the course details below.
     */
    private void paintSetupList(Mobile mobile, Graphics graphics, int screen) {
        int top = creationHeader.getHeight() + 30;
        rowCount = menu.getItemCount();
        int titleId;
        switch (screen) {
            case 10:
                titleId = 33;
                if (mobile.gameData.roundType == 5) {
                    // A custom round makes rowCount 18 larger so that key movement can reach the
                    // hole rows.
                    rowCount += 18;
                    break;
                }
                this.firstVisible = 0;
                break;
            case 11:
                titleId = 32;
                break;
            case 13:
                titleId = 304;
                break;
            default:
                titleId = 21;
                break;
        }
        drawTopBar(mobile, graphics, 180 - topBarImage.getWidth() >> 1, top, titleId);
        int y = top + (topBarImage.getHeight() + headerGap);
        int step = nonSelectImage.getHeight() + 2;
        int valueRight = 180 - boxX - (cornerImage.getWidth() >> 1) - 4;
        int textOffset = (nonSelectImage.getHeight() - selectedFont.getFontHeight()) / 2;
        // Three extra frame rows hold the hole buttons for a custom round.
        visibleCount = menu.getItemCount() + (screen == 10 && mobile.gameData.roundType == 5 ? 3 : 0);
        this.firstVisible = 0;
        int labelX = boxX + 4 + headerGap;
        // Only the four value rows get a highlight; a selection further down highlights none.
        drawFrame(graphics, boxX, y, 180 - (boxX << 1), step, visibleCount,
                selectedRow - this.firstVisible <= 3 ? 1 << selectedRow - this.firstVisible : 0);
        int rowY = y + ((cornerImage.getHeight() >> 1) + 1);

        for (int row = this.firstVisible; row < this.firstVisible + visibleCount; row++) {
            rowText.setLength(0);
            PagedText font;
            if (selectedRow == row) font = selectedFont;
            else font = normalFont;
            if (row <= 3) {
                nonSelectImage.draw(graphics, valueRight, rowY, 24);
            }
            StringBuffer label;
            StringBuffer value;
            if (row == 0) {
                label = menu.getItemText(mobile.strings, row);
                value = mobile.getProfileName(mobile.gameData.golfer);
                // A locked golfer or course is shown in the normal font even when selected.
                if (!mobile.gameData.golferUnlocked[mobile.gameData.golfer]) font = normalFont;
            } else if (row == 1) {
                label = menu.getItemText(mobile.strings, row);
                value = mobile.getCourseName((int) mobile.gameData.course);
                if (!mobile.gameData.courseUnlocked[mobile.gameData.course]) font = normalFont;
            } else if (row == 2) {
                label = menu.getItemText(mobile.strings, row);
                value = mobile.getSlotLabel(mobile.gameData.playerSlot);
            } else if (row == 3) {
                label = menu.getItemText(mobile.strings, row);
                if (screen == 10) value = mobile.getLengthLabel(mobile.gameData.roundType);
                else value = mobile.getLengthLabel(mobile.gameData.gameLength);
            } else {
                if (row == 4) label = mobile.strings.get(112);
                else label = new StringBuffer();
                value = new StringBuffer();
            }

            // Rows from 5 on show nine holes each: row 5 holes 1 to 9, row 6 holes 10 to 18,
            // numbered with two digits. A hole is drawn as selected when bit hole of holeMask is
            // set.
            if (row >= 5) {
                // Hole selection, nine holes per row
                int holeX = 180 - holeNonSelImage.getWidth() * 9 - 8 >> 1;
                int firstHole;
                for (int hole = firstHole = (row - 5) * 9; hole < firstHole + 9; hole++) {
                    StringBuffer number;
                    if (hole + 1 < 10) number = new StringBuffer().append("0").append(hole + 1);
                    else number = new StringBuffer().append("").append(hole + 1);

                    if ((mobile.gameData.holeMask & 1 << hole) != 0) {
                        holeSelImage.draw(graphics, holeX, rowY, 20);
                        selectedFont.drawText(graphics, number, holeX + holeNonSelImage.getWidth() / 2,
                                rowY + holeNonSelImage.getHeight() / 2, 4608);
                    } else {
                        holeNonSelImage.draw(graphics, holeX, rowY, 20);
                        normalFont.drawText(graphics, number, holeX + holeNonSelImage.getWidth() / 2,
                                rowY + holeNonSelImage.getHeight() / 2, 4608);
                    }
                    holeX += holeNonSelImage.getWidth() + 1;
                }
            } else {
                font.drawText(graphics, label, labelX, rowY + textOffset, 2048);
                TextBox box = textRows[row];
                int width = nonSelectImage.getWidth() - 12;
                int valueX = valueRight - nonSelectImage.getWidth() + 6;
                box.setWidth(width);
                box.draw(graphics, normalFont, value, valueX, rowY + textOffset, 2048);
            }
            rowY += step;
        }

        // Screens 7, 10 and 13 end here; only screen 11 adds the course details.
        switch (screen) {
            case 7:
            case 10:
            case 13:
                return;
            case 11:
                paintCourseDetails(mobile, graphics, rowY, step);
                break;
            default:
                break;
        }
    }

    /**
     * Course details box below the setup list, reaching down to y 265: three medal slots on the
     * left and paged text beside them.
     */
    private void paintCourseDetails(Mobile mobile, Graphics graphics, int y, int step) {
        int x = boxX + 3;
        int ballY = y + step;
        MessageBox.drawBox(graphics, boxX, y + (cornerImage.getHeight() >> 1), 180 - (boxX << 1),
                265 - y - (cornerImage.getHeight() >> 1), 0, 18);
        for (int i = 0; i < 3; i++) {
            ballBigShadow.draw(graphics, x, ballY + checkSprite.getHeight() - ballBigShadow.getHeight());
            if (mobile.gameData.hasMedal(i, mobile.gameData.course)) {
                checkSprite.drawFrame(graphics, x, ballY, i + 1);
            }
            ballY += checkSprite.getHeight() + 5;
        }
        int textX = x + (checkSprite.getWidth() + 10);
        normalFont.setBounds(180 - textX - 20, listHeight);
        // With golfer and course unlocked, the course's own text is shown. Otherwise a lock
        // message is shown one line lower, but only while the cursor is on the locked row; in any
        // other case the course text is shown.
        if (mobile.gameData.golferUnlocked[mobile.gameData.golfer]
                && mobile.gameData.courseUnlocked[mobile.gameData.course]) {
            normalFont.setText(mobile.strings.get(Mobile.getCourseTextId(mobile.gameData.course)));
        } else if (!mobile.gameData.courseUnlocked[mobile.gameData.course] && menu.getCursor() == 1) {
            y += normalFont.getLineHeight();
            normalFont.setText(mobile.strings.get(314));
        } else if (!mobile.gameData.golferUnlocked[mobile.gameData.golfer] && menu.getCursor() == 0) {
            y += normalFont.getLineHeight();
            normalFont.setText(mobile.strings.get(378));
        } else {
            normalFont.setText(mobile.strings.get(Mobile.getCourseTextId(mobile.gameData.course)));
        }
        normalFont.drawPage(graphics, textX, y, 0, normalFont.getLineHeight() - 2);
        normalFont.setBounds(180, 320);
    }

    /**
     * Creation screen at fixed coordinates: row 0 is 17 pixels tall and shows the skin string (355
     * + skinTone), rows 1 to 3 are 28 pixels tall with a label and a swatch strip, and the preview
     * model is drawn at 150, 270.
     */
    private void paintPlayerCreation(Mobile mobile, Graphics graphics) {
        PagedText font = menuFont;
        playerCreationImage.draw(graphics, 25, 52);
        textRows[0].setWidth(playerCreationImage.getWidth() - 20);
        textRows[0].setAlignment(1);
        textRows[0].draw(graphics, font, mobile.strings.get(381), 40, 54, 2304);

        for (int i = 0; i < menu.getItemCount(); i++) {
            PagedText rowFont;
            if (menu.getCursor() == i) {
                rowFont = highlightFont;
                graphics.setColor(82, 126, 155);
                if (i == 0) {
                    graphics.fillRect(29, 75, 100, 17);
                } else {
                    graphics.fillRect(29, 92 + 28 * (i - 1), 100, 28);
                }
            } else {
                rowFont = menuFont;
            }
            if (i != 0) {
                rowFont.drawText(graphics, menu.getItemText(mobile.strings, i), 47, 91 + 28 * (i - 1), 2304);
            }
            if (i == 0) {
                rowFont.drawText(graphics, mobile.strings.get(355 + skinTone), 47, 74, 2304);
            } else if (i == 1) {
                drawPaletteRow(graphics, 47, 107 + 28 * (i - 1), 3, hairScroll, hairChoice, palPartA[skinTone]);
            } else if (i == 2) {
                drawPaletteRow(graphics, 47, 107 + 28 * (i - 1), 6, shirtScroll, shirtChoice, palPartB[skinTone]);
            } else if (i == 3) {
                drawPaletteRow(graphics, 47, 107 + 28 * (i - 1), 6, pantsScroll, pantsChoice, palPartC[skinTone]);
            }
        }
        if (playerModel != null) playerModel.draw(graphics, 150, 270);
    }

    // Render color swatches for slot group palettes, at most five at once
    private static void drawPaletteRow(Graphics graphics, int x, int y,
            int count, int scroll, int selected, int[][] palette) {
        int visible = Math.min(count, 5);
        for (int i = 0; i < visible; i++) {
            int swatchX = 47 + i * 13;
            graphics.setColor(palette[scroll + i][0],
                    palette[scroll + i][1],
                    palette[scroll + i][2]);
            graphics.fillRect(swatchX, y, 10, 10);
            if (scroll + i == selected) {
                graphics.setColor(0xFFFF00);
            } else graphics.setColor(0x000000);
            graphics.drawRect(swatchX, y, 10, 10);
        }
    }

    /**
     * In-game menu (screen 8) drawn like the main list, using the rowHeight from enterMenu; row 3
     * appears only while a game can be continued, and with game state 5 it shows string 299.
     */
    private void paintPlayMenu(Mobile mobile, Graphics graphics) {
        menuTigerImage.draw(graphics, 180, 296, 40);
        rowCount = menu.getItemCount();
        this.visibleCount = this.listHeight / this.rowHeight;
        int top = headerImage.getHeight() + 30;
        int span = visibleCount * rowHeight;
        int row = firstVisible - 1;
        int y = top;
        while (y + rowHeight <= top + span && row < rowCount - 1) {
            row++;
            // Row 3 is only shown while a game can be continued
            if (mobile.gameScreen.hasGame() && mobile.gameData.gameState != 1 || row != 3) {
                StringBuffer text;
                if (3 == row && mobile.gameData.gameState == 5) text = mobile.strings.get(299);
                else text = menu.getItemText(mobile.strings, row);
                if (menu.getCursor() == row) {
                    selectImage.draw(graphics, 18, y);
                    textRows[row].setWidth(selectImage.getWidth() - 10);
                    textRows[row].setAlignment(0);
                    textRows[row].draw(graphics, highlightFont, text, 23,
                            y + (selectImage.getHeight() - highlightFont.getTextHeight(text) >> 1), 2304);
                } else {
                    nonSelectImage.draw(graphics, 6, y);
                    textRows[row].setWidth(nonSelectImage.getWidth() - 10);
                    textRows[row].setAlignment(1);
                    textRows[row].draw(graphics, menuFont, text, 11,
                            y + (selectImage.getHeight() - highlightFont.getTextHeight(text) >> 1), 2304);
                }
                y += rowHeight;
            }
        }
    }

    /**
     * Button list centred in the list area under a screen-specific title bar. With listHeight 200
     * and four 32-pixel rows, the 128-pixel block starts 36 pixels below top.
     */
    private void paintButtonList(Mobile mobile, Graphics graphics) {
        int top = creationHeader.getHeight() + 30;
        rowCount = menu.getItemCount();
        if (this.menu.selected == 15)
            top = headerImage.getHeight() + 30;

        switch (this.menu.selected) {
            case 2:
                drawHeaderBar(graphics, 34, top - 30);
                break;
            case 15:
                drawHeaderBar(graphics, 333, top - 30);
                break;
            case 19:
                drawHeaderBar(graphics, 388, top - 30);
                break;
            case 24:
                drawHeaderBar(graphics, 425, top - 30);
                break;
            default:
                break;
        }

        // Relies on rowHeight having been set by enterMenu for these screens.
        visibleCount = listHeight / rowHeight;
        if (visibleCount > rowCount) visibleCount = rowCount;
        int span = visibleCount * rowHeight;
        int startY = top + ((listHeight >> 1) - (span >> 1));
        int row = firstVisible - 1;
        int x = (180 - selectImage.getWidth()) / 2;

        for (int y = startY; y + rowHeight <= startY + span && row < rowCount - 1; y += rowHeight) {
            row++;
            StringBuffer text = menu.getItemText(mobile.strings, row);
            PagedText font = menuFont;
            RawImage button = nonSelectImage;
            if (menu.getCursor() == row) {
                font = highlightFont;
                button = selectImage;
            }
            button.draw(graphics, x, y);
            textRows[row].setWidth(button.getWidth() - 10);
            textRows[row].setAlignment(1);
            textRows[row].draw(graphics, font, text, x + 5,
                    y + (button.getHeight() - font.getTextHeight(text) >> 1), 2304);
        }
    }

    // Return the available height for the list, excluding header/footer
    private int getListHeight(int screen) {
        int headerHeight;
        if (screen != 0 && screen != 8) {
            headerHeight = creationHeader.getHeight();
        } else {
            headerHeight = headerImage.getHeight();
        }
        return 320 - headerHeight - 30 - 55;
    }

    public final int getAvailableHeight() {
        return availableHeight;
    }

    /**
     * Runs the action of the given soft key slot and, if it allows, pushes its target screen. On
     * the region screen soft key 1 does nothing when row 0 is selected and the region doesn't
     * allow it.
     */
    private boolean tryOpenMenu(Mobile mobile, int softKey) {
        if (softKey == 1 && this.menu.selected == 12 && this.menu.getCursor() == 0
                && !Mobile.regionAllowsFirst[teamIndex]) {
            return true;
        }
        int action = this.menu.getSoftKeyAction(softKey);
        int target = this.menu.getSoftKeyTarget(softKey);
        if (performAction(mobile, action)) {
            pushMenu(mobile, target);
        }
        return true;
    }

    /**
     * Starts the game screen for a mode. The current slot is saved for every mode except 9 so
     * action 6 can restore it; mode 7 with a custom round and no hole selected shows a message
     * instead.
     */
    private void openGameMode(Mobile mobile, int mode) {
        if (mode != 9) {
            mobile.gameData.savedPlayerSlot = mobile.gameData.playerSlot;
        }
        switch (mode) {
            case 1:
                showMenu(mobile, 11);
                return;
            case 7:
                // No hole chosen for a custom round
                if (mobile.gameData.holeMask == 0 && mobile.gameData.roundType == 5) {
                    mobile.dialog.setup(5, 214, 9, 0);
                    mobile.canvas.show(mobile.dialog, 2);
                    return;
                }
                showMenu(mobile, 10);
                return;
            case 8:
                // Mode 8 picks the game screen from the kind of the current event; kind 4 restarts
                // at event 0.
                switch (mobile.courseInfo.events[mobile.gameData.eventIndex].kind) {
                    case 0:
                        showMenu(mobile, 13);
                        return;
                    case 1:
                        showMenu(mobile, 15);
                        return;
                    case 2:
                        showMenu(mobile, 16);
                        return;
                    case 3:
                        showMenu(mobile, 14);
                        return;
                    case 4:
                        mobile.gameData.eventIndex = 0;
                        showMenu(mobile, 17);
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                showMenu(mobile, 12);
                return;
            case 16:
                showMenu(mobile, 14);
                break;
            default:
                break;
        }
    }

    // Runs a menu action; returns whether the target menu should be opened
    private boolean performAction(Mobile mobile, int action) {
        switch (action) {
            case -1:
                return true;
            case 0:
                // Leaving screen 11 puts the active course back and reloads it if unlocked; an
                // empty stack after the pop closes the menu.
                if (((Integer) screenStack.peek()).intValue() == 11) {
                    byte course = mobile.gameData.course = mobile.gameData.activeCourse;
                    if (mobile.gameData.courseUnlocked[course]) {
                        mobile.courseInfo.loadCourse(course);
                    }
                }
                if (!popMenu(mobile)) {
                    mobile.canvas.closeMenu();
                }
                break;
            case 1:
                // On the main menu locked picks fall back to golfer 0 and course 2. An
                // unregistered user gets a prompt whose answer (code 27) carries the action to
                // onResult. From other screens action 1 falls into the checks of 7, 8 and 16.
                if (this.menu.selected == 0) {
                    if (!mobile.gameData.golferUnlocked[mobile.gameData.golfer]) {
                        mobile.gameData.golfer = 0;
                    }
                    if (!mobile.gameData.courseUnlocked[mobile.gameData.course]) {
                        mobile.gameData.course = 2;
                    }
                    if (mobile.gameData.registered != 1) {
                        mobile.dialog.setup(5, 215, 12, 4);
                        mobile.canvas.show(mobile.dialog, 27, new Integer(action));
                        return false;
                    }
                    openGameMode(mobile, action);
                    break;
                }
            case 7:
            case 8:
            case 16:
                // Locked golfer or course shows a message; otherwise the same registration gate as
                // above.
                if (!mobile.gameData.golferUnlocked[mobile.gameData.golfer]
                        || !mobile.gameData.courseUnlocked[mobile.gameData.course]) {
                    mobile.dialog.setup(5, 218, 12, 14);
                    mobile.canvas.show(mobile.dialog, 0);
                    return false;
                }
                if (mobile.gameData.registered != 1) {
                    mobile.dialog.setup(5, 215, 12, 4);
                    mobile.canvas.show(mobile.dialog, 27, new Integer(action));
                    return false;
                }
                openGameMode(mobile, action);
                break;
            case 2:
                mobile.dialog.setup(5, 207, 12, 4);
                mobile.canvas.show(mobile.dialog, 8);
                break;
            case 3: {
                // Runs the current item's own action and pushes its own target.
                int itemAction = this.menu.getItemAction();
                int itemTarget = this.menu.getItemTarget();
                if (performAction(mobile, itemAction)) {
                    pushMenu(mobile, itemTarget);
                }
                break;
            }
            case 4:
                mobile.dialog.setup(5, 213, 7, 4);
                mobile.canvas.show(mobile.dialog, 4);
                break;
            case 5:
                mobile.dialog.setup(5, 210, 7, 4);
                mobile.canvas.show(mobile.dialog, 5);
                break;
            case 6:
                // Puts back the slot saved by openGameMode before showing the statistics view.
                mobile.gameData.playerSlot = mobile.gameData.savedPlayerSlot;
                showMenu(mobile, 9);
                break;
            case 9:
                if (mobile.gameData.registered != 1) {
                    mobile.dialog.setup(5, 215, 12, 4);
                    mobile.canvas.show(mobile.dialog, 27, new Integer(action));
                    return false;
                }
                openGameMode(mobile, action);
                break;
            case 10: {
                // Leave the running game and free its resources
                mobile.exitRequested = true;
                GameplayScreen gameScreen = mobile.gameScreen;
                if (gameScreen.game.shotSet != null) {
                    ShotSet shotSet = gameScreen.game.shotSet;
                    shotSet.frames = null;
                    shotSet.cache = null;
                    if (shotSet.bundle != null) {
                        shotSet.bundle.release();
                        shotSet.bundle = null;
                    }
                }
                if (mobile.gameScreen.game.ballTrail != null) {
                    mobile.gameScreen.game.ballTrail.clear();
                }
                mobile.gameLoader.release();
                mobile.gameLoader.state = 5;
                System.gc();
                showMainMenu(mobile);
                break;
            }
            case 11:
                // The cursor row decides later whether the golfer file or the course file is
                // requested.
                lastChoiceIndex = this.menu.getCursor();
                return requestDownload(mobile);
            case 12:
                // Store the options
                mobile.gameData.soundOn = optionSfx;
                mobile.gameData.musicOn = optionMusic;
                mobile.gameData.flag2 = optionFlag2;
                mobile.gameData.unitsFlag = optionFlag5;
                mobile.gameData.flag4 = optionFlag4;
                mobile.gameData.flag3 = optionFlag3;
                if (mobile.gameData.difficulty != difficulty) {
                    mobile.gameData.difficulty = difficulty;
                    versionAdded = false;
                    mobile.applySettings();
                }
                if (!popMenu(mobile)) {
                    mobile.canvas.closeMenu();
                }
                return mobile.gameData.save();
            case 13:
                // Discard option changes
                optionSfx = mobile.gameData.soundOn;
                if (optionSfx == 0) {
                    ResourceManager.getSoundManager().reset();
                    ResourceManager.getSoundManager().stop();
                } else {
                    SoundPlayer.enableSound();
                }
                optionMusic = mobile.gameData.musicOn;
                optionFlag2 = mobile.gameData.flag2;
                optionFlag5 = mobile.gameData.unitsFlag;
                difficulty = mobile.gameData.difficulty;
                optionFlag4 = mobile.gameData.flag4;
                optionFlag3 = mobile.gameData.flag3;
                if (!popMenu(mobile)) {
                    mobile.canvas.closeMenu();
                }
                return true;
            case 14:
                mobile.dialog.setup(5, 212, 7, 4);
                mobile.canvas.show(mobile.dialog, 6);
                break;
            case 15:
                mobile.dialog.setup(5, 211, 7, 4);
                mobile.canvas.show(mobile.dialog, 7);
                break;
            case 17:
                // Region confirmation: a plain message unless the variant is 2, or it is 3 and the
                // region allows the first row, in which case a prompt with result code 29 is
                // shown. Returns false so no screen is pushed.
                mobile.resetInput();
                if (mobile.variant != 2 && (mobile.variant != 3 || !Mobile.regionAllowsFirst[teamIndex])) {
                    mobile.dialog.setup(5, 288, 12, 14);
                    mobile.canvas.show(mobile.dialog);
                } else {
                    mobile.dialog.setup(5, 372, 12, 4);
                    mobile.canvas.show(mobile.dialog, 29);
                }
                return false;
            case 28: {
                int row = this.menu.getCursor();
                // With an upload pending the user is asked first (code 32, carrying the row);
                // otherwise rows 0 and 1 open forms 16 and 17.
                if (mobile.gameData.uploadState != 0) {
                    mobile.dialog.setup(5, 396, 7, 17);
                    mobile.canvas.show(mobile.dialog, 32, new Integer(row));
                    break;
                }
                if (row == 0) {
                    return pushMenu(mobile, 16);
                }
                if (row == 1) {
                    return pushMenu(mobile, 17);
                }
            }
            case 20:
                mobile.dialog.setup(5, 412, -1, 20);
                mobile.canvas.show(mobile.dialog, 39);
                break;
            case 21:
                mobile.dialog.setup(5, 412, -1, 20);
                mobile.canvas.show(mobile.dialog, 40);
                break;
            case 22:
                // Keep the created player look
                mobile.gameData.skin = skinTone;
                mobile.gameData.hair = hairChoice;
                mobile.gameData.shirt = shirtChoice;
                mobile.gameData.pants = pantsChoice;
                mobile.gameData.shoes = shoeChoice;
                mobile.gameData.gloves = gloveChoice;
                mobile.gameData.cap = capChoice;
                inputDisabled = true;
                mobile.gameData.save();
                playerModel.send("back");
                break;
            case 23:
                // Rebuilds the preview from the current choices with input held off meanwhile.
                inputDisabled = true;
                applyAppearance();
                inputDisabled = false;
                break;
            case 24:
                mobile.resetInput();
                if (mobile.variant != 2 && (mobile.variant != 3 || !Mobile.regionAllowsSecond[teamIndex])) {
                    mobile.dialog.setup(5, 288, 12, 14);
                    mobile.canvas.show(mobile.dialog);
                } else {
                    mobile.dialog.setup(5, 372, 12, 4);
                    mobile.canvas.show(mobile.dialog, 29);
                    lastChoice = 1;
                }
                return false;
            case 25:
                mobile.canvas.restoreScreen(mobile.canvas.getPreviousScreen());
                mobile.canvas.show(mobile.menuScreen);
                showMainMenu(mobile);
                break;
            case 27:
                if (mobile.gameData.uploadState == 0) {
                    mobile.dialog.setup(5, 394, 19, 0);
                    mobile.canvas.show(mobile.dialog, 0);
                    break;
                }
                mobile.dialog.setup(5, 397, 7, 4);
                mobile.canvas.show(mobile.dialog, 33);
                break;
            case 31:
                // Restore the stored player look
                savedSkin = mobile.gameData.skin;
                savedHair = mobile.gameData.hair;
                savedShirt = mobile.gameData.shirt;
                savedPants = mobile.gameData.pants;
                savedShoe = mobile.gameData.shoes;
                savedGlove = mobile.gameData.gloves;
                savedCap = mobile.gameData.cap;
                rebuildModel();
                performAction(mobile, 0);
                break;
            case 32:
                mobile.canvas.show(mobile.registrationScreen, 6);
                break;
            case 33:
                mobile.statsView.close();
                if (!popMenu(mobile)) {
                    mobile.canvas.closeMenu();
                }
                break;
            case 34: {
                // Confirm deleting a saved profile or course
                int textId = 420;
                int resultCode = 36;
                int value = this.listValues[selectedRow];
                if (mobile.gameData.registered != 1
                        && (value >= 100 && mobile.gameData.activeCourse == value - 100
                                || mobile.gameData.activeGolfer == value)) {
                    textId = 424;
                    resultCode = 37;
                }
                mobile.dialog.setup(6, textId, 7, 5, 0, listLabels[selectedRow]);
                mobile.canvas.show(mobile.dialog, resultCode, new Integer(value));
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Target -1 means "no screen", so nothing is pushed and false is returned.
     */
    public final boolean pushMenu(Mobile mobile, int screen) {
        if (screen == -1) {
            return false;
        }
        screenStack.push(new Integer(screen));
        menu.setSequence(screen);
        enterMenu(mobile, screen);
        return true;
    }

    // Resets the list state and lays out the given menu
    private boolean enterMenu(Mobile mobile, int screen) {
        inputDisabled = false;
        mobile.menuBusy = inputDisabled;
        firstVisible = 0;
        selectedRow = 0;
        lastKey = -1;
        tapIndex = 0;
        rowHeight = 0;
        for (int i = 0; i < textRows.length; i++) {
            textRows[i].reset();
            textRows[i].setAlignment(2);
        }

        // Widest item label decides the value column
        maxLabelWidth = 0;
        Sequence sequence = menu.sequences[screen];
        for (int row = 0; row < sequence.items.size(); row++) {
            StringBuffer text;
            int width;
            if ((text = menu.getItemText(mobile.strings, row)) != null
                    && (width = selectedFont.getTextWidth(text)) > maxLabelWidth) {
                maxLabelWidth = width;
            }
        }
        maxLabelWidth += 2;
        if (maxLabelWidth > 90) {
            maxLabelWidth = 92;
        }
        maxLabelWidth += 4;
        contentRight = 180 - arrowRightImage.getWidth() - 2;
        contentWidth = contentRight - maxLabelWidth - arrowLeftImage.getWidth() - 2;
        availableHeight = getListHeight(screen);
        if (footerBox == null) {
            footerBox = new TextBox();
        }
        if (subBox == null) {
            subBox = new TextBox();
        }
        if (descBox == null) {
            descBox = new TextBox();
        }

        switch (screen) {
            case 0: {
                // Once registered the first row is hidden, so the list starts at row 1 and is one
                // row shorter.
                if (mobile.gameData.registered == 1) {
                    firstVisible = 1;
                    selectedRow = 1;
                }
                menu.sequences[0].cursor = selectedRow;
                int count = menu.getItemCount();
                if (mobile.gameData.registered == 1) {
                    count--;
                }
                rowHeight = nonSelectImage.getHeight() + 12;
                listHeight = count * rowHeight;
                if (listHeight > availableHeight) {
                    listHeight = availableHeight;
                }
                if (musicPending && optionSfx == 1) {
                    SoundPlayer.enableSound();
                    musicPending = false;
                }
                break;
            }
            case 1:
                listHeight = menu.getItemCount() * selectedFont.getLineHeight();
                break;
            case 2:
            case 19:
            case 24:
                listHeight = availableHeight;
                rowHeight = nonSelectImage.getHeight() + 12;
                break;
            case 3:
                scrollTop = 0;
                // Two lines are kept for the statistics title.
                listHeight = availableHeight - (selectedFont.getLineHeight() << 1);
                break;
            case 4:
                listHeight = availableHeight - selectedFont.getLineHeight();
                break;
            case 5:
                listHeight = availableHeight - selectedFont.getLineHeight();
                break;
            case 6:
            case 14:
                // Clears the cached texts so paint rebuilds them for the new screen.
                line2Text = null;
                line1Text = null;
                infoText = null;
                listHeight = availableHeight - normalFont.getLineHeight();
                break;
            case 7: {
                int width = contentRight - maxLabelWidth - arrowRightImage.getWidth();
                footerBox.setWidth(width);
                listHeight = menu.getItemCount() * selectedFont.getLineHeight();
                menu.sequences[7].cursor = selectedRow;
                break;
            }
            case 8: {
                int count = menu.getItemCount();
                // When no game can be continued the list starts at row 1 and counts one row less.
                if (!mobile.gameScreen.hasGame() || mobile.gameData.gameState == 1) {
                    firstVisible = 1;
                    selectedRow = 1;
                    count--;
                }
                menu.sequences[8].cursor = selectedRow;
                rowHeight = nonSelectImage.getHeight() + 12;
                listHeight = count * rowHeight;
                if (listHeight > availableHeight) {
                    listHeight = availableHeight;
                }
                break;
            }
            case 9:
                mobile.statsView.open(mobile);
                break;
            case 10: {
                int width = contentRight - maxLabelWidth - arrowRightImage.getWidth();
                footerBox.setWidth(width);
                menu.sequences[10].cursor = selectedRow;
                if (mobile.gameData.roundType == 5) {
                    listHeight = availableHeight;
                    break;
                }
                listHeight = menu.getItemCount() * selectedFont.getLineHeight();
                break;
            }
            case 11: {
                int width = contentRight - maxLabelWidth - arrowRightImage.getWidth();
                footerBox.setWidth(width);
                menu.sequences[11].cursor = selectedRow;
                if (mobile.gameData.courseUnlocked[mobile.gameData.course]) {
                    mobile.courseInfo.loadCourse(mobile.gameData.course);
                }
                listHeight = availableHeight;
                break;
            }
            case 12:
                listHeight = availableHeight;
                // The region list always starts at region 0.
                teamIndex = 0;
                lastChoice = menu.getCursor();
                updateRegion(mobile);
                break;
            case 13: {
                int width = contentRight - maxLabelWidth - arrowRightImage.getWidth();
                footerBox.setWidth(width);
                subBox.setWidth(width);
                descBox.setWidth(width);
                listHeight = menu.getItemCount() * selectedFont.getLineHeight();
                menu.sequences[13].cursor = selectedRow;
                break;
            }
            case 15: {
                // Clear passwords when entering
                if (mobile.gameData.playerPassword.length() > 0) {
                    mobile.gameData.playerPassword.delete(0, mobile.gameData.playerPassword.length());
                }
                if (mobile.gameData.teamPassword.length() > 0) {
                    mobile.gameData.teamPassword.delete(0, mobile.gameData.teamPassword.length());
                }
                firstVisible = 0;
                selectedRow = 0;
                int count = menu.getItemCount();
                menu.sequences[15].cursor = selectedRow;
                rowHeight = nonSelectImage.getHeight() + 12;
                listHeight = count * rowHeight;
                if (listHeight > availableHeight) {
                    listHeight = availableHeight;
                }
                break;
            }
            case 16:
                listHeight = menu.getItemCount() * (selectedFont.getFontHeight() + 5);
                if (listHeight > availableHeight) {
                    listHeight = availableHeight;
                }
                break;
            case 17:
                listHeight = menu.getItemCount() * (selectedFont.getFontHeight() + 5);
                if (listHeight > availableHeight) {
                    listHeight = availableHeight;
                }
                break;
            case 18:
                rowHeight = 29;
                // The look is re-read from gameData and the swatch colours from palette 50 of
                // pal.bin: set 0 uses bytes 0 to 71, set 1 the same layout 72 bytes later. Shirts
                // start at 0, pants at 18, hair at 36, and the other three groups at 45, 54 and
                // 63; palPartB[1][2] reads bytes 78 to 80.
                if (savedSkin != -1) {
                    listHeight = availableHeight;
                    hairChoice = mobile.gameData.hair;
                    shirtChoice = mobile.gameData.shirt;
                    pantsChoice = mobile.gameData.pants;
                    skinTone = mobile.gameData.skin;
                    shoeChoice = mobile.gameData.shoes;
                    gloveChoice = mobile.gameData.gloves;
                    capChoice = mobile.gameData.cap;
                    inputDisabled = true;

                    // Swatch colours from the shared palette, one set per skin tone
                    byte[] palette = RawImage.extractPalette(DataReader.readResource("/pal.bin"), 50);
                    for (int i = 0; i < 6; i++) {
                        palPartB[0][i][0] = 0xff & palette[i * 3];
                        palPartB[0][i][1] = 0xff & palette[i * 3 + 1];
                        palPartB[0][i][2] = 0xff & palette[i * 3 + 2];
                        palPartB[1][i][0] = 0xff & palette[72 + i * 3];
                        palPartB[1][i][1] = 0xff & palette[72 + i * 3 + 1];
                        palPartB[1][i][2] = 0xff & palette[72 + i * 3 + 2];
                    }
                    for (int i = 0; i < 6; i++) {
                        palPartC[0][i][0] = 0xff & palette[18 + i * 3];
                        palPartC[0][i][1] = 0xff & palette[18 + i * 3 + 1];
                        palPartC[0][i][2] = 0xff & palette[18 + i * 3 + 2];
                        palPartC[1][i][0] = 0xff & palette[90 + i * 3];
                        palPartC[1][i][1] = 0xff & palette[90 + i * 3 + 1];
                        palPartC[1][i][2] = 0xff & palette[90 + i * 3 + 2];
                    }
                    for (int i = 0; i < 3; i++) {
                        palPartA[0][i][0] = 0xff & palette[36 + i * 3];
                        palPartA[0][i][1] = 0xff & palette[36 + i * 3 + 1];
                        palPartA[0][i][2] = 0xff & palette[36 + i * 3 + 2];
                        palPartA[1][i][0] = 0xff & palette[108 + i * 3];
                        palPartA[1][i][1] = 0xff & palette[108 + i * 3 + 1];
                        palPartA[1][i][2] = 0xff & palette[108 + i * 3 + 2];
                    }
                    for (int i = 0; i < 3; i++) {
                        palPartE[0][i][0] = 0xff & palette[45 + i * 3];
                        palPartE[0][i][1] = 0xff & palette[45 + i * 3 + 1];
                        palPartE[0][i][2] = 0xff & palette[45 + i * 3 + 2];
                        palPartE[1][i][0] = 0xff & palette[117 + i * 3];
                        palPartE[1][i][1] = 0xff & palette[117 + i * 3 + 1];
                        palPartE[1][i][2] = 0xff & palette[117 + i * 3 + 2];
                    }
                    for (int i = 0; i < 3; i++) {
                        palPartF[0][i][0] = 0xff & palette[54 + i * 3];
                        palPartF[0][i][1] = 0xff & palette[54 + i * 3 + 1];
                        palPartF[0][i][2] = 0xff & palette[54 + i * 3 + 2];
                        palPartF[1][i][0] = 0xff & palette[126 + i * 3];
                        palPartF[1][i][1] = 0xff & palette[126 + i * 3 + 1];
                        palPartF[1][i][2] = 0xff & palette[126 + i * 3 + 2];
                    }
                    for (int i = 0; i < 3; i++) {
                        palPartD[0][i][0] = 0xff & palette[63 + i * 3];
                        palPartD[0][i][1] = 0xff & palette[63 + i * 3 + 1];
                        palPartD[0][i][2] = 0xff & palette[63 + i * 3 + 2];
                        palPartD[1][i][0] = 0xff & palette[135 + i * 3];
                        palPartD[1][i][1] = 0xff & palette[135 + i * 3 + 1];
                        palPartD[1][i][2] = 0xff & palette[135 + i * 3 + 2];
                    }
                    inputDisabled = false;
                    applyAppearance();
                }
                break;
            case 20:
                mobile.gameData.codeEntry.setLength(0);
                listHeight = availableHeight;
                break;
            case 23: {
                // List saved profiles and courses that can be deleted
                Vector profiles = new Vector();
                Vector courses = new Vector();
                for (int i = 0; i < 6; i++) {
                    StringBuffer fileName = new StringBuffer();
                    mobile.gameData.getProfileFile(i, fileName, true);
                    if (fileName.length() != 0 && DataReader.recordExists(new String(fileName))) {
                        profiles.addElement(new Integer(i));
                    }
                }
                for (int i = 0; i < 6; i++) {
                    StringBuffer fileName = new StringBuffer();
                    CourseRecords.getFileName(i, fileName, true);
                    if (fileName.length() != 0 && DataReader.recordExists(new String(fileName))) {
                        courses.addElement(new Integer(i));
                    }
                }
                itemCount = profiles.size() + courses.size();
                if (itemCount == 0) {
                    popMenu(mobile);
                    mobile.dialog.setup(5, 423, 19, 0);
                    mobile.canvas.show(mobile.dialog);
                    break;
                }
                listLabels = new StringBuffer[itemCount];
                listValues = new int[itemCount];
                int index = 0;
                for (int i = 0; i < profiles.size(); i++, index++) {
                    listLabels[index] = mobile.getProfileName(((Integer) profiles.elementAt(i)).intValue());
                    listValues[index] = ((Integer) profiles.elementAt(i)).intValue();
                }
                for (int i = 0; i < courses.size(); i++, index++) {
                    listLabels[index] = mobile.getCourseTitle(((Integer) courses.elementAt(i)).intValue());
                    listValues[index] = ((Integer) courses.elementAt(i)).intValue() + 100;
                }
                rowHeight = selectedFont.getFontHeight() + 12;
                listHeight = availableHeight;
                selectedRow = 0;
                break;
            }
            default:
                listHeight = menu.getItemCount() * selectedFont.getLineHeight();
                if (listHeight > availableHeight) {
                    listHeight = availableHeight;
                }
                break;
        }

        // Form screens start with the cursor on row 0 and the caret at the end of its text.
        if (isTextScreen(screen)) {
            menu.setCursor(0);
            caretPos = (byte) Math.max(0, Math.min(getTextFor(mobile, screen, menu.getCursor()).length(),
                    getMaxLength(screen, menu.getCursor()) - 1));
            lastKey = -1;
            tapIndex = 0;
        }
        updateFocus(mobile);
        // The main menu also refreshes unlocks and awards whenever it is entered.
        if (screen == 0) {
            mobile.gameData.updateUnlocks();
            mobile.gameData.checkAwards();
        }
        return true;
    }

    /**
     * Returns false when the stack is empty after the pop; callers then close the menu. Otherwise
     * the screen below is entered again from a fresh state.
     */
    private boolean popMenu(Mobile mobile) {
        screenStack.pop();
        if (screenStack.empty()) {
            return false;
        }
        this.menu.setSequence(((Integer) screenStack.peek()).intValue());
        enterMenu(mobile, this.menu.selected);
        return true;
    }

    private static boolean isUpKey(int key) {
        if (key != 1 && key != 50) {
            return false;
        }
        return true;
    }

    private static boolean isDownKey(int key) {
        if (key != 6 && key != 56) {
            return false;
        }
        return true;
    }

    // Steps a value left or right, wrapping within count
    private byte cycleValue(int key, int value, int count) {
        // Left (2, 52) and right (5, 54) step the value and wrap: with count 3, 0 goes left to 2
        // and 2 goes right to 0. Other keys return the value unchanged. The key is also stored in
        // lastKey.
        lastKey = (byte) key;
        switch (key) {
            case 2:
            case 52:
                if (--value == -1) {
                    value = count - 1;
                }
                break;
            case 5:
            case 54:
                if (++value == count) {
                    value = 0;
                }
                break;
            default:
                break;
        }
        return (byte) value;
    }

    private void cycleCourse(Mobile mobile, int key) {
        // On the limited version locked courses are skipped in the same direction; at least one
        // course must be unlocked or the loop does not end.
        mobile.gameData.course = cycleValue(key, mobile.gameData.course, 6);
        if (!mobile.fullVersion && !mobile.gameData.courseUnlocked[mobile.gameData.course]) {
            while (!mobile.gameData.courseUnlocked[mobile.gameData.course]) {
                mobile.gameData.course = cycleValue(key, mobile.gameData.course, 6);
            }
        }
    }

    private void cycleGolfer(Mobile mobile, int key) {
        // Same skipping for golfers.
        mobile.gameData.golfer = cycleValue(key, mobile.gameData.golfer, 6);
        if (!mobile.fullVersion && !mobile.gameData.golferUnlocked[mobile.gameData.golfer]) {
            while (!mobile.gameData.golferUnlocked[mobile.gameData.golfer]) {
                mobile.gameData.golfer = cycleValue(key, mobile.gameData.golfer, 6);
            }
        }
    }

    // Updates the soft key item for the current row
    protected final void updateFocus(Mobile mobile) {
        switch (this.menu.selected) {
            case 0:
                switch (this.menu.getCursor()) {
                    case 1: {
                        rowKey.set(1);
                        Frame item = (Frame) menu.sequences[menu.selected].itemsByKey.get(rowKey);
                        item.action = -1;
                        item.target = 7;
                        item.textId = 135;
                        return;
                    }
                    default: {
                        rowKey.set(1);
                        Frame item = (Frame) menu.sequences[menu.selected].itemsByKey.get(rowKey);
                        item.action = menu.getItemAction();
                        item.target = menu.getItemTarget();
                        item.textId = 13;
                        return;
                    }
                }
            case 7:
                setItemState(mobile, 0, 1, 1);
                return;
            case 10:
                setItemState(mobile, 0, 1, 7);
                return;
            case 11:
                setItemState(mobile, 0, 1, 8);
                return;
            case 12: {
                rowKey.set(1);
                Frame item = (Frame) this.menu.sequences[this.menu.selected].itemsByKey.get(rowKey);
                switch (this.menu.getCursor()) {
                    case 0:
                        // In variant 2, a region that doesn't allow the row gets text -1 and
                        // action -1, which onKeyPressed treats as nothing to run.
                        if (!Mobile.regionAllowsFirst[teamIndex] && mobile.variant == 2) {
                            item.textId = -1;
                            item.action = -1;
                            return;
                        }
                        item.textId = 13;
                        item.action = 17;
                        return;
                    case 1:
                        if (!Mobile.regionAllowsSecond[teamIndex] && mobile.variant == 2) {
                            item.textId = -1;
                            item.action = -1;
                            return;
                        }
                        item.textId = 13;
                        item.action = 24;
                        return;
                    default:
                        return;
                }
            }
            case 13:
                setItemState(mobile, 0, 1, 16);
                return;
            case 15:
                return;
            case 18: {
                rowKey.set(1);
                Frame item = (Frame) this.menu.sequences[this.menu.selected].itemsByKey.get(rowKey);
                item.textId = 284;
                item.action = 22;
                return;
            }
            default:
                break;
        }
    }

    // Locked golfer or course rows get the "locked" soft key
    private void setItemState(Mobile mobile, int firstRow, int secondRow, int action) {
        // A locked golfer on row 0 or a locked course on row 1 turns the soft key into action 11
        // (download) with text 31; otherwise it runs the given action with text 10.
        rowKey.set(1);
        Frame item = (Frame) menu.sequences[menu.selected].itemsByKey.get(rowKey);
        int row;
        if ((row = menu.getCursor()) == 0 && !mobile.gameData.golferUnlocked[mobile.gameData.golfer]
                || row == 1 && !mobile.gameData.courseUnlocked[mobile.gameData.course]) {
            item.action = 11;
            item.textId = 31;
            return;
        }
        item.action = action;
        item.textId = 10;
    }

    /**
     * Starts a fresh stack with screen 8 at the bottom.
     */
    public final void showRootMenu(Mobile mobile) {
        screenStack.removeAllElements();
        screenStack.push(new Integer(8));
        menu.setSequence(8);
        menu.setCursor(0);
        enterMenu(mobile, 8);
    }

    /**
     * Hands over to the game screen, passing the screen id and no extra arguments.
     */
    private static void showMenu(Mobile mobile, int screen) {
        mobile.canvas.show(mobile.gameScreen, screen, MainCanvas.NO_ARGS);
    }

    /**
     * Starts a fresh stack with the main menu (screen 0) at the bottom.
     */
    public final void showMainMenu(Mobile mobile) {
        screenStack.removeAllElements();
        screenStack.push(new Integer(0));
        menu.setSequence(0);
        menu.setCursor(1);
        enterMenu(mobile, 0);
    }

    // Asks to download the golfer or course package of the current setup
    private boolean requestDownload(Mobile mobile) {
        // Only the setup screens can request a download: row 1 requests the course file, other
        // rows the golfer file. The file name gets an underscore, a fixed device tag and ".pak"
        // added, and is passed with result code 41. Other screens return false.
        int screen = this.menu.selected;
        int choice = this.lastChoiceIndex;
        boolean golferFile = true;
        StringBuffer fileName = new StringBuffer(20);
        switch (screen) {
            case 7:
                if (choice == 1) golferFile = false;
                break;
            case 10:
                if (choice == 1) golferFile = false;
                break;
            case 11:
                if (choice == 1) golferFile = false;
                break;
            case 13:
                if (choice == 1) golferFile = false;
                break;
            default:
                return false;
        }

        if (golferFile) {
            mobile.gameData.getProfileFile(mobile.gameData.golfer, fileName, false);
            statusMessage = mobile.getProfileName(mobile.gameData.golfer);
            fileName.append('_').append("nokia_5530").append(".pak");
        } else {
            CourseRecords.getFileName(mobile.gameData.course, fileName, false);
            statusMessage = mobile.getCourseTitle((int) mobile.gameData.course);
            fileName.append('_').append("nokia_5530").append(".pak");
        }

        mobile.dialog.setup(5, 412, -1, 20);
        mobile.canvas.show(mobile.dialog, 41, fileName);
        return true;
    }

    /**
     * Copies the current choices into the saved set, then rebuilds the preview from them.
     */
    private void applyAppearance() {
        savedSkin = skinTone;
        savedHair = hairChoice;
        savedShirt = shirtChoice;
        savedPants = pantsChoice;
        savedShoe = shoeChoice;
        savedGlove = gloveChoice;
        savedCap = capChoice;
        rebuildModel();
    }

    // Builds the preview model from the saved part selections
    private void rebuildModel() {
        // The model name starts with "m" for savedSkin 0 and "f" otherwise.
        String modelName = new StringBuffer().append(savedSkin == 0 ? "m" : "f").append("_iron").toString();

        // paint skips the frame while this is set, so a half-built model is never drawn.
        loading = true;
        if (modelLoader != null) {
            playerModel = null;
            modelLoader.release();
            modelLoader = null;
        }

        // Any failure leaves playerModel null (or unchanged if no loader existed yet), and paint
        // then skips the model.
        try {
            byte[] model = ShotSet.buildModel(savedSkin, savedHair,
                    savedShirt, savedPants, savedGlove, savedCap,
                    savedShoe);
            modelLoader = new SpriteBundle(modelName, model, (byte) 1);
            playerModel = modelLoader.getSequence("0");
            System.gc();
            playerModel.setListener(this);
        } catch (Exception e) {
        }

        loading = false;
    }

    // Overwrite at caret or append at end
    final void appendChar(Mobile mobile, char ch) {
        int screen = this.menu.selected;
        int row = this.menu.getCursor();
        StringBuffer text = getTextFor(mobile, screen, row);
        this.caretDeadline = System.currentTimeMillis() + 2000L;
        int maxLen = getMaxLength(screen, row);
        if (this.caretPos >= text.length()) text.append(ch);
        else text.setCharAt(this.caretPos, ch);

        // Move caret if space left
        if (this.caretPos < maxLen - 1) this.caretPos++;
    }

    /**
     * True for the digit-only fields, the same ones onKeyPressed fills with plain digits.
     */
    final boolean isTextEntry() {
        int screen = this.menu.selected;
        int row = this.menu.getCursor();
        if ((screen == 17 && row == 8) || screen == 20)
            return true;
        else {
            return false;
        }
    }

    // Multi-tap caret handling; key -1 checks the tap timeout
    private void updateCaret(byte key) {
        // With key -1 a pending tap whose deadline has passed is committed by moving the caret.
        // Key 0 with nothing pending steps over an existing character. Key 0 otherwise, or a digit
        // other than the pending one, commits the pending character, restarts the blink with the
        // caret hidden and moves the caret. Pressing 2 then 3 quickly thus puts 'D' after 'A'.
        int screen = this.menu.selected;
        int row = this.menu.getCursor();
        int maxLen = getMaxLength(screen, row);
        StringBuffer text = getTextFor(Mobile.getInstance(), screen, row);

        if (key == -1) {
            if (this.lastKey != -1 && System.currentTimeMillis() >= this.caretDeadline
                    && this.caretPos < maxLen - 1) {
                this.caretPos++;
                this.tapIndex = 0;
                this.lastKey = -1;
            }
            return;
        }

        if (key == 0 && this.lastKey == -1) {
            if (text.length() > this.caretPos) this.caretPos++;
        }
        else if (key == 0 || (key != this.lastKey && this.lastKey != -1)) {
            // New key: advance caret
            this.tapIndex = 0;
            this.lastKey = -1;
            this.caretVisible = false;
            this.blinkDeadline = System.currentTimeMillis() + 350L;
            if (this.caretPos < maxLen - 1) this.caretPos++;
        }
        this.lastKey = key;
    }

    /**
     * Field limits: 8 for screen 17 row 8, maxDigits for screen 20, and 64 otherwise.
     */
    private int getMaxLength(int screen, int row) {
        int maxLen = 64;
        if (screen == 17 && row == 8) maxLen = 8;
        else if (screen == 20) maxLen = maxDigits;
        return maxLen;
    }

    // Returns the text buffer edited on the given form row
    private static StringBuffer getTextFor(Mobile mobile, int screen, int row) {
        switch (screen) {
            case 16:
                switch (row) {
                    case 0:
                        return mobile.gameData.teamName;
                    case 2:
                        return mobile.gameData.teamEmail;
                    case 4:
                        return mobile.gameData.teamPassword;
                    default:
                        return null;
                }
            case 17:
                switch (row) {
                    case 0:
                        return mobile.gameData.playerName;
                    case 2:
                        return mobile.gameData.playerEmail;
                    case 4:
                        return mobile.gameData.playerAlias;
                    case 6:
                        return mobile.gameData.playerPassword;
                    case 8:
                        return mobile.gameData.playerBirthDate;
                    default:
                        return mobile.gameData.codeEntry;
                }
            case 20:
                break;
            case 22:
                return mobile.gameData.playerAlias;
            default:
                return null;
        }
        return mobile.gameData.codeEntry;
    }

    /**
     * The form screens are 16, 17, 20 and 22.
     */
    private static boolean isTextScreen(int screen) {
        if (screen == 0x10 || screen == 0x11 || screen == 20 || screen == 0x16)
            return true;
        else {
            return false;
        }
    }

    /**
     * Asks the platform to open the URL and then ends the MIDlet; if the request throws, a message
     * dialog is shown instead.
     */
    public static void openUrl(Mobile mobile, String url) {
        try {
            ((MIDlet) mobile).platformRequest(url);
            ((MIDlet) mobile).notifyDestroyed();
        }
        catch (Exception exception) {
            // Show message if phone does not support the request
            mobile.dialog.setup(5, 0x1aa, 19, 0);
            mobile.canvas.show(mobile.dialog, 0);
        }
    }

    /**
     * Draws the arrow with its right edge at x 179 and returns its width.
     */
    final int drawUpArrow(Graphics graphics, int x, int y) {
        arrowUpImage.draw(graphics, 179, y - 2, 40);
        return arrowUpImage.getWidth();
    }

    final int drawDownArrow(Graphics graphics, int y, int height, int x) {
        System.out.println("inside draw down arrow");
        arrowDownImage.draw(graphics, 179, y + height + 2, 40);
        return arrowDownImage.getWidth();
    }

    /**
     * Deletable-save list: one centred line per entry, lines one font height plus 2 apart, in a
     * frame highlighting the selected row.
     */
    private void paintTextList(Mobile mobile, Graphics graphics) {
        int top = creationHeader.getHeight() + 30;
        rowCount = itemCount;
        int step = selectedFont.getFontHeight() + 2;
        visibleCount = listHeight / step;
        if (visibleCount > rowCount) visibleCount = rowCount;
        drawTopBar(mobile, graphics, 180 - topBarImage.getWidth() >> 1, top, 421);
        int y = top + (topBarImage.getHeight() + headerGap);
        drawFrame(graphics, boxX, y, 180 - (boxX << 1), step, visibleCount, 1 << selectedRow - this.firstVisible);
        int rowY = y + ((cornerImage.getHeight() >> 1) + step / 2);
        for (int row = this.firstVisible; row < this.firstVisible + visibleCount; row++) {
            StringBuffer text = listLabels[row];
            if (selectedRow == row) {
                selectedFont.drawText(graphics, text, 90, rowY, 4608);
            } else {
                normalFont.drawText(graphics, text, 90, rowY, 4608);
            }
            rowY += step;
        }
    }

    /**
     * Loads the logo for the new region and moves the cursor off a row the region doesn't allow.
     * Row 1's label is string 369 plus 0, 1 or 2 chosen by the region code, so "28182" gives
     * string 370.
     */
    private void updateRegion(Mobile mobile) {
        teamLogo = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG,
                new StringBuffer().append(Mobile.regionCodes[teamIndex].toLowerCase()).append(".raw").toString());

        if (Mobile.regionAllowsFirst[teamIndex] && mobile.variant != 1) {
            if (!Mobile.regionAllowsSecond[teamIndex] && mobile.variant == 2) {
                menu.setCursor(0);
            }
        } else {
            menu.setCursor(1);
        }

        entryTexts[0] = menu.getItemText(mobile.strings, 0);

        int offset = 0;
        if (Mobile.regionCodes[teamIndex].toLowerCase().compareTo("24171") == 0) offset = 0;
        else if (Mobile.regionCodes[teamIndex].toLowerCase().compareTo("28182") == 0) offset = 1;
        else if (Mobile.regionCodes[teamIndex].toLowerCase().compareTo("28902") == 0) offset = 2;

        entryTexts[1] = mobile.strings.get(offset + 369);
    }

    /**
     * Removes items with the given text id from one screen's sequence.
     */
    private void removeItem(int screen, int textId) {
        for (int i = 0; i < menu.sequences[screen].items.size(); i++) {
            if (((Frame) menu.sequences[screen].items.elementAt(i)).textId == textId) {
                menu.sequences[screen].items.removeElementAt(i);
            }
        }
    }

    /**
     * Needs a name and an email with a '.' after its first character and at least one character
     * after the dot, so "a.b" passes and "ab." fails (error 358). Then the password needs 4
     * characters (359) and the birth date 8 (383). Errors show a dialog; success opens the
     * registration screen in mode 3.
     */
    static boolean validateCreation(Mobile mobile) {
        int error = -1;
        int dot = mobile.gameData.playerEmail.toString().indexOf('.');
        if (mobile.gameData.playerName.length() != 0
                && mobile.gameData.playerEmail.length() != 0
                && dot > 0
                && mobile.gameData.playerEmail.length() > dot + 1) {
            if (mobile.gameData.playerPassword.length() < 4) error = 359;
            else if (mobile.gameData.playerBirthDate.length() < 8) error = 383;
        } else {
            error = 358;
        }
        if (error != -1) {
            mobile.dialog.setup(5, error, 19, 0);
            return mobile.canvas.show(mobile.dialog, 0);
        }
        return mobile.canvas.show(mobile.registrationScreen, 3);
    }

    /**
     * Same checks for the team form without the date; success opens the registration screen in
     * mode 2.
     */
    static boolean validateTeam(Mobile mobile) {
        int error = -1;
        int dot;
        if ((dot = mobile.gameData.teamEmail.toString().indexOf('.')) > 0
                && mobile.gameData.teamName.length() != 0
                && mobile.gameData.teamEmail.length() != 0
                && mobile.gameData.teamEmail.length() > dot + 1) {
            if (mobile.gameData.teamPassword.length() < 4) error = 359;
        } else {
            error = 358;
        }
        if (error != -1) {
            mobile.dialog.setup(5, error, 19, 0);
            return mobile.canvas.show(mobile.dialog, 0);
        }
        return mobile.canvas.show(mobile.registrationScreen, 2);
    }

    /**
     * Sends the text to the registration screen in mode 7.
     */
    static boolean submitName(Mobile mobile, StringBuffer text) {
        return mobile.canvas.show(mobile.registrationScreen, 7, text);
    }

    /**
     * Empties the addChoice rows; up to 8 rows are shown.
     */
    final void resetScroll() {
        this.rowCount = 0;
        this.visibleCount = 8;
        this.scrollOffset = 0;
    }

    /**
     * Appends one row of left and right strings; rows go past the 32 slots only if more are added
     * before resetScroll.
     */
    public final void addChoice(int leftTextId, int rightTextId, boolean isLast) {
        StringBuffer left = TouchController.getMobile().strings.get(leftTextId);
        StringBuffer right = TouchController.getMobile().strings.get(rightTextId);
        boolean highlight = true;
        rowLeftText[rowCount] = left;
        rowRightText[rowCount] = right;
        rowHighlight[rowCount] = highlight;
        rowCount++;
    }

    /**
     * Draws row index + firstVisible as background element 11 and button element 10 (selected) or
     * 9. Without a menu the stored left text is used. With a menu an empty left text falls back to
     * the item's own text. Any exception leaves the row undrawn.
     */
    public final void paintListItem(Graphics graphics, int y, int index) {
        try {
            int row = index + firstVisible;
            Mobile mobile = TouchController.getMobile();
            if (row < rowCount) {
                int valueX = TouchController.getElementWidth(11);
                boolean selected = true;
                TextBox leftBox = rowLeftBox;
                TextBox rightBox = rowRightBox;
                StringBuffer text;
                if (menu != null) {
                    selected = selectedRow == row;
                    if (rowLeftText[row].length() == 0) {
                        text = menu.getItemText(mobile.strings, row);
                    } else {
                        text = rowLeftText[row];
                    }
                    leftBox = textRows[row + menu.getItemCount()];
                    rightBox = textRows[row];
                } else {
                    text = rowLeftText[row];
                }
                TouchController.drawElement(11, graphics, 0, y, 0);
                int buttonX = TouchController.getElementWidth(11);
                TouchController.drawElement(selected ? 10 : 9, graphics, buttonX, y, 0);
                int textY = y + (TouchController.getElementHeight(11) - mobile.selectedFont.getFontHeight()) / 2;

                // Left column
                if (text != null) {
                    leftBox.setWidth(valueX - 4 - 8);
                    leftBox.setAlignment(1);
                    leftBox.draw(graphics, menuFont != null ? menuFont : mobile.normalFont, text, 10, textY, 2304);
                }

                // Right column
                if (rowRightText[row] != null) {
                    PagedText font = selected && rowHighlight[row] ? mobile.selectedFont : mobile.normalFont;
                    rightBox.setWidth(180 - valueX - 4);
                    rightBox.setAlignment(2);
                    rightBox.draw(graphics, font, rowRightText[row], valueX, textY, 4352);
                }
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Centres the top bar at y and draws its title 16 pixels in from the bar's left edge.
     */
    private void drawHeaderBar(Graphics graphics, int textId, int y) {
        topBarImage.draw(graphics, (180 - topBarImage.getWidth()) / 2, y);
        Mobile mobile = TouchController.getMobile();
        StringBuffer text = mobile.strings.get(textId);
        PagedText font = mobile.normalFont;
        font.drawText(graphics, text, (180 - topBarImage.getWidth()) / 2 + 16, y, 17);
    }
}
