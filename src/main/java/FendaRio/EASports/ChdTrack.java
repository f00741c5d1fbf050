package FendaRio.EASports;

import unnamed.Storage;

public class ChdTrack {

	public CourseData[]	  frames = new CourseData[3];
    /** End position component chosen by setPoint */
	public int			  pointX;
    /** Start position component chosen by setPoint */
	public int			  pointY;

	public void load(byte aTour) {
		int aPos = 0;
		StringBuffer lPath = new StringBuffer(32);
		byte lTour = aTour;
		CourseNames.appendName(lTour, lPath, false);
		
		// Without the flag the file is read from a folder named after the course
		if (!Mobile.getInstance().settings.builtInCourses[lTour]) {
            lPath.append((new StringBuffer()).append("/").append(lPath).toString());
        }

		lPath.append(".chd");
        byte[] lData = Storage.loadFromPath(lPath.toString());
		aPos += 3;
		int lFrameCount = lData[aPos++] & 255;
		
		for (int i = 0; i < lFrameCount; i++) {
			if (frames[i] == null) {
				frames[i] = new CourseData();
			} else {
				frames[i].heightMap = null;
				frames[i].terrainTypes = null;
				frames[i].fairwayPoints = null;
				frames[i].roughPoints = null;
				frames[i].greenPoints = null;
				frames[i].hazardPoints = null;
			}
			aPos++;
			frames[i].holeCount = (byte) lData[aPos++];
			frames[i].width = readShort(lData, aPos);
			aPos += 2;
			frames[i].height = readShort(lData, aPos);
			aPos += 2;
			
			
			if (frames[i].holeCount == 0 || frames[i].holeCount == 4) {
				
				if (frames[i].holeCount == 4) {
					frames[i].depth = readShort(lData, aPos);
					aPos += 2;
				}
				frames[i].surfaceType = (byte) lData[aPos++];
				frames[i].windStrength = (byte) lData[aPos++];
				frames[i].heightMap = new byte[frames[i].windStrength];
				frames[i].terrainTypes = new byte[frames[i].windStrength];
				frames[i].fairwayPoints = new short[frames[i].windStrength][];
				frames[i].roughPoints = new short[frames[i].windStrength][];
				frames[i].greenPoints = new short[frames[i].windStrength][];
				frames[i].hazardPoints = new short[frames[i].windStrength][];
				
				for (int j = 0; j < frames[i].windStrength; j++) {
					frames[i].heightMap[j] = (byte) lData[aPos++];
					frames[i].terrainTypes[j] = (byte) lData[aPos++];
					frames[i].fairwayPoints[j] = new short[frames[i].terrainTypes[j]];
					frames[i].roughPoints[j] = new short[frames[i].terrainTypes[j]];
					frames[i].greenPoints[j] = new short[frames[i].terrainTypes[j]];
					frames[i].hazardPoints[j] = new short[frames[i].terrainTypes[j]];
					
					for (int k = 0; k < frames[i].terrainTypes[j]; k++) {
						frames[i].fairwayPoints[j][k] = readShort(lData, aPos);
						aPos += 2;
						frames[i].roughPoints[j][k] = readShort(lData, aPos);
						aPos += 2;
						frames[i].greenPoints[j][k] = readShort(lData, aPos);
						aPos += 2;
						frames[i].hazardPoints[j][k] = readShort(lData, aPos);
						aPos += 2;
					}
				}
			} else if (frames[i].holeCount != 3) {
				if (frames[i].holeCount == 1) {
					frames[i].teeCount = (byte) lData[aPos++];
				} else if (frames[i].holeCount == 2) {
					frames[i].teeCount = (byte) lData[aPos++];
				}
			}
			frames[i].startPosition[0] = readShort(lData, aPos);
			aPos += 2;
			frames[i].startPosition[1] = readShort(lData, aPos);
			aPos += 2;
			frames[i].startPosition[2] = readShort(lData, aPos);
			aPos += 2;
			frames[i].endPosition[0] = readShort(lData, aPos);
			aPos += 2;
			frames[i].endPosition[1] = readShort(lData, aPos);
			aPos += 2;
			frames[i].endPosition[2] = readShort(lData, aPos);
			aPos += 2;
		}

	}

	// Reads a little-endian 16-bit value
	private static short readShort(byte[] aData, int aPos) {
		return (short) (((aData[aPos + 1] & 0xFF) << 8) | (aData[aPos] & 0xFF));
	}

	public short getMetricD(byte aTee, byte aSegment, byte aSide) {
		return frames[aTee].hazardPoints[aSegment][aSide];
	}

	public short getMetricA(byte aTee, byte aSegment, byte aSide) {
		return frames[aTee].fairwayPoints[aSegment][aSide];
	}

	public short getMetricB(byte aTee, byte aSegment, byte aSide) {
		return frames[aTee].roughPoints[aSegment][aSide];
	}

	public short getMetricC(byte aTee, byte aSegment, byte aSide) {
		return frames[aTee].greenPoints[aSegment][aSide];
	}

	/**
	 * Picks one component of the end and start positions of a frame
	 * @param X index of the frame
	 * @param Y index of the position component
	 */
	public void setPoint(int X, int Y) {
		pointX = frames[X].endPosition[Y];
		pointY = frames[X].startPosition[Y];
	}

	/**
	 * Sums the point counts of all segments of a frame
	 * @return total point count of the frame
	 */
	public int sumWidths(int aHole) {
		int lTotal = 0;
		for (int i = 0; i < frames[aHole].windStrength; i++) {
			lTotal += frames[aHole].terrainTypes[i];
		}
		return lTotal;
	}
    
    // One-based index of a point, counting the points of all earlier segments
    public int frameOffset(int count, int zone, int hole) {
        int sum = 0;
        for(int i = 0; i < count; ++i){
            sum += frames[hole].terrainTypes[i];
        }
        return sum + zone + 1;
    }

}
