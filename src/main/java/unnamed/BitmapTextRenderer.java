/*
 * Draws text with a bitmap font whose glyphs are frames of the inherited sprite animation, found
 * by their position in a charset string, with '~' marking a line break. wrap fits a text into the
 * box set by setSize by turning spaces into '~'. It records where each line starts in lineBreaks
 * and caps the visible lines at what the box height holds. drawPage copies the visible slice from
 * scrollOffset into pageChars and passes it to drawChars, which aligns, clips and blits each
 * glyph. Call setSize before wrap, and wrap before drawPage or scroll; wrap and scroll set dirty
 * so the next drawPage rebuilds the slice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapTextRenderer extends SpriteHolder
{
    /**
     * Lines in the last wrapped text: its count of '~' plus one.
     */
    public int lineCount;
    /**
     * Pixel height of the wrapped text, capped to whole page lines when it exceeds maxHeight;
     * drawChars uses it for vertical box alignment.
     */
    private int wrappedHeight;
    /**
     * Lines shown at once: all of them when they fit, otherwise maxHeight / lineSpacing.
     */
    public int pageLines;
    private int maxWidth;
    private int maxHeight;
    /**
     * Largest vertical offset plus height over all glyphs, found in initMetrics.
     */
    public int maxGlyphBottom;
    /**
     * First line drawn by drawPage, kept between 0 and lineCount - pageLines by scroll.
     */
    public int scrollOffset;
    public int spaceWidth;
    public int lineSpacing;
    private int letterSpacing;
    public int padding;

    /**
     * Glyph i is drawn from animation frame i, where i is the character's position in this string.
     */
    private String charset;
    /**
     * Cache for wrap: the same text at the same width reuses the earlier result array.
     */
    private String lastText;
    private char[] lastWrapped;
    private int lastWidth;
    private char[] wrappedChars;
    /**
     * Entry 0 is 0, each later entry is the index of a '~' in wrappedChars, and the entry after
     * the last break is the text length, so line n spans lineBreaks[n] to lineBreaks[n+1].
     */
    private short[] lineBreaks;

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /**
     * Single slot: a second saveSize overwrites the first.
     */
    private int savedMaxWidth;
    private int savedMaxHeight;
    private char[] pageChars;
    private boolean dirty;

    public BitmapTextRenderer(String resourceName, String glyphSet)
    {
        super(resourceName);
        initMetrics(glyphSet, 1);
    }

    public BitmapTextRenderer(String resourceName, String glyphSet, byte[] data)
    {
        super(resourceName, data, true);
        initMetrics(glyphSet, 1);
    }

    /**
     * Scans every frame of the first sequence; spaceWidth starts as the largest offset plus width
     * and is then halved, so a widest extent of 9 gives a 4-pixel space. Line spacing leaves one
     * pixel below the deepest glyph. lineBreaks has 300 entries: start, up to 298 breaks, and end.
     */
    private void initMetrics(String glyphSet, int reserved)
    {
        for (int i = 0; i < animation.frameCount; i++)
        {
            maxGlyphBottom = Math.max(maxGlyphBottom, animation.flagsB[0][i] + animation.flagsA[0][i]);
            spaceWidth = Math.max(spaceWidth, animation.indices[0][i] + animation.durations[0][i]);
        }
        charset = glyphSet;
        letterSpacing = 1;
        lineSpacing = maxGlyphBottom + 1;
        spaceWidth >>= 1;
        padding = 2;
        lineBreaks = new short[300];
    }

    public final void drawText(Graphics graphics, StringBuffer text, int xc, int yc, int flags)
    {
        char[] chars = new char[text.length()];
        for (int i = 0; i < text.length(); i++)
        {
            chars[i] = text.charAt(i);
        }
        drawChars(graphics, chars, xc, yc, flags, 0);
    }

    /**
     * Draws from (xc, yc), moving down lineGap at each '~'. The low flag byte aligns inside the
     * setSize box and adds padding (1, 2, 4 horizontal; 16, 32, 64 vertical). 0x200 and 0x400 lift
     * the text by half or all of its height, and 0x1000 and 0x2000 center or right-align each line
     * on x. An override of zero or less keeps lineSpacing.
     */
    public final void drawChars(Graphics graphics, char[] chars, int xc, int yc, int flags, int lineSpacingOverride)
    {
        int lineGap = lineSpacingOverride > 0 ? lineSpacingOverride : lineSpacing;
        int stepX = 0;
        if ((flags & 0xFF) != 0)
        {
            int horizontal = flags & 0xF;
            int vertical = flags & 0xF0;
            // Only the first line is measured: with maxWidth 100 and a 40-pixel first line,
            // centering adds 30 plus padding.
            int advanceX = measureFrom(chars, 0);
            int startX = xc;
            switch (horizontal)
            {
                case 1: // anchor left
                    startX += padding;
                    break;
                case 2: // anchor center
                    startX += (maxWidth - advanceX >> 1) + padding;
                    break;
                case 4: // anchor right
                    startX += (maxWidth - advanceX) + padding;
                    break;
                default: // treated as left-aligned
                    startX += padding;
                    break;
            }
            xc = startX;

            switch (vertical)
            {
                case 16: // anchor top
                    yc += padding;
                    break;
                case 32: // anchor vertical center
                    yc += (maxHeight - wrappedHeight >> 1) + padding;
                    break;
                case 64: // anchor bottom
                    yc += (wrappedHeight < maxHeight) ? (maxHeight - wrappedHeight + padding) : padding;
                    break;
                default: // treated as top-aligned
                    yc += padding;
                    break;
            }
        }

        int len = chars.length;
        // New lines restart from this x, before the 0x1000/0x2000 shift, so each line is shifted
        // by its own width.
        int lineStartX = xc;
        int loopIndex = 0;

        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;

        if ((flags & 0x200) != 0)
        { // vertical center
            yc -= measureHeight(chars) >> 1;
        }
        else if ((flags & 0x400) != 0)
        { // bottom
            yc -= measureHeight(chars);
        }
        // Advance to first visible line
        while (yc + maxGlyphBottom < clipY && loopIndex < len)
        {
            if (chars[loopIndex] == '~')
            {
                yc += lineGap;
            }
            loopIndex++;
        }

        // Horizontal centering/right-alignment of first line
        if ((flags & 0x1000) != 0)
        { // HCENTER
            xc -= measureFrom(chars, loopIndex) >> 1;
        }
        else if ((flags & 0x2000) != 0)
        { // HRIGHT
            xc -= measureFrom(chars, loopIndex);
        }

        for (; loopIndex < len; loopIndex++)
        {
            char ch;
            if ((ch = chars[loopIndex]) == '~')
            {
                xc = lineStartX;
                yc += lineGap;
                if (yc > clipBottom)
                {
                    break;
                }
                // Measured from the character after '~', the new line's first character.
                if ((flags & 0x1000) != 0)
                {
                    xc -= measureFrom(chars, loopIndex + 1) >> 1;
                }
                else if ((flags & 0x2000) != 0)
                {
                    xc -= measureFrom(chars, loopIndex + 1);
                }
            }
            else if (ch == ' ')
            {
                stepX = spaceWidth;
                xc += stepX + letterSpacing;
            }
            else
            {
                // Past the right clip edge the rest of the line is skipped; the index stops just
                // before the next '~' so the loop increment lands on it and the break still runs.
                if (xc >= clipRight)
                {
                    while (loopIndex + 1 < len && chars[loopIndex + 1] != '~')
                    {
                        loopIndex++;
                    }
                    continue;
                }
                int glyphIndex;
                if ((glyphIndex = indexOfChar(ch)) >= 0)
                {
                    stepX = animation.durations[0][glyphIndex];
                    // Glyphs wholly left of the clip or of x = 0 are advanced over, not drawn.
                    if (xc > -stepX && xc + stepX > clipX)
                    {
                        super.image.drawClipped(graphics, xc, yc + animation.flagsB[0][glyphIndex], stepX, animation.flagsA[0][glyphIndex], animation.xs[0][glyphIndex], animation.ys[0][glyphIndex]);
                    }
                }
                xc += stepX + letterSpacing;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawPage(Graphics graphics, int xc, int yc, int flags)
    {
        drawPageOffset(graphics, xc, yc, flags, 0);
    }

    public final void drawPageOffset(Graphics graphics, int xc, int yc, int flags, int lineSpacingOverride)
    {
        if (pageChars == null || dirty)
        {
            int len = 0;
            int lineIndex = pageLines + scrollOffset;
            int skipNewline = (scrollOffset == 0) ? 0 : 1;

            pageChars = new char[(lineBreaks[lineIndex] - lineBreaks[scrollOffset]) - skipNewline];

            for (int i = lineBreaks[scrollOffset] + skipNewline; i < lineBreaks[lineIndex]; i++)
            {
                pageChars[len++] = wrappedChars[i];
            }
            dirty = false;
        }
        drawChars(graphics, pageChars, xc, yc, flags, lineSpacingOverride);
    }

    /**
     * Returns the height to draw. Breaks go only at spaces, so a run without spaces is never split
     * and can be wider than the box. The buffer itself is copied, not changed.
     */
    public final int wrap(StringBuffer stringBuffer)
    {
        String str = stringBuffer.toString();
        int width = maxWidth;
        char[] wrapped;
        if (str.equals(lastText) && lastWidth == width)
        {
            wrapped = lastWrapped;
        }
        else
        {
            short numLines = 0;
            int lineWidth = 0;
            int breakIndex = 0;
            lineBreaks[numLines++] = (short) breakIndex;
            short len = (short) str.length();
            char[] chars = str.toCharArray();
            short nextpos;
            for (short pos = 0; pos < len; ++pos)
            {
                int wordWidth;
                // Measures the next word up to a space or '~', stopping once the line already
                // overflows; characters missing from charset count as glyph 0.
                if (chars[pos] == ' ')
                {
                    wordWidth = 0;
                    if ((nextpos = (short) (pos + 1)) < len)
                    {
                        do
                        {
                            if ((chars[nextpos] == ' ') || (chars[nextpos] == '~') || lineWidth + wordWidth > width)
                            {
                                break;
                            }
                            int charIndex;
                            if ((charIndex = indexOfChar(chars[nextpos])) < 0)
                            {
                                charIndex = 0;
                            }
                            wordWidth += animation.durations[0][charIndex] + letterSpacing;
                        } while (++nextpos < len);
                    }
                    // With width 100, a line of 80, a word of 15 and space plus spacing 5, 100
                    // still fits; one more pixel turns the space into a break.
                    if (lineWidth + wordWidth + spaceWidth + letterSpacing > width)
                    {
                        chars[pos] = '~';
                    }
                    else
                    {
                        lineWidth += spaceWidth + letterSpacing;
                    }
                }
                // Both new breaks and '~' already in the text reset the width and are recorded.
                if (chars[pos] == '~' || chars[pos] == ' ')
                {
                    if (chars[pos] == '~')
                    {
                        lineWidth = 0;
                        lineBreaks[numLines++] = pos;
                    }
                }
                else
                {
                    int charIndex;
                    if ((charIndex = indexOfChar(chars[pos])) < 0)
                    {
                        charIndex = 0;
                    }
                    lineWidth += animation.durations[0][charIndex] + letterSpacing;
                }
            }
            lineBreaks[numLines] = len;
            lastText = str;
            lastWrapped = chars;
            lastWidth = width;
            wrapped = chars;
        }
        wrappedChars = wrapped;
        lineCount = countLines(wrappedChars);
        pageLines = lineCount;
        wrappedHeight = measureHeight(wrappedChars);
        scrollOffset = 0;
        // maxHeight 50 with lineSpacing 12 gives 4 lines and a height of 48.
        if (wrappedHeight > maxHeight)
        {
            pageLines = (maxHeight / lineSpacing);
            wrappedHeight = pageLines * lineSpacing;
        }
        dirty = true;
        return wrappedHeight;
    }

    /**
     * Width 220 with padding 2 gives maxWidth 216.
     */
    public final void setSize(int width, int height)
    {
        maxWidth = width - (padding << 1);
        maxHeight = height - (padding << 1);
    }

    public final void saveSize()
    {
        savedMaxWidth = maxWidth;
        savedMaxHeight = maxHeight;
    }

    public final void restoreSize()
    {
        maxWidth = savedMaxWidth;
        maxHeight = savedMaxHeight;
    }

    /**
     * Sums widths up to the next '~' or the end; every character, space included, adds
     * letterSpacing, and unknown ones count as glyph 0. Widths 5 and 6 with spacing 1 make "ab"
     * 13.
     */
    public final int measureFrom(char[] chars, int off)
    {
        int sum = 0;
        int nextpos;
        int stepX;
        while ((nextpos = off) < chars.length)
        {
            char ch;
            if ((ch = chars[nextpos]) == ' ')
            {
                stepX = spaceWidth;
                ++off;
            }
            else
            {
                if (ch == '~')
                {
                    break;
                }
                off = nextpos + 1;
                int idx;
                if ((idx = indexOfChar(chars[nextpos])) < 0)
                {
                    idx = 0;
                }
                stepX = animation.durations[0][idx];
            }
            sum += stepX + letterSpacing;
        }
        return sum;
    }

    public final int measureString(String str)
    {
        return measureFrom(str.toCharArray(), 0);
    }

    public final int measureBuffer(StringBuffer buffer)
    {
        return measureFrom(buffer.toString().toCharArray(), 0);
    }

    /**
     * An empty array still counts as one line.
     */
    private static int countLines(char[] chars)
    {
        int nextpos = 1;
        int pos = 0;
        while (pos < chars.length)
        {
            if (chars[pos++] == '~')
            {
                ++nextpos;
            }
        }
        return nextpos;
    }

    public final int measureHeight(char[] chars)
    {
        return countLines(chars) * lineSpacing;
    }

    public final int measureBufferHeight(StringBuffer buffer)
    {
        return measureHeight(buffer.toString().toCharArray());
    }

    /**
     * Tries the other letter case when the character itself is absent; returns -1 when neither
     * form is in charset.
     */
    public final int indexOfChar(char ch)
    {
        int i;
        if ((i = charset.indexOf(ch)) < 0)
        {
            if (Character.isLowerCase(ch))
            {
                i = charset.indexOf(Character.toUpperCase(ch));
            }
            else if (Character.isUpperCase(ch))
            {
                i = charset.indexOf(Character.toLowerCase(ch));
            }
        }
        return i;
    }

    /**
     * 0 moves up a line and 1 down, clamped; 10 lines with a 4-line page allow offsets 0 to 6. Any
     * direction marks the page dirty.
     */
    public final void scroll(byte direction)
    {
        if (direction == 0)
        {
            if (--scrollOffset < 0)
            {
                scrollOffset = 0;
            }
        }
        else if (direction == 1 && ++scrollOffset > lineCount - pageLines)
        {
            scrollOffset = lineCount - pageLines;
        }
        dirty = true;
    }
}
