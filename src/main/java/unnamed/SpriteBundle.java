/*
 * Loads and releases an image or sprite plus a pack file through ResourceManager, all sharing one
 * base name. The constructors fill the fields, and createSequence hands this bundle to an
 * AnimationSequence. release returns each resource and clears its field, so repeated calls do
 * nothing.
 */
package unnamed;

public class SpriteBundle {

    RawImage image;
    Sprite sprite;
    PackFile pack;
    private boolean shared;

    public SpriteBundle() {
    }

    public SpriteBundle(String baseName) {
        loadAssets(baseName, null, (byte) 0);
    }


    public SpriteBundle(String baseName, byte[] fileData, byte assetType) {
        loadAssets(baseName, fileData, assetType);
    }


    /**
     * An assetType of 1 loads base.spr as a sprite, and any other value loads base.png as an
     * image. For example, "hero" with type 1 loads hero.spr and then hero.pck, the pack by name
     * only, without fileData.
     */
    private void loadAssets(String baseName, byte[] fileData, byte assetType) {
        boolean isSpriteAsset = assetType == 1;
        String assetFileName = baseName + (isSpriteAsset ? ".spr" : ".png");

        if (isSpriteAsset) {
            sprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, assetFileName, fileData);
        } else {
            image = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, assetFileName, fileData);
        }

        String packFileName = baseName + ".pck";
        pack = (PackFile) ResourceManager.load(ResourceManager.TYPE_PACK, packFileName);
        shared = false;
    }

    /**
     * Always loads a PNG with the extra true flag and passes fileData to the pack load as well.
     * Marking the bundle shared makes release pass true when freeing the image.
     */
    public SpriteBundle(String baseName, byte[] fileData, boolean isShared) {
        String assetFileName = baseName + ".png";
        image = (RawImage) ResourceManager.load(ResourceManager.TYPE_PNG, assetFileName, fileData, true);

        String packFileName = baseName + ".pck";
        pack = (PackFile) ResourceManager.load(ResourceManager.TYPE_PACK, packFileName, fileData);
        shared = true;
    }


    public final void release() {
        if (image != null) {
            ResourceManager.releaseResource(image, shared);
            image = null;
        }
        if (sprite != null) {
            ResourceManager.release(sprite);
            sprite = null;
        }
        if (pack != null) {
            ResourceManager.release(pack);
            pack = null;
        }
    }

    /**
     * Returns null when the sequence id fails to load.
     */
    public final AnimationSequence createSequence(String sequenceId) {
        AnimationSequence sequence = new AnimationSequence(this);
        if (!sequence.load(sequenceId)) {
            return null;
        }
        return sequence;
    }

    /**
     * The image's count takes precedence; without an image, the sprite must be loaded.
     */
    public final int getFrameCount() {
        if (image != null) {
            return image.getFrameCount();
        }
        return sprite.getFrameCount();
    }
}
