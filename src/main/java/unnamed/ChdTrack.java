/*
 * Reads a tour's .chd track file into up to three MapData frames and serves per-frame values from
 * them. load walks the byte array with a running position: three skipped bytes, a frame count,
 * then, for each frame, a header, a body whose layout depends on the frame type, and six bounds.
 * The accessors index the resulting arrays by frame, segment and point and rely on load having
 * run.
 */
package unnamed;

import FendaRio.EASports.Mobile;

public class ChdTrack {

	/**
	 * Fixed at three, so the file's frame count must not exceed three.
	 */
	public MapData[]	  frames = new MapData[3];
    /** End position component chosen by setPoint */
	public int			  pointX;
    /** Start position component chosen by setPoint */
	public int			  pointY;

	public void load(byte aTour) {
		int aPos = 0;
		StringBuffer lPath = new StringBuffer(32);
		byte lTour = aTour;
		GameSave.appendPakName(lTour, lPath, false);
		
		// Without the flag the file is read from a folder named after the course
		if (!Mobile.getInstance().saveSlots.crsAvailable[lTour]) {
            // Appending a slash and a copy of the name turns name into name/name, giving
            // name/name.chd.
            lPath.append((new StringBuffer()).append("/").append(lPath).toString());
        }

		lPath.append(".chd");
        byte[] lData = Storage.loadFromPath(lPath.toString());
		aPos += 3;
		// The count is read unsigned from offset 3.
		int lFrameCount = lData[aPos++] & 255;
		
		for (int i = 0; i < lFrameCount; i++) {
			// Frames are reused across loads; their arrays are dropped first, so a type without a
			// segment grid keeps none from an earlier load.
			if (frames[i] == null) {
				frames[i] = new MapData();
			} else {
				frames[i].tileData = null;
				frames[i].attributeData = null;
				frames[i].layer1 = null;
				frames[i].layer2 = null;
				frames[i].layer3 = null;
				frames[i].layer4 = null;
			}
			// Each frame header is one skipped byte, the type, then offsetX and offsetY.
			aPos++;
			frames[i].type = (byte) lData[aPos++];
			frames[i].offsetX = readShort(lData, aPos);
			aPos += 2;
			frames[i].offsetY = readShort(lData, aPos);
			aPos += 2;
			
			
			// Types 0 and 4 carry a segment grid (type 4 with a leading length); each segment
			// stores a byte, its point count, then four shorts per point, one per layer, so 3
			// points take 24 bytes.
			if (frames[i].type == 0 || frames[i].type == 4) {
				
				if (frames[i].type == 4) {
					frames[i].length = readShort(lData, aPos);
					aPos += 2;
				}
				frames[i].rowCount = (byte) lData[aPos++];
				frames[i].columnCount = (byte) lData[aPos++];
				frames[i].tileData = new byte[frames[i].columnCount];
				frames[i].attributeData = new byte[frames[i].columnCount];
				frames[i].layer1 = new short[frames[i].columnCount][];
				frames[i].layer2 = new short[frames[i].columnCount][];
				frames[i].layer3 = new short[frames[i].columnCount][];
				frames[i].layer4 = new short[frames[i].columnCount][];
				
				for (int j = 0; j < frames[i].columnCount; j++) {
					frames[i].tileData[j] = (byte) lData[aPos++];
					frames[i].attributeData[j] = (byte) lData[aPos++];
					frames[i].layer1[j] = new short[frames[i].attributeData[j]];
					frames[i].layer2[j] = new short[frames[i].attributeData[j]];
					frames[i].layer3[j] = new short[frames[i].attributeData[j]];
					frames[i].layer4[j] = new short[frames[i].attributeData[j]];
					
					for (int k = 0; k < frames[i].attributeData[j]; k++) {
						frames[i].layer1[j][k] = readShort(lData, aPos);
						aPos += 2;
						frames[i].layer2[j][k] = readShort(lData, aPos);
						aPos += 2;
						frames[i].layer3[j][k] = readShort(lData, aPos);
						aPos += 2;
						frames[i].layer4[j][k] = readShort(lData, aPos);
						aPos += 2;
					}
				}
			} else if (frames[i].type != 3) {
				if (frames[i].type == 1) {
					frames[i].attributes = (byte) lData[aPos++];
				} else if (frames[i].type == 2) {
					frames[i].attributes = (byte) lData[aPos++];
				}
			}
			// Every type ends with three low bounds followed by three high bounds.
			frames[i].lowBounds[0] = readShort(lData, aPos);
			aPos += 2;
			frames[i].lowBounds[1] = readShort(lData, aPos);
			aPos += 2;
			frames[i].lowBounds[2] = readShort(lData, aPos);
			aPos += 2;
			frames[i].highBounds[0] = readShort(lData, aPos);
			aPos += 2;
			frames[i].highBounds[1] = readShort(lData, aPos);
			aPos += 2;
			frames[i].highBounds[2] = readShort(lData, aPos);
			aPos += 2;
		}

	}

	// Reads a little-endian 16-bit value
	private static short readShort(byte[] aData, int aPos) {
		// Bytes 0x34, 0x12 give 0x1234; the sign comes from the high byte.
		return (short) (((aData[aPos + 1] & 0xFF) << 8) | (aData[aPos] & 0xFF));
	}

	/**
	 * Metrics A to D come from layer1 to layer4, indexed by frame, segment and point.
	 */
	public short getMetricD(byte aTee, byte aSegment, byte aSide) {
		return frames[aTee].layer4[aSegment][aSide];
	}

	public short getMetricA(byte aTee, byte aSegment, byte aSide) {
		return frames[aTee].layer1[aSegment][aSide];
	}

	public short getMetricB(byte aTee, byte aSegment, byte aSide) {
		return frames[aTee].layer2[aSegment][aSide];
	}

	public short getMetricC(byte aTee, byte aSegment, byte aSide) {
		return frames[aTee].layer3[aSegment][aSide];
	}

	/**
	 * Picks one component of the end and start positions of a frame
	 * @param X index of the frame
	 * @param Y index of the position component
	 */
	public void setPoint(int X, int Y) {
		pointX = frames[X].highBounds[Y];
		pointY = frames[X].lowBounds[Y];
	}

	/**
	 * Sums the point counts of all segments of a frame
	 * @return total point count of the frame
	 */
	public int sumWidths(int aHole) {
		// With point counts {3, 2, 4}, the total is 9.
		int lTotal = 0;
		for (int i = 0; i < frames[aHole].columnCount; i++) {
			lTotal += frames[aHole].attributeData[i];
		}
		return lTotal;
	}
    
    // One-based index of a point, counting the points of all earlier segments
    public int frameOffset(int count, int zone, int hole) {
        // With point counts {3, 2, 4}, count 2 and zone 1 give 3 + 2 + 1 + 1 = 7; count must not
        // exceed the frame's segment count.
        int sum = 0;
        for(int i = 0; i < count; ++i){
            sum += frames[hole].attributeData[i];
        }
        return sum + zone + 1;
    }

}
