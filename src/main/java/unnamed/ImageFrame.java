package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image resource.
 *
 * @see BaseList
 */
public final class ImageFrame extends BaseList {
    /**
     * The image being referenced.
     */
    private Image image;
    /**
     * The width of this image.
     */
    public int width;
    /**
     * The height of this image.
     */
    public int height;
    /**
     * The saved left bound of the clip.
     */
    private int savedClipX;
    /**
     * The saved top bound of the clip.
     */
    private int savedClipY;
    /**
     * The saved width of the clip.
     */
    private int savedClipWidth;
    /**
     * The saved height of the clip.
     */
    private int savedClipHeight;
    /**
     * A cache of CRC values.
     */
    private static int[] crcTable;

    /**
     * Constructs a new <code>ImageFrame</code>.
     */
    protected ImageFrame() {
    }

    /**
     * Releases the image.
     */
    public final void release() {
        image = null;
    }

    /**
     * Creates an image from the given PNG data.
     *
     * <p>If a palette is given, it replaces the palette of the image and the
     * CRC of the palette chunk is recalculated.</p>
     *
     * @param data  The PNG data.
     * @param descr The name of the resource.
     * @param Fill  The replacement palette, or <code>null</code>.
     *
     * @return The created image.
     */
    protected final BaseList createFromBytes(byte[] data, String descr, byte[] Fill) {
        ImageFrame frame = new ImageFrame();
        if (Fill != null) {
            // Find the start of the "PLTE" chunk, including its length field.
            int chunkStart = 0;
            for (int i = 0; i < data.length - 4; i++) {
                if (data[i] == 80 &&
                        data[i + 1] == 76 &&
                        data[i + 2] == 84 &&
                        data[i + 3] == 69) {
                    chunkStart = i - 4;
                    break;
                }
            }

            // Read the big-endian chunk length.
            int chunkLength = (data[chunkStart] << 24) + ((data[chunkStart + 1] & 0xff) << 16)
                    + ((data[chunkStart + 2] & 0xff) << 8) + (data[chunkStart + 3] & 0xff);
            int paletteStart = chunkStart + 8;
            int crcOffset = paletteStart + chunkLength;

            // Replace the palette entries with the given palette.
            for (int i = 0; i < Fill.length; i++) {
                data[i + paletteStart] = Fill[i];
            }
            // The CRC covers the chunk type and the chunk data.
            chunkLength += 4;
            int chunkOffset = paletteStart - 4;
            int crc = -1;
            if (crcTable == null) {
                // Generate the CRC table on first use.
                crcTable = new int[256];
                for (int p = 0; p < 256; p++) {
                    int c = p;
                    for (int j = 8; j > 0; j--) {
                        if ((c & 1) == 1) {
                            c = c >>> 1 ^ 0xedb88320;
                        } else {
                            c >>>= 1;
                        }
                    }
                    crcTable[p] = c;
                }
            }
            while (chunkLength-- != 0) {
                crc = crcTable[(crc ^ data[chunkOffset++]) & 0xff] ^ crc >>> 8;
            }
            int result = ~crc;

            // Place the CRC value into the data contents.
            data[crcOffset++] = (byte) (result >> 24);
            data[crcOffset++] = (byte) (result >> 16);
            data[crcOffset++] = (byte) (result >> 8);
            data[crcOffset] = (byte) result;
        }

        frame.image = Image.createImage(data, 0, data.length);
        frame.width = frame.image.getWidth();
        frame.height = frame.image.getHeight();

        return (frame);
    }

    /**
     * Saves the current clip of the given graphics.
     *
     * @param g The graphics to use.
     */
    private void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    /**
     * Restores the saved clip on the given graphics.
     *
     * @param g The graphics to use.
     */
    private void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Draws a part of the image at the given coordinates and clipped size.
     *
     * <p>The image is drawn shifted by the <code>offX</code> and
     * <code>offY</code> offsets so that only the clipped part is visible.
     * The clip is restored afterwards.</p>
     *
     * @param g     The graphics to use.
     * @param x     The x coordinate to draw to.
     * @param y     The y coordinate to draw to.
     * @param w     The clip width.
     * @param h     The clip height.
     * @param offX  The x offset within the image.
     * @param offY  The y offset within the image.
     */
    public final void drawClipped(Graphics g, int x, int y, int w, int h, int offX, int offY) {
        saveClip(g);

        // Restrict the clip to the given rect.
        g.clipRect(x, y, w, h);

        // Draw the image shifted by the offsets.
        g.drawImage(image, x - offX, y - offY, 20);

        // Restore the clipping values.
        restoreClip(g);
    }

    /**
     * Draws the whole image at the given coordinate.
     *
     * @param g The graphics to use.
     * @param x The x coordinate to draw to.
     * @param y The y coordinate to draw to.
     *
     * @see drawClipped
     */
    public final void draw(Graphics g, int x, int y) {
        saveClip(g);
        g.clipRect(x, y, width, height);
        g.drawImage(image, x, y, 20);

        // Restore the clipping values.
        restoreClip(g);
    }

    /**
     * Draws the image using the given anchor at the specific coordinate.
     *
     * <p>The clip is restricted to the bounds of the image relative to the
     * anchor.</p>
     *
     * @param g The graphics to use.
     * @param x The x coordinate to draw to.
     * @param y The y coordinate to draw to.
     * @param anchor The anchor identifier.
     */
    public final void drawAligned(Graphics g, int x, int y, int anchor) {
        saveClip(g);
        {
            int xOff = 0, yOff = 0;

            // Calculate the proper offsets for the anchor.
            if ((anchor & Graphics.HCENTER) != 0) {
                xOff = width >> 1;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                xOff = width;
            }
            if ((anchor & Graphics.LEFT) != 0) {
                xOff = 0;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                yOff = height >> 1;
            }
            if ((anchor & Graphics.TOP) != 0) {
                yOff = 0;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                yOff = height;
            }

            // Clip the image to ensure that it does not render outside of its
            // boundaries.
            g.clipRect(x - xOff, y - yOff, width, height);
        }
        // Draw the image at the position specified.
        g.drawImage(image, x, y, anchor);

        // Restore the clipping values.
        restoreClip(g);
    }

    /**
     * Extracts a palette from a list of palettes.
     *
     * <p>Each palette starts with its entry count (0 meaning 256), followed
     * by three bytes per entry. If the palette cannot be read the returned
     * array will be <code>null</code>.</p>
     *
     * @param imgData The array containing the palettes.
     * @param frameAmount The number of palettes to skip.
     * @return A byte array containing the palette data.
     */
    public static byte[] extractPalette(byte[] imgData, int frameAmount) {
        try {
            int offset = 0;

            // Skip the preceding palettes.
            for (int i = 0; i < frameAmount; i++) {
                int sz = imgData[offset] == 0 ? 256 : (imgData[offset] & 0xff);
                offset++;
                offset += sz * 3;
            }
            // Read the entry count of the palette.
            int entryCount = imgData[offset] == 0 ? 256 : (imgData[offset] & 0xff);
            offset++;

            // Store each RGB entry into the palette buffer.
            byte[] palette = new byte[entryCount * 3];
            for (int i = 0; i < entryCount * 3; ++i) {
                palette[i] = imgData[offset++];
            }
            return palette;
        } catch (Exception e) {
        }
        return null;
    }
}
