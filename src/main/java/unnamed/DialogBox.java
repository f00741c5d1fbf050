/*
 * Shows a modal message over the current screen, draws its frame, text, optional ball picture or
 * option picker and soft key labels, and turns soft key commands into screen-manager moves.
 * Callers first use setupMessage, directly or through the two open methods, to store the content
 * and pick the listener. Event 65531 then records the response code and parameter and loads the
 * font and sprites in EnterState. Event 65530 lets the listener paint before the dialog draws on
 * top, key events only record a command, and event 65535 runs the stored action through
 * handleCommand. Event 65532 releases everything, while the static drawFrame keeps its own shared
 * corner sprites.
 */
package unnamed;

import FendaRio.EASports.Mobile;
import FendaRio.EASports.ScreenListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * DialogBox - modal message dialog drawn over the current screen.
 * Results of the dialog are passed on to a listener. The class also has a
 * static helper for drawing the box frame used elsewhere.
 */
public final class DialogBox implements ScreenListener, SoundPaths {

	// ---- Images and resources ----
	public static final String [] STRING_DIALOG_CORNER_FILES = {"box2_crnA.raw", "box2_crnB.raw", "box2_crnC.raw"};
	// cached corner images (static)
    private static ImageSprite[] sDialogCorners = new ImageSprite[3];

	/**
	 * Loaded in EnterState and released in Release; in modes 7 to 9 its height adds room above the
	 * message, and draw shows one frame of it chosen by the style flags.
	 */
	private ImageSprite imgBall;
	private ImageSprite imgLArrow;
	private ImageSprite imgRArrow;

	/**
	 * Fixed at 240 by the constructor; the text box is this minus 16, so 224 wide, drawn from x 8.
	 */
	private int iScreenCX;
	private int iScreenCY;
	/**
	 * Taken from mobile.font on the first EnterState and kept across Release, which does not clear
	 * it.
	 */
	private GameFont iGlobalFont;

	// ---- Dialog content and behavior ----
	// set once the message text has been laid out
	private boolean pictureAndMessageAlreadyGot;
    private Menu  menuDialogSettings; //menu of dialog settings
    /**
     * In modes 2 and 3 it is printed as a number; in modes 10 and 11 each set bit marks an option
     * index 0 to 31 that can be selected, so at least one bit must be set or the selection search
     * never ends.
     */
    private int messageBuilder; //number shown in the text and option bit mask
    /**
     * With -1, draw skips the text layout and keeps whatever heights it had before.
     */
    private int messageId; //string id of the message, -1 for none
    private int commandStringId; //string id of the soft key label
    /**
     * Chooses how the text is built, what is drawn, which soft key labels appear and what each
     * soft key does.
     */
    private int messageDialogMode;//mode of message dialog
    private StringBuffer stringMessageText; //Label
    private int messageDialogStyle; //dialog box style flags
    /**
     * Replaced by a fresh buffer before every layout in draw, so appends never pile up between
     * messages.
     */
    public TextBuffer m_textBuffer= new TextBuffer(100);

    public int uiResponseCode;  //UI response type
    /**
     * Read as an Integer in modes 4 and 5, and as a StringBuffer when mode 20 gets response code
     * 41.
     */
    private Object uiResponseParameter;  //UI response parameters
    /**
     * Set by event 28673 and run, then cleared to 0, by ProcessPendingInput.
     */
    private int action; //deferred key action code
    public boolean busy = false;  //set while the listener handles an event
    public ScreenListener messageListener; //listener
    /**
     * Only moved in modes 10 and 11, always onto a set bit of messageBuilder; resetState puts it
     * back to 0.
     */
    private int menuSelectedItemPointer;//index of the selected option bit
    public int labelHeight = 0; //height of the laid out message text
    /**
     * Includes labelHeight plus extra room for the second text, the ball or the option line; draw
     * centres the box on it.
     */
    public int textHeight = 0; //overall height of the dialog content


