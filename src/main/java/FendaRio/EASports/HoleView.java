package FendaRio.EASports;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Cell;
import unnamed.ColorEntry;
import unnamed.ColorTable;
import unnamed.CellGrid;
import unnamed.DataReader;
import unnamed.IndexBuffer;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.MathUtil;
import unnamed.Material;
import unnamed.ModelSet;
import unnamed.Renderer;
import unnamed.ActorModel;
import unnamed.Camera;
import unnamed.ViewTransform;
import unnamed.TerrainBounds;
import unnamed.SoftwareRenderer;
import unnamed.Texture;
import unnamed.EventHandler;
import unnamed.PathProbe;
import unnamed.SceneNode;

public final class HoleView implements Drawable {
    private static final int maxEdgeDelta = unnamed.MathUtil.fromInt(38);
    public final IntVector3 startPos;
    public final IntVector3 holePos;
    public final SoftwareRenderer scene;
    public final Camera camera;
    public final int offsetY;
    public final Renderer holeMarkSprite;
    private static final int[] colors={8887986,8496842,8496842,10006214,2449070,8496842,4421302,12835041,4484533};
    private final Material fieldMaterial;
    private final Cell[] paletteColors;
    private static String courseCode;

    private int width;
    private int height;

    private int offsetX;

    private static byte  terrainType =  0 ;

    public ViewOwner owner;

    private final PathProbe pathProbe;

    private int[] bgPixels;
    private Renderer[] treeSprites;
    private IntPoint2[] treePositions;
    private static int imageX;
    private static int imageY;
    private static int imageWidth;
    private static int imageHeight;
    private ViewTransform viewTransform;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    private IntVector3 cursorPos;
    private IntVector3 scratchA;
    private IntVector3 scratchB;
    private IntVector3 scratchC;
    private IntVector3 scratchCenter;
    private IntPoint2 tmpPoint;
    private Image backgroundImage;
    private int bgWidth;
    private int bgHeight;
    private ActorModel actorGroup;
    private static Image shotImage;
    private ModelSet mainMesh;
    private ModelSet outMesh;
    private Renderer background;
    public SceneNode mainNode;
    private SceneNode detailNode;
    private ActorModel greenPart;
    private Renderer golferSprite;
    private Renderer flagSprite;

    public int state;

    public HoleView(final int x, final int y, final int w, final int h) {
        this.startPos = new IntVector3();
        this.holePos = new IntVector3();
        this.camera = new Camera();
        this.viewTransform = new ViewTransform();
        this.cursorPos = new IntVector3();
        this.scratchA = new IntVector3();
        this.scratchB = new IntVector3();
        this.scratchC = new IntVector3();
        this.scratchCenter = new IntVector3();
        this.tmpPoint = new IntPoint2();
        this.fieldMaterial = new Material();
        this.paletteColors = new Cell[350];
        this.pathProbe = new PathProbe();
        this.state =  100 ;
        this.scene = new SoftwareRenderer("default.pal",0, 0, 180, 320, 178, (byte) 26);
        this.offsetX = 0;
        this.offsetY = 0;
        this.width =  180 ;
        this.height =  320 ;
        for (int index = 0; index < this.paletteColors.length; ++index) {
            this.paletteColors[index] = new Cell();
        }

        this.scene.loadModel("tree0.raw");
        this.scene.loadModel("cliff.raw");
        this.scene.loadModel("fairway_a.raw");
        this.scene.loadModel("rough.raw");
        this.scene.loadModel("sandtrap.raw");
        this.scene.loadModel("sandtrap_outer.raw");
        this.scene.loadModel("tee.raw");
        this.scene.loadModel("trees.raw");
        this.scene.loadModel("water.raw");
        this.scene.loadModel("path.raw");
        final Texture noLight = this.scene.loadModel("nolight.raw");
        final Texture flag = this.scene.loadModel("flag3d.raw");
        final Texture holeBg = this.scene.loadModel("holebg.raw");
        final Texture hole2d = this.scene.loadModel("hole2d.raw");
        this.flagSprite = new Renderer(flag);
        this.background = new Renderer(holeBg);
        this.holeMarkSprite = new Renderer(hole2d);
        this.fieldMaterial.setTexture(noLight);
    }

