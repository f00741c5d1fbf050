/*
 * Draws a slope overlay over a 24x24 height grid loaded from `green.grn`. `setDifficulty` must run
 * first: it allocates the per-point arrays, loads the map and sets the slope scale. `scanGreen`
 * then samples a rotated grid around a centre, stores each point's height and projected screen
 * point, flags points whose surface kind is 3, and seeds a marker for every flagged pair.
 * `drawContours` moves and plots those markers, and `drawHeightLines` draws colour-graded
 * segments. All heights are measured against grid cell 275 (column 11, row 11).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GreenView implements SoundPaths {

    /**
     * Read as 576 bytes indexed `col + row * 24`.
     */
    byte[] heightMap;
    /**
     * `setCell` writes `cellX` and `cellY`; `scanGreen` and `heightAt` read them back at once as
     * scratch output.
     */
    int cellX;
    int cellY;
    /**
     * Both scales multiply a height difference and divide it by 16. `heightScale` stays 11 and
     * feeds `heightAt`; `slopeScale` depends on difficulty and feeds `scanGreen`.
     */
    int heightScale;
    private int slopeScale;
    private int[] pointHeights;
    private Point[] points;
    /**
     * Nine 64-bit words give 576 bits, one per grid point.
     */
    private long[] flags;
    /**
     * Marker phase from 0 to 512 along each horizontal segment; `wobbleY` does the same for
     * vertical segments.
     */
    private int[] wobbleX;
    private int[] wobbleY;
    /**
     * One reused object receives every surface probe in `scanGreen`.
     */
    private PathState scratch;

    final void setCell(int x, int y) {
        this.cellX = x;
        this.cellY = y;
    }

    // Colour by height difference from the centre point: warm shades for ground at or above it, cool shades below.
    private static int slopeColor(int center, int height) {
        // Example: with centre 10 and height 14, diff is 4 and the colour is 0xDF901E. Equal
        // heights take the first branch and give 0x71A139.
        int diff = height - center;
        if (diff < 0) {
            diff = -diff;
        }

        if (height >= center) {
            if (diff >= 6) return 0xDF1E1E;
            if (diff >= 4) return 0xDF901E;
            if (diff >= 3) return 0xCED91C;
            if (diff >= 1) return 0x8DBA37;
            if (diff >= 0) return 0x71A139;
        }

        // Below the centre, diff 1-2 maps to 0x07AB77, 3 to 0x48BCC6, 4-5 to 0x07AB77, and 6 or
        // more to 0x3A72D0.
        return diff < 6 ? (diff < 4 ? (diff < 3 ? (diff < 1 ? (diff < 0 ? 0 : 0x71A139) : 0x07AB77) : 0x48BCC6) : 0x07AB77) : 0x3A72D0;
    }

    // Plots a single white marker pixel at fraction t/512 along the segment.
    private static void drawMarkLine(Graphics g, int x1, int y1, int x2, int y2, int t) {
        // The caller's colour is restored on every exit.
        int originalColor = g.getColor();
        g.setColor(0xFFFFFF);
        int dx = x2 - x1;
        int dy = y2 - y1;
        int adx = dx;
        int ady = -dy;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int px;
        int py;
        if (dx >= dy) {
            // Only the pixel whose major coordinate equals `px` is drawn. For example, from x 0 to
            // 100 with t = 256, `px` is 50. `px` is worked out before the endpoints are swapped,
            // so t counts from the first point.
            px = x1 + t * adx / 512;
            if (x1 > x2) {
                int tmp = x1; x1 = x2; x2 = tmp;
                tmp = y1; y1 = y2; y2 = tmp;
            }
            py = y1 <= y2 ? 1 : -1;
            int err = dx;
            dx <<= 1;
            dy <<= 1;

            while (true) {
                if (x1 > x2) {
                    g.setColor(originalColor);
                    return;
                }
                if (px == x1) {
                    g.drawLine(x1, y1, x1, y1);
                    g.setColor(originalColor);
                    return;
                }
                err -= dy;
                ++x1;
                if (err < 0) {
                    y1 += py;
                    err += dx;
                }
            }
        } else {
            // In the steep case t counts back from `y2`. For example, from y 0 to 100 with t =
            // 128, `px` is 100 - 25 = 75.
            px = y2 + t * ady / 512;
            if (y1 > y2) {
                int tmp = x1; x1 = x2; x2 = tmp;
                tmp = y1; y1 = y2; y2 = tmp;
            }
            py = x1 <= x2 ? 1 : -1;
            int err = dy;
            dx <<= 1;
            dy <<= 1;

            while (true) {
                if (y1 > y2) {
                    g.setColor(originalColor);
                    return;
                }
                if (px == y1) {
                    g.drawLine(x1, y1, x1, y1);
                    g.setColor(originalColor);
                    return;
                }
                err -= dx;
                ++y1;
                if (err < 0) {
                    x1 += py;
                    err += dy;
                }
            }
        }
    }

    // Bresenham line with the colour interpolated from color1 to color2 in 8.8 fixed point.
    private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int color1, int color2) {
        // The caller's colour is restored on every exit.
        int originalColor = g.getColor();
        int dx = x2 - x1;
        int dy = y2 - y1;
        int incR = 0;
        int incG = 0;
        int incB = 0;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;
        int fr = r1 << 8;
        int fg = g1 << 8;
        int fb = b1 << 8;
        int tr = r2 << 8;
        int tg = g2 << 8;
        int tb = b2 << 8;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        if (dx >= dy) {
            // Colours are swapped together with the endpoints, so `color1` stays with (x1, y1).
            if (x1 > x2) {
                int tmp = x1; x1 = x2; x2 = tmp;
                tmp = y1; y1 = y2; y2 = tmp;
                tmp = fr; fr = tr; tr = tmp;
                tmp = fg; fg = tg; tg = tmp;
                tmp = fb; fb = tb; tb = tmp;
            }

            // A zero-length line skips the division and draws one pixel in `color1`.
            if (dx > 0) {
                // Example: red from 0 to 255 over dx 10 gives (65280 - 0) / 10 = 6528 per pixel.
                // Truncation can leave the last pixel slightly short of `color2`.
                incR = (tr - fr) / dx;
                incG = (tg - fg) / dx;
                incB = (tb - fb) / dx;
            }

            int step = y1 <= y2 ? 1 : -1;
            int err = dx;
            dy <<= 1;
            dx <<= 1;

            while (true) {
                if (x1 > x2) {
                    g.setColor(originalColor);
                    return;
                }
                // The step is added after plotting, so the first pixel is exactly color1.
                g.setColor(((fr >> 8) << 16) + ((fg >> 8) << 8) + (fb >> 8));
                g.drawLine(x1, y1, x1, y1);
                fr += incR;
                fg += incG;
                fb += incB;
                err -= dy;
                ++x1;
                if (err < 0) {
                    y1 += step;
                    err += dx;
                }
            }
        } else {
            if (y1 > y2) {
                int tmp = x1; x1 = x2; x2 = tmp;
                tmp = y1; y1 = y2; y2 = tmp;
                tmp = fr; fr = tr; tr = tmp;
                tmp = fg; fg = tg; tg = tmp;
                tmp = fb; fb = tb; tb = tmp;
            }

            if (dy > 0) {
                incR = (tr - fr) / dy;
                incG = (tg - fg) / dy;
                incB = (tb - fb) / dy;
            }

            int step = x1 <= x2 ? 1 : -1;
            int err = dy;
            dx <<= 1;
            dy <<= 1;

            while (true) {
                if (y1 > y2) {
                    g.setColor(originalColor);
                    return;
                }
                g.setColor(((fr >> 8) << 16) + ((fg >> 8) << 8) + (fb >> 8));
                g.drawLine(x1, y1, x1, y1);
                fr += incR;
                fg += incG;
                fb += incB;
                err -= dx;
                ++y1;
                if (err < 0) {
                    x1 += step;
                    err += dy;
                }
            }
        }
    }

    public GreenView() {
        heightScale = 11;
        slopeScale = 15;
        scratch = new PathState();
    }

    /**
     * Arrays and the map are built only on the first call; later calls only change `slopeScale`.
     */
    public final void setDifficulty(int level) {
        if (pointHeights == null) {
            pointHeights = new int[576];
        }

        if (points == null) {
            points = new Point[576];

            for (int i = 0; i < 576; ++i) {
                points[i] = new Point();
            }
        }

        if (flags == null) {
            flags = new long[9];
        }

        if (wobbleX == null) {
            wobbleX = new int[576];
        }

        if (wobbleY == null) {
            wobbleY = new int[576];
        }

        if (heightMap == null) {
            heightMap = Storage.loadFromPath("green.grn");
        }

        // Level 13 gives a scale of 17/16. Levels other than 11, 13 and 15 keep the previous
        // scale.
        switch (level) {
            case 11:
                slopeScale = 15;
                break;
            default:
                break;
            case 13:
                slopeScale = 17;
                break;
            case 15:
                slopeScale = 19;
        }
    }

    private boolean isFlagged(int index) {
        // Example: index 130 is word 2, bit 2.
        int word = index / 64;
        int bit = index % 64;
        return (flags[word] & (1L << bit)) != 0L;
    }

    // Samples a rotated 24x24 grid around the centre, projects each point and flags those on surface type 3.
    public final void scanGreen(Vector3 center, HoleView hole, int angle) {
        Vector3 sample = new Vector3();
        int sin = FixedMath.sineDegrees(angle);
        int cos = FixedMath.cosineDegrees(angle);

        int row;
        // Flags are cleared on every scan, but wobble values carry over unless reseeded below.
        for (row = 0; row < flags.length; ++row) {
            flags[row] = 0L;
        }

        for (row = 0; row < 24; ++row) {
            for (int col = 0; col < 24; ++col) {
                int index = col + row * 24;
                // Offsets run from -368 (column 0) to 368 (column 23) in steps of 32, centred on
                // the given point.
                int gridX = (col << 5) - 368;
                int gridZ = (row << 5) - 368;
                // Rotates the offset by `angle`; the >> 8 divides the products by 256.
                sample.x = (gridX * cos - gridZ * sin) >> 8;
                sample.z = (gridX * sin + gridZ * cos) >> 8;
                sample.x += center.x;
                sample.z += center.z;
                // The cell is found from the rotated sample relative to the unrotated centre, so
                // heights come from the unrotated map.
                setCell(columnFor(sample, center), rowFor(sample, center));
                gridX = cellX;
                gridZ = cellY;
                // Example: slopeScale 17 and a height difference of 8 give 136 >> 4 = 8.
                sample.y = slopeScale * (heightMap[gridX + gridZ * 24] - heightMap[275]) >> 4;
                sample.y += center.y;
                pointHeights[index] = sample.y;
                // Only points that project can be flagged. A point that fails keeps its previous
                // screen position.
                if (hole.tryProject(sample, points[index])) {
                    scratch.offset.copyFrom(sample);
                    Renderer.intersectPolygon(hole.fairwayMesh, scratch);
                    if (scratch.kind == 3) {
                        int word = index / 64;
                        int bit = index % 64;
                        flags[word] |= 1L << bit;
                    }
                }
            }
        }

        // The first pair links (col, row) to (col + 1, row). The second swaps the roles of the
        // loop variables to link vertical neighbours. Flagged pairs start their marker at 256, the
        // midpoint.
        for (row = 0; row < 23; ++row) {
            for (int col = 0; col < 23; ++col) {
                int index = col + row * 24;
                int next = index + 1;
                if (isFlagged(index) && isFlagged(next)) {
                    wobbleX[index] = 256;
                }

                index = row + col * 24;
                next = row + (col + 1) * 24;
                if (isFlagged(index) && isFlagged(next)) {
                    wobbleY[index] = 256;
                }
            }
        }

    }

    public final int heightAt(Vector3 point, Vector3 origin) {
        setCell(columnFor(point, origin), rowFor(point, origin));
        int cell = cellX + cellY * 24;
        // Example: a height difference of 16 gives 11 * 16 >> 4 = 11.
        int offset = heightScale * (heightMap[cell] - heightMap[275]) >> 4;
        return origin.y + offset;
    }

    /**
     * Both clamps limit a value to 0..23.
     */
    static int clampRow(int value) {
        if (value < 0) {
            value = 0;
        } else if (value >= 24) {
            value = 23;
        }

        return value;
    }

    static int clampColumn(int value) {
        if (value < 0) {
            value = 0;
        } else if (value >= 24) {
            value = 23;
        }

        return value;
    }

    final int columnFor(Vector3 point, Vector3 origin) {
        int delta = origin.x - point.x;
        // Division truncates toward zero. For example, a delta of 70 gives 11 - 2 = 9, then 8
        // because delta > 32. A delta of -70 gives 13, then 14. A delta of 0 gives 11.
        int cell = 11 - delta / 32;
        if (delta > 0) {
            if (delta > 32) {
                --cell;
            }
        } else if (delta < 0 && delta < 32) {
            ++cell;
        }

        cell = clampRow(cell);
        return cell;
    }

    final int rowFor(Vector3 point, Vector3 origin) {
        int delta = origin.z - point.z;
        int cell = 11 - delta / 32;
        if (delta > 0) {
            if (delta > 32) {
                --cell;
            }
        } else if (delta < 0 && delta < 32) {
            ++cell;
        }

        cell = clampColumn(cell);
        return cell;
    }

    // Moves each slope marker along its segment by the height difference, wrapping within 0..512.
    public final void drawContours(Graphics g) {
        for (int row = 0; row < 23; ++row) {
            for (int col = 0; col < 23; ++col) {
                int index = col + row * 24;
                int next = index + 1;
                int diff;
                // Horizontal markers run only in rows 0-13 and columns 10-12. Each call moves a
                // marker 4 per unit of height difference; a difference of 3, for example, moves it
                // 12.
                if (row < 14 && col >= 10 && col <= 12 && isFlagged(index) && isFlagged(next)) {
                    diff = pointHeights[index] - pointHeights[next];
                    wobbleX[index] += diff << 2;
                    if (wobbleX[index] > 512) {
                        wobbleX[index] = 0;
                    } else if (wobbleX[index] < 0) {
                        wobbleX[index] = 512;
                    }

                    drawMarkLine(g, (points[index]).x, (points[index]).y, (points[next]).x, (points[next]).y, wobbleX[index]);
                }

                index = row + col * 24;
                next = row + (col + 1) * 24;
                // Vertical markers cover neighbour pairs from rows 0-13 in columns 10-13, taken
                // while the inner index runs 0-12.
                if (col < 13 && row >= 10 && row <= 13 && isFlagged(index) && isFlagged(next)) {
                    diff = Math.abs((points[next]).x - (points[index]).x);
                    int spanY = Math.abs((points[next]).y - (points[index]).y);
                    int drop = pointHeights[index] - pointHeights[next];
                    // The sign flips when `drawMarkLine` will take its steep branch, where t
                    // counts from the other end.
                    if (diff >= spanY) {
                        wobbleY[index] += drop << 2;
                    } else {
                        wobbleY[index] -= drop << 2;
                    }

                    if (wobbleY[index] < 0) {
                        wobbleY[index] = 512;
                    } else if (wobbleY[index] > 512) {
                        wobbleY[index] = 0;
                    }

                    drawMarkLine(g, points[index].x, points[index].y, points[next].x, points[next].y, wobbleY[index]);
                }
            }
        }

    }

    public final void drawHeightLines(Graphics g, int combineState) {
        // Colours are graded against the height at centre cell 275.
        int center = pointHeights[275];

        for (int y = 0; y < 23; ++y) {
            for (int x = 0; x < 23; ++x) {
                int index = x + y * 24;
                int next = index + 1;
                if (y < 14 && x >= 10 && x <= 12 && isFlagged(index) && isFlagged(next)) {
                    if (pointHeights[index] != pointHeights[next]) {
                        drawGradientLine(g, (points[index]).x, (points[index]).y, (points[next]).x, (points[next]).y, slopeColor(center, pointHeights[index]), slopeColor(center, pointHeights[next]));
                    } else {
                        // When both heights match, the segment is drawn level at the first point's
                        // screen y.
                        drawGradientLine(g, (points[index]).x, (points[index]).y, (points[next]).x, (points[index]).y, slopeColor(center, pointHeights[index]), slopeColor(center, pointHeights[next]));
                    }
                }

                index = y + x * 24;
                next = y + (x + 1) * 24;
                if (x < 13 && y >= 10 && y <= 13 && isFlagged(index) && isFlagged(next)) {
                    drawGradientLine(g, (points[index]).x, (points[index]).y, (points[next]).x, (points[next]).y, slopeColor(center, pointHeights[index]), slopeColor(center, pointHeights[next]));
                }
            }
        }

    }
}
