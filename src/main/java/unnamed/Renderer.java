package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Software renderer drawing palette-indexed textures into a 240x260 ARGB frame buffer.
 */
public final class Renderer {
	/*
	 * Palette colors as ARGB; the transparent entry is set to 0.
	 */
	private int[] palette;

	private byte transparentIndex;

	private final Rect clipRect = new Rect();
	private final Rect screenRect = new Rect();
	private final Hashtable textureCache;
	private StageHolder currentScene;

	private final DepthItem[] sortBuffer;

	private int sortCount;

	/*
	 * Noise values added to the texture coordinate at the start of each textured scanline.
	 */
	private static final int[] noiseTable = new int[128];

	/**
	 * State pointer for indexing into noise table
	 */
	private int noiseOffset = 0;

	/**
	 * Bit field of render() settings compared during drawing functions
	 */
	private int renderFlags = 0;

	/**
	 * Transient data structures shared for polygon-clipping purposes
	 */
	private static final Point[] clipVerts = { new Point(), new Point(), new Point(), new Point(), new Point(),
			new Point() };
	private static final ShortPoint[] clipShades = { new ShortPoint((byte) 0), new ShortPoint((byte) 0),
			new ShortPoint((byte) 0), new ShortPoint((byte) 0), new ShortPoint((byte) 0), new ShortPoint((byte) 0) };

	/**
	 * Polygons forced to the front and to the back of the depth sort during render()
	 */
	private ElementStack firstPoly;
	private ElementStack lastPoly;

	/**
	 * Scratch objects reused across frames to avoid allocation while drawing.
	 */
	private final static Vector3 scratchVec1 = new Vector3();
	private final static Vector3 scratchVec2 = new Vector3();
	private final static Vector3 scratchVec3 = new Vector3();

	private final static Point scratchPoint1 = new Point();
	private final static Point scratchPoint2 = new Point();

	private final static short[] indexScratch1 = new short[3];
	private final static short[] indexScratch2 = new short[3];

	private final Image backImage;
	public final Graphics backGraphics;

	private final int[] pixels;
	private final Rect polyBounds = new Rect();

	/**
	 * Creates the frame buffer, loads the palette from the given resource and fills the noise table.
	 */
	public Renderer(String paletteResourcePath) {
		// clipRect.flags is read as the row stride of the frame buffer, so clip rectangles keep
		// the screen width there.
		screenRect.setBounds(0, 0, 240, 260, 240);

		clipRect.copyFrom(screenRect);

		this.textureCache = new Hashtable(26);

		// 240 * 260 pixels.
		pixels = new int[62400];

		sortBuffer = new DepthItem[178];

		this.backImage = Image.createImage(240, 260);

		this.backGraphics = backImage.getGraphics();

		buildPalette(Storage.loadFromPath(paletteResourcePath));

		Point lcgState = new Point();

		/* Construct Noise function */
		for (int idx = 0; idx < 128; idx++) {
			// Each table entry is the x of the next LCG state.
			FixedMath.nextLcgState(lcgState);
			noiseTable[idx] = lcgState.x;
		}
	}

	/**
	 * Returns the cached texture for the resource path, loading and caching it on first use.
	 */
	public final RawImage loadTexture(String texturePath) {
		RawImage texture = null;
		DataStore imageKey = new DataStore();

		imageKey.key = FrameEntry.hashName(texturePath);

		if (null != (texture = (RawImage) this.textureCache.get(imageKey))) {
			return texture;
		}

		byte[] resourceStream = Storage.loadFromPath(texturePath);

		// Width and height are big-endian 16-bit values at bytes 5-6 and 7-8. For example, 0x01
		// 0x00 gives 256.
		int textureWidth = (resourceStream[5] << 8) & 0xff00 | (resourceStream[6]) & 0xff;
		int textureHeight = (resourceStream[7] << 8) & 0xff00 | (resourceStream[8]) & 0xff;

		/* Texel pixels are palette indexes in row-major order */
		RawImage surface = new RawImage((short) textureWidth, (short) textureHeight, resourceStream);

		textureCache.put(imageKey, surface);

		return surface;
	}

