/*
 * Software rasterizer that draws 8-bit palette-indexed textures and sprites into an ARGB int
 * buffer and then pushes that buffer into a mutable MIDP Image. renderScene sets the per-frame
 * state. It transforms and projects every grid vertex through the scene camera, then hands each
 * polygon, depth-sorted or in model order, to drawPolygon. drawPolygon clips each triangle against
 * the camera's near plane, rejects back faces, and either flat-fills or texture-maps it; after
 * that it scales and blits the polygon's sprites. Once drawing is done, callers call flush to copy
 * pixels into the image and paint to draw that image on a Graphics. The scratch points, vertices
 * and shades are static and shared by all instances, so renders on different instances must not
 * overlap.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftwareRenderer
{
    /**
     * Current drawing rectangle; every raster method limits its writes to it, and its stride is
     * used as the row length of pixels. Right and bottom are treated as the last drawable column
     * and row.
     */
    private final Rect clip     = new Rect();
    /**
     * Full buffer bounds with stride equal to width; resetClip and the constructor copy the clip
     * from it.
     */
    private final Rect viewport = new Rect();
    /**
     * 256 ARGB colors indexed by an unsigned texel byte; readPalette sets the transparent entry to
     * 0.
     */
    private int[] palette;
    /**
     * Compared as a signed byte directly against texture bytes in blitTexture, so no masking is
     * needed there.
     */
    private byte transparentIndex;
    /**
     * Textures keyed by a CacheKey built from the path's hash, so each texture resource is read
     * once per renderer.
     */
    private final Hashtable modelCache;
    /**
     * Non-null only while renderScene runs, so that drawPolygon can reach the camera.
     */
    private SceneNode scene;
    /**
     * Holds polygons only during a sorted render; each slot is nulled again after drawing.
     */
    private final Widget[] sortBuffer;
    private int sortCount;
    /**
     * Pseudo-random column offsets added at the start of each textured span; indexes wrap with &
     * 0x7F.
     */
    private static final int[] noiseTable = new int[128];
    /**
     * Seeded from the camera frame count at the start of each render and incremented once per
     * drawn span, so the noise shifts from span to span and from frame to frame.
     */
    private int textureOffset       = 0;
    /**
     * Bit 0x1 depth-sorts polygons, 0x2 uses the override texture, 0x4 suppresses sprites unless
     * 0x8 is also set, 0x8 selects flat fills and dot sprites, and 0x10 skips polygon faces.
     */
    private int renderFlags         = 0;
    /**
     * Output of near-plane clipping; one triangle clipped by one plane yields at most four points,
     * and the second fan triangle reuses slots 1 to 3.
     */
    private static final IntPoint2[] clipVertices = {new IntPoint2(), new IntPoint2(), new IntPoint2(), new IntPoint2(), new IntPoint2(), new IntPoint2()};
    /**
     * Per-vertex shades kept parallel to clipVertices.
     */
    private static final ColorEntry[] vertexShades = {new ColorEntry(), new ColorEntry(), new ColorEntry(), new ColorEntry(), new ColorEntry(), new ColorEntry()};
    /**
     * Given the largest sort key so it lands at one end of the sorted order; lastPolygon gets the
     * smallest key and lands at the other end.
     */
    private ActorModel firstPolygon;
    private ActorModel lastPolygon;
    /**
     * Replaces every material's texture while bit 0x2 is set; renderScene nulls it when it
     * finishes.
     */
    private Material overrideTexture;
    private static final IntVector3 scratchPoint1 = new IntVector3();
    private static final IntVector3 scratchPoint2 = new IntVector3();
    private static final IntVector3 scratchPoint3 = new IntVector3();
    private static final IntPoint2 scratchVertex1 = new IntPoint2();
    private static final IntPoint2 scratchVertex2 = new IntPoint2();
    private static final short[] triIndices       = new short[3];
    private static final short[] triShades = new short[3];
    /**
     * Mutable image that flush writes pixels into; graphics draws on the same image.
     */
    private final Image image;
    public final Graphics graphics;
    /**
     * ARGB pixels, row-major, width * height entries, indexed as y * stride + x.
     */
    private final int[] pixels;
    /**
     * Position at which paint places the image.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Reused by fillClipped so that clip tests allocate nothing.
     */
    private final Rect testRect = new Rect();
    
    /**
     * Sizes all buffers from width and height, reads the palette, and fills the shared noise
     * table; the table is static, so each new renderer refills it.
     */
    public SoftwareRenderer(String palettePath, int offsetX, int offsetY, int width, int height, int depth, byte transparentIndex)
    {
        this.viewport.set(0, 0, width, height, width);
        this.clip.copyFrom(this.viewport);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.modelCache = new Hashtable(26);
        this.pixels = new int[width * height];
        // Sorted rendering stores every polygon here, so a model drawn with bit 0x1 may have at
        // most 178 polygons.
        this.sortBuffer = new Widget[178];
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
        // The palette must be in place before any drawing, since every raster path reads colors
        // from it.
        this.readPalette(DataReader.readResource(palettePath));
        // Precomputed offsets used to dither the texture lookup per scanline
        IntPoint2 seed = new IntPoint2();
        for (int i = 0; i < 128; i++)
        {
            // Each call advances the seed, and the seed's x becomes the next table entry.
            MathUtil.nextRandom(seed);
            noiseTable[i] = seed.x;
        }
    }
    
    /**
     * Returns the cached texture for this path when there is one; otherwise it reads the resource,
     * parses the size header, and caches the result under the path's hash key.
     */
    public final Display2 loadTexture(String modelPath)
    {
        CacheKey key = new CacheKey();
        key.set(StringHash.hash(modelPath));
        Display2 cachedModel;
        if (null != (cachedModel = (Display2)this.modelCache.get(key))) {
            return cachedModel;
        }
        // Width and height are big-endian shorts at offsets 5 and 7; pixel data starts at offset 9
        byte[] header;
        // Masking each byte stops sign extension. For example, bytes 0x00 0x40 give width 64, and
        // a high byte of 0x80 gives 0x8000 rather than a negative int before the short cast.
        short width = (short)((((header = DataReader.readResource(modelPath))[5] << 8) & 0xFF00) | (header[6] & 0xFF));
        short height = (short)((((header[7] << 8) & 0xFF00) | (header[8] & 0xFF)));
        Display2 model = new Display2(width, height, header, 9);
        this.modelCache.put(key, model);
        return model;
    }
    
    /**
     * renderScene also nulls the override at the end of every render.
     */
    public final void clearOverrideTexture(Material override)
    {
        this.overrideTexture = null;
    }
    
    /**
     * Expects a header whose byte 5 is zero, followed by 256 RGB triples starting at offset 7.
     * Returns the previous palette, which is null on the first call.
     */
    private int[] readPalette(byte[] paletteData) {
        // Checked before any field changes, so a rejected stream leaves the current palette in
        // place.
        if (paletteData[5] != 0) {
            throw new RuntimeException("Palette data stream specified less than 256 colors");
        }
        final int[] oldPalette = this.palette;
        // The entry holding 0xFF00FF marks the transparent index
        for (int i = 0; i < 768; i += 3) {
            if (16711935 == (((paletteData[7 + i] << 16) & 0xFF0000) | ((paletteData[7 + i + 1] << 8) & 0xFF00) | (paletteData[7 + i + 2] & 0xFF))) {
                this.transparentIndex = (byte)(i / 3);
            }
        }
        this.palette = new int[256];
        for (int j = 0; j < 256; ++j) {
            // Bytes 0x12, 0x34, 0x56 become opaque 0xFF123456.
            this.palette[j] = (0xFF000000 | (paletteData[7 + j * 3] & 0xFF) << 16 | (paletteData[7 + j * 3 + 1] & 0xFF) << 8 | (paletteData[7 + j * 3 + 2] & 0xFF));
        }
        // Zero alpha makes flush, which processes alpha, leave those pixels unchanged in the
        // image.
        this.palette[this.transparentIndex & 0xFF] = 0;
        return oldPalette;
    }
    
    // Narrows the clip to the given rectangle if it lies inside the viewport
    public final boolean fillClipped(int x, int y, int width, int height) {
        // The inclusive comparisons below accept a rectangle whose edges touch the viewport edges.
        this.testRect.set(x, y, width, height, width);
        final Rect viewport = this.viewport;
        final Rect testRect = this.testRect;
        boolean fullyContained;
        if (testRect.left >= viewport.left && testRect.top >= viewport.top) {
            fullyContained = (testRect.right <= viewport.right && testRect.bottom <= viewport.bottom);
        }
        else {
            fullyContained = false;
        }
        if (!fullyContained) {
            return false;
        }
        // The clip keeps the viewport's stride, so row offsets still index the full buffer.
        this.clip.set(x, y, width, height, this.viewport.width);
        return true;
    }
    /**
     * Returns the live rectangle, so changes made by the caller affect later drawing.
     */
    public final Rect getClip()
    {
        return this.clip;
    }
    
    public final Rect getViewport()
    {
        return this.viewport;
    }
    
    public final void resetClip()
    {
        this.clip.copyFrom(this.viewport);
    }
    
    /**
     * Scales the sprite's target texture to width by height using nearest sampling with 16.16
     * fixed-point steps, and skips texels equal to the transparent index. A non-zero width and
     * height are required because they are divisors.
     */
    public final void blitTexture(Renderer sprite, IntPoint2 screenPos, short width, short height)
    {
        byte transparentColor = this.transparentIndex;
        // Texture width 32 drawn 64 wide gives a step of 0x8000, so each screen pixel advances
        // half a texel.
        int stepX = (sprite.target.width << 16) / width;
        int stepY = (sprite.target.height << 16) / height;
        int texX = 0;
        int texY = 0;
        int drawX = screenPos.x;
        int drawY = screenPos.y;
        int drawWidth = width;
        int drawHeight = height;
        if (drawX < this.clip.left) {
            // Returns only when the sprite lies entirely left of the clip; a partly visible sprite
            // is trimmed below.
            if (drawX + drawWidth < this.clip.left) {
                return;
            }
            // For drawX = -3 with a clip left of 0, sampling starts 3 steps into the texture and
            // the width shrinks by 3.
            texX += (this.clip.left - drawX) * stepX;
            drawWidth -= this.clip.left - drawX;
            // Writes the clipped position back into the caller's screenPos.
            drawX = screenPos.x = this.clip.left;
        }
        if (drawY < this.clip.top) {
            if (drawY + drawHeight < this.clip.top) {
                return;
            }
            texY += (this.clip.top - drawY) * stepY;
            drawHeight -= this.clip.top - drawY;
            drawY = screenPos.y = this.clip.top;
        }
        // The clip's right edge is inclusive, hence the -1 and +1.
        if (drawX + drawWidth - 1 > this.clip.right) {
            drawWidth = this.clip.right - drawX + 1;
        }
        if (drawY + drawHeight - 1 > this.clip.bottom) {
            drawHeight = this.clip.bottom - drawY + 1;
        }
        // Added after each row to jump from the end of the drawn span to the same start column on
        // the next row.
        int remainder = this.clip.stride - drawWidth;
        int destIndex = drawY * this.clip.stride + drawX;
        byte[] texture = sprite.target.data;
        int sy = texY;
        while (drawHeight > 0) {
            int sx = texX;
            // Only the integer part of the 16.16 row coordinate selects the texture row.
            final int rowStart = sprite.target.width * (sy >> 16);
            for (int px = drawWidth - 1; px >= 0; --px) {
                final byte index;
                if ((index = texture[rowStart + (sx >> 16)]) != transparentColor) {
                    // & 0xFF turns the signed texel into a palette index from 0 to 255.
                    this.pixels[destIndex] = this.palette[index & 0xFF];
                }
                ++destIndex;
                sx += stepX;
            }
            sy += stepY;
            --drawHeight;
            destIndex += remainder;
        }
    }
    
    /**
     * Sets the frame state, transforms then projects every vertex, draws the polygons, and finally
     * clears the state. bit 0x1 of renderMode draws them back-to-front by view depth; otherwise
     * they are drawn in model order.
     */
    public final void renderScene(SceneNode scene, ActorModel firstTri, ActorModel lastTri, int renderMode)
    {
        // Ties the start of the span noise to the frame count.
        this.textureOffset = scene.camera.frame.count;
        this.firstPolygon = firstTri;
        this.lastPolygon = lastTri;
        this.renderFlags = renderMode;
        this.scene = scene;
        ModelSet model = scene.model;
        SoftwareRenderer self = this;
        CellGrid grid;
        Cell[] rawVertices = (grid = model.grid).vertices;
        IntVector3[] transformedVertices = grid.transformed;
        Camera camera = self.scene.camera;
        for (int i = 0; i < grid.vertices.length; ++i) {
            // Each vertex is first transformed into view space, then projected in place, so
            // transformed holds screen coordinates afterwards. drawPolygon re-transforms vertices
            // from the raw cells when it clips an edge.
            camera.transformVertex(rawVertices[i], transformedVertices[i]);
            camera.projectVertex(transformedVertices[i], transformedVertices[i]);
        }
        final int triangleCount = model.polygons.length;
        if ((self.renderFlags & 0x1) != 0x0) {
            // Depth-sort polygons; the first and last polygons are forced to the ends
            for (int i = 0; i < triangleCount; ++i) {
                final ActorModel triangle = model.polygons[i];
                camera.transformVertex(triangle.center, scratchPoint1);
                ((Widget) triangle).sortKey = -scratchPoint1.z;
                // sortCount starts at zero because it is reset after every sorted render.
                self.sortBuffer[self.sortCount] = triangle;
                final int sortCount = self.sortCount + 1;
                self.sortCount = sortCount;
            }
            // The extreme int keys pin these two polygons to opposite ends of the sorted order
            // whatever their depth.
            if (self.firstPolygon != null) {
                ((Widget) self.firstPolygon).sortKey = Integer.MAX_VALUE;
            }
            if (self.lastPolygon != null) {
                ((Widget) self.lastPolygon).sortKey = Integer.MIN_VALUE;
            }
            MathUtil.sort(0, self.sortCount - 1, self.sortBuffer);
            for (int i = 0; i < self.sortCount; ++i) {
                self.drawPolygon((ActorModel)(self.sortBuffer[i]));
                self.sortBuffer[i] = null;
            }
            self.sortCount = 0;
        }
        else {
            for (int i = 0; i < triangleCount; ++i) {
                self.drawPolygon(model.polygons[i]);
            }
        }
        // Resetting here means every option, including the override texture, must be supplied
        // again for the next render.
        this.firstPolygon = null;
        this.lastPolygon = null;
        this.renderFlags = 0;
        this.scene = null;
        this.overrideTexture = null;
    }
    
    // Fills a band 180 pixels wide starting at x = 0 unless the clip moves the left edge
    public final void fillRect(int color, int x, int y, int width, int height)
    {
        // Right and bottom begin at the band's edges and are pulled in to clip.right + 1 and
        // clip.bottom + 1. For example, with a clip of 10 to 100 by 0 to 50, y = 5 and height 200,
        // rows 5 to 50 and columns 10 to 100 are filled.
        int right = 180;
        int bottom = height;
        // Overlap test between the band (0 to 180 across, 0 to height down) and the clip; with no
        // overlap nothing is written.
        if (0 <= this.clip.right && 180 >= this.clip.left && 0 <= this.clip.bottom && bottom >= this.clip.top) {
            if (0 < this.clip.left) {
                x = this.clip.left;
            }
            if (180 > this.clip.right) {
                right = this.clip.right + 1;
            }
            if (0 < this.clip.top) {
                y = this.clip.top;
            }
            if (bottom > this.clip.bottom) {
                bottom = this.clip.bottom + 1;
            }
            int fillWidth = right - x;
            // Forcing full alpha keeps flush from treating the fill as transparent.
            int fillColor = color | 0xFF000000;
            // Row offsets step by the viewport width, which is the buffer's row length.
            for (int startOffset = y * this.viewport.width + x, endOffset = bottom * this.viewport.width + x; startOffset < endOffset; startOffset += this.viewport.width) {
                for (int pixelOffset = startOffset, rowEnd = startOffset + fillWidth; pixelOffset < rowEnd; ++pixelOffset) {
                    this.pixels[pixelOffset] = fillColor;
                }
            }
        }
    }
    
    /**
     * Copies an ARGB block, alpha included, into the buffer, clipped to the current clip, with no
     * transparency test.
     */
    public final void blitPixels(int[] srcBuffer, int destX, int destY, int srcWidth, int srcHeight) {
        int right = destX + srcWidth;
        int bottom = destY + srcHeight;
        if (destX <= this.clip.right && right >= this.clip.left && destY <= this.clip.bottom && bottom >= this.clip.top) {
            int skipX = 0;
            int skipY = 0;
            if (destX < this.clip.left) {
                // For destX = -4 and a clip left of 0, copying starts 4 pixels into each source
                // row.
                skipX = this.clip.left - destX;
                destX = this.clip.left;
            }
            if (right > this.clip.right) {
                right = this.clip.right + 1;
            }
            if (destY < this.clip.top) {
                skipY = this.clip.top - destY;
                destY = this.clip.top;
            }
            if (bottom > this.clip.bottom) {
                bottom = this.clip.bottom + 1;
            }
            int copyWidth = right - destX;
            int srcIndex;
            // The end index is the first source offset plus one full source row for each visible
            // row.
            final int endIndex = (srcIndex = skipY * srcWidth + skipX) + (bottom - destY) * srcWidth;
            int destIndex = destY * this.viewport.width + destX;
            while (srcIndex < endIndex) {
                System.arraycopy(srcBuffer, srcIndex, this.pixels, destIndex, copyWidth);
                srcIndex += srcWidth;
                destIndex += this.viewport.width;
            }
        }
    }
    
    public final void flush() {
        // With processAlpha set, zero-alpha pixels leave the image's existing content in place.
        this.graphics.drawRGB(this.pixels, 0, this.viewport.width, 0, 0, this.viewport.width, this.viewport.height, true);
    }
    
    public final void paint(Graphics g) {
        // In MIDP an anchor of 0 is treated as top-left.
        g.drawImage(this.image, this.offsetX, this.offsetY, 0);
    }
    
    // Finds the polygon under the probe on the XZ plane and sets the probe's height from its face plane
    public static ActorModel pickPolygon(SceneNode scene, PathProbe ray) {
        // Stays 0 and the method returns null when no triangle contains the probe; otherwise the
        // first match in polygon order wins.
        ray.materialId = 0;
        final ModelSet model;
        final Cell[] cells = (model = scene.model).grid.vertices;
        for (int triangleCount = model.polygons.length, i = 0; i < triangleCount; ++i) {
            final ActorModel triangle = model.polygons[i];
            // A cheap bounding-box test on x and z runs before the per-triangle tests.
            if (ray.position.x <= ((BoundedActorModel) triangle).maxBounds.x && ray.position.x >= ((BoundedActorModel) triangle).minBounds.x && ray.position.z <= ((BoundedActorModel) triangle).maxBounds.z && ray.position.z >= ((BoundedActorModel) triangle).minBounds.z) {
                final int vertexCount = triangle.indexBuffer.indices.length;
                final short[] indices = triangle.indexBuffer.indices;
                for (int j = 0; j < vertexCount; j += 3) {
                    scratchPoint1.set(cells[indices[j]]);
                    scratchPoint2.set(cells[indices[j + 1]]);
                    scratchPoint3.set(cells[indices[j + 2]]);
                    // Three signed-area tests on the XZ plane; the probe must lie on the same side
                    // of every edge, so only one winding matches, and points on an edge pass
                    // because the tests use <=.
                    if ((scratchPoint1.x - scratchPoint3.x) * (ray.position.z - scratchPoint3.z) <= (scratchPoint1.z - scratchPoint3.z) * (ray.position.x - scratchPoint3.x)) {
                        if ((scratchPoint2.x - scratchPoint1.x) * (ray.position.z - scratchPoint1.z) <= (scratchPoint2.z - scratchPoint1.z) * (ray.position.x - scratchPoint1.x)) {
                            if ((scratchPoint3.x - scratchPoint2.x) * (ray.position.z - scratchPoint2.z) <= (scratchPoint3.z - scratchPoint2.z) * (ray.position.x - scratchPoint2.x)) {
                                final short normalIndex = triangle.normalIndices.indices[j / 3];
                                final Cell plane = model.normals.vertices[normalIndex];
                                // With dx and dz taken from vertex 1 to the probe, the plane
                                // through vertex 1 gives y = v1.y + (nx*dx + nz*dz) / ny; a face
                                // with a zero y normal throws on the divide.
                                scratchPoint1.x -= ray.position.x;
                                scratchPoint1.z -= ray.position.z;
                                // Shifting left by 4 before the divide and right by 4 after keeps
                                // four fractional bits through the integer division.
                                ray.position.y = (plane.x * (scratchPoint1.x << 4) + plane.y * (scratchPoint1.y << 4) + plane.z * (scratchPoint1.z << 4));
                                ray.position.y /= plane.y;
                                ray.position.y >>= 4;
                                if (ray.position.y > scratchPoint1.y && ray.position.y > scratchPoint2.y && ray.position.y > scratchPoint3.y) {
                                    // Above all three vertices, the height falls back to their
                                    // mean; for example, vertex heights 0, 3 and 6 give 3.
                                    ray.position.y = (scratchPoint1.y + scratchPoint2.y + scratchPoint3.y) / 3;
                                }
                                ray.normal.set(plane);
                                ray.materialId = triangle.material.id;
                                return triangle;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Draws the polygon's triangles unless bit 0x10 is set, then draws its sprites; sprites are
     * handled even when faces are skipped.
     */
    private final void drawPolygon(ActorModel triangle) {
        if ((this.renderFlags & 0x10) == 0x0) {
            final IntVector3[] transformedVertices = triangle.grid.transformed;
            final Cell[] vertices = triangle.grid.vertices;
            final IndexBuffer mesh = triangle.indexBuffer;
            final Material material = triangle.material;
            Display2 texture = triangle.material.texture;
            final int vertexCount = mesh.count();
            final short[] indices = triIndices;
            final short[] shadeIndices = triShades;
            if ((this.renderFlags & 0x2) != 0x0) {
                // When bit 0x2 is set the override texture must be non-null, or this dereference
                // fails.
                texture = this.overrideTexture.texture;
            }
            final ColorEntry[] materialShades = material.shades.entries;
            for (int i = 0; i < vertexCount; i += 3) {
                System.arraycopy(mesh.indices, i, indices, 0, 3);
                // Shade indices run parallel to the vertex indices, three per triangle.
                System.arraycopy(material.shadeIndices.indices, i, shadeIndices, 0, 3);
                int clipCount = 0;
                boolean clipped = false;
                // Clip each edge against the near plane, producing up to four screen vertices
                for (int v = 0; v < 3; ++v) {
                    final int vNextIndex = ((v + 1 >= 3) ? 0 : (v + 1));
                    // Visibility is tested on the z of the already projected vertex against nearZ.
                    final boolean currentVisible = transformedVertices[indices[v]].z >= this.scene.camera.nearZ;
                    final boolean nextVisible = transformedVertices[indices[vNextIndex]].z >= this.scene.camera.nearZ;
                    if (currentVisible != nextVisible) {
                        final int edgeDeltaZ = transformedVertices[indices[vNextIndex]].z - transformedVertices[indices[v]].z;
                        final int clipDistance = this.scene.camera.nearZ - transformedVertices[indices[v]].z;
                        // The stored vertices are in projected form, so both endpoints are
                        // transformed back to view space before the crossing point is found, and
                        // reprojected once it is computed.
                        this.scene.camera.transformVertex(vertices[indices[v]], transformedVertices[indices[v]]);
                        this.scene.camera.transformVertex(vertices[indices[vNextIndex]], transformedVertices[indices[vNextIndex]]);
                        // Moves along the edge by the fraction clipDistance / edgeDeltaZ of its x
                        // and y extent, which puts the new point at nearZ.
                        final int deltaX = MathUtil.mulDiv(transformedVertices[indices[vNextIndex]].x - transformedVertices[indices[v]].x, clipDistance, edgeDeltaZ);
                        final int deltaY = MathUtil.mulDiv(transformedVertices[indices[vNextIndex]].y - transformedVertices[indices[v]].y, clipDistance, edgeDeltaZ);
                        scratchPoint1.x = deltaX + transformedVertices[indices[v]].x;
                        scratchPoint1.y = deltaY + transformedVertices[indices[v]].y;
                        scratchPoint1.z = this.scene.camera.nearZ;
                        this.scene.camera.projectToScreen(scratchPoint1, clipVertices[clipCount]);
                        this.scene.camera.projectVertex(transformedVertices[indices[v]], transformedVertices[indices[v]]);
                        this.scene.camera.projectVertex(transformedVertices[indices[vNextIndex]], transformedVertices[indices[vNextIndex]]);
                        if ((this.renderFlags & 0x8) == 0x0) {
                            // The shade uses the same fraction, so it matches the new point's
                            // position along the edge.
                            vertexShades[clipCount].shade = (short)(MathUtil.mulDiv(materialShades[shadeIndices[vNextIndex]].shade - materialShades[shadeIndices[v]].shade, clipDistance, edgeDeltaZ) + materialShades[shadeIndices[v]].shade);
                        }
                        clipped = true;
                        ++clipCount;
                    }
                    // Each visible end vertex is added after any crossing point, which keeps the
                    // polygon's vertex order. With one vertex behind the plane this yields 4
                    // points; with two behind, 3.
                    if (nextVisible) {
                        clipVertices[clipCount].x = transformedVertices[indices[vNextIndex]].x;
                        clipVertices[clipCount].y = transformedVertices[indices[vNextIndex]].y;
                        if ((this.renderFlags & 0x8) == 0x0) {
                            vertexShades[clipCount].set(materialShades[shadeIndices[vNextIndex]]);
                        }
                        ++clipCount;
                    }
                }
                // Fewer than three points means the whole triangle lies behind the near plane.
                if (clipCount < 3) {
                    continue;
                }
                // The triangle is kept only if, on each side of the clip, at least one vertex is
                // on the inner side, and the signed area has the accepted winding; zero-area
                // triangles fail the strict test.
                if ((clipVertices[0].x >= this.clip.left || clipVertices[1].x >= this.clip.left || clipVertices[2].x >= this.clip.left) && (clipVertices[0].x <= this.clip.right || clipVertices[1].x <= this.clip.right || clipVertices[2].x <= this.clip.right) && (clipVertices[0].y >= this.clip.top || clipVertices[1].y >= this.clip.top || clipVertices[2].y >= this.clip.top) && (clipVertices[0].y <= this.clip.bottom || clipVertices[1].y <= this.clip.bottom || clipVertices[2].y <= this.clip.bottom) && (clipVertices[0].x - clipVertices[1].x) * (clipVertices[2].y - clipVertices[1].y) < (clipVertices[0].y - clipVertices[1].y) * (clipVertices[2].x - clipVertices[1].x)) {
                    if ((this.renderFlags & 0x8) != 0x0) {
                        // Flat mode colors the face with the texture's first texel. The last
                        // argument shifts span starts one pixel left for triangles that crossed
                        // the near plane.
                        this.fillTriangle(clipVertices, this.palette[texture.data[0] & 0xFF], 0, clipped ? 1 : 0);
                    }
                    else {
                        this.drawTexturedTriangle(clipVertices, vertexShades, texture, 0, clipped ? 1 : 0);
                    }
                }
                if (clipCount > 3) {
                    // Copying point 0 into slot 1 makes slots 1 to 3 the fan triangle 0, 2, 3.
                    clipVertices[1].set(clipVertices[0]);
                    if ((clipVertices[1].x >= this.clip.left || clipVertices[2].x >= this.clip.left || clipVertices[3].x >= this.clip.left) && (clipVertices[1].x <= this.clip.right || clipVertices[2].x <= this.clip.right || clipVertices[3].x <= this.clip.right) && (clipVertices[1].y >= this.clip.top || clipVertices[2].y >= this.clip.top || clipVertices[3].y >= this.clip.top) && (clipVertices[1].y <= this.clip.bottom || clipVertices[2].y <= this.clip.bottom || clipVertices[3].y <= this.clip.bottom) && (clipVertices[1].x - clipVertices[2].x) * (clipVertices[3].y - clipVertices[2].y) < (clipVertices[1].y - clipVertices[2].y) * (clipVertices[3].x - clipVertices[2].x)) {
                        if ((this.renderFlags & 0x8) != 0x0) {
                            this.fillTriangle(clipVertices, this.palette[texture.data[0] & 0xFF], 1, clipped ? 1 : 0);
                        }
                        else {
                            vertexShades[1].set(vertexShades[0]);
                            this.drawTexturedTriangle(clipVertices, vertexShades, texture, 1, clipped ? 1 : 0);
                        }
                    }
                }
            }
        }
        // Sprites are drawn unless bit 0x4 is set without bit 0x8.
        if (triangle.sprites != null && ((this.renderFlags & 0x4) == 0x0 || (this.renderFlags & 0x8) != 0x0)) {
            final IntPoint2 screenPos = scratchVertex1;
            final IntPoint2 placeholderPos = scratchVertex2;
            final int tempCount = triangle.spriteCount;
            final Renderer[] sprites = triangle.sprites;
            final Camera camera = this.scene.camera;
            final int originalNearZ = camera.nearZ;
            // Sprites are projected against their own near distance; both branches below restore
            // the original value.
            camera.nearZ = camera.spriteNearZ;
            for (int i = 0; i < tempCount; ++i) {
                final Renderer sprite = sprites[i];
                camera.transformVertex(sprite.position, sprite.viewPos);
                // The sort key is the negated view depth, used only when the polygon asks for its
                // sprites to be sorted.
                sprite.sortKey = -sprite.viewPos.z;
            }
            // Camera mode 0 selects scaled, anchored sprites; any other mode draws sprites
            // centered.
            final boolean visible = camera.getMode() == '\0';
            if (visible) {
                // Scaled sprites, sized from the projected height of their top edge
                if (triangle.sortSprites) {
                    MathUtil.sort(0, tempCount - 1, triangle.sprites);
                }
                for (int i = 0; i < tempCount; ++i) {
                    final Renderer sprite = triangle.sprites[i];
                    // Sprites with flag 1 are not drawn in this branch.
                    if (sprite.hasFlag(1)) {
                        if (FendaRio.EASports.GameSettings.debugSprites) {
                            continue;
                        }
                    }
                    else {
                        if (!camera.projectToScreen(sprite.viewPos, screenPos)) {
                            continue;
                        }
                        final short hostHeight;
                        final short hostWidth;
                        // The on-screen height is the projected distance from the base to a point
                        // sprite.height above it, and the width follows the aspect ratio. A 16x32
                        // sprite spanning screen y 69 to 100 becomes 32 high and 16 wide.
                        if (sprite.scaleByHeight) {
                            scratchPoint1.set(sprite.position);
                            scratchPoint1.y += sprite.height;
                            camera.transformPoint(scratchPoint1, scratchPoint1);
                            if (!camera.projectToScreen(scratchPoint1, placeholderPos)) {
                                continue;
                            }
                            if ((hostHeight = (short)(screenPos.y - placeholderPos.y + 1)) <= 0) {
                                continue;
                            }
                            if ((hostWidth = (short)(sprite.width * hostHeight / sprite.height)) <= 0) {
                                continue;
                            }
                        }
                        else {
                            // In this branch the vertical span to a point sprite.width above the
                            // base sets the width, and the height follows the aspect ratio.
                            scratchPoint1.set(sprite.position);
                            scratchPoint1.y += sprite.width;
                            camera.transformPoint(scratchPoint1, scratchPoint1);
                            if (!camera.projectToScreen(scratchPoint1, placeholderPos)) {
                                continue;
                            }
                            if ((hostWidth = (short)(screenPos.y - placeholderPos.y + 1)) <= 0) {
                                continue;
                            }
                            if ((hostHeight = (short)(sprite.height * hostWidth / sprite.width)) <= 0) {
                                continue;
                            }
                        }
                        // Anchors are percentages of the drawn size; an anchor of 50 on a 16-pixel
                        // width moves the sprite 8 pixels left.
                        screenPos.x -= hostWidth * sprite.anchor.x / 100;
                        screenPos.y -= hostHeight * sprite.anchor.y / 100;
                        // Only a horizontal rejection happens here; vertical clipping is left to
                        // blitTexture.
                        if ((screenPos.x < camera.screenBounds.left && screenPos.x + hostWidth < camera.screenBounds.left) || (screenPos.x > camera.screenBounds.right && screenPos.x - hostWidth > camera.screenBounds.right)) {
                            continue;
                        }
                        this.blitTexture(sprite, screenPos, hostWidth, hostHeight);
                    }
                }
                camera.nearZ = originalNearZ;
            }
            else {
                // Centered sprites; in flat mode they are drawn as 2x2 dots
                for (int i = 0; i < tempCount; ++i) {
                    final Renderer sprite = sprites[i];
                    if (!sprite.hasFlag(1)) {
                        if (camera.projectToScreen(sprite.viewPos, screenPos)) {
                            // The reference point is sprite.width along x, and the size comes from
                            // the y difference between the two projections.
                            scratchPoint1.set(sprite.position);
                            scratchPoint1.x += sprite.width;
                            camera.transformPoint(scratchPoint1, scratchPoint1);
                            if (!camera.projectToScreen(scratchPoint1, placeholderPos)) {
                                continue;
                            }
                            final short hostHeight = (short)(screenPos.y - placeholderPos.y + 1);
                            final short hostWidth;
                            if ((hostWidth = (short)(sprite.width * hostHeight / sprite.height)) <= 0) {
                                continue;
                            }
                            if (hostHeight <= 0) {
                                continue;
                            }
                            // Halving the size centers the sprite on its projected position.
                            screenPos.x -= hostWidth >> 1;
                            screenPos.y -= hostHeight >> 1;
                            if ((this.renderFlags & 0x8) != 0x0) {
                                // Flat mode draws only flag-2 sprites, as a 2x2 block of the
                                // sprite's color, and only when the whole block lies inside the
                                // clip.
                                if (!sprite.hasFlag(2) || screenPos.x < this.clip.left || screenPos.x + 1 > this.clip.right || screenPos.y < this.clip.top || screenPos.y + 1 > this.clip.bottom) {
                                    continue;
                                }
                                final int offset = screenPos.y * this.clip.stride + screenPos.x;
                                this.pixels[offset] = sprite.getColor();
                                this.pixels[offset + 1] = sprite.getColor();
                                this.pixels[offset + this.clip.stride] = sprite.getColor();
                                this.pixels[offset + this.clip.stride + 1] = sprite.getColor();
                            }
                            else {
                                this.blitTexture(sprite, screenPos, hostWidth, hostHeight);
                            }
                        }
                    }
                }
                camera.nearZ = originalNearZ;
            }
        }
    }
    
    /**
     * Scanline texture mapper. The column tracks screen x at one texel per pixel, starting from a
     * noise offset. The interpolated shade, scaled to texture rows, picks the row. clipCount moves
     * each span's left end that many pixels left.
     */
    private final void drawTexturedTriangle(IntPoint2[] points, ColorEntry[] shades, Display2 texture, int triangleOffset, int clipCount)
    {
        int x1 = points[0 + triangleOffset].x;
        int y1 = points[0 + triangleOffset].y;
        int x2 = points[1 + triangleOffset].x;
        int y2 = points[1 + triangleOffset].y;
        int x3 = points[2 + triangleOffset].x;
        int y3 = points[2 + triangleOffset].y;
        final byte[] textureData = texture.data;
        final short textureWidth = texture.width;
        final short textureHeight = texture.height;
        // Multiplying shades by -(width * height) turns them into row offsets in the texture array
        // before masking.
        final int textureRowStep = textureHeight * -textureWidth;
        int shade1 = shades[0 + triangleOffset].shade * textureRowStep;
        int shade2 = shades[1 + triangleOffset].shade * textureRowStep;
        int shade3 = shades[2 + triangleOffset].shade * textureRowStep;
        // With 16x16 textures, maskX is 0xF00 and maskY is 0xF000 in 8.8 fixed point, so the
        // column and row each stay inside the texture; power-of-two sizes make them wrap.
        final int maskX = textureWidth - 1 << 8;
        final int maskY = (textureHeight - 1) * textureWidth << 8;
        int swapTemp;
        int scanY;
        // Rotate the vertices so that the first one is the topmost
        if (y2 < y1 && y2 <= y3) {
            swapTemp = y1; y1 = y2; y2 = y3; y3 = swapTemp;
            swapTemp = x1; x1 = x2; x2 = x3; x3 = swapTemp;
            swapTemp = shade1; shade1 = shade2; shade2 = shade3; shade3 = swapTemp;
        }
        else if (y3 < y1 && y3 <= y2) {
            swapTemp = y1; y1 = y3; y3 = y2; y2 = swapTemp;
            swapTemp = x1; x1 = x3; x3 = x2; x2 = swapTemp;
            swapTemp = shade1; shade1 = shade3; shade3 = shade2; shade2 = swapTemp;
        }
        // The rows are clamped to the clip's top and bottom before any span is drawn.
        final int endY = (y2 > y3) ? y2 : y3;
        final int startY = (y1 < this.clip.top) ? this.clip.top : y1;
        final int finishY = (endY > this.clip.bottom) ? this.clip.bottom : endY;
        scanY = startY;
        while (scanY <= finishY) {
            int leftX;
            int rightX;
            int leftShade;
            int rightShade;
            // When vertex 2 is above vertex 3, edge 1-3 is the whole left side and the right side
            // bends at y2; otherwise the left side bends at y3.
            if (y2 < y3) {
                leftX = x1; leftShade = shade1;
                if (y3 != y1) {
                    // Each row is interpolated afresh from the vertex, so no error builds up. For
                    // x1 = 10, x3 = 30, y1 = 0, y3 = 20 and row 5, the result is 15.
                    leftX += (x3 - x1) * (scanY - y1) / (y3 - y1);
                    leftShade += (shade3 - shade1) * (scanY - y1) / (y3 - y1);
                }
                if (scanY < y2) {
                    rightX = x1; rightShade = shade1;
                    if (y2 != y1) {
                        rightX += (x2 - x1) * (scanY - y1) / (y2 - y1);
                        rightShade += (shade2 - shade1) * (scanY - y1) / (y2 - y1);
                    }
                }
                else {
                    rightX = x2; rightShade = shade2;
                    if (y3 != y2) {
                        rightX += (x3 - x2) * (scanY - y2) / (y3 - y2);
                        rightShade += (shade3 - shade2) * (scanY - y2) / (y3 - y2);
                    }
                }
            }
            else {
                if (scanY < y3) {
                    leftX = x1; leftShade = shade1;
                    if (y3 != y1) {
                        leftX += (x3 - x1) * (scanY - y1) / (y3 - y1);
                        leftShade += (shade3 - shade1) * (scanY - y1) / (y3 - y1);
                    }
                }
                else {
                    leftX = x3; leftShade = shade3;
                    if (y2 != y3) {
                        leftX += (x2 - x3) * (scanY - y3) / (y2 - y3);
                        leftShade += (shade2 - shade3) * (scanY - y3) / (y2 - y3);
                    }
                }
                rightX = x1; rightShade = shade1;
                if (y2 != y1) {
                    rightX += (x2 - x1) * (scanY - y1) / (y2 - y1);
                    rightShade += (shade2 - shade1) * (scanY - y1) / (y2 - y1);
                }
            }
            final int spanLeftX = leftX - clipCount;
            if (rightX > this.clip.left) {
                if (spanLeftX <= this.clip.right) {
                    if (spanLeftX < rightX) {
                        // The shade step per pixel; the divisor is positive because the span is
                        // non-empty here.
                        final int shadeStepX = (rightShade - leftShade) / (rightX - spanLeftX);
                        int colorOffset = 0;
                        int currentX = spanLeftX;
                        int currentShade = leftShade;
                        if (currentX < this.clip.left) {
                            // Skipping clipped pixels advances the column by 256 per pixel and the
                            // shade by one step per pixel.
                            colorOffset += 256 * (this.clip.left - currentX);
                            currentShade += shadeStepX * (this.clip.left - currentX);
                            currentX = this.clip.left;
                        }
                        if (rightX > this.clip.right) {
                            rightX = this.clip.right + 1;
                        }
                        // The noise is applied per span, and textureOffset advances only for spans
                        // that reach this point.
                        colorOffset += noiseTable[this.textureOffset & 0x7F];
                        ++this.textureOffset;
                        if (currentX < rightX) {
                            final int spanWidth = rightX - currentX;
                            final int bufferStart = scanY * this.clip.stride + currentX;
                            for (int bufferEnd = bufferStart + spanWidth, spanNumber = bufferStart; spanNumber != bufferEnd; ++spanNumber) {
                                // The column bits are combined with the row bits and shifted out
                                // of 8.8 fixed point to index the texture, then the texel goes
                                // through the palette.
                                this.pixels[spanNumber] = this.palette[textureData[(colorOffset & maskX | (currentShade & maskY)) >> 8] & 0xFF];
                                colorOffset += 256;
                                currentShade += shadeStepX;
                            }
                        }
                    }
                }
            }
            ++scanY;
        }
    }
    
    /**
     * Flat scanline fill using the same vertex rotation and edge walk as the texture mapper. The
     * third argument picks the first of the three points, and the fourth moves span starts that
     * many pixels left.
     */
    private final void fillTriangle(IntPoint2[] points, int color, int clipCount, int triangleOffset)
    {
        int x1 = points[0 + clipCount].x;
        int y1 = points[0 + clipCount].y;
        int x2 = points[1 + clipCount].x;
        int y2 = points[1 + clipCount].y;
        int x3 = points[2 + clipCount].x;
        int y3 = points[2 + clipCount].y;
        int swapTemp;
        int scanY;
        // Rotate the vertices so that the first one is the topmost
        if (y2 < y1 && y2 <= y3) {
            swapTemp = y1; y1 = y2; y2 = y3; y3 = swapTemp;
            swapTemp = x1; x1 = x2; x2 = x3; x3 = swapTemp;
        }
        else if (y3 < y1 && y3 <= y2) {
            swapTemp = y1; y1 = y3; y3 = y2; y2 = swapTemp;
            swapTemp = x1; x1 = x3; x3 = x2; x2 = swapTemp;
        }
        final int endY = (y2 > y3) ? y2 : y3;
        final int startY = (y1 < this.clip.top) ? this.clip.top : y1;
        final int finishY = (endY > this.clip.bottom) ? this.clip.bottom : endY;
        scanY = startY;
        while (scanY <= finishY) {
            int leftX;
            int rightX;
            if (y2 < y3) {
                leftX = x1;
                if (y3 != y1) {
                    leftX += (x3 - x1) * (scanY - y1) / (y3 - y1);
                }
                if (scanY < y2) {
                    rightX = x1;
                    if (y2 != y1) {
                        rightX += (x2 - x1) * (scanY - y1) / (y2 - y1);
                    }
                }
                else {
                    rightX = x2;
                    if (y3 != y2) {
                        rightX += (x3 - x2) * (scanY - y2) / (y3 - y2);
                    }
                }
            }
            else {
                if (scanY < y3) {
                    leftX = x1;
                    if (y3 != y1) {
                        leftX += (x3 - x1) * (scanY - y1) / (y3 - y1);
                    }
                }
                else {
                    leftX = x3;
                    if (y2 != y3) {
                        leftX += (x2 - x3) * (scanY - y3) / (y2 - y3);
                    }
                }
                rightX = x1;
                if (y2 != y1) {
                    rightX += (x2 - x1) * (scanY - y1) / (y2 - y1);
                }
            }
            int spanLeftX = leftX - triangleOffset;
            if (rightX > this.clip.left && spanLeftX <= this.clip.right && spanLeftX < rightX) {
                if (spanLeftX < this.clip.left) {
                    spanLeftX = this.clip.left;
                }
                if (rightX > this.clip.right) {
                    rightX = this.clip.right + 1;
                }
                // Checked again because clamping both ends can leave an empty span.
                if (spanLeftX < rightX) {
                    final int spanWidth = rightX - spanLeftX;
                    final int bufferStart = scanY * this.clip.stride + spanLeftX;
                    for (int bufferEnd = bufferStart + spanWidth, spanNumber = bufferStart; spanNumber != bufferEnd; ++spanNumber) {
                        this.pixels[spanNumber] = color;
                    }
                }
            }
            ++scanY;
        }
    }
    
    public final int getTransparentColor() {
        // Because readPalette zeroes the transparent entry, this returns 0 once a palette is
        // loaded.
        return this.palette[this.transparentIndex & 0xFF];
    }
    
    // Fills the whole pixel buffer with the transparent color by doubling copies
    public final int[] clearToTransparent() {
        // The filled prefix doubles each pass, with source and destination never overlapping. For
        // a length of 10, pixels 0-1, 0-3 and 0-7 are filled in turn, and the final copy fills
        // 8-9; the live buffer is returned.
        this.pixels[0] = this.palette[this.transparentIndex & 0xFF];
        int mask = 1;
        do {
            System.arraycopy(this.pixels, 0, this.pixels, mask, mask);
            mask <<= 1;
        } while (this.pixels.length > mask << 1);
        System.arraycopy(this.pixels, 0, this.pixels, mask, this.pixels.length - mask);
        return this.pixels;
    }
}
