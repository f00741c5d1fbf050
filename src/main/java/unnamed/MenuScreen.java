/*
 * Runs the front-end menu of the game on a 240 by 260 drawing area. loadStep fetches the menu
 * tree, fonts and images over repeated timed calls. onMenuKey and onKeyInput turn key codes into
 * selection moves, value edits and actions; drawScreen paints whichever numbered screen
 * menu.current names; update drives cursor blink, the multi-tap timeout and the animated player
 * preview. Screens live on screenStack: pushScreen and popScreen change it, and enterScreen
 * recomputes the layout (label and value columns, visible rows, content height) each time a screen
 * becomes current. Actions go through executeAction, which often opens mobile.infoPanel with a
 * command number whose reply comes back through handleCommand. loadStep must have returned 100
 * first, since most key and draw paths use menu and the loaded images unchecked.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Registered as listener on the preview animation in reloadIron; onString receives its sequence
 * names and onShort is left empty.
 */
public final class MenuScreen implements SequenceListener {

	/**
	 * Left margin of the title bar and option boxes. loadStep sets it to (240 - topBarImage.width)
	 * >> 1, so a 200-pixel bar gives 20 and the boxes span 240 - 2 * scrollX.
	 */
	private int scrollX = 0;
	/**
	 * Half the width of box1_crn.raw, set by loadStep. It serves both as the gap between the title
	 * bar and its box and as the extra indent of labels inside the box.
	 */
	private int scrollY = 0;

	/**
	 * While true, drawScreen covers the menu with a message band and flushes it at once, and
	 * onKeyInput swallows key 80. Only command 36 sets it, around its archive delete.
	 */
	public static boolean inputOverlayActive = false;

