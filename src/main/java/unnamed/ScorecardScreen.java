/*
 * Draws a scorecard screen that compares each player's strokes with par, hole by hole, on a
 * 240x320 display. It has a standings table (name, position, holes played, total against par), a
 * grid of hole numbers, hole values, pars and per-hole strokes, and a colour legend in the footer.
 * prepare loads assets and fills columnIds and rowIds from the hole and player bitmasks in the
 * game state, with rows sorted by score. render then dispatches on screenMode: mode 1 draws
 * nothing, mode 5 draws a hole-information popup, and any other mode draws the scorecard. Static
 * panels are rendered once into the cached snapshot image, and each frame draws the changing text
 * over it, shifted by slideOffset, which setState and updateSlide animate.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout fields are written by buildSnapshot and read by paintContent and paintButtons, so the
 * first paintContent after prepare must build the snapshot before any position is meaningful.
 */
public final class ScorecardScreen implements SoundPaths {
    // ===== Constants =====
    public static final int MAX_ROWS    = 6;
    /**
     * Number of holes tested in holeMask (bits 0 to 17); also the capacity of columnIds.
     */
    public static final int MAX_COLS    = 18;

    /**
     * Set only in the constructor; font areas and popup centring use these, while most scorecard
     * drawing uses the literal 240 and 320.
     */
    public int screenWidth;
    public int screenHeight;

    // ===== Assets =====
    private ImageSprite skLine;
    private ImageSprite arrowLeft, arrowRight, arrowDown, arrowUp;
    private ImageSprite topBar;
    private ImageSprite logo;
    private ImageSprite bottomBar;
    private ImageSprite header;
    private ImageSprite reserveImage;

    private Font menuFont;
    private Font headingFont;
    private Font glyphFont;

    public ImageSprite background;

    // ===== Layout state =====
    public int slideOffset;
    /**
     * Computed by buildSnapshot only while snapshot is null; paintContent shifts these by
     * slideOffset on entry and adds it back on exit, so between frames they hold the unshifted
     * layout.
     */
    private int headerX, topBarX, panelX, contentX;
    private int panelY, contentY, footerY;
    /**
     * Left x of the four standings header labels; the per-player values are centred under the
     * label that starts at each.
     */
    private int column1X, column2X, column3X, column4X;
    /**
     * Baselines of the three grid header lines: hole numbers, hole values and pars.
     */
    private int labelY, levelY, valueY;

    /**
     * maxColumnsFit is how many hole columns of rowSpacing pixels fit beside the name label;
     * visibleColumns is that value capped by columnCount.
     */
    private int fontHeight, maxColumnsFit, visibleColumns;
    /**
     * Despite its name, rowSpacing is the horizontal pitch of one hole column: the width of "000"
     * plus 4 pixels.
     */
    private int rowSpacing, listHeight;
    private int leftPadding, padding;
    private int panelWidth;
    /**
     * rowsPerPage ends between 1 and 3 once buildSnapshot runs; columnsPerPage equals
     * maxColumnsFit and bounds columnOffset.
     */
    public int rowsPerPage, columnsPerPage;

    /**
     * Cropped image of the static scorecard parts; null means paintContent rebuilds layout and
     * image on its next call.
     */
    public Image snapshot;

    // ===== Data =====
    private StringBuffer textBuffer = new StringBuffer(26);
    private StringBuffer upperText;
    /**
     * Zero-based hole indices whose holeMask bit is set, in ascending order; only the first
     * columnCount entries are valid.
     */
    private int[] columnIds = new int[MAX_COLS];
    public byte columnCount;
    /**
     * Player indices ordered by score; only the first rowCount entries are valid.
     */
    private int[] rowIds = new int[MAX_ROWS];
    public byte rowCount;

    // ===== Marquee =====
    private int marqueeOffset = 0;
    /**
     * Footer legend marquee: marqueeOffset shifts the legend, marqueeReverse picks the direction,
     * and marqueeTicks counts pause frames at each end.
     */
    private boolean marqueeActive = false;
    private boolean marqueeReverse = false;
    private int marqueeTicks = 0;

    /**
     * Rebuilt with rowsPerPage entries by every buildSnapshot, so it stays null until the first
     * snapshot.
     */
    public ScrollingLabel[] rowViews;
    /**
     * columnOffset indexes columnIds and rowOffset indexes rowIds for the first entry shown on the
     * page.
     */
    public int columnOffset;
    public int rowOffset;

    /**
     * 0 slides the content in, 1 is at rest, 2 slides it out; scrollFinished turns true once a
     * slide-out completes.
     */
    public int state;
    public boolean scrollFinished;

    public ScorecardScreen() {
        screenWidth = 240;
        screenHeight = 320;
    }

    // ================================================================
    // Rendering
    // ================================================================

    public final void render(Mobile ctx, Graphics graphics, boolean isPopup) {
        // Returns without drawing while there is no game state or any needed asset is missing;
        // loadAssets only loads fields still null, so later frames retry.
        if (ctx.gameState == null) return;
        if (!loadAssets(ctx.gameState.screenMode)) return;

        // Mode 1 loads only the shared fonts, the background and the sk_line image, then draws
        // nothing.
        if (ctx.gameState.screenMode == 1) return;

        if (ctx.gameState.screenMode == 5) {  // popup
            paintPopup(ctx, graphics, isPopup);
            return;
        }

        paintContent(ctx, graphics);
    }

    // ================================================================
    // State
    // ================================================================

