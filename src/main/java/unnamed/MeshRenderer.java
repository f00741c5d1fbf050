/*
 * Software rendering of a mesh's triangles and billboards into an int ARGB buffer, with every
 * texel an index into a 256-color palette. renderScene stores the scene, sentinels and flags in
 * fields, transforms every vertex, optionally depth-sorts the faces, and calls renderPolygon for
 * each one. renderPolygon clips each triangle against the near plane, rejects it by screen bounds
 * and winding, hands it to a textured or flat scanline rasterizer, and then draws the face's
 * billboards through drawSpan. Textures are palette-index bytes cached by name hash, and the
 * palette's magenta entry becomes fully transparent. Pixels reach the screen only after flush
 * copies them into the Image and drawTo draws that Image.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MeshRenderer {
	/**
	 * bounds covers the whole buffer, and clip is the sub-rectangle every draw is limited to. The
	 * pixel index math uses clip.flags as the row stride, and setClipRect passes bounds.width for
	 * it.
	 */
	public final Rect clip = new Rect(), bounds = new Rect();
	
	/**
	 * 256 ARGB colors, indexed by unsigned texture bytes; readPalette fills it once.
	 */
	private int[] palette;
	/**
	 * drawSpan skips texels that hold this index.
	 */
	private byte transparentIndex;
	private final Hashtable textureCache;
	private SceneState scene;
	/**
	 * Scratch list for depth sorting. Its length, maxFacesPerFrame, caps how many faces a mesh may
	 * have when flag 1 is set.
	 */
	private final DepthSortable[] pendingPolygons;
	private int pendingCount;
	
	/**
	 * Static, so every constructor refills this shared table. rasterizeTextured adds one entry to
	 * each row's starting texture column and walks the table through noiseIndex & 127.
	 */
	private static final int[] noiseTable = new int[128];
	/**
	 * Seeded from the scene on each renderScene call, so the same seed repeats the same per-row
	 * offsets.
	 */
	private int noiseIndex = 0;
	private int renderFlags = 0;
	
	/**
	 * Holds the three or four vertices left after near-plane clipping; shared by all renderers and
	 * overwritten for each triangle.
	 */
	private static final ScreenPoint[] spanVertices = {
		new ScreenPoint(), new ScreenPoint(),
		new ScreenPoint(), new ScreenPoint(),
		new ScreenPoint(), new ScreenPoint()
	};
	
	private static final VertexAttr[] spanAttrs = {
		new VertexAttr(), new VertexAttr(),
		new VertexAttr(), new VertexAttr(),
		new VertexAttr(), new VertexAttr() 
	};
	
	/**
	 * Set only during renderScene. With flag 1 they get the extreme depths Integer.MAX_VALUE and
	 * Integer.MIN_VALUE, which send them to opposite ends of the sort if they are among the mesh's
	 * faces.
	 */
	private Face farSentinel, nearSentinel;
	
	/**
	 * Supplies the texture when flag 2 is set. Assign it before each renderScene, because that
	 * method sets it to null.
	 */
	public Material material;
	
	/**
	 * Static scratch shared by pickPolygon, renderPolygons and renderPolygon; each use overwrites
	 * it.
	 */
	private static final Vector3 tmpVertexA = new Vector3(),
		tmpVertexB = new Vector3(),
		tmpVertexC = new Vector3();
	
	private static final ScreenPoint tmpSpanA = new ScreenPoint(),
		tmpSpanB = new ScreenPoint();
	
	private static final short[] tmpIndexA = new short[3],
		tmpIndexB = new short[3];
	
	private final Image buffer;
	public final Graphics bufferGraphics;
	public final int[] pixels;
	public final int originX, originY;
	
	private final Rect scratchBounds = new Rect();
	
	/**
	 * Allocates the pixel buffer, face list and texture cache up front, loads the palette from
	 * paletteUrl, and refills the static noiseTable.
	 */
	public MeshRenderer(String paletteUrl, int originX, int originY, int width,
		int height, int maxFacesPerFrame, byte textureCapacity) {
		
		this.bounds.set(0, 0, width, height, width);
		this.clip.copyFrom(this.bounds);
		this.originX = originX;
		this.originY = originY;
		
		this.textureCache = new Hashtable(textureCapacity);
		this.pixels = new int[width * height];
		this.pendingPolygons = new DepthSortable[maxFacesPerFrame];
		this.buffer = Image.createImage(width, height);
		this.bufferGraphics = buffer.getGraphics();
		
		readPalette(ByteReader.readBytes(paletteUrl));
		
		ScreenPoint noise = new ScreenPoint();
		for (int i = 0; i < 0x80; i++) {
			MathUtil.randomize(noise);
			noiseTable[i] = noise.x;
		}
	}
	
	/**
	 * Returns the cached Texture when one exists for the hash of url. Otherwise it reads the file:
	 * a big-endian width at bytes 5-6, a big-endian height at bytes 7-8, and palette indices from
	 * offset 9.
	 */
	public final Texture loadTexture(String url) {
		TextureKey key;
		Texture cached = null;
		
		(key = new TextureKey()).nameHash = NameHasher.hash(url);
		if (null != (cached = (Texture)textureCache.get(key))) {
			return cached;
		}
		
		byte[] data = ByteReader.readBytes(url);
		
		// Masking data[6] with 0xFF stops its sign from spreading, so bytes 0x01 and 0x80 give a
		// width of 384.
		int shortA = data[5], shortB = data[7];
		short width = (short)((shortA << 8) & 0xFF00 | data[6] & 0xFF);
		short height = (short)((shortB << 8) & 0xFF00 | data[8] & 0xFF);
		
		Texture texture = new Texture(width, height, data, 9);
		
		textureCache.put(key, texture);
		return texture;
	}
	
	/**
	 * Needs stream[5] to be 0 and 768 bytes of RGB triples starting at offset 7. It builds opaque
	 * colors and then clears the transparent entry.
	 */
	private int[] readPalette(byte[] stream)
		throws RuntimeException {
		
		int[] result = palette;
		
		// Throws before palette is assigned, so a failed constructor never leaves a partial
		// palette.
		if (stream[5] != 0) {
			throw new RuntimeException("Palette data stream specified less than 256 colors");
		}
		
		// This pass only finds the transparent index. A later magenta entry replaces an earlier
		// one, and with no match transparentIndex keeps its current value, which is 0 on a new
		// renderer.
		for (int i = 0; i < 768; i += 3) {
			int red = stream[7 + i],
				green = stream[1 + 7 + i],
				blue = stream[2 + 7 + i];
			// The masks cut off the sign bits that Java byte promotion adds.
			int encoded = (red << 16) & 0xFF0000 | (green << 8) & 0x00FF00 | blue & 0x0000FF;
			
			if (0xFF00FF == encoded) {
				transparentIndex = (byte)(i / 3);
			}
		}
		
		palette = new int[0x100];
		
		for (int i = 0; i < 0x100; i++) {
			palette[i] = 0xFF000000
				| (stream[7 + i * 3 + 0] & 0x000000FF) << 16
				| (stream[7 + i * 3 + 1] & 0x000000FF) << 8
				| (stream[7 + i * 3 + 2] & 0x000000FF) << 0;
		}
		
		// Alpha 0 here makes flush's drawRGB, which processes alpha, leave those pixels
		// transparent in the Image.
		palette[transparentIndex & 0x000000FF] = 0x00;
		
		// The returned array is the palette from before this call; the constructor ignores it.
		return result;
	}
	
	/**
	 * Rejects any rectangle not inside bounds and leaves clip unchanged in that case. The stride
	 * stays bounds.width, so row indexing keeps matching the full buffer.
	 */
	public final boolean setClipRect(int x, int y, int width, int height) {
		scratchBounds.set(x, y, width, height, width);
		
		if (!bounds.contains(scratchBounds)) {
			return false;
		}
		
		clip.set(x, y, width, height, bounds.width);
		return true;
	}
	
	public final void resetClip() {
		clip.copyFrom(bounds);
	}
	
	/**
	 * Scales the billboard's texture to width by height pixels at screenPoint, using 16.16
	 * fixed-point steps. For example, a 32-texel texture drawn 64 wide gives u = 0x8000, half a
	 * texel per pixel. It moves screenPoint into clip as it goes and always writes to pixels.
	 * Callers must pass nonzero sizes, because the sizes are divisors.
	 */
	public final void drawSpan(Billboard billboard, ScreenPoint screenPoint, short width, short height) {
		int sourceY = 0, sourceX = 0;
		int scaledWidth = width, scaledHeight = height;
		byte transparentIndex = this.transparentIndex;
		int u = (billboard.texture.width << 16) / scaledWidth;
		int vInc = (billboard.texture.height << 16) / scaledHeight;
		
		// Left and top clipping first advance the source coordinate by the skipped pixels times
		// the step and shrink the span, so the visible part still shows the matching texels.
		if (screenPoint.x < clip.left) {
			if (screenPoint.x + scaledWidth < clip.left) {
				return;
			}
			
			sourceX += (clip.left - screenPoint.x) * u;
			scaledWidth -= (clip.left - screenPoint.x);
			screenPoint.x = clip.left;
		}
		
		if (screenPoint.y < clip.top) {
			if (screenPoint.y + scaledHeight < clip.top) {
				return;
			}
			
			sourceY += (clip.top - screenPoint.y) * vInc;
			scaledHeight -= (clip.top - screenPoint.y);
			screenPoint.y = clip.top;
		}
		
		// Right and bottom edges are inclusive, so the span ends exactly at clip.right and
		// clip.bottom.
		if (screenPoint.x + scaledWidth - 1 > clip.right) {
			scaledWidth = clip.right - screenPoint.x + 1;
		}
		
		if (screenPoint.y + scaledHeight - 1 > clip.bottom) {
			scaledHeight = clip.bottom - screenPoint.y + 1;
		}
		
		// The amount added after each row to reach the same x on the next row.
		int targetOffset = clip.flags - scaledWidth;
		int targetIndex = screenPoint.y * clip.flags + screenPoint.x;
		byte[] source = billboard.texture.pixels;
		
		while (scaledHeight > 0) {
			int temp = sourceX;
			int sourceRow = billboard.texture.width * (sourceY >> 16);
			
			for (int column = scaledWidth - 1; column >= 0; column--) {
				byte index;
				
				// Each source column is temp >> 16, the integer part of the 16.16 coordinate.
				if ((index = source[sourceRow + (temp >> 16)]) != transparentIndex) {
					pixels[targetIndex] = palette[index & 0x000000FF];
				}
				
				targetIndex++;
				temp += u;
			}
			
			sourceY += vInc;
			scaledHeight--;
			targetIndex += targetOffset;
		}
	}
	
	/**
	 * Sets the per-call fields that renderPolygons and renderPolygon read, draws into buffer (or
	 * into pixels when buffer is null), and then clears those fields. This means material must be
	 * set again before the next call.
	 */
	public final void renderScene(int[] buffer, SceneState scene, Face farSentinel,
		Face nearSentinel, int renderFlags) {
		
		noiseIndex = scene.transform.noise.seed;
		this.farSentinel = farSentinel;
		this.nearSentinel = nearSentinel;
		this.renderFlags = renderFlags;
		this.scene = scene;
		
		renderPolygons(buffer != null ? buffer : pixels, scene.mesh);
		
		this.farSentinel = this.nearSentinel = null;
		this.renderFlags = 0;
		this.scene = null;
		this.material = null;
	}
	
	/**
	 * Fills pixels with one value by doubling the copied run. For a length of 12, runs of 1, 2 and
	 * 4 fill entries 0..7, and the final copy moves the remaining 4.
	 */
	public final void fillBuffer(int argbValue) {
		pixels[0] = argbValue;
		
		int step = 1;
		
		do {
			System.arraycopy(pixels, 0, pixels, step, step);
			step <<= 1;
		} while (pixels.length > step << 1);
		
		System.arraycopy(pixels, 0, pixels, step, pixels.length - step);
	}
	
	/**
	 * Copies the whole pixel buffer into the Image, with alpha processed, so it must follow
	 * rendering and precede drawTo.
	 */
	public final void flush() {
		bufferGraphics.drawRGB(pixels, 0, bounds.width, 0, 0, bounds.width,
			bounds.height, true);
	}
	
	public final void drawTo(Graphics g) {
		g.drawImage(buffer, originX, originY, 0);
	}
	
	/**
	 * Finds the {@link Face} of {@code scene.mesh} that lies under the
	 * horizontal position of {@code query.point}, and stores the surface
	 * height, normal and material id of the hit in {@code query}.
	 */
	public static Face pickPolygon(SceneState scene, PickQuery query) {
		// Resets materialId first, so a miss returns null with materialId 0.
		int materialId = 0;
		query.materialId = materialId;
		MeshNode meshNode = scene.mesh;
		VertexColor[] vertices = meshNode.data.colors;
		int faceCount = meshNode.faces.length;
		
		for(int i = 0; i < faceCount; ++i) {
			Face face = meshNode.faces[i];
			
			// Cheap x/z box test against the face's bounds before the per-triangle tests.
			if (query.point.x <= face.upper.x && query.point.x >= face.lower.x
				&& query.point.z <= face.upper.z && query.point.z >= face.lower.z) {   
				int indexCount = face.indexBuffer.indices.length;
				short[] indices = face.indexBuffer.indices;
				
				writing:
					for(int j = 0; j < indexCount; j += 3) {
						tmpVertexA.copyFrom(vertices[indices[j]]);
						tmpVertexB.copyFrom(vertices[indices[j + 1]]);
						tmpVertexC.copyFrom(vertices[indices[j + 2]]);   
						
						// 2D edge tests in the x/z plane. The point is inside only if it lies on
						// the same side of all three edges, so triangles of the other winding
						// never match.
						if ((tmpVertexA.x - tmpVertexC.x) * (query.point.z - tmpVertexC.z) 
							> (tmpVertexA.z - tmpVertexC.z) * (query.point.x - tmpVertexC.x) 
							|| (tmpVertexB.x - tmpVertexA.x) * (query.point.z - tmpVertexA.z)
							> (tmpVertexB.z - tmpVertexA.z) * (query.point.x - tmpVertexA.x)
							|| (tmpVertexC.x - tmpVertexB.x) * (query.point.z - tmpVertexB.z)
							> (tmpVertexC.z - tmpVertexB.z) * (query.point.x - tmpVertexB.x)) {
							continue writing;
						}
						
						int triangleIndex = j / 3;
						short normalIndex = face.normalIndices.indices[triangleIndex];
						VertexColor normal = meshNode.normals.values[normalIndex];
						
						// Solves the triangle's plane for y at the query's x/z: y = A.y +
						// (n.x*(A.x-px) + n.z*(A.z-pz)) / n.y. The shift by 4 keeps four extra
						// bits through the division.
						tmpVertexA.x = tmpVertexA.x - query.point.x;
						tmpVertexA.z = tmpVertexA.z - query.point.z;
						query.point.y = 
							normal.x * (tmpVertexA.x << 4) 
							+ normal.y * (tmpVertexA.y << 4) 
							+ normal.z * (tmpVertexA.z << 4);
						query.point.y /= normal.y;
						query.point.y >>= 4;
						
						// A height above all three corners is replaced by their average.
						if (query.point.y > tmpVertexA.y && query.point.y > tmpVertexB.y
							&& query.point.y > tmpVertexC.y) {
							query.point.y = (tmpVertexA.y + tmpVertexB.y + tmpVertexC.y) / 3;
						}	
						
						query.normal.copyFrom(normal);
						query.materialId = face.material.id;
						
						return face;
					}
			}
		}
		return null;
	}
	
	/**
	 * Each vertex is transformed and then rotated into data.positions, overwriting the previous
	 * frame. renderPolygon reads the rotated x and y as screen coordinates and z for near
	 * clipping.
	 */
	private final void renderPolygons(int[] buffer, MeshNode meshNode) {
		VertexColor[] vertices = meshNode.data.colors;
		Vector3[] transformed = meshNode.data.positions;
		Transform transform = scene.transform;
		
		for (int i = 0; i < vertices.length; i++) {
			transform.transform(vertices[i], transformed[i]);
			transform.rotate(transformed[i], transformed[i]);
		}
		
		int faceCount = meshNode.faces.length;
		
		// flag 1: depth-sort the faces before drawing them
		if ((renderFlags & 1) != 0) {
			for (int i = 0; i < faceCount; i++) {
				Face face = meshNode.faces[i];
				
				transform.transform(face.center, tmpVertexA);
				// The depth is the negated view-space z of the face center, so the sort order
				// follows distance.
				face.depth = -tmpVertexA.z;
				pendingPolygons[pendingCount] = face;
				pendingCount++;
			}
			
			if (null != farSentinel) {
				farSentinel.depth = Integer.MAX_VALUE;
			}
			
			if (null != nearSentinel) {
				nearSentinel.depth = Integer.MIN_VALUE;
			}
			
			MathUtil.sort(0, pendingCount - 1, pendingPolygons);
			
			// Slots are set to null after drawing so the list holds no faces between frames.
			for (int i = 0; i < pendingCount; i++) {
				renderPolygon(buffer, (Face)pendingPolygons[i]);
				pendingPolygons[i] = null;
			}
			
			pendingCount = 0;
		}
		else{
			for (int i = 0; i < faceCount; i++) {
				renderPolygon(buffer, meshNode.faces[i]);
			}
		}
	}
	
	/**
	 * Handles the triangles first (near-plane clipping, bounds rejection, winding test, then a
	 * rasterizer) and the billboards after. This order means billboards draw over the face's own
	 * triangles.
	 */
	private final void renderPolygon(int[] buffer, Face face) {
		Transform transform = scene.transform;
		
		// flag 0x10: skip the triangles, flag 2: use this.material's texture,
		// flag 8: draw flat-colored triangles
		if ((renderFlags & 0x10) == 0) {
			Vector3[] transformed = face.mesh.positions;
			VertexColor[] vertices = face.mesh.colors;	
			IndexBuffer indexBuffer = face.indexBuffer;
			Material material = face.material;
			Texture texture = material.texture;
			int indexCount = indexBuffer.size();
			short[] indexTriplet = tmpIndexA;
			short[] attributeTriplet = tmpIndexB;
			
			if ((renderFlags & 2) != 0) {
				texture = this.material.texture;
			}
			
			VertexAttr[] attributes = material.attributes.values;
			
			for (int startIndex = 0; startIndex < indexCount; startIndex += 3) {
				System.arraycopy(indexBuffer.indices, startIndex, indexTriplet, 0, 3);
				// The UV indices run in step with the vertex indices, three per triangle.
				System.arraycopy(material.uvIndices.indices, startIndex, attributeTriplet, 0, 3);
				
				int vertexCount = 0, shadeOffset = 0;
				
				// Walks each edge j to temp (wrapping 2 to 0). For each edge it emits the crossing
				// point with the clipZ plane when one exists and the far vertex when it is in
				// front. One vertex in front yields 3 points, two yield 4, and none yields 0.
				for (int j = 0; j < 3; j++) {
					int temp = j + 1;
					
					if (temp >= 3) {
						temp = 0;
					}
					
					boolean crossedPlane = transformed[indexTriplet[j]].z >= transform.clipZ;
					boolean climbing = transformed[indexTriplet[temp]].z >= transform.clipZ;
					
					if (crossedPlane != climbing) {
						int dz = transformed[indexTriplet[temp]].z - transformed[indexTriplet[j]].z;
						int dzClip = transform.clipZ - transformed[indexTriplet[j]].z;
						
						// Resets both endpoints to their transformed but unrotated positions so
						// the crossing is interpolated there. The rotate calls after projection
						// restore them for later edges and triangles.
						transform.transform(vertices[indexTriplet[j]], transformed[indexTriplet[j]]);
						transform.transform(vertices[indexTriplet[temp]], transformed[indexTriplet[temp]]);
						
						int dx = MathUtil.interpolate(transformed[indexTriplet[temp]].x - transformed[indexTriplet[j]].x, dzClip, dz);
						int dy = MathUtil.interpolate(transformed[indexTriplet[temp]].y - transformed[indexTriplet[j]].y, dzClip, dz);
						
						tmpVertexA.x = dx + transformed[indexTriplet[j]].x;
						tmpVertexA.y = dy + transformed[indexTriplet[j]].y;
						tmpVertexA.z = transform.clipZ;
						transform.projectToScreen(tmpVertexA, spanVertices[vertexCount]);
						transform.rotate(transformed[indexTriplet[j]], transformed[indexTriplet[j]]);
						transform.rotate(transformed[indexTriplet[temp]], transformed[indexTriplet[temp]]);
						
						if ((renderFlags & 8) == 0) {
							// The crossing's shade is interpolated by the same fraction dzClip /
							// dz as its x and y.
							spanAttrs[vertexCount].shade = (short)(MathUtil.interpolate(
								attributes[attributeTriplet[temp]].shade - attributes[attributeTriplet[j]].shade, dzClip, dz) + attributes[attributeTriplet[j]].shade);
						}
						
						// Any clipped edge makes both rasterizers start each row one pixel further
						// left.
						shadeOffset = 1;
						vertexCount++;
					}
					
					if (climbing) {
						spanVertices[vertexCount].x = transformed[indexTriplet[temp]].x;
						spanVertices[vertexCount].y = transformed[indexTriplet[temp]].y;
						
						if ((renderFlags & 8) == 0) {
							spanAttrs[vertexCount].copyFrom(attributes[attributeTriplet[temp]]);
						}
						
						vertexCount++;
					}
				}
				
				// Fewer than three points means the whole triangle is behind clipZ and draws
				// nothing.
				if (vertexCount >= 3) {
					// A loose reject that passes whenever at least one vertex is on the inner side
					// of each clip edge; the rasterizer handles the exact clipping.
					boolean rendered = (spanVertices[0].x >= clip.left || spanVertices[1].x >= clip.left || spanVertices[2].x >= clip.left)
						&& (spanVertices[0].x <= clip.right || spanVertices[1].x <= clip.right || spanVertices[2].x <= clip.right)
						&& (spanVertices[0].y >= clip.top || spanVertices[1].y >= clip.top || spanVertices[2].y >= clip.top)
						&& (spanVertices[0].y <= clip.bottom || spanVertices[1].y <= clip.bottom || spanVertices[2].y <= clip.bottom);
					
					// The 2D cross product sign keeps only one screen-space winding.
					if (rendered && (spanVertices[0].x - spanVertices[1].x) * (spanVertices[2].y - spanVertices[1].y)
						< (spanVertices[0].y - spanVertices[1].y) * (spanVertices[2].x - spanVertices[1].x)) {
						
						if ((renderFlags & 8) != 0) {
							// Flat mode fills with the color of the texture's first texel.
							rasterizeFlat(buffer, spanVertices, palette[texture.pixels[0] & 0x000000FF], 0, shadeOffset);
						}
						else {
							rasterizeTextured(buffer, spanVertices, spanAttrs, texture, 0, shadeOffset);
						}
					}
					
					// A four-point polygon is drawn as a second triangle (0, 2, 3) by copying
					// point 0 into slot 1. This is safe only because the first triangle has
					// already been rasterized.
					if (vertexCount > 3) {
						spanVertices[1].copyFrom(spanVertices[0]);
						
						rendered = (spanVertices[1].x >= clip.left || spanVertices[2].x >= clip.left || spanVertices[3].x >= clip.left)
							&& (spanVertices[1].x <= clip.right || spanVertices[2].x <= clip.right || spanVertices[3].x <= clip.right)
							&& (spanVertices[1].y >= clip.top || spanVertices[2].y >= clip.top || spanVertices[3].y >= clip.top)
							&& (spanVertices[1].y <= clip.bottom || spanVertices[2].y <= clip.bottom || spanVertices[3].y <= clip.bottom);
						
						if (rendered && (spanVertices[1].x - spanVertices[2].x) * (spanVertices[3].y - spanVertices[2].y)
							< (spanVertices[1].y - spanVertices[2].y) * (spanVertices[3].x - spanVertices[2].x)) {
							
							if ((renderFlags & 8) != 0) {
								rasterizeFlat(buffer, spanVertices, palette[texture.pixels[0] & 0x000000FF], 1, shadeOffset);
							}
							else {
								spanAttrs[1].copyFrom(spanAttrs[0]);
								rasterizeTextured(buffer, spanVertices, spanAttrs, texture, 1, shadeOffset);
							}
						}
					}
				}
			}
		}
		
		// flag 4 hides the billboards unless flag 8 is set too
		if (null != face.billboards
			&& ((renderFlags & 4) == 0
			|| (renderFlags & 8) != 0)) {
			
			// clipZ is swapped for farClip while billboards are transformed and projected, and
			// each branch restores it.
			ScreenPoint point = tmpSpanA, spanPoint = tmpSpanB;
			int width, height;
			int count = face.billboardCount;
			Billboard billboard = null;
			int clipZ = transform.clipZ;
			
			transform.clipZ = transform.farClip;
			
			for (int i = 0; i < count; i++) {
				billboard = face.billboards[i];
				transform.transform(billboard.position, billboard.transformed);
				// The negated z is the depth used by the optional sort.
				billboard.depth = -billboard.transformed.z;
			}
			
			// Branch taken when transform.cullFlags() returns zero.
			if ('\0' == transform.cullFlags()) {
				if (face.sortBillboards) {
					MathUtil.sort(0, count - 1, face.billboards);
				}
				
				for (int i = 0; i < count; i++) {
					billboard = face.billboards[i];
					
					if (transform.projectToScreen(billboard.transformed, point)) {
						// The screen size comes from projecting a second point raised along y by
						// the world height (or width). The other size follows from the aspect
						// ratio. For example, a 16x32 billboard with a projected height of 40 gets
						// a width of 20.
						if (billboard.sizeByHeight) {
							tmpVertexA.copyFrom(billboard.position);
							tmpVertexA.y += billboard.height;
							transform.transform(tmpVertexA, tmpVertexA);
							
							if (!transform.projectToScreen(tmpVertexA, spanPoint)) {
								continue;
							}
							
							if ((height = (short)(point.y - spanPoint.y + 1)) <= 0) {
								continue;
							}
							
							if ((width = (short)(height * billboard.width / billboard.height)) <= 0) {
								continue;
							}
						}
						else{
							tmpVertexA.copyFrom(billboard.position);
							tmpVertexA.y += billboard.width;
							transform.transform(tmpVertexA, tmpVertexA);
							
							if (!transform.projectToScreen(tmpVertexA, spanPoint)) {
								continue;
							}	
							
							if ((width = (short)(point.y - spanPoint.y + 1)) <= 0) {
								continue;
							}
							
							if ((height = (short)(width * billboard.height / billboard.width)) <= 0) {
								continue;
							}
						}
						
						// The pivot is a percentage of the size, so a pivot of 50 centers the
						// sprite on its point.
						point.x -= width * billboard.pivot.x / 100;
						point.y -= height * billboard.pivot.y / 100;
						
						// Only a horizontal test is made here; drawSpan clips the rest.
						if ((point.x >= transform.viewport.left || point.x + width >= transform.viewport.left)
							&& (point.x <= transform.viewport.right || point.x - width <= transform.viewport.right)) {
							drawSpan(billboard, point, (short)width, (short)height);
						}
					}
				}
				
				transform.clipZ = clipZ;
			}
			else{
				// In this branch, every billboard is centered on its projected point. Flag 8 turns
				// each one into a dot or draws nothing.
				for (int i = 0; i < count; i++) {
					billboard = face.billboards[i];
					
					// billboard flag 1 skips the billboard here
					if (billboard.hasFlag(1)) {
						continue;
					}
					
					if (!transform.projectToScreen(billboard.transformed, point)) {
						continue;
					}
					
					tmpVertexA.copyFrom(billboard.position);
					tmpVertexA.x += billboard.width;
					transform.transform(tmpVertexA, tmpVertexA);
					
					if (!transform.projectToScreen(tmpVertexA, spanPoint)) {
						continue;
					}
					
					height = (short)(point.y - spanPoint.y + 1);
					
					if ((width = (short)(billboard.width * height / billboard.height)) <= 0) {
						continue;
					}
					
					if (height <= 0) {
						continue;
					}
					
					point.x -= width >> 1;
					point.y -= height >> 1;
					
					if ((renderFlags & 8) != 0) {
						// billboard flag 2: draw a 2x2 dot in the billboard's color
						if (billboard.hasFlag(2) && point.x >= clip.left && point.x + 1 <= clip.right &&
							point.y >= clip.top && point.y + 1 <= clip.bottom) {
							// Writes straight into buffer. The clip test above keeps all four
							// pixels inside clip.
							buffer[(point.y + 0) * clip.flags + (point.x + 0)] = billboard.color;
							buffer[(point.y + 0) * clip.flags + (point.x + 1)] = billboard.color;
							buffer[(point.y + 1) * clip.flags + (point.x + 0)] = billboard.color;
							buffer[(point.y + 1) * clip.flags + (point.x + 1)] = billboard.color;
						}
					}
					else{
						drawSpan(billboard, point, (short)width, (short)height);
					}
				}
				
				transform.clipZ = clipZ;
			}
		}
	}
	
	/**
	 * Scanline fill of one triangle from vertices[startIndex..startIndex+2]. It interpolates x on
	 * two edges and a shade-derived texture row value f, and steps the column by one texel per
	 * pixel from a per-row noise offset.
	 */
	private final void rasterizeTextured(int[] target, ScreenPoint[] vertices, VertexAttr[] attributes, Texture texture, int startIndex, int offset) {
		int x1 = vertices[startIndex].x,
			y1 = vertices[startIndex].y,
			x2 = vertices[startIndex + 1].x,
			y2 = vertices[startIndex + 1].y,
			x3 = vertices[startIndex + 2].x,
			y3 = vertices[startIndex + 2].y;
		
		byte pixels[] = texture.pixels;
		short imageWidth = texture.width;
		short imageHeight = texture.height;
		
		// Each corner's f is shade times -(height*width), giving a texture row offset scaled like
		// the masks below.
		int foff = -imageHeight;
		foff *= imageWidth;
		int f1 = foff * attributes[startIndex].shade;
		int f2 = foff * attributes[startIndex + 1].shade;
		int f3 = foff * attributes[startIndex + 2].shade;
		// The column and row masks combine into row*width+column only when the width and height
		// are powers of two. For example, 32x16 gives ufm 0x1F00 and vfm 0x1E000.
		int ufm = imageWidth - 1 << 8;
		int vfm = (imageHeight - 1) * imageWidth << 8;
		int temp, rowEnd, u1, u2, uf;
		int tempX, tempY, tempF;
		int yStart, yEnd, xStart, xEnd, du;
		int f, fddx;
		
		// Rotates the vertices (with their f) so vertex 1 is the topmost while keeping the
		// winding, which the facing test depends on.
		if (y2 < y1 && y2 <= y3) {
			tempX = x1;
			tempY = y1;
			x1 = x2;
			y1 = y2;
			x2 = x3;
			y2 = y3;
			x3 = tempX;
			y3 = tempY;
			tempF = f1;
			f1 = f2;
			f2 = f3;
			f3 = tempF;
		}
		else if(y3 < y1 && y3 <= y2) {
			tempX = x1;
			tempY = y1;
			x1 = x3;
			y1 = y3;
			x3 = x2;
			y3 = y2;
			x2 = tempX;
			y2 = tempY;
			tempF = f1;
			f1 = f3;
			f3 = f2;
			f2 = tempF;
		}
		
		yEnd = y2 > y3 ? y2 : y3;
		yStart = y1;
		
		// Rows are limited to the clip's inclusive top and bottom.
		if (y1 < clip.top) {
			yStart = clip.top;
		}
		
		if (yEnd > clip.bottom) {
			yEnd = clip.bottom;
		}
		
		for (int y = yStart; y <= yEnd; ++y) {
			// When vertex 2 is above vertex 3, the right edge bends at y2; otherwise the left edge
			// bends at y3. The 1-3 edge always feeds u1. Every division is guarded against equal y
			// values.
			if (y2 < y3) {
				u1 = x1;
				
				if (y3 != y1) {
					u1 += (x3 - x1) * (y - y1) / (y3 - y1);
				}
				
				f = f1;
				
				if (y3 != y1) {
					f += (f3 - f1) * (y - y1) / (y3 - y1);
				}
				
				if (y >= y2) {
					u2 = x2;
					
					if (y3 != y2) {
						u2 += (x3 - x2) * (y - y2) / (y3 - y2);
					}
					
					fddx = f2;
					
					if (y3 != y2) {
						fddx += (f3 - f2) * (y - y2) / (y3 - y2);
					}
				}
				else{
					u2 = x1;
					
					if (y2 != y1) {
						u2 += (x2 - x1) * (y - y1) / (y2 - y1);
					}
					
					fddx = f1;
					
					if (y2 != y1) {
						fddx += (f2 - f1) * (y - y1) / (y2 - y1);
					}
				}
			}
			else{
				if (y >= y3) {
					u1 = x3;
					
					if (y2 != y3) {
						u1 += (x2 - x3) * (y - y3) / (y2 - y3);
					}
					
					f = f3;
					
					if (y2 != y3) {
						f += (f2 - f3) * (y - y3) / (y2 - y3);
					}
				}
				else{
					u1 = x1;
					
					if (y3 != y1) {
						u1 += (x3 - x1) * (y - y1) / (y3 - y1);
					}
					
					f = f1;
					
					if (y3 != y1) {
						f += (f3 - f1) * (y - y1) / (y3 - y1);
					}
				}
				
				u2 = x1;
				
				if (y2 != y1) {
					u2 += (x2 - x1) * (y - y1) / (y2 - y1);
				}
				
				fddx = f1;
				
				if (y2 != y1) {
					fddx += (f2 - f1) * (y - y1) / (y2 - y1);
				}
			}
			
			// Rows where u1 - offset is not left of u2 draw nothing.
			xStart = u1 - offset;
			xEnd = u2;
			
			if (xEnd > clip.left && xStart <= clip.right && xStart < xEnd) {
				// The slope is taken over the unclipped span, so clipping the right end does not
				// change it.
				du = (fddx - f) / (xEnd - xStart);
				uf = 0;
				
				// Left clipping advances both coordinates by the skipped pixels; uf moves 256 per
				// pixel, matching its 8-bit fraction.
				if (xStart < clip.left) {
					uf += (clip.left - xStart) << 8;
					f += du * (clip.left - xStart);
					xStart = clip.left;
				}
				
				if (xEnd > clip.right) {
					xEnd = clip.right + 1;
				}
				
				// A per-row start offset taken from the shared noise table.
				uf += noiseTable[noiseIndex & 0x0000007F];
				noiseIndex++;
				
				if (xStart < xEnd) {
					rowEnd = xEnd + y * clip.flags;
					temp = xStart + y * clip.flags;
					
					while (temp != rowEnd) {
						// A step of 256 per pixel moves uf one texel to the right.
						target[temp] = palette[pixels[(uf & ufm | f & vfm) >> 8] & 0x000000FF];
						temp++;
						uf += 256;
						f += du;
					}
				}
			}
		}
	}
	
	/**
	 * The same edge walk as rasterizeTextured without attributes, filling each row with one color.
	 */
	private final void rasterizeFlat(int[] target, ScreenPoint[] vertices, int color, int startIndex, int offset) {
		int x1 = vertices[startIndex].x,
			y1 = vertices[startIndex].y,
			x2 = vertices[startIndex + 1].x,
			y2 = vertices[startIndex + 1].y,
			x3 = vertices[startIndex + 2].x,
			y3 = vertices[startIndex + 2].y;
		
		int u1, u2;
		int temp, rowEnd, tempX, tempY;
		int yStart, yEnd, xStart, xEnd;
		
		if (y2 < y1 && y2 <= y3) {
			tempX = x1;
			tempY = y1;
			x1 = x2;
			y1 = y2;
			x2 = x3;
			y2 = y3;
			x3 = tempX;
			y3 = tempY;
		}
		else if (y3 < y1 && y3 <= y2) {
			tempX = x1;
			tempY = y1;
			x1 = x3;
			y1 = y3;
			x3 = x2;
			y3 = y2;
			x2 = tempX;
			y2 = tempY;
		}
		
		yEnd = y2 > y3 ? y2 : y3;
		yStart = y1;
		
		if (y1 < clip.top) {
			yStart = clip.top;
		}
		
		if (yEnd > clip.bottom) {
			yEnd = clip.bottom;
		}
		
		for (int y = yStart; y <= yEnd; ++y) {
			if (y2 < y3) {
				u1 = x1;
				
				if (y3 != y1) {
					u1 += (x3 - x1) * (y - y1) / (y3 - y1);
				}
				
				if (y >= y2) {
					u2 = x2;
					
					if (y3 != y2) {
						u2 += (x3 - x2) * (y - y2) / (y3 - y2);
					}
				}
				else{
					u2 = x1;
					
					if (y2 != y1) {
						u2 += (x2 - x1) * (y - y1) / (y2 - y1);
					}
				}
			}
			else{
				if (y >= y3) {
					u1 = x3;
					
					if (y2 != y3) {
						u1 += (x2 - x3) * (y - y3) / (y2 - y3);
					}
				}
				else{
					u1 = x1;
					
					if (y3 != y1) {
						u1 += (x3 - x1) * (y - y1) / (y3 - y1);
					}
				}
				
				u2 = x1;
				
				if (y2 != y1) {
					u2 += (x2 - x1) * (y - y1) / (y2 - y1);
				}
			}
			
			xStart = u1 - offset;
			xEnd = u2;
			
			// The span end is exclusive, so clip.right + 1 keeps the right edge pixel.
			if (xEnd > clip.left && xStart <= clip.right && xStart < xEnd) {
				if (xStart < clip.left) {
					xStart = clip.left;
				}
				
				if (xEnd > clip.right) {
					xEnd = clip.right + 1;
				}
				
				if (xStart < xEnd) {
					rowEnd = xEnd + y * clip.flags;
					temp = xStart + y * clip.flags;
					
					while (temp != rowEnd) {
						target[temp] = color;
						temp++;
					}
				}
			}
		}
	}
	
	/**
	 * Returns 0, because readPalette clears that entry and nothing else writes the palette.
	 */
	public final int getTransparentColor() {
		return palette[transparentIndex & 0x000000FF];
	}
}
