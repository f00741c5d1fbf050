/*
 * Keeps a fixed count of width-height pairs, all created up front so setEntry can fill any index.
 */
package unnamed;

public final class Model {
	protected final Size2[] entries;

	public Model(int sideCount) {
		entries = new Size2[sideCount];
		for (int i = 0; i < sideCount; i++)
			entries[i] = new Size2();
	}

	public final void setEntry(int index, short width, short height) {
		entries[index].width = width;
		entries[index].height = height;
	}
}