	/**
	 * Separator strip drawn above and below the busy-message band. It is loaded at construction,
	 * unlike the other images, which loadStep fetches.
	 */
	private ImageFrame skLine = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "sk_line.raw");

	/**
	 * Slot picked by command 23 or 24; the matching confirm command (25 or 26) deletes the archive
	 * for this slot.
	 */
	private byte	selectedSlot;

	/**
	 * Working copies of the option values shown on screen 1. Key edits change only these copies;
	 * action 12 writes them to saveSlots, while action 13 and every handleCommand reload them from
	 * there.
	 */
	private byte	soundOn;
	private byte	vibrateOn;
	private byte	musicOn;
	private byte	lightOn;
	private byte	clubFlag;
	private byte	swingFlag;
	/**
	 * Stepped 1..5 with wrap on screen 1 and mapped to one of five strings; any other value is
	 * drawn with the level-1 string.
	 */
	private byte	strengthLevel;
	/**
	 * Caret index in the buffer being edited, kept within 0..maxChars-1 and moved to the buffer
	 * end whenever a text row gains focus.
	 */
	private byte	textCaretPos;
	/**
	 * Digit of the multi-tap key still cycling at the caret, or -1 when none is pending. stepIndex
	 * and the palette editor also store their key here.
	 */
	private byte	lastKeyCode;
	/**
	 * Number of presses of the pending key; the character shown is
	 * keypadChars[digit][repeatCount].
	 */
	private byte	repeatCount;
	/**
	 * Set to two seconds after the latest key in a text row. Once it has passed, update commits
	 * the pending multi-tap character by moving the caret on.
	 */
	private long	hintExpireTime;
	/**
	 * Toggled every 350 ms by update while a text screen is current; drawTextForm leaves out the
	 * last character while it is set.
	 */
	private boolean	cursorBlink;
	private long	blinkTime;

	/**
	 * Multi-tap table indexed by digit. Entry 0 of each key is the digit itself, which the
	 * digit-only fields use directly.
	 */
	private char[][]	keypadChars;
	/**
	 * Swatch colours as [gender][swatch][r,g,b]. The swatch counts 3, 6, 6, 3, 3, 3 for A to F
	 * match the counts onKeyInput uses for rows 1 to 6 of screen 17.
	 */
	private int[][][]	paletteA = new int[2][3][3];
	private int[][][]	paletteB = new int[2][6][3];
	private int[][][]	paletteC = new int[2][6][3];
	private int[][][]	paletteD = new int[2][3][3];
	private int[][][]	paletteE = new int[2][3][3];
	private int[][][]	paletteF = new int[2][3][3];

	/**
	 * First swatch shown in each row's window of five on screen 17; stays 0 for rows with only
	 * three swatches.
	 */
	private byte	paletteTop1;
	private byte	paletteTop2;
	private byte	paletteTop3;
	private byte	paletteTop4;
	private byte	paletteTop5;
	private byte	paletteTop6;
	/**
	 * 0 or 1. It selects the first index of every palette array and the label string 355 + gender.
	 * Once copied to savedGender, it also picks the "m" or "f" preview resource.
	 */
	private byte	gender;
	/**
	 * Selected swatch per creation row, kept in 0..count-1 by onKeyInput and copied to saveSlots
	 * by action 22.
	 */
	private byte	paletteIndex1;
	private byte	paletteIndex2;
	private byte	paletteIndex3;
	private byte	paletteIndex4;
	private byte	paletteIndex5;
	private byte	paletteIndex6;
	/**
	 * Values the current preview was built from. syncSettings copies the live choices here and
	 * action 30 copies the stored profile; reloadIron then rebuilds from them.
	 */
	private byte	savedGender;
	private byte	savedHairStyle;
	private byte	savedHairColor;
	private byte	savedFaceType;
	private byte	savedSkinTone;
	private byte	savedEyeColor;
	private byte	savedBodyType;

	/**
	 * Height in pixels the current screen may use for rows. enterScreen caps most screens at
	 * viewHeight, and the list screens divide it by a row height to get visibleRowCount.
	 */
	private int		contentHeight;
	/**
	 * Result of computeListHeight for the current screen: 260 minus the header height minus 50.
	 */
	private int		viewHeight;
	/**
	 * Set once the version prefix has been inserted into string 143, so the shared StringBuffer is
	 * not prefixed twice. Action 12 clears it when a language change reloads the string table.
	 */
	private boolean	versionAppended;
	private int		rowHeight;
	/**
	 * Reusable lookup key for the groups' lookup tables. With key 1 it fetches the soft-key item
	 * that refreshHelp and setHelpState rewrite.
	 */
	private DataStore	tmpKeyState = new DataStore();
	/**
	 * Time of the last handleCommand, or -1; update clears Defaults.ignoreInput one second after
	 * it.
	 */
	private long		lastKeyTime = -1L;
	/**
	 * One scrolling-text painter per on-screen row, 32 in all. Screen 1 keeps its labels at row +
	 * itemCount, apart from the value painters 0 to 6 that drawOptionValue uses.
	 */
	private ActionLog[]	rowPainters;
	/**
	 * Display names and ids for the pack list on screen 22, rebuilt by enterScreen. Ids below 100
	 * are player slots; ids of 100 and up are course slot + 100.
	 */
	private StringBuffer[] rowTexts = null;
	private int[]		rowIds = null;
	private int		rowCount = 0;
	private StringBuffer	scratchBuffer = new StringBuffer();
	/**
	 * Character limit on screen 19, read from the TAF_MAX_DIGITS application property on each
	 * handleCommand; it is 0 when the property is absent or empty.
	 */
	private int maxDigits = 0;
	/**
	 * Display name of the pack last requested through requestPackFile.
	 */
	public StringBuffer pendingName;
	/**
	 * Set while creation choices are saved or palettes loaded. onKeyInput ignores all keys while
	 * it is set, and update mirrors it into mobile.useAltFont.
	 */
	private boolean			paused;
	private ChoiceList		menu;
	private BitmapTextRenderer	selectedFont;
	private BitmapTextRenderer	normalFont;
	/**
	 * Three painters, created anew each time screen 0 is entered. Screens 7, 10, 11 and 12 size
	 * them to the value column and reset them when the matching row's value changes.
	 */
	private ActionLog				primaryPainter;
	private ActionLog				secondaryPainter;
	private ActionLog				tertiaryPainter;
	private ImageFrame				menuBackground;
	private ImageFrame				headerImage;
	private ImageFrame				nonSelectImage;
	private ImageFrame				selectImage;
	private ImageFrame				menuMgImage;
	private ImageFrame				creationHeader;
	private ImageFrame				playerCreationImage;
	private ImageFrame				arrowUpImage;
	private ImageFrame				arrowDownImage;
	private ImageFrame				tigerImage;
	private BitmapTextRenderer			menuFont;
	private BitmapTextRenderer	selectedMenuFont;
	private ImageFrame				arrowUpSmall;
	private ImageFrame				arrowDownSmall;
	private ImageFrame				arrowLeftImage;
	private ImageFrame				arrowRightImage;
	private ImageFrame				arrowLeftIn;
	private ImageFrame				arrowRightIn;
	private ImageFrame				boxCornerImage;
	private ImageFrame				topBarImage;
	/**
	 * Medal sprite; frames 1 to 3 are drawn for the first to third medal.
	 */
	private SpriteSheet					ballSprite;
	/**
	 * Animated player preview built by reloadIron; update advances it and drawPlayerCreation
	 * paints it. Its "back" and "fore" sequences end in onString.
	 */
	private Anchor				dialogView;
	private SpriteHolder				ironSession;
	/**
	 * True while reloadIron swaps the preview; drawScreen paints nothing during that time.
	 */
	private boolean				loadingIron = false;
	private ImageFrame				ballShadowImage;
	/**
	 * Integer screen ids: the bottom entry is the root screen (0 or 8) and the top entry is the
	 * current screen.
	 */
	private Stack	screenStack = new Stack();
	private long	elapsedMillis;
	/**
	 * First row shown on statistics screen 3, kept within 0..20 - visibleRows because that screen
	 * has 20 rows.
	 */
	private int	scrollTop;
	private int			visibleRows;
	/**
	 * Topic shown on screen 6, 0..7; each value picks a title and body string pair.
	 */
	private int			selectedCourse;
	/**
	 * Wrapped texts cached for screens 6 and 13; null forces a fresh lookup and wrap on the next
	 * draw.
	 */
	private StringBuffer cachedTitle;
	private StringBuffer cachedSubtitle;
	private StringBuffer cachedVersionLine;
	/**
	 * Scroll window for the hand-managed lists. firstVisibleRow is the first row drawn,
	 * selectedRow the highlighted row, visibleRowCount how many rows fit and rowTotal how many
	 * exist; the draw methods recompute the last two every frame.
	 */
	private int	firstVisibleRow;
	private int	selectedRow;
	private int	visibleRowCount;
	private int	rowTotal;
	/**
	 * Row that had focus when action 11 ran. A value of 1 makes requestPackFile ask for a course
	 * pack instead of a player pack.
	 */
	private int	lastCommand;
	/**
	 * Column layout computed by enterScreen. Labels end at labelWidth, the right arrow sits at
	 * valueX, and values get valueWidth pixels between the two arrows.
	 */
	private int	labelWidth;
	private int	valueX;
	private int	valueWidth;
	/**
	 * Award shown on screen 4, stepped 0..17; it indexes cellGrid and the award strings.
	 */
	private byte		versionSlot;
	public int	teamIndex, pendingMode;
	public boolean	musicPending;

	/**
	 * The Mobile passed in must be the running MIDlet; any exception from platformRequest reaches
	 * the caller.
	 */
	public static void openUrl(Mobile mobile, String url) throws Exception {
		((MIDlet) mobile).platformRequest(url);
	}

	/**
	 * Builds the multi-tap table and the 32 row painters; images, fonts and the menu come later
	 * from loadStep.
	 */
	public MenuScreen() {
		this.keypadChars = new char[10][];
		this.keypadChars[0] = new char[]{ '0' };
		// Key 1 offers punctuation and symbols after its digit.
		this.keypadChars[1] = new char[]{ '1', '.', '?', '!', '-', '\'', '`', '+', '_', '=', '#', '$', '%', '^', '&', '*', '{', '}', '/' };
		this.keypadChars[2] = new char[]{ '2', 'A', 'B', 'C', 'a', 'b', 'c' };
		this.keypadChars[3] = new char[]{ '3', 'D', 'E', 'F', 'd', 'e', 'f' };
		this.keypadChars[4] = new char[]{ '4', 'G', 'H', 'I', 'g', 'h', 'i' };
		this.keypadChars[5] = new char[]{ '5', 'J', 'K', 'L', 'j', 'k', 'l' };
		this.keypadChars[6] = new char[]{ '6', 'M', 'N', 'O', 'm', 'n', 'o' };
		this.keypadChars[7] = new char[]{ '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's' };
		this.keypadChars[8] = new char[]{ '8', 'T', 'U', 'V', 't', 'u', 'v' };
		this.keypadChars[9] = new char[]{ '9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z' };
		this.rowPainters = new ActionLog[32];
		for (int i = 0; i < 32; ++i) {
			this.rowPainters[i] = new ActionLog();
		}
		this.paletteTop1 = 0;
		this.paletteTop2 = 0;
		this.paletteTop3 = 0;
		this.paletteTop4 = 0;
		this.paletteTop5 = 0;
		this.paletteTop6 = 0;
	}

	// loads one resource per step until done (100) or the time budget is used up
	public final int loadStep(final long budgetMs) {
		final long start = System.currentTimeMillis();
		int n;
		// Each pass loads the first resource that is still null, in a fixed order, so a failed or
		// interrupted call resumes where it stopped. n is the progress value: -1 on a failed load,
		// rising values as resources arrive, and 100 when all are in.
		do {
			final Mobile base = Mobile.getInstance();
			// The menu tree comes first because the item pruning and the root stack entry below
			// need it.
			if (this.menu == null) {
				this.menu = (ChoiceList) ResourceManager.load(ResourceManager.TYPE_SPRITE_SHEET, "tw.mnu");
				if (this.menu == null) {
					// A failed load leaves the field null and ends the step with -1, so the next
					// call retries the same resource.
					n = -1;
				}
				else {
					// Items are pruned by text id before anything reads the menu: 388 and 333 from
					// group 0, and 421 from group 23, depending on Mobile flags.
					if (base.enabled) {
						this.removeItem(0, 388);
					}
					if (base.statBoostOff) {
						this.removeItem(0, 333);
					}
					if (!base.gamEnabled) {
						this.removeItem(23, 421);
					}
					// Root entry of the stack; popScreen returns false once this entry is popped.
					this.screenStack.push(new Integer(0));
					// Placeholder colours, used until enterScreen loads the real ones for screen
					// 17 from pal.bin. paletteA starts at i = 1, so its first swatch stays (0, 0,
					// 0); i = 2 gives (85, 128, 85).
					for (int i = 1; i < 3; ++i) {
						for (int j = 0; j < 2; ++j) {
							this.paletteA[j][i][0] = 255 / (i + 1);
							this.paletteA[j][i][1] = 128;
							this.paletteA[j][i][2] = 255 - i * 85;
						}
					}
					// For i = 3 this gives (63, 0, 129).
					for (int i = 0; i < 6; ++i) {
						for (int j = 0; j < 2; ++j) {
							this.paletteB[j][i][0] = 255 / (i + 1);
							this.paletteB[j][i][1] = 0;
							this.paletteB[j][i][2] = 255 - i * 42;
						}
					}
					for (int i = 0; i < 6; ++i) {
						for (int j = 0; j < 2; ++j) {
							this.paletteC[j][i][0] = 255 / (i + 1);
							this.paletteC[j][i][1] = 0;
							this.paletteC[j][i][2] = 255 - i * 42;
						}
					}
					for (int i = 0; i < 3; ++i) {
						for (int j = 0; j < 2; ++j) {
							this.paletteD[j][i][0] = 255 / (i + 1);
							this.paletteD[j][i][1] = 0;
							this.paletteD[j][i][2] = 255 - i * 85;
						}
					}
					for (int i = 0; i < 3; ++i) {
						for (int j = 0; j < 2; ++j) {
							this.paletteE[j][i][0] = 255 / (i + 1);
							this.paletteE[j][i][1] = 0;
							this.paletteE[j][i][2] = 255 - i * 85;
						}
					}
					for (int i = 0; i < 3; ++i) {
						for (int j = 0; j < 2; ++j) {
							this.paletteF[j][i][0] = 255 / (i + 1);
							this.paletteF[j][i][1] = 0;
							this.paletteF[j][i][2] = 255 - i * 85;
						}
					}
					n = 5;
				}
			}
			else if (this.selectedFont == null) {
				// Fonts are shared with Mobile. setSize(240, 260) gives them the whole area, and
				// the draw code restores this size after narrowing it.
				this.selectedFont = base.font;
				if (this.selectedFont == null) {
					n = -1;
				}
				else {
					this.selectedFont.setSize(240, 260);
					n = 10;
				}
			}
			else if (this.normalFont == null) {
				this.normalFont = base.paletteFont;
				if (this.normalFont == null) {
					n = -1;
				}
				else {
					this.normalFont.setSize(240, 260);
					n = 15;
				}
			}
			else if (this.menuBackground == null) {
				this.menuBackground = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_bg.raw");
				n = ((this.menuBackground == null) ? -1 : 16);
			}
			else if (this.headerImage == null) {
				this.headerImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_header.raw");
				n = ((this.headerImage == null) ? -1 : 17);
			}
			else if (this.nonSelectImage == null) {
				this.nonSelectImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_nonselect.raw");
				n = ((this.nonSelectImage == null) ? -1 : 18);
			}
			else if (this.selectImage == null) {
				this.selectImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_select.raw");
				n = ((this.selectImage == null) ? -1 : 19);
			}
			else if (this.menuMgImage == null) {
				this.menuMgImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_mg.raw");
				n = ((this.menuMgImage == null) ? -1 : 19);
			}
			else if (this.creationHeader == null) {
				this.creationHeader = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "creation_header.raw");
				n = ((this.creationHeader == null) ? -1 : 20);
			}
			else if (this.playerCreationImage == null) {
				this.playerCreationImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "playercreation.raw");
				n = ((this.playerCreationImage == null) ? -1 : 27);
			}
			else if (this.arrowUpImage == null) {
				this.arrowUpImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_arrow_up.raw");
				n = ((this.arrowUpImage == null) ? -1 : 30);
			}
			else if (this.arrowDownImage == null) {
				this.arrowDownImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_arrow_down.raw");
				n = ((this.arrowDownImage == null) ? -1 : 35);
			}
			else if (this.tigerImage == null) {
				this.tigerImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_tiger.raw");
				n = ((this.tigerImage == null) ? -1 : 40);
			}
			else if (this.menuFont == null) {
				// menuFont is drawn with palette 51 from pal.bin; selectedMenuFont, built next
				// from the same glyph data, keeps its built-in colours.
				final byte[] palette = ImageFrame.extractPalette(Storage.loadFromPath("/pal.bin"), 51);
				// The character string gives the glyph order in the menu_font image.
				this.menuFont = new BitmapTextRenderer("menu_font", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00c0\u00c1\u00c4\u00c7\u00c8\u00d1\u00d3\u00da\u00dc\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc'.[]|", palette);
				n = ((this.menuFont == null) ? -1 : 45);
			}
			else if (this.selectedMenuFont == null) {
				this.selectedMenuFont = new BitmapTextRenderer("menu_font", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00c0\u00c1\u00c4\u00c7\u00c8\u00d1\u00d3\u00da\u00dc\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc'.[]|");
				n = ((this.selectedMenuFont != null) ? 50 : -1);
			}
			else if (this.ballSprite == null) {
				this.ballSprite = (SpriteSheet) ResourceManager.load(ResourceManager.TYPE_ANIMATION, "ball_big.spr");
				n = ((this.ballSprite != null) ? 55 : -1);
			}
			else if (this.ballShadowImage == null) {
				this.ballShadowImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "ball_big_shadow.raw");
				n = ((this.ballShadowImage != null) ? 60 : -1);
			}
			else if (this.arrowUpSmall == null) {
				this.arrowUpSmall = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwu.raw");
				n = ((this.arrowUpSmall != null) ? 65 : -1);
			}
			else if (this.arrowDownSmall == null) {
				this.arrowDownSmall = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwd.raw");
				n = ((this.arrowDownSmall != null) ? 70 : -1);
			}
			else if (this.arrowLeftImage == null) {
				this.arrowLeftImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwl.raw");
				n = ((this.arrowLeftImage != null) ? 75 : -1);
			}
			else if (this.arrowRightImage == null) {
				this.arrowRightImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwr.raw");
				n = ((this.arrowRightImage != null) ? 80 : -1);
			}
			else if (this.arrowLeftIn == null) {
				this.arrowLeftIn = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwli.raw");
				n = ((this.arrowLeftIn != null) ? 85 : -1);
			}
			else if (this.arrowRightIn == null) {
				this.arrowRightIn = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwri.raw");
				n = ((this.arrowRightIn != null) ? 90 : -1);
			}
			else if (this.boxCornerImage == null) {
				this.boxCornerImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "box1_crn.raw");
				if (this.boxCornerImage != null) {
					this.scrollY = this.boxCornerImage.width >> 1;
					n = 92;
				}
				else {
					n = -1;
				}
			}
			else if (this.topBarImage == null) {
				this.topBarImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "topbar.raw");
				if (this.topBarImage != null) {
					// Shift binds looser than minus, so this is (240 - width) >> 1; a 200-pixel
					// bar gives 20.
					this.scrollX = 240 - this.topBarImage.width >> 1;
					n = 94;
				}
				else {
					n = -1;
				}
			}
			else {
				// Nothing is left to load.
				n = 100;
			}
		} while (n >= 0 && n < 99 && System.currentTimeMillis() - start < budgetMs);
		return n;
	}

	/**
	 * Keys -8 and 53 run the focused item's own action and target on screen 0 with row 1 focused;
	 * elsewhere they run what soft-key slot 1 is bound to. Key 81 also runs slot 1 and key 80 runs
	 * slot 2. Key 8 is consumed, and any other key returns false.
	 */
	public final boolean onMenuKey(final Mobile mobile, final int keyCode) {
		switch (keyCode) {
		case -8:
		case 53: {
			if (this.menu.current == 0 && this.menu.groupId() == 1) {
				return this.acceptSelection(mobile);
			}
			return this.selectAndGo(mobile, 1);
		}
		case 8: {
			return true;
		}
		case 80: {
			return this.selectAndGo(mobile, 2);
		}
		case 81: {
			return this.selectAndGo(mobile, 1);
		}
		default: {
			return false;
		}
		}
	}

	/**
	 * Handles text entry on screens 15, 16, 19 and 21 first, then soft keys and left/right value
	 * edits, then up/down navigation that moves the scroll window. Returns true when the key was
	 * consumed; after navigation the caret is repositioned and the soft-key item refreshed.
	 */
	public final boolean onKeyInput(final Mobile mobile, int keyCode) {
		if (this.paused) {
			return true;
		}
		if (this.menu == null) {
			return true;
		}
		// Key 27 is treated as soft key 80.
		if (keyCode == 27) {
			keyCode = 80;
		}
		// Text rows get first use of a key; only keys the text editor leaves unhandled continue to
		// the general switch.
		if (isTextRow(this.menu.current)) {
			final int screen = this.menu.current;
			final int row = this.menu.groupId();
			final StringBuffer text = textFor(mobile, screen, row);
			byte digit = -1;
			boolean handled;
			switch (keyCode) {
			case 2:
			case 8: {
				// Deletion always removes the last character, wherever the caret is. The caret
				// moves back only when it stood at or past the end, and any pending multi-tap is
				// dropped.
				if (text.length() <= this.textCaretPos && this.textCaretPos > 0) {
					--this.textCaretPos;
				}
				if (text.length() > 0) {
					text.deleteCharAt(text.length() - 1);
				}
				this.repeatCount = 0;
				this.lastKeyCode = -1;
				handled = true;
				break;
			}
			// Moves the caret onto the next character, if there is one, and ends the pending
			// multi-tap so the next press starts a new character.
			case 5: {
				if (text.length() > this.textCaretPos) {
					++this.textCaretPos;
					this.repeatCount = 0;
					this.lastKeyCode = -1;
				}
				handled = true;
				break;
			}
			// digit keys fall through to count up to the key's digit
			case 57:
				// digit starts at -1 and each case below adds one. Key 52 passes five increments
				// and ends at 4; key 57 resets to 0 first and collects nine increments to reach 9.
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
				// The hint timer restarts for every key that gets here, including non-digit keys
				// that are then passed on unhandled.
				this.hintExpireTime = System.currentTimeMillis() + 2000L;
				final int maxChars = this.maxCharsFor(screen, row);
				if (digit == -1) {
					handled = false;
					break;
				}
				// Screen 16 row 8 and screen 19 take digits only. The digit overwrites or appends
				// at the caret, and the caret moves on but stops at maxChars - 1.
				if (screen == 16 && row == 8 || screen == 19) {
					if (this.textCaretPos >= text.length()) {
						text.append(this.keypadChars[digit][0]);
					}
					else {
						text.setCharAt(this.textCaretPos, this.keypadChars[digit][0]);
					}
					if (this.textCaretPos < maxChars - 1) {
						++this.textCaretPos;
					}
				}
				else {
					// Multi-tap: handleKeyRepeat first commits the previous character if another
					// key was pending, then each press of the same key cycles the character at the
					// caret. Three presses of key 2 show A, B, C; the seventh wraps to '2' because
					// that key has seven entries.
					this.handleKeyRepeat(digit);
					this.repeatCount = (byte) (++this.repeatCount % this.keypadChars[digit].length);
					final char c = this.keypadChars[digit][this.repeatCount];
					if (this.textCaretPos >= text.length()) {
						text.append(c);
					}
					else {
						text.setCharAt(this.textCaretPos, c);
					}
				}
				handled = true;
				break;
			}
			}
			if (handled) {
				return true;
			}
		}
		switch (keyCode) {
		case -8:
		case 53: {
			// Posts -8, which onMenuKey treats like 53, only when soft-key slot 1 has an action or
			// a target; otherwise the key is just consumed.
			if (this.menu.valueAt(1) == -1 && this.menu.altValueAt(1) == -1) {
				return true;
			}
			mobile.setPendingEvent(-8);
			return true;
		}
		// Up scrolls the scorecard rows on screen 9; elsewhere it breaks out to the navigation
		// code.
		case 1:
		case 50: {
			if (this.menu.current == 9) {
				mobile.scorecard.scrollRowsUp();
				return true;
			}
			break;
		}
		// Left scrolls the scorecard on screen 9. Elsewhere it continues into the right-key case,
		// which serves both directions because stepIndex and the palette code look at keyCode.
		case 2:
		case 52: {
			if (this.menu.current == 9) {
				mobile.scorecard.scrollColumnsLeft();
				return true;
			}
		}
		case 5:
		case 54: {
			if (this.menu.current == 9) {
				mobile.scorecard.scrollColumnsRight();
				return true;
			}
			boolean changed;
			// Value edits for the focused row of the current screen; changed becomes the method's
			// result.
			switch (this.menu.current) {
			case 1: {
				switch (this.menu.groupId()) {
				case 0: {
					// Turning sound off stops playback at once; turning it on starts track 1
					// looping as audible feedback.
					this.soundOn = (byte) ((this.soundOn == 1) ? 0 : 1);
					if (this.soundOn == 0) {
						ResourceManager.getSoundManager().stop();
						break;
					}
					SoundPlayer.enableSound();
					ResourceManager.getSoundManager().play((byte) 1, true);
					break;
				}
				case 1: {
					// Enabling vibration gives one vibration as feedback.
					this.vibrateOn = (byte) ((this.vibrateOn == 1) ? 0 : 1);
					if (this.vibrateOn == 0) {
						SoundPlayer.disableVibration();
						break;
					}
					SoundPlayer.enableVibration();
					SoundPlayer.vibrate();
					break;
				}
				case 2: {
					this.musicOn = (byte) ((this.musicOn == 1) ? 0 : 1);
					break;
				}
				case 3: {
					this.lightOn = (byte) ((this.lightOn == 1) ? 0 : 1);
					break;
				}
				case 4: {
					this.clubFlag = (byte) ((this.clubFlag == 1) ? 0 : 1);
					break;
				}
				case 5: {
					this.swingFlag = (byte) ((this.swingFlag == 1) ? 0 : 1);
					break;
				}
				// Left steps down and right steps up within 1..5, with wrap; other keys leave the
				// level unchanged.
				case 6: {
					if (keyCode == 2 || keyCode == 52) {
						--this.strengthLevel;
						if (this.strengthLevel < 1) {
							this.strengthLevel = 5;
						}
					}
					else if (keyCode == 5 || keyCode == 54) {
						++this.strengthLevel;
						if (this.strengthLevel > 5) {
							this.strengthLevel = 1;
						}
					}
					break;
				}
				default: {
					break;
				}
				}
				changed = true;
				break;
			}
			// Steps the difficulty 0..2 that the statistics rows are indexed by.
			case 3: {
				mobile.saveSlots.difficultyLevel = this.stepIndex(keyCode, mobile.saveSlots.difficultyLevel, 3);
			}
			default: {
				changed = false;
				break;
			}
			// Award index 0..17; the next draw shows the new award.
			case 4: {
				this.versionSlot = this.stepIndex(keyCode, this.versionSlot, 18);
				changed = true;
				break;
			}
			case 5: {
				this.cycleCourse(mobile, keyCode);
				changed = true;
				break;
			}
			// Topic 0..7; clearing the cache makes the next draw look up and rewrap the new texts.
			case 6: {
				this.selectedCourse = this.stepIndex(keyCode, this.selectedCourse, 8);
				this.cachedSubtitle = null;
				this.cachedTitle = null;
				changed = true;
				break;
			}
			// Setup screens 7, 11 and 12 write straight to saveSlots and save at once, so changed
			// reports whether the save succeeded.
			case 7: {
				switch (this.menu.groupId()) {
				case 0: {
					// Changing the player slot restarts the scrolling name painter.
					this.cycleSlot(mobile, keyCode);
					this.primaryPainter.reset();
					break;
				}
				case 1: {
					this.cycleCourse(mobile, keyCode);
					break;
				}
				case 2: {
					mobile.saveSlots.difficultyLevel = this.stepIndex(keyCode, mobile.saveSlots.difficultyLevel, 3);
					break;
				}
				case 3: {
					mobile.saveSlots.cannonCount = this.stepIndex(keyCode, mobile.saveSlots.cannonCount, 5);
					break;
				}
				default: {
					break;
				}
				}
				changed = mobile.saveSlots.save();
				break;
			}
			case 10: {
				switch (this.selectedRow) {
				case 0: {
					this.cycleSlot(mobile, keyCode);
					this.primaryPainter.reset();
					break;
				}
				case 1: {
					this.cycleCourse(mobile, keyCode);
					break;
				}
				case 2: {
					mobile.saveSlots.difficultyLevel = this.stepIndex(keyCode, mobile.saveSlots.difficultyLevel, 3);
					break;
				}
				case 3: {
					mobile.saveSlots.wallCount = this.stepIndex(keyCode, mobile.saveSlots.wallCount, 6);
					break;
				}
				default: {
					// Rows 4 and up each toggle one bit of scoreTotal. This evaluates to 1 <<
					// (selectedRow - 4), so row 4 is bit 1 and row 6 is bit 4, matching the round
					// labels drawSetupList builds as round = row - 3.
					final int bit = 1 << (byte) (this.selectedRow - 3) - 1;
					if ((mobile.saveSlots.scoreTotal & bit) != 0) {
						mobile.saveSlots.scoreTotal &= ~bit;
						break;
					}
					mobile.saveSlots.scoreTotal |= bit;
					break;
				}
				}
				mobile.saveSlots.save();
				// wallCount 5 turns on the extra round rows, so the list may use the whole view
				// height.
				if (mobile.saveSlots.wallCount == 5) {
					this.contentHeight = this.viewHeight;
				}
				else {
					this.contentHeight = this.menu.itemCount() * this.selectedFont.lineSpacing;
				}
				changed = true;
				break;
			}
			case 11: {
				switch (this.menu.groupId()) {
				case 0: {
					this.cycleSlot(mobile, keyCode);
					this.primaryPainter.reset();
					break;
				}
				case 1: {
					this.cycleCourse(mobile, keyCode);
					// Changing the course re-checks the soft-key binding, reloads the course data
					// when its pack is present, and restarts the saved aim index.
					this.setHelpState(mobile, 0, 8);
					if (mobile.saveSlots.pakFound[mobile.saveSlots.currentCube]) {
						mobile.tour.load(mobile.saveSlots.currentCube);
					}
					mobile.saveSlots.savedAim = 0;
					break;
				}
				case 2: {
					mobile.saveSlots.difficultyLevel = this.stepIndex(keyCode, mobile.saveSlots.difficultyLevel, 3);
					mobile.saveSlots.savedAim = 0;
					break;
				}
				default: {
					break;
				}
				}
				changed = mobile.saveSlots.save();
				break;
			}
			case 12: {
				switch (this.menu.groupId()) {
				case 0: {
					this.cycleSlot(mobile, keyCode);
					this.primaryPainter.reset();
					break;
				}
				case 1: {
					this.cycleCourse(mobile, keyCode);
					this.secondaryPainter.reset();
					break;
				}
				case 2: {
					mobile.saveSlots.difficultyLevel = this.stepIndex(keyCode, mobile.saveSlots.difficultyLevel, 3);
					this.tertiaryPainter.reset();
					break;
				}
				default: {
					break;
				}
				}
				changed = mobile.saveSlots.save();
				break;
			}
			// Row 0 picks gender 0 or 1; rows 1 to 6 move a swatch index through a window of at
			// most five visible swatches.
			case 17: {
				final int row = this.menu.groupId();
				boolean modified = false;
				if (row == 0) {
					this.gender = this.stepIndex(keyCode, this.gender, 2);
					modified = true;
				}
				else if (row == 1 || row == 2 || row == 3 || row == 4 || row == 5 || row == 6) {
					this.lastKeyCode = (byte) keyCode;
					byte index = 0;
					byte top = 0;
					int count = 0;
					if (row == 1) {
						index = this.paletteIndex1;
						top = this.paletteTop1;
						count = 3;
					}
					else if (row == 2) {
						index = this.paletteIndex2;
						top = this.paletteTop2;
						count = 6;
					}
					else if (row == 3) {
						index = this.paletteIndex3;
						top = this.paletteTop3;
						count = 6;
					}
					else if (row == 4) {
						index = this.paletteIndex4;
						top = this.paletteTop4;
						count = 3;
					}
					else if (row == 5) {
						index = this.paletteIndex5;
						top = this.paletteTop5;
						count = 3;
					}
					else if (row == 6) {
						index = this.paletteIndex6;
						top = this.paletteTop6;
						count = 3;
					}
					// Left keys decrement and right keys increment; any other key leaves the index
					// as it was but still runs the clamp below.
					if (keyCode != 52 && keyCode != 2) {
						if (keyCode == 54 || keyCode == 5) {
							index++;
						}
					}
					else {
						index--;
					}
					// Keeps index in 0..count-1 and inside the window [top, top + 5). With six
					// swatches, index 4 moving right to 5 leaves the window, so top becomes 5 - 5
					// + 1 = 1; moving right again clamps index at 5 and top stays 1.
					if (index < top) {
						if (index < 0) {
							index = 0;
						}
						top = index;
					}
					else if (index >= top + 5 || index >= count) {
						if (index >= count) {
							index = (byte) (count - 1);
						}
						if (count >= 5) {
							top = (byte) (index - 5 + 1);
						}
						else {
							top = 0;
						}
					}
					if (row == 1) {
						modified = this.paletteIndex1 != index || this.paletteTop1 != top;
						this.paletteIndex1 = index;
						this.paletteTop1 = top;
					}
					else if (row == 2) {
						modified = this.paletteIndex2 != index || this.paletteTop2 != top;
						this.paletteIndex2 = index;
						this.paletteTop2 = top;
					}
					else if (row == 3) {
						modified = this.paletteIndex3 != index || this.paletteTop3 != top;
						this.paletteIndex3 = index;
						this.paletteTop3 = top;
					}
					else if (row == 4) {
						modified = this.paletteIndex4 != index || this.paletteTop4 != top;
						this.paletteIndex4 = index;
						this.paletteTop4 = top;
					}
					else if (row == 5) {
						modified = this.paletteIndex5 != index || this.paletteTop5 != top;
						this.paletteIndex5 = index;
						this.paletteTop5 = top;
					}
					else if (row == 6) {
						modified = this.paletteIndex6 != index || this.paletteTop6 != top;
						this.paletteIndex6 = index;
						this.paletteTop6 = top;
					}
				}
				// The preview is rebuilt only when a value changed, since syncSettings goes
				// through reloadIron, which reloads the sprite.
				if (modified) {
					this.syncSettings();
				}
				changed = true;
				break;
			}
			}
			// Every edit re-evaluates the soft-key binding, which for setup rows depends on
			// whether the chosen pack exists.
			this.refreshHelp(mobile);
			return changed;
		}
		// Down breaks out to the navigation code.
		case 6:
		case 56: {
			break;
		}
		case 8: {
			return true;
		}
		// Ignored while the busy overlay is up or when soft-key slot 2 has no action or target.
		case 80: {
			if (inputOverlayActive) {
				return true;
			}
			if (this.menu.valueAt(2) == -1 && this.menu.altValueAt(2) == -1) {
				return true;
			}
			mobile.setPendingEvent(80);
			return true;
		}
		// Posts 81 only when soft-key slot 1 has an action or a target; the key counts as consumed
		// even if the lookup throws.
		case 81: {
			try {
				if (this.menu.valueAt(1) == -1 && this.menu.altValueAt(1) == -1) {
					return true;
				}
				mobile.setPendingEvent(81);
			}
			catch (final Throwable t) {}
			return true;
		}
		default: {
			return false;
		}
		}
		// Only the up and down keys get here. On screen 9 up has already returned, so this is a
		// down press.
		if (this.menu.current == 9) {
			mobile.scorecard.scrollRowsDown();
			return true;
		}
		switch (this.menu.current) {
		case 0:
		case 8: {
			int firstRow = 0;
			final int screen;
			// Row 0 (Resume Round) is unreachable on the start screen once the round was given up, and on
			// screen 8 under the game-state test.
			if ((screen = this.menu.current) == 0 ? mobile.saveSlots.unlockedLevels == 1
					: screen == 8 && this.menu.groupId() == 3 && (!mobile.inputHandler.isActive() || mobile.saveSlots.mode == 1)) {
				firstRow = 1;
			}
			// Up from the first reachable row wraps to the last row and shows the final page: with
			// 6 rows and 4 visible, selectedRow becomes 5 and firstVisibleRow 2.
			if (isUpKey(keyCode)) {
				--this.selectedRow;
				if (this.selectedRow < firstRow) {
					this.selectedRow = this.rowTotal - 1;
					this.firstVisibleRow = this.rowTotal - this.visibleRowCount;
				}
				if (this.firstVisibleRow > this.selectedRow) {
					--this.firstVisibleRow;
				}
			}
			else if (isDownKey(keyCode)) {
				// Down past the end wraps to the first reachable row and resets the window;
				// otherwise the window slides once the selection leaves it.
				++this.selectedRow;
				if (this.selectedRow > this.rowTotal - 1) {
					this.selectedRow = firstRow;
					this.firstVisibleRow = firstRow;
				}
				if (this.selectedRow - this.firstVisibleRow >= this.visibleRowCount) {
					++this.firstVisibleRow;
				}
			}
			// The group index is kept in step with selectedRow so that groupId() agrees with
			// what is drawn.
			this.menu.groups[screen].index = this.selectedRow;
			break;
		}
		// Statistics scroll the view, not a selection: scrollTop stays within 0..20 - visibleRows.
		case 3: {
			if (isUpKey(keyCode) && this.scrollTop > 0) {
				--this.scrollTop;
				break;
			}
			if (isDownKey(keyCode) && this.scrollTop < 20 - this.visibleRows) {
				++this.scrollTop;
			}
			break;
		}
		// Pages the wrapped text of screens 6 and 13: up scrolls with 0, every other key with 1.
		case 6:
		case 13: {
			if (keyCode != 1 && keyCode != 50) {
				this.normalFont.scroll((byte) 1);
				break;
			}
			this.normalFont.scroll((byte) 0);
			break;
		}
		// These setup screens use the menu's own selection, which drawSetupList reads back into
		// selectedRow.
		case 7:
		case 11:
		case 12: {
			if (isUpKey(keyCode)) {
				this.menu.selectPrevious();
				break;
			}
			this.menu.selectNext();
			break;
		}
		// Works like screens 0 and 8, but every row is reachable; rowTotal includes the 18 round
		// rows when drawSetupList has added them.
		case 10: {
			if (isUpKey(keyCode)) {
				--this.selectedRow;
				if (this.selectedRow < 0) {
					this.selectedRow = this.rowTotal - 1;
					this.firstVisibleRow = this.rowTotal - this.visibleRowCount;
				}
				if (this.firstVisibleRow > this.selectedRow) {
					--this.firstVisibleRow;
				}
			}
			else if (isDownKey(keyCode)) {
				++this.selectedRow;
				if (this.selectedRow > this.rowTotal - 1) {
					this.selectedRow = 0;
					this.firstVisibleRow = 0;
				}
				if (this.selectedRow - this.firstVisibleRow >= this.visibleRowCount) {
					++this.firstVisibleRow;
				}
			}
			this.menu.groups[10].index = this.selectedRow;
			break;
		}
		// Generic lists move the menu selection together with a parallel
		// selectedRow/firstVisibleRow window, both wrapping at the ends.
		default: {
			if (isUpKey(keyCode)) {
				this.menu.selectPrevious();
				if (this.selectedRow > 0) {
					--this.selectedRow;
				}
				else {
					this.selectedRow = this.rowTotal - 1;
					this.firstVisibleRow = this.rowTotal - this.visibleRowCount;
				}
				if (this.firstVisibleRow > this.selectedRow) {
					--this.firstVisibleRow;
				}
				if (isTextRow(this.menu.current)) {
					// skip the input rows, which have no label
					while (this.menu.itemText(mobile.strings, this.menu.groupId()) == null) {
						this.menu.selectPrevious();
						if (this.selectedRow > 0) {
							--this.selectedRow;
						}
						else {
							this.selectedRow = this.rowTotal - 1;
							this.firstVisibleRow = this.rowTotal - this.visibleRowCount;
						}
						if (this.firstVisibleRow > this.selectedRow) {
							--this.firstVisibleRow;
						}
					}
				}
				break;
			}
			this.menu.selectNext();
			if (this.selectedRow < this.rowTotal - 1) {
				++this.selectedRow;
			}
			else {
				this.selectedRow = 0;
				this.firstVisibleRow = 0;
			}
			// The window starts scrolling down only once the selection is past the first page and
			// the window has not yet reached the end.
			if (this.selectedRow >= this.visibleRowCount && this.firstVisibleRow + this.visibleRowCount < this.rowTotal) {
				++this.firstVisibleRow;
			}
			if (isTextRow(this.menu.current)) {
				while (this.menu.itemText(mobile.strings, this.menu.groupId()) == null) {
					this.menu.selectNext();
					if (this.selectedRow < this.rowTotal - 1) {
						++this.selectedRow;
					}
					else {
						this.selectedRow = 0;
						this.firstVisibleRow = 0;
					}
					if (this.selectedRow >= this.visibleRowCount && this.firstVisibleRow + this.visibleRowCount < this.rowTotal) {
						++this.firstVisibleRow;
					}
				}
			}
			break;
		}
		}
		// On a text screen the caret goes to the end of the newly focused buffer, capped at
		// maxChars - 1. "abc" under the 64 limit gives 3; eight digits in the 8-limit field give
		// 7.
		if (isTextRow(this.menu.current)) {
			this.textCaretPos = (byte) Math.max(0, Math.min(textFor(mobile, this.menu.current, this.menu.groupId()).length(),
					this.maxCharsFor(this.menu.current, this.menu.groupId()) - 1));
			this.lastKeyCode = -1;
			this.repeatCount = 0;
		}
		if (isTextRow(this.menu.current)) {
			int row;
			if ((row = this.visibleRowCount - this.firstVisibleRow + 1) == this.menu.groupId() && row + 1 < this.menu.itemCount()
					&& this.menu.itemText(mobile.strings, row + 1) == null) {
				++this.firstVisibleRow;
			}
			// Keeps the focused label and the input row under it on screen together by sliding the
			// window two rows at a time. selectedRow 4 with firstVisibleRow 0 and 5 visible gives
			// 6 > 5, so the window moves to 2.
			while (this.selectedRow + 2 > this.firstVisibleRow + this.visibleRowCount) {
				this.firstVisibleRow += 2;
			}
		}
		this.refreshHelp(mobile);
		return true;
	}

	/**
	 * Paints the current screen: the shared background and header, then a per-screen body, then
	 * soft-key labels and, during a delete, the busy band.
	 */
	public final void drawScreen(final Mobile mobile, final Graphics graphics) {
		if (this.loadingIron) {
			return;
		}
		// Restarts the looping music if it has stopped, unless a dialog is up, the canvas is
		// hidden or sound is off. Defaults.ignoreInput is raised for the duration of the call.
		if (!ResourceManager.getSoundManager().isPlaying() && mobile.canvas.currentScreen() != mobile.infoPanel && ((Displayable) mobile.canvas).isShown() && this.soundOn != 0) {
			Defaults.ignoreInput = true;
			ResourceManager.getSoundManager().play((byte) 1, true);
			Defaults.ignoreInput = false;
		}
		final int screen;
		// Screen 9 paints its own background through mobile.scorecard, so the shared background and
		// header are skipped.
		if ((screen = this.menu.current) != 9) {
			// Recomputed every frame so the list height follows the header of whichever screen is
			// current.
			this.viewHeight = this.computeListHeight(screen);
			this.menuBackground.draw(graphics, 0, 0);
			// Screens 0, 8 and 14 use the larger menu header; every other screen uses the creation
			// header.
			if (screen != 0 && screen != 8 && screen != 14) {
				this.creationHeader.draw(graphics, 0, 0);
			}
			else {
				this.headerImage.draw(graphics, 0, 0);
			}
		}
		switch (screen) {
		// Start screen: image rows with scrolling text. visibleRowCount comes from contentHeight,
		// which enterScreen capped at viewHeight.
		case 0: {
			this.tigerImage.drawAligned(graphics, 240, 260, 40);
			this.rowTotal = this.menu.itemCount();
			this.rowHeight = this.nonSelectImage.height + 4;
			this.visibleRowCount = this.contentHeight / this.rowHeight;
			final int top = this.headerImage.height + 10;
			final int listHeight = this.visibleRowCount * this.rowHeight;
			int total = this.rowTotal;
			int first = this.firstVisibleRow;
			// With the saved round given up, row 0 is hidden, so the arrows are computed as if the list
			// started at row 1.
			if (mobile.saveSlots.unlockedLevels == 1) {
				--total;
				--first;
			}
			this.drawScrollArrows(graphics, top, listHeight, this.visibleRowCount, total, first);
			int row = this.firstVisibleRow - 1;
			// Draws rows while a whole row still fits in the list area and rows remain. row starts
			// one before firstVisibleRow because it is incremented at the top of the loop.
			for (int y = top; y + this.rowHeight <= top + listHeight && row < this.rowTotal - 1; y += this.rowHeight) {
				++row;
				final StringBuffer text = this.menu.itemText(mobile.strings, row);
				int imageX = 8;
				int textX = 8;
				BitmapTextRenderer font = this.menuFont;
				ImageFrame image = this.nonSelectImage;
				// The focused row uses the select image, shifted right: image at 24 and text at 32
				// instead of 8.
				if (this.menu.groupId() == row) {
					imageX = 24;
					textX = 32;
					font = this.selectedMenuFont;
					image = this.selectImage;
				}
				// The item with text id 289 always uses the menu_mg image and the selected font,
				// focused or not.
				if (((Item) this.menu.groups[this.menu.current].items.elementAt(row)).textId == 289) {
					image = this.menuMgImage;
					font = this.selectedMenuFont;
				}
				image.draw(graphics, imageX, y);
				this.rowPainters[row].setWidth(image.width - 10);
				this.rowPainters[row].setMode(1);
				// Text is centred vertically in the row image: a 30-pixel image and 14-pixel text
				// give an offset of 8.
				this.rowPainters[row].draw(graphics, font, text, textX + 5, y + (image.height - font.measureBufferHeight(text) >> 1), 2304);
			}
			break;
		}
		// Options screen: labels in a striped box on the left, with the current values between
		// arrows on the right. The values are read from the working copies, not from saveSlots.
		case 1: {
			final int top = this.creationHeader.height + 10;
			this.drawTitleBar(mobile, graphics, 240 - this.topBarImage.width >> 1, top, 23);
			final int boxY = top + (this.topBarImage.height + this.scrollY);
			final int lineHeight = this.selectedFont.maxGlyphBottom + 2;
			final int valueLeft = this.labelWidth + this.arrowLeftImage.width;
			final int textX = this.scrollX + 4 + this.scrollY;
			// The highlight mask has one bit per row; 1 << groupId marks the focused row.
			this.drawBox(graphics, this.scrollX, boxY, 240 - (this.scrollX << 1), lineHeight, this.menu.itemCount(), 1 << this.menu.groupId());
			int rowY;
			final int firstRowY = rowY = boxY + ((this.boxCornerImage.height >> 1) + 1);
			for (int row = 0; row < this.menu.itemCount(); ++row) {
				final StringBuffer text = this.menu.itemText(mobile.strings, row);
				// Label painters use index row + itemCount so they do not share state with the
				// value painters 0 to 6 used by drawOptionValue.
				this.rowPainters[row + this.menu.itemCount()].setWidth(this.labelWidth - textX - 4);
				this.rowPainters[row + this.menu.itemCount()].setMode(1);
				if (this.menu.groupId() == row) {
					this.rowPainters[row + this.menu.itemCount()].draw(graphics, this.selectedFont, text, textX, rowY, 2304);
				}
				else {
					this.rowPainters[row + this.menu.itemCount()].draw(graphics, this.normalFont, text, textX, rowY, 2304);
				}
				rowY += lineHeight;
			}
			int valueY = firstRowY;
			// Fonts are narrowed to the value column for the values and set back to the full area
			// afterwards; other screens rely on that restore.
			this.normalFont.setSize(this.valueWidth, 260);
			this.selectedFont.setSize(this.valueWidth, 260);
			this.drawOnOff(graphics, valueLeft, valueY, this.soundOn, 0);
			valueY += lineHeight;
			this.drawOnOff(graphics, valueLeft, valueY, this.vibrateOn, 1);
			valueY += lineHeight;
			this.drawOnOff(graphics, valueLeft, valueY, this.musicOn, 2);
			valueY += lineHeight;
			this.drawOnOff(graphics, valueLeft, valueY, this.lightOn, 3);
			valueY += lineHeight;
			this.drawOnOff(graphics, valueLeft, valueY, this.clubFlag, 4);
			valueY += lineHeight;
			if (this.swingFlag != 0) {
				this.drawOptionValue(graphics, valueLeft, valueY, 0, 44, 5);
			}
			else {
				this.drawOptionValue(graphics, valueLeft, valueY, 0, 43, 5);
			}
			valueY += lineHeight;
			switch (this.strengthLevel) {
			case 1: {
				this.drawOptionValue(graphics, valueLeft, valueY, 0, 2, 6);
				break;
			}
			case 2: {
				this.drawOptionValue(graphics, valueLeft, valueY, 0, 3, 6);
				break;
			}
			case 3: {
				this.drawOptionValue(graphics, valueLeft, valueY, 0, 6, 6);
				break;
			}
			case 4: {
				this.drawOptionValue(graphics, valueLeft, valueY, 0, 4, 6);
				break;
			}
			case 5: {
				this.drawOptionValue(graphics, valueLeft, valueY, 0, 5, 6);
				break;
			}
			default: {
				this.drawOptionValue(graphics, valueLeft, valueY, 0, 2, 6);
				break;
			}
			}
			this.normalFont.setSize(240, 260);
			this.selectedFont.setSize(240, 260);
			break;
		}
		case 2: {
			this.drawOptions(mobile, graphics);
			break;
		}
		// Statistics screen: a panel with the difficulty name between arrows, then up to
		// visibleRows label/value pairs starting at scrollTop, with each value built in
		// scratchBuffer.
		case 3: {
			int top = this.creationHeader.height + 9;
			final int panelHeight = this.viewHeight + 1;
			final int headerY = top + 3 + 9;
			InfoPanel.drawPanel(graphics, 8, top, 224, panelHeight, 1, 18);
			this.selectedFont.drawText(graphics, mobile.getHintText(mobile.saveSlots.difficultyLevel), 120, headerY, 4608);
			top += 24;
			this.arrowLeftImage.drawAligned(graphics, 23, headerY, 3);
			this.arrowRightImage.drawAligned(graphics, 217, headerY, 3);
			this.visibleRows = this.contentHeight / this.normalFont.lineSpacing;
			int rowY = top;
			--rowY;
			// end stops at the item count, so a list shorter than the window ends at its last
			// item.
			final int end = Math.min(this.scrollTop + this.visibleRows, this.menu.itemCount());
			for (int row = this.scrollTop; row < end; ++row) {
				this.scratchBuffer.setLength(0);
				switch (row) {
				case 0: {
					this.scratchBuffer.append(mobile.saveSlots.countCubes(mobile.saveSlots.difficultyLevel, false));
					this.scratchBuffer.append('/');
					// The total is 24, or four per found pack when gam is not enabled; two found
					// packs give a total of 8.
					int total = 24;
					if (!mobile.gamEnabled) {
						total = 4 * mobile.saveSlots.countPaksFound();
					}
					this.scratchBuffer.append(total);
					this.scratchBuffer.append(" ");
					break;
				}
				case 1: {
					this.scratchBuffer.append(mobile.saveSlots.countCells((int) mobile.saveSlots.difficultyLevel));
					this.scratchBuffer.append('/');
					this.scratchBuffer.append(18);
					this.scratchBuffer.append(" ");
					break;
				}
				case 2: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.groupTotals[mobile.saveSlots.difficultyLevel]).append(" ").toString());
					break;
				}
				case 3: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.kills[mobile.saveSlots.difficultyLevel]).append(" ").toString());
					break;
				}
				case 4: {
					// A stored value of 0 or less means no sample yet and shows "--".
					if (mobile.saveSlots.spanSamples[mobile.saveSlots.difficultyLevel] <= 0) {
						this.scratchBuffer.append("-- ");
						break;
					}
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.spanSamples[mobile.saveSlots.difficultyLevel] - 72).append(" ").toString());
					break;
				}
				case 5: {
					final byte average;
					// Zero shows string 78; other values are signed, so 3 shows "+3" and -2 shows
					// "-2".
					if ((average = mobile.saveSlots.averageHeight(mobile.saveSlots.difficultyLevel)) == 0) {
						this.scratchBuffer.append((Object) mobile.strings.strings[78]);
						this.scratchBuffer.append(" ");
						break;
					}
					if (average > 0) {
						this.scratchBuffer.append(new StringBuffer().append("+").append(average).append(" ").toString());
						break;
					}
					this.scratchBuffer.append(new StringBuffer().append(average).append(" ").toString());
					break;
				}
				case 6: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.groupChains[mobile.saveSlots.difficultyLevel]).append(" ").toString());
					break;
				}
				case 7: {
					if (mobile.saveSlots.widthSamples[mobile.saveSlots.difficultyLevel] <= 0) {
						this.scratchBuffer.append("-- ");
						break;
					}
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.widthSamples[mobile.saveSlots.difficultyLevel] - 36).append(" ").toString());
					break;
				}
				case 8: {
					final byte toPar;
					if ((toPar = mobile.saveSlots.averageDepth(mobile.saveSlots.difficultyLevel)) == 0) {
						this.scratchBuffer.append((Object) mobile.strings.strings[78]);
						this.scratchBuffer.append(" ");
						break;
					}
					if (toPar > 0) {
						this.scratchBuffer.append(new StringBuffer().append("+").append(toPar).append(" ").toString());
						break;
					}
					this.scratchBuffer.append(new StringBuffer().append(toPar).append(" ").toString());
					break;
				}
				case 9: {
					// The number returned by formatStat is followed by whatever
					// Mobile.formatBuffer holds afterwards.
					final int distance = mobile.formatStat(mobile.saveSlots.pairedShots[mobile.saveSlots.difficultyLevel], 0, mobile.saveSlots.fullscreen);
					this.scratchBuffer.append(distance).append((Object) Mobile.formatBuffer).append(" ");
					break;
				}
				case 10: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.hitRatio(mobile.saveSlots.difficultyLevel)).append(" ").toString());
					break;
				}
				case 11: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.missRatio(mobile.saveSlots.difficultyLevel)).append(" ").toString());
					break;
				}
				case 12: {
					final int distance = mobile.formatStat(mobile.saveSlots.groupStreaks[mobile.saveSlots.difficultyLevel], 1, mobile.saveSlots.fullscreen);
					this.scratchBuffer.append(distance).append((Object) Mobile.formatBuffer).append(" ");
					break;
				}
				case 13: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.hitPercent(mobile.saveSlots.difficultyLevel)).append(" ").toString());
					break;
				}
				case 14: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.groupHits[mobile.saveSlots.difficultyLevel]).append(" ").toString());
					break;
				}
				case 15: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.groupMisses[mobile.saveSlots.difficultyLevel]).append(" ").toString());
					break;
				}
				case 16: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.groupBonus[mobile.saveSlots.difficultyLevel]).append(" ").toString());
					break;
				}
				case 17: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.groupChains[mobile.saveSlots.difficultyLevel]).append(" ").toString());
					break;
				}
				case 18: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.groupStreaks[mobile.saveSlots.difficultyLevel]).append(" ").toString());
					break;
				}
				case 19: {
					this.scratchBuffer.append(new StringBuffer().append(mobile.saveSlots.bonusRatio(mobile.saveSlots.difficultyLevel)).append(" ").toString());
					break;
				}
				default: {
					break;
				}
				}
				final StringBuffer value = this.scratchBuffer;
				final StringBuffer label = this.menu.itemText(mobile.strings, row);
				this.normalFont.drawText(graphics, value, 224, rowY, 8192);
				// The label painter gets the width left after the value (212 minus the value width
				// minus 4). It is indexed relative to scrollTop, so only the first visibleRows
				// painters are used.
				this.rowPainters[row - this.scrollTop].setWidth(212 - this.normalFont.measureBuffer(value) - 4);
				this.rowPainters[row - this.scrollTop].setMode(0);
				this.rowPainters[row - this.scrollTop].draw(graphics, this.normalFont, label, 12, rowY, 0);
				this.rowPainters[row - this.scrollTop].setMode(2);
				rowY += this.selectedFont.lineSpacing;
			}
			// pages is 20 - visibleRows + 2, the scrollTop range plus two; drawScrollBar positions
			// the thumb from scrollTop.
			this.drawScrollBar(graphics, top, 224, 20 - this.visibleRows + 2);
			break;
		}
		case 4: {
			this.drawAwards(mobile, graphics);
			break;
		}
		case 5: {
			this.drawCourseMedals(mobile, graphics);
			break;
		}
		// Topic screen: a title between arrows and a wrapped body page. The texts are looked up
		// and wrapped only when the cache has been cleared.
		case 6: {
			int top = this.creationHeader.height + 9;
			final int panelHeight = this.viewHeight + 1;
			final int headerY = top + 3 + 9;
			InfoPanel.drawPanel(graphics, 8, top, 224, panelHeight, 1, 18);
			if (this.cachedSubtitle == null) {
				final StringTable texts = Mobile.getInstance().strings;
				switch (this.selectedCourse) {
				case 0: {
					this.cachedTitle = texts.strings[59];
					this.cachedSubtitle = texts.strings[141];
					break;
				}
				case 1: {
					this.cachedTitle = texts.strings[57];
					this.cachedSubtitle = texts.strings[138];
					break;
				}
				case 2: {
					this.cachedTitle = texts.strings[311];
					this.cachedSubtitle = texts.strings[308];
					break;
				}
				case 3: {
					this.cachedTitle = texts.strings[312];
					this.cachedSubtitle = texts.strings[309];
					break;
				}
				case 4: {
					this.cachedTitle = texts.strings[313];
					this.cachedSubtitle = texts.strings[310];
					break;
				}
				case 5: {
					this.cachedTitle = texts.strings[136];
					this.cachedSubtitle = texts.strings[140];
					break;
				}
				case 6: {
					this.cachedTitle = texts.strings[137];
					this.cachedSubtitle = texts.strings[142];
					break;
				}
				case 7: {
					this.cachedTitle = texts.strings[357];
					this.cachedSubtitle = texts.strings[382];
					break;
				}
				default: {
					break;
				}
				}
				// The body wraps to 187 pixels wide and to the panel height less its header.
				this.normalFont.setSize(187, panelHeight - 3 - 18);
				this.normalFont.wrap(this.cachedSubtitle);
			}
			this.rowPainters[0].setWidth(180);
			this.rowPainters[0].setMode(2);
			this.rowPainters[0].draw(graphics, this.selectedFont, this.cachedTitle, 30, headerY, 4608);
			top += 24;
			this.arrowLeftImage.drawAligned(graphics, 23, headerY, 3);
			this.arrowRightImage.drawAligned(graphics, 217, headerY, 3);
			this.normalFont.drawPage(graphics, 23, top, 2304);
			this.drawScrollBar(graphics, top, 224, 0);
			break;
		}
		case 7: {
			this.drawSetupList(mobile, graphics, 7);
			break;
		}
		case 8: {
			this.drawGameMenu(mobile, graphics);
			break;
		}
		case 9: {
			mobile.scorecard.paintDetail(mobile, graphics, false);
			break;
		}
		case 10: {
			this.drawSetupList(mobile, graphics, 10);
			break;
		}
		case 11: {
			this.drawSetupList(mobile, graphics, 11);
			break;
		}
		case 12: {
			this.drawSetupList(mobile, graphics, 12);
			break;
		}
		// About screen: string 25 as title and the wrapped text of string 143, with the
		// application version prepended once.
		case 13: {
			int top;
			final int headerY = (top = this.creationHeader.height + 10) + 3 + 9;
			InfoPanel.drawPanel(graphics, 26, top, 188, this.viewHeight, 1, 18);
			this.selectedFont.drawText(graphics, mobile.strings.strings[25], 120, headerY, 4608);
			this.normalFont.setSize(172 - this.arrowUpSmall.width, this.contentHeight);
			if (this.cachedVersionLine == null) {
				this.cachedVersionLine = mobile.strings.strings[143];
				if (!this.versionAppended) {
					// MIDlet-Version is the standard application version attribute. The prefix
					// goes into the string table's own buffer, which is why versionAppended must
					// guard it.
					final String appProperty = ((MIDlet) mobile).getAppProperty("MIDlet-Version");
					this.cachedVersionLine.insert(0, new StringBuffer().append(mobile.strings.strings[145].toString()).append(" ")
							.append(appProperty).append('~').toString());
					this.versionAppended = true;
				}
				this.normalFont.wrap(this.cachedVersionLine);
			}
			top += 24;
			this.normalFont.drawPage(graphics, 120 - (this.arrowUpSmall.width >> 1), top, 4352);
			this.normalFont.setSize(240, 260);
			this.drawScrollBar(graphics, top, 188, 0);
			break;
		}
		case 14:
		case 18: {
			this.drawCenteredList(mobile, graphics);
			break;
		}
		case 15:
		case 16:
		case 19:
		case 21: {
			this.drawTextForm(mobile, graphics);
			break;
		}
		// Player creation changes the clip, so it is reset to the full area afterwards.
		case 17: {
			this.drawPlayerCreation(mobile, graphics);
			graphics.setClip(0, 0, 240, 260);
			break;
		}
		case 22: {
			this.drawPackList(mobile, graphics);
			break;
		}
		case 23: {
			this.drawDeleteMenu(mobile, graphics);
			break;
		}
		default: {
			this.drawSimpleList(mobile, graphics);
			break;
		}
		}
		// Soft-key labels come from soft-key items 1 and 2 and are drawn only while the menu view
		// is the canvas's current screen.
		if (mobile.canvas.currentScreen() == mobile.view) {
			mobile.drawLabels(graphics, this.menu.itemTextByKey(mobile.strings, 1), this.menu.itemTextByKey(mobile.strings, 2), false);
		}
		// The overlay is flushed straight to the display. handleCommand paints it just before a
		// blocking Storage.deleteArchive, and this makes it visible while the delete runs.
		if (inputOverlayActive) {
			this.menuBackground.drawAligned(graphics, 0, 260, 36);
			final int c = this.selectedFont.lineSpacing;
			graphics.setColor(0, 0, 0);
			// The band is centred on y 130 and is lineSpacing + 8 high: with a spacing of 16 it
			// spans 118 to 142, where the two separator strips go.
			graphics.fillRect(0, 130 - (c >> 1) - 4, 240, c + 8);
			this.skLine.draw(graphics, 0, 130 - (c >> 1) - 4);
			this.skLine.draw(graphics, 0, 130 + (c >> 1) + 4);
			final StringBuffer message = mobile.strings.strings[410];
			this.selectedFont.drawText(graphics, message, 120, 130, 4608);
			mobile.canvas.requestRepaint();
			((GameCanvas) mobile.canvas).flushGraphics();
			if (!LoadingScreen.paused) {
				LoadingScreen.paused = true;
			}
		}
	}

	/**
	 * Per-frame tick: input-lock timeout, preview animation, blink and multi-tap timeout, then a
	 * repaint request.
	 */
	public final void update(final Mobile mobile) {
		// handleCommand sets Defaults.ignoreInput, and it is cleared one second after the last command.
		if (this.lastKeyTime > -1L && System.currentTimeMillis() > this.lastKeyTime + 1000L) {
			this.lastKeyTime = -1L;
			Defaults.ignoreInput = false;
		}
		mobile.useAltFont = this.paused;
		final int delta = Defaults.getElapsed();
		if (this.dialogView != null) {
			int step = delta;
			// Long frames are clamped to the animation's getLength() so the preview does not jump
			// ahead.
			if (delta > this.dialogView.getLength()) {
				step = this.dialogView.getLength();
			}
			this.dialogView.advance(step);
		}
		this.elapsedMillis += (long) delta;
		// Blink and multi-tap timing run only on text screens.
		if (isTextRow(this.menu.current)) {
			if (System.currentTimeMillis() >= this.blinkTime) {
				this.blinkTime = System.currentTimeMillis() + 350L;
				this.cursorBlink = !this.cursorBlink;
			}
			// With -1, handleKeyRepeat commits a pending character once hintExpireTime has passed.
			this.handleKeyRepeat((byte) -1);
		}
		// A repaint is requested every tick, so the screen redraws continuously.
		mobile.canvas.requestRepaint();
	}

	/**
	 * Applies the reply n of a dialog opened by this class, with o as its data, mostly an Integer.
	 * Returns false without doing anything while holeView or the menu is missing.
	 */
	public final boolean handleCommand(final Mobile mobile, int n, final Object o) {
		// Input stays blocked until update clears the flag, one second after lastKeyTime.
		Defaults.ignoreInput = true;
		this.lastKeyTime = System.currentTimeMillis();
		this.maxDigits = 0;
		final String appProperty;
		if ((appProperty = ((MIDlet) mobile).getAppProperty("TAF_MAX_DIGITS")) != null && appProperty.length() > 0) {
			this.maxDigits = Integer.parseInt(appProperty);
		}
		if (mobile.holeView != null && this.menu != null) {
			// Re-entering the current screen first resets its scroll and selection before the
			// command acts on it.
			this.enterScreen(mobile, this.menu.current);
			// Commands 6, 4, 7 and 5 with data 1 clear the matching saved records and save at
			// once.
			if (n == 6 && ((Integer) o).intValue() == 1) {
				mobile.saveSlots.clearAll();
				mobile.saveSlots.save();
			}
			if (n == 4 && ((Integer) o).intValue() == 1) {
				mobile.saveSlots.clearTallies();
				mobile.saveSlots.save();
			}
			if (n == 7 && ((Integer) o).intValue() == 1) {
				mobile.saveSlots.clearCubes();
				mobile.saveSlots.save();
			}
			if (n == 5 && ((Integer) o).intValue() == 1) {
				mobile.saveSlots.clearCells();
				mobile.saveSlots.save();
			}
			if (n == 22 && ((Integer) o).intValue() == 1) {
				this.requestPackFile(mobile);
			}
			// Command 23 names a player slot above 0 and asks for confirmation, returning as
			// command 25.
			if (n == 23 && ((Integer) o).intValue() > 0) {
				this.selectedSlot = ((Integer) o).byteValue();
				final StringBuffer name = mobile.getHeaderText(((Integer) o).intValue());
				mobile.infoPanel.configure(5, 209, 7, 5, 0, name);
				mobile.canvas.pushScreen(mobile.infoPanel, 25);
			}
			// Deleting a player pack removes the archive and refreshes the found flags. If the
			// deleted slot was the selected one, selection falls back to 0 and the save is reset;
			// requestPackFile then opens the pack dialog.
			if (n == 25 && ((Integer) o).intValue() == 1) {
				final StringBuffer sb = new StringBuffer(20);
				mobile.saveSlots.appendIronName(this.selectedSlot, sb, true);
				Storage.deleteArchive(sb.toString());
				mobile.saveSlots.refreshIron();
				if (this.selectedSlot == mobile.saveSlots.selectedIronIndex) {
					mobile.saveSlots.selectedPakIndex = 0;
					mobile.saveSlots.selectedIronIndex = 0;
					mobile.saveSlots.reset();
				}
				inputOverlayActive = false;
				this.requestPackFile(mobile);
			}
			// Command 24 asks to confirm a course deletion, returning as command 26.
			if (n == 24 && ((Integer) o).intValue() >= 0) {
				this.selectedSlot = ((Integer) o).byteValue();
				final StringBuffer name = mobile.getLabelText((int) ((Integer) o).byteValue());
				mobile.infoPanel.configure(5, 208, 7, 5, 0, name);
				mobile.canvas.pushScreen(mobile.infoPanel, 26);
			}
			// LoadingScreen.paused is held for the duration of the blocking delete.
			if (n == 26 && ((Integer) o).intValue() == 1) {
				LoadingScreen.paused = true;
				final StringBuffer sb = new StringBuffer(20);
				GameSave.appendPakName(this.selectedSlot, sb, true);
				Storage.deleteArchive(sb.toString());
				mobile.saveSlots.refreshPak();
				if (this.selectedSlot == mobile.saveSlots.selectedPakIndex) {
					mobile.saveSlots.selectedPakIndex = 0;
					mobile.saveSlots.selectedIronIndex = 0;
					mobile.saveSlots.reset();
				}
				LoadingScreen.paused = false;
				inputOverlayActive = false;
				this.requestPackFile(mobile);
			}
			if (n == 1) {
				this.showStartMenu(mobile);
			}
			if (n == 27 && ((Integer) o).intValue() > 0) {
				routeSelection(mobile, ((Integer) o).intValue());
			}
			if (n == 30) {
				if (mobile.holeView != null) {
					mobile.holeView.reset();
				}
				this.pushScreen(mobile, 14);
			}
			// Command 32 clears lives and opens form 15 or 16, depending on the row passed by
			// action 27.
			if (n == 32) {
				mobile.saveSlots.lives = 0;
				if (((Integer) o).intValue() == 0) {
					this.pushScreen(mobile, 15);
				}
				else if (((Integer) o).intValue() == 1) {
					this.pushScreen(mobile, 16);
				}
			}
			if (n == 33) {
				mobile.saveSlots.lives = 0;
				mobile.infoPanel.open(5, 395, 19, 0);
				mobile.canvas.pushScreen(mobile.infoPanel, 0);
			}
			// Command 31 rebuilds the preview from the live choices (action 23) and then commits
			// them (action 22).
			if (n == 31) {
				this.executeAction(mobile, 23);
				this.executeAction(mobile, 22);
			}
			if (n == 35) {
				this.showStartMenu(mobile);
			}
			if (n == 37) {
				mobile.saveSlots.unlockedLevels = 1;
				mobile.saveSlots.save();
				// Command 37 gives up the saved round, then continues as command 36.
				n = 36;
			}
			if (n == 36) {
				final StringBuffer sb = new StringBuffer();
				final int id;
				// Ids of 100 and up are courses, so 103 deletes course pack 3; smaller ids are
				// player slots.
				if ((id = ((Integer) o).intValue()) >= 100) {
					GameSave.appendPakName(id - 100, sb, true);
				}
				else {
					mobile.saveSlots.appendIronName(id, sb, true);
				}
				// The overlay is raised and painted before the delete blocks, then dropped. Screen
				// 22 is then entered again so its lists reflect the deletion.
				inputOverlayActive = true;
				this.drawScreen(mobile, mobile.canvas.currentGraphics());
				Storage.deleteArchive(new String(sb));
				inputOverlayActive = false;
				mobile.saveSlots.refreshIron();
				mobile.saveSlots.refreshPak();
				this.enterScreen(mobile, 22);
			}
			if (n == 38) {
				this.pushScreen(mobile, 22);
			}
			// Every command reloads the option copies from the profile. Any toggles on screen 1
			// that action 12 has not yet committed are therefore dropped. swingFlag mirrors
			// saveSlots.fullscreen.
			if (mobile != null && mobile.saveSlots != null) {
				this.soundOn = mobile.saveSlots.soundOn;
				this.vibrateOn = mobile.saveSlots.sfxEnabled;
				this.musicOn = mobile.saveSlots.musicOn;
				this.lightOn = mobile.saveSlots.musicVolume;
				this.clubFlag = mobile.saveSlots.effectsVolume;
				this.swingFlag = mobile.saveSlots.fullscreen;
				this.strengthLevel = mobile.saveSlots.language;
			}
			// Row 0 of the start screen is hidden once the saved round was given up, so selection moves
			// to row 1.
			if (this.menu.current == 0 && mobile.saveSlots.unlockedLevels == 1) {
				this.menu.setGroupId(1);
			}
			this.refreshHelp(mobile);
			return true;
		}
		return false;
	}

	/**
	 * Sequence ends reported by the preview. When "back" ends, "fore" is started; when "fore"
	 * ends, input is unpaused and the creation screen is popped. Action 22 starts this chain.
	 */
	public final void onString(final String s) {
		if (s.equals("back")) {
			this.dialogView.load("fore");
			return;
		}
		if (s.equals("fore")) {
			this.paused = false;
			this.popScreen(Mobile.getInstance());
		}
	}

	public final void onShort(final short n) {
	}

	/**
	 * The up arrow shows while rows are hidden above, and the down arrow while first < total -
	 * visible; an empty list shows neither. With 7 rows, 5 visible and first 2, only the up arrow
	 * appears.
	 */
	private void drawScrollArrows(final Graphics graphics, final int top, final int height, final int visible, final int total, final int first) {
		final int maxFirst = total - visible;
		if (first > 0 && total != 0) {
			this.arrowUpImage.drawAligned(graphics, this.nonSelectImage.width >> 1, top - 4, 33);
		}
		if (first < maxFirst && total != 0) {
			this.arrowDownImage.drawAligned(graphics, this.nonSelectImage.width >> 1, top + height + 2, 17);
		}
	}

	/**
	 * Fallback layout: every item centred on its own line, with no scrolling.
	 */
	private void drawSimpleList(final Mobile mobile, final Graphics graphics) {
		int y = this.creationHeader.height + 10;
		for (int i = 0; i < this.menu.itemCount(); ++i) {
			if (this.menu.groupId() == i) {
				this.selectedFont.drawText(graphics, this.menu.itemText(mobile.strings, i), 120, y, 4096);
			}
			else {
				this.normalFont.drawText(graphics, this.menu.itemText(mobile.strings, i), 120, y, 4096);
			}
			y += this.selectedFont.lineSpacing;
		}
	}

	/**
	 * Form screens: labelled rows alternate with unlabelled input rows, and each input row shows
	 * the buffer of the row above it. The focused field and the other fields are filled in
	 * different colours.
	 */
	private void drawTextForm(final Mobile mobile, final Graphics graphics) {
		int y = this.creationHeader.height + 10;
		final int screen = this.menu.current;
		this.contentHeight = this.viewHeight;
		this.rowTotal = this.menu.itemCount();
		// The row count uses a 5-pixel gap per row and the list height a 4-pixel pitch; the count
		// is capped at the number of rows.
		this.visibleRowCount = Math.min(this.contentHeight / (this.selectedFont.maxGlyphBottom + 5), this.rowTotal);
		final int listHeight = this.visibleRowCount * (this.selectedFont.maxGlyphBottom + 4);
		if (this.firstVisibleRow > 0) {
			this.drawUpArrow(graphics, y);
		}
		if (this.firstVisibleRow + this.visibleRowCount < this.rowTotal) {
			this.drawDownArrow(graphics, y, listHeight);
		}
		int row = this.firstVisibleRow - 1;
		final int top = y;
		for (; y < top + listHeight && row < this.rowTotal - 1; y += this.selectedFont.maxGlyphBottom + 4) {
			++row;
			final StringBuffer label = this.menu.itemText(mobile.strings, row);
			// The font gets a one-line box while input text is drawn, and is set back to the full
			// area for labels and at the end.
			this.selectedFont.setSize(180, this.selectedFont.maxGlyphBottom + 2);
			if (label == null) {
				// a row without label shows the input of the row above it
				StringBuffer sb;
				final int length;
				if ((length = (sb = new StringBuffer(textFor(mobile, screen, row - 1).toString())).length()) > 0
						&& length < this.maxCharsFor(screen, row) && sb.charAt(length - 1) == '0') {
					this.cursorBlink = false;
				}
				// Screen 16 row 9 shows its digits as a date: "12345678" becomes "12/34/5678", and
				// "1234" becomes "12/34/" so the next separator already shows.
				if (screen == 16 && row == 9) {
					if (sb.length() > 2) {
						sb.insert(2, '/');
					}
					else if (sb.length() == 2) {
						sb.append('/');
					}
					if (sb.length() > 5) {
						sb.insert(5, '/');
					}
					else if (sb.length() == 5) {
						sb.append('/');
					}
					if (row - 1 == this.menu.groupId()) {
						this.cursorBlink = false;
					}
				}
				else if (screen == 16 && row == 7 || screen == 15 && row == 5) {
					final StringBuffer masked = new StringBuffer();
					final int maskedLength = sb.length();
					for (int i = 0; i < maskedLength; ++i) {
						masked.append('*');
					}
					if (this.textCaretPos < maskedLength && row - 1 == this.menu.groupId()) {
						masked.setCharAt(sb.length() - 1, sb.charAt(this.textCaretPos));
					}
					sb = masked;
				}
				// Characters are dropped from the front until the text is under 176 pixels wide,
				// so the end where typing happens stays visible.
				while (this.selectedFont.measureBuffer(sb) >= 176) {
					sb.deleteCharAt(0);
				}
				if (this.menu.groupId() == row - 1) {
					graphics.setColor(16776960);
					graphics.fillRect(30, y - 2, 180, this.selectedFont.maxGlyphBottom + 3);
					graphics.setColor(0);
					graphics.drawRect(30, y - 2, 180, this.selectedFont.maxGlyphBottom + 3);
					// While cursorBlink is set and the caret is not at the buffer end, the last
					// character is left out. The rest is drawn at 120 - shift, shift being half
					// that character's width rounded up (7 pixels give 4).
					if (this.cursorBlink && this.textCaretPos != length) {
						if (sb.length() > 0) {
							final int last = sb.length() - 1;
							final char lastChar = sb.charAt(last);
							int charWidth;
							if (lastChar == ' ') {
								charWidth = this.selectedFont.spaceWidth;
							}
							else {
								charWidth = this.selectedFont.measureString(String.valueOf(lastChar));
							}
							int shift = charWidth >> 1;
							if ((charWidth & 1) == 1) {
								++shift;
							}
							sb.deleteCharAt(last);
							this.selectedFont.drawText(graphics, sb, 120 - shift, y, 4096);
							sb.append(lastChar);
						}
					}
					else {
						this.selectedFont.drawText(graphics, sb, 120, y, 4096);
					}
				}
				else {
					graphics.setColor(10197915);
					graphics.fillRect(30, y - 2, 180, this.selectedFont.maxGlyphBottom + 3);
					graphics.setColor(0);
					graphics.drawRect(30, y - 2, 180, this.selectedFont.maxGlyphBottom + 3);
					this.normalFont.drawText(graphics, sb, 120, y, 4096);
				}
			}
			else {
				this.selectedFont.setSize(240, 260);
				if (this.menu.groupId() == row) {
					this.selectedFont.drawText(graphics, label, 120, y, 4096);
				}
				else {
					this.normalFont.drawText(graphics, label, 120, y, 4096);
				}
			}
		}
		this.selectedFont.setSize(240, 260);
	}

	/**
	 * Draws one option value between its arrows, using the selected font and bright arrows when
	 * the row has focus; the fourth parameter is not read.
	 */
	private void drawOptionValue(final Graphics graphics, final int x, final int y, final int unused, final int textId, final int row) {
		final Mobile mobile = Mobile.getInstance();
		final StringBuffer text = mobile.strings.strings[textId];
		final int arrowY = y + (this.selectedFont.lineSpacing >> 1);
		this.rowPainters[row].setMode(2);
		BitmapTextRenderer font = this.normalFont;
		this.rowPainters[row].setWidth(this.valueWidth);
		ImageFrame leftArrow = this.arrowLeftIn;
		ImageFrame rightArrow = this.arrowRightIn;
		if (this.menu.groupId() == row) {
			font = this.selectedFont;
			leftArrow = this.arrowLeftImage;
			rightArrow = this.arrowRightImage;
		}
		leftArrow.drawAligned(graphics, this.labelWidth, arrowY, 6);
		rightArrow.drawAligned(graphics, this.valueX, arrowY, 6);
		this.rowPainters[row].draw(graphics, font, text, x, y, 4352);
	}

	/**
	 * Nonzero shows string 28; zero shows string 29.
	 */
	private void drawOnOff(final Graphics graphics, final int x, final int y, final byte value, final int row) {
		if (value != 0) {
			this.drawOptionValue(graphics, x, y, 0, 28, row);
			return;
		}
		this.drawOptionValue(graphics, x, y, 0, 29, row);
	}

	/**
	 * Title text is indented 14 pixels and centred vertically on the bar.
	 */
	private void drawTitleBar(final Mobile mobile, final Graphics graphics, final int x, final int y, final int textId) {
		this.topBarImage.draw(graphics, x, y);
		final StringBuffer title = mobile.strings.strings[textId];
		this.normalFont.drawText(graphics, title, x + 14, y + (this.topBarImage.height - this.normalFont.maxGlyphBottom >> 1), 0);
	}

	/**
	 * Striped selection box. n and n2 are the top-left corner, n3 the width, n4 the row height, n5
	 * the row count, and n6 a bitmask of highlighted rows. The height is n5 * n4 plus the corner
	 * height, so 7 rows of 16 with a 12-pixel corner give 124.
	 */
	private void drawBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		if (this.boxCornerImage == null) {
			return;
		}
		final int n7 = this.boxCornerImage.width >> 1;
		final int n8 = this.boxCornerImage.height >> 1;
		final int n9 = n4 * n5 + (n8 << 1);
		// Four one-pixel border lines in different shades, stepping inward on each side between
		// the corners.
		graphics.setColor(126, 127, 122);
		graphics.drawLine(n + n7, n2, n + n3 - n7 - 1, n2);
		graphics.drawLine(n + n7, n2 + n9 - 1, n + n3 - n7 - 1, n2 + n9 - 1);
		graphics.drawLine(n, n2 + n8, n, n2 + n9 - n8 - 1);
		graphics.drawLine(n + n3 - 1, n2 + n8, n + n3 - 1, n2 + n9 - n8 - 1);
		graphics.setColor(232, 232, 232);
		graphics.drawLine(n + n7, n2 + 1, n + n3 - n7 - 1, n2 + 1);
		graphics.drawLine(n + n7, n2 + n9 - 2, n + n3 - n7 - 1, n2 + n9 - 2);
		graphics.drawLine(n + 1, n2 + n8, n + 1, n2 + n9 - n8 - 1);
		graphics.drawLine(n + n3 - 2, n2 + n8, n + n3 - 2, n2 + n9 - n8 - 1);
		graphics.setColor(108, 120, 106);
		graphics.drawLine(n + n7, n2 + 2, n + n3 - n7 - 1, n2 + 2);
		graphics.drawLine(n + n7, n2 + n9 - 3, n + n3 - n7 - 1, n2 + n9 - 3);
		graphics.drawLine(n + 2, n2 + n8, n + 2, n2 + n9 - n8 - 1);
		graphics.drawLine(n + n3 - 3, n2 + n8, n + n3 - 3, n2 + n9 - n8 - 1);
		graphics.setColor(184, 191, 197);
		graphics.drawLine(n + n7, n2 + 3, n + n3 - n7 - 1, n2 + 3);
		graphics.drawLine(n + n7, n2 + n9 - 4, n + n3 - n7 - 1, n2 + n9 - 4);
		graphics.drawLine(n + 3, n2 + n8, n + 3, n2 + n9 - n8 - 1);
		graphics.drawLine(n + n3 - 4, n2 + n8, n + n3 - 4, n2 + n9 - n8 - 1);
		// Unmarked rows alternate two fills by parity. Marked rows are filled a pixel wider on
		// each side, and the first and last marked rows a pixel taller.
		for (int i = 0; i < n5; ++i) {
			if ((1 << i & n6) == 0x0) {
				if ((i & 0x1) == 0x0) {
					graphics.setColor(219, 224, 227);
				}
				else {
					graphics.setColor(202, 207, 213);
				}
				graphics.fillRect(n + n7, n2 + n8 + i * n4, n3 - (n7 << 1), n4);
			}
			else {
				graphics.setColor(85, 126, 156);
				if (i == 0) {
					graphics.fillRect(n + n7 - 1, n2 + n8 + i * n4 - 1, n3 - (n7 << 1) + 2, n4 + 1);
				}
				else if (i == n5 - 1) {
					graphics.fillRect(n + n7 - 1, n2 + n8 + i * n4, n3 - (n7 << 1) + 2, n4 + 1);
				}
				else {
					graphics.fillRect(n + n7 - 1, n2 + n8 + i * n4, n3 - (n7 << 1) + 2, n4);
				}
			}
		}
		// The four corners are the four quarters of box1_crn.raw.
		this.boxCornerImage.drawClipped(graphics, n, n2, n7, n8, 0, 0);
		this.boxCornerImage.drawClipped(graphics, n + n3 - n7, n2, n7, n8, n7, 0);
		this.boxCornerImage.drawClipped(graphics, n, n2 + n9 - n8, n7, n8, 0, n8);
		this.boxCornerImage.drawClipped(graphics, n + n3 - n7, n2 + n9 - n8, n7, n8, n7, n8);
	}

	/**
	 * Award screen for versionSlot: the award name between arrows and its wrapped description.
	 * Below come three rows, each with the stored count on the right and a medal ball where
	 * cellGrid[versionSlot][row] is above zero.
	 */
	private void drawAwards(final Mobile mobile, final Graphics graphics) {
		final int n = this.creationHeader.height + 10;
		final StringBuffer[] array = new StringBuffer[3];
		final int n2 = n + 3 + 9;
		InfoPanel.drawPanel(graphics, 26, n, 188, this.viewHeight, 1, 18);
		this.arrowLeftImage.drawAligned(graphics, 33, n2, 6);
		this.arrowRightImage.drawAligned(graphics, 207, n2, 10);
		this.selectedFont.drawText(graphics, mobile.getTipText(this.versionSlot), 120, n2, 4608);
		final int n3 = n + this.selectedFont.lineSpacing;
		final StringBuffer description = mobile.formatMessage(this.versionSlot);
		this.normalFont.setSize(182, 260);
		// wrap returns the text height, which positions the rows below the description.
		final int textHeight = this.normalFont.wrap(description);
		this.normalFont.drawPage(graphics, 120, n3 + 7, 4096);
		int rowY = n3 + (textHeight + 10);
		array[0] = mobile.strings.strings[46];
		array[1] = mobile.strings.strings[47];
		array[2] = mobile.strings.strings[48];
		final StringBuffer sb = mobile.strings.strings[186];
		final int n4 = this.ballShadowImage.width + 4 + 2;
		for (int i = 0; i < 3; ++i) {
			final int n5 = (240 - this.normalFont.measureBuffer(array[i])) / 2;
			this.ballShadowImage.drawAligned(graphics, 30, rowY + (this.selectedFont.lineSpacing << 1), 36);
			if (mobile.saveSlots.cellGrid[this.versionSlot][i] > 0) {
				this.ballSprite.drawFrame(graphics, 30, rowY + (this.normalFont.lineSpacing << 1) - this.ballSprite.frameHeight, i + 1);
			}
			this.normalFont.drawText(graphics, array[i], n5, rowY, 1);
			final int n6 = rowY + this.normalFont.lineSpacing;
			this.normalFont.drawText(graphics, sb, n4 + 26, n6, 2048);
			this.scratchBuffer.setLength(0);
			this.scratchBuffer.append(mobile.saveSlots.cellGrid[this.versionSlot][i]);
			this.normalFont.drawText(graphics, this.scratchBuffer, 206, n6 - 2, 8192);
			rowY = n6 + (this.normalFont.maxGlyphBottom + 6);
		}
		this.normalFont.setSize(240, 260);
	}

	/**
	 * Vertical scroll bar whose track runs from y to the bottom of the view. With pages above 0
	 * the thumb follows scrollTop; otherwise it follows normalFont's wrapped page. With neither,
	 * the thumb fills the track.
	 */
	private void drawScrollBar(final Graphics graphics, int y, final int width, final int pages) {
		final int trackHeight = this.creationHeader.height + 10 + this.viewHeight - y - 3;
		// Places the 8-pixel bar just inside the right edge of a panel of that width centred on
		// 240: width 224 gives x 221.
		int x = width + (240 - width) / 2 - 3 - 8;
		--y;
		int barHeight = trackHeight;
		graphics.setColor(12370374);
		graphics.fillRect(x, y, 8, barHeight);
		x += 2;
		y += 2;
		barHeight -= 4;
		graphics.setColor(5267049);
		graphics.fillRect(x, y, 4, barHeight);
		if (this.normalFont.lineCount > 0 || pages > 0) {
			if (pages > 0) {
				y += barHeight * this.scrollTop / pages;
				// Screen 3 passes pages 12 when 10 rows are visible, which gives a thumb of
				// trackHeight / 9 + 7.
				barHeight = trackHeight / (pages - 3) + 7;
			}
			else {
				if (this.normalFont.scrollOffset > 0) {
					y += barHeight * this.normalFont.scrollOffset / this.normalFont.lineCount;
				}
				// The thumb's share of the track equals the share of wrapped lines on one page.
				barHeight = barHeight * this.normalFont.pageLines / this.normalFont.lineCount;
			}
		}
		graphics.setColor(15724786);
		graphics.fillRect(x, y, 4, barHeight);
	}

	/**
	 * Medal grid for the current course: a first row from cubeGrid[3], then one row per j 0..2
	 * from cubeGrid[j]. Each row has three shadows, with a ball drawn wherever the count is above
	 * zero.
	 */
	private void drawCourseMedals(final Mobile mobile, final Graphics graphics) {
		int x = 120;
		final int n = this.creationHeader.height + 10;
		final StringBuffer[] array = new StringBuffer[3];
		final int n2 = n + 3 + 9;
		InfoPanel.drawPanel(graphics, 26, n, 188, this.viewHeight, 1, 18);
		this.arrowLeftImage.drawAligned(graphics, 33, n2, 6);
		this.arrowRightImage.drawAligned(graphics, 207, n2, 10);
		this.selectedFont.drawText(graphics, mobile.getFooterText((int) mobile.saveSlots.currentCube), 120, n2, 4608);
		final int spacing = this.contentHeight - n >> 2;
		// Columns are spaced so three sprites share 120 pixels: a frame width of 20 gives a step
		// of (120 - 60) / 3 + 20 = 40.
		final int step = (120 - this.ballSprite.frameWidth * 3) / 3 + this.ballSprite.frameWidth;
		array[0] = mobile.strings.strings[277];
		array[1] = mobile.strings.strings[278];
		array[2] = mobile.strings.strings[279];
		int rowY = n + (spacing + 18);
		this.normalFont.drawText(graphics, mobile.strings.strings[51], 120 - this.normalFont.spaceWidth - 27 + 7, rowY + this.ballShadowImage.height, 9216);
		for (int i = 0; i < 3; ++i) {
			this.ballShadowImage.draw(graphics, x - 27 + 7, rowY);
			if (mobile.saveSlots.cubeGrid[3][mobile.saveSlots.currentCube][i] > 0) {
				this.ballSprite.drawFrame(graphics, x - 27 + 7, rowY, i + 1);
			}
			x += step;
		}
		for (int j = 0; j < array.length; ++j) {
			int medalX = 120;
			rowY += this.normalFont.lineSpacing << 1;
			this.normalFont.drawText(graphics, array[j], 120 - this.normalFont.spaceWidth - 27 + 7, rowY + this.ballShadowImage.height, 9216);
			for (int k = 0; k < 3; ++k) {
				this.ballShadowImage.draw(graphics, medalX - 27 + 7, rowY);
				if (mobile.saveSlots.cubeGrid[j][mobile.saveSlots.currentCube][k] > 0) {
					this.ballSprite.drawFrame(graphics, medalX - 27 + 7, rowY, k + 1);
				}
				medalX += step;
			}
		}
		this.normalFont.setSize(240, 260);
	}

	/**
	 * Setup lists for screens 7, 10, 11 and 12: a title bar, a striped box, and per row a label,
	 * arrows and the current value read from saveSlots. Screen 11 adds a description panel under
	 * the box.
	 */
	private void drawSetupList(final Mobile mobile, final Graphics graphics, final int n) {
		final int top = this.creationHeader.height + 10;
		this.rowTotal = this.menu.itemCount();
		int titleId;
		switch (n) {
		case 10: {
			titleId = 33;
			// With wallCount 5, screen 10 gets 18 round-toggle rows after the four fixed ones;
			// otherwise its window is pinned to the top.
			if (mobile.saveSlots.wallCount == 5) {
				this.rowTotal += 18;
				break;
			}
			this.firstVisibleRow = 0;
			break;
		}
		case 11: {
			titleId = 32;
			break;
		}
		case 12: {
			titleId = 304;
			break;
		}
		default: {
			titleId = 21;
			break;
		}
		}
		this.drawTitleBar(mobile, graphics, 240 - this.topBarImage.width >> 1, top, titleId);
		final int boxY = top + (this.topBarImage.height + this.scrollY);
		final int lineHeight = this.selectedFont.maxGlyphBottom + 2;
		if (n == 10 && mobile.saveSlots.wallCount == 5) {
			// Only the extended screen 10 scrolls; its visible rows are whatever fits under the
			// title bar and half a corner.
			this.visibleRowCount = (this.viewHeight - this.topBarImage.height - this.boxCornerImage.height / 2) / lineHeight;
		}
		else {
			this.visibleRowCount = this.menu.itemCount();
		}
		if (this.visibleRowCount < this.rowTotal) {
			if (this.firstVisibleRow > 0) {
				drawTriangle(graphics, 2, 239, boxY, 12, 6, 24);
			}
			if (this.firstVisibleRow + this.visibleRowCount < this.rowTotal) {
				drawTriangle(graphics, 3, 239, boxY + this.visibleRowCount * lineHeight, 12, 6, 24);
			}
		}
		// The selection is read from the menu every frame, so key handling elsewhere only needs to
		// move the menu's index.
		this.selectedRow = this.menu.groupId();
		final int labelX = this.scrollX + 4 + this.scrollY;
		// The highlight bit is relative to the window: selected row 6 with firstVisibleRow 4 sets
		// bit 2.
		this.drawBox(graphics, this.scrollX, boxY, 240 - (this.scrollX << 1), lineHeight, this.visibleRowCount, 1 << this.selectedRow - this.firstVisibleRow);
		int rowY = boxY + ((this.boxCornerImage.height >> 1) + 1);
		for (int i = this.firstVisibleRow; i < this.firstVisibleRow + this.visibleRowCount; ++i) {
			this.scratchBuffer.setLength(0);
			BitmapTextRenderer font;
			ImageFrame leftArrow;
			ImageFrame rightArrow;
			if (this.selectedRow == i) {
				font = this.selectedFont;
				leftArrow = this.arrowLeftImage;
				rightArrow = this.arrowRightImage;
			}
			else {
				font = this.normalFont;
				leftArrow = this.arrowLeftIn;
				rightArrow = this.arrowRightIn;
			}
			final int arrowY = rowY + (this.selectedFont.lineSpacing >> 1);
			leftArrow.drawAligned(graphics, this.labelWidth, arrowY, 6);
			rightArrow.drawAligned(graphics, this.valueX, arrowY, 6);
			StringBuffer label;
			StringBuffer value;
			if (i == 0) {
				label = this.menu.itemText(mobile.strings, i);
				value = mobile.getHeaderText(mobile.saveSlots.currentSlot);
				// A slot or course whose pack is missing is drawn in the normal font even when it
				// has focus.
				if (!mobile.saveSlots.ironFound[mobile.saveSlots.currentSlot]) {
					font = this.normalFont;
				}
			}
			else if (i == 1) {
				label = this.menu.itemText(mobile.strings, i);
				value = mobile.getLabelText((int) mobile.saveSlots.currentCube);
				if (!mobile.saveSlots.pakFound[mobile.saveSlots.currentCube]) {
					font = this.normalFont;
				}
			}
			else if (i == 2) {
				label = this.menu.itemText(mobile.strings, i);
				value = mobile.getHintText(mobile.saveSlots.difficultyLevel);
			}
			else if (i == 3) {
				label = this.menu.itemText(mobile.strings, i);
				if (n == 10) {
					value = mobile.getStatusText(mobile.saveSlots.wallCount);
				}
				else {
					value = mobile.getStatusText(mobile.saveSlots.cannonCount);
				}
			}
			else {
				// Rows past 3 are round toggles labelled with string 111 and the round number i -
				// 3; a toggle is on when bit i - 4 of scoreTotal is set.
				final int round = i - 3;
				final int bit = 1 << round - 1;
				this.scratchBuffer.append((Object) mobile.strings.strings[111]);
				this.scratchBuffer.append(" ");
				this.scratchBuffer.append(round);
				label = this.scratchBuffer;
				if ((mobile.saveSlots.scoreTotal & bit) != 0) {
					value = mobile.strings.strings[28];
				}
				else {
					value = mobile.strings.strings[29];
				}
			}
			font.drawText(graphics, label, labelX, rowY, 2048);
			final ActionLog painter = this.rowPainters[i];
			final int valueLeft = this.labelWidth + this.arrowLeftImage.width;
			painter.setWidth(this.valueWidth);
			painter.draw(graphics, font, value, valueLeft, rowY, 2048);
			rowY += lineHeight;
		}
		switch (n) {
		case 7:
		case 10:
		case 12: {
			return;
		}
		// Screen 11 adds a panel with three medal balls and a wrapped text. The text is a
		// missing-course or missing-player note when the focused row's pack is missing; otherwise
		// it is the course description.
		case 11: {
			int textY = rowY;
			final int ballX = this.scrollX + 3;
			int ballY = textY + lineHeight;
			final int panelWidth = 240 - (this.scrollX << 1);
			InfoPanel.drawPanel(graphics, this.scrollX, textY + (this.boxCornerImage.height >> 1), panelWidth, 220 - textY - (this.boxCornerImage.height >> 1), 0, 18);
			for (int j = 0; j < 3; ++j) {
				this.ballShadowImage.draw(graphics, ballX, ballY + this.ballSprite.frameHeight - this.ballShadowImage.height);
				if (mobile.saveSlots.isCubeComplete(j, mobile.saveSlots.currentCube)) {
					this.ballSprite.drawFrame(graphics, ballX, ballY, j + 1);
				}
				ballY += this.ballSprite.frameHeight + 5;
			}
			final int textX = ballX + (this.ballSprite.frameWidth + 10);
			this.normalFont.setSize(panelWidth - this.ballSprite.frameWidth - 20, this.contentHeight);
			if (mobile.saveSlots.ironFound[mobile.saveSlots.currentSlot] && mobile.saveSlots.pakFound[mobile.saveSlots.currentCube]) {
				this.normalFont.wrap(mobile.strings.strings[Mobile.getHoleCode(mobile.saveSlots.currentCube)]);
			}
			else if (!mobile.saveSlots.pakFound[mobile.saveSlots.currentCube] && this.menu.groupId() == 1) {
				textY += this.normalFont.lineSpacing;
				this.normalFont.wrap(mobile.strings.strings[314]);
			}
			else if (!mobile.saveSlots.ironFound[mobile.saveSlots.currentSlot] && this.menu.groupId() == 0) {
				textY += this.normalFont.lineSpacing;
				this.normalFont.wrap(mobile.strings.strings[378]);
			}
			else {
				this.normalFont.wrap(mobile.strings.strings[Mobile.getHoleCode(mobile.saveSlots.currentCube)]);
			}
			this.normalFont.drawPageOffset(graphics, textX, textY, 0, this.normalFont.lineSpacing - 2);
			this.normalFont.setSize(240, 260);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Centres every item of screen 23 in a striped box under title 425.
	 */
	private void drawDeleteMenu(final Mobile mobile, final Graphics graphics) {
		final int n = this.creationHeader.height + 10;
		this.drawTitleBar(mobile, graphics, 240 - this.topBarImage.width >> 1, n, 425);
		final int n4 = n + (this.topBarImage.height + this.scrollY);
		final int n5 = this.selectedFont.maxGlyphBottom + 2;
		this.drawBox(graphics, this.scrollX, n4, 240 - (this.scrollX << 1), n5, this.menu.itemCount(), 1 << this.menu.groupId());
		int n7 = n4 + ((this.boxCornerImage.height >> 1) + 1);
		for (int i = 0; i < this.menu.itemCount(); ++i) {
			BitmapTextRenderer bitmapTextRenderer;
			if (this.menu.groupId() == i) {
				bitmapTextRenderer = this.selectedFont;
			}
			else {
				bitmapTextRenderer = this.normalFont;
			}
			final int n8 = (240 - bitmapTextRenderer.measureBuffer(this.menu.itemText(mobile.strings, i))) / 2;
			bitmapTextRenderer.drawText(graphics, this.menu.itemText(mobile.strings, i), n8, n7, 2048);
			n7 += n5;
		}
	}

	/**
	 * Same layout as drawDeleteMenu with title 34, used by screen 2.
	 */
	private void drawOptions(final Mobile mobile, final Graphics graphics) {
		final int n = this.creationHeader.height + 10;
		this.drawTitleBar(mobile, graphics, 240 - this.topBarImage.width >> 1, n, 34);
		final int n4 = n + (this.topBarImage.height + this.scrollY);
		final int n5 = this.selectedFont.maxGlyphBottom + 2;
		this.drawBox(graphics, this.scrollX, n4, 240 - (this.scrollX << 1), n5, this.menu.itemCount(), 1 << this.menu.groupId());
		int n7 = n4 + ((this.boxCornerImage.height >> 1) + 1);
		for (int i = 0; i < this.menu.itemCount(); ++i) {
			BitmapTextRenderer bitmapTextRenderer;
			if (this.menu.groupId() == i) {
				bitmapTextRenderer = this.selectedFont;
			}
			else {
				bitmapTextRenderer = this.normalFont;
			}
			final int n8 = (240 - bitmapTextRenderer.measureBuffer(this.menu.itemText(mobile.strings, i))) / 2;
			bitmapTextRenderer.drawText(graphics, this.menu.itemText(mobile.strings, i), n8, n7, 2048);
			n7 += n5;
		}
	}

	/**
	 * Player creation at fixed coordinates: title, a 17-pixel gender row at y 25, then 28-pixel
	 * rows from y 42 (row 3 starts at 98), each with a label, arrows and swatches. The preview is
	 * painted in the lower right.
	 */
	private void drawPlayerCreation(final Mobile mobile, final Graphics graphics) {
		final BitmapTextRenderer titleFont = this.menuFont;
		this.playerCreationImage.draw(graphics, 25, 2);
		this.rowPainters[0].setWidth(this.playerCreationImage.width - 20);
		this.rowPainters[0].setMode(1);
		this.rowPainters[0].draw(graphics, titleFont, mobile.strings.strings[381], 40, 4, 2304);
		for (int i = 0; i < this.menu.itemCount(); ++i) {
			BitmapTextRenderer bitmapTextRenderer;
			ImageFrame imageFrame;
			ImageFrame imageFrame2;
			if (this.menu.groupId() == i) {
				bitmapTextRenderer = this.selectedMenuFont;
				imageFrame = this.arrowLeftImage;
				imageFrame2 = this.arrowRightImage;
				graphics.setColor(82, 126, 155);
				if (i == 0) {
					graphics.fillRect(29, 25, 100, 17);
				}
				else {
					graphics.fillRect(29, 42 + 28 * (i - 1), 100, 28);
				}
			}
			else {
				bitmapTextRenderer = this.menuFont;
				imageFrame = this.arrowLeftIn;
				imageFrame2 = this.arrowRightIn;
			}
			if (i != 0) {
				bitmapTextRenderer.drawText(graphics, this.menu.itemText(mobile.strings, i), 47, 41 + 28 * (i - 1), 2304);
			}
			if (i == 0) {
				imageFrame.drawAligned(graphics, 37, 30, 20);
				imageFrame2.drawAligned(graphics, 115, 30, 20);
			}
			else {
				imageFrame.drawAligned(graphics, 37, 58 + 28 * (i - 1), 20);
				imageFrame2.drawAligned(graphics, 115, 58 + 28 * (i - 1), 20);
			}
			if (i == 0) {
				bitmapTextRenderer.drawText(graphics, mobile.strings.strings[355 + this.gender], 47, 24, 2304);
			}
			else if (i == 1) {
				drawSwatches(graphics, 47, 57 + 28 * (i - 1), 3, this.paletteTop1, this.paletteIndex1, this.paletteA[this.gender]);
			}
			else if (i == 2) {
				drawSwatches(graphics, 47, 57 + 28 * (i - 1), 6, this.paletteTop2, this.paletteIndex2, this.paletteB[this.gender]);
			}
			else if (i == 3) {
				drawSwatches(graphics, 47, 57 + 28 * (i - 1), 6, this.paletteTop3, this.paletteIndex3, this.paletteC[this.gender]);
			}
			else if (i == 4) {
				drawSwatches(graphics, 47, 57 + 28 * (i - 1), 3, this.paletteTop4, this.paletteIndex4, this.paletteD[this.gender]);
			}
			else if (i == 5) {
				drawSwatches(graphics, 47, 57 + 28 * (i - 1), 3, this.paletteTop5, this.paletteIndex5, this.paletteE[this.gender]);
			}
			else if (i == 6) {
				drawSwatches(graphics, 47, 57 + 28 * (i - 1), 3, this.paletteTop6, this.paletteIndex6, this.paletteF[this.gender]);
			}
		}
		if (this.dialogView != null) {
			this.dialogView.paint(graphics, 215, 210);
		}
	}

	/**
	 * Draws up to five swatches from index n4 of array, 13 pixels apart from x 47 (n is not read),
	 * and frames the one equal to n5 in a different colour. n4 + min(n3, 5) must stay within
	 * array, which onKeyInput's window clamp ensures.
	 */
	private static void drawSwatches(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int[][] array) {
		final int min = Math.min(n3, 5);
		for (int i = 0; i < min; ++i) {
			final int n6 = 47 + i * 13;
			graphics.setColor(array[n4 + i][0], array[n4 + i][1], array[n4 + i][2]);
			graphics.fillRect(n6, n2, 10, 10);
			if (n4 + i == n5) {
				graphics.setColor(255, 255, 0);
			}
			else {
				graphics.setColor(0, 0, 0);
			}
			graphics.drawRect(n6, n2, 10, 10);
		}
	}

	/**
	 * In-game menu, laid out like the start screen. Row 3 is skipped, taking no space, unless
	 * input is active and mode is not 1; in mode 5 that row shows string 299 instead of its label.
	 */
	private void drawGameMenu(final Mobile mobile, final Graphics graphics) {
		this.tigerImage.drawAligned(graphics, 240, 260, 40);
		this.rowTotal = this.menu.itemCount();
		this.visibleRowCount = this.contentHeight / this.rowHeight;
		final int n = this.headerImage.height + 10;
		final int a = this.visibleRowCount * this.rowHeight;
		this.drawScrollArrows(graphics, n, a, this.visibleRowCount, this.rowTotal, this.firstVisibleRow);
		int row = this.firstVisibleRow - 1;
		int y = n;
		while (y + this.rowHeight <= n + a && row < this.rowTotal - 1) {
			++row;
			if (mobile.inputHandler.isActive() && mobile.saveSlots.mode != 1 || row != 3) {
				StringBuffer sb;
				if (3 == row && mobile.saveSlots.mode == 5) {
					sb = mobile.strings.strings[299];
				}
				else {
					sb = this.menu.itemText(mobile.strings, row);
				}
				if (this.menu.groupId() == row) {
					this.selectImage.draw(graphics, 24, y);
					this.rowPainters[row].setWidth(this.selectImage.width - 10);
					this.rowPainters[row].setMode(0);
					this.rowPainters[row].draw(graphics, this.selectedMenuFont, sb, 29, y + (this.selectImage.height - this.selectedMenuFont.measureBufferHeight(sb) >> 1), 2304);
				}
				else {
					this.nonSelectImage.draw(graphics, 8, y);
					this.rowPainters[row].setWidth(this.nonSelectImage.width - 10);
					this.rowPainters[row].setMode(1);
					// Unfocused rows are centred using the select image and selected font
					// measures, not the unfocused ones.
					this.rowPainters[row].draw(graphics, this.menuFont, sb, 13, y + (this.selectImage.height - this.selectedMenuFont.measureBufferHeight(sb) >> 1), 2304);
				}
				y += this.rowHeight;
			}
		}
	}

	/**
	 * Screens 14 and 18: image rows centred horizontally and vertically within contentHeight, with
	 * screen 14 starting lower by the menu header height. With contentHeight 170 and four 34-pixel
	 * rows, the list starts 17 pixels down.
	 */
	private void drawCenteredList(final Mobile mobile, final Graphics graphics) {
		int n = this.creationHeader.height + 10;
		this.rowTotal = this.menu.itemCount();
		if (this.menu.current == 14) {
			n += this.headerImage.height;
		}
		this.visibleRowCount = this.contentHeight / this.rowHeight;
		if (this.visibleRowCount > this.rowTotal) {
			this.visibleRowCount = this.rowTotal;
		}
		final int a = this.visibleRowCount * this.rowHeight;
		final int listTop = n + ((this.contentHeight >> 1) - (a >> 1));
		this.drawScrollArrows(graphics, listTop, a, this.visibleRowCount, this.rowTotal, this.firstVisibleRow);
		int row = this.firstVisibleRow - 1;
		final int x = (240 - this.selectImage.width) / 2;
		for (int y = listTop; y + this.rowHeight <= listTop + a && row < this.rowTotal - 1; y += this.rowHeight) {
			++row;
			final StringBuffer text = this.menu.itemText(mobile.strings, row);
			BitmapTextRenderer bitmapTextRenderer = this.menuFont;
			ImageFrame imageFrame = this.nonSelectImage;
			if (this.menu.groupId() == row) {
				bitmapTextRenderer = this.selectedMenuFont;
				imageFrame = this.selectImage;
			}
			imageFrame.draw(graphics, x, y);
			this.rowPainters[row].setWidth(imageFrame.width - 10);
			this.rowPainters[row].setMode(1);
			this.rowPainters[row].draw(graphics, bitmapTextRenderer, text, x + 5, y + (imageFrame.height - bitmapTextRenderer.measureBufferHeight(text) >> 1), 2304);
		}
	}

	/**
	 * Height left for content: 260 minus the menu header on screens 0 and 8, or the creation
	 * header elsewhere, minus 10 above and 40 below. A 40-pixel header gives 170.
	 */
	private int computeListHeight(final int n) {
		int n2;
		if (n != 0 && n != 8) {
			n2 = this.creationHeader.height;
		}
		else {
			n2 = this.headerImage.height;
		}
		return 260 - n2 - 10 - 40;
	}

	/**
	 * Runs the focused item's action and, if it returns true, pushes the item's target screen.
	 */
	private boolean acceptSelection(final Mobile mobile) {
		final int c = this.menu.itemIdAt();
		final int d = this.menu.itemAltAt();
		if (this.executeAction(mobile, c)) {
			this.pushScreen(mobile, d);
		}
		return true;
	}

	/**
	 * Same as acceptSelection, but for the action and target bound to soft-key slot n.
	 */
	private boolean selectAndGo(final Mobile mobile, final int n) {
		final int action = this.menu.valueAt(n);
		final int target = this.menu.altValueAt(n);
		if (this.executeAction(mobile, action)) {
			this.pushScreen(mobile, target);
		}
		return true;
	}

	/**
	 * Starts the game flows by asking mobile.inputHandler for a screen. Every action but 9 first
	 * records the current difficulty in savedDifficulty, which action 6 restores.
	 */
	private static void routeSelection(final Mobile mobile, final int n) {
		if (n != 9) {
			mobile.saveSlots.savedDifficulty = mobile.saveSlots.difficultyLevel;
		}
		switch (n) {
		case 1: {
			sendScreenRequest(mobile, 11);
			return;
		}
		case 7: {
			if (mobile.saveSlots.scoreTotal == 0 && mobile.saveSlots.wallCount == 5) {
				mobile.infoPanel.open(5, 214, 9, 0);
				mobile.canvas.pushScreen(mobile.infoPanel, 2);
				return;
			}
			sendScreenRequest(mobile, 10);
			return;
		}
		case 8: {
			// Action 8 resumes according to the type of the tour frame at savedAim; type 4 starts
			// over from aim 0.
			switch (mobile.tour.frames[mobile.saveSlots.savedAim].type) {
			case 0: {
				sendScreenRequest(mobile, 13);
				return;
			}
			case 1: {
				sendScreenRequest(mobile, 15);
				return;
			}
			case 2: {
				sendScreenRequest(mobile, 16);
				return;
			}
			case 3: {
				sendScreenRequest(mobile, 14);
				return;
			}
			case 4: {
				mobile.saveSlots.savedAim = 0;
				sendScreenRequest(mobile, 17);
				break;
			}
			default: {
				break;
			}
			}
			return;
		}
		case 9: {
			sendScreenRequest(mobile, 12);
			return;
		}
		case 16: {
			sendScreenRequest(mobile, 14);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Runs action n and returns whether the caller should push the item's target screen; -1 does
	 * nothing and returns true. Several actions that open a dialog return false, so no screen is
	 * pushed and the reply arrives in handleCommand.
	 */
	private boolean executeAction(final Mobile mobile, final int n) {
		switch (n) {
		case -1: {
			return true;
		}
		case 0: {
			// Leaving screen 11 makes the selected pack the current course and loads it when it is
			// found.
			if (((Integer) this.screenStack.peek()).intValue() == 11) {
				final byte course = mobile.saveSlots.currentCube = mobile.saveSlots.selectedPakIndex;
				if (mobile.saveSlots.pakFound[course]) {
					mobile.tour.load(course);
				}
			}
			// If the stack runs empty, the canvas goes back to its previous screen.
			if (!this.popScreen(mobile)) {
				mobile.canvas.goBack();
			}
			break;
		}
		case 1: {
			// On screen 0, missing packs fall back to player slot 0 and course 2. On other
			// screens, action 1 continues into the checks of actions 7, 8 and 16.
			if (this.menu.current == 0) {
				if (!mobile.saveSlots.ironFound[mobile.saveSlots.currentSlot]) {
					mobile.saveSlots.currentSlot = 0;
				}
				if (!mobile.saveSlots.pakFound[mobile.saveSlots.currentCube]) {
					mobile.saveSlots.currentCube = 2;
				}
				// While a round is saved, a dialog (215) comes first. It returns as command 27
				// with the action as data, and handleCommand then calls routeSelection.
				if (mobile.saveSlots.unlockedLevels != 1) {
					mobile.infoPanel.open(5, 215, 12, 4);
					mobile.canvas.pushScreen(mobile.infoPanel, 27, new Integer(n));
					return false;
				}
				routeSelection(mobile, n);
				break;
			}
		}
		case 7:
		case 8:
		case 16: {
			// Refuses to start without both packs and shows dialog 218 instead.
			if (!mobile.saveSlots.ironFound[mobile.saveSlots.currentSlot] || !mobile.saveSlots.pakFound[mobile.saveSlots.currentCube]) {
				mobile.infoPanel.open(5, 218, 12, 14);
				mobile.canvas.pushScreen(mobile.infoPanel, 0);
				return false;
			}
			if (mobile.saveSlots.unlockedLevels != 1) {
				mobile.infoPanel.open(5, 215, 12, 4);
				mobile.canvas.pushScreen(mobile.infoPanel, 27, new Integer(n));
				return false;
			}
			routeSelection(mobile, n);
			break;
		}
		case 2: {
			mobile.infoPanel.open(5, 207, 12, 4);
			mobile.canvas.pushScreen(mobile.infoPanel, 8);
			break;
		}
		case 3: {
			this.acceptSelection(mobile);
			break;
		}
		case 4: {
			mobile.infoPanel.open(5, 213, 7, 4);
			mobile.canvas.pushScreen(mobile.infoPanel, 4);
			break;
		}
		case 5: {
			mobile.infoPanel.open(5, 210, 7, 4);
			mobile.canvas.pushScreen(mobile.infoPanel, 5);
			break;
		}
		case 6: {
			mobile.saveSlots.difficultyLevel = mobile.saveSlots.savedDifficulty;
			sendScreenRequest(mobile, 9);
			break;
		}
		case 9: {
			if (mobile.saveSlots.unlockedLevels != 1) {
				mobile.infoPanel.open(5, 215, 12, 4);
				mobile.canvas.pushScreen(mobile.infoPanel, 27, new Integer(n));
				return false;
			}
			routeSelection(mobile, n);
			break;
		}
		// Quits the running game: releases the HUD animation and stops sound if a HUD renderer
		// exists. It then resets the hole view to state 5 and returns to the start screen.
		case 10: {
			mobile.ready = true;
			if (mobile.inputHandler.session.hud != null) {
				final IronConfig model = mobile.inputHandler.session.hud;
				model.sprite = null;
				model.currentAnim = null;
				if (model.anim != null) {
					model.anim.release();
					model.anim = null;
				}
			}
			if (mobile.inputHandler.session.hudRenderer != null) {
				ResourceManager.getSoundManager().stop();
			}
			mobile.holeView.reset();
			mobile.holeView.state = 5;
			this.showStartMenu(mobile);
			break;
		}
		// Remembers the focused row for requestPackFile, where 1 means a course pack.
		case 11: {
			this.lastCommand = this.menu.groupId();
			return this.requestPackFile(mobile);
		}
		// Commits the option copies and reloads the string table on a language change. The popped
		// screen is entered before saving, and the save result is returned.
		case 12: {
			mobile.saveSlots.soundOn = this.soundOn;
			mobile.saveSlots.sfxEnabled = this.vibrateOn;
			mobile.saveSlots.musicOn = this.musicOn;
			mobile.saveSlots.fullscreen = this.swingFlag;
			mobile.saveSlots.effectsVolume = this.clubFlag;
			mobile.saveSlots.musicVolume = this.lightOn;
			if (mobile.saveSlots.language != this.strengthLevel) {
				mobile.saveSlots.language = this.strengthLevel;
				this.versionAppended = false;
				mobile.loadStringTable();
			}
			if (!this.popScreen(mobile)) {
				mobile.canvas.goBack();
			}
			return mobile.saveSlots.save();
		}
		// Discards the option edits by reloading them from saveSlots, applying the stored sound
		// state at once.
		case 13: {
			this.soundOn = mobile.saveSlots.soundOn;
			if (this.soundOn == 0) {
				ResourceManager.getSoundManager().disableSound();
				ResourceManager.getSoundManager().stop();
			}
			else {
				SoundPlayer.enableSound();
			}
			this.vibrateOn = mobile.saveSlots.sfxEnabled;
			this.musicOn = mobile.saveSlots.musicOn;
			this.swingFlag = mobile.saveSlots.fullscreen;
			this.strengthLevel = mobile.saveSlots.language;
			this.clubFlag = mobile.saveSlots.effectsVolume;
			this.lightOn = mobile.saveSlots.musicVolume;
			if (!this.popScreen(mobile)) {
				mobile.canvas.goBack();
			}
			return true;
		}
		case 14: {
			mobile.infoPanel.open(5, 212, 7, 4);
			mobile.canvas.pushScreen(mobile.infoPanel, 6);
			break;
		}
		case 15: {
			mobile.infoPanel.open(5, 211, 7, 4);
			mobile.canvas.pushScreen(mobile.infoPanel, 7);
			break;
		}
		// If lives remain, asks first and returns as command 32 with the row. Otherwise rows 0 and
		// 1 open forms 15 and 16 directly, and any other row continues into action 20's dialog.
		case 27: {
			final int row = this.menu.groupId();
			if (mobile.saveSlots.lives != 0) {
				mobile.infoPanel.open(5, 396, 7, 17);
				mobile.canvas.pushScreen(mobile.infoPanel, 32, new Integer(row));
				break;
			}
			if (row == 0) {
				return this.pushScreen(mobile, 15);
			}
			if (row == 1) {
				return this.pushScreen(mobile, 16);
			}
		}
		case 20: {
			mobile.infoPanel.open(5, 412, -1, 20);
			mobile.canvas.pushScreen(mobile.infoPanel, 39);
			break;
		}
		case 21: {
			mobile.infoPanel.open(5, 412, -1, 20);
			mobile.canvas.pushScreen(mobile.infoPanel, 40);
			break;
		}
		// Commits the creation choices, pauses input and plays "back"; onString completes the exit
		// when the animation chain ends.
		case 22: {
			mobile.saveSlots.towerCount = this.gender;
			mobile.saveSlots.goldBonus = this.paletteIndex1;
			mobile.saveSlots.repairCount = this.paletteIndex2;
			mobile.saveSlots.upgradeCount = this.paletteIndex3;
			mobile.saveSlots.chainCount = this.paletteIndex4;
			mobile.saveSlots.streakCount = this.paletteIndex5;
			mobile.saveSlots.comboCount = this.paletteIndex6;
			this.paused = true;
			mobile.saveSlots.save();
			this.dialogView.load("back");
			break;
		}
		case 23: {
			this.paused = true;
			this.syncSettings();
			this.paused = false;
			break;
		}
		// Drops every canvas screen, shows the menu view and starts over at screen 0.
		case 24: {
			mobile.canvas.popScreens(mobile.canvas.getScreenCount());
			mobile.canvas.pushScreen(mobile.view);
			this.showStartMenu(mobile);
			break;
		}
		// With no lives left, dialog 394 only informs; otherwise dialog 397 asks and returns as
		// command 33.
		case 26: {
			if (mobile.saveSlots.lives == 0) {
				mobile.infoPanel.open(5, 394, 19, 0);
				mobile.canvas.pushScreen(mobile.infoPanel, 0);
				break;
			}
			mobile.infoPanel.open(5, 397, 7, 4);
			mobile.canvas.pushScreen(mobile.infoPanel, 33);
			break;
		}
		// Cancel: the preview is rebuilt from the stored profile, then action 0 goes back.
		case 30: {
			this.savedGender = mobile.saveSlots.towerCount;
			this.savedHairStyle = mobile.saveSlots.goldBonus;
			this.savedHairColor = mobile.saveSlots.repairCount;
			this.savedFaceType = mobile.saveSlots.upgradeCount;
			this.savedSkinTone = mobile.saveSlots.chainCount;
			this.savedEyeColor = mobile.saveSlots.streakCount;
			this.savedBodyType = mobile.saveSlots.comboCount;
			this.reloadIron();
			this.executeAction(mobile, 0);
			break;
		}
		case 31: {
			mobile.canvas.pushScreen(mobile.loadingScreen, 6);
			break;
		}
		case 32: {
			mobile.scorecard.releaseAssets();
			if (!this.popScreen(mobile)) {
				mobile.canvas.goBack();
			}
			break;
		}
		// Confirms deletion of the focused pack on screen 22; the reply is command 36 (or 37)
		// carrying the row's id.
		case 33: {
			int dialogId = 420;
			int command = 36;
			final int id = this.rowIds[this.selectedRow];
			// Deleting the active player or course while a round is saved uses dialog 424
			// and command 37, which also gives up the saved round.
			if (mobile.saveSlots.unlockedLevels != 1 && (id >= 100 && mobile.saveSlots.selectedPakIndex == id - 100 || mobile.saveSlots.selectedIronIndex == id)) {
				dialogId = 424;
				command = 37;
			}
			mobile.infoPanel.configure(6, dialogId, 7, 5, 0, this.rowTexts[this.selectedRow]);
			mobile.canvas.pushScreen(mobile.infoPanel, command, new Integer(id));
			break;
		}
		default: {
			break;
		}
		}
		return true;
	}

	/**
	 * Pushes screen n and enters it; -1 means no target and returns false. setCurrent must run
	 * before enterScreen, which reads the labels and size of the current screen.
	 */
	public final boolean pushScreen(final Mobile mobile, final int n) {
		if (n == -1) {
			return false;
		}
		this.screenStack.push(new Integer(n));
		this.menu.setCurrent(n);
		this.enterScreen(mobile, n);
		return true;
	}

	/**
	 * Resets selection, scroll, multi-tap state and painters, and computes the column layout from
	 * the widest label. It then sets the per-screen heights and any state the screen needs. Always
	 * returns true.
	 */
	private boolean enterScreen(final Mobile mobile, final int n) {
		this.paused = false;
		mobile.useAltFont = this.paused;
		this.firstVisibleRow = 0;
		this.selectedRow = 0;
		this.lastKeyCode = -1;
		this.repeatCount = 0;
		this.rowHeight = 0;
		for (int i = 0; i < this.rowPainters.length; ++i) {
			this.rowPainters[i].reset();
			this.rowPainters[i].setMode(2);
		}
		this.labelWidth = 0;
		final Registry registry = this.menu.groups[n];
		for (int j = 0; j < registry.items.size(); ++j) {
			final StringBuffer text;
			final int width;
			if ((text = this.menu.itemText(mobile.strings, j)) != null && (width = this.selectedFont.measureBuffer(text)) > this.labelWidth) {
				this.labelWidth = width;
			}
		}
		// Widest label 80 with scrollX 20 and scrollY 6 gives 110, under the 140 cap, then 114. A
		// right arrow 8 wide puts valueX at 202 and, with an 8-pixel left arrow, valueWidth at 80.
		this.labelWidth += this.scrollX + 4 + this.scrollY;
		if (this.labelWidth > 120 + this.scrollX) {
			this.labelWidth = 120 + this.scrollX;
		}
		this.labelWidth += 4;
		this.valueX = 240 - this.arrowRightImage.width - this.scrollX - 4 - this.scrollY;
		this.valueWidth = this.valueX - this.labelWidth - this.arrowLeftImage.width;
		this.viewHeight = this.computeListHeight(n);
		switch (n) {
		case 0: {
			// With the round given up, row 0 is hidden: the window and selection start at row 1
			// and the content height counts one row fewer.
			if (mobile.saveSlots.unlockedLevels == 1) {
				this.firstVisibleRow = 1;
				this.selectedRow = 1;
			}
			this.menu.groups[0].index = this.selectedRow;
			int count = this.menu.itemCount();
			if (mobile.saveSlots.unlockedLevels == 1) {
				--count;
			}
			this.rowHeight = this.nonSelectImage.height + 4;
			this.contentHeight = count * this.rowHeight;
			if (this.contentHeight > this.viewHeight) {
				this.contentHeight = this.viewHeight;
			}
			this.primaryPainter = new ActionLog();
			this.secondaryPainter = new ActionLog();
			this.tertiaryPainter = new ActionLog();
			break;
		}
		case 1: {
			this.contentHeight = this.menu.itemCount() * this.selectedFont.lineSpacing;
			break;
		}
		case 3: {
			this.scrollTop = 0;
			this.contentHeight = this.viewHeight - (this.selectedFont.lineSpacing << 1);
			break;
		}
		case 4: {
			this.contentHeight = this.viewHeight - this.selectedFont.lineSpacing;
			break;
		}
		case 5: {
			this.contentHeight = this.viewHeight - this.selectedFont.lineSpacing;
			break;
		}
		case 6:
		case 13: {
			this.cachedSubtitle = null;
			this.cachedTitle = null;
			this.cachedVersionLine = null;
			this.contentHeight = this.viewHeight - this.normalFont.lineSpacing;
			break;
		}
		case 7: {
			final int width = this.valueX - this.labelWidth - this.arrowRightImage.width;
			this.primaryPainter.setWidth(width);
			this.contentHeight = this.menu.itemCount() * this.selectedFont.lineSpacing;
			this.menu.groups[7].index = this.selectedRow;
			break;
		}
		case 8: {
			int count = this.menu.itemCount();
			// Row 0 of the in-game menu is skipped when input is inactive or mode is 1.
			if (!mobile.inputHandler.isActive() || mobile.saveSlots.mode == 1) {
				this.firstVisibleRow = 1;
				this.selectedRow = 1;
				--count;
			}
			this.menu.groups[8].index = this.selectedRow;
			this.rowHeight = this.nonSelectImage.height + 4;
			this.contentHeight = count * this.rowHeight;
			if (this.contentHeight > this.viewHeight) {
				this.contentHeight = this.viewHeight;
			}
			break;
		}
		case 9: {
			mobile.scorecard.prepare(mobile);
			break;
		}
		case 10: {
			final int width = this.valueX - this.labelWidth - this.arrowRightImage.width;
			this.primaryPainter.setWidth(width);
			this.menu.groups[10].index = this.selectedRow;
			if (mobile.saveSlots.wallCount == 5) {
				this.contentHeight = this.viewHeight;
				break;
			}
			this.contentHeight = this.menu.itemCount() * this.selectedFont.lineSpacing;
			break;
		}
		case 11: {
			final int width = this.valueX - this.labelWidth - this.arrowRightImage.width;
			this.primaryPainter.setWidth(width);
			this.menu.groups[11].index = this.selectedRow;
			if (mobile.saveSlots.pakFound[mobile.saveSlots.currentCube]) {
				mobile.tour.load(mobile.saveSlots.currentCube);
			}
			this.contentHeight = this.viewHeight;
			break;
		}
		case 12: {
			final int width = this.valueX - this.labelWidth - this.arrowRightImage.width;
			this.primaryPainter.setWidth(width);
			this.secondaryPainter.setWidth(width);
			this.tertiaryPainter.setWidth(width);
			this.contentHeight = this.menu.itemCount() * this.selectedFont.lineSpacing;
			this.menu.groups[12].index = this.selectedRow;
			break;
		}
		case 14: {
			// The two buffers are emptied on entering screen 14.
			if (mobile.saveSlots.mapNameBuffer.length() > 0) {
				mobile.saveSlots.mapNameBuffer.delete(0, mobile.saveSlots.mapNameBuffer.length());
			}
			if (mobile.saveSlots.soundNameBuffer.length() > 0) {
				mobile.saveSlots.soundNameBuffer.delete(0, mobile.saveSlots.soundNameBuffer.length());
			}
			this.firstVisibleRow = 0;
			this.selectedRow = 0;
			final int count = this.menu.itemCount();
			this.menu.groups[14].index = this.selectedRow;
			this.rowHeight = this.nonSelectImage.height + 4;
			this.contentHeight = count * this.rowHeight;
			if (this.contentHeight > this.viewHeight) {
				this.contentHeight = this.viewHeight;
			}
			break;
		}
		case 15: {
			this.contentHeight = this.menu.itemCount() * (this.selectedFont.maxGlyphBottom + 5);
			if (this.contentHeight > this.viewHeight) {
				this.contentHeight = this.viewHeight;
			}
			break;
		}
		case 16: {
			this.contentHeight = this.menu.itemCount() * (this.selectedFont.maxGlyphBottom + 5);
			if (this.contentHeight > this.viewHeight) {
				this.contentHeight = this.viewHeight;
			}
			break;
		}
		case 17: {
			this.rowHeight = 21;
			// The real swatch colours come from palette 50 of pal.bin, three bytes per colour.
			// Gender 0 reads from offset 0 and gender 1 from offset 72. Within each block the rows
			// start at 0 (B), 18 (C), 36 (A), 45 (E), 54 (F) and 63 (D).
			if (this.savedGender != -1) {
				this.contentHeight = this.viewHeight;
				this.paletteIndex1 = mobile.saveSlots.goldBonus;
				this.paletteIndex2 = mobile.saveSlots.repairCount;
				this.paletteIndex3 = mobile.saveSlots.upgradeCount;
				this.gender = mobile.saveSlots.towerCount;
				this.paletteIndex4 = mobile.saveSlots.chainCount;
				this.paletteIndex5 = mobile.saveSlots.streakCount;
				this.paletteIndex6 = mobile.saveSlots.comboCount;
				// Input is paused while the palette is read.
				this.paused = true;
				final byte[] palette = ImageFrame.extractPalette(Storage.loadFromPath("/pal.bin"), 50);
				for (int k = 0; k < 6; ++k) {
					this.paletteB[0][k][0] = 0xFF & palette[0 + k * 3];
					this.paletteB[0][k][1] = 0xFF & palette[0 + k * 3 + 1];
					this.paletteB[0][k][2] = 0xFF & palette[0 + k * 3 + 2];
					this.paletteB[1][k][0] = 0xFF & palette[72 + k * 3];
					this.paletteB[1][k][1] = 0xFF & palette[72 + k * 3 + 1];
					this.paletteB[1][k][2] = 0xFF & palette[72 + k * 3 + 2];
				}
				for (int k = 0; k < 6; ++k) {
					this.paletteC[0][k][0] = 0xFF & palette[18 + k * 3];
					this.paletteC[0][k][1] = 0xFF & palette[18 + k * 3 + 1];
					this.paletteC[0][k][2] = 0xFF & palette[18 + k * 3 + 2];
					this.paletteC[1][k][0] = 0xFF & palette[90 + k * 3];
					this.paletteC[1][k][1] = 0xFF & palette[90 + k * 3 + 1];
					this.paletteC[1][k][2] = 0xFF & palette[90 + k * 3 + 2];
				}
				for (int k = 0; k < 3; ++k) {
					this.paletteA[0][k][0] = 0xFF & palette[36 + k * 3];
					this.paletteA[0][k][1] = 0xFF & palette[36 + k * 3 + 1];
					this.paletteA[0][k][2] = 0xFF & palette[36 + k * 3 + 2];
					this.paletteA[1][k][0] = 0xFF & palette[108 + k * 3];
					this.paletteA[1][k][1] = 0xFF & palette[108 + k * 3 + 1];
					this.paletteA[1][k][2] = 0xFF & palette[108 + k * 3 + 2];
				}
				for (int k = 0; k < 3; ++k) {
					this.paletteE[0][k][0] = 0xFF & palette[45 + k * 3];
					this.paletteE[0][k][1] = 0xFF & palette[45 + k * 3 + 1];
					this.paletteE[0][k][2] = 0xFF & palette[45 + k * 3 + 2];
					this.paletteE[1][k][0] = 0xFF & palette[117 + k * 3];
					this.paletteE[1][k][1] = 0xFF & palette[117 + k * 3 + 1];
					this.paletteE[1][k][2] = 0xFF & palette[117 + k * 3 + 2];
				}
				for (int k = 0; k < 3; ++k) {
					this.paletteF[0][k][0] = 0xFF & palette[54 + k * 3];
					this.paletteF[0][k][1] = 0xFF & palette[54 + k * 3 + 1];
					this.paletteF[0][k][2] = 0xFF & palette[54 + k * 3 + 2];
					this.paletteF[1][k][0] = 0xFF & palette[126 + k * 3];
					this.paletteF[1][k][1] = 0xFF & palette[126 + k * 3 + 1];
					this.paletteF[1][k][2] = 0xFF & palette[126 + k * 3 + 2];
				}
				for (int k = 0; k < 3; ++k) {
					this.paletteD[0][k][0] = 0xFF & palette[63 + k * 3];
					this.paletteD[0][k][1] = 0xFF & palette[63 + k * 3 + 1];
					this.paletteD[0][k][2] = 0xFF & palette[63 + k * 3 + 2];
					this.paletteD[1][k][0] = 0xFF & palette[135 + k * 3];
					this.paletteD[1][k][1] = 0xFF & palette[135 + k * 3 + 1];
					this.paletteD[1][k][2] = 0xFF & palette[135 + k * 3 + 2];
				}
				this.paused = false;
				this.syncSettings();
			}
			break;
		}
		case 18: {
			this.rowHeight = this.nonSelectImage.height + 4;
			this.contentHeight = this.menu.itemCount() * this.rowHeight;
			if (this.contentHeight > this.viewHeight) {
				this.contentHeight = this.viewHeight;
			}
			break;
		}
		case 19: {
			// Screen 19 starts with an empty buffer.
			mobile.saveSlots.statusBuffer.setLength(0);
			this.contentHeight = this.viewHeight;
			break;
		}
		// Lists the player and course archives that exist for slots 0..5, players first. If there
		// are none at all, the screen is popped again and dialog 423 is shown.
		case 22: {
			final Vector players = new Vector();
			final Vector courses = new Vector();
			for (int k = 0; k < 6; ++k) {
				final StringBuffer sb = new StringBuffer();
				mobile.saveSlots.appendIronName(k, sb, true);
				if (sb.length() != 0 && Storage.exists(new String(sb))) {
					players.addElement(new Integer(k));
				}
			}
			for (int k = 0; k < 6; ++k) {
				final StringBuffer sb = new StringBuffer();
				GameSave.appendPakName(k, sb, true);
				if (sb.length() != 0 && Storage.exists(new String(sb))) {
					courses.addElement(new Integer(k));
				}
			}
			this.rowCount = players.size() + courses.size();
			if (this.rowCount == 0) {
				this.popScreen(mobile);
				mobile.infoPanel.open(5, 423, 19, 0);
				mobile.canvas.pushScreen(mobile.infoPanel);
				break;
			}
			this.rowTexts = new StringBuffer[this.rowCount];
			this.rowIds = new int[this.rowCount];
			int index = 0;
			int k = 0;
			while (k < players.size()) {
				this.rowTexts[index] = mobile.getHeaderText(((Integer) players.elementAt(k)).intValue());
				this.rowIds[index] = ((Integer) players.elementAt(k)).intValue();
				++k;
				++index;
			}
			int m = 0;
			while (m < courses.size()) {
				this.rowTexts[index] = mobile.getFooterText(((Integer) courses.elementAt(m)).intValue());
				// Course ids are offset by 100 so command 36 can tell them apart from player
				// slots.
				this.rowIds[index] = ((Integer) courses.elementAt(m)).intValue() + 100;
				++m;
				++index;
			}
			this.rowHeight = this.selectedFont.maxGlyphBottom + 4;
			this.contentHeight = this.viewHeight;
			this.selectedRow = 0;
			break;
		}
		case 23: {
			this.contentHeight = this.viewHeight;
			this.rowHeight = this.nonSelectImage.height + 4;
			break;
		}
		default: {
			this.contentHeight = this.menu.itemCount() * this.selectedFont.lineSpacing;
			if (this.contentHeight > this.viewHeight) {
				this.contentHeight = this.viewHeight;
			}
			break;
		}
		}
		// Text screens start on row 0 with the caret at the end of its buffer.
		if (isTextRow(n)) {
			this.menu.setGroupId(0);
			this.textCaretPos = (byte) Math.max(0, Math.min(textFor(mobile, n, this.menu.groupId()).length(), this.maxCharsFor(n, this.menu.groupId()) - 1));
			this.lastKeyCode = -1;
			this.repeatCount = 0;
		}
		this.refreshHelp(mobile);
		// Entering the start screen refreshes the selected player and course from storage.
		if (n == 0) {
			mobile.saveSlots.updateSelectedIron();
			mobile.saveSlots.updateSelectedPak();
		}
		return true;
	}

	/**
	 * Removes the current screen and enters the one below it. Returns false, leaving menu
	 * unchanged, when the stack is then empty; popping an already empty stack throws
	 * EmptyStackException.
	 */
	private boolean popScreen(final Mobile mobile) {
		this.screenStack.pop();
		if (this.screenStack.empty()) {
			return false;
		}
		this.menu.setCurrent(((Integer) this.screenStack.peek()).intValue());
		this.enterScreen(mobile, this.menu.current);
		return true;
	}

	/**
	 * Up is key 1 or 50.
	 */
	private static boolean isUpKey(final int n) {
		if (n != 1 && n != 50) {
			return false;
		}
		return true;
	}

	/**
	 * Down is key 6 or 56.
	 */
	private static boolean isDownKey(final int n) {
		if (n != 6 && n != 56) {
			return false;
		}
		return true;
	}

	/**
	 * Steps n2 within 0..n3-1 with wrap: left keys go down and right keys go up, so 0 stepping
	 * left with n3 3 gives 2. Other keys return n2 unchanged. The key is also stored in
	 * lastKeyCode.
	 */
	private byte stepIndex(final int n, int n2, final int n3) {
		this.lastKeyCode = (byte) n;
		switch (n) {
		case 2:
		case 52: {
			if (--n2 == -1) {
				n2 = n3 - 1;
			}
			break;
		}
		case 5:
		case 54: {
			if (++n2 == n3) {
				n2 = 0;
			}
			break;
		}
		default: {
			break;
		}
		}
		return (byte) n2;
	}

	/**
	 * Steps the course among six. Without gam, it keeps stepping in the same direction until a
	 * course with a found pack comes up.
	 */
	private void cycleCourse(final Mobile mobile, final int n) {
		mobile.saveSlots.currentCube = this.stepIndex(n, mobile.saveSlots.currentCube, 6);
		if (!mobile.gamEnabled && !mobile.saveSlots.pakFound[mobile.saveSlots.currentCube]) {
			while (!mobile.saveSlots.pakFound[mobile.saveSlots.currentCube]) {
				mobile.saveSlots.currentCube = this.stepIndex(n, mobile.saveSlots.currentCube, 6);
			}
		}
	}

	/**
	 * Same as cycleCourse for the player slot, using ironFound.
	 */
	private void cycleSlot(final Mobile mobile, final int n) {
		mobile.saveSlots.currentSlot = this.stepIndex(n, mobile.saveSlots.currentSlot, 6);
		if (!mobile.gamEnabled && !mobile.saveSlots.ironFound[mobile.saveSlots.currentSlot]) {
			while (!mobile.saveSlots.ironFound[mobile.saveSlots.currentSlot]) {
				mobile.saveSlots.currentSlot = this.stepIndex(n, mobile.saveSlots.currentSlot, 6);
			}
		}
	}

	/**
	 * Rebinds soft-key item 1 to suit the current screen and row; onMenuKey and the drawn labels
	 * read it.
	 */
	protected final void refreshHelp(final Mobile mobile) {
		switch (this.menu.current) {
		case 0: {
			switch (this.menu.groupId()) {
			// On screen 0 row 1 the key goes to screen 7 with label 135; other rows mirror the
			// focused item's action and target under label 13.
			case 1: {
				this.tmpKeyState.key = 1;
				final Item item = (Item) this.menu.groups[this.menu.current].lookup.get(this.tmpKeyState);
				item.action = -1;
				item.target = 7;
				item.textId = 135;
				return;
			}
			default: {
				this.tmpKeyState.key = 1;
				final Item item = (Item) this.menu.groups[this.menu.current].lookup.get(this.tmpKeyState);
				item.action = this.menu.itemIdAt();
				item.target = this.menu.itemAltAt();
				item.textId = 13;
				return;
			}
			}
		}
		case 7: {
			this.setHelpState(mobile, 0, 1);
			return;
		}
		case 10: {
			this.setHelpState(mobile, 0, 7);
			return;
		}
		case 11: {
			this.setHelpState(mobile, 0, 8);
			return;
		}
		case 12: {
			this.setHelpState(mobile, 0, 16);
			return;
		}
		case 14: {
			return;
		}
		// Screen 17's soft key commits the creation (action 22) under label 284.
		case 17: {
			this.tmpKeyState.key = 1;
			final Item item = (Item) this.menu.groups[this.menu.current].lookup.get(this.tmpKeyState);
			item.textId = 284;
			item.action = 22;
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * If the focused row is a player or course whose pack is missing, the soft key becomes action
	 * 11 with label 31, which requests the pack. Otherwise it gets the given action with label 10;
	 * n is not read.
	 */
	private void setHelpState(final Mobile mobile, final int n, final int action) {
		this.tmpKeyState.key = 1;
		final Item item = (Item) this.menu.groups[this.menu.current].lookup.get(this.tmpKeyState);
		final int row;
		if ((row = this.menu.groupId()) == 0 && !mobile.saveSlots.ironFound[mobile.saveSlots.currentSlot]
				|| row == 1 && !mobile.saveSlots.pakFound[mobile.saveSlots.currentCube]) {
			item.action = 11;
			item.textId = 31;
			return;
		}
		item.action = action;
		item.textId = 10;
	}

	/**
	 * Resets the stack to screen 8 with row 0 selected and enters it.
	 */
	public final void showMainMenu(final Mobile mobile) {
		this.screenStack.removeAllElements();
		this.screenStack.push(new Integer(8));
		this.menu.setCurrent(8);
		this.menu.setGroupId(0);
		this.enterScreen(mobile, 8);
	}

	/**
	 * Asks the canvas to show mobile.inputHandler with mode n and the default argument.
	 */
	private static void sendScreenRequest(final Mobile mobile, final int n) {
		mobile.canvas.pushScreen(mobile.inputHandler, n, Defaults.defaultArg);
	}

	/**
	 * Called by LoadingScreen once a pack download is complete: the golfer and course lists are
	 * scanned again so the new pack shows as found.
	 */
	public final void exit(final Mobile mobile) {
		mobile.saveSlots.refreshIron();
		mobile.saveSlots.refreshPak();
	}

	/**
	 * Resets the stack to screen 0. The row set here is overwritten by enterScreen, which selects
	 * row 1 only when the saved round was given up and row 0 otherwise.
	 */
	public final void showStartMenu(final Mobile mobile) {
		this.screenStack.removeAllElements();
		this.screenStack.push(new Integer(0));
		this.menu.setCurrent(0);
		this.menu.setGroupId(1);
		this.enterScreen(mobile, 0);
	}

	/**
	 * Builds the archive name of the pack a setup screen refers to and opens dialog 412, which
	 * returns as command 41 with that name. Only screens 7, 10, 11 and 12 qualify; elsewhere it
	 * returns false. lastCommand 1 asks for the current course's pack, any other value for the
	 * current player slot's.
	 */
	private boolean requestPackFile(final Mobile mobile) {
		final int screen = this.menu.current;
		final int lastCommand = this.lastCommand;
		boolean playerPack = true;
		final StringBuffer sb = new StringBuffer(20);
		switch (screen) {
		case 7: {
			if (lastCommand == 1) {
				playerPack = false;
			}
			break;
		}
		case 10: {
			if (lastCommand == 1) {
				playerPack = false;
			}
			break;
		}
		case 11: {
			if (lastCommand == 1) {
				playerPack = false;
			}
			break;
		}
		case 12: {
			if (lastCommand == 1) {
				playerPack = false;
			}
			break;
		}
		default: {
			return false;
		}
		}
		if (playerPack) {
			mobile.saveSlots.appendIronName(mobile.saveSlots.currentSlot, sb, false);
			this.pendingName = mobile.getHeaderText(mobile.saveSlots.currentSlot);
			// The name ends with an underscore, a fixed device tag and ".pak".
			sb.append('_').append("sonyericsson_k800i").append(".pak");
		}
		else {
			GameSave.appendPakName(mobile.saveSlots.currentCube, sb, false);
			this.pendingName = mobile.getFooterText((int) mobile.saveSlots.currentCube);
			sb.append('_').append("sonyericsson_k800i").append(".pak");
		}
		mobile.infoPanel.open(5, 412, -1, 20);
		mobile.canvas.pushScreen(mobile.infoPanel, 41, sb);
		return true;
	}

	/**
	 * Copies the live choices into the saved set and rebuilds the preview from them.
	 */
	private void syncSettings() {
		this.savedGender = this.gender;
		this.savedHairStyle = this.paletteIndex1;
		this.savedHairColor = this.paletteIndex2;
		this.savedFaceType = this.paletteIndex3;
		this.savedSkinTone = this.paletteIndex4;
		this.savedEyeColor = this.paletteIndex5;
		this.savedBodyType = this.paletteIndex6;
		this.reloadIron();
	}

	/**
	 * Builds the preview sprite "m_iron" (gender 0) or "f_iron", with a palette from the saved
	 * choices, releasing the previous one first. The new preview reports its sequence ends to this
	 * listener.
	 */
	private void reloadIron() {
		final String string = new StringBuffer().append((this.savedGender == 0) ? "m" : "f").append("_iron").toString();
		this.loadingIron = true;
		if (this.ironSession != null) {
			this.dialogView = null;
			this.ironSession.release();
			this.ironSession = null;
		}
		try {
			final byte[] palette = IronConfig.buildPalette(this.savedGender, this.savedHairStyle, this.savedHairColor, this.savedFaceType, this.savedEyeColor, this.savedBodyType, this.savedSkinTone);
			this.ironSession = new SpriteHolder(string, palette);
			this.dialogView = this.ironSession.createLabel("0");
			this.dialogView.addListener(this);
		}
		catch (final Exception ex) {}
		this.loadingIron = false;
	}

	/**
	 * Multi-tap bookkeeping before key b is applied, or a timeout check when b is -1. A new key
	 * while another is pending ends the old character: the caret moves on (up to maxChars - 1),
	 * the count resets and cursorBlink is cleared for 350 ms. Key 0 always ends a pending
	 * character; with nothing pending it only steps over an existing character.
	 */
	private void handleKeyRepeat(final byte b) {
		final int n = this.menu.current;
		final int n2 = this.menu.groupId();
		final int n3 = this.maxCharsFor(n, n2);
		final StringBuffer text = textFor(Mobile.getInstance(), n, n2);
		if (b == -1) {
			if (this.lastKeyCode != -1 && System.currentTimeMillis() >= this.hintExpireTime && this.textCaretPos < n3 - 1) {
				++this.textCaretPos;
				this.repeatCount = 0;
				this.lastKeyCode = -1;
			}
			return;
		}
		if (b == 0 && this.lastKeyCode == -1) {
			if (text.length() > this.textCaretPos) {
				++this.textCaretPos;
			}
		}
		else if (b == 0 || (b != this.lastKeyCode && this.lastKeyCode != -1)) {
			this.repeatCount = 0;
			this.lastKeyCode = -1;
			this.cursorBlink = false;
			this.blinkTime = System.currentTimeMillis() + 350L;
			if (this.textCaretPos < n3 - 1) {
				++this.textCaretPos;
			}
		}
		this.lastKeyCode = b;
	}

	/**
	 * Character limit per field: 8 for screen 16 row 8, maxDigits for screen 19 and 64 otherwise.
	 */
	private int maxCharsFor(final int n, final int n2) {
		int maxChars = 64;
		if (n == 16 && n2 == 8) {
			maxChars = 8;
		}
		else if (n == 19) {
			maxChars = this.maxDigits;
		}
		return maxChars;
	}

	/**
	 * Maps a text screen and row to the saveSlots buffer it edits. Unlisted rows of screen 16 and
	 * every row of screen 19 share statusBuffer; unlisted rows of screen 15 and all other screens
	 * give null.
	 */
	private static StringBuffer textFor(final Mobile mobile, final int n, final int n2) {
		switch (n) {
		case 15: {
			switch (n2) {
			case 0: {
				return mobile.saveSlots.pakNameBuffer;
			}
			case 2: {
				return mobile.saveSlots.ironNameBuffer;
			}
			case 4: {
				return mobile.saveSlots.soundNameBuffer;
			}
			default: {
				return null;
			}
			}
		}
		case 16: {
			switch (n2) {
			case 0: {
				return mobile.saveSlots.musicNameBuffer;
			}
			case 2: {
				return mobile.saveSlots.textureNameBuffer;
			}
			case 4: {
				return mobile.saveSlots.levelNameBuffer;
			}
			case 6: {
				return mobile.saveSlots.mapNameBuffer;
			}
			case 8: {
				return mobile.saveSlots.shortNameBuffer;
			}
			default: {
				return mobile.saveSlots.statusBuffer;
			}
			}
		}
		case 19: {
			break;
		}
		case 21: {
			return mobile.saveSlots.levelNameBuffer;
		}
		default: {
			return null;
		}
		}
		return mobile.saveSlots.statusBuffer;
	}

	/**
	 * The text-entry screens are 15, 16, 19 and 21.
	 */
	private static boolean isTextRow(final int n) {
		if (n != 15 && n != 16 && n != 19 && n != 21) {
			return false;
		}
		return true;
	}

	/**
	 * Small arrows at the right edge, just above the list top and just below its bottom; each
	 * method returns the arrow's width.
	 */
	final int drawUpArrow(final Graphics graphics, final int n) {
		this.arrowUpSmall.drawAligned(graphics, 239, n - 2, 40);
		return this.arrowUpSmall.width;
	}

	final int drawDownArrow(final Graphics graphics, final int n, final int n2) {
		this.arrowDownSmall.drawAligned(graphics, 239, n + n2 + 2, 40);
		return this.arrowDownSmall.width;
	}

	/**
	 * Pack list of screen 22: rowTexts in a striped box, with triangles when the list scrolls.
	 * Each text is drawn half a row below the top of its box row.
	 */
	private void drawPackList(final Mobile mobile, final Graphics graphics) {
		final int n = this.creationHeader.height + 10;
		this.rowTotal = this.rowCount;
		final int n2 = this.selectedFont.maxGlyphBottom + 2;
		this.visibleRowCount = this.contentHeight / n2;
		if (this.visibleRowCount > this.rowTotal) {
			this.visibleRowCount = this.rowTotal;
		}
		this.drawTitleBar(mobile, graphics, 240 - this.topBarImage.width >> 1, n, 421);
		final int n5 = n + (this.topBarImage.height + this.scrollY);
		if (this.visibleRowCount < this.rowTotal) {
			if (this.firstVisibleRow > 0) {
				drawTriangle(graphics, 2, 239, n5, 12, 6, 24);
			}
			if (this.firstVisibleRow + this.visibleRowCount < this.rowTotal) {
				drawTriangle(graphics, 3, 239, n5 + this.visibleRowCount * n2, 12, 6, 24);
			}
		}
		this.drawBox(graphics, this.scrollX, n5, 240 - (this.scrollX << 1), n2, this.visibleRowCount, 1 << this.selectedRow - this.firstVisibleRow);
		int n6 = n5 + ((this.boxCornerImage.height >> 1) + n2 / 2);
		for (int i = this.firstVisibleRow; i < this.firstVisibleRow + this.visibleRowCount; ++i) {
			final StringBuffer sb = this.rowTexts[i];
			if (this.selectedRow == i) {
				this.selectedFont.drawText(graphics, sb, 120, n6, 4608);
			}
			else {
				this.normalFont.drawText(graphics, sb, 120, n6, 4608);
			}
			n6 += n2;
		}
	}

	/**
	 * Removes items with text id n2 from group n.
	 */
	private void removeItem(final int n, final int n2) {
		for (int i = 0; i < this.menu.groups[n].items.size(); ++i) {
			if (((Item) this.menu.groups[n].items.elementAt(i)).textId == n2) {
				this.menu.groups[n].items.removeElementAt(i);
			}
		}
	}

	/**
	 * Needs a user name and an email whose first '.' is neither its first nor its last character.
	 * It then needs a password of at least 4 characters and a birth date of 8 digits. The first
	 * failing rule picks the dialog text; on success loadingScreen opens with mode 3.
	 */
	static boolean validateLogin(final Mobile mobile) {
		int n = -1;
		final int index = mobile.saveSlots.textureNameBuffer.toString().indexOf(46);
		if (mobile.saveSlots.musicNameBuffer.length() != 0 && mobile.saveSlots.textureNameBuffer.length() != 0 && index > 0
				&& mobile.saveSlots.textureNameBuffer.length() > index + 1) {
			if (mobile.saveSlots.mapNameBuffer.length() < 4) {
				n = 359;
			}
			else if (mobile.saveSlots.shortNameBuffer.length() < 8) {
				n = 383;
			}
		}
		else {
			n = 358;
		}
		// On the first failing rule, an info dialog with that message is pushed, returning as
		// command 0; the result is pushScreen's.
		if (n != -1) {
			mobile.infoPanel.open(5, n, 19, 0);
			return mobile.canvas.pushScreen(mobile.infoPanel, 0);
		}
		return mobile.canvas.pushScreen(mobile.loadingScreen, 3);
	}

	/**
	 * Same email rule plus a name and a password of at least 4 characters; on success loadingScreen
	 * opens with mode 2.
	 */
	static boolean validateName(final Mobile mobile) {
		int n = -1;
		final int index;
		if ((index = mobile.saveSlots.ironNameBuffer.toString().indexOf(46)) > 0 && mobile.saveSlots.pakNameBuffer.length() != 0
				&& mobile.saveSlots.ironNameBuffer.length() != 0 && mobile.saveSlots.ironNameBuffer.length() > index + 1) {
			if (mobile.saveSlots.soundNameBuffer.length() < 4) {
				n = 359;
			}
		}
		else {
			n = 358;
		}
		if (n != -1) {
			mobile.infoPanel.open(5, n, 19, 0);
			return mobile.canvas.pushScreen(mobile.infoPanel, 0);
		}
		return mobile.canvas.pushScreen(mobile.loadingScreen, 2);
	}

	/**
	 * Hands the buffer to loadingScreen in mode 7.
	 */
	static boolean validateFile(final Mobile mobile, final StringBuffer buffer) {
		return mobile.canvas.pushScreen(mobile.loadingScreen, 7, buffer);
	}

	/**
	 * Small filled and outlined triangle at the right edge, 12 pixels wide and 6 high, with its
	 * top at n3. n 0 points left, 1 right, 2 up and 3 down; the other parameters are not read.
	 */
	private static void drawTriangle(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		int n7 = 0;
		int n8 = 0;
		int n9 = 0;
		int n10 = 0;
		int n11 = 0;
		int n12 = 0;
		switch (n) {
		case 0: {
			n7 = 227;
			n8 = n3 + 3;
			n9 = 239;
			n10 = n3;
			n11 = 239;
			n12 = n3 + 6;
			break;
		}
		case 1: {
			n7 = 239;
			n8 = n3 + 3;
			n9 = 227;
			n10 = n3;
			n11 = 227;
			n12 = n3 + 6;
			break;
		}
		case 2: {
			n7 = 233;
			n8 = n3;
			n9 = 227;
			n10 = n3 + 6;
			n11 = 239;
			n12 = n3 + 6;
			break;
		}
		case 3: {
			n7 = 233;
			n8 = n3 + 6;
			n9 = 227;
			n10 = n3;
			n11 = 239;
			n12 = n3;
			break;
		}
		default: {
			break;
		}
		}
		graphics.setColor(16777215);
		graphics.fillTriangle(n7, n8, n9, n10, n11, n12);
		graphics.setColor(5000268);
		graphics.drawLine(n7, n8, n9, n10);
		graphics.drawLine(n7, n8, n11, n12);
		graphics.drawLine(n9, n10, n11, n12);
	}
}
