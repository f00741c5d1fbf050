/*
 * Runs the start-up sequence: a language menu, a sound on/off prompt, then two timed full-screen
 * logos before passing the canvas to the midlet's main handler. Event 65531 resets state, loads
 * settings and fixes the layout at 220×161. It enters the language menu (phase 0) only when no
 * language is stored, otherwise the sound prompt (phase 1). Key events advance phases 0 and 1,
 * tick events advance phases 2 and 3 by time, paint events draw the current phase, and 65532
 * releases the logo images.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.EventHandler;
import unnamed.FormattedText;
import unnamed.GameEvents;
import unnamed.GameScreen;
import unnamed.ImageFrame;
import unnamed.ResourceManager;

public final class SplashScreen implements SoundPaths, EventHandler {
	/**
	 * Static, so shared by every instance; once a sound choice is made, further keys in phase 1
	 * are ignored until 65531 clears it.
	 */
	private static boolean      started        = false;
	/**
	 * Shown time of the second logo; the first logo's threshold is derived from it.
	 */
	private static int          splashDelay    = 3200;

	private int                 elapsed = 0;
	/**
	 * Wall-clock time at which the sound prompt gives way to the first logo; zero until a choice
	 * is made and again after it passes.
	 */
	private long                deadline;

    private byte                phase;
    private ImageFrame          logoImage;
    private ImageFrame          teamLogo;
    private ImageFrame          titleLine;
    private FormattedText        menuPainter;
    private Mobile             midlet;

    private int                 width;
    private int                 height;
    private int                 selected       = 0;

    public SplashScreen() {
		this.midlet = Mobile.getInstance();
		this.elapsed = 0;
	}

	/**
	 * Fills a band starting at the left edge with the given color; the x argument is ignored.
	 * Restores the previous color when done.
	 */
    private static void fillBand(Graphics aGraphics, int aColor, int aX, int aY, int aW, int aH) {
        int nColor = aGraphics.getColor();
        aGraphics.setColor(aColor);
        aGraphics.fillRect(0, aY, aW, aH);
        aGraphics.setColor(nColor);
    }

    private void drawBackground(Graphics aGraphics, int aColor) {
        fillBand(aGraphics, aColor, 0, 0, width, height);
    }

    public final boolean handleEvent(MIDlet aMidlet, int aEvent, int aParam, Object aData) {
		switch (aEvent) {
			case 257 :
				return true;

			// KEY
			case 258 :
				Mobile lMidlet = (Mobile) aMidlet;
				int lKey = aParam;
				if (phase == 1) {
					if (!started) {
						switch (lKey) {
							case -7 :
								lMidlet.settings.soundEnabled = 0;
								lMidlet.settings.save();
								ResourceManager.getScreen().unload();
								// Resources are unloaded before the logo is loaded; the logo then
								// appears one second after the choice.
								this.logoImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "ealogo.raw");
								this.deadline = System.currentTimeMillis() + 1000l;
								started = true;
								break;
							case -6 :
							case 8 :
							case 53 :
								lMidlet.settings.soundEnabled = 1;
								lMidlet.settings.save();
								GameScreen.initSound();
								ResourceManager.getScreen().play((byte) 11, false);
								this.logoImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "ealogo.raw");
								this.deadline = System.currentTimeMillis() + 1000l;
								started = true;
								break;
						}
					}
				} else if (phase == 0) {
					switch (lKey) {
						case -6 :
						case 8 :
						case 53 :
							// Stored languages are one-based, so 0 can mean none chosen, which
							// 65531 checks to show this menu.
							lMidlet.settings.language = (byte)(selected + 1);
							lMidlet.settings.save();
							lMidlet.loadLocalization();
							// Localization is reloaded first, so the sound prompt text is measured
							// in the new language.
							menuPainter.measureText(midlet.localization.get(30));
							phase = 1;
							break;
						case 1 :
							// Keys 1 and 6 move the highlight, wrapping across the five entries: 1
							// from entry 0 goes to 4, and 6 from 4 goes to 0.
							selected--;
							if (selected < 0) {
								selected = 4;
							}
							break;
						case 6 :
							selected++;
							if (selected > 4) {
								selected = 0;
							}
							break;
						default :
							break;
					}
				}
				return true;

			// PAINT
			case 65530 :
				lMidlet = (Mobile) aMidlet;
				Graphics lGraphics = (Graphics) aData;
				
				// The layout is drawn for a fixed 220×161 area; any other canvas size asks the
				// canvas to scale.
				if (161 != lMidlet.canvas.getHeight() || 220 != lMidlet.canvas.getWidth()) {
					lMidlet.canvas.needsScaling = true;
				}

                int lTop;
                StringBuffer[] lStatement;
			switch (phase) {
				
				// Show menu
				case 0 :
					if (lMidlet.localization != null) {
						// Centres five entries, each two line heights tall: with line height 10,
						// (161 - 100) >> 1 gives a top of 30, and the title line for entry 2 sits
						// at 40 + 30 + 10 + 2 = 82.
						lTop = (int) ((height - 5 * menuPainter.getLineHeight() * 2) >> 1);
						int top2 = (int) (selected * menuPainter.getLineHeight() * 2 + lTop + menuPainter.getLineHeight() + 2);
						
						drawBackground(lGraphics, 5070440);

						// A bottom bar 16 pixels tall with three one-pixel lines above it.
						fillBand(lGraphics, 4283242, 0, height - 16, width, 16);
						fillBand(lGraphics, 8158588, 0, height - 17, width, 1);
						fillBand(lGraphics, 14935528, 0, height - 18, width, 1);
						fillBand(lGraphics, 6320499, 0, height - 19, width, 1);

						lStatement = new StringBuffer[5];
						lStatement[0] = midlet.localization.get(2);
						lStatement[1] = midlet.localization.get(3);
						lStatement[2] = midlet.localization.get(6);
						lStatement[3] = midlet.localization.get(4);
						lStatement[4] = midlet.localization.get(5);

						for (int i2 = 0; i2 < 5; i2++) {

							if (i2 == selected) {
								// The highlighted entry is wrapped in asterisks in a new buffer,
								// so the localized text itself is left unchanged.
								lStatement[i2] = (new StringBuffer()).append("*  ").append(lStatement[i2]).append("  *");
							}
							
							menuPainter.draw(lGraphics, lStatement[i2], 0, lTop, 2);
							lTop = (int) (lTop + (menuPainter.getLineHeight() * 2));
							
						}

						menuPainter.draw(lGraphics, midlet.localization.get(9), 0, height - 1, 3072);
						titleLine.draw(lGraphics, 0, top2);
					}
					return true;

				case 1 :
					drawBackground(lGraphics, 5070440);
					fillBand(lGraphics, 4283242, 0, height - 16, width, 16);
					fillBand(lGraphics, 8158588, 0, height - 17, width, 1);
					fillBand(lGraphics, 14935528, 0, height - 18, width, 1);
					fillBand(lGraphics, 6320499, 0, height - 19, width, 1);
					// Draws the prompt text measured on entry to phase 1, then two localized
					// strings at the bottom left and right corners.
					menuPainter.drawAligned(lGraphics, 0, 0, 34);
					menuPainter.draw(lGraphics, midlet.localization.get(28), 2, height - 1, 3072);
					menuPainter.draw(lGraphics, midlet.localization.get(29), width - 2, height - 1, 9216);
					return true;

				case 2:
					drawBackground(lGraphics, 16777215);
					// Centred: a logo 100 wide gives x = (220 - 100) >> 1 = 60.
					int l_aX = (width - logoImage.getWidth()) >> 1;
					int l_aY = (height - logoImage.getHeight()) >> 1;
					
                    logoImage.draw(lGraphics, l_aX, l_aY);
					return true;

				case 3 :
					drawBackground(lGraphics, 16777215);
					if (teamLogo != null) {
						teamLogo.draw(lGraphics, (width - teamLogo.getWidth()) >> 1, (height - teamLogo.getHeight()) >> 1);
					}
					return true;
				default :
					return true;
			}
			case 65531 :
				lMidlet = (Mobile) aMidlet;
				
				GameEvents.resetClock = true;
				this.started = false;
				lMidlet.settings.load();
				
				this.width = 220;
				this.height = 161;
				
				// The midlet's font and the title line image are fetched once and kept across
				// later 65531 events.
				if (menuPainter == null) {
					menuPainter = lMidlet.font;
				}
				
				if (titleLine == null) {
					titleLine = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "mn_title_line.raw");
				}
				
				menuPainter.setSize(width, height);
				
				if (lMidlet.settings.language == 0) {
					phase = 0;
				} else {
					phase = 1;
					menuPainter.measureText(midlet.localization.get(30));
				}
				
				lMidlet.canvas.requestRepaint();
				return true;

			case 65532 :
				if (logoImage != null) {
					ResourceManager.release(logoImage);
					logoImage = null;
				}

				if (teamLogo != null) {
					ResourceManager.release(teamLogo);
					teamLogo = null;
				}
				return true;

			case 65533 :
			case 65534 :
				return true;

			// tick
			case 65535:
				lMidlet = (Mobile) aMidlet;
				// Nothing advances while the canvas is paused, and the timer only runs after the
				// language menu.
				if (!lMidlet.canvas.paused) {
					lMidlet.canvas.requestRepaint();
					if (phase!=0) {
						elapsed += GameEvents.getElapsed();
						// After the sound choice's deadline passes, the first logo starts with a
						// fresh timer.
						if (phase == 1 && deadline > 0l && System.currentTimeMillis() > deadline) {
							deadline = 0l;
							elapsed = 0;
							phase = 2;
						}
						switch (phase) {
							case 2:
								// With the default delay of 3200, the first logo stays until
								// elapsed passes 4200; it is then released and the second logo
								// loaded.
								if (elapsed>splashDelay-1000 + 2000) {
									ResourceManager.release(logoImage);
									logoImage = null;
									teamLogo = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "twlogo.raw");
									phase = 3;
									elapsed = 0;
								}
							break;
							case 3:
								// Once the second logo has been shown past the delay, the canvas
								// drops this handler and takes the midlet's main handler.
								if (elapsed > splashDelay) {
									lMidlet.canvas.releaseHandler();
									lMidlet.canvas.setHandler(lMidlet.handler);
								}
							break;
						}
					}
				}
				return true;

			default:
				return false;
		}
	}

}
