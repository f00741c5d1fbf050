/*
 * Draws a golf-style scorecard screen and a centred hole-info popup, and ranks the active players
 * by strokes relative to par. prepare loads images through loadResources, picks the title and
 * collects the played holes (collectRows) before the players (collectHoles), because player scores
 * are summed over the hole list. paintSelected chooses between the popup and paintScorecard based
 * on the view type. paintScorecard renders the static table once into a cropped cached image, then
 * draws the live values, scroll arrows and legend on top of it each frame. setState and
 * updateScroll drive a horizontal slide in or out through scrollOffset, which every drawn x
 * subtracts, while the scroll methods move the visible hole columns and player rows.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FormattedText;
import unnamed.ImageFrame;
import unnamed.ResourceManager;
import unnamed.Storage;
import unnamed.TextScroller;

public final class ScorecardView implements Screen
{    private int screenWidth = 220;
    private int screenHeight = 161;
    /**
     * updateScroll turns 0 into 1 once the offset reaches zero, and 2 into 1 once the card is
     * fully off to the left; setState resets the offset for each state.
     */
    public int state;                // 0 = sliding in, 1 = idle, 2 = sliding out
    /**
     * Subtracted from every x that paintScorecard draws: positive while sliding in from the right,
     * negative while sliding out to the left, and 0 when idle.
     */
    private int scrollOffset;        // horizontal slide offset
    /**
     * buildBackground always ends with this at 212 minus the up-arrow width; it is also the
     * starting offset for a slide-in.
     */
    private int cardWidth;           // total scorecard width
    private int cardMargin;

    // Y positions for the main layout areas
    private int headerY;             // Y of the player table
    private int panelY;              // Y where the background image is drawn
    private int footerY;             // Y where the legend starts

    // X offsets for the panels
    private int panelX;              // left edge of scorecard panel
    private int rowX;                // left edge of the hole table (panelX + padding)
    private int iconX;               // x of the legend bar
    private int logoX;               // x of the top bar

    // Hole table row Y positions
    private int row1Y;               // hole number row
    private int row2Y;               // hole data row
    private int row3Y;               // par row

    // Player table column X positions
    private int nameX;               // x for player names
    private int totalColX;           // x for the total column
    private int parColX;             // x for the rank column
    private int strokeColX;          // x for the holes-played column

    // Layout metrics
    private int colWidth;            // width of each hole column
    private int rowHeight;           // height of a single row
    private int maxRows;             // max hole columns that fit
    /**
     * The smaller of the collected hole count and maxRows; the hole-grid loops use it as their
     * column count.
     */
    private int visibleRows;         // hole columns shown
    private int visibleCols;         // hole columns per page, used as the scroll limit
    /**
     * buildBackground leaves this at 1, so one player row and one name scroller are in use.
     */
    private int pageRows;            // number of player rows shown
    private int listHeight;          // total height of panel
    private int headerHeight;        // height of header row
    private int gap;                 // height of the legend row

    // Scroll state
    private int firstRow;            // first visible hole column
    /**
     * Index into sortedHoles of the top visible player row, so the rank shown is this plus one.
     */
    private int selectedRow;         // first visible player row

    // Active player indices, sorted by score
    private int[] sortedHoles;
    private byte holeCount;

    // Images
    private Image bgImage;
    private ImageFrame lineImg;
    private ImageFrame arrowLeft;         // scroll arrow left
    private ImageFrame arrowRight;        // scroll arrow right
    private ImageFrame arrowDown;         // scroll down arrow
    private ImageFrame arrowUp;           // scroll up arrow
    private ImageFrame topBar;            // scorecard title bar
    private FormattedText smallFont;
    private FormattedText bodyFont;
    private FormattedText fontSheet;
    private ImageFrame menuBg;
    private ImageFrame scoreLogo;         // logo drawn beside the legend
    private ImageFrame scoreBottom;       // bar behind the legend
    private ImageFrame creationHeader;    // header drawn at the top

    // Formatting
    private StringBuffer textBuf = new StringBuffer(26);

    // Title string for current mode
    private StringBuffer titleText;

    // Text scrollers for player name cells
    private TextScroller[] cells;

    private ImageFrame spareImage;

    public ScorecardView()
    {
        // One entry per player slot, matching the six bits collectHoles tests in playerMask.
        sortedHoles = new int[6];
    }

    /**
     * Draws nothing when settings are missing, when resources fail to load, or when viewType is 1.
     * viewType 5 draws a popup for the current hole, and any other type draws the scorecard. mode
     * picks the popup text: false uses the text for the current selection, true uses the hole
     * entry's alternate text.
     */
    public final void paintSelected(Mobile mobile, Graphics g, boolean mode)
    {
        if(mobile.settings == null)
            return;
        if(!loadResources(mobile.settings.viewType))
            return;

        if(mobile.settings.viewType != 1)
        {
            if(mobile.settings.viewType == 5)
            {
                paintBackground(g, 0);
                // The height budget starts at three line spacings to cover the lines above the
                // body. A found selection text takes one line back, and the wrapped body height is
                // added below.
                int y = bodyFont.getLineSpacing() * 3;
                short s = mobile.screenC.entries[mobile.settings.currentHole].textId;
                short textId;
                if(!mode)
                    textId = mobile.screenC.getTextId(mobile.settings.currentHole, mobile.settings.selectionX, mobile.settings.selectionY);
                else
                    textId = mobile.screenC.entries[mobile.settings.currentHole].altTextId;
                StringBuffer targetText;
                // Falls back to the hole entry's own text when the lookup gives -1, and draws
                // nothing if that is -1 as well.
                if(textId != -1)
                {
                    targetText = mobile.localization.getString(textId);
                    y -= bodyFont.getLineSpacing();
                }
                else if(s != -1)
                {
                    targetText = mobile.localization.getString(s);
                } else
                {
                    return;
                }
                bodyFont.setSize(154, screenHeight);
                // The selection's stat is formatted with the unit mode and inserted as the
                // template argument; wrap then reads the finished text back from the builder.
                int statIndex = mobile.screenC.getStatIndex(mobile.settings.currentHole, mobile.settings.selectionX, mobile.settings.selectionY);
                int value = mobile.formatStat(statIndex, 4, mobile.settings.unitMode);
                mobile.builder.setTemplate(targetText).addArg(value).formatTo(Mobile.textBuffer);
                // Wrapping uses a width of 205 so the text stays inside the 214-wide frame drawn
                // at x 3.
                bodyFont.setSize(205, screenHeight);
                y += bodyFont.wrap(mobile.builder.getText());
                int centerX = screenWidth >> 1;
                int centerY = (screenHeight >> 1) - 7;
                // Centres the box on a point 7 pixels above the screen middle; e.g. a height of 60
                // on a 161-high screen gives centerY 73 and boxY 43.
                int boxY = centerY - (y >> 1);
                // The frame starts 4 pixels above the text and adds 18 to the height for margins.
                MessagePopup.drawFrame(g, 3, boxY - 4, 214, y + 8 + 10, 1, 30);
                smallFont.draw(g, mobile.getButtonText(mobile.settings.gameMode), centerX, boxY, 4096);
                int lineY = bodyFont.getLineSpacing();
                textBuf.setLength(0);
                // Localized string 32 followed by the one-based hole number, so currentHole 0
                // shows as 1.
                textBuf.append(mobile.localization.getString(32)).append(" ").append(mobile.settings.currentHole + 1);
                smallFont.draw(g, textBuf, centerX, boxY + lineY, 4096);
                // The body starts one and a half line spacings below the hole line.
                lineY += bodyFont.getLineSpacing() + bodyFont.getLineSpacing() / 2;
                // Draws the text laid out by the earlier wrap call, which is why no string is
                // passed here.
                bodyFont.drawAligned(g, centerX, boxY + lineY, 4096);
                return;
            }

            paintScorecard(mobile, g);
        }
    }

    /**
     * State 0 places the card one full width to the right and resets every name scroller. State 2
     * starts at -1 because updateScroll multiplies the offset, and zero would never move. State 1
     * snaps the card into place. wrapPending is cleared for states 0 and 1, and any other value
     * leaves the offset unchanged.
     */
    public final void setState(int newState)
    {
        state = newState;
        if(state == 0)
        {
            scrollOffset = cardWidth;
            wrapPending = false;
            for(int i = 0; cells != null && i < cells.length; i++)
                cells[i].reset();
        } else if(state == 2)
        {
            scrollOffset = -1;
        } else if(state == 1)
        {
            scrollOffset = 0;
            wrapPending = false;
        }
    }

    /**
     * Call once per frame. Sliding in halves the offset, e.g. 200, 100, 50, 25, 12, 6, 3, 1, 0,
     * and switches to idle on the next call. Sliding out multiplies by four, e.g. -1, -4, -16,
     * -64, -256. Once the offset is at or past -cardWidth it switches to idle, sets wrapPending
     * and leaves the card off screen. Idle does nothing.
     */
    public final void updateScroll()
    {
        if(state == 0)
        {
            if(scrollOffset != 0)
            {
                scrollOffset >>= 1;
            } else
            {
                state = 1;
                return;
            }
            return;
        }
        if(state == 2)
        {
            if(scrollOffset > -cardWidth)
            {
                scrollOffset <<= 2;
                return;
            } else
            {
                state = 1;
                wrapPending = true;
                return;
            }
        }
    }

    /**
     * Moves the hole window one column toward earlier holes, stopping at the first.
     */
    public final void scrollUp()
    {
        firstRow--;
        if(firstRow < 0)
            firstRow = 0;
    }

    /**
     * Moves one column toward later holes, clamped so the last page ends at the last collected
     * hole. The final check keeps 0 when there are fewer holes than one page.
     */
    public final void scrollDown()
    {
        firstRow++;
        if(firstRow > rowCount - visibleCols)
            firstRow = rowCount - visibleCols;
        if(firstRow < 0)
            firstRow = 0;
    }

    /**
     * Moves the player window up one rank, stopping at the leader.
     */
    public final void selectPrevColumn()
    {
        selectedRow--;
        if(selectedRow < 0)
            selectedRow = 0;
    }

    /**
     * Moves the player window down one rank, clamped so the last page ends at the last ranked
     * player.
     */
    public final void selectNextColumn()
    {
        selectedRow++;
        if(selectedRow > holeCount - pageRows)
            selectedRow = holeCount - pageRows;
        if(selectedRow < 0)
            selectedRow = 0;
    }

    /**
     * Fills sortedHoles with the player slots whose bit is set in playerMask, then orders them by
     * holeScore, lowest first. Slot 5 is examined only when it is the current player; otherwise
     * the index steps past it. Scores come from holeScore, so collectRows must have run first.
     */
    private void collectHoles(Mobile mobile)
    {
        holeCount = 0;
        for(int i = 0; i < 6; i++)
        {
            if(i == 5 && mobile.settings.currentPlayer != 5)
                i++;
            if((mobile.settings.playerMask & 1 << i) != 0)
            {
                sortedHoles[holeCount] = i;
                holeCount++;
            }
        }

        // Scores are indexed by slot number rather than by rank, so the swaps below don't disturb
        // the lookups.
        int[] holeScores = new int[6];
        for(int i = 0; i < holeCount; i++)
            holeScores[sortedHoles[i]] = holeScore(mobile, sortedHoles[i]);

        // Exchange sort: each position i ends up with the lowest remaining score, and on a tie the
        // current player moves ahead. E.g. slots 0, 1, 2 scoring +2, -1, -1 with current player 2
        // end in the order 2, 1, 0.
        for(int i = 0; i < holeCount; i++)
            for(int j = i + 1; j < holeCount; j++)
                if(holeScores[sortedHoles[i]] > holeScores[sortedHoles[j]] || sortedHoles[j] == mobile.settings.currentPlayer && 
                holeScores[sortedHoles[i]] == holeScores[sortedHoles[j]])
                {
                    int tmp = sortedHoles[i];
                    sortedHoles[i] = sortedHoles[j];
                    sortedHoles[j] = tmp;
                }

    }

    /**
     * Refreshes the ranking and returns the slot at the one-based rank index, so index 1 gives the
     * leader.
     */
    public final int getHole(Mobile mobile, int index)
    {
        collectHoles(mobile);
        if(1 > holeCount)
            index = holeCount;
        return sortedHoles[index - 1];
    }

    /**
     * Returns one bit per player slot tied for the lowest score, stopping at the first ranked
     * player whose score differs. E.g. ranked slots 3, 0, 4 scoring -2, -2, +1 give bits 3 and 0,
     * value 9; no players gives 0.
     */
    public final short getHoleMask(Mobile mobile)
    {
        collectHoles(mobile);
        short bitmask = 0;
        int score = 0;
        for(int i = 0; i < holeCount; i++)
            if(i == 0)
            {
                bitmask |= 1 << sortedHoles[i];
                score = holeScore(mobile, sortedHoles[i]);
            } else
            {
                int newScore = holeScore(mobile, sortedHoles[i]);
                if(newScore == score)
                {
                    bitmask |= 1 << sortedHoles[i];
                    score = newScore;
                } else
                {
                    return bitmask;
                }
            }

        return bitmask;
    }

    /**
     * Fetches each missing resource once and keeps it. Returns false at the first one that cannot
     * be loaded, so a later call resumes with whatever is still null. Modes 1 and 5 need only the
     * line image beyond the fonts and backdrop; every other mode needs the arrows, bars, logo,
     * header and bitmap font.
     */
    private boolean loadResources(int mode)
    {
        Mobile mobile = Mobile.getInstance();
        if(smallFont == null)
        {
            smallFont = mobile.font;
            if(smallFont == null)
                return false;
            smallFont.setSize(screenWidth, screenHeight);
        }
        if(bodyFont == null)
        {
            bodyFont = mobile.hudFont;
            if(bodyFont == null)
                return false;
            bodyFont.setSize(screenWidth, screenHeight);
        }
        if(menuBg == null)
        {
            menuBg = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_bg.raw");
            if(menuBg == null)
                return false;
        }

        boolean isScorecard = (mode == 1 || mode == 5) ? false : true;

        if(isScorecard)
        {
            if(arrowLeft == null)
            {
                arrowLeft = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwl.raw");
                if(arrowLeft == null)
                    return false;
            }
            if(topBar == null)
            {
                topBar = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "topbar.raw");
                if(topBar == null)
                    return false;
            }
            if(arrowRight == null)
            {
                arrowRight = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwr.raw");
                if(arrowRight == null)
                    return false;
            }
            if(arrowDown == null)
            {
                arrowDown = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwd.raw");
                if(arrowDown == null)
                    return false;
            }
            if(arrowUp == null)
            {
                arrowUp = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwu.raw");
                if(arrowUp == null)
                    return false;
            }
            if(scoreLogo == null)
            {
                scoreLogo = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "scorecard_logo.raw");
                if(scoreLogo == null)
                    return false;
            }
            if(scoreBottom == null)
            {
                scoreBottom = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "scorecard_bot.raw");
                if(scoreBottom == null)
                    return false;
            }
            if(creationHeader == null)
            {
                creationHeader = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "creation_header.raw");
                if(creationHeader == null)
                    return false;
            }
            if(fontSheet == null)
            {
                // The bitmap font is built once, with its palette read from the palette file and
                // its padding cleared.
                byte[] paletteData = Storage.loadFromPath("/pal.bin");
                byte[] palette = ImageFrame.readPalette(paletteData, 53);
                fontSheet = new FormattedText("font", "!\"#$%'.;0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,:-()`=*/?\u00A1\u00B0\u00BF\u00C0\u00C1\u00C4\u00C8\u00C9\u00CA\u00D3\u00D6\u00DC\u00DF\u00E0\u00E1\u00E4\u00E7\u00E8\u00E9\u00EA\u00CC\u00CD\u00CE\u00F1\u00F2\u00F3\u00F4\u00F6\u00F9\u00FA\u00FB\u00FC&@+<>[]_{}\\^\u00A9\u00AE\u2122\u00E2\u00EB\u00EF'\u00DA", 1, palette);
                if(fontSheet == null)
                    return false;
                fontSheet.setPadding(0);
            }
        } else
        if(lineImg == null)
        {
            lineImg = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "sk_line.raw");
            if(lineImg == null)
                return false;
        }
        return true;
    }

    /**
     * Returns false if resources are missing. Sets the title from gameMode (1 to 431, 2 to 429, 3
     * to 105, 4 to 106, 5 to 433, otherwise 104). It then drops the cached background so the next
     * paint rebuilds it, returns to idle, and collects holes before players, since player scores
     * sum over the hole list.
     */
    public final boolean prepare(Mobile mobile)
    {
        System.gc();
        if(!loadResources(mobile.settings.viewType))
            return false;
        // Uses the hole count left from the previous collection; buildBackground recomputes this
        // value after collectRows.
        visibleRows = Math.min(rowCount, maxRows);
        titleText = mobile.localization.getString(mobile.settings.gameMode != 1 ? 
            mobile.settings.gameMode != 2 ? 
            mobile.settings.gameMode == 3 ? 105 : 
            mobile.settings.gameMode == 4 ? 106 : 
            mobile.settings.gameMode == 5 ? 433 : 104 : 429 : 431);
        bgImage = null;
        setState(1);
        collectRows(mobile);
        collectHoles(mobile);
        System.gc();
        return true;
    }

    // Collects the indices of the holes set in the hole mask.
    private void collectRows(Mobile mobile)
    {
        // rowIndices receives zero-based hole numbers in ascending order, which holeScore and the
        // stroke grid rely on to stop at the first unplayed hole.
        rowCount = 0;
        for(int i = 0; i < 18; i++)
            if((mobile.settings.holeMask & 1 << i) != 0)
            {
                rowIndices[rowCount] = i;
                rowCount++;
            }
    }

    /**
     * Frees the loaded images and nulls the fields so loadResources fetches them again. The fonts
     * taken from Mobile, the bitmap font and the cached background are not touched.
     */
    public final void releaseResources()
    {
        ResourceManager.release(arrowLeft);
        ResourceManager.release(topBar);
        ResourceManager.release(arrowRight);
        ResourceManager.release(arrowDown);
        ResourceManager.release(arrowUp);
        ResourceManager.release(lineImg);
        ResourceManager.release(menuBg);
        ResourceManager.release(scoreLogo);
        ResourceManager.release(scoreBottom);
        ResourceManager.release(creationHeader);
        ResourceManager.release(null);
        arrowLeft = null;
        topBar = null;
        arrowRight = null;
        arrowDown = null;
        arrowUp = null;
        lineImg = null;
        menuBg = null;
        scoreLogo = null;
        scoreBottom = null;
        creationHeader = null;
        spareImage = null;
    }

    /**
     * Puts the current hole in the second visible column so the hole before it also shows, clamped
     * like scrollDown. E.g. a hole at list index 5 with 9 columns per page and 18 holes gives
     * firstRow 4, and index 15 clamps to 9. There is no change if the hole is not in the list.
     */
    private void scrollToHole(Mobile mobile)
    {
        for(int i = 0; i < rowCount; i++)
        {
            if(mobile.settings.getHoleNumber() != rowIndices[i] + 1)
                continue;
            firstRow = i - 1;
            if(firstRow > rowCount - visibleCols)
                firstRow = rowCount - visibleCols;
            if(firstRow < 0)
                firstRow = 0;
            break;
        }

    }

    /**
     * Scrolls the player rows so the current player's rank is the top visible row, clamped to the
     * last page.
     */
    private void selectHole(Mobile mobile)
    {
        for(int i = 0; i < holeCount; i++)
        {
            if(mobile.settings.currentPlayer != sortedHoles[i])
                continue;
            selectedRow = i;
            if(selectedRow > holeCount - pageRows)
                selectedRow = holeCount - pageRows;
            if(selectedRow < 0)
                selectedRow = 0;
            break;
        }

    }

    /**
     * Computes the layout, positions both scroll windows, creates the name scrollers, and renders
     * the panel, column headers and row labels into a full-screen image. It returns only the band
     * from panelY down. Stored y positions stay in screen coordinates, which is why paintScorecard
     * draws the band back at panelY.
     */
    private Image buildBackground(Mobile mobile, boolean flag)
    {
        smallFont.setPadding(0);
        bodyFont.setPadding(0);

        // The starting width is the width of string 122 plus two arrow widths plus 10 pixels.
        cardWidth = 10 + smallFont.measureWidth(mobile.localization.getString(122)) + (arrowLeft.getWidth() << 1);
        colWidth = smallFont.measureText("000") + 4;
        // The number of hole columns that fit in the remaining screen width; e.g. a card width of
        // 66, colWidth 22 and an 8-pixel arrow give (220-66-8-8)/22 = 6.
        maxRows = (220 - cardWidth - 8 - arrowUp.getWidth()) / colWidth;
        visibleRows = Math.min(rowCount, maxRows);
        visibleCols = maxRows;
        cardWidth += maxRows * colWidth;
        // This step sets cardWidth to exactly 212 minus the up-arrow width whatever the column
        // count, e.g. 204 for an 8-pixel arrow.
        cardWidth += 220 - cardWidth - 4 - 4 - arrowUp.getWidth();
        // The shift applies to the whole difference, so this is half of 220 - cardWidth - 8, e.g.
        // 4 for a 204-wide card.
        cardMargin = 220 - cardWidth - 8 >> 1;
        System.out.println(new StringBuffer().append("cardMarginExtra").append(cardMargin).toString());
        pageRows = 1;
        rowHeight = smallFont.getLineHeight();
        headerHeight = 4 + rowHeight;
        gap = headerHeight;
        int rowStep = rowHeight + 4;
        // Room for six rows of rowHeight + 4, plus 4, matching the six player slots.
        listHeight = 4 + rowStep * 6;
        
        // Rows that still fit vertically; each pair adds one player row, capped by the player
        // count and by 2. E.g. rowHeight 10 and a 20-high header give 161-14-14-88-20-15 = 10,
        // which leaves no extra row.
        int remainingH = 161 - headerHeight - gap - listHeight - creationHeader.getHeight() - 15;
        int extraRows = remainingH / rowStep;
        if(extraRows > 1 && extraRows % 2 != 0)
            extraRows--;
        pageRows += extraRows >> 1;
        pageRows = Math.min(pageRows, holeCount);
        pageRows = Math.min(pageRows, 2);
        // The shift applies after the multiply, so each extra player row adds two row steps to the
        // panel height.
        listHeight += (pageRows - 1) * rowStep << 1;

        // Reset after listHeight is sized, so one player row is used from here on.
        pageRows = 1;
        // Both clamp against visibleCols and pageRows, so they must run only after those values
        // are set.
        scrollToHole(mobile);
        selectHole(mobile);

        // The base x positions are set only before the first build; paintScorecard recomputes them
        // every frame anyway.
        if(bgImage == null)
        {
            iconX = (220 - scoreBottom.getWidth()) / 2 + 6;
            logoX = (220 - topBar.getWidth()) / 2;
            panelX = (220 - cardWidth) / 2;
            rowX = panelX + 4;
        }

        // Centres the panel vertically in the height left after the header image, skyline and
        // legend row; the shift applies to the whole difference.
        panelY = 161 - creationHeader.getHeight() - mobile.skyline.getHeight() - rowHeight - 4 - listHeight >> 1;
        headerY = panelY + headerHeight + 2 + 2;
        footerY = headerY + listHeight + 2;

        // Initial scroller width; paintScorecard resets it before every draw.
        int w = (cardWidth - 10) / 4;
        cells = new TextScroller[pageRows];
        for(int i = 0; i < pageRows; i++)
        {
            cells[i] = new TextScroller();
            cells[i].setWidth(w);
        }

        Image image = Image.createImage(screenWidth, screenHeight);
        Graphics gr = image.getGraphics();
        paintBackground(gr, 0);
        gr.setClip(0, 0, screenWidth, screenHeight);
        topBar.draw(gr, logoX, panelY - 10);
        gr.setColor(14409955);
        gr.fillRoundRect(panelX, headerY - 13, cardWidth - 1, listHeight + 4 + 19, 10, 10);
        gr.setColor(8224123);
        gr.drawRoundRect(panelX, headerY - 13, cardWidth - 1, listHeight + 4 + 19, 10, 10);

        FormattedText font = smallFont;
        int topY = headerY + 2;
        int textX = panelX + 2;
        // The space left after the four column headers (strings 50, 268, 269 and 121) and 8 pixels
        // of inset is split into three equal gaps; e.g. 204 - 8 - 120 = 76 gives 25 each.
        int totalPad = cardWidth - 4 - 2 - 2 - font.measureWidth(mobile.localization.getString(50));
        totalPad = totalPad - font.measureWidth(mobile.localization.getString(268)) - font.measureWidth(mobile.localization.getString(269)) - font.measureWidth(mobile.localization.getString(121));
        int perColumnGap = totalPad / 3;

        gr.setColor(5537436);
        gr.setClip(textX, topY - 13, cardWidth - 2, rowHeight + 4);
        gr.fillRoundRect(textX, topY - 13, cardWidth - 4, rowHeight + 4, 10, 10);
        gr.setClip(0, 0, screenWidth, screenHeight);

        topY += 2;
        textX += 2;
        // Each header's x is stored so paintScorecard can centre that column's values under it.
        nameX = textX;
        font.draw(gr, mobile.localization.getString(50), nameX, topY - 13, 2048);
        textX = nameX + font.measureWidth(mobile.localization.getString(50)) + perColumnGap;
        parColX = textX;
        font.draw(gr, mobile.localization.getString(268), parColX, topY - 13, 2048);
        textX = parColX + font.measureWidth(mobile.localization.getString(268)) + perColumnGap;
        strokeColX = textX;
        font.draw(gr, mobile.localization.getString(269), strokeColX, topY - 13, 2048);
        textX = strokeColX + font.measureWidth(mobile.localization.getString(269)) + perColumnGap;
        totalColX = textX;
        font.draw(gr, mobile.localization.getString(121), totalColX, topY - 13, 2048);
        font.measureWidth(mobile.localization.getString(121));

        gr.setColor(13291477);
        // Only odd-numbered rows get a stripe, so with one player row none is drawn.
        for(int i = 0; i < pageRows; i++)
        {
            topY += rowHeight + 4;
            if(i % 2 != 0)
                gr.fillRect(panelX + 2, topY, cardWidth - 4, rowHeight + 4);
        }

        int textStartY = topY + (rowHeight + 6);
        int blockStartX = panelX + 2;
        FormattedText bodyFont = this.bodyFont;
        gr.setColor(5537436);
        gr.setClip(blockStartX, textStartY - 16, cardWidth - 2, rowHeight + 4);
        gr.fillRoundRect(blockStartX, textStartY - 16, cardWidth - 4, rowHeight + 4, 10, 10);
        gr.setClip(0, 0, screenWidth, screenHeight);

        textStartY += 2;
        int textStartX = blockStartX + 2;
        // row1Y to row3Y record the screen y of the hole-number, data and par rows for
        // paintScorecard.
        row1Y = textStartY;
        smallFont.draw(gr, mobile.localization.getString(111), textStartX, textStartY - 16, 2048);
        textStartY += rowHeight + 4;
        row2Y = textStartY;
        bodyFont.draw(gr, mobile.localization.getString(122), textStartX, textStartY - 16, 2048);
        textStartY += rowHeight + 4;
        row3Y = textStartY;
        
        gr.setColor(13291477);
        bodyFont.draw(gr, mobile.localization.getString(110), textStartX, textStartY - 18, 2048);
        for(int i = 0; i < pageRows; i++)
        {
            textStartY += rowHeight + 4;
            if(i % 2 != 0)
                gr.fillRect(panelX + 2, textStartY - 1, cardWidth - 4, rowHeight + 4);
        }

        // Padding stays zero while measuring and drawing here and is set back to 2 before
        // returning, because these font objects are the ones Mobile holds.
        smallFont.setPadding(2);
        bodyFont.setPadding(2);

        int totalH = listHeight + gap + headerHeight + 4;
        // Copies only the band starting at panelY with height listHeight + gap + headerHeight + 4;
        // transform 0 leaves it unrotated.
        image = Image.createImage(image, 0, panelY, screenWidth, totalH, 0);

        return image;
    }

    /**
     * Draws one frame: the cached panel band, header, title, player row, hole grid and legend,
     * with every x shifted by scrollOffset. If building the band throws, for example from running
     * out of memory, the frame is skipped and the build is tried again on the next call. While
     * sliding out, the band is rebuilt each frame.
     */
    public final void paintScorecard(Mobile mobile, Graphics graphics)
    {
        if(bgImage == null)
            try
            {
                bgImage = buildBackground(mobile, false);
            }
            catch (Throwable throwable)
            {
                System.gc();
                return;
            }
        // These are recomputed every frame from the fixed base layout, shifted by the current
        // scrollOffset. When idle (offset 0) they stay put.
        iconX = (220 - scoreBottom.getWidth()) / 2 + 6 - scrollOffset;
        logoX = (220 - topBar.getWidth()) / 2 - scrollOffset;
        panelX = (220 - cardWidth) / 2 - scrollOffset;
        rowX = (220 - cardWidth) / 2 + 4 - scrollOffset;
        if(state == 2)
            bgImage = buildBackground(mobile, false);
        paintBackground(graphics, 0);
        smallFont.setPadding(0);
        bodyFont.setPadding(0);
        // Anchor 17 is horizontal centre plus top, so the band sits centred on x 110 at the same y
        // it was cut from.
        graphics.drawImage(bgImage, 110, panelY, 17);
        creationHeader.draw(graphics, 0, 0);

        int textX = (screenWidth - topBar.getWidth()) / 2;
        textX += bodyFont.measureWidth(titleText) / 2;
        textX += logoX;
        bodyFont.draw(graphics, titleText, textX - 22, panelY + 2 + 1 - 7, 4352);

        textX = panelX + cardWidth;
        textX -= 12;
        // The up arrow shows when ranks above are hidden, and the down arrow when ranks below are.
        if(selectedRow > 0)
            arrowUp.draw(graphics, textX, headerY + 10);
        if(selectedRow < holeCount - pageRows)
            arrowDown.drawAligned(graphics, textX, headerY + listHeight, 36);

        // Player table: name, rank, holes played and total
        int currentX = nameX - scrollOffset;
        int currentY = headerY + 8 + rowHeight;
        for(int i = 0; i < pageRows; i++)
        {
            int holeIdx = sortedHoles[selectedRow + i];
            if(holeIdx >= 0)
            {
                StringBuffer optText = mobile.getOptionText(holeIdx);
                int cellW = smallFont.measureWidth(mobile.localization.getString(122)) + 2;
                cells[i].setWidth(cellW);
                cells[i].setMode(1);
                cells[i].draw(graphics, bodyFont, optText, currentX, currentY - 3 - 10, 2048);
                cells[i].setMode(2);

                int x = parColX - scrollOffset;
                textBuf.setLength(0);
                textBuf.append(selectedRow + i + 1);
                int textW = bodyFont.measureWidth(textBuf);
                int colW = smallFont.measureWidth(mobile.localization.getString(268));
                // Centres the value under its header, since the shift applies to the difference;
                // e.g. a 30-wide header and 6-wide text move it right by 12.
                x += colW - textW >> 1;
                bodyFont.draw(graphics, textBuf, x, currentY - 3 - 10, 0);
                x = strokeColX - scrollOffset;
                textBuf.setLength(0);
                textBuf.append(mobile.settings.holesPlayed[holeIdx]);
                textW = bodyFont.measureWidth(textBuf);
                colW = smallFont.measureWidth(mobile.localization.getString(269));
                x += colW - textW >> 1;
                bodyFont.draw(graphics, textBuf, x, currentY - 3 - 10, 0);
                x = totalColX - scrollOffset;
                int score = holeScore(mobile, holeIdx);
                textBuf.setLength(0);
                textBuf.append(score);
                textW = bodyFont.measureWidth(textBuf);
                colW = smallFont.measureWidth(mobile.localization.getString(121));
                x += colW - textW >> 1;
                bodyFont.draw(graphics, textBuf, x, currentY - 3 - 10, 2048);
            }
            currentX = nameX - scrollOffset;
            currentY += rowHeight + 4;
        }

        int zeroW = bodyFont.measureText("0");
        int twoW = bodyFont.measureText("00");
        int threeW = bodyFont.measureText("000");
        int nameW = smallFont.measureWidth(mobile.localization.getString(122));
        int arrowW = arrowLeft.getWidth();
        int holeOffset = nameW + arrowW + 6;
        currentX = rowX + holeOffset - scrollOffset;

        currentY = row1Y;
        int arrowDrawY = currentY + (rowHeight - arrowLeft.getHeight() >> 1);
        int colX = firstRow;
        // Keeps colX + visibleRows within the 18 entries of rowIndices.
        if(colX > 18 - visibleRows)
            colX = 18 - visibleRows;

        FormattedText fontRef = bodyFont;
        int x;
        // Hole numbers
        for(x = 0; x < visibleRows; x++)
        {
            // One- and two-digit hole numbers are centred in a cell as wide as three digits.
            int numberW = rowIndices[colX + x] + 1 > 9 ? twoW : zeroW;
            int numberPad = threeW - numberW >> 1;
            // A left arrow appears before the first column when earlier holes are hidden, and a
            // right arrow after the last column when later ones are.
            if(x == 0 && firstRow > 0)
                arrowLeft.draw(graphics, currentX - arrowW, arrowDrawY - 15);
            int numberX = currentX + numberPad;
            textBuf.setLength(0);
            textBuf.append(rowIndices[colX + x] + 1);
            smallFont.draw(graphics, textBuf, numberX, currentY - 3 - 13, 2048);
            if(x == visibleRows - 1 && firstRow < rowCount - visibleCols)
                arrowRight.draw(graphics, numberX + (numberW + numberPad), arrowDrawY - 15);
            // Each next x is computed from the row start rather than accumulated, so columns stay
            // on a fixed colWidth grid.
            currentX = rowX + holeOffset + (colWidth * (x + 1) - scrollOffset);
        }

        // Hole data
        currentY = row2Y;
        currentX = rowX + holeOffset - scrollOffset;
        for(x = 0; x < visibleRows; x++)
        {
            textBuf.setLength(0);
            int hole = rowIndices[colX + x];
            // The course value for this hole is passed through formatStat with the unit mode and
            // truncated to a short.
            short holeValue = mobile.screenV.screen.screenU[mobile.screenV.screen.owner.settings.courseIndex][hole];
            textBuf.append((short)mobile.screenV.screen.owner.formatStat(holeValue, 0, mobile.screenV.screen.owner.settings.unitMode));
            fontRef.draw(graphics, textBuf, currentX, currentY - 3 - 13, 2048);
            currentX = rowX + holeOffset + (colWidth * (x + 1) - scrollOffset);
        }

        // Par
        currentY = row3Y;
        currentX = rowX + holeOffset - scrollOffset;
        int parPad = threeW - zeroW >> 1;
        for(x = 0; x < visibleRows; x++)
        {
            textBuf.setLength(0);
            // The same per-hole byte that holeScore subtracts as par.
            textBuf.append(mobile.screenV.readByte(rowIndices[colX + x]));
            fontRef.draw(graphics, textBuf, currentX + parPad, currentY - 3 - 15, 2048);
            currentX = rowX + holeOffset + (colWidth * (x + 1) - scrollOffset);
        }

        // Strokes per player and hole
        currentY = row3Y + rowHeight + 4;
        currentX = rowX - scrollOffset;
        for(x = 0; x < pageRows; x++)
        {
            int holeIdx2 = sortedHoles[selectedRow + x];
            if(holeIdx2 >= 0)
            {
                StringBuffer optText = mobile.getOptionText(holeIdx2);
                cells[x].setWidth(nameW + 2);
                cells[x].setMode(1);
                cells[x].draw(graphics, bodyFont, optText, currentX, currentY - 3 - 21, 1);
                cells[x].setMode(2);
                int cellX = rowX + holeOffset - scrollOffset;
                for(int scored = 0; scored < visibleRows; scored++)
                {
                    int holeNumber = rowIndices[colX + scored] + 1;
                    byte played = mobile.settings.strokes[holeIdx2][holeNumber - 1];
                    byte par = mobile.screenV.readByte(holeNumber - 1);
                    // Stops at the first hole past the player's holes played; since the holes are
                    // ascending, every later cell stays empty.
                    if(holeNumber > mobile.settings.holesPlayed[holeIdx2])
                        break;
                    int textSplit;
                    // Two-digit stroke counts are measured, and single digits use the width of
                    // "0", so the number centres in the three-digit cell.
                    if(played > 9)
                    {
                        textBuf.setLength(0);
                        textBuf.append(played);
                        textSplit = bodyFont.measureWidth(textBuf);
                    } else
                    {
                        textSplit = zeroW;
                    }
                    
                    // Only holes off par get a coloured box. A one-stroke hole takes the first
                    // colour pair before the under-par test. The three pairs match the legend keys
                    // drawn below, in the same order.
                    if(played != par)
                    {
                        int fillColor;
                        int outlineColor;
                        if(played == 1)
                        {
                            fillColor = 14862595;
                            outlineColor = 10523653;
                        } else
                        if(played < par)
                        {
                            fillColor = 10454406;
                            outlineColor = 7430747;
                        } else
                        {
                            fillColor = 9739936;
                            outlineColor = 5070440;
                        }
                        graphics.setColor(fillColor);
                        graphics.fillRoundRect(cellX + 1, currentY - 3 - 21, (colWidth - 4) - 3, rowHeight, 5, 5);
                        graphics.setColor(outlineColor);
                        graphics.drawRoundRect(cellX + 1, currentY - 3 - 21, (colWidth - 4) - 4, rowHeight, 5, 5);
                    }
                    textBuf.setLength(0);
                    textBuf.append(played);
                    bodyFont.draw(graphics, textBuf, cellX + (threeW - textSplit >> 1), currentY - 3 - 21, 2048);
                    cellX = rowX + holeOffset + (colWidth * (scored + 1) - scrollOffset);
                }

            }
            currentX = rowX - scrollOffset;
            currentY += rowHeight + 4;
        }

        smallFont.setPadding(2);
        bodyFont.setPadding(2);

        // Legend, slid back and forth when wider than the bar
        Graphics gfx = graphics;
        // Key squares are 4 pixels smaller than the legend row, and each key takes 2 extra pixels
        // before its label.
        int totalW = gap - 4;
        int keyW = totalW + 2;
        int legendTotalW = keyW * 3 + 
                            smallFont.measureWidth(mobile.localization.getString(123)) + 
                            smallFont.measureWidth(mobile.localization.getString(379)) + 
                            smallFont.measureWidth(mobile.localization.getString(380));
        
        int barX = Math.max(2, iconX);
        // Room left between the logo and the card's right edge; half of it separates each label
        // from the next key, or 2 pixels when nothing is left.
        int spare = iconX + cardWidth - (barX + scoreLogo.getWidth()) - 1 - legendTotalW - 6;
        int gap0;
        if(spare < 0)
        {
            gap0 = 2;
        } else
        {
            gap0 = spare / 2;
        }
        // slideOffset shifts the whole legend when it overflows the bar.
        int keyX = barX + scoreLogo.getWidth() + 2 + slideOffset - 1;
        int rowTop = footerY + (gap - totalW >> 1);
        
        scoreBottom.draw(gfx, iconX - 7, rowTop + 10);
        // Clips to the bar so a sliding legend is cut at its edges; the clip is reset before the
        // logo is drawn.
        gfx.setClip(iconX - 7, 0, scoreBottom.getWidth(), screenHeight);

        // The legend overflows when it is wider than the space right of the logo; otherwise the
        // slide is reset.
        if(iconX + cardWidth - (barX + scoreLogo.getWidth()) - legendTotalW < 0)
            overflowing = true;
        else
        {
            overflowing = false;
            slideOffset = 0;
        }
        
        // Back-and-forth scroll. Moving right, the offset grows until the legend starts past the
        // logo, then pauses for 12 frames. It then reverses and shrinks the offset until the
        // legend's end is inside the bar, and pauses again.
        if(overflowing)
        {
            if(slideBack)
            {
                if(keyX + legendTotalW < iconX + cardWidth - 6)
                {
                    if(slideTimer > 10)
                    {
                        slideBack = false;
                        slideTimer = 0;
                    } else
                    {
                        slideTimer++;
                    }
                } else
                {
                    slideOffset--;
                }
            } else
            {
                if(keyX > barX + scoreLogo.getWidth() + 2)
                {
                    if(slideTimer > 10)
                    {
                        slideBack = true;
                        slideTimer = 0;
                    } else
                    {
                        slideTimer++;
                    }
                } else
                {
                    slideOffset++;
                }
            }
        }
        
        rowTop++;
        int legendY = rowTop + (gap - (smallFont.getCharHeight() >> 1) - 2) + 10;
        int keyY = rowTop + (gap - totalW >> 1) + 10;
        int col1B = 14862595;
        int col2B = 10523653;
        gfx.setColor(col1B);
        gfx.fillRoundRect(keyX, keyY, totalW, totalW + 1, 5, 5);
        gfx.setColor(col2B);
        gfx.drawRoundRect(keyX, keyY, totalW, totalW, 5, 5);
        keyX += keyW;
        bodyFont.draw(gfx, mobile.localization.getString(123), keyX, legendY, 2048);
        keyX = keyX + (gap0 + smallFont.measureWidth(mobile.localization.getString(123)) - 1);
        int col3B = 10454406;
        int col4B = 7430747;
        gfx.setColor(col3B);
        gfx.fillRoundRect(keyX, keyY, totalW, totalW + 1, 5, 5);
        gfx.setColor(col4B);
        gfx.drawRoundRect(keyX, keyY, totalW, totalW, 5, 5);
        keyX += keyW;
        bodyFont.draw(gfx, mobile.localization.getString(379), keyX, legendY, 2048);
        keyX = keyX + (gap0 + smallFont.measureWidth(mobile.localization.getString(379)) - 1);
        int col5B = 9739936;
        int col6B = 5070440;
        gfx.setColor(col5B);
        gfx.fillRoundRect(keyX, keyY, totalW, totalW + 1, 5, 5);
        gfx.setColor(col6B);
        gfx.drawRoundRect(keyX, keyY, totalW, totalW, 5, 5);
        bodyFont.draw(gfx, mobile.localization.getString(380), keyX + keyW, legendY, 2048);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        // Drawn after the clip reset and after the keys, so the logo covers legend text that
        // slides under it.
        scoreLogo.draw(gfx, barX - scrollOffset, footerY + 2 - (scoreLogo.getHeight() - gap >> 1) + 10);
    }

    /**
     * Sums strokes minus par over the collected holes in ascending order, stopping at the first
     * hole index not below the player's holes played. E.g. 5 and 3 strokes on two par-4 holes give
     * 0; a negative result means under par.
     */
    private int holeScore(Mobile mobile, int index)
    {
        int score = 0;
        for(int i = 0; i < rowCount; i++)
        {
            if(rowIndices[i] >= mobile.settings.holesPlayed[index])
                break;
            score += mobile.settings.strokes[index][rowIndices[i]] - mobile.screenV.readByte(rowIndices[i]);
        }

        return score;
    }

    /**
     * menuBg is drawn without a null check, so loadResources must have succeeded first.
     */
    public final void paintBackground(Graphics g, int bgType)
    {
        System.out.println("checking background image menu_bg");
        menuBg.draw(g, 0, 0);
    }

    /**
     * Zero-based hole numbers filled by collectRows; only the first rowCount entries are valid.
     */
    private int[] rowIndices = new int[18]; 
    private byte rowCount;           
    /**
     * Set when a slide-out finishes in updateScroll, and cleared by setState 0 or 1.
     */
    public boolean wrapPending;
    /**
     * Legend shift in pixels, driven by the back-and-forth scroll in paintScorecard and reset to 0
     * whenever the legend fits.
     */
    private int slideOffset = 0;           
    private boolean overflowing = false;         
    /**
     * True while the legend is moving left toward its end.
     */
    private boolean slideBack = false;        
    /**
     * Frames spent paused at one end of the legend scroll.
     */
    private int slideTimer = 0;            
}
