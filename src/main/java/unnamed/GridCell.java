/*
 * Mutable holder for a cell's column, row, screen x, height and slot.
 */
package unnamed;

final class GridCell {
    public int col;
    public int row;
    public int screenX;
    public int height;
    public int slot;
}
