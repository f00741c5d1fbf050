/*
 * Runs the game's front-end menus as a stack of numbered pages built from a loaded menu model:
 * main, options, stats, help, setup, store, online forms, player creator, delete list and pause.
 * Each page has its own key handling and drawing routine. loadAssets loads one missing resource
 * per pass within a time budget and reports progress up to 100, or -1 on failure. After that,
 * onKeyPress and onKeyAction turn keys into value changes, cursor moves or actions; doAction runs
 * an action, and pushMenu and popMenu move through screenStack, with enterMenu recomputing layout
 * and per-page state whenever a page becomes current. render paints the page chosen by
 * menuModel.index, tick advances timers, the caret and the player animation, and onMenuResult
 * applies dialog answers. Option values and creator attributes are edited as local copies and
 * reach mobile.settings only through the committing actions.
 */
package FendaRio.EASports;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import unnamed.Anchor;
import unnamed.AnimationListener;
import unnamed.CacheKey;
import unnamed.FormattedText;
import unnamed.GameEvents;
import unnamed.GameScreen;
import unnamed.ImageFrame;
import unnamed.MenuItem;
import unnamed.MenuPage;
import unnamed.ResourceManager;
import unnamed.ScrollingLabel;
import unnamed.Sequences;
import unnamed.Sprite;
import unnamed.SpriteAnimation;
import unnamed.Storage;
import unnamed.StringTable;

/**
 * As an AnimationListener it receives the player sprite's state names through onStateChange, which
 * is how the creator page learns that its save animation has ended.
 */
