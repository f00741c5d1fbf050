/*
 * Shows a modal message box over whatever screen opened it and turns its soft-key presses into
 * navigation on the shared Mobile app. Callers first set the box up with open, openAt or setup,
 * which record the text id, mode, flags and a mask and take the current top of the canvas stack as
 * parent. Event 65531 then loads images, 65530 paints the parent first and the box on top, 28673
 * stores a key that the 65535 update acts on, and 65532 clears state and releases images. The mode
 * value decides the text layout, the soft-key labels and what each key does.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.EventHandler;
import unnamed.FormattedText;
import unnamed.GameEvents;
import unnamed.ImageFrame;
import unnamed.ResourceManager;
import unnamed.StringFormatter;

public final class MessagePopup implements Screen, EventHandler {
	/**
	 * Corner image names, indexed by the style argument of drawFrame; boxImages holds them and is
	 * shared by every instance.
	 */
	private static String[] boxImageNames = { "box2_crnA.raw", "box2_crnB.raw", "box2_crnC.raw" };

	private int screenWidth = 220;
	private int screenHeight = 161;

	/**
	 * True only while the parent screen is being painted from inside this popup.
	 */
	public boolean forwarding = false;

	private FormattedText font;
	private boolean layoutDone;
	private static ImageFrame[] boxImages = new ImageFrame[3];
	private ImageFrame ballImage;
	private ImageFrame leftArrow;
	private ImageFrame rightArrow;

	/**
	 * Cached layout heights, recomputed on the first paint after each setup because setup clears
	 * layoutDone.
	 */
	private int textHeight = 0;
	private int totalHeight = 0;

	private int itemId;
	private int selection;
	private int mode;
	private int pendingKey;
	private int keyCode;
	private Object argument;
	private EventHandler parent;
	private int flags;
	/**
	 * In modes 2 and 3 the number put into the text; in modes 10 and 11 the set of selectable
	 * cursor positions, one bit for each of 0 to 31.
	 */
	private int flagMask;
	private StringBuffer extraText;
	private StringFormatter textWrapper = new StringFormatter(100);
	private int cursor;

	@Override
	public final boolean handleEvent(MIDlet midlet, int eventType, int param, Object extra) {
		// Returning true marks the event as handled; key events mostly return false after setting
		// a command.
		switch (eventType) {
		case 257:
			return true;
		case 258:
			final Mobile mobile = (Mobile) midlet;
			switch (param) {
			case -8:
				return true;
			case -7:
				mobile.setCommand(-7);
				return false;
			case -6:
			case 8:
			case 53:
				mobile.setCommand(-6);
				return false;
			case 2:
				switch (mode) {
				case 10:
				case 11:
					// step back to the previous entry whose bit is set in the mask
					do {
						cursor--;
						if (cursor < 0)
							cursor = 31;
					} while ((flagMask & (1 << cursor)) == 0);
					return false;
				default:
					return false;
				}
			case 5:
				switch (mode) {
				case 10:
				case 11:
					// step on to the next entry whose bit is set in the mask
					do {
						cursor++;
						if (cursor > 31)
							cursor = 0;
					} while ((flagMask & (1 << cursor)) == 0);
					return false;
				}
				return false;
			}
			return false;
		case 28673:
			// remembered and acted on in the next update
			pendingKey = param;
			return true;
		case 65530:
			// draw the screen below, then the dialog on top of it
			final Mobile app = (Mobile) midlet;
			// The parent is painted underneath first; when the parent is screenQ, the paint goes
			// to app.handler instead.
			if (parent != null) {
				forwarding = true;
				if (parent == app.screenQ) {
					app.handler.handleEvent(midlet, eventType, param, extra);
				} else {
					parent.handleEvent(midlet, eventType, param, extra);
				}
				forwarding = false;
			}
			final Graphics g = (Graphics) extra;
			int dialogX;
			// The bottom strip and the labels passed to drawNames depend on the parent being
			// screenV outside mode 15.
			final boolean drawNames = parent == app.screenV && mode != 15 ? true : false;
			if (drawNames) {
				for (int i = 0; i < 220; i += Layout.bottomStrip.getWidth())
					Layout.bottomStrip.drawAligned(g, i, 161 - Layout.bottomStrip.getHeight(), Graphics.TOP
							| Graphics.LEFT);
			}
			// The box is inset 8 pixels from each side, so 220 gives 204, and text wraps to 198.
			int w = screenWidth - 16;

			if (itemId != -1 && !layoutDone) {
				textHeight = 0;
				totalHeight = 0;
				font.setSize(w - 6, screenHeight);
				final StringBuffer s = app.localization.getString(itemId);
				// Modes 7 and 10/11 fall through on purpose: 7 adds the height of string 221 and
				// then the ball height of 8/9, while 10/11 add 15 for the selector row before the
				// plain text.
				switch (mode) {
				case 2:
					textWrapper.setText(s).formatInt(flagMask);
					break;
				case 3:
					textWrapper.setText(s).formatInt(flagMask).formatString(extraText);
					break;
				case 5:
					textWrapper.setText(s).formatString(extraText);
					break;
				case 7:
					extraText = app.localization.getString(221);
					totalHeight += font.wrap(extraText);
				case 8:
				case 9:
					totalHeight += ballImage.getHeight() + 10;
					textWrapper.setText(s);
					break;
				case 10:
				case 11:
					totalHeight += 15;
				default:
					textWrapper.setText(s);
					break;
				}

				textHeight = font.wrap(textWrapper.getBuffer());
				totalHeight += textHeight;

				layoutDone = true;
			}

			dialogX = 8;
			// Centres the box vertically, counting one extra line of height; with totalHeight 40
			// and a 15-pixel line the top is (161 - 55) >> 1 = 53.
			final int captionY = (screenHeight - (totalHeight + font.getLineHeight())) >> 1;

			final int dialogH = totalHeight + font.getLineHeight();

			final int textX = screenWidth >> 1;
			final int textY = screenHeight >> 1;

			drawFrame(g, dialogX, captionY, w, dialogH, 0, 18);

			switch (mode) {
			// Mode 7 draws the extra text at the top and then falls into 8/9, which draws the main
			// text aligned to the bottom of the block with the ball image above it.
			case 7:
				font.wrap(extraText);
				font.drawAligned(g, textX, textY - (totalHeight >> 1) + 1, 4352);
			case 8:
			case 9:
				font.wrap(textWrapper.getBuffer());
				font.drawAligned(g, textX, textY + (totalHeight >> 1) - textHeight, 4096);
				// With no ball image this returns before the labels are drawn.
				if (ballImage == null)
					return true;
				// Flag bits 8, 0x10 and 0x20 pick the second, third or fourth arrowSize-wide frame
				// of the ball image; with none of them set no ball is drawn.
				if ((flags & 8) != 0) {
					ballImage.drawRegion(g, textX - (Layout.arrowSize >> 1), textY + (totalHeight >> 1) - textHeight
							- ballImage.getHeight(), Layout.arrowSize, ballImage.getHeight(), Layout.arrowSize, 0);
				} else if ((flags & 0x10) != 0) {
					ballImage.drawRegion(g, textX - (Layout.arrowSize >> 1), textY + (totalHeight >> 1) - textHeight
							- ballImage.getHeight(), Layout.arrowSize, ballImage.getHeight(), Layout.arrowSize << 1, 0);
				} else if ((flags & 0x20) != 0) {
					ballImage.drawRegion(g, textX - (Layout.arrowSize >> 1), textY + (totalHeight >> 1) - textHeight
							- ballImage.getHeight(), Layout.arrowSize, ballImage.getHeight(), Layout.arrowSize * 3, 0);
				}
				break;
			case 10:
				font.wrap(textWrapper.getBuffer());
				font.drawAligned(g, textX, textY - (totalHeight >> 1) - 2, 4096);
				// The selector row shows the entry for the current cursor between the two arrows,
				// 50 pixels either side of centre.
				final StringBuffer headingText = app.getHeading(cursor);
				font.draw(g, headingText, textX, textY + (totalHeight >> 1) - font.getLineHeight(), 4096);
				leftArrow.draw(g, textX - 50, textY + (totalHeight >> 1) - 5);
				rightArrow.draw(g, textX + 50, textY + (totalHeight >> 1) - 5);
				break;
			case 11:
				font.wrap(textWrapper.getBuffer());
				font.drawAligned(g, textX, textY - (totalHeight >> 1) - 2, 4096);
				final StringBuffer hintText = app.getHintText(cursor);
				font.draw(g, hintText, textX, textY + (totalHeight >> 1) - font.getLineHeight(), 4096);
				leftArrow.draw(g, textX - 50, textY + (totalHeight >> 1) - 5);
				rightArrow.draw(g, textX + 50, textY + (totalHeight >> 1) - 5);
				break;
			default:
				font.setSize(w - 6, screenHeight);
				font.wrap(textWrapper.getBuffer());
				font.drawAligned(g, textX, textY - (totalHeight >> 1) - 2, 4096);
				break;
			}

			// Chooses the soft-key labels: confirm modes show strings 7 and 8, selector modes show
			// selection and 12, mode 14 puts selection on the right only, and the rest put it on
			// the left.
			switch (mode) {
			case 17:
			case 18:
			case 20:
			case 4:
			case 5:
				app.drawNames(g, app.localization.getString(7), app.localization.getString(8), drawNames);
				break;
			case 10:
			case 11:
				app.drawNames(g, app.localization.getString(selection), app.localization.getString(12), drawNames);
				break;
			case 14:
				app.drawNames(g, null, app.localization.getString(selection), drawNames);
				break;
			default:
				app.drawNames(g, app.localization.getString(selection), null, drawNames);
				break;
			}
			return true;
		case 65531:
			// shown: keep the arguments and load the images
			keyCode = param;
			argument = extra;

			// Moves the cursor back to the highest set bit at or below it; after the reset in
			// 65532 it starts at 0, wraps to 31 and so lands on the highest set bit of the mask.
			switch (mode) {
			case 10:
			case 11:
				do {
					cursor--;
					if (cursor < 0)
						cursor = 31;
				} while ((flagMask & (1 << cursor)) == 0);
				break;
			}

			final Mobile game2 = (Mobile) midlet;
			// Without the palette font the show is refused by returning false, before any images
			// are loaded.
			if (font == null) {
				font = game2.paletteFont;
				if (font == null) {
					return false;
				}
			}
			if (ballImage == null) {
				ballImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "ball_big.raw");
			}
			if (leftArrow == null) {
				leftArrow = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwl.raw");
			}
			if (rightArrow == null) {
				rightArrow = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwr.raw");
			}

			game2.canvas.refresh();
			return true;
		case 65532:
			// hidden: reset the state and release the images
			itemId = selection = flagMask = 0;
			extraText = null;
			cursor = flags = 0;
			cursor = 0;

			if (ballImage != null) {
				ResourceManager.release(ballImage);
				ballImage = null;
			}
			if (leftArrow != null) {
				ResourceManager.release(leftArrow);
				leftArrow = null;
			}
			if (rightArrow != null) {
				ResourceManager.release(rightArrow);
				rightArrow = null;
			}
			parent = null;
			return true;
		case 65533:
		case 65534:
			return true;
		case 65535:
			// update: act on the remembered key
			final MIDlet midlet2 = midlet;
			final MessagePopup self = this;
			final Mobile app2 = (Mobile) midlet2;
			// In mode 16 the parent is told the popup closed on each update, before any key is
			// handled.
			if (self.mode == 16) {
				self.parent.handleEvent(midlet2, 65535, 0, GameEvents.POPUP_CLOSED);
			}
			app2.canvas.refresh();
			if (pendingKey != 0) {

				// The labels let a mode either leave both switches and clear pendingKey, or leave
				// only the mode switch and reach the shared setDepth(2) and screen 22 step after
				// it.
				keys: switch (pendingKey) {
				case -7:
					switch (self.mode) {
					case 4:
					case 5:
					case 14:
					case 17:
					case 18:
					case 20:
					case 10:
					case 11:
						app2.canvas.pop();
						break;
					case 16:
						app2.canvas.push(34);
						break;
					}
					break;
				case -6:
					dialogs: switch (self.mode) {
					case 1:
						app2.handler.menu.openMainMenu(app2);
						app2.canvas.pop();
						break keys;
					case 4:
					case 5:
						// A non-zero Integer argument is passed on unchanged; otherwise screen 26
						// only shows the player creation overlay and pops, and any other target
						// gets Integer 1.
						if (((Integer) self.argument).intValue() != 0) {
							app2.canvas.push(self.keyCode, self.argument);
						} else if (self.keyCode == 26) {
							PlayerCreationMenu.overlayVisible = true;
							app2.canvas.pop();
						} else {
							app2.canvas.push(self.keyCode, new Integer(1));
						}
						break keys;
					case 9:
						if (!app2.statBoostDisabled) {
							// The tip string depends on whether settings slot 0 is in use.
							final int tip = app2.settings.slotIndex == 0 ? 373 : 374;
							final EventHandler parent = self.parent;
							app2.canvas.push(9);
							// Reopening in mode 18 makes setup take the new top of the stack as
							// parent, so the saved parent is put back after screenL is pushed.
							self.open(5, tip, -1, 18);
							app2.canvas.push(app2.screenL, 30);
							self.parent = parent;
						} else {
							app2.canvas.pop();
						}
						break keys;
					case 10:
					case 11:
						// The chosen cursor position is passed to the target screen as an Integer.
						app2.canvas.push(self.keyCode, new Integer(self.cursor));
						break keys;
					case 12:
						app2.canvas.setDepth(2);
						// With playerIndex 0 the value passed is 25 * 1 + 25 = 50.
						app2.canvas.push(app2.screenQ, 5, new Integer(25 * (app2.settings.playerIndex + 1) + 25));
						break keys;
					case 13:
						app2.settings.slotIndex = 0;
						app2.canvas.setDepth(app2.canvas.getDepth() - 1);
						app2.handler.menu.openMainMenu(app2);
						break keys;
					case 14:
						break keys;
					case 15:
						app2.canvas.setDepth(1);
						app2.canvas.pop();
						break keys;
					case 17:
						app2.canvas.push(self.keyCode, self.argument);
						break keys;
					case 18:
						app2.canvas.setDepth(app2.canvas.getDepth());
						app2.handler.menu.pushScreen(app2, 15);
						app2.canvas.push(app2.handler);
						break keys;
					case 19:
						// After popping back from screenV, screen 35 is pushed if the handler is
						// now on top.
						if (self.parent == app2.screenV) {
							app2.canvas.pop();
							if (app2.canvas.peek() == app2.handler) {
								app2.canvas.push(35);
							}
						} else {
							app2.canvas.pop();
						}
						break keys;
					case 20:
						app2.canvas.pop();
						switch (self.keyCode) {
						case 39:
							PlayerCreationMenu.validateEmail(app2);
							break;
						case 40:
							PlayerCreationMenu.validateAddress(app2);
							break;
						case 41:
							PlayerCreationMenu.submitName(app2, (StringBuffer) self.argument);
							break;
						default:
							// Any other target leaves only the mode switch, so it ends with the
							// shared screen 22 step.
							break dialogs;
						}
						break keys;
					case 21:
						// Mode 21 also leaves only the mode switch and goes on to screen 22.
						break;
					default:
						app2.pendingCommand = 0;
						app2.canvas.pop();
						break keys;
					}
					app2.canvas.setDepth(2);
					app2.handler.menu.pushScreen(app2, 22);
					break;
				}
				// Clearing pendingKey makes each stored key act in one update only.
				self.pendingKey = 0;
			}
			return true;
		}
		return false;
	}

	public final void open(final int flags, final int dialog, final int sel, final int mode) {
		// Opens with no mask and no extra text.
		setup(flags, dialog, sel, mode, 0, null);
	}

	public final void openAt(final int flags, final int dialog, final int sel, final int mode, final int mask) {
		// Opens in mode 2 with flags 6 and selection 19, so only dialog and mask come from the
		// arguments; the mask becomes the number formatted into the text.
		setup(6, dialog, 19, 2, mask, null);
	}

	public final void setup(final int flags, final int dialog, final int sel, final int mode, final int mask,
			final StringBuffer extra) {
		layoutDone = false;
		final Mobile mobile = Mobile.getInstance();
		this.flags = flags;
		itemId = dialog;
		selection = sel;
		this.mode = mode;
		flagMask = mask;
		if (extra == null) {
			extraText = null;
		} else {
			// The extra text is copied, so later changes to the caller's buffer do not alter the
			// popup.
			extraText = new StringBuffer(extra.toString());
		}

		// Dialog 214 always takes the handler as parent; any other dialog takes whatever is on top
		// of the canvas stack.
		if (dialog == 214) {
			parent = mobile.handler;
		} else {
			parent = mobile.canvas.peek();
		}
	}

	public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h,
			final int bgColor, final int bgPadding) {
		// The style must index one of the three corner images, or nothing is drawn.
		if (bgColor < 0 || bgColor >= boxImages.length) {
			return;
		}
		// All three corner images are loaded on first use when slot 0 is empty.
		if (boxImages[0] == null) {
			for (int i = 0; i < boxImages.length; i++) {
				if (boxImages[i] == null) {
					boxImages[i] = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, boxImageNames[i]);
				}
			}
		}
		ImageFrame img;
		if ((img = boxImages[bgColor]) == null) {
			return;
		}
		// Each corner image holds four quadrants, so half its width and height give the corner
		// size; a 10 by 10 image gives 5 by 5 corners.
		final int imgOffsetX = img.getWidth() >> 1;
		final int imgOffsetY = img.getHeight() >> 1;
		g.setColor(216, 217, 219);
		// The body is filled in three rectangles that leave the corners free; at x 8, y 53, w 204,
		// h 55 with 5-pixel corners the middle one spans x 9, y 58, 202 by 45.
		g.fillRect(x + 1, y + imgOffsetY, w - 2, h - (imgOffsetY << 1));
		g.fillRect(x + imgOffsetX, y + 1, w - (imgOffsetX << 1), imgOffsetY - 1);
		g.fillRect(x + imgOffsetX, y + h - imgOffsetY, w - (imgOffsetX << 1), imgOffsetY - 1);

		g.setColor(64, 96, 119);
		g.drawLine(x + imgOffsetX, y, x + w - imgOffsetX - 1, y);
		g.drawLine(x + imgOffsetX, y + h - 1, x + w - imgOffsetX - 1, y + h - 1);
		g.drawLine(x, y + imgOffsetY, x, y + h - imgOffsetY - 1);
		g.drawLine(x + w - 1, y + imgOffsetY, x + w - 1, y + h - imgOffsetY - 1);

		// coloured caption band for the non-default styles
		if (bgColor != 0) {
			// Style 1 and 2 pick the band colour, filling bgPadding rows 3 pixels inside the top
			// edge.
			switch (bgColor) {
			case 1:
				g.setColor(80, 94, 105);
				break;
			case 2:
				g.setColor(165, 46, 12);
				break;
			}
			g.fillRect(x + 3, y + 3, w - 6, bgPadding);
		}

		// Each corner quadrant is copied from the matching quadrant of the image.
		img.drawRegion(g, x, y, imgOffsetX, imgOffsetY, 0, 0);
		img.drawRegion(g, x + w - imgOffsetX, y, imgOffsetX, imgOffsetY, imgOffsetX, 0);
		img.drawRegion(g, x, y + h - imgOffsetY, imgOffsetX, imgOffsetY, 0, imgOffsetY);
		img.drawRegion(g, x + w - imgOffsetX, y + h - imgOffsetY, imgOffsetX, imgOffsetY, imgOffsetX, imgOffsetY);
	}
}
