package unnamed;

import FendaRio.EASports.Mobile;

/**
 * Drives one shot from aim through flight and landing to hole and stage transitions. It also owns
 * the swing meter, the HUD slide offset and the commentary queue.
 */
public final class ShotController implements Drawable, Drawable2
{
    public static final int MAX_ANGLE = FixedMath.toFixed(-4);
    public static final int unitScale = FixedMath.toFixed2(1);
    /**
     * This divides before multiplying, so it is 3 times toFixed(1) / 4, with any remainder of that
     * division dropped.
     */
    public static final int HUD_SPACING = FixedMath.toFixed(1) / 4 * 3;

    private static int aimPitchBase = FixedMath.toFixed2(-10);
    private static int aimYawBase = FixedMath.toFixed2(10);
    private static int greenStep = FixedMath.toFixed2(25);
    public static int ballBigWidth = 100;
    private static boolean pendingReset = false;

    public Mobile player;
    public IronConfig hud;
    public ShotController2 course;

    private Vector3 landingPoint = new Vector3();
    private final Vector3 hitVector = new Vector3();
    public final Vector3 ballPos = new Vector3();
    private Vector3 aimPoint2 = new Vector3();
    protected final Vector3 aimPoint = new Vector3();
    private StringBuffer messageBuffer = new StringBuffer(64);
    private StringBuffer shotLabel = new StringBuffer(10);

    public final Point aimVector = new Point();
    private ActionLog camPoseA = new ActionLog();
    private ActionLog camPoseB = new ActionLog();

    private Point ballSpin = new Point();
    private final Point aimAngles = new Point();

    private int topOffset;
    private int aimAngle;
    private int aimAngleTarget;
    private int aimY;
    private int tickCount;
    private int maxClubRange;
    private int cooldownTicks;

    public int heightOffset2;
    public int shotTimer;
    private int clubLoft;
    private int clubType;
    private int flags;
    private int cameraDistance;

    private short[] animFrames = new short[32];

    private SpriteSheet flagSpriteGui;

    private DialogView aimBob;
    private DialogView aimXBob;
    private DialogView flagBob;
    private DialogView greenIcon;
    private DialogView downBob;
    private DialogView hintIcon;

    private PathState pathState = new PathState();

    public byte[] bytesState = new byte[18];
    /**
     * actionStack is a stack of commentary codes, with actionStackTop counting the entries in use.
     */
    private byte actionStack[] = new byte[28];

    private byte nextState;
    private byte blockFlag;
    private byte shotType;
    private byte inputMask;
    private byte lieType;
    private byte phaseFlag;
    private byte activeState;
    private byte animIndex;
    private byte animationSpeed;
    private byte turnSpeed;
    public byte phase;

    private int actionStackTop;
    private int idleTicks;
    
    public int aimHeight;
    private int heightOffset;
    private int aftermathFlag;
    private int frameCounter;
    private int rollDistance;
    private int tickCount2;

    public int ballSpinRate;

    private int keyFlags;

    int loadProgress;
    int idleTicks2;

    byte aimLevel;
    byte aimDirection;

    private String animationName;

    private final ColorEntry ballSimulator = new ColorEntry();

    private boolean bunkerFlag;
    private boolean isHooking;
    boolean ballInAir;
    boolean infoVisible;
    boolean dirty;
    private boolean autoFire = true;
    private boolean ready;
    private boolean dirty3 = false;
    private boolean gripFlag;
    private boolean aiming;
    private boolean cancelRequested;

