/*
 * Loads one course hole from a packed binary file across repeated update calls, then draws it as a
 * tiled background strip, a perspective view from the tee and a small overhead map image. update
 * walks a state machine. It reads the background image, then parses vertices, texture names,
 * terrain-typed polygons, tee and hole positions and tree spots. It splits the polygons into an
 * in-bounds mesh and an out-of-bounds mesh, shades them, drops the tee and hole onto the surface,
 * plants tree sprites and renders the map. drawFrame, the projection helpers, checkBallHit and
 * handleKey then work on that loaded state. Most methods write the same scratch vectors and
 * hitRay, so their calls must not interleave.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HoleView implements SoundPaths {
    /**
     * Renderer that owns the textures, the pixel buffer, the back graphics and the clip rectangle
     * used by every drawing step here.
     */
    public final Renderer palette;
    /**
     * Perspective camera that state 40 places at the tee; drawFrame and tryProject go through it.
     */
    public final Camera camera = new Camera();
    public final Vector3 teePos = new Vector3();
    public final Vector3 holePos = new Vector3();
    /**
     * Hole marker sprite that placeObjects positions at the hole with an 8 by 8 size; nothing here
     * pushes it onto a polygon.
     */
    public final ShotState holeIcon;
    /**
     * Loading step for update: 100 after a full load, -1 after a failure, 0 after reset. It starts
     * at 100, so the first update call on a new instance goes through the reset branch.
     */
    public int state = 100;
    /**
     * On-screen rectangle of the overhead map, set in buildHoleImage; tryProjectWithPalette clips
     * to it.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public GreenView lightDir;
    /**
     * Holder of the in-bounds mesh (terrain types 1 to 13). Drawing, surface queries and the map
     * all use it, so it stays set after fairwayGroup is dropped.
     */
    public StageHolder fairwayMesh;

    /**
     * Fill colors for drawFrame, indexed by terrainId; loadBackground sets ids 0 to 8, one per
     * entry.
     */
    private static final int[] BG_COLORS = {8887986, 8496842, 8496842, 10006214, 2449070, 8496842, 4421302, 12835041, 4484533};
    /**
     * Static, so every instance shares it. It changes only when loadBackground decodes a new
     * image; an unknown prefix gives 0.
     */
    private static byte terrainId = 0;
    /**
     * Largest x or z gap that shadeFaces lets a triangle edge keep before it pulls a vertex in.
     */
    private static final int FAIRWAY_LIMIT = FixedMath.toFixed(38);
    /**
     * Scratch table of distinct face normals that shadeFaces refills for each mesh; at most 350
     * distinct normals get an index.
     */
    private final ShortVec3[] normalPalette = new ShortVec3[350];
    /**
     * Shared ray for surface lookups: callers write offset x and z and read the surface point back
     * from offset after a hit.
     */
    private final PathState hitRay = new PathState();
    private final Material material = new Material();

    /**
     * Meshes built in state 10 and needed only by the shading steps; state 80 drops these
     * references.
     */
    private Mesh fairwayGroup;
    private Mesh roughGroup;
    /**
     * Holder of the out-of-bounds polygons (types 14 to 26); drawFrame renders it before the
     * in-bounds mesh.
     */
    private StageHolder roughMesh;
    private int screenW;
    private int screenH;
    /**
     * Overhead projection used to render the map and to map world points onto it.
     */
    private ScaledPositionMapper viewMatrix = new ScaledPositionMapper();
    /**
     * Polygon the hole landed on in state 40; it carries the hole background and flag sprites as
     * its items.
     */
    private ElementStack hitObject;
    /**
     * Last water (8) or cliff (9) polygon in the file; every in-bounds render call receives it.
     */
    private ElementStack hazardObject;
    private Image bgImage;
    private int bgWidth;
    private ShotState flagSprite;
    private ShotState holeBgSprite;
    /**
     * Tree spots read from the file as x and z, with z stored in Point.y; placeObjects uses them
     * once and clears both arrays.
     */
    private ShotState[] treeSprites;
    private Point[] treePositions;
    /**
     * Hole position raised by 16 units; checkBallHit measures the ball's closest approach against
     * this point.
     */
    private Vector3 lastPos = new Vector3();
    /**
     * Scratch vectors written by most methods, so anything one call leaves in them is lost on the
     * next call.
     */
    private Vector3 tmpVec = new Vector3();
    private Vector3 tmpVec2 = new Vector3();
    private Vector3 tmpVec3 = new Vector3();
    private Vector3 centroid = new Vector3();
    /**
     * Holds the projection numerator in x and its denominator in y inside checkBallHit.
     */
    private Point tmpParam = new Point();
    private static String terrainPrefix;

    // Static hole image overlay
    private static Image holeImage;
    /**
     * Place and size of the map image on screen, -1 while buildHoleImage measures them; static, so
     * paintHole needs no instance.
     */
    private static int imgX, imgY, imgW, imgH;

    /**
     * Preloads the terrain textures and fills the normal scratch table with reusable entries, so
     * shadeFaces never allocates them. Also creates the flag, hole background and hole icon
     * sprites once; placeObjects only re-aims them for each hole.
     */
    public HoleView(int centerX, int centerY, int castPower, int aimWidth) {
        this.palette = new Renderer("default.pal");

        // Fixed pixel-buffer size that buildHoleImage walks and drawFrame fills and tiles across.
        this.screenW = 240;
        this.screenH = 260;
        int i = 0;

        while (i < this.normalPalette.length) {
            this.normalPalette[i] = new ShortVec3();
            i++;
        }

        this.palette.loadTexture("tree0.raw");
        this.palette.loadTexture("cliff.raw");
        this.palette.loadTexture("fairway_a.raw");
        this.palette.loadTexture("rough.raw");
        this.palette.loadTexture("sandtrap.raw");
        this.palette.loadTexture("sandtrap_outer.raw");
        this.palette.loadTexture("tee.raw");
        this.palette.loadTexture("trees.raw");
        this.palette.loadTexture("water.raw");
        this.palette.loadTexture("path.raw");

        RawImage noLightTex = this.palette.loadTexture("nolight.raw");
        RawImage flagTex = this.palette.loadTexture("flag3d.raw");
        RawImage holeBgTex = this.palette.loadTexture("holebg.raw");
        RawImage holeIconTex = this.palette.loadTexture("hole2d.raw");

        this.flagSprite = new ShotState(flagTex);
        this.holeBgSprite = new ShotState(holeBgTex);
        this.holeIcon = new ShotState(holeIconTex);
        this.material.setOwner(noLightTex);
    }

    /**
     * dir and fileName locate both the hole file and, through loadBackground, its background.
     * hitPow selects one of three tee and hole position pairs, and any value above 2 acts as 2.
     * Returns the state after this step.
     */
    public final int update(String dir, String fileName, int hitPow) {
        // One loading step per call: 100 -> 5 -> 10 -> 20 -> 30 -> 40 -> 50 -> 60 -> 80 -> 100.
        // State 100 resets and starts again, so calling once more after 100 is returned throws
        // away the loaded hole. A failure sets -1; the check at the end resets the data and keeps
        // -1 for the caller.
        switch (this.state) {
            // 0, left by reset, shares the background step with 5.
            case 0:
            case 5:
                if (!this.loadBackground(dir, fileName)) {
                    this.state = -1;
                } else {
                    this.state = 10;
                }
                break;

            case 10:
                int workPower = hitPow;
                int i = 0;
                short[] v = {0, 0, 0};
                this.fairwayMesh = new StageHolder();
                this.roughMesh = new StageHolder();

                String prefix;
                // A null or empty dir means the file name is used as it stands.
                if (dir == null || dir.length() == 0) {
                    prefix = "";
                } else {
                    prefix = dir + "/";
                }

                String fullPath = prefix + fileName;
                // The whole hole file is read into one buffer, and each field below is read by
                // advancing i through it.
                byte[] buf = Storage.loadFromPath(fullPath);
                // The first three bytes must equal a fixed tag. If they don't, nothing is parsed
                // and the state check after this block decides the result.
                if (buf[0] == 72 && buf[1] == 71 && buf[2] == 79) {
                    i += 3; // skip geometry tag

                    // Counts are unsigned 16-bit little-endian: bytes 0x2C, 0x01 give 300.
                    int vertexCount = (buf[3] & 255) | ((buf[4] & 255) << 8);
                    i += 2;

                    Geometry geometry = new Geometry(vertexCount);

                    if (vertexCount < 3) {
                        throw new RuntimeException("Vertex list has less than 3 vertices");
                    }

                    // --- Vertices ---
                    for (int n = 0; n < vertexCount; n++) {
                        // Each coordinate is a signed 16-bit little-endian value. The low byte
                        // goes to bits 16 to 23 and the high byte to bits 24 to 31, and the shift
                        // right by 16 then sign-extends it: bytes 0x10, 0xFF give 0xFF10, which is
                        // -240.
                        v[0] = (short) (((buf[i] & 255) << 16 | (buf[i + 1] & 255) << 24) >> 16);
                        v[1] = (short) (((buf[i + 2] & 255) << 16 | (buf[i + 3] & 255) << 24) >> 16);
                        v[2] = (short) (((buf[i + 4] & 255) << 16 | (buf[i + 5] & 255) << 24) >> 16);
                        i += 6;
                        geometry.setVertex(n, v[0], v[1], v[2]);
                    }

                    // --- Palette ---
                    int textureCount = (buf[i] & 255) | ((buf[i + 1] & 255) << 8);
                    i += 2;
                    RawImage[] images = new RawImage[textureCount];
                    String[] paletteIds = new String[textureCount];

                    for (int j = 0; j < textureCount; j++) {
                        byte nameLength = buf[i];
                        ++i;
                        paletteIds[j] = new String(buf, i, nameLength);
                        i += nameLength;

                        String filename;
                        // Some names reuse another texture file. An out_ prefix is stripped only
                        // after .raw is added, so out_rough loads rough.raw while paletteIds keeps
                        // out_rough for the terrain lookup below.
                        if (paletteIds[j].equals("green") || paletteIds[j].equals("fakegreen")) {
                            filename = "tee.raw";
                        } else if (paletteIds[j].equals("desert")) {
                            filename = "sandtrap.raw";
                        } else {
                            filename = paletteIds[j] + ".raw";
                        }

                        if (filename.startsWith("out_")) {
                            filename = filename.substring(4, filename.length());
                        }

                        images[j] = this.palette.loadTexture(filename);
                    }

                    // --- Polygons ---
                    int numPolys = (buf[i] & 255) | ((buf[i + 1] & 255) << 8);
                    i += 2;

                    int fairwayCount = 0;
                    int roughCount = 0;
                    Vector polys = new Vector(numPolys);

                    for (int p = 0; p < numPolys; p++) {
                        Material material = null;
                        ShortArray indices = null;

                        // Polygon record: a one-byte palette index, a 16-bit triangle count, then
                        // the packed triangle indices.
                        byte terrainIndex = buf[i];
                        ++i;
                        int collisionTypeId = 0;
                        // The 13 in-bounds names map to types 1 to 13 and their out_ forms to 14
                        // to 26; any other name leaves 0 and throws below.
                        String terrain = paletteIds[terrainIndex];
                        if (terrain.equals("fairway_a")) {
                            collisionTypeId = 2;
                        } else if (terrain.equals("water")) {
                            collisionTypeId = 8;
                        } else if (terrain.equals("trees")) {
                            collisionTypeId = 7;
                        } else if (terrain.equals("green")) {
                            collisionTypeId = 3;
                        } else if (terrain.equals("sandtrap")) {
                            collisionTypeId = 5;
                        } else if (terrain.equals("sandtrap_outer")) {
                            collisionTypeId = 6;
                        } else if (terrain.equals("rough")) {
                            collisionTypeId = 4;
                        } else if (terrain.equals("tee")) {
                            collisionTypeId = 1;
                        } else if (terrain.equals("cliff")) {
                            collisionTypeId = 9;
                        } else if (terrain.equals("desert")) {
                            collisionTypeId = 10;
                        } else if (terrain.equals("fakegreen")) {
                            collisionTypeId = 11;
                        } else if (terrain.equals("path")) {
                            collisionTypeId = 12;
                        } else if (terrain.equals("grasspath")) {
                            collisionTypeId = 13;
                        } else
                            // out-of-bounds variants
                            if (terrain.equals("out_fairway_a")) {
                                collisionTypeId = 15;
                            } else if (terrain.equals("out_water")) {
                                collisionTypeId = 21;
                            } else if (terrain.equals("out_trees")) {
                                collisionTypeId = 20;
                            } else if (terrain.equals("out_green")) {
                                collisionTypeId = 16;
                            } else if (terrain.equals("out_sandtrap")) {
                                collisionTypeId = 18;
                            } else if (terrain.equals("out_sandtrap_outer")) {
                                collisionTypeId = 19;
                            } else if (terrain.equals("out_rough")) {
                                collisionTypeId = 17;
                            } else if (terrain.equals("out_tee")) {
                                collisionTypeId = 14;
                            } else if (terrain.equals("out_cliff")) {
                                collisionTypeId = 22;
                            } else if (terrain.equals("out_desert")) {
                                collisionTypeId = 23;
                            } else if (terrain.equals("out_fakegreen")) {
                                collisionTypeId = 24;
                            } else if (terrain.equals("out_path")) {
                                collisionTypeId = 25;
                            } else if (terrain.equals("out_grasspath")) {
                                collisionTypeId = 26;
                            }

                        if (collisionTypeId == 0) {
                            throw new RuntimeException("Null terrain in 3d data");
                        }

                        int triCount = (buf[i] & 255) | ((buf[i + 1] & 255) << 8);
                        i += 2;

                        // A polygon with no triangles keeps a null material and index list, and
                        // the ElementStack constructor below then throws on the null list.
                        if (triCount > 0) {
                            material = new Material();
                            material.setKind((byte) collisionTypeId);
                            material.setOwner(images[terrainIndex]);
                            indices = new ShortArray(triCount * 3);
                        }

                        for (int k = 0; k < triCount; k++) {
                            short v0;
                            short v1;
                            short v2;
                            // Index packing depends on the vertex count. Up to 256 vertices, three
                            // bytes. Up to 512, three low bytes plus a fourth whose bits 0, 1 and
                            // 2 give bit 8 of each index. Up to 1024, the fourth byte holds two
                            // high bits per index. With 400 vertices, bytes 5, 16, 32, 3 give
                            // indices 261, 272 and 32.
                            if (vertexCount <= 256) {
                                v0 = (short) (buf[i] & 255);
                                v1 = (short) (buf[i + 1] & 255);
                                v2 = (short) (buf[i + 2] & 255);
                                i += 3;
                            } else if (vertexCount <= 512) {
                                v0 = (short) ((buf[i] & 255) | ((buf[i + 3] & 1) << 8));
                                v1 = (short) ((buf[i + 1] & 255) | ((buf[i + 3] & 2) << 7));
                                v2 = (short) ((buf[i + 2] & 255) | ((buf[i + 3] & 4) << 6));
                                i += 4;
                            } else {
                                if (vertexCount > 1024) {
                                    throw new RuntimeException("Out of range vertex count!");
                                }

                                v0 = (short) ((buf[i] & 255) | ((buf[i + 3] & 3) << 8));
                                v1 = (short) ((buf[i + 1] & 255) | ((buf[i + 3] & 12) << 6));
                                v2 = (short) ((buf[i + 2] & 255) | ((buf[i + 3] & 48) << 4));
                                i += 4;
                            }

                            indices.setValue(k * 3, v0);
                            indices.setValue((k * 3) + 1, v1);
                            indices.setValue((k * 3) + 2, v2);
                        }

                        ElementStack polygon = new ElementStack(geometry, indices, material);

                        // cliff or water
                        if (collisionTypeId == 9 || collisionTypeId == 8) {
                            this.hazardObject = polygon;
                        }

                        polys.addElement(polygon);
                        // Counting pass: types 1 to 13 count toward the fairway mesh and 14 to 26
                        // toward the rough mesh, so each Mesh below is created with the slot count
                        // it needs.
                        if (collisionTypeId != 1 && collisionTypeId != 2 && collisionTypeId != 3 && collisionTypeId != 4 && collisionTypeId != 5 && collisionTypeId != 6 && collisionTypeId != 7 && collisionTypeId != 8 && collisionTypeId != 9 && collisionTypeId != 10 && collisionTypeId != 11 && collisionTypeId != 12 && collisionTypeId != 13) {
                            roughCount++;
                        } else {
                            fairwayCount++;
                        }
                    }

                    Mesh fairway = new Mesh(geometry, fairwayCount);
                    Mesh rough = new Mesh(geometry, roughCount);

                    // Second pass fills the two meshes by the same type rule, using the kind
                    // stored on each polygon's material.
                    for (int n = 0; n < polys.size(); ++n) {
                        ElementStack p = (ElementStack) polys.elementAt(n);
                        byte type = p.getFactory().getKind();
                        if (type != 1 && type != 2 && type != 3 && type != 4 && type != 5 && type != 6 && type != 7 && type != 8 && type != 9 && type != 10 && type != 11 && type != 12 && type != 13) {
                            rough.addSlot(p);
                        } else {
                            fairway.addSlot(p);
                        }
                    }

                    if (null != this.hazardObject) {
                        fairway.addSlot(this.hazardObject);
                    }

                    // Only the fairway mesh gets its bounds rebuilt.
                    fairway.rebuildBounds();
                    this.fairwayGroup = fairway;
                    this.roughGroup = rough;
                    this.fairwayMesh.setModel(fairway);
                    this.roughMesh.setModel(rough);

                    // After the polygons come six four-byte records: three tee x,z pairs, then
                    // three hole x,z pairs, each coordinate a signed 16-bit value. With hitPow 1
                    // the tee is read at i+4 and the hole at i+16. y is not in the file; state 40
                    // fills it from the surface.
                    if (workPower > 2) {
                        workPower = 2;
                    }

                    this.teePos.x = (buf[i + (workPower << 2)] & 255) << 16 | (buf[i + (workPower << 2) + 1] & 255) << 24;
                    this.teePos.x >>= 16;
                    this.teePos.z = (buf[i + (workPower << 2) + 2] & 255) << 16 | (buf[i + (workPower << 2) + 3] & 255) << 24;
                    this.teePos.z >>= 16;
                    this.holePos.x = (buf[i + (3 + workPower << 2)] & 255) << 16 | (buf[i + (3 + workPower << 2) + 1] & 255) << 24;
                    this.holePos.x >>= 16;
                    this.holePos.z = (buf[i + (3 + workPower << 2) + 2] & 255) << 16 | (buf[i + (3 + workPower << 2) + 3] & 255) << 24;
                    this.holePos.z >>= 16;
                    i += 6 << 2;

                    // Tree count is one unsigned byte capped at 128. Any spots past the cap stay
                    // unread, which does no harm since nothing after them is parsed.
                    int numTrees = buf[i] & 255;
                    ++i;
                    if (numTrees > 0) {
                        if (numTrees > 128) {
                            numTrees = 128;
                        }

                        this.treeSprites = new ShotState[numTrees];
                        this.treePositions = new Point[numTrees];

                        for (int t = 0; t < numTrees; ++t) {
                            this.treePositions[t] = new Point();
                            this.treePositions[t].x = (buf[i] & 255) << 16 | (buf[i + 1] & 255) << 24;
                            this.treePositions[t].x >>= 16;
                            this.treePositions[t].y = (buf[i + 2] & 255) << 16 | (buf[i + 3] & 255) << 24;
                            this.treePositions[t].y >>= 16;
                            i += 4;
                        }
                    }
                }

                // A parse that built no fairway group ends in -1.
                this.state = this.fairwayGroup != null ? 20 : -1;
                break;

            case 20:
                // Face normals must come before vertex colors, because computeVertexColors reads
                // the normal palette and the per-triangle indices that shadeFaces stores on each
                // mesh.
                this.shadeFaces(this.fairwayGroup);
                this.shadeFaces(this.roughGroup);
                this.state = 30;
                break;

            case 30:
                computeVertexColors(this.fairwayGroup);
                computeVertexColors(this.roughGroup);
                this.state = 40;
                break;

            case 40:
                // Drops the hole onto the in-bounds surface. The polygon hit gets room for two
                // items, the hole background and flag pushed in placeObjects. With no hit,
                // hitObject stays null and state 50 fails.
                this.hitRay.offset.copyFrom(this.holePos);
                this.hitObject = Renderer.intersectPolygon(this.fairwayMesh, this.hitRay);
                if (this.hitObject != null) {
                    this.holePos.copyFrom(this.hitRay.offset);
                    this.hitObject.setCapacity(2, false);
                }

                // The tee is dropped the same way; if nothing is hit it keeps y from before.
                this.hitRay.offset.copyFrom(this.teePos);
                if (this.findSurface(this.hitRay) != null) {
                    this.teePos.copyFrom(this.hitRay.offset);
                }

                this.lastPos.copyFrom(this.holePos);
                this.lastPos.y += 16;
                // Both holders are pointed at the perspective camera, which then sits at the tee,
                // converted with toFixed4, with zero pitch.
                this.fairwayMesh.setView(this.camera);
                this.roughMesh.setView(this.camera);
                this.camera.setViewport(this.palette.getClipRect(), this.palette.getClipRect().height * 3 / 2, this.palette.getClipRect().height);
                this.camera.setPosition(FixedMath.toFixed4(this.teePos.x), FixedMath.toFixed4(this.teePos.y), FixedMath.toFixed4(this.teePos.z));
                this.camera.setNearClip(FixedMath.toFixed(1));
                this.camera.setFarClip(FixedMath.toFixed(1));

                // yaw from tee towards hole
                int lookYaw = FixedMath.atan2Degrees(this.holePos.x - this.teePos.x, this.holePos.z - this.teePos.z);
                this.camera.setAngles(lookYaw, 0);
                this.state = 50;
                break;

            case 50:
                // placeObjects needs the hitObject found in state 40.
                this.state = this.placeObjects() ? 60 : -1;
                break;

            case 60:
                // Switches fairwayMesh to the overhead view; drawFrame switches it back each
                // frame.
                buildHoleImage();
                this.state = 80;
                break;

            case 80:
                // free loading structures
                fairwayGroup = null;
                roughGroup = null;
                this.state = 100;
                break;

            case 100:
                this.reset();
                this.state = 5;
                break;
        }

        // A failure resets the loaded data and keeps -1 for the caller.
        if (-1 == this.state) {
            this.reset();
            this.state = -1;
        }

        return this.state;
    }

    /**
     * Sends a world point through the perspective camera: tmpVec receives the view-space point and
     * screenPos the pixel. On false, screenPos holds whatever projectToScreen left there.
     */
    public final boolean tryProject(Vector3 worldPos, Point screenPos) {
        this.camera.worldToView(worldPos, this.tmpVec);
        if (this.camera.projectToScreen(this.tmpVec, screenPos)) {
            screenPos.x = screenPos.x;
            screenPos.y = screenPos.y;
            return true;
        }

        return false;
    }

    /**
     * Projects like tryProject, but with the camera transform written out inline. It subtracts the
     * camera origin, rotates by the yaw sine and cosine about the vertical axis, negates y, then
     * rotates by pitch, shifting products right by 4 to drop the fixed-point scale. It overwrites
     * the camera's own localPoint and viewPoint fields as well as tmpVec.
     */
    public final boolean tryProjectInverse(Vector3 worldPos, Point screenPos) {
        final Camera cam = this.camera;
        // inlined world-to-view transform
        final Vector3 localPoint = cam.localPoint;
        localPoint.x = worldPos.x - cam.origin.x;
        localPoint.y = worldPos.y - cam.origin.y;
        localPoint.z = worldPos.z - cam.origin.z;

        final Vector3 viewPoint = cam.viewPoint;
        viewPoint.x = (cam.cosYaw * localPoint.x - cam.sinYaw * localPoint.z) >> 4;
        viewPoint.y = -localPoint.y;
        viewPoint.z = (cam.sinYaw * localPoint.x + cam.cosYaw * localPoint.z) >> 4;
        final Vector3 result;
        result = this.tmpVec;
        result.x = viewPoint.x;
        result.y = (cam.cosPitch * viewPoint.y - ((cam.sinPitch * viewPoint.z) >> 4)) >> 4;
        result.z = (cam.sinPitch * viewPoint.y + ((cam.cosPitch * viewPoint.z) >> 4)) >> 4;

        if (!this.camera.projectToScreen(this.tmpVec, screenPos)) {
            return false;
        }
        screenPos.x = screenPos.x;
        screenPos.y = screenPos.y;
        return true;
    }

    /**
     * Maps a world point onto the overhead map through viewMatrix, with the renderer clipped to
     * the map rectangle while projecting; both return paths reset the clip.
     */
    public final boolean tryProjectWithPalette(Vector3 worldPos, Point screenPos) {
        this.palette.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        this.viewMatrix.worldToView(worldPos, this.tmpVec);
        if (this.viewMatrix.projectToPoint(this.tmpVec, screenPos)) {
            this.palette.resetClip();
            screenPos.x = screenPos.x;
            screenPos.y = screenPos.y;
            return true;
        }

        this.palette.resetClip();
        return false;
    }

    /**
     * Casts against the in-bounds mesh only. It returns the polygon hit or null, and the callers
     * here read the surface point from pathState.offset.
     */
    public final ElementStack findSurface(PathState pathState) {
        return Renderer.intersectPolygon(this.fairwayMesh, pathState);
    }

    /**
     * Drops the per-hole references and sets state 0. fairwayGroup, roughGroup, the static map
     * image and the sprites are kept. The next update call loads a background again, since 0
     * shares its branch with 5.
     */
    final void reset() {
        this.state = 0;
        this.treePositions = null;
        this.treeSprites = null;
        this.hitObject = null;
        this.hazardObject = null;
        this.fairwayMesh = null;
        this.roughMesh = null;
        this.bgImage = null;
    }


    /**
     * Gives every triangle of the mesh an index into a table of distinct unit normals, stores
     * those indices as each polygon's selected layout, and stores the table as the mesh's handler
     * palette.
     */
    private final void shadeFaces(Mesh mesh) {
        Vector3 normal = new Vector3();
        ShortVec3 faceNormal = new ShortVec3();
        Vector3 edgeA = new Vector3();
        Vector3 edgeB = new Vector3();
        int normalCount = 0;
        Geometry geometry = mesh.getSource();

        for (int p = 0; p < mesh.getSlotCount(); ++p) {
            ElementStack polygon = mesh.getSlot(p);
            ShortArray polyVertices = polygon.getLayout();
            int triCount = polyVertices.size() / 3;
            ShortArray shorts = new ShortArray(triCount);

            for (int tri = 0; tri < triCount; ++tri) {
                this.tmpVec.copyFromPos(geometry.getVertex(polyVertices.getValue(tri * 3)));
                this.tmpVec2.copyFromPos(geometry.getVertex(polyVertices.getValue((tri * 3) + 1)));
                this.tmpVec3.copyFromPos(geometry.getVertex(polyVertices.getValue((tri * 3) + 2)));

                // Each loop moves one vertex to the midpoint with the next vertex until their x
                // and z gaps are within FAIRWAY_LIMIT. The vertex stays on the edge line, so the
                // triangle's plane, and therefore its normal direction, is kept up to rounding,
                // while the smaller edges keep the cross-product terms small. A gap of five limits
                // becomes 2.5, 1.25, then 0.625 limits after three halvings.
                while (Math.abs(this.tmpVec.x - this.tmpVec2.x) > FAIRWAY_LIMIT || Math.abs(this.tmpVec.z - this.tmpVec2.z) > FAIRWAY_LIMIT) {
                    this.tmpVec.x = this.tmpVec.x + this.tmpVec2.x >> 1;
                    this.tmpVec.y = this.tmpVec.y + this.tmpVec2.y >> 1;
                    this.tmpVec.z = this.tmpVec.z + this.tmpVec2.z >> 1;
                }

                while (Math.abs(this.tmpVec2.x - this.tmpVec3.x) > FAIRWAY_LIMIT || Math.abs(this.tmpVec2.z - this.tmpVec3.z) > FAIRWAY_LIMIT) {
                    this.tmpVec2.x = this.tmpVec2.x + this.tmpVec3.x >> 1;
                    this.tmpVec2.y = this.tmpVec2.y + this.tmpVec3.y >> 1;
                    this.tmpVec2.z = this.tmpVec2.z + this.tmpVec3.z >> 1;
                }

                while (Math.abs(this.tmpVec3.x - this.tmpVec.x) > FAIRWAY_LIMIT || Math.abs(this.tmpVec3.z - this.tmpVec.z) > FAIRWAY_LIMIT) {
                    this.tmpVec3.x = this.tmpVec3.x + this.tmpVec.x >> 1;
                    this.tmpVec3.y = this.tmpVec3.y + this.tmpVec.y >> 1;
                    this.tmpVec3.z = this.tmpVec3.z + this.tmpVec.z >> 1;
                }

                // Calculate face normal to compute lighting intensity
                edgeA.copyFrom(this.tmpVec3);
                edgeB.copyFrom(this.tmpVec);
                edgeA.subtract(this.tmpVec2);
                edgeB.subtract(this.tmpVec2);
                // Cross product of the edges v3-v2 and v1-v2, each term shifted right by 3 to
                // reduce its size before squaring.
                normal.x = (edgeA.y * edgeB.z - edgeA.z * edgeB.y) >> 3;
                normal.y = (edgeA.z * edgeB.x - edgeA.x * edgeB.z) >> 3;
                normal.z = (edgeA.x * edgeB.y - edgeA.y * edgeB.x) >> 3;
                int length = FixedMath.sqrt1024(normal.x * normal.x + normal.y * normal.y + normal.z * normal.z);

                // Adding one to the length keeps each scaled component below 8192 in magnitude. A
                // degenerate triangle with zero length gets the fixed normal (0, 255, 0).
                if (length > 0) {
                    ++length;
                    faceNormal.x = (short) ((normal.x << 13) / length);
                    faceNormal.y = (short) ((normal.y << 13) / length);
                    faceNormal.z = (short) ((normal.z << 13) / length);
                } else {
                    faceNormal.x = 0;
                    faceNormal.y = 255;
                    faceNormal.z = 0;
                }

                // Check if color entry already exists in palette
                int n;
                for (n = 0; n < normalCount; ++n) {
                    ShortVec3 existing = this.normalPalette[n];
                    boolean same = existing.x == faceNormal.x && existing.y == faceNormal.y && existing.z == faceNormal.z;

                    if (same) {
                        shorts.setValue(tri, (short) n);
                        break;
                    }
                }

                // A new normal is stored only while the table has room; after 350 distinct
                // normals, an unmatched triangle gets no index written.
                if (n >= normalCount && normalCount < this.normalPalette.length) {
                    ShortVec3 entry = this.normalPalette[normalCount];
                    entry.set(faceNormal);
                    shorts.setValue(tri, (short) normalCount);
                    ++normalCount;
                }
            }

            polygon.setSelectedLayout(shorts);
        }

        // The normals are copied into a Palette sized to the count, which is why normalPalette can
        // be refilled for the next mesh.
        Palette normals = new Palette(normalCount);
        for (int n = 0; n < normals.size(); ++n) {
            ShortVec3 entry = this.normalPalette[n];
            normals.set(n, entry.x, entry.y, entry.z);
        }
        mesh.setHandler(normals);
    }

    /**
     * Builds one shade value per vertex from the normals of every triangle that uses it, then
     * binds that per-vertex table to each polygon's material together with the polygon's indices.
     * shadeFaces must have run on the mesh first.
     */
    private static void computeVertexColors(Mesh mesh) {
        int vertices = mesh.getSource().size();
        PaletteBuilder pal = new PaletteBuilder(vertices);
        ShortPoint sp = new ShortPoint((byte) 0);
        Palette cPal = mesh.getHandler();

        // Every vertex scans every triangle of every polygon, so the cost grows with vertices
        // times triangles.
        for (int i = 0; i < vertices; i++) {
            sp.x = 0;
            int shadeSum = 0;
            int hits = 0;
            for (int pid = 0; pid < mesh.getSlotCount(); pid++) {
                ElementStack polygon = mesh.getSlot(pid);
                ShortArray layout = polygon.getLayout();
                ShortArray selected = polygon.getSelectedLayout();

                for (int tri = 0; tri < layout.size(); tri += 3) {
                    if (layout.getValue(tri) == i || layout.getValue(tri + 1) == i || layout.getValue(tri + 2) == i) {
                        shadeSum += cPal.get(selected.getValue(tri / 3)).z;
                        hits++;
                    }
                }
            }

            // Shade is 100 minus three times the mean z of the adjoining normals, clamped to
            // 8..248: a mean z of 10 gives 70. A vertex that no triangle uses keeps 0 and ends at
            // 8.
            if (hits > 0) {
                shadeSum = 100 - shadeSum * 3 / hits;
            }
            if (shadeSum < 8) {
                shadeSum = 8;
            }

            if (shadeSum > 248) {
                shadeSum = 248;
            }

            sp.y = (short) shadeSum;
            pal.setPoint(i, sp.x, sp.y);
        }

        // The whole geometry's per-vertex table is bound to each polygon of this mesh.
        for (int i = 0; i < mesh.getSlotCount(); i++) {
            ElementStack polygon = mesh.getSlot(i);
            ShortArray indices = polygon.getLayout();
            polygon.getFactory().bind(pal, indices);
        }
    }

    /**
     * Plants tree sprites and puts the flag and hole sprites at the hole. Returns false if the
     * hole found no surface, the mesh is missing or the tree texture fails to load.
     */
    private final boolean placeObjects() {
        if (this.fairwayMesh == null || this.hitObject == null) {
            return false;
        }

        Mesh mesh = this.fairwayMesh.getModel();
        if (null == mesh) {
            return false;
        }

        RawImage[] trees = new RawImage[1];
        Geometry geometry = mesh.getSource();
        Point rng = new Point();
        // The random sequence is seeded with the vertex count, so the same hole file gives the
        // same tree sizes each time; nextLcgState advances the state and the code reads its output
        // from rng.x.
        rng.y = geometry.size();

        for (int p = 0; p < mesh.getSlotCount(); ++p) {
            ElementStack polygon = mesh.getSlot(p);
            byte polyFactoryId = polygon.getFactory().getKind();
            // Tree-terrain polygons (type 7) get one tree at the centroid of each triangle, and
            // the polygon's item capacity is set to its triangle count.
            if (polyFactoryId == 7) {
                ShortArray polyVertices = polygon.getLayout();
                int vertices = polyVertices.size();
                polygon.setCapacity(vertices / 3, true);

                for (int t = 0; t < vertices; t += 3) {
                    // The tree texture is fetched on first need; if it can't load, placement stops
                    // and loading fails.
                    if (null == trees[0]) {
                        String treeFile = "tree" + 0 + ".raw";
                        trees[0] = this.palette.loadTexture(treeFile);
                        if (null == trees[0]) {
                            return false;
                        }
                    }

                    RawImage treeTex = trees[0];
                    this.tmpVec.copyFromPos(geometry.getVertex(polyVertices.getValue(t)));
                    this.tmpVec2.copyFromPos(geometry.getVertex(polyVertices.getValue(t + 1)));
                    this.tmpVec3.copyFromPos(geometry.getVertex(polyVertices.getValue(t + 2)));
                    this.centroid.x = (this.tmpVec.x + this.tmpVec2.x + this.tmpVec3.x) / 3;
                    this.centroid.y = (this.tmpVec.y + this.tmpVec2.y + this.tmpVec3.y) / 3;
                    this.centroid.z = (this.tmpVec.z + this.tmpVec2.z + this.tmpVec3.z) / 3;
                    // Height is 10 fixed units plus rng.x % toFixed(4), width 7 plus rng.x %
                    // toFixed(1); with Java's % the offset takes the sign of rng.x.
                    FixedMath.nextLcgState(rng);
                    int treeHeight = FixedMath.toFixed(10) + rng.x % FixedMath.toFixed(4);
                    FixedMath.nextLcgState(rng);
                    int treeWidth = FixedMath.toFixed(7) + rng.x % FixedMath.toFixed(1);
                    ShotState tree = new ShotState(treeTex);
                    tree.setShot(this.centroid, (short) 50, (short) 100, treeWidth, treeHeight, true);
                    tree.markDone();
                    int lie = -11772592;
                    tree.lie = lie;
                    polygon.push(tree);
                }
            }
        }

        // File-listed tree spots are dropped onto whatever in-bounds polygon lies under them, and
        // a spot with no surface below gets no tree.
        if (null != this.treePositions) {
            for (short idx = 0; idx < this.treePositions.length; ++idx) {
                this.hitRay.offset.x = this.treePositions[idx].x;
                this.hitRay.offset.z = this.treePositions[idx].y;
                ElementStack obj = this.findSurface(this.hitRay);
                if (null != obj) {
                    // A polygon that has no item list yet gets room for two items before the tree
                    // is pushed.
                    if (obj.getItems() == null) {
                        obj.setCapacity(2, true);
                    }

                    String tex = "tree" + 0 + ".raw";
                    trees[0] = this.palette.loadTexture(tex);
                    FixedMath.nextLcgState(rng);
                    int treeHeight = FixedMath.toFixed(10) + rng.x % FixedMath.toFixed(4);
                    FixedMath.nextLcgState(rng);
                    int treeWidth = FixedMath.toFixed(7) + rng.x % FixedMath.toFixed(1);
                    this.treeSprites[idx] = new ShotState(trees[0]);
                    this.treeSprites[idx].setShot(this.hitRay.offset, (short) 50, (short) 100, treeWidth, treeHeight, true);
                    this.treeSprites[idx].markDone();
                    this.treeSprites[idx].lie = -11772592;
                    obj.push(this.treeSprites[idx]);
                }
            }

            // The spots are used only once per load.
            this.treeSprites = null;
            this.treePositions = null;
        }

        // The flag, hole background and icon are all anchored at the final hole position from
        // state 40.
        this.flagSprite.setShot(this.holePos, (short) 6, (short) 100, 9, FixedMath.fromFixed(512), true);
        this.holeBgSprite.setShot(this.holePos, (short) 50, (short) 85, 3, 2, false);

        this.holeIcon.setShot(this.holePos, (short) 50, (short) 50, 8, 8, true);

        // The flag is pushed last, so handleKey's pop removes the flag and leaves the background.
        this.hitObject.push(this.holeBgSprite);
        this.hitObject.push(this.flagSprite);
        return true;
    }

    /**
     * Loads and decodes the background for the hole and picks terrainId from its name. Fails only
     * when neither the hole's own image nor the fallback image can be read and no image is already
     * loaded.
     */
    private final boolean loadBackground(String dir, String filename) {
        // Drops the extension and the two characters before it: "abc01.dat" gives "abc", so the
        // image is "abc.png".
        String prefix = filename.substring(0, filename.lastIndexOf(46) - 2);
        String bgFile = prefix + ".png";
        byte[] bgData = Storage.loadBytes(dir, bgFile);
        // Without the hole's own image, an already loaded image is kept, with terrainId unchanged.
        // Otherwise the fallback image is read with a null directory.
        if (null == bgData) {
            if (null != this.bgImage) {
                return true;
            }

            bgData = Storage.loadBytes(null, "bay.png");
            if (null == bgData) {
                return false;
            }
        }

        // Bytes that fail to decode give a 1 by 1 image, so later drawing still has an image and a
        // width.
        try {
            this.bgImage = Image.createImage(bgData, 0, bgData.length);
        } catch (Exception e) {
            this.bgImage = Image.createImage(1, 1);
        }

        this.bgWidth = this.bgImage.getWidth();
        this.bgImage.getHeight();
        // The prefix comes from the requested file name even when the fallback image was loaded.
        terrainPrefix = bgFile.substring(0, 3);
        terrainId = 0;

        if (terrainPrefix.equals("peb")) {
            terrainId = 0;
        } else if (terrainPrefix.equals("bay")) {
            terrainId = 1;
        } else if (terrainPrefix.equals("wen")) {
            terrainId = 2;
        } else if (terrainPrefix.equals("and")) {
            terrainId = 3;
        } else if (terrainPrefix.equals("saw")) {
            terrainId = 4;
        } else if (terrainPrefix.equals("pin")) {
            terrainId = 5;
        } else if (terrainPrefix.equals("bet")) {
            terrainId = 6;
        } else if (terrainPrefix.equals("tur")) {
            terrainId = 7;
        } else if (terrainPrefix.equals("haz")) {
            terrainId = 8;
        }

        return true;
    }

    /**
     * Tests whether the ball's move from prevPos to newPos passes close enough to the hole. On
     * true, hitPos receives the closest point on that segment to the hole.
     */
    public final boolean checkBallHit(Vector3 prevPos, Vector3 newPos, Vector3 hitPos) {
        this.tmpVec.x = newPos.x - prevPos.x;
        this.tmpVec.y = newPos.y - prevPos.y;
        this.tmpVec.z = newPos.z - prevPos.z;
        // Projection parameter t = ((hole - prev) · d) / |d|², kept as numerator and denominator
        // to stay in integers.
        this.tmpParam.x = (this.holePos.x - prevPos.x) * this.tmpVec.x + (this.holePos.y - prevPos.y) * this.tmpVec.y + (this.holePos.z - prevPos.z) * this.tmpVec.z;
        this.tmpParam.y = this.tmpVec.x * this.tmpVec.x + this.tmpVec.y * this.tmpVec.y + this.tmpVec.z * this.tmpVec.z;
        // With a denominator of zero (no movement) there is no hit. Otherwise the sign tests plus
        // denominator >= numerator accept only 0 <= t <= 1. Example: d = (10,0,0) and hole - prev
        // = (4,0,3) give 40/100, a closest point 4 units along x.
        if (this.tmpParam.y != 0 && (this.tmpParam.x >= 0 || this.tmpParam.y <= 0) && (this.tmpParam.x <= 0 || this.tmpParam.y >= 0) && this.tmpParam.y >= this.tmpParam.x) {
            // closest point on the segment to the hole
            this.tmpVec2.x = prevPos.x + this.tmpVec.x * this.tmpParam.x / this.tmpParam.y;
            this.tmpVec2.y = prevPos.y + this.tmpVec.y * this.tmpParam.x / this.tmpParam.y;
            this.tmpVec2.z = prevPos.z + this.tmpVec.z * this.tmpParam.x / this.tmpParam.y;
            // The closest point is found against holePos but measured against lastPos, the point
            // 16 units above the hole.
            Vector3 p = this.tmpVec2;
            Vector3 q = this.lastPos;
            int dx = p.x - q.x;
            int dy = p.y - q.y;
            int dz = p.z - q.z;
            int magSq = dx * dx + dy * dy + dz * dz;
            // First a 3D squared distance under 256, within 16 units, then a horizontal check in
            // the toFixedHalf scale that must stay at or under 277.
            if (magSq < 256) {
                int distX = FixedMath.toFixedHalf(this.tmpVec2.x - this.lastPos.x);
                int distZ = FixedMath.toFixedHalf(this.tmpVec2.z - this.lastPos.z);
                int distSq = distX * distX + distZ * distZ;
                if (distSq <= 277) {
                    hitPos.copyFrom(this.tmpVec2);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Renders the in-bounds mesh from above into the renderer's pixel buffer and outlines the
     * shape. It crops the outlined shape into holeImage and sets the static place and size that
     * paintHole draws with. Leaves fairwayMesh using viewMatrix.
     */
    private final void buildHoleImage() {
        // The overhead view is centered on the holder frame's middle in x and z and raised 100
        // units above frame B's y.
        this.viewMatrix.setPosition(FixedMath.toFixed4((this.fairwayMesh.getFrameA().x + this.fairwayMesh.getFrameB().x) / 2), FixedMath.toFixed4(this.fairwayMesh.getFrameB().y + FixedMath.toFixed(100)), FixedMath.toFixed4((this.fairwayMesh.getFrameA().z + this.fairwayMesh.getFrameB().z) / 2));
        // Each span is weighted by the clip rectangle's share of width or height and by a fixed
        // factor; the larger result sets the scale.
        int width = FixedMath.floorFixed(this.fairwayMesh.getFrameB().x - this.fairwayMesh.getFrameA().x) * this.palette.getClipRect().width / (this.palette.getClipRect().width + this.palette.getClipRect().height) * 2892 / 1000;
        int height = FixedMath.floorFixed(this.fairwayMesh.getFrameB().z - this.fairwayMesh.getFrameA().z) * this.palette.getClipRect().height / (this.palette.getClipRect().width + this.palette.getClipRect().height) * 6140 / 1000;
        int bestScale = height;
        if (width > height) {
            bestScale = width;
        }

        this.viewMatrix.scale = FixedMath.toFixed8(FixedMath.toFixed(bestScale));
        this.viewMatrix.setViewport(this.palette.getClipRect(), this.palette.getClipRect().height, this.palette.getClipRect().height);
        this.viewMatrix.setNearClip(FixedMath.toFixed(4));
        this.viewMatrix.setAngles(FixedMath.toFixed2(90), FixedMath.toFixed2(90));
        Rect screenRect = this.palette.getScreenRect();
        // Map rectangle on the right edge: on a 240 by 260 screen this gives width 64, x 175, y 20
        // and height 195.
        this.clipW = screenRect.width * 27 / 100;
        this.clipX = screenRect.width - this.clipW - 1;
        this.clipY = screenRect.height * 4 * 2 / 100;
        this.clipH = screenRect.height * 75 / 100;
        int[] pixels = this.palette.getPixels();
        int trans = this.palette.getTransparentColor();

        int tx;
        int ty;
        // The buffer is cleared to the transparent color so the scans below can tell shape pixels
        // from empty ones.
        for (ty = 0; ty < this.screenH; ++ty) {
            for (tx = 0; tx < this.screenW; ++tx) {
                pixels[ty * this.screenW + tx] = trans;
            }
        }

        this.fairwayMesh.setView(this.viewMatrix);
        this.palette.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        this.palette.render(pixels, this.fairwayMesh, (ElementStack) null, (ElementStack) null, 8);
        imgX = imgY = imgW = imgH = -1;

        // outline the shape horizontally and find its horizontal extent
        for (ty = 0; ty < this.screenH; ++ty) {
            boolean outside = true;

            for (tx = 0; tx < this.screenW; ++tx) {
                // On entering a shape run, the two pixels to its left are painted with the outline
                // color; the loop leaves width2 at 3, so the leftmost candidate is tx-2.
                if (outside && pixels[ty * this.screenW + tx] != trans) {
                    int width2;
                    for (width2 = 1; width2 <= 2; ++width2) {
                        if (tx - width2 >= 0) {
                            pixels[ty * this.screenW + tx - width2] = -1513240;
                        }
                    }

                    if (imgX < 0 || imgX > tx - (width2 - 1)) {
                        imgX = tx - (width2 - 1);
                    }

                    outside = false;
                } else if (!outside && pixels[ty * this.screenW + tx] == trans) {
                    int i;
                    for (i = 0; i < 2; ++i) {
                        if (tx + i < this.screenW) {
                            pixels[ty * this.screenW + tx + i] = -1513240;
                        }
                    }

                    if (imgW < 0 || imgW < tx + i) {
                        imgW = tx + i;
                    }

                    tx += i;
                    outside = true;
                }
            }
        }

        // With nothing rendered, imgX and imgW are both -1 here, so the width becomes 0.
        imgW -= imgX;

        // outline the shape vertically and find its vertical extent
        for (tx = 0; tx < this.screenW; ++tx) {
            boolean outside = true;

            for (ty = 0; ty < this.screenH; ++ty) {
                // Same outline and extent pass down each column. It also sees the outline pixels
                // from the row pass as shape, so the box covers both outlines.
                if (outside && pixels[ty * this.screenW + tx] != trans) {
                    int height2;
                    for (height2 = 1; height2 <= 2; ++height2) {
                        if (ty - height2 >= 0) {
                            pixels[(ty - height2) * this.screenW + tx] = -1513240;
                        }
                    }

                    if (imgY < 0 || imgY > ty - (height2 - 1)) {
                        imgY = ty - (height2 - 1);
                    }

                    outside = false;
                } else if (!outside && pixels[ty * this.screenW + tx] == trans) {
                    int maxY;
                    for (maxY = 0; maxY < 2; ++maxY) {
                        if (ty + maxY < this.screenH) {
                            pixels[(ty + maxY) * this.screenW + tx] = -1513240;
                        }
                    }

                    if (imgH < 0 || imgH < ty + maxY) {
                        imgH = ty + maxY;
                    }

                    ty += maxY;
                    outside = true;
                }
            }
        }

        imgH -= imgY;
        // Per row: the first non-transparent x, and the distance from it to the last run end (to
        // the row's end if a run reaches it). Rows with no shape keep -1.
        int[][] segments = new int[this.screenH][2];

        for (ty = 0; ty < this.screenH; ++ty) {
            segments[ty][0] = -1;
            segments[ty][1] = -1;
            boolean outside = true;

            for (tx = 0; tx < this.screenW; ++tx) {
                if (outside && pixels[ty * this.screenW + tx] != trans) {
                    if (segments[ty][0] < 0) {
                        segments[ty][0] = tx;
                    }

                    outside = false;
                } else if (!outside && pixels[ty * this.screenW + tx] == trans) {
                    if (segments[ty][1] < tx - segments[ty][0]) {
                        segments[ty][1] = tx - segments[ty][0];
                    }

                    outside = true;
                }
            }

            if (segments[ty][0] >= 0 && segments[ty][1] == -1) {
                segments[ty][1] = this.screenW - segments[ty][0];
            }
        }

        // Rows without shape stay zero in t, which with alpha processing means fully transparent.
        // A zero size makes image creation throw; that is swallowed, and any earlier holeImage
        // stays.
        try {
            int[] t = new int[imgH * imgW];

            for (int i = imgY; i < imgY + imgH; ++i) {
                if (segments[i][1] > 0) {
                    System.arraycopy(pixels, i * this.screenW + imgX, t, (i - imgY) * imgW, imgW);
                }
            }

            holeImage = Image.createRGBImage(t, imgW, imgH, true);
        } catch (Exception e) {
        }

        // Pulls the image left so its right edge stays within the 240-pixel width.
        if (imgX + imgW >= this.screenW - 1) {
            imgX = this.screenW - 1 - imgW;
        }

        this.palette.resetClip();
    }


    /**
     * Bit 0 of key shows the flag by pushing it back onto the hole polygon, and a clear bit pops
     * it. Needs hitObject, so it only works after loading.
     */
    public final void handleKey(byte key) {
        if ((key & 1) != 0) {
            if (this.hitObject.size() == 1) {
                this.hitObject.push(this.flagSprite);
            }
        } else if (this.hitObject.size() == 2) {
            this.hitObject.pop();
        }
    }

    /**
     * Draws one frame into the renderer's back graphics: terrain fill color, the tiled background,
     * then the out-of-bounds mesh followed by the in-bounds mesh, so in-bounds terrain is drawn
     * over it. Both holders are reset to the perspective camera because buildHoleImage left
     * fairwayMesh on the overhead view.
     */
    public final void drawFrame(ElementStack highlight) {
        this.fairwayMesh.setView(this.camera);
        this.roughMesh.setView(this.camera);
        Point screenPos = this.camera.getScreen();
        // Vertical background offset from the camera's screen point: with y = 50 it is 0 - 50 +
        // (20 - 50) / 3 = -60, plus the camera height shifted right by 8.
        int offsetY = -(screenPos.y - 50) - 50 + (20 - screenPos.y) / 3;
        offsetY += this.camera.origin.y >> 8;

        this.palette.backGraphics.setColor(BG_COLORS[terrainId]);
        this.palette.backGraphics.fillRect(0, 0, this.screenW, this.screenH);

        // Starting x is made at most 0 so tiling covers the left edge. With width 100 and screen x
        // -30, x starts at 30, becomes -70, and tiles at -70, 30, 130 and 230.
        int x = -screenPos.x % this.bgWidth;
        if (x > 0) {
            x -= this.bgWidth;
        }

        while (x < 240) {
            this.palette.backGraphics.drawImage(this.bgImage, x, offsetY, 0);
            x += this.bgWidth;
        }

        this.palette.fill(16711935);
        // The session's current shot type picks the render passes: types 3, 6, 12 and 35 draw each
        // mesh twice with different mode values.
        int oport = Mobile.getInstance().inputHandler.session.getShotType();
        switch (oport) {
            case 3:
            case 6:
            case 12:
            case 35:
                this.palette.render(null, this.roughMesh, null, null, 4);
                this.palette.render(null, this.roughMesh, (ElementStack) null, null, 16);
                this.palette.render(null, this.fairwayMesh, highlight, this.hazardObject, 5);
                this.palette.render(null, this.fairwayMesh, highlight, this.hazardObject, 17);
                break;
            default:
                this.palette.render(null, this.roughMesh, null, null, 0);
                this.palette.render(null, this.fairwayMesh, highlight, this.hazardObject, 1);
                break;
        }
    }

    /**
     * Draws the map image with its top-left corner at the stored place (anchor 20 is TOP | LEFT).
     * A missing image makes drawImage throw, and that is swallowed, so nothing is drawn before
     * buildHoleImage has run.
     */
    public static void paintHole(Graphics graphics) {
        try {
            graphics.drawImage(holeImage, imgX, imgY, 20);
        } catch (Exception localException) {
        }
    }
}
