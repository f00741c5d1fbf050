package unnamed;

import javax.microedition.lcdui.Graphics;

/** Scrolls text that is wider than the available width */
public final class ActionLog implements SoundPaths {
	private int width, pad;
	private boolean forward = false;
	private long nextShift, wait;
	private int mode;

	public ActionLog() {
		offset = 0;
		pad = 1;
		mode = 2;
		forward = false;
		wait = -1;
	}

	public final void setMode(int mode) {
		if (mode > 2)
			mode = 2;
		this.mode = mode;
	}

	public final void setWidth(int maxWidth) {
		// Leaves pad on each side. With maxWidth 100 and pad 1, width is 98.
		width = maxWidth - (pad << 1); // pad+pad
	}

	public final void reset() {
		offset = 0;
		// The text holds still for 3000 ms before the first shift.
		nextShift = System.currentTimeMillis() + 3000;
	}

	private int offset;

	/**
	 * Draws the text, scrolling it inside a clip when it is wider than the set
	 * width
	 * 
	 * @param f      the font
	 * @param text   the text to draw
	 * @param x      Position of the text
	 * @param y      Position of the text
	 * @param anchor the font's anchor flags
	 * @return the line height of the font
	 */
	public final int draw(Graphics g, BitmapTextRenderer f, StringBuffer text, int x, int y, int anchor) {
		if (text == null)
			return 0;

		boolean overBounds = false;
		final int textWidth = f.measureBuffer(text);
		final int blockHeight = f.maxGlyphBottom;

		final int linesTall = f.measureHeight(text.toString().toCharArray());

		// Move y up by half or the whole text height and drop that flag
		if ((anchor & 0x200) != 0) {
			y -= linesTall / 2;
			anchor &= ~0x200;
		} else if ((anchor & 0x400) != 0) {
			y -= linesTall;
			anchor &= ~0x400;
		}

		int wrapMode = anchor | 0x100;
		// Moves 1 px every 100 ms until the right end shows. step then pauses 600 ms and reverses.
		// Scrolling also applies when the text exactly matches width.
		if (textWidth >= width) { // Too wide, so it scrolls
			overBounds = true;
			if (wrapMode == 0x2100)
				x -= width;
			g.setClip(x + pad, y, width, f.lineSpacing);

			// Get the time,
			final long now = System.currentTimeMillis();
			// have a look at it,
			if (now > nextShift) {
				// Schedule the next shift,
				nextShift = now + 100;
				// Based on which way we were headed,
				if (!forward) {
					if (offset + textWidth > width) // the right end is not visible yet,
						offset--; // so move the text.
					else
						step();
				} else {
					if (offset < 0) { // the left end is not visible yet
						offset++;
					} else
						step();
				}
			}
			x += offset;
			wrapMode = 0x900;
		} else if (mode == 2) { // It fits and needs centering
			x += ((width - textWidth) >> 1);
			wrapMode = 0x800;
		}

		f.drawText(g, text, x + pad, y, wrapMode);
		if (overBounds)
			g.setClip(0, 0, 240, 260); // (Full screen)
		return blockHeight;
	}

	/**
	 * The first call after a turn arms the pause. Later calls flip direction once it has expired.
	 */
	private void step() {
		if (wait == -1) {
			// Start waiting for the pause period
			wait = System.currentTimeMillis() + 600;
		} else if (wait < System.currentTimeMillis()) {
			// Turn around after the pause
			forward = !forward;
			wait = -1; // Reset the delay
		}
	}
}
