/*
 * Samples a 24 by 24 height grid from the bytes of green.grn around an origin point, rotated by an
 * angle. It projects each sample to the screen and marks samples whose terrain kind is 3, then
 * draws moving slope points and colour-shaded lines between neighbouring marked samples. prepare
 * must run first, because it allocates the arrays and loads the bytes that computeGrid and the
 * draw methods read. computeGrid fills heights, nodes and marks, which drawContours and
 * drawShadows then read on each draw. Heights are byte differences from entry 275 (column 11, row
 * 11, the centre cell), scaled by a gain over 16.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;

import unnamed.Storage;
import unnamed.Transform;
import unnamed.Vec2;
import unnamed.Vec3;
import unnamed.MathUtil;
import unnamed.Terrain;

public final class CourseGrid implements Screen 
{
	
	/**
	 * Height bytes for a 24 by 24 grid, indexed column plus row times 24, loaded once by prepare.
	 */
	private byte[] greenData;

	/**
	 * Scale over 16 used by heightAt and fillCorners; computeGrid uses gain instead.
	 */
	private int baseGain;

	/**
	 * Scale over 16 used by computeGrid; prepare sets it from the level.
	 */
	private int gain;

	private int phase;

	/**
	 * Scratch output of setCell; each lookup writes cellX and cellY and reads them back at once.
	 */
	private int cellX;

	private int cellY;

	/**
	 * Height of each sample from the last computeGrid, indexed column plus row times 24.
	 */
	private int[] heights;

	/**
	 * Screen positions written by scene.projectStart, allocated once and reused.
	 */
	private Vec2[] nodes;

	// one bit per grid cell
	private long[] marks;

	/**
	 * One counter in 0..512 per block of 8 grid indices (576 / 8 = 72) for horizontal pairs;
	 * slopeV does the same for vertical pairs.
	 */
	private int[] slopeH;

	private int[] slopeV;
	
	/**
	 * Reused for every Terrain.classify call so that sampling does not allocate.
	 */
	private Transform probe = new Transform();
	
	private void setCell(int col, int row) {
		this.cellX = col;
		this.cellY = row;
	}
	


	// colour for a height compared with the base height
	private static int slopeColor(int height, int base)
	{
		// Picks from two colour tables, one for heights at or above the base and one for heights
		// below it, banded by absolute difference: 6 or more, 4 to 5, 3, 1 to 2, then 0. For
		// example, height 10 against base 7 gives diff 3 and the third colour of the upper table.
		int diff;

		if ( (diff = base - height) < 0) {
			diff = -diff;
		}
		if (height >= base)
		{
			if (diff >= 6) {
				return 14622238;
			}
			if (diff >= 4) {
				return 14651422;
			}
			if (diff >= 3) {
				return 13555996;
			}
			if (diff >= 1) {
				return 9288247;
			}
			if (diff >= 0) {
				return 7446841;
			}
		}

		if (diff >= 6) {
			return 3830480;
		}
		if (diff >= 4) {
			return 502647;
		}
		if (diff >= 3) {
			return 4766918;
		}
		if (diff >= 1) {
			return 502647;
		}
		if (diff >= 0) {
			return 7446841;
		}
		return 0;
	}

	// draws a single white point at position slope / 512 along the line
	private static void drawSlopeLine(Graphics graphics, int x, int y, int x2, int y2, int slope) {
		// Walks the line with Bresenham steps along its longer axis and plots only the pixel whose
		// main-axis coordinate equals target, so slope 0 to 512 spans the segment. In the x-major
		// case target is measured from the start point: slope 256 on a line from x 0 to 100 gives
		// 50.
		int target, step;
        int color = graphics.getColor();
		graphics.setColor(16777215);
		int dx = x2 - x;
		int dy = y2 - y;
		int signedDx = dx;
		int negDy = -dy;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0)
			dy = negDy;
		if (dx >= dy) {
			target = x + slope * signedDx / 512;
			// Swapping makes the walk run left to right; target was computed before the swap, so
			// it still names the same pixel.
			if (x > x2) {
				int tmp = x;
				x = x2;
				x2 = tmp;
				tmp = y;
				y = y2;
				y2 = tmp;
			}
			if (y > y2)
				step = -1;
			else
				step = 1;
			// error starts at dx and loses 2dy per column; when it goes negative, y steps once and
			// 2dx is added back.
			int error = dx;
			int twoDx = dx << 1;
			int twoDy = dy << 1;

			while (x <= x2) {
				if (target == x) {
					graphics.drawLine(x, y, x, y);
					return;
				}
				error -= twoDy;
				++x;
				if (error < 0) {
					y += step;
					error += twoDx;
				}
			}
		} else {
			// negDy is y minus y2, so slope 0 puts target at the end point y2 and slope 512 puts
			// it at the start y.
			target = y2 + slope * negDy / 512;
			if (y > y2) {
				int tmp = x;
				x = x2;
				x2 = tmp;
				tmp = y;
				y = y2;
				y2 = tmp;
			}
			if (x > x2)
				step = -1;
			else
				step = 1;
			int error = dy;
			int twoDx = dx << 1;
			int twoDy = dy << 1;

			while (y <= y2) {
				if (y == target) {
					graphics.drawLine(x, y, x, y);
					return;
				}
				error -= twoDx;
				++y;
				if (error < 0) {
					x += step;
					error += twoDy;
				}
			}
		}
		graphics.setColor(color);
	}

	/**
	 * Draws a Bresenham line one pixel at a time, interpolating each RGB channel linearly from
	 * color1 at the first end to color2 at the second, then restores the caller's colour.
	 */
	private static void drawShadedLine(Graphics graphics, int x, int y, int x2, int y2,
			int color1, int color2) {
		
		int colorI = graphics.getColor();
		int dx = x2 - x;
		int dy = y2 - y;
		int stepR = 0;
		int stepG = 0;
		int stepB = 0;
		
		int color1R = color1 >> 16 & 255;
		int color1G = color1 >> 8 & 255;
		int color1B = color1 & 255;
		int color2R = color2 >> 16 & 255;
		int color2G = color2 >> 8 & 255;
		int color2B = color2 & 255;
		
		// channels in 8.8 fixed point
		int fColor1R = color1R << 8;
		int fColor1G = color1G << 8;
		int fColor1B = color1B << 8;
		int fColor2R = color2R << 8;
		int fColor2G = color2G << 8;
		int fColor2B = color2B << 8;
		
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		
		if (dx >= dy) {
			
			// Colours are swapped along with the endpoints, so each colour stays at its own end
			// when the walk is reversed.
			if (x > x2) {
				int tmp = x;
				x = x2;
				x2 = tmp;
				tmp = y;
				y = y2;
				y2 = tmp;
				
				tmp = fColor1R;
				fColor1R = fColor2R;
				fColor2R = tmp;
				
				tmp = fColor1G;
				fColor1G = fColor2G;
				fColor2G = tmp;
				
				tmp = fColor1B;
				fColor1B = fColor2B;
				fColor2B = tmp;
			}

			// Per-pixel steps in 8.8 units: with red 0 in color1, red 255 in color2 and dx 10, the
			// step is 65280 / 10 = 6528, and the pixel at x2 gets 65280, which is red 255. When dx
			// is 0 a single pixel is drawn and the steps stay 0.
			if (dx > 0) {
				
				stepR = (fColor2R - fColor1R) / dx;
				stepG = (fColor2G - fColor1G) / dx;
				stepB = (fColor2B - fColor1B) / dx;
			}
			
			int stepY;
			if (y > y2) {
				stepY = -1;
			} else {
				stepY = 1;
			}
			int error = dx;
			int twoDx = dx << 1;
			int twoDy = dy << 1;

			while (x <= x2) {
				
				// The step is added after the pixel is drawn, so the first pixel is exactly color1.
				graphics.setColor(0 + ((fColor1R >> 8) << 16) + ((fColor1G >> 8) << 8) + (fColor1B >> 8));
				
				graphics.drawLine(x, y, x, y);
				fColor1R += stepR;
				fColor1G += stepG;
				fColor1B += stepB;
				error -= twoDy;
				++x;
				if (error < 0) {
					y += stepY;
					error += twoDx;
				}
			}
		} else {
			
			// Same endpoint and colour swap for the y-major case.
			if (y > y2) {
				int tmp = x;
				x = x2;
				x2 = tmp;
				tmp = y;
				y = y2;
				y2 = tmp;
				
				tmp = fColor1R;
				fColor1R = fColor2R;
				fColor2R = tmp;
				
				tmp = fColor1G;
				fColor1G = fColor2G;
				fColor2G = tmp;
				
				tmp = fColor1B;
				fColor1B = fColor2B;
				fColor2B = tmp;
			}

			if (dy > 0) {
				
				stepR = (fColor2R - fColor1R) / dy;
				stepG = (fColor2G - fColor1G) / dy;
				stepB = (fColor2B - fColor1B) / dy;
			}
			
			int stepX;
			if (x > x2) {
				stepX = -1;
			} else {
				stepX = 1;
			}
			int error = dy;
			int twoDx = dx << 1;
			int twoDy = dy << 1;

			while (y <= y2) {
				
				graphics.setColor(0 + ((fColor1R >> 8) << 16) + ((fColor1G >> 8) << 8) + (fColor1B >> 8));
				
				graphics.drawLine(x, y, x, y);
				fColor1R += stepR;
				fColor1G += stepG;
				fColor1B += stepB;
				error -= twoDx;
				++y;
				if (error < 0) {
					x += stepX;
					error += twoDy;
				}
			}
		}
		// Leaves the caller's Graphics colour as it was before the call.
		graphics.setColor(colorI);
	}

	/**
	 * Starting scales; gain 15 matches the level-11 setting in prepare.
	 */
	public CourseGrid() {
		this.baseGain = 11;

		this.gain = 15;

		this.phase = 0;
	}

	/**
	 * Allocates each buffer only while it is null and loads green.grn only once, so repeated calls
	 * reuse the earlier arrays and contents. 576 is 24 by 24 samples, 9 longs hold 576 bits, and
	 * 72 counters cover 576 indices in blocks of 8. Levels 11, 13 and 15 set gain to 15, 17 and
	 * 19; any other level keeps the current gain.
	 */
	public final void prepare(int level) {
		
		System.gc();

		if (this.heights == null)
			this.heights = new int[576];
		if (this.nodes == null) {
			this.nodes = new Vec2[576];
			for (int i1 = 0; i1 < 576; i1++)
				this.nodes[i1] = new Vec2();
		}
		if (this.marks == null)
			this.marks = new long[9];
		if (this.slopeH == null)
			this.slopeH = new int[72];
		if (this.slopeV == null)
			this.slopeV = new int[72];
		if (this.greenData == null) {
			this.greenData = Storage.loadFromPath("green.grn");
		}
		
		switch (level) {
		default:
			break;
		case 11:
			this.gain = 15;
			break;
		case 13:
			this.gain = 17;
			break;
		case 15:
			this.gain = 19;
			break;
		}
		
		System.gc();
	}

	/**
	 * Bit i % 64 of word i / 64; for example, index 130 is bit 2 of word 2. Valid for indices
	 * 0..575.
	 */
	private boolean isMarked(int i) {
		int word = i / 64;
		int bit = i % 64;
		if ((this.marks[word] & 1L << bit) != 0L) {
			return true;
		}
		return false;
	}


	/**
	 * Needs prepare first. Clears all marks, then gives each of the 576 samples a rotated offset,
	 * a height and a screen node, and marks a sample when it projects and the terrain kind at that
	 * point is 3.
	 */
	public final void computeGrid(Vec3 origin, CourseScene scene, int angle) {
		Vec3 sample = new Vec3();
		int sin = MathUtil.sin(angle);
		int cos = MathUtil.cos(angle);
		
		for (int i = 0; i < this.marks.length; i++) {
			this.marks[i] = 0L;
		}
		
		for (int row = 0; row < 24; row++) {
			for (int col = 0; col < 24; col++) {

				int idx = col + row * 24;
				// Offsets run from -368 at index 0 to 368 at index 23 in steps of 32, centred on
				// the origin.
				int localX = (col << 5) - 368;
				int localZ = (row << 5) - 368;

				// rotate the grid offset by the angle around the origin
				sample.x = localX * cos - localZ * sin >> 8;
				sample.z = localX * sin + localZ * cos >> 8;

				sample.x += origin.x;
				sample.z += origin.z;

				// The sample is passed as the first argument, so columnOf and rowOf measure origin
				// minus sample here.
				setCell(columnOf(sample, origin), rowOf(sample, origin));
				
				int col2 = cellX;
				int row2 = cellY;
				// Entry 275 is the centre cell, so that cell gets height 0 before origin.y is
				// added; a byte difference of 8 with gain 15 gives 120 >> 4 = 7.
				sample.y = gain * (greenData[col2 + row2 * 24] - greenData[275]) >> 4;
				sample.y += origin.y;

				// Heights are stored even for samples that fail to project; only marking depends
				// on the projection.
				heights[idx] = sample.y;

				if (scene.projectStart(sample, nodes[idx])) {
					
					probe.offset.set(sample);
					Terrain.classify(scene.hole, probe);
					
					if (probe.kind == 3) {
						int word = idx / 64;
						int bit = idx % 64;
						this.marks[word] |= 1L << bit;
					}
				}
			}
		}

		// Rows and columns stop at 22, so idx + 1 and the next row stay inside the grid. Where
		// both ends of a pair are marked, the block counter is reset to 256, the midpoint of the
		// segment.
		for (int row = 0; row < 23; row++) {
			for (int col = 0; col < 23; col++) {
				int idx = col + row * 24;
				int right = idx + 1;
				if (isMarked(idx) && isMarked(right)) {
					slopeH[idx / 8] = 256;
				}
				// Here the loop row acts as the column and the loop col as the row, so top and the
				// index one grid row below it form a pair.
				int top = row + col * 24;
				if (isMarked(top) && isMarked(row + (col + 1) * 24)) {
					slopeV[top / 8] = 256;
				}
			}
		}
	}

	/**
	 * Finds the cell holding pos relative to origin and returns its byte height relative to the
	 * centre cell, scaled by baseGain over 16, plus pos.y.
	 */
	public final int heightAt(Vec3 origin, Vec3 pos) {
		
		setCell(columnOf(origin, pos), rowOf(origin, pos));

		int index = cellX + cellY * 24;
		return (baseGain * (greenData[index] - greenData[275]) >> 4) + pos.y;
	}

	/**
	 * Clamps to 0..23, so lookups past the grid edge reuse the border cell.
	 */
	private static int clampCol(int column) {
		
		if (column < 0) {
			column = 0;
		} else  if (column >= 24) {
			column = 23;
		}
		return column;
	}

	private static int clampRow(int row) {
		
		if (row < 0) {
			row = 0;
		} else if (row >= 24) {
			row = 23;
		}
		return row;
	}

	/**
	 * Maps the x distance from origin to a column, 11 at distance 0 and falling as pos lies
	 * further toward +x, then clamps it. Division truncates toward zero, and the adjustments give:
	 * delta 40 is 11 - 1 - 1 = 9, delta 32 is 10, and delta -40 is 11 + 1 + 1 = 13.
	 */
	private int columnOf(Vec3 origin, Vec3 pos) {
		
		int delta = pos.x - origin.x;
		int column = 11 - delta / 32;
		
		if (delta > 0) {
			if (delta > 32) {
				--column;
			}
		} 
		else if (delta < 0 && delta < 32) {
			++column;
		}
		return clampCol(column);
	}

	/**
	 * Same mapping as columnOf, applied on z.
	 */
	private int rowOf(Vec3 origin, Vec3 pos) {
		
		int delta = pos.z - origin.z;
		int row = 11 - delta / 32;

		if (delta > 0) {
			if (delta > 32) {
				--row;
			}
		} 
		else if (delta < 0 && delta < 32) {
			++row;
		}

		return clampRow(row);
	}

	/**
	 * Fills cells 0 to 3 with the cell holding pos and then its neighbours at column + 1, at
	 * column + 1 and row + 1, and at row + 1, going round the square. At column or row 23 clamping
	 * makes the neighbours repeat the edge cell. cells needs at least four non-null entries.
	 */
	public final void fillCorners(Vec3 origin, Vec3 pos, GridCell[] cells) {
		
		setCell(columnOf(origin, pos), rowOf(origin, pos));
		
		int col = cellX;
		int row = cellY;

		cells[0].height = (baseGain * (greenData[col + row * 24] - greenData[275]) >> 4) + pos.y;
		cells[0].col = col;
		cells[0].row = row;

		int nextCol = clampCol(col + 1);

		cells[1].height = (baseGain * (greenData[nextCol + row * 24] - greenData[275]) >> 4) + pos.y;
		cells[1].col = nextCol;
		cells[1].row = row;

		nextCol = clampCol(col + 1);
		int nextRow = clampRow(row + 1);

		cells[2].height = (baseGain * (greenData[nextCol + nextRow * 24] - greenData[275]) >> 4) + pos.y;
		cells[2].col = nextCol;
		cells[2].row = nextRow;

		nextRow = clampRow(row + 1);

		cells[3].height = (baseGain * (greenData[col + nextRow * 24] - greenData[275]) >> 4) + pos.y;
		cells[3].col = col;
		cells[3].row = nextRow;
	}

	/**
	 * Needs computeGrid first. For marked pairs in a narrow window, advances the block counter by
	 * the height difference and draws the point with drawSlopeLine, so the point moves along the
	 * segment at a speed set by the slope.
	 */
	public final void drawContours(Graphics graphics) {

		for (int row = 0; row < 23; row++) {
			for (int col = 0; col < 23; col++) {
				
				int idx = col + row * 24;
				int right = idx + 1;
				
				// Horizontal pairs are drawn only in rows 0..13 and columns 10..12.
				if (row < 14 && col >= 10 && col <= 12
						&& isMarked(idx)
						&& isMarked(right)) {
					int diff = heights[idx] - heights[right];
					// (diff << 2) / 8 is diff / 2 truncated, so a difference of 6 moves the point
					// 3 of 512 on each draw. A counter outside 0..512 wraps to the other end, and
					// every pair in the same block of 8 indices advances the same counter.
					slopeH[idx / 8] += (diff << 2) / 8;
					if (slopeH[idx / 8] > 512) {
						slopeH[idx / 8] = 0;
					} else if (slopeH[idx / 8] < 0) {
						slopeH[idx / 8] = 512;
					}

					drawSlopeLine(graphics, nodes[idx].x, nodes[idx].y,
							nodes[right].x, nodes[right].y,
							slopeH[idx / 8]);
				}
				
				// Vertical pairs use the swapped indexing from computeGrid.
				int top = row + col * 24;
				int below = row + (col + 1) * 24;
				
				if (col < 13 && row >= 10 && row <= 13
						&& isMarked(top)
						&& isMarked(below)) {
					int spanX = Math.abs(nodes[below].x - nodes[top].x);
					int spanY = Math.abs(nodes[below].y - nodes[top].y);
					int diff = heights[top] - heights[below];
					
					// drawSlopeLine measures from the start for mostly horizontal lines and from
					// the end for mostly vertical ones, so the sign flips to keep the same
					// direction of travel.
					if (spanX >= spanY) {
						slopeV[top / 8] += (diff << 2) / 8;
					} else {
						slopeV[top / 8] -= (diff << 2) / 8;
					}

					if (slopeV[top / 8] < 0) {
						slopeV[top / 8] = 512;
					} else if (slopeV[top / 8] > 512) {
						slopeV[top / 8] = 0;
					}

					drawSlopeLine(graphics, nodes[top].x, nodes[top].y,
							nodes[below].x, nodes[below].y,
							slopeV[top / 8]);
				}
			}
		}
	}

	/**
	 * Draws each marked pair, in the same windows as drawContours, as a gradient line. Colours
	 * come from slopeColor against heights[275], the centre sample, and lines are shifted up by
	 * yOffset.
	 */
	public final void drawShadows(Graphics graphics, int yOffset) {
		
		int unitBase = heights[275];

		for (int i1 = 0; i1 < 23; i1++) {
			for (int i2 = 0; i2 < 23; i2++) {
				
				int idx = i2 + i1 * 24;
				int right = idx + 1;
				
				if (i1 < 14 && i2 >= 10 && i2 <= 12
						&& isMarked(idx)
						&& isMarked(right)) {
					// When both ends have the same height, the end y is taken from the start node,
					// which gives a level line.
					if (heights[idx] != heights[right])
						drawShadedLine(graphics, nodes[idx].x,
								nodes[idx].y - yOffset,
								nodes[right].x,
								nodes[right].y - yOffset,
								slopeColor(heights[idx], unitBase),
								slopeColor(heights[right], unitBase));
					else {
						drawShadedLine(graphics, nodes[idx].x,
								nodes[idx].y - yOffset,
								nodes[right].x,
								nodes[idx].y - yOffset,
								slopeColor(heights[idx], unitBase),
								slopeColor(heights[right], unitBase));
					}
				}

				int top = i1 + i2 * 24;
				int below = i1 + (i2 + 1) * 24;
				
				if (i2 < 13 && i1 >= 10 && i1 <= 13
						&& isMarked(top)
						&& isMarked(below)) {
					drawShadedLine(graphics, nodes[top].x,
							nodes[top].y - yOffset,
							nodes[below].x,
							nodes[below].y - yOffset,
							slopeColor(heights[top], unitBase),
							slopeColor(heights[below], unitBase));
				}
			}
		}
	}
}
