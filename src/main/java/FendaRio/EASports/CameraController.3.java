/*
 * Handles key input, ground snapping, shot measurements, HUD syncing, pausing and trajectory
 * drawing during play. handleKey dispatches on the key code and the numeric state field: it sets
 * direction bits in fadeLevel, drives mobile.menu, steps ballState, or tracks a six-key cheat
 * sequence in cheatFlag. Stepping ballState moves cameraPos to the loader's predicted position,
 * then snapToGround traces its height on the course. pause saves the current state into clubType
 * via suspendState, and updateHud reads that saved value while state is 34. drawTrajectory draws
 * ball and shadow sprites along the loader's path with widening gaps.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import unnamed.PathProbe;
import unnamed.Cell;
import unnamed.Tickable;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.PagedText;
import unnamed.MathUtil;

public final class CameraController implements Drawable, Tickable {
  private static int ballSpeedOffset = MathUtil.toSmallUnits(-10);

  public static final int MARGIN = MathUtil.toUnits(-4);

  /**
   * The division runs before the multiply, so any remainder of toUnits(1) / 4 is dropped before
   * taking three quarters.
   */
  public static final int PANEL_HEIGHT = MathUtil.toUnits(1) / 4 * 3;

  public static final int MARGIN2 = MathUtil.toSmallUnits(1);

  private static int PANEL_Y = MathUtil.toSmallUnits(25);

  /**
   * Bit set built by the cheat key sequence: 0x1 after '*' (42), 0x2 after '1' (49), 0x4 after '3'
   * (51), 0x8 after '#' (35), 0x10 after '4' (52) and 0x20 after '6' (54). Each step needs the
   * previous bit, and a wrong key in that set resets to 0. The value 63 means all six bits are
   * set.
   */
  byte windDirection;

  private boolean active = true;

  private boolean dirty;

  private boolean inputLock;

  private PathProbe cameraPath;

  public ShotSet ballState;

  public BallController assetLoader;

  private IntVector3 ballPosition;

  public final IntPoint2 aimCursor;

  private IntVector3 aimPoint;

  public final IntVector3 cameraPos;

  private int lieValue;

  public int ballDist;

  private int aimAngle;

  private byte clubType;

  public short[][] heightMap;

  private int frameCounter;

  private PagedText actionHandler;

  private final IntVector3 ballBounds;

  private int delta;

  private byte courseId;

  private int clubDistance;

  public byte state;

  public byte clubIndex2;

  /**
   * Direction bits set by handleKey: 0x1 left, 0x2 right, 0x4 up, 0x8 down. In states 8 and 9 with
   * lastHoleIndex 1, right sets 0x4 and left sets 0x8 instead.
   */
  private byte fadeLevel;

  protected final IntVector3 holePosition;

  private int ballZ;

  private final IntVector3 probe;

  private final Cell ballStateSink;

  /**
   * Holds the state saved by suspendState while state is 34. updateHud switches on it in place of
   * 34.
   */
  private byte cheatFlag;

  /**
   * Bits 0x1, 0x2, 0x4 and 0x8 are set by key codes 2, 5, 1 and 6 only while the cheat sequence is
   * complete.
   */
  private byte aimInput;

  /**
   * Decimal digits typed after the cheat sequence. Any value of 201 or more resets to 0, so it
   * stays in 0..200 and the next multiply by 10 cannot overflow a short.
   */
  short enteredNumber;

  private int lastHoleIndex;

  private long timeoutStart;

  /**
   * Returns true when the key was consumed. While cheatFlag is 63, digits, '#' and codes 1, 2, 5,
   * 6 are consumed before normal handling; other keys fall through to it.
   */
  public final boolean handleKey(Mobile mobile, int key) {
    if (this.state == 1)
      return false; 
    // With the cheat sequence complete, keys feed the cheat input instead
    if (Mobile.cheatsEnabled && this.cheatFlag == 63) {
      int btnState = 0;
      switch (key) {
        case 35:
          btnState++;
          break;
        case 48:
          // Each digit shifts the number one decimal place. Typing 1, 5 gives 15, but 2, 5, 0
          // reaches 250 and is reset to 0.
          this.enteredNumber = (short)(this.enteredNumber * 10);
          btnState++;
          break;
        case 49:
          this.enteredNumber = (short)(this.enteredNumber * 10);
          this.enteredNumber = (short)(this.enteredNumber + 1);
          btnState++;
          break;
        case 50:
          this.enteredNumber = (short)(this.enteredNumber * 10);
          this.enteredNumber = (short)(this.enteredNumber + 2);
          btnState++;
          break;
        case 51:
          this.enteredNumber = (short)(this.enteredNumber * 10);
          this.enteredNumber = (short)(this.enteredNumber + 3);
          btnState++;
          break;
        case 52:
          this.enteredNumber = (short)(this.enteredNumber * 10);
          this.enteredNumber = (short)(this.enteredNumber + 4);
          btnState++;
          break;
        case 53:
          this.enteredNumber = (short)(this.enteredNumber * 10);
          this.enteredNumber = (short)(this.enteredNumber + 5);
          btnState++;
          break;
        case 54:
          this.enteredNumber = (short)(this.enteredNumber * 10);
          this.enteredNumber = (short)(this.enteredNumber + 6);
          btnState++;
          break;
        case 55:
          this.enteredNumber = (short)(this.enteredNumber * 10);
          this.enteredNumber = (short)(this.enteredNumber + 7);
          btnState++;
          break;
        case 56:
          this.enteredNumber = (short)(this.enteredNumber * 10);
          this.enteredNumber = (short)(this.enteredNumber + 8);
          btnState++;
          break;
        case 57:
          this.enteredNumber = (short)(this.enteredNumber * 10);
          this.enteredNumber = (short)(this.enteredNumber + 9);
          btnState++;
          break;
        case 1:
          this.aimInput = (byte)(this.aimInput | 0x4);
          btnState++;
          break;
        case 2:
          this.aimInput = (byte)(this.aimInput | 0x1);
          btnState++;
          break;
        case 5:
          this.aimInput = (byte)(this.aimInput | 0x2);
          btnState++;
          break;
        case 6:
          this.aimInput = (byte)(this.aimInput | 0x8);
          btnState++;
          break;
      } 
      if (this.enteredNumber >= 201)
        this.enteredNumber = 0; 
      if (btnState > 0)
        return true; 
    } 
    // Leaving this block with "break leftKey" runs the left-key handling below;
    // leaving the switch with a plain break runs the right-key handling.
    leftKey: {
      switch (key) {
        case -8:
          // Code -8 is swallowed in every state except 1.
          return true;
        case -7:
          if (Mobile.cheatsEnabled && this.cheatFlag == 63) {
            this.assetLoader.applyCheat();
            this.cheatFlag = 0;
            return true;
          } 
          if (this.state == 12) {
            handleCommand(9);
            return true;
          } 
          if (this.lastHoleIndex == 2) {
            handleCommand(10);
            return true;
          } 
          return false;
        case -6:
          if (Mobile.cheatsEnabled && this.cheatFlag == 63) {
            this.clubDistance = 0;
            this.cheatFlag = 0;
            return true;
          } 
          return false;
        // Code 1 and '2' share up handling: fadeLevel bit 0x4 in states 6, 9 and 12, menu up in
        // 22, scroll in 28.
        case 1:
        case 50:
          if (Mobile.cheatsEnabled && this.cheatFlag == 63)
            return true; 
          switch (this.state) {
            case 6:
            case 9:
            case 12:
              this.fadeLevel = (byte)(this.fadeLevel | 0x4);
              break;
            case 22:
              mobile.menu.moveUp();
              break;
            case 28:
              this.actionHandler.scroll((byte)0);
              break;
          } 
          return true;
        case 2:
          // Code 2 skips straight to the left-key handling after this block.
          break leftKey;
        case 5:
          // Code 5 reaches the right-key handling that follows this switch.
          break;
        case 6:
        // Code 6 and '8' mirror the up case with bit 0x8, menu down and scroll direction 1. Unlike
        // up, they are still handled while the cheat sequence is complete.
        case 56:
          switch (this.state) {
            case 6:
            case 9:
            case 12:
              this.fadeLevel = (byte)(this.fadeLevel | 0x8);
              break;
            case 22:
              mobile.menu.moveDown();
              break;
            case 28:
              this.actionHandler.scroll((byte)1);
              break;
          } 
          return true;
        case 8:
        case 53:
          if (Mobile.cheatsEnabled && this.cheatFlag == 63) {
            this.cheatFlag = 0;
            return true;
          } 
          switch (this.state) {
            case 6:
              handleCommand(0);
              break;
          } 
          return true;
        case 35:
          if (Mobile.cheatsEnabled && this.cheatFlag == 63) {
            this.cheatFlag = 0;
            setShotDirection((byte)10);
            return true;
          } 
          // '#' only advances the sequence when '*', '1', '3' have already set bit 0x4.
          if ((this.cheatFlag & 0x4) == 4) {
            this.cheatFlag = (byte)(this.cheatFlag | 0x8);
          } else {
            this.cheatFlag = 0;
          } 
          return true;
        case 42:
          if (Mobile.cheatsEnabled && this.cheatFlag == 63)
            return true; 
          this.cheatFlag = (byte)(this.cheatFlag | 0x1);
          switch (this.state) {
            case 8:
            case 9:
              // In states 8 and 9, '*' flips active as well as starting the cheat sequence.
              this.active = !this.active;
              break;
          } 
          return true;
        case 48:
          switch (this.state) {
            case 5:
              if (System.currentTimeMillis() <= 1200L)
                return true; 
              if (!this.inputLock)
                return false; 
              return false;
            case 12:
              handleCommand(0);
              return false;
          } 
          return false;
        case 49:
          if ((this.cheatFlag & 0x1) == 1) {
            this.cheatFlag = (byte)(this.cheatFlag | 0x2);
            return true;
          } 
          this.cheatFlag = 0;
          return true;
        case 51:
          if ((this.cheatFlag & 0x2) == 2) {
            this.cheatFlag = (byte)(this.cheatFlag | 0x4);
            return true;
          } 
          this.cheatFlag = 0;
          return true;
        case 52:
          if ((this.cheatFlag & 0x8) == 8) {
            this.cheatFlag = (byte)(this.cheatFlag | 0x10);
            // '4' still acts as a left key after updating the sequence, whether it advanced or
            // reset.
            break leftKey;
          } 
          this.cheatFlag = 0;
          break leftKey;
        case 54:
          if ((this.cheatFlag & 0x10) == 16) {
            this.cheatFlag = (byte)(this.cheatFlag | 0x20);
            // '6' still acts as a right key after updating the sequence.
            break;
          } 
          this.cheatFlag = 0;
          break;
        default:
          return false;
      } 
      switch (this.state) {
        case 5:
          if (this.lastHoleIndex == 1) {
            // In state 5 with lastHoleIndex 1, right steps ballState back one entry. The camera
            // then jumps to the loader's predicted position and is re-grounded.
            this.ballState.step(-1);
            this.ballState.setSelected(false);
            this.cameraPos.set(this.assetLoader.predictedPos);
            snapToGround(mobile);
            // The 250 ms pause between steps is skipped once the index reaches 13, the end reached
            // by stepping right.
            if (this.ballState.getIndex() != 13)
              try {
                Thread.sleep(250L);
              } catch (Throwable t) {} 
            // Every navigation step in states 5, 8 and 9 clears timeoutStart to -1.
            this.timeoutStart = -1L;
            break;
          } 
          this.fadeLevel = (byte)(this.fadeLevel | 0x2);
          this.timeoutStart = -1L;
          break;
        case 6:
        case 12:
          this.fadeLevel = (byte)(this.fadeLevel | 0x2);
          break;
        case 8:
        case 9:
          if (this.lastHoleIndex == 1) {
            this.fadeLevel = (byte)(this.fadeLevel | 0x4);
            this.timeoutStart = -1L;
            break;
          } 
          this.fadeLevel = (byte)(this.fadeLevel | 0x2);
          this.timeoutStart = -1L;
          break;
        case 22:
          mobile.menu.moveRight();
          break;
      } 
      return true;
    } 
    switch (this.state) {
      case 5:
        if (this.lastHoleIndex == 1) {
          this.ballState.step(1);
          this.ballState.setSelected(false);
          this.cameraPos.set(this.assetLoader.predictedPos);
          snapToGround(mobile);
          // Stepping left by +1 skips the pause once the index reaches 0.
          if (this.ballState.getIndex() != 0)
            try {
              Thread.sleep(250L);
            } catch (Throwable t) {} 
          this.timeoutStart = -1L;
          break;
        } 
        this.fadeLevel = (byte)(this.fadeLevel | 0x1);
        this.timeoutStart = -1L;
        break;
      case 6:
      case 12:
        this.fadeLevel = (byte)(this.fadeLevel | 0x1);
        break;
      case 8:
      case 9:
        if (this.lastHoleIndex == 1) {
          this.fadeLevel = (byte)(this.fadeLevel | 0x8);
          this.timeoutStart = -1L;
          break;
        } 
        this.fadeLevel = (byte)(this.fadeLevel | 0x1);
        this.timeoutStart = -1L;
        break;
      case 22:
        mobile.menu.moveLeft();
        break;
    } 
    return true;
  }

  /**
   * Uses the camera's grid x and z with the previously traced height as the starting probe. If
   * course.trace returns null, ballZ keeps its old value, while the path's point, cell and type
   * are still copied out. The result is cameraPos.y in world units and delta, the grid height
   * difference from the loader's position.
   */
  private void snapToGround(Mobile mobile) {
    this.probe.x = MathUtil.toGrid(this.cameraPos.x);
    this.probe.z = MathUtil.toGrid(this.cameraPos.z);
    this.probe.y = this.ballZ;
    this.cameraPath.point.set(this.probe);
    if (null != mobile.course.trace(this.cameraPath))
      this.ballZ = this.cameraPath.point.y; 
    this.probe.set(this.cameraPath.point);
    this.ballStateSink.set(this.cameraPath.cell);
    this.courseId = this.cameraPath.type;
    this.cameraPos.y = MathUtil.fromGrid(this.ballZ);
    this.delta = MathUtil.toGrid(this.cameraPos.y - this.assetLoader.position.y);
  }

  private void updateShotInfo(Mobile mobile) {
    this.probe.x = MathUtil.toGrid(this.assetLoader.position.x);
    this.probe.y = MathUtil.toGrid(this.assetLoader.position.y);
    this.probe.z = MathUtil.toGrid(this.assetLoader.position.z);
    // distanceSquared's result is passed through sqrt and converted to grid, so lieValue holds a
    // grid-scale distance to ballBounds. ballDist stays squared.
    this.lieValue = distanceSquared(this.probe, this.ballBounds);
    this.lieValue = MathUtil.toGrid(MathUtil.sqrt(this.lieValue));
    this.ballDist = distanceSquared(this.probe, this.holePosition);
    // Despite its name, inHole is true only when the loader's grid position equals the course
    // start position exactly.
    boolean inHole = (mobile.course.startPos.x == this.probe.x && mobile.course.startPos.y == this.probe.y && mobile.course.startPos.z == this.probe.z);
    if (!inHole) {
      int dist = MathUtil.sqrt(this.ballDist);
      dist >>= 8;
      // The rooted distance is shifted down by 8 bits, turned into units and given half a unit.
      // For example, a root of 2560 becomes 10, giving toUnits(10) + toUnits(1) / 2.
      this.aimAngle = MathUtil.toUnits(dist) + (MathUtil.toUnits(1) >> 1);
    } else {
      // At the start position the value comes from a per-course table; getHole() is 1-based, hence
      // the -1.
      this.aimAngle = this.heightMap[mobile.hud.courseIndex][mobile.hud.getHole() - 1];
    } 
  }

  private void updateHud(Mobile mobile) {
    if (this.assetLoader == null || this.ballState == null)
      return; 
    // While suspended (state 34), the HUD mode follows the saved state in clubType. For example, a
    // state 6 saved before pausing still gives mode 4.
    byte loaderState = (this.state == 34) ? this.clubType : this.state;
    switch (loaderState) {
      case 0:
      case 1:
      case 32:
        // States 0, 1 and 32 leave the HUD untouched, including its positions.
        return;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 14:
      case 15:
      case 23:
      case 24:
      case 25:
      case 35:
        mobile.hud.mode = 4;
        mobile.hud.clubIndex = this.clubIndex2;
        break;
      case 26:
      case 27:
        mobile.hud.mode = 30;
        mobile.hud.clubIndex = this.clubIndex2;
        break;
      case 28:
        mobile.hud.mode = 1;
        break;
      case 29:
        mobile.hud.mode = 4;
        mobile.hud.clubIndex = this.clubIndex2;
        break;
      case 30:
      case 31:
      case 33:
      case 34:
      case 38:
        mobile.hud.clubIndex = this.clubIndex2;
        // These states keep the HUD's current mode and only update the club.
        break;
      default:
        // Any unlisted state is copied into the HUD as its mode.
        mobile.hud.mode = loaderState;
        mobile.hud.clubIndex = this.clubIndex2;
        break;
    } 
    mobile.hud.ballPos.set(this.ballPosition);
    mobile.hud.cursor.set(this.aimCursor);
    mobile.hud.restPos.set(this.assetLoader.restPos);
    mobile.hud.update();
  }

  /**
   * States 29, 30, 32, 33 and 34 are left as they are, so a second call cannot overwrite the saved
   * state with 34. State 24 is saved as 23.
   */
  public final void suspendState() {
    switch (this.state) {
      case 29:
      case 30:
      case 32:
      case 33:
      case 34:
        return;
      case 24:
        this.clubType = 23;
        this.state = 34;
        break;
      default:
        this.clubType = this.state;
        this.state = 34;
        break;
    } 
  }

  public final void pause() {
    Mobile mobile = Mobile.getInstance();
    // The touch screen is cleared before the early return, so states 22 still get cleared; only
    // state 28 keeps it.
    if (this.state != 28)
      TouchController.getInstance().clearScreen(); 
    if (this.state == 22 || this.state == 28)
      return; 
    // onPause runs while state still holds the pre-pause value; suspendState changes it
    // afterwards.
    mobile.session.current.onPause(mobile);
    suspendState();
    mobile.canvas.refresh();
  }

  private void drawTrajectory(Mobile mobile, Graphics graphics) {
    int pathLength = this.assetLoader.path.length;
    if (pathLength == 0)
      return; 
    int scale = 1;
    IntPoint2 screenPos = new IntPoint2();
    IntVector3 currentWorld = new IntVector3();
    IntVector3 pathWorld = new IntVector3();
    // The starting offset cycles through 0, 40, ..., 360 as frameCounter advances, which moves the
    // dots along the path over frames.
    int frameBase = this.frameCounter * 40 % 400;
    while (this.assetLoader.tracePoint(mobile, frameBase >> 2, pathWorld, currentWorld, 0)) {
      this.assetLoader.transform((byte)0, this.ballPosition, currentWorld);
      mobile.course.project(currentWorld, screenPos);
      int shadowX = screenPos.x - (this.assetLoader.ballSheet.getWidth() >> 1);
      // The shadow is drawn 4 pixels lower than the ball, and both are centred horizontally on the
      // projected point.
      int shadowY = screenPos.y - this.assetLoader.ballSheet.getHeight() + 4;
      this.assetLoader.shadowFrame.draw(graphics, shadowX, shadowY);
      int ballX = screenPos.x - (this.assetLoader.ballSheet.getWidth() >> 1);
      int ballY = screenPos.y - this.assetLoader.ballSheet.getHeight();
      this.assetLoader.ballFrame.draw(graphics, ballX, ballY);
      scale++;
      // The gaps grow with each dot: from frameBase 120, the values passed are 30, then 105 (after
      // +300), then 217 (after +450), then 367 (after +600). The loop ends when tracePoint returns
      // false.
      frameBase += scale * 150;
    } 
    // After the loop, the transform runs once more with the loader's real position in place of the
    // last traced point.
    this.assetLoader.transform((byte)0, this.ballPosition, this.assetLoader.position);
  }
}
