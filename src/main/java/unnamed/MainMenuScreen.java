package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Event handler for the start screens. The states run menu, sound prompt, first logo, second logo,
 * and then the scene starts. The menu appears only when the session track is 0.
 */
public final class MainMenuScreen implements SoundPaths, EventHandler
{
    /**
     * State: menu. User selects which track he/she wants to play.
     */
    private static final byte STATE_MENU = 0;
    
    /**
     * State: sound on/off prompt. After a choice the first logo follows after a short delay.
     */
    private static final byte STATE_SPLASH = 1;
    
    /**
     * State: first logo screen.
     */
    private static final byte STATE_FIRST_LOGO = 2;
    
    /**
     * State: second logo screen.
     */
    private static final byte STATE_SECOND_LOGO = 3;
    
    /**
     * Base time in milliseconds that each logo screen stays visible.
     */
    private static int splashDelay = 3200;
    
    /**
     * Elapsed milliseconds since the current logo screen was entered.
     */
    private int elapsed;
    
    /**
     * The time at which the sound prompt is left for the first logo screen.
     */
    private long deadline;
    
    /**
     * The current state.
     */
    private byte state;
    
    /**
     * Image of the first logo screen.
     */
    private ImageFrame logo;
    
    /**
     * Image of the second logo screen.
     */
    private ImageFrame titleLogo;
    
    /**
     * Marker line drawn below the selected menu item.
     */
    private ImageFrame titleLine;
    
    /**
     * We'll use it for drawing our nicely looking strings.
     */
    private BitmapTextRenderer font;
    
    /**
     * We need it to access some global resources.
     */
    private Mobile game;
    
    /**
     * Whether the sound choice was made and the first logo is being shown.
     */
    private static boolean logoStarted = false;
    
    /**
     * Current width of the screen.
     */
    private int screenWidth;
    
    /**
     * Current height of the screen.
     */
    private int screenHeight;
    
    /**
     * Selected menu item (while in STATE_MENU).
     */
    private int menuIndex = 0;
    
    /**
     * The Mobile instance is cached for its string table. The logo timer starts at zero.
     */
    public MainMenuScreen()
    {
        game = Mobile.getInstance();
        elapsed = 0;
    }
    
    /**
     * Fills a full-width band of a graphics context with the specified color.
     * The x coordinate is ignored, the band always starts at 0.
     *
     * @param _g the graphics context
     * @param _color the fill color in 24bit RGB without alpha ({@code 0x00RRGGBB})
     * @param _x the x coordinate (unused)
     * @param _y the starting y coordinate
     * @param _width the width
     * @param _height the height
     */
    private static void fillColorRect(Graphics _g, int _color, int _x, int _y, int _width, int _height)
    {
        // The previous color is restored so that the caller's color survives the fill.
        int prevColor = _g.getColor();
        _g.setColor(_color);
        _g.fillRect(0, _y, _width, _height);
        _g.setColor(prevColor);
    }
    
    /**
     * Clears the whole screen with the specified color.
     *
     * @param _g the graphics context
     * @param _color the color
     */
    private void clearScreen(Graphics _g, int _color)
    {
        // Covers the fixed layout size set on enter. Before the first enter both sizes are 0, and
        // the fill draws nothing.
        fillColorRect(_g, _color, 0, 0, screenWidth, screenHeight);
    }
    
