/*
 * Loads a sprite sheet description and draws single frames cut from a grid of equal cells in a
 * separately loaded image. load runs on an existing instance but returns a new one, built from
 * data that begins with "IGL" and the sprite type byte. It reads the image name, frame size, four
 * offsets, the named frames and, when the version byte is above 1, pivot percentages. draw turns a
 * frame number into a cell and subtracts the pivot, and release gives the image back to
 * ResourceManager.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation extends CachedResource
{
	public final void draw(final Graphics graphics, final int x, final int y, final int frame) {
		// Cells run left to right in rows of columns; with 4 columns and 16-pixel cells, frame 6
		// starts 32 pixels right and 16 down from offsets[0] and offsets[1].
		final int srcX = frame % this.columns * this.frameWidth + this.offsets[0];
		final int srcY = frame / this.columns * this.frameHeight + this.offsets[1];
		this.image.drawRegion(graphics, x - this.pivotX, y - this.pivotY, this.frameWidth, this.frameHeight, srcX, srcY);
	}

	public final Anchor parse(final String text) {
		final Anchor anchor = new Anchor(this);
		// Returns null when Anchor.parse rejects the text.
		if (!anchor.parse(text)) {
			return null;
		}
		return anchor;
	}

	public final FrameInfo findFrame(final String name) {
		for (int i = 0; i < this.frameCount; ++i) {
			if (this.frames[i].name.equals(name)) {
				return this.frames[i];
			}
		}
		return null;
	}

	public final short getFrameWidth() {
		return this.frameWidth;
	}

	public final short getFrameHeight() {
		return this.frameHeight;
	}

	protected final CachedResource load(final byte[] data, final String basePath, final byte[] palette) {
		boolean valid = false;
		if (new String(data, 0, 3).equals("IGL")) {
			valid = true;
		}
		if (!valid) {
			return null;
		}
		if (data[3] != ResourceManager.TYPE_SPRITE.intValue()) {
			return null;
		}
		final int nameStart = 6;
		final SpriteAnimation spriteAnimation = new SpriteAnimation();
		// Byte 5 gives the image name length, and the name starts at byte 6; the path joins
		// basePath and the name with "/".
		final short nameLength = data[5];
		final String imagePath = basePath + "/" + new String(data, nameStart, nameLength);
		int pos = nameStart + nameLength;
		spriteAnimation.image = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, imagePath, palette);
		if (spriteAnimation.image == null) {
			return null;
		}
		spriteAnimation.frameWidth = Storage.readShort(data, pos);
		pos += 2;
		spriteAnimation.frameHeight = Storage.readShort(data, pos);
		pos += 2;
		spriteAnimation.offsets[0] = Storage.readShort(data, pos);
		pos += 2;
		spriteAnimation.offsets[1] = Storage.readShort(data, pos);
		pos += 2;
		spriteAnimation.offsets[2] = Storage.readShort(data, pos);
		pos += 2;
		spriteAnimation.offsets[3] = Storage.readShort(data, pos);
		pos += 2;
		// Columns per row come from offsets[2] divided by frameWidth, so 64 over 16 gives 4.
		spriteAnimation.columns = (short)(spriteAnimation.offsets[2] / spriteAnimation.frameWidth);
		spriteAnimation.frameCount = (short)Storage.readByte(data, pos++);
		if (spriteAnimation.frameCount > 0) {
			spriteAnimation.frames = new FrameInfo[spriteAnimation.frameCount];
			for (int i = 0; i < spriteAnimation.frameCount; ++i) {
				spriteAnimation.frames[i] = new FrameInfo(this);
				final FrameInfo frameInfo = spriteAnimation.frames[i];
				// Each entry holds a name length byte, the name, a two-byte duration, a count byte
				// and that many one-byte indices.
				final short frameNameLength = (short)Storage.readByte(data, pos++);
				frameInfo.name = new String(data, pos, frameNameLength);
				pos += frameNameLength;
				frameInfo.duration = Storage.readShort(data, pos);
				pos += 2;
				frameInfo.count = (short)Storage.readByte(data, pos++);
				frameInfo.indices = new short[frameInfo.count];
				for (int j = 0; j < frameInfo.count; ++j) {
					frameInfo.indices[j] = (short)Storage.readByte(data, pos++);
				}
			}
		}
		// Pivots are percentages of the frame size read as 0 to 255, so 50 on a 32-pixel frame
		// gives 16; older data leaves the pivot at 0.
		if (data[4] > 1) {
			spriteAnimation.pivotX = spriteAnimation.frameWidth * (Storage.readByte(data, pos) & 0xFF) / 100;
			++pos;
			spriteAnimation.pivotY = spriteAnimation.frameHeight * (Storage.readByte(data, pos) & 0xFF) / 100;
		}
		return spriteAnimation;
	}

	protected SpriteAnimation() {
		this.offsets = new short[4];
	}
	
	public final void release() {
		ResourceManager.release(this.image);
		this.frames = null;
	}
	
	ImageFrame image;
	private short frameWidth;
	private short frameHeight;
	private short[] offsets;
	private short frameCount;
	private FrameInfo[] frames;
	private short columns;
	int pivotX;
	int pivotY;
}
