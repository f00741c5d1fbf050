/*
 * Builds and paints a creation screen that compares selectable options against a set of numbered
 * stats, and a small centred pop-up when mobile.a_18.D is 5. initPanel loads images and fonts
 * through loadAssets. collectStats and collectOptions then turn two bitmasks into index lists, and
 * the options are sorted by the summed cost from getCostBelow. The first drawPanel call measures
 * the layout and pre-renders the static frame once into panelImage; later frames draw that image
 * shifted by scrollX and add the live numbers, highlighted cells and a legend that can scroll
 * sideways. setState and updateScroll drive a slide-in and slide-out through scrollX, and
 * releaseAssets returns the cached images so the next loadAssets reloads them.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.RawImage;
import unnamed.ResourceCache;
import unnamed.ResourceLoader;
import unnamed.StatBar;
import unnamed.StringTable;

public final class CreationPanel implements Paintable
{
  /**
   * Offset in pixels added to the legend's start x in drawPanel; stepped by one each frame while
   * shouldShiftX holds, and reset to 0 when the legend fits.
   */
  private int scrollReversed;

  /**
   * Number of stat columns shown at once; set to maxVisibleSlots by the layout pass and used by
   * scrollDown to clamp statScrollIndex.
   */
  public int visibleRows;

  private int panelWidth;

  /**
   * Horizontal slide offset subtracted from nearly every x in drawPanel; a positive value shifts
   * the panel left, a negative one right, and 0 is the resting position.
   */
  public int scrollX;

  private int menuX;

  private int topBarX;

  private int panelX;

  private int contentX;

  private int listY;

  private int panelY;

  private int footerY;

  private int nameColumnX;

  private int column2X;

  private int column3X;

  private int column4X;

  private int headerRowY;

  private int nameRowY;

  private int valueRowY;

  private int rowHeight;

  /**
   * How many stat columns fit beside the label column, derived in drawPanel from the 240 pixel
   * width and columnWidth.
   */
  private int maxVisibleSlots;

  /**
   * Stat columns actually drawn: the smaller of statCount and maxVisibleSlots.
   */
  private int visibleCount;

  private int columnWidth;

  private int listHeight;

  private int headerHeight;

  private int footerHeight;

  private int leftPadding;


  /**
   * Number of option rows shown at once; after layout it is at most 3 and at most optionCount.
   */
  public int rowCount;

  /**
   * Pre-rendered static frame; null means drawPanel must rebuild the layout on its next call.
   */
  private Image panelImage;

  private BitmapFont smallFont;

  private BitmapFont bodyFont;

  /**
   * Listed stat shown in the leftmost column, kept between 0 and statCount - visibleRows by the
   * scroll methods.
   */
  public int statScrollIndex;

  /**
   * Listed option shown in the top row, kept between 0 and optionCount - rowCount.
   */
  public int optionScrollIndex;

  /**
   * Stat numbers 0 to 17 whose bit is set in mobile.a_18.c_4, in ascending order; only the first
   * statCount entries are meaningful.
   */
  private int[] statIndices;

  public byte statCount;

  /**
   * Option numbers 0 to 5 taken from mobile.a_18.b_4, ordered by ascending getCostBelow; only the
   * first optionCount entries are meaningful.
   */
  private int[] optionIndices;

  public byte optionCount;

  private RawImage leftArrowImg;

  private RawImage rightArrowImg;

  private RawImage downArrowImg;

  private RawImage upArrowImg;

  private RawImage topBarImg;

  private RawImage dividerLine;

  private RawImage menuBackground;

  private RawImage scorecardLogo;

  private RawImage scorecardBottom;

  private RawImage creationHeader;

  //This seems unused, some sort of spare variable
  private RawImage spareImage;

  /**
   * Font for the option equal to mobile.a_18.k_2, so that row stands out; built in loadAssets from
   * a palette rather than taken from Mobile.
   */
  private BitmapFont symbolFont;

  private StringBuffer titleText;

  /**
   * Reused for every number drawn and cleared with setLength(0) before each use, so painting
   * allocates no new buffers per frame.
   */
  private StringBuffer scratchBuffer;

  /**
   * One StatBar per visible option row, recreated in the layout pass and reset by setState(0).
   */
  private StatBar[] statBars;

  private int screenWidth;

  private int screenHeight;

  /**
   * Animation state: 0 slides in, 1 rests, 2 slides out.
   */
  public int state;

  /**
   * Set to true when the slide-out of state 2 finishes; setState(0) and setState(1) clear it.
   */
  public boolean scrollDone;

  /**
   * Direction of the legend marquee: true lowers scrollReversed, false raises it.
   */
  private boolean reverseScroll;

  /**
   * Frames spent paused at one end of the marquee before its direction flips.
   */
  private int scrollDelay;

  /**
   * Nothing is drawn if mobile.a_18 is null or loading fails. For D equal to 1 the assets are only
   * loaded, D equal to 5 draws a centred pop-up box, and any other value draws the full panel
   * through drawPanel.
   */
  public final void paintItem(final Mobile mobile, final Graphics g, final boolean isLocked)
  {
    if (mobile.a_18 == null) {
      return;
    }

    if (!this.loadAssets(mobile.a_18.D))
    {
      return;
    }

    if (mobile.a_18.D == 1)
    {
    }
    else if (mobile.a_18.D == 5)
    {
      final boolean redeem = isLocked;
      final Graphics ctx = g;
      final Mobile game = mobile;
      final CreationPanel creationPanel = this;

      creationPanel.paintBackground(ctx, 0);

      // Starts three body lines down; one line is taken back below when an item text is found.
      int y = 0 + creationPanel.bodyFont.c_3() * 3;
      final short lockedId = game.a_13.a[game.a_18.E].a_2;
      final short redeemId = game.a_13.a[game.a_18.E].b_2;

      // In redeem mode the redeem id is shown directly; otherwise the id is looked up from the
      // current E, A and B values, and the lookup may return -1.
      short itemId;
      if (!redeem)
      {
        itemId = game.a_13.a(game.a_18.E, game.a_18.A, game.a_18.B);
      }
      else
      {
        itemId = redeemId;
      }

      StringBuffer marqueeText;
      // Falls back to the locked id when there is no item id; when both are -1 the pop-up stops
      // after painting only the background.
      if (itemId != -1)
      {
        marqueeText = game.a_14.a(itemId);
        y -= creationPanel.bodyFont.c_3();
      }
      else if (lockedId != -1)
      {
        marqueeText = game.a_14.a(lockedId);
      }
      else
      {
        return;
      }

      creationPanel.bodyFont.a(174, creationPanel.screenHeight);

      // The text in a_23 is built from the chosen string, the converted rating and a_22; bodyFont
      // measures it below to size the box.
      final int rating = game.a_13.d(game.a_18.E, game.a_18.A, game.a_18.B);
      final int displayValue = game.a(rating, 4, game.a_18.h);
      game.a_23.a(marqueeText).a(displayValue).b(Mobile.a_22);

      creationPanel.bodyFont.a(225, creationPanel.screenHeight);

      // Box height is the lines already reserved plus the measured text; the box is centred
      // vertically 19 pixels above the screen middle.
      final int textHeight = y + creationPanel.bodyFont.a(game.a_23.a());
      final int centerX = creationPanel.screenWidth >> 1;
      final int centerY = (creationPanel.screenHeight >> 1) - 19;

      // The box starts 4 pixels above the text and is 18 pixels taller than it, which leaves extra
      // space below the last line.
      BoxPainter.a(ctx, 3, centerY - (textHeight >> 1) - 4, 234, textHeight + 8 + 10, 1, 30);

      creationPanel.smallFont.a(ctx, game.b((int) game.a_18.H), centerX, centerY - (textHeight >> 1), 4096);

      y = 0 + creationPanel.bodyFont.c_3();
      creationPanel.scratchBuffer.setLength(0);
      // The number after string 32 is E + 1, so an E of 0 reads as 1.
      creationPanel.scratchBuffer.append(game.a_14.a(32)).append(" ").append(game.a_18.E + 1);
      creationPanel.smallFont.a(ctx, creationPanel.scratchBuffer, centerX, centerY - (textHeight >> 1) + y, 4096);

      // Body text sits one and a half line heights below the heading line.
      y = y + (creationPanel.bodyFont.c_3() + creationPanel.bodyFont.c_3() / 2);
      creationPanel.bodyFont.a(ctx, centerX, centerY - (textHeight >> 1) + y, 4096);
    }
    else
    {
      drawPanel(mobile, g);
    }
  }

  /**
   * The buffers are sized to the largest counts used: 6 options and 18 stats. The fixed 240 by 348
   * screen size matches the constants used throughout drawPanel.
   */
  public CreationPanel()
  {
    this.optionIndices = new int[6];
    this.statIndices = new int[18];
    this.scratchBuffer = new StringBuffer(26);

    screenWidth = 240;
    screenHeight = 348;
  }

  /**
   * Records each bit set among the low 18 bits of mobile.a_18.c_4, lowest first; a mask of 0b1010
   * gives statIndices 1 and 3 and a statCount of 2. getCostBelow relies on this ascending order to
   * stop early.
   */
  private void collectStats(final Mobile mobile)
  {
    statCount = 0;
    for (int i = 0; i < 18; i++)
    {
      if ((mobile.a_18.c_4 & 1 << i) != 0)
      {
        statIndices[statCount] = i;
        statCount++;
      }
    }
  }

  /**
   * Gathers the options whose bit is set in mobile.a_18.b_4 and sorts them cheapest first by
   * getCostBelow. statIndices must already be filled, because the costs are summed over it.
   */
  private void collectOptions(final Mobile mobile)
  {
    optionCount = 0;
    for (int i = 0; i < 6; i++)
    {
      // Option 5 is tested only when k_2 is 5; otherwise the index steps past it.
      if (i == 5 && mobile.a_18.k_2 != 5)
      {
        i++;
      }
      if ((mobile.a_18.b_4 & 1 << i) != 0)
      {
        optionIndices[optionCount] = i;
        optionCount++;
      }
    }

    // Indexed by option number rather than list position, so the sort can swap optionIndices
    // without moving any costs.
    final int[] costs = new int[6];

    for (int i = 0; i < optionCount; i++)
    {
      costs[optionIndices[i]] = getCostBelow(mobile, optionIndices[i]);
    }

    // Exchange sort on cost. On a tie the option equal to k_2 is swapped forward, so among equally
    // priced options the selected one comes first. With costs 4, 2, 2 where the last is selected,
    // the order becomes the selected 2, the other 2, then 4.
    for (int i = 0; i < optionCount; i++)
    {
      for (int j = i + 1; j < optionCount; j++)
      {
        if (costs[optionIndices[i]] > costs[optionIndices[j]]
            || optionIndices[j] == mobile.a_18.k_2 && costs[optionIndices[i]] == costs[optionIndices[j]])
        {
          final int swapIdx = optionIndices[i];
          optionIndices[i] = optionIndices[j];
          optionIndices[j] = swapIdx;
        }
      }
    }
  }

  /**
   * Starts an animation phase. State 0 places the panel one panel width to the left and resets
   * every StatBar. State 2 starts at -1 so the shifts in updateScroll can grow it. State 1 rests
   * at 0. Any other value is only stored.
   */
  public final void setState(final int newState)
  {
    state = newState;

    if (state == 0)
    {
      scrollX = panelWidth;
      scrollDone = false;
      for (int i = 0; statBars != null && i < statBars.length; i++)
      {
        statBars[i].a();
      }
      return;
    }
    else if (state == 2)
    {
      scrollX = -1;
      return;
    }
    else if (state == 1)
    {
      scrollX = 0;
      scrollDone = false;
    }
  }

  /**
   * Called once per frame. In state 0 the offset halves until it is 0, for example 200, 100, 50,
   * 25, 12, 6, 3, 1, 0, and then the state becomes 1. In state 2 it is multiplied by 4 (-1, -4,
   * -16, -64) until it reaches -panelWidth or beyond; then the state becomes 1 and scrollDone is
   * set.
   */
  public final void updateScroll()
  {
    if (state == 0)
    {
      if (scrollX != 0)
      {
        scrollX >>= 1;
      }
      else
      {
        state = 1;
      }
    }
    if (state == 2)
    {
      if (scrollX > -panelWidth)
      {
        scrollX <<= 2;
      }
      else
      {
        state = 1;
        scrollDone = true;
      }
    }
  }

  public final void scrollUp()
  {
    statScrollIndex--;

    if (statScrollIndex < 0)
    {
      statScrollIndex = 0;
    }
  }

  /**
   * Clamps to the last start that still fills visibleRows columns, so with 18 stats and 5 visible
   * rows the largest index is 13. The second check keeps the index at 0 when fewer stats than
   * columns are listed.
   */
  public final void scrollDown()
  {
    statScrollIndex++;

    if (statScrollIndex > statCount - visibleRows)
    {
      statScrollIndex = statCount - visibleRows;
    }

    if (statScrollIndex < 0)
    {
      statScrollIndex = 0;
    }
  }

  public final void scrollOptionsUp()
  {
    optionScrollIndex--;

    if (optionScrollIndex < 0)
    {
      optionScrollIndex = 0;
    }
  }

  /**
   * Clamps like scrollDown, but uses optionCount and rowCount; with 4 options and 3 rows the
   * largest start is 1.
   */
  public final void scrollOptionsDown()
  {
    optionScrollIndex++;

    if (optionScrollIndex > optionCount - rowCount)
    {
      optionScrollIndex = optionCount - rowCount;
    }

    if (optionScrollIndex < 0)
    {
      optionScrollIndex = 0;
    }
  }

  /**
   * Sums, over the listed stats below the option's limit a_5[optionIdx], the option's a_6 value
   * minus mobile.a_10.a for that stat. Because statIndices is ascending, the loop ends at the
   * first stat at or above the limit. For example, with stats 0 and 2 listed, a limit of 2, a_6
   * values 3 and 5 and a_10 values 1 and 1, the result is 3 - 1 = 2, since stat 2 is excluded.
   */
  private int getCostBelow(final Mobile mobile, final int optionIdx)
  {
    int cost = 0;

    for (int i = 0; i < statCount && statIndices[i] < mobile.a_18.a_5[optionIdx]; i++)
    {
      cost += mobile.a_18.a_6[optionIdx][statIndices[i]] - mobile.a_10.a(statIndices[i]);
    }
    return cost;
  }

  /**
   * Rebuilds and sorts the option list, then treats option as a 1-based position clamped to
   * optionCount. A position of 0 or less, or an empty list, gives -1; an option of 8 with 3
   * options listed returns the third, costliest, option number.
   */
  public final int getOption(final Mobile mobile, final int option)
  {
    collectOptions(mobile);
    int x;
    if (option > optionCount)
    {
      x = optionCount;
    }
    else
    {
      x = option;
    }
    return x < 1 ? -1 : optionIndices[x - 1];
  }

  /**
   * Returns a bitmask of the option numbers that tie with the cheapest one, walking the sorted
   * list until the first higher cost. Sorted options 2, 0 and 4 costing 1, 1 and 3 give bits 2 and
   * 0, a mask of 5. An empty list gives 0.
   */
  public final short getEqualOptionMask(final Mobile mobile)
  {
    collectOptions(mobile);

    short mask = 0;
    int previousCost = 0;

    for (int k = 0; k < optionCount; k++)
    {
      if (k == 0)
      {
        mask |= 1 << optionIndices[k];
        previousCost = getCostBelow(mobile, optionIndices[k]);
      }
      else
      {
        final int currentCost;
        if ((currentCost = getCostBelow(mobile, optionIndices[k])) == previousCost)
        {
          mask |= 1 << optionIndices[k];
          previousCost = currentCost;
        }
        else
        {
          return mask;
        }
      }
    }
    return mask;
  }

  /**
   * Loads only what is still null and returns false at the first missing resource, keeping
   * whatever already loaded, so a later call resumes where it stopped. Types 1 and 5 need only the
   * divider line; every other type also needs the arrows, top bar, scorecard pieces, header and
   * symbol font.
   */
  private boolean loadAssets(final int type)
  {
    final Mobile mobile = Mobile.a_5();

    if (smallFont == null)
    {
      smallFont = mobile.a_21;

      if (smallFont == null)
      {
        return false;
      }

      smallFont.a(screenWidth, screenHeight);
    }

    if (bodyFont == null)
    {
      bodyFont = mobile.b_7;

      if (bodyFont == null)
      {
        return false;
      }

      bodyFont.a(screenWidth, screenHeight);
    }

    if (menuBackground == null)
    {
      menuBackground = (RawImage) ResourceCache.a(ResourceCache.d, "menu_bg.raw");

      if (menuBackground == null)
      {
        return false;
      }
    }


    if (type == 1 || type == 5)
    {
      if (dividerLine == null)
      {
        dividerLine = (RawImage) ResourceCache.a(ResourceCache.d, "sk_line.raw");

        if (dividerLine == null)
        {
          return false;
        }
      }
    }
    else
    {
      if (leftArrowImg == null)
      {
        leftArrowImg = (RawImage) ResourceCache.a(ResourceCache.d, "arwl.raw");

        if (leftArrowImg == null)
        {
          return false;
        }
      }

      if (topBarImg == null)
      {
        topBarImg = (RawImage) ResourceCache.a(ResourceCache.d, "topbar.raw");

        if (topBarImg == null)
        {
          return false;
        }
      }

      if (rightArrowImg == null)
      {
        rightArrowImg = (RawImage) ResourceCache.a(ResourceCache.d, "arwr.raw");

        if (rightArrowImg == null)
        {
          return false;
        }
      }

      if (downArrowImg == null)
      {
        downArrowImg = (RawImage) ResourceCache.a(ResourceCache.d, "arwd.raw");

        if (downArrowImg == null)
        {
          return false;
        }

      }

      if (upArrowImg == null)
      {
        upArrowImg = (RawImage) ResourceCache.a(ResourceCache.d, "arwu.raw");

        if (upArrowImg == null)
        {
          return false;
        }
      }

      if (scorecardLogo == null)
      {
        scorecardLogo = (RawImage) ResourceCache.a(ResourceCache.d, "scorecard_logo.raw");

        if (scorecardLogo == null)
        {
          return false;
        }
      }

      if (scorecardBottom == null)
      {
        scorecardBottom = (RawImage) ResourceCache.a(ResourceCache.d, "scorecard_bot.raw");

        if (scorecardBottom == null)
        {
          return false;
        }
      }

      if (creationHeader == null)
      {
        creationHeader = (RawImage) ResourceCache.a(ResourceCache.d, "creation_header.raw");

        if (creationHeader == null)
        {
          return false;
        }
      }

      if (symbolFont == null)
      {
        // The symbol font takes its colours from palette data read from pal.bin, and the string
        // lists the characters the font can draw.
        final byte[] palData = ResourceLoader.a_2("/pal.bin");

        final byte[] palette = RawImage.a(palData, 53);

        symbolFont = new BitmapFont("font", "!\"#$%'.;0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqr"
            + "stuvwxyz,:-()`=*/?\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00cc\u00cd\u00ce\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc&@+<>[]_{}"
            + "\\^\u00a9\u00ae\u2122\u00e2\u00eb\u00ef'\u00da", 1, palette);

        if (symbolFont == null)
        {
          return false;
        }

        symbolFont.a(0);
      }
    }

    return true;
  }

  /**
   * Prepares the panel for a new display and returns false if assets are missing. The title string
   * id is chosen by mobile.a_18.H, with 104 for unlisted values. Clearing panelImage makes the
   * next drawPanel redo the layout, and that pass also recomputes visibleCount from the fresh
   * statCount.
   */
  public final boolean initPanel(final Mobile mobile)
  {
    System.gc();

    if (!loadAssets(mobile.a_18.D))
    {
      return false;
    }

    visibleCount = Math.min(statCount, maxVisibleSlots);

    final StringTable stringTable = mobile.a_14;

    int i;
    switch (mobile.a_18.H)
    {
    default:
      i = 104;
      break;
    case 1:
      i = 431;
      break;
    case 2:
      i = 429;
      break;
    case 3:
      i = 105;
      break;
    case 4:
      i = 106;
      break;
    case 5:
      i = 433;
      break;
    }

    titleText = new StringBuffer(stringTable.a(i).toString().toUpperCase());
    panelImage = null;

    // Resting state, so the panel appears without sliding.
    setState(1);

    // Stats must be collected before options, because option costs are summed over the listed
    // stats.
    collectStats(mobile);
    collectOptions(mobile);

    System.gc();

    return true;
  }

  /**
   * Hands each cached image back to ResourceCache and clears its field, so the next loadAssets
   * call reloads it; the fonts are kept.
   */
  public final void releaseAssets()
  {
    final CreationPanel creationPanel = this;
    ResourceCache.a(creationPanel.leftArrowImg);
    ResourceCache.a(creationPanel.topBarImg);
    ResourceCache.a(creationPanel.rightArrowImg);
    ResourceCache.a(creationPanel.downArrowImg);
    ResourceCache.a(creationPanel.upArrowImg);

    ResourceCache.a(creationPanel.dividerLine);
    ResourceCache.a(creationPanel.menuBackground);
    ResourceCache.a(creationPanel.scorecardLogo);
    ResourceCache.a(creationPanel.scorecardBottom);
    ResourceCache.a(creationPanel.creationHeader);

    ResourceCache.a(null);

    creationPanel.leftArrowImg = null;
    creationPanel.topBarImg = null;
    creationPanel.rightArrowImg = null;
    creationPanel.downArrowImg = null;
    creationPanel.upArrowImg = null;

    creationPanel.dividerLine = null;
    creationPanel.menuBackground = null;
    creationPanel.scorecardLogo = null;
    creationPanel.scorecardBottom = null;
    creationPanel.creationHeader = null;
    creationPanel.spareImage = null;
  }

  /**
   * The first call after initPanel measures the layout and pre-renders the static frame. Every
   * call then paints the background, header, frame image, live option rows, stat columns, cost
   * grid and legend, all shifted by scrollX. loadAssets must have succeeded for a type other than
   * 1 or 5, since this uses the arrow, bar and scorecard images.
   */
  public final void drawPanel(final Mobile mobile, final Graphics g)
  {
    if (panelImage == null)
    {
      final Mobile game = mobile;
      final CreationPanel screen = this;

      screen.smallFont.a(0);
      screen.bodyFont.a(0);

      // Width starts as the label width + 10 + two arrow widths; a 60 pixel label with 8 pixel
      // arrows gives 86.
      screen.panelWidth = screen.smallFont.b(game.a_14.a(122)) + 10 + (screen.leftArrowImg.a_3() << 1);
      screen.columnWidth = screen.smallFont.a("000") + 4;
      // Continuing that example with columnWidth 20 and an 8 pixel up arrow, (240 - 86 - 8 - 8) /
      // 20 = 6 columns; the panel grows to 86 + 120 = 206, and leftPadding becomes (240 - 206 - 8)
      // / 2 = 13.
      screen.maxVisibleSlots = (240 - screen.panelWidth - 8 - screen.upArrowImg.a_3()) / screen.columnWidth;
      screen.visibleCount = Math.min(screen.statCount, screen.maxVisibleSlots);
      screen.visibleRows = screen.maxVisibleSlots;
      screen.panelWidth += screen.maxVisibleSlots * screen.columnWidth;
      screen.leftPadding = 240 - screen.panelWidth - 8 >> 1;
      screen.rowCount = 1;

      screen.rowHeight = screen.smallFont.b_2();
      screen.headerHeight = screen.rowHeight + 4;
      screen.footerHeight = screen.headerHeight;

      final int rowHeight = screen.rowHeight;
      // Base list height: 4 pixels of padding plus six rows of rowHeight + 4.
      screen.listHeight = 4 + (rowHeight + 4) * 6;

      //Calculating the remaining space is carried out below.
      final int gapY = 348 - screen.headerHeight - screen.footerHeight - screen.listHeight - screen.creationHeader.b() - 38;
      final int rowCount = gapY / (screen.rowHeight + 4);

      int i;
      // Spare rows are rounded down to an even count and half of them become extra option rows,
      // because each option takes a line in both the ranking table and the cost grid. With 5 spare
      // rows, 4 remain and rowCount becomes 1 + 2 = 3, before the caps of optionCount and 3.
      if (rowCount > 1 && rowCount % 2 != 0)
      {
        i = rowCount - 1;
      }
      else
      {
        i = rowCount;
      }

      screen.rowCount += i >> 1;
      screen.rowCount = Math.min(screen.rowCount, screen.optionCount);
      screen.rowCount = Math.min(screen.rowCount, 3);
      // Each extra option row adds two rows of height, one for each table.
      screen.listHeight += (screen.rowHeight + 4) * (screen.rowCount - 1) << 1;



      // Scroll the stat columns to the current stat, if it is listed.
      for (int i2 = 0; i2 < screen.statCount; i2++)
      {
        if (game.a_18.a_4() == screen.statIndices[i2] + 1)
        {
          // The stat matching a_4() starts one column in, so it appears second, and the index is
          // then clamped like in scrollDown; if that stat is listed first, the index clamps to 0.
          screen.statScrollIndex = i2 - 1;

          if (screen.statScrollIndex > screen.statCount - screen.visibleRows)
          {
            screen.statScrollIndex = screen.statCount - screen.visibleRows;
          }

          if (screen.statScrollIndex < 0)
          {
            screen.statScrollIndex = 0;
          }
          break;
        }
      }

      // Scroll the option rows to the selected option, if it is listed.
      for (int i2 = 0; i2 < screen.optionCount; i2++)
      {
        if (game.a_18.k_2 == screen.optionIndices[i2])
        {
          // The selected option goes in the top row unless that would leave empty rows below it.
          screen.optionScrollIndex = i2;

          if (screen.optionScrollIndex > screen.optionCount - screen.rowCount)
          {
            screen.optionScrollIndex = screen.optionCount - screen.rowCount;
          }

          if (screen.optionScrollIndex < 0)
          {
            screen.optionScrollIndex = 0;
          }
          break;
        }
      }

      if (screen.panelImage == null)
      {
        screen.menuX = (240 - screen.scorecardBottom.a_3()) / 2 + 6;
        screen.topBarX = (240 - screen.topBarImg.a_3()) / 2;
        screen.panelX = (240 - screen.panelWidth) / 2;
        screen.contentX = screen.panelX + 4;
      }

      screen.listY = 348 - screen.creationHeader.b() - game.a_20.b() - screen.rowHeight - 4 - screen.listHeight >> 1;
      screen.panelY = screen.listY + screen.headerHeight + 2 + 5;
      screen.footerY = screen.panelY + screen.listHeight + 2;

      final int rectW = 2;

      final int btnWidth = (screen.panelWidth - 10) / 4;
      // Each StatBar is sized here to a quarter of the inner panel width, then resized to the
      // label width each frame before drawing.
      screen.statBars = new StatBar[screen.rowCount];
      for (int k = 0; k < screen.rowCount; k++)
      {
        screen.statBars[k] = new StatBar();
        screen.statBars[k].b(btnWidth);
      }

      // The static frame is drawn on a full-screen off-screen image, and only the band from listY
      // covering the header, list and footer is kept.
      final Image targetImg = Image.createImage(240, 348);
      final Graphics ctx = targetImg.getGraphics();

      screen.paintBackground(ctx, 0);
      ctx.setClip(0, 0, 240, 348);

      screen.topBarImg.a(ctx, screen.topBarX, screen.listY);

      ctx.setColor(0xdbe0e3);
      ctx.fillRoundRect(screen.panelX, screen.panelY, screen.panelWidth - 1, screen.listHeight + 2, 10, 10);

      ctx.setColor(0x7d7d7b);
      ctx.drawRoundRect(screen.panelX, screen.panelY, screen.panelWidth - 1, screen.listHeight + 2, 10, 10);

      final BitmapFont font = screen.smallFont;
      int colY = screen.panelY + 2;
      int colX = screen.panelX + 2;

      final int totalWidth = screen.panelWidth - 2 * rectW - 2 * 2;
      final int textW1 = font.b(game.a_14.a(50));
      final int textW2 = font.b(game.a_14.a(268));
      final int textW3 = font.b(game.a_14.a(269));
      final int textW4 = font.b(game.a_14.a(121));
      // Leftover width is split into three equal gaps between the four header labels. Each label's
      // x is stored so the live numbers can be centred under it later.
      final int spacing = (totalWidth - textW1 - textW2 - textW3 - textW4) / 3;

      ctx.setColor(0x547e9c);
      ctx.fillRoundRect(colX, colY, screen.panelWidth - rectW * 2, screen.rowHeight + 4, 10, 10);
      ctx.setClip(0, 0, 240, 348);

      colY = colY + 2;
      colX = colX + 2;

      screen.nameColumnX = colX;
      font.a(ctx, game.a_14.a(50), colX, colY, 2048);
      int textOffset = colX + (font.b(game.a_14.a(50)) + spacing);

      screen.column2X = textOffset;
      font.a(ctx, game.a_14.a(268), textOffset, colY, 2048);
      textOffset += font.b(game.a_14.a(268)) + spacing;

      screen.column3X = textOffset;
      font.a(ctx, game.a_14.a(269), textOffset, colY, 2048);
      textOffset += font.b(game.a_14.a(269)) + spacing;

      screen.column4X = textOffset;
      font.a(ctx, game.a_14.a(121), textOffset, colY, 2048);
      font.b(game.a_14.a(121));

      ctx.setColor(0xcacfd5);

      // Every second row, starting with the second, gets a darker stripe.
      for (int row = 0; row < screen.rowCount; row++)
      {
        colY = colY + screen.rowHeight + 4;

        if (row % 2 != 0)
        {
          ctx.fillRect(screen.panelX + 2, colY, screen.panelWidth - 4, screen.rowHeight + 4);
        }
      }

      colY = colY + (screen.rowHeight + 6);
      colX = screen.panelX + rectW;

      final BitmapFont font2 = screen.bodyFont;
      final int rectH = screen.rowHeight + 4;
      ctx.setColor(0x547e9c);
      ctx.fillRoundRect(colX, colY, screen.panelWidth - rectW * 2, rectH, 10, 10);
      ctx.setClip(0, 0, 240, 348);

      colY = colY + 2;
      colX = colX + 2;

      // The header, name and value row positions are stored for the per-frame stat columns.
      screen.headerRowY = colY;
      screen.smallFont.a(ctx, game.a_14.a(111), colX, colY, 2048);

      colY = colY + (screen.rowHeight + 4);
      screen.nameRowY = colY;
      font2.a(ctx, game.a_14.a(122), colX, colY, 2048);

      colY = colY + (screen.rowHeight + 4);
      screen.valueRowY = colY;

      colX = screen.panelX + rectW;
      ctx.setColor(0xcacfd5);
      final int rowH = screen.rowHeight + 4;
      ctx.drawRect(-2, -2, 1, 1);
      ctx.fillRect(colX, colY - 1, screen.panelWidth - rectW * 2, rowH);
      font2.a(ctx, game.a_14.a(110), screen.panelX + rectW * 2, colY, 2048);

      for (int i3 = 0; i3 < screen.rowCount; i3++)
      {
        colY = colY + (screen.rowHeight + 4);

        if (i3 % 2 != 0)
        {
          ctx.fillRect(screen.panelX + rectW, colY - 1, screen.panelWidth - rectW * 2, rowH);
        }
      }

      screen.smallFont.a(2);
      screen.bodyFont.a(2);

      final int footerBlockH = screen.listHeight + screen.footerHeight + screen.headerHeight + 4;
      // Keeps the band from listY whose height is the list, footer and header plus 4.
      screen.panelImage = Image.createImage(targetImg, 0, screen.listY, 240, footerBlockH, 0);
    }

    paintBackground(g, 0);

    // Recomputed every frame from leftPadding and scrollX, so the title moves with the slide.
    panelX = 4 + leftPadding - scrollX;
    smallFont.a(0);
    bodyFont.a(0);

    creationHeader.a(g, 0, 0);

    // Anchor 17 is HCENTER | TOP, so the frame is centred on the screen's middle minus scrollX.
    g.drawImage(panelImage, 240 / 2 - scrollX, listY, 17);

    bodyFont.a(g, titleText, panelX + 2 + (panelWidth >> 1) - 15, listY + 2, 4352);

    int x = nameColumnX - scrollX;
    int y = panelY + 4 + 4 + rowHeight;

    // Ranking table: each visible option row shows its name, 1-based rank, limit a_5 and
    // getCostBelow. Each number is centred under its header by half the width difference.
    for (int i = 0; i < rowCount; i++)
    {
      int optionIdx;
      if ((optionIdx = optionIndices[optionScrollIndex + i]) >= 0)
      {
        final StringBuffer optionName = mobile.d(optionIdx);
        final int titleWidth = smallFont.b(mobile.a_14.a(122)) + 2;

        statBars[i].b(titleWidth);
        statBars[i].a(1);

        //Displays the option name.
        BitmapFont font;
        if (mobile.a_18.k_2 == optionIdx)
        {
          font = symbolFont;
        }
        else
        {
          font = bodyFont;
        }

        statBars[i].a(g, font, optionName, x, y, 2048);
        statBars[i].a(2);

        //Displays the option's rank.
        int i4 = column2X - scrollX;
        scratchBuffer.setLength(0);
        // Rank is the position in the cost-sorted list, so the cheapest option is ranked 1.
        scratchBuffer.append(optionScrollIndex + i + 1);
        int i5 = bodyFont.b(scratchBuffer);
        i5 = smallFont.b(mobile.a_14.a(268)) - i5 >> 1;
        i5 = i4 + i5;
        font.a(g, scratchBuffer, i5, y, 0);

        //Displays the option's stat limit.
        i4 = column3X - scrollX;
        scratchBuffer.setLength(0);
        scratchBuffer.append(mobile.a_18.a_5[optionIdx]);
        int i6 = bodyFont.b(scratchBuffer);
        i6 = smallFont.b(mobile.a_14.a(269)) - i6 >> 1;
        i6 = i4 + i6;
        font.a(g, scratchBuffer, i6, y, 0);

        //Displays the cost value.
        i4 = column4X - scrollX;
        int i7 = getCostBelow(mobile, optionIdx);
        scratchBuffer.setLength(0);
        scratchBuffer.append(i7);
        int i8 = bodyFont.b(scratchBuffer);
        i8 = smallFont.b(mobile.a_14.a(121)) - i8 >> 1;
        i8 = i4 + i8;
        font.a(g, scratchBuffer, i8, y, 2048);
      }
      x = nameColumnX - scrollX;
      y = y + (rowHeight + 4);
    }


    final int zeroWidth = bodyFont.a("0");
    final int twoZeroesWidth = bodyFont.a("00");
    final int threeZeroesWidth = bodyFont.a("000");
    final int labelWidth = smallFont.b(mobile.a_14.a(122));
    int x2 = labelWidth + leftArrowImg.a_3() + 6;

    x = contentX + x2 - scrollX;
    y = headerRowY;

    // The start column is capped at 18 - visibleCount.
    int i = statScrollIndex;
    if (i > 18 - visibleCount)
    {
      i = 18 - visibleCount;
    }

    final BitmapFont font = bodyFont;


    for (int i2 = 0; i2 < visibleCount; i2++)
    {
      // Stat numbers above 9 have two digits, so the two-digit width is used to centre them in the
      // three-digit cell.
      final int i3 = statIndices[i + i2] + 1 > 9 ? twoZeroesWidth : zeroWidth;

      int i4 = x + (threeZeroesWidth - i3 >> 1);

      scratchBuffer.setLength(0);
      scratchBuffer.append(statIndices[i + i2] + 1);
      bodyFont.a(g, scratchBuffer, i4, y, 2048);

      x = contentX + x2 + (columnWidth * (i2 + 1) - scrollX);
    }

    y = nameRowY;
    x = contentX + x2 - scrollX;

    for (int i2 = 0; i2 < visibleCount; i2++)
    {
      scratchBuffer.setLength(0);

      final StringBuffer statBuf = scratchBuffer;
      final PlayerRatings player = mobile.a_10;
      final int statIdx = statIndices[i + i2];

      // Each stat's rating goes through a(rating, 0, h) before display; the pop-up in paintItem
      // uses 4 as the middle argument instead.
      final short rating = player.a.a_15[player.a.a_8.a_18.b_2][statIdx];
      final PlayerRatings others = player;
      final int displayVal = others.a.a_8.a(rating, 0, others.a.a_8.a_18.h);
      statBuf.append((short)displayVal);

      font.a(g, scratchBuffer, x, y, 2048);

      x = contentX + x2 + (columnWidth * (i2 + 1) - scrollX);
    }

    y = valueRowY;
    x = contentX + x2 - scrollX;


    // Offset that centres a one-digit value inside a three-digit cell.
    final int renderWidth = threeZeroesWidth - zeroWidth >> 1;

    for (int i2 = 0; i2 < visibleCount; i2++)
    {
      final int i3 = x + renderWidth;

      scratchBuffer.setLength(0);

      scratchBuffer.append(mobile.a_10.a(statIndices[i + i2]));

      bodyFont.a(g, scratchBuffer, i3, y, 2048);

      x = contentX + x2 + (columnWidth * (i2 + 1) - scrollX);
    }

    y = valueRowY + rowHeight + 4;
    x = contentX - scrollX;

    // Cost grid: for each visible option, one cell per visible stat, up to the option's limit.
    for (int i2 = 0; i2 < rowCount; i2++)
    {
      int optionIdx;
      if ((optionIdx = optionIndices[optionScrollIndex + i2]) >= 0)
      {
        final StringBuffer titleName = mobile.d(optionIdx);
        final int barWidth = labelWidth + 2;

        statBars[i2].b(barWidth);
        statBars[i2].a(1);

        BitmapFont _font;
        if (mobile.a_18.k_2 == optionIdx)
        {
          _font = symbolFont;
        }
        else
        {
          _font = bodyFont;
        }

        statBars[i2].a(g, _font, titleName, x, y, 1);
        statBars[i2].a(2);

        int xOff = contentX + x2 - scrollX;

        for (int i4 = 0; i4 < visibleCount; i4++)
        {
          final int i5 = statIndices[i + i4] + 1;
          final byte cost = mobile.a_18.a_6[optionIdx][i5 - 1];
          final byte ownedValue = mobile.a_10.a(i5 - 1);

          // i5 is the 1-based stat number, so a limit of 4 shows stats 1 to 4. Because statIndices
          // is ascending, no column after the first one over the limit could qualify.
          if (i5 > mobile.a_18.a_5[optionIdx])
          {
            break;
          }

          int i6;
          if (cost > 9)
          {
            scratchBuffer.setLength(0);
            scratchBuffer.append(cost);
            i6 = bodyFont.b(scratchBuffer);
          }
          else
          {
            i6 = zeroWidth;
          }

          // Cells equal to the stat's current value stay plain; others are boxed in one of three
          // colour pairs. A value of 1 takes the first pair, a value below the current one the
          // second, and any other the third. The legend swatches below use the same pairs.
          if (cost != ownedValue)
          {
            final int colorFill;
            final int colorBorder;

            if (cost == 1)
            {
              colorFill = 14862595;
              colorBorder = 10523653;
            }
            else if (cost < ownedValue)
            {
              colorFill = 10454406;
              colorBorder = 7430747;
            }
            else
            {
              colorFill = 9739936;
              colorBorder = 5070440;
            }

            g.setColor(colorFill);
            g.fillRoundRect(xOff + 1, y, columnWidth - 4 - 3, rowHeight, 5, 5);

            g.setColor(colorBorder);
            g.drawRoundRect(xOff + 1, y, columnWidth - 4 - 4, rowHeight, 5, 5);
          }

          final int i7 = xOff + (threeZeroesWidth - i6 >> 1);

          scratchBuffer.setLength(0);
          scratchBuffer.append(cost);
          _font.a(g, scratchBuffer, i7, y, 2048);

          xOff = contentX + x2 + (columnWidth * (i4 + 1) - scrollX);
        }
      }
      x = contentX - scrollX;
      y = y + (rowHeight + 4);
    }

    smallFont.a(2);
    bodyFont.a(2);

    //DRAWING SCORECARD
    final int swatchSize = footerHeight - 4;
    // Width of the three swatches and their labels, measured with smallFont although bodyFont
    // draws the labels.
    final int totalDrawWidth = (swatchSize + 2) * 3 + smallFont.b(mobile.a_14.a(123)) + smallFont.b(mobile.a_14.a(379))
        + smallFont.b(mobile.a_14.a(380));
    final int startX = Math.max(2, menuX);
    final int logoX = startX;

    int gap = menuX + panelWidth
        - (startX + scorecardLogo.a_3()) - 1 - totalDrawWidth - 6;

    // With no room left the gap becomes 2 pixels; otherwise half the spare width separates the
    // items.
    if (gap < 0)
    {
      gap = 2;
    }
    else
    {
      gap = gap / 2;
    }

    // The legend starts one pixel past the logo's right edge + 2, moved by the marquee offset.
    int btn1 = logoX + scorecardLogo.a_3() + 2 + scrollReversed - 1;

    final int legendY = footerY + (footerHeight - swatchSize >> 1);

    scorecardBottom.a(g, menuX - 1, legendY);

    // Clips to the inside of the bottom bar, so the moving legend stays within it.
    g.setClip(menuX + 8, 0, scorecardBottom.a_3() - 11, screenHeight);

    final int maxX = menuX + panelWidth - 6;

    // The legend scrolls back and forth when it is wider than the space beside the logo.
    if (menuX + panelWidth - (startX + scorecardLogo.a_3()) - totalDrawWidth < 0)
    {
      shouldShiftX = true;
    }
    else
    {
      shouldShiftX = false;
      scrollReversed = 0;
    }

    // Going forward, the offset grows until the legend start passes minX; in reverse it shrinks
    // until the legend's right end is left of maxX. At each end the marquee waits 11 frames while
    // scrollDelay counts up to 11, then switches direction on the next frame.
    if (shouldShiftX)
    {
      if (reverseScroll)
      {
        if (btn1 + totalDrawWidth < maxX)
        {
          if (scrollDelay > 10)
          {
            reverseScroll = false;
            scrollDelay = 0;
          }
          else
          {
            scrollDelay++;
          }
        }
        else
        {
          scrollReversed--;
        }
      }
      else
      {
        final int minX = logoX + scorecardLogo.a_3() + 2;
        if (btn1 > minX)
        {
          if (scrollDelay > 10)
          {
            reverseScroll = true;
            scrollDelay = 0;
          }
          else
          {
            scrollDelay++;
          }
        }
        else
        {
          scrollReversed++;
        }
      }
    }

    int btn2 = legendY + 1;

    final int btn3 = footerHeight - (smallFont.a_2() >> 1) - 2;
    final int h = footerHeight - swatchSize >> 1;
    final int col1 = 14862595;
    final int col2 = 10454406;
    final int col3 = 9739936;
    final int border1 = 10523653;
    final int border2 = 7430747;
    final int border3 = 5070440;
    // The three swatch and label pairs go left to right; each step moves past the swatch by its
    // width + 2, then past the label by its width plus the gap, minus 1.
    g.setColor(col1); // Fill colour
    g.fillRoundRect(btn1, btn2 + h, swatchSize, swatchSize + 1, 5, 5);
    g.setColor(border1);
    g.drawRoundRect(btn1, btn2 + h, swatchSize, swatchSize, 5, 5);
    btn1 = swatchSize + 2 + btn1;
    bodyFont.a(g, mobile.a_14.a(123), btn1, btn2 + btn3, 2048);
    int fontWidth = smallFont.b(mobile.a_14.a(123));
    btn1 = btn1 + (gap + fontWidth - 1);
    g.setColor(col2); // Fill colour
    g.fillRoundRect(btn1, btn2 + h, swatchSize, swatchSize + 1, 5, 5);
    g.setColor(border2);
    g.drawRoundRect(btn1, btn2 + h, swatchSize, swatchSize, 5, 5);
    btn1 = swatchSize + 2 + btn1;
    bodyFont.a(g, mobile.a_14.a(379), btn1, btn2 + btn3, 2048);
    fontWidth = smallFont.b(mobile.a_14.a(379));
    btn1 = btn1 + (gap + fontWidth - 1);
    g.setColor(col3); // Fill colour
    g.fillRoundRect(btn1, btn2 + h, swatchSize, swatchSize + 1, 5, 5);
    g.setColor(border3);
    g.drawRoundRect(btn1, btn2 + h, swatchSize, swatchSize, 5, 5);
    btn1 = swatchSize + 2 + btn1;
    bodyFont.a(g, mobile.a_14.a(380), btn1, btn2 + btn3, 2048);


    // The clip is reset before the logo is drawn. The logo covers the legend's left end and is
    // centred vertically on the footer.
    g.setClip(0, 0, 240, 348);
    scorecardLogo.a(g, startX - scrollX, footerY + 2 - (scorecardLogo.b() - footerHeight >> 1));
  }

  /**
   * Draws menuBackground at the origin, so menuBackground must already be loaded.
   */
  public final void paintBackground(final Graphics g, final int yOffset)
  {
    menuBackground.a(g, 0, 0);
  }

  /**
   * True while the legend is wider than the space beside the logo; recomputed on every drawPanel
   * call.
   */
  private boolean shouldShiftX;
}