	/**
	 * Converts a palette byte-stream into ARGB colors and returns the previous palette. Texels for textures are
	 * stored as palette color indexes.
	 */
	private int[] buildPalette(byte[] stream) {
		// Byte 5 must be zero.
		if (stream[5] != 0) {
			throw new RuntimeException("Palette data stream specified less than 256 colors");
		}

		int[] palette = this.palette;

		/*
		RGB triplets start at byte 7; 256 colors of 3 bytes each.
		*/
		for (int rgbOffset = 0; rgbOffset < 768; rgbOffset += 3) {
			// If several entries are #FF00FF, the last one wins. If none is, transparentIndex
			// keeps its earlier value, which starts as 0.
			if (
				16711935 == ((stream[rgbOffset + 7] << 16) & 0xff0000 | (stream[rgbOffset + 7 + 1] << 8) & 0xff00 |
					(stream[rgbOffset + 7 + 2]) & 0xff)) {
				/* The color is #FF00FF, assign transparentIndex to current palette index */
				transparentIndex = (byte) (rgbOffset / 3);
			}
		}

		// A new array is built so that the returned previous palette stays intact. The first call
		// returns null.
		this.palette = new int[256];

		for (int n = 0; n < 256; n++) {
			// 3 + 4 is the byte 7 start of the RGB triplets.
			this.palette[n] = 0xff000000 | ((stream[3 + 4 + n * 3] & 0xFF) << 16) | ((stream[4 + 4 + n * 3] & 0xFF) << 8) | ((stream[5 + 4 + n * 3]) & 0xFF);
		}

		/*
		Transparent pixels are skipped when drawing.
		*/
		this.palette[transparentIndex & 0xff] = 0;

		return palette;
	}

	/**
	 * Sets the clip rectangle, returning true if the passed rectangle lies within the screen.
	 */
	public final boolean setClip(int x, int y, int width, int height) {
		this.polyBounds.setBounds(x, y, width, height, width);

		boolean meaningful;

		Rect bounds = screenRect, r = polyBounds;

		// A rectangle reaching outside the screen leaves the previous clip in place.
		if (meaningful = (r.left >= bounds.left && r.top >= bounds.top && r.right <= bounds.right &&
			r.bottom <= bounds.bottom)) {
			// The stride stays the screen width whatever the clip size.
			clipRect.setBounds(x, y, width, height, screenRect.width);
		}

		return meaningful;
	}

	public final Rect getClipRect() {
		return clipRect;
	}

	public final Rect getScreenRect() {
		return screenRect;
	}

	public final void resetClip() {
		clipRect.copyFrom(screenRect);
	}

	/**
	 * Draws the sprite image scaled to the given size at the given position, clipped to the clip rectangle.
	 * The position is moved to the clipped origin.
	 */
	public final void drawSprite(final ShotState sprite, Point pos, short bufferWidth, short bufferHeight) {
		int height = bufferHeight;
		int width = bufferWidth;
		int xStart = 0, yPos = 0;

		final byte transparentIndex = this.transparentIndex;

		// The step ratios are 16.16 texels per screen pixel. A 32 texel wide image drawn 64 wide
		// gives 32768, which is half a texel per pixel. renderPolygon skips non-positive sizes
		// before calling.
		final int xRatio = (sprite.course.width << 16) / width, yRatio = (sprite.course.height << 16) / height;

		/* left clip */
		if (pos.x < clipRect.left) {
			if ((pos.x + width) < clipRect.left) {
				return;
			}

			// Starts the texture walk at the texel under the first visible pixel.
			xStart = 0 + (clipRect.left - pos.x) * xRatio;
			width -= clipRect.left - pos.x;
			pos.x = clipRect.left;
		}

		/* top clip */
		if (pos.y < clipRect.top) {
			if ((pos.y + height) < clipRect.top) {
				return;
			}

			yPos = 0 + (clipRect.top - pos.y) * yRatio;
			height -= clipRect.top - pos.y;
			pos.y = clipRect.top;
		}

		/* right-most clip */
		if ((pos.x + width - 1) > clipRect.right) {
			width = clipRect.right - pos.x + 1;
		}

		/* down-most clip */
		if ((pos.y + height - 1) > clipRect.bottom) {
			height = clipRect.bottom - pos.y + 1;
		}

		// Adding this after a row moves bufPtr from the end of the drawn span to the start of the
		// next row.
		final int leftOvershoot = clipRect.flags - width;
		int bufPtr = pos.y * clipRect.flags + pos.x;
		final byte imagePixels[] = sprite.course.pixels;

		while (height > 0) {
			int xPos = xStart;
			// Row offset from the integer part of yPos.
			final int ptr = sprite.course.width * (yPos >> 16);

			for (int remWidth = width - 1; remWidth >= 0; remWidth--) {
				byte ch;

				// Transparent texels are skipped, so the pixel behind them stays.
				if ((ch = imagePixels[ptr + (xPos >> 16)]) != transparentIndex) {
					pixels[bufPtr] = this.palette[ch & 0xff];
				}

				bufPtr++;
				xPos += xRatio;
			}

			yPos += yRatio;
			height--;
			bufPtr += leftOvershoot;
		}
	}

