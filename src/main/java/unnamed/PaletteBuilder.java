/*
 * Allocates every ShortPoint up front, so setPoint overwrites coordinates in place and never
 * creates new points.
 */
package unnamed;

public final class PaletteBuilder {
	public final ShortPoint[] points;
	
	public PaletteBuilder(int i) {
		super();
		this.points = new ShortPoint[i];
		
		for (int j = 0; j < i; j++) {
			this.points[j] = new ShortPoint();
		}
	}
	public final void setPoint(int i, short x, short y) {
		points[i].x = x;
		points[i].y = y;
	}
}
