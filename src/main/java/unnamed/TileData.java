/*
 * Parses a table of per-tile values grouped in layers: four unsigned header bytes give mapWidth,
 * mapHeight, tileCount and layerCount, then each tile of each layer takes 8 bytes. The six arrays
 * are indexed by layer, then tile, and release frees nothing.
 */
package unnamed;

public final class TileData extends CachedResource
{
	int mapWidth;
	int mapHeight;
	int tileCount;
	private int layerCount;
	int[][] tileIds;
	int[][] tileData;
	int[][] sourceX;
	int[][] sourceY;
	int[][] tileWidths;
	int[][] tileHeights;
	
	/**
	 * The data size is 4 plus layerCount times tileCount times 8, so 1 layer of 10 tiles takes 84
	 * bytes.
	 */
	protected final CachedResource load(final byte[] data, final String path, final byte[] palette) {
		int pos = 0;
		final TileData tileData = new TileData();
		tileData.mapWidth = (0xFF & Storage.readByte(data, 0));
		++pos;
		tileData.mapHeight = (0xFF & Storage.readByte(data, 1));
		++pos;
		tileData.tileCount = (0xFF & Storage.readByte(data, 2));
		++pos;
		tileData.layerCount = (0xFF & Storage.readByte(data, 3));
		++pos;
		tileData.tileIds = new int[tileData.layerCount][];
		tileData.tileData = new int[tileData.layerCount][];
		tileData.sourceX = new int[tileData.layerCount][];
		tileData.sourceY = new int[tileData.layerCount][];
		tileData.tileWidths = new int[tileData.layerCount][];
		tileData.tileHeights = new int[tileData.layerCount][];
		for (int i = 0; i < tileData.layerCount; ++i) {
			tileData.tileIds[i] = new int[tileData.tileCount];
			tileData.tileData[i] = new int[tileData.tileCount];
			tileData.sourceX[i] = new int[tileData.tileCount];
			tileData.sourceY[i] = new int[tileData.tileCount];
			tileData.tileWidths[i] = new int[tileData.tileCount];
			tileData.tileHeights[i] = new int[tileData.tileCount];
			for (int j = 0; j < tileData.tileCount; ++j) {
				// Two unsigned shorts come first, then four unsigned bytes, each masked to stay
				// positive.
				tileData.tileIds[i][j] = (0xFFFF & Storage.readShort(data, pos));
				pos += 2;
				tileData.tileData[i][j] = (0xFFFF & Storage.readShort(data, pos));
				pos += 2;
				tileData.sourceX[i][j] = (0xFF & Storage.readByte(data, pos));
				++pos;
				tileData.sourceY[i][j] = (0xFF & Storage.readByte(data, pos));
				++pos;
				tileData.tileWidths[i][j] = (0xFF & Storage.readByte(data, pos));
				++pos;
				tileData.tileHeights[i][j] = (0xFF & Storage.readByte(data, pos));
				++pos;
			}
		}
		return tileData;
	}
	
	public final void release() {
	}
}