	/**
	 * Renders the scene's polygons into the given buffer, or into the frame buffer when it is null.
	 */
	public final void render(int[] dimens, StageHolder scene, ElementStack from, ElementStack to, int requestedFlags) {
		Mesh mesh;
		Camera camera;

		ShortVec3[] points;
		Vector3[] dimensions;

		int pointCount;
		// Seeding from the camera's yaw (screen.x) makes the per-scanline noise sequence start
		// at the same point each frame while the view does not turn.
		this.noiseOffset = scene.view.screen.x;

		this.firstPoly = from;
		this.lastPoly = to;
		this.renderFlags = requestedFlags;
		this.currentScene = scene;

		// Any buffer passed in must use the clipRect.flags row stride, which is 240 by default.
		final int[] RENDER_TARGET = dimens != null ? dimens : this.pixels;

		mesh = scene.model;
		points = mesh.source.vertices;
		dimensions = mesh.source.normals;

		camera = this.currentScene.view;

		/*
		Transform and project model points to screen space
		*/
		for (int pos = 0; pos < points.length; pos++) {
			// Each vertex is projected in place, and renderPolygon reads these screen-space
			// values.
			camera.pointToView(points[pos], dimensions[pos]);
			camera.projectPoint(dimensions[pos], dimensions[pos]);
		}

		pointCount = mesh.slots.length;

		if ((this.renderFlags & 1) != 0) {
			ElementStack poly;

			for (int p = 0; p < pointCount; p++) {
				poly = mesh.slots[p];

				/*
				The centroid stands in for the depth of the polygon.
				*/
				camera.worldToView(poly.center, scratchVec1);

				poly.depth = -scratchVec1.z;

				// The sort buffer holds 178 entries, so meshes sorted here must have at most 178
				// polygons.
				sortBuffer[this.sortCount] = poly;
				this.sortCount++;
			}

			/*
			Force the given polygons to the ends of the sort order.
			*/
			if (null != this.firstPoly) {
				this.firstPoly.depth = Integer.MAX_VALUE;
			}

			if (null != this.lastPoly) {
				this.lastPoly.depth = Integer.MIN_VALUE;
			}

			FixedMath.sort(0, this.sortCount - 1, sortBuffer);

			/*
			Render polygons in sorted order
			*/
			for (int i = 0; i < this.sortCount; i += 1) {
				this.renderPolygon(RENDER_TARGET, (ElementStack) sortBuffer[i]);
				// Clearing each slot avoids holding polygons from an earlier scene.
				sortBuffer[i] = null;
			}

			// The count is reset so the next sorted render starts empty.
			this.sortCount = 0;
		}
		else {
			for (int i = 0; i < pointCount; i++) {
				this.renderPolygon(RENDER_TARGET, mesh.slots[i]);
			}
		}

		// Clearing these keeps state from one render() call from leaking into the next.
		this.firstPoly = null;
		this.lastPoly = null;
		this.renderFlags = 0;
		this.currentScene = null;
	}

	/**
	 * Fills the whole frame buffer with one color by doubling copies.
	 */
	public final void fill(int color) {
		int i = 1;

		pixels[0] = color;

		do {
			// Each copy doubles the filled prefix. For 62400 pixels the loop stops with 32768
			// filled, and the last copy fills the remaining 29632.
			System.arraycopy(pixels, 0, pixels, i, i);
			i <<= 1;
		} while (pixels.length > (i << 1));

		System.arraycopy(pixels, 0, pixels, i, pixels.length - i);
	}

	/**
	 * Copies the frame buffer into the back image
	 */
	public final void present() {
		// With processAlpha set, pixels with alpha 0, such as the transparent palette entry, leave
		// the back image unchanged at that spot.
		backGraphics.drawRGB(pixels, 0, screenRect.width, 0, 0, screenRect.width, screenRect.height, true);
	}

	/**
	 * Draws the back image to the given Graphics
	 */
	public final void paint(Graphics g) {
		g.drawImage(backImage, 0, 0, 0);
	}