    public final void setState(int val) {
        // Each state seeds slideOffset for updateSlide: panelWidth to halve down to zero, -1 to
        // multiply outward, or 0 for no shift.
        state = val;
        if (state == 0) {
            slideOffset = panelWidth;
            scrollFinished = false;
            // Resets each row label that has been built, at most three.
            for (int i = 0; rowViews != null && i < rowViews.length; i++) rowViews[i].reset();
        } else if (state == 2) {
            slideOffset = -1;
        } else if (state == 1) {
            slideOffset = 0;
            scrollFinished = false;
        }
    }

    /**
     * Called once per tick. Sliding in from a panelWidth of 200 gives 100, 50, 25, 12, 6, 3, 1, 0,
     * and the call after reaching 0 switches to state 1. Sliding out gives -1, -4, -16, -64, -256
     * and stops once the offset is at or below -panelWidth. Since the shift is subtracted from x
     * positions, content moves right.
     */
    public final void updateSlide() {
        if (state == 0) {
            if (slideOffset != 0) slideOffset >>= 1;
            else state = 1;
        }
        if (state == 2) {
            if (slideOffset > -panelWidth) slideOffset <<= 2;
            else { state = 1; scrollFinished = true; }
        }
    }

    // ================================================================
    // Scroll
    // ================================================================

    public final void scrollLeft() {
        // Stops at the first column.
        if (--columnOffset < 0) columnOffset = 0;
    }

    public final void scrollRight() {
        // The upper bound is columnCount minus columnsPerPage; with 18 columns and 5 per page, the
        // largest offset is 13. When fewer columns exist than fit, that bound is negative and the
        // next line pins the offset to 0.
        if (++columnOffset > columnCount - columnsPerPage) columnOffset = columnCount - columnsPerPage;
        if (columnOffset < 0) columnOffset = 0;
    }

    public final void scrollUp() {
        // Stops at the first row.
        if (--rowOffset < 0) rowOffset = 0;
    }

    public final void scrollDown() {
        // Same clamping as scrollRight, applied to rows: with 4 rows and 3 per page, rowOffset
        // never exceeds 1.
        if (++rowOffset > rowCount - rowsPerPage) rowOffset = rowCount - rowsPerPage;
        if (rowOffset < 0) rowOffset = 0;
    }

    // ================================================================
    // Data collection
    // ================================================================

    private void collectColumns(Mobile ctx) {
        // A holeMask of binary 101 yields columnIds {0, 2} and columnCount 2.
        columnCount = 0;
        for (int i = 0; i < MAX_COLS; i++) {
            if ((ctx.gameState.holeMask & (1 << i)) != 0)
                columnIds[columnCount++] = i;
        }
    }

    private void collectRows(Mobile ctx) {
        rowCount = 0;
        for (int i = 0; i < MAX_ROWS; i++) {
            // Slot 5 is tested only when it is the current player; otherwise the loop index moves
            // past it.
            if (i == 5 && ctx.gameState.currentPlayer != 5) i++;
            if ((ctx.gameState.playerMask & (1 << i)) != 0) rowIds[rowCount++] = i;
        }
        // Totals come from sumBefore, which walks columnIds, so collectColumns must run before
        // this; prepare keeps that order.
        int[] scores = new int[MAX_ROWS];
        for (int i = 0; i < rowCount; i++)
            scores[rowIds[i]] = sumBefore(ctx, rowIds[i]);
        // Exchange sort, ascending, so the lowest total against par comes first. On a tie, the
        // current player moves ahead when it is the later of the two. With totals +2 for player 0
        // and -1 for player 3, the order becomes 3, 0.
        for (int i = 0; i < rowCount; i++) {
            for (int j = i + 1; j < rowCount; j++) {
                if (scores[rowIds[i]] > scores[rowIds[j]] ||
                    (rowIds[j] == ctx.gameState.currentPlayer && scores[rowIds[i]] == scores[rowIds[j]])) {
                    int tmp = rowIds[i];
                    rowIds[i] = rowIds[j];
                    rowIds[j] = tmp;
                }
            }
        }
    }

    /**
     * Takes a 1-based rank, re-sorts rows from current game state, and clamps the rank into
     * 1..rowCount; 0 becomes rank 1, and 9 with four rows becomes rank 4. At least one row must be
     * set in playerMask.
     */
    public final int getRowAt(Mobile ctx, int index) {
        collectRows(ctx);
        if (index < 1) index = 1;
        if (index > rowCount) index = rowCount;
        return rowIds[index - 1];
    }

    /**
     * Bitmask of every player tied with the leader. Sorted totals -2, -2, 0 for players 3, 1, 0
     * give bits 3 and 1, which is 0b1010. The loop stops at the first differing total, and no rows
     * gives 0.
     */
    public final short getSameValueMask(Mobile ctx) {
        collectRows(ctx);
        short mask = 0;
        int prev = 0;
        for (int i = 0; i < rowCount; i++) {
            int sc;
            if (i == 0) {
                mask |= 1 << rowIds[i];
                prev = sc = sumBefore(ctx, rowIds[i]);
            } else {
                sc = sumBefore(ctx, rowIds[i]);
                if (sc == prev) mask |= 1 << rowIds[i];
                else break;
            }
        }
        return mask;
    }

    // ================================================================
    // Asset loading
    // ================================================================

    private static boolean isRegularMode(int mode) {
        // Modes 1 and 5 need only the fonts, the background and sk_line; every other mode needs
        // the scorecard images and glyphFont.
        return mode != 1 && mode != 5;
    }

