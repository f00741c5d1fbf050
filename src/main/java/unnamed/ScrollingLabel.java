package unnamed;

import javax.microedition.lcdui.Graphics;

/**
*  Handles rendering and autoscrolling labels
*/
public final class ScrollingLabel implements SoundPaths {
  /** The label's current scroll offset. */
  private int scrollOffset;
  /** The clip width of the label, in pixels. */
  private int maxWidth;
  /** The label's alignment mode; 2 centers labels that fit into the clip width. */
  private int alignment;
  /** Flag indicating whether the scroll direction is reversed, in order to realize a back and forth style of scrolling. */
  private boolean scrollReversed = false;
  /** The time until which scrolling pauses before the direction flips, or -1 when no pause is running. */
  private long pauseUntil;
  /** Rendering padding - controls how many pixels the label is drawn to the right of the base x coordinate. */
  private int margin;
  /** The time when we should next update the label. */
  private long nextScrollTime;
/**
*  Default constructor.
*/
public ScrollingLabel() {
	super();
	this.scrollOffset = 0;
	this.margin = 1;
	this.alignment = 2;
	this.scrollReversed = false;
	// pauseUntil starts at -1, meaning no pause is running.
	this.pauseUntil = -1;
}
/// Sets the alignment of the label; values above 2 are capped at 2.
public final void setAlignment(int t) {
	// Values of 2 or less are kept as given; 2 centres text narrower than the clip.
	if (t > 2) t = 2;
	this.alignment = t;
}
/// Sets the maximum width of the label, before cropping occurs; supply the width in pixels.
public final void setMaxWidth(int i) {
	// Padding is taken from both sides, so 240 with margin 1 gives a clip of 238.
	this.maxWidth = i - (this.margin << 1);
}
public final void reset() {
	this.scrollOffset = 0;
	// Holds the label still for 3 seconds before the first scroll step.
	this.nextScrollTime = System.currentTimeMillis() + 3000;
}
// x -> Pixel location of the text.
// The anchor uses the font's own flags: 0x200 vertical center, 0x400 bottom.
public final int drawText(Graphics g, Font font, StringBuffer label, int x, int y, int anchor) {
	if (label == null) return 0;
	StringBuffer scrolltext = label;
	
	boolean needsCrop = false;
	final int w = font.stringWidth(scrolltext);
	final int textHeight = font.lineHeight;
	
	// The measured height only shifts y for the vertical anchors; the line height is what is
	// returned.
	final int actualH = font.textHeight(label.toString().toCharArray());
	
	// Vertical anchors become a top-aligned y with the flag cleared, so the font always draws from
	// the top. A height of 30 with 0x200 moves y up by 15.
	if ((anchor & 0x200) != 0) {
		y -= (actualH/2);
		anchor &= ~0x200;
	}
	else if ((anchor & 0x400) != 0) {
		y -= actualH;
		anchor &= ~0x400;
	}
	
	int cropAnchor = anchor | 0x100;
	
	if (w >= maxWidth) {
		// Crop text to the designated label clip width.
		needsCrop = true;
		
		// For anchor 0x2000 the clip box is moved left by its width so that it ends at x.
		if (cropAnchor == 0x2100)
			x -= maxWidth;
		
		g.setClip(x + margin, y, maxWidth, font.height);
		
		// Take care of scroll position advancement (if necessary).
		long millis = System.currentTimeMillis();
		// One pixel per 100 ms step, so text 40 px wider than the clip takes about 4 s each way.
		// The offset stays between maxWidth - w and 0.
		if (millis > nextScrollTime) {
			nextScrollTime = millis + 100;
			
			if (! scrollReversed) {
				// Scrolling in forward (left) direction.
				if (scrollOffset + w > maxWidth)
					scrollOffset--;
				else
					// Advance state.
					updateScrollState();
			}
			else {
				// Scrolling in reverse (right) direction.
				if (scrollOffset < 0)
					scrollOffset++;
				else
					// Advance state.
					updateScrollState();
			}
		}
		
		x += scrollOffset;
		
		// Anchor used for the scrolled text.
		cropAnchor = 0x900;
	}
	else if (alignment == 2) {
		// Horizontal positioning of centered label.
		x += ((maxWidth - w) >> 1);
		
		cropAnchor = 0x800;
	}
	
	// Render the label string as necessary.
	// Offset the base position of the rendered string by the current clip padding.
	font.drawString(g, scrolltext, x + margin, y, cropAnchor);
	
	// Restore a reasonable clip.
	if (needsCrop)
		g.setClip(0, 0, 240, 320);
	
	return textHeight;
}
/**
 * Updates the scroll state of the label - as necessary.
 */
private void updateScrollState()
{
	// The first call at an end starts a 600 ms pause. Calls during the pause do nothing. The first
	// call after it flips direction.
	if (pauseUntil == -1)
	{
		pauseUntil = System.currentTimeMillis() + 600;
	}
	else
	{
		// Still pausing.
		if (pauseUntil >= System.currentTimeMillis())
		{
			// Exit early.
			return;
		}

		// Timeout expired.
		pauseUntil = -1;
		scrollReversed = !scrollReversed;
	}
}

}
