package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders text using a SpriteBundle as a font.
 * <p>
 * Lines are separated by the ~ character. layout() soft-wraps the text to the width set with
 * setSize() by turning spaces into ~, and splits it into pages that drawPage() renders.</p>
 * <p>
 * The width of a space is half the widest glyph.</p>
 */
public final class PagedText extends SpriteBundle {

    private String charset;
    /** The width of a space: half the widest glyph. */
    public int spaceWidth;

    private int maxGlyphHeight, charSpacing, lineHeight;

    private String cachedText;
    private char[] cachedChars, textChars, pageChars;
    private int cachedLimit;
    private boolean dirty;

    private int lineCount, linesPerPage, firstLine;
    private int textHeight, padding;
    private int clipX, clipY, clipWidth, clipHeight;
    /** The height limit for wrapping text. */
    private int maxHeight;
    /** The pixel width for text being wrapped when rendering. */
    private int maxWidth;
    private int savedWidth, savedHeight;
    /**
     * An array that stores the "lineCount" positions (indexes) of the lines within a character
     * array.
     */
    private short[] lineBreaks;

    public PagedText(String originFilename, String charset, int type) {
        super(originFilename);

        init(charset, 1);
    }

    public PagedText(String originFilename, String charset, int type, byte[] data) { 
        super(originFilename, data, true);

        init(charset, 1); 
    }

    private void init(String charset, int spacing) {
        for (int i = 0; i < pack.count; i++) {
            maxGlyphHeight = Math.max(maxGlyphHeight, pack.yOffsets[0][i] + pack.heights[0][i]);
            spaceWidth = Math.max(spaceWidth, pack.xOffsets[0][i] + pack.widths[0][i]);
        }

        this.charset = charset;
        charSpacing = spacing;
        lineHeight = maxGlyphHeight + 1;
        spaceWidth >>= 1;
        padding = 2;
        lineBreaks = new short[300];
    }

    /**
     * Draws a string using the font defined in the grid. It'll draw automatically draw a set of
     * lines if the string has multiple lines separated by ~.
     *
     * @param g The graphics context.
     * @param str The string to be drawn.
     * @param x The x position of the string.
     * @param y The y position of the string.
     * @param anchor The positioning anchor.
     */
    public final void drawString(Graphics g, StringBuffer str, int x, int y, int anchor) {
        char[] chars = str.toString().toCharArray();

        drawChars(g, chars, x, y, anchor, 0);
    }

