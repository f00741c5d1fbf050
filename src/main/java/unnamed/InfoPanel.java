/*
 * A modal message box that draws itself over whichever screen was current when it was configured.
 * Calls to configure, open or openAt set the text, mode, soft key label and option mask and record
 * that screen as subScreen. Event 65531 then loads the font and images, and 65530 draws the panel.
 * Key events become pending commands through Mobile.setPendingEvent. Event 28673 stores a command,
 * and 65535 carries it out for the current mode by pushing or popping screens. Event 65532
 * releases the images and clears the selection state. The text layout is measured once per
 * configure call, guarded by layoutReady.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class InfoPanel implements SoundPaths, EventHandler 
{
	private StringFormatter textLayout;
	private BitmapTextRenderer textRenderer;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Cleared by configure and set after the first draw measures the text, so contentHeight and
	 * lastTextHeight are computed once per configuration rather than every frame.
	 */
	private boolean layoutReady;
	/**
	 * Zero means no command. The update event resets it to 0 once handled, so each stored command
	 * runs a single time.
	 */
	private int pendingCommand;
	public boolean delegating;
	private EventHandler subScreen;
	/**
	 * In modes 7 to 9, bit 0x8, 0x10 or 0x20 selects which column of the ball image is drawn. The
	 * first set bit wins, and no bit means no ball.
	 */
	private int ballFlags;
	/**
	 * Index into mobile.strings.strings for the main message. With -1 the layout step is skipped.
	 */
	private int selectedIndex;
	private int labelIndex;
	private int screenMode;
	/**
	 * In modes 2 and 3 this is the number substituted into the message. In modes 10 and 11 it is a
	 * 32-bit set of the selectable item indices.
	 */
	private int optionMask;
	private StringBuffer extraText;
	/**
	 * Bit position 0 to 31 within optionMask, moved only onto set bits.
	 */
	private int selectedItem;
	/**
	 * eventArg and eventData are captured at setup and passed back through popScreen when the
	 * panel is confirmed.
	 */
	private int eventArg;
	private Object eventData;
	private int lastTextHeight;
	/**
	 * Height of everything inside the box: main text, plus ball and extra text in modes 7 to 9,
	 * plus a 15 px selector row in modes 10 and 11.
	 */
	private int contentHeight;
	private ImageFrame ballImage;
	private ImageFrame leftArrow;
	private ImageFrame rightArrow;
	private ChoiceList menu;
	
	/**
	 * Shared across all panels and loaded lazily by drawPanel, one image per box style 0 to 2.
	 */
	private static ImageFrame[] cornerImages;
	private static String[] cornerFileNames;

	/**
	 * The size is fixed at 240x260. textRenderer stays null until event 65531 copies mobile.font,
	 * so setup must succeed before drawing.
	 */
	public InfoPanel() 
	{
		this.delegating = false;
		this.lastTextHeight = 0;
		this.contentHeight = 0;
		this.textLayout = new StringFormatter();
		this.screenWidth = 240;
		this.screenHeight = 260;
	}

	@Override
	public final boolean handleEvent(final MIDlet midlet, final int eventType, final int intArg,
			final Object obj) {

		switch (eventType) {
		case 257: {
			return true;
		}
		// key press
		case 258: {
			final Mobile mobile = (Mobile) midlet;
			final InfoPanel panel = this;
			int key = intArg;
			// Key 27 is handled exactly like key 80.
			if (key == 27) {
				key = 80;
			}
			switch (key) {
			default: {
				return false;
			}
			case 80: {
				mobile.setPendingEvent(80);
				return false;
			}
			case 2: {
				final int mode = panel.screenMode;
				switch (mode) {
				case 10:
				case 11: {
					// step back to the previous option whose bit is set in the mask
					do {
						panel.selectedItem -= 1;
						if (panel.selectedItem < 0) {
							panel.selectedItem = 31;
						}
					} while ((panel.optionMask & 1 << panel.selectedItem) == 0x0);
					return false;
				}
				default: {
					return false;
				}
				}
			}
			case 5: {
				final int mode = panel.screenMode;
				switch (mode) {
				default:
					return false;
				case 10:
				case 11: {
					// step forward to the next option whose bit is set in the mask
					do {
						panel.selectedItem += 1;
						if (panel.selectedItem > 31) {
							panel.selectedItem = 0;
						}
					} while ((panel.optionMask & 1 << panel.selectedItem) == 0x0);
					return false;
				}
				}
			}
			// Keys -8, 53 and 81 all post the confirm command 81.
			case -8:
			case 53:
			case 81: {
				mobile.setPendingEvent(81);
				return false;
			}
			// Key 8 is consumed (returns true), while every other key returns false.
			case 8: {
				return true;
			}
			}
		}
		case 28673: {
			this.pendingCommand = intArg;
			return true;
		}
		case 65533:
		case 65534: {
			return true;
		}
		// draw
		case 65530: {
			if (this.subScreen != null) {
				// The sub screen draws first so the panel is painted over it. delegating is true
				// only during that nested draw. When the sub screen is loadingScreen, the menu host (view)
				// draws in its place.
				this.delegating = true;
				if (this.subScreen == ((Mobile) midlet).loadingScreen) {
					((Mobile) midlet).view.handleEvent(midlet, eventType, intArg, obj);
				} else {
					this.subScreen.handleEvent(midlet, eventType, intArg, obj);
				}
				this.delegating = false;
			}
			final Graphics graphics = (Graphics) obj;
			final Mobile mobile = (Mobile) midlet;
			final InfoPanel panel = this;
			boolean showDivider = false;
			// Over the game screen, except in mode 15, a divider strip is tiled across the 240 px
			// width at the bottom edge, and the labels are told to account for it.
			if (panel.subScreen == mobile.gameScreen) {
				if (panel.screenMode != 15) {
					showDivider = true;
					for (int dx = 0; dx < 240; dx += ShotController.divider.width) {
						ShotController.divider.drawAligned(graphics, dx, 260 - ShotController.divider.height, 20);
					}
				}
			}
			// Box at x = 8 with width screenWidth - 16 = 224 leaves 8 px margins, and text wraps
			// at 218 px.
			final int width = panel.screenWidth - 16;
			if (panel.selectedIndex != -1) {
				if (!panel.layoutReady) {
					panel.lastTextHeight = 0;
					panel.contentHeight = 0;
					panel.textRenderer.setSize(width - 6, panel.screenHeight);
					final StringBuffer message = mobile.strings.strings[panel.selectedIndex];
					// Mode 7 adds the wrapped height of string 221 and then falls into modes 8 and
					// 9, which add the ball height plus 10. For example, a 30 px ball and 40 px of
					// message in mode 8 give 40 + 40 = 80.
					switch (panel.screenMode) {
					case 2: {
						panel.textLayout.set(message).replaceNumber(panel.optionMask);
						break;
					}
					case 3: {
						panel.textLayout.set(message).replaceNumber(panel.optionMask).replaceString(panel.extraText);
						break;
					}
					case 5: {
						panel.textLayout.set(message).replaceString(panel.extraText);
						break;
					}
					case 7: {
						panel.extraText = mobile.strings.strings[221];
						panel.contentHeight += panel.textRenderer.wrap(panel.extraText);
						// falls through
					}
					case 8:
					case 9: {
						panel.contentHeight += panel.ballImage.height + 10;
						panel.textLayout.set(message);
						break;
					}
					case 10:
					case 11: {
						panel.contentHeight += 15;
						// falls through
					}
					default: {
						panel.textLayout.set(message);
						break;
					}
					}
					panel.lastTextHeight = panel.textRenderer.wrap(panel.textLayout.buffer);
					panel.contentHeight += panel.lastTextHeight;
					panel.layoutReady = true;
				}
			}
			final int centerX = panel.screenWidth >> 1;
			final int centerY = panel.screenHeight >> 1;
			// Subtraction binds before the shift, so this is (260 - (contentHeight +
			// maxGlyphBottom)) / 2. With 80 and 4 the box starts at y = 88 and is 84 px tall,
			// centred vertically.
			final int panelY = panel.screenHeight - (panel.contentHeight + panel.textRenderer.maxGlyphBottom) >> 1;
			final int panelHeight = panel.contentHeight + panel.textRenderer.maxGlyphBottom;
			drawPanel(graphics, 8, panelY, width, panelHeight, 0, 18);
			// Text is wrapped again just before each drawPage because the renderer is mobile.font,
			// and the layout step and mode 7 wrap other text into it.
			switch (panel.screenMode) {
			default: {
				panel.textRenderer.setSize(width - 6, panel.screenHeight);
				panel.textRenderer.wrap(panel.textLayout.buffer);
				panel.textRenderer.drawPage(graphics, centerX, centerY - (panel.contentHeight >> 1) - 2, 4096);
				break;
			}
			case 7: {
				panel.textRenderer.wrap(panel.extraText);
				panel.textRenderer.drawPage(graphics, centerX, centerY - (panel.contentHeight >> 1) + 1, 4352);
				// falls through
			}
			case 8:
			case 9: {
				panel.textRenderer.wrap(panel.textLayout.buffer);
				// In modes 7 to 9 the message sits at the bottom of the content area and the ball
				// directly above it, while mode 7's extra text is drawn from the top.
				panel.textRenderer.drawPage(graphics, centerX, centerY + (panel.contentHeight >> 1) - panel.lastTextHeight, 4096);
				if (panel.ballImage == null) {
					return true;
				}
				// the flag bits pick the ball frame
				if ((panel.ballFlags & 0x8) != 0x0) {
					// The source x offset is ballBigWidth times 1, 2 or 3, so column 0 of the ball
					// image is never drawn here.
					panel.ballImage.drawClipped(graphics, centerX - (ShotController.ballBigWidth >> 1), centerY + (panel.contentHeight >> 1) - panel.lastTextHeight - panel.ballImage.height, ShotController.ballBigWidth, panel.ballImage.height, ShotController.ballBigWidth, 0);
				}
				else if ((panel.ballFlags & 0x10) != 0x0) {
					panel.ballImage.drawClipped(graphics, centerX - (ShotController.ballBigWidth >> 1), centerY + (panel.contentHeight >> 1) - panel.lastTextHeight - panel.ballImage.height, ShotController.ballBigWidth, panel.ballImage.height, ShotController.ballBigWidth << 1, 0);
				}
				else if ((panel.ballFlags & 0x20) != 0x0) {
					panel.ballImage.drawClipped(graphics, centerX - (ShotController.ballBigWidth >> 1), centerY + (panel.contentHeight >> 1) - panel.lastTextHeight - panel.ballImage.height, ShotController.ballBigWidth, panel.ballImage.height, ShotController.ballBigWidth * 3, 0);
				}
				break;
			}
			case 10: {
				panel.textRenderer.wrap(panel.textLayout.buffer);
				panel.textRenderer.drawPage(graphics, centerX, centerY - (panel.contentHeight >> 1) - 2, 4096);
				// The chosen item's text goes on the last row of the box, with the arrows 50 px to
				// either side of the centre.
				final StringBuffer option = mobile.getHeaderText(panel.selectedItem);
				panel.textRenderer.drawText(graphics, option, centerX, centerY + (panel.contentHeight >> 1) - panel.textRenderer.maxGlyphBottom, 4096);
				panel.leftArrow.draw(graphics, centerX - 50, centerY + (panel.contentHeight >> 1) - 5);
				panel.rightArrow.draw(graphics, centerX + 50, centerY + (panel.contentHeight >> 1) - 5);
				break;
			}
			case 11: {
				panel.textRenderer.wrap(panel.textLayout.buffer);
				panel.textRenderer.drawPage(graphics, centerX, centerY - (panel.contentHeight >> 1) - 2, 4096);
				final StringBuffer option = mobile.getHintText(panel.selectedItem);
				panel.textRenderer.drawText(graphics, option, centerX, centerY + (panel.contentHeight >> 1) - panel.textRenderer.maxGlyphBottom, 4096);
				panel.leftArrow.draw(graphics, centerX - 50, centerY + (panel.contentHeight >> 1) - 5);
				panel.rightArrow.draw(graphics, centerX + 50, centerY + (panel.contentHeight >> 1) - 5);
				break;
			}
			}
			// Mode picks the soft key strings: the default shows labelIndex as the first label
			// only; modes 4, 5, 17, 18 and 20 use strings 7 and 8; modes 10 and 11 pair labelIndex
			// with string 12; mode 14 shows labelIndex as the second label only.
			switch (panel.screenMode) {
			default: {
				mobile.drawLabels(graphics, mobile.strings.strings[panel.labelIndex], null, showDivider);
				break;
			}
			case 4:
			case 5:
			case 17:
			case 18:
			case 20: {
				mobile.drawLabels(graphics, mobile.strings.strings[7], mobile.strings.strings[8], showDivider);
				break;
			}
			case 10:
			case 11: {
				mobile.drawLabels(graphics, mobile.strings.strings[panel.labelIndex], mobile.strings.strings[12], showDivider);
				break;
			}
			case 14: {
				mobile.drawLabels(graphics, null, mobile.strings.strings[panel.labelIndex], showDivider);
				break;
			}
			}
			return true;
		}
		// set up and load resources
		case 65531: {
			this.eventArg = intArg;
			this.eventData = obj;
			// On setup, modes 10 and 11 move selectedItem back to the previous set bit. Starting
			// from 0 with mask 0b0110, it wraps to 31 and stops at 2, the highest set bit.
			switch (screenMode) {
			case 10:
			case 11: {
				do {
					selectedItem -= 1;
					if (selectedItem < 0) {
						selectedItem = 31;
					}
				} while ((optionMask & 1 << selectedItem) == 0x0);
			}
			}
			final Mobile mobile = (Mobile) midlet;
			final InfoPanel panel = this;
			// Without a font it returns false before loading any images.
			if (this.textRenderer == null) {
				panel.textRenderer = mobile.font;
				if (panel.textRenderer == null) {
					return false;
				}
			}
			// Each image is loaded only if absent, so repeating setup reuses what is already held,
			// and 65532 is what frees them.
			if (panel.ballImage == null) {
				panel.ballImage = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "ball_big.raw");
			}
			if (panel.leftArrow == null) {
				panel.leftArrow = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwl.raw");
			}
			if (panel.rightArrow == null) {
				panel.rightArrow = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwr.raw");
			}
			if (panel.menu == null) {
				panel.menu = (ChoiceList) ResourceManager.load(ResourceManager.TYPE_SPRITE_SHEET, "tw.mnu");
			}
			mobile.canvas.requestRepaint();
			return true;
		}
		// release resources
		case 65532: {
			final InfoPanel panel = this;
			panel.selectedIndex = (panel.labelIndex = (panel.optionMask = 0));
			panel.extraText = null;
			panel.selectedItem = (panel.ballFlags = 0);
			panel.selectedItem = 0;
			if (panel.ballImage != null) {
				ResourceManager.release(panel.ballImage);
				panel.ballImage = null;
			}
			if (panel.leftArrow != null) {
				ResourceManager.release(panel.leftArrow);
				panel.leftArrow = null;
			}
			if (panel.rightArrow != null) {
				ResourceManager.release(panel.rightArrow);
				panel.rightArrow = null;
			}
			if (panel.menu != null) {
				ResourceManager.release(panel.menu);
				panel.menu = null;
			}
			// Clearing subScreen stops the draw event from painting any underlying screen.
			this.subScreen = null;
			return true;
		}
		// update: runs the soft key command stored by event 28673
		case 65535: {
			final Mobile mobile = (Mobile) midlet;
			final InfoPanel panel = this;
			// Mode 16 forwards each update tick to the underlying screen with argument 0.
			if (panel.screenMode == 16) {
				panel.subScreen.handleEvent(midlet, 65535, 0, Defaults.defaultArg);
			}
			mobile.canvas.requestRepaint();
			if (panel.pendingCommand != 0) {
				switch (panel.pendingCommand) {
				default: {
					break;
				}
				// Back command: modes 4, 5, 10, 11, 14, 17, 18 and 20 go back, mode 16 sends event
				// 34, and all other modes ignore it.
				case 80: {
					switch (panel.screenMode) {
					default:
						break;
					case 4:
					case 5:
					case 10:
					case 11:
					case 14:
					case 17:
					case 18:
					case 20: {
						mobile.canvas.goBack();
						break;
					}
					case 16: {
						mobile.canvas.sendEvent(34);
						break;
					}
					}
					break;
				}
				case 81: {
					switch (panel.screenMode) {
					default: {
						mobile.pendingEvent = 0;
						mobile.canvas.goBack();
						break;
					}
					case 1: {
						mobile.view.currentScreen.showStartMenu(mobile);
						mobile.canvas.goBack();
						break;
					}
					case 21: {
						mobile.canvas.popScreens(2);
						mobile.view.currentScreen.pushScreen(mobile, 21);
						break;
					}
					case 14: {
						break;
					}
					case 15: {
						mobile.canvas.popScreens(1);
						mobile.canvas.goBack();
						break;
					}
					case 12: {
						mobile.canvas.popScreens(2);
						// The loading argument is 25 * (difficulty + 1) + 25, so difficulty 0
						// gives 50 and difficulty 2 gives 100.
						mobile.canvas.pushScreen(mobile.loadingScreen, 5, new Integer((25 * (mobile.saveSlots.difficultyLevel + 1)) + 25));
						break;
					}
					// Unless statBoostOff is set, this panel is reopened in mode 18 with message
					// 373 or 374, chosen by saveSlots.mode. configure overwrites subScreen with
					// the current screen, so the old value is saved and restored to keep drawing
					// over the same screen.
					case 9: {
						if (mobile.statBoostOff) {
							mobile.canvas.goBack();
							break;
						}
						final int messageIndex = (mobile.saveSlots.mode == 0) ? 373 : 374;
						final EventHandler savedScreen = panel.subScreen;
						mobile.canvas.sendEvent(9);
						panel.open(5, messageIndex, -1, 18);
						mobile.canvas.pushScreen(mobile.infoPanel, 30);
						panel.subScreen = savedScreen;
						break;
					}
					case 18: {
						mobile.canvas.popScreens(mobile.canvas.getScreenCount());
						mobile.view.currentScreen.pushScreen(mobile, 14);
						mobile.canvas.pushScreen(mobile.view);
						break;
					}
					case 4:
					case 5: {
						// eventData must be an Integer here. A nonzero value is handed back
						// unchanged; otherwise eventArg 26 raises the input overlay flag, and any
						// other eventArg pops with 1.
						if (((Integer) panel.eventData).intValue() != 0) {
							mobile.canvas.popScreen(panel.eventArg, panel.eventData);
							break;
						}
						if (panel.eventArg == 26) {
							MenuScreen.inputOverlayActive = true;
							mobile.canvas.goBack();
							break;
						}
						mobile.canvas.popScreen(panel.eventArg, new Integer(1));
						break;
					}
					case 10:
					case 11: {
						// Returns the chosen bit index from optionMask to whoever opened the
						// selector.
						mobile.canvas.popScreen(panel.eventArg, new Integer(panel.selectedItem));
						break;
					}
					case 13: {
						mobile.saveSlots.mode = 0;
						// Resets saveSlots.mode to 0 and pops all screens but the bottom one
						// before showing the start menu.
						mobile.canvas.popScreens(mobile.canvas.getScreenCount() - 1);
						mobile.view.currentScreen.showStartMenu(mobile);
						break;
					}
					case 19: {
						if (panel.subScreen == mobile.gameScreen) {
							mobile.canvas.goBack();
							if (mobile.canvas.currentScreen() == mobile.view) {
								mobile.canvas.sendEvent(35);
							}
							break;
						}
						mobile.canvas.goBack();
						break;
					}
					case 17: {
						mobile.canvas.popScreen(panel.eventArg, panel.eventData);
						break;
					}
					case 20: {
						mobile.canvas.goBack();
						// After going back, eventArg 39, 40 or 41 selects the matching MenuScreen
						// validation. Any other value pops two screens and pushes menu 21.
						switch (panel.eventArg) {
						case 39: {
							MenuScreen.validateName(mobile);
							break;
						}
						case 40: {
							MenuScreen.validateLogin(mobile);
							break;
						}
						case 41: {
							MenuScreen.validateFile(mobile, (StringBuffer) panel.eventData);
							break;
						}
						default: {
							mobile.canvas.popScreens(2);
							mobile.view.currentScreen.pushScreen(mobile, 21);
							break;
						}
						}
						break;
					}
					}
					break;
				}
				}
				panel.pendingCommand = 0;
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * No mask and no extra text, so modes 2, 3 and 5 substitute 0 or nothing.
	 */
	public final void open(final int flags, final int textIndex, final int labelIndex, final int mode) {
		this.configure(flags, textIndex, labelIndex, mode, 0, null);
	}

	/**
	 * Mode 2 places mask into the message as a number, with ball flags 6 and label string 19.
	 */
	public final void openAt(final int textIndex, final int mask) {
		this.configure(6, textIndex, 19, 2, mask, null);
	}

	/**
	 * Call this while the screen to be covered is still current, because it becomes subScreen. sb
	 * is copied, so later edits to the caller's buffer do not change the panel, and layoutReady is
	 * cleared to force a new measurement.
	 */
	public final void configure(final int flags, final int textIndex, final int labelIndex, final int mode, final int mask,
			final StringBuffer sb) {
		this.layoutReady = false;
		final Mobile mobile = Mobile.getInstance();
		this.ballFlags = flags;
		this.selectedIndex = textIndex;
		this.labelIndex = labelIndex;
		this.screenMode = mode;
		this.optionMask = mask;
		if (sb == null) {
			this.extraText = null;
		} else {
			this.extraText = new StringBuffer(sb.toString());
		}
		this.subScreen = mobile.canvas.currentScreen();
	}

	/**
	 * Draws a rounded box whose corners come from an image chosen by style. A style outside 0 to
	 * 2, or a corner image that failed to load, draws nothing.
	 */
	public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height,
			final int style, final int headerHeight) {
		if (style >= 0 && style < 3) {
			// All three corner images are loaded when the first is still null, and any that is
			// already loaded is left as is.
			if (InfoPanel.cornerImages[0] == null) {
				for (int i = 0; i < 3; ++i) {
					if (InfoPanel.cornerImages[i] == null) {
						InfoPanel.cornerImages[i] = (ImageFrame) ResourceManager
								.load(ResourceManager.TYPE_IMAGE, InfoPanel.cornerFileNames[i]);
					}
				}
			}
			final ImageFrame imageFrame;
			if ((imageFrame = InfoPanel.cornerImages[style]) == null) {
				return;
			}
			// each corner is one quarter of the corner image
			final int cornerWidth = imageFrame.width >> 1;
			final int cornerHeight = imageFrame.height >> 1;
			graphics.setColor(216, 217, 219);
			// Three grey rectangles form a cross that fills the box except for the four corner
			// squares, which the image covers next.
			graphics.fillRect(x + 1, y + cornerHeight, width - 2, height - (cornerHeight << 1));
			graphics.fillRect(x + cornerWidth, y + 1, width - (cornerWidth << 1), cornerHeight - 1);
			graphics.fillRect(x + cornerWidth, y + height - cornerHeight, width - (cornerWidth << 1), cornerHeight - 1);
			graphics.setColor(64, 96, 119);
			graphics.drawLine(x + cornerWidth, y, x + width - cornerWidth - 1, y);
			graphics.drawLine(x + cornerWidth, y + height - 1, x + width - cornerWidth - 1, y + height - 1);
			graphics.drawLine(x, y + cornerHeight, x, y + height - cornerHeight - 1);
			graphics.drawLine(x + width - 1, y + cornerHeight, x + width - 1, y + height - cornerHeight - 1);
			// Styles 1 and 2 add a coloured header bar, headerHeight tall and inset 3 px from the
			// edge.
			if (style != 0) {
				switch (style) {
				case 1: {
					graphics.setColor(80, 94, 105);
					break;
				}
				case 2: {
					graphics.setColor(165, 46, 12);
					break;
				}
				}
				graphics.fillRect(x + 3, y + 3, width - 6, headerHeight);
			}
			// The image is split into quadrants: top-left, top-right, bottom-left and
			// bottom-right, each copied to the matching corner. A 16x16 image gives 8x8 corners.
			imageFrame.drawClipped(graphics, x, y, cornerWidth, cornerHeight, 0, 0);
			imageFrame.drawClipped(graphics, x + width - cornerWidth, y, cornerWidth, cornerHeight, cornerWidth, 0);
			imageFrame.drawClipped(graphics, x, y + height - cornerHeight, cornerWidth, cornerHeight, 0, cornerHeight);
			imageFrame.drawClipped(graphics, x + width - cornerWidth, y + height - cornerHeight, cornerWidth, cornerHeight, cornerWidth, cornerHeight);
		}
	}

	static {
		InfoPanel.cornerImages = new ImageFrame[3];
		InfoPanel.cornerFileNames = new String[] { "box2_crnA.raw", "box2_crnB.raw", "box2_crnC.raw" };
	}
}
