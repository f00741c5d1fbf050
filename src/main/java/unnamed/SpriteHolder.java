package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the image (or sprite sheet) and animation data of a sprite and draws its frames.
 */
public class SpriteHolder
{
    /**
     * The image holding the frames.
     */
    public ImageFrame image;
    
    /**
     * Sprite sheet holding the frames, used instead of {@link #image} when loaded from a .spr file.
     */
    public SpriteSheet spriteSheet;
    
    /**
     * Animation data with the frame coordinates.
     */
    public AnimationData animation;
    
    /**
     * Whether the image was loaded uncached and must be force-released.
     */
    private boolean packed;
    
    /**
     * Leaves all fields null. The caller must set image or spriteSheet and animation before
     * painting.
     */
    public SpriteHolder()
    {
    }

    /**
     * Loads "<name>.png" and "<name>.pck", both through the cache.
     */
    public SpriteHolder(String fileName)
    {
        loadResources(fileName, null, (byte)0);
    }
    
    /**
     * Construct a new sprite holder from a .spr file.
     *
     * @param fileName The base file name without extension.
     * @param palette Extra data passed to the loader
     */
    public SpriteHolder(String fileName, byte[] palette)
    {
        // Loads "<name>.spr" through the TYPE_ANIMATION loader, with the palette as input data.
        loadResources(fileName, palette, (byte)1);
    }
    
    /**
     * The image is loaded uncached with the palette as input, so release must force it. The
     * animation data stays cached.
     */
    public SpriteHolder(String fileName, byte[] palette, boolean _packed)
    {
        final String		image_extension		= ".png";
        final String		animation_extension	= ".pck";
        
        String imageFile = null;
        String animationFile = null;
        
        // Prepare set and animation filenames
        imageFile = fileName;
        imageFile += image_extension;
        
        // Load graphics (pixel data)
        image = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, imageFile, palette, true);
        
        // Prepare animation data filename
        animationFile = fileName;
        animationFile += animation_extension;
        
        // Load animation data (frame coordinates, etc.)
        animation = (AnimationData)ResourceManager.load(ResourceManager.TYPE_PACK, animationFile, palette);
        
        // Makes release force the uncached image, because the cache holds no entry for it.
        packed = true;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Loads the image (or sprite sheet if {@code _id} is 1) and the animation data.
     *
     * @param _fileName the base file name without extension
     * @param _inData extra data passed to the image loader
     * @param _id 1 to load a .spr sprite sheet, otherwise a .png image
     */
    private void loadResources(String _fileName, byte[] _inData, byte _id)
    {
        final String fileExtension = ".png";
        final String animationExtension = ".pck";
        
        String imageFile = null;
        String animationFile = null;
        
        // Set and animation filenames
        imageFile = _fileName;
        
        // _id 1 picks the sprite sheet. Any other value picks a plain image.
        if (_id == 1) {
            imageFile += ".spr";
        }
        else {
            imageFile += fileExtension;
        }
        
        // Load graphics
        if (_id == 1) {
            spriteSheet = (SpriteSheet)ResourceManager.load(ResourceManager.TYPE_ANIMATION, imageFile, _inData);
        }
        else {
            image = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, imageFile, _inData);
        }
        
        // Create animation data filename
        animationFile = _fileName;
        animationFile += animationExtension;
        
        // Load animation data
        animation = (AnimationData)ResourceManager.load(ResourceManager.TYPE_PACK, animationFile);
        
        // Cached resources are released by reference count.
        packed = false;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Paints a frame on the specified Graphics context with the specified coordinates (and anchor point).
     *
     * @param _g the graphics context
     * @param _x the x coordinate
     * @param _y the y coordinate
     * @param _frame the frame index
     * @param _palette unused
     * @param _anchor the anchor point
     */
    public final void paintFrame(Graphics _g, int _x, int _y, int _frame, int _palette, int _anchor)
    {
        // The sheet's sprite is used when a sheet is loaded, otherwise the plain image. One of the
        // two must be present.
        ImageFrame set = (spriteSheet != null ? spriteSheet.sprite : image);
        
        // Only row 0 of the animation tables is used. _frame must be a valid column.
        int frameX = _x + animation.indices[0][_frame];
        int frameY = _y + animation.flagsB[0][_frame];
        
        // 0x10 shifts left by half the tile width and wins over 0x20, which shifts by width - 1.
        // For a 16-wide tile that is 8 or 15.
        if ((_anchor & 0x10) != 0) {
            frameX -= (animation.tileWidth >> 1);
        } else if ((_anchor & 0x20) != 0) {
            frameX -= animation.tileWidth - 1;
        }
        
        // Same vertically: bit 2 shifts up by half the height, bit 4 by height - 1.
        if ((_anchor & 2) != 0) {
            frameY -= (animation.tileHeight >> 1);
        } else if ((_anchor & 4) != 0) {
            frameY -= animation.tileHeight - 1;
        }
        
        // The sheet's own anchor is applied after the tile alignment.
        if (spriteSheet != null) {
            frameX -= spriteSheet.anchorX;
            frameY -= spriteSheet.anchorY;
        }
        
        set.drawClipped(
                _g,
                frameX,
                frameY,
                animation.durations[0][_frame],
                animation.flagsA[0][_frame],
                animation.xs[0][_frame],
                animation.ys[0][_frame]);
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Releases this SpriteHolder for cleanup.
     */
    public final void release()
    {
        if (image != null) {
            // A packed image is force-released, because it was never counted in the cache.
            ResourceManager.release(image, packed);
            image = null;
        }
        
        if (spriteSheet != null) {
            ResourceManager.release(spriteSheet);
            spriteSheet = null;
        }
        
        if (animation != null) {
            ResourceManager.release(animation);
            animation = null;
        }
    }
    
    /**
     * Creates a label that uses this sprite.
     *
     * @param label the label text
     * @return the label or {@code null} if it could not be built
     */
    public final Anchor createLabel(String label)
    {
        // The label keeps a reference to this holder, so the holder must not be released while the
        // label is in use.
        Anchor newLabel = new Anchor(this);
        
        if (newLabel.start(label) == false) {
            return null;
        }
        
        return newLabel;
    }
}