    /**
     * Runs once per frame in a fixed order. The meter comes first, then course.update, input
     * ramping, the mode switch, idle animation, commentary and finally the HUD slide.
     */
    public final void update(Mobile playerCharacter)
    {
        // Shot type 1 freezes the controller completely, including the power meter and the course.
        if (shotType == 1)
        {
            return;
        }

        // Nothing runs until loading is complete, and loadProgress must equal exactly 100.
        if (loadProgress != 100)
        {
            return;
        }

        // pendingReset is static, so one request clears the queue of whichever instance updates
        // first, then is consumed.
        if (pendingReset)
        {
            playerCharacter.messageQueue.clear();
            pendingReset = false;
        }

        // Swing power meter: charge time is scaled to a percentage of a difficulty-dependent limit
        switch (hud.state) {
            case 3:
            case 4:
                {
                    // meterType 3 overrides difficulty. Any difficulty other than 0, 1 or 2 keeps
                    // the 500 default, which fills the meter to 100 after 500 units of charge
                    // time.
                    int limit = 500;
                    if (hud.meterType == 3) {
                        limit = 1000;
                    } else if (playerCharacter.session.difficulty == 0) {
                        limit = 1700;
                    } else if (playerCharacter.session.difficulty == 1) {
                        limit = 1790;
                    } else if (playerCharacter.session.difficulty == 2) {
                        limit = 1850;
                    }

                    if (hud.charging)
                    {
                        hud.chargeTime += Defaults.frameTime * 10 / 10;
                        if (hud.chargeTime > 2000) {
                            hud.chargeTime = 2000;
                            hud.maxed = true;
                        }
                    } else {
                        hud.chargeTime -= Defaults.frameTime;
                        if (hud.chargeTime < 0) {
                            hud.chargeTime = 0;
                        }
                    }
                    // The lines below read the divideShifted result as a quotient with 8
                    // fractional bits, then scale it by 100 and drop the fraction. For example,
                    // chargeTime 850 against limit 1700 gives a quotient of 128 (one half), and
                    // 128 * 100 >> 8 = 50.
                    hud.percent = (int) (hud.chargeTime << 8);
                    hud.percent = divideShifted(hud.percent, limit << 8, 8);
                    hud.percent = hud.percent * 100;
                    hud.percent >>= 8;

                    // chargeTime may run to 2000, above every limit chosen above (at most 1850, or
                    // 500 by default), so the raw percentage can pass 100 and must be clamped.
                    if (hud.percent > 100) {
                        hud.percent = 100;
                    }

                    // maxed is set only when chargeTime hits its 2000 cap, and stays set while the
                    // meter drains until the percentage falls below 31.
                    if (hud.percent < 31) {
                        hud.maxed = false;
                    }

                    if (hud.meterLabel != null)
                    {
                        switch (hud.meterType) {
                            case 3:
                                // Meter type 3 shows quarter steps, rounded down. For example, 60
                                // percent shows "50", and only a full 100 shows "100".
                                if (hud.percent >= 25)
                                {
                                    if (hud.percent < 50)
                                    {
                                        hud.meterLabel.setFrame("25");
                                    } else {
                                        if (hud.percent < 75)
                                        {
                                            hud.meterLabel.setFrame("50");
                                        } else {
                                            if (hud.percent < 100)
                                            {
                                                hud.meterLabel.setFrame("75");
                                            } else {
                                                hud.meterLabel.setFrame("100");
                                            }
                                        }
                                    }
                                } else {
                                    hud.meterLabel.setFrame("0");
                                }
                                break;
                            case 1:
                            case 2:
                                // Meter types 1 and 2 round to the nearest 20. For example, 45
                                // percent shows "40", and 90 or more shows "100".
                                if (hud.percent >= 10)
                                {
                                    if (hud.percent < 30)
                                    {
                                        hud.meterLabel.setFrame("20");
                                    } else {
                                        if (hud.percent < 50)
                                        {
                                            hud.meterLabel.setFrame("40");
                                        } else {
                                            if (hud.percent < 70)
                                            {
                                                hud.meterLabel.setFrame("60");
                                            } else {
                                                if (hud.percent < 90)
                                                {
                                                    hud.meterLabel.setFrame("80");
                                                } else {
                                                    hud.meterLabel.setFrame("100");
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    hud.meterLabel.setFrame("0");
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // This holds on every frame where percent is 0, including before any charge
                    // has built up, not only after a full drain.
                    if (hud.percent == 0) {
                        hud.setPhase((byte) 0);
                    }
                }
                break;
            default:
                break;
        }

        if (hud.meterLabel != null)
        {
            // The label animation advances every frame whatever the HUD state.
            hud.meterLabel.advance(0 + Defaults.frameTime);
        }

        course.update(playerCharacter);

        // A nonzero phaseFlag stops here. The meter and the course still update, but input, modes
        // and commentary are frozen.
        if (phaseFlag != 0) {
            return;
        }

        idleTicks2 += Defaults.frameTime;
        tickCount += Defaults.frameTime;
        // frameCounter gathers time only while a direction or key bit is held.
        if ((inputMask) != 0 || keyFlags != 0)
        {
            frameCounter += Defaults.frameTime;
        }

        // Holding a key speeds up turning and movement over time
        if (frameCounter > 100 && turnSpeed < 20)
        {
            turnSpeed++;
            // aftermathFlag is tested before the step is added, so it can end up to 15 above 1024.
            // Here it grows only alongside turnSpeed, so at most 20 steps.
            if (aftermathFlag < 1024)
            {
                int step = 1;
                // Shot type 9 ramps gently: steps of 1 up to 5, then 3 up to 15, then 5. Every
                // other type steps by 16.
                if (shotType == 9)
                {
                    if (aftermathFlag > 15) {
                        step = 5;
                    } else {
                        if (aftermathFlag > 5) {
                            step = 3;
                        }
                    }
                } else {
                    step = 16;
                }
                aftermathFlag += step;
            }
            frameCounter = 0;
        }

        // Each key bit nudges along a heading relative to the aim: bit 1 at -90 degrees, bit 2 at
        // +90, bit 4 straight ahead, bit 8 behind. Several bits set apply several nudges in the
        // same frame.
        if ((keyFlags & 1) != 0) {
            course.nudge(aimVector.x - FixedMath.toFixed2(90), aftermathFlag);
        }
        if ((keyFlags & 2) != 0) {
            course.nudge(aimVector.x + FixedMath.toFixed2(90), aftermathFlag);
        }
        if ((keyFlags & 4) != 0) {
            course.nudge(aimVector.x, aftermathFlag);
        }
        if ((keyFlags & 8) != 0) {
            course.nudge(aimVector.x + FixedMath.toFixed2(180), aftermathFlag);
        }

        aimBob.update(Defaults.frameTime);
        aimXBob.update(Defaults.frameTime);
        flagBob.update(Defaults.frameTime);
        greenIcon.update(Defaults.frameTime);
        downBob.update(Defaults.frameTime);
        // The hint icon runs at frameTime scaled by timeScale / 4. For example, a timeScale of 8
        // advances it twice as fast.
        hintIcon.update(Defaults.frameTime * course.timeScale >> 2);

        switch (shotType)
        {
            case 3:
                setMode((byte) 4);
                break;
            case 5:
                {
                    if ((inputMask & 1) != 0)
                    {
                        hud.turn(-turnSpeed);
                        // The target follows the aim only once the aim leaves a band between
                        // aimPitchBase and aimYawBase around aimVector.x. Smaller turns leave the
                        // camera still.
                        if (hud.aimAngle - aimVector.x < aimPitchBase)
                        {
                            setTarget(hud.aimAngle, 0);
                            checkPosition(MAX_ANGLE, aimVector.x, unitScale, HUD_SPACING);
                        }
                        // The ball is re-placed from the rest position after every turn.
                        ballPos.copyFrom(course.restPosition);
                        updateBall(playerCharacter);
                    } else if ((inputMask & 2) != 0)
                    {
                        hud.turn((int) turnSpeed);
                        if (hud.aimAngle - aimVector.x > aimYawBase)
                        {
                            setTarget(hud.aimAngle, 0);
                            checkPosition(MAX_ANGLE, aimVector.x, unitScale, HUD_SPACING);
                        }
                        ballPos.copyFrom(course.restPosition);
                        updateBall(playerCharacter);
                    }

                    // aimOffset is applied every frame in this mode, even with no input.
                    hud.turn(course.aimOffset);
                } break;
            case 6:
                if ((inputMask & 8) != 0) {
                    rotateCamera(playerCharacter, -aftermathFlag, 0);
                }
                if ((inputMask & 4) != 0) {
                    rotateCamera(playerCharacter, aftermathFlag, 0);
                }
                if ((inputMask & 1) != 0) {
                    rotateCamera(playerCharacter, 0, -aftermathFlag);
                }
                if ((inputMask & 2) != 0) {
                    rotateCamera(playerCharacter, 0, aftermathFlag);
                }
                course.follow(playerCharacter);
                break;
            case 9:
                if ((inputMask & 8) != 0) {
                    adjustPitchAndDistance(playerCharacter, -aftermathFlag, 0);
                }
                if ((inputMask & 4) != 0) {
                    adjustPitchAndDistance(playerCharacter, aftermathFlag, 0);
                }
                if ((inputMask & 1) != 0) {
                    adjustPitchAndDistance(playerCharacter, 0, -aftermathFlag);
                }
                if ((inputMask & 2) != 0) {
                    adjustPitchAndDistance(playerCharacter, 0, aftermathFlag);
                }
                break;
            case 10:
                course.track((byte) 0, aimPoint2, course.position);
                course.follow(playerCharacter);
                if (course.isAtRest()) {
                    setMode((byte) 18);
                }
                break;
            case 11:
                // The mode changes to 12 once a quarter of the flight duration has passed.
                if (course.elapsed > course.duration / 4) {
                    setMode((byte) 12);
                } else {
                    if (course.hasLanded()) {
                        setMode((byte) 16);
                    }
                    course.follow(playerCharacter);
                    course.track((byte) 1, aimPoint2, course.position);
                }
                break;
            case 12:
            case 35:
                // rollDistance counts frame time, not distance. It accumulates only after landing
                // and once the HUD has settled, and more than 1000 ends the shot with mode 16.
                if (course.hasLanded() && shotTimer == 3) {
                    rollDistance += Defaults.frameTime;
                }
                if (rollDistance > 1000) {
                    setMode((byte) 16);
                } else {
                    int shotStyle;
                    // Pending frames start the HUD slide-out.
                    if (course.pendingFrames > 0) {
                        shotTimer = 1;
                    }
                    // With no input this cancels the frame's earlier increment of idleTicks2, so
                    // idleTicks2 only gains time while a key is held. Steering below therefore
                    // fires once per 100 units of held input time, and each firing removes exactly
                    // 100.
                    if (inputMask == 0) {
                        idleTicks2 -= Defaults.frameTime;
                    }
                    if (idleTicks2 > 100 && course.pendingFrames == 0) {
                        idleTicks2 -= 100;
                        course.steer(aimVector.x, inputMask);
                        // animationSpeed holds the lie last shown, so the hint animation restarts
                        // only when the lie changes. Lie 16 and unknown lies both show "s0".
                        if (course.lie != animationSpeed) {
                            switch (course.lie) {
                                case 1:
                                    animationName = "s4";
                                    break;
                                case 2:
                                    animationName = "s6";
                                    break;
                                case 4:
                                    animationName = "s2";
                                    break;
                                case 5:
                                    animationName = "s1";
                                    break;
                                case 6:
                                    animationName = "s3";
                                    break;
                                case 8:
                                    animationName = "s8";
                                    break;
                                case 9:
                                    animationName = "s7";
                                    break;
                                case 10:
                                    animationName = "s9";
                                    break;
                                case 16:
                                    animationName = "s0";
                                    break;
                                default:
                                    animationName = "s0";
                                    break;
                            }
                            hintIcon.play(animationName);
                        }
                        animationSpeed = course.lie;
                    }
                    // Impact is acted on only after pending frames have cleared.
                    if (course.pendingFrames == 0 && course.impact == 1) {
                        if (course.ballState == 3) {
                            playerCharacter.world.camera.setTilt(8);
                        } else {
                            playerCharacter.world.camera.setTilt(Math.abs(MAX_ANGLE));
                        }
                        // Each spin component is halved before squaring so the sum of three
                        // squares stays inside int range. The root is then shifted right by 4 to
                        // serve as the divisor for the normalised components.
                        shotStyle = FixedMath.sqrt256(((course.spin.x >> 1) * (course.spin.x >> 1)) + ((course.spin.z >> 1) * (course.spin.z >> 1)) + ((course.spin.y >> 1) * (course.spin.y >> 1))) >> 4;
                        // Each component becomes its absolute share of the magnitude, scaled by
                        // 16. Only the ratio matters to atan2Degrees, so the signs are dropped and
                        // the result stays within 0 to 90 degrees.
                        aimAngles.x = Math.abs((course.spin.x << 4) / shotStyle);
                        aimAngles.y = Math.abs((course.spin.y << 4) / shotStyle);
                        int angle = FixedMath.atan2Degrees(aimAngles.y, aimAngles.x);
                        int angleRef = 1;
                        int angleTarget = -1;
                        int spin = 10;
                        // Spin at 55 degrees or less follows the ball in flight. A steeper spin
                        // waits for the descent and places the camera at the traced ground point.
                        if (angle <= FixedMath.toFixed2(55)) {
                            if (course.velocity.y < aimY && aimY > 400) {
                                // aimY drops to a quarter of the current vertical velocity, so
                                // this branch fires again only after velocity.y falls below that
                                // new threshold while it is still above 400.
                                aimY = course.velocity.y >> 2;
                                setTarget(
                                        FixedMath.atan2Degrees(course.velocity.x, course.velocity.z),
                                        angle
                                );
                                aimPoint2.copyFrom(course.position);
                            } else {
                                angleRef = 0;
                            }
                        } else if (course.velocity.y * 3 < aimY && course.duration > 500 && aimY > 0) {
                            // Clearing aimY makes this branch fire once; the aimY > 0 test blocks
                            // it afterwards.
                            aimY = 0;
                            // The trace runs in whole world units, so the fixed-point position is
                            // converted down first and the traced point converted back into
                            // aimPoint2.
                            hitVector.x = FixedMath.fromFixed(course.position.x);
                            hitVector.z = FixedMath.fromFixed(course.position.z);
                            hitVector.y = FixedMath.fromFixed(course.position.y);
                            pathState.point.copyFrom(hitVector);
                            playerCharacter.world.trace(pathState);
                            hitVector.copyFrom(pathState.point);
                            ballSimulator.set(pathState.color);
                            // A hit point on non-solid terrain keeps the aim target set above but
                            // skips moveBody.
                            if (!isSolid(pathState.terrain)) {
                                angleRef = 0;
                            }
                            aimPoint2.x = FixedMath.toFixedHalf(hitVector.x);
                            // The camera target sits 5 world units above the traced ground point.
                            aimPoint2.y = FixedMath.toFixedHalf(hitVector.y + 5);
                            aimPoint2.z = FixedMath.toFixedHalf(hitVector.z);
                            setTarget(
                                    FixedMath.atan2Degrees(course.velocity.x, course.velocity.z),
                                    greenStep
                            );
                            // The terms evaluate left to right: the loft square is shifted before
                            // multiplying by percent, then divided by 200. For example, clubLoft
                            // 20 at percent 100 gives 400 >> 4 = 25, then 25 * 100 / 200 = 12, so
                            // angleTarget is -62.
                            angleTarget = -50 - ((clubLoft * clubLoft) >> 4) * hud.percent / 200;
                            spin = 20;
                        } else {
                            angleRef = 0;
                        }
                        if (angleRef != 0) {
                            moveBody(landingPoint, angleTarget, 0, spin, 1);
                            // aimAngles is reused as scratch. After the angle math it carries the
                            // -9999 pair into hud.setMarker, so its earlier values are not kept.
                            aimAngles.x = -9999;
                            aimAngles.y = -9999;
                            hud.setMarker(aimAngles);
                        }
                    }
                    course.follow(playerCharacter);
                    course.track((byte) 1, aimPoint2, course.position);
                }
                break;
            case 14:
                if (course.hasLanded()) {
                    setMode((byte) 17);
                }
                course.follow(playerCharacter);
                course.track((byte) 0, aimPoint2, course.position);
                break;
            // Case 16 falls through to 17 and 18 unless option bit 2 is set. In that case the mode
            // is held for up to 2500 units of idleTicks2 before moving to 19.
            case 16:
                if (idleTicks2 < 2500 && (player.session.options & 2) != 0) {
                    break;
                }
            case 17:
            case 18:
                setMode((byte) 19);
                break;
            case 19:
                if (blockFlag == 0) {
                    // This proceeds either while the ball is still moving, or once it has been at
                    // rest long enough for idleTicks2 to reach 1500.
                    if (!course.isAtRest() || idleTicks2 >= 1500) {
                        switch (phase) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                            case 7:
                                if (course.isAtRest()) {
                                    if ((clubType > 0 && clubType <= 3) ||
                                            (clubType == 9)) {
                                        infoVisible = true;
                                    }
                                    setMode((byte) 26);
                                } else {
                                    if (lieType == 17 || lieType == 18) {
                                        updateAimState(playerCharacter);
                                        if (aimHeight < 256 && !ballInAir) {
                                            dirty = true;
                                        } else {
                                            if (ballInAir) {
                                                setMode((byte) 26);
                                                ballInAir = false;
                                                // This break leaves the phase switch so the
                                                // setMode(4) below does not override mode 26.
                                                break;
                                            }
                                        }
                                    }
                                    setMode((byte) 4);
                                }
                                break;
                            case 5: {
                                int scaledY = 0;
                                int tween = 0;
                                short maxYards;
                                // goalDistance uses -16 as a marker meaning the goal is met once
                                // the ball reaches ballState 3. A value of 0 means the goal is met
                                // once the ball is at rest. Any other value is a range: the square
                                // root of the squared distance, shifted right by 4, must not
                                // exceed it.
                                if ((maxYards = playerCharacter.tour.goalDistance(playerCharacter.session.eventIndex, playerCharacter.session.roundIndex, playerCharacter.session.holeIndex)) == -16) {
                                    if (course.ballState == 3) {
                                        tween = 1;
                                    }
                                } else {
                                    if (maxYards == 0) {
                                        if (course.isAtRest()) {
                                            tween = 1;
                                        }
                                    } else {
                                        int xDist = distanceSquared(course.target, aimPoint);
                                        if ((FixedMath.sqrt256(xDist) >> 4) <= maxYards) {
                                            tween = 1;
                                        }
                                    }
                                }

                                // ballInAir is a one-shot flag: it forces completion and is
                                // cleared once consumed.
                                if (ballInAir) {
                                    tween = 1;
                                    ballInAir = false;
                                }

                                int requestId;
                                if (tween != 0) {
                                    playerCharacter.session.holeDone = 1;
                                    scaledY = 1;
                                    playerCharacter.session.holeIndex++;
                                    // After the last hole of a round the mode becomes 26. scaledY
                                    // is cleared when that round is also the event's last, which
                                    // suppresses the commentary below.
                                    if (playerCharacter.session.holeIndex >= playerCharacter.tour.events[playerCharacter.session.eventIndex].holesPerRound[playerCharacter.session.roundIndex]) {
                                        if (playerCharacter.session.roundIndex + 1 >= playerCharacter.tour.events[playerCharacter.session.eventIndex].roundCount) {
                                            scaledY = 0;
                                        }
                                        requestId = 26;
                                    } else {
                                        requestId = 4;
                                    }
                                } else {
                                    requestId = 4;
                                }

                                // dist is the number of strokes left under the event's limit. It
                                // can be zero or negative once the limit is reached.
                                int dist = playerCharacter.tour.events[playerCharacter.session.eventIndex].strokeLimit - playerCharacter.session.strokeTotal();

                                // When the remaining par exceeds the strokes left, the mode
                                // becomes 28 with bunkerFlag set. Mode 28 then routes to 31
                                // instead of the next stage.
                                if (playerCharacter.tour.parTotal((int) playerCharacter.session.eventIndex) - (playerCharacter.tour.parTo(
                                        (int) playerCharacter.session.roundIndex,
                                        (int) playerCharacter.session.holeIndex,
                                        (int) playerCharacter.session.eventIndex
                                ) - 1) > dist) {
                                    requestId = 28;
                                    bunkerFlag = true;
                                } else {
                                    if (scaledY == 1) {
                                        playerCharacter.commentary.compose(6, 266, 19, 0);
                                        playerCharacter.messageQueue.enqueue(playerCharacter.commentary, 2);
                                    }
                                }

                                setMode((byte) requestId);
                            } break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 24:
                if (course.hasLanded()) {
                    setMode((byte) 17);
                }
                course.follow(playerCharacter);
                break;
            case 26:
                if (blockFlag == 0 && idleTicks2 > 100) {
                    // The hitFlag lookup happens before the level updates below.
                    byte hitFlag = findNextBit(playerCharacter, playerCharacter.session.holeNumber());
                    switch (phase) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                            for (int slot = 0; slot < 7; slot++) {
                                playerCharacter.session.levels[slot] = playerCharacter.session.levelOf(slot);
                                // The selected slot never gets the bonus. Other slots whose bit is
                                // set in upgradeMask rise by one level, capped at 18.
                                if (slot != playerCharacter.session.selected && (playerCharacter.session.upgradeMask & 1 << slot) != 0) {
                                    int newVal;
                                    if ((newVal = playerCharacter.session.levels[slot] + 1) > 18) {
                                        newVal = 18;
                                    }
                                    playerCharacter.session.setLevel((byte) slot, (byte) newVal);
                                }
                            }
                            break;
                        case 7:
                            playerCharacter.session.levels[playerCharacter.session.selected] = playerCharacter.session.levelOf(playerCharacter.session.selected);
                            break;
                        default:
                            break;
                    }
                    // With infoVisible the next mode (22, 28 or 30) goes into aimDirection instead
                    // of being applied, and the mode becomes 4 or 39 first.
                    if (infoVisible) {
                        if (phase == 1 || !aiming || cancelRequested) {
                            cancelRequested = false;
                            setMode((byte) 4);
                        } else {
                            aiming = false;
                            setMode((byte) 39);
                            // The HUD state is set after setMode, so setMode cannot override state
                            // 5.
                            hud.setState((byte) 5);
                        }
                        if (hitFlag == 0) {
                            switch (phase) {
                                case 0:
                                case 2:
                                case 6:
                                case 7:
                                    aimDirection = 22;
                                    break;
                                default:
                                    aimDirection = 28;
                                    break;
                            }
                            // This break leaves the whole mode switch, not just the phase switch.
                            // A zero hitFlag therefore skips both unlock and applyShotStyle below,
                            // so applyShotStyle runs in this mode only when hitFlag is nonzero.
                            break;
                        }
                        aimDirection = 30;
                    } else {
                        if (hitFlag == 0) {
                            switch (phase) {
                                case 0:
                                case 2:
                                case 6:
                                case 7:
                                    setMode((byte) 22);
                                    break;
                                default:
                                    setMode((byte) 28);
                                    break;
                            }
                            // As above, this break ends the mode case, so with no hitFlag neither
                            // unlock nor applyShotStyle runs.
                            break;
                        }
                        setMode((byte) 30);
                    }
                    if (hitFlag != 0) {
                        playerCharacter.session.unlock((byte) hitFlag);
                    }

                    applyShotStyle(playerCharacter);
                }
                break;
            case 28:
                if (blockFlag != 1) {
                    switch (phase) {
                        case 1:
                        case 5:
                            {
                                // The flag is read before reset and applyShotStyle run, so the
                                // branch below acts on the value set when the stroke limit was
                                // exceeded.
                                boolean bunker = bunkerFlag;
                                reset(playerCharacter);
                                applyShotStyle(playerCharacter);
                                if (bunker) {
                                    setMode((byte) 31);
                                } else {
                                    playerCharacter.session.stageIndex++;
                                    // stageIndex never passes 2. Reaching 3 pins it back to 2 and
                                    // ends the run through mode 31.
                                    if (playerCharacter.session.stageIndex >= 3) {
                                        playerCharacter.session.stageIndex = 2;
                                        setMode((byte) 31);
                                        break;
                                    }
                                    // An event type outside 0 to 4 leaves phase unchanged before
                                    // mode 29.
                                    switch (playerCharacter.tour.events[playerCharacter.session.stageIndex].type) {
                                        default:
                                            break;
                                        case 0:
                                            phase = 1;
                                            break;
                                        case 1:
                                            phase = 3;
                                            break;
                                        case 2:
                                            phase = 4;
                                            break;
                                        case 3:
                                            phase = 2;
                                            break;
                                        case 4:
                                            phase = 5;
                                            break;
                                    }
                                    setMode((byte) 29);
                                }
                            } break;
                        case 2:
                        case 7:
                            // Phases 2 and 7 stay in mode 28 here. Only the signal is sent, and
                            // only while isHooking is set.
                            if (isHooking) {
                                playerCharacter.signal(81);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 29:
                setMode((byte) 2);
                break;
            case 30:
                // bytesState has 18 entries indexed by holeNumber() - 1, so holeNumber() must be
                // between 1 and 18 here.
                player.session.handicap = (byte) -bytesState[playerCharacter.session.holeNumber() - 1];
                gripFlag = false;
                course.aimAtPin = true;
                rollDistance = 0;
                landingPoint.copyFrom(course.project(aimVector.x, aimVector.y));
                player.world.audio.play(11);
                course.ballState = 1;
                course.ballAnim = (byte) course.animFor(course.ballState);
                switch (phase) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        setMode((byte) 3);
                        break;
                    case 1:
                    case 5:
                        setMode((byte) 4);
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                playerCharacter.messageQueue.post(1, Defaults.currentScreen);
                return;
            case 32:
                {
                    Mobile mob = playerCharacter;
                    ShotController view = this;
                    if (view.course != null && view.hud != null) {
                        view.aimPoint2.copyFrom(mob.session.ballPosition);
                        view.aimVector.set(mob.session.aim);
                        view.nextState = mob.session.nextMode;
                        view.phase = mob.session.shotPhase;
                        // The pin is the default target until a score is recorded, except in
                        // phases 1 and 5, which always use the stored session target.
                        if (mob.session.holeScore(mob.session.holeNumber()) <= 0 &&
                                view.phase != 1 &&
                                view.phase != 5) {
                            view.course.target.copyFrom(mob.world.pin);
                        } else {
                            view.course.target.copyFrom(mob.session.target);
                        }

                        // aimAtPin is only ever set here, never cleared, when the restored target
                        // matches the pin exactly.
                        if (view.course.target.x == mob.world.pin.x &&
                                view.course.target.y == mob.world.pin.y &&
                                view.course.target.z == mob.world.pin.z) {
                            view.course.aimAtPin = true;
                        }
                    }
                    player.world.camera.setAngles(aimVector.x, aimVector.y);
                    player.world.camera.setPosition(
                            FixedMath.identity(aimPoint2.x),
                            FixedMath.identity(aimPoint2.y),
                            FixedMath.identity(aimPoint2.z)
                    );
                    // A stored next mode of 1 resumes as mode 2.
                    if (nextState == 1) {
                        setMode((byte) 2);
                    } else {
                        setMode(nextState);
                    }
                }
                break;
            default:
                break;
        }

        idleTicks += Defaults.frameTime;
        // Every 3000 units of idle time animIndex alternates between 0 and 1.
        if (idleTicks > 3000) {
            activeState = 1;
            animIndex++;
            if (animIndex >= 2) {
                animIndex = 0;
            }
            idleTicks = 0;
        }

        switch (blockFlag) {
            case 1:
                if (shotTimer == 3) {
                    if (!ResourceManager.getSoundManager().isPlaying()) {
                        // Take the next queued commentary code; 30 marks an empty queue
                        byte shotCode = actionStackTop > 0 ? actionStack[--actionStackTop] : 30;
                        // Commentary is drained only while the HUD is settled (shotTimer 3) and no
                        // sound is playing. One code is taken per frame, and an empty stack
                        // releases blockFlag.
                        if (shotCode == 30) {
                            blockFlag = 0;
                        } else {
                            short textId;
                            int interrupt = 2;
                            switch (shotCode) {
                                case 9:
                                    textId = 295;
                                    break;
                                case 10:
                                    textId = 296;
                                    break;
                                case 11:
                                    textId = 315;
                                    break;
                                case 31:
                                    textId = 134;
                                    break;
                                case 32:
                                    textId = 197;
                                    break;
                                case 33:
                                    textId = 198;
                                    break;
                                case 34:
                                    textId = 199;
                                    break;
                                case 35:
                                    textId = 200;
                                    break;
                                case 36:
                                    textId = 201;
                                    break;
                                case 37:
                                    textId = 202;
                                    break;
                                case 38:
                                    textId = 203;
                                    break;
                                case 39:
                                    textId = 204;
                                    break;
                                case 40:
                                    textId = 205;
                                    break;
                                case 41:
                                    textId = 206;
                                    break;
                                case 43:
                                    textId = 150;
                                    break;
                                case 44:
                                    textId = 151;
                                    break;
                                case 45:
                                    textId = 152;
                                    break;
                                case 46:
                                    textId = 153;
                                    break;
                                case 47:
                                    textId = 154;
                                    break;
                                case 48:
                                    textId = 155;
                                    break;
                                case 49:
                                    textId = 156;
                                    break;
                                case 50:
                                    textId = 157;
                                    break;
                                case 51:
                                    textId = 158;
                                    break;
                                case 52:
                                    textId = 159;
                                    break;
                                case 53:
                                    textId = 160;
                                    break;
                                case 54:
                                    textId = 161;
                                    break;
                                case 55:
                                    textId = 162;
                                    break;
                                case 56:
                                    textId = 163;
                                    break;
                                case 57:
                                    textId = 164;
                                    break;
                                case 58:
                                    textId = 165;
                                    break;
                                case 59:
                                    textId = 166;
                                    break;
                                case 60:
                                    textId = 167;
                                    break;
                                case 61:
                                    textId = 223;
                                    break;
                                case 62:
                                    textId = 222;
                                    break;
                                case 63:
                                    textId = this.player.tour.goalTextId((byte) (this.player.session.eventIndex % 5), this.player.session.roundIndex, this.player.session.holeIndex);
                                    break;
                                case 64:
                                    textId = 292;
                                    break;
                                default:
                                    // Unlisted codes get textId -1. Compose still runs for them
                                    // and only the enqueue below is skipped.
                                    textId = -1;
                                    break;
                            }

                            // Difficulty 0, 1 or 2 maps to 8, 16 or 32; any other value adds
                            // nothing. The value is OR-ed with 4 | 2, so difficulty 1 gives 22.
                            int green = 0;
                            if (playerCharacter.session.difficulty == 0) {
                                green = 8;
                            } else {
                                if (playerCharacter.session.difficulty == 1) {
                                    green = 16;
                                } else {
                                    if (playerCharacter.session.difficulty == 2) {
                                        green = 32;
                                    }
                                }
                            }

                            switch (shotCode) {
                                case 38: {
                                    updateAimState(playerCharacter);
                                    int pvp = getStatValue((int) shotCode, playerCharacter.session.difficulty);
                                    int outz = player.formatDistance(pvp, 4, player.session.unitSystem);
                                    playerCharacter.commentary.composeFormatted(6, textId, 19, 3, outz, Mobile.numberText);
                                    break;
                                }
                                case 39:
                                {
                                    int stat2 = getStatValue((int) shotCode, playerCharacter.session.difficulty);
                                    int alt = player.formatDistance(stat2, 1, player.session.unitSystem);
                                    playerCharacter.commentary.composeFormatted(6, textId, 19, 3, alt, Mobile.numberText);
                                    break;
                                }
                                case 40:
                                case 41:
                                    playerCharacter.commentary.composeValue(textId, getStatValue((int) shotCode, playerCharacter.session.difficulty));
                                    break;
                                case 43:
                                case 44:
                                case 45:
                                case 46:
                                case 47:
                                case 48:
                                case 49:
                                case 50:
                                case 51:
                                case 52:
                                case 53:
                                case 54:
                                case 55:
                                case 56:
                                case 57:
                                case 58:
                                case 59:
                                case 60:
                                    playerCharacter.commentary.compose(green | 4 | 2, textId, 19, 7);
                                    break;
                                case 61:
                                    playerCharacter.commentary.compose(6, textId, 7, 4);
                                    // Only code 61 is queued with 28 instead of the default 2.
                                    interrupt = 28;
                                    break;
                                case 62:
                                    playerCharacter.commentary.compose(green | 4 | 2, textId, 19, 8);
                                    break;
                                case 63: {
                                    int distanceValue = playerCharacter.formatDistance(playerCharacter.tour.goalDistance((byte) (playerCharacter.session.eventIndex % 5), playerCharacter.session.roundIndex,
                                            playerCharacter.session.holeIndex), 4, playerCharacter.session.unitSystem);
                                    // Mobile.numberText is static and shared. Copying it into
                                    // shotLabel hands the compose call a separate buffer with the
                                    // current text.
                                    shotLabel.setLength(0);
                                    shotLabel.append(Mobile.numberText.toString());
                                    playerCharacter.commentary.composeFormatted(6, textId, 19, 3, distanceValue, shotLabel);
                                    break;
                                }
                                case 64:
                                    playerCharacter.commentary.compose(green | 4 | 2, textId, 19, 9);
                                    break;
                                default:
                                    playerCharacter.commentary.composeValue(textId, getStatValue((int) shotCode, playerCharacter.session.difficulty));
                                    break;
                            }

                            if (textId != -1) {
                                playerCharacter.messageQueue.enqueue(playerCharacter.commentary, interrupt);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        // These slides move a fixed 10 per frame, not per unit of frame time, so their speed
        // follows the frame rate.
        switch (shotTimer) {
            case 0:
                heightOffset2 += 10;
                if (heightOffset2 > 0) {
                    heightOffset2 = 0;
                    shotTimer = 3;
                }
                break;
            case 1:
                updateAimState(player);
                heightOffset2 -= 10;
                if (shotType == 3) {
                    if (heightOffset2 < -(maxClubRange + 5)) {
                        heightOffset2 = -(maxClubRange + 5);
                        shotTimer = 3;
                    }
                } else {
                    // Outside shot type 3 the slide goes 16 further. With maxClubRange 40 it stops
                    // at -61, seven frames from 0.
                    if (heightOffset2 < -((maxClubRange + 16 ) + 5)) {
                        heightOffset2 = -((maxClubRange + 16) + 5);
                        shotTimer = 3;
                    }
                }
                break;
            case 2:
                updateAimState(player);
                heightOffset2 -= 10;
                if (heightOffset2 < -(flags + 5)) {
                    heightOffset2 = (short) -(flags + 5);
                    shotTimer = 3;
                }
                break;
            case 3:
                break;
            // Mode 4 pins the offset at 0 every frame and, unlike mode 0, never advances to 3.
            case 4:
                heightOffset2 = 0;
                break;
        }
    }
}
