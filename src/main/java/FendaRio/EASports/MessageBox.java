/*
 * A modal message box drawn over whichever screen was on top of the navigation stack when it was
 * shown. showText records flags, a string id, a state and optional text, and picks the screen
 * beneath. Event 65531 loads its images. Event 65530 paints the screen beneath, then lays out and
 * draws the text in a framed box, with ball frames, selection labels or arrows depending on state.
 * Key events cycle a selection through the set bits of a 32-bit mask. A soft key stored by event
 * 28673 is acted on at the next 65535 event, and event 65532 resets the fields and releases the
 * images.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.PagedText;
import unnamed.RawImage;
import unnamed.ResourceManager;
import unnamed.Screen;
import unnamed.TextBuilder;

/**
 * The integer state chooses the layout, the drawing, the icon placement and what the soft keys do,
 * so any new state needs cases in all of those switches.
 */
public final class MessageBox implements Drawable, Screen {
    /**
     * One corner image per box type, indexed by the boxType argument of drawBox.
     */
    private static String[] boxImageNames = { "box2_crnA.raw", "box2_crnB.raw", "box2_crnC.raw" };
    /**
     * Loaded lazily by drawBox and shared by every instance; nothing in this class releases them.
     */
    private static RawImage[] boxImages = new RawImage[3];
    
    /**
     * Index into mobile.strings for the main text; -1 skips layout on paint, and 65532 resets it
     * to 0.
     */
    private int textId;
    /**
     * Passed to drawIcon, as the first argument in most states but as the second in state 14.
     */
    private int menuY;
    /**
     * In states 10 and 11 bit n marks index n as selectable; in states 2 and 3 the whole value is
     * appended to the text as an integer.
     */
    private int selectionMask;
    /**
     * Private copy of the caller's text, appended in states 3 and 5 and replaced by string 221 in
     * state 7.
     */
    private StringBuffer text;
    /**
     * Bit 4 draws the framed box; bits 8, 0x10 and 0x20 pick ball frames 1, 2 and 3.
     */
    private int flags;
    private int state;
    private RawImage bigBall;
    private PagedText textRenderer;
    private RawImage titleLine;
    RawImage skLine;
    private TextBuilder textBuilder = new TextBuilder(100);
    private RawImage arrowLeft;
    private RawImage arrowRight;
    private int commandId;
    private Object commandArg;
    public Screen activeScreen;
    private int selectedIndex;
    /**
     * Height of the built main text only, measured once per show.
     */
    private int textHeight = 0;
    /**
     * Main text height plus extras such as the ball, string 221 or the selection line; the box and
     * all vertical positions are centred on it.
     */
    private int totalHeight = 0;
    public boolean forwarding = false;
    public boolean active;
    /**
     * Cleared by showText and set after the first layout, so text is measured on the first paint
     * after each show and not on every frame.
     */
    private boolean textReady;
    private boolean hidden;
    private int screenWidth = 180;
    private int screenHeight = 320;
    /**
     * Held here until the next 65535 event and zeroed once acted on.
     */
    private int softKey;
    private RawImage courtImage;   

