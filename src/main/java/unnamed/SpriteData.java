package unnamed;

/**
 * Container for file based animation data.
 */
final class SpriteData {
    /**
     * The type of animation that this data represents.
     */
    byte kind;
    /**
     * Transformations that are applied to the animation.
     */
    byte flags;
    /**
     * The width of an individual animation frame.
     */
    short width;
    /**
     * The height of an individual animation frame.
     */
    short height;
    /**
     * The amount of frames used.
     */
    short count;
    /**
     * The color depth of the source animation.
     */
    byte depth;
    /**
     * Image adjustments that may be applied to the animation.
     */
    byte level;
    /**
     * The pixel data.
     */
    byte[] pixels;
    /**
     * The color palette data.
     */
    byte[] palette;
    short[] offsetsA;
    short[] offsetsB;
    short[][] frameIndexA;
    short[][] frameIndexB;
    short[][] frameIndexC;
    short[][] frameIndexD;

    /**
     * Constructs a new <code>SpriteData</code> instance.
     */
    SpriteData() {
        offsetsA = new short[3];
        offsetsB = new short[3];
    }
}