	/**
	 * Constructor for DialogBox class
	 */
	public DialogBox() {
		// These stay fixed, so everything in draw is laid out for a 240 by 320 screen.
		iScreenCX       = 240;
		iScreenCY       = 320;
	}

	/**
	 * Loads only the slots still empty, so repeated calls reuse the cached sprites.
	 */
	private static void LoadImages () {
		for (int i = 0; i < 3; ++i) {
            if (sDialogCorners[i] == null)
                sDialogCorners[i] = (ImageSprite)ResourceManager.load(ResourceManager.TYPE_IMAGE, (STRING_DIALOG_CORNER_FILES[i]));
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Event handling

	/**
	 * Handles events
	 *
	 * p1 - key, command or response code
	 * data - event data
	 */
	public final boolean handleEvent(MIDlet midlet, int event, int p1, Object data) {
		switch (event) {
			case 257:
				return true;
			case 258:
				// handleKey only records a soft key or moves the option selection, and returns
				// false for every key except -8.
				return handleKey((Mobile)midlet, p1);
			case 28673:
				// Stores the command so it runs later in ProcessPendingInput, not during the key
				// event.
				action= p1;
				return true;
			case 65530:
				if (messageListener!= null) {
					busy = true;
					// When the listener is the wrapper screen the paint event goes to the main
					// screen instead; busy is true only during this call.
					if (messageListener == ((Mobile)midlet).wrapperScreen)
						((Mobile)midlet).mainScreen.handleEvent(midlet, event, p1, data);
					else
						messageListener.handleEvent(midlet, event, p1, data);
					busy = false;
				}
				// Drawn after the listener so the dialog ends up on top of its content; data must
				// be the Graphics.
				draw((Mobile)midlet, (Graphics)data);
				return true;
			case 65531:
				uiResponseCode= p1;
				uiResponseParameter= data;
				// Modes 10 and 11 step the pointer back to the previous set bit before loading.
				// From the reset value 0 it wraps to 31 and searches down, so it lands on the
				// highest set bit: mask 0b0110 gives 2.
				switch (messageDialogMode) {
					case 10:
					case 11:
						do {
							--menuSelectedItemPointer;
							if (menuSelectedItemPointer< 0)
								menuSelectedItemPointer= 31;
						} while (0 == (messageBuilder & (1 << menuSelectedItemPointer)));
						break;
				}
				// Returns false and loads nothing when the Mobile has no font.
				return EnterState((Mobile)midlet);
			case 65532: // dialog closed, release resources
				// Clears the content fields and releases the sprites and menu, so the next
				// EnterState loads them again.
				Release();
				messageListener= null;
				return true;
			case 65533:
			case 65534:
				return true;
			case 65535:
				ProcessPendingInput(midlet);
				return true;
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////
	// Public methods

	/**
	 * Show dialog without additional args
	 */
	public final void openMessage (int messageType, int messageId, int commandStringId,
							int dialogMode) {
        // Passes 0 for messageBuilder and no extra text.
        setupMessage( messageType, messageId, commandStringId, dialogMode, 0, null);

	}


	/**
	 * Show dialog with extra arg
	 */
	public final void openMessageWithArg (int messageType, int messageId, int commandStringId, int dialogMode,
								   int messageBuilder) {
        setupMessage(messageType, messageId, commandStringId, dialogMode, messageBuilder, null);
	}

    /**
     * Stores the dialog settings and picks the listener
     */
    public final void setupMessage(int messageType, int messageId, int commandStringId, int dialogMode,
                                  int messageBuilder,
                                  StringBuffer curStringMessage) {
        // Makes the next draw lay the text out again for the new message.
        pictureAndMessageAlreadyGot= false;
        Mobile mobile = Mobile.getInstance();
        messageDialogStyle= messageType;
        this.messageId= messageId; // string ID
        this.commandStringId = commandStringId; // soft key label string ID
        messageDialogMode = dialogMode;
        this.messageBuilder = messageBuilder;
        // Copies the characters, so later changes to the caller's buffer do not change the dialog
        // text.
        stringMessageText = curStringMessage == null ? null : new StringBuffer(curStringMessage.toString());

        // Message 214 always reports to the main screen; every other message reports to whichever
        // screen is current when it opens.
        if (messageId == 214)
            messageListener= mobile.mainScreen;
        else
            messageListener= mobile.screenManager.current();
    }

    /**
     * Reset dialog variables
     */
    private void resetState() {
        // The mode, layout flag and cached heights are not touched here; setupMessage and draw set
        // them again.
        messageId= 0;
        commandStringId = 0;
        messageBuilder = 0;
        stringMessageText= null;
        messageDialogStyle= 0;
        menuSelectedItemPointer= 0;
        menuSelectedItemPointer= 0;
    }

    /**
     * Release dialog resources
     */
    private void Release() {
        resetState();

        if (imgBall!= null) {
            ResourceManager.release(imgBall);
            imgBall= null;
        }
        if (imgLArrow!= null) {
            ResourceManager.release(imgLArrow);
            imgLArrow= null;
        }
        if (imgRArrow!= null) {
            ResourceManager.release(imgRArrow);
            imgRArrow= null;
        }
        if (menuDialogSettings != null) {
            ResourceManager.release(menuDialogSettings);
            menuDialogSettings = null;
        }
    }

    // state initialization and update

    // load the resources needed by the dialog
    private boolean EnterState(Mobile mobile) {
        // The font is cached the first time it is found; on failure nothing below is loaded.
        if (iGlobalFont == null) {
            iGlobalFont= mobile.font;
            if (iGlobalFont== null)
                return false; // dialog cant have no font installed for display
        }
        if (imgBall== null)
            imgBall= (ImageSprite)ResourceManager.load(ResourceManager.TYPE_IMAGE, "ball_big.raw");
        if (imgLArrow== null)
            imgLArrow= (ImageSprite)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwl.raw");
        if (imgRArrow== null)
            imgRArrow= (ImageSprite)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwr.raw");
        if (menuDialogSettings== null)
            menuDialogSettings = (Menu) ResourceManager.load(ResourceManager.TYPE_MENU, "tw.mnu"); //read in the resource file
        // Clears any input left in the screen manager so a key that opened the dialog does not act
        // on it.
        mobile.screenManager.resetInput();

        return true;
    }

    // soft key command handling
    private boolean handleCommand(Mobile mobile, int command) {
        switch (command) {
            // The left soft key closes the dialog only in the modes that label it, opens screen 34
            // in mode 16, and otherwise returns false.
            case -7: // left soft key
                switch (messageDialogMode) {
                    case 4:
                    case 5:
                    case 10:
                    case 11:
                    case 14:
                    case 17:
                    case 18:
                    case 20:
                        return mobile.screenManager.close();
                    case 16:
                        return mobile.screenManager.open(34);
                }
                return false;
            case -6: // right soft key
                switch (messageDialogMode) {
                    case 1:
                        mobile.mainScreen.pages.reset(mobile);
                        return mobile.screenManager.close();

                    case 4:
                    case 5:
                        // A nonzero Integer parameter reopens the response target with it. A zero
                        // one with response 26 sets the MenuScreen flag and closes. Anything else
                        // opens the target with Integer 1.
                        if (((Integer)uiResponseParameter).intValue() != 0)
                            return mobile.screenManager.openWithData(uiResponseCode, uiResponseParameter);
                        else if (uiResponseCode == 26) {

                            MenuScreen.showingMessage = true;

                            return mobile.screenManager.close();
                        }
                        return mobile.screenManager.openWithData(uiResponseCode, new Integer(1));

                    case 9:
                        // With auto save on, the dialog just closes. Otherwise it opens screen 9
                        // and reopens itself in mode 18 with prompt 373 or 374, chosen by
                        // saveTarget, over the save screen.
                        if (mobile.autoSave)
                            return mobile.screenManager.close();

                        // ask for the save
                        else {
                            int prompt= mobile.profile.saveTarget == 0 ? 373 : 374;
                            ScreenListener orgListener= messageListener;
                            mobile.screenManager.open(9);
                            openMessage(5, prompt, -1, 18);

                            mobile.screenManager.showScreen(mobile.saveScreen, 30);
                            // openMessage has just replaced the listener through setupMessage, so
                            // the original one is put back.
                            messageListener= orgListener;
                        }
                        return true;

                    case 10:
                    case 11:
                        // Passes the selected bit index, for example 2, as the response parameter.
                        return mobile.screenManager.openWithData(uiResponseCode, new Integer(menuSelectedItemPointer));
                    case 12:
                        mobile.screenManager.pop(2);
                        // The value passed is 25 × (skillLevel + 1) + 25, so skill 0 gives 50 and
                        // skill 2 gives 100.
                        return mobile.screenManager.showScreenWithData(mobile.wrapperScreen, 5, new Integer(25 * (mobile.profile.skillLevel + 1) + 25));
                    case 13:
                        mobile.profile.saveTarget = 0;
                        // Pops every screen except the bottom one, then resets the main screen
                        // pages.
                        mobile.screenManager.pop(mobile.screenManager.depth() - 1);
                        mobile.mainScreen.pages.reset(mobile);
                        return true;
                    case 14:
                        return true;
                    case 15:
                        mobile.screenManager.pop(1);
                        mobile.screenManager.close();
                        return true;
                    case 17:
                        return mobile.screenManager.openWithData(uiResponseCode, uiResponseParameter);
                    case 18:
                        // Empties the whole screen stack before showing page 15 on the main
                        // screen.
                        mobile.screenManager.pop(mobile.screenManager.depth());
                        mobile.mainScreen.pages.show(mobile, 15);
                        mobile.screenManager.setScreen(mobile.mainScreen);
                        return true;
                    case 19:
                        // When opened from the play screen and closing leaves the main screen on
                        // top, screen 35 is opened as well.
                        if (messageListener == mobile.playScreen) {
                            mobile.screenManager.close();
                            if (mobile.screenManager.current() == mobile.mainScreen)
                                mobile.screenManager.open(35);
                        } else
                            mobile.screenManager.close();
                        return true;
                    case 20:
                        // The dialog closes first, then the response code picks the follow-up;
                        // unknown codes pop two screens and show page 22.
                        mobile.screenManager.close();
                        switch(uiResponseCode) {
                            case 39:
                                return MenuScreen.validateTeamName(mobile);
                            case 40:
                                return MenuScreen.validateSaveName(mobile);
                            case 41:
                                return MenuScreen.sendText(mobile, (StringBuffer)uiResponseParameter);
                            default:
                                mobile.screenManager.pop(2);
                                return mobile.mainScreen.pages.show(mobile, 22);
                        }
                    case 21:
                        // Leaves the switch for the shared tail below, which pops two screens and
                        // shows page 22.
                        break;
                    default:
                        // Modes without their own case clear the pending command and just close.
                        mobile.pendingCommand = 0;
                        return mobile.screenManager.close();
                }
                mobile.screenManager.pop(2);
                return mobile.mainScreen.pages.show(mobile, 22);
        }
        return false;
    }

    // key handling, left/right move the option selection to the next allowed bit
    private boolean handleKey(Mobile mobile, int key) {
        switch (key) {
            case -8:
                return true;
            case -7:
                // The soft keys, and keys 8 and 53, only set mobile.pendingCommand; nothing
                // happens here beyond that.
                mobile.pendingCommand = -7;
                break;
            case -6:
            case 8:
            case 53:
                mobile.pendingCommand = -6;
                break;
            case 2:
                switch (messageDialogMode) {
                    case 10:
                    case 11:
                        do {
                            // Key 2 moves the pointer down to the previous set bit with
                            // wraparound: mask 0b1010 from 3 tests 2 and stops at 1.
                            --menuSelectedItemPointer;
                            if (menuSelectedItemPointer< 0)
                                menuSelectedItemPointer= 31;
                        } while (0 == (messageBuilder & (1 << menuSelectedItemPointer)));
                        break;
                }
                return false;
            case 5:
                switch (messageDialogMode) {
                    case 10:
                    case 11:
                        do {
                            // Key 5 moves the pointer up to the next set bit: mask 0b1010 from 3
                            // tests 4 to 31, wraps to 0 and stops at 1.
                            ++menuSelectedItemPointer;
                            if (menuSelectedItemPointer> 31)
                                menuSelectedItemPointer= 0;
                        } while (0 == (messageBuilder & (1 << menuSelectedItemPointer)));
                        break;
                }
                return false;
        }
        return false;
    }

    /**
     * Draws the dialog box, its text and images and the soft key labels
     */
    private void draw(Mobile mobile, Graphics graphics) {
        boolean bHasTabs= false;
        // Over the play screen, except in mode 15, the HUD tab strip is tiled across the 240 pixel
        // bottom edge, and drawCommands is told about the tabs.
        if (messageListener== mobile.playScreen && messageDialogMode != 15) {
            bHasTabs= true;
            for (int x= 0; x< 240; x+= GolfShotView.hudTabsBottom.width)
                GolfShotView.hudTabsBottom.drawAligned(graphics, x, 320-GolfShotView.hudTabsBottom.height,
                        Graphics.TOP|Graphics.LEFT);
        }
        int boxWidth= iScreenCX - 16; //the width of the text area in the dialog

        // lay out the text once
        if (messageId != -1 && !pictureAndMessageAlreadyGot) {
            labelHeight = 0;
            textHeight = 0;
            m_textBuffer = new TextBuffer(100);

            // The text wraps inside the box width minus 6, so 218 pixels.
            iGlobalFont.setArea(boxWidth-6, iScreenCY);
            StringBuffer s= mobile.strings.get(messageId);
            switch (messageDialogMode) {
                case 2:
                    // Appends to m_textBuffer, which is renewed above before each layout.
                    m_textBuffer.append(s).appendNumber(messageBuilder);
                    break;
                case 3:
                    m_textBuffer.append(s).appendNumber(messageBuilder).appendParam(stringMessageText);
                    break;
                case 5:
                    m_textBuffer.append(s).appendParam(stringMessageText);
                    break;
                case 7:
                    // Mode 7 replaces the extra text with string 221 and counts its height, then
                    // falls through to add room for the ball.
                    stringMessageText = mobile.strings.get(221);
                    textHeight += iGlobalFont.layout(stringMessageText);
                    // fall through
                case 8:
                case 9:
                    textHeight += imgBall.height+10; // room for the ball image
                    m_textBuffer.append(s);
                    break;
                case 10:
                case 11:
                    // Room for the option line drawn under the message.
                    textHeight += 15;
                    // fall through
                default:
                    m_textBuffer.append(s);
                    break;
            }
            labelHeight= iGlobalFont.layout(m_textBuffer.text);
            textHeight += labelHeight;

            pictureAndMessageAlreadyGot= true;
        }
        int halfWidth= iScreenCX >> 1;
        int halfHeight= iScreenCY >> 1;
        // boxY is the free height, so halving it centres the box. For textHeight 60 and lineHeight
        // 16, boxY is 244, the box top is 122 and its height is 76.
        int boxY = iScreenCY-(textHeight+iGlobalFont.lineHeight);
        drawFrame(graphics, 8, boxY>>1, boxWidth, textHeight+iGlobalFont.lineHeight, 0, 18);
        switch (messageDialogMode) {
            case 7:
                // Mode 7 lays out and draws the extra text at the top of the box. It then falls
                // through, and the message is laid out again, because one font layout is drawn at
                // a time.
                iGlobalFont.layout(stringMessageText);
                iGlobalFont.drawLayout(graphics, halfWidth, halfHeight-(textHeight>>1)+1, 4352);
                // fall through
            case 8:
            case 9:
                iGlobalFont.layout(m_textBuffer.text);
                iGlobalFont.drawLayout(graphics, halfWidth, halfHeight+(textHeight>>1)-labelHeight, 4096);

                // draw the ball image above the text, the frame is picked by the style flags
                if (imgBall== null)
                    return;

                // The first set bit of 8, 0x10 or 0x20 picks frame 1, 2 or 3 of the ball strip,
                // each BIG_BALL_WIDTH wide; with none set, no ball is drawn.
                if ((messageDialogStyle&8)!= 0)
                    imgBall.drawRegion(graphics, halfWidth-(GolfShotView.BIG_BALL_WIDTH>>1),
                            halfHeight+(textHeight>>1)-labelHeight-imgBall.height,
                            GolfShotView.BIG_BALL_WIDTH, imgBall.height,
                            GolfShotView.BIG_BALL_WIDTH, 0);
                else if ((messageDialogStyle&0x10)!= 0)
                    imgBall.drawRegion(graphics, halfWidth-(GolfShotView.BIG_BALL_WIDTH>>1),
                            halfHeight+(textHeight>>1)-labelHeight-imgBall.height,
                            GolfShotView.BIG_BALL_WIDTH, imgBall.height,
                            GolfShotView.BIG_BALL_WIDTH<<1, 0);
                else if ((messageDialogStyle&0x20) != 0)
                    imgBall.drawRegion(graphics, halfWidth-(GolfShotView.BIG_BALL_WIDTH>>1),
                            halfHeight+(textHeight>>1)-labelHeight-imgBall.height,
                            GolfShotView.BIG_BALL_WIDTH, imgBall.height,
                            GolfShotView.BIG_BALL_WIDTH*3, 0);
                break;
            case 10: // draw a single option with arrows
                iGlobalFont.layout(m_textBuffer.text);
                iGlobalFont.drawLayout(graphics, halfWidth, halfHeight-(textHeight>>1)-2, 4096);
                // Mode 10 shows the option name and mode 11 the option label for the selected bit,
                // with arrows 50 pixels to each side.
                StringBuffer sbOption= mobile.getOptionName(menuSelectedItemPointer);
                iGlobalFont.drawText(graphics, sbOption, halfWidth, halfHeight+(textHeight>>1)-iGlobalFont.lineHeight, 4096);
                // draw the left right arrows
                imgLArrow.draw(graphics, halfWidth-50, halfHeight+(textHeight>>1)-5);
                imgRArrow.draw(graphics, halfWidth+50, halfHeight+(textHeight>>1)-5);
                break;
            case 11: // draw a single option with arrows
                iGlobalFont.layout(m_textBuffer.text);
                iGlobalFont.drawLayout(graphics, halfWidth, halfHeight-(textHeight>>1)-2, 4096);
                StringBuffer sbOptionEx= mobile.getOptionLabel(menuSelectedItemPointer);
                iGlobalFont.drawText(graphics, sbOptionEx, halfWidth, halfHeight+(textHeight>>1)-iGlobalFont.lineHeight, 4096);
                // draw the left right arrows
                imgLArrow.draw(graphics, halfWidth-50, halfHeight+(textHeight>>1)-5);
                imgRArrow.draw(graphics, halfWidth+50, halfHeight+(textHeight>>1)-5);
                break;
            default: // draw text only
                // Sets the wrap width again before this text-only layout.
                iGlobalFont.setArea(boxWidth-6, iScreenCY);
                iGlobalFont.layout(m_textBuffer.text);
                iGlobalFont.drawLayout(graphics, halfWidth, halfHeight-(textHeight>>1)-2, 4096);
                break;
        }

        // draw soft key labels after the dialog content
        StringBuffer cmdLeft= null, cmdRight= null;

        // Modes 4, 5, 17, 18 and 20 get two fixed labels. Modes 10 and 11 get the command string
        // and string 12. Mode 14 has only a right label, and the rest only a left one.
        switch (messageDialogMode) {
            case 4:
            case 5:
            case 17:
            case 18:
            case 20:
                cmdLeft= mobile.strings.get(7);
                cmdRight= mobile.strings.get(8);
                break;
            case 10:
            case 11:
                cmdLeft= mobile.strings.get(commandStringId);
                cmdRight= mobile.strings.get(12);
                break;
            case 14:
                cmdLeft= null;
                cmdRight= mobile.strings.get(commandStringId);
                break;
            default:
                cmdLeft= mobile.strings.get(commandStringId);
                cmdRight= null;
                break;
        }

        mobile.drawCommands(graphics, cmdLeft, cmdRight, bHasTabs);
    }

	// runs the deferred soft key command
	private void ProcessPendingInput(MIDlet midlet) {
		Mobile mobile = (Mobile)midlet;
		// Mode 16 first sends Options.selection to the listener as event 65535.
		if (16== messageDialogMode)
			messageListener.handleEvent(midlet, 65535, 0, Options.selection);

		mobile.screenManager.resetInput();
		if (action!= 0) {
			handleCommand(mobile, action);
			// Cleared after running, so one command never runs twice.
			action= 0;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Utility
	// static to be accessible to other code

	public static void drawFrame(Graphics pGraphics, int iLeft, int iTop, int iWidth, int iHeight, int iStyle, int iCurveH) {
		// Styles outside 0 to 2 draw nothing. The corner sprite is cut into four quadrants, one
		// for each corner of the box.
		if (iStyle < 0 || iStyle >= 3)
			return;
		// first-time init / lazy load
		if (sDialogCorners[0] == null)
			LoadImages();
		ImageSprite sImg= sDialogCorners[iStyle];
		if (sImg == null)
			return;

		// A 16 by 16 corner sprite gives 8 by 8 quadrants.
		int iWidth2= sImg.width >> 1, iHeight2= sImg.height >> 1;

		// fill the dialog box
		pGraphics.setColor(216, 217, 219);
		// The middle band is inset one pixel at the sides, and the top and bottom strips run
		// between the corners, so the sprites paint the four corner squares.
		pGraphics.fillRect(iLeft+1, iTop+iHeight2, iWidth-2, iHeight-(iHeight2<<1));
		pGraphics.fillRect(iLeft+iWidth2, iTop+1, iWidth-(iWidth2<<1), iHeight2-1);
		pGraphics.fillRect(iLeft+iWidth2, iTop+iHeight-iHeight2, iWidth-(iWidth2<<1), iHeight2-1);

		// Draw border in specified colour
		pGraphics.setColor(64, 96, 119);
		// horizontal
		pGraphics.drawLine(iLeft+iWidth2, iTop, iLeft+iWidth-iWidth2-1, iTop);
		pGraphics.drawLine(iLeft+iWidth2, iTop+iHeight-1, iLeft+iWidth-iWidth2-1, iTop+iHeight-1);
		// vertical
		pGraphics.drawLine(iLeft, iTop+iHeight2, iLeft, iTop+iHeight-iHeight2-1);
		pGraphics.drawLine(iLeft+iWidth-1, iTop+iHeight2, iLeft+iWidth-1, iTop+iHeight-iHeight2-1);

		// styles 1 and 2 get a coloured bar at the top
		switch (iStyle) {
			default:
				break;
			case 1:
				pGraphics.setColor(80, 94, 105);
				// The bar is inset 3 pixels and iCurveH tall; iCurveH has no effect for style 0.
				pGraphics.fillRect(iLeft+3, iTop+3, iWidth-6, iCurveH);
				break;
			case 2:
				pGraphics.setColor(165, 46, 12);
				pGraphics.fillRect(iLeft+3, iTop+3, iWidth-6, iCurveH);
				break;
		}
		// paint the rounded corners with images
		// draw top
		sImg.drawRegion(pGraphics, iLeft, iTop, iWidth2, iHeight2, 0, 0);
		sImg.drawRegion(pGraphics, iLeft+iWidth-iWidth2, iTop, iWidth2, iHeight2, iWidth2, 0);
		// draw bottom
		sImg.drawRegion(pGraphics, iLeft, iTop+iHeight-iHeight2, iWidth2, iHeight2, 0, iHeight2);
		sImg.drawRegion(pGraphics, iLeft+iWidth-iWidth2, iTop+iHeight-iHeight2, iWidth2, iHeight2, iWidth2, iHeight2);
	}
}