    /**
     * Loads each asset once and keeps it, returning false at the first one missing so the caller
     * skips drawing. Fonts are taken from the shared Mobile instance and sized to the screen only
     * when first assigned.
     */
    private boolean loadAssets(int mode) {
        Mobile ctx = Mobile.getInstance();
        if (menuFont == null) {
            menuFont = ctx.primaryFont;
            if (menuFont == null) return false;
            menuFont.setArea(screenWidth, screenHeight);
        }
        if (headingFont == null) {
            headingFont = ctx.secondaryFont;
            if (headingFont == null) return false;
            headingFont.setArea(screenWidth, screenHeight);
        }
        if (background == null) {
            background = (ImageSprite) ResourceManager.load(
                ResourceManager.imageCache, "menu_bg.raw");
            if (background == null) return false;
        }
        if (isRegularMode(mode)) {
            if (arrowLeft == null) {
                arrowLeft = (ImageSprite) ResourceManager.load(
                    ResourceManager.imageCache, "arwl.raw");
                if (arrowLeft == null) return false;
            }
            if (topBar == null) {
                topBar = (ImageSprite) ResourceManager.load(
                    ResourceManager.imageCache, "topbar.raw");
                if (topBar == null) return false;
            }
            if (arrowRight == null) {
                arrowRight = (ImageSprite) ResourceManager.load(
                    ResourceManager.imageCache, "arwr.raw");
                if (arrowRight == null) return false;
            }
            if (arrowDown == null) {
                arrowDown = (ImageSprite) ResourceManager.load(
                    ResourceManager.imageCache, "arwd.raw");
                if (arrowDown == null) return false;
            }
            if (arrowUp == null) {
                arrowUp = (ImageSprite) ResourceManager.load(
                    ResourceManager.imageCache, "arwu.raw");
                if (arrowUp == null) return false;
            }
            if (logo == null) {
                logo = (ImageSprite) ResourceManager.load(
                    ResourceManager.imageCache, "scorecard_logo.raw");
                if (logo == null) return false;
            }
            if (bottomBar == null) {
                bottomBar = (ImageSprite) ResourceManager.load(
                    ResourceManager.imageCache, "scorecard_bot.raw");
                if (bottomBar == null) return false;
            }
            if (header == null) {
                header = (ImageSprite) ResourceManager.load(
                    ResourceManager.imageCache, "creation_header.raw");
                if (header == null) return false;
            }
            // glyphFont is built here from a palette read from /pal.bin and a character list, not
            // taken from the Mobile instance, and only in regular modes.
            if (glyphFont == null) {
                byte[] pal = ImageSprite.readPalette(
                    ByteReader.readResource("/pal.bin"), 53);
                String charSet = "!\"#$%'.;0123456789ABCDEFGH" +
                    "IJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
                    ",:-()`=*/?\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca" +
                    "\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9" +
                    "\u00ea\u00cc\u00cd\u00ce\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9" +
                    "\u00fa\u00fb\u00fc&@+<>[]_{}\\^\u00a9\u00ae\u2122" +
                    "\u00e2\u00eb\u00ef'\u00da";
                glyphFont = new Font("font", charSet, 1, pal);
                if (glyphFont == null) return false;
                glyphFont.alignMode = 0;
            }
        } else {
            if (skLine == null) {
                skLine = (ImageSprite) ResourceManager.load(
                    ResourceManager.imageCache, "sk_line.raw");
                if (skLine == null) return false;
            }
        }
        return true;
    }

    // ================================================================
    // Prepare
    // ================================================================

    public final boolean prepare(Mobile ctx) {
        // The order matters. Assets must exist before buildSnapshot measures them. Clearing
        // snapshot forces a fresh layout on the next paint. collectColumns precedes collectRows
        // because row totals read columnIds. visibleColumns here uses the previous columnCount,
        // and buildSnapshot recomputes it.
        System.gc();
        if (!loadAssets(ctx.gameState.screenMode)) return false;
        visibleColumns = Math.min(columnCount, maxColumnsFit);
        StringBuffer title = ctx.strings.get(getTitleId(ctx));
        upperText = new StringBuffer(title.toString().toUpperCase());
        snapshot = null;
        // Enters the rest state directly, with no slide-in.
        setState(1);
        collectColumns(ctx);
        collectRows(ctx);
        System.gc();
        return true;
    }

    public final void releaseAssets() {
        // Only images are released; fields are nulled so the next loadAssets reloads them, while
        // the two shared fonts and glyphFont are kept.
        unloadImages();
    }

    // ================================================================
    // Internal
    // ================================================================

    private void scrollColumnTo(Mobile ctx) {
        for (int i = 0; i < columnCount; i++) {
            if (ctx.gameState.getCurrentHole() == columnIds[i] + 1) {
                columnOffset = i - 1;
                if (columnOffset > columnCount - columnsPerPage)
                    columnOffset = columnCount - columnsPerPage;
                if (columnOffset < 0) columnOffset = 0;
                break;
            }
        }
    }

    /**
     * Puts the current player's row at the top of the page, clamped so the page stays full: with 4
     * rows, 3 per page and the current player at index 3, the offset drops from 3 to 1.
     */
    private void scrollRowTo(Mobile ctx) {
        for (int i = 0; i < rowCount; i++) {
            if (ctx.gameState.currentPlayer == rowIds[i]) {
                rowOffset = i;
                if (rowOffset > rowCount - rowsPerPage)
                    rowOffset = rowCount - rowsPerPage;
                if (rowOffset < 0) rowOffset = 0;
                break;
            }
        }
    }

