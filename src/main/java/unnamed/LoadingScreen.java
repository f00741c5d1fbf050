/*
 * Runs a loading screen as an event handler: one event starts a RequestHandler, update events poll
 * its progress and switch to a result panel on failure, completion or timeout, and draw events
 * paint a banner with an animated message over the current screen. A key can cancel the load,
 * except during a short grace period and while progress reads 99. state is set while drawing and
 * read by the key handler, so cancelling follows the last frame drawn.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LoadingScreen implements SoundPaths, EventHandler
{
    private BitmapTextRenderer textView;
    private ImageFrame lineImage;
    private RequestHandler loader;
    private int screenWidth;
    private int screenHeight;
    /**
     * Dots shown, cycling 1, 2, 3.
     */
    private byte dotPhase;
    private String dots;
    /**
     * 0 after start, 1 for a non-asset request, 2 at 99 percent, 3 otherwise; cancel is refused in
     * state 2.
     */
    private byte state;
    public static boolean paused = false;
    /**
     * Cancel is ignored until this time; -1 lets it through at once.
     */
    private long deadline;
    private StringBuffer messageBuffer;

    public LoadingScreen()
    {
        deadline = -1L;
        dotPhase = 1;
        dots = "...";
        messageBuffer = new StringBuffer();
        screenWidth = 240;
        screenHeight = 260;
    }

    /**
     * Returns false only for unhandled keys and when no loader is made, true otherwise.
     */
    public final boolean handleEvent(MIDlet midlet, int eventType, int param, Object renderer)
    {
        switch (eventType)
        {
            case 258:
            {
                Mobile mobile = (Mobile) midlet;
                int key = param;
                // Key 27 acts as key 80.
                if (key == 27)
                {
                    key = 80;
                }
                switch (key)
                {
                    case 8:
                        return true;
                    case 80: // cancel, unless still inside the grace period
                        if (state != 2)
                        {
                            if (System.currentTimeMillis() < deadline)
                            {
                                return true;
                            }
                            loader.interruptWorker();
                            mobile.canvas.goBack();
                        }
                        return true;
                    default:
                        return false;
                }
            }
            case 65531:
                // A start event while a worker is alive is ignored; the font and line image are
                // fetched once and kept.
                if (loader == null || !loader.isWorkerAlive())
                {
                    if (textView == null)
                    {
                        textView = Mobile.getInstance().font;
                    }
                    if (lineImage == null)
                    {
                        lineImage = ((ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "sk_line.raw"));
                    }
                    if ((loader = new RequestHandler()) != null)
                    {
                        state = 0; // start loading
                        loader.startRequest(param, renderer);
                    }
                    else
                    {
                        ((Mobile) midlet).infoPanel.open(5, 0x133, 19, 0);
                        ((Mobile) midlet).canvas.pushScreen(((Mobile) midlet).infoPanel, 0x16);
                        return false;
                    }
                }
                break;
            case 65534: // cancel is ignored for the next two seconds
                deadline = System.currentTimeMillis() + 2 * 1000;
                break;
            case 65530: // draw
            {
                Mobile mobileRenderer = (Mobile) midlet;
                Graphics graphics = (Graphics) renderer;
                // Nothing is drawn without a loader or while progress is negative; the update
                // event handles failures.
                if (loader == null)
                {
                    break;
                }
                try
                {
                    int loadingProgress;
                    if ((loadingProgress = loader.getProgress()) < 0)
                    {
                        break;
                    }
                    int cx = screenWidth;
                    int cy = screenHeight >> 1;
                    mobileRenderer.view.currentScreen.drawScreen(mobileRenderer, graphics);
                    messageBuffer.setLength(0);

                    // The band is four text lines tall, centered on half the screen height, with 4
                    // pixels of black above and below and a line image at each edge; lineSpacing
                    // 12 gives 48 + 8 pixels.
                    int regionHeight = textView.lineSpacing << 2;
                    int regionTop = cy - (regionHeight >> 1);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, regionTop - 4, screenWidth, regionHeight + 8);
                    lineImage.draw(graphics, 0, regionTop - 4);
                    lineImage.draw(graphics, 0, cy + (regionHeight >> 1) + 4);
                    // With three dots: 3 % 3 is 0, then 1.
                    dotPhase %= dots.length();
                    dotPhase++;
                    if (loader.isNotAssetRequest())
                    {
                        state = 1;
                        LoadingScreen self = this;
                        StringTable table = mobileRenderer.strings;
                        StringBuffer label = table.strings[341];
                        // '~' is the renderer's line break, so label, dots, name and percent each
                        // get a line.
                        self.messageBuffer.append((Object) label).append('~').append(self.dots.substring(0, self.dotPhase));
                    }
                    else if (loadingProgress == 99)
                    {
                        state = 2;
                        LoadingScreen self = this;
                        StringTable table = mobileRenderer.strings;
                        StringBuffer label = table.strings[411];
                        self.messageBuffer.append((Object) label).append('~').append(self.dots.substring(0, self.dotPhase)).append('~').append((Object) mobileRenderer.view.currentScreen.pendingName);
                    }
                    else
                    {
                        state = 3;
                        LoadingScreen self = this;
                        StringTable table = mobileRenderer.strings;
                        StringBuffer label = table.strings[220];
                        self.messageBuffer.append((Object) label).append('~').append(self.dots.substring(0, self.dotPhase)).append('~').append((Object) mobileRenderer.view.currentScreen.pendingName).append('~').append(loadingProgress).append('%');
                    }
                    // wrap then drawPage with 0x1200 centers each line on cx >> 1 and lifts the
                    // block by half its height around cy.
                    textView.setSize(screenWidth - 20, screenHeight);
                    textView.wrap(messageBuffer);
                    // centered horizontally and vertically
                    textView.drawPage(graphics, cx >> 1, cy, 0x1200);
                    if (state != 2)
                    {
                        mobileRenderer.drawLabels(graphics, null, mobileRenderer.strings.strings[281], false);
                    }
                }
                catch (Exception ignore)
                {
                }
                break;
            }

            case 65532:
                // For any value but 0xC8 the request is dropped and the line image released.
                if (((Integer) renderer).intValue() != 0xC8)
                {
                    loader.interruptWorker();
                    loader = null;
                    if (lineImage != null)
                    {
                        ResourceManager.release(lineImage);
                        lineImage = null;
                    }
                }
                break;

            case 65533:
                break;

            case 65535: // update
                Mobile shutdownRenderer = (Mobile) midlet;
                // Negative progress is failure, 100 is completion, anything else is still loading.
                if (loader != null)
                {
                    int _loadingProgress;
                    if ((_loadingProgress = loader.getProgress()) < 0)
                    {
                        shutdownRenderer.canvas.goBack();
                        int responseCode = 0;

                        // -3 shows another message and pushes with code 38; other failures push
                        // with 0.
                        if (_loadingProgress == -3)
                        {
                            shutdownRenderer.infoPanel.open(5, 0x133, 19, 4);
                            responseCode |= 38;
                        }
                        else
                        {
                            shutdownRenderer.infoPanel.open(5, 0x11B, 19, 19);
                        }
                        shutdownRenderer.canvas.pushScreen(shutdownRenderer.infoPanel, responseCode);
                    }
                    else if (_loadingProgress == 100) // Loading completed
                    {
                        loader.abort();
                        shutdownRenderer.view.currentScreen.exit(shutdownRenderer);
                        shutdownRenderer.canvas.goBack();
                        shutdownRenderer.infoPanel.open(6, 282, 19, 0);

                        shutdownRenderer.canvas.pushScreen(shutdownRenderer.infoPanel, 0);
                        SoundPlayer.vibrate();
                        SoundPlayer.enableVibration();
                    }
                    else
                    {
                        // timeoutAt of -1 disables the timeout; the current screen is updated this
                        // tick either way.
                        if (loader.isWorkerAlive() && loader.timeoutAt != -1L && loader.timeoutAt < System.currentTimeMillis()) // timeout
                        {
                            loader.abort();
                            shutdownRenderer.canvas.goBack();
                            shutdownRenderer.infoPanel.open(5, 0x11B, 19, 19);
                            shutdownRenderer.canvas.pushScreen(shutdownRenderer.infoPanel, 0);
                        }
                        shutdownRenderer.view.currentScreen.update(shutdownRenderer);
                    }
                }
                break;
        }
        return true;
    }
}
