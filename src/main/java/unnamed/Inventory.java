package unnamed;

public final class Inventory
extends Grid {
    protected final Item[] slots;
    protected final TileMap tileMap;

    /**
     * Creates a new inventory.
     *
     * @param tileMap  tilemap whose tiles seed the point set
     * @param slotCount number of inventory slots
     */
    public Inventory(TileMap tileMap, int slotCount) {
        // The grid starts with one point per tile of the map. Every slot starts empty.
        this.tileMap = tileMap;
        super.clearPoints();

        int tileCount = this.tileMap.getTileCount();
        for (int i = 0; i < tileCount; ++i) {
            Tile tile = this.tileMap.getTile(i);
            super.addPoint(tile.x, tile.y, tile.z);
        }

        this.slots = new Item[slotCount];
    }

    /**
     * Sets the listener for inventory events.
     *
     * @param listener listener to set
     */
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Adds an item to the first empty slot if not already present.
     *
     * @param item item to add
     * @return {@code true} if successfully added
     */
    public final boolean addItem(Item item) {
        int emptySlot = -1;

        // The scan stops at the first empty slot, so only slots before it are checked for the same
        // item.
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] == item) {
                return false;
            }
            if (this.slots[i] != null) continue;
            emptySlot = i;
            break;
        }

        // A full inventory rejects the item.
        if (emptySlot == -1) {
            return false;
        }

        this.slots[emptySlot] = item;
        return true;
    }

    /**
     * Returns the number of inventory slots.
     *
     * @return slot count
     */
    public final int getSlotCount() {
        return this.slots.length;
    }

    /**
     * Returns the tilemap.
     *
     * @return tilemap
     */
    public final TileMap getTileMap() {
        return this.tileMap;
    }

    /**
     * Returns the current listener.
     *
     * @return listener, or {@code null}
     */
    public final Listener getListener() {
        return this.listener;
    }

    /**
     * Returns the item at the given slot index.
     *
     * @param index slot index
     * @return item, or {@code null}
     */
    public final Item getItem(int index) {
        // An index outside 0..slotCount-1 throws.
        return this.slots[index];
    }

    /**
     * Recomputes inventory bounds based on slot items.
     */
    public final void rebuildBounds() {
        // Replaces the tile points with two points per item, its min and max corners, each
        // coordinate cast to short. Every slot must hold an item; an empty slot throws
        // NullPointerException.
        super.clearPoints();

        for (int i = 0; i < this.slots.length; ++i) {
            Point3D bounds = this.slots[i].getMin();
            super.addPoint((short)bounds.x, (short)bounds.y, (short)bounds.z);

            Point3D bounds2 = this.slots[i].getMax();
            super.addPoint((short)bounds2.x, (short)bounds2.y, (short)bounds2.z);
        }
    }

    protected Listener listener;
}
