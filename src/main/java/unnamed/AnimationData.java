package unnamed;

/**
 * Manages animation data for a single resource.
 */
public final class AnimationData extends BaseList {
    /**
     * The width of each tile image within the resource.
     */
    int tileWidth;
    /**
     * The height of each tile image within the resource.
     */
    int tileHeight;
    /**
     * The amount of frames associated with the resource.
     */
    public int frameCount;
    /**
     * The amount of layer groups associated with the resource.
     */
    private int groupCount;
    /**
     * The x coordinates for each frame.
     */
    int[][] xs;
    /**
     * The y coordinates for each frame.
     */
    int[][] ys;
    /**
     * The durations of each frame.
     */
    public int[][] durations;
    /**
     * Meta data defining each layer in the resource.
     */
    int[][] flagsA;
    /**
     * Meta data defining each frame in the resource.
     */
    int[][] flagsB;
    /**
     * Tile image indices in the resource.
     */
    int[][] indices;

    /**
     * Constructs a new <code>AnimationData</code>.
     */
    public AnimationData() {
    }

    /**
     * Releases the animation data. Nothing needs to be released.
     */
    public final void release() {
    }

    /**
     * Creates animation data from the given bytes.
     *
     * @return The created animation data.
     */
    protected final BaseList createFromBytes(byte[] src, String dest, byte[] data) {
        // Create a new animation container.
        AnimationData anim = new AnimationData();
        int start = 0;

        // Resolve the size of each tile image in the resource.
        anim.tileWidth = 0xFF & Storage.readByte(src, start);
        start++;
        anim.tileHeight = 0xFF & Storage.readByte(src, start);
        start++;

        // Read the amount of frames and groups.
        anim.frameCount = 0xFF & Storage.readByte(src, start);
        start++;
        anim.groupCount = 0xFF & Storage.readByte(src, start);
        start++;

        // Allocate the arrays for each group.
        anim.xs = new int[anim.groupCount][];
        anim.ys = new int[anim.groupCount][];
        anim.durations = new int[anim.groupCount][];
        anim.flagsA = new int[anim.groupCount][];
        anim.flagsB = new int[anim.groupCount][];
        anim.indices = new int[anim.groupCount][];
        // Read the data of every frame in every group.
        for (int i = 0; i < anim.groupCount; ++i) {
            anim.xs[i] = new int[anim.frameCount];
            anim.ys[i] = new int[anim.frameCount];
            anim.durations[i] = new int[anim.frameCount];
            anim.flagsA[i] = new int[anim.frameCount];
            anim.flagsB[i] = new int[anim.frameCount];
            anim.indices[i] = new int[anim.frameCount];

            // Parse in every frame for each layer in the group.
            for (int j = 0; j < anim.frameCount; ++j) {
                anim.xs[i][j] = 0xFFFF & Storage.readShort(src, start);
                start += 2;
                anim.ys[i][j] = 0xFFFF & Storage.readShort(src, start);
                start += 2;
                anim.durations[i][j] = 0xFF & Storage.readByte(src, start);
                start++;
                anim.flagsA[i][j] = 0xFF & Storage.readByte(src, start);
                start++;
                anim.flagsB[i][j] = 0xFF & Storage.readByte(src, start);
                start++;
                anim.indices[i][j] = 0xFF & Storage.readByte(src, start);
                start++;
            }
        }

        return anim;
    }
}
