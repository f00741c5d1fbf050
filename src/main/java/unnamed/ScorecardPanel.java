/*
 * Builds and draws a scorecard screen: up to six save slots, ranked by their summed difference
 * from a reference value, set against up to 18 numbered entries taken from a bit mask and laid out
 * as columns. prepare loads assets through ensureAssets, picks the title, collects the entries and
 * sorts the slots. paint then lazily renders a cached image of the table frame and draws the live
 * cells, scroll arrows and a sliding legend on top of it. paintDetail is the entry point:
 * save-data mode 5 shows a centered message panel instead, mode 1 draws nothing, and every other
 * mode goes to paint. rowScroll and columnScroll, moved by the scroll methods, choose what is
 * visible, while selection, set by setMode, shifts every x position paint uses.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout assumes a 240x260 canvas: the constructor stores those sizes, and renderBackground and
 * paint also use them as literals, so the two must be changed together.
 */
public final class ScorecardPanel implements SoundPaths {
    private int visibleRows;
    /**
     * renderBackground sets this to the scorecard panel's width in pixels, and setMode(0) copies
     * it into selection.
     */
    int savedSelection;
    /**
     * Subtracted from the stored x positions on every paint call and again from each drawn x, so a
     * nonzero value slides the whole table sideways.
     */
    public int selection;
    private int iconX;
    private int headerX;
    private int panelLeft;
    private int labelX;
    private int panelTop;
    private int rowTopY;
    private int bottomY;
    private int column1X;
    private int column2X;
    private int column3X;
    private int column4X;
    private int headerRowY;
    private int valueRowY;
    private int markRowY;
    private int rowHeight;
    private int maxRows;
    private int shownRows;
    private int rowSpacing;
    private int listHeight;
    private int marginTop;
    private int marginBottom;
    private int visibleEntries;
    /**
     * Prebuilt table frame with column titles and stripes; prepare clears it so the next paint
     * rebuilds it.
     */
    private Image cachedImage;
    /**
     * Index into rowIndices of the first visible column, kept in 0..rowCount - visibleRows.
     */
    private int rowScroll;
    /**
     * Index into sortedSlots of the first visible slot line, kept in 0..slotCount -
     * visibleEntries.
     */
    private int columnScroll;
    /**
     * Entry numbers 0..17 whose bits are set, in ascending order; only the first rowCount items
     * are valid.
     */
    private int[] rowIndices = new int[18];
    private byte rowCount;
    /**
     * Slot numbers ordered from lowest to highest score; only the first slotCount items are valid.
     */
    int[] sortedSlots = new int[6];
    public byte slotCount;
    private ImageFrame lineSprite;
    private ImageFrame arrowLeft;
    private ImageFrame arrowRight;
    private ImageFrame arrowDown;
    private ImageFrame arrowUp;
    private ImageFrame topBar;
    private ImageFrame menuBackground;
    private ImageFrame scorecardLogo;
    private ImageFrame scorecardBottom;
    private ImageFrame creationHeader;
    private BitmapTextRenderer baseFont;
    private BitmapTextRenderer headingFont;
    private BitmapTextRenderer glyphFont;
    private StringBuffer textBuffer;
    private StringBuffer titleText;
    /**
     * One label per visible slot line, rebuilt whenever renderBackground runs.
     */
    private ActionLog[] rowLabels;
    private int screenWidth;
    private int screenHeight;
    public int mode;
    public boolean needsRedraw;
    /**
     * scrollCarry, overflowing, scrollingBack and scrollTicks together hold the legend marquee's
     * position and phase between paint calls.
     */
    private int scrollCarry;
    private boolean overflowing;
    private boolean scrollingBack;
    private int scrollTicks;

    public ScorecardPanel() {
        this.textBuffer = new StringBuffer(26);
        this.scrollCarry = 0;
        this.overflowing = false;
        this.scrollingBack = false;
        this.scrollTicks = 0;
        this.screenWidth = 240;
        this.screenHeight = 260;
    }

