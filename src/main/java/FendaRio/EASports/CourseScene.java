/*
 * Loads one hole of a course over successive calls to step and then draws it. Those calls read a
 * backdrop image and a binary terrain file, compute face normals and vertex shading, drop the
 * start and end points onto the surface and aim the camera from one to the other. They also plant
 * tree and flag sprites and render a cropped top-down preview. Each stage needs the one before:
 * assignVertexShading reads the normal table assignNormals stored, and createSprites needs the
 * list placeCamera found under the end point. The scratch vectors m_vOri1..3 are shared, so none
 * of these methods may run inside another. Afterwards draw paints the tiled backdrop and the
 * scene, and the project and pick methods map world points to screen coordinates.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.Camera;
import unnamed.Camera2;
import unnamed.ItemList;
import unnamed.Geometry;
import unnamed.Group;
import unnamed.MathUtil;
import unnamed.Model;
import unnamed.RenderTarget;
import unnamed.Renderer;
import unnamed.Scene;
import unnamed.ShortArray;
import unnamed.ShortVec3;
import unnamed.Size2;
import unnamed.Storage;
import unnamed.Target;
import unnamed.Transform;
import unnamed.Vec2;
import unnamed.Vec3;
import unnamed.VertexArray;
import unnamed.ViewMatrix;

public final class CourseScene implements Screen
{
  // largest x or z distance allowed between face vertices when sampling a face normal
  private static final int tolerance = MathUtil.toFixed(38);
  /**
   * Fill colour for each zone; loadBackdrop picks the index from the backdrop name's first three
   * letters, and draw uses it to clear the screen.
   */
  private static final int[] bgColors = { 8887986, 8496842, 8496842, 10006214, 2449070, 8496842, 4421302, 12835041, 4484533 };
  /**
   * Static, so the zone of the last loaded backdrop is shared by every instance.
   */
  private static byte zoneIndex = 0;

  /**
   * x and z come from the terrain file in loadMeshes; placeCamera replaces the point with the one
   * found on the surface, which gives y.
   */
  public final Vec3 startPoint = new Vec3();
  public final Vec3 endPoint = new Vec3();

  /**
   * The end point raised by 16 in y; intersectSegment measures its distances from here rather than
   * from the end point itself.
   */
  private Vec3 pivot = new Vec3();
  public final RenderTarget renderer;
  public Scene hole;
  public final Camera2 camera = new Camera2();
  private ViewMatrix lookAt = new ViewMatrix();
  /**
   * The four clip fields bound the preview area; buildPreview sets them and pickPoint reuses them.
   */
  public int clipX;
  public int clipY;
  public int clipWidth;
  public int clipHeight;
  private int offsetX = 0;
  public final int offsetY = 24;
  private int viewWidth = 220;
  private int viewHeight = 106;
  public CourseGrid overlay;
  /**
   * Stage reached by step: 100 before the first load and after a finished one, -1 after a failure.
   */
  public int state;
  private int backdropWidth;
  private Camera flagSprite;
  private Camera holeBgSprite;
  public final Camera holeSprite;
  /**
   * List under the end point; createSprites pushes the hole background and then the flag onto it,
   * and onKey adds or removes the flag.
   */
  private ItemList ballMesh;
  /**
   * First cliff or water list read by loadMeshes; it is added to the group last and also handed to
   * every drawScene call.
   */
  private ItemList waterMesh;
  private final Actor shading;
  /**
   * Only set between loading the meshes and building the preview; step drops it once the preview
   * exists.
   */
  private Group course;
  private Image backdrop;
  /**
   * Filled by loadMeshes from the file's tree records, used once by createSprites, then cleared.
   */
  private Camera[] treeSprites;
  private Vec2[] treePositions;
  private Vec3 m_vOri1 = new Vec3();
  private Vec3 m_vOri2 = new Vec3();
  private Vec3 m_vOri3 = new Vec3();
  private Vec3 m_vCentr = new Vec3();
  private Vec2 m_vT = new Vec2();
  private static String zonePrefix;
  /**
   * Table of distinct face normals; 350 is its fixed capacity.
   */
  private final ShortVec3[] normals;
  /**
   * Its offset is given to RenderTarget.pickItem, and after a hit the code reads the offset back
   * as the point on the surface.
   */
  private final Transform probe;
  /**
   * Top-left position and size of the preview image; static, so paintPreview can draw it without
   * an instance.
   */
  private static int minX;
  private static int minY;
  private static int spanX;
  private static int spanY;
  private static Image previewImage;

  public CourseScene(int x, int y, int width, int height)
  {
    state = 100;
    shading = new Actor();
    normals = new ShortVec3[350];
    probe = new Transform();
    // The target's position and size match offsetY and the 220 by 106 view that buildPreview
    // scans.
    renderer = new RenderTarget("default.pal", 0, 24, 220, 106, 178, (byte)13);

    // Every slot is created up front so that assignNormals can overwrite entries instead of
    // allocating them.
    for (int ni = 0; ni < normals.length; ++ni)
    {
      normals[ni] = new ShortVec3();
    }

    renderer.loadModel("tree0.raw");
    renderer.loadModel("cliff.raw");
    renderer.loadModel("fairway_a.raw");
    renderer.loadModel("rough.raw");
    renderer.loadModel("sandtrap.raw");
    renderer.loadModel("sandtrap_outer.raw");
    renderer.loadModel("tee.raw");
    renderer.loadModel("trees.raw");
    renderer.loadModel("water.raw");
    renderer.loadModel("path.raw");
    Renderer noLightModel = renderer.loadModel("nolight.raw");
    Renderer flagModel = renderer.loadModel("flag3d.raw");
    Renderer holeBgModel = renderer.loadModel("holebg.raw");
    Renderer hole2dModel = renderer.loadModel("hole2d.raw");
    flagSprite = new Camera(flagModel);
    holeBgSprite = new Camera(holeBgModel);
    holeSprite = new Camera(hole2dModel);
    // The model from nolight.raw is kept as the owner of the shading actor.
    shading.setOwner(noLightModel);
  }

  /**
   * Runs one loading stage per call and returns the new state, so a caller keeps calling until it
   * sees 100 (done) or -1 (failed). From 100 the chain is reset to 5, then 10, 20, 30, 40, 50, 60,
   * 80 and back to 100. Only stages 0/5 and 10 use the arguments.
   */
  public final int step(String dir, String fileName, int holeIndex)
  {
    System.gc();
    switch (state)
    {
      case 0:
      case 5:
        // Stage 0 is what reset leaves behind; 5 is what step sets after a reset, and both start a
        // new load.
        state = loadBackdrop(dir, fileName) ? 10 : -1;
        System.gc();
        break;
      case 10:
        state = loadMeshes(dir, fileName, holeIndex) ? 20 : -1;
        System.gc();
        break;
      case 20:
        assignNormals(course);
        System.gc();
        state = 30;
        break;
      case 30:
        assignVertexShading(course);
        System.gc();
        state = 40;
        break;
      case 40:
        placeCamera();
        System.gc();
        state = 50;
        break;
      case 50:
        state = createSprites() ? 60 : -1;
        System.gc();
        break;
      case 60:
        // No collection is forced here; the next stage drops the course group and collects then.
        buildPreview();
        state = 80;
        break;
      case 80:
        course = null;
        System.gc();
        state = 100;
        break;
      case 100:
        reset();
        state = 5;
        break;
    }

    // reset sets state to 0, so the failure value is put back; once -1, no case matches and later
    // calls keep returning -1.
    if (-1 == state)
    {
      reset();
      state = -1;
    }

    System.gc();
    return state;
  }

  private void placeCamera()
  {
    // drop the hole and the tee onto the course surface
    probe.offset.set(endPoint);
    // If nothing lies under the end point, ballMesh stays null and createSprites later fails,
    // which sends step to -1.
    if ((ballMesh = RenderTarget.pickItem(hole, probe)) != null)
    {
      endPoint.set(probe.offset);
      // Makes room for the two sprites that createSprites pushes.
      ballMesh.reset(2, false);
    }

    probe.offset.set(startPoint);
    if (RenderTarget.pickItem(hole, probe) != null)
    {
      startPoint.set(probe.offset);
    }

    pivot.set(endPoint);
    pivot.y += 16;
    hole.applyCamera(camera);
    // Keeps the 220:106 aspect of the view; a viewport 106 high gives a width of 106 * 220 / 106 =
    // 220.
    camera.setViewport(renderer.getViewport(), renderer.getViewport().height * 220 / 106, renderer.getViewport().height);
    camera.setPosition(MathUtil.toFixed4(startPoint.x), MathUtil.toFixed4(startPoint.y), MathUtil.toFixed4(startPoint.z));
    camera.setPitch(MathUtil.toFixed(1));
    camera.setScale(MathUtil.toFixed(1));
    // The yaw comes from atan2 of the x and z differences, so the camera standing at the start
    // faces the end point.
    camera.setAngles(MathUtil.atan2(endPoint.x - startPoint.x, endPoint.z - startPoint.z), 0);
  }

  /**
   * Transforms with transformWorldPoint, projects, and shifts the result by the view offset so it
   * is in full-screen coordinates; returns false when project rejects the point.
   */
  public final boolean projectStart(Vec3 point, Vec2 out)
  {
    camera.transformWorldPoint(point, m_vOri1);
    if (camera.project(m_vOri1, out))
    {
      out.x += offsetX;
      out.y += offsetY;
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Like projectStart, except that the point goes through transformPoint instead of
   * transformWorldPoint.
   */
  public final boolean projectEnd(Vec3 point, Vec2 out)
  {
    camera.transformPoint(point, m_vOri1);
    if (camera.project(m_vOri1, out))
    {
      out.x += offsetX;
      out.y += offsetY;
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Projects through the top-down preview view, with the preview clip set only while projecting;
   * the clip is reset on both paths.
   */
  public final boolean pickPoint(Vec3 point, Vec2 out)
  {
    renderer.setClip(clipX, clipY, clipWidth, clipHeight);
    lookAt.transformPoint(point, m_vOri1);
    if (lookAt.projectPoint(m_vOri1, out))
    {
      renderer.resetClip();
      return true;
    }
    else
    {
      renderer.resetClip();
      return false;
    }
  }

  public final void draw(ItemList item)
  {
    hole.applyCamera(camera);
    Vec2 screen = camera.getScreenPos();
    // Vertical position of the backdrop, from the camera's screen y and its origin height; with
    // screen y 20 and origin y 0 this gives 30 - 107 + 0 = -77.
    int variant = -(screen.y - 50) - 107 + ((20 - screen.y) / 15);
    variant += (camera.getOrigin().y >> 8);
    renderer.graphics.setColor(bgColors[zoneIndex]);
    renderer.graphics.fillRect(0, 0, 220, 161);
    // Java's remainder keeps the sign of the dividend, so a positive result is moved one tile
    // left. With width 100 and screen x -30 the result is 30, becomes -70, and tiles go at -70, 30
    // and 130. With screen x 250 the result is -50, and tiles go at -50, 50 and 150.
    int tileOffset = -screen.x % backdropWidth;
    if (tileOffset > 0)
    {
      tileOffset -= backdropWidth;
    }
    while (tileOffset < 220)
    {
      renderer.graphics.drawImage(backdrop, tileOffset, variant, 0);
      tileOffset += backdropWidth;
    }

    renderer.setKeyColor(16711935);
    // Four modes draw the scene in two passes with flags 5 and 17; every other mode draws one pass
    // with flag 1.
    switch (Mobile.getInstance().screenV.settings.getMode())
    {
      case 3:
      case 6:
      case 12:
      case 35:
        renderer.drawScene(hole, item, waterMesh, 5);
        renderer.drawScene(hole, item, waterMesh, 17);
        return;
      default:
        renderer.drawScene(hole, item, waterMesh, 1);
    }

  }

  public static void paintPreview(Graphics graphics)
  {
    try
    {
      // Anchor 20 is Graphics.TOP | LEFT. Before any preview exists the image is null, and the
      // exception drawImage throws for it is caught and printed.
      graphics.drawImage(previewImage, CourseScene.minX, CourseScene.minY, 20);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Renders the hole from above into a clip box at the right of the target. It then outlines the
   * drawn pixels in the pixel buffer, finds their bounding box, and copies that box into
   * previewImage. The buffer is read with a stride of viewWidth, so it must be 220 pixels wide.
   */
  private void buildPreview()
  {
    // Looks down on the midpoint between start and end from toFixed(100) above the end height.
    lookAt.setLookAt(MathUtil.toFixed4((hole.getStart().x + hole.getEnd().x) / 2), MathUtil.toFixed4(hole.getEnd().y + MathUtil.toFixed(100)), MathUtil.toFixed4((hole.getStart().z + hole.getEnd().z) / 2));
    int worldClipX = MathUtil.fixedToInt(hole.getEnd().x - hole.getStart().x);
    // Distance comes from the larger of two scaled spans. With a 220 by 106 viewport and an x span
    // of 300: 300 * 220 / 326 = 202, then 202 * 2892 / 1000 = 584. A z span of 100 gives 100 * 106
    // / 326 = 32, then 32 * 6140 / 1000 = 196, so 584 is used.
    int extent = worldClipX * renderer.getViewport().width / (renderer.getViewport().width + renderer.getViewport().height) * 2892 / 1000;
    worldClipX = MathUtil.fixedToInt(hole.getEnd().z - hole.getStart().z);
    worldClipX = worldClipX * renderer.getViewport().height / (renderer.getViewport().width + renderer.getViewport().height) * 6140 / 1000;
    if (worldClipX > extent)
    {
      extent = worldClipX;
    }
    lookAt.setDistance(MathUtil.toFixed(extent));
    lookAt.setViewport(renderer.getViewport(), renderer.getViewport().height, renderer.getViewport().height);
    lookAt.setPitch(MathUtil.toFixed(4));
    lookAt.setAngles(MathUtil.toQuarter(90), MathUtil.toQuarter(90));
    Target target = renderer.getTarget();
    // Preview box: 27% of the width, aligned right with one spare column, starting at 8% of the
    // height and 75% tall. For a 220 by 106 target that is x 160, y 8, size 59 by 79.
    clipWidth = target.width * 27 / 100;
    clipX = target.width - this.clipWidth - 1;
    clipY = (target.height << 3) / 100;
    clipHeight = target.height * 75 / 100;
    int[] pixels = renderer.getPixels();
    int bgColor = renderer.getBackgroundColor();
    hole.applyView(lookAt);
    renderer.setShading(null);
    renderer.setClip(clipX, clipY, clipWidth, clipHeight);
    // draw the hole from above into the clip area
    renderer.drawScene(hole, null, null, 8);
    // -1 marks each bound as not yet found; the scans below replace a negative value at the first
    // edge they meet.
    spanY = -1;
    spanX = -1;
    minY = -1;
    minX = -1;
    // outline the drawn area row by row and find its horizontal extent
    for (int y = 0; y < viewHeight; ++y)
    {
      boolean drawn = true;
      for (int yi = 0; yi < viewWidth; ++yi)
      {
        // Entering a drawn run: the two background pixels to its left are painted with the outline
        // colour, and after the loop i is 3, so --i makes the left bound yi - 2.
        if (drawn && pixels[yi + y * viewWidth] != bgColor)
        {
          int i;
          for (i = 1; i <= 2; ++i)
          {
            if (yi - i >= 0)
            {
              pixels[yi - i + y * viewWidth] = -1513240;
            }
          }

          --i;
          if (minX < 0 || minX > yi - i)
          {
            minX = yi - i;
          }

          drawn = false;
        }
        else if (!drawn && pixels[yi + y * viewWidth] == bgColor)
        {
          int i;
          for (i = 0; i < 2; ++i)
          {
            if (yi + i < viewWidth)
            {
              pixels[yi + i + y * viewWidth] = -1513240;
            }
          }

          if (spanX < 0 || spanX < yi + i)
          {
            spanX = yi + i;
          }

          yi += i;
          drawn = true;
        }
      }
    }

    // Turns the right edge into a width: a run over columns 100..149 gives edges 98 and 152, so
    // the width is 54.
    spanX -= minX;

    // same column by column for the vertical extent
    for (int yi = 0; yi < viewWidth; ++yi)
    {
      boolean drawn = true;

      for (int y = 0; y < viewHeight; ++y)
      {
        if (drawn && pixels[yi + y * viewWidth] != bgColor)
        {
          int i;

          for (i = 1; i <= 2; ++i)
          {
            if (y - i >= 0)
            {
              pixels[yi + (y - i) * viewWidth] = -1513240;
            }
          }

          --i;
          if (minY < 0 || minY > y - i)
          {
            minY = y - i;
          }

          drawn = false;
        }
        else if (!drawn && pixels[yi + y * viewWidth] == bgColor)
        {
          int i;

          for (i = 0; i < 2; ++i)
          {
            if (y + i < viewHeight)
            {
              pixels[yi + (y + i) * viewWidth] = -1513240;
            }
          }

          if (spanY < 0 || spanY < y + i)
          {
            spanY = y + i;
          }

          y += i;
          drawn = true;
        }
      }
    }

    spanY -= minY;

    // per row: first drawn column and length of the longest drawn run
    int[][] drawCols = new int[viewHeight][2];
    for (int y = 0; y < viewHeight; ++y)
    {
      drawCols[y][0] = drawCols[y][1] = -1;
      boolean drawn = true;

      for (int yi = 0; yi < viewWidth; ++yi)
      {
        if (drawn && pixels[yi + y * viewWidth] != bgColor)
        {
          if (drawCols[y][0] < 0)
          {
            drawCols[y][0] = yi;
          }
          drawn = false;
        }
        else if (!drawn && pixels[yi + y * viewWidth] == bgColor)
        {
          if (drawCols[y][1] < yi - drawCols[y][0])
          {
            drawCols[y][1] = yi - drawCols[y][0];
          }
          drawn = true;
        }
      }

      if (drawCols[y][0] >= 0 && drawCols[y][1] == -1)
      {
        drawCols[y][1] = viewWidth - drawCols[y][0];
      }
    }

    try
    {
      // crop the bounding box into the preview image
      int[] croppedImage = new int[spanY * spanX];

      for (int y = minY; y < minY + spanY; ++y)
      {
        // Rows with nothing drawn are not copied and stay 0, which createRGBImage with alpha
        // processing treats as fully transparent.
        if (drawCols[y][1] > 0)
        {
          System.arraycopy(pixels, minX + y * viewWidth, croppedImage, (y - minY) * spanX, spanX);
        }
      }

      // When nothing was drawn the width and height come out 0; createRGBImage then throws
      // IllegalArgumentException, the catch prints it, and the previous preview stays.
      previewImage = Image.createRGBImage(croppedImage, spanX, spanY, true);
      System.gc();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    System.gc();
    // Pulls the image left so its right edge ends before the last column; with spanX 60 and minX
    // 170, minX becomes 219 - 60 = 159.
    if (minX + spanX >= viewWidth - 1)
    {
      minX = viewWidth - 1 - spanX;
    }

    renderer.resetClip();
  }

  /**
   * Bit 0 set shows the flag and clear hides it. The flag is pushed after the hole background, so
   * a list of one means the flag is absent and a list of two means it is on top.
   */
  public final void onKey(byte keyBits)
  {
    if (0 != (keyBits & 1))
    {
      if (ballMesh.size() == 1)
      {
        ballMesh.push(flagSprite);
      }
    }
    else if (ballMesh.size() == 2)
    {
      ballMesh.pop();
    }

  }

  /**
   * Projects the end point onto the segment v1..v2 and accepts the closest point only if it lies
   * within 16 units of the raised hole point and passes a horizontal fixed-point check. For v1
   * (0,0,0), v2 (10,0,0) and end point (5,3,0): dot 50, squared length 100, closest point (5,0,0).
   */
  public final boolean intersectSegment(Vec3 v1, Vec3 v2, Vec3 out)
  {
    // closest point to the hole on the segment v1..v2
    m_vOri1.x = v2.x - v1.x;
    m_vOri1.y = v2.y - v1.y;
    m_vOri1.z = v2.z - v1.z;
    m_vT.x = (endPoint.x - v1.x) * m_vOri1.x + (endPoint.y - v1.y) * m_vOri1.y + (endPoint.z - v1.z) * m_vOri1.z;
    m_vT.y = m_vOri1.x * m_vOri1.x + m_vOri1.y * m_vOri1.y + m_vOri1.z * m_vOri1.z;
    // Rejects a zero-length segment and any dot outside 0..squared length, meaning the foot of the
    // projection lies before v1 or past v2.
    if (m_vT.y == 0 || (m_vT.x < 0 && m_vT.y > 0) || (m_vT.x > 0 && m_vT.y < 0) || m_vT.y < m_vT.x)
    {
      return false;
    }
    this.m_vOri2.x = v1.x + m_vOri1.x * m_vT.x / m_vT.y;
    this.m_vOri2.y = v1.y + m_vOri1.y * m_vT.x / m_vT.y;
    this.m_vOri2.z = v1.z + m_vOri1.z * m_vT.x / m_vT.y;

    int dx = this.m_vOri2.x - pivot.x;
    int dy = this.m_vOri2.y - pivot.y;
    int dz = this.m_vOri2.z - pivot.z;
    // 256 is 16 squared, so this is a strict distance-below-16 test without a square root.
    if (dx * dx + dy * dy + dz * dz < 256)
    {
      int fx = MathUtil.intToFixed(this.m_vOri2.x - pivot.x);
      int fz = MathUtil.intToFixed(this.m_vOri2.z - pivot.z);
      if (fx * fx + fz * fz <= 277) {
        out.set(this.m_vOri2);
        return true;
      }
      else
      {
        return false;
      }

    }
    else
    {
      return false;
    }
  }

  public final ItemList findMesh(Transform transform)
  {
    return RenderTarget.pickItem(hole, transform);
  }

  /**
   * Drops the loaded hole data so it can be collected; the static preview image and its bounds are
   * kept.
   */
  final void reset()
  {
    state = 0;
    treePositions = null;
    treeSprites = null;
    ballMesh = null;
    waterMesh = null;
    hole = null;
    backdrop = null;
    System.gc();
  }

  /**
   * Builds one normal per triangle, stores each distinct normal once in the normals table, records
   * every triangle's table index as its list's selection, and attaches the table to the group as
   * its listener.
   */
  private final void assignNormals(Group group)
  {
    System.gc();
    Vec3 cross = new Vec3();
    ShortVec3 n = new ShortVec3();
    Vec3 edgeA = new Vec3();
    Vec3 edgeB = new Vec3();
    int count = 0;
    Geometry geometry = group.getModel();
    for (int gi = 0; gi < group.getChildCount(); ++gi)
    {
      ItemList item = group.getChild(gi);
      ShortArray indices = item.getIndexList();
      int triCount = indices.size() / 3;
      ShortArray triNormals = new ShortArray(triCount);
      for (int t = 0; t < triCount; ++t)
      {
        m_vOri1.set(geometry.getVertex(indices.get(t * 3)));
        m_vOri2.set(geometry.getVertex(indices.get(t * 3 + 1)));
        m_vOri3.set(geometry.getVertex(indices.get(t * 3 + 2)));
        // Moves a vertex halfway toward the next until the pair is within tolerance in x and z.
        // Midpoints stay in the triangle's plane, so the normal's direction is unchanged while the
        // cross-product terms get smaller.
        while (Math.abs(m_vOri1.x - m_vOri2.x) > tolerance || Math.abs(m_vOri1.z - m_vOri2.z) > tolerance)
        {
          m_vOri1.x = m_vOri1.x + m_vOri2.x >> 1;
          m_vOri1.y = m_vOri1.y + m_vOri2.y >> 1;
          m_vOri1.z = m_vOri1.z + m_vOri2.z >> 1;
        }
        while (Math.abs(m_vOri2.x - m_vOri3.x) > tolerance || Math.abs(m_vOri2.z - m_vOri3.z) > tolerance)
        {
          m_vOri2.x = m_vOri2.x + m_vOri3.x >> 1;
          m_vOri2.y = m_vOri2.y + m_vOri3.y >> 1;
          m_vOri2.z = m_vOri2.z + m_vOri3.z >> 1;
        }

        while (Math.abs(m_vOri3.x - m_vOri1.x) > tolerance || Math.abs(m_vOri3.z - m_vOri1.z) > tolerance)
        {
          m_vOri3.x = m_vOri3.x + m_vOri1.x >> 1;
          m_vOri3.y = m_vOri3.y + m_vOri1.y >> 1;
          m_vOri3.z = m_vOri3.z + m_vOri1.z >> 1;
        }

        // face normal from the cross product of two edges
        edgeA.set(m_vOri3);
        edgeB.set(m_vOri1);
        edgeA.subtract(m_vOri2);
        edgeB.subtract(m_vOri2);
        cross.x = edgeA.y * edgeB.z - edgeA.z * edgeB.y >> 3;
        cross.y = edgeA.z * edgeB.x - edgeA.x * edgeB.z >> 3;
        cross.z = edgeA.x * edgeB.y - edgeA.y * edgeB.x >> 3;
        int length;
        if ((length = MathUtil.sqrtFixed10(cross.x * cross.x + cross.y * cross.y + cross.z * cross.z)) > 0)
        {
          // The extra 1 keeps each component's magnitude below the 13-bit scale of 8192.
          ++length;
          n.x = (short)((cross.x << 13) / length);
          n.y = (short)((cross.y << 13) / length);
          n.z = (short)((cross.z << 13) / length);
        }
        else
        {
          // A degenerate triangle gets a straight-up default normal.
          n.x = 0;
          n.y = 255;
          n.z = 0;
        }

        // reuse an equal normal already in the table
        int v;
        for (v = 0; v < count; ++v)
        {
          ShortVec3 entry = normals[v];
          ShortVec3 candidate = n;
          ShortVec3 other = entry;
          if (entry.x == candidate.x && other.y == candidate.y && other.z == candidate.z)
          {
            triNormals.set(t, (short)v);
            break;
          }
        }

        // When the 350-slot table is full a new normal is not stored, and no index is written for
        // that triangle.
        if (v >= count && count < normals.length)
        {
          normals[count].set(n);
          triNormals.set(t, (short)count);
          ++count;
        }
      }

      item.setSelection(triNormals);
    }

    VertexArray table = new VertexArray(count);
    for (int vi = 0; vi < table.size(); ++vi)
    {
      ShortVec3 entry = normals[vi];
      table.set(vi, entry.x, entry.y, entry.z);
    }

    group.setListener(table);
    System.gc();
  }

  /**
   * Shades each vertex from the z components of the normals of all triangles that use it, so it
   * must run after assignNormals has attached the normal table. Every vertex scans every triangle
   * of every list.
   */
  private static void assignVertexShading(Group group)
  {
    System.gc();
    int vertexCount = group.getModel().size();
    Model shade = new Model(vertexCount);
    Size2 pair = new Size2();
    VertexArray vertexNormals = group.getListener();
    for (int vi = 0; vi < vertexCount; ++vi)
    {
      pair.width = 0;
      int sum = 0;
      int hits = 0;
      for (int ii = 0; ii < group.getChildCount(); ++ii)
      {
        ItemList item = group.getChild(ii);
        ShortArray indices = item.getIndexList();
        ShortArray faces = item.getSelection();
        for (int fi = 0; fi < indices.size(); fi = fi + 3)
        {
          if (indices.get(fi) == vi || indices.get(fi + 1) == vi || indices.get(fi + 2) == vi)
          {
            sum = sum + vertexNormals.get(faces.get(fi / 3)).z;
            ++hits;
          }
        }
      }

      if (hits > 0)
      {
        // Example: two faces with z 10 and 20 give 100 - 30 * 3 / 2 = 55. A vertex used by no
        // triangle keeps 0 and is clamped to 8.
        sum = 100 - sum * 3 / hits;
      }

      if (sum < 8)
      {
        sum = 8;
      }

      if (sum > 248)
      {
        sum = 248;
      }

      pair.height = (short)sum;
      shade.set(vi, pair.width, pair.height);
    }

    for (int ii = 0; ii < group.getChildCount(); ++ii)
    {
      ItemList item = group.getChild(ii);
      ShortArray indices = item.getIndexList();
      item.getFactory().bind(shade, indices);
    }

    System.gc();
  }

  /**
   * Fails when the hole or the list under the end point is missing. Otherwise it plants a tree on
   * every face of the tree lists and on each tree position from the file, then pushes the hole
   * background and the flag onto ballMesh.
   */
  private final boolean createSprites()
  {
    if (hole != null && ballMesh != null)
    {
      Group group = hole.getRoot();
      if (group == null)
      {
        return false;
      }
      else
      {
        Renderer[] trees = new Renderer[1];
        Geometry geometry = group.getModel();
        Vec2 seed = new Vec2();
        // Seeding with the vertex count gives the same tree rotations and sizes each time the same
        // mesh loads.
        seed.y = geometry.size();
        // one tree sprite at the centre of every face of the tree areas
        for (int gi = 0; gi < group.getChildCount(); ++gi)
        {
          ItemList item = group.getChild(gi);
          // 7 is the kind loadMeshes gives lists named trees.
          if (item.getFactory().getKind() == 7)
          {
            ShortArray indices = item.getIndexList();
            int indexCount = indices.size();
            item.reset(indexCount / 3, true);
            for (int fi = 0; fi < indexCount; fi = fi + 3)
            {
              int faceIdx = fi / 3;
              // The tree model is loaded once, on the first face, and reused; if it fails to load
              // the whole step fails.
              if (null == trees[0])
              {
                StringBuffer buffer = new StringBuffer().append("tree");
                int faceA = fi / 3;
                String treeFile = buffer.append(0).append(".raw").toString();

                int faceB = fi / 3;
                trees[0] = renderer.loadModel(treeFile);
                int faceC = fi / 3;
                if (null == trees[0])
                {
                  return false;
                }
              }

              int faceD = fi / 3;
              Renderer treeModel = trees[0];
              m_vOri1.set(geometry.getVertex(indices.get(fi)));
              m_vOri2.set(geometry.getVertex(indices.get(fi + 1)));
              m_vOri3.set(geometry.getVertex(indices.get(fi + 2)));
              m_vCentr.x = (m_vOri1.x + m_vOri2.x + m_vOri3.x) / 3;
              m_vCentr.y = (m_vOri1.y + m_vOri2.y + m_vOri3.y) / 3;
              m_vCentr.z = (m_vOri1.z + m_vOri2.z + m_vOri3.z) / 3;
              MathUtil.nextRandom(seed);
              // Java's remainder keeps the sign of seed.x, so the value lies strictly within
              // toFixed(4) of toFixed(10); the zoom below works the same way around toFixed(7).
              int rot = MathUtil.toFixed(10) + seed.x % MathUtil.toFixed(4);
              MathUtil.nextRandom(seed);
              int zoom = MathUtil.toFixed(7) + seed.x % MathUtil.toFixed(1);
              Camera tree = new Camera(treeModel);
              tree.setup(m_vCentr, (short)50, (short)100, zoom, rot, true);
              tree.enableFlag(2, true);
              tree.setRank(-11772592);
              item.push(tree);
            }
          }
        }

        // single trees read from the hole data
        if (treePositions != null)
        {
          for (short ti = 0; ti < treePositions.length; ++ti)
          {
            probe.offset.x = treePositions[ti].x;
            probe.offset.z = treePositions[ti].y;
            ItemList hit = RenderTarget.pickItem(hole, probe);
            if (hit != null)
            {
              if (hit.getItems() == null)
              {
                hit.reset(2, true);
              }

              StringBuffer buffer = new StringBuffer().append("tree");
              short ti1 = ti;
              String treeFile = buffer.append(0).append(".raw").toString();

              short ti2 = ti;
              trees[0] = renderer.loadModel(treeFile);
              MathUtil.nextRandom(seed);
              int rot = MathUtil.toFixed(10) + seed.x % MathUtil.toFixed(4);
              MathUtil.nextRandom(seed);
              int zoom = MathUtil.toFixed(7) + seed.x % MathUtil.toFixed(1);
              Camera[] sprites = treeSprites;
              short ti3 = ti;
              treeSprites[ti] = new Camera(trees[0]);
              treeSprites[ti].setup(probe.offset, (short)50, (short)100, zoom, rot, true);
              treeSprites[ti].enableFlag(2, true);
              treeSprites[ti].setRank(-11772592);
              hit.push(treeSprites[ti]);
            }
          }

          // The positions are used once; a later call finds them null and plants no single trees.
          treeSprites = null;
          treePositions = null;
        }

        flagSprite.setup(endPoint, (short)6, (short)100, MathUtil.constantOne(4260) + 8, MathUtil.fromFixed(512), true);
        holeBgSprite.setup(endPoint, (short)50, (short)85, 3, 2, false);
        holeSprite.setup(endPoint, (short)50, (short)50, 8, 8, true);
        ballMesh.push(holeBgSprite);
        ballMesh.push(flagSprite);
        return true;
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * Derives the backdrop name by cutting the two characters before the last '.' (character 46) and
   * the extension, then appending .png: a name such as abc12.xyz gives abc.png. If that file is
   * missing, an already loaded backdrop is kept, or else bay.png is loaded; an undecodable image
   * becomes a 1 by 1 placeholder.
   */
  private final boolean loadBackdrop(String dir, String fileName)
  {
    System.gc();
    fileName = new StringBuffer().append(fileName.substring(0, fileName.lastIndexOf(46) - 2)).append(".png").toString();
    byte[] buf = Storage.loadBytes(dir, fileName);
    if (buf == null)
    {
      if (backdrop != null)
      {
        return true;
      }
      else
      {
        buf = Storage.loadBytes(null, "bay.png");
        if (buf == null)
        {
          return false;
        }
      }
    }

    try
    {
      backdrop = Image.createImage(buf, 0, buf.length);
    }
    catch (Exception ex)
    {
      backdrop = Image.createImage(1, 1);
    }

    System.gc();
    backdropWidth = backdrop.getWidth();
    backdrop.getHeight();
    // The zone comes from the derived name even when the fallback image was used; unknown prefixes
    // leave index 0.
    zonePrefix = fileName.substring(0, 3);
    zoneIndex = 0;
    if (zonePrefix.equals("peb"))
    {
      zoneIndex = 0;
    }
    else if (zonePrefix.equals("bay"))
    {
      zoneIndex = 1;
    }
    else if (zonePrefix.equals("wen"))
    {
      zoneIndex = 2;
    }
    else if (zonePrefix.equals("and"))
    {
      zoneIndex = 3;
    }
    else if (zonePrefix.equals("saw"))
    {
      zoneIndex = 4;
    }
    else if (zonePrefix.equals("pin"))
    {
      zoneIndex = 5;
    }
    else if (zonePrefix.equals("bet"))
    {
      zoneIndex = 6;
    }
    else if (zonePrefix.equals("tur"))
    {
      zoneIndex = 7;
    }
    else if (zonePrefix.equals("haz"))
    {
      zoneIndex = 8;
    }

    System.gc();
    return true;
  }

  /**
   * Parses the terrain file: a three-byte signature, little-endian 16-bit vertex count and signed
   * coordinates, length-prefixed material names, then face lists, start and end points and tree
   * positions. Only a wrong signature returns false; other bad data throws.
   */
  private boolean loadMeshes(String dir, String fileName, int holeIndex)
  {
    System.gc();
    int pos = 0;
    boolean error = false;
    short[] coords = new short[3];
    hole = new Scene();
    String prefix;
    if (dir == null || dir.length() == 0)
    {
      prefix = "";
    }
    else
    {
      prefix = new StringBuffer().append(dir).append("/").toString();
    }

    String path;
    byte[] data;
    if ((data = Storage.loadFromPath(path = new StringBuffer().append(prefix).append(fileName).toString()))[0] != 72 || data[1] != 71 || data[2] != 79)
    {
      this.course = null;
      error = true;
    }
    else
    {
      pos = pos + 3;
      int vertexCount = data[3] & 255 | (data[4] & 255) << 8;
      pos = pos + 2;
      Geometry geometry = new Geometry(vertexCount);
      if (vertexCount < 3)
      {
        throw new RuntimeException("Vertex list has less than 3 vertices");
      }

      for (int vi = 0; vi < vertexCount; ++vi)
      {
        // Puts the low byte in bits 16-23 and the high byte in 24-31, then shifts back
        // arithmetically to sign-extend; bytes FE FF give -2.
        coords[0] = (short)(((data[pos] & 255) << 16 | (data[pos + 1] & 255) << 24) >> 16);
        coords[1] = (short)(((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24) >> 16);
        coords[2] = (short)(((data[pos + 4] & 255) << 16 | (data[pos + 5] & 255) << 24) >> 16);
        pos = pos + 6;
        geometry.setVertex(vi, coords[0], coords[1], coords[2]);
      }

      // material names and the model loaded for each
      int matCount = data[pos] & 255 | (data[pos + 1] & 255) << 8;
      pos = pos + 2;
      Renderer[] models = new Renderer[matCount];
      String[] names = new String[matCount];

      for (int mi = 0; mi < matCount; ++mi)
      {
        byte nameLen = data[pos];
        ++pos;
        names[mi] = new String(data, pos, nameLen);
        pos = pos + nameLen;
        String texName;
        String texFile;
        // Both green names load the tee model and desert loads the sandtrap model; every other
        // name loads name.raw.
        if (!names[mi].equals("green") && !names[mi].equals("fakegreen"))
        {
          if (names[mi].equals("desert"))
          {
            texFile = "sandtrap.raw";
          }
          else
          {
            texName = names[mi];
            texFile = new StringBuffer().append(texName).append(".raw").toString();
          }

        }
        else
        {
          texFile = "tee.raw";
        }

        models[mi] = renderer.loadModel(texFile);
      }

      int groupCount = data[pos] & 255 | (data[pos + 1] & 255) << 8;
      pos = pos + 2;
      Group group = new Group(geometry, groupCount);
      for (int gi = 0; gi < groupCount; ++gi)
      {
        Actor actor = null;
        byte nameIdx = data[pos];
        ++pos;
        int terrainType;
        String terrain;
        // An unknown material name maps to 0 and aborts the load with an exception.
        if ((terrainType = (terrain = names[nameIdx]).equals("fairway_a") ? 2 : (terrain.equals("water") ? 8 : (terrain.equals("trees") ? 7 : (terrain.equals("green") ? 3 : (terrain.equals("sandtrap") ? 5 : (terrain.equals("sandtrap_outer") ? 6 : (terrain.equals("rough") ? 4 : (terrain.equals("tee") ? 1 : (terrain.equals("cliff") ? 9 : (terrain.equals("desert") ? 10 : (terrain.equals("fakegreen") ? 11 : (terrain.equals("path") ? 12 : (terrain.equals("grasspath") ? 13 : 0))))))))))))) == 0)
        {
          throw new RuntimeException("Null terrain in 3d data");
        }

        ShortArray faces = null;
        int triCount = data[pos] & 255 | (data[pos + 1] & 255) << 8;
        pos = pos + 2;
        // An empty list gets no actor and no face array; the index loop below does not run for it.
        if (triCount > 0)
        {
          actor = new Actor();
          actor.setKind((byte)terrainType);
          actor.setOwner(models[nameIdx]);
          faces = new ShortArray(triCount * 3);
        }

        // index width depends on the vertex count
        for (int fi = 0; fi < triCount; ++fi)
        {
          short ia;
          short ib;
          short ic;
          // Up to 256 vertices use one byte per index. Up to 512 use three bytes plus a fourth
          // holding bit 8 of each index in its bits 0, 1 and 2; with a fourth byte of 5, the first
          // and third indices gain 256. Up to 1024 take two high bits each from bits 0-1, 2-3 and
          // 4-5.
          if (vertexCount <= 256)
          {
            ia = (short)(data[pos] & 255);
            ib = (short)(data[pos + 1] & 255);
            ic = (short)(data[pos + 2] & 255);
            pos = pos + 3;
          }
          else if (vertexCount <= 512)
          {
            ia = (short)((data[pos] & 255) | (data[pos + 3] & 1) << 8);
            ib = (short)((data[pos + 1] & 255) | (data[pos + 3] & 2) << 7);
            ic = (short)((data[pos + 2] & 255) | (data[pos + 3] & 4) << 6);
            pos = pos + 4;
          }
          else
          {
            if (vertexCount > 1024)
            {
              throw new RuntimeException("Out of range vertex count!");
            }
            ia = (short)((data[pos] & 255) | (data[pos + 3] & 3) << 8);
            ib = (short)((data[pos + 1] & 255) | (data[pos + 3] & 12) << 6);
            ic = (short)((data[pos + 2] & 255) | (data[pos + 3] & 48) << 4);
            pos = pos + 4;
          }

          faces.set(fi * 3, ia);
          faces.set(fi * 3 + 1, ib);
          faces.set(fi * 3 + 2, ic);
        }

        // the first cliff or water list is held back and added last
        ItemList item = new ItemList(geometry, faces, actor);
        if (terrainType == 9 || terrainType == 8)
        {
          if (waterMesh != null)
          {
            group.addChild(item);
          }
          else
          {
            waterMesh = item;
          }
        }
        else
        {
          group.addChild(item);
        }
      }

      System.gc();
      if (waterMesh != null)
      {
        group.addChild(waterMesh);
      }

      hole.setRoot(group);
      // Three start and three end points follow, four bytes each; index 1 reads the start at
      // offset 4 and the end at offset (1 + 3) * 4 = 16. The 24 bytes are skipped whichever is
      // chosen.
      if (holeIndex > 2)
      {
        holeIndex = 2;
      }
      startPoint.x = ((data[pos + (holeIndex << 2)] & 255) << 16 | (data[pos + (holeIndex << 2) + 1] & 255) << 24) >> 16;
      startPoint.z = ((data[pos + (holeIndex << 2) + 2] & 255) << 16 | (data[pos + (holeIndex << 2) + 3] & 255) << 24) >> 16;
      endPoint.x = ((data[pos + (holeIndex + 3 << 2)] & 255) << 16 | (data[pos + (holeIndex + 3 << 2) + 1] & 255) << 24) >> 16;
      endPoint.z = ((data[pos + (holeIndex + 3 << 2) + 2] & 255) << 16 | (data[pos + (holeIndex + 3 << 2) + 3] & 255) << 24) >> 16;
      pos = pos + 24;
      int treeCount = data[pos] & 255;
      ++pos;
      if (treeCount > 0)
      {
        // At most 128 trees are kept, but only four bytes per kept tree are consumed.
        if (treeCount > 128)
        {
          treeCount = 128;
        }

        treeSprites = new Camera[treeCount];
        treePositions = new Vec2[treeCount];

        for (int ti = 0; ti < treeCount; ++ti)
        {
          treePositions[ti] = new Vec2();
          treePositions[ti].x = ((data[pos] & 255) << 16 | (data[pos + 1] & 255) << 24) >> 16;
          treePositions[ti].y = ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24) >> 16;
          pos = pos + 4;
        }
      }

      System.gc();
      // Set only after a successful parse; the following stages read the group from here.
      course = group;
    }

    return !error;
  }

}