    public final int advanceState(final String folder, final String fileName, final int teeIndex) {
        System.gc();
        switch (this.state) {
            case 0:
            case  5:
                this.state = this.loadTerrainImage(folder, fileName) ?  10 : -1;
                System.gc();
                break;
            case  10:
                System.gc();
                int pos = 0;
                final short[] coords = new short[3];
                this.mainNode = new SceneNode();
                this.detailNode = new SceneNode();
                String prefix;
                if (folder != null && folder.length() != 0) {
                    prefix = folder + "/";
                } else {
                    prefix = "";
                }

                final byte[] raw=DataReader.readResource(prefix+fileName);
                byte[] data = raw;
                if (raw[0] == 'H' && data[1] == 'G' && data[2] == 'O') {
                    pos += 3;
                    final int vertexCount = data[pos + 0] & 255 | (data[pos + 1] & 255) << 8;
                    pos += 2;
                    final CellGrid vertices = new CellGrid(vertexCount);
                    if (vertexCount < 3) {
                        throw new RuntimeException("Vertex list has less than 3 vertices");
                    }

                    for (int vertex = 0; vertex < vertexCount; ++vertex) {
                        coords[0] = (short) (((data[pos + 0] & 255) << 16 | (data[pos + 1] & 255) << 24) >> 16);
                        coords[1] = (short) (((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24) >> 16);
                        coords[2] = (short) (((data[pos + 4] & 255) << 16 | (data[pos + 5] & 255) << 24) >> 16);
                        pos += 6;
                        vertices.setCell(vertex, coords[0], coords[1], coords[2]);
                    }

                    final int materialCount = data[pos + 0] & 255 | (data[pos + 1] & 255) << 8;
                    pos += 2;
                    final Texture[] textures = new Texture[materialCount];
                    final String[] materialNames = new String[materialCount];

                    for (int materialIndex = 0; materialIndex < materialCount; ++materialIndex) {
                        final byte nameLength = data[pos];
                        ++pos;
                        materialNames[materialIndex] = new String(data, pos, nameLength);
                        pos += nameLength;
                        String textureName;
                        if (!materialNames[materialIndex].equals("green") && !materialNames[materialIndex].equals("fakegreen")) {
                            if (materialNames[materialIndex].equals("desert")) {
                                textureName = "sandtrap.raw";
                            } else {
                                textureName = materialNames[materialIndex] + ".raw";
                            }
                        } else {
                            textureName = "tee.raw";
                        }

                        if (textureName.startsWith("out_")) {
                            textureName = textureName.substring(4, textureName.length());
                        }

                        textures[materialIndex] = this.scene.loadModel(textureName);
                    }

                    final int partCount = data[pos + 0] & 255 | (data[pos + 1] & 255) << 8;
                    pos += 2;
                    int innerCount = 0;
                    int outerCount = 0;
                    final Vector parts = new Vector(partCount);

                    for (int partIndex = 0; partIndex < partCount; ++partIndex) {
                        ActorModel part = null;
                        Material material = null;
                        IndexBuffer indices = null;
                        final byte materialIndex = data[pos];
                        ++pos;
                        int terrain;
                        String terrainName = materialNames[materialIndex];
                        if (terrainName.equals("fairway_a")) {
                            terrain = 2;
                        } else if (terrainName.equals("water")) {
                            terrain = 8;
                        } else if (terrainName.equals("trees")) {
                            terrain = 7;
                        } else if (terrainName.equals("green")) {
                            terrain = 3;
                        } else if (terrainName.equals("sandtrap")) {
                            terrain = 5;
                        } else if (terrainName.equals("sandtrap_outer")) {
                            terrain = 6;
                        } else if (terrainName.equals("rough")) {
                            terrain = 4;
                        } else if (terrainName.equals("tee")) {
                            terrain = 1;
                        } else if (terrainName.equals("cliff")) {
                            terrain = 9;
                        } else if (terrainName.equals("desert")) {
                            terrain = 10;
                        } else if (terrainName.equals("fakegreen")) {
                            terrain = 11;
                        } else if (terrainName.equals("path")) {
                            terrain = 12;
                        } else if (terrainName.equals("grasspath")) {
                            terrain = 13;
                        } else if (terrainName.equals("out_fairway_a")) {
                            terrain = 15;
                        } else if (terrainName.equals("out_water")) {
                            terrain = 21;
                        } else if (terrainName.equals("out_trees")) {
                            terrain = 20;
                        } else if (terrainName.equals("out_green")) {
                            terrain = 16;
                        } else if (terrainName.equals("out_sandtrap")) {
                            terrain = 18;
                        } else if (terrainName.equals("out_sandtrap_outer")) {
                            terrain = 19;
                        } else if (terrainName.equals("out_rough")) {
                            terrain = 17;
                        } else if (terrainName.equals("out_tee")) {
                            terrain = 14;
                        } else if (terrainName.equals("out_cliff")) {
                            terrain = 22;
                        } else if (terrainName.equals("out_desert")) {
                            terrain = 23;
                        } else if (terrainName.equals("out_fakegreen")) {
                            terrain = 24;
                        } else if (terrainName.equals("out_path")) {
                            terrain = 25;
                        } else if (terrainName.equals("out_grasspath")) {
                            terrain = 26;
                        } else {
                            terrain = 0;
                        }

                        if (terrain == 0) {
                            throw new RuntimeException("Null terrain in 3d data");
                        }

                        final int faceCount = data[pos + 0] & 255 | (data[pos + 1] & 255) << 8;
                        pos += 2;

                        if (faceCount > 0) {
                            material = new Material();
                            material.setType((byte) terrain);
                            material.setTexture(textures[materialIndex]);
                            indices = new IndexBuffer(faceCount * 3);
                        }

                        for (int face = 0; face < faceCount; ++face) {
                            short first;
                            short second;
                            short third;
                            if (vertexCount <= 256) {
                                first = (short) (data[pos + 0] & 255);
                                second = (short) (data[pos + 1] & 255);
                                third = (short) (data[pos + 2] & 255);
                                pos += 3;
                            } else if (vertexCount <= 512) {
                                first = (short) ((data[pos + 0] & 255) | ((data[pos + 3] & 1) << 8));
                                second = (short) ((data[pos + 1] & 255) | ((data[pos + 3] & 2) << 7));
                                third = (short) ((data[pos + 2] & 255) | ((data[pos + 3] & 4) << 6));
                                pos += 4;
                            } else {
                                if (vertexCount > 1024) {
                                    throw new RuntimeException("Out of range vertex count!");
                                }

                                first = (short) ((data[pos + 0] & 255) | ((data[pos + 3] & 3) << 8));
                                second = (short) ((data[pos + 1] & 255) | ((data[pos + 3] & 12) << 6));
                                third = (short) ((data[pos + 2] & 255) | ((data[pos + 3] & 48) << 4));
                                pos += 4;
                            }

                            indices.set(face * 3 + 0, first);
                            indices.set(face * 3 + 1, second);
                            indices.set(face * 3 + 2, third);
                        }

                        part = new ActorModel(vertices, indices, material);
                        if (terrain == 9 || terrain == 8) {
                            this.greenPart = part;
                        }

                        parts.addElement(part);
                        if (terrain != 1 && terrain != 2 && terrain != 3
                                && terrain != 4 && terrain != 5 && terrain != 6
                                && terrain != 7 && terrain != 8 && terrain != 9
                                && terrain != 10 && terrain != 11 && terrain != 12
                                && terrain != 13) {
                            ++outerCount;
                        } else {
                            ++innerCount;
                        }
                    }

                    final ModelSet inner = new ModelSet(vertices, innerCount);
                    final ModelSet outer = new ModelSet(vertices, outerCount);

                    for (int index = 0; index < parts.size(); ++index) {
                        final ActorModel model = (ActorModel) parts.elementAt(index);
                        final byte type;
                        type = model.getSettings().getType();

                        if (type == 1 || type == 2 || type == 3
                                || type == 4 || type == 5 || type == 6
                                || type == 7 || type == 8 || type == 9
                                || type == 10 || type == 11 || type == 12
                                || type == 13) {
                            inner.add(model);
                        } else {
                            outer.add(model);
                        }
                    }

                    System.gc();
                    if (this.greenPart != null) {
                        inner.add(this.greenPart);
                    }

                    inner.build();
                    this.mainMesh = inner;
                    this.outMesh = outer;
                    this.mainNode.setModel(inner);
                    this.detailNode.setModel(outer);
                    int tee = teeIndex;
                    if (tee > 2) {
                        tee = 2;
                    }

                    this.startPos.x = ((data[pos + (tee << 2) + 0] & 255) << 16 | (data[pos + (tee << 2) + 1] & 255) << 24) >> 16;
                    this.startPos.z = ((data[pos + (tee << 2) + 2] & 255) << 16 | (data[pos + (tee << 2) + 3] & 255) << 24) >> 16;
                    this.holePos.x = ((data[pos + ((3 + tee) << 2) + 0] & 255) << 16 | (data[pos + ((3 + tee) << 2) + 1] & 255) << 24) >> 16;
                    this.holePos.z = ((data[pos + ((3 + tee) << 2) + 2] & 255) << 16 | (data[pos + ((3 + tee) << 2) + 3] & 255) << 24) >> 16;
                    pos += 24;
                    int treeCount;
                    treeCount = data[pos] & 255;
                    ++pos;
                    if (treeCount > 0) {
                        if (treeCount > 128) {
                            treeCount = 128;
                        }

                        this.treeSprites = new Renderer[treeCount];
                        this.treePositions = new IntPoint2[treeCount];

                        for (int tree = 0; tree < treeCount; ++tree) {
                            this.treePositions[tree] = new IntPoint2();
                            this.treePositions[tree].x = ((data[pos] & 255) << 16 | (data[pos + 1] & 255) << 24) >> 16;
                            this.treePositions[tree].y = ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24) >> 16;
                            pos += 4;
                        }
                    }

                    System.gc();
                }

                this.state =  20 ;

                if (this.mainMesh == null) {
                    this.state = -1;
                }

                System.gc();
                break;
            case  20 :
                this.buildPalette(this.mainMesh);
                this.buildPalette(this.outMesh);
                System.gc();
                this.state =  30 ;
                break;
            case  30 :
                assignPaletteWeights(this.mainMesh);
                assignPaletteWeights(this.outMesh);
                System.gc();
                this.state =  40 ;
                break;
            case  40 :
                this.pathProbe.origin.set(this.holePos);
                this.actorGroup = SoftwareRenderer.pickPolygon(this.mainNode, this.pathProbe);
                if (this.actorGroup != null) {
                    this.holePos.set(this.pathProbe.origin);
                    this.actorGroup.setFrameCapacity(3, false);
                }

                this.pathProbe.origin.set(this.startPos);
                if (SoftwareRenderer.pickPolygon(this.mainNode, this.pathProbe) != null) {
                    this.startPos.set(this.pathProbe.origin);
                }
                this.cursorPos.set(this.holePos);
                this.cursorPos.y += 16;
                this.mainNode.setCamera(this.camera);
                this.detailNode.setCamera(this.camera);
                this.camera.setViewport(this.scene.getClip(), this.scene.getClip().height * 3 / 2, this.scene.getClip().height);
                this.camera.setPosition(unnamed.MathUtil.toFixed(this.startPos.x), unnamed.MathUtil.toFixed(this.startPos.y), unnamed.MathUtil.toFixed(this.startPos.z));
                this.camera.setRoll(unnamed.MathUtil.fromInt(1));
                this.camera.setPitch(unnamed.MathUtil.fromInt(1));
                this.camera.setTarget(unnamed.MathUtil.angleTo(this.holePos.x - this.startPos.x, this.holePos.z - this.startPos.z), 0);
                System.gc();
                this.state =  50 ;
                break;
            case  50 :
                this.state = this.placeTrees() ?  60 : -1;
                System.gc();
                break;
            case  60 :
                this.computeViewport();
                this.state =  80 ;
                break;
            case  80 :
                this.mainMesh = null;
                this.outMesh = null;
                System.gc();
                this.state =  100 ;
                break;
            case  100 :
                this.reset();
                this.state =  5;
        }

        if (-1 == this.state) {
            this.reset();
            this.state = -1;
        }

        System.gc();
        return this.state;
    }