    /**
     * Returns without drawing when no save data exists or any asset fails to load, so callers can
     * call it every frame before loading completes.
     */
    public final void paintDetail(Mobile mobile, Graphics g, boolean useCurrent) {
        if (mobile.saveSlots == null) {
            return;
        }
        if (!this.ensureAssets(mobile.saveSlots.mode)) {
            return;
        }
        // Mode 1 draws nothing here; mode 5 draws the message panel and every other mode draws the
        // full scorecard.
        if (mobile.saveSlots.mode != 1) {
            if (mobile.saveSlots.mode == 5) {
                this.paintBackground(g);
                // Starts at three line heights (title, level line and a gap) before the wrapped
                // message height is added.
                int textHeight = 0 + this.headingFont.lineSpacing * 3;
                short defaultSlot = mobile.tour.frames[mobile.saveSlots.level].length;
                StringBuffer message = null;
                short messageSlot;
                if (!useCurrent) {
                    // With useCurrent the level's stored message index is used, otherwise one
                    // chosen by getMetricD from the current counters.
                    messageSlot = mobile.tour.getMetricD((byte) mobile.saveSlots.level, mobile.saveSlots.mineCount, mobile.saveSlots.cameraY);
                } else {
                    messageSlot = mobile.tour.frames[mobile.saveSlots.level].offsetY;
                }

                // A found message drops one line of height; otherwise the level's fallback index
                // is used, and if that is -1 too nothing is drawn.
                if (messageSlot != -1) {
                    message = mobile.strings.strings[messageSlot];
                    textHeight -= this.headingFont.lineSpacing;
                } else {
                    if (defaultSlot == -1) {
                        return;
                    }

                    message = mobile.strings.strings[defaultSlot];
                }

                // The font is set to a width of 174 while the value is formatted, then to 225 so
                // the wrap fits inside the 234-pixel panel.
                this.headingFont.setSize(174, this.screenHeight);
                int value = mobile.formatStat(mobile.tour.getMetricC((byte) mobile.saveSlots.level, mobile.saveSlots.mineCount, mobile.saveSlots.cameraY), 4, mobile.saveSlots.fullscreen);
                mobile.formatter.set(message).replaceNumber(value).replaceString(Mobile.formatBuffer);
                this.headingFont.setSize(225, this.screenHeight);
                textHeight += this.headingFont.wrap(mobile.formatter.buffer);
                // With the 260-pixel height centerY is 121, so a 40-pixel text block gives a panel
                // top of 121 - 20 - 4 = 97 and a height of 40 + 18 = 58.
                int centerX = this.screenWidth >> 1;
                int centerY = (this.screenHeight >> 1) - 9;
                InfoPanel.drawPanel(g, 3, centerY - (textHeight >> 1) - 4, 234, textHeight + 8 + 10, 1, 30);
                this.baseFont.drawText(g, mobile.getLabelText((int) mobile.saveSlots.currentCube), centerX, centerY - (textHeight >> 1), 4096);
                int offset = 0 + this.headingFont.lineSpacing;
                this.textBuffer.setLength(0);
                this.textBuffer.append((Object) mobile.strings.strings[32]).append(" ").append(mobile.saveSlots.level + 1);
                this.baseFont.drawText(g, this.textBuffer, centerX, centerY - (textHeight >> 1) + offset, 4096);
                // The wrapped page starts one and a half line heights below the level line,
                // leaving a half-line gap.
                offset += this.headingFont.lineSpacing + this.headingFont.lineSpacing / 2;
                this.headingFont.drawPage(g, centerX, centerY - (textHeight >> 1) + offset, 4096);
            } else {
                this.paint(mobile, g);
            }

        }
    }

    /**
     * Mode 0 restores selection from savedSelection and resets every row label, once rowLabels has
     * been built. Mode 2 sets selection to -1. Mode 1 sets it to 0.
     */
    public final void setMode(int newMode) {
        this.mode = newMode;
        if (this.mode == 0) {
            // Restores the panel width stored by renderBackground as the selection value.
            this.selection = this.savedSelection;
            this.needsRedraw = false;

            // The null check lets setMode(0) run before any table has been built.
            for (int index = 0; this.rowLabels != null && index < this.rowLabels.length; ++index) {
                this.rowLabels[index].reset();
            }
        } else if (this.mode == 2) {
            this.selection = -1;
        } else if (this.mode == 1) {
            this.selection = 0;
            this.needsRedraw = false;
        }

    }

    /**
     * Moves the visible column window one entry left, stopping at the first entry.
     */
    public final void scrollRowsUp() {
        --this.rowScroll;
        if (this.rowScroll < 0) {
            this.rowScroll = 0;
        }

    }

    /**
     * With rowCount 9 and visibleRows 6 the upper limit is 3; the lower clamp runs second so that
     * when fewer entries exist than fit, the result is 0 rather than negative.
     */
    public final void scrollRowsDown() {
        ++this.rowScroll;
        if (this.rowScroll > this.rowCount - this.visibleRows) {
            this.rowScroll = this.rowCount - this.visibleRows;
        }

        if (this.rowScroll < 0) {
            this.rowScroll = 0;
        }

    }

    /**
     * Moves the visible slot window up one line, stopping at the first slot.
     */
    public final void scrollColumnsLeft() {
        --this.columnScroll;
        if (this.columnScroll < 0) {
            this.columnScroll = 0;
        }

    }

    /**
     * Same clamping as scrollRowsDown, using slotCount and visibleEntries; with 5 slots and 3
     * visible the limit is 2.
     */
    public final void scrollColumnsRight() {
        ++this.columnScroll;
        if (this.columnScroll > this.slotCount - this.visibleEntries) {
            this.columnScroll = this.slotCount - this.visibleEntries;
        }

        if (this.columnScroll < 0) {
            this.columnScroll = 0;
        }

    }

    /**
     * Scans bits 0..17 of elapsedTicks; a value of 5 (binary 101) gives rowIndices {0, 2} and
     * rowCount 2.
     */
    private void collectRows(Mobile mobile) {
        this.rowCount = 0;

        for (int row = 0; row < 18; ++row) {
            if ((mobile.saveSlots.elapsedTicks & 1 << row) != 0) {
                this.rowIndices[this.rowCount] = row;
                ++this.rowCount;
            }
        }

    }