    private void unloadImages() {
        ResourceManager.release(arrowLeft);
        ResourceManager.release(topBar);
        ResourceManager.release(arrowRight);
        ResourceManager.release(arrowDown);
        ResourceManager.release(arrowUp);
        ResourceManager.release(skLine);
        ResourceManager.release(background);
        ResourceManager.release(logo);
        ResourceManager.release(bottomBar);
        ResourceManager.release(header);
        ResourceManager.release(reserveImage);
        arrowLeft = topBar = arrowRight = arrowDown = arrowUp = skLine = null;
        background = logo = bottomBar = header = reserveImage = null;
    }

    // ================================================================
    // buildSnapshot — renders entire static scorecard to a cached Image
    // ================================================================

    private Image buildSnapshot(Mobile ctx, boolean isPopup) {
        // 1. Font setup
        menuFont.alignMode = 0;
        headingFont.alignMode = 0;

        // 2. Column/row sizing
        panelWidth = 10 + menuFont.stringWidth(ctx.strings.get(122)) + (arrowLeft.width << 1);
        rowSpacing = menuFont.textWidth("000") + 4;
        maxColumnsFit = (240 - panelWidth - 8 - arrowUp.width) / rowSpacing;
        visibleColumns = Math.min(columnCount, maxColumnsFit);
        columnsPerPage = maxColumnsFit;
        panelWidth += maxColumnsFit * rowSpacing;
        rowsPerPage = 1;

        fontHeight = menuFont.height;
        leftPadding = fontHeight + 4;
        padding = leftPadding;
        // Starts as the height of six rows; the line after the extra-row calculation grows it for
        // the pages actually shown.
        listHeight = 4 + (fontHeight + 4) * MAX_ROWS;

        // With a font height of 10 and a 40-pixel header: 320 - 14 - 14 - 88 - 40 - 18 = 146 free
        // pixels, which is 10 more rows of 14 pixels.
        int freeSpace = 320 - leftPadding - padding - listHeight - header.height - 18;
        if (isPopup)
            freeSpace -= ctx.hud.bar.height;
        int splitRows = freeSpace / (fontHeight + 4);
        // Rounds odd counts down because each extra row per page costs two lines, one in the
        // standings table and one in the stroke grid; 10 extra lines allow 5 more rows, later
        // capped by rowCount and 3.
        if (splitRows > 1 && splitRows % 2 != 0) splitRows--;

        rowsPerPage += splitRows >> 1;
        rowsPerPage = Math.min(rowsPerPage, rowCount);
        // There are never more than 3 rows per page, and rowViews is sized from this value.
        rowsPerPage = Math.min(rowsPerPage, 3);
        listHeight += (rowsPerPage - 1) * (fontHeight + 4) * 2;

        // 3. Scroll to the current hole and player
        scrollColumnTo(ctx);
        scrollRowTo(ctx);

        // 4. Compute screen positions
        if (snapshot == null) {
            headerX = ((240 - bottomBar.width) / 2) + 6;
            topBarX = (240 - topBar.width) / 2;
            panelX = (240 - panelWidth) / 2;
            contentX = panelX + 4;
        }
        panelY = (320 - header.height - ctx.footer.height
            - fontHeight - 4 - listHeight) >> 1;
        contentY = panelY + leftPadding + 2 + 5;
        footerY = contentY + listHeight + 2;

        // 5. Row label widths
        int colMaxWidth = (panelWidth - 10) / 4;
        rowViews = new ScrollingLabel[rowsPerPage];
        for (int i = 0; i < rowsPerPage; i++) {
            rowViews[i] = new ScrollingLabel();
            rowViews[i].setMaxWidth(colMaxWidth);
        }

        // 6. Draw everything to offscreen Image
        Image target = Image.createImage(240, 320);
        Graphics g = target.getGraphics();

        // Background
        paintBackground(g, 0);
        g.setClip(0, 0, 240, 320);

        // Top bar
        topBar.draw(g, topBarX, panelY);

        // Panel background
        g.setColor(0xDBE0E3);
        g.fillRoundRect(panelX, contentY, panelWidth - 1, listHeight + 2, 10, 10);
        g.setColor(0x7D7D7B);
        g.drawRoundRect(panelX, contentY, panelWidth - 1, listHeight + 2, 10, 10);

        // Header row
        Font ufont = menuFont;
        int hdrY = contentY + 2;
        int hdrX = panelX + 2;
        // Whatever width the four labels leave is split into three equal gaps: on a 216-pixel
        // panel, 208 minus 140 pixels of labels leaves 68, a gap of 22.
        int useableWidth = panelWidth - 8;
        useableWidth -= ufont.stringWidth(ctx.strings.get(50));
        useableWidth -= ufont.stringWidth(ctx.strings.get(268));
        useableWidth -= ufont.stringWidth(ctx.strings.get(269));
        useableWidth -= ufont.stringWidth(ctx.strings.get(121));
        int gap = useableWidth / 3;

        g.setColor(0x547E9C);
        g.fillRoundRect(hdrX, hdrY, panelWidth - 4, fontHeight + 4, 10, 10);
        g.setClip(0, 0, 240, 320);
        hdrY += 2;
        hdrX += 2;
        // Each label's x is stored before drawing so the per-player values can be centred under
        // it.
        column1X = hdrX;
        ufont.drawString(g, ctx.strings.get(50), hdrX, hdrY, 0x800);
        hdrX += ufont.stringWidth(ctx.strings.get(50)) + gap;
        column2X = hdrX;
        ufont.drawString(g, ctx.strings.get(268), hdrX, hdrY, 0x800);
        hdrX += ufont.stringWidth(ctx.strings.get(268)) + gap;
        column3X = hdrX;
        ufont.drawString(g, ctx.strings.get(269), hdrX, hdrY, 0x800);
        hdrX += ufont.stringWidth(ctx.strings.get(269)) + gap;
        column4X = hdrX;
        ufont.drawString(g, ctx.strings.get(121), hdrX, hdrY, 0x800);
        ufont.stringWidth(ctx.strings.get(121));

        // Alternate row shading (static rows)
        g.setColor(0xCACFD5);
        // Odd rows are shaded; hdrY advances one row pitch per row, ending at the last row's top.
        for (int ri = 0; ri < rowsPerPage; ri++) {
            hdrY += fontHeight + 4;
            if (ri % 2 != 0)
                g.fillRect(panelX + 2, hdrY, panelWidth - 4, fontHeight + 4);
        }

        // Hole labels header
        hdrY += fontHeight + 6;
        hdrX = panelX + 2;
        ufont = headingFont;
        g.setColor(0x547E9C);
        g.fillRoundRect(hdrX, hdrY, panelWidth - 4, fontHeight + 4, 10, 10);
        g.setClip(0, 0, 240, 320);
        hdrY += 2;
        hdrX += 2;
        // The three grid header lines are recorded one row pitch apart so paintContent can draw
        // hole numbers, hole values and pars on them.
        labelY = hdrY;
        menuFont.drawString(g, ctx.strings.get(111), hdrX, hdrY, 0x800);
        hdrY += fontHeight + 4;
        levelY = hdrY;
        ufont.drawString(g, ctx.strings.get(122), hdrX, hdrY, 0x800);
        hdrY += fontHeight + 4;
        valueY = hdrY;
        g.setColor(0xCACFD5);
        g.drawRect(-2, -2, 1, 1);
        g.fillRect(panelX + 2, hdrY - 1, panelWidth - 4, fontHeight + 4);
        ufont.drawString(g, ctx.strings.get(110), hdrX, hdrY, 0x800);

        // Hole card grid shading (static)
        for (int ri = 0; ri < rowsPerPage; ri++) {
            hdrY += fontHeight + 4;
            if (ri % 2 != 0)
                g.fillRect(panelX + 2, hdrY - 1, panelWidth - 4, fontHeight + 4);
        }

        // Reset font formats
        menuFont.alignMode = 2;
        headingFont.alignMode = 2;

        // The crop starts at panelY, and paintContent draws the band back at panelY, so drawn
        // pixels and overlay coordinates line up.
        int imgHeight = leftPadding + listHeight + padding + 4;
        return Image.createImage(target, 0, panelY, 240, imgHeight, 0);
    }