    /**
     * Returns true when the event is consumed; the key cases that change the selection still
     * return false.
     */
    public final boolean handleEvent(MIDlet midlet, int eventType, int param, Object data) {
        switch (eventType) {
            // Event 257 is consumed with no action.
            case 257:
                return true;
            // Key press: -7 is passed to handleSoftKey as is, and 8, 53 and -6 are all passed on
            // as -6.
            case 258:
                Mobile mobile = (Mobile)midlet;
                switch (param) {
                    case -8:
                        return true;
                    case -7:
                        mobile.handleSoftKey(-7);
                        return false;
                    case 8:
                    case 53:
                    case -6:
                        mobile.handleSoftKey(-6);
                        return false;
                    // In states 10 and 11, param 2 steps the selection down, wrapping from 0 to
                    // 31, until it lands on a set mask bit. With mask 0b1010 and index 1 it tries
                    // 0, then 31 down to 3, and stops at 3.
                    case 2:
                        switch (state) {
                            case 10:
                            case 11:
                                do {
                                    selectedIndex--;
                                    if (selectedIndex < 0) {
                                        selectedIndex = 31;
                                    }
                                } while ((selectionMask & (1 << selectedIndex)) == 0);
                        	// Both the selection path and every other state fall through to here
                        	// and return false.
                        	default:
                                return false;
                        }
                    // Param 5 is the mirror of param 2: it steps upward and wraps from 31 to 0.
                    case 5:
                        switch (state) {
                            case 10:
                            case 11:
                                do {
                                    selectedIndex++;
                                    if (selectedIndex > 31) {
                                        selectedIndex = 0;
                                    }
                                } while ((selectionMask & (1 << selectedIndex)) == 0);
						    default:
                                return false;
                        }
                    default:
                        return false;
                }
            case 28673:
                // remembered soft key, handled on the next update
                softKey = param;
                return true;
            case 65530:
                // paint
                if (activeScreen != null) {
                    // True only while the screen beneath paints through this box.
                    forwarding = true;
                    // When the screen beneath is rootScreen, menuScreen is painted in its place.
                    if (activeScreen == ((Mobile)midlet).rootScreen) {
                        ((Mobile)midlet).menuScreen.handleEvent(midlet, eventType, param, data);
                    } else {
                        activeScreen.handleEvent(midlet, eventType, param, data);
                    }
                    forwarding = false;
                }
                active = true;
                mobile = (Mobile)midlet;
                Graphics graphics = (Graphics)data;
                // && binds tighter than ||, so this runs for menuScreen in any case, and for
                // focusedScreen only while hidden. When hidden, the header is skipped and only the
                // flush happens.
                if (activeScreen == mobile.menuScreen || activeScreen == mobile.focusedScreen && hidden) {
                    int menuId = mobile.menuScreen.gameMenu.menu.selected;
                    RawImage header = mobile.menuScreen.gameMenu.headerImage;
                    // Menus 0 and 8 use the overlay image instead of the header.
                    if (menuId == 0 || menuId == 8) {
                        header = mobile.menuScreen.gameMenu.overlayImage;
                    }
                    Display2.getInstance();
                    Display2.setGraphics(graphics);
                    if (!hidden && header != null) {
                        header.draw(graphics, 0, 0);
                    }
                    Display2.getInstance().flush();
                }
                // The court strip is anchored to the bottom of a 320-pixel screen, except in state
                // 15.
                if (activeScreen == mobile.focusedScreen && state != 15) {
                    courtImage.draw(graphics, 0, 320 - courtImage.getHeight());
                }
                if (textId != -1 && !textReady) {
                    textHeight = 0;
                    totalHeight = 0;
                    // The box is 8 pixels in from each side and the text 3 pixels further in; with
                    // width 180 that gives a 164-pixel box and a 158-pixel wrap width.
                    int boxWidth = screenWidth - 16;
                    textRenderer.setSize(boxWidth - 6, screenHeight);
                    StringBuffer text = mobile.strings.get(textId);
                    // State 7 measures string 221 and then falls into 8/9, which add the ball
                    // height plus 10. States 10/11 add 15 for the selection line and then fall
                    // into default. State 5 is last, so it falls through nothing.
                    switch (state) {
                        case 3:
                            textBuilder.setFormat(text).appendInt(selectionMask).appendText(this.text);
                            break;
                        case 2:
                            textBuilder.setFormat(text).appendInt(selectionMask);
                            break;
                        case 7:
                            this.text = mobile.strings.get(221);
                            totalHeight += textRenderer.layout(this.text);
                        case 8:
                        case 9:
                            totalHeight += bigBall.getHeight() + 10;
                            textBuilder.setFormat(text);
                            break;
                        case 10:
                        case 11:
                            totalHeight += 15;
                        default:
                            textBuilder.setFormat(text);
                            break;
                        case 5:
                            textBuilder.setFormat(text).appendText(this.text);
                    }
                    // For state 8 with a 40-pixel ball and 30 pixels of text, totalHeight ends at
                    // 40 + 10 + 30 = 80.
                    textHeight = textRenderer.layout(textBuilder.build());
                    totalHeight += textHeight;
                    textReady = true;
                }
                
                int midX = screenWidth >> 1;
                int midY = screenHeight >> 1;

                // The box is one line taller than the content and centred vertically. With
                // totalHeight 100, a 20-pixel line and height 320, it spans 120 pixels from y =
                // 100. With boxType 0 the fillHeight of 18 is not used.
                if ((flags & 4) != 0) {
                    int boxWidth = screenWidth - 16;
                    drawBox(graphics, 8, (screenHeight - (totalHeight + textRenderer.getLineHeight())) >> 1, boxWidth, totalHeight + textRenderer.getLineHeight(), 0, 18);
                }
                
                // textRenderer holds one layout at a time, so each block is laid out again just
                // before it is drawn.
                switch (state) {
                    // State 7 draws string 221 at the top of the content and then falls into 8/9,
                    // which draw the main text against the bottom.
                    case 7:
                        textRenderer.layout(text);
                        textRenderer.draw(graphics, midX, midY - (totalHeight >> 1) + 1, 0x1100);
                    case 8:
                    case 9:
                        textRenderer.layout(textBuilder.build());
                        textRenderer.draw(graphics, midX, midY + (totalHeight >> 1) - textHeight, 0x1000);
                        // Without the ball image this returns before the icon switch, so no icon
                        // is drawn.
                        if (bigBall == null) return true;
                        // The ball strip holds frames ballFrameWidth wide, and frame n starts at x
                        // offset n times that width. The first set bit wins, and with none of the
                        // three bits no ball is drawn.
                        if ((flags & 8) != 0) {
                            bigBall.drawRegion(graphics, midX - (Layout.ballFrameWidth >> 1), midY + (totalHeight >> 1) - textHeight - bigBall.getHeight(), Layout.ballFrameWidth, bigBall.getHeight(), Layout.ballFrameWidth, 0);
                        } else if ((flags & 0x10) != 0) {
                            bigBall.drawRegion(graphics, midX - (Layout.ballFrameWidth >> 1), midY + (totalHeight >> 1) - textHeight - bigBall.getHeight(), Layout.ballFrameWidth, bigBall.getHeight(), Layout.ballFrameWidth<<1, 0);
                        } else if ((flags & 0x20) != 0) {
                            bigBall.drawRegion(graphics, midX - (Layout.ballFrameWidth >> 1), midY + (totalHeight >> 1) - textHeight - bigBall.getHeight(), Layout.ballFrameWidth, bigBall.getHeight(), Layout.ballFrameWidth * 3, 0);
                        }
                        break;
                    // The label for the current index goes on the bottom line, with arrows 50
                    // pixels either side of centre.
                    case 10:
                        textRenderer.layout(textBuilder.build());
                        textRenderer.draw(graphics, midX, midY - (totalHeight >> 1) - 2, 0x1000);
                        StringBuffer str = mobile.getSelectionLabel(selectedIndex);
                        textRenderer.drawText(graphics, str, midX, midY + (totalHeight >> 1) - textRenderer.getLineHeight(), 0x1000);
                        arrowLeft.draw(graphics, midX - 50, midY + (totalHeight >> 1) - 5);
                        arrowRight.draw(graphics, midX + 50, midY + (totalHeight >> 1) - 5);
                        break;
                    // Same as state 10 but takes its label from getSecondarySelectionLabel.
                    case 11:
                        textRenderer.layout(textBuilder.build());
                        textRenderer.draw(graphics, midX, midY - (totalHeight >> 1) - 2, 0x1000);
                        str = mobile.getSecondarySelectionLabel(selectedIndex);
                        textRenderer.drawText(graphics, str, midX, midY + (totalHeight >> 1) - textRenderer.getLineHeight(), 0x1000);
                        arrowLeft.draw(graphics, midX - 50, midY + (totalHeight >> 1) - 5);
                        arrowRight.draw(graphics, midX + 50, midY + (totalHeight >> 1) - 5);
                        break;
                    default:
                        // The wrap width is set again before layout, as in the measuring pass.
                        int boxWidth = screenWidth - 16;
                        textRenderer.setSize(boxWidth - 6, screenHeight);
                        textRenderer.layout(textBuilder.build());
                        textRenderer.draw(graphics, midX, midY - (totalHeight >> 1) - 2, 0x1000);
                        break;
                }
                
                // Picks where the icon goes; states 4, 5, 17, 18 and 20 ignore menuY and use fixed
                // arguments.
                switch (state) {
                    case 4:
                    case 5:                
                    case 17:
                    case 18:
                    case 20:
                        mobile.drawIcon(graphics, 7, 8, false);
                        break;
                    case 10:
                    case 11:
                        mobile.drawIcon(graphics, menuY, 12, false);
                        break;
                    case 14:
                        mobile.drawIcon(graphics, -1, menuY, false);
                        break;
                    default:
                        mobile.drawIcon(graphics, menuY, -1, false);
                }
                return true;
            // Events 65534 and 65533 are consumed with no action.
            case 65534:
            case 65533:
                return true;
            // Entering: the command id and argument are kept for the soft-key handler.
            case 65531:
                active = true;
                commandId = param;
                commandArg = data;
                switch (state) {
                    // Starting from index 0 (set by the constructor or by 65532), one downward
                    // step wraps to 31 and stops at the highest set bit; mask 0b0110 starts the
                    // selection at 2. The code then falls into the loading below.
                    case 10:
                    case 11:
                        do {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = 31;
                            }
                        } while ((selectionMask & (1 << selectedIndex)) == 0);
                    default:
                        mobile = (Mobile)midlet;
                        // The renderer is borrowed from mobile; if it has none, this returns false
                        // before any image is loaded.
                        if (textRenderer == null) {
                            textRenderer = mobile.textRenderer;
                            if (textRenderer == null) return false;
                        }
                        // Each image is loaded only if absent, so entering again keeps images that
                        // are already loaded.
                        if (skLine == null) {
                            skLine = (RawImage)ResourceManager.load(ResourceManager.TYPE_PNG, "sk_line.raw");
                        }
                        if (titleLine == null) {
                            titleLine = (RawImage)ResourceManager.load(ResourceManager.TYPE_PNG, "mn_title_line.raw");
                        }
                        if (bigBall == null) {
                            bigBall = (RawImage)ResourceManager.load(ResourceManager.TYPE_PNG, "ball_big.raw");
                        }
                        if (arrowLeft == null) {
                            arrowLeft = (RawImage)ResourceManager.load(ResourceManager.TYPE_PNG, "arwl.raw");
                        }
                        if (arrowRight == null) {
                            arrowRight = (RawImage)ResourceManager.load(ResourceManager.TYPE_PNG, "arwr.raw");
                        }
                        if (courtImage == null) {
                            courtImage = (RawImage)ResourceManager.load(ResourceManager.TYPE_PNG, "tc_sk_game.raw");
                        }
                        mobile.nav.clear();
                        return true;
                }
            // Leaving: the content fields are cleared and every image is released and nulled, so
            // the next 65531 loads them again.
            case 65532:
                Log.print("*** LEAVE msgBox");
                active = false;
                MessageBox msgBox = this;
                textId = 0;
                menuY = 0;
                selectionMask = 0;
                text = null;
                flags = 0;
                selectedIndex = 0;
                selectedIndex = 0;
                if (msgBox.skLine != null) {
                    ResourceManager.release(msgBox.skLine);
                    msgBox.skLine = null;
                }
                if (msgBox.titleLine != null) {
                    ResourceManager.release(msgBox.titleLine);
                    msgBox.titleLine = null;
                }
                if (msgBox.bigBall != null) {
                    ResourceManager.release(msgBox.bigBall);
                    msgBox.bigBall = null;
                }
                if (msgBox.arrowLeft != null) {
                    ResourceManager.release(msgBox.arrowLeft);
                    msgBox.arrowLeft = null;
                }
                if (msgBox.arrowRight != null) {
                    ResourceManager.release(msgBox.arrowRight);
                    msgBox.arrowRight = null;
                }
                if (msgBox.courtImage != null) {
                    ResourceManager.release(msgBox.courtImage);
                    msgBox.courtImage = null;
                }
                activeScreen = null;
                return true;
            // Event 65535 acts on any soft key stored by 28673.
            case 65535:
                handleSoftKeyPress((MIDlet)midlet, this);
                return true;
        }
        return false;
    }

    /**
     * In state 16 the screen beneath gets the same event first, and the navigation commands are
     * cleared on every call. Nothing else happens unless a soft key is pending.
     */
    private void handleSoftKeyPress(MIDlet midlet, MessageBox box) {
        Mobile mobile = (Mobile)midlet;
        if (box.state == 16) {
            box.activeScreen.handleEvent(midlet, 65535, 0, MainCanvas.NO_ARGS);
        }
        mobile.nav.clear();
        if (box.softKey != 0) {
            int softKey = box.softKey;
            Mobile player = mobile;
            MessageBox box2 = box;
            switch (softKey) {
                // -7 pops in the listed states and queues command 34 in state 16; other states do
                // nothing. Every path then falls into the empty -8 case.
                case -7:
                    switch (box2.state) {
                        case 10:
                        case 11:
                        case 4:
                        case 5:
                        case 14:
                        case 17:
                        case 18:
                        case 20:
                            player.nav.pop();
                            break;
                        case 16:
                            player.nav.pushCommand(34);
                            break;
                    }
                case -8:
                default:
                    break;
                case -6:
                    switch (box2.state) {
                        case 13:
                            // State 13 resets the team index, goes up one level and shows the main
                            // menu.
                            player.playerData.teamIndex = 0;
                            player.nav.setDepth(player.nav.getDepth() - 1);
                            player.menuScreen.gameMenu.showMainMenu(player);
                            break;
                        case 21:
                            player.nav.setDepth(2);
                            player.menuScreen.gameMenu.pushMenu(player, 22);
                            break;
                        case 12:
                            player.nav.setDepth(2);
                            // Argument 25 * (level + 1) + 25, so level 0 gives 50 and level 2
                            // gives 100.
                            player.nav.pushWithModeArg(player.rootScreen, 5, new Integer(25 * (player.playerData.level + 1) + 25));
                            break;
                        case 5:
                        case 4:
                            // commandArg must be an Integer here. A nonzero value re-issues the
                            // command unchanged; zero with command 26 sets skipConfirm and pops;
                            // zero with any other command re-issues it with 1.
                            if (((Integer)box2.commandArg).intValue() != 0) {
                                player.nav.pushCommandArg(box2.commandId, box2.commandArg);
                            } else if (box2.commandId == 26) {
                                Commands.skipConfirm = true;
                                player.nav.pop();
                            } else {
                                player.nav.pushCommandArg(box2.commandId, new Integer(1));
                            }
                            break;
                        case 1:
                            player.menuScreen.gameMenu.showMainMenu(player);
                            player.nav.pop();
                            break;
                        // The box is popped before the confirm routine runs; command 41 needs a
                        // StringBuffer argument.
                        case 20:
                            player.nav.pop();
                            switch (box2.commandId) {
                                case 39:
                                    Commands.confirmPrimary(player);
                                    break;
                                case 40:
                                    Commands.confirmSecondary(player);
                                    break;
                                case 41:
                                    Commands.confirmWithText(player, (StringBuffer)box2.commandArg);
                                    break;
                                default:
                                    player.nav.setDepth(2);
                                    player.menuScreen.gameMenu.pushMenu(player, 22);
                                    break;
                            }
                            break;
                        case 17:
                            player.nav.pushCommandArg(box2.commandId, box2.commandArg);
                            break;
                        case 11:
                        case 10:
                            // The chosen mask index becomes the command argument.
                            player.nav.pushCommandArg(box2.commandId, new Integer(box2.selectedIndex));
                            break;
                        case 14:
                            break;
                        case 15:
                            player.nav.setDepth(2);
                            break;
                        // Pushes menu 15 onto the game menu and then pushes menuScreen itself.
                        case 18:
                            player.nav.setDepth(player.nav.getDepth());
                            player.menuScreen.gameMenu.pushMenu(player, 15);
                            player.nav.push(player.menuScreen);
                            break;
                        case 19:
                            // When the box sat over focusedScreen and the pop exposes menuScreen,
                            // command 35 is queued.
                            if (box2.activeScreen == player.focusedScreen) {
                                player.nav.pop();
                                if (player.nav.peek() == player.menuScreen) {
                                    player.nav.pushCommand(35);
                                }
                            } else {
                                player.nav.pop();
                            }
                            break;
                        // show points activeScreen at the new nav top, so the saved screen is put
                        // back after the push. This keeps the state 18 follow-up box over the
                        // original screen, and the order of these steps matters.
                        case 9:
                            if (!player.finished) {
                                int messageId = player.playerData.teamIndex == 0 ? 373 : 374;
                                Screen savedScreen = box2.activeScreen;
                                player.nav.pushCommand(9);
                                box2.show(5, messageId, -1, 18);
                                player.nav.pushWithMode(player.returnScreen, 30);
                                box2.activeScreen = savedScreen;
                            } else {
                                player.nav.pop();
                            }
                            break;
                        case 7:
                        case 8:
                        // States 7 and 8 and any unlisted state clear busy and pop.
                        default:
                            player.busy = 0;
                            player.nav.pop();
                    }
            }
            // Cleared so each press is handled once.
            box.softKey = 0;
        }
    }

    /**
     * No selection mask and no extra text.
     */
    public final void show(int flags, int textId, int menuY, int state) {
        this.showText(flags, textId, menuY, state, 0, null);
    }

    public final void showWithFlags(int flags, int textId, int menuY, int state, int selectionMask) {
        this.showText(flags, textId, menuY, state, selectionMask, null);
    }

    /**
     * The text is copied, so later changes to the caller's buffer do not show. Clearing textReady
     * makes the next paint measure the new content again.
     */
    public final void showText(int flags, int textId, int menuY, int state, int selectionMask, StringBuffer s) {
        this.hidden = false;
        this.textReady = false;
        Mobile mobile = Mobile.current();
        this.flags = flags;
        this.textId = textId;
        this.menuY = menuY;
        this.state = state;
        this.selectionMask = selectionMask;
        if (s == null) {
            this.text = null;
        } else {
            this.text = new StringBuffer(s.toString());
        }
        // String 214 always sits over menuScreen; every other id sits over the current nav top.
        if (textId == 214) {
            this.activeScreen = mobile.menuScreen;
            return;
        }
        this.activeScreen = mobile.nav.peek();
    	return;
    }

    /**
     * Sends event 104 and sets hidden, which makes paint skip the header and lets the header
     * branch run for focusedScreen.
     */
    public final void hide() {
        Display2.getInstance().sendEvent(104);
        this.hidden = true;
    }

    public MessageBox() {
    }
    /**
     * Does nothing for a boxType outside 0..2 or when its image fails to load. Each corner image
     * is cut into four quadrants, one per box corner.
     */
    public static void drawBox(Graphics graphics, int x, int y, int w, int h, int boxType, int fillHeight) {
        if (boxType < 0 || boxType >= 3) return;
        // A null slot 0 triggers loading of every slot that is still null.
        if (boxImages[0] == null) {
            for (int i = 0; i < 3; i++) {
                if (boxImages[i] == null) {
                    boxImages[i] = (RawImage)ResourceManager.load(ResourceManager.TYPE_PNG, boxImageNames[i]);
                }
            }
        }
        RawImage img;
        if ((img = boxImages[boxType]) == null) return;

        int halfW = img.getWidth() >> 1;
        int halfH = img.getHeight() >> 1;

        graphics.setColor(216, 217, 219);
        // The middle band spans the full height between the corner rows, inset 1 pixel on each
        // side. The two strips fill the space between the corners at the top and bottom; with a
        // 16-pixel image and w = 164 each strip is 148 wide.
        graphics.fillRect(x + 1, y + halfH, w - 2, h - (halfH << 1));
        graphics.fillRect(x + halfW, y + 1, w - (halfW << 1), halfH - 1);
        graphics.fillRect(x + halfW, y + h - halfH, w - (halfW << 1), halfH - 1);
        graphics.setColor(64, 96, 119);
        // Border lines run between the corners and stop short of them.
        graphics.drawLine(x + halfW, y, x + w - halfW - 1, y);
        graphics.drawLine(x + halfW, y + h - 1, x + w - halfW - 1, y + h - 1);
        graphics.drawLine(x, y + halfH, x, y + h - halfH - 1);
        graphics.drawLine(x + w - 1, y + halfH, x + w - 1, y + h - halfH - 1);

        switch (boxType) {
            case 1:
                graphics.setColor(80, 94, 105);
                break;
            case 2:
                graphics.setColor(165, 46, 12);
                break;
            case 0:
            default:
                break;
        }

        // Types 1 and 2 fill a title band fillHeight tall, inset 3 pixels; type 0 has none.
        if (boxType != 0) {
            graphics.fillRect(x + 3, y + 3, w - 6, fillHeight);
        }

        // Corners are drawn last so they cover the ends of the fills and border lines.
        img.drawRegion(graphics, x, y, halfW, halfH, 0, 0);
        img.drawRegion(graphics, x + w - halfW, y, halfW, halfH, halfW, 0);
        img.drawRegion(graphics, x, y + h - halfH, halfW, halfH, 0, halfH);
        img.drawRegion(graphics, x + w - halfW, y + h - halfH, halfW, halfH, halfW, halfH);

    }

}
