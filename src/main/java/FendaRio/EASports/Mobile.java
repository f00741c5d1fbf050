/*
 * Boots and runs the MIDlet: the constructor reads application properties, starts the resource
 * system, loads the fonts, builds the screens, picks a language and loads its string table, then
 * pushes the main menu onto the canvas. Lifecycle calls forward to the canvas and the sound
 * manager. The other methods turn small codes into text taken from the loaded string table, build
 * numbers with units through a shared static buffer, and draw the two soft-key labels. The
 * constructor stores the one instance that getInstance returns.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimationData;
import unnamed.BitmapTextRenderer;
import unnamed.ChdTrack;
import unnamed.GreenView;
import unnamed.Defaults;
import unnamed.SoundPaths;
import unnamed.GameInputHandler;
import unnamed.GameScreen;
import unnamed.HoleView;
import unnamed.ImageFrame;
import unnamed.InfoPanel;
import unnamed.LoadingScreen;
import unnamed.MainMenuScreen;
import unnamed.Storage;
import unnamed.ResourceManager;
import unnamed.GameSave;
import unnamed.ScorecardPanel;
import unnamed.ShotController;
import unnamed.StringFormatter;
import unnamed.StringTable;
import unnamed.FixedMath;

public class Mobile extends MIDlet implements SoundPaths {
   
    /**
     * Static, so it is set once per run and only ever switched on when the EnableCheat property
     * reads exactly "true".
     */
    public static boolean cheatEnabled = false;
    public static String[] productUris;
    /**
     * Set through setPendingEvent and consumed by drawLabels, which highlights a label by this
     * code, resets it to 0 and dispatches it to the canvas.
     */
    public int pendingEvent;
    /**
     * When set, and even with no pending event, drawLabels takes the default branch and draws both
     * labels in the palette font.
     */
    public boolean useAltFont;
    public boolean ready;
    /**
     * True only when the JE-GAM-Enabled property equals "true"; a missing property leaves it
     * false.
     */
    public boolean gamEnabled;
    public String serverUrl = "http://game-server.example:81/jeadmin/jcmenc.jsp?Tiger11&";
    public String gamServerUrl = "http://game-server.example:81/jeadmin/jcm.jsp?";
    public boolean enabled = true;
    /**
     * Inverted flag: it stays true unless EnableStatBoost is exactly "true".
     */
    public boolean statBoostOff;

    // Private static field
    private static int forcedLocale = -1;

    // Instance fields
    public Defaults canvas;
    private MainMenuScreen startScreen;
    public GameController view;
    public GameInputHandler inputHandler;
    public InfoPanel infoPanel;
    public GameScreen gameScreen;
    public GreenView courseGrid;
    public StringTable strings;
    public HoleView holeView;
    public ScorecardPanel scorecard;
    public GameSave saveSlots;
    public ChdTrack tour = new ChdTrack();
    public LoadingScreen loadingScreen;
    /**
     * Fixed at 240 by the constructor; drawLabels right-aligns the right label against it.
     */
    private int screenWidth;
    /**
     * Fixed at 260 by the constructor and used as the baseline for non-HUD labels.
     */
    private int screenHeight;
    public ImageFrame lineImage;
    public BitmapTextRenderer font;
    public BitmapTextRenderer paletteFont;
    public BitmapTextRenderer hudFont;
    public BitmapTextRenderer paletteHudFont;
    private boolean started;

    /**
     * One buffer shared by every caller: formatStat clears and refills it with a unit label, so
     * its content holds only until the next formatStat call.
     */
    public static final StringBuffer formatBuffer = new StringBuffer(10);
    public StringFormatter formatter;
    private static Mobile instance;

    /**
     * The order of steps matters: instance is published before anything else can call getInstance,
     * ResourceManager.init runs before any loader is registered or any resource is loaded, and the
     * save is loaded before the language is chosen so that a saved language wins.
     */
    public Mobile() {
        this.formatter = new StringFormatter();
        this.ready = true;
        
        // Read application properties
        this.getAppProperty("JE-GAM-Server-URL");
        String gamEnabledProp = this.getAppProperty("JE-GAM-Enabled");
        this.gamEnabled = gamEnabledProp != null && gamEnabledProp.equals("true");
        
        String serverProp = this.getAppProperty("JE-Server-URL");
        if (serverProp != null) {
            this.serverUrl = serverProp;
        }
        
        String gamServerProp2 = this.getAppProperty("JE-GAM-Server-URL");
        if (gamServerProp2 != null) {
            this.gamServerUrl = gamServerProp2;
        }
        
        String cheatProp = this.getAppProperty("EnableCheat");
        if (cheatProp != null && cheatProp.equals("true")) {
            cheatEnabled = true;
        }
        
        String statBoostProp = this.getAppProperty("EnableStatBoost");
        // Any value other than exactly "true", or a missing property, leaves the stat boost off.
        this.statBoostOff = statBoostProp == null || !statBoostProp.equals("true");
        
        instance = this;
        this.saveSlots = new GameSave();
        
        // Initialize resource system
        ResourceManager.init();
        ResourceManager.registerLoader(ResourceManager.TYPE_PACK, new AnimationData());
        
        // Create canvas and set full screen mode
        this.canvas = new Defaults(this, 30);
        this.canvas.setFullScreenMode(true);
        
        // Set screen dimensions
        this.screenHeight = 260;
        this.screenWidth = 240;
        
        // Load resources if not already loaded
        if (this.lineImage == null) {
            // The constructor runs on a fresh object, so each of these null checks passes and
            // every resource is loaded once here.
            this.lineImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "sk_line.raw");
        }
        
        // Load main font
        if (this.font == null) {
            this.font = new BitmapTextRenderer("font", "!\"#$%'.;0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,:-()`=*/?¡°¿ÀÁÄÈÉÊÓÖÜßàáäçèéêÌÍÎñòóôöùúûü&@+<>[]_{}\\^©®™âëï'Ú|");
        }
        
        // Load palette font
        if (this.paletteFont == null) {
            byte[] palData1 = Storage.loadFromPath("/pal.bin");
            // Each palette font takes a different entry from pal.bin, 52 here and 54 for the HUD
            // font, over the same glyph sheet as its plain counterpart.
            byte[] paletteData1 = ImageFrame.extractPalette(palData1, 52);
            this.paletteFont = new BitmapTextRenderer("font", "!\"#$%'.;0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,:-()`=*/?¡°¿ÀÁÄÈÉÊÓÖÜßàáäçèéêÌÍÎñòóôöùúûü&@+<>[]_{}\\^©®™âëï'Ú|", paletteData1);
        }
        
        // Load HUD font
        if (this.hudFont == null) {
            this.hudFont = new BitmapTextRenderer("hud_font", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./-ÀÁÄÇÈÉÌÑÓÚÜÍ[]|");
        }
        
        // Load palette HUD font
        if (this.paletteHudFont == null) {
            byte[] palData2 = Storage.loadFromPath("/pal.bin");
            byte[] paletteData2 = ImageFrame.extractPalette(palData2, 54);
            this.paletteHudFont = new BitmapTextRenderer("hud_font", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./-ÀÁÄÇÈÉÌÑÓÚÜÍ[]|", paletteData2);
        }
        
        // Create game screens and components
        this.gameScreen = new GameScreen();
        this.view = new GameController();
        this.inputHandler = new GameInputHandler();
        this.infoPanel = new InfoPanel();
        this.startScreen = new MainMenuScreen();
        this.loadingScreen = new LoadingScreen();
        
        // Track names must be registered before play, which refers to a track by its constant.
        ResourceManager.getSoundManager().setTrackNames(paths);
        ResourceManager.getSoundManager().play(SoundPaths.STARTUP_SOUND);
        
        // A locale is only worked out when no save could be loaded; otherwise forcedLocale stays
        // -1 and the saved language is kept.
        if (!this.saveSlots.load()) {
            // Pick a language from Force-Locale or the device locale
            String langValue = this.getAppProperty("Force-Locale");
            if (langValue != null) {
                langValue = langValue.toLowerCase();
                // A forced value is kept only if it contains one of the known codes; otherwise it
                // is dropped and the device locale is used.
                if (langValue.indexOf("menu") >= 0 || langValue.indexOf("en") >= 0 || 
                    langValue.indexOf("fr") >= 0 || langValue.indexOf("it") >= 0 || 
                    langValue.indexOf("de") >= 0 || langValue.indexOf("es") >= 0) {
                }
                else {
                    langValue = null;
                }
            }
            
            // Check system locale as fallback
            if (langValue == null) {
                langValue = System.getProperty("microedition.locale");
            }
            
            // Set forced locale based on detected language
            if (langValue != null) {
                // "menu" is tested first because it also contains "en". Example: "fr_FR"
                // lowercased to "fr_fr" has no "menu" or "en" in it, so the "fr" test gives 2. The
                // device locale is not lowercased, so matching is case-sensitive for it.
                if (langValue.indexOf("menu") >= 0) {
                    forcedLocale = 0;
                }
                else if (langValue.indexOf("en") >= 0) {
                    forcedLocale = 1;
                }
                else if (langValue.indexOf("fr") >= 0) {
                    forcedLocale = 2;
                }
                else if (langValue.indexOf("it") >= 0) {
                    forcedLocale = 3;
                }
                else if (langValue.indexOf("de") >= 0) {
                    forcedLocale = 4;
                }
                else if (langValue.indexOf("es") >= 0) {
                    forcedLocale = 5;
                }
            }
        }
        
        // Apply forced locale
        if (forcedLocale > 0) {
            this.saveSlots.language = (byte)forcedLocale;
        }
        
        // Load string table and show the start screen
        this.loadStringTable();
        this.canvas.pushScreen(this.startScreen);
        // Drops this object's reference once the canvas holds the screen.
        this.startScreen = null;
    }

  public final void setPendingEvent( final int pendingEvent ) { this.pendingEvent = pendingEvent; }

   /**
    * With b true it draws in the HUD fonts, uppercases the text and places both labels at y 260
    * with a margin of 4; otherwise it draws in the main fonts at screenHeight with a margin of 2.
    * Codes -8 and 81 highlight only the left label, 8 and 80 only the right, and any other nonzero
    * code highlights both.
    */
   public final void drawLabels( final Graphics g, final StringBuffer sb, final StringBuffer sb2, final boolean b ) { if ( b )
 {
BitmapTextRenderer hudFont = this.hudFont;
BitmapTextRenderer hudFont2 = this.hudFont;
if ( this.pendingEvent != 0 || this.useAltFont )
 {
switch ( this.pendingEvent )
 {
case -8:
case 81:
hudFont = this.paletteHudFont;
break;

case 8:
case 80:
hudFont2 = this.paletteHudFont;
break;

default:
hudFont = this.paletteHudFont;
hudFont2 = this.paletteHudFont;
break;
 }
 }
final StringBuffer sb3 = new StringBuffer( 25 );
if ( sb != null )
 {
final String string = sb.toString();
// From gameScreen state 100 onward the left label gets a "[Q] " prefix; the right label always
// gets " [P]".
if ( this.gameScreen.state >= 100 )
 {
sb3.append( "[Q] " );
 }
sb3.append( string.toUpperCase() );
 }
final StringBuffer sb4 = new StringBuffer( 25 );
if ( sb2 != null )
 {
final String string2 = sb2.toString();
sb4.append( string2.toUpperCase() );
sb4.append( " [P]" );
 }
if ( sb != null )
 {
hudFont.drawText( g, sb3, 4, 260, 3072 );
 }
if ( sb2 != null )
 {
hudFont2.drawText( g, sb4, this.screenWidth - 4, 260, 9216 );
 }
 }
else
 {
BitmapTextRenderer font = this.font;
BitmapTextRenderer font2 = this.font;
if ( this.pendingEvent != 0 || this.useAltFont )
 {
switch ( this.pendingEvent )
 {
case -8:
case 81:
font = this.paletteFont;
break;

case 8:
case 80:
font2 = this.paletteFont;
break;

default:
font = this.paletteFont;
font2 = this.paletteFont;
break;
 }
 }
if ( sb != null )
 {
final StringBuffer value = new StringBuffer();
if ( this.gameScreen.state >= 100 )
 {
value.append( "[Q] " );
 }
value.append( sb );
font.drawText( g, value, 2, this.screenHeight, 3072 );
 }
if ( sb2 != null )
 {
final StringBuffer sb5;
( sb5 = new StringBuffer() ).append( sb2 );
sb5.append( " [P]" );
font2.drawText( g, sb5, this.screenWidth - 2, this.screenHeight, 9216 );
 }
 }
// The event is cleared before dispatch, so it is sent once even if drawing happens again; input is
// ignored from this point.
if ( this.pendingEvent != 0 )
 {
final int pendingEvent = this.pendingEvent;
this.pendingEvent = 0;
Defaults.ignoreInput = true;
this.canvas.dispatchEvent( 28673, pendingEvent );
 } }

  /**
   * The first call makes the canvas current; later calls resume after pauseApp.
   */
  public void startApp() { if ( !this.started )
 {
Display.getDisplay(this).setCurrent(this.canvas);
this.started = true;
 }
else
 {
this.canvas.showNotify();
} }

 /**
  * Releases the previous table first so that two tables are never held at once. Languages 1 to 5
  * map to en, fr, it, de and es, and any other value uses "en"; for example, language 3 loads
  * "it.loc".
  */
 public final void loadStringTable() { if ( this.strings != null )
 {
ResourceManager.release(this.strings);
this.strings = null;
 }
final Integer type_TEXT = ResourceManager.TYPE_TEXT;
final StringBuffer sb = new StringBuffer();
String s = null;
switch ( this.saveSlots.language )
 {
case 5:
s = "es";
break;

case 4:
s = "de";
break;

case 3:
s = "it";
break;

case 2:
s = "fr";
break;

case 1:
s = "en";
break;

default:
s = "en";
break;
 }
this.strings = (StringTable)ResourceManager.load(type_TEXT, sb.append(s).append(".loc").toString());
if ( this.strings == null )
 {
this.strings = (StringTable)ResourceManager.load(ResourceManager.TYPE_TEXT, "en.loc");
 } }

   /**
    * Appends the pack name for b and then the zero-padded hole number with ".hgo"; a hole of 0
    * counts as 1, so hole 7 ends in "07.hgo". It returns false when sb is still empty after the
    * pack name, and in that case nothing else is appended.
    */
   public static boolean buildHoleFile( final Mobile mobile, final byte b, byte b2, final StringBuffer sb )
 {
final StringBuffer sb2 = new StringBuffer(4);
final StringBuffer sb3 = new StringBuffer(3);
GameSave.appendPakName( b, sb2, false );
if ( b2 == 0 )
 {
b2 = 1;
 }
if ( b2 < 10 )
 {
sb3.append( new StringBuffer().append( "0" ).append( b2 ).toString() );
 }
else
 {
sb3.append( b2 );
 }
sb.append(sb2);
if ( sb.length() > 0 )
 {
sb.append(sb3);
sb.append(".hgo");
return true;
 }
else
 {
return false;
} }

 /**
  * Maps indices 0 to 6 to fixed string-table entries and returns null for any other index. The
  * buffer returned is the table's own object, so any change to it changes the table.
  */
 public final StringBuffer getHeaderText( final int n )
 {
int n2 = 0;
switch ( n )
 {
case 0:
n2 = 98;
break;

case 1:
n2 = 99;
break;

case 2:
n2 = 438;
break;

case 3:
n2 = 101;
break;

case 4:
n2 = 440;
break;

case 5:
n2 = 102;
break;

case 6:
n2 = 276;
break;

default:
return null;
 }
return this.strings.strings[n2];
 }

 public final StringBuffer getLabelText( final int n )
 {
int n2 = 0;
switch ( n )
 {
case 1:
n2 = 431;
break;

case 0:
n2 = 104;
break;

case 3:
n2 = 105;
break;

case 4:
n2 = 106;
break;

case 2:
n2 = 429;
break;

case 5:
n2 = 433;
break;

default:
return null;
 }
return this.strings.strings[n2];
 }

  /**
   * Returns a code for indices 0 to 5 and -1 for any other index.
   */
  public static short getHoleCode( final int n )
 {
short n2 = 0;
switch ( n )
 {
case 0:
n2 = 226;
break;

case 1:
n2 = 238;
break;

case 2:
n2 = 398;
break;

case 3:
n2 = 235;
break;

case 4:
n2 = 232;
break;

case 5:
n2 = 229;
break;

default:
return -1;
 }
return n2;
  }
	 
  public final StringBuffer getFooterText( final int n )
 {
int n2 = 0;
switch ( n )
 {
case 1:
n2 = 432;
break;

case 0:
n2 = 107;
break;

case 3:
n2 = 108;
break;

case 4:
n2 = 109;
break;

case 2:
n2 = 430;
break;

case 5:
n2 = 434;
break;

default:
return null;
 }
return this.strings.strings[n2];
 }
 
 public final StringBuffer getTitleText( final int n )
 {
int n2 = 0;
switch ( n )
 {
case 3:
n2 = 273;
break;

case 5:
n2 = 274;
break;

case 1:
n2 = 271;
break;

case 4:
n2 = 441;
break;

case 0:
n2 = 270;
break;

case 2:
n2 = 439;
break;

case 6:
n2 = 276;
break;

default:
return null;
 }
return this.strings.strings[n2];
 }
 
 /**
  * Unlike the other text lookups, an unknown index falls back to entry 35 instead of null.
  */
 public final StringBuffer getMenuText( final int n )
 {
int n2 = 110;
switch ( n )
 {
case 0:
n2 = 110;
break;

case 3:
n2 = 161;
break;

case 2:
n2 = 188;
break;

case 1:
n2 = 187;
break;

case 4:
n2 = 190;
break;

case 6:
n2 = 192;
break;

case 5:
n2 = 191;
break;

case 7:
n2 = 125;
break;

case 8:
n2 = 81;
break;

case 9:
n2 = 189;
break;

default:
n2 = 35;
break;
 }
return this.strings.strings[n2];
 }

 public final StringBuffer getHintText( final int n )
 {
int n2 = 0;
switch ( n )
 {
case 0:
n2 = 46;
break;

case 1:
n2 = 47;
break;

case 2:
n2 = 48;
break;

default:
return null;
 }
return this.strings.strings[n2];
 }

 public final StringBuffer getStatusText( final byte b )
 {
int n = 0;
switch ( b )
 {
case 0:
n = 130;
break;

case 1:
n = 131;
break;

case 2:
n = 132;
break;

case 3:
n = 133;
break;

case 4:
n = 134;
break;

case 5:
n = 149;
break;

default:
return null;
 }
return this.strings.strings[n];
 }

 /**
  * n3 chooses between two unit systems and n2 chooses the kind of measure. It writes the unit
  * label into formatBuffer and returns the converted whole number. An unmatched n3 or n2 returns 0
  * with the buffer left empty.
  */
 public final int formatStat( final int n, final int n2, final int n3 )
 {
int n4 = 0;
Mobile.formatBuffer.setLength( 0 );
switch ( n3 )
 {
case 0:
switch ( n2 )
 {
case 0:
Mobile.formatBuffer.append(this.strings.strings[119]);
n4 = FixedMath.floorFixed( ShotController.yardsToMeters( n ) );
break;

case 1:
Mobile.formatBuffer.append(this.strings.strings[118]);
n4 = FixedMath.floorFixed( ShotController.metersToFeet( n ) );
break;

case 3:
Mobile.formatBuffer.append(this.strings.strings[113]);
n4 = FixedMath.floorFixed( ShotController.toMiles( n ) );
break;

case 4:
Mobile.formatBuffer.append(this.strings.strings[43]);
n4 = FixedMath.floorFixed( ShotController.yardsToMeters( n ) );
break;

case 5:
Mobile.formatBuffer.append(this.strings.strings[45]);
n4 = FixedMath.floorFixed( ShotController.metersToFeet( n ) );
break;

case 2:
Mobile.formatBuffer.append(this.strings.strings[116]);
// This case shifts right by 8 instead of calling floorFixed.
n4 = ( ShotController.metersToInches( n ) >> 8 );
break;
 }
break;

case 1:
switch ( n2 )
 {
case 0:
Mobile.formatBuffer.append(this.strings.strings[120]);
n4 = ShotController.roundNibble( n );
break;

case 4:
case 5:
Mobile.formatBuffer.append(this.strings.strings[44]);
n4 = ShotController.roundNibble( (n) );
break;

case 2:
Mobile.formatBuffer.append(this.strings.strings[117]);
// Drops 4 low bits before scaling by 100, whereas case 1 scales the raw value.
n4 = ShotController.roundNibble( (n >> 4) * 100 );
break;

case 1:
Mobile.formatBuffer.append(this.strings.strings[117]);
n4 = ShotController.roundNibble( n * 100 );
break;

case 3:
Mobile.formatBuffer.append(this.strings.strings[114]);
n4 = ShotController.roundNibble( n / 1000 );
break;
 }
break;
 }
return n4;
 }

 public final StringBuffer getTipText( final byte b )
 {
// Tips start at entry 150, so tip b is entry 150 + b.
return this.strings.strings[b + 150];
 }

 /**
  * Messages start at entry 168. Only b of 2, 3 and 5 (entries 170, 171 and 173) get a fixed
  * distance filled in, in the unit system held in saveSlots.fullscreen; other messages come back
  * unformatted.
  */
 public final StringBuffer formatMessage( final byte b )
 {
final int n = b + 168;
final StringBuffer sb = this.strings.strings[n];
int n2 = 0;
switch ( n )
 {
case 170:
n2 = this.formatStat( FixedMath.sqrt256( 48161 ) >> 4, 5, this.saveSlots.fullscreen );
break;

case 171:
n2 = this.formatStat( FixedMath.sqrt256( 22608884 ) >> 4, 4, this.saveSlots.fullscreen );
break;

case 173:
n2 = this.formatStat( FixedMath.sqrt256( 85619 ) >> 4, 5, this.saveSlots.fullscreen );
break;

default:
return sb;
 }
// formatStat must already have run, because replaceString reads the unit label it left in
// formatBuffer. The result is the formatter's own buffer, which the next call overwrites.
this.formatter.set(sb).replaceNumber(n2).replaceString(Mobile.formatBuffer);
return this.formatter.buffer;
  }
	 
  public void pauseApp() { this.canvas.hideNotify(); }

  /**
   * Every Throwable is caught, so a failure while closing sound does not come out of destroyApp.
   */
  public void destroyApp( final boolean b ) { try
 {
if ( this.lineImage != null )
 {
this.lineImage = null;
 }
ResourceManager.getSoundManager().close();
 }
catch ( Throwable t )
 {} }

  /**
   * Returns null until the constructor has run.
   */
  public static Mobile getInstance() { return Mobile.instance; } }