    // ================================================================
    // paintContent — orchestrates paint sections
    // ================================================================

    public final void paintContent(Mobile ctx, Graphics g) {
        // Build snapshot on first frame, paint dynamic overlays each frame

        // 1. Build snapshot if not yet built
        if (snapshot == null) {
            // Any failure while building, such as running out of memory for the offscreen image,
            // leaves snapshot null and skips this frame. The next frame then tries again after a
            // collection.
            try {
                // Built with isPopup false, so the HUD bar height is not taken off the free space.
                snapshot = buildSnapshot(ctx, false);
            } catch (Throwable t) {
                System.gc();
                return;
            }
        }

        // 2. Apply the slide offset to the positions
        headerX -= slideOffset;
        topBarX -= slideOffset;
        panelX -= slideOffset;
        contentX -= slideOffset;

        // 3. Rebuild while sliding out (state 2)
        if (state == 2)
            snapshot = buildSnapshot(ctx, false);

        // 4. Blit background
        paintBackground(g, 0);

        // 5. Font alignment for direct drawing
        menuFont.alignMode = 0;
        headingFont.alignMode = 0;

        // Draw snapshot at slide-in position
        g.drawImage(snapshot, 120, panelY, 17);

        // 8. Small overlays
        header.draw(g, 0, 0);

        // 9. Header title
        headingFont.drawString(g, upperText,
            ((240 - topBar.width) / 2) + (headingFont.stringWidth(upperText) / 2) + topBarX,
            panelY + 2 + 1, 4096 + 256);

        // 10. Up/down arrows (real-time state)
        int arrowX = panelX + panelWidth - 12;
        if (rowOffset > 0)
            arrowUp.draw(g, arrowX, contentY + 24);
        if (rowOffset < rowCount - rowsPerPage)
            arrowDown.drawAligned(g, arrowX, contentY + listHeight, 32 + 4);

        // 11. Player rows
        int dynX = column1X - slideOffset;
        int dynY = contentY + 4 + 4 + fontHeight;
        int textAreaWidth = menuFont.stringWidth(ctx.strings.get(122)) + 2;
        for (int i = 0; i < rowsPerPage; i++) {
            int player = rowIds[rowOffset + i];
            if (player >= 0) {
                StringBuffer name = ctx.getPlayerName(player);
                rowViews[i].setMaxWidth(textAreaWidth);
                rowViews[i].setAlignment(1);
                if (ctx.gameState.currentPlayer == player) { }
                Font ufont = headingFont;
                // The ScrollingLabel limits the name to the width of the name label plus 2 pixels.
                rowViews[i].drawText(g, ufont, name, dynX, dynY, 0x800);
                rowViews[i].setAlignment(2);

                // Position
                int hx = column2X - slideOffset;
                textBuffer.setLength(0);
                // The position is the row's sorted rank, 1-based, so tied players still get
                // different numbers.
                textBuffer.append(rowOffset + i + 1);
                int textW = headingFont.stringWidth(textBuffer);
                // Java subtracts before shifting, so this is half of label width minus text width:
                // a 40-pixel label and 12-pixel text move the value 14 pixels right.
                hx += (menuFont.stringWidth(ctx.strings.get(268)) - textW >> 1);
                ufont.drawString(g, textBuffer, hx, dynY, 0);

                // Holes played
                int px = column3X - slideOffset;
                textBuffer.setLength(0);
                textBuffer.append(ctx.gameState.holesPlayed[player]);
                int ptW = headingFont.stringWidth(textBuffer);
                px += (menuFont.stringWidth(ctx.strings.get(269)) - ptW >> 1);
                ufont.drawString(g, textBuffer, px, dynY, 0);

                // Total score
                int tx = column4X - slideOffset;
                int score = sumBefore(ctx, player);
                textBuffer.setLength(0);
                textBuffer.append(score);
                int totalW = headingFont.stringWidth(textBuffer);
                tx += (menuFont.stringWidth(ctx.strings.get(121)) - totalW >> 1);
                ufont.drawString(g, textBuffer, tx, dynY, 0x800);
            }
            dynX = column1X - slideOffset;
            dynY += fontHeight + 4;
        }

        // 12. Hole numbers and column scroll arrows
        int digitSmall = headingFont.textWidth("0");
        int digitLarge = headingFont.textWidth("00");
        int hole3 = headingFont.textWidth("000");
        // The first column starts after the name label, the left arrow and 6 pixels of margin;
        // each later column sits rowSpacing further right, as the loop recomputes.
        int xStart = contentX + menuFont.stringWidth(ctx.strings.get(122)) + arrowLeft.width + 2 + 4 - slideOffset;
        int arrowY = labelY + (fontHeight - arrowLeft.height >> 1);
        int firstCol = columnOffset;
        // Keeps firstCol + visibleColumns within the 18 entries of columnIds.
        if (firstCol > MAX_COLS - visibleColumns)
            firstCol = MAX_COLS - visibleColumns;
        Font ufont = headingFont;
        for (int i = 0; i < visibleColumns; i++) {
            // Hole numbers 10 and above use the two-digit width; with 18 holes at most, no number
            // needs three digits.
            int width = (columnIds[firstCol + i] + 1 > 9) ? digitLarge : digitSmall;
            int pad = hole3 - width >> 1;
            // The left arrow sits before the first column when columns are scrolled off to the
            // left; the right arrow follows the last one while more columns remain.
            if (i == 0 && columnOffset > 0)
                arrowLeft.draw(g, xStart - arrowLeft.width, arrowY);
            int hx = xStart + pad;
            textBuffer.setLength(0);
            textBuffer.append(columnIds[firstCol + i] + 1);
            menuFont.drawString(g, textBuffer, hx, labelY, 0x800);
            if (i == visibleColumns - 1 && columnOffset < columnCount - columnsPerPage)
                arrowRight.draw(g, hx + width + pad, arrowY);
            xStart = contentX + menuFont.stringWidth(ctx.strings.get(122)) + arrowLeft.width + 2
                + (rowSpacing * (i + 1)) - slideOffset + 4;
        }

        // 13. Hole value row
        int levelRow = levelY;
        int levelX = contentX + menuFont.stringWidth(ctx.strings.get(122)) + arrowLeft.width + 2 + 4 - slideOffset;
        // Hole values start at the column's left edge with no centring pad, unlike the hole
        // numbers and pars.
        for (int i = 0; i < visibleColumns; i++) {
            textBuffer.setLength(0);
            textBuffer.append(ctx.course.getHoleValue(columnIds[firstCol + i]));
            ufont.drawString(g, textBuffer, levelX, levelRow, 0x800);
            levelX = contentX + menuFont.stringWidth(ctx.strings.get(122)) + arrowLeft.width + 2
                + (rowSpacing * (i + 1)) - slideOffset + 4;
        }

        // 14. Par row
        int parRow = valueY;
        int parX = contentX + menuFont.stringWidth(ctx.strings.get(122)) + arrowLeft.width + 2 + 4 - slideOffset;
        // One pad serves every par, sized for a single digit.
        int parPad = hole3 - digitSmall >> 1;
        for (int i = 0; i < visibleColumns; i++) {
            int px = parX + parPad;
            textBuffer.setLength(0);
            textBuffer.append(ctx.course.getPar(columnIds[firstCol + i]));
            ufont.drawString(g, textBuffer, px, parRow, 0x800);
            parX = contentX + menuFont.stringWidth(ctx.strings.get(122)) + arrowLeft.width + 2
                + (rowSpacing * (i + 1)) - slideOffset + 4;
        }

        // 15. Score cards (player names + hole scores with color coding)
        int holeRow = valueY + fontHeight + 4;
        int holeX0 = contentX - slideOffset;
        for (int i = 0; i < rowsPerPage; i++) {
            int player = rowIds[rowOffset + i];
            if (player >= 0) {
                StringBuffer name = ctx.getPlayerName(player);
                rowViews[i].setMaxWidth(menuFont.stringWidth(ctx.strings.get(122)) + 2);
                rowViews[i].setAlignment(1);
                if (ctx.gameState.currentPlayer == player) { }
                Font ufontRow = headingFont;
                rowViews[i].drawText(g, ufontRow, name, holeX0, holeRow, 1);
                rowViews[i].setAlignment(2);
                int holeX = contentX + menuFont.stringWidth(ctx.strings.get(122)) + arrowLeft.width + 2 - slideOffset + 4;
                for (int j = 0; j < visibleColumns; j++) {
                    int col = columnIds[firstCol + j];
                    byte score = ctx.gameState.strokes[player][col + 0];
                    byte parVal = ctx.course.getPar(col + 0);
                    // Stops at the first column beyond the holes this player has played: with
                    // holesPlayed 5, holes 1 to 5 are drawn and hole 6 stops the row.
                    if ((col + 1) > ctx.gameState.holesPlayed[player])
                        break;
                    int w;
                    // Only two-digit scores are measured; single digits reuse digitSmall for
                    // centring.
                    if (score > 9) {
                        textBuffer.setLength(0);
                        textBuffer.append(score);
                        w = headingFont.stringWidth(textBuffer);
                    } else {
                        w = digitSmall;
                    }
                    // Strokes equal to par are drawn without a box. A score of 1 gets the first
                    // colour pair, other scores under par the second, and scores over par the
                    // third. paintButtons draws the same three pairs in the same order as the
                    // legend, so both places must change together.
                    if (score != parVal) {
                        int fill = 0, border = 0;
                        if (score == 1) { fill = 0xE2C903; border = 0xA09405; }
                        else if (score < parVal) { fill = 0x9F8586; border = 0x71625B; }
                        else { fill = 0x949EA0; border = 0x4D5E68; }
                        g.setColor(fill);
                        // The outline is one pixel narrower than the fill because drawRoundRect
                        // covers width plus one pixels, so both span rowSpacing - 7 pixels.
                        g.fillRoundRect(holeX + 1, holeRow + 0, rowSpacing - 4 - 3, fontHeight - 0, 5, 5);
                        g.setColor(border);
                        g.drawRoundRect(holeX + 1, holeRow + 0, rowSpacing - 4 - 4, fontHeight - 0, 5, 5);
                    }
                    textBuffer.setLength(0);
                    textBuffer.append(score);
                    ufontRow.drawString(g, textBuffer, holeX + (hole3 - w >> 1), holeRow, 0x800);
                    holeX = contentX + menuFont.stringWidth(ctx.strings.get(122)) + arrowLeft.width + 2
                        + (rowSpacing * (j + 1)) - slideOffset + 4;
                }
            }
            holeX0 = contentX - slideOffset;
            holeRow += fontHeight + 4;
        }

        // Reset font
        menuFont.alignMode = 2;
        headingFont.alignMode = 2;

        // 16. Footer legend
        paintButtons(ctx, g);

        // Restore the unshifted positions for the next frame
        headerX += slideOffset;
        topBarX += slideOffset;
        panelX += slideOffset;
        contentX += slideOffset;
    }

