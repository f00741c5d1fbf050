/*
 * Renders bitmap-font text using per-glyph values from layer 0 of the inherited index, where a
 * character's position in the charset string selects its glyph. wrap turns spaces into '~' breaks
 * so each line fits areaWidth, records where each line starts in lineBreaks, and sets lineCount,
 * visibleLines and textHeight. drawVisible then copies the scrolled window of wrapped characters
 * and hands it to drawChars, which clips, aligns and draws line by line. setPadding and setSize
 * must come before wrap, because wrap reads areaWidth and areaHeight; scroll sets dirty so the
 * window is rebuilt on the next draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FormattedText extends Sprite
{
	/**
	 * Largest tileWidths plus sourceY over all glyphs; drawChars uses it to decide when a line has
	 * entered the clip area.
	 */
	private int lineHeight;
	public int spaceWidth;
	private String charset;
	private int charSpacing;
	private int lineSpacing;
	private String lastText;
	private char[] lastChars;
	private int lastWrapWidth;
	/**
	 * Set by wrap and scroll so drawVisible rebuilds visibleChars instead of reusing the old
	 * slice.
	 */
	private boolean dirty;
	private int lineCount;
	private int visibleLines;
	private int scrollOffset;
	private int textHeight;
	private int padding;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int areaHeight;
	private int areaWidth;
	private int savedWidth;
	private int savedHeight;
	private char[] visibleChars;
	private char[] wrappedChars;
	/**
	 * Entry 0 is 0, each later entry is the index of a '~' in wrappedChars, and the entry after
	 * the last line holds the text length.
	 */
	private short[] lineBreaks;
	
	public FormattedText(final String resourceName, final String charset, final int mode) {
		super(resourceName);
		// The mode argument is not read; character spacing is always 1 pixel.
		this.setCharset(charset, 1);
	}

	public FormattedText(final String resourceName, final String charset, final int mode, final byte[] data) {
		super(resourceName, data, true);
		this.setCharset(charset, 1);
	}

	private void setCharset(final String charset, final int charSpacing) {
		for (int i = 0; i < this.index.tileCount; ++i) {
			// lineHeight keeps the largest tileWidths plus sourceY, and spaceWidth the largest
			// tileHeights plus sourceX, which is halved below.
			this.lineHeight = Math.max(this.lineHeight, this.index.tileWidths[0][i] + this.index.sourceY[0][i]);
			this.spaceWidth = Math.max(this.spaceWidth, this.index.tileHeights[0][i] + this.index.sourceX[0][i]);
		}
		this.charset = charset;
		this.charSpacing = charSpacing;
		this.lineSpacing = this.lineHeight + 1;
		this.spaceWidth >>= 1;
		this.padding = 2;
		// Holds one entry per line start plus the closing length written by wrap.
		this.lineBreaks = new short[300];
	}

	public final void draw(final Graphics graphics, final StringBuffer sb, final int x, final int y, final int flags) {
		this.drawChars(graphics, sb.toString().toCharArray(), x, y, flags, 0);
	}

	// '~' marks a line break
	private void drawChars(final Graphics graphics, final char[] chars, int x, int y, final int flags, int spacing) {
		// draw and drawAligned pass 0, so they get lineSpacing.
		if (spacing <= 0) {
			spacing = this.lineSpacing;
		}
		// The low nibble aligns horizontally in areaWidth (2 centre, 4 right, else left) and the
		// next nibble vertically (32 middle, 64 bottom); with areaWidth 100, a 40-pixel first
		// line, padding 2 and x 10, centring gives x = 30 + 10 + 2 = 42.
		if ((flags & 0xFF) != 0) {
			final int hAlign = flags & 0xF;
			final int vAlign = flags & 0xF0;
			final int areaWidth = this.areaWidth;
			// measureFrom stops at the first '~', so only the first line's width decides the
			// horizontal position.
			final int textWidth = this.measureFrom(chars, 0);
			final int padding = this.padding;
			switch (hAlign) {
				case 2: {
					x = (areaWidth - textWidth >> 1) + x + padding;
					break;
				}
				case 4: {
					x = areaWidth - textWidth + x + padding;
					break;
				}
				default: {
					x += padding;
					break;
				}
			}
			final int areaHeight = this.areaHeight;
			// textHeight comes from the last wrap, not from the chars being drawn.
			final int textHeight = this.textHeight;
			switch (vAlign) {
				case 32: {
					y = (areaHeight - textHeight >> 1) + y + padding;
					break;
				}
				case 64: {
					// Text as tall as the area or taller is placed at the top instead.
					if (textHeight < areaHeight) {
						y = y + areaHeight - textHeight + padding;
						break;
					}
					y += padding;
					break;
				}
				default: {
					y += padding;
					break;
				}
			}
		}
		final int length = chars.length;
		int penX = x;
		int penY = y;
		int charWidth = 0;
		// The clip is kept in fields and set back after drawing.
		this.clipX = graphics.getClipX();
		this.clipY = graphics.getClipY();
		this.clipWidth = graphics.getClipWidth();
		this.clipHeight = graphics.getClipHeight();
		final int clipRight = this.clipX + this.clipWidth;
		final int clipBottom = this.clipY + this.clipHeight;
		if ((flags & 0x200) != 0x0) {
			// Height counts every line, so three lines at spacing 10 lift the text by 15 here and
			// by 30 with 0x400.
			penY -= this.heightOf(chars) >> 1;
		}
		else if ((flags & 0x400) != 0x0) {
			penY -= this.heightOf(chars);
		}
		// skip lines above the clip area
		int start = 0;
		// Stops on the first character of the first line whose bottom reaches clipY, since penY
		// only grows when a '~' is passed.
		while (penY + this.lineHeight < this.clipY && start < length) {
			if (chars[start] == '~') {
				penY += spacing;
			}
			++start;
		}
		if ((flags & 0x1000) != 0x0) {
			// 0x1000 centres each line on x and 0x2000 ends it at x; each new line is measured
			// again after its break.
			penX -= this.measureFrom(chars, start) >> 1;
		}
		else if ((flags & 0x2000) != 0x0) {
			penX -= this.measureFrom(chars, start);
		}
		for (int k = start; k < length; ++k) {
			final char c;
			if ((c = chars[k]) != '~') {
				if (c != ' ') {
					if (penX >= clipRight) {
						// Past the right clip edge, the rest of the line is skipped up to the
						// character before the next '~', which the loop then handles as a break.
						while (k + 1 < length && chars[k + 1] != '~') {
							++k;
						}
					}
					else {
						final int glyph;
						// Characters missing from the charset draw nothing.
						if ((glyph = this.charIndex(c)) >= 0) {
							charWidth = this.index.sourceX[0][glyph];
							// Draws only glyphs whose span reaches past both zero and the clip's
							// left edge.
							if (penX > -charWidth && penX + charWidth > this.clipX) {
								super.frame.drawRegion(graphics, penX, penY + this.index.tileWidths[0][glyph], charWidth, this.index.sourceY[0][glyph], this.index.tileIds[0][glyph], this.index.tileData[0][glyph]);
							}
						}
					}
				}
				else {
					charWidth = this.spaceWidth;
				}
				penX += charWidth + this.charSpacing;
			}
			else {
				penX = x;
				// Once the pen is below the clip bottom, no later line can be seen.
				if ((penY += spacing) > clipBottom) {
					break;
				}
				if ((flags & 0x1000) != 0x0) {
					penX -= this.measureFrom(chars, k + 1) >> 1;
				}
				else if ((flags & 0x2000) != 0x0) {
					penX -= this.measureFrom(chars, k + 1);
				}
			}
		}
		graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	}

	public final void drawAligned(final Graphics graphics, final int x, final int y, final int flags) {
		this.drawVisible(graphics, x, y, flags, 0);
	}

	public final void drawVisible(final Graphics graphics, final int x, final int y, final int flags, final int spacing) {
		// When scrollOffset is above 0 its lineBreaks entry points at a '~', so skip drops it; for
		// "ab~cd~ef", breaks are [0,2,5,8], and two lines from offset 1 copy indices 3 to 7,
		// "cd~ef".
		if (this.visibleChars == null || this.dirty) {
			int pos = 0;
			int skip = 0;
			final int end = this.visibleLines + this.scrollOffset;
			if (this.scrollOffset != 0) {
				skip = 1;
			}
			this.visibleChars = new char[this.lineBreaks[end] - this.lineBreaks[this.scrollOffset] - skip];
			for (int i = this.lineBreaks[this.scrollOffset] + skip; i < this.lineBreaks[end]; ++i) {
				this.visibleChars[pos++] = this.wrappedChars[i];
			}
			this.dirty = false;
		}
		this.drawChars(graphics, this.visibleChars, x, y, flags, spacing);
	}

	// Replaces spaces with '~' where a line must break to fit the area width
	public final int wrap(final StringBuffer sb) {
		// The same text at the same width reuses the earlier result; lineBreaks still matches it
		// because both are only written together below.
		final String string = sb.toString();
		final int areaWidth = this.areaWidth;
		char[] lastChars;
		if (string.equals(this.lastText) && this.lastWrapWidth == areaWidth) {
			lastChars = this.lastChars;
		}
		else {
			final short length = (short)string.length();
			int lineWidth = 0;
			int breakCount = 0;
			this.lineBreaks[breakCount++] = 0;
			final char[] charArray = string.toCharArray();
			string.length();
			for (short pos = 0; pos < length; ++pos) {
				// At each space the following word is measured up to the next space, '~' or end,
				// stopping early once the line is already too wide.
				if (charArray[pos] == ' ') {
					int i = pos + 1;
					int wordWidth = 0;
					if (i < length) {
						while (charArray[i] != ' ' && charArray[i] != '~' && lineWidth + wordWidth <= areaWidth) {
							int glyph;
							if ((glyph = this.charIndex(charArray[i])) < 0) {
								// Unknown characters are measured as glyph 0.
								glyph = 0;
							}
							wordWidth += this.index.sourceX[0][glyph] + this.charSpacing;
							if (++i >= length) {
								break;
							}
						}
					}
					// With areaWidth 50, lineWidth 40, a 12-pixel word, spaceWidth 3 and spacing
					// 1, 56 exceeds 50, so the space becomes a break.
					if (lineWidth + wordWidth + this.spaceWidth + this.charSpacing > areaWidth) {
						charArray[pos] = '~';
					}
					else {
						lineWidth += this.spaceWidth + this.charSpacing;
					}
				}
				if (charArray[pos] != '~' && charArray[pos] != ' ') {
					int glyph;
					if ((glyph = this.charIndex(charArray[pos])) < 0) {
						glyph = 0;
					}
					lineWidth += this.index.sourceX[0][glyph] + this.charSpacing;
				}
				else if (charArray[pos] == '~') {
					lineWidth = 0;
					this.lineBreaks[breakCount++] = pos;
				}
			}
			// Closes the last line so drawVisible can read lineBreaks[end] for the final window.
			this.lineBreaks[breakCount] = length;
			this.lastText = string;
			this.lastChars = charArray;
			this.lastWrapWidth = areaWidth;
			lastChars = charArray;
		}
		this.wrappedChars = lastChars;
		this.lineCount = countLines(this.wrappedChars);
		this.visibleLines = this.lineCount;
		this.textHeight = this.heightOf(this.wrappedChars);
		this.scrollOffset = 0;
		// Too-tall text shows whole lines only: areaHeight 45 with lineSpacing 10 gives 4 visible
		// lines and a height of 40.
		if (this.textHeight > this.areaHeight) {
			this.textHeight = (this.visibleLines = this.areaHeight / this.lineSpacing) * this.lineSpacing;
		}
		this.dirty = true;
		return this.textHeight;
	}

	public final void setPadding(final int padding) {
		this.padding = padding;
	}

	public final void setSize(final int width, final int height) {
		// Padding is taken from both sides, so width 100 with padding 2 leaves 96.
		this.areaWidth = width - (this.padding << 1);
		this.areaHeight = height - (this.padding << 1);
	}
	
	public final void saveSize() {
		// A single slot, so a second save overwrites the first.
		this.savedWidth = this.areaWidth;
		this.savedHeight = this.areaHeight;
	}

	public final void restoreSize() {
		this.areaWidth = this.savedWidth;
		this.areaHeight = this.savedHeight;
	}

	/**
	 * Adds each character's width plus charSpacing up to the next '~' or the end; with glyph
	 * widths 5 and 6 and spacing 1, "ab" gives 13, and the '~' adds nothing.
	 */
	public final int measureFrom(final char[] chars, int pos) {
		int total = 0;
		while (pos < chars.length) {
			int width = 0;
			final char c;
			if ((c = chars[pos++]) == ' ') {
				width = this.spaceWidth;
			}
			else {
				if (c == '~') {
					break;
				}
				int glyph;
				if ((glyph = this.charIndex(c)) < 0) {
					glyph = 0;
				}
				width = this.index.sourceX[0][glyph];
			}
			total += width + this.charSpacing;
		}
		return total;
	}
	
	public final int measureText(final String text) {
		return this.measureFrom(text.toCharArray(), 0);
	}
	
	public final int measureWidth(final StringBuffer sb) {
		return this.measureFrom(sb.toString().toCharArray(), 0);
	}
	
	private static int countLines(final char[] chars) {
		// Starts at 1, so an empty array still counts as one line.
		int lines = 1;
		int pos = 0;
		while (pos < chars.length) {
			if (chars[pos++] == '~') {
				++lines;
			}
		}
		return lines;
	}
	
	public final int heightOf(final char[] chars) {
		final int countLines = countLines(chars);
		return this.lineSpacing * countLines;
	}
	
	public final int measureHeight(final StringBuffer sb) {
		return this.heightOf(sb.toString().toCharArray());
	}
	
	public final int getLineHeight() {
		return this.lineHeight;
	}
	
	/**
	 * Unlike measureFrom, the result leaves out charSpacing.
	 */
	public final int charWidth(final char c) {
		if (c == ' ') {
			return this.spaceWidth;
		}
		int charIndex;
		if ((charIndex = this.charIndex(c)) < 0) {
			charIndex = 0;
		}
		final int width = this.index.sourceX[0][charIndex];
		return width;
	}
	
	public final int getLineSpacing() {
		return this.lineSpacing;
	}
	
	/**
	 * Tries the character as given, then the other case; anything else returns the first lookup's
	 * -1.
	 */
	private int charIndex(final char c) {
		final int indexOf;
		if ((indexOf = this.charset.indexOf(c)) >= 0) {
			return indexOf;
		}
		if (Character.isLowerCase(c)) {
			return this.charset.indexOf(Character.toUpperCase(c));
		}
		if (Character.isUpperCase(c)) {
			return this.charset.indexOf(Character.toLowerCase(c));
		}
		return indexOf;
	}
	
	public final boolean hasScrollUp() {
		return this.scrollOffset != 0;
	}
	
	public final boolean hasScrollDown() {
		// True until the window's last line is the final wrapped line.
		return this.scrollOffset + this.visibleLines != this.lineCount;
	}
	
	public final void scroll(final byte direction) {
		// Direction 0 moves up and 1 moves down, clamped to 0 through lineCount minus
		// visibleLines; other values only mark the window dirty.
		if (direction == 0) {
			if (--this.scrollOffset < 0) {
				this.scrollOffset = 0;
			}
		}
		else if (direction == 1 && ++this.scrollOffset > this.lineCount - this.visibleLines) {
			this.scrollOffset = this.lineCount - this.visibleLines;
		}
		this.dirty = true;
	}
	
	public final void shrinkLineSpacing() {
		// Each call lowers the spacing by one with no floor; heightOf and later wraps use the new
		// value.
		--this.lineSpacing;
	}
	
	public final int getLineCount() {
		return this.lineCount;
	}
	
	public final int getVisibleLines() {
		return this.visibleLines;
	}
	
	public final int getScrollOffset() {
		return this.scrollOffset;
	}
}
