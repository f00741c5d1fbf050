/*
 * Holds rectangle edges and sizes; selectBound returns top for selectors below its threshold, and
 * right otherwise.
 */
package unnamed;

final class ShotInfo {
    public int left;
    public int right;
	public int top;
	public int bottom;
    public int width;
    public int height;
	protected int margin;

    public final int selectBound(int selector) {
        return selector < 2138614 ? this.top : this.right;
    }
}