    // ================================================================
    // Title ID
    // ================================================================

    private static short getTitleId(Mobile ctx) {
        // Maps gameType to the string id of the screen title; any value outside 1 to 5 takes the
        // last id.
        switch (ctx.gameState.gameType) {
            case 1: return 431;
            case 2: return 429;
            case 3: return 105;
            case 4: return 106;
            case 5: return 433;
            default: return 104;
        }
    }

    /**
     * Sums strokes minus par over columnIds in order, stopping at the first hole index not below
     * holesPlayed[row]. Pars 4, 3, 5 with strokes 5, 3, 4 and three holes played give +1 + 0 - 1 =
     * 0. No columns or no holes played give 0.
     */
    private int sumBefore(Mobile ctx, int row) {
        int sc = 0;
        for (int i = 0; i < columnCount; i++) {
            if (columnIds[i] >= ctx.gameState.holesPlayed[row]) break;
            sc += ctx.gameState.strokes[row][columnIds[i]] - ctx.course.getPar(columnIds[i]);
        }
        return sc;
    }

    // ================================================================
    // Popup dialog
    // ================================================================

    private void paintPopup(Mobile ctx, Graphics g, boolean isPopup) {
        paintBackground(g, 0);
        int curY = 0;
        curY += headingFont.lineHeight * 3;
        short defaultId = ctx.courseLayout.holes[ctx.gameState.holeIndex].defaultTextId;
        short titleId = !isPopup
            ? ctx.courseLayout.getTextId(ctx.gameState.holeIndex, ctx.gameState.posX, ctx.gameState.posY)
            : ctx.courseLayout.holes[ctx.gameState.holeIndex].altTextId;
        StringBuffer showStr;
        if (titleId != -1) {
            showStr = ctx.strings.get(titleId);
            curY -= headingFont.lineHeight;
        } else {
            if (defaultId == -1)
                return;
            showStr = ctx.strings.get(defaultId);
        }

        headingFont.setArea(174, screenHeight);
        // The distance for the current position is converted with the player's unit mode and
        // placed into the chosen text through textFormatter.
        int value = ctx.convertUnits(
            ctx.courseLayout.getDistance(ctx.gameState.holeIndex, ctx.gameState.posX, ctx.gameState.posY),
            4, ctx.gameState.unitMode);
        ctx.textFormatter.setText(showStr).setValue(value).format(Mobile.sharedBuffer);
        headingFont.setArea(225, screenHeight);
        // layoutText must run before drawWrapped below, which draws the text laid out here; its
        // returned height is added to the box.
        curY += headingFont.layoutText(ctx.textFormatter.result);
        int cx = screenWidth >> 1, cy = (screenHeight >> 1) - 9;
        // The box is centred 9 pixels above mid-screen; the frame adds 4 pixels above and 18 in
        // total height around the content.
        int boxTop = cy - (curY >> 1);

        DialogBox.drawFrame(g, 3, boxTop - 4, 234, curY + 8 + 10, 1, 0x1e);

        int lineY = 0;
        menuFont.drawString(g, ctx.getGameTypeName((int) ctx.gameState.gameType), cx, boxTop + lineY, 0x1000);
        lineY += headingFont.lineHeight;
        textBuffer.setLength(0);
        textBuffer.append(ctx.strings.get(32)).append(" ").append(ctx.gameState.holeIndex + 1);
        menuFont.drawString(g, textBuffer, cx, boxTop + lineY, 0x1000);
        // The wrapped text starts one and a half line heights below the hole line.
        lineY += headingFont.lineHeight + (headingFont.lineHeight / 2);
        headingFont.drawWrapped(g, cx, boxTop + lineY, 0x1000);
    }