	/**
	 * Finds the polygon under the position on the x/z plane, sets the position's height, normal and material id
	 * from it and returns it, or returns null.
	 */
	public static ElementStack intersectPolygon(StageHolder scene, PathState pos) {
		ElementStack poly;
		Mesh staticData;

		ShortVec3[] points;

		// The material id stays 0 when no polygon is found.
		pos.kind = 0;

		int len, triLen, p, i, j;

		ShortVec3 plane;

		short[] indices;

		staticData = scene.model;

		points = staticData.source.vertices;

		len = staticData.slots.length;

		/*
		Bounding box check on x and z before testing the triangles
		*/
		for (p = 0; p < len; p++) {
			poly = staticData.slots[p];

			// Bounds are inclusive, so a point on a box edge is still tested.
			if (pos.offset.x <= poly.max.x && pos.offset.x >= poly.min.x && pos.offset.z <= poly.max.z &&
				pos.offset.z >= poly.min.z) {
				triLen = poly.layout.values.length;
				indices = poly.layout.values;

				for (j = 0; j < triLen; j += 3) {
					i = j;

					scratchVec1.copyFromPos(points[indices[i]]);
					scratchVec2.copyFromPos(points[indices[i + 1]]);
					scratchVec3.copyFromPos(points[indices[i + 2]]);

					// The point is inside when it lies on the non-positive side of all three x/z
					// edges, so points on an edge count. Triangles must be wound to match this
					// test.
					if ((scratchVec1.x - scratchVec3.x) * (pos.offset.z - scratchVec3.z) <= (scratchVec1.z -
						scratchVec3.z) * (pos.offset.x - scratchVec3.x) && (scratchVec2.x - scratchVec1.x) *
						(pos.offset.z - scratchVec1.z) <= (scratchVec2.z - scratchVec1.z) * (pos.offset.x -
							scratchVec1.x) && (scratchVec3.x - scratchVec2.x) * (pos.offset.z - scratchVec2.z) <=
						(scratchVec3.z - scratchVec2.z) * (pos.offset.x - scratchVec2.x)) {
						/*
						Compute the height on the triangle's plane
						*/
						plane = staticData.handler.vertices[poly.selectedLayout.values[j / 3]];

						scratchVec1.x -= pos.offset.x;
						scratchVec1.z -= pos.offset.z;

						// The extra 4 fraction bits keep precision through the division by plane.y
						// and are removed by the shift below.
						int a = ((scratchVec1.x << 4) * plane.x) + ((scratchVec1.y << 4) * plane.y) + ((scratchVec1.z <<
							4) * plane.z);

						pos.offset.y = a;
						pos.offset.y /= plane.y;
						pos.offset.y >>= 4;

						// A height above all three vertices is replaced by their average height.
						if (pos.offset.y > scratchVec1.y && pos.offset.y > scratchVec2.y && pos.offset.y >
							scratchVec3.y) {
							pos.offset.y = (scratchVec1.y + scratchVec2.y + scratchVec3.y) / 3;
						}

						pos.scale.set(plane);

						pos.kind = poly.factory.kind;
						return poly;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Draws a polygon's triangles, clipped against the near plane, and then its sprites.
	 */
	private final void renderPolygon(int[] pixels, ElementStack poly) {

		if ((renderFlags & 0x10) == 0) {
			Vector3[] vertices;
			ShortVec3[] plane;
			ShortArray layout;
			Material factory;
			RawImage texture;
			int triLen;
			short[] triangle;
			short[] colorMap;

			int clipIdx, i, j, p, thickness;

			vertices = poly.sourceTable.normals;
			plane = poly.sourceTable.vertices;

			layout = poly.layout;
			factory = poly.factory;
			texture = poly.factory.owner;

			{
				triLen = layout.size();
				triangle = this.indexScratch1;
				colorMap = this.indexScratch2;

				if ((renderFlags & 2) != 0) {
					texture = ((Material) null).owner;
				}

				final ShortPoint[] mappingCoordinates = factory.model.points;

				for (p = 0; p < triLen; p += 3) {
					System.arraycopy(layout.values, p, triangle, 0, 3);
					System.arraycopy(factory.data.values, p, colorMap, 0, 3);

					clipIdx = 0;
					thickness = 0;

					for (i = 0; i < 3; i++) {
						// j wraps to 0 so that the third edge closes the triangle.
						j = (i + 1) >= 3 ? 0 : i + 1;

						final boolean z1 = vertices[triangle[i]].z >= this.currentScene.view.nearClip,
								z2 = vertices[triangle[j]].z >= this.currentScene.view.nearClip;

						/*
						The edge crosses the near plane: add the intersection point.
						*/
						if (z1 != z2) {
							int dz = vertices[triangle[j]].z - vertices[triangle[i]].z;
							int d = this.currentScene.view.nearClip - vertices[triangle[i]].z;

							// The vertices hold projected values from render(). They are taken
							// back to view space so x and y can be interpolated, then reprojected
							// below so later edges and triangles sharing them still see screen
							// values.
							this.currentScene.view.pointToView(plane[triangle[i]], vertices[triangle[i]]);
							this.currentScene.view.pointToView(plane[triangle[j]], vertices[triangle[j]]);

							// d / dz is how far along the edge i to j the near plane lies.
							int clipCameraX = FixedMath.scale((vertices[triangle[j]].x - vertices[triangle[i]].x), d,
									dz);
							int clipCameraY = FixedMath.scale((vertices[triangle[j]].y - vertices[triangle[i]].y), d,
									dz);

							scratchVec1.x = (clipCameraX + vertices[triangle[i]].x);
							scratchVec1.y = (clipCameraY + vertices[triangle[i]].y);
							scratchVec1.z = this.currentScene.view.nearClip;

							this.currentScene.view.projectToScreen(scratchVec1, clipVerts[clipIdx]);

							this.currentScene.view.projectPoint(vertices[triangle[i]], vertices[triangle[i]]);
							this.currentScene.view.projectPoint(vertices[triangle[j]], vertices[triangle[j]]);

							if ((renderFlags & 8) == 0) {
								clipShades[clipIdx].y = (short) (FixedMath.scale(
										(mappingCoordinates[colorMap[j]].y - mappingCoordinates[colorMap[i]].y), d, dz) + mappingCoordinates[colorMap[i]].y);
							}

							// Only triangles cut by the near plane have their spans widened one
							// pixel to the left.
							thickness = 1;
							clipIdx++;
						}

						/*
						Keep the edge's end point when it is in front of the near plane.
						*/
						if (z2) {
							clipVerts[clipIdx].x = vertices[triangle[j]].x;
							clipVerts[clipIdx].y = vertices[triangle[j]].y;

							if ((renderFlags & 8) == 0) {
								clipShades[clipIdx].copyFrom(mappingCoordinates[colorMap[j]]);
							}

							clipIdx++;
						}
					}

					/*
					Draw if the triangle touches the clip rectangle and faces the viewer.
					*/
					if (clipIdx >= 3) {
						final boolean LEFT_OUTER_UNCLIPPED = clipVerts[0].x >= clipRect.left || clipVerts[1].x >=
								this.clipRect.left || clipVerts[2].x >= this.clipRect.left,
								TOP_OUTER_UNCLIPPED = clipVerts[0].y >= clipRect.top || clipVerts[1].y >= this.clipRect.top ||
										clipVerts[2].y >= this.clipRect.top,
								RIGHT_OUTER_UNCLIPPED = clipVerts[0].x <= clipRect.right || clipVerts[1].x <= this.clipRect.right ||
										clipVerts[2].x <= this.clipRect.right,
								BOTTOM_OUTER_UNCLIPPED = clipVerts[0].y <= clipRect.bottom || clipVerts[1].y <=
										this.clipRect.bottom || clipVerts[2].y <= this.clipRect.bottom;

						// A triangle is rejected only when all its vertices are past the same clip
						// edge. The cross product test skips triangles wound the other way on
						// screen, and the strict < also skips zero-area ones.
						if (
							LEFT_OUTER_UNCLIPPED && RIGHT_OUTER_UNCLIPPED && TOP_OUTER_UNCLIPPED &&
								BOTTOM_OUTER_UNCLIPPED && ((clipVerts[0].x - clipVerts[1].x) * (clipVerts[2].y -
									clipVerts[1].y)) < ((clipVerts[0].y - clipVerts[1].y) * (clipVerts[2].x -
										clipVerts[1].x))) {
							if ((renderFlags & 8) != 0) {
								/* Flat fill with the color of the texture's first texel */
								this.fillTriangle(pixels, clipVerts, this.palette[texture.pixels[0] & 0xFF], 0, thickness);
							}
							else {
								this.drawTexturedTriangle(pixels, clipVerts, clipShades, texture, 0, thickness);
							}
						}

						/*
						A clipped quad is drawn as a second triangle.
						*/
						if (clipIdx > 3) {
							// Overwriting vertex 1 with vertex 0 turns the quad's second half into
							// the fan 0, 2, 3. This must come after the first triangle is drawn.
							clipVerts[1].set(clipVerts[0]);

							if ((clipVerts[1].x >= clipRect.left || clipVerts[2].x >= this.clipRect.left ||
								clipVerts[3].x >= this.clipRect.left) && (clipVerts[1].x <= clipRect.right ||
									clipVerts[2].x <= this.clipRect.right || clipVerts[3].x <= this.clipRect.right) &&
								(clipVerts[1].y >= clipRect.top || clipVerts[2].y >= this.clipRect.top || clipVerts[3].y >=
									this.clipRect.top) && (clipVerts[1].y <= clipRect.bottom || clipVerts[2].y <=
										this.clipRect.bottom || clipVerts[3].y <= this.clipRect.bottom) &&
								((clipVerts[1].x - clipVerts[2].x) * (clipVerts[3].y - clipVerts[2].y)) <
									((clipVerts[1].y - clipVerts[2].y) * (clipVerts[3].x - clipVerts[2].x))) {
								if ((renderFlags & 8) != 0) {
									this.fillTriangle(pixels, clipVerts, this.palette[texture.pixels[0] &
											0xFF], 1, thickness);
								}
								else {
									clipShades[1].copyFrom(clipShades[0]);
									this.drawTexturedTriangle(pixels, clipVerts, clipShades, texture, 1, thickness);
								}
							}
						}
					}
				}

			}
		}

		// Items are drawn when flag 4 is clear or flag 8 is set.
		if ((null != poly.items) && ((renderFlags & 4) == 0 || (renderFlags & 8) != 0)) {
			Point pos0 = scratchPoint1, pos1 = scratchPoint2;

			int itemsLen;
			int i;

			itemsLen = poly.itemCount;

			short spriteWidth, spriteHeight;

			ShotState elm;

			Camera camera;

			camera = this.currentScene.view;

			/* Use the far clip as near clip while drawing sprites; restored afterwards */
			int nearClip = camera.nearClip;

			// Both exits of this block restore the saved near clip.
			camera.nearClip = camera.farClip;

			for (i = 0; i < itemsLen; i++) {
				elm = poly.items[i];

				camera.worldToView(elm.position, elm.lastPosition);
				elm.depth = -elm.lastPosition.z;
			}

			final char terminator = camera.getTerminator();

			if ('\0' == terminator) {
				if (poly.wrap) {
					// Items are depth sorted only when the polygon's wrap is set, and otherwise
					// drawn in array order.
					FixedMath.sort(0, itemsLen - 1, poly.items);
				}

				for (i = 0; i < itemsLen; i++) {
					elm = poly.items[i];

					if (camera.projectToScreen(elm.lastPosition, pos0)) {
						if (elm.spinEnabled) {
							scratchVec1.copyFrom(elm.position);
							scratchVec1.y += elm.loft;

							camera.worldToView(scratchVec1, scratchVec1);

							if (!camera.projectToScreen(scratchVec1, pos1)) {
								continue;
							}

							if (0 >= (spriteHeight = (short) (pos0.y - pos1.y + 1)) ||
								0 >= (spriteWidth = (short) ((elm.power * spriteHeight) / elm.loft))) {
								continue;
							}
						}
						else {
							scratchVec1.copyFrom(elm.position);
							scratchVec1.y += elm.power;

							camera.worldToView(scratchVec1, scratchVec1);

							if (!camera.projectToScreen(scratchVec1, pos1)) {
								continue;
							}

							if (0 >= (spriteWidth = (short) (pos0.y - pos1.y + 1)) ||
								0 >= (spriteHeight = (short) ((elm.loft * spriteWidth) / elm.power))) {
								continue;
							}
						}

						/* Offset by the anchor, given in percent of the sprite size */
						pos0.x -= spriteWidth * (elm.aim.x) / 100;
						pos0.y -= spriteHeight * (elm.aim.y) / 100;

						/*
						Skip sprites entirely left or right of the viewport.
						*/
						if ((pos0.x < camera.viewport.left && pos0.x + spriteWidth < camera.viewport.left) || (pos0.x >
							camera.viewport.right && pos0.x - spriteWidth > camera.viewport.right)) {
							continue;
						}

						this.drawSprite(elm, pos0, spriteWidth, spriteHeight);
					}
				}

				camera.nearClip = nearClip;

				return;
			}
			else {
				for (i = 0; i < itemsLen; i++) {
					elm = poly.items[i];

					if (elm.hasFlag(1)) {
						continue;
					}

					if (camera.projectToScreen(elm.lastPosition, pos0)) {
						scratchVec1.copyFrom(elm.position);

						scratchVec1.x += elm.power;

						camera.worldToView(scratchVec1, scratchVec1);

						if (camera.projectToScreen(scratchVec1, pos1)) {
							spriteHeight = (short) (pos0.y - pos1.y + 1);

							spriteWidth = (short) (elm.power * spriteHeight / elm.loft);

							if (0 >= spriteWidth || 0 >= spriteHeight) {
								continue;
							}

							// The sprite is centred on its projected point.
							pos0.x -= spriteWidth >> 1;
							pos0.y -= spriteHeight >> 1;

							if ((renderFlags & 8) != 0) {
								if (elm.hasFlag(2) && pos0.x >= clipRect.left && pos0.x + 1 <= clipRect.right &&
									pos0.y >= clipRect.top && pos0.y + 1 <= clipRect.bottom) {
									/* Flat mode: draw the item as a 2x2 dot of its color */
									pixels[((pos0.y) * (clipRect.flags) + (pos0.x))] = elm.lie;
									pixels[((pos0.y) * (clipRect.flags) + ((pos0.x + 1)))] = elm.lie;
									pixels[(((pos0.y + 1)) * (clipRect.flags) + (pos0.x))] = elm.lie;
									pixels[(((pos0.y + 1)) * (clipRect.flags) + ((pos0.x + 1)))] = elm.lie;
								}
							}
							else {
								this.drawSprite(elm, pos0, spriteWidth, spriteHeight);
							}
						}
						else {
							continue;
						}
					}
				}

				camera.nearClip = nearClip;

				return;
			}
		}
	}

	/**
	 * Scanline-fills a textured triangle. Only the v texture coordinate is interpolated; u steps one texel per
	 * pixel from a noise offset.
	 */
	private final void drawTexturedTriangle(final int[] pixels, final Point[] verges,
	final ShortPoint[] translationMapXY, final RawImage tex, int shift, int ysegs) {
		int x0 = verges[shift].x, y0 = verges[shift].y, x1 = verges[(shift + 1)].x,
				y1 = verges[(shift + 1)].y, x2 = verges[(shift + 2)].x, y2 = verges[(shift + 2)].y;

		final byte[] texture = tex.pixels;
		final short imageWidth, imageHeight;

		imageWidth = tex.width;
		imageHeight = tex.height;

		/* v is scaled by the row length so that it addresses texture rows directly */
		final int vScale = imageHeight * -imageWidth;

		int v0 = translationMapXY[shift].y * vScale, v1 = translationMapXY[shift + 1].y * vScale,
				v2 = translationMapXY[shift + 2].y * vScale;

		final int texubound = 256 * (imageWidth - 1);
		// Each texture row is imageWidth * 256 in v units, so this mask keeps row offsets
		// 0..imageHeight-1.
		final int texvbound = 256 * (imageWidth * (imageHeight - 1));

		int y, startx, endx, startv, endv;

		/* Rotate the vertices so that vertex 0 is the top one */
		if (y1 < y0 && y1 <= y2) {
			int swapx = x0, swapy = y0, swapv = v0;

			/* Shift 012 to 120 */
			x0 = x1;
			y0 = y1;
			v0 = v1;

			x1 = x2;
			y1 = y2;
			v1 = v2;

			x2 = swapx;
			y2 = swapy;
			v2 = swapv;
		}
		else if (y2 < y0 && y2 <= y1) {
			/* Shift 012 to 201 */
			int swapx = x0, swapy = y0, swapv = v0;

			x0 = x2;
			y0 = y2;
			v0 = v2;

			x2 = x1;
			y2 = y1;
			v2 = v1;

			x1 = swapx;
			y1 = swapy;
			v1 = swapv;
		}

		int ybot = (y1 > y2 ? y1 : y2);

		y = y0;

		if (y0 < clipRect.top) {
			y = clipRect.top;
		}

		if (ybot > clipRect.bottom) {
			ybot = clipRect.bottom;
		}

		for (; y <= ybot; y++) {
			if (y1 < y2) {
				startx = x0;
				startv = v0;

				if (y2 != y0) {
					startx += ((x2 - x0) * (y - y0)) / (y2 - y0);
					startv += ((v2 - v0) * (y - y0)) / (y2 - y0);
				}

				if (y < y1) {
					endx = x0;
					endv = v0;

					if (y1 != y0) {
						endx += ((x1 - x0) * (y - y0)) / (y1 - y0);
						endv += ((v1 - v0) * (y - y0)) / (y1 - y0);
					}
				}
				else {
					endx = x1;
					endv = v1;

					if (y2 != y1) {
						endx += ((x2 - x1) * (y - y1)) / (y2 - y1);
						endv += ((v2 - v1) * (y - y1)) / (y2 - y1);
					}
				}
			}
			else {
				if (y < y2) {
					startx = x0;
					startv = v0;

					if (y2 != y0) {
						startx += ((x2 - x0) * (y - y0)) / (y2 - y0);
						startv += ((v2 - v0) * (y - y0)) / (y2 - y0);
					}
				}
				else {
					startx = x2;
					startv = v2;

					if (y1 != y2) {
						startx += ((x1 - x2) * (y - y2)) / (y1 - y2);
						startv += ((v1 - v2) * (y - y2)) / (y1 - y2);
					}
				}

				endx = x0;
				endv = v0;

				if (y1 != y0) {
					endx += ((x1 - x0) * (y - y0)) / (y1 - y0);
					endv += ((v1 - v0) * (y - y0)) / (y1 - y0);
				}
			}

			/* Widen the span to the left */
			startx -= ysegs;

			if (endx <= clipRect.left) {
				continue;
			}

			if (startx > clipRect.right) {
				continue;
			}

			if (startx >= endx) {
				continue;
			}

			// The check above ensures endx - startx is at least 1 here.
			final int dv = (endv - startv) / (endx - startx);

			/* Texel offset of the part clipped on the left */
			int xpos = 0;

			if (startx < clipRect.left) {
				// u advances 256 per pixel, so the pixels clipped on the left are skipped in the
				// texture as well.
				xpos = 256 * (clipRect.left - startx);
				startv += dv * (clipRect.left - startx);
				startx = clipRect.left;
			}

			if (endx > clipRect.right) {
				// endx is exclusive, which is why the span loop stops at right + 1.
				endx = clipRect.right + 1;
			}

			// The mask is 127 because subtraction binds tighter than &, so the noise index wraps
			// through 0..127 and advances once per drawn scanline.
			int uloc = xpos + noiseTable[this.noiseOffset++ & 128 - 1];

			if (startx < endx) {
				int z = y * clipRect.flags;

				final int end = z + endx, ptr = z + startx;

				for (int i = ptr; i != end; i++) {
					// u and v are 8.8 fixed point, and masking wraps them only when the texture
					// width and height are powers of two. For a 64x32 texture, u is masked to
					// 0x3F00 and v to 0x7C000, so after >> 8 the index is row * 64 + column.
					pixels[i] = this.palette[texture[(((uloc & (texubound) |
							startv & (texvbound))) >> 8)] & 0xFF];

					uloc += 256;
					startv += dv;
				}
			}
		}

	}

	/**
	 * Scanline-fills a triangle with one color.
	 */
	private final void fillTriangle(final int[] pixels, final Point[] verges, final int color,
	int shift, int ysegs) {
		int x0 = verges[shift].x, y0 = verges[shift].y, x1 = verges[(shift + 1)].x,
				y1 = verges[(shift + 1)].y, x2 = verges[(shift + 2)].x, y2 = verges[(shift + 2)].y;

		int y, startx, endx;

		/* Rotate the vertices so that vertex 0 is the top one */
		if (y1 < y0 && y1 <= y2) {
			int swapx = x0, swapy = y0;

			/* Shift 012 to 120 */
			x0 = x1;
			y0 = y1;

			x1 = x2;
			y1 = y2;

			x2 = swapx;
			y2 = swapy;
		}
		else if (y2 < y0 && y2 <= y1) {
			/* Shift 012 to 201 */
			int swapx = x0, swapy = y0;

			x0 = x2;
			y0 = y2;

			x2 = x1;
			y2 = y1;

			x1 = swapx;
			y1 = swapy;
		}

		int ybot = y1 > y2 ? y1 : y2;

		y = y0;

		if (y0 < clipRect.top) {
			y = clipRect.top;
		}

		if (ybot > clipRect.bottom) {
			ybot = clipRect.bottom;
		}

		for (; y <= ybot; y++) {
			if (y1 < y2) {
				if (y2 == y0) {
					startx = x0;
				}
				else {
					startx = x0 + ((x2 - x0) * (y - y0)) / (y2 - y0);
				}

				if (y < y1) {
					if (y1 == y0) {
						endx = x0;
					}
					else {
						endx = x0 + ((x1 - x0) * (y - y0)) / (y1 - y0);
					}
				}
				else {
					if (y2 == y1) {
						endx = x1;
					}
					else {
						endx = x1 + ((x2 - x1) * (y - y1)) / (y2 - y1);
					}
				}
			}
			else {
				if (y < y2) {
					if (y2 == y0) {
						startx = x0;
					}
					else {
						startx = x0 + ((x2 - x0) * (y - y0)) / (y2 - y0);
					}
				}
				else {
					if (y1 == y2) {
						startx = x2;
					}
					else {
						startx = x2 + ((x1 - x2) * (y - y2)) / (y1 - y2);
					}
				}

				if (y1 == y0) {
					endx = x0;
				}
				else {
					endx = x0 + ((x1 - x0) * (y - y0)) / (y1 - y0);
				}
			}

			/* Widen the span to the left */
			startx -= ysegs;

			if (endx <= clipRect.left) {
				continue;
			}

			if (startx > clipRect.right) {
				continue;
			}

			if (startx >= endx) {
				continue;
			}

			if (startx < clipRect.left) {
				startx = clipRect.left;
			}

			if (endx > clipRect.right) {
				endx = clipRect.right + 1;
			}

			if (startx < endx) {
				int z = y * (clipRect.flags);
				final int end = z + endx, ptr = z + startx;

				for (int pixel = ptr; pixel != end; pixel++) {
					pixels[pixel] = color;
				}
			}
		}
	}

	public final int getTransparentColor() {
		return palette[this.transparentIndex & 0xff];
	}

	public final int[] getPixels() {
		return pixels;
	}
}
