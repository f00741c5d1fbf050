package unnamed;

public final class ModelSet extends Listener {
    protected final CellGrid source;
    protected EventHandler handler;
    protected final ActorModel[] slots;

    public ModelSet(CellGrid cellGrid, int slotCount) {
        super();
        source = cellGrid;
        super.clear();
        int cellCount = source.size();
        for (int i = 0; i < cellCount; i++) {
            Cell cell = source.getCell(i);
            super.add(cell.first, cell.second, cell.third);
        }

        slots = new ActorModel[slotCount];
    }

    public final void setHandler(EventHandler eventHandler) {
        handler = eventHandler;
    }

    public final ActorModel getSlot(int slotIndex) {
        return slots[slotIndex];
    }

    public final boolean addSlot(ActorModel model) {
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

    public final CellGrid getSource() {
        return source;
    }

    public final EventHandler getHandler() {
        return handler;
    }

    public final void rebuildBounds() {
        super.clear();
        for (int i = 0; i < slots.length; i++) {
            Point3 minPoint = slots[i].getMin();
            super.add((short) minPoint.x, (short) minPoint.y, (short) minPoint.z);
            Point3 maxPoint = slots[i].getMax();
            super.add((short) maxPoint.x, (short) maxPoint.y, (short) maxPoint.z);
        }

    }
}
