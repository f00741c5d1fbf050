package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Container for several sub-image objects packed into a single image.
 *
 * @see BaseList
 */
public final class SpriteSheet extends BaseList {
    /**
     * The image data contained in this sprite.
     */
    ImageFrame sprite;
    /**
     * The width of an individual sprite frame contained in this sprite.
     */
    public short frameWidth;
    /**
     * The height of an individual sprite frame contained in this sprite.
     */
    public short frameHeight;
    /**
     * The x, y, width and height of the frame area within the image.
     */
    private short[] offsets;
    /**
     * The amount of frames in each row.
     */
    private short columns;
    /**
     * The amount of entries contained within this sprite.
     */
    private short frameCount;
    /**
     * An array of frame entries.
     */
    private FrameEntry[] entries;
    /**
     * The x coordinate at which to anchor the frame at.
     */
    int anchorX;
    /**
     * The y coordinate at which to anchor the frame at.
     */
    int anchorY;

    /**
     * Constructs a new <code>SpriteSheet</code>.
     */
    protected SpriteSheet() {
        offsets = new short[4];
    }

    /**
     * Draws a sub sprite frame at the given coordinate.
     *
     * @param g The graphics to use.
     * @param x The x coordinate to draw to.
     * @param y The y coordinate to draw to.
     * @param index The index of the frame with the image.
     */
    public final void drawFrame(Graphics g, int x, int y, int index) {
        // The position of the frame is based on its row and column within
        // the image.
        short cnt = columns;

        int column = index % cnt;
        int x2 = column * frameWidth + offsets[0];
        column = index / cnt;
        int y2 = column * frameHeight + offsets[1];
        sprite.drawClipped(g, x - anchorX, y - anchorY, frameWidth, frameHeight, x2, y2);
    }

    /**
     * Creates a new instance of the <code>Anchor</code> class for this
     * sprite.
     *
     * @param name A string containing the name to load.
     *
     * @return The created view, or <code>null</code> if loading failed.
     */
    public final Anchor createReader(String name) {
        Anchor holder;

        // Start the Anchor with the given name. If this fails return null here.
        if (!(holder = new Anchor(this)).start(name)) {
            return null;
        }
        return holder;
    }

    /**
     * Finds the entry with the name specified.
     *
     * @param name A string containing the name of the entry to find.
     *
     * @return The entry, or <code>null</code> if none was found.
     */
    public final FrameEntry findEntry(String name) {
        // Find the frame based on the entry name.
        for (int i = 0; i < frameCount; i++) {
            if (entries[i].name.equals(name)) {
                return (entries[i]);
            }
        }
        return null;
    }

    /**
     * Creates a sprite from the given data.
     *
     * @param name   The array containing the sprite data.
     * @param data   A string containing the path of the sprite.
     * @param colors The palette to apply to the image, or <code>null</code>.
     *
     * @return The created sprite, or <code>null</code> if it could not be
     * created.
     */
    protected final BaseList createFromBytes(byte[] name, String data, byte[] colors) {
        SpriteSheet sprite;
        short decomposedSize;
        int smallStrSize;
        String sprt;

        // Enforce that the data specified is a sprite header. If not, return
        // null.
        if (!((new String(name, 0, 3)).equals("IGL"))) {
            return null;
        }
        // Enforce the type of resource.
        if (name[3] != ResourceManager.TYPE_ANIMATION.intValue()) {
            return null;
        }
        // Create a new instance of the sprite.
        sprite = new SpriteSheet();
        decomposedSize = 0;
        smallStrSize = 0;
        {
            // Read in the file name of the sprite's image.
            int sprtsize = (name[5]);
            sprt = data + "/" + new String(name, 6, sprtsize);
            smallStrSize += 6;
            smallStrSize += sprtsize;
        }
        // Load the image holding the frames.
        sprite.sprite = (ImageFrame) ResourceManager.load(ResourceManager.TYPE_IMAGE, sprt, colors);
        if (sprite.sprite == null) {
            return null;
        }
        // Resolve the frame width and height of each image in the spritesheet
        // that is stored.
        sprite.frameWidth = (short) Storage.readShort(name, smallStrSize);
        smallStrSize += 2;
        sprite.frameHeight = (short) Storage.readShort(name, smallStrSize);
        smallStrSize += 2;

        // Parse out the x, y, width and height of the frame area.
        sprite.offsets[0] = (short) Storage.readShort(name, smallStrSize);
        smallStrSize += 2;
        sprite.offsets[1] = (short) Storage.readShort(name, smallStrSize);
        smallStrSize += 2;
        sprite.offsets[2] = (short) Storage.readShort(name, smallStrSize);
        smallStrSize += 2;
        sprite.offsets[3] = (short) Storage.readShort(name, smallStrSize);
        smallStrSize += 2;

        sprite.columns = (short) (sprite.offsets[2] / sprite.frameWidth);
        // Read in the number of entries.
        sprite.frameCount = (short) Storage.readByte(name, smallStrSize++);
        // Read in all entries.
        if (sprite.frameCount > 0) {
            sprite.entries = new FrameEntry[sprite.frameCount];

            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.entries[i] = new FrameEntry();
                FrameEntry entry = sprite.entries[i];
                // Read in the entry name. Its length is given in the byte
                // before it.
                decomposedSize = (short) Storage.readByte(name, smallStrSize++);
                entry.name = new String(name, smallStrSize, decomposedSize);
                smallStrSize += decomposedSize;

                entry.frameTicks = Storage.readShort(name, smallStrSize);
                smallStrSize += 2;

                // Read in the image indices.
                entry.frameCount = (short) Storage.readByte(name, smallStrSize++);
                entry.frames = new short[entry.frameCount];
                for (int index = 0; index < entry.frameCount; index++) {
                    entry.frames[index] = (short) Storage.readByte(name, smallStrSize++);
                }
            }
        }

        // Newer versions store the anchor as a percentage of the frame size.
        if (name[4] > 1) {
            sprite.anchorX = (sprite.frameWidth * (Storage.readByte(name, smallStrSize) & 0xff)) / 100;
            smallStrSize++;
            sprite.anchorY = (sprite.frameHeight * (Storage.readByte(name, smallStrSize) & 0xff)) / 100;
        }
        return sprite;
    }

    /**
     * Releases the image data for this sprite and its entries.
     */
    public final void release() {
        {
            ResourceManager.release(sprite);
        }
        entries = null;
    }
}
