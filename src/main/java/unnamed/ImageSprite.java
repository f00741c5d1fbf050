package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image resource that keeps its width and height; every draw clips to the sprite area and then
 * puts back the caller's clip.
 */
public final class ImageSprite extends Resource {
	private Image image;
	public int width;
	public int height;

	// clipping region saved while drawing
	private int savedClipX;
	private int savedClipY;
	private int savedClipWidth;
	private int savedClipHeight;

	//************************************************************************
	// Releases memory allocated for the image.
	public final void unload()
	{
		image = null;
	}

	/**
	 * Builds a new sprite from the data rather than filling this one. Any chunk data is written
	 * into the data array itself before decoding.
	 */
	public final Resource load(byte[] data, String name, byte[] chunk) {
		ImageSprite sprite = new ImageSprite();
		if (chunk != null)
			insertChunk(data, chunk);
		sprite.image = Image.createImage(data, 0, data.length);
		sprite.width = sprite.image.getWidth();
		sprite.height = sprite.image.getHeight();
		return sprite;
	}

	//************************************************************************
	// Saves the current clipping region of the graphics context.
	private void saveClip(Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
	}

	// Restores the saved clipping region.
	private void restoreClip(Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	//************************************************************************
	// Draws a subrectangle of the image at the specified position.
	//
	// Parameters:
	//   g: Graphics
	//      Graphics object to draw to.
	//   x: int
	//      X-coordinate of destination rectangle.
	//   y: int
	//      Y-coordinate of destination rectangle.
	//   w: int
	//      Width of destination rectangle.
	//   h: int
	//      Height of destination rectangle.
	//   ox: int
	//      X-offset within image to start drawing from.
	//   oy: int
	//      Y-offset within image to start drawing from.
	public final void drawRegion(Graphics g, int x, int y, int w, int h, int ox, int oy) {
		saveClip(g);

		// clipRect intersects with the current clip, so the region never draws outside the area
		// the caller allowed.
		g.clipRect(x, y, w, h);
		g.drawImage(image, x-ox, y-oy, Graphics.TOP | Graphics.LEFT);

		restoreClip(g);
	}

	//************************************************************************
	// Draws entire image at specified position.
	//
	// Parameters:
	//   g: Graphics
	//      Graphics object to draw to.
	//   x: int
	//      X-coordinate for drawing the image.
	//   y: int
	//      Y-coordinate for drawing the image.
	public final void draw(Graphics g, int x, int y) {
		saveClip(g);

		g.clipRect(x, y, width, height);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

		restoreClip(g);
	}

	public final void drawAligned(Graphics g, int x, int y, int anchor) {
		saveClip(g);

		int ox = 0, oy = 0;
		// Checks run in order, so LEFT beats RIGHT and HCENTER, and BOTTOM beats TOP and VCENTER.
		if ((anchor & Graphics.HCENTER) != 0)
			ox = width >> 1;
		if ((anchor & Graphics.RIGHT) != 0)
			ox = width;
		if ((anchor & Graphics.LEFT) != 0)
			ox = 0;

		if ((anchor & Graphics.VCENTER) != 0)
			oy = height >> 1;
		if ((anchor & Graphics.TOP) != 0)
			oy = 0;
		if ((anchor & Graphics.BOTTOM) != 0)
			oy = height;

		// The clip uses the same offsets as the anchor, so it covers exactly the drawn image.
		g.clipRect(x-ox, y-oy, width, height);
		g.drawImage(image, x, y, anchor);

		restoreClip(g);
	}

	//************************************************************************
	// Overwrites the data of the PLTE chunk of a PNG image in place and
	// recomputes the chunk's checksum.
	//
	// Parameters:
	//   data: byte[]
	//      PNG image data.
	//   chunkdata: byte[]
	//      New chunk data.
	private static void insertChunk(byte[] data, byte[] chunkdata) {
		// If no PLTE tag is found the offset stays 0, and the start of the data is read as if it
		// were the chunk.
		int offset = 0;
		int length;
		int sum;
		int pos;
		int i;

		// determine the position of the chunk to replace
		for (i = 0; i < data.length-4; i++)
			if (data[i+0] == 'P' && data[i+1] == 'L' && data[i+2] == 'T' && data[i+3] == 'E')
			{
				offset = i-4;
				break;
			}

		// determine the length of the original chunk
		length = ((data[offset] & 0xff) << 24)+
				((data[offset+1] & 0xff) << 16)+
				((data[offset+2] & 0xff) << 8)+
				((data[offset+3] & 0xff));

		// replace the chunk data, the length of the old chunk is kept
		pos = offset+4+4;
		for (i = 0; i < chunkdata.length; i++)
			data[i+pos] = chunkdata[i];
		// insert the checksum over chunk type and data
		pos += length;
		// The checksum covers the type and data but not the length field, as PNG requires; the
		// result is inverted to finish CRC-32.
		sum = crc32Table(data, offset+4, 4+length);
		sum = ~sum;
		data[pos++] = (byte)(sum >> 24);
		data[pos++] = (byte)(sum >> 16);
		data[pos++] = (byte)(sum >> 8);
		data[pos] = (byte)(sum);
	}

	public static int[] crcTable;

	private static void initCrcTable() {
		crcTable = new int[256];
		int i, j;

		for (i = 0; i < 256; i++) {
			int c = i;
			for (j = 8;j > 0;j--) {
				if ((c & 1) == 1)
					c = 0xedb88320 ^(c >>> 1);
				else
					c =(c >>> 1);
			}
			crcTable[i] = c;
		}
	}

	// CRC32 calculation
	private static int crc32Table(byte[] data, int offset, int length)
	{
		int i = offset;
		// Starts with all bits set; the caller does the final inversion.
		int p = 0xffffffff;

		if (crcTable == null)
			initCrcTable();

		while (length-- != 0)
			p = crcTable[(p ^ data[i++]) & 0xff] ^ (p >>> 8);

		return p;
	}

	//************************************************************************
	// Reads one palette from a list of palettes, each stored as a colour
	// count byte (0 means 256) followed by three bytes per colour.
	//
	// Parameters:
	//   data: byte[]
	//      Palette list.
	//   index: int
	//      Index of the palette to read.
	//
	// Returns:
	//   byte[]: The palette's colour bytes, or null if it can't be read.
	public static byte[] readPalette(byte[] data, int index) {
		byte[] palette = null;
		int paletteLength;
		int palettePos;
		int i;

		try {
			paletteLength = 0;
			palettePos = 0;
			// Skips earlier palettes: each takes 1 count byte plus 3 bytes per colour, so 4
			// colours use 13 bytes.
			for (i = 0; i < index; i++) {
				paletteLength = (data[palettePos] == 0) ? 256:(data[palettePos] & 0xff);
				palettePos += 1+(paletteLength*3);
			}
			paletteLength = (data[palettePos] == 0) ? 256:(data[palettePos] & 0xff);
			palettePos++;

			palette = new byte[paletteLength*3];
			for (i = 0; i < paletteLength*3; i++)
				palette[i] = data[palettePos++];
		} catch (Exception e) {
			palette = null;
		}

		return palette;
	}
}
