package unnamed;

import FendaRio.EASports.Mobile;

public final class ShotController implements Drawable, Drawable2 {

  private static int FOV_LIMIT_DEG = FixedMath.toFixed2(-10);
  public static final int MAX_ANGLE = FixedMath.toFixed(-4);
  /**
   * The division happens before the multiplication, so this is (one unit / 4) * 3. Any remainder
   * of the quarter is dropped.
   */
  public static final int HUD_SPACING = FixedMath.toFixed(1) / 4 * 3;
  private static int clubStep = FixedMath.toFixed2(25);
  public static final int unitScale = FixedMath.toFixed2(1);
  private static int greenStep = FixedMath.toFixed2(25);
  private static int ballStep = FixedMath.toFixed2(20);
  public static int ballBigWidth = 100;
  private static int clubsWidth = 100;

  byte displayState;

  private int stepCounter;

  private boolean autoFire = true;

  private boolean holdFlag;

  private int aimY;

  byte menuState;

  boolean overlayVisible;

  boolean infoVisible;

  boolean dirty;

  private boolean aiming;

  private boolean trailFlag;

  private boolean cancelRequested;

  private ActionLog camPoseA = new ActionLog();

  private ActionLog camPoseB = new ActionLog();

  private boolean skipFlag = false;

  private Point ballAnimSpinB = new Point();

  private PathState pathState = new PathState();

  private int flagTimer;

  private StringBuffer messageBuffer = new StringBuffer(64);

  private short[] animFrames = new short[32];

  private boolean isShotRecorded = false;

  public Mobile player;

  public IronConfig hud;

  public ShotController2 course;

  private Vector3 aimPoint2 = new Vector3();

  public final Point aimVector = new Point();

  private Vector3 holePos = new Vector3();

  int ballState;

  public final Vector3 ballPos = new Vector3();

  public int ballSpinRate;

  private int aimAngle;

  public int aimHeight;

  private int heightOffset;

  private boolean bunkerFlag;

  private byte lieType;

  private byte nextState;

  public LcgSeed arrowSprite = new LcgSeed();

  /**
   * One entry per hole, indexed by hole number minus one.
   */
  public byte[] bytesState = new byte[18];

  private int cameraDistance;

  private BitmapTextRenderer smallFont;

  private BitmapTextRenderer flagSprite;

  private DialogView aimBob;

  private DialogView hintIcon;

  private StringBuffer distanceBuffer = new StringBuffer(26);

  private final Vector3 ballTarget = new Vector3();

  private int heightDelta;

  private byte cameraMode;

  public ElementStack currentShot;

  private byte blockFlag;

  public int heightOffset2;

  public int shotTimer;

  private int clubLoft;

  private int flags;

  private int stanceIndex;

  private int aimAngleTarget;

  private int aimAngle2;

  private byte shotType;

  private byte mode;

  public byte phase;

  private byte inputMask;

  protected final Vector3 aimPoint = new Vector3();

  private byte phaseFlag;

  private int aftermathFlag;

  private int frameCounter;

  private int rollDistance;

  private String animationName;

  private byte animationSpeed;

  private boolean gripFlag;

  int idleTicks2;

  private int roundTicks;

  private int pitchTimer;

  private int pitchOffset;

  private int pitchAngle;

  private int distanceFromBall;

  private final Vector3 ballPosition = new Vector3();

  private boolean isHooking;

  private short flagMask;

  private int targetClub;

  private int targetStroke;

  private final Vector3 backupPosition = new Vector3();

  private final Vector3 hitVector = new Vector3();

  private final ColorEntry ballSimulator = new ColorEntry();

  private final Point hitPoint = new Point();

  short digitBuffer;

  private int recoveryTicks;

  private int hitDelay;

  private int cooldownTicks;

