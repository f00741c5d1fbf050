package unnamed;

/**
 * A fixed array of cells, each holding x, y and z co-ordinates, together with a matching
 * array of vector buffers.
 **/
public final class CellGrid {

    protected final IntVector3[] buffers;
    protected final Cell[] cells;

    public CellGrid(int cellCount) {
        cells = new Cell[cellCount];
        for (int i = 0; i < cellCount; i++) cells[i] = new Cell();
        buffers = new IntVector3[cellCount];
        for (int i = 0; i < cellCount; i++) buffers[i] = new IntVector3();
    }

    /** Sets the x, y, z for the given cell. **/
    public final void setCell(int id, short x, short y, short z) {
        cells[id].x = x; cells[id].y = y; cells[id].z = z;
    }

    /** Returns the number of cells. **/
    public final int size() { return cells.length; }
    /** Returns the cell at the id. **/
    public final Cell getCell(int id) { return cells[id]; }
}