    /**
     * Collects slots whose bits are set in speedLevel, then orders them by computeSlotScore from
     * lowest to highest.
     */
    public final void sortSlots(Mobile mobile) {
        this.slotCount = 0;

        for (int slot = 0; slot < 6; ++slot) {
            // the last slot only counts when it is the selected one
            if (slot == 5 && mobile.saveSlots.currentSlot != 5) {
                ++slot;
            }

            if ((mobile.saveSlots.speedLevel & 1 << slot) != 0) {
                this.sortedSlots[this.slotCount] = slot;
                ++this.slotCount;
            }
        }

        // Indexed by slot number, not by position, so scores stay attached to their slots while
        // sortedSlots is reordered.
        int[] scores = new int[6];

        int first;
        for (first = 0; first < this.slotCount; ++first) {
            scores[this.sortedSlots[first]] = this.computeSlotScore(mobile, this.sortedSlots[first]);
        }

        // Pairwise exchange sort: a later slot moves ahead when its score is lower, or when it is
        // the current slot and its score is tied. With slot 0 scoring 2 and slot 3 scoring -1 the
        // order becomes 3, 0; with slots 1 and 2 tied and 2 current, 2 goes first.
        for (first = 0; first < this.slotCount; ++first) {
            for (int second = first + 1; second < this.slotCount; ++second) {
                if (scores[this.sortedSlots[first]] > scores[this.sortedSlots[second]] || this.sortedSlots[second] == mobile.saveSlots.currentSlot && scores[this.sortedSlots[first]] == scores[this.sortedSlots[second]]) {
                    int swap = this.sortedSlots[first];
                    this.sortedSlots[first] = this.sortedSlots[second];
                    this.sortedSlots[second] = swap;
                }
            }
        }

    }

    /**
     * Re-sorts the slots, then returns a bit mask of every slot tied for the lowest score. With
     * sorted scores -2, -2, 1 for slots 4, 1, 0 the mask is (1<<4)|(1<<1) = 18; no slots give 0.
     */
    public final short computeRowMask(Mobile mobile) {
        this.sortSlots(mobile);
        short mask = 0;
        int bestScore = 0;

        int score;
        for (int index = 0; index < this.slotCount; ++index) {
            if (index == 0) {
                mask |= 1 << this.sortedSlots[index];
                bestScore = this.computeSlotScore(mobile, this.sortedSlots[index]);
            } else {
                // Slots are sorted, so the first score that differs ends the tied run.
                if ((score = this.computeSlotScore(mobile, this.sortedSlots[index])) != bestScore) {
                    break;
                }

                mask |= 1 << this.sortedSlots[index];
                bestScore = score;
            }
        }

        return mask;
    }

    /**
     * Loads each missing asset in turn and returns false at the first one that cannot be had;
     * loaded fields are kept, so repeated calls cost little and a later call resumes where loading
     * stopped.
     */
    private boolean ensureAssets(int kind) {
        Mobile mobile = Mobile.getInstance();
        // Fonts are borrowed from the Mobile instance and sized to the screen only when first
        // taken.
        if (this.baseFont == null) {
            this.baseFont = mobile.font;
            if (this.baseFont == null) {
                return false;
            }

            this.baseFont.setSize(this.screenWidth, this.screenHeight);
        }

        if (this.headingFont == null) {
            this.headingFont = mobile.hudFont;
            if (this.headingFont == null) {
                return false;
            }

            this.headingFont.setSize(this.screenWidth, this.screenHeight);
        }

        // The menu background is needed by every mode, including the message panel.
        if (this.menuBackground == null) {
            this.menuBackground = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "menu_bg.raw");
            if (this.menuBackground == null) {
                return false;
            }
        }

        // Modes other than 1 and 5 need the full scorecard set of arrows, bars, logo and glyph
        // font; modes 1 and 5 need only the line sprite.
        if ((kind != 1 && kind != 5 ? 1 : 0) != 0) {
            if (this.arrowLeft == null) {
                this.arrowLeft = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwl.raw");
                if (this.arrowLeft == null) {
                    return false;
                }
            }

            if (this.topBar == null) {
                this.topBar = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "topbar.raw");
                if (this.topBar == null) {
                    return false;
                }
            }

            if (this.arrowRight == null) {
                this.arrowRight = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwr.raw");
                if (this.arrowRight == null) {
                    return false;
                }
            }

            if (this.arrowDown == null) {
                this.arrowDown = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwd.raw");
                if (this.arrowDown == null) {
                    return false;
                }
            }

