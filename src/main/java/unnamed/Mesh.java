/*
 * Keeps an inherited bounding box around a cell source and a fixed number of element-stack slots:
 * the constructor sizes it to the source's vertices, and rebuildBounds later sizes it to the
 * slots' extents.
 */
package unnamed;

public final class Mesh extends BoundingBox {
    protected final Geometry source;
    protected Palette handler;
    protected final ElementStack[] slots;

    public Mesh(Geometry cellGrid, int slotCount) {
        super();
        source = cellGrid;
        super.reset();
        int cellCount = source.size();
        for (int i = 0; i < cellCount; i++) {
            ShortVec3 cell = source.getVertex(i);
            super.updateBounds(cell.x, cell.y, cell.z);
        }

        slots = new ElementStack[slotCount];
    }

    public final void setHandler(Palette eventHandler) {
        handler = eventHandler;
    }

    public final ElementStack getSlot(int slotIndex) {
        return slots[slotIndex];
    }

    /**
     * Fills the first empty slot, so filled slots stay contiguous from index 0 and the duplicate
     * scan sees each of them. With [a, b, null], adding b returns false and c goes to index 2; a
     * full array returns false.
     */
    public final boolean addSlot(ElementStack model) {
        int openSlotIndex = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == model) {
                return false;
            }
            if (slots[i] == null) {
                openSlotIndex = i;
                break;
            }
        }
        if (openSlotIndex == -1) {
            return false;
        }
        slots[openSlotIndex] = model;
        return true;
    }

    public final int getSlotCount() {
        return slots.length;
    }

    public final Geometry getSource() {
        return source;
    }

    public final Palette getHandler() {
        return handler;
    }

    /**
     * Reads every slot, so all of them must be filled first; the box built from the source is
     * discarded.
     */
    public final void rebuildBounds() {
        super.reset();
        for (int i = 0; i < slots.length; i++) {
            Vector3 minPoint = slots[i].getMin();
            super.updateBounds((short) minPoint.x, (short) minPoint.y, (short) minPoint.z);
            Vector3 maxPoint = slots[i].getMax();
            super.updateBounds((short) maxPoint.x, (short) maxPoint.y, (short) maxPoint.z);
        }

    }
}