    public final boolean project(final IntVector3 point, final IntPoint2 screen) {
        this.camera.transform(point, this.scratchA);
        if (this.camera.projectToScreen(this.scratchA, screen)) {
            screen.x += this.offsetX;
            screen.y += this.offsetY;
            return true;
        } else {
            return false;
        }
    }

    public final boolean projectInverse(final IntVector3 point, final IntPoint2 screen) {
        this.camera.transformInverse(point, this.scratchA);
        if (this.camera.projectToScreen(this.scratchA, screen)) {
            screen.x += this.offsetX;
            screen.y += this.offsetY;
            return true;
        } else {
            return false;
        }
    }

    public final boolean pickTerrain(final IntVector3 point, final IntPoint2 screen) {
        this.scene.fillClipped(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        this.viewTransform.transform(point, this.scratchA);
        if (this.viewTransform.projectToScreen(this.scratchA, screen)) {
            this.scene.resetClip();
            screen.x += this.offsetX;
            screen.y += this.offsetY;
            return true;
        } else {
            this.scene.resetClip();
            return false;
        }
    }

    public final void render(final ActorModel marker) {
        this.mainNode.setCamera(this.camera);
        this.detailNode.setCamera(this.camera);
        final IntPoint2 target = this.camera.getTargetPoint();
        int lift;
        lift = -(target.y - 50);
        final int horizon = lift - 50 + (20 - target.y) / 15;
        final SoftwareRenderer renderer = this.scene;
        final int skyColor = colors[terrainType];
        final int skyHeight = horizon + (this.camera.getRotation().y >> 8);
        renderer.fillRect(skyColor, 0, 0, 180, skyHeight);
        int tileX;
        tileX = -target.x % this.bgWidth;
        if (tileX > 0) {
            tileX -= this.bgWidth;
        }

        for (; tileX < 180; tileX += this.bgWidth) {
            this.scene.blitPixels(this.bgPixels, tileX, skyHeight, this.bgWidth, this.bgHeight);
        }

        switch (Mobile.current().stage.data.getLieCode()) {
            case  3: case  6: case 12: case 35:
                this.scene.renderScene(this.detailNode, (ActorModel) null, (ActorModel) null, 4);
                this.scene.renderScene(this.detailNode, (ActorModel) null, (ActorModel) null, 16);
                this.scene.renderScene(this.mainNode, marker, this.greenPart, 5);
                this.scene.renderScene(this.mainNode, marker, this.greenPart, 17);
                break;
            default:
                this.scene.renderScene(this.detailNode, (ActorModel) null, (ActorModel) null, 0);
                this.scene.renderScene(this.mainNode, marker, this.greenPart, 1);
        }

        if (!CameraController.soundOn && this.golferSprite == null) {
            this.loadGolferSprite();
        }
    }

    private void loadGolferSprite() {
        final Texture texture = this.scene.loadModel("tc_sel_golfer.raw");
        this.golferSprite = new Renderer(texture);
        this.golferSprite.addFlags('\u0001', true);
    }

    public static void drawShot(final Graphics graphics) {
        try {
            graphics.drawImage(shotImage, imageX, imageY,  20 /* LT */);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void computeViewport() {
        this.viewTransform.setTranslation(unnamed.MathUtil.toFixed((this.mainNode.getMin().x + this.mainNode.getMax().x) / 2), unnamed.MathUtil.toFixed(this.mainNode.getMax().y + unnamed.MathUtil.fromInt(100)), unnamed.MathUtil.toFixed((this.mainNode.getMin().z + this.mainNode.getMax().z) / 2));
        int spanX = unnamed.MathUtil.abs(this.mainNode.getMax().x - this.mainNode.getMin().x) * this.scene.getClip().width / (this.scene.getClip().width + this.scene.getClip().height);
        spanX = spanX * 3759 / 1000;
        final int spanZ = unnamed.MathUtil.abs(this.mainNode.getMax().z - this.mainNode.getMin().z) * this.scene.getClip().height / (this.scene.getClip().width + this.scene.getClip().height) * 7982 / 1000;
        if (spanZ > spanX) {
            spanX = spanZ;
        }

        this.viewTransform.setScale(unnamed.MathUtil.fromInt(spanX));
        this.viewTransform.setSize(this.scene.getClip(), this.scene.getClip().height, this.scene.getClip().height);
        this.viewTransform.setRotationX(unnamed.MathUtil.fromInt(4));
        this.viewTransform.setRotationY(unnamed.MathUtil.toAngle(90), unnamed.MathUtil.toAngle(90));
        final TerrainBounds bounds = this.scene.getViewport();
        this.viewWidth = bounds.width * 27 / 100;
        this.viewX = bounds.width - this.viewWidth - 1;
        this.viewY = (bounds.height << 3) / 100;
        this.viewHeight = bounds.height * 75 / 100;
        final int[] pixels = this.scene.getPixels();
        final int transparent = this.scene.getTransparentColor();
        this.mainNode.setCamera(this.viewTransform);
        this.scene.setOverrideTexture((Material) null);
        this.scene.fillClipped(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        this.scene.renderScene(this.mainNode, (ActorModel) null, (ActorModel) null, 8);
        imageHeight = -1;
        imageWidth = imageHeight;
        imageY = -1;
        imageX = -1;

        int col;
        int row;
        int step;
        boolean outside;
        boolean outsideRow;
        // outline the drawn area and find its horizontal extent
        for (row = 0; row < this.height; ++row) {
            outside = true;

            for (col = 0; col < this.width; ++col) {
                if (outside && pixels[row * this.width + col] != transparent) {
                    for (step = 1; step <= 2; ++step) {
                        if (col - step >= 0) {
                            pixels[row * this.width + col - step] = -1513240;
                        }
                    }

                    --step;
                    if (imageX < 0 || imageX > col - step) {
                        imageX = col - step;
                    }

                    outside = false;
                } else if (!outside && pixels[row * this.width + col] == transparent) {
                    for (step = 0; step < 2; ++step) {
                        if (col + step < this.width) {
                            pixels[row * this.width + col + step] = -1513240;
                        }
                    }

                    if (imageWidth < 0 || imageWidth < col + step) {
                        imageWidth = col + step;
                    }

                    col += step;
                    outside = true;
                }
            }
        }

        imageWidth -= imageX;

        // outline the drawn area and find its vertical extent
        for (col = 0; col < this.width; ++col) {
            outside = true;

            for (row = 0; row < this.height; ++row) {
                if (outside && pixels[row * this.width + col] != transparent) {
                    for (step = 1; step <= 2; ++step) {
                        if (row - step >= 0) {
                            pixels[(row - step) * this.width + col] = -1513240;
                        }
                    }

                    --step;
                    if (imageY < 0 || imageY > row - step) {
                        imageY = row - step;
                    }

                    outside = false;
                } else if (!outside && pixels[row * this.width + col] == transparent) {
                    for (step = 0; step < 2; ++step) {
                        if (row + step < this.height) {
                            pixels[(row + step) * this.width + col] = -1513240;
                        }
                    }

                    if (imageHeight < 0 || imageHeight < row + step) {
                        imageHeight = row + step;
                    }

                    row += step;
                    outside = true;
                }
            }
        }

        imageHeight -= imageY;
        final int[][] rowSpans = new int[this.height][2];

        int line;
        for (row = 0; row < this.height; ++row) {
            rowSpans[row][0] = -1;
            rowSpans[row][1] = -1;
            outsideRow = true;

            for (col = 0; col < this.width; ++col) {
                if (outsideRow && pixels[row * this.width + col] != transparent) {
                    if (rowSpans[row][0] < 0) {
                        rowSpans[row][0] = col;
                    }

                    outsideRow = false;
                } else if (!outsideRow && pixels[row * this.width + col] == transparent) {
                    if (rowSpans[row][1] < col - rowSpans[row][0]) {
                        rowSpans[row][1] = col - rowSpans[row][0];
                    }

                    outsideRow = true;
                }
            }

            if (rowSpans[row][0] >= 0 && rowSpans[row][1] == -1) {
                rowSpans[row][1] = this.width - rowSpans[row][0];
            }
        }

        try {
            final int[] cropped = new int[imageHeight * imageWidth];

            for (line = imageY; line < imageY + imageHeight; ++line) {
                if (rowSpans[line][1] > 0) {
                    System.arraycopy(pixels, line * this.width + imageX, cropped, (line - imageY) * imageWidth, imageWidth);
                }
            }

            shotImage = Image.createRGBImage(cropped, imageWidth, imageHeight, true);
            System.gc();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        System.gc();
        if (imageX + imageWidth >= this.width - 1) {
            imageX = this.width - 1 - imageWidth;
        }

        this.scene.resetClip();
    }

    public final void updateAnimation(final byte flags) {
        if ((flags & 1) != 0) {
            if (this.actorGroup.getFrameCount() == 2) {
                this.actorGroup.addFrame(this.flagSprite);
            }
        } else if (this.actorGroup.getFrameCount() == 3) {
            this.actorGroup.removeLastFrame();
        }

    }

    public final boolean findNearestPoint(final IntVector3 from, final IntVector3 to, final IntVector3 result) {
        this.scratchA.x = to.x - from.x;
        this.scratchA.y = to.y - from.y;
        this.scratchA.z = to.z - from.z;
        this.tmpPoint.x = (this.holePos.x - from.x) * this.scratchA.x + (this.holePos.y - from.y) * this.scratchA.y + (this.holePos.z - from.z) * this.scratchA.z;
        this.tmpPoint.y = this.scratchA.x * this.scratchA.x + this.scratchA.y * this.scratchA.y + this.scratchA.z * this.scratchA.z;
        if (this.tmpPoint.y != 0 && (this.tmpPoint.x >= 0 || this.tmpPoint.y <= 0) && (this.tmpPoint.x <= 0 || this.tmpPoint.y >= 0) && this.tmpPoint.y >= this.tmpPoint.x) {
            this.scratchB.x = from.x + this.scratchA.x * this.tmpPoint.x / this.tmpPoint.y;
            this.scratchB.y = from.y + this.scratchA.y * this.tmpPoint.x / this.tmpPoint.y;
            this.scratchB.z = from.z + this.scratchA.z * this.tmpPoint.x / this.tmpPoint.y;
            final IntVector3 cursor = this.cursorPos;
            final IntVector3 nearest = this.scratchB;
            final IntVector3 origin = cursor;
            final int dx = nearest.x - origin.x;
            final int dy = nearest.y - origin.y;
            final int dz = nearest.z - origin.z;
            final int distanceSq = dx * dx + dy * dy + dz * dz;
            if (distanceSq < 16 * 16 && (MathUtil.normalize(this.scratchB.x - this.cursorPos.x) * MathUtil.normalize(this.scratchB.x - this.cursorPos.x) + MathUtil.normalize(this.scratchB.z - this.cursorPos.z) * MathUtil.normalize(this.scratchB.z - this.cursorPos.z)) <= 277) {
                result.set(this.scratchB);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final ActorModel pickPart(final PathProbe probe) {
        return SoftwareRenderer.pickPolygon(this.mainNode, probe);
    }

    final void reset() {
        this.state = 0;
        this.treePositions = null;
        this.treeSprites = null;
        this.actorGroup = null;
        this.greenPart = null;
        this.mainNode = null;
        this.detailNode = null;
        this.backgroundImage = null;
        System.gc();
    }

    private final void buildPalette(final ModelSet mesh) {
        int count;
        System.gc();
        final IntVector3 cross = new IntVector3();
        final Cell normal = new Cell();
        final IntVector3 edgeA = new IntVector3();
        final IntVector3 edgeB = new IntVector3();
        count = 0;
        final CellGrid vertices = mesh.getSource();

        for (int slot = 0; slot < mesh.getSlotCount(); ++slot) {
            final ActorModel model = mesh.getSlot(slot);
            final IndexBuffer indices = model.getIndexList();
            final int faceCount = indices.size() / 3;
            final IndexBuffer normalIndices = new IndexBuffer(faceCount);

            for (int face = 0; face < faceCount; ++face) {
                this.scratchA.set(vertices.getCell(indices.get(face * 3 + 0)));
                this.scratchB.set(vertices.getCell(indices.get(face * 3 + 1)));
                this.scratchC.set(vertices.getCell(indices.get(face * 3 + 2)));

                while (Math.abs(this.scratchA.x - this.scratchB.x) > maxEdgeDelta || Math.abs(this.scratchA.z - this.scratchB.z) > maxEdgeDelta) {
                    this.scratchA.x = this.scratchA.x + this.scratchB.x >> 1;
                    this.scratchA.y = this.scratchA.y + this.scratchB.y >> 1;
                    this.scratchA.z = this.scratchA.z + this.scratchB.z >> 1;
                }

                while (Math.abs(this.scratchB.x - this.scratchC.x) > maxEdgeDelta || Math.abs(this.scratchB.z - this.scratchC.z) > maxEdgeDelta) {
                    this.scratchB.x = this.scratchB.x + this.scratchC.x >> 1;
                    this.scratchB.y = this.scratchB.y + this.scratchC.y >> 1;
                    this.scratchB.z = this.scratchB.z + this.scratchC.z >> 1;
                }

                while (Math.abs(this.scratchC.x - this.scratchA.x) > maxEdgeDelta || Math.abs(this.scratchC.z - this.scratchA.z) > maxEdgeDelta) {
                    this.scratchC.x = this.scratchC.x + this.scratchA.x >> 1;
                    this.scratchC.y = this.scratchC.y + this.scratchA.y >> 1;
                    this.scratchC.z = this.scratchC.z + this.scratchA.z >> 1;
                }

                edgeA.set(this.scratchC);
                edgeB.set(this.scratchA);
                edgeA.subtract(this.scratchB);
                edgeB.subtract(this.scratchB);
                cross.x = edgeA.y * edgeB.z - edgeA.z * edgeB.y >> 3;
                cross.y = edgeA.z * edgeB.x - edgeA.x * edgeB.z >> 3;
                cross.z = edgeA.x * edgeB.y - edgeA.y * edgeB.x >> 3;
                final int length = MathUtil.sqrt(cross.x * cross.x + cross.y * cross.y + cross.z * cross.z);
                if (length > 0) {
                    normal.x = (short) ((cross.x << 13) / (length + 1));
                    normal.y = (short) ((cross.y << 13) / (length + 1));
                    normal.z = (short) ((cross.z << 13) / (length + 1));
                } else {
                    normal.x = 0;
                    normal.y = 255;
                    normal.z = 0;
                }

                // look for an equal normal already in the palette
                int match;
                for (match = 0; match < count && (this.paletteColors[match].x != normal.x || this.paletteColors[match].y != normal.y || this.paletteColors[match].z != normal.z); ++match) {
                }

                if (match >= count && count < this.paletteColors.length) {
                    this.paletteColors[count].set(normal);
                    normalIndices.set(face, (short) count);
                    ++count;
                } else if (match < count) {
                    normalIndices.set(face, (short) match);
                }
            }

            model.setTarget(normalIndices);
        }

        final EventHandler normals = new EventHandler(count);

        for (int index = 0; index < normals.getSize(); ++index) {
            final Cell cell = this.paletteColors[index];
            normals.setColor(index, cell.x, cell.y, cell.z);
        }

        mesh.setHandler(normals);
        System.gc();
    }

    private static void assignPaletteWeights(final ModelSet mesh) {
        System.gc();
        final int size = mesh.getSource().size();
        final ColorTable table = new ColorTable(size);
        final ColorEntry entry = new ColorEntry();
        final EventHandler normals = mesh.getHandler();

        for (int col = 0; col < size; ++col) {
            entry.offset = 0;
            int brightSum = 0;
            int totalPoints = 0;

            for (int m = 0; m < mesh.getSlotCount(); ++m) {
                final ActorModel model = mesh.getSlot(m);
                final IndexBuffer indices = model.getIndexList();
                final IndexBuffer normalIndices = model.getTarget();

                for (int v = 0; v < indices.size(); v += 3) {
                    if (indices.get(v) == col || indices.get(v + 1) == col || indices.get(v + 2) == col) {
                        brightSum += normals.getNormal(normalIndices.get(v / 3)).z;
                        ++totalPoints;
                    }
                }
            }

            if (totalPoints > 0) {
                brightSum = 100 - brightSum * 3 / totalPoints;
            }

            if (brightSum < 8) {
                brightSum = 8;
            }

            if (brightSum > 248) {
                brightSum = 248;
            }

            entry.brightness = (short) brightSum;
            table.setEntry(col, entry.offset, entry.brightness);
        }

        for (int m = 0; m < mesh.getSlotCount(); ++m) {
            final ActorModel model = mesh.getSlot(m);
            final IndexBuffer indices = model.getIndexList();
            model.getSettings().shade(table, indices);
        }

        System.gc();
    }

    private final boolean placeTrees() {
        if (this.mainNode != null && this.actorGroup != null) {
            final ModelSet mesh = this.mainNode.getModel();
            if (mesh == null) {
                return false;
            }

            final Texture[] textures = new Texture[1];
            final CellGrid vertices = mesh.getSource();
            final IntPoint2 seed = new IntPoint2();
            seed.y = vertices.size();

            int tree;
            int index;
            for (int slot = 0; slot < mesh.getSlotCount(); ++slot) {
                final ActorModel part = mesh.getSlot(slot);
                if (part.getSettings().getType() == 7) {
                    final IndexBuffer indices = part.getIndexList();
                    final int indexCount = indices.size();
                    part.setFrameCapacity(indexCount / 3, true);

                    for (index = 0; index < indexCount; index += 3) {
                        if (null == textures[0]) {
                            textures[0] = this.scene.loadModel("tree" + 0 + ".raw");
                            if (null == textures[0]) {
                                return false;
                            }
                        }

                        final Texture texture = textures[0];
                        this.scratchA.set(vertices.getCell(indices.get(index + 0)));
                        this.scratchB.set(vertices.getCell(indices.get(index + 1)));
                        this.scratchC.set(vertices.getCell(indices.get(index + 2)));
                        this.scratchCenter.x = (this.scratchA.x + this.scratchB.x + this.scratchC.x) / 3;
                        this.scratchCenter.y = (this.scratchA.y + this.scratchB.y + this.scratchC.y) / 3;
                        this.scratchCenter.z = (this.scratchA.z + this.scratchB.z + this.scratchC.z) / 3;
                        MathUtil.advanceSeed(seed);
                        final int treeHeight = MathUtil.fromInt(10) + seed.x % MathUtil.fromInt(4);
                        MathUtil.advanceSeed(seed);
                        final int treeWidth = MathUtil.fromInt(7) + seed.x % MathUtil.fromInt(1);
                        Renderer sprite;
                        sprite = new Renderer(texture);
                        sprite.configure(this.scratchCenter, (short) 50, (short) 100, treeWidth, treeHeight, true);
                        sprite.addFlags('\u0002', true);
                        sprite.setLayer(-11772592);
                        part.addFrame(sprite);
                    }
                }
            }

            if (this.treePositions != null) {
                for (tree = 0; tree < this.treePositions.length; ++tree) {
                    this.pathProbe.origin.x = this.treePositions[tree].x;
                    this.pathProbe.origin.z = this.treePositions[tree].y;
                    final ActorModel hit = SoftwareRenderer.pickPolygon(this.mainNode, this.pathProbe);
                    if (hit != null) {
                        if (hit.getFrames() == null) {
                            hit.setFrameCapacity(2, true);
                        }

                        textures[0] = this.scene.loadModel("tree" + 0 + ".raw");
                        MathUtil.advanceSeed(seed);
                        final int treeHeight = MathUtil.fromInt(10) + seed.x % MathUtil.fromInt(4);
                        MathUtil.advanceSeed(seed);
                        final int treeWidth = MathUtil.fromInt(7) + seed.x % MathUtil.fromInt(1);
                        this.treeSprites[tree] = new Renderer(textures[0]);
                        this.treeSprites[tree].configure(this.pathProbe.origin, (short) 50, (short) 100, treeWidth, treeHeight, true);
                        this.treeSprites[tree].addFlags('\u0002', true);
                        this.treeSprites[tree].setLayer(-11772592);
                        hit.addFrame(this.treeSprites[tree]);
                    }
                }

                this.treeSprites = null;
                this.treePositions = null;
            }

            if (this.golferSprite == null) {
                this.loadGolferSprite();
            }

            this.actorGroup.addFrame(this.golferSprite);
            this.flagSprite.configure(this.holePos, (short) 6, (short) 100, MathUtil.randomAngle(4260) + 8, MathUtil.randomBelow(512), true);
            this.background.configure(this.holePos, (short) 50, (short) 85, 3, 2, false);
            this.holeMarkSprite.configure(this.holePos, (short) 50, (short) 50, 8, 8, true);
            this.actorGroup.addFrame(this.background);
            this.actorGroup.addFrame(this.flagSprite);
            return true;
        } else {
            return false;
        }
    }

    private final boolean loadTerrainImage(final String arcPath, final String resourceName) {
        System.gc();
        final String imgName = resourceName.substring(0, resourceName.lastIndexOf('.') - 2) + ".png";
        byte[] imgData = DataReader.readArchive(arcPath, imgName);
        if (imgData == null) {
            if (this.backgroundImage != null) {
                return true;
            }

            imgData = DataReader.readArchive(null, "bay.png");
            if (imgData == null) {
                return false;
            }
        }

        try {
            this.backgroundImage = Image.createImage(imgData, 0, imgData.length);
        } catch (final Exception e) {
            this.backgroundImage = Image.createImage(1, 1);
        }

        System.gc();
        this.bgWidth = this.backgroundImage.getWidth();
        this.bgHeight = this.backgroundImage.getHeight();
        this.bgPixels = new int[this.bgWidth * this.bgHeight];
        this.backgroundImage.getRGB(this.bgPixels, 0, this.bgWidth, 0, 0, this.bgWidth, this.bgHeight);
        this.backgroundImage = null;
        courseCode = imgName.substring(0, 3);
        terrainType = 0;
        if (courseCode.equals("peb")) {
            terrainType = 0;
        } else if (courseCode.equals("bay")) {
            terrainType = 1;
        } else if (courseCode.equals("wen")) {
            terrainType = 2;
        } else if (courseCode.equals("and")) {
            terrainType = 3;
        } else if (courseCode.equals("saw")) {
            terrainType = 4;
        } else if (courseCode.equals("pin")) {
            terrainType = 5;
        } else if (courseCode.equals("bet")) {
            terrainType = 6;
        } else if (courseCode.equals("tur")) {
            terrainType = 7;
        } else if (courseCode.equals("haz")) {
            terrainType = 8;
        }

        System.gc();
        return true;
    }
}