    private void drawChars(Graphics g, char[] line, int x, int y, int anchor, int leading) {
        if (leading <= 0) leading = lineHeight;

        // Align within the allowed area using the low byte of the anchor:
        // 0x0f holds the horizontal alignment, 0xf0 the vertical one.
        if ((anchor & 0xff) != 0) {
            switch (anchor & 0x0f) {
                case 2: x += ((maxWidth - measureLine(line, 0)) >> 1) + padding; break;
                case 4: x += (maxWidth - measureLine(line, 0)) + padding; break;
                default: x += padding;
            }

            switch (anchor & 0xf0) {
                case 32: y += ((maxHeight - textHeight) >> 1) + padding; break;
                case 64: if (textHeight < maxHeight) y += maxHeight - textHeight + padding; else y += padding; break;
                default: y += padding;
            }
        }

        int count = line.length;

        int fontX = x, fontY = y;
        int fontWidth = 0;
        clipX = g.getClipX(); clipY = g.getClipY(); clipWidth = g.getClipWidth(); clipHeight = g.getClipHeight();
        int right = clipX + clipWidth, bottom = clipY + clipHeight;

        // Bits 0x200 and 0x400 centre or bottom-align the whole block of lines, so the total
        // height is needed. Bits 0x1000 and 0x2000 centre or right-align each line on its own.
        if ((anchor & 0x200) != 0) fontY -= measureHeight(line) >> 1;
        else if ((anchor & 0x400) != 0) fontY -= measureHeight(line);

        // Step through the lines, just cycling through them until we reach our topline.
        int index;
        for (index = 0; fontY + maxGlyphHeight < clipY && index < count; index++) {
            if (line[index] == '~') fontY += leading;
        }

        // Derive the x position according to the justification: left, center or right.
        if ((anchor & 0x1000) != 0) fontX -= measureLine(line, index) >> 1;
        else if ((anchor & 0x2000) != 0) fontX -= measureLine(line, index);

        char ch;
        for (int i = index; i < count; i++) {
            if ((ch = line[i]) == '~') {
                // Reset the x position calculation for centred and right-aligned lines.
                fontX = x;

                fontY += leading;
                if (fontY > bottom) break;

                if ((anchor & 0x1000) != 0) fontX -= measureLine(line, i + 1) >> 1;
                else if ((anchor & 0x2000) != 0) fontX -= measureLine(line, i + 1);
            } else {
                if (ch != ' ') {
                    // Only draw if we're not off the right hand side.
                    if (fontX < right) {
                        if ((index = indexOfChar((char)ch)) >= 0) {
                            fontWidth = pack.widths[0][index];
                            // And not off the left hand side (or visible).
                            if (fontX > -fontWidth && fontX + fontWidth > clipX) {
                                super.image.drawRegion(
                                    g, fontX, fontY + pack.yOffsets[0][index],
                                    fontWidth, pack.heights[0][index],
                                    pack.sourceXs[0][index], pack.sourceYs[0][index]
                                );
                            }
                        }
                    } else while (i + 1 < count && line[i + 1] != '~') i++;
                } else {
                    fontWidth = spaceWidth;
                }

                fontX += fontWidth + charSpacing;
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the current textual page.
     *
     * @param g The graphics context.
     * @param x The x position of the top left corner.
     * @param y The y position of the top left corner.
     */
    public final void drawPage(Graphics g, int x, int y, int anchor) {
        drawPageAt(g, x, y, anchor, 0);
    }

    /**
     * As per drawPage, but lets you define a leading value (line spacing).
     *
     * @param g The graphics object.
     * @param x The x position for the page.
     * @param y the y position for the page.
     * @param anchor A positioning flag.
     * @param leading The line spacing.
     */
    public final void drawPageAt(Graphics g, int x, int y, int anchor, int leading) {
        if (pageChars == null || dirty) {
            int offset = firstLine == 0 ? 0 : 1;

            pageChars = new char[lineBreaks[firstLine + linesPerPage] - lineBreaks[firstLine] - offset];
            int startIndex = 0;
            for (int i = lineBreaks[firstLine] + offset; i < lineBreaks[firstLine + linesPerPage]; i++) {
                pageChars[startIndex++] = textChars[i];
            }

            dirty = false;
        }

        drawChars(g, pageChars, x, y, anchor, leading);
    }

    /**
     * Lays out the current text according to the current, allowed size, and character spacing
     * settings. Marks paging as dirty, so the current page will have to be re-laid out when
     * rendered.
     *
     * @param strBuf The stringbuffer to be put onto the page.
     * @return The complete page height in pixels.
     */
    public final int layout(StringBuffer strBuf) {
        String str = strBuf.toString();
        char[] chars = null;
        int width = 0, limit = maxWidth, lines = 0;
        if (!str.equals(cachedText) || cachedLimit != limit) {
            short len = (short)str.length();    /* Assumes < 32767 chars */
            lineBreaks[lines++] = 0;
            chars = str.toCharArray();

            for (short i = 0; i < len; i++) {
                if (chars[i] == ' ') {
                    // Measure the word following the space. If it would overflow the limit,
                    // the space is replaced by a line break (~).
                    int offset2 = i + 1, index = 0;
                    if (offset2 < len) {
                        while (!(chars[offset2] == ' ' || chars[offset2] == '~')
                                && width + index <= limit) {
                            int n = indexOfChar(chars[offset2++]);
                            index += pack.widths[0][n < 0 ? 0 : n]
                                    + charSpacing;
                            if (offset2 >= len) break;
                        }
                    }
                    int m = width + index + spaceWidth + charSpacing;
                    if (m <= limit) width += spaceWidth + charSpacing;
                    else if (m > limit) {
                        chars[i] = '~';
                    }
                }

                if (chars[i] != '~' && chars[i] != ' ') {
                    int j = indexOfChar((char)chars[i]);
                    width += (pack.widths[0][j < 0 ? 0 : j] + charSpacing);
                } else if (chars[i] == '~') {
                    width = 0;
                    lineBreaks[lines++] = i;
                }
            }

            lineBreaks[lines] = len;
            cachedText = str;
            cachedChars = chars;
            cachedLimit = limit;
        } else chars = cachedChars;

        textChars = chars;

        lineCount = countLines(textChars);
        linesPerPage = lineCount;
        // Get the label height
        textHeight = measureHeight(textChars);
        firstLine = 0;

        // Will this line require scrolling?
        if (textHeight > maxHeight) {
            // Limit the page to the lines that fit in the allowed height.
            linesPerPage = maxHeight / lineHeight;
            // Reset texHeight.
            textHeight = linesPerPage * lineHeight;
        }

        dirty = true;
        return textHeight;
    }

    /**
     * Defines the padding that will be inserted when drawing text.
     *
     * @param padding The amount of padding, in pixels.
     */
    public final void setPadding(int padding) { this.padding = padding; }

    /**
     * Sets the allowed space for text to be rendered into.
     * <p>
     * It does not clip the text to this space, and it won't remove it either (unless you scroll
     * it). It just defines an area for lining up and wrapping the text.</p>
     * <p>
     * Padding is removed from the sizes before they are stored.</p>
     *
     * @param width The width that text can occupy.
     * @param height The allowed height.
     */
    public final void setSize(int width, int height) {
        maxWidth = width - (padding << 1);
        maxHeight = height - (padding << 1);
    }

    /**
     * Stores the current sizes so that restoreSize() can bring them back later on.
     */
    public final void saveSize() {
        savedWidth = maxWidth;
        savedHeight = maxHeight;
    }

    /**
     * Sets the maxWidth and maxHeight of this text to the values stored when saveSize() was
     * called.
     */
    public final void restoreSize() {
        maxWidth = savedWidth;
        maxHeight = savedHeight;
    }

    /**
     * Measures one line starting at the given index. The following characters are treated
     * specially:
     * <ul>
     *  <li>' ' - Adds the stored space width.</li>
     *  <li>'~' - Ends the line.</li>
     * </ul>
     */
    private int measureLine(char[] line, int index) {
        int width = 0, count = line.length;
        char ch;

        for (int i = index; i < count; i++) {
            if ((ch = line[i]) == ' ') width += spaceWidth;
            else if (ch == '~') return width;
            else {
                index = indexOfChar((char)ch);
                width += pack.widths[0][index < 0 ? 0 : index];
            }

            width += charSpacing;
        }

        return width;
    }

    /**
     * Measures the first line of the given string in pixels, up to the first ~.
     *
     * @param string The string to be measured.
     * @return The pixel width of the string.
     */
    public final int stringWidth(String string) { return measureLine(string.toCharArray(), 0); }

    /**
     * As per stringWidth, but takes a StringBuffer instead.
     *
     * @param strBuf The StringBuffer to be measured.
     * @return The pixel width of the string.
     */
    public final int bufferWidth(StringBuffer strBuf) { return measureLine(strBuf.toString().toCharArray(), 0); }

    private static int countLines(char[] line) {
        int lines = 1, length = line.length, i = 0;
        while (i < length) {
            if (line[i++] == '~') ++lines;
        }

        return lines;
    }

    public final int measureHeight(char[] line) { return lineHeight * countLines(line); }

    /** Returns the pixel height of the StringBuffer page. */
    public final int measureHeight(StringBuffer strBuf) { return measureHeight(strBuf.toString().toCharArray()); }

    /** Returns the maximum possible glyph height. */
    public final int getMaxGlyphHeight() { return maxGlyphHeight; }

    public final int charWidth(char ch) {
        if (ch == ' ') return spaceWidth;
        int index = indexOfChar(ch);
        return pack.widths[0][index < 0 ? 0 : index];
    }

    public final int getLineHeight() { return lineHeight; }

    /** Returns the position of the character in the charset, or in its case swapped version. */
    private int indexOfChar(char ch) {
        int index = charset.indexOf(ch);
        if (index >= 0) return index;
        if (Character.isLowerCase(ch)) return charset.indexOf(Character.toUpperCase(ch));
        if (Character.isUpperCase(ch)) return charset.indexOf(Character.toLowerCase(ch));
        return index;
    }

    /** Returns true if the document is scrolled past its first line. */
    public final boolean isAtStart() { return firstLine != 0; }

    /** Returns true if there are more pages in this document. */
    public final boolean hasMorePages() { return !(firstLine + linesPerPage == lineCount); }

    /** Scrolls the document in the given direction: 0 scrolls up, 1 scrolls down. */
    public final void scroll(byte direction) {
        if (direction == 0) {
            --firstLine;
            if (firstLine < 0) firstLine = 0;
        } else if (direction == 1) {
            ++firstLine;
            if (firstLine > (lineCount - linesPerPage)) firstLine = lineCount - linesPerPage;
        }
        dirty = true;
    }

    /** Returns the number of lines in the current document. */
    public final int getLineCount() { return lineCount; }

    /** Returns the number of lines that will fit on the current page, or the current document. */
    public final int getLinesPerPage() { return linesPerPage; }

    /** Returns the first line shown on the current page. */
    public final int getFirstLine() { return firstLine; }
}
