/*
 * Holds an actor's geometry plus a fixed-capacity list of frame renderers. The constructor copies
 * the cells named by the index list from the grid into the inherited listener. setFrameCapacity
 * then allocates the array that addFrame fills and removeLastFrame empties from the end, and it
 * must run before either of them.
 */
package unnamed;

public final class ActorModel extends Listener {
    protected final CellGrid source;
    protected final IndexBuffer indexList;
    protected final Material settings;
    protected IndexBuffer target;
    protected Renderer[] frames;
    protected int frameCount;
    protected boolean looping;

    public ActorModel(CellGrid source, IndexBuffer indexList, Material settings) {
        super();
        looping = true;
        this.indexList = indexList;
        this.settings = settings;
        CellGrid cellGrid = source;
        // Each index selects a grid cell whose three components are passed to the inherited add,
        // in index-list order.
        for (int i = 0; i < indexList.size(); i++) {
            Cell cell = cellGrid.getCell(indexList.getIndex(i));
            super.add(cell.first, cell.second, cell.third);
        }

        this.source = source;
    }

    public final void setTarget(IndexBuffer buffer) {
        target = buffer;
    }

    public final void setFrameCapacity(int capacity, boolean repeat) {
        frames = new Renderer[capacity];
        frameCount = 0;
        looping = repeat;
    }

    public final IndexBuffer getIndexList() {
        return indexList;
    }

    public final IndexBuffer getTarget() {
        return target;
    }

    public final Material getSettings() {
        return settings;
    }

    /**
     * Appends while space remains and otherwise drops the frame silently; with capacity 2, a third
     * call leaves the count at 2 and returns 2.
     */
    public final int addFrame(Renderer newFrame) {
        if (frameCount < frames.length) {
            frames[frameCount] = newFrame;
            frameCount++;
        }
        return frameCount;
    }

    public final void removeLastFrame() {
        if (frameCount == 0) {
            return;
        }
        // Nulls the vacated slot so the array keeps no reference past frameCount.
        frames[--frameCount] = null;
    }

    public final Renderer[] getFrames() {
        return frames;
    }

    public final int getFrameCount() {
        return frameCount;
    }
}