    public final boolean handleEvent(MIDlet _midlet, int _type, int _key, Object _params)
    {
        Mobile midlet;
        Graphics g;
        
        switch (_type) {
            case 257:
                return true;
                
            // Resets logoStarted and the deadline so that a new sound choice is accepted. The
            // layout is always 240x260, whatever the canvas size. The font and the title line are
            // fetched once and are not released on exit.
            case 65531: // enter
                midlet = (Mobile)_midlet;
                Defaults.ignoreInput = true;
                logoStarted = false;
                deadline = 0;
                
                midlet.saveSlots.load();
                
                screenWidth = 240;
                screenHeight = 260;
                
                if (font == null) {
                    font = midlet.font;
                }
                
                if (titleLine == null) {
                    titleLine = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "mn_title_line.raw");
                }
                
                font.setSize(screenWidth, screenHeight);
                
                if (midlet.saveSlots.language == 0) {
                    state = STATE_MENU;
                }
                else {
                    state = STATE_SPLASH;
                    // Prepares the wrapped prompt text that the splash render draws with drawPage.
                    // Every switch to STATE_SPLASH is preceded by this call.
                    font.wrap(game.strings.strings[30]);
                }
                
                midlet.canvas.requestRepaint();
                return true;
                
            // Only the two logos are released here. The logo is already null if the first logo
            // screen was left normally.
            case 65532: // exit
                if (logo != null) {
                    ResourceManager.release(logo);
                    logo = null;
                }
                
                if (titleLogo != null) {
                    ResourceManager.release(titleLogo);
                    titleLogo = null;
                }
                
                return true;
                
            case 65533:
            case 65534:
                return true;
                
            case 258: // key pressed
                midlet = (Mobile)_midlet;
                
                // This does not return, so the same key still goes through the state handling
                // below.
                if (_key == 27) {
                    midlet.notifyDestroyed();
                }
                
                if (state == STATE_SPLASH) {
                    // Only the first choice counts. Later keys during the one-second wait are
                    // ignored. The flag is static, so it is shared by every instance.
                    if (!logoStarted) {
                        switch (_key) {
                            case -8:
                            case '5':
                            case 'Q':
                                // The choice is saved first. Sound is enabled before play because
                                // play returns at once while sound is disabled.
                                midlet.saveSlots.soundOn = 1;
                                midlet.saveSlots.save();
                                SoundPlayer.enableSound();
                                
                                // sound on
                                ResourceManager.getSoundManager().play((byte)11);
                                
                                logo = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "ealogo.raw");
                                // Update leaves the prompt once the wall clock passes this. 0
                                // means no choice has been made yet.
                                deadline = System.currentTimeMillis() + 1000;
                                logoStarted = true;
                                break;
                                
                            case 'P':
                                midlet.saveSlots.soundOn = 0;
                                midlet.saveSlots.save();
                                
                                // sound off
                                ResourceManager.getSoundManager().disableSound();
                                
                                logo = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "ealogo.raw");
                                deadline = System.currentTimeMillis() + 1000;
                                logoStarted = true;
                                break;
                        }
                    }
                }
                else if (state == STATE_MENU) {
                    switch (_key) {
                        case -8:
                        case '5':
                        case 'Q':
                            // selected track (1, 2, 3, 4 or 5)
                            midlet.saveSlots.language = (byte)(menuIndex + 1);
                            midlet.saveSlots.save();
                            
                            midlet.loadStringTable();
                            
                            font.wrap(game.strings.strings[30]);
                            state = STATE_SPLASH;
                            break;
                            
                        // Wraps from the first row to the last (0 to 4). The down key wraps 4 to
                        // 0.
                        case 1: // up
                            // go to the previous track
                            if (--menuIndex < 0) {
                                menuIndex = 4;
                            }
                            break;
                            
                        case 6: // down
                            // go to the next track
                            if (++menuIndex > 4) {
                                menuIndex = 0;
                            }
                            break;
                    }
                }
                return true;
                
            case 65530: // render
                midlet = (Mobile)_midlet;
                g = (Graphics)_params;
                
                // check for the desired screen size
                if (260 != midlet.canvas.getHeight() || 240 != midlet.canvas.getWidth()) {
                    midlet.canvas.fullSize = true;
                }
                
                switch (state) {
                    case STATE_FIRST_LOGO:
                        clearScreen(g, 16777215);
                        // Centres the logo. For example, a logo 200 pixels wide on the 240-pixel
                        // layout gives x = (240 - 200) >> 1 = 20.
                        int x = (screenWidth - logo.width) >> 1;
                        int y = (screenHeight - logo.height) >> 1;
                        logo.draw(g, x, y);
                        break;
                        
                    case STATE_SECOND_LOGO:
                        clearScreen(g, 16777215);
                        
                        // draw second logo image
                        if (titleLogo != null) {
                            titleLogo.draw(g, (screenWidth - titleLogo.width) >> 1, (screenHeight - titleLogo.height) >> 1);
                        }
                        
                        break;
                        
                    case STATE_MENU:
                    // Nothing is drawn for the menu until the string table exists.
                    if (midlet.strings != null) {
                        // vertically centered menu and the marker position of the selected item
                        int menuY = (screenHeight - ((1 + 4) * (font.maxGlyphBottom << 1))) >> 1;
                        int lineY = menuY + (menuIndex * (font.maxGlyphBottom << 1)) + font.maxGlyphBottom + 2;
                        
                        clearScreen(g, 5070440);
                        
                        // The bottom 19 pixels are a 16-pixel bar with three 1-pixel lines above
                        // it. The splash state draws the same footer.
                        fillColorRect(g, 4283242, 0, screenHeight - 16, screenWidth, 16);
                        fillColorRect(g, 8158588, 0, screenHeight - 17, screenWidth, 1);
                        fillColorRect(g, 14935528, 0, screenHeight - 18, screenWidth, 1);
                        fillColorRect(g, 6320499, 0, screenHeight - 19, screenWidth, 1);
                        
                        // draw menu items (tracks)
                        final StringBuffer _items[] = new StringBuffer [4 + 1];
                        // Row j selects track j + 1, so this order of string indices fixes which
                        // label belongs to which track.
                        _items[0] = game.strings.strings[2];
                        _items[1] = game.strings.strings[3];
                        _items[2] = game.strings.strings[6];
                        _items[3] = game.strings.strings[4];
                        _items[4] = game.strings.strings[5];
                        
                        for (int j = 0; j < _items.length; j++) {
                            if (j == menuIndex) {
                                // A new buffer is built, so the string table entry itself is left
                                // unchanged.
                                _items[j] = new StringBuffer().append("*  ").append(_items[j]).append("  *");
                            }
                            
                            font.drawText(g, _items[j], 0, menuY, 2);
                            menuY += font.maxGlyphBottom << 1;
                        }
                        
                        // q - enter
                        font.drawChars(g, new StringBuffer().append("[Q] ").append(game.strings.strings[9].toString()).toString().toCharArray(), 0, screenHeight, 3072, 0);
                        
                        // marker line below the selected item
                        titleLine.draw(g, 0, lineY);
                    }
                        break;
                        
                    case STATE_SPLASH:
                        clearScreen(g, 5070440);
                        
                        fillColorRect(g, 4283242, 0, screenHeight - 16, screenWidth, 16);
                        fillColorRect(g, 8158588, 0, screenHeight - 17, screenWidth, 1);
                        fillColorRect(g, 14935528, 0, screenHeight - 18, screenWidth, 1);
                        fillColorRect(g, 6320499, 0, screenHeight - 19, screenWidth, 1);
                        
                        font.drawPage(g, 0, 0, 34);
                        
                        // draw strings
                        final StringBuffer s1 = new StringBuffer();
                        final StringBuffer s2 = new StringBuffer();
                        
                        s1.append("[Q] ");
                        s1.append(game.strings.strings[28]);
                        
                        s2.append(game.strings.strings[29]);
                        s2.append(" [P]");
                        
                        // Each footer label names its key: Q (left edge) for s1 and P (right edge)
                        // for s2, matching the sound prompt keys.
                        font.drawText(g, s1, 2, screenHeight, 3072);
                        
                        font.drawText(g, s2, screenWidth - 2, screenHeight, 9216);
                        break;
                        
                    default:
                        break;
                }
                
                return true;
                
            case 65535: // update
                midlet = (Mobile)_midlet;
                
                // While paused, elapsed does not grow, but the one-second deadline uses the wall
                // clock. A pause therefore still counts toward leaving the prompt.
                if (!midlet.canvas.paused) {
                    midlet.canvas.requestRepaint();
                    
                    // The menu only waits for keys and has no timer.
                    if (state != STATE_MENU) {
                        int frameDelta = Defaults.getElapsed();
                        elapsed += frameDelta;
                        
                        // deadline > 0 blocks the switch until a sound choice is made. Resetting
                        // elapsed starts the first logo's timer from zero.
                        if (state == STATE_SPLASH && deadline > 0 && System.currentTimeMillis() > deadline) {
                            deadline = 0;
                            elapsed = 0;
                            state = STATE_FIRST_LOGO;
                        }
                        
                        switch (state) {
                            case STATE_SPLASH:
                                break;
                                
                            case STATE_FIRST_LOGO:
                            // Frame time totals: the first logo stays 3200 + 1000 = 4200 ms and
                            // the second stays 3200 ms.
                            if (elapsed > splashDelay + 1000) {
                                if (logo != null) {
                                    // dispose of the first logo
                                    ResourceManager.release(logo);
                                    logo = null;
                                }
                                
                                // load the second logo
                                titleLogo = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "twlogo.raw");
                                
                                state = STATE_SECOND_LOGO;
                                elapsed = 0;
                            }
                            break;
                            
                            case STATE_SECOND_LOGO:
                            // check if the second logo has been shown long enough
                            if (elapsed > splashDelay) {
                                midlet.canvas.goBack();
                                midlet.canvas.pushScreen(midlet.view);
                            }
                            break;
                        }
                    }
                }
                return true;
        }
        
        return false;
    }
}
