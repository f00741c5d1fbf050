package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
*  Handles the Splash Screen intro.
*/
public final class SplashScreen implements Mobile.Screen, SoundPaths
{
  
  /** Base duration of the logo stages, in milliseconds. */
  private static int splashDuration=3200;
	
  
  /** Milliseconds elapsed in the current logo stage. */
  private int elapsed;
  
  /** Current splash screen image. */
  private ImageSprite currentImage;
  /** Screen dimensions. */
  private int screenWidth, screenHeight;
  /** Font used when writing the menu's text labels. */
  private Font font;
  
  /* DIALOG */
  /** Splash screen menu option's index. */
  private int menuIndex = 0;
  
  /** Splash screen's current stage; the stages are:
  * 0 - option menu
  * 1 - text screen with the sound choice
  * 2 - EA logo
  * 3 - tour logo
  */
  private byte stage;
  /** Time when the current splash screen stage should end. */
  private long myStageEndTime;
  
  /** Handle to the EA Games logo image. */
  private ImageSprite logo;
  /** Handle to the TOUR logo image. */
  private ImageSprite tourLogo;
  
  /** The main MIDlet application object. */
  public Mobile app;
  
  public SplashScreen() {
	  super();
	  this.app = Mobile.getInstance();
	  this.elapsed = 0;
  }
  /** Static handler of image fill requests. */
  private static void fillRectColor(Graphics g, int color, int x, int y, int width, int height) {
	  int prevColor = g.getColor();
	  g.setColor(color);
	  g.fillRect(x, y, width, height);
	  g.setColor(prevColor);
  }
  /** Background fill method. */
  private void fillBackground(Graphics g, int color)
  {
	  fillRectColor(g, color, 0, 0, screenWidth, screenHeight);
  }
  /**
   * Returns false only for unknown events. 257 is swallowed, and 65532 always allows the pop after
   * releasing the logos.
   */
  public final boolean handleEvent(MIDlet app, int event, int type, Object obj)
  {
	  switch (event)
	  {
		  // Key press events are ignored.
		  case 257:
		  return true;

		  // Key release events drive the screen.
		  case 258:
		  return handleKey((Mobile) app, type);

		  // Load event.
		  case 65531://EVENT_LOAD
		  return initMenu((Mobile) app);

		  // Unload event and animation resources.
		  case 65532://EVENT_RETURN
		  releaseImages();
		  return true;

		  case 65533: //EVENT_EXIT
		  case 65534: //EVENT_CANCEL
		  break;

		  // Update the underlying game state.
		  case 65535:
		  updateStage((Mobile) app);
		  break;

		  // Rendering.
		  case 65530:
		  drawStage((Mobile) app, (Graphics) obj);
		  break;

		  default:
		  return false;
	  }
	  return true;
  }

/** Initializes splash screen's menu. */
private boolean initMenu(Mobile app)
{
  // Blocks input until the game loop's next active frame.
  Options.ignoreInput = true;
  // Initialize fields.
  
  skipIntro = false;
  
  // Settings are loaded before language is read; language 0 means none was chosen, which opens the
  // menu.
  app.settings.load();
  
  screenWidth = 240;
  screenHeight = 320;

	if( font == null )
		font = app.font;

	// Initialize title image.
	if (currentImage == null)
	{
		currentImage = (ImageSprite) ResourceManager.load(ResourceManager.imageArchive, "mn_title_line.raw");
	}
	
	font.setBounds(screenWidth, screenHeight);//define bounds

  // Show the menu only if no option was chosen before.
	if (app.settings.language == 0)
	{
		// Begin in the menu stage.
		stage = 0;
	}
	else
	{
		stage = 1;
		font.setText( this.app.texts.get( 30 ) );
	}
  
  // Allow further continuation within the update/render cycle.
  app.canvas.requestScreenChange();
  
  // Do the explicit return.
  return true;
}
/** Remove split screen images */
private void releaseImages() {
	if (logo != null) {
		ResourceManager.release(logo);
		logo = null;
	}
	if (tourLogo != null) {
		ResourceManager.release(tourLogo);
		tourLogo = null;
	}
}
/** Receives and handles a given key stroke. */
private boolean handleKey(Mobile app, int key)
{
	if (stage == 1)
	{
		// Exit early if not ready.
		if (skipIntro) return true;

		// Sound on (left soft key, fire, 5) or off (right soft key).
		switch (key)
		{
		case -6:
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			app.settings.sound = 1;
			app.settings.save();
			// Allow other sounds to cut in.
			SoundPlayer.enableSound();
			ResourceManager.getSoundPlayer().play((byte)11);
			break;

		case -7:
			app.settings.sound = 0;
			app.settings.save();
			ResourceManager.getSoundPlayer().muteAndStop();
			break;
		default:
			return true;
		}

		// Show the EA logo next.
		logo = (ImageSprite) ResourceManager.load(ResourceManager.imageArchive, "ealogo.raw");
		// Stage 1 ends 1 s after the choice; updateStage then moves to stage 2.
		myStageEndTime = System.currentTimeMillis() + 1000;
		skipIntro = true;
	}
	else if (stage == 0)
	{
		switch (key)
		{
			case Canvas.DOWN:
			menuIndex++;
			// The index wraps over 0 to 4, matching the five options drawn.
			if (menuIndex > 4)
			menuIndex = 0;
			break;

			case Canvas.UP:
			menuIndex--;
			if (menuIndex < 0)
			menuIndex = 4;
			break;
		}

		switch (key)
		{
			case Canvas.UP:
			case Canvas.DOWN:
			return true;

			case -6:
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
			// Note the change.
			app.settings.language = (byte) (menuIndex+1);
			app.settings.save();
			app.applyLanguage();
			// Now we can go onward to the next stage.
			font.setText( this.app.texts.get( 30 ) );
			stage = 1;
			break;
		}
	}
	
	//hold other inputs.
	return true;
}

public static boolean skipIntro = false;
/** Redraws activity on the splash screen. */
private void drawStage(Mobile app, Graphics g)
{
	if( 320 != app.canvas.getHeight() || 240 != app.canvas.getWidth() )
	{
		// Only sets the flag; it is never cleared here.
		app.canvas.wrongSize = true;
	}
	
	switch (stage)
	{
		case 0:
		{
			if( app.texts == null )
				return;
			
			final int iNumOptions = 5;
			// Each option takes two line heights. With a line height of 12: (320 - 5 * 24) / 2 =
			// 100.
			final int baseVerticalOffset = ( ( screenHeight - ( ( font.lineHeight << 1 ) * iNumOptions ) ) >> 1 );
			// With line height 12 and menuIndex 2: 48 + 100 + 12 + 2 = 162.
			final int emphasizedOffset = ( menuIndex * ( font.lineHeight << 1 ) ) + baseVerticalOffset + font.lineHeight+2;
			
			fillBackground(g, (77 << 16) | (94 << 8) | 104);

			// Bottom bar
			fillRectColor(g, (65 << 16) | (91 << 8) | 106, 0, screenHeight - 16, screenWidth, 16);
			fillRectColor(g, (124 << 16) | (125 << 8) | 124, 0, screenHeight - 17, screenWidth, 1);
			fillRectColor(g, (227 << 16) | (229 << 8) | 232, 0, screenHeight - 18, screenWidth, 1);
			fillRectColor(g, (96 << 16) | (113 << 8) | 115, 0, screenHeight - 19, screenWidth, 1);

			int y = baseVerticalOffset;
			StringBuffer[] buf =
			{
				this.app.texts.get( 2 ),
				this.app.texts.get( 3 ),
				this.app.texts.get( 6 ),
				this.app.texts.get( 4 ),
				this.app.texts.get( 5 )
			};
			
			// Draw the label.
			for (int i = 0; i < buf.length; i++)
			{
				if (i == this.menuIndex)
				{
					//Wrap label with *
					buf[i] = new StringBuffer().append("*  ").append(buf[i]).append("  *");
				}
				
				font.drawString(g, buf[i], 0, y, 2);

				y += font.lineHeight<<1;
			}
			
			font.drawString(g, this.app.texts.get( 9 ), 0, screenHeight - 0, 0xC00);

			currentImage.draw(g, 0, emphasizedOffset);
		}
		break;

		case 1:
		{
			fillBackground(g, (77 << 16) | (94 << 8) | 104);

			fillRectColor(g, (65 << 16) | (91 << 8) | 106, 0, screenHeight - 16, screenWidth, 16);
			fillRectColor(g, (124 << 16) | (125 << 8) | 124, 0, screenHeight - 17, screenWidth, 1);
			fillRectColor(g, (227 << 16) | (229 << 8) | 232, 0, screenHeight - 18, screenWidth, 1);
			fillRectColor(g, (96 << 16) | (113 << 8) | 115, 0, screenHeight - 19, screenWidth, 1);

			font.drawText(g, 0, 0, 34);

			font.drawString(g, this.app.texts.get( 28 ), 2, screenHeight - 0, 0xC00);

			font.drawString(g, this.app.texts.get( 29 ), screenWidth - 2, screenHeight - 0, 0x2400);
		}
		break;

		// EA games logo
		case 2:
			fillBackground(g, (255 << 16) | (255 << 8) | 255);
			drawLogo(g);
			break;

			// TOUR logo
		case 3:
			fillBackground(g, (255 << 16) | (255 << 8) | 255);
			if (tourLogo != null)
				tourLogo.draw(g, (screenWidth - tourLogo.width) >> 1, (screenHeight - tourLogo.height) >> 1);
			break;
	}
}

/** Update the splash screen's state. */
private void updateStage(Mobile app)
{
	// Exit early if paused.
	if( app.canvas.paused )
		return;

	// Requested every tick, so the screen is redrawn each frame.
	app.canvas.requestScreenChange();

	// Exit early if a menu selection is being carried out.
	if (stage == 0)
		return;

	// update elapsed splashscreen continue time
	final int delta = Options.getFrameDelta();
	elapsed += delta;

	// Special; manual timeout termination.
	if (stage == 1)
	{
		// myStageEndTime stays 0 until a sound choice, so stage 1 waits on a key.
		if (myStageEndTime > 0 && System.currentTimeMillis() > myStageEndTime)
		{
			myStageEndTime = 0;
			// Reset the counter used to detect a timeout state.
			elapsed = 0;
			// Go to the next stage.
			stage = 2;
		}
	}

	// Handle the explicit timeout states.
	switch (stage)
	{
		case 2:
		// The EA logo lasts splashDuration + 1000 = 4200 ms; the tour logo lasts 3200 ms.
		if (elapsed > splashDuration + 1000)
			showTourLogo(3);
		break;

		case 3:
		if (elapsed > splashDuration)
		{
			// The pop sends 65532, which releases the tour logo before the main menu is pushed.
			app.canvas.popNothing();
			app.canvas.pushScreen(app.mainMenu);
		}
	}
}
/** Makes a splash screen image replacement. */
private void showTourLogo( int replacement )
{
	// Trigger image change as necessary.
	switch (replacement)
	{
		// Use the TOUR logo.
		case 3:
			// The EA logo is freed before the tour logo loads, so only one is held at a time.
			ResourceManager.release(logo);
			logo = null;
			tourLogo = (ImageSprite) ResourceManager.load(ResourceManager.imageArchive, "twlogo.raw");
			
			stage = 3;
			// Restart stage-timer zero.
			elapsed = 0;
			return;
			
		default:
			return;
	}
}
/** Draws the EA Games logo. */
private void drawLogo(Graphics g)
{
	// Draw the EA games logo.
	final int x = (screenWidth - logo.width) >> 1;
	// Stage 2 is reached only after handleKey loads the logo, so logo is set here.
	final int y = (screenHeight -logo.height)>>1;
	logo.draw( g, x, y );
}
}