public final class PlayerCreationMenu implements Screen, AnimationListener
{
    /**
     * Horizontal inset that centres the top bar on the 220-pixel screen, set in loadAssets as (220
     * - bar width) >> 1; a 200-pixel bar gives 10.
     */
    private int marginX = 0;
    /**
     * Half the width of the box corner image, used as extra padding after the top bar and inside
     * framed lists.
     */
    private int headerPad = 0;
    /**
     * When true, render paints a centred message band over the page and flushes it at once, and
     * onKeyPress swallows the -7 command key; onMenuResult raises it around a blocking delete.
     */
    public static boolean overlayVisible = false;
    /**
     * Line image drawn above and below the overlay band; loaded at construction rather than by
     * loadAssets.
     */
    private ImageFrame skLineImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "sk_line.raw");
    /**
     * Slot picked in a delete dialog, kept between the choosing result and the confirming result
     * that actually deletes the file.
     */
    private byte slotIndex;
    /**
     * Working copies of the options page values; toggles flip between 0 and 1, they are reloaded
     * from settings by onMenuResult and doAction 13 and written back only by doAction 12.
     */
    private byte musicOn;
    private byte vibrationOn;
    private byte option3On;
    private byte option4On;
    private byte option5On;
    private byte option6On;
    /**
     * Cycled within 1 to 5 and stored in settings.language; a changed value triggers a language
     * reload when committed.
     */
    private byte difficulty;
    /**
     * Position in the current input buffer where the next typed character lands.
     */
    private byte caretPos;
    /**
     * Last key code used for cycling or multi-tap; -1 means no character is pending, so the next
     * digit key starts a new character.
     */
    private byte lastKey;
    /**
     * Number of presses of the pending multi-tap key, kept modulo the length of that key's
     * character list.
     */
    private byte keyRepeat;
    /**
     * Deadline after which tick commits the pending multi-tap character by advancing the caret;
     * each key press moves it 2000 ms ahead.
     */
    private long lastTapTime;
    /**
     * Caret blink phase, flipped every 350 ms by tick while an input page is current.
     */
    private boolean blinkOn;
    private long blinkTimer;
    /**
     * Multi-tap character lists, one per digit key; element 0 of each list is the digit itself,
     * which numeric-only fields write directly.
     */
    private char[][] keyChars;
    /**
     * Creator swatch colours indexed [variant][swatch][red, green, blue], where the variant is
     * attrA. loadAssets fills them with gradients and enterMenu on page 18 replaces them with
     * colours read from pal.bin.
     */
    private int[][][] paletteA = new int[2][3][3];
    private int[][][] paletteB = new int[2][6][3];
    private int[][][] paletteC = new int[2][6][3];
    private int[][][] paletteD = new int[2][3][3];
    private int[][][] paletteE = new int[2][3][3];
    private int[][][] paletteF = new int[2][3][3];
    /**
     * First visible swatch of each creator colour row, since drawSwatches shows at most three
     * swatches at a time.
     */
    private byte rowScrollA;
    private byte rowScrollB;
    private byte rowScrollC;
    private byte rowScrollD;
    private byte rowScrollE;
    private byte rowScrollF;
    /**
     * Creator selections being edited: attrA picks the variant (0 or 1) and attrB to attrG pick a
     * swatch in rows 1 to 6.
     */
    private byte attrA;
    private byte attrB;
    private byte attrC;
    private byte attrD;
    private byte attrE;
    private byte attrF;
    private byte attrG;
    /**
     * Appearance the current player sprite was built from; saveAppearance copies the attr values
     * here before rebuilding it.
     */
    private byte savedAttrA;
    private byte savedAttrB;
    private byte savedAttrC;
    private byte savedAttrD;
    private byte savedAttrE;
    private byte savedAttrF;
    private byte savedAttrG;
    /**
     * Height in pixels the current page's list may use; enterMenu sets it per page, usually capped
     * at availableHeight.
     */
    private int listHeight;
    /**
     * Vertical space below the header, from computeAvailableHeight.
     */
    private int availableHeight;
    /**
     * Keeps the version prefix from being inserted into the about text more than once; cleared
     * when the language changes.
     */
    private boolean versionAdded;
    private int rowHeight;
    /**
     * Key object reused to look up command slot 1 in a page's command table.
     */
    private CacheKey inputState = new CacheKey();
    /**
     * Product currently shown on the store page; indexes the Mobile product arrays.
     */
    int teamIndex;
    int selectionIndex;
    /**
     * Labels for the two store rows, filled by loadTeam and drawn by drawStore.
     */
    private StringBuffer[] columnTexts = new StringBuffer[2];
    /**
     * Time at which onMenuResult blocked input; tick lifts the block one second later and sets
     * this back to -1.
     */
    private long timerStart = -1L;
    /**
     * Per-row scrolling text renderers; 32 are created so each visible row keeps its own scroll
     * state, and enterMenu resets all of them.
     */
    private ScrollingLabel[] rowRenderers;
    /**
     * Delete-page entries built by enterMenu: display names and matching ids, read by
     * drawDeleteList and by action 34.
     */
    private StringBuffer[] choiceTexts = null;
    private int[] choiceIndices = null;
    private int choiceCount = 0;
    /**
     * Scratch buffer reused for formatted values and hole labels; its contents hold only until the
     * next row is formatted.
     */
    private StringBuffer valueBuffer = new StringBuffer();
    /**
     * Length limit of the page 20 field, read from the TAF_MAX_DIGITS application property on each
     * menu result; 0 when the property is absent.
     */
    private int maxDigits = 0;
    /**
     * Display name of the golfer or course whose file startDownload has just requested.
     */
    public StringBuffer pendingText;
    /**
     * While true, onKeyPress ignores keys; set during the creator's save animation and around
     * palette loading.
     */
    private boolean menuPaused;
    /**
     * Menu definitions loaded from tw.mnu; index is the current page and getCurrent the selected
     * item on it.
     */
    private Sequences menuModel;
    /**
     * Fonts taken from Mobile; several draw routines narrow their area size and must restore it to
     * 220 by 161 afterwards.
     */
    private FormattedText fontNormal;
    private FormattedText fontDim;
    /**
     * Extra scrolling renderers for setup rows, sized in enterMenu and reset when the value they
     * show changes.
     */
    private ScrollingLabel rowPainterA;
    private ScrollingLabel rowPainterB;
    private ScrollingLabel rowPainterC;
    private ImageFrame bgImage;
    private ImageFrame headerImage;
    private ImageFrame nonSelectRow;
    private ImageFrame selectRow;
    private ImageFrame fontDimImage;
    private ImageFrame creationHeader;
    private ImageFrame playerHeader;
    private ImageFrame arrowUp;
    private ImageFrame arrowDown;
    private ImageFrame tigerImage;
    private FormattedText fontLabel;
    private FormattedText fontSelected;
    private ImageFrame arwUp;
    private ImageFrame arwDown;
    private ImageFrame arwLeft;
    private ImageFrame arwRight;
    private ImageFrame arwLeftInactive;
    private ImageFrame arwRightInactive;
    private ImageFrame boxCorner;
    private ImageFrame topBar;
    private SpriteAnimation ballBig;
    private Anchor playerSprite;
    /**
     * Sprite that owns playerSprite's frames; released before a replacement is built.
     */
    private Sprite pendingSave;
    /**
     * Set while the player sprite is rebuilt; render skips drawing during that time.
     */
    private boolean busy = false;
    private ImageFrame ballShadow;
    /**
     * Page history as Integer page numbers; the top is the current page, and popping the last one
     * makes callers close the menu.
     */
    private Stack screenStack = new Stack();
    private long elapsedMs;
    /**
     * First stats row shown on page 3, kept between 0 and 20 minus visibleRows.
     */
    private int scrollIndex;
    private int visibleRows;
    private int lineIndex;
    private StringBuffer bodyText;
    private StringBuffer titleVal;
    private StringBuffer versionText;
    /**
     * topRow is the first visible row and cursorRow the highlighted one; the navigation methods
     * keep them in step with the model selection.
     */
    private int topRow;
    private int cursorRow;
    private int visibleCount;
    private int rowCount;
    /**
     * Row selected when the download action ran; startDownload treats 1 as the course row and any
     * other value as the golfer row.
     */
    private int downloadChoice;
    /**
     * Column layout computed in enterMenu: labelWidth is where the left arrow sits, valueX where
     * the right arrow sits, and valueWidth the text space between them.
     */
    private int labelWidth;
    private int valueX;
    private int valueWidth;
    /**
     * Index shown on page 4, cycled over 18 values and used for its name, hint text and
     * courseMedals row.
     */
    private byte selectedTeam;
    private ImageFrame teamLogo;
    /**
     * When set, entering the main page with music on loads the music once and clears the flag.
     */
    public boolean playRequested = false;

    /**
     * Builds the multi-tap tables and row renderers; images and fonts come later from loadAssets.
     */
    public PlayerCreationMenu()
    {
        // Key 1 carries punctuation, and keys 2 to 9 give uppercase then lowercase letters after
        // the digit, so one press of key 2 yields 'A'.
        keyChars = new char[10][];
        keyChars[0] = (new char[] {
            '0'
        });
        keyChars[1] = (new char[] {
            '1', '.', '?', '!', '-', '\'', '`', '+', '_', '=', '#', '$', '%', '^', '&', '*', '{', '}', '/'
        });
        keyChars[2] = (new char[] {
            '2', 'A', 'B', 'C', 'a', 'b', 'c'
        });
        keyChars[3] = (new char[] {
            '3', 'D', 'E', 'F', 'd', 'e', 'f'
        });
        keyChars[4] = (new char[] {
            '4', 'G', 'H', 'I', 'g', 'h', 'i'
        });
        keyChars[5] = (new char[] {
            '5', 'J', 'K', 'L', 'j', 'k', 'l'
        });
        keyChars[6] = (new char[] {
            '6', 'M', 'N', 'O', 'm', 'n', 'o'
        });
        keyChars[7] = (new char[] {
            '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's'
        });
        keyChars[8] = (new char[] {
            '8', 'T', 'U', 'V', 't', 'u', 'v'
        });
        keyChars[9] = (new char[] {
            '9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z'
        });
        rowRenderers = new ScrollingLabel[32];
        for(int i = 0; i < 32; i++)
            rowRenderers[i] = new ScrollingLabel();

        rowScrollA = rowScrollB = rowScrollC = rowScrollD = rowScrollE = rowScrollF = 0;
    }

    /**
     * Loads at most one missing resource per loop pass, in a fixed order, and loops until l
     * milliseconds pass, a load fails, or progress reaches 99 or more. Returns the last step's
     * progress (up to 100) or -1 when a required resource is missing; a later call resumes where
     * it stopped because each step tests its field for null.
     */
    public final int loadAssets(long l)
    {
        long l1 = System.currentTimeMillis();
        int i;
        do
        {
            Mobile mobile = Mobile.getInstance();
            if(menuModel == null)
            {
                // The first pass loads the menu model and prunes items the device flags do not
                // allow, before any page is shown.
                menuModel = (Sequences)ResourceManager.load(ResourceManager.TYPE_TEXT, "tw.mnu");
                if(menuModel == null)
                {
                    i = -1;
                } else
                {
                    // removeItem drops items by text id, so all later index-based code sees the
                    // shortened lists.
                    if(mobile.storeMode == 0)
                        removeItem(0, 289);
                    if(mobile.enabled)
                        removeItem(0, 388);
                    if(mobile.statBoostDisabled)
                        removeItem(0, 333);
                    if(!mobile.gamEnabled)
                        removeItem(24, 421);
                    // The main page is the bottom entry of the history stack.
                    screenStack.push(new Integer(0));
                    // Gradient colours used until page 18 loads pal.bin; the red channel of swatch
                    // j is 255 / (j + 1), giving 127 and 85 for j = 1 and 2.
                    for(int j = 1; j < 3; j++)
                    {
                        for(int j1 = 0; j1 < 2; j1++)
                        {
                            paletteA[j1][j][0] = 255 / (j + 1);
                            paletteA[j1][j][1] = 128;
                            paletteA[j1][j][2] = 255 - j * 85;
                        }

                    }

                    for(int k = 0; k < 6; k++)
                    {
                        for(int k1 = 0; k1 < 2; k1++)
                        {
                            paletteB[k1][k][0] = 255 / (k + 1);
                            paletteB[k1][k][1] = 0;
                            paletteB[k1][k][2] = 255 - k * 42;
                        }

                    }

                    for(int l2 = 0; l2 < 6; l2++)
                    {
                        for(int k2 = 0; k2 < 2; k2++)
                        {
                            paletteC[k2][l2][0] = 255 / (l2 + 1);
                            paletteC[k2][l2][1] = 0;
                            paletteC[k2][l2][2] = 255 - l2 * 42;
                        }

                    }

                    for(int i2 = 0; i2 < 3; i2++)
                    {
                        for(int i3 = 0; i3 < 2; i3++)
                        {
                            paletteD[i3][i2][0] = 255 / (i2 + 1);
                            paletteD[i3][i2][1] = 0;
                            paletteD[i3][i2][2] = 255 - i2 * 85;
                        }

                    }

                    for(int j2 = 0; j2 < 3; j2++)
                    {
                        for(int i3 = 0; i3 < 2; i3++)
                        {
                            paletteE[i3][j2][0] = 255 / (j2 + 1);
                            paletteE[i3][j2][1] = 0;
                            paletteE[i3][j2][2] = 255 - j2 * 85;
                        }

                    }

                    for(int k3 = 0; k3 < 3; k3++)
                    {
                        for(int j3 = 0; j3 < 2; j3++)
                        {
                            paletteF[j3][k3][0] = 255 / (k3 + 1);
                            paletteF[j3][k3][1] = 0;
                            paletteF[j3][k3][2] = 255 - k3 * 85;
                        }

                    }

                    i = 5;
                }
            } else
            if(fontNormal == null)
            {
                fontNormal = mobile.font;
                if(fontNormal == null)
                {
                    i = -1;
                } else
                {
                    // Fonts are sized to the full 220 by 161 screen; draw routines narrow them
                    // temporarily and set this size back.
                    fontNormal.setAreaSize(220, 161);
                    i = 10;
                }
            } else
            if(fontDim == null)
            {
                fontDim = mobile.paletteFont;
                if(fontDim == null)
                {
                    i = -1;
                } else
                {
                    fontDim.setAreaSize(220, 161);
                    i = 15;
                }
            } else
            if(bgImage == null)
            {
                bgImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_bg.raw");
                i = bgImage == null ? -1 : 16;
            } else
            if(headerImage == null)
            {
                headerImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_header.raw");
                i = headerImage == null ? -1 : 17;
            } else
            if(nonSelectRow == null)
            {
                nonSelectRow = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_nonselect.raw");
                i = nonSelectRow == null ? -1 : 18;
            } else
            if(selectRow == null)
            {
                selectRow = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_select.raw");
                i = selectRow == null ? -1 : 19;
            } else
            if(fontDimImage == null)
            {
                fontDimImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_mg.raw");
                i = fontDimImage == null ? -1 : 19;
            } else
            if(creationHeader == null)
            {
                creationHeader = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "creation_header.raw");
                i = creationHeader == null ? -1 : 20;
            } else
            if(playerHeader == null)
            {
                playerHeader = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "playercreation.raw");
                i = playerHeader == null ? -1 : 27;
            } else
            if(arrowUp == null)
            {
                arrowUp = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_arrow_up.raw");
                i = arrowUp == null ? -1 : 30;
            } else
            if(arrowDown == null)
            {
                arrowDown = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_arrow_down.raw");
                i = arrowDown == null ? -1 : 35;
            } else
            if(tigerImage == null)
            {
                tigerImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_tiger.raw");
                i = tigerImage == null ? -1 : 40;
            } else
            if(fontLabel == null)
            {
                // The label font is built with a palette read from pal.bin, while the selected
                // font in the next step uses its default colours; both share the same glyph set.
                byte abyte0[] = Storage.loadBytes("/pal.bin");
                byte abyte1[] = ImageFrame.readPalette(abyte0, 51);
                fontLabel = new FormattedText("menu_font", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\300\301\304\307\310\321\323\332\334\340\341\344\347\350\351\352\354\355\356\361\362\363\364\366\371\372\373\374'.", 1, abyte1);
                i = fontLabel == null ? -1 : 45;
            } else
            if(fontSelected == null)
            {
                fontSelected = new FormattedText("menu_font", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\300\301\304\307\310\321\323\332\334\340\341\344\347\350\351\352\354\355\356\361\362\363\364\366\371\372\373\374'.", 1);
                i = fontSelected == null ? -1 : 50;
            } else
            if(ballBig == null)
            {
                ballBig = (SpriteAnimation)ResourceManager.load(ResourceManager.TYPE_SPRITE, "ball_big.spr");
                i = ballBig == null ? -1 : 55;
            } else
            if(ballShadow == null)
            {
                ballShadow = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "ball_big_shadow.raw");
                i = ballShadow == null ? -1 : 60;
            } else
            if(arwUp == null)
            {
                arwUp = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwu.raw");
                i = arwUp == null ? -1 : 65;
            } else
            if(arwDown == null)
            {
                arwDown = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwd.raw");
                i = arwDown == null ? -1 : 70;
            } else
            if(arwLeft == null)
            {
                arwLeft = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwl.raw");
                i = arwLeft == null ? -1 : 75;
            } else
            if(arwRight == null)
            {
                arwRight = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwr.raw");
                i = arwRight == null ? -1 : 80;
            } else
            if(arwLeftInactive == null)
            {
                arwLeftInactive = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwli.raw");
                i = arwLeftInactive == null ? -1 : 85;
            } else
            if(arwRightInactive == null)
            {
                arwRightInactive = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwri.raw");
                i = arwRightInactive == null ? -1 : 90;
            } else
            if(boxCorner == null)
            {
                // Half the corner image width becomes headerPad, used in layout by enterMenu and
                // the framed pages.
                boxCorner = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "box1_crn.raw");
                if(boxCorner != null)
                {
                    headerPad = boxCorner.getWidth() >> 1;
                    i = 92;
                } else
                {
                    i = -1;
                }
            } else
            if(topBar == null)
            {
                topBar = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "topbar.raw");
                if(topBar != null)
                {
                    // Shift binds after subtraction, so this is (220 - width) / 2, which centres
                    // the bar.
                    marginX = 220 - topBar.getWidth() >> 1;
                    i = 94;
                } else
                {
                    i = -1;
                }
            } else
            if(teamLogo == null && mobile.storeMode != 0)
            {
                teamLogo = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, (new StringBuffer()).append(Mobile.productIds[teamIndex].toLowerCase()).append(".raw").toString());
                if(teamLogo != null)
                    i = 95;
                else
                    i = 100;
            } else
            {
                i = 100;
            }
        } while(i >= 0 && i < 99 && System.currentTimeMillis() - l1 < l);
        return i;
    }

    /**
     * Handles action-style key events and returns true when consumed: -6 and -7 run command slots
     * 1 and 2, and fire (8) or key 5 (53) runs slot 1, except on the main page with item 1
     * current, where it runs selectItem. -8 is swallowed.
     */
    public final boolean onKeyAction(Mobile mobile, int i)
    {
        switch(i)
        {
        case -8:
            return true;

        case -7:
            return handleNavigate(mobile, 2);

        case -6:
            return handleNavigate(mobile, 1);

        case 8:
        case 53:
            if(menuModel.index == 0 && menuModel.getCurrent() == 1)
                return selectItem(mobile);
            else
                return handleNavigate(mobile, 1);
        }
        return false;
    }

    /**
     * Main key handler, returning true when the key is consumed. Input pages give editText the
     * first chance at each key; then up and down move the highlight, left and right change values,
     * fire and the negative command keys are forwarded to Mobile.commandText, and page 9 routes
     * arrows to the course view.
     */
    public final boolean onKeyPress(Mobile mobile, int i)
    {
        // Keys are swallowed while the creator animation runs or before the menu model exists.
        if(menuPaused)
            return true;
        if(menuModel == null)
            return true;
        if(isInputMenu(menuModel.index) && editText(mobile, i))
            return true;
        switch(i)
        {
        case -8:
            return true;

        case -7:
            if(overlayVisible)
                return true;
            // A command slot with neither an action nor a target has nothing to run, so the key is
            // consumed silently.
            if(menuModel.getCommandAction(2) == -1 && menuModel.getCommandTarget(2) == -1)
                return true;
            mobile.commandText(-7);
            return true;

        case -6:
            // Any exception from the command is swallowed, and the key still counts as handled.
            try
            {
                if(menuModel.getCommandAction(1) == -1 && menuModel.getCommandTarget(1) == -1)
                    return true;
                mobile.commandText(-6);
            }
            catch(Throwable throwable) { }
            return true;

        case 1:
        case 50:
            if(menuModel.index == 9)
            {
                mobile.courseView.moveUp();
                return true;
            }
            break;

        // Left falls through to the right case: on page 9 it has already returned, and elsewhere
        // changeValue receives the original key code, so the direction is kept.
        case 2:
        case 52:
            if(menuModel.index == 9)
            {
                mobile.courseView.moveLeft();
                return true;
            }
            // falls through

        case 5:
        case 54:
            if(menuModel.index == 9)
            {
                mobile.courseView.moveRight();
                return true;
            }
            // Command labels are refreshed because a value change can lock or unlock the start
            // action.
            boolean flag = changeValue(mobile, i);
            updateCommands(mobile);
            return flag;

        case 6:
        case 56:
            break;

        case 8:
        case 53:
            // Fire is checked against slot 1 and forwarded as code 8.
            if(menuModel.getCommandAction(1) == -1 && menuModel.getCommandTarget(1) == -1)
                return true;
            mobile.commandText(8);
            return true;

        default:
            return false;
        }
        // Only down reaches here on page 9, since up returns earlier.
        if(menuModel.index == 9)
        {
            mobile.courseView.moveDown();
            return true;
        }
        handleSelect(mobile, i);
        // Input pages pair a label row with an input row, so the list scrolls two rows at a time
        // until the row below the cursor is visible; with 5 visible rows, cursorRow 4 and topRow
        // 0, the loop stops at topRow 2.
        if(isInputMenu(menuModel.index))
        {
            // When the selection equals visibleCount - topRow + 1 and the next item has no text,
            // which marks an input row, the list scrolls one extra row.
            int k = visibleCount - topRow + 1;
            if(k == menuModel.getCurrent() && k + 1 < menuModel.getItemCount() && menuModel.getText(mobile.localization, k + 1) == null)
                topRow++;
            for(; cursorRow + 2 > topRow + visibleCount; topRow += 2);
        }
        updateCommands(mobile);
        return true;
    }

    /**
     * Applies a key to the settings buffer behind the current field. Left and -8 delete the last
     * character, right advances the caret over existing text, and digit keys either write the
     * digit (numeric fields) or cycle multi-tap characters at the caret. Returns false for other
     * keys so onKeyPress can treat them as navigation.
     */
    private boolean editText(Mobile mobile, int i)
    {
        int index = menuModel.index;
        int current = menuModel.getCurrent();
        StringBuffer stringbuffer = getInputBuffer(mobile, index, current);
        byte digit = -1;
        switch(i)
        {
        case -8:
        case 2:
            // The caret steps back only when it sits at or past the end, so deleting the tail
            // keeps it inside the buffer.
            if(stringbuffer.length() <= caretPos && caretPos > 0)
                caretPos--;
            if(stringbuffer.length() > 0)
                stringbuffer.deleteCharAt(stringbuffer.length() - 1);
            // Deleting cancels any pending multi-tap character.
            keyRepeat = 0;
            lastKey = -1;
            return true;

        case 5:
            if(stringbuffer.length() > caretPos)
            {
                caretPos++;
                keyRepeat = 0;
                lastKey = -1;
            }
            return true;

        // number keys fall through so that digit ends up as the key's value
        case 57:
            // Entering at 57 sets 0 and nine increments follow, giving 9; entering at 52 starts
            // from -1 and gets five increments, giving 4, so digit always equals key code minus
            // 48.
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
        default:
            // Every key that reaches here restarts the 2 second commit timeout, including keys
            // that are then rejected.
            lastTapTime = System.currentTimeMillis() + 2000L;
            int max = maxCaretLength(index, current);
            if(digit == -1)
                return false;
            // Numeric-only fields (page 17 item 8 and page 20) take the digit itself and advance
            // the caret at once, stopping one short of the length limit.
            if(index == 17 && current == 8 || index == 20)
            {
                if(caretPos >= stringbuffer.length())
                    stringbuffer.append(keyChars[digit][0]);
                else
                    stringbuffer.setCharAt(caretPos, keyChars[digit][0]);
                if(caretPos < max - 1)
                    caretPos++;
            } else
            {
                // Multi-tap: moveCaret commits the previous character when a different key is
                // pressed, then the repeat count picks the next character; key 2 pressed three
                // times gives 'A', 'B', 'C', and a seventh press wraps to '2'.
                moveCaret(digit);
                keyRepeat = (byte)(++keyRepeat % keyChars[digit].length);
                char c = keyChars[digit][keyRepeat];
                if(caretPos >= stringbuffer.length())
                    stringbuffer.append(c);
                else
                    stringbuffer.setCharAt(caretPos, c);
            }
            return true;
        }
    }

    /**
     * Applies left or right to the value behind the current row and returns whether the key was
     * handled; several branches also save settings. Page 1 edits the local option copies, pages 7,
     * 10, 11 and 13 edit golfer, course, profile and round or match settings, page 12 switches
     * product, and page 18 edits creator attributes.
     */
    private boolean changeValue(Mobile mobile, int i)
    {
        switch(menuModel.index)
        {
        case 1:
            switch(menuModel.getCurrent())
            {
            case 0:
                // Music starts or stops as soon as it is toggled, before the options are
                // committed.
                musicOn = (byte)(musicOn == 1 ? 0 : 1);
                if(musicOn == 0)
                {
                    ResourceManager.getScreen().stopMusic();
                } else
                {
                    GameScreen.loadMusic();
                    ResourceManager.getScreen().playMusic((byte)1, true);
                }
                break;

            case 1:
                vibrationOn = (byte)(vibrationOn == 1 ? 0 : 1);
                if(vibrationOn == 0)
                {
                    GameScreen.disableVibration();
                    break;
                }
                // Enabling vibration also triggers one vibration.
                GameScreen.enableVibration();
                GameScreen.vibrate();
                break;

            case 2:
                option3On = (byte)(option3On == 1 ? 0 : 1);
                break;

            case 3:
                option4On = (byte)(option4On == 1 ? 0 : 1);
                break;

            case 4:
                option5On = (byte)(option5On == 1 ? 0 : 1);
                break;

            case 5:
                option6On = (byte)(option6On == 1 ? 0 : 1);
                break;

            case 6:
                // Difficulty wraps within 1 to 5: left from 1 gives 5 and right from 5 gives 1.
                if(i == 2 || i == 52)
                {
                    difficulty--;
                    if(difficulty < 1)
                        difficulty = 5;
                } else
                if(i == 5 || i == 54)
                {
                    difficulty++;
                    if(difficulty > 5)
                        difficulty = 1;
                }
                break;
            }
            return true;

        case 3:
            // Page 3 cycles the profile and then falls into default, reporting the key as not
            // handled.
            mobile.settings.profileIndex = cycle(i, mobile.settings.profileIndex, 3);
            // falls through

        default:
            return false;

        case 4:
            // selectedTeam wraps over 18 values.
            selectedTeam = cycle(i, selectedTeam, 18);
            return true;

        case 5:
            cycleCourse(mobile, i);
            return true;

        case 6:
            // Changing the help topic clears the cached strings so drawHelp fetches and reflows
            // them.
            lineIndex = cycle(i, lineIndex, 8);
            titleVal = null;
            bodyText = null;
            return true;

        case 7:
            switch(menuModel.getCurrent())
            {
            case 0:
                cycleGolfer(mobile, i);
                rowPainterA.reset();
                break;

            case 1:
                cycleCourse(mobile, i);
                break;

            case 2:
                mobile.settings.profileIndex = cycle(i, mobile.settings.profileIndex, 3);
                break;

            case 3:
                mobile.settings.matchType = cycle(i, mobile.settings.matchType, 5);
                break;
            }
            // The result of save becomes the key result.
            return mobile.settings.save();

        case 10:
            switch(cursorRow)
            {
            case 0:
                cycleGolfer(mobile, i);
                rowPainterA.reset();
                break;

            case 1:
                cycleCourse(mobile, i);
                break;

            case 2:
                mobile.settings.profileIndex = cycle(i, mobile.settings.profileIndex, 3);
                break;

            case 3:
                mobile.settings.roundType = cycle(i, mobile.settings.roundType, 6);
                break;

            default:
                // Rows after the fourth are holes: shift binds after subtraction, so cursorRow 4
                // flips bit 0 (hole 1) and cursorRow 5 flips bit 1.
                int k = 1 << (byte)(cursorRow - 3) - 1;
                if((mobile.settings.holeMask & k) != 0)
                    mobile.settings.holeMask &= ~k;
                else
                    mobile.settings.holeMask |= k;
                break;
            }
            mobile.settings.save();
            // Round type 5 shows the extra hole rows, so the list takes the whole available
            // height; otherwise it fits the item count.
            if(mobile.settings.roundType == 5)
                listHeight = availableHeight;
            else
                listHeight = menuModel.getItemCount() * fontNormal.getLineSpacing();
            return true;

        case 11:
            switch(menuModel.getCurrent())
            {
            case 0:
                cycleGolfer(mobile, i);
                rowPainterA.reset();
                break;

            case 1:
                cycleCourse(mobile, i);
                // Changing course re-evaluates the start command, selects the course in the course
                // menu when unlocked, and resets that menu to page 0.
                updateStartCommand(mobile, 0, 1, 8);
                if(mobile.settings.courseUnlocked[mobile.settings.courseIndex])
                    mobile.courseMenu.select(mobile.settings.courseIndex);
                mobile.settings.courseMenuPage = 0;
                break;

            case 2:
                mobile.settings.profileIndex = cycle(i, mobile.settings.profileIndex, 3);
                mobile.settings.courseMenuPage = 0;
                break;
            }
            return mobile.settings.save();

        case 12:
            // With one product or none there is nothing to cycle.
            if(Mobile.productCount <= 1)
                return true;
            teamIndex = cycle(i, teamIndex, Mobile.productCount);
            loadTeam(mobile);
            updateCommands(mobile);
            return true;

        case 13:
            switch(menuModel.getCurrent())
            {
            case 0:
                cycleGolfer(mobile, i);
                rowPainterA.reset();
                break;

            case 1:
                cycleCourse(mobile, i);
                rowPainterB.reset();
                break;

            case 2:
                mobile.settings.profileIndex = cycle(i, mobile.settings.profileIndex, 3);
                rowPainterC.reset();
                break;
            }
            return mobile.settings.save();

        // Creator rows: item 0 flips between the two variants, and items 1 to 6 move a swatch
        // selection inside a three-wide scroll window.
        case 18:
            int current = menuModel.getCurrent();
            boolean flag = false;
            if(current == 0)
            {
                attrA = cycle(i, attrA, 2);
                flag = true;
            } else
            if(current == 1 || current == 2 || current == 3 || current == 4 || current == 5 || current == 6)
            {
                lastKey = (byte)i;
                byte i1 = 0;
                byte k1 = 0;
                int i4 = 0;
                // i1 is the selected swatch, k1 the first visible swatch and i4 the swatch count
                // of the row.
                if(current == 1)
                {
                    i1 = attrB;
                    k1 = rowScrollA;
                    i4 = 3;
                } else
                if(current == 2)
                {
                    i1 = attrC;
                    k1 = rowScrollB;
                    i4 = 6;
                } else
                if(current == 3)
                {
                    i1 = attrD;
                    k1 = rowScrollC;
                    i4 = 6;
                } else
                if(current == 4)
                {
                    i1 = attrE;
                    k1 = rowScrollD;
                    i4 = 3;
                } else
                if(current == 5)
                {
                    i1 = attrF;
                    k1 = rowScrollE;
                    i4 = 3;
                } else
                if(current == 6)
                {
                    i1 = attrG;
                    k1 = rowScrollF;
                    i4 = 3;
                }
                if(i == 52 || i == 2)
                    i1--;
                else
                if(i == 54 || i == 5)
                    i1++;
                // Keeps the selection inside the window: moving left of it pulls the window left
                // (never below 0), moving past its right edge or the last swatch pulls it right.
                // With 6 swatches, scroll 0 and selection 2, right gives selection 3 and scroll 1;
                // at selection 5, right stays at 5 with scroll 3.
                if(i1 < k1)
                {
                    if(i1 < 0)
                        i1 = 0;
                    k1 = i1;
                } else
                if(i1 >= k1 + 3 || i1 >= i4)
                {
                    if(i1 >= i4)
                        i1 = (byte)(i4 - 1);
                    if(i4 >= 3)
                        k1 = (byte)(i1 - 3 + 1);
                    else
                        k1 = 0;
                }
                // flag records whether anything moved, so the sprite is rebuilt only on a real
                // change.
                if(current == 1)
                {
                    flag = attrB != i1 || rowScrollA != k1;
                    attrB = i1;
                    rowScrollA = k1;
                } else
                if(current == 2)
                {
                    flag = attrC != i1 || rowScrollB != k1;
                    attrC = i1;
                    rowScrollB = k1;
                } else
                if(current == 3)
                {
                    flag = attrD != i1 || rowScrollC != k1;
                    attrD = i1;
                    rowScrollC = k1;
                } else
                if(current == 4)
                {
                    flag = attrE != i1 || rowScrollD != k1;
                    attrE = i1;
                    rowScrollD = k1;
                } else
                if(current == 5)
                {
                    flag = attrF != i1 || rowScrollE != k1;
                    attrF = i1;
                    rowScrollE = k1;
                } else
                if(current == 6)
                {
                    flag = attrG != i1 || rowScrollF != k1;
                    attrG = i1;
                    rowScrollF = k1;
                }
            }
            // saveAppearance rebuilds the player sprite with the new colours.
            if(flag)
                saveAppearance();
            return true;
        }
    }

    /**
     * Moves the highlight for up and down. Pages 0, 8 and 10 wrap their own cursorRow and topRow,
     * page 3 scrolls stats, pages 6 and 14 scroll flowed text, pages 7, 11 and 13 move the model
     * selection, and other pages use stepSelection; input pages then clamp the caret to the new
     * field.
     */
    private void handleSelect(Mobile mobile, int i)
    {
        switch(menuModel.index)
        {
        case 0:
        case 8:
            int index = menuModel.index;
            int j = 0;
            // j is the lowest row the wrap may reach: 1 on the main page once firstRunDone is 1,
            // and on page 8 under the condition shown, otherwise 0.
            if(index == 0 ? mobile.settings.firstRunDone == 1 : index == 8 && menuModel.getCurrent() == 3 && (!mobile.gameView.isAvailable() || mobile.settings.resumeState == 1))
                j = 1;
            // Wrapping up from j jumps to the last row and scrolls so the last screenful shows;
            // moving above topRow scrolls by one row.
            if(isPrevKey(i))
            {
                cursorRow--;
                if(cursorRow < j)
                {
                    cursorRow = rowCount - 1;
                    topRow = rowCount - visibleCount;
                }
                if(topRow > cursorRow)
                    topRow--;
            } else
            if(isNextKey(i))
            {
                cursorRow++;
                if(cursorRow > rowCount - 1)
                {
                    cursorRow = j;
                    topRow = j;
                }
                if(cursorRow - topRow >= visibleCount)
                    topRow++;
            }
            // The model's stored selection follows cursorRow so getCurrent reports the highlighted
            // row.
            menuModel.menus[index].selected = cursorRow;
            break;

        case 3:
            if(isPrevKey(i) && scrollIndex > 0)
                scrollIndex--;
            else
            if(isNextKey(i) && scrollIndex < 20 - visibleRows)
                scrollIndex++;
            break;

        case 6:
        case 14:
            // Any key other than up scrolls the text down.
            if(i != 1 && i != 50)
                fontDim.scroll((byte)1);
            else
                fontDim.scroll((byte)0);
            break;

        case 7:
        case 11:
        case 13:
            if(isPrevKey(i))
                menuModel.selectPrevious();
            else
                menuModel.selectNext();
            break;

        case 10:
            if(isPrevKey(i))
            {
                cursorRow--;
                if(cursorRow < 0)
                {
                    cursorRow = rowCount - 1;
                    topRow = rowCount - visibleCount;
                }
                if(topRow > cursorRow)
                    topRow--;
            } else
            if(isNextKey(i))
            {
                cursorRow++;
                if(cursorRow > rowCount - 1)
                {
                    cursorRow = 0;
                    topRow = 0;
                }
                if(cursorRow - topRow >= visibleCount)
                    topRow++;
            }
            menuModel.menus[10].selected = cursorRow;
            break;

        case 12:
            // The store moves between rows only when both rows are usable under the same flags
            // drawStore checks; otherwise the selection stays where loadTeam put it.
            if(Mobile.hasBuyUri[teamIndex] && (mobile.storeMode != 2 || Mobile.hasCatUri[teamIndex]) && mobile.storeMode != 1)
                stepSelection(mobile, i);
            break;

        default:
            stepSelection(mobile, i);
            break;
        }
        // The store remembers which row is selected.
        if(menuModel.index == 12)
            selectionIndex = menuModel.getCurrent();
        if(isInputMenu(menuModel.index))
        {
            // Clamps the caret to between 0 and min(length, limit - 1); a 10-character field with
            // limit 64 puts it at 10, just after the text.
            caretPos = (byte)Math.max(0, Math.min(getInputBuffer(mobile, menuModel.index, menuModel.getCurrent()).length(), maxCaretLength(menuModel.index, menuModel.getCurrent()) - 1));
            lastKey = -1;
            keyRepeat = 0;
        }
    }

    /**
     * Moves the model selection one step and mirrors it in cursorRow and topRow with wrap-around;
     * on input pages it keeps stepping while the item it landed on has no text.
     */
    private void stepSelection(Mobile mobile, int i)
    {
        if(isPrevKey(i))
        {
            menuModel.selectPrevious();
            if(cursorRow > 0)
            {
                cursorRow--;
            } else
            {
                cursorRow = rowCount - 1;
                topRow = rowCount - visibleCount;
            }
            if(topRow > cursorRow)
                topRow--;
            if(isInputMenu(menuModel.index))
            {
                // input rows have no label; skip them
                while(menuModel.getText(mobile.localization, menuModel.getCurrent()) == null)
                {
                    menuModel.selectPrevious();
                    if(cursorRow > 0)
                    {
                        cursorRow--;
                    } else
                    {
                        cursorRow = rowCount - 1;
                        topRow = rowCount - visibleCount;
                    }
                    if(topRow > cursorRow)
                        topRow--;
                }
            }
        } else
        {
            menuModel.selectNext();
            if(cursorRow < rowCount - 1)
            {
                cursorRow++;
            } else
            {
                cursorRow = 0;
                topRow = 0;
            }
            // Scrolls down one row when the cursor is below the first screenful and rows remain
            // below the window.
            if(cursorRow >= visibleCount && topRow + visibleCount < rowCount)
                topRow++;
            if(isInputMenu(menuModel.index))
            {
                while(menuModel.getText(mobile.localization, menuModel.getCurrent()) == null)
                {
                    menuModel.selectNext();
                    if(cursorRow < rowCount - 1)
                    {
                        cursorRow++;
                    } else
                    {
                        cursorRow = 0;
                        topRow = 0;
                    }
                    if(cursorRow >= visibleCount && topRow + visibleCount < rowCount)
                        topRow++;
                }
            }
        }
    }

    /**
     * Paints the current page: background and header, the body chosen by menuModel.index, the
     * command labels when the menu handler is on screen, and last the overlay band if
     * overlayVisible is set. Page 9 skips background and header because the course view paints the
     * screen itself.
     */
    public final void render(Mobile mobile, Graphics g)
    {
        if(busy)
            return;
        // Restarts menu music when it has stopped, no dialog is open, the canvas is shown and
        // music is on; input is blocked only around the playMusic call.
        if(!ResourceManager.getScreen().isPlaying() && !mobile.dialog.open && ((Displayable)mobile.canvas).isShown() && musicOn != 0)
        {
            GameEvents.inputBlocked = true;
            ResourceManager.getScreen().playMusic((byte)1, true);
            GameEvents.inputBlocked = false;
        }
        int i = menuModel.index;
        if(i != 9)
        {
            // availableHeight is recomputed each paint because the header height depends on the
            // page.
            availableHeight = computeAvailableHeight(i);
            bgImage.draw(g, 0, 0);
            // Pages 0, 8 and 15 use the menu header, all other pages the creation header.
            if(i != 0 && i != 8 && i != 15)
                creationHeader.draw(g, 0, 0);
            else
                headerImage.draw(g, 0, 0);
        }
        switch(i)
        {
        case 0:
            drawMainMenu(mobile, g);
            break;

        case 1:
            drawOptions(mobile, g);
            break;

        case 2:
            drawModeMenu(mobile, g);
            break;

        case 3:
            drawStats(mobile, g);
            break;

        case 4:
            drawDetailPage(mobile, g);
            break;

        case 5:
            drawMedals(mobile, g);
            break;

        case 6:
            drawHelp(g);
            break;

        case 7:
            drawSetupPage(mobile, g, 7);
            break;

        case 8:
            drawPauseMenu(mobile, g);
            break;

        case 9:
            mobile.courseView.paint(mobile, g, false);
            break;

        case 10:
            drawSetupPage(mobile, g, 10);
            break;

        case 11:
            drawSetupPage(mobile, g, 11);
            break;

        case 12:
            drawStore(mobile, g);
            break;

        case 13:
            drawSetupPage(mobile, g, 13);
            break;

        case 14:
            drawAbout(mobile, g);
            break;

        case 15:
        case 19:
            drawCenteredMenu(mobile, g);
            break;

        case 16:
        case 17:
        case 20:
        case 22:
            drawListRows(mobile, g);
            break;

        case 18:
            drawCreator(mobile, g);
            // The clip is reset to the full 220 by 161 screen after the creator page.
            g.setClip(0, 0, 220, 161);
            break;

        case 23:
            drawDeleteList(mobile, g);
            break;

        case 24:
            drawConfirmMenu(mobile, g);
            break;

        default:
            drawCharRows(mobile, g);
            break;
        }
        // Command labels for slots 1 and 2 are drawn only when the menu handler is the current
        // screen.
        if(mobile.canvas.getCurrent() == mobile.handler)
            mobile.drawNames(g, menuModel.getCommandLabel(mobile.localization, 1), menuModel.getCommandLabel(mobile.localization, 2), false);
        // The overlay is a black band of line height plus 8 centred on y 80 and framed by
        // skLineImage, with text 410 centred in it; it is flushed at once because onMenuResult
        // paints it just before a blocking delete.
        if(overlayVisible)
        {
            bgImage.draw(g, 0, 161, 36);
            int k3 = fontNormal.getLineSpacing();
            g.setColor(0, 0, 0);
            g.fillRect(0, (80 - (k3 >> 1)) - 4, 220, k3 + 8);
            skLineImage.draw(g, 0, (80 - (k3 >> 1)) - 4);
            skLineImage.draw(g, 0, 80 + (k3 >> 1) + 4);
            StringBuffer stringbuffer2 = mobile.localization.get(410);
            fontNormal.drawString(g, stringbuffer2, 110, 80, 4608);
            mobile.canvas.repaintScreen();
            ((GameCanvas)mobile.canvas).flushGraphics();
            // Showing the overlay also sets LoadingScreen2.paused.
            if(!LoadingScreen2.paused)
                LoadingScreen2.paused = true;
        }
    }

    /**
     * Draws the main page as image rows: visibleCount rows fit in listHeight starting at topRow,
     * and the selected row uses the selected image, an indent and the selected font.
     */
    private void drawMainMenu(Mobile mobile, Graphics g)
    {
        tigerImage.draw(g, 220, 161, 40);
        rowCount = menuModel.getItemCount();
        rowHeight = nonSelectRow.getHeight() + 4;
        visibleCount = listHeight / rowHeight;
        int top = headerImage.getHeight() + 10;
        int height = visibleCount * rowHeight;
        int count = rowCount;
        int first = topRow;
        // After first run the first item is hidden, so the arrow logic sees one row fewer and a
        // window start one lower.
        if(mobile.settings.firstRunDone == 1)
        {
            count--;
            first--;
        }
        drawScrollArrows(g, top, height, visibleCount, count, first);
        int row = topRow - 1;
        // Stops when the next row would pass the window bottom or the last item is drawn; row
        // starts at topRow - 1 because it is incremented first.
        for(int y = top; y + rowHeight <= top + height && row < rowCount - 1; y += rowHeight)
        {
            row++;
            StringBuffer text = menuModel.getText(mobile.localization, row);
            int x = 7;
            int textX = 7;
            FormattedText font = fontLabel;
            ImageFrame image = nonSelectRow;
            if(menuModel.getCurrent() == row)
            {
                x = 21;
                textX = 28;
                font = fontSelected;
                image = selectRow;
            }
            // The item with text id 289 always uses the fontDimImage background, selected or not.
            if(((MenuItem)menuModel.menus[menuModel.index].items.elementAt(row)).textId == 289)
            {
                image = fontDimImage;
                font = fontSelected;
            }
            image.draw(g, x, y);
            rowRenderers[row].setWidth(image.getWidth() - 10);
            rowRenderers[row].setMode(1);
            // Text is centred vertically in the row image at (image height - text height) >> 1.
            rowRenderers[row].draw(g, font, text, textX + 5, y + (image.getHeight() - font.getTextHeight(text) >> 1), 2304);
        }
    }

    /**
     * Draws the options page: a framed list with the current row highlighted, labels on the left,
     * and each value between arrows in the value column through drawToggleRow or drawOptionRow.
     */
    private void drawOptions(Mobile mobile, Graphics g)
    {
        drawTitledLabel(mobile, g, 220 - topBar.getWidth() >> 1, 5, 23);
        int top = 5 + (topBar.getHeight() + headerPad);
        int lineHeight = fontNormal.getHeight() + 2;
        int valueLeft = labelWidth + arwLeft.getWidth();
        int textX = marginX + 4 + headerPad;
        drawFrame(g, marginX, top, 220 - (marginX << 1), lineHeight, menuModel.getItemCount(), 1 << menuModel.getCurrent());
        int y;
        int first = y = top + ((boxCorner.getHeight() >> 1) + 1);
        for(int row = 0; row < menuModel.getItemCount(); row++)
        {
            StringBuffer text = menuModel.getText(mobile.localization, row);
            // Label renderers use indices from the item count upward so they keep scroll state
            // apart from the value renderers, which use indices 0 to 6.
            rowRenderers[row + menuModel.getItemCount()].setWidth(labelWidth - textX - 4);
            rowRenderers[row + menuModel.getItemCount()].setMode(1);
            if(menuModel.getCurrent() == row)
                rowRenderers[row + menuModel.getItemCount()].draw(g, fontNormal, text, textX, y, 2304);
            else
                rowRenderers[row + menuModel.getItemCount()].draw(g, fontDim, text, textX, y, 2304);
            y += lineHeight;
        }

        // Values are laid out in valueWidth; both fonts go back to full-screen size at the end.
        y = first;
        fontDim.setAreaSize(valueWidth, 161);
        fontNormal.setAreaSize(valueWidth, 161);
        drawToggleRow(g, valueLeft, y, 0, musicOn, 0);
        y += lineHeight;
        drawToggleRow(g, valueLeft, y, 0, vibrationOn, 1);
        y += lineHeight;
        drawToggleRow(g, valueLeft, y, 0, option3On, 2);
        y += lineHeight;
        drawToggleRow(g, valueLeft, y, 0, option4On, 3);
        y += lineHeight;
        drawToggleRow(g, valueLeft, y, 0, option5On, 4);
        y += lineHeight;
        // Row 5 shows text 44 or 43 depending on option6On, which is committed as settings.units.
        if(option6On != 0)
            drawOptionRow(g, valueLeft, y, 0, 44, 5);
        else
            drawOptionRow(g, valueLeft, y, 0, 43, 5);
        y += lineHeight;
        // Each difficulty 1 to 5 maps to its own text id; any other value shows the same text as
        // 1.
        switch(difficulty)
        {
        case 1:
            drawOptionRow(g, valueLeft, y, 0, 2, 6);
            break;

        case 2:
            drawOptionRow(g, valueLeft, y, 0, 3, 6);
            break;

        case 3:
            drawOptionRow(g, valueLeft, y, 0, 6, 6);
            break;

        case 4:
            drawOptionRow(g, valueLeft, y, 0, 4, 6);
            break;

        case 5:
            drawOptionRow(g, valueLeft, y, 0, 5, 6);
            break;

        default:
            drawOptionRow(g, valueLeft, y, 0, 2, 6);
            break;
        }
        fontDim.setAreaSize(220, 161);
        fontNormal.setAreaSize(220, 161);
    }

    /**
     * Draws the stats page: a panel with the profile name between arrows, then visibleRows stat
     * rows from scrollIndex, each value right-aligned at x 204 with its label in the space left of
     * it, and a scroll bar.
     */
    private void drawStats(Mobile mobile, Graphics g)
    {
        int l = creationHeader.getHeight() + 9;
        int k1 = availableHeight + 1;
        int l4 = l + 3 + 9;
        PanelPainter.drawPanel(g, 8, l, 204, k1, 1, 18);
        fontNormal.drawString(g, mobile.getDialogText(mobile.settings.profileIndex), 110, l4, 4608);
        l += 24;
        arwLeft.draw(g, 23, l4, 3);
        arwRight.draw(g, 197, l4, 3);
        visibleRows = listHeight / fontDim.getLineSpacing();
        int y = l;
        y--;
        int end = Math.min(scrollIndex + visibleRows, menuModel.getItemCount());
        for(int row = scrollIndex; row < end; row++)
        {
            appendStat(mobile, row);
            StringBuffer label = menuModel.getText(mobile.localization, row);
            fontDim.drawString(g, valueBuffer, 204, y, 8192);
            // Label width shrinks by the value width so a long label scrolls instead of running
            // into its value; a 30-pixel value leaves 158.
            rowRenderers[row - scrollIndex].setWidth(192 - fontDim.stringWidth(valueBuffer) - 4);
            rowRenderers[row - scrollIndex].setMode(0);
            rowRenderers[row - scrollIndex].draw(g, fontDim, label, 12, y, 0);
            rowRenderers[row - scrollIndex].setMode(2);
            y += fontNormal.getLineSpacing();
        }

        // The bar gets 22 - visibleRows steps so its thumb tracks scrollIndex.
        drawVBar(g, l, 204, 20 - visibleRows + 2);
    }

    /**
     * Formats stat row 0 to 19 for the current profile into valueBuffer, each value followed by a
     * space; any other row leaves the buffer empty.
     */
    private void appendStat(Mobile mobile, int row)
    {
        valueBuffer.setLength(0);
        switch(row)
        {
        case 0:
            valueBuffer.append(mobile.settings.countCompleted(mobile.settings.profileIndex, false));
            valueBuffer.append('/');
            // The completion total is 24, or 4 per unlocked item when gamEnabled is false.
            int total = 24;
            if(!mobile.gamEnabled)
                total = 4 * mobile.settings.getUnlockedCount();
            valueBuffer.append(total);
            valueBuffer.append(" ");
            break;

        case 1:
            valueBuffer.append(mobile.settings.countHoles((int)mobile.settings.profileIndex));
            valueBuffer.append('/');
            valueBuffer.append(18);
            valueBuffer.append(" ");
            break;

        case 2:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.roundsPlayed[mobile.settings.profileIndex]).append(" ").toString());
            break;

        case 3:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.tournamentsWon[mobile.settings.profileIndex]).append(" ").toString());
            break;

        case 4:
            // Best rounds show relative to 72, or dashes when none is recorded; a best of 70 shows
            // -2.
            if(mobile.settings.bestRound[mobile.settings.profileIndex] <= 0)
                valueBuffer.append("-- ");
            else
                valueBuffer.append((new StringBuffer()).append(mobile.settings.bestRound[mobile.settings.profileIndex] - 72).append(" ").toString());
            break;

        case 5:
            byte byte1;
            // A zero delta shows text 78, a positive one gets an explicit plus such as +3, and a
            // negative one keeps its minus.
            if((byte1 = mobile.settings.getParDelta(mobile.settings.profileIndex)) == 0)
            {
                valueBuffer.append(mobile.localization.get(78));
                valueBuffer.append(" ");
            } else
            if(byte1 > 0)
            {
                valueBuffer.append((new StringBuffer()).append("+").append(byte1).append(" ").toString());
            } else
            {
                valueBuffer.append((new StringBuffer()).append(byte1).append(" ").toString());
            }
            break;

        case 6:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.holesInOne[mobile.settings.profileIndex]).append(" ").toString());
            break;

        case 7:
            // Best nine-hole scores show relative to 36, so 38 shows 2.
            if(mobile.settings.bestNine[mobile.settings.profileIndex] <= 0)
                valueBuffer.append("-- ");
            else
                valueBuffer.append((new StringBuffer()).append(mobile.settings.bestNine[mobile.settings.profileIndex] - 36).append(" ").toString());
            break;

        case 8:
            byte byte2;
            if((byte2 = mobile.settings.getNineDelta(mobile.settings.profileIndex)) == 0)
            {
                valueBuffer.append(mobile.localization.get(78));
                valueBuffer.append(" ");
            } else
            if(byte2 > 0)
                valueBuffer.append((new StringBuffer()).append("+").append(byte2).append(" ").toString());
            else
                valueBuffer.append((new StringBuffer()).append(byte2).append(" ").toString());
            break;

        case 9:
            // formatDistance converts using settings.units, and the number is followed by
            // Mobile.textBuffer.
            int l1 = mobile.formatDistance(mobile.settings.longestDrive[mobile.settings.profileIndex], 0, mobile.settings.units);
            valueBuffer.append(l1).append(Mobile.textBuffer).append(" ");
            break;

        case 10:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.getDrivingAccuracy(mobile.settings.profileIndex)).append(" ").toString());
            break;

        case 11:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.getGreensInRegulation(mobile.settings.profileIndex)).append(" ").toString());
            break;

        case 12:
            int i2 = mobile.formatDistance(mobile.settings.longestPutt[mobile.settings.profileIndex], 1, mobile.settings.units);
            valueBuffer.append(i2).append(Mobile.textBuffer).append(" ");
            break;

        case 13:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.getPuttsPerRound(mobile.settings.profileIndex)).append(" ").toString());
            break;

        case 14:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.eagles[mobile.settings.profileIndex]).append(" ").toString());
            break;

        case 15:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.birdies[mobile.settings.profileIndex]).append(" ").toString());
            break;

        case 16:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.pars[mobile.settings.profileIndex]).append(" ").toString());
            break;

        case 17:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.bogeys[mobile.settings.profileIndex]).append(" ").toString());
            break;

        case 18:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.doubleBogeys[mobile.settings.profileIndex]).append(" ").toString());
            break;

        case 19:
            valueBuffer.append((new StringBuffer()).append(mobile.settings.getSandSaves(mobile.settings.profileIndex)).append(" ").toString());
            break;
        }
    }

    /**
     * Draws the help page for topic lineIndex: the first string chosen scrolls in the header
     * between the arrows, and the second is flowed into the panel by fontDim with a scroll bar.
     */
    private void drawHelp(Graphics g)
    {
        int j = creationHeader.getHeight() + 9;
        int k = availableHeight + 1;
        int y = j + 3 + 9;
        PanelPainter.drawPanel(g, 8, j, 204, k, 1, 18);
        // Strings are fetched and flowed only after titleVal was cleared by enterMenu or a topic
        // change.
        if(titleVal == null)
        {
            StringTable lw = Mobile.getInstance().localization;
            switch(lineIndex)
            {
            case 0:
                bodyText = lw.get(59);
                titleVal = lw.get(141);
                break;

            case 1:
                bodyText = lw.get(57);
                titleVal = lw.get(138);
                break;

            case 2:
                bodyText = lw.get(311);
                titleVal = lw.get(308);
                break;

            case 3:
                bodyText = lw.get(312);
                titleVal = lw.get(309);
                break;

            case 4:
                bodyText = lw.get(313);
                titleVal = lw.get(310);
                break;

            case 5:
                bodyText = lw.get(136);
                titleVal = lw.get(140);
                break;

            case 6:
                bodyText = lw.get(137);
                titleVal = lw.get(142);
                break;

            case 7:
                bodyText = lw.get(357);
                titleVal = lw.get(382);
                break;
            }
            // The flow area is the panel interior: 174 wide, and the panel height less the header
            // and margins.
            fontDim.setAreaSize(174, k - 3 - 18);
            fontDim.setText(titleVal);
        }
        rowRenderers[0].setWidth(160);
        rowRenderers[0].setMode(2);
        rowRenderers[0].draw(g, fontNormal, bodyText, 30, y, 4608);
        j += 24;
        arwLeft.draw(g, 23, y, 3);
        arwRight.draw(g, 197, y, 3);
        fontDim.drawText(g, 23, j, 2304);
        drawVBar(g, j, 204, 0);
    }

    /**
     * Draws the about page: title 25 in the header and text 143, prefixed once with text 145, the
     * MIDlet-Version property and '~', flowed into the panel with a scroll bar.
     */
    private void drawAbout(Mobile mobile, Graphics g)
    {
        int i = creationHeader.getHeight() + 9;
        int j1 = availableHeight + 1;
        int l1 = i + 3 + 9;
        PanelPainter.drawPanel(g, 8, i, 204, j1, 1, 18);
        fontNormal.drawString(g, mobile.localization.get(25), 110, l1, 4608);
        fontDim.setAreaSize(165 - arwUp.getWidth(), listHeight);
        if(versionText == null)
        {
            versionText = mobile.localization.get(143);
            // versionAdded keeps the prefix from being inserted a second time when versionText is
            // rebuilt.
            if(!versionAdded)
            {
                String s = ((MIDlet)mobile).getAppProperty("MIDlet-Version");
                versionText.insert(0, (new StringBuffer()).append(mobile.localization.get(145).toString()).append(" ").append(s).append('~').toString());
                versionAdded = true;
            }
            fontDim.setAreaSize(174, j1 - 3 - 18);
            fontDim.setText(versionText);
        }
        rowRenderers[0].setWidth(160);
        rowRenderers[0].setMode(2);
        rowRenderers[0].draw(g, fontNormal, mobile.localization.get(25), 30, l1, 4608);
        i += 24;
        fontDim.drawText(g, 23, i, 2304);
        drawVBar(g, i, 204, 0);
    }

    /**
     * Per-update work: lifts the input block a second after a menu result, mirrors menuPaused into
     * mobile.useAltFont, advances the player animation, and on input pages drives the caret blink
     * and the multi-tap commit timeout before requesting a repaint.
     */
    public final void tick(Mobile mobile)
    {
        if(timerStart > -1L && System.currentTimeMillis() > timerStart + 1000L)
        {
            timerStart = -1L;
            GameEvents.inputBlocked = false;
        }
        mobile.useAltFont = menuPaused;
        int i = GameEvents.getElapsed();
        if(playerSprite != null)
        {
            // The elapsed time is capped at the animation's getMaxStep before the update.
            int j = i;
            if(i > playerSprite.getMaxStep())
                j = playerSprite.getMaxStep();
            playerSprite.update(j);
        }
        elapsedMs += (long)i;
        if(isInputMenu(menuModel.index))
        {
            if(System.currentTimeMillis() >= blinkTimer)
            {
                blinkTimer = System.currentTimeMillis() + 350L;
                blinkOn = !blinkOn;
            }
            // moveCaret with -1 only checks the commit timeout.
            moveCaret((byte)-1);
        }
        mobile.canvas.repaintScreen();
    }

    /**
     * Receives the result of a dialog or child screen: i is the code this class passed to
     * canvas.show and obj the answer. It blocks input for a second, re-enters the current page,
     * then performs the matching reset, delete, download, game start or page change, reloads the
     * option copies and refreshes commands. Returns false when there is no session or menu model.
     */
    public final boolean onMenuResult(Mobile mobile, int i, Object obj)
    {
        GameEvents.inputBlocked = true;
        timerStart = System.currentTimeMillis();
        maxDigits = 0;
        String s = ((MIDlet)mobile).getAppProperty("TAF_MAX_DIGITS");
        if(s != null && s.length() > 0)
            maxDigits = Integer.parseInt(s);
        if(mobile.session != null && menuModel != null)
        {
            // Re-entering resets layout and cursor before the result acts.
            enterMenu(mobile, menuModel.index);
            // Codes 4 to 7 are the confirmations opened by actions 4, 5, 14 and 15; an answer of 1
            // runs the reset and saves.
            if(i == 6 && ((Integer)obj).intValue() == 1)
            {
                mobile.settings.resetStats();
                mobile.settings.save();
            }
            if(i == 4 && ((Integer)obj).intValue() == 1)
            {
                mobile.settings.resetRecords();
                mobile.settings.save();
            }
            if(i == 7 && ((Integer)obj).intValue() == 1)
            {
                mobile.settings.resetTrophies();
                mobile.settings.save();
            }
            if(i == 5 && ((Integer)obj).intValue() == 1)
            {
                mobile.settings.resetUnlocks();
                mobile.settings.save();
            }
            if(i == 22 && ((Integer)obj).intValue() == 1)
                startDownload(mobile);
            // Deletion takes two steps: code 23 stores the slot and asks again under code 25, and
            // code 25 with answer 1 deletes the golfer file; codes 24 and 26 do the same for
            // courses.
            if(i == 23 && ((Integer)obj).intValue() > 0)
            {
                slotIndex = ((Integer)obj).byteValue();
                StringBuffer stringbuffer = mobile.getHeading(((Integer)obj).intValue());
                mobile.dialog.setup(5, 209, 7, 5, 0, stringbuffer);
                mobile.canvas.show(mobile.dialog, 25);
            }
            if(i == 25 && ((Integer)obj).intValue() == 1)
            {
                StringBuffer stringbuffer1 = new StringBuffer(20);
                mobile.settings.getGolferFileName(slotIndex, stringbuffer1, true);
                Storage.delete(stringbuffer1.toString());
                mobile.settings.refreshGolfers();
                // If the deleted slot was the saved golfer, the saved golfer and course both go
                // back to 0 and the selection is cleared.
                if(slotIndex == mobile.settings.savedGolfer)
                {
                    mobile.settings.savedCourse = 0;
                    mobile.settings.savedGolfer = 0;
                    mobile.settings.clearSelection();
                }
                overlayVisible = false;
                startDownload(mobile);
            }
            if(i == 24 && ((Integer)obj).intValue() >= 0)
            {
                slotIndex = ((Integer)obj).byteValue();
                StringBuffer stringbuffer2 = mobile.getHintText((int)((Integer)obj).byteValue());
                mobile.dialog.setup(5, 208, 7, 5, 0, stringbuffer2);
                mobile.canvas.show(mobile.dialog, 26);
            }
            if(i == 26 && ((Integer)obj).intValue() == 1)
            {
                LoadingScreen2.paused = true;
                StringBuffer stringbuffer3 = new StringBuffer(20);
                Track.getFileName(slotIndex, stringbuffer3, true);
                Storage.delete(stringbuffer3.toString());
                mobile.settings.refreshCourses();
                if(slotIndex == mobile.settings.savedCourse)
                {
                    mobile.settings.savedCourse = 0;
                    mobile.settings.savedGolfer = 0;
                    mobile.settings.clearSelection();
                }
                LoadingScreen2.paused = false;
                overlayVisible = false;
                startDownload(mobile);
            }
            if(i == 1)
                openMainMenu(mobile);
            if(i == 27 && ((Integer)obj).intValue() > 0)
                startGame(mobile, ((Integer)obj).intValue());
            // Code 30 resets the session and opens page 15; code 32 continues action 28's sync
            // question by opening page 16 or 17 for the remembered row.
            if(i == 30)
            {
                if(mobile.session != null)
                    mobile.session.reset();
                pushMenu(mobile, 15);
            }
            if(i == 32)
            {
                mobile.settings.syncState = 0;
                if(((Integer)obj).intValue() == 0)
                    pushMenu(mobile, 16);
                else
                if(((Integer)obj).intValue() == 1)
                    pushMenu(mobile, 17);
            }
            if(i == 33)
            {
                mobile.settings.syncState = 0;
                mobile.dialog.setup(5, 395, 19, 0);
                mobile.canvas.show(mobile.dialog, 0);
            }
            // Code 31 runs action 23 and then action 22.
            if(i == 31)
            {
                doAction(mobile, 23);
                doAction(mobile, 22);
            }
            if(i == 35)
                openMainMenu(mobile);
            // Code 37 marks first run done and then continues as code 36.
            if(i == 37)
            {
                mobile.settings.firstRunDone = 1;
                mobile.settings.save();
                i = 36;
            }
            // The answer is a delete-list id: 100 and above is a course (id - 100), lower is a
            // golfer. The overlay is painted first so it stays on screen during Storage.delete,
            // and the list page is rebuilt afterwards.
            if(i == 36)
            {
                StringBuffer stringbuffer4 = new StringBuffer();
                int j = ((Integer)obj).intValue();
                if(j >= 100)
                    Track.getFileName(j - 100, stringbuffer4, true);
                else
                    mobile.settings.getGolferFileName(j, stringbuffer4, true);
                overlayVisible = true;
                render(mobile, mobile.canvas.getGraphics());
                Storage.delete(new String(stringbuffer4));
                overlayVisible = false;
                mobile.settings.refreshGolfers();
                mobile.settings.refreshCourses();
                enterMenu(mobile, 23);
            }
            if(i == 38)
                pushMenu(mobile, 23);
            // Option copies are reloaded from settings, dropping any uncommitted edits from the
            // options page.
            if(mobile != null && mobile.settings != null)
            {
                musicOn = mobile.settings.musicEnabled;
                vibrationOn = mobile.settings.vibrationEnabled;
                option3On = mobile.settings.option3;
                option4On = mobile.settings.option4;
                option5On = mobile.settings.option5;
                option6On = mobile.settings.units;
                difficulty = mobile.settings.language;
            }
            // After first run the main page starts on item 1 because item 0 is hidden.
            if(menuModel.index == 0 && mobile.settings.firstRunDone == 1)
                menuModel.setCurrent(1);
            updateCommands(mobile);
            return true;
        }
        return false;
    }

    /**
     * Animation callbacks for the creator save: "back" from the animation posted by action 22
     * leads to posting "fore", and "fore" unpauses the menu and returns to the previous page.
     */
    public final void onStateChange(String s)
    {
        if(s.equals("back"))
        {
            playerSprite.post("fore");
            return;
        }
        if(s.equals("fore"))
        {
            menuPaused = false;
            popMenu(Mobile.getInstance());
        }
    }

    public final void onSignal(short c)
    {
    }

    /**
     * Draws the up arrow above the window when rows are hidden above (first > 0) and the down
     * arrow below it when first < total - visible; nothing when total is 0. Both are centred on
     * half the row image width.
     */
    private void drawScrollArrows(Graphics g, int i, int j, int k, int l, int i1)
    {
        int k1 = l - k;
        if(i1 > 0 && l != 0)
            arrowUp.draw(g, nonSelectRow.getWidth() >> 1, i - 4, 33);
        if(i1 < k1 && l != 0)
            arrowDown.draw(g, nonSelectRow.getWidth() >> 1, i + j + 2, 17);
    }

    /**
     * Fallback page drawing: each item centred at x 110, one line apart, the selected one in
     * fontNormal and the rest in fontDim.
     */
    private void drawCharRows(Mobile mobile, Graphics g)
    {
        int i = creationHeader.getHeight() + 10;
        for(int j = 0; j < menuModel.getItemCount(); j++)
        {
            if(menuModel.getCurrent() == j)
                fontNormal.drawString(g, menuModel.getText(mobile.localization, j), 110, i, 4096);
            else
                fontDim.drawString(g, menuModel.getText(mobile.localization, j), 110, i, 4096);
            i += fontNormal.getLineSpacing();
        }
    }

    /**
     * Draws form pages 16, 17, 20 and 22: items with text are centred labels, and an item without
     * text is the input box for the field before it, filled from that field's buffer and
     * formatted, masked or blinked as needed.
     */
    private void drawListRows(Mobile mobile, Graphics g)
    {
        int i = creationHeader.getHeight() + 10;
        int j = menuModel.index;
        listHeight = availableHeight;
        rowCount = menuModel.getItemCount();
        // Rows are counted at font height plus 5 but spaced at height plus 4, and visibleCount
        // never exceeds the item count.
        visibleCount = Math.min(listHeight / (fontNormal.getHeight() + 5), rowCount);
        int k = visibleCount * (fontNormal.getHeight() + 4);
        if(topRow > 0)
            drawUpArrow(g, 219, i);
        if(topRow + visibleCount < rowCount)
            drawDownArrow(g, i, k, 219);
        int l = topRow - 1;
        int top = i;
        for(; i < top + k && l < rowCount - 1; i += fontNormal.getHeight() + 4)
        {
            l++;
            StringBuffer s = menuModel.getText(mobile.localization, l);
            fontNormal.setAreaSize(166, fontNormal.getHeight() + 2);
            if(s == null)
            {
                // A copy is drawn so formatting and masking never change the stored buffer.
                StringBuffer stringbuffer = new StringBuffer(getInputBuffer(mobile, j, l - 1).toString());
                int i1 = stringbuffer.length();
                // The blink is suppressed when the field is not full and its last character is
                // '0'.
                if(i1 > 0 && i1 < maxCaretLength(j, l) && stringbuffer.charAt(i1 - 1) == '0')
                    blinkOn = false;
                if(j == 17 && l == 9)
                {
                    // date field shown as dd/mm/yyyy
                    if(stringbuffer.length() > 2)
                        stringbuffer.insert(2, '/');
                    else
                    if(stringbuffer.length() == 2)
                        stringbuffer.append('/');
                    // Slashes appear after the 2nd and 4th digits as they are typed: 12 shows as
                    // 12/, 1234 as 12/34/, and 12345678 as 12/34/5678.
                    if(stringbuffer.length() > 5)
                        stringbuffer.insert(5, '/');
                    else
                    if(stringbuffer.length() == 5)
                        stringbuffer.append('/');
                    // The blink is off while this field is the one being edited.
                    if(l - 1 == menuModel.getCurrent())
                        blinkOn = false;
                } else
                if(j == 17 && l == 7 || j == 16 && l == 5)
                {
                    // password fields are masked
                    StringBuffer stringbuffer1 = new StringBuffer();
                    // Password rows show one '*' per character; while editing with the caret
                    // inside the text, the last star is replaced by the character at the caret.
                    int j1 = stringbuffer.length();
                    for(int k1 = 0; k1 < j1; k1++)
                        stringbuffer1.append('*');

                    if(caretPos < j1 && l - 1 == menuModel.getCurrent())
                        stringbuffer1.setCharAt(stringbuffer.length() - 1, stringbuffer.charAt(caretPos));
                    stringbuffer = stringbuffer1;
                }
                // Characters are removed from the front until the width drops below 162, keeping
                // the end of the text visible.
                for(; fontNormal.stringWidth(stringbuffer) >= 162; stringbuffer.deleteCharAt(0));
                // The row being edited gets a filled box with a border; other rows get a grey box
                // and the dim font.
                if(menuModel.getCurrent() == l - 1)
                {
                    g.setColor(16776960);
                    g.fillRect(27, i - 2, 166, fontNormal.getHeight() + 3);
                    g.setColor(0);
                    g.drawRect(27, i - 2, 166, fontNormal.getHeight() + 3);
                    // In the blink phase the last character is dropped and the rest shifted left
                    // by half its width, rounded up, so the centred text does not jump; a 5-pixel
                    // character shifts by 3. There is no blink when the caret sits past the end.
                    if(blinkOn && caretPos != i1)
                    {
                        if(stringbuffer.length() > 0)
                        {
                            int l1 = stringbuffer.length() - 1;
                            char c = stringbuffer.charAt(l1);
                            int i2 = fontNormal.charWidth(c);
                            int j2 = i2 >> 1;
                            if((i2 & 1) == 1)
                                j2++;
                            stringbuffer.deleteCharAt(l1);
                            fontNormal.drawString(g, stringbuffer, 110 - j2, i, 4096);
                            stringbuffer.append(c);
                        }
                    } else
                    {
                        fontNormal.drawString(g, stringbuffer, 110, i, 4096);
                    }
                } else
                {
                    g.setColor(10197915);
                    g.fillRect(27, i - 2, 166, fontNormal.getHeight() + 3);
                    g.setColor(0);
                    g.drawRect(27, i - 2, 166, fontNormal.getHeight() + 3);
                    fontDim.drawString(g, stringbuffer, 110, i, 4096);
                }
            } else
            {
                // Label rows restore the full area narrowed above.
                fontNormal.setAreaSize(220, 161);
                if(menuModel.getCurrent() == l)
                    fontNormal.drawString(g, s, 110, i, 4096);
                else
                    fontDim.drawString(g, s, 110, i, 4096);
            }
        }

        fontNormal.setAreaSize(220, 161);
    }

    /**
     * Draws one value cell: text l in row renderer i1 at x i, with left and right arrows at
     * labelWidth and valueX, active and in fontNormal only when row i1 is selected.
     */
    private void drawOptionRow(Graphics g, int i, int j, int k, int l, int i1)
    {
        Mobile mobile = Mobile.getInstance();
        StringBuffer s = mobile.localization.get(l);
        // Arrows are centred at half the line spacing below the row top.
        int j1 = j + (fontNormal.getLineSpacing() >> 1);
        rowRenderers[i1].setMode(2);
        FormattedText ibitmapfont = fontDim;
        rowRenderers[i1].setWidth(valueWidth);
        ImageFrame bitmapimage = arwLeftInactive;
        ImageFrame bitmapimage1 = arwRightInactive;
        if(menuModel.getCurrent() == i1)
        {
            ibitmapfont = fontNormal;
            bitmapimage = arwLeft;
            bitmapimage1 = arwRight;
        }
        bitmapimage.draw(g, labelWidth, j1, 6);
        bitmapimage1.draw(g, valueX, j1, 6);
        rowRenderers[i1].draw(g, ibitmapfont, s, i, j + k, 4352);
    }

    /**
     * Shows text 28 for a non-zero value and text 29 for zero.
     */
    private void drawToggleRow(Graphics g, int i, int j, int k, byte byte0, int l)
    {
        if(byte0 != 0)
            drawOptionRow(g, i, j, 0, 28, l);
        else
            drawOptionRow(g, i, j, 0, 29, l);
    }

    /**
     * Draws the top bar at (i, j) with text k in fontDim, 14 pixels in and centred vertically in
     * the bar.
     */
    private void drawTitledLabel(Mobile mobile, Graphics g, int i, int j, int k)
    {
        topBar.draw(g, i, j);
        StringBuffer stringbuffer = mobile.localization.get(k);
        FormattedText ibitmapfont = fontDim;
        int l = j + (topBar.getHeight() - fontDim.getHeight() >> 1);
        int i1 = i + 14;
        ibitmapfont.drawString(g, stringbuffer, i1, l, 0);
    }

    /**
     * Draws a bevelled box of i1 rows of height l at (i, j), k wide: four coloured lines per edge,
     * striped row fills, highlight fills for rows whose bit is set in j1, and the corner image cut
     * into quarters. Total height is i1 * l plus the corner height; 7 rows of 13 with a 10-pixel
     * corner give 101.
     */
    private void drawFrame(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        // Without the corner image nothing is drawn.
        if(boxCorner == null)
            return;
        int k1 = boxCorner.getWidth() >> 1;
        int l1 = boxCorner.getHeight() >> 1;
        int i2 = l * i1 + (l1 << 1);
        g.setColor(126, 127, 122);
        g.drawLine(i + k1, j, (i + k - k1) - 1, j);
        g.drawLine(i + k1, (j + i2) - 1, (i + k - k1) - 1, (j + i2) - 1);
        g.drawLine(i, j + l1, i, (j + i2 - l1) - 1);
        g.drawLine((i + k) - 1, j + l1, (i + k) - 1, (j + i2 - l1) - 1);
        g.setColor(232, 232, 232);
        g.drawLine(i + k1, j + 1, (i + k - k1) - 1, j + 1);
        g.drawLine(i + k1, (j + i2) - 2, (i + k - k1) - 1, (j + i2) - 2);
        g.drawLine(i + 1, j + l1, i + 1, (j + i2 - l1) - 1);
        g.drawLine((i + k) - 2, j + l1, (i + k) - 2, (j + i2 - l1) - 1);
        g.setColor(108, 120, 106);
        g.drawLine(i + k1, j + 2, (i + k - k1) - 1, j + 2);
        g.drawLine(i + k1, (j + i2) - 3, (i + k - k1) - 1, (j + i2) - 3);
        g.drawLine(i + 2, j + l1, i + 2, (j + i2 - l1) - 1);
        g.drawLine((i + k) - 3, j + l1, (i + k) - 3, (j + i2 - l1) - 1);
        g.setColor(184, 191, 197);
        g.drawLine(i + k1, j + 3, (i + k - k1) - 1, j + 3);
        g.drawLine(i + k1, (j + i2) - 4, (i + k - k1) - 1, (j + i2) - 4);
        g.drawLine(i + 3, j + l1, i + 3, (j + i2 - l1) - 1);
        g.drawLine((i + k) - 4, j + l1, (i + k) - 4, (j + i2 - l1) - 1);
        // Rows alternate two fills by parity; a highlighted row extends one pixel left and right,
        // and when first or last also one pixel into the top or bottom border.
        for(int j2 = 0; j2 < i1; j2++)
        {
            if((j1 & 1 << j2) == 0)
            {
                if((j2 & 1) == 0)
                    g.setColor(219, 224, 227);
                else
                    g.setColor(202, 207, 213);
                g.fillRect(i + k1, (j + l1) + j2 * l, k - (k1 << 1), l);
            } else
            {
                g.setColor(85, 126, 156);
                if(j2 == 0)
                    g.fillRect((i + k1) - 1, ((j + l1) + j2 * l) - 1, (k - (k1 << 1)) + 2, l + 1);
                else
                if(j2 == i1 - 1)
                    g.fillRect((i + k1) - 1, (j + l1) + j2 * l, (k - (k1 << 1)) + 2, l + 1);
                else
                    g.fillRect((i + k1) - 1, (j + l1) + j2 * l, (k - (k1 << 1)) + 2, l);
            }
        }

        // Each quarter of the corner image is drawn at its matching corner.
        boxCorner.drawRegion(g, i, j, k1, l1, 0, 0);
        boxCorner.drawRegion(g, (i + k) - k1, j, k1, l1, k1, 0);
        boxCorner.drawRegion(g, i, (j + i2) - l1, k1, l1, 0, l1);
        boxCorner.drawRegion(g, (i + k) - k1, (j + i2) - l1, k1, l1, k1, l1);
    }

    /**
     * Draws page 4 for selectedTeam: the name between arrows, flowed hint text, then three
     * entries, each with a shadow, a medal frame when its count is positive, a centred title, text
     * 186 and the count right-aligned; everything is drawn 35 pixels above the computed positions.
     */
    private void drawDetailPage(Mobile mobile, Graphics g)
    {
        int j = creationHeader.getHeight() + 10 - 8;
        StringBuffer astringbuffer[] = new StringBuffer[3];
        int k1 = j + 3 + 9;
        PanelPainter.drawPanel(g, 23, j - 35, 173, availableHeight + 16 + 45, 1, 18);
        arwLeft.draw(g, 30, k1 - 35, 6);
        arwRight.draw(g, 189, k1 - 35, 10);
        fontNormal.drawString(g, mobile.getButtonText(selectedTeam), 110, k1 - 35, 4608);
        int i3 = j + fontNormal.getLineSpacing();
        StringBuffer stringbuffer = mobile.getHintText(selectedTeam);
        fontDim.setAreaSize(167, 161);
        // setText returns the flowed height, which decides where the entries start.
        int l1 = fontDim.setText(stringbuffer);
        fontDim.drawText(g, 110, i3 + 7 - 35, 4096);
        int y = i3 + (l1 + 10);
        astringbuffer[0] = mobile.localization.get(46);
        astringbuffer[1] = mobile.localization.get(47);
        astringbuffer[2] = mobile.localization.get(48);
        StringBuffer stringbuffer1 = mobile.localization.get(186);
        int l2 = ballShadow.getWidth() + 4 + 2;
        for(int j3 = 0; j3 < 3; j3++)
        {
            int l3 = (220 - fontDim.stringWidth(astringbuffer[j3])) / 2;
            ballShadow.draw(g, 27, y + (fontNormal.getLineSpacing() << 1) - 35, 36);
            if(mobile.settings.courseMedals[selectedTeam][j3] > 0)
                ballBig.drawFrame(g, 27, y + (fontDim.getLineSpacing() << 1) - ballBig.getFrameHeight() - 35, j3 + 1);
            fontDim.drawString(g, astringbuffer[j3], l3, y - 35, 1);
            int lineY = y + fontDim.getLineSpacing();
            fontDim.drawString(g, stringbuffer1, l2 + 23, lineY - 35, 2048);
            valueBuffer.setLength(0);
            valueBuffer.append(mobile.settings.courseMedals[selectedTeam][j3]);
            fontDim.drawString(g, valueBuffer, 189, lineY - 2 - 35, 8192);
            y = lineY + (fontDim.getHeight() + 6);
        }

        fontDim.setAreaSize(220, 161);
    }

    /**
     * Draws a scroll bar at x 201 from y i down to the bottom of the page area: an 8-wide outer
     * track, a 4-wide inner track and a thumb. With k > 0 the thumb sits at scrollIndex / k of the
     * track; with k == 0 it follows fontDim's scroll offset and visible fraction.
     */
    private void drawVBar(Graphics g, int i, int j, int k)
    {
        int j1 = creationHeader.getHeight() + 10 + availableHeight - i - 3;
        int k1 = i - 1;
        int l1 = j1;
        g.setColor(12370374);
        g.fillRect(201, k1, 8, l1);
        k1 += 2;
        l1 -= 4;
        g.setColor(5267049);
        g.fillRect(203, k1, 4, l1);
        if(fontDim.getTotalHeight() > 0 || k > 0)
        {
            if(k > 0)
            {
                // An inner track of 60 with k 10 and scrollIndex 2 puts the thumb 12 pixels down.
                k1 += (l1 * scrollIndex) / k;
                l1 = j1 / (k - 3) + 7;
            } else
            {
                // Thumb length is the visible share of the text height; with no text height and k
                // 0 the thumb fills the track.
                if(fontDim.getScrollOffset() > 0)
                    k1 += (l1 * fontDim.getScrollOffset()) / fontDim.getTotalHeight();
                l1 = (l1 * fontDim.getVisibleHeight()) / fontDim.getTotalHeight();
            }
        }
        g.setColor(15724786);
        g.fillRect(203, k1, 4, l1);
    }

    /**
     * Draws page 5 for the selected course: the name between arrows, then four rows of three medal
     * slots, the first from medals[3] with label 51 and the next three from medals[0] to [2] with
     * labels 277 to 279; a slot shows its frame when its count is positive.
     */
    private void drawMedals(Mobile mobile, Graphics g)
    {
        int x = 110;
        int i = creationHeader.getHeight() + 10;
        StringBuffer astringbuffer[] = new StringBuffer[3];
        int l = i + 3 + 9;
        PanelPainter.drawPanel(g, 11, i - 35, 197, availableHeight + 40, 1, 18);
        arwLeft.draw(g, 18, l - 35, 6);
        arwRight.draw(g, 201, l - 35, 10);
        fontNormal.drawString(g, mobile.getButtonText((int)mobile.settings.courseIndex), 110, l - 35, 4608);
        int gap = listHeight - i >> 2;
        // step spaces the three slots: the room left after three frames in 110 pixels, divided by
        // 3, plus one frame width; 20-pixel frames give 36.
        int step = (110 - ballBig.getFrameWidth() * 3) / 3 + ballBig.getFrameWidth();
        astringbuffer[0] = mobile.localization.get(277);
        astringbuffer[1] = mobile.localization.get(278);
        astringbuffer[2] = mobile.localization.get(279);
        int l1 = i + (gap + 18);
        fontDim.drawString(g, mobile.localization.get(51), 110 - fontDim.areaWidth - 16 + 7, l1 + ballShadow.getHeight() - 35, 9216);
        for(int j2 = 0; j2 < 3; j2++)
        {
            ballShadow.draw(g, x - 16 + 7, l1 - 35);
            if(mobile.settings.medals[3][mobile.settings.courseIndex][j2] > 0)
                ballBig.drawFrame(g, x - 16 + 7, l1 - 35, j2 + 1);
            x += step;
        }

        for(int l3 = 0; l3 < astringbuffer.length; l3++)
        {
            int i3 = 110;
            l1 += fontDim.getLineSpacing() << 1;
            fontDim.drawString(g, astringbuffer[l3], 110 - fontDim.areaWidth - 16 + 7, l1 + ballShadow.getHeight() - 35, 9216);
            for(int j3 = 0; j3 < 3; j3++)
            {
                ballShadow.draw(g, i3 - 16 + 7, l1 - 35);
                if(mobile.settings.medals[l3][mobile.settings.courseIndex][j3] > 0)
                    ballBig.drawFrame(g, i3 - 16 + 7, l1 - 35, j3 + 1);
                i3 += step;
            }

        }

        fontDim.setAreaSize(220, 161);
    }

    /**
     * Draws page 12: the product logo centred at the top, triangles on both sides when several
     * products exist, then the two store rows, each skipped when its flags make it unusable.
     */
    private void drawStore(Mobile mobile, Graphics g)
    {
        int i = creationHeader.getHeight();
        rowHeight = nonSelectRow.getHeight() + 4;
        FormattedText ibitmapfont = fontNormal;
        ibitmapfont.setAreaSize(200, listHeight);
        teamLogo.draw(g, 110, i, 17);
        if(Mobile.productCount > 1)
        {
            int arrowY = i + (teamLogo.getHeight() >> 1);
            drawTriangle(g, 0, 11, arrowY, 15, 30, 6);
            drawTriangle(g, 1, 209, arrowY, 15, 30, 10);
        }
        int k = i + (teamLogo.getHeight() + ibitmapfont.getLineSpacing());
        int l = (220 - selectRow.getWidth()) / 2;
        for(int i1 = 0; i1 < menuModel.getItemCount(); i1++)
        {
            // Row 0 needs hasBuyUri and a store mode other than 1; row 1 is hidden only when
            // hasCatUri is false and the store mode is 2; hidden rows take no space.
            if((i1 != 0 || Mobile.hasBuyUri[teamIndex] && mobile.storeMode != 1) && (i1 != 1 || Mobile.hasCatUri[teamIndex] || mobile.storeMode != 2))
            {
                FormattedText ibitmapfont2 = menuModel.getCurrent() == i1 ? fontNormal : fontDim;
                ImageFrame bitmapimage3 = menuModel.getCurrent() == i1 ? selectRow : nonSelectRow;
                bitmapimage3.draw(g, l, k);
                rowRenderers[i1].setWidth(bitmapimage3.getWidth() - 10);
                rowRenderers[i1].setMode(1);
                rowRenderers[i1].draw(g, ibitmapfont2, columnTexts[i1], (220 - (bitmapimage3.getWidth() - 10)) / 2, k + 2, 2304);
                k += rowHeight;
            }
        }

        ibitmapfont.setAreaSize(220, 161);
    }

    /**
     * Draws setup pages 7, 10, 11 and 13: a titled frame of label and value rows with arrows, rows
     * 0 to 3 showing golfer, course, profile and round or match type, and on page 10 with round
     * type 5 one extra row per hole. Page 11 adds the course info panel below.
     */
    private void drawSetupPage(Mobile mobile, Graphics g, int i)
    {
        rowCount = menuModel.getItemCount();
        int k;
        switch(i)
        {
        case 10:
            k = 33;
            // Round type 5 adds 18 hole rows and keeps the scroll; any other type resets the
            // scroll to the top.
            if(mobile.settings.roundType == 5)
            {
                rowCount += 18;
                break;
            }
            topRow = 0;
            break;

        case 11:
            k = 32;
            break;

        case 13:
            k = 304;
            break;

        default:
            k = 21;
            break;
        }
        drawTitledLabel(mobile, g, 220 - topBar.getWidth() >> 1, 0, k);
        int l1 = 0 + (topBar.getHeight() + headerPad);
        int i2 = fontNormal.getHeight() + 2;
        // With hole rows, visibleCount is the number of line heights that fit below the bar;
        // otherwise it equals the item count.
        if(i == 10 && mobile.settings.roundType == 5)
            visibleCount = (availableHeight - topBar.getHeight() - boxCorner.getHeight() / 2) / i2;
        else
            visibleCount = menuModel.getItemCount();
        if(visibleCount < rowCount)
        {
            if(topRow > 0)
                drawTriangle(g, 2, 219, l1, 8, 4, 24);
            if(topRow + visibleCount < rowCount)
                drawTriangle(g, 3, 219, l1 + visibleCount * i2, 8, 4, 24);
        }
        // cursorRow follows the model here, so the highlight bit is cursorRow - topRow within the
        // visible rows.
        cursorRow = menuModel.getCurrent();
        int k1 = marginX + 4 + headerPad;
        drawFrame(g, marginX, l1, 220 - (marginX << 1), i2, visibleCount, 1 << cursorRow - topRow);
        int y = l1 + ((boxCorner.getHeight() >> 1) + 1);
        for(int j2 = topRow; j2 < topRow + visibleCount; j2++)
        {
            valueBuffer.setLength(0);
            FormattedText ibitmapfont1;
            ImageFrame bitmapimage1;
            ImageFrame bitmapimage3;
            if(cursorRow == j2)
            {
                ibitmapfont1 = fontNormal;
                bitmapimage1 = arwLeft;
                bitmapimage3 = arwRight;
            } else
            {
                ibitmapfont1 = fontDim;
                bitmapimage1 = arwLeftInactive;
                bitmapimage3 = arwRightInactive;
            }
            int j3 = y + (fontNormal.getLineSpacing() >> 1);
            bitmapimage1.draw(g, labelWidth, j3, 6);
            bitmapimage3.draw(g, valueX, j3, 6);
            StringBuffer s;
            StringBuffer s2;
            if(j2 == 0)
            {
                s = menuModel.getText(mobile.localization, j2);
                s2 = mobile.getHeading(mobile.settings.golferIndex);
                // Locked golfers and courses are drawn in the dim font even when selected.
                if(!mobile.settings.golferUnlocked[mobile.settings.golferIndex])
                    ibitmapfont1 = fontDim;
            } else
            if(j2 == 1)
            {
                s = menuModel.getText(mobile.localization, j2);
                s2 = mobile.getHintText((int)mobile.settings.courseIndex);
                if(!mobile.settings.courseUnlocked[mobile.settings.courseIndex])
                    ibitmapfont1 = fontDim;
            } else
            if(j2 == 2)
            {
                s = menuModel.getText(mobile.localization, j2);
                s2 = mobile.getDialogText(mobile.settings.profileIndex);
            } else
            if(j2 == 3)
            {
                s = menuModel.getText(mobile.localization, j2);
                // Page 10 shows the round type and the other pages the match type, both through
                // commandText.
                if(i == 10)
                    s2 = mobile.commandText(mobile.settings.roundType);
                else
                    s2 = mobile.commandText(mobile.settings.matchType);
            } else
            {
                // remaining rows are single holes toggled through a bit mask
                int k3 = j2 - 3;
                // Row j2 is hole j2 - 3 and uses bit j2 - 4, the same bit changeValue flips; the
                // value shows text 28 when set and 29 otherwise.
                int l3 = 1 << k3 - 1;
                StringBuffer stringbuffer = mobile.localization.get(111);
                valueBuffer.append(stringbuffer);
                valueBuffer.append(" ");
                valueBuffer.append(k3);
                s = valueBuffer;
                if((mobile.settings.holeMask & l3) != 0)
                    s2 = mobile.localization.get(28);
                else
                    s2 = mobile.localization.get(29);
            }
            ibitmapfont1.drawString(g, s, k1, y, 2048);
            ScrollingLabel customfont = rowRenderers[j2];
            int l4 = valueWidth;
            int j4 = labelWidth + arwLeft.getWidth();
            customfont.setWidth(l4);
            customfont.draw(g, ibitmapfont1, s2, j4, y, 2048);
            y += i2;
        }

        switch(i)
        {
        case 7:
        case 10:
        case 13:
            return;

        case 11:
            drawCourseInfo(mobile, g, y, i2);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the info panel under page 11's rows: three medal slots down the left and the course
     * description flowed beside them, replaced by text 314 or 378 when the selected row's course
     * or golfer is locked.
     */
    private void drawCourseInfo(Mobile mobile, Graphics g, int i4, int j5)
    {
        int l2 = marginX + 3;
        int k4 = i4 + j5;
        PanelPainter.drawPanel(g, marginX, i4 + (boxCorner.getHeight() >> 1), 220 - (marginX << 1), 127 - i4 + 6, 0, 18);
        for(int i5 = 0; i5 < 3; i5++)
        {
            ballShadow.draw(g, l2, k4 + ballBig.getFrameHeight() - ballShadow.getHeight() - 10);
            if(mobile.settings.hasMedal(i5, mobile.settings.courseIndex))
                ballBig.drawFrame(g, l2, k4, i5 + 1);
            k4 += ballBig.getFrameHeight() + 5;
        }

        int l5 = l2 + (ballBig.getFrameWidth() + 10);
        fontDim.setAreaSize(220 - l5 - 20, listHeight);
        // With golfer and course both unlocked the description shows; a locked message shows only
        // while its row is selected, and the text then starts one line lower.
        if(mobile.settings.golferUnlocked[mobile.settings.golferIndex] && mobile.settings.courseUnlocked[mobile.settings.courseIndex])
            fontDim.setText(mobile.localization.get(Mobile.getItemCode(mobile.settings.courseIndex)));
        else
        if(!mobile.settings.courseUnlocked[mobile.settings.courseIndex] && menuModel.getCurrent() == 1)
        {
            i4 += fontDim.getLineSpacing();
            fontDim.setText(mobile.localization.get(314));
        } else
        if(!mobile.settings.golferUnlocked[mobile.settings.golferIndex] && menuModel.getCurrent() == 0)
        {
            i4 += fontDim.getLineSpacing();
            fontDim.setText(mobile.localization.get(378));
        } else
        {
            fontDim.setText(mobile.localization.get(Mobile.getItemCode(mobile.settings.courseIndex)));
        }
        fontDim.drawText(g, l5, i4, 0, fontDim.getLineSpacing() - 2);
        fontDim.setAreaSize(220, 161);
    }

    /**
     * Draws page 24 as a titled frame of centred items, the selected one in fontNormal.
     */
    private void drawConfirmMenu(Mobile mobile, Graphics g)
    {
        int i = creationHeader.getHeight() + 10;
        drawTitledLabel(mobile, g, 220 - topBar.getWidth() >> 1, i, 425);
        int j = i + (topBar.getHeight() + headerPad);
        int k = fontNormal.getHeight() + 2;
        drawFrame(g, marginX, j, 220 - (marginX << 1), k, menuModel.getItemCount(), 1 << menuModel.getCurrent());
        j += (boxCorner.getHeight() >> 1) + 1;
        for(int l = 0; l < menuModel.getItemCount(); l++)
        {
            FormattedText ibitmapfont1;
            if(menuModel.getCurrent() == l)
                ibitmapfont1 = fontNormal;
            else
                ibitmapfont1 = fontDim;
            int i1 = (220 - ibitmapfont1.stringWidth(menuModel.getText(mobile.localization, l))) / 2;
            ibitmapfont1.drawString(g, menuModel.getText(mobile.localization, l), i1, j, 2048);
            j += k;
        }

    }

    /**
     * Same layout as drawConfirmMenu, for page 2 with title 34.
     */
    private void drawModeMenu(Mobile mobile, Graphics g)
    {
        int i = creationHeader.getHeight() + 10;
        drawTitledLabel(mobile, g, 220 - topBar.getWidth() >> 1, i, 34);
        int j = i + (topBar.getHeight() + headerPad);
        int k = fontNormal.getHeight() + 2;
        drawFrame(g, marginX, j, 220 - (marginX << 1), k, menuModel.getItemCount(), 1 << menuModel.getCurrent());
        j += (boxCorner.getHeight() >> 1) + 1;
        for(int l = 0; l < menuModel.getItemCount(); l++)
        {
            FormattedText ibitmapfont1;
            if(menuModel.getCurrent() == l)
                ibitmapfont1 = fontNormal;
            else
                ibitmapfont1 = fontDim;
            int i1 = (220 - ibitmapfont1.stringWidth(menuModel.getText(mobile.localization, l))) / 2;
            ibitmapfont1.drawString(g, menuModel.getText(mobile.localization, l), i1, j, 2048);
            j += k;
        }

    }

    /**
     * Draws the creator page: a header with text 381, the variant row showing text 355 + attrA,
     * six colour rows of swatches from the current variant's palettes, a highlight bar and active
     * arrows on the selected row, and the player sprite at the lower right.
     */
    private void drawCreator(Mobile mobile, Graphics g)
    {
        FormattedText ibitmapfont = fontLabel;
        playerHeader.draw(g, 45, -5);
        rowRenderers[0].setWidth(playerHeader.getWidth() - 20);
        rowRenderers[0].setMode(1);
        rowRenderers[0].draw(g, ibitmapfont, mobile.localization.get(381), 60, -3, 2304);
        for(int k1 = 0; k1 < menuModel.getItemCount(); k1++)
        {
            FormattedText ibitmapfont2;
            ImageFrame bitmapimage;
            ImageFrame bitmapimage2;
            if(menuModel.getCurrent() == k1)
            {
                ibitmapfont2 = fontSelected;
                bitmapimage = arwLeft;
                bitmapimage2 = arwRight;
                g.setColor(82, 126, 155);
                // Row 0 sits at y 18; row k of 1 or more has its bar at 33 + 21 * (k - 1), row 2
                // at 54, with its text 4 pixels and arrows 7 pixels below the bar top.
                if(k1 == 0)
                    g.fillRect(49, 18, 97, 15);
                else
                    g.fillRect(49, 63 + 21 * (k1 - 1) - 30, 97, 21);
            } else
            {
                ibitmapfont2 = fontLabel;
                bitmapimage = arwLeftInactive;
                bitmapimage2 = arwRightInactive;
            }
            if(k1 != 0)
                ibitmapfont2.drawString(g, menuModel.getText(mobile.localization, k1), 61, 67 + 21 * (k1 - 1) - 30, 2304);
            if(k1 == 0)
            {
                bitmapimage.draw(g, 53, 23, 20);
                bitmapimage2.draw(g, 139, 23, 20);
            } else
            {
                bitmapimage.draw(g, 53, 70 + 21 * (k1 - 1) - 30, 20);
                bitmapimage2.draw(g, 139, 70 + 21 * (k1 - 1) - 30, 20);
            }
            if(k1 == 0)
            {
                ibitmapfont2.drawString(g, mobile.localization.get(355 + attrA), 61, 18, 2304);
            } else
            if(k1 == 1)
            {
                // Rows 1, 4, 5 and 6 have three swatches; rows 2 and 3 have six and scroll.
                drawSwatches(g, 99, 67 + 21 * (k1 - 1) - 30, 3, rowScrollA, attrB, paletteA[attrA]);
            } else
            if(k1 == 2)
            {
                drawSwatches(g, 99, 67 + 21 * (k1 - 1) - 30, 6, rowScrollB, attrC, paletteB[attrA]);
            } else
            if(k1 == 3)
            {
                drawSwatches(g, 99, 67 + 21 * (k1 - 1) - 30, 6, rowScrollC, attrD, paletteC[attrA]);
            } else
            if(k1 == 4)
            {
                drawSwatches(g, 99, 67 + 21 * (k1 - 1) - 30, 3, rowScrollD, attrE, paletteD[attrA]);
            } else
            if(k1 == 5)
            {
                drawSwatches(g, 99, 67 + 21 * (k1 - 1) - 30, 3, rowScrollE, attrF, paletteE[attrA]);
            } else
            if(k1 == 6)
                drawSwatches(g, 99, 67 + 21 * (k1 - 1) - 30, 3, rowScrollF, attrG, paletteF[attrA]);
        }

        if(playerSprite != null)
            playerSprite.draw(g, 208, 130);
    }

    /**
     * Draws up to three 10-pixel swatches starting from index l, 13 pixels apart from x 99,
     * outlined in yellow when the swatch index equals the selection i1 and in black otherwise.
     */
    private static void drawSwatches(Graphics g, int i, int j, int k, int l, int i1, int ai[][])
    {
        int j1 = Math.min(k, 3);
        for(int k1 = 0; k1 < j1; k1++)
        {
            int l1 = 99 + k1 * 13;
            g.setColor(ai[l + k1][0], ai[l + k1][1], ai[l + k1][2]);
            g.fillRect(l1, j, 10, 10);
            if(l + k1 == i1)
                g.setColor(255, 255, 0);
            else
                g.setColor(0, 0, 0);
            g.drawRect(l1, j, 10, 10);
        }

    }

    /**
     * Draws page 8 like the main page, but row 3 is skipped unless a game view is available and
     * resumeState is not 1, and shows text 299 instead of its label when resumeState is 5.
     */
    private void drawPauseMenu(Mobile mobile, Graphics g)
    {
        tigerImage.draw(g, 220, 161, 40);
        rowCount = menuModel.getItemCount();
        // rowHeight was set by enterMenu for this page.
        visibleCount = listHeight / rowHeight;
        int top = headerImage.getHeight() + 10;
        int l = visibleCount * rowHeight;
        drawScrollArrows(g, top, l, visibleCount, rowCount, topRow);
        int k1 = topRow - 1;
        int i = top;
        while(i + rowHeight <= top + l && k1 < rowCount - 1)
        {
            k1++;
            if(mobile.gameView.isAvailable() && mobile.settings.resumeState != 1 || k1 != 3)
            {
                StringBuffer stringbuffer;
                if(3 == k1 && mobile.settings.resumeState == 5)
                    stringbuffer = mobile.localization.get(299);
                else
                    stringbuffer = menuModel.getText(mobile.localization, k1);
                if(menuModel.getCurrent() == k1)
                {
                    selectRow.draw(g, 21, i);
                    rowRenderers[k1].setWidth(selectRow.getWidth() - 10);
                    rowRenderers[k1].setMode(0);
                    rowRenderers[k1].draw(g, fontSelected, stringbuffer, 26, i + (selectRow.getHeight() - fontSelected.getTextHeight(stringbuffer) >> 1), 2304);
                } else
                {
                    nonSelectRow.draw(g, 7, i);
                    rowRenderers[k1].setWidth(nonSelectRow.getWidth() - 10);
                    rowRenderers[k1].setMode(1);
                    // Unselected text is centred using the selected image and font heights.
                    rowRenderers[k1].draw(g, fontLabel, stringbuffer, 12, i + (selectRow.getHeight() - fontSelected.getTextHeight(stringbuffer) >> 1), 2304);
                }
                i += rowHeight;
            }
        }
    }

    /**
     * Draws pages 15 and 19 as image rows centred vertically in listHeight; page 15 also moves the
     * block down by the menu header height.
     */
    private void drawCenteredMenu(Mobile mobile, Graphics g)
    {
        int i = creationHeader.getHeight() + 10;
        rowCount = menuModel.getItemCount();
        if(menuModel.index == 15)
            i += headerImage.getHeight();
        visibleCount = listHeight / rowHeight;
        if(visibleCount > rowCount)
            visibleCount = rowCount;
        int k = visibleCount * rowHeight;
        // With listHeight 90 and three 20-pixel rows the block starts 15 pixels below the top.
        int start = i + ((listHeight >> 1) - (k >> 1));
        drawScrollArrows(g, start, k, visibleCount, rowCount, topRow);
        int j1 = topRow - 1;
        int k1 = (220 - selectRow.getWidth()) / 2;
        for(int y = start; y + rowHeight <= start + k && j1 < rowCount - 1; y += rowHeight)
        {
            j1++;
            StringBuffer stringbuffer = menuModel.getText(mobile.localization, j1);
            FormattedText ibitmapfont = fontLabel;
            ImageFrame bitmapimage = nonSelectRow;
            if(menuModel.getCurrent() == j1)
            {
                ibitmapfont = fontSelected;
                bitmapimage = selectRow;
            }
            bitmapimage.draw(g, k1, y);
            rowRenderers[j1].setWidth(bitmapimage.getWidth() - 10);
            rowRenderers[j1].setMode(1);
            rowRenderers[j1].draw(g, ibitmapfont, stringbuffer, k1 + 5, y + (bitmapimage.getHeight() - ibitmapfont.getTextHeight(stringbuffer) >> 1), 2304);
        }

    }

    private int computeAvailableHeight(int i)
    {
        // Screen height 161 minus the page header and 44 pixels of margins; a 30-pixel header
        // leaves 87.
        int j = 161 - (i != 0 && i != 8 ? creationHeader.getHeight() : headerImage.getHeight()) - 10 - 34;
        return j;
    }

    /**
     * Runs the selected item's action and, when doAction returns true, opens the item's target
     * page.
     */
    private boolean selectItem(Mobile mobile)
    {
        int i = menuModel.getSelectAction();
        int j = menuModel.getSelectTarget();
        if(doAction(mobile, i))
            pushMenu(mobile, j);
        return true;
    }

    /**
     * Runs command slot i's action and opens its target page when doAction returns true; pushMenu
     * ignores target -1. On the store, slot 1 does nothing on the buy row when the product has no
     * buy link.
     */
    private boolean handleNavigate(Mobile mobile, int i)
    {
        if(i == 1 && menuModel.index == 12 && menuModel.getCurrent() == 0 && !Mobile.hasBuyUri[teamIndex])
            return true;
        int j = menuModel.getCommandAction(i);
        int k = menuModel.getCommandTarget(i);
        if(doAction(mobile, j))
            pushMenu(mobile, k);
        return true;
    }

    /**
     * Hands over to the game view in a mode chosen by the action: 1, 7, 9 and 16 map directly and
     * 8 uses the course menu page's selection. Every action except 9 first saves the current
     * profile as savedProfileIndex.
     */
    private void startGame(Mobile mobile, int i)
    {
        if(i != 9)
            mobile.settings.savedProfileIndex = mobile.settings.profileIndex;
        switch(i)
        {
        case 1:
            showGame(mobile, 11);
            return;

        case 7:
            // Round type 5 with no holes selected cannot start, so a dialog is shown instead.
            if(mobile.settings.holeMask == 0 && mobile.settings.roundType == 5)
            {
                mobile.dialog.setup(5, 214, 9, 0);
                mobile.canvas.show(mobile.dialog, 2);
                return;
            }
            showGame(mobile, 10);
            return;

        case 8:
            switch(mobile.courseMenu.menus[mobile.settings.courseMenuPage].selected)
            {
            case 0:
                showGame(mobile, 13);
                return;

            case 1:
                showGame(mobile, 15);
                return;

            case 2:
                showGame(mobile, 16);
                return;

            case 3:
                showGame(mobile, 14);
                return;

            case 4:
                mobile.settings.courseMenuPage = 0;
                showGame(mobile, 17);
                break;
            }
            return;

        case 9:
            showGame(mobile, 12);
            return;

        case 16:
            showGame(mobile, 14);
            break;
        }
    }

    /**
     * Performs a menu action and returns whether the caller should go on to open the target page.
     * Actions that first need a dialog or start a download themselves, such as the start actions
     * during first run, 17 and 24, return false.
     */
    private boolean doAction(Mobile mobile, int i)
    {
        switch(i)
        {
        case -1:
            return true;

        // Action 0 is back; leaving page 11 restores the saved course, and when the history
        // empties the menu closes.
        case 0:
            if(((Integer)screenStack.peek()).intValue() == 11)
            {
                byte course = mobile.settings.courseIndex = mobile.settings.savedCourse;
                if(mobile.settings.courseUnlocked[course])
                    mobile.courseMenu.select(course);
            }
            if(!popMenu(mobile))
                mobile.canvas.closeMenu();
            break;

        case 1:
            // On the main page a locked golfer or course falls back to 0 or 2 before starting;
            // before first run is done, dialog 27 is shown and onMenuResult starts the game later.
            if(menuModel.index == 0)
            {
                if(!mobile.settings.golferUnlocked[mobile.settings.golferIndex])
                    mobile.settings.golferIndex = 0;
                if(!mobile.settings.courseUnlocked[mobile.settings.courseIndex])
                    mobile.settings.courseIndex = 2;
                if(mobile.settings.firstRunDone != 1)
                {
                    mobile.dialog.setup(5, 215, 12, 4);
                    mobile.canvas.show(mobile.dialog, 27, new Integer(i));
                    return false;
                }
                startGame(mobile, i);
                break;
            }
            // falls through

        case 7:
        case 8:
        case 16:
            // The other start actions refuse a locked golfer or course.
            if(!mobile.settings.golferUnlocked[mobile.settings.golferIndex] || !mobile.settings.courseUnlocked[mobile.settings.courseIndex])
            {
                mobile.dialog.setup(5, 218, 12, 14);
                mobile.canvas.show(mobile.dialog, 0);
                return false;
            }
            if(mobile.settings.firstRunDone != 1)
            {
                mobile.dialog.setup(5, 215, 12, 4);
                mobile.canvas.show(mobile.dialog, 27, new Integer(i));
                return false;
            }
            startGame(mobile, i);
            break;

        case 2:
            mobile.dialog.setup(5, 207, 12, 4);
            mobile.canvas.show(mobile.dialog, 8);
            break;

        case 3:
            selectItem(mobile);
            break;

        case 4:
            mobile.dialog.setup(5, 213, 7, 4);
            mobile.canvas.show(mobile.dialog, 4);
            break;

        case 5:
            mobile.dialog.setup(5, 210, 7, 4);
            mobile.canvas.show(mobile.dialog, 5);
            break;

        case 6:
            mobile.settings.profileIndex = mobile.settings.savedProfileIndex;
            showGame(mobile, 9);
            break;

        case 9:
            if(mobile.settings.firstRunDone != 1)
            {
                mobile.dialog.setup(5, 215, 12, 4);
                mobile.canvas.show(mobile.dialog, 27, new Integer(i));
                return false;
            }
            startGame(mobile, i);
            break;

        case 10:
            // Action 10 quits the running game: shot data and sound are released, the scene freed,
            // the session reset to state 5, and the main page opened.
            mobile.active = true;
            GameView view = mobile.gameView;
            if(view.game.shot != null)
            {
                ShotController shot = view.game.shot;
                shot.data = null;
                shot.frames = null;
                if(shot.sound != null)
                {
                    shot.sound.close();
                    shot.sound = null;
                }
            }
            if(mobile.gameView.game.scene != null)
                mobile.gameView.game.scene.release();
            mobile.session.reset();
            mobile.session.state = 5;
            System.gc();
            openMainMenu(mobile);
            break;

        case 11:
            // Action 11 remembers which row asked for the download.
            downloadChoice = menuModel.getCurrent();
            return startDownload(mobile);

        case 12:
            // Action 12 commits the option copies, reloads language text when it changed, leaves
            // the page and saves.
            mobile.settings.musicEnabled = musicOn;
            mobile.settings.vibrationEnabled = vibrationOn;
            mobile.settings.option3 = option3On;
            mobile.settings.units = option6On;
            mobile.settings.option5 = option5On;
            mobile.settings.option4 = option4On;
            if(mobile.settings.language != difficulty)
            {
                mobile.settings.language = difficulty;
                versionAdded = false;
                mobile.reloadLanguage();
            }
            if(!popMenu(mobile))
                mobile.canvas.closeMenu();
            return mobile.settings.save();

        case 13:
            // Action 13 discards option edits by reloading them, stopping or reloading music to
            // match the saved setting.
            musicOn = mobile.settings.musicEnabled;
            if(musicOn == 0)
            {
                ResourceManager.getScreen().reset();
                ResourceManager.getScreen().stopMusic();
            } else
            {
                GameScreen.loadMusic();
            }
            vibrationOn = mobile.settings.vibrationEnabled;
            option3On = mobile.settings.option3;
            option6On = mobile.settings.units;
            difficulty = mobile.settings.language;
            option5On = mobile.settings.option5;
            option4On = mobile.settings.option4;
            if(!popMenu(mobile))
                mobile.canvas.closeMenu();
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
            mobile.initStore();
            if(mobile.storeMode != 2 && (mobile.storeMode != 3 || !Mobile.hasBuyUri[teamIndex]))
            {
                mobile.dialog.setup(5, 288, 12, 14);
                mobile.canvas.show(mobile.dialog);
            } else
            {
                mobile.dialog.setup(5, 372, 12, 4);
                mobile.canvas.show(mobile.dialog, 29);
            }
            return false;

        case 28:
            int k = menuModel.getCurrent();
            // Action 28 opens the online forms: with a pending sync it asks first and result 32
            // continues, otherwise row 0 or 1 opens page 16 or 17 and other rows fall into action
            // 20.
            if(mobile.settings.syncState != 0)
            {
                mobile.dialog.setup(5, 396, 7, 17);
                mobile.canvas.show(mobile.dialog, 32, new Integer(k));
                break;
            }
            if(k == 0)
                return pushMenu(mobile, 16);
            if(k == 1)
                return pushMenu(mobile, 17);
            // falls through

        case 20:
            mobile.dialog.setup(5, 412, -1, 20);
            mobile.canvas.show(mobile.dialog, 39);
            break;

        case 21:
            mobile.dialog.setup(5, 412, -1, 20);
            mobile.canvas.show(mobile.dialog, 40);
            break;

        case 22:
            // Action 22 stores the creator attributes, pauses input and plays the save animation;
            // onStateChange returns to the previous page when it ends.
            mobile.settings.gender = attrA;
            mobile.settings.skinTone = attrB;
            mobile.settings.hairColor = attrC;
            mobile.settings.shirtColor = attrD;
            mobile.settings.pantsColor = attrE;
            mobile.settings.hatColor = attrF;
            mobile.settings.shoeColor = attrG;
            menuPaused = true;
            mobile.settings.save();
            playerSprite.post("back");
            break;

        case 23:
            menuPaused = true;
            saveAppearance();
            menuPaused = false;
            break;

        case 24:
            mobile.initStore();
            if(mobile.storeMode != 2 && (mobile.storeMode != 3 || !Mobile.hasCatUri[teamIndex]))
            {
                mobile.dialog.setup(5, 288, 12, 14);
                mobile.canvas.show(mobile.dialog);
            } else
            {
                mobile.dialog.setup(5, 372, 12, 4);
                mobile.canvas.show(mobile.dialog, 29);
                selectionIndex = 1;
            }
            return false;

        case 25:
            mobile.canvas.removeScreen(mobile.canvas.getPrevious());
            mobile.canvas.show(mobile.handler);
            openMainMenu(mobile);
            break;

        case 27:
            if(mobile.settings.syncState == 0)
            {
                mobile.dialog.setup(5, 394, 19, 0);
                mobile.canvas.show(mobile.dialog, 0);
                break;
            }
            mobile.dialog.setup(5, 397, 7, 4);
            mobile.canvas.show(mobile.dialog, 33);
            break;

        case 31:
            // Action 31 snapshots the stored appearance, builds the sprite from it and then acts
            // as back.
            savedAttrA = mobile.settings.gender;
            savedAttrB = mobile.settings.skinTone;
            savedAttrC = mobile.settings.hairColor;
            savedAttrD = mobile.settings.shirtColor;
            savedAttrE = mobile.settings.pantsColor;
            savedAttrF = mobile.settings.hatColor;
            savedAttrG = mobile.settings.shoeColor;
            loadPlayerSprite();
            doAction(mobile, 0);
            break;

        case 32:
            mobile.canvas.show(mobile.onlineScreen, 6);
            break;

        case 33:
            mobile.courseView.apply();
            if(!popMenu(mobile))
                mobile.canvas.closeMenu();
            break;

        case 34:
            int textId = 420;
            int resultId = 36;
            // Action 34 confirms deleting the highlighted entry; before first run is done,
            // deleting the saved golfer or course uses text 424 and result 37, which also marks
            // first run done.
            int choice = choiceIndices[cursorRow];
            if(mobile.settings.firstRunDone != 1 && (choice >= 100 && mobile.settings.savedCourse == choice - 100 || mobile.settings.savedGolfer == choice))
            {
                textId = 424;
                resultId = 37;
            }
            mobile.dialog.setup(6, textId, 7, 5, 0, choiceTexts[cursorRow]);
            mobile.canvas.show(mobile.dialog, resultId, new Integer(choice));
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * Opens page i on top of the history and enters it; -1 means no target and returns false.
     */
    public final boolean pushMenu(Mobile mobile, int i)
    {
        if(i == -1)
            return false;
        screenStack.push(new Integer(i));
        menuModel.select(i);
        enterMenu(mobile, i);
        return true;
    }

    /**
     * Resets per-page state and recomputes layout for page i: cursor, multi-tap state and
     * renderers are cleared, label and value columns are measured from the page's labels, and
     * listHeight, rowHeight and page data are set per page. Input pages start on item 0 with the
     * caret after the text, and commands are refreshed.
     */
    private boolean enterMenu(Mobile mobile, int i)
    {
        menuPaused = false;
        mobile.useAltFont = menuPaused;
        topRow = 0;
        cursorRow = 0;
        lastKey = -1;
        keyRepeat = 0;
        rowHeight = 0;
        for(int j = 0; j < rowRenderers.length; j++)
        {
            rowRenderers[j].reset();
            rowRenderers[j].setMode(2);
        }

        labelWidth = 0;
        MenuPage menuinfo = menuModel.menus[i];
        for(int k = 0; k < menuinfo.items.size(); k++)
        {
            StringBuffer s = menuModel.getText(mobile.localization, k);
            if(s != null)
            {
                int l = fontNormal.stringWidth(s);
                if(l > labelWidth)
                    labelWidth = l;
            }
        }

        // A widest label of 80 with marginX 10 and headerPad 5 gives 99, capped at 110 + marginX,
        // plus 4 is 103; with 8-pixel arrows valueX is 193 and valueWidth 82.
        labelWidth += marginX + 4 + headerPad;
        if(labelWidth > 110 + marginX)
            labelWidth = 110 + marginX;
        labelWidth += 4;
        valueX = 220 - arwRight.getWidth() - marginX - 4 - headerPad;
        valueWidth = valueX - labelWidth - arwLeft.getWidth();
        availableHeight = computeAvailableHeight(i);
        if(rowPainterA == null)
            rowPainterA = new ScrollingLabel();
        if(rowPainterB == null)
            rowPainterB = new ScrollingLabel();
        if(rowPainterC == null)
            rowPainterC = new ScrollingLabel();
        switch(i)
        {
        case 0:
            // After first run item 0 is hidden, so the list starts on row 1 and has one row fewer.
            if(mobile.settings.firstRunDone == 1)
            {
                topRow = 1;
                cursorRow = 1;
            }
            menuModel.menus[0].selected = cursorRow;
            int i1 = menuModel.getItemCount();
            if(mobile.settings.firstRunDone == 1)
                i1--;
            rowHeight = nonSelectRow.getHeight() + 4;
            listHeight = i1 * rowHeight;
            if(listHeight > availableHeight)
                listHeight = availableHeight;
            if(playRequested && musicOn == 1)
            {
                GameScreen.loadMusic();
                playRequested = false;
            }
            break;

        case 1:
            listHeight = menuModel.getItemCount() * fontNormal.getLineSpacing();
            break;

        case 3:
            scrollIndex = 0;
            listHeight = availableHeight - (fontNormal.getLineSpacing() << 1);
            break;

        case 4:
            listHeight = availableHeight - fontNormal.getLineSpacing();
            break;

        case 5:
            listHeight = availableHeight - fontNormal.getLineSpacing();
            break;

        case 6:
        case 14:
            titleVal = null;
            bodyText = null;
            versionText = null;
            listHeight = availableHeight - fontDim.getLineSpacing();
            break;

        case 7:
            int k1 = valueX - labelWidth - arwRight.getWidth();
            rowPainterA.setWidth(k1);
            listHeight = menuModel.getItemCount() * fontNormal.getLineSpacing();
            menuModel.menus[7].selected = cursorRow;
            break;

        case 8:
            int j1 = menuModel.getItemCount();
            // Row 0 of the pause page is hidden when no game view is available or resumeState is
            // 1.
            if(!mobile.gameView.isAvailable() || mobile.settings.resumeState == 1)
            {
                topRow = 1;
                cursorRow = 1;
                j1--;
            }
            menuModel.menus[8].selected = cursorRow;
            rowHeight = nonSelectRow.getHeight() + 4;
            listHeight = j1 * rowHeight;
            if(listHeight > availableHeight)
                listHeight = availableHeight;
            break;

        case 9:
            mobile.courseView.open(mobile);
            break;

        case 10:
            int l1 = valueX - labelWidth - arwRight.getWidth();
            rowPainterA.setWidth(l1);
            menuModel.menus[10].selected = cursorRow;
            if(mobile.settings.roundType == 5)
            {
                listHeight = availableHeight;
                break;
            }
            listHeight = menuModel.getItemCount() * fontNormal.getLineSpacing();
            break;

        case 11:
            int i2 = valueX - labelWidth - arwRight.getWidth();
            rowPainterA.setWidth(i2);
            menuModel.menus[11].selected = cursorRow;
            if(mobile.settings.courseUnlocked[mobile.settings.courseIndex])
                mobile.courseMenu.select(mobile.settings.courseIndex);
            listHeight = availableHeight;
            break;

        case 12:
            listHeight = availableHeight;
            teamIndex = 0;
            selectionIndex = menuModel.getCurrent();
            loadTeam(mobile);
            break;

        case 13:
            int j2 = valueX - labelWidth - arwRight.getWidth();
            rowPainterA.setWidth(j2);
            rowPainterB.setWidth(j2);
            rowPainterC.setWidth(j2);
            listHeight = menuModel.getItemCount() * fontNormal.getLineSpacing();
            menuModel.menus[13].selected = cursorRow;
            break;

        case 15:
            // Passwords are cleared whenever page 15 opens.
            if(mobile.settings.registerPassword.length() > 0)
                mobile.settings.registerPassword.delete(0, mobile.settings.registerPassword.length());
            if(mobile.settings.loginPassword.length() > 0)
                mobile.settings.loginPassword.delete(0, mobile.settings.loginPassword.length());
            topRow = 0;
            cursorRow = 0;
            int k2 = menuModel.getItemCount();
            menuModel.menus[15].selected = cursorRow;
            rowHeight = nonSelectRow.getHeight() + 4;
            listHeight = k2 * rowHeight;
            if(listHeight > availableHeight)
                listHeight = availableHeight;
            break;

        case 16:
            listHeight = menuModel.getItemCount() * (fontNormal.getHeight() + 5);
            if(listHeight > availableHeight)
                listHeight = availableHeight;
            break;

        case 17:
            listHeight = menuModel.getItemCount() * (fontNormal.getHeight() + 5);
            if(listHeight > availableHeight)
                listHeight = availableHeight;
            break;

        case 18:
            rowHeight = 21;
            // Page 18 loads the stored appearance and the real swatch colours: each row reads
            // consecutive red, green, blue triplets from the pal.bin palette, variant 1 starting
            // 72 bytes after variant 0.
            if(savedAttrA != -1)
            {
                listHeight = availableHeight;
                attrB = mobile.settings.skinTone;
                attrC = mobile.settings.hairColor;
                attrD = mobile.settings.shirtColor;
                attrA = mobile.settings.gender;
                attrE = mobile.settings.pantsColor;
                attrF = mobile.settings.hatColor;
                attrG = mobile.settings.shoeColor;
                menuPaused = true;
                byte abyte0[] = Storage.loadBytes("/pal.bin");
                byte ai0[] = ImageFrame.readPalette(abyte0, 50);
                for(int i6 = 0; i6 < 6; i6++)
                {
                    paletteB[0][i6][0] = 0xff & ai0[0 + i6 * 3];
                    paletteB[0][i6][1] = 0xff & ai0[0 + i6 * 3 + 1];
                    paletteB[0][i6][2] = 0xff & ai0[0 + i6 * 3 + 2];
                    paletteB[1][i6][0] = 0xff & ai0[72 + i6 * 3];
                    paletteB[1][i6][1] = 0xff & ai0[72 + i6 * 3 + 1];
                    paletteB[1][i6][2] = 0xff & ai0[72 + i6 * 3 + 2];
                }

                for(int l2 = 0; l2 < 6; l2++)
                {
                    paletteC[0][l2][0] = 0xff & ai0[18 + l2 * 3];
                    paletteC[0][l2][1] = 0xff & ai0[18 + l2 * 3 + 1];
                    paletteC[0][l2][2] = 0xff & ai0[18 + l2 * 3 + 2];
                    paletteC[1][l2][0] = 0xff & ai0[90 + l2 * 3];
                    paletteC[1][l2][1] = 0xff & ai0[90 + l2 * 3 + 1];
                    paletteC[1][l2][2] = 0xff & ai0[90 + l2 * 3 + 2];
                }

                for(int i3 = 0; i3 < 3; i3++)
                {
                    paletteA[0][i3][0] = 0xff & ai0[36 + i3 * 3];
                    paletteA[0][i3][1] = 0xff & ai0[36 + i3 * 3 + 1];
                    paletteA[0][i3][2] = 0xff & ai0[36 + i3 * 3 + 2];
                    paletteA[1][i3][0] = 0xff & ai0[108 + i3 * 3];
                    paletteA[1][i3][1] = 0xff & ai0[108 + i3 * 3 + 1];
                    paletteA[1][i3][2] = 0xff & ai0[108 + i3 * 3 + 2];
                }

                for(int j3 = 0; j3 < 3; j3++)
                {
                    paletteE[0][j3][0] = 0xff & ai0[45 + j3 * 3];
                    paletteE[0][j3][1] = 0xff & ai0[45 + j3 * 3 + 1];
                    paletteE[0][j3][2] = 0xff & ai0[45 + j3 * 3 + 2];
                    paletteE[1][j3][0] = 0xff & ai0[117 + j3 * 3];
                    paletteE[1][j3][1] = 0xff & ai0[117 + j3 * 3 + 1];
                    paletteE[1][j3][2] = 0xff & ai0[117 + j3 * 3 + 2];
                }

                for(int k3 = 0; k3 < 3; k3++)
                {
                    paletteF[0][k3][0] = 0xff & ai0[54 + k3 * 3];
                    paletteF[0][k3][1] = 0xff & ai0[54 + k3 * 3 + 1];
                    paletteF[0][k3][2] = 0xff & ai0[54 + k3 * 3 + 2];
                    paletteF[1][k3][0] = 0xff & ai0[126 + k3 * 3];
                    paletteF[1][k3][1] = 0xff & ai0[126 + k3 * 3 + 1];
                    paletteF[1][k3][2] = 0xff & ai0[126 + k3 * 3 + 2];
                }

                for(int l3 = 0; l3 < 3; l3++)
                {
                    paletteD[0][l3][0] = 0xff & ai0[63 + l3 * 3];
                    paletteD[0][l3][1] = 0xff & ai0[63 + l3 * 3 + 1];
                    paletteD[0][l3][2] = 0xff & ai0[63 + l3 * 3 + 2];
                    paletteD[1][l3][0] = 0xff & ai0[135 + l3 * 3];
                    paletteD[1][l3][1] = 0xff & ai0[135 + l3 * 3 + 1];
                    paletteD[1][l3][2] = 0xff & ai0[135 + l3 * 3 + 2];
                }

                menuPaused = false;
                saveAppearance();
            }
            break;

        case 20:
            mobile.settings.inputText.setLength(0);
            listHeight = availableHeight;
            break;

        case 23:
            // Page 23 lists the golfer and course files present in storage, six slots each; with
            // none it goes back and shows a dialog.
            Vector vector = new Vector();
            Vector vector1 = new Vector();
            for(int k = 0; k < 6; k++)
            {
                StringBuffer stringbuffer = new StringBuffer();
                mobile.settings.getGolferFileName(k, stringbuffer, true);
                if(stringbuffer.length() != 0 && Storage.exists(new String(stringbuffer)))
                    vector.addElement(new Integer(k));
            }

            for(int l = 0; l < 6; l++)
            {
                StringBuffer stringbuffer1 = new StringBuffer();
                Track.getFileName(l, stringbuffer1, true);
                if(stringbuffer1.length() != 0 && Storage.exists(new String(stringbuffer1)))
                    vector1.addElement(new Integer(l));
            }

            choiceCount = vector.size() + vector1.size();
            if(choiceCount == 0)
            {
                popMenu(mobile);
                mobile.dialog.setup(5, 423, 19, 0);
                mobile.canvas.show(mobile.dialog);
                break;
            }
            choiceTexts = new StringBuffer[choiceCount];
            choiceIndices = new int[choiceCount];
            int n = 0;
            for(int l4 = 0; l4 < vector.size(); l4++)
            {
                choiceTexts[n] = mobile.getHeading(((Integer)vector.elementAt(l4)).intValue());
                choiceIndices[n] = ((Integer)vector.elementAt(l4)).intValue();
                n++;
            }

            // course entries are offset by 100 to tell them apart from golfers
            for(int k4 = 0; k4 < vector1.size(); k4++)
            {
                choiceTexts[n] = mobile.getButtonText(((Integer)vector1.elementAt(k4)).intValue());
                choiceIndices[n] = ((Integer)vector1.elementAt(k4)).intValue() + 100;
                n++;
            }

            rowHeight = fontNormal.getHeight() + 4;
            listHeight = availableHeight;
            cursorRow = 0;
            break;

        case 19:
        case 24:
            listHeight = availableHeight;
            rowHeight = nonSelectRow.getHeight() + 4;
            break;

        default:
            listHeight = menuModel.getItemCount() * fontNormal.getLineSpacing();
            if(listHeight > availableHeight)
                listHeight = availableHeight;
            break;
        }
        if(isInputMenu(i))
        {
            menuModel.setCurrent(0);
            caretPos = (byte)Math.max(0, Math.min(getInputBuffer(mobile, i, menuModel.getCurrent()).length(), maxCaretLength(i, menuModel.getCurrent()) - 1));
            lastKey = -1;
            keyRepeat = 0;
        }
        updateCommands(mobile);
        // Entering the main page also rechecks golfers and courses.
        if(i == 0)
        {
            mobile.settings.checkGolfers();
            mobile.settings.checkCourses();
        }
        return true;
    }

    /**
     * Drops the current page and re-enters the one below; returns false when the history is empty
     * so callers close the menu.
     */
    private boolean popMenu(Mobile mobile)
    {
        screenStack.pop();
        if(screenStack.empty())
            return false;
        menuModel.select(((Integer)screenStack.peek()).intValue());
        enterMenu(mobile, menuModel.index);
        return true;
    }
    
    /**
     * Up or key 2.
     */
    private static boolean isPrevKey(int i)
    {
        if(i == 1 || i == 1 + 49)
            return true;
        else
            return false;
    }
    
    /**
     * Down or key 8.
     */
    private static boolean isNextKey(int i)
    {
        if(i == 6 || i == 6 + 50)
            return true;
        else
            return false;
    }

    /**
     * Steps j left (LEFT or key 4) or right (RIGHT or key 6) within 0 to k - 1 with wrap-around;
     * with k 3 and j 0, left gives 2. Other keys return j unchanged, and the key is stored in
     * lastKey.
     */
    private byte cycle(int i, int j, int k)
    {
        lastKey = (byte)i;
        switch(i)
        {
        default:
            break;

        case 2:
        case 2 + 50:
            j--;
            if(j == -1)
                j = k - 1;
            break;

        case 5:
        case 5 + 49:
            j++;
            if(j == k)
                j = 0;
            break;
        }
        return (byte)j;
    }

    /**
     * Cycles the course over six slots; unless gamEnabled is set, it keeps stepping the same way
     * until it lands on an unlocked course.
     */
    private void cycleCourse(Mobile mobile, int i)
    {
        mobile.settings.courseIndex = cycle(i, mobile.settings.courseIndex, 6);
        if(mobile.gamEnabled || mobile.settings.courseUnlocked[mobile.settings.courseIndex])
            return;
        for(; !mobile.settings.courseUnlocked[mobile.settings.courseIndex]; mobile.settings.courseIndex = cycle(i, mobile.settings.courseIndex, 6));
    }

    /**
     * Cycles the golfer over six slots, skipping locked golfers the same way unless gamEnabled is
     * set.
     */
    private void cycleGolfer(Mobile mobile, int i)
    {
        mobile.settings.golferIndex = cycle(i, mobile.settings.golferIndex, 6);
        if(mobile.gamEnabled || mobile.settings.golferUnlocked[mobile.settings.golferIndex])
            return;
        for(; !mobile.settings.golferUnlocked[mobile.settings.golferIndex]; mobile.settings.golferIndex = cycle(i, mobile.settings.golferIndex, 6));
    }

    /**
     * Rewrites command slot 1 of the current page to match the selection: on the main page item 1
     * shows text 135 and targets page 7 while other items run their select action; setup pages
     * gate the start action through updateStartCommand; the store blanks the command for unusable
     * rows; the creator always offers action 22.
     */
    protected final void updateCommands(Mobile mobile)
    {
        switch(menuModel.index)
        {
        default:
            break;

        case 0:
            inputState.set(1);
            MenuItem menuitem = (MenuItem)menuModel.menus[menuModel.index].commands.get(inputState);
            switch(menuModel.getCurrent())
            {
            case 1:
                menuitem.action = -1;
                menuitem.target = 7;
                menuitem.textId = 135;
                break;

            default:
                menuitem.action = menuModel.getSelectAction();
                menuitem.target = menuModel.getSelectTarget();
                menuitem.textId = 13;
                break;
            }
            break;

        case 7:
            updateStartCommand(mobile, 0, 1, 1);
            break;

        case 10:
            updateStartCommand(mobile, 0, 1, 7);
            break;

        case 11:
            updateStartCommand(mobile, 0, 1, 8);
            break;

        case 12:
            inputState.set(1);
            MenuItem menuitem2 = (MenuItem)menuModel.menus[menuModel.index].commands.get(inputState);
            switch(menuModel.getCurrent())
            {
            case 0:
                if(!Mobile.hasBuyUri[teamIndex] && mobile.storeMode == 2)
                {
                    menuitem2.textId = -1;
                    menuitem2.action = -1;
                } else
                {
                    menuitem2.textId = 13;
                    menuitem2.action = 17;
                }
                break;

            case 1:
                if(!Mobile.hasCatUri[teamIndex] && mobile.storeMode == 2)
                {
                    menuitem2.textId = -1;
                    menuitem2.action = -1;
                } else
                {
                    menuitem2.textId = 13;
                    menuitem2.action = 24;
                }
                break;
            }
            break;

        case 13:
            updateStartCommand(mobile, 0, 1, 16);
            break;

        case 15:
            break;

        case 18:
            inputState.set(1);
            MenuItem menuitem3 = (MenuItem)menuModel.menus[menuModel.index].commands.get(inputState);
            menuitem3.textId = 284;
            menuitem3.action = 22;
            break;
        }
    }

    /**
     * Sets slot 1 to action 11 with text 31 when the selected golfer (row 0) or course (row 1) is
     * locked, and to start action k with text 10 otherwise.
     */
    private void updateStartCommand(Mobile mobile, int i, int j, int k)
    {
        inputState.set(1);
        MenuItem menuitem = (MenuItem)menuModel.menus[menuModel.index].commands.get(inputState);
        int current;
        if((current = menuModel.getCurrent()) == 0 && !mobile.settings.golferUnlocked[mobile.settings.golferIndex] || current == 1 && !mobile.settings.courseUnlocked[mobile.settings.courseIndex])
        {
            menuitem.action = 11;
            menuitem.textId = 31;
        } else
        {
            menuitem.action = k;
            menuitem.textId = 10;
        }
    }

    /**
     * Resets the history to just the pause page with item 0 selected.
     */
    public final void openPauseMenu(Mobile mobile)
    {
        screenStack.removeAllElements();
        screenStack.push(new Integer(8));
        menuModel.select(8);
        menuModel.setCurrent(0);
        enterMenu(mobile, 8);
    }

    /**
     * Shows the game view in mode i with the default transition.
     */
    private static void showGame(Mobile mobile, int i)
    {
        mobile.canvas.show(mobile.gameView, i, GameEvents.defaultTransition);
    }

    /**
     * Resets the history to just the main page with item 1 selected.
     */
    public final void openMainMenu(Mobile mobile)
    {
        screenStack.removeAllElements();
        screenStack.push(new Integer(0));
        menuModel.select(0);
        menuModel.setCurrent(1);
        enterMenu(mobile, 0);
    }

    /**
     * Requests a file download from setup pages 7, 10, 11 and 13: row 1 asks for the current
     * course file and other rows for the golfer file, named with a fixed suffix and .pak, through
     * dialog 41 with pendingText holding the display name. Returns false on other pages.
     */
    private boolean startDownload(Mobile mobile)
    {
        int i = menuModel.index;
        int j = downloadChoice;
        boolean flag = true;
        StringBuffer stringbuffer = new StringBuffer(20);
        switch(i)
        {
        case 7:
            if(j == 1)
                flag = false;
            break;

        case 10:
            if(j == 1)
                flag = false;
            break;

        case 11:
            if(j == 1)
                flag = false;
            break;

        case 13:
            if(j == 1)
                flag = false;
            break;

        default:
            return false;
        }
        if(flag)
        {
            mobile.settings.getGolferFileName(mobile.settings.golferIndex, stringbuffer, false);
            pendingText = mobile.getHeading(mobile.settings.golferIndex);
            stringbuffer.append('_').append("samsung_sghl170").append(".pak");
        } else
        {
            Track.getFileName(mobile.settings.courseIndex, stringbuffer, false);
            pendingText = mobile.getButtonText((int)mobile.settings.courseIndex);
            stringbuffer.append('_').append("samsung_sghl170").append(".pak");
        }
        mobile.dialog.setup(5, 412, -1, 20);
        mobile.canvas.show(mobile.dialog, 41, stringbuffer);
        return true;
    }

    /**
     * Makes the edited attributes current and rebuilds the sprite from them.
     */
    private void saveAppearance()
    {
        savedAttrA = attrA;
        savedAttrB = attrB;
        savedAttrC = attrC;
        savedAttrD = attrD;
        savedAttrE = attrE;
        savedAttrF = attrF;
        savedAttrG = attrG;
        loadPlayerSprite();
    }

    /**
     * Rebuilds the player sprite with a palette from the saved attributes; the previous sprite is
     * released first, and busy keeps render out during the swap. Any exception is swallowed,
     * leaving playerSprite null when the old one was released.
     */
    private void loadPlayerSprite()
    {
        // The base sprite follows savedAttrA; 0 selects the first sprite set.
        String s = (new StringBuffer()).append(savedAttrA != 0 ? "f_iron" : "m_iron").toString();
        busy = true;
        if(pendingSave != null)
        {
            playerSprite = null;
            pendingSave.release();
            pendingSave = null;
        }
        try
        {
            byte abyte0[] = ShotController.buildPalette(savedAttrA, savedAttrB, savedAttrC, savedAttrD, savedAttrF, savedAttrG, savedAttrE);
            pendingSave = new Sprite(s, abyte0, (byte)1);
            playerSprite = pendingSave.getAnimation("0");
            System.gc();
            playerSprite.setListener(this);
        }
        catch(Exception exception) { }
        busy = false;
    }

    /**
     * Multi-tap caret control: -1 commits a pending character once lastTapTime has passed; key 0
     * with nothing pending steps over existing text; key 0 or a different digit while a character
     * is pending commits it by advancing the caret and restarting the blink. The key then becomes
     * lastKey.
     */
    private void moveCaret(byte byte0)
    {
        int i = menuModel.index;
        int j = menuModel.getCurrent();
        int k = maxCaretLength(i, j);
        StringBuffer stringbuffer = getInputBuffer(Mobile.getInstance(), i, j);
        if(byte0 == -1)
        {
            // the pending character is committed once the tap timeout expires
            if(lastKey != -1 && System.currentTimeMillis() >= lastTapTime && caretPos < k - 1)
            {
                caretPos++;
                keyRepeat = 0;
                lastKey = -1;
            }
            return;
        }
        if(byte0 == 0 && lastKey == -1)
        {
            if(stringbuffer.length() > caretPos)
                caretPos++;
        } else
        if(byte0 == 0 || byte0 != lastKey && lastKey != -1)
        {
            keyRepeat = 0;
            lastKey = -1;
            blinkOn = false;
            blinkTimer = System.currentTimeMillis() + 350L;
            // The caret never passes limit - 1, so the last allowed position is overwritten
            // instead.
            if(caretPos < k - 1)
                caretPos++;
        }
        lastKey = byte0;
    }

    /**
     * Field length limit: 8 for page 17 item 8, maxDigits for page 20, and 64 elsewhere.
     */
    private int maxCaretLength(int i, int j)
    {
        int k = 64;
        if(i == 17 && j == 8)
            k = 8;
        else
        if(i == 20)
            k = maxDigits;
        return k;
    }

    /**
     * Maps page and item to the settings buffer being edited: page 16 items 0, 2 and 4, page 17
     * even items 0 to 8 with other items sharing inputText, page 20 inputText and page 22
     * nickname; all other cases give null.
     */
    private static StringBuffer getInputBuffer(Mobile mobile, int i, int j)
    {
        switch(i)
        {
        case 16:
            switch(j)
            {
            case 0:
                return mobile.settings.loginName;

            case 2:
                return mobile.settings.loginEmail;

            case 4:
                return mobile.settings.loginPassword;

            default:
                return null;
            }

        case 17:
            switch(j)
            {
            case 0:
                return mobile.settings.registerName;

            case 2:
                return mobile.settings.registerEmail;

            case 4:
                return mobile.settings.nickname;

            case 6:
                return mobile.settings.registerPassword;

            case 8:
                return mobile.settings.birthDate;

            default:
                return mobile.settings.inputText;
            }

        case 20:
            break;

        case 22:
            return mobile.settings.nickname;

        default:
            return null;
        }
        return mobile.settings.inputText;
    }

    /**
     * Pages 16, 17, 20 and 22 are text-entry forms.
     */
    private static boolean isInputMenu(int i)
    {
        boolean flag = false;
        switch(i)
        {
        case 16:
        case 17:
        case 20:
        case 22:
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag;
    }

    /**
     * Asks the platform to open s and then exits the MIDlet; if the request throws, dialog 426 is
     * shown and the app keeps running.
     */
    public static void openUrl(Mobile mobile, String s)
    {
        try
        {
            ((MIDlet) (mobile)).platformRequest(s);
            mobile.destroyApp(true);
            ((MIDlet) (mobile)).notifyDestroyed();
        }
        catch(Exception exception)
        {
            mobile.dialog.setup(5, 426, 19, 0);
            mobile.canvas.show(mobile.dialog, 0);
        }
    }

    /**
     * Draws the up arrow just above y j at the right edge and returns its width.
     */
    final int drawUpArrow(Graphics g, int i, int j)
    {
        arwUp.draw(g, 219, j - 2, 40);
        return arwUp.getWidth();
    }

    /**
     * Draws the down arrow below a block of height j starting at y i and returns its width.
     */
    final int drawDownArrow(Graphics g, int i, int j, int k)
    {
        arwDown.draw(g, 219, i + j + 2, 40);
        return arwDown.getWidth();
    }

    /**
     * Draws page 23: a titled frame of entry names from choiceTexts starting at topRow, with
     * triangles when entries are hidden above or below.
     */
    private void drawDeleteList(Mobile mobile, Graphics g)
    {
        int i = creationHeader.getHeight() + 10;
        rowCount = choiceCount;
        int i1 = fontNormal.getHeight() + 2;
        visibleCount = listHeight / i1;
        if(visibleCount > rowCount)
            visibleCount = rowCount;
        drawTitledLabel(mobile, g, 220 - topBar.getWidth() >> 1, i, 421);
        int j = i + (topBar.getHeight() + headerPad);
        if(visibleCount < rowCount)
        {
            if(topRow > 0)
                drawTriangle(g, 2, 219, j, 8, 4, 24);
            if(topRow + visibleCount < rowCount)
                drawTriangle(g, 3, 219, j + visibleCount * i1, 8, 4, 24);
        }
        drawFrame(g, marginX, j, 220 - (marginX << 1), i1, visibleCount, 1 << cursorRow - topRow);
        int y = j + ((boxCorner.getHeight() >> 1) + i1 / 2);
        for(int k1 = topRow; k1 < topRow + visibleCount; k1++)
        {
            StringBuffer stringbuffer = choiceTexts[k1];
            if(cursorRow == k1)
                fontNormal.drawString(g, stringbuffer, 110, y, 4608);
            else
                fontDim.drawString(g, stringbuffer, 110, y, 4608);
            y += i1;
        }

    }

    /**
     * Loads the logo for teamIndex, moves the selection off a row drawStore hides, and fills the
     * two row labels: the page's item 0 text and text 369 + i for the product.
     */
    private void loadTeam(Mobile mobile)
    {
        teamLogo = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, (new StringBuffer()).append(Mobile.productIds[teamIndex].toLowerCase()).append(".raw").toString());
        if(!Mobile.hasBuyUri[teamIndex] || mobile.storeMode == 1)
            menuModel.setCurrent(1);
        else
        if(!Mobile.hasCatUri[teamIndex] && mobile.storeMode == 2)
            menuModel.setCurrent(0);
        columnTexts[0] = menuModel.getText(mobile.localization, 0);
        int i = 0;
        // Three product ids map to offsets 0, 1 and 2; any other id uses 0.
        if(Mobile.productIds[teamIndex].toLowerCase().compareTo("24171") == 0)
            i = 0;
        else
        if(Mobile.productIds[teamIndex].toLowerCase().compareTo("28182") == 0)
            i = 1;
        else
        if(Mobile.productIds[teamIndex].toLowerCase().compareTo("28902") == 0)
            i = 2;
        columnTexts[1] = mobile.localization.get(i + 369);
    }

    /**
     * Removes the items of page i whose text id is j.
     */
    private void removeItem(int i, int j)
    {
        for(int k = 0; k < menuModel.menus[i].items.size(); k++)
            if(((MenuItem)menuModel.menus[i].items.elementAt(k)).textId == j)
                menuModel.menus[i].items.removeElementAt(k);

    }

    /**
     * Checks the registration form and shows the first error: 358 for a missing name or email or
     * an email whose first dot is absent, first or last, 359 for a password under 4 characters,
     * 383 for a birth date under 8 digits. "a.b" passes the email check. With no error it opens
     * the online screen in mode 3.
     */
    static boolean validateEmail(Mobile mobile)
    {
        int i = -1;
        int j = mobile.settings.registerEmail.toString().indexOf('.');
        if(mobile.settings.registerName.length() == 0 || mobile.settings.registerEmail.length() == 0 || j <= 0 || mobile.settings.registerEmail.length() <= j + 1)
            i = 358;
        else
        if(mobile.settings.registerPassword.length() < 4)
            i = 359;
        else
        if(mobile.settings.birthDate.length() < 8)
            i = 383;
        if(i != -1)
        {
            mobile.dialog.setup(5, i, 19, 0);
            return mobile.canvas.show(mobile.dialog, 0);
        } else
        {
            return mobile.canvas.show(mobile.onlineScreen, 3);
        }
    }

    /**
     * Same checks for the login form without the birth date, opening the online screen in mode 2.
     */
    static boolean validateAddress(Mobile mobile)
    {
        int i = -1;
        int j = mobile.settings.loginEmail.toString().indexOf('.');
        if(j <= 0 || mobile.settings.loginName.length() == 0 || mobile.settings.loginEmail.length() == 0 || mobile.settings.loginEmail.length() <= j + 1)
            i = 358;
        else
        if(mobile.settings.loginPassword.length() < 4)
            i = 359;
        if(i != -1)
        {
            mobile.dialog.setup(5, i, 19, 0);
            return mobile.canvas.show(mobile.dialog, 0);
        } else
        {
            return mobile.canvas.show(mobile.onlineScreen, 2);
        }
    }

    /**
     * Passes the name to the online screen in mode 7.
     */
    static boolean submitName(Mobile mobile, StringBuffer stringbuffer)
    {
        return mobile.canvas.show(mobile.onlineScreen, 7, stringbuffer);
    }

    /**
     * Fills a white triangle with a dark outline inside an l by i1 box at (j, k); bits 1, 8, 2 and
     * 0x20 shift the box like the Graphics anchors HCENTER, RIGHT, VCENTER and BOTTOM. Direction 0
     * points left, 1 right, 2 up and 3 down.
     */
    private static void drawTriangle(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        // Anchor 24 (RIGHT with TOP) moves the box left by its full width and leaves y alone, so a
        // box at x 219 ends at the screen edge.
        if((j1 & 1) != 0)
            j -= l / 2;
        else
        if((j1 & 8) != 0)
            j -= l;
        if((j1 & 2) != 0)
            k -= i1 / 2;
        else
        if((j1 & 0x20) != 0)
            k -= i1;
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        int l2 = 0;
        switch(i)
        {
        default:
            break;

        case 0:
            k1 = j;
            l1 = k + i1 / 2;
            i2 = j + l;
            j2 = k;
            k2 = i2;
            l2 = k + i1;
            break;

        case 1:
            k1 = j + l;
            l1 = k + i1 / 2;
            i2 = j;
            j2 = k;
            k2 = i2;
            l2 = k + i1;
            break;

        case 2:
            k1 = j + l / 2;
            l1 = k;
            i2 = j;
            j2 = k + i1;
            k2 = j + l;
            l2 = k + i1;
            break;

        case 3:
            k1 = j + l / 2;
            l1 = k + i1;
            i2 = j;
            j2 = k;
            k2 = j + l;
            l2 = k;
            break;
        }
        g.setColor(0xffffff);
        g.fillTriangle(k1, l1, i2, j2, k2, l2);
        g.setColor(0x4c4c4c);
        g.drawLine(k1, l1, i2, j2);
        g.drawLine(k1, l1, k2, l2);
        g.drawLine(i2, j2, k2, l2);
    }
}