  /**
   * Leaves the current state and sets up the one requested in {@code mode}.
   */
  private void processState(Mobile mobile) {
    // A zero mode means no change was requested. Counters and the current state stay exactly as
    // they are.
    if (mode == 0) {
      return;
    }
    idleTicks2 = 0;
    roundTicks = 0;
    frameCounter = 0;
    phaseFlag = 1;
    // The state being left is copied into lieType before shotType is overwritten. Both switches
    // below depend on this order: the first cleans up after the old state, the second sets up the
    // new one.
    lieType = shotType;
    shotType = mode;
    // mode is cleared before either switch runs. Any value written to it while the new state is
    // set up is therefore kept for the next call, not wiped.
    mode = 0;
    inputMask = 0;
    frameCounter = 0;
    // This switch only undoes what the state being left had set up. The state being entered is
    // handled by the switch that follows.
    switch (lieType) {
      case 3:
        player.scene.camera.setZoom(FixedMath.toFixed(1));
        shotTimer = 0;
        heightOffset2 = 0;
        break;
      case 11:
      case 12:
        shotTimer = 0;
        break;
      default:
        break;
    }
    switch (shotType) {
      case 2: {
        switch (phase) {
          case 0:
          case 2:
          case 3:
          case 4:
          case 6:
          case 7:
            this.course.placeAt(mobile.scene.teePosition);
            this.course.reset();
            this.hud.resetMeter();
            setMode((byte) 4);
            break;
          case 1:
          case 5:
            mobile.game.gridX = 0;
            mobile.game.gridY = 0;
            setMode((byte) 4);
            break;
          default:
            break;
        }
        // scoreToPar starts each hole at minus the stored value for that hole. bytesState has 18
        // entries indexed by currentHole() - 1, so hole 1 reads entry 0. If that entry is 4,
        // scoreToPar starts at -4.
        player.game.scoreToPar = (byte) -bytesState[mobile.game.currentHole() - 1];
        rollDistance = 0;
        player.scene.golfer.playAnimation(11);
        backupPosition.x = FixedMath.fromFixed(this.course.position.x);
        backupPosition.y = FixedMath.fromFixed(this.course.position.y);
        backupPosition.z = FixedMath.fromFixed(this.course.position.z);
        int index = 0;
        // The ball position is snapped the same way as in state 4. A lie of 1 also marks the
        // course as having a shot.
        pathState.position.copyFrom(backupPosition);
        currentShot = player.scene.findElement(pathState);
        ballSimulator.set(pathState.surface);
        backupPosition.copyFrom(pathState.position);
        byte lieResult;
        if ((lieResult = pathState.lie) == 1) {
          this.course.hasShot = true;
        }
        this.course.lie = lieResult;
        return;
      }
      case 3:
        applyShotStyle(mobile);
        return;
      case 4: {
        pitchTimer = 0;
        pitchOffset = 0;
        mobile.scene.camera.setZoom(FixedMath.toFixed(1));
        this.hud.swingPower = 0;
        digitBuffer = 0;
        rollDistance = 0;
        animationName = "s0";
        animationSpeed = 16;
        hintIcon.setText(animationName);
        IronConfig hudRef;
        if ((hudRef = this.hud).caption != null) {
          hudRef.caption.setText("0");
        }
        switch (phase) {
          case 0:
          case 2:
          case 3:
          case 4:
          case 6:
          case 7:
            // Once twelve strokes are reached, the hole ends through the popup and state 26. None
            // of the shot set-up below runs.
            if (mobile.game.getStrokes(mobile.game.currentHole()) >= 12) {
              mobile.popup.setup(5, 81, 19, 0);
              mobile.screens.show(mobile.popup, 2);
              setMode((byte) 26);
              return;
            }
            break;
          case 1: {
            appendLog((byte) 63);
            Object unused = null;
            blockFlag = 1;
            if (mobile.game.dropPending == 0) {
              hitVector.copyFrom(this.course.restPos);
            } else {
              hitVector.x = mobile.courseData.getDropX(
                  (byte) (mobile.game.courseIndex % 5),
                  mobile.game.gridX,
                  mobile.game.gridY);
              hitVector.z = mobile.courseData.getDropZ(
                  (byte) (mobile.game.courseIndex % 5),
                  mobile.game.gridX,
                  mobile.game.gridY);
              hitVector.y = 0;
              // A drop lookup that returns zero for both x and z is taken as having no drop point,
              // so the tee is used instead.
              if (hitVector.x == 0 && hitVector.z == 0) {
                hitVector.copyFrom(mobile.scene.teePosition);
              }
            }
            this.course.placeAt(hitVector);
            this.hud.resetMeter();
            // The pending drop is cleared only after the ball has been placed, so the next entry
            // into this state does not drop again.
            mobile.game.dropPending = 0;
            break;
          }
          case 5:
            if (mobile.game.dropPending == 1) {
              appendLog((byte) 63);
              Object unused = null;
              blockFlag = 1;
              hitVector.x = mobile.courseData.getDropX(
                  mobile.game.courseIndex,
                  mobile.game.gridX,
                  mobile.game.gridY);
              hitVector.z = mobile.courseData.getDropZ(
                  mobile.game.courseIndex,
                  mobile.game.gridX,
                  mobile.game.gridY);
              hitVector.y = 0;
              if (hitVector.x == 0 && hitVector.z == 0) {
                hitVector.copyFrom(mobile.scene.teePosition);
              }
              this.course.placeAt(hitVector);
              this.hud.resetMeter();
              mobile.game.dropPending = 0;
            }
            break;
          default:
            break;
        }
        // The rest position is snapped to the element found under it. The lie read there drives
        // club selection and shot power, so this must happen before selectClub.
        pathState.position.copyFrom(this.course.restPos);
        currentShot = player.scene.findElement(pathState);
        ballSimulator.set(pathState.surface);
        this.course.restPos.copyFrom(pathState.position);
        this.course.lie = pathState.lie;
        this.hud.selectClub(this.course.lie);
        this.course.shotPower = (byte) this.course.getPowerFactor(
            this.course.lie);
        this.course.reset();
        // Lie 3 goes straight to state 7 and skips the random aim and distance set-up.
        if (this.course.lie == 3) {
          setMode((byte) 7);
        } else {
          int presetAngle = -1;
          int presetTarget = -1;
          switch (phase) {
            case 1:
            case 3:
            case 4:
            case 5: {
              CourseGrid grid = mobile.courseData;
              byte col = (byte) (mobile.game.courseIndex % 5);
              byte shot = mobile.game.skillLevel;
              byte row = col;
              CourseGrid gridRef = grid;
              grid.presetAngle = grid.holes[row].aimAngles[shot];
              gridRef.presetDistance = gridRef.holes[row].aimDistances[shot];
              presetAngle = mobile.courseData.presetAngle;
              presetTarget = mobile.courseData.presetDistance;
              break;
            }
            default:
              break;
          }
          if (presetAngle == -1) {
            // For a non-negative draw the jitter lies in [-ballStep, ballStep). The remainder then
            // wraps the angle below 360 degrees, but keeps the sign of a negative result.
            aimAngle2 += FixedMath.nextLcgValue(this.arrowSprite) % (ballStep << 1)
                - ballStep;
            aimAngle2 %= FixedMath.toFixed2(360);
            setMode((byte) 5);
          } else {
            aimAngle2 = presetAngle;
          }
          if (presetTarget == -1) {
            byte shotKind = mobile.game.skillLevel;
            // For a non-negative draw the raw offset lies in [-458, 457] before conversion. Skill
            // levels 0-2 are clamped afterwards; any other level keeps the unclamped value.
            int val1 = aimAngleTarget
                + FixedMath.fromFixed(FixedMath.nextLcgValue(this.arrowSprite) % 916
                    - 458);
            // Keeps the randomized distance within the band for the current setting.
            switch (shotKind) {
              case 0:
                if (FixedMath.toFixedHalf(val1) > 593) {
                  val1 = FixedMath.fromFixed(593);
                  break;
                }
                if (FixedMath.toFixedHalf(val1) < 140) {
                  val1 = FixedMath.fromFixed(140);
                }
                break;
              case 1:
                if (FixedMath.toFixedHalf(val1) > 822) {
                  val1 = FixedMath.fromFixed(822);
                  break;
                }
                if (FixedMath.toFixedHalf(val1) < 593) {
                  val1 = FixedMath.fromFixed(593);
                }
                break;
              case 2:
                if (FixedMath.toFixedHalf(val1) > 1738) {
                  val1 = FixedMath.fromFixed(1738);
                  break;
                }
                if (FixedMath.toFixedHalf(val1) < 1160) {
                  val1 = FixedMath.fromFixed(1160);
                }
                break;
              default:
                break;
            }
            aimAngleTarget = val1;
          } else {
            aimAngleTarget = presetTarget;
          }
          setMode((byte) 5);
        }
        ballTarget.copyFrom(this.course.restPos);
        // The heading goes from the ball's rest position to the aim point, with x passed before z.
        int dx = aimPoint.x - this.course.restPos.x;
        int dz = aimPoint.z - this.course.restPos.z;
        this.aimVector.x = FixedMath.atan2Degrees(dx, dz);
        checkPosition(
            MAX_ANGLE,
            this.aimVector.x,
            unitScale,
            HUD_SPACING);
        backupPosition.x = FixedMath.toFixedHalf(aimPoint.x);
        backupPosition.y = FixedMath.toFixedHalf(aimPoint.y);
        backupPosition.z = FixedMath.toFixedHalf(aimPoint.z);
        findClubDistance(mobile, backupPosition);
        this.hud.setAim(this.aimVector.x, false);
        updateAimState(mobile);
        IronConfig hudLocal = this.hud;
        int aimHeightLocal = this.aimHeight;
        byte lieLocal = this.course.lie;
        int heightVal = aimHeightLocal;
        IronConfig hudCopy = hudLocal;
        int pct = 0;
        // The search starts at slot 12, or at slot 2 for lies 5, 6 and 10 through the deliberate
        // fall-through into default. It walks down while the needed share of a club's range is
        // 100% or more.
        int slot = 12;
        int pctResult;
        switch (lieLocal) {
          // On lie 3, club 13 is used and the percentage is 0.
          case 3:
            hudCopy.selectClub(13);
            pctResult = 0;
            break;
          case 5:
          case 6:
          case 10:
            slot -= 10;
          default:
            while (true) {
              if (slot >= 0) {
                // Percentage of the club's range that the distance needs. If the root gives 150
                // and the range is 200, pct is 75, so this slot is kept.
                if ((pct = FixedMath.fromFixed(FixedMath.sqrt256(heightVal)) * 100
                    / hudCopy.clubs[hudCopy.clubOrder[slot]]
                        .range(heightVal)) >= 100) {
                  slot--;
                  continue;
                }
                hudCopy.selectClub(slot);
              } else if (pct >= 100) {
                hudCopy.selectClub(0);
                pct = 100;
              }
              pctResult = pct;
              break;
            }
            break;
        }
        ballSpinRate = pctResult;
        this.hud.showMeter(false);
        setState((byte) 1);
        // The shot style is applied here only when the info overlay is not showing.
        if (!infoVisible) {
          applyShotStyle(player);
        }
        return;
      }
      case 5: {
        this.course.reset();
        player.scene.setViewMode((byte) 1);
        Point aimLocal = this.aimVector;
        IronConfig hudLocal2 = this.hud;
        Object unused = null;
        aimLocal.x = hudLocal2.aimDirection;
        // The position is checked again after findClubDistance, because that call replaces the HUD
        // aim direction.
        checkPosition(
            MAX_ANGLE,
            this.aimVector.x,
            unitScale,
            HUD_SPACING);
        // Coming from state 6, the meter is left alone and ballPos keeps its value instead of
        // being reloaded from the render position.
        if (lieType != 6) {
          this.hud.showMeter(false);
          ballPos.copyFrom(this.course.renderPos);
        }
        this.hud.aimDirection = findClubDistance(
            mobile,
            ballPos);
        checkPosition(
            MAX_ANGLE,
            this.aimVector.x,
            unitScale,
            HUD_SPACING);
        updateBall(mobile);
        this.course.projectToScreen(mobile);
        this.course.selectSprite((byte) 1, this.aimPoint2,
            this.course.position);
        this.hud.setShadow(this.course.shadowPos);
        holePos.x = 0;
        return;
      }
      case 6: {
        pitchTimer = 0;
        pitchOffset = 0;
        // ballPos is saved before the course reset.
        ballPosition.copyFrom(ballPos);
        this.course.reset();
        rotateCamera(
            mobile,
            0,
            0);

        traceFall(cameraMode);

        IronConfig hudLocal3 = this.hud;
        Object obj = null;

        setTarget(hudLocal3.aimDirection, clubStep);

        restoreSavedView();

        holePos.x = 0;
        aftermathFlag = 1;
        return;
      }
      case 7: {
        autoFire = true;
        ballPos.x = FixedMath.toFixedHalf(aimPoint.x);
        ballPos.y = FixedMath.toFixedHalf(aimPoint.y);
        ballPos.z = FixedMath.toFixedHalf(aimPoint.z);

        pitchTimer = 0;
        pitchOffset = 0;
        backupPosition.x = aimPoint.x
            - FixedMath.fromFixed(this.course.position.x);
        backupPosition.z = aimPoint.z
            - FixedMath.fromFixed(this.course.position.z);

        this.hud.setAim(
            FixedMath.atan2Degrees(
                backupPosition.x,
                backupPosition.z),
            true);
        IronConfig hudLocal4 = this.hud;
        Object unused = null;
        alignCamera(hudLocal4.aimDirection);
        // 90 degrees, in toFixed2 units.
        pitchAngle = FixedMath.toFixed2(90);
        distanceFromBall = FixedMath.sqrt256(
            halfDistanceSquared(this.course.position, ballPos));
        adjustPitchAndDistance(
            player,
            0,
            0);

        // Putt assist only applies outside phase 1, with aimHeight under 256 and no info overlay
        // or pending change. In that case it goes to state 10 instead of showing the meter.
        if (phase != 1 && this.aimHeight < 256
            && mobile.game.puttAssist == 1 && !infoVisible && !dirty) {

          cancelRequested = true;

          setMode((byte) 10);

          dirty = false;
          return;
        }

        setMode((byte) 9);
        this.hud.showMeter(
            true);
        return;
      }
      // Case 9 falls through into case 8 on purpose. It sets aftermathFlag first, then shares the
      // same handling.
      case 9:
        aftermathFlag = 1;

      case 8:

        if (lieType == 7) {
          IronConfig hudLocal5 = this.hud;
          Object unused = null;
          alignCamera(hudLocal5.aimDirection);
          this.course.reset();
          this.course.selectSprite((byte) 0, this.aimPoint2,
              this.course.position);
          this.course.projectToScreen(
              mobile);
          this.hud.setShadow(this.course.shadowPos);
          player.scene.golfer.placeAt(
              aimPoint,
              player.scene,
              -this.aimVector.x);
        }
        if (lieType == 33 || lieType == 7) {
          holePos.x = 0;
        }
        // Both branches replace the state just entered with 39, so the next change sees 39 as the
        // state being left. When both flags are set, prompt 6 wins because it is set last.
        if (infoVisible) {

          this.hud.setPrompt((byte) 5);

          shotType = 39;
        }
        if (dirty) {
          shotType = 39;
          this.hud.setPrompt((byte) 6);
          return;
        }
        break;

      case 10: {
        this.course.reset();

        player.scene.setViewMode((byte) 0);

        // Aiming is only enabled when the next stroke would still be under par, and only under the
        // same putt-assist conditions as state 7.
        if (player.game.getStrokes(player.game.currentHole()) + 1 < player.holeInfo
            .getPar(player.game.currentHole() - 1) && phase != 1
            && this.aimHeight < 256 && player.game.puttAssist == 1) {
          aiming = true;
        }

        IronConfig hudTap;

        (hudTap = this.hud).setPrompt((byte) 4);
        hudTap.tapMode = 1;
        if (hudTap.caption != null) {
          hudTap.caption.setText("tap");

        }
        alignCamera(this.hud.aimDirection);
        mobile.scene.project(this.course.position, hitPoint);
        this.hud.setMarker(hitPoint);
        mobile.scene.showElement(
            currentShot);
        mobile.scene.overlay.refresh();
        break;
      }
      case 11:
        // The delay scales with swing power but never drops below 4 ticks. Power 80 gives 10;
        // anything under 32 gives 4.
        hitDelay = cooldownTicks = Math.max(
            this.hud.swingPower >> 3,
            4);
        recoveryTicks = 0;
        return;
      case 12:
        player.scene.camera.setTilt(Math.abs(MAX_ANGLE));
        // The arithmetic shift halves the spin and rounds toward negative infinity.
        aimY = this.course.spin.y >> 1;
        return;
      case 14:
        alignCamera(this.aimVector.x);
        return;
      case 16:
        switch (phase) {
          case 0:
          case 2:
          case 3:
          case 4:
          case 6:
          case 7: {
            applyStat(1, 0, 1, 0);
            applyStat(0, 0, 1, 0);
            int dist = distanceSquared(this.course.restPos, ballTarget);
            applyStat(46, mobile.game.skillLevel, 0, dist);
            if (this.course.hasShot) {
              applyStat(25, mobile.game.skillLevel, this.course.lie, 0);
              // The square root of the squared distance, shifted right by 4.
              int half = FixedMath.sqrt256(dist) >> 4;
              applyStat(19, mobile.game.skillLevel, half, dist);
              // hasShot is cleared here, so these stats are counted only once per shot.
              this.course.hasShot = false;
            }
            applyStat(28, mobile.game.skillLevel, mobile.game.scoreToPar,
                this.course.lie);
            break;
          }
          case 5:
            applyStat(1, 0, 1, 0);
            return;
          default:
            break;
        }
        return;
      case 17:
      case 18:
        switch (phase) {
          case 0:
          case 2:
          case 3:
          case 4:
          case 6:
          case 7:
            applyStatEvent(29, mobile.game.skillLevel);
            applyStatEvent(13, mobile.game.skillLevel);
            applyStat(1, 0, 1, 0);
            applyStat(0, 0, 1, 0);
            applyStatEvent(60, mobile.game.skillLevel);
            this.course.hasShot = false;
            break;
          case 5:
            applyStat(1, 0, 1, 0);
            return;
          default:
            break;
        }
        return;
      case 19: {
        if ((mobile.game.holeFlags & 2) != 0) {
          gripFlag = true;
        }
        rollDistance = 0;
        switch (phase) {
          case 0:
          case 2:
          case 3:
          case 4:
          case 6:
          case 7: {
            byte shotKindB = mobile.game.skillLevel;
            if (this.course.isInFlight()) {
              shotTimer = 2;
              int zeroA = 0;
              int zeroB = 0;

              int dist;
              int distCopy = dist = distanceSquared(aimPoint, ballTarget);
              int halfDist = FixedMath.sqrt256(dist) >> 4;
              // With a stored value of 4 for the hole, this matches when scoreToPar is -3. That
              // case takes clubLoft 9 and skips the switch below.
              if (mobile.game.scoreToPar - 1 == -bytesState[mobile.game.currentHole() - 1]) {
                if (phase == 0) {
                  mobile.game.birdiePoints += mobile.game.scoreToPar - 1;
                }
                applyStat(24, shotKindB, 0, 0);
                applyStat(35, shotKindB, 0, 0);

                clubLoft = 9;

              } else {
                // clubLoft values: -3 gives 3, -2 gives 2, -1 gives 1, 0 gives 0, 1 gives 4, 2
                // gives 5, 3 gives 6, and 4 to 12 give 7. Any other value leaves clubLoft
                // unchanged. Birdie points are only added in phase 0.
                switch (mobile.game.scoreToPar) {
                  case -3:
                    if (phase == 0) {
                      mobile.game.birdiePoints += 3;
                    }
                    clubLoft = 3;
                    applyStat(23, shotKindB, mobile.game.scoreToPar, 0);
                    applyStat(34, shotKindB, 0, 0);
                    break;
                  case -2:
                    if (phase == 0) {
                      mobile.game.birdiePoints += 2;
                    }
                    clubLoft = 2;
                    applyStat(22, shotKindB, mobile.game.scoreToPar, 0);
                    applyStat(33, shotKindB, 0, 0);
                    break;
                  case -1:
                    if (phase == 0) {
                      mobile.game.birdiePoints += 1;
                    }
                    clubLoft = 1;
                    applyStat(21, shotKindB, mobile.game.scoreToPar, 0);
                    applyStat(32, shotKindB, 0, 0);
                    break;
                  case 0:
                    clubLoft = 0;
                    break;
                  case 1:
                    clubLoft = 4;
                    break;
                  case 2:
                    clubLoft = 5;
                    break;
                  case 3:
                    clubLoft = 6;
                    break;
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                    clubLoft = 7;
                    break;
                  default:
                    break;
                }
              }
              if (lieType != 17 && lieType != 18) {
                if (lieType == 16) {
                  applyStat(48, shotKindB, 0, distCopy);
                }
              } else {
                applyStat(20, shotKindB, halfDist, distCopy);
                applyStat(45, shotKindB, 0, distCopy);
              }
              applyStat(
                  28,
                  mobile.game.skillLevel,
                  mobile.game.scoreToPar,
                  this.course.lie);
              int shown = player.convertDistance(
                  halfDist,
                  1,
                  player.game.unitSystem);

              distanceBuffer.setLength(0);
              distanceBuffer.append(shown).append((Object) Mobile.unitSuffix);
              StringBuffer labelBuffer = mobile.scoreLabel(clubLoft);
              // flags ends as the wider of the distance text (+16) and the score label, plus 20.
              // For example, a 40-wide distance and a 70-wide label give max(56, 70) + 20 = 90.
              flags = smallFont.measureBuffer(distanceBuffer);
              flags += 16;
              int labelWidth = smallFont.measureBuffer(labelBuffer) + 16;
              if (clubLoft == 7) {
                StringBuffer extraBuffer = new StringBuffer(64);
                byte slotKind = player.game.playerIndex;
                int slotIndex = player.game.getHole(slotKind) - 1;
                int slotValue = player.game.scores[slotKind][slotIndex]
                    - bytesState[slotIndex];
                extraBuffer.setLength(0);
                extraBuffer.append(slotValue).append((Object) labelBuffer);
                labelWidth = smallFont.measureBuffer(extraBuffer);
              }
              if (labelWidth > flags) {
                flags = labelWidth;
              }
              flags += 20;
            } else {

              applyStatNoArg(3, this.course.lie);

              if (bytesState[mobile.game.currentHole() - 1] == 4) {
                applyStat(
                    47,
                    mobile.game.skillLevel,
                    this.course.lie,
                    mobile.game.getStrokes(
                        mobile.game.currentHole()));
              }
            }
            applyStatEvent(60, mobile.game.skillLevel);

            Object unused = null;
            blockFlag = 1;
            break;
          }
          default:
            break;
        }
        Object unused = null;
        blockFlag = 1;
        return;
      }
      case 20:
        return;
      case 21:
        return;
      case 22:
        mobile.scorecard.show(mobile);
        return;
      case 23:
        player.scene.camera.setPosition(
            FixedMath.toFixed4(aimPoint.x),
            FixedMath.toFixed4(aimPoint.y
                + FixedMath.toFixed(3)),
            FixedMath.toFixed4(aimPoint.z));
        player.scene.camera.setAngles(player.scene.camera.getAngles().x,
            FixedMath.toFixed2(90));
        player.scene.camera.setTilt(FixedMath.fromFixed(256));
        return;
      case 25:
        this.course.reset();
        alignCamera(this.aimVector.x);
        player.scene.golfer.placeAt(
            aimPoint, player.scene, -this.aimVector.x);
        setMode((byte) 17);
        return;
      case 26: {
        if (phase != 5 && phase != 1) {
          applyStatNoArg(4, mobile.game.scoreToPar);
          applyStatNoArg(5, mobile.game.scoreToPar);
          applyStatEvent(57, mobile.game.skillLevel);
          applyStatEvent(55, mobile.game.skillLevel);
        }

        // The hole's result is added to the running total before scoreToPar is reset to the next
        // hole's starting value. Swapping these two lines would lose the result.
        mobile.game.totalToPar += mobile.game.scoreToPar;

        mobile.game.scoreToPar = (byte) -bytesState[mobile.game.currentHole() - 1];

        this.course.state = 0;
        if (phase != 5 && phase != 1) {
          applyStat(12, mobile.game.skillLevel, 1, 0);
        }
        switch (phase) {
          case 2:
            // The loop covers seats 0-6. It skips the player, inactive seats and seats already
            // past hole 18.
            for (int slot = 0; slot < 7; slot++) {
              if (slot != mobile.game.playerIndex
                  && (mobile.game.activePlayers & 1 << slot) != 0
                  && mobile.game.playerHoles[slot] < 18) {
                adjustSwingRating(mobile, (byte) slot,
                    (byte) (mobile.game.getHole(slot) - 1));
              }
            }
            break;
          case 3:
          case 4: {
            byte club = mobile.courseData.holes[mobile.game.courseIndex].rivalIndex;
            adjustSwingRating(mobile, (byte) club,
                (byte) (mobile.game.getHole(club) - 1));
            break;
          }
          default:
            break;
        }
        Object unused = null;
        blockFlag = 1;
        mobile.game.holeFlags = 0;
        return;
      }
      case 27:
      case 37: {
        Object unused = null;
        blockFlag = 1;
        this.course.state = 0;
        byte found;
        // A zero result means no hole is left, so the round ends through state 28.
        if ((found = findNextBit(mobile, mobile.game.currentHole())) == 0) {
          setMode((byte) 28);
          return;
        }
        mobile.game.startHole((byte) found);
        setMode((byte) 30);
        return;
      }
      case 28: {
        switch (phase) {
          case 0:
          case 2:
          case 3:
          case 4:
          case 6:
          case 7:
            // isHooking is read here before this same call may set it further down. The value seen
            // is therefore the one left by an earlier pass.
            if (!isHooking) {
              isShotRecorded = true;
            }
            break;
          default:
            break;
        }

        // The hole mask is captured before the stat calls below, and every one of them is passed
        // the same value.
        int savedMask = mobile.game.holeMask;
        switch (phase) {
          case 2:
          case 3:
          case 4:
          case 7: {
            flagMask = mobile.scorecard.leaderMask(mobile);
            ScorecardPanel panel = mobile.scorecard;
            byte idx = 1;
            Mobile mobileRef = mobile;
            ScorecardPanel panelRef = panel;
            panel.rank(mobileRef);
            // idx is 1, so this checks whether the player is first in the ranked order. It is
            // clamped when the scorecard holds fewer entries.
            if (idx > panelRef.entryCount) {
              idx = panelRef.entryCount;
            }
            if (panelRef.order[idx - 1] == mobile.game.playerIndex) {
              // The XOR removes the player's own bit. Anything left means another seat shares the
              // lead, which starts the playoff setup.
              if ((flagMask ^ 1 << mobile.game.playerIndex) > 0) {
                isHooking = true;
                targetClub = mobile.game.roundSeed;
                // For a non-negative draw this gives 0-17, a bit index for one of the eighteen
                // holes.
                targetStroke = FixedMath
                    .nextLcgValue(this.arrowSprite) % 18;
                appendLog((byte) 11);
                break;
              }
              if (phase != 2 && phase != 7) {
                applyStatEvent(62, mobile.game.skillLevel);
                applyStatEvent(64, mobile.game.skillLevel);
                appendLog((byte) 62);
                break;
              }
              applyStatEvent(8, mobile.game.skillLevel);
              applyStatEvent(9, mobile.game.skillLevel);
              appendLog((byte) 9);
              break;
            }
            if (phase != 2 && phase != 7) {
              appendLog((byte) 61);
              break;
            }
            applyStatEvent(8, mobile.game.skillLevel);
            appendLog((byte) 10);
            break;
          }
          case 5:
            if (this.bunkerFlag) {
              appendLog((byte) 61);
            } else {
              applyStatEvent(62, mobile.game.skillLevel);
              applyStatEvent(64, mobile.game.skillLevel);

              if (mobile.game.courseChoice == 2) {
                appendLog((byte) 64);
              }
              appendLog((byte) 62);
            }
            applyShotStyle(
                mobile);
            break;
          default:
            break;
        }

        if (phase != 1 && phase != 5) {
          applyStat(14, mobile.game.skillLevel, 1, savedMask);
          applyStat(17, mobile.game.skillLevel, 1, savedMask);
          applyStat(26, mobile.game.skillLevel, 0, savedMask);
          applyStat(27, mobile.game.skillLevel, 0, savedMask);
          applyStat(15, mobile.game.skillLevel, 0, savedMask);
          applyStat(18, mobile.game.skillLevel, 0, savedMask);
          applyStat(49, mobile.game.skillLevel, 0, savedMask);
          applyStat(50, mobile.game.skillLevel, 0, savedMask);
          applyStat(51, mobile.game.skillLevel, 0, savedMask);
          applyStat(52, mobile.game.skillLevel, 0, savedMask);
          applyStat(59, mobile.game.skillLevel, 0, savedMask);
          applyStat(53, mobile.game.skillLevel, 0, savedMask);
          applyStat(58, mobile.game.skillLevel, 0, savedMask);
          applyStatEvent(60, mobile.game.skillLevel);
        }
        Object unused = null;
        blockFlag = 1;
        return;
      }
      case 29: {
        currentShot = null;
        int pad = 0;
        int loopCount = 0;
        reset(mobile);
        mobile.game.lastPlayer = mobile.game.playerIndex;
        mobile.game.gameMode = this.phase;
        mobile.game.activePlayers |= 1 << mobile.game.playerIndex;
        mobile.game.courseIndex = mobile.game.courseChoice;
        loadCourse(mobile.game.courseId);
        int animId = 19;
        classSwitch: switch (phase) {
          case 0:
            switch (mobile.game.holeSelection) {
              case 0:
                // holeMask uses one bit per hole, with bit i standing for hole i+1. 262143 is (1
                // << 18) - 1, all eighteen holes. 511 covers bits 0-8 (holes 1-9). 261632 is
                // 262143 - 511, bits 9-17 (holes 10-18).
                mobile.game.holeMask = 262143;
                break classSwitch;
              case 1:
                mobile.game.holeMask = 511;
                break classSwitch;
              case 2:
                mobile.game.holeMask = 261632;
                break classSwitch;
              case 3:
                loopCount = 3;
                mobile.game.holeMask = 0;
                break;
              case 4:
                break;
              default:
                mobile.game.holeMask = 262143;
                break classSwitch;
            }
            if (mobile.game.holeSelection == 4) {
              loopCount = 9;
              mobile.game.holeMask = 0;
            }
            // Each pass draws bits until it finds one not already set, so the chosen holes are
            // distinct. The loop always ends because at most nine of the eighteen bits are ever
            // needed.
            for (int n = 0; n < loopCount; n++) {
              int bit;
              do {
                bit = 1 << FixedMath
                    .nextLcgValue(this.arrowSprite) % 18;
              } while ((mobile.game.holeMask & bit) != 0);
              mobile.game.holeMask |= bit;
            }
            break;

          case 1:
            // The subtraction binds before the shift, so this is 1 << (hole - 1). Hole numbers
            // here are 1-based.
            mobile.game.holeMask |= 1 << mobile.courseData.holes[(byte) (mobile.game.courseIndex % 5)]
                .holeNumbers[mobile.game.skillLevel] - 1;
            mobile.game.gridX = -1;
            mobile.game.gridY = 0;
            animId = 20;
            break;
          case 2:
            mobile.game.holeMask = 262143;
            mobile.game.activePlayers = 63;
            for (int seat = 0; seat < 7; seat++) {
              if (seat != mobile.game.playerIndex
                  && (mobile.game.activePlayers & 1 << seat) != 0) {
                // The drawn value is discarded, but the call still advances the shared LCG.
                // Removing it would shift every later random draw.
                FixedMath
                    .nextLcgValue(this.arrowSprite);
                int discard = 0;
                mobile.game.playerHoles[seat] = 1;
                mobile.game.setHole(
                    (byte) seat,
                    (byte) (mobile.game.playerHoles[seat] + 1));
                // This loop runs exactly once, with k = 0.
                for (int k = 0; k < 1; k++) {
                  adjustSwingRating(mobile,
                      (byte) seat, (byte) k);
                }
              }
            }
            break;
          case 3: {
            byte club = mobile.courseData.holes[mobile.game.courseIndex].rivalIndex;
            // Phase 3 has no break, so it falls into case 4 on purpose. Phase 3 sets the
            // front-nine mask and starts the rival on hole 1, then shares the seat handling below.
            mobile.game.holeMask = 511;
            mobile.game.setHole(club,
                (byte) 1);
          }
          case 4: {
            byte club = mobile.courseData.holes[mobile.game.courseIndex].rivalIndex;
            if (phase == 4) {
              club = mobile.courseData.holes[2].rivalIndex;
              mobile.game.holeMask = 261632;
              mobile.game.setHole(
                  club,
                  (byte) 10);
            }
            // If the player already sits in the rival's seat, the player moves to seat 6 (bit
            // 0x40). This keeps the two in separate seats.
            if (mobile.game.playerIndex == club) {
              mobile.game.activePlayers |= 0x40;
              mobile.game.playerIndex = 6;
            } else {
              mobile.game.activePlayers |= 1 << club;
            }
            break;
          }
          case 5:
            if (mobile.game.courseAvailable[mobile.game.courseId]) {
              mobile.courseData.load(
                  mobile.game.courseId);
            }

            mobile.game.gridX = -1;
            mobile.game.gridY = 0;
            animId = 18;
            break;
          case 6:
            switch (mobile.game.customHoleSelection) {
              case 0:
                mobile.game.holeMask = 262143;
                break classSwitch;
              case 1:
                mobile.game.holeMask = 511;
                break classSwitch;
              case 2:
                mobile.game.holeMask = 261632;
                break classSwitch;
              case 3:
                loopCount = 3;
                mobile.game.holeMask = 0;
                break;
              case 4:
                break;
              case 5:
                mobile.game.holeMask = mobile.game.customHoleMask;
                break classSwitch;
              // Unlike phase 0, an unknown selection here leaves holeMask as it was instead of
              // selecting all eighteen holes.
              default:
                break classSwitch;
            }
            if (mobile.game.customHoleSelection == 4) {
              loopCount = 9;
              mobile.game.holeMask = 0;
            }
            for (int n = 0; n < loopCount; n++) {
              int bit;
              do {
                bit = 1 << FixedMath
                    .nextLcgValue(this.arrowSprite) % 18;
              } while ((mobile.game.holeMask & bit) != 0);
              mobile.game.holeMask |= bit;
            }
            break;
          case 7: {
            animId = 18;
            mobile.game.roundSeed = targetClub;
            // targetClub and targetStroke were picked in state 28 when the leader mask held more
            // than the player. The playoff is a single hole drawn there, and the seats come from
            // that leader mask.
            mobile.game.holeMask = 1 << targetStroke;
            mobile.game.activePlayers = flagMask;
            byte firstBit = findNextBit(
                mobile,
                (byte) 0);
            for (int seat = 0; seat < 7; seat++) {
              if (seat != mobile.game.playerIndex
                  && (mobile.game.activePlayers & 1 << seat) != 0) {
                mobile.game.playerHoles[seat] = firstBit;
                mobile.game
                    .setHole(
                        (byte) seat,
                        (byte) (mobile.game.playerHoles[seat] + 1));
                // Each other seat starts at the hole's par. A draw from 0-99, combined with the
                // skill level through mulShift8, is then added to it.
                mobile.game.scores[seat][firstBit - 1] = mobile.holeInfo
                    .getPar(firstBit - 1);
                int roll = FixedMath.nextLcgValue(this.arrowSprite) % 100;
                int scaled = mulShift8(
                    mobile.game.skillLevel,
                    roll);

                mobile.game.scores[seat][firstBit - 1] += scaled;
              }
            }

            break;
          }
          default:
            break;
        }

        byte found;
        // findNextBit returning 0 means the mask left no hole to start. The round goes straight to
        // state 28.
        if ((found = findNextBit(
            mobile,
            (byte) 0)) == 0) {
          setMode((byte) 28);
          return;
        }
        mobile.game.startHole(
            (byte) found);
        applyShotStyle(mobile);
        mobile.flow.start(
            mobile.holeInfo, animId);
        return;
      }
      case 30:
        shotTimer = 0;
        heightOffset2 = 0;
        currentShot = null;

        mobile.game.gridY = 0;
        // Only a return from state 32 skips starting the hole flow here.
        if (lieType != 32) {
          mobile.flow.start(
              mobile.holeInfo, 18);
          aiming = false;
          return;
        }
        break;

      case 31:
        return;
      case 32:

        // Hole 0 means no hole is current, so the round-end menu is shown.
        if (mobile.game.currentHole() == 0) {
          mobile.screens.switchTo(
              1,
              Menus.roundEnd);
          return;
        }
        if (mobile.game.courseAvailable[mobile.game.courseId]) {
          mobile.courseData.load(
              mobile.game.courseId);
          loadCourse(mobile.game.courseId);
          mobile.flow.start(
              mobile.holeInfo, 18);
          return;
        }

        mobile.screens.switchTo(
            1,
            Menus.roundEnd);
        return;
      case 33:

        player.scene.camera.setAngles(
            this.aimVector.x, this.aimVector.y);
        player.scene.camera.setPosition(
            FixedMath.identity(this.aimPoint2.x),
            FixedMath.identity(this.aimPoint2.y),
            FixedMath.identity(this.aimPoint2.z));
        switch (shotType) {
          case 5:
          case 8:
            this.hud.resetSwing();
            break;
          default:
            break;
        }
        // The HUD is switched off only when the course state is 0 and the meter is in neither
        // state 5 nor state 6.
        if (this.course.state == 0 && this.hud.meterState != 5
            && this.hud.meterState != 6) {
          this.hud.setActive(false);
          return;
        }
        break;

      case 38:

        mobile.flow.start(
            mobile.holeInfo, 20);
        return;
      default:
        break;
    }
  }

}
