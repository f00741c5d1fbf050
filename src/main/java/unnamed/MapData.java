/*
 * Holds one map's header fields, tile and attribute bytes, four short layers and three-entry bound
 * arrays; clearArrays drops the bulk arrays but keeps the header and bounds.
 */
package unnamed;

public final class MapData {
	public byte type;
	public byte attributes;
	public short offsetX;
	public short offsetY;
	public short length;
	public byte rowCount;
	public byte columnCount;
	public byte[] tileData;
	public byte[] attributeData;
	public short[][] layer1;
	public short[][] layer2;
	public short[][] layer3;
	public short[][] layer4;
	public short[]  lowBounds  = new short[3];
	public short[]  highBounds = new short[3];

	public final void clearArrays() {
		tileData = null;
		attributeData = null;
		layer1 = layer2 = layer3 = layer4 = null;
	}
}
