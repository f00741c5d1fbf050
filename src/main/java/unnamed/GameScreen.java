/*
 * Runs a waiting screen that polls a Tickable until it reports 100, shows a spinner meanwhile,
 * then either shows a random message panel or passes painting and keys to the shared scorecard
 * panel. start stores the timer and pushes this screen, and all later work arrives through
 * handleEvent, dispatched on the event code: one code sets the mode and loads assets, one paints,
 * one ticks, one releases assets and others carry keys. Mode, running and state together decide
 * when the tick branch leaves the screen.
 */
package unnamed;

import FendaRio.EASports.Mobile;
import FendaRio.EASports.Tickable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen implements SoundPaths, SequenceListener, EventHandler {
	/**
	 * 0 shows only the background, 2 and 3 add the message panel, and 1 hands drawing to the
	 * scorecard.
	 */
	private int mode;
	private boolean running;
	private int colorIndex;
	private LcgSeed random;
	private Tickable timer;
	private BitmapTextRenderer font;
	private ImageFrame menuBackground;
	private SpriteSheet throbber;
	private Anchor spinnerAnim;
	/**
	 * Progress from timer.tick; at 100 keys are handled and the final label shows, below 100 the
	 * spinner is drawn.
	 */
	public int state;

	public GameScreen() {
		random = new LcgSeed();
	}

	public final boolean handleEvent(MIDlet midlet, int event, int arg, Object data) {
		Mobile mobile = (Mobile)midlet;

		switch (event) {
			case 257:
				return true;
			case 258:
				// Keys are acted on only once loading has reached 100; before that they are
				// consumed.
				if (state == 100) {
					int key = arg;
					// 27 becomes 80, which no case matches, so the key is ignored.
					if (key == 27) {
						key = 80;
					}

					switch (key) {
						case 2:
						case 52:
							if (mode == 1) {
								mobile.scorecard.scrollRowsUp();
							}
							break;
						case 1:
						case 50:
							if (mode == 1) {
								mobile.scorecard.scrollColumnsLeft();
							}
							break;
						case 5:
						case 54:
							if (mode == 1) {
								mobile.scorecard.scrollRowsDown();
							}
							break;
						case 6:
						case 56:
							if (mode == 1) {
								mobile.scorecard.scrollColumnsRight();
							}
							break;
						case 8:
							return true;
						case -8:
						case 53:
						case 81:
							// Starts the scorecard slide-out unless it is already sliding out or
							// save slots are in mode 5 or 1; otherwise posts event 81 while the
							// scorecard is not sliding out.
							if (mode == 1 && state == 100 && mobile.scorecard.mode != 2 && mobile.saveSlots.mode != 5 && mobile.saveSlots.mode != 1) {
								mobile.scorecard.setMode(2);
							} else if (state == 100 && mobile.scorecard.mode != 2) {
								mobile.setPendingEvent(81);
							}
							break;
						default:
							break;
					}

					return false;
				}

				return true;
			case 28673:
				// With running cleared, the next tick leaves the screen once state is 100 in a
				// non-scorecard mode.
				running = false;
				break;
			case 65530:
				Graphics canvas = (Graphics)data;
				if (font != null && menuBackground != null) {
					if (mode != 1) {
						menuBackground.draw(canvas, 0, 0);

						if (mode != 0) {
							font.setSize(204, 260);
							// The message is wrapped to width 204 and centred above the labels:
							// with lineSpacing 14, wrap height 100 and maxGlyphBottom 4 the top is
							// (260 - 14 - 11 - 104) >> 1 = 65.
							int panelHeight = font.wrap(mobile.strings.strings[colorIndex]);
							int textHeight = 260 - font.lineSpacing - 11;
							panelHeight += font.maxGlyphBottom;
							textHeight -= panelHeight;
							textHeight >>= 1;
							InfoPanel.drawPanel(canvas, 8, textHeight, 224, panelHeight, 0, 18);
							font.drawPage(canvas, 120, 130 - font.lineSpacing, 4608);
						}
					}

					if (mode == 1) {
						mobile.scorecard.paintDetail(mobile, canvas, true);
					}

					StringBuffer msg;
					if (state == 100) {
						msg = mobile.strings.strings[19];
					} else {
						msg = mobile.strings.strings[24];
					}

					mobile.drawLabels(canvas, msg, null, false);
					if (state < 100) {
						spinnerAnim.paint(canvas, 2, 242 - throbber.frameHeight - 2);
					}

					// Restores the full size so later users of the shared font are not left at the
					// panel width.
					font.setSize(240, 260);
				}

				return true;
			case 65531:
				// Picks one of eight message strings from 344 upward: a value of 21 gives 21 % 8 +
				// 344 = 349.
				colorIndex = FixedMath.nextLcgValue(random) % 8 + 344;
				if (mobile.scorecard == null) {
					mode = 0;
					running = false;
				} else {
					switch (arg) {
						case 18:
							mobile.scorecard.prepare(mobile);
							mode = 1;
							running = true;
							break;
						case 19:
							mode = 3;
							running = true;
							break;
						case 20:
							mode = 0;
							running = false;
							break;
						case 21:
							mode = 2;
							running = false;
							break;
						default:
							break;
					}
				}

				// Assets load lazily and a missing one returns false; the paint branch draws
				// nothing until both font and background exist.
				if (font == null) {
					font = mobile.font;
					if (font == null) {
						return false;
					}
				}

				if (menuBackground == null) {
					menuBackground = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_bg.raw");
					if (menuBackground == null) {
						return false;
					}
				}

				if (throbber == null) {
					throbber = (SpriteSheet)ResourceManager.load(ResourceManager.TYPE_ANIMATION, "throbber.spr");
					if (throbber == null) {
						return false;
					}

					spinnerAnim = throbber.createReader("spin");
					// Registers this screen so onString can reset the spinner.
					spinnerAnim.addListener(this);
				}

				return true;
			case 65532:
				ResourceManager.release(menuBackground);
				// Nulling lets the next setup reload the background; the throbber stays loaded.
				menuBackground = null;
				if (mobile.scorecard != null) {
					mobile.scorecard.releaseAssets();
				}
				return true;
			case 65533:
				return true;
			case 65534:
				return true;
			case 65535:
				try {
					if (state != 100) {
						// The timer is polled only until it reports 100, after which state stays
						// fixed.
						state = timer.tick(100L);
					}

					// Leave when a non-scorecard mode is done and not running, when the scorecard
					// has finished sliding out and set needsRedraw, or when it is not running and
					// save slots are in mode 5 or 1.
					if (mode != 1 && state == 100 && !running || mode == 1 && state == 100 && mobile.scorecard.needsRedraw || mode == 1 && state == 100 && !running && (mobile.saveSlots.mode == 5 || mobile.saveSlots.mode == 1)) {
						mobile.canvas.goBack();
					} else {
						ScorecardPanel rewardPanel;
						if (mobile.scorecard != null) {
							if (mode == 1 && mobile.scorecard.mode == 2) {
								mobile.setPendingEvent(81);
							}

							// Slide the scorecard in (mode 0) or out (mode 2)
							rewardPanel = mobile.scorecard;
							// Slide-in halves selection each tick: 64 needs seven ticks to reach
							// 0, and the next tick switches to mode 1.
							if (rewardPanel.mode == 0) {
								if (rewardPanel.selection != 0) {
									rewardPanel.selection >>= 1;
								} else {
									rewardPanel.mode = 1;
								}
							}

							if (rewardPanel.mode == 2) {
								// Slide-out multiplies selection by 4 until it passes
								// -savedSelection: from -4 with savedSelection 100 it goes -16,
								// -64, -256, then mode 1 with needsRedraw set, which the next tick
								// takes as the signal to leave.
								if (rewardPanel.selection > -rewardPanel.savedSelection) {
									rewardPanel.selection <<= 2;
								} else {
									rewardPanel.mode = 1;
									rewardPanel.needsRedraw = true;
								}
							}
						}

						if (spinnerAnim != null) {
							spinnerAnim.advance(Defaults.getElapsed());
						}

						mobile.canvas.requestRepaint();
					}
				} catch (Exception e) {
					;
				}

				return true;
			default:
				break;
		}

		return false;
	}

	public final void start(Tickable input, int title) {
		Mobile mobile = Mobile.getInstance();
		timer = input;
		// Resetting state brings back the spinner and blocks keys until the new timer reports 100.
		state = 0;
		mobile.canvas.pushScreen(this, title);
	}

	public final void onString(String message) {
		spinnerAnim.reset();
	}

	public final void onShort(short seed) {
	}
}