            if (this.arrowUp == null) {
                this.arrowUp = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "arwu.raw");
                if (this.arrowUp == null) {
                    return false;
                }
            }

            if (this.scorecardLogo == null) {
                this.scorecardLogo = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "scorecard_logo.raw");
                if (this.scorecardLogo == null) {
                    return false;
                }
            }

            if (this.scorecardBottom == null) {
                this.scorecardBottom = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "scorecard_bot.raw");
                if (this.scorecardBottom == null) {
                    return false;
                }
            }

            if (this.creationHeader == null) {
                this.creationHeader = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "creation_header.raw");
                if (this.creationHeader == null) {
                    return false;
                }
            }

            // The glyph font is built once from a palette read out of /pal.bin, with a character
            // list that fixes the order of glyphs in its image.
            if (this.glyphFont == null) {
                byte[] paletteData = Storage.loadFromPath("/pal.bin");
                byte[] palette = ImageFrame.extractPalette(paletteData, 53);
                this.glyphFont = new BitmapTextRenderer("font", "!\"#$%'.;0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,:-()`=*/?¡°¿ÀÁÄÈÉÊÓÖÜßàáäçèéêÌÍÎñòóôöùúûü&@+<>[]_{}\\^©®™âëï'Ú|", palette);
                if (this.glyphFont == null) {
                    return false;
                }

                this.glyphFont.padding = 0;
            }
        } else if (this.lineSprite == null) {
            this.lineSprite = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, "sk_line.raw");
            if (this.lineSprite == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Must succeed before paint: it loads assets, sets the title, clears the cached frame, sets
     * mode 1 and collects entries and slots. Returns false if any asset is missing, leaving the
     * rest untouched.
     */
    public final boolean prepare(Mobile mobile) {
        if (!this.ensureAssets(mobile.saveSlots.mode)) {
            return false;
        }
        // Uses rowCount as it stands before collectRows runs below; renderBackground recomputes
        // shownRows once the new count is known.
        this.shownRows = Math.min(this.rowCount, this.maxRows);
        StringTable table = mobile.strings;
        StringBuffer title = null;
        int textId;
        // Chooses the title string from currentCube, with 104 for any value outside 1..5; the text
        // is stored upper-cased.
        switch (mobile.saveSlots.currentCube) {
            case 1:
                textId = 431;
                break;
            case 2:
                textId = 429;
                break;
            case 3:
                textId = 105;
                break;
            case 4:
                textId = 106;
                break;
            case 5:
                textId = 433;
                break;
            default:
                textId = 104;
        }

        title = table.strings[textId];
        this.titleText = new StringBuffer(title.toString().toUpperCase());
        this.cachedImage = null;
        // Mode 1 sets selection to 0, so the table is drawn without horizontal shift.
        this.setMode(1);
        this.collectRows(mobile);
        this.sortSlots(mobile);
        return true;
    }

    /**
     * Releases every image asset and nulls its field so ensureAssets reloads them; the font fields
     * are left set and are not reloaded.
     */
    public final void releaseAssets() {
        ResourceManager.release(this.arrowLeft);
        ResourceManager.release(this.topBar);
        ResourceManager.release(this.arrowRight);
        ResourceManager.release(this.arrowDown);
        ResourceManager.release(this.arrowUp);
        ResourceManager.release(this.lineSprite);
        ResourceManager.release(this.menuBackground);
        ResourceManager.release(this.scorecardLogo);
        ResourceManager.release(this.scorecardBottom);
        ResourceManager.release(this.creationHeader);
        ResourceManager.release(null);
        this.arrowLeft = null;
        this.topBar = null;
        this.arrowRight = null;
        this.arrowDown = null;
        this.arrowUp = null;
        this.lineSprite = null;
        this.menuBackground = null;
        this.scorecardLogo = null;
        this.scorecardBottom = null;
        this.creationHeader = null;
    }

    /**
     * Computes the whole table layout and draws the static frame into an image; it needs the full
     * asset set from ensureAssets and the entries and slots collected by prepare.
     */
    private Image renderBackground(Mobile mobile, boolean redraw) {
        this.baseFont.padding = 0;
        this.headingFont.padding = 0;
        // Panel width starts as the widest label plus two arrow widths plus 10, then grows by one
        // column per visible entry below.
        this.savedSelection = 10 + this.baseFont.measureBuffer(mobile.strings.strings[122]) + (this.arrowLeft.width << 1);
        this.rowSpacing = this.baseFont.measureString("000") + 4;
        // Example: a 40-pixel label and 8-pixel arrows give 66; with rowSpacing 20 and an 8-pixel
        // up arrow, maxRows = (240 - 66 - 8 - 8) / 20 = 7 and the width becomes 66 + 140 = 206.
        this.maxRows = (240 - this.savedSelection - 8 - this.arrowUp.width) / this.rowSpacing;
        this.shownRows = Math.min(this.rowCount, this.maxRows);
        this.visibleRows = this.maxRows;
        this.savedSelection += this.maxRows * this.rowSpacing;
        this.visibleEntries = 1;
        this.rowHeight = this.baseFont.maxGlyphBottom;
        this.marginTop = 4 + this.rowHeight;
        this.marginBottom = this.marginTop;
        int rowStride = this.rowHeight + 4;
        this.listHeight = 4 + rowStride * 6;
        // Example: rowHeight 10 gives margins of 14, rowStride 14 and listHeight 88; with a
        // 30-pixel header freeHeight is 260 - 14 - 14 - 88 - 30 - 18 = 96, so extraRows is 6.
        int freeHeight = 260 - this.marginTop - this.marginBottom - this.listHeight - this.creationHeader.height - 18;
        int extraRows;
        // extra rows are added in pairs
        if ((extraRows = freeHeight / rowStride) > 1 && extraRows % 2 != 0) {
            --extraRows;
        }

        // Each visible slot takes a line in both tables, so one slot is added per two spare lines;
        // the result is capped at slotCount and at 3.
        this.visibleEntries += extraRows >> 1;
        this.visibleEntries = Math.min(this.visibleEntries, this.slotCount);
        this.visibleEntries = Math.min(this.visibleEntries, 3);
        // Operator precedence makes this ((visibleEntries - 1) * rowStride) << 1, adding two lines
        // per slot beyond the first; 3 entries with stride 14 add 56.
        this.listHeight += (this.visibleEntries - 1) * rowStride << 1;

        int index;
        // Scrolls so the entry matching getSlotState() - 1 appears second in view, clamped like
        // scrollRowsDown.
        for (index = 0; index < this.rowCount; ++index) {
            if (mobile.saveSlots.getSlotState() == this.rowIndices[index] + 1) {
                this.rowScroll = index - 1;
                if (this.rowScroll > this.rowCount - this.visibleRows) {
                    this.rowScroll = this.rowCount - this.visibleRows;
                }

                if (this.rowScroll < 0) {
                    this.rowScroll = 0;
                }
                break;
            }
        }

        // Scrolls so the current slot is the first visible line, or as near as the clamp allows.
        for (index = 0; index < this.slotCount; ++index) {
            if (mobile.saveSlots.currentSlot == this.sortedSlots[index]) {
                this.columnScroll = index;
                if (this.columnScroll > this.slotCount - this.visibleEntries) {
                    this.columnScroll = this.slotCount - this.visibleEntries;
                }

                if (this.columnScroll < 0) {
                    this.columnScroll = 0;
                }
                break;
            }
        }

        // Horizontal positions are centered only on the first build; a later rebuild keeps the
        // offsets paint has already applied to them.
        if (this.cachedImage == null) {
            this.iconX = (240 - this.scorecardBottom.width) / 2 + 6;
            this.headerX = (240 - this.topBar.width) / 2;
            this.panelLeft = (240 - this.savedSelection) / 2;
            this.labelX = this.panelLeft + 4;
        }

        // The subtraction binds before >> 1, so the whole leftover height is halved to center the
        // panel vertically.
        this.panelTop = 260 - this.creationHeader.height - mobile.lineImage.height - this.rowHeight - 4 - this.listHeight >> 1;
        this.rowTopY = this.panelTop + this.marginTop + 2 + 5;
        this.bottomY = this.rowTopY + this.listHeight + 2;
        int labelWidth = (this.savedSelection - 10) / 4;
        // These initial widths are replaced in paint before each label is drawn.
        this.rowLabels = new ActionLog[this.visibleEntries];

        for (index = 0; index < this.visibleEntries; ++index) {
            this.rowLabels[index] = new ActionLog();
            this.rowLabels[index].setWidth(labelWidth);
        }

        // Drawn on a full-screen image so the coordinates match paint, then cropped at the end.
        Image image = Image.createImage(240, 260);
        Graphics graphics = image.getGraphics();
        this.paintBackground(graphics);
        graphics.setClip(0, 0, 240, 260);
        this.topBar.draw(graphics, this.headerX, this.panelTop);
        graphics.setColor(14409955);
        graphics.fillRoundRect(this.panelLeft, this.rowTopY, this.savedSelection - 1, this.listHeight + 2, 10, 10);
        graphics.setColor(8224123);
        graphics.drawRoundRect(this.panelLeft, this.rowTopY, this.savedSelection - 1, this.listHeight + 2, 10, 10);
        BitmapTextRenderer font = this.baseFont;
        int y = this.rowTopY + 2;
        int x = this.panelLeft + 2;
        int innerWidth = this.savedSelection - 8;
        // Spreads the four column titles across the inner width: the space left after their widths
        // is split into three equal gaps.
        int gap = (innerWidth - font.measureBuffer(mobile.strings.strings[50]) - font.measureBuffer(mobile.strings.strings[268]) - font.measureBuffer(mobile.strings.strings[269]) - font.measureBuffer(mobile.strings.strings[121])) / 3;
        graphics.setColor(5537436);
        graphics.fillRoundRect(x, y, this.savedSelection - 4, this.rowHeight + 4, 10, 10);
        graphics.setClip(0, 0, 240, 260);
        y += 2;
        x += 2;
        // The four title positions are kept so paint can center each cell under its title.
        this.column1X = x;
        font.drawText(graphics, mobile.strings.strings[50], x, y, 2048);
        x += font.measureBuffer(mobile.strings.strings[50]) + gap;
        this.column2X = x;
        font.drawText(graphics, mobile.strings.strings[268], x, y, 2048);
        x += font.measureBuffer(mobile.strings.strings[268]) + gap;
        this.column3X = x;
        font.drawText(graphics, mobile.strings.strings[269], x, y, 2048);
        x += font.measureBuffer(mobile.strings.strings[269]) + gap;
        this.column4X = x;
        font.drawText(graphics, mobile.strings.strings[121], x, y, 2048);
        font.measureBuffer(mobile.strings.strings[121]);
        graphics.setColor(13291477);

        int row;
        // Odd-numbered lines get a stripe, giving alternate shading under the upper table.
        for (row = 0; row < this.visibleEntries; ++row) {
            y += this.rowHeight + 4;
            if (row % 2 != 0) {
                graphics.fillRect(this.panelLeft + 2, y, this.savedSelection - 4, this.rowHeight + 4);
            }
        }

        y += this.rowHeight + 6;
        x = this.panelLeft + 2;
        BitmapTextRenderer heading = this.headingFont;
        graphics.setColor(5537436);
        graphics.fillRoundRect(x, y, this.savedSelection - 4, this.rowHeight + 4, 10, 10);
        graphics.setClip(0, 0, 240, 260);
        y += 2;
        x += 2;
        // Remembers the rows of the lower table's entry numbers, reference values and marks for
        // paint.
        this.headerRowY = y;
        this.baseFont.drawText(graphics, mobile.strings.strings[111], x, y, 2048);
        y += this.rowHeight + 4;
        this.valueRowY = y;
        heading.drawText(graphics, mobile.strings.strings[122], x, y, 2048);
        y += this.rowHeight + 4;
        this.markRowY = y;
        graphics.setColor(13291477);
        graphics.drawRect(-2, -2, 1, 1);
        graphics.fillRect(this.panelLeft + 2, y - 1, this.savedSelection - 4, this.rowHeight + 4);
        heading.drawText(graphics, mobile.strings.strings[110], x, y, 2048);

        for (row = 0; row < this.visibleEntries; ++row) {
            y += this.rowHeight + 4;
            if (row % 2 != 0) {
                graphics.fillRect(this.panelLeft + 2, y - 1, this.savedSelection - 4, this.rowHeight + 4);
            }
        }

        // Padding is cleared while measuring and drawing the table and set back to 2 for other
        // text.
        this.baseFont.padding = 2;
        this.headingFont.padding = 2;
        int imageHeight = this.listHeight + this.marginBottom + this.marginTop + 4;
        // Crops from panelTop to the bottom of the legend band, so paint must draw it at panelTop.
        return Image.createImage(image, 0, this.panelTop, 240, imageHeight, 0);
    }

    /**
     * Draws the full scorecard; if building the cached frame throws, it returns without drawing so
     * the next call tries again.
     */
    public final void paint(Mobile mobile, Graphics g) {
        if (this.cachedImage == null) {
            try {
                this.cachedImage = this.renderBackground(mobile, false);
            } catch (Throwable e) {
                return;
            }
        }

        // Applied on every call: with selection -1 in mode 2 these positions move one pixel right
        // per frame; with 0 in mode 1 they stay put.
        this.iconX -= this.selection;
        this.headerX -= this.selection;
        this.panelLeft -= this.selection;
        this.labelX -= this.selection;
        // In mode 2 the frame is rebuilt each call, since its layout is tied to the moving
        // positions.
        if (this.mode == 2) {
            this.cachedImage = this.renderBackground(mobile, false);
        }

        this.paintBackground(g);
        this.baseFont.padding = 0;
        this.headingFont.padding = 0;
        // Anchor 17 is HCENTER|TOP, centering the 240-wide frame on x = 120.
        g.drawImage(this.cachedImage, 120, this.panelTop, 17);
        this.creationHeader.draw(g, 0, 0);
        this.headingFont.drawText(g, this.titleText, this.headerX + 13, this.panelTop + 2 + 1, 2304);
        int arrowX = this.panelLeft + this.savedSelection - 12;
        // The up and down arrows show only when slots lie above or below the visible window.
        if (this.columnScroll > 0) {
            this.arrowUp.draw(g, arrowX, this.rowTopY + 24);
        }

        if (this.columnScroll < this.slotCount - this.visibleEntries) {
            this.arrowDown.drawAligned(g, arrowX, this.rowTopY + this.listHeight, 36);
        }

        int labelLeft = this.column1X - this.selection;
        int y = this.rowTopY + 8 + this.rowHeight;

        for (int entry = 0; entry < this.visibleEntries; ++entry) {
            int slot;
            // Upper table: each visible slot shows its label, its rank, its slotFlags value and
            // its score.
            if ((slot = this.sortedSlots[this.columnScroll + entry]) >= 0) {
                StringBuffer name = mobile.getHeaderText(slot);
                int nameWidth = this.baseFont.measureBuffer(mobile.strings.strings[122]) + 2;
                this.rowLabels[entry].setWidth(nameWidth);
                this.rowLabels[entry].setMode(1);
                BitmapTextRenderer font = this.headingFont;
                this.rowLabels[entry].draw(g, font, name, labelLeft, y, 2048);
                this.rowLabels[entry].setMode(2);
                // Each number is centered under its column title: a 30-pixel title and a 6-pixel
                // number give an offset of (30 - 6) >> 1 = 12.
                int x = this.column2X - this.selection;
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.columnScroll + entry + 1);
                int textWidth = this.headingFont.measureBuffer(this.textBuffer);
                int headerWidth = this.baseFont.measureBuffer(mobile.strings.strings[268]);
                x += (headerWidth - textWidth >> 1);
                font.drawText(g, this.textBuffer, x, y, 0);
                x = this.column3X - this.selection;
                this.textBuffer.setLength(0);
                this.textBuffer.append(mobile.saveSlots.slotFlags[slot]);
                textWidth = this.headingFont.measureBuffer(this.textBuffer);
                headerWidth = this.baseFont.measureBuffer(mobile.strings.strings[269]);
                x += (headerWidth - textWidth >> 1);
                font.drawText(g, this.textBuffer, x, y, 0);
                x = this.column4X - this.selection;
                int score = this.computeSlotScore(mobile, slot);
                this.textBuffer.setLength(0);
                this.textBuffer.append(score);
                textWidth = this.headingFont.measureBuffer(this.textBuffer);
                headerWidth = this.baseFont.measureBuffer(mobile.strings.strings[121]);
                x += (headerWidth - textWidth >> 1);
                font.drawText(g, this.textBuffer, x, y, 2048);
            }

            labelLeft = this.column1X - this.selection;
            y += this.rowHeight + 4;
        }

        // Widths used to center one- and two-digit numbers inside a three-digit cell.
        int oneDigitWidth = this.headingFont.measureString("0");
        int twoDigitWidth = this.headingFont.measureString("00");
        int threeDigitWidth = this.headingFont.measureString("000");
        int labelWidth = this.baseFont.measureBuffer(mobile.strings.strings[122]);
        int arrowWidth = this.arrowLeft.width;
        int columnOffset = labelWidth + arrowWidth + 6;
        int x = this.labelX + columnOffset - this.selection;
        y = this.headerRowY;
        int arrowY = this.headerRowY + (this.rowHeight - this.arrowLeft.height >> 1);
        int firstRow;
        // Keeps firstRow + shownRows within the 18-entry array.
        if ((firstRow = this.rowScroll) > 18 - this.shownRows) {
            firstRow = 18 - this.shownRows;
        }

        BitmapTextRenderer font = this.headingFont;

        int column;
        for (column = 0; column < this.shownRows; ++column) {
            // Entry numbers above 9 are two digits wide; the pad centers the number in a
            // "000"-wide cell.
            int digitWidth = this.rowIndices[firstRow + column] + 1 > 9 ? twoDigitWidth : oneDigitWidth;
            int pad = threeDigitWidth - digitWidth >> 1;
            if (column == 0 && this.rowScroll > 0) {
                this.arrowLeft.draw(g, x - arrowWidth, arrowY);
            }

            int textX = x + pad;
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.rowIndices[firstRow + column] + 1);
            this.baseFont.drawText(g, this.textBuffer, textX, y, 2048);
            // The right arrow follows the last visible column only when more entries remain to the
            // right.
            if (column == this.shownRows - 1 && this.rowScroll < this.rowCount - this.visibleRows) {
                this.arrowRight.draw(g, textX + (digitWidth + pad), arrowY);
            }

            // Each column sits rowSpacing pixels after the previous one, measured from the first
            // column's position.
            x = this.labelX + columnOffset + (this.rowSpacing * (column + 1) - this.selection);
        }

        y = this.valueRowY;
        x = this.labelX + columnOffset - this.selection;

        for (column = 0; column < this.shownRows; ++column) {
            this.textBuffer.setLength(0);
            // The value row shows each entry's clubTable value for the current level, passed
            // through formatStat.
            this.textBuffer.append((short) mobile.formatStat(mobile.inputHandler.session.clubTable[mobile.saveSlots.level][this.rowIndices[firstRow + column]], 0, mobile.saveSlots.fullscreen));
            font.drawText(g, this.textBuffer, x, y, 2048);
            x = this.labelX + columnOffset + (this.rowSpacing * (column + 1) - this.selection);
        }

        y = this.markRowY;
        x = this.labelX + columnOffset - this.selection;
        // Reference marks are drawn as single digits, so one fixed pad centers them.
        int markPad = threeDigitWidth - oneDigitWidth >> 1;

        for (column = 0; column < this.shownRows; ++column) {
            int textX = x + markPad;
            this.textBuffer.setLength(0);
            this.textBuffer.append(mobile.inputHandler.readTerrain(this.rowIndices[firstRow + column]));
            font.drawText(g, this.textBuffer, textX, y, 2048);
            x = this.labelX + columnOffset + (this.rowSpacing * (column + 1) - this.selection);
        }

        y = this.markRowY + this.rowHeight + 4;
        int left = this.labelX - this.selection;

        for (int entry = 0; entry < this.visibleEntries; ++entry) {
            int slot;
            if ((slot = this.sortedSlots[this.columnScroll + entry]) >= 0) {
                StringBuffer name = mobile.getHeaderText(slot);
                this.rowLabels[entry].setWidth(labelWidth + 2);
                this.rowLabels[entry].setMode(1);
                BitmapTextRenderer cellFont = this.headingFont;
                this.rowLabels[entry].draw(g, cellFont, name, left, y, 1);
                this.rowLabels[entry].setMode(2);
                x = this.labelX + columnOffset - this.selection;

                // Lower table: one cell per visible entry for this slot, read from slotValues and
                // compared with readTerrain.
                for (int cell = 0; cell < this.shownRows; ++cell) {
                    int hole = this.rowIndices[firstRow + cell] + 1;
                    byte strokes = mobile.saveSlots.slotValues[slot][hole - 1];
                    byte par = mobile.inputHandler.readTerrain(hole - 1);
                    // Cells past the slot's slotFlags value are left blank, ending the line.
                    if (hole > mobile.saveSlots.slotFlags[slot]) {
                        break;
                    }

                    int textWidth;
                    // Only values above 9 are measured; smaller ones use the one-digit width.
                    if (strokes > 9) {
                        this.textBuffer.setLength(0);
                        this.textBuffer.append(strokes);
                        textWidth = this.headingFont.measureBuffer(this.textBuffer);
                    } else {
                        textWidth = oneDigitWidth;
                    }

                    // highlight cells that differ from the reference value
                    if (strokes != par) {
                        int fillColor;
                        int borderColor;
                        // Colors match the legend order: a value of 1 first, then values below the
                        // reference, then values above it. A 1 equal to the reference gets no box.
                        if (strokes == 1) {
                            fillColor = 14862595;
                            borderColor = 10523653;
                        } else if (strokes < par) {
                            fillColor = 10454406;
                            borderColor = 7430747;
                        } else {
                            fillColor = 9739936;
                            borderColor = 5070440;
                        }

                        g.setColor(fillColor);
                        g.fillRoundRect(x + 1, y, this.rowSpacing - 4 - 3, this.rowHeight, 5, 5);
                        g.setColor(borderColor);
                        g.drawRoundRect(x + 1, y, this.rowSpacing - 4 - 4, this.rowHeight, 5, 5);
                    }

                    this.textBuffer.setLength(0);
                    this.textBuffer.append(strokes);
                    cellFont.drawText(g, this.textBuffer, x + (threeDigitWidth - textWidth >> 1), y, 2048);
                    x = this.labelX + columnOffset + (this.rowSpacing * (cell + 1) - this.selection);
                }
            }

            left = this.labelX - this.selection;
            y += this.rowHeight + 4;
        }

        this.baseFont.padding = 2;
        this.headingFont.padding = 2;
        // The legend has three color boxes, each followed by a label; boxSize is the band height
        // less 4.
        int boxSize = this.marginBottom - 4;
        int legendWidth = (boxSize + 2) * 3 + this.baseFont.measureBuffer(mobile.strings.strings[123]) + this.baseFont.measureBuffer(mobile.strings.strings[379]) + this.baseFont.measureBuffer(mobile.strings.strings[380]);
        int logoLeft = Math.max(2, this.iconX);
        int space;
        // When the legend does not fit beside the logo the gap between items shrinks to 2,
        // otherwise it is half the spare width.
        int gap = (space = this.iconX + 200 - (logoLeft + this.scorecardLogo.width) - 1 - legendWidth - 6) < 0 ? 2 : space / 2;
        int legendX = logoLeft + this.scorecardLogo.width + 2 + this.scrollCarry - 1;
        int legendY = this.bottomY + (this.marginBottom - boxSize >> 1);
        this.scorecardBottom.draw(g, this.iconX - 1, legendY);
        // Clips to the inside of the bottom bar so the sliding legend cannot draw over its ends.
        g.setClip(this.iconX + 8, 0, this.scorecardBottom.width - 11, this.screenHeight);
        // The marquee runs only while the legend is wider than the space right of the logo; once
        // it fits, its offset resets to 0.
        if (this.iconX + this.savedSelection - (logoLeft + this.scorecardLogo.width) - legendWidth < 0) {
            this.overflowing = true;
        } else {
            this.overflowing = false;
            this.scrollCarry = 0;
        }

        // a legend wider than the bar scrolls back and forth, pausing at each end
        if (this.overflowing) {
            // Moving back, scrollCarry falls one pixel per frame until the legend's right edge is
            // inside the panel's right edge less 6, then scrollTicks counts 11 frames before the
            // direction flips.
            if (this.scrollingBack) {
                if (legendX + legendWidth < this.iconX + this.savedSelection - 6) {
                    if (this.scrollTicks > 10) {
                        this.scrollingBack = false;
                        this.scrollTicks = 0;
                    } else {
                        ++this.scrollTicks;
                    }
                } else {
                    --this.scrollCarry;
                }
            } else if (legendX > logoLeft + this.scorecardLogo.width + 2) {
                if (this.scrollTicks > 10) {
                    this.scrollingBack = true;
                    this.scrollTicks = 0;
                } else {
                    ++this.scrollTicks;
                }
            } else {
                ++this.scrollCarry;
            }
        }

        // The boxes and labels sit one pixel lower than the bottom bar's top.
        ++legendY;
        int boxOffset = this.marginBottom - boxSize >> 1;
        int fillColor = 14862595;
        int borderColor = 10523653;
        g.setColor(fillColor);
        g.fillRoundRect(legendX, legendY + boxOffset, boxSize, boxSize + 1, 5, 5);
        g.setColor(borderColor);
        g.drawRoundRect(legendX, legendY + boxOffset, boxSize, boxSize, 5, 5);
        legendX += boxSize + 2;
        this.headingFont.drawText(g, mobile.strings.strings[123], legendX, legendY + boxOffset, 2048);
        legendX += gap + this.baseFont.measureBuffer(mobile.strings.strings[123]) - 1;
        fillColor = 10454406;
        borderColor = 7430747;
        g.setColor(fillColor);
        g.fillRoundRect(legendX, legendY + boxOffset, boxSize, boxSize + 1, 5, 5);
        g.setColor(borderColor);
        g.drawRoundRect(legendX, legendY + boxOffset, boxSize, boxSize, 5, 5);
        legendX += boxSize + 2;
        this.headingFont.drawText(g, mobile.strings.strings[379], legendX, legendY + boxOffset, 2048);
        legendX += gap + this.baseFont.measureBuffer(mobile.strings.strings[379]) - 1;
        fillColor = 9739936;
        borderColor = 5070440;
        g.setColor(fillColor);
        g.fillRoundRect(legendX, legendY + boxOffset, boxSize, boxSize + 1, 5, 5);
        g.setColor(borderColor);
        g.drawRoundRect(legendX, legendY + boxOffset, boxSize, boxSize, 5, 5);
        this.headingFont.drawText(g, mobile.strings.strings[380], legendX + (boxSize + 2), legendY + boxOffset, 2048);
        // The clip is reset before the logo so it draws over the bar's left end.
        g.setClip(0, 0, 240, 260);
        this.scorecardLogo.draw(g, logoLeft - this.selection, this.bottomY + 2 - (this.scorecardLogo.height - this.marginBottom >> 1));
    }

    /**
     * Sums each visible-independent entry's slot value minus its reference value, over the
     * collected entries below slotFlags[slot]. With entries 0, 1, 2, values 4, 3, 5, references 4,
     * 4, 4 and a limit of 2, only entries 0 and 1 count: 0 + (-1) = -1; no entries give 0.
     */
    private int computeSlotScore(Mobile mobile, int slot) {
        int total = 0;

        // rowIndices is ascending, so the loop stops at the first entry at or beyond the slot's
        // limit.
        for (int index = 0; index < this.rowCount && this.rowIndices[index] < mobile.saveSlots.slotFlags[slot]; ++index) {
            total += mobile.saveSlots.slotValues[slot][this.rowIndices[index]] - mobile.inputHandler.readTerrain(this.rowIndices[index]);
        }

        return total;
    }

    /**
     * Needs menuBackground, so ensureAssets must have succeeded first.
     */
    public final void paintBackground(Graphics graphics) {
        this.menuBackground.draw(graphics, 0, 0);
    }
}
