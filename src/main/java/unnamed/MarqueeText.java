/*
 * Draws one line of text through a Font. When the text is at least as wide as the view, it clips
 * to the view and shifts the text one pixel every 100 ms: leftward until its right edge meets the
 * view's right edge, then rightward back to offset 0, pausing 600 ms at each end. reset moves the
 * text back to the start and holds it there for 3 s. setViewWidth should be called before draw,
 * because with viewWidth at 0 every text counts as too wide.
 */
package unnamed;

import FendaRio.EASports.Constants;

import javax.microedition.lcdui.Graphics;

/**
 * Marquee text: text wider than the view scrolls back and forth inside a clip,
 * with a pause at each end; narrower text is drawn aligned.
 */
public final class MarqueeText implements Constants {
    private int offset = 0;
    private int viewWidth;
    private int padding = 1;
    private long nextStepTime;
    private int alignment = 2;
    private boolean reverse = false;
    private long pauseEnd = -1;

    public final void setAlignment(int alignment) {
        // Values above 2 are clamped to 2, and only 2 centers narrow text.
        if (alignment > 2) {
            alignment = 2;
        }
        this.alignment = alignment;
    }

    public final void setViewWidth(int width) {
        // Padding is taken off both sides: a width of 100 with padding 1 gives 98.
        this.viewWidth = width - (padding << 1);
    }

    public final void reset() {
        offset = 0;
        nextStepTime = System.currentTimeMillis() + 3000L;
    }

    public final int draw(Graphics g, Font font, StringBuffer text, int x, int y, int alignmentMask) {
        if (text == null) {
            return 0;
        }

        int drawAlignment;
        int textWidth = font.stringWidth(text);
        int fontHeight = font.getLineHeight();
        // This text height anchors y, while the returned value is the font's line height.
        int lineHeight = font.charsHeight(text.toString().toCharArray());

        // The 0x200 bit raises y by half the text height and the 0x400 bit by the full height.
        // Each bit is cleared before the mask is passed to the font, and 0x200 wins if both are
        // set.
        if ((alignmentMask & 0x200) != 0) {
            y -= lineHeight / 2;
            alignmentMask &= ~0x200;
        } else if ((alignmentMask & 0x400) != 0) {
            y -= lineHeight;
            alignmentMask &= ~0x400;
        }

        drawAlignment = alignmentMask | 0x100;

        // With viewWidth 98 and textWidth 150, offset falls to -52, since -52 plus 150 is not more
        // than 98. It then pauses, rises back to 0, and pauses again.
        boolean needsClip = textWidth >= viewWidth;
        if (needsClip) {
            if (drawAlignment == 8448) {
                x -= viewWidth;
            }
            g.setClip(x + padding, y, viewWidth, font.getHeight());

            long currentTime = System.currentTimeMillis();
            if (currentTime > nextStepTime) {
                nextStepTime = currentTime + 100L;
                if (!reverse) {
                    if (offset + textWidth > viewWidth) {
                        offset--;
                    } else {
                        flipDirection();
                    }
                } else {
                    if (offset < 0) {
                        offset++;
                    } else {
                        flipDirection();
                    }
                }
            }

            x += offset;
            drawAlignment = 2304;
        } else if (alignment == 2) {
            // For narrow text, centering adds half the spare width: viewWidth 98 and textWidth 60
            // move x right by 19.
            x += (viewWidth - textWidth) >> 1;
            drawAlignment = 2048;
        }

        font.drawString(g, text, x + padding, y, drawAlignment);
        if (needsClip) {
            // The clip is reset to the whole 320 by 213 area, not to whatever clip the caller had
            // before.
            g.setClip(0, 0, 320, 213);
        }
        return fontHeight;
    }

    private void flipDirection() {
        // At each end, the first call starts a 600 ms pause and later calls flip the direction
        // once it has run out. pauseEnd is -1 while no pause is running.
        if (pauseEnd == -1L) {
            pauseEnd = System.currentTimeMillis() + 600L;
            return;
        }
        if (pauseEnd < System.currentTimeMillis()) {
            reverse = !reverse;
            pauseEnd = -1L;
        }
    }
}