    // ================================================================
    // Footer legend (colored markers with labels, scrolls when too wide)
    // ================================================================

    private void paintButtons(Mobile ctx, Graphics g) {
        int btnSize = padding - 4;
        int btnW = btnSize, btnH = btnSize;
        int btnWidth1 = (btnW + 2) * 3 + menuFont.stringWidth(ctx.strings.get(123));
        int btnWidth2 = btnWidth1 + (menuFont.stringWidth(ctx.strings.get(379)));
        int totalBtnW = btnWidth2 + menuFont.stringWidth(ctx.strings.get(380));
        int genX = Math.max(2, headerX);
        int imgEnd = (headerX + panelWidth) - (genX + logo.width) - 1;
        int remaining = imgEnd - totalBtnW - 6;
        // Half the spare width goes between marker groups, or 2 pixels when the legend overflows:
        // 40 spare pixels give a gap of 20.
        int gap = remaining < 0 ? 2 : remaining / 2;
        int startX = genX + logo.width + 2 + marqueeOffset - 1;
        int footY = footerY;

        footY += (padding - btnH >> 1);
        bottomBar.draw(g, headerX - 1, footY);
        // Clips the legend to the bottom bar so scrolled parts do not spill outside it.
        g.setClip(headerX + 8, 0, bottomBar.width - 11, screenHeight);
        int freeSpace = (headerX + panelWidth) - (genX + logo.width) - totalBtnW;
        // When the legend fits, the offset returns to 0 so it starts at the left.
        if (freeSpace < 0) marqueeActive = true;
        else { marqueeActive = false; marqueeOffset = 0; }
        if (marqueeActive) {
            if (marqueeReverse) {
                if (startX + totalBtnW < (headerX + panelWidth) - 6) {
                    if (marqueeTicks > 10) { marqueeReverse = false; marqueeTicks = 0; }
                    else marqueeTicks++;
                } else marqueeOffset--;
            } else {
                if (startX > genX + logo.width + 2) {
                    if (marqueeTicks > 10) { marqueeReverse = true; marqueeTicks = 0; }
                    else marqueeTicks++;
                } else marqueeOffset++;
            }
        }
        footY += 1;
        int labelYOff = padding - (menuFont.getCharHeight() >> 1) - 2;
        int btnYOff = padding - btnH >> 1;
        int fill = 0xE2C903, border = 0xA09405;
        g.setColor(fill);
        g.fillRoundRect(startX, footY + btnYOff, btnW, btnH + 1, 5, 5);
        g.setColor(border);
        g.drawRoundRect(startX, footY + btnYOff, btnW, btnH, 5, 5);
        int bx = startX + (btnW + 2);
        headingFont.drawString(g, ctx.strings.get(123), bx, footY + labelYOff, 0x800);
        bx += gap + menuFont.stringWidth(ctx.strings.get(123)) - 1;
        g.setColor(0x9F8586); g.fillRoundRect(bx, footY + btnYOff,
            btnW, btnH + 1, 5, 5);
        g.setColor(0x71625B); g.drawRoundRect(bx, footY + btnYOff,
            btnW, btnH, 5, 5);
        bx += (btnW + 2);
        headingFont.drawString(g, ctx.strings.get(379), bx, footY + labelYOff, 0x800);
        bx += gap + menuFont.stringWidth(ctx.strings.get(379)) - 1;
        g.setColor(0x949EA0); g.fillRoundRect(bx, footY + btnYOff,
            btnW, btnH + 1, 5, 5);
        g.setColor(0x4D5E68); g.drawRoundRect(bx, footY + btnYOff,
            btnW, btnH, 5, 5);
        bx += (btnW + 2);
        headingFont.drawString(g, ctx.strings.get(380), bx, footY + labelYOff, 0x800);
        // The clip is reset before the logo is drawn over the bar's left end.
        g.setClip(0, 0, 240, 320);
        logo.draw(g, genX - slideOffset,
            footerY + 2 - ((logo.height - padding) >> 1));
    }

    // ================================================================
    // Background blit
    // ================================================================

    public final void paintBackground(Graphics g, int c) {
        // The parameter is the x position; the background is always drawn at y 0.
        background.draw(g, c, 0);
    }
}
