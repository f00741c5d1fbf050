/*
 * Runs the shot-by-shot state machine of a golf round. A state is queued in flashState, and
 * runTransition applies it. It saves the old state in lastAction, restarts the per-state counters
 * and runs the exit work for the old state. It then runs the entry work for the new one. Entry
 * work moves the ball through assetLoader, aims and picks clubs through ballState, places the
 * scene camera and reports scores through applyEvent and applyEventSimple. Many entries queue a
 * follow-up with requestState, which runTransition applies on a later call. Round data such as
 * holes, strokes, masks and per-player scores lives on the Mobile argument and on player.
 */
package FendaRio.EASports;

import unnamed.ActorModel;
import unnamed.AnimationSequence;
import unnamed.GroundMarker;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.PathProbe;
import unnamed.RandomSource;
import unnamed.TextFont;
import unnamed.Tickable;

/**
 * Keeps all shot, aim and camera state in instance fields, which runTransition reads and rewrites.
 * The only static members are the angle and length values below, and four of them are not final.
 */
public final class CameraController implements Drawable, Tickable {
    /**
     * Angle values come from MathUtil.degrees and lengths from MathUtil.fixed, so each group uses
     * that helper's units.
     */
    private static int minPitch = unnamed.MathUtil.degrees(-10);
    /**
     * This is a negative length. placeCamera receives it unchanged as its first argument, while
     * state 12 passes its absolute value as the field of view.
     */
    public static final int MARGIN = unnamed.MathUtil.fixed(-4);
    /**
     * The division runs before the multiplication, so the result is rounded down to whole quarters
     * first. For example, if fixed(1) were 10, this would give 2 * 3 = 6 rather than 7.
     */
    public static final int PANEL_HEIGHT = unnamed.MathUtil.fixed(1) / 4 * 3;
    /**
     * State 6 passes this as the second angle to setAimPoint when a flight starts.
     */
    private static int tileHalf = unnamed.MathUtil.degrees(25);
    /**
     * This is the third argument of every placeCamera call in this method.
     */
    public static final int MARGIN2 = unnamed.MathUtil.degrees(1);
    private static int defaultPitch = unnamed.MathUtil.degrees(25);
    /**
     * This is half the width of the random aim spread in state 4. For a non-negative random value,
     * the added offset lies between -aimJitter and aimJitter minus one.
     */
    private static int aimJitter = unnamed.MathUtil.degrees(20);
    byte inputMode;
    private boolean active = true;
    private boolean dirty;
    byte menuIndex;
    boolean showHud;
    boolean holdingItem;
    boolean hasNotice;
    /**
     * State 10 sets this when one more stroke would still be under par, and state 30 clears it
     * when it starts the loader.
     */
    private boolean isPaused;
    private boolean isDirty;
    private IntPoint2 aimOffset;
    /**
     * This is the probe for scene.pick. Its point is filled in before the call, and afterwards its
     * cell, surface and snapped point are read back.
     */
    private PathProbe cameraPath;
    private boolean isActive;
    public Mobile player;
    public ShotSet ballState;
    public BallController assetLoader;
    /**
     * State 33 restores the camera position from this, and it is passed as the first position to
     * playImpactSound.
     */
    private IntVector3 ballPosition;
    /**
     * x holds the aim heading used by placeCamera, snapToAngle and golfer placement. State 33
     * passes x and y as the two camera rotation values.
     */
    public final IntPoint2 aimCursor;
    private IntVector3 aimPoint;
    /**
     * In state 5 this is reset to the predicted ball position unless the previous state was 6.
     * State 6 copies it into holePosition2.
     */
    public final IntVector3 cameraPos;
    private IntVector3 landingPoint;
    public int powerLevel;
    /**
     * This is compared against 256 to allow the state 10 shortcut, and state 4 uses it as the
     * distance when choosing a club.
     */
    public int ballDist;
    private boolean ballAirborne;
    /**
     * runTransition saves the old state here before switching. The exit switch reads it, and so do
     * the entry branches for states 5, 8, 19 and 30.
     */
    private byte lastAction;
    /**
     * When the new state is 33, setMode gets this value instead of 33. State 33 also releases
     * ballState when this is 5 or 8.
     */
    private byte resumeState;
    public RandomSource course;
    /**
     * Par for each hole, indexed by hole number minus one. States 2 and 26 seed scoreToPar with
     * the negated entry.
     */
    public byte[] holePars;
    private TextFont actionHandler;
    private AnimationSequence defaultBobAnim;
    /**
     * This buffer is reused: state 19 clears it with setLength(0) before writing the distance
     * text.
     */
    private StringBuffer hudText;
    private int flags;
    /**
     * Set in state 4 to the ball's start position before the shot. States 16 and 19 measure the
     * shot distance from it.
     */
    private final IntVector3 ballBounds;
    private byte landingType;
    public ActorModel courseData;
    public int chargeLevel;
    public int cameraState;
    /**
     * State 19 sets this score category from scoreToPar. It also selects the score name returned
     * by getScoreName.
     */
    private int chipCount;
    /**
     * State 19 computes this as the pixel width of the result panel.
     */
    private int maxChipDistance;
    /**
     * Target flight length, which state 4 sets from the challenge or by randomizing and clamping
     * per difficulty.
     */
    private int flightDistance;
    private int aimAngle2;
    // current state and the state to enter on the next transition
    public byte state;
    /**
     * This is the queued state, and zero means nothing is queued. runTransition copies it into
     * state and then clears it to zero.
     */
    private byte flashState;
    /**
     * Selects the round type and is copied into round.gameMode in state 29. Most branches treat 0,
     * 2, 3, 4, 6 and 7 alike and give 1 and 5 their own handling.
     */
    public byte clubIndex2;
    private byte fadeLevel;
    protected final IntVector3 holePosition;
    private byte aimMode;
    private int flightStage;
    private int powerTimer;
    private int shotPhase;
    private String animName;
    private byte lastSoundId;
    private boolean hasDropped;
    int frameCount;
    private int elapsed;
    private int offsetX;
    private int offsetZ;
    private int hudAlpha;
    private int barOffset;
    /**
     * State 6 copies cameraPos here when a flight starts.
     */
    private final IntVector3 holePosition2;
    /**
     * State 28 sets this when it arms the extra one-hole round, together with clubIndex and
     * randomHole. State 29 mode 7 then reads those saved values.
     */
    private boolean confirmPending;
    /**
     * Holds the leader mask from rules.getLeaders. State 29 mode 7 uses it as the new playerMask.
     */
    private short shortFlag;
    private int clubIndex;
    private int randomHole;
    /**
     * Scratch vector reused for unrelated purposes: the snapped ball point in state 2, the hole
     * position in state 4 and the ball-to-hole offset in state 7.
     */
    private final IntVector3 backupPos;
    /**
     * Scratch vector for placing the ball at a challenge spot or at its rest position in state 4.
     */
    private final IntVector3 probe;
    private final GroundMarker marker;
    private final IntPoint2 projectedPoint;
    private final IntPoint2 ballVelocity;
    short swingTimer;
    /**
     * State 11 sets the knob angle and target from the shot power and resets the value to zero.
     */
    private int knobValue;
    private int knobTarget;
    private int knobAngle;
    /**
     * States 4, 30, 32 and 33 set this to 4.
     */
    private int clipLock;

    /**
     * Enters the pending state, if any: finishes the previous state and runs the entry work of the new one.
     */
    private void runTransition(Mobile mobile) {
        // With nothing queued, the method returns before touching any field, so a call with
        // nothing pending changes nothing.
        if (flashState == 0) {
            return;
        }
        // Counters restart on every transition, so timing inside the new state starts from zero.
        frameCount = 0;
        elapsed = 0;
        powerTimer = 0;
        aimMode = 1;
        // The order matters. The old state is saved before it is overwritten, and flashState is
        // cleared before the entry work below, so a state queued by that work is not wiped out by
        // this call.
        lastAction = state;
        state = flashState;
        flashState = 0;
        // State 33 hands setMode the saved resumeState instead of its own number. For example,
        // entering 33 with resumeState 5 calls setMode(5).
        setMode(state == 33 ? (int) resumeState : (int) state);
        fadeLevel = 0;
        powerTimer = 0;
        // Exit work for the state being left. Only states 3, 11 and 12 have any.
        switch (lastAction) {
            // Leaving state 3 restores full camera damping and clears the camera and charge state.
            case 3:
                player.scene.camera.setDamping(unnamed.MathUtil.fixed(1));
                cameraState = 0;
                chargeLevel = 0;
                break;
            case 11:
            case 12:
                cameraState = 0;
                break;
            default:
                break;
        }
        // Entry work for the new state. Branches that break instead of return fall out to the end
        // of the method: 8, 9, 10, 30 and 33, plus 28 and 29 when their inner switches break.
        switch (state) {
            case 2:
                {
                    // Ordinary modes put the ball back at the scene start and reset the aim. Modes
                    // 1 and 5 instead restart the target progress. Both groups queue state 4,
                    // while any other mode queues nothing here.
                    switch (clubIndex2) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                            assetLoader.placeAt(mobile.scene.startPosition);
                            assetLoader.resetState();
                            ballState.resetAim();
                            requestState((byte) 4);
                            break;
                        case 1:
                        case 5:
                            mobile.round.targetIndex = 0;
                            mobile.round.targetStep = 0;
                            requestState((byte) 4);
                            break;
                        default:
                            break;
                    }
                    // Seeds the hole score with minus its par, so on a par-4 hole scoreToPar
                    // becomes -4. The hole number indexes holePars minus one.
                    player.round.scoreToPar = (byte) -holePars[mobile.round.getHoleNumber() - 1];
                    shotPhase = 0;
                    player.scene.golfer.playAnimation(11);
                    // Converts the ball position to world units, snaps it to the ground through
                    // the pick probe and copies the snapped point back into backupPos.
                    backupPos.x = unnamed.MathUtil.toWorld(assetLoader.position.x);
                    backupPos.y = unnamed.MathUtil.toWorld(assetLoader.position.y);
                    backupPos.z = unnamed.MathUtil.toWorld(assetLoader.position.z);
                    cameraPath.point.set(backupPos);
                    courseData = player.scene.pick(cameraPath);
                    marker.update(cameraPath.cell);
                    backupPos.set(cameraPath.point);
                    byte surface;
                    // Surface 1 also marks the ball as moving, and the surface type is stored in
                    // every case.
                    if ((surface = cameraPath.surface) == 1) {
                        assetLoader.ballMoving = true;
                    }
                    assetLoader.surfaceType = surface;
                    return;
                }
            case 3:
                applyMobileState(mobile);
                return;
            case 4:
                {
                    // Entering state 4 prepares a shot: the power, the swing timer, the first
                    // swing animation frame and the label are all reset.
                    clipLock = 4;
                    mobile.scene.camera.setDamping(unnamed.MathUtil.fixed(1));
                    ballState.power = 0;
                    swingTimer = 0;
                    shotPhase = 0;
                    animName = "s0";
                    lastSoundId = 16;
                    defaultBobAnim.play(animName);
                    ShotSet shotSet;
                    // label can be null, so the text is set only when it exists.
                    if ((shotSet = ballState).label != null) {
                        shotSet.label.setText("0");
                    }
                    switch (clubIndex2) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                            // In ordinary modes, reaching 12 strokes on this hole ends the hole. A
                            // dialog is shown, state 26 is queued and the rest of the shot setup
                            // is skipped.
                            if (mobile.round.getStrokes(mobile.round.getHoleNumber()) >= 12) {
                                updateSoftKeys(true);
                                mobile.dialog.setup(5, 81, 19, 0);
                                mobile.dialog.layout();
                                mobile.screens.showDialog(mobile.dialog, 2);
                                requestState((byte) 26);
                                return;
                            }
                            break;
                        // Mode 1 always places the ball. With customSpot 0 it uses the rest
                        // position. Otherwise it uses the challenge spot for the event index
                        // modulo 5, falling back to the scene start when that spot is (0, 0).
                        case 1:
                            recordEvent((byte) 63);
                            resetToReady();
                            if (mobile.round.customSpot == 0) {
                                probe.set(assetLoader.restPos);
                            } else {
                                probe.x = mobile.challenges.getSpotX((byte) (mobile.round.eventIndex % 5), mobile.round.targetIndex, mobile.round.targetStep);
                                probe.z = mobile.challenges.getSpotZ((byte) (mobile.round.eventIndex % 5), mobile.round.targetIndex, mobile.round.targetStep);
                                probe.y = 0;
                                if (probe.x == 0 && probe.z == 0) {
                                    probe.set(mobile.scene.startPosition);
                                }
                            }
                            assetLoader.placeAt(probe);
                            ballState.resetAim();
                            mobile.round.customSpot = 0;
                            break;
                        // Mode 5 places the ball only when customSpot is 1. It uses the raw event
                        // index rather than the event index modulo 5.
                        case 5:
                            if (mobile.round.customSpot == 1) {
                                recordEvent((byte) 63);
                                resetToReady();
                                probe.x = mobile.challenges.getSpotX(mobile.round.eventIndex, mobile.round.targetIndex, mobile.round.targetStep);
                                probe.z = mobile.challenges.getSpotZ(mobile.round.eventIndex, mobile.round.targetIndex, mobile.round.targetStep);
                                probe.y = 0;
                                if (probe.x == 0 && probe.z == 0) {
                                    probe.set(mobile.scene.startPosition);
                                }
                                assetLoader.placeAt(probe);
                                ballState.resetAim();
                                mobile.round.customSpot = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Snaps the rest position onto the ground and reads the lie. The lie then sets
                    // the shot's lie and the accuracy for that lie before the ball state is reset.
                    cameraPath.point.set(assetLoader.restPos);
                    courseData = player.scene.pick(cameraPath);
                    marker.update(cameraPath.cell);
                    assetLoader.restPos.set(cameraPath.point);
                    assetLoader.surfaceType = cameraPath.surface;
                    ballState.setLie(assetLoader.surfaceType);
                    assetLoader.accuracy = (byte) assetLoader.accuracyForLie(assetLoader.surfaceType);
                    assetLoader.resetState();
                    // Surface 3 skips aiming and queues state 7. On that surface the club choice
                    // below always takes club 13 at zero power.
                    if (assetLoader.surfaceType == 3) {
                        requestState((byte) 7);
                    } else {
                        // A value of -1 means no challenge target. Only modes 1, 3, 4 and 5 ask
                        // the challenges for a target angle and distance.
                        int targetAngle = -1;
                        int targetDistance = -1;
                        switch (clubIndex2) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                                mobile.challenges.computeTarget((byte) (mobile.round.eventIndex % 5), mobile.round.difficulty);
                                targetAngle = mobile.challenges.targetAngle;
                                targetDistance = mobile.challenges.targetDistance;
                                break;
                            default:
                                break;
                        }
                        // Without a target, the aim drifts by a random jitter and then wraps at
                        // 360 degrees. For example, with a 20-degree jitter, a random remainder of
                        // 30 degrees adds +10 degrees. A negative angle keeps its sign under
                        // Java's %.
                        if (targetAngle == -1) {
                            aimAngle2 += unnamed.MathUtil.random(course) % (aimJitter << 1) - aimJitter;
                            aimAngle2 %= unnamed.MathUtil.degrees(360);
                            requestState((byte) 5);
                        } else {
                            aimAngle2 = targetAngle;
                        }
                        // Without a target distance, the previous flight distance gets a random
                        // spread of -458 to 457 (for a non-negative random value) and is then kept
                        // inside the band for the difficulty.
                        if (targetDistance == -1) {
                            byte difficulty = mobile.round.difficulty;
                            int baseDistance = flightDistance;
                            byte tier = difficulty;
                            int distance = baseDistance + unnamed.MathUtil.toWorld(unnamed.MathUtil.random(course) % 916 - 458);
                            // keep the randomized distance inside the band of the difficulty
                            switch (tier) {
                                case 0:
                                    if (unnamed.MathUtil.fromWorld(distance) > 593) {
                                        distance = unnamed.MathUtil.toWorld(593);
                                    } else {
                                        if (unnamed.MathUtil.fromWorld(distance) < 140) {
                                            distance = unnamed.MathUtil.toWorld(140);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (unnamed.MathUtil.fromWorld(distance) > 822) {
                                        distance = unnamed.MathUtil.toWorld(822);
                                    } else {
                                        if (unnamed.MathUtil.fromWorld(distance) < 593) {
                                            distance = unnamed.MathUtil.toWorld(593);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (unnamed.MathUtil.fromWorld(distance) > 1738) {
                                        distance = unnamed.MathUtil.toWorld(1738);
                                    } else {
                                        if (unnamed.MathUtil.fromWorld(distance) < 1160) {
                                            distance = unnamed.MathUtil.toWorld(1160);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            flightDistance = distance;
                        } else {
                            flightDistance = targetDistance;
                        }
                        requestState((byte) 5);
                    }
                    // Stores the shot's starting point for the distance measurements in states 16
                    // and 19.
                    ballBounds.set(assetLoader.restPos);
                    // The aim heading points from the rest position to the hole, computed with
                    // atan2 of the x and z differences.
                    int dx = holePosition.x - assetLoader.restPos.x;
                    int dz = holePosition.z - assetLoader.restPos.z;
                    aimCursor.x = unnamed.MathUtil.atan2(dx, dz);
                    placeCamera(MARGIN, aimCursor.x, MARGIN2, PANEL_HEIGHT, 1);
                    // backupPos now holds the hole in fromWorld units for settleCameraHeight.
                    backupPos.x = unnamed.MathUtil.fromWorld(holePosition.x);
                    backupPos.y = unnamed.MathUtil.fromWorld(holePosition.y);
                    backupPos.z = unnamed.MathUtil.fromWorld(holePosition.z);
                    settleCameraHeight(mobile, backupPos);
                    ballState.setAngle(aimCursor.x, false);
                    updateShotData(mobile);
                    ShotSet shotSet2 = ballState;
                    int distance = ballDist;
                    byte surfaceType = assetLoader.surfaceType;
                    int shotDistance = distance;
                    ShotSet shotSetCopy = shotSet2;
                    int percent = 0;
                    int lastClub = 12;
                    int result;
                    // Surfaces 5, 6 and 10 start the club search at bag slot 2 (12 minus 10) and
                    // then fall through into the default search. Every other surface except 3
                    // starts at slot 12.
                    switch (surfaceType) {
                        case 3:
                            shotSetCopy.selectClub(13);
                            result = 0;
                            break;
                        case 5:
                        case 6:
                        case 10:
                            lastClub -= 10;
                        default:
                            {
                                // walk down the bag to the first club whose range covers the distance
                                int club = lastClub;
                                // Steps down the bag while the needed reach, as a percentage of
                                // the club's range, is at least 100. For example, a reach of 150
                                // against a range of 200 gives 75% and selects that club, while a
                                // range of 120 gives 125% and moves down one slot.
                                while (true) {
                                    if (club >= 0) {
                                        if ((percent = unnamed.MathUtil.toWorld(unnamed.MathUtil.sqrt(shotDistance)) * 100 / shotSetCopy.clubs[shotSetCopy.bag[club]].getRange(shotDistance)) >= 100) {
                                            club--;
                                            continue;
                                        }
                                        shotSetCopy.selectClub(club);
                                    } else if (percent >= 100) {
                                        shotSetCopy.selectClub(0);
                                        percent = 100;
                                    }
                                    result = percent;
                                    break;
                                }
                                break;
                            }
                    }
                    // The chosen percentage becomes the starting power level.
                    powerLevel = result;
                    ballState.setSwingEnabled(false);
                    setViewMode((byte) 1);
                    // The mobile state is applied here only when no item is held.
                    if (!holdingItem) {
                        applyMobileState(player);
                    }
                    return;
                }
            case 5:
                {
                    // Aiming state. The camera goes behind the ball along the current aim angle,
                    // and settleCameraHeight's return value becomes the new aim angle.
                    assetLoader.resetState();
                    player.scene.setMode((byte) 1);
                    ShotSet shotSet;
                    aimCursor.x = (shotSet = ballState).aimAngle;
                    placeCamera(MARGIN, aimCursor.x, MARGIN2, PANEL_HEIGHT, 1);
                    // Returning from state 6 keeps cameraPos. Any other predecessor disables the
                    // swing and resets cameraPos to the predicted ball position.
                    if (lastAction != 6) {
                        ballState.setSwingEnabled(false);
                        cameraPos.set(assetLoader.predictedPos);
                    }
                    ballState.aimAngle = settleCameraHeight(mobile, cameraPos);
                    placeCamera(MARGIN, aimCursor.x, MARGIN2, PANEL_HEIGHT, 1);
                    updateBallPosition(mobile);
                    assetLoader.updateScreenPosition(mobile);
                    assetLoader.playImpactSound((byte) 1, ballPosition, assetLoader.position);
                    ballState.setScreenPoint(assetLoader.screenPos);
                    aimPoint.x = 0;
                    return;
                }
            case 6:
                // Starts a flight. The pan offsets are cleared, cameraPos is remembered and the
                // landing is simulated for landingType.
                offsetX = 0;
                offsetZ = 0;
                holePosition2.set(cameraPos);
                assetLoader.resetState();
                moveCamera(mobile, 0, 0);
                simulateLanding(landingType);
                // The grid offset from the anchor to the landing point: the landing point is
                // shifted right by 4, while the anchor goes through toGrid.
                ballVelocity.x = (landingPoint.x >> 4) - unnamed.MathUtil.toGrid(assetLoader.anchorPos.x);
                ballVelocity.y = (landingPoint.z >> 4) - unnamed.MathUtil.toGrid(assetLoader.anchorPos.z);
                // Stores the negated length of that grid offset. For example, an offset of (3, 4)
                // stores -5.
                flags = -unnamed.MathUtil.sqrt(ballVelocity.x * ballVelocity.x + ballVelocity.y * ballVelocity.y);
                setAimPoint(aimCursor.x, tileHalf);
                flightStage = 1;
                return;
            case 7:
                {
                    // Puts the camera at the hole in fromWorld units and aims from the ball toward
                    // the hole. hudAlpha starts at 90 degrees, and barOffset is the square root of
                    // computeHeading's result.
                    active = true;
                    cameraPos.x = unnamed.MathUtil.fromWorld(holePosition.x);
                    cameraPos.y = unnamed.MathUtil.fromWorld(holePosition.y);
                    cameraPos.z = unnamed.MathUtil.fromWorld(holePosition.z);
                    offsetX = 0;
                    offsetZ = 0;
                    backupPos.x = holePosition.x - unnamed.MathUtil.toWorld(assetLoader.position.x);
                    backupPos.z = holePosition.z - unnamed.MathUtil.toWorld(assetLoader.position.z);
                    ballState.setAngle(unnamed.MathUtil.atan2(backupPos.x, backupPos.z), true);
                    ShotSet shotSet;
                    snapToAngle((shotSet = ballState).aimAngle);
                    hudAlpha = unnamed.MathUtil.degrees(90);
                    barOffset = unnamed.MathUtil.sqrt(computeHeading(assetLoader.position, cameraPos));
                    rotateCamera(player, 0, 0);
                    // State 10 is offered only outside mode 1, with ballDist under 256, gimmes
                    // equal to 1 and nothing held or noticed. Otherwise the code queues state 9
                    // and enables the swing.
                    if (clubIndex2 != 1 && ballDist < 256 && mobile.round.gimmes == 1 && !holdingItem && !hasNotice) {
                        isDirty = true;
                        requestState((byte) 10);
                        hasNotice = false;
                        return;
                    }
                    requestState((byte) 9);
                    ballState.setSwingEnabled(true);
                    return;
                }
            // State 9 sets flightStage and then falls through into the entry work for state 8.
            case 9:
                flightStage = 1;
            case 8:
                // Coming from state 7, the view snaps to the aim angle, the screen point is
                // refreshed and the golfer is placed at holePosition facing the negated heading.
                if (lastAction == 7) {
                    ShotSet shotSet;
                    snapToAngle((shotSet = ballState).aimAngle);
                    assetLoader.resetState();
                    assetLoader.playImpactSound((byte) 0, ballPosition, assetLoader.position);
                    assetLoader.updateScreenPosition(mobile);
                    ballState.setScreenPoint(assetLoader.screenPos);
                    player.scene.golfer.place(holePosition, player.scene, -aimCursor.x);
                }
                if (lastAction == 33 || lastAction == 7) {
                    aimPoint.x = 0;
                }
                // Holding an item or having a notice switches straight to state 39 with message 5
                // or 6, without going through flashState. When both are true, setMode runs twice
                // and message 6 is the one left showing.
                if (holdingItem) {
                    ballState.setMessage((byte) 5);
                    state = 39;
                    setMode(state);
                }
                if (hasNotice) {
                    state = 39;
                    ballState.setMessage((byte) 6);
                    setMode(state);
                    return;
                }
                break;
            case 10:
                {
                    assetLoader.resetState();
                    player.scene.setMode((byte) 0);
                    // isPaused is set when strokes plus one is still below par. For example, two
                    // strokes on a par-4 hole gives 3 < 4, provided the mode is not 1, ballDist is
                    // under 256 and gimmes is 1.
                    if (player.round.getStrokes(player.round.getHoleNumber()) + 1 < player.courseInfo.getPar(player.round.getHoleNumber() - 1) && clubIndex2 != 1 && ballDist < 256
                            && player.round.gimmes == 1) {
                        isPaused = true;
                    }
                    ShotSet shotSet;
                    (shotSet = ballState).setMessage((byte) 4);
                    shotSet.hintMode = 1;
                    if (shotSet.label != null) {
                        shotSet.label.setText("tap");
                    }
                    ShotSet shotSet2;
                    snapToAngle((shotSet2 = ballState).aimAngle);
                    mobile.scene.project(assetLoader.position, projectedPoint);
                    ballState.setScreenPoint(projectedPoint);
                    mobile.scene.setActor(courseData);
                    mobile.scene.overlay.reset();
                    break;
                }
            case 11:
                // The knob angle and target start at the power divided by 8, but never below 4.
                // For example, power 80 gives 10 and power 16 gives 4.
                knobTarget = knobAngle = Math.max(ballState.power >> 3, 4);
                knobValue = 0;
                return;
            case 12:
                // The field of view is the absolute value of the negative MARGIN.
                player.scene.camera.setFov(Math.abs(MARGIN));
                return;
            case 14:
                snapToAngle(aimCursor.x);
                return;
            case 16:
                // In ordinary modes this reports events for the finished shot, using the squared
                // distance from the shot start to the rest position. Mode 5 reports only event 1.
                switch (clubIndex2) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        {
                            applyEvent(1, 0, 1, 0);
                            applyEvent(0, 0, 1, 0);
                            int distanceSq = distanceSquared(assetLoader.restPos, ballBounds);
                            applyEvent(46, mobile.round.difficulty, 0, distanceSq);
                            // A moving ball also reports its surface and the distance, which is
                            // the square root shifted right by 4 (for example, a root of 320 gives
                            // 20). ballMoving is then cleared so the report happens once.
                            if (assetLoader.ballMoving) {
                                applyEvent(25, mobile.round.difficulty, assetLoader.surfaceType, 0);
                                int distance = unnamed.MathUtil.sqrt(distanceSq) >> 4;
                                applyEvent(19, mobile.round.difficulty, distance, distanceSq);
                                assetLoader.ballMoving = false;
                            }
                            applyEvent(28, mobile.round.difficulty, mobile.round.scoreToPar, assetLoader.surfaceType);
                            break;
                        }
                    case 5:
                        applyEvent(1, 0, 1, 0);
                        return;
                    default:
                        break;
                }
                return;
            case 17:
            case 18:
                // States 17 and 18 report their event set for ordinary modes and clear ballMoving.
                // Mode 5 reports only event 1.
                switch (clubIndex2) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        applyEventSimple(29, mobile.round.difficulty);
                        applyEventSimple(13, mobile.round.difficulty);
                        applyEvent(1, 0, 1, 0);
                        applyEvent(0, 0, 1, 0);
                        applyEventSimple(60, mobile.round.difficulty);
                        assetLoader.ballMoving = false;
                        break;
                    case 5:
                        applyEvent(1, 0, 1, 0);
                        return;
                    default:
                        break;
                }
                return;
            case 19:
                // Bit value 2 of shotFlags marks a drop.
                if ((mobile.round.shotFlags & 2) != 0) {
                    hasDropped = true;
                }
                shotPhase = 0;
                switch (clubIndex2) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        {
                            byte difficulty = mobile.round.difficulty;
                            // When the ball is holed, chipCount classifies the score. A finish on
                            // the first stroke from minus par gives 9. Otherwise scoreToPar -3, -2
                            // and -1 give 3, 2 and 1, 0 gives 0, 1 to 3 give 4 to 6, and 4 to 12
                            // give 7. Any other value leaves chipCount unchanged.
                            if (assetLoader.isHoled()) {
                                cameraState = 2;
                                int distanceSq;
                                int shotDistanceSq = distanceSq = distanceSquared(holePosition, ballBounds);
                                int distance = unnamed.MathUtil.sqrt(distanceSq) >> 4;
                                // A first-stroke finish is scoreToPar exactly one above minus par.
                                // In mode 0 it adds the strokes saved to underParTotal. For
                                // example, on a par 4, scoreToPar is -3 and the total gains 3.
                                if (mobile.round.scoreToPar - 1 == -holePars[mobile.round.getHoleNumber() - 1]) {
                                    if (clubIndex2 == 0) {
                                        mobile.round.underParTotal -= mobile.round.scoreToPar;
                                    }
                                    applyEvent(24, difficulty, 0, 0);
                                    applyEvent(35, difficulty, 0, 0);
                                    chipCount = 9;
                                } else {
                                    switch (mobile.round.scoreToPar) {
                                        case -3:
                                            if (clubIndex2 == 0) {
                                                mobile.round.underParTotal += 3;
                                            }
                                            chipCount = 3;
                                            applyEvent(23, difficulty, mobile.round.scoreToPar, 0);
                                            applyEvent(34, difficulty, 0, 0);
                                            break;
                                        case -2:
                                            if (clubIndex2 == 0) {
                                                mobile.round.underParTotal += 2;
                                            }
                                            chipCount = 2;
                                            applyEvent(22, difficulty, mobile.round.scoreToPar, 0);
                                            applyEvent(33, difficulty, 0, 0);
                                            break;
                                        case -1:
                                            if (clubIndex2 == 0) {
                                                mobile.round.underParTotal++;
                                            }
                                            chipCount = 1;
                                            applyEvent(21, difficulty, mobile.round.scoreToPar, 0);
                                            applyEvent(32, difficulty, 0, 0);
                                            break;
                                        case 0:
                                            chipCount = 0;
                                            break;
                                        case 1:
                                            chipCount = 4;
                                            break;
                                        case 2:
                                            chipCount = 5;
                                            break;
                                        case 3:
                                            chipCount = 6;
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
                                            chipCount = 7;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Events 20 and 45 follow states 17 and 18. Event 48 follows only
                                // state 16, and any other predecessor reports neither.
                                if (lastAction != 17 && lastAction != 18) {
                                    if (lastAction == 16) {
                                        applyEvent(48, difficulty, 0, shotDistanceSq);
                                    }
                                } else {
                                    applyEvent(20, difficulty, distance, shotDistanceSq);
                                    applyEvent(45, difficulty, 0, shotDistanceSq);
                                }
                                applyEvent(28, mobile.round.difficulty, mobile.round.scoreToPar, assetLoader.surfaceType);
                                // The panel width is the wider of the distance text plus 16 and
                                // the score name plus 16, with 20 more added. For example, widths
                                // of 50 and 70 give 86 + 20 = 106.
                                int formatted = player.formatDistance(distance, 1, player.round.units);
                                hudText.setLength(0);
                                hudText.append(formatted).append(Mobile.unitLabel);
                                StringBuffer scoreName = mobile.getScoreName(chipCount);
                                maxChipDistance = actionHandler.stringWidth(hudText);
                                maxChipDistance += 16;
                                int width = actionHandler.stringWidth(scoreName) + 16;
                                // For category 7, the width is measured on the strokes-over count
                                // followed by the name, with no 16 added. For example, 9 strokes
                                // on a par 4 prefixes 5.
                                if (chipCount == 7) {
                                    StringBuffer overPar = new StringBuffer(64);
                                    byte current = player.round.playerIndex;
                                    int hole = player.round.getHolesPlayed(current) - 1;
                                    int strokesOver = player.round.scores[current][hole] - holePars[hole];
                                    overPar.setLength(0);
                                    overPar.append(strokesOver).append(scoreName);
                                    width = actionHandler.stringWidth(overPar);
                                }
                                if (width > maxChipDistance) {
                                    maxChipDistance = width;
                                }
                                maxChipDistance += 20;
                            } else {
                                // When the ball is not holed, stat 3 records the surface. On par-4
                                // holes, event 47 also receives the stroke count.
                                applyStat(3, 0, assetLoader.surfaceType);
                                if (holePars[mobile.round.getHoleNumber() - 1] == 4) {
                                    applyEvent(47, mobile.round.difficulty, assetLoader.surfaceType, mobile.round.getStrokes(mobile.round.getHoleNumber()));
                                }
                            }
                            applyEventSimple(60, mobile.round.difficulty);
                            resetToReady();
                            break;
                        }
                    default:
                        break;
                }
                resetToReady();
                return;
            case 20:
                return;
            case 21:
                return;
            case 22:
                {
                    // State 22 hands the end of the round to the rules object.
                    mobile.rules.finishRound(mobile);
                    return;
                }
            case 23:
                // Overhead view: the camera is three fixed units above the hole and pitched to 90
                // degrees. Its current first rotation value is kept, and the field of view is set
                // to toWorld(256).
                player.scene.camera.setPosition(unnamed.MathUtil.toCamera(holePosition.x), unnamed.MathUtil.toCamera(holePosition.y + unnamed.MathUtil.fixed(3)), unnamed.MathUtil.toCamera(holePosition.z));
                player.scene.camera.setRotation(player.scene.camera.getRotation().x, unnamed.MathUtil.degrees(90));
                player.scene.camera.setFov(unnamed.MathUtil.toWorld(256));
                return;
            case 25:
                // Places the golfer at the hole facing the negated aim heading, then queues state
                // 17.
                assetLoader.resetState();
                snapToAngle(aimCursor.x);
                player.scene.golfer.place(holePosition, player.scene, -aimCursor.x);
                requestState((byte) 17);
                return;
            case 26:
                // Closes the hole. Outside modes 1 and 5, the score stats are reported before
                // scoreToPar is added into totalScore and reseeded from the par.
                if (clubIndex2 != 5 && clubIndex2 != 1) {
                    applyStat(4, 0, mobile.round.scoreToPar);
                    applyStat(5, 0, mobile.round.scoreToPar);
                    applyEventSimple(57, mobile.round.difficulty);
                    applyEventSimple(55, mobile.round.difficulty);
                }
                mobile.round.totalScore += mobile.round.scoreToPar;
                mobile.round.scoreToPar = (byte) -holePars[mobile.round.getHoleNumber() - 1];
                assetLoader.state = 0;
                if (clubIndex2 != 5 && clubIndex2 != 1) {
                    applyEvent(12, mobile.round.difficulty, 1, 0);
                }
                switch (clubIndex2) {
                    case 2:
                        // Slots 0 to 6 are players, and bit n of playerMask marks slot n as
                        // active. In mode 2, every other active player with fewer than 18 holes
                        // gets a random score offset for the last hole they played.
                        for (int other = 0; other < 7; other++) {
                            if (other != mobile.round.playerIndex && (mobile.round.playerMask & 1 << other) != 0 && mobile.round.playerHoles[other] < 18) {
                                applyRandomOffset(mobile, (byte) other, (byte) (mobile.round.getHolesPlayed(other) - 1));
                            }
                        }
                        break;
                    case 3:
                    case 4:
                        {
                            // Modes 3 and 4 apply the offset to a single opponent. Mode 4 always
                            // takes the opponent of challenge 2.
                            byte opponent = mobile.challenges.list[mobile.round.eventIndex].opponent;
                            if (clubIndex2 == 4) {
                                opponent = mobile.challenges.list[2].opponent;
                            }
                            applyRandomOffset(mobile, (byte) opponent, (byte) (mobile.round.getHolesPlayed(opponent) - 1));
                            break;
                        }
                    default:
                        break;
                }
                resetToReady();
                mobile.round.shotFlags = 0;
                return;
            case 27:
            case 37:
                {
                    resetToReady();
                    assetLoader.state = 0;
                    byte nextHole;
                    // Looks for the hole after the current one. A result of 0 means none is left
                    // and queues state 28. Otherwise the hole becomes current and state 30 is
                    // queued.
                    if ((nextHole = findNextOutcome(mobile, mobile.round.getHoleNumber())) == 0) {
                        requestState((byte) 28);
                        return;
                    }
                    mobile.round.setCurrentHole((byte) nextHole);
                    requestState((byte) 30);
                    return;
                }
            case 28:
                {
                    // In ordinary modes the isActive flag is set unless a confirmation is already
                    // pending.
                    switch (clubIndex2) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                            if (!confirmPending) {
                                isActive = true;
                            }
                            break;
                        default:
                            break;
                    }
                    int holeMask = mobile.round.holeMask;
                    switch (clubIndex2) {
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                            // If the current player ranks first and another bit remains in the
                            // leader mask after removing their own, one more hole is armed. The
                            // saved hole index and a random hole (0 to 17 for a non-negative draw)
                            // are kept for mode 7 of state 29.
                            shortFlag = mobile.rules.getLeaders(mobile);
                            if (mobile.rules.getRankedPlayer(mobile, 1) == mobile.round.playerIndex) {
                                if ((shortFlag ^ 1 << mobile.round.playerIndex) > 0) {
                                    confirmPending = true;
                                    clubIndex = mobile.round.savedHoleIndex;
                                    randomHole = unnamed.MathUtil.random(course) % 18;
                                    recordEvent((byte) 11);
                                    break;
                                }
                                if (clubIndex2 != 2 && clubIndex2 != 7) {
                                    applyEventSimple(62, mobile.round.difficulty);
                                    applyEventSimple(64, mobile.round.difficulty);
                                    recordEvent((byte) 62);
                                    break;
                                }
                                applyEventSimple(8, mobile.round.difficulty);
                                applyEventSimple(9, mobile.round.difficulty);
                                recordEvent((byte) 9);
                                break;
                            }
                            if (clubIndex2 != 2 && clubIndex2 != 7) {
                                recordEvent((byte) 61);
                                break;
                            }
                            applyEventSimple(8, mobile.round.difficulty);
                            recordEvent((byte) 10);
                            break;
                        case 5:
                            // Mode 5 records event 61 when the ball is airborne. Otherwise it
                            // reports events 62 and 64, recording 64 only when the next event
                            // index is 2.
                            if (ballAirborne) {
                                recordEvent((byte) 61);
                            } else {
                                applyEventSimple(62, mobile.round.difficulty);
                                applyEventSimple(64, mobile.round.difficulty);
                                if (mobile.round.nextEventIndex == 2) {
                                    recordEvent((byte) 64);
                                }
                                recordEvent((byte) 62);
                            }
                            applyMobileState(mobile);
                            break;
                        default:
                            break;
                    }
                    // Outside modes 1 and 5, every end-of-round event receives the hole mask that
                    // was read before the mode switch.
                    if (clubIndex2 != 1 && clubIndex2 != 5) {
                        applyEvent(14, mobile.round.difficulty, 1, holeMask);
                        applyEvent(17, mobile.round.difficulty, 1, holeMask);
                        applyEvent(26, mobile.round.difficulty, 0, holeMask);
                        applyEvent(27, mobile.round.difficulty, 0, holeMask);
                        applyEvent(15, mobile.round.difficulty, 0, holeMask);
                        applyEvent(18, mobile.round.difficulty, 0, holeMask);
                        applyEvent(49, mobile.round.difficulty, 0, holeMask);
                        applyEvent(50, mobile.round.difficulty, 0, holeMask);
                        applyEvent(51, mobile.round.difficulty, 0, holeMask);
                        applyEvent(52, mobile.round.difficulty, 0, holeMask);
                        applyEvent(59, mobile.round.difficulty, 0, holeMask);
                        applyEvent(53, mobile.round.difficulty, 0, holeMask);
                        applyEvent(58, mobile.round.difficulty, 0, holeMask);
                        applyEventSimple(60, mobile.round.difficulty);
                    }
                    resetToReady();
                    return;
                }
            case 29:
                {
                    // Sets up a new round. Mode and event index are copied into the round and the
                    // current player is marked active. Holes are then chosen and the loader starts
                    // on screen 19, or on 20 for mode 1 and 18 for modes 5 and 7.
                    courseData = null;
                    int randomCount = 0;
                    prepareRound(mobile);
                    mobile.round.lastPlayerIndex = mobile.round.playerIndex;
                    mobile.round.gameMode = clubIndex2;
                    mobile.round.playerMask |= 1 << mobile.round.playerIndex;
                    mobile.round.eventIndex = mobile.round.nextEventIndex;
                    selectCourse(mobile.round.courseIndex);
                    int nextScreen = 19;
                    // choose the holes to play: each bit of the mask is one of the 18 holes
                    holeSetup: switch (clubIndex2) {
                        case 0:
                            // Hole sets 0 to 2 and the default take fixed masks. Set 3 starts
                            // empty and picks 3 random holes. Set 4 breaks only out of the inner
                            // switch, so the check after it picks 9.
                            switch (mobile.round.holeSet) {
                                case 0:
                                    mobile.round.holeMask = 262143;
                                    break holeSetup;
                                case 1:
                                    mobile.round.holeMask = 511;
                                    break holeSetup;
                                case 2:
                                    mobile.round.holeMask = 261632;
                                    break holeSetup;
                                case 3:
                                    randomCount = 3;
                                    mobile.round.holeMask = 0;
                                    break;
                                case 4:
                                    break;
                                default:
                                    mobile.round.holeMask = 262143;
                                    break holeSetup;
                            }
                            if (mobile.round.holeSet == 4) {
                                randomCount = 9;
                                mobile.round.holeMask = 0;
                            }
                            // Draws distinct holes by retrying until an unused bit comes up. For
                            // example, a count of 3 leaves exactly three bits set.
                            for (int picked = 0; picked < randomCount; picked++) {
                                int bit;
                                do {
                                    bit = 1 << unnamed.MathUtil.random(course) % 18;
                                } while ((mobile.round.holeMask & bit) != 0);
                                mobile.round.holeMask |= bit;
                            }
                            break;
                        case 1:
                            // Adds one bit for the challenge's hole at this difficulty. The shift
                            // applies after the subtraction, so hole 1 sets bit 0.
                            mobile.round.holeMask |= 1 << mobile.challenges.list[(byte) (mobile.round.eventIndex % 5)].holes[mobile.round.difficulty] - 1;
                            mobile.round.targetIndex = -1;
                            mobile.round.targetStep = 0;
                            nextScreen = 20;
                            break;
                        case 2:
                            mobile.round.holeMask = 262143;
                            // Mode 2 plays every hole. Each other active slot gets one hole
                            // played, progress 2 and a random offset on hole index 0.
                            mobile.round.playerMask = 63;
                            for (int other = 0; other < 7; other++) {
                                if (other != mobile.round.playerIndex && (mobile.round.playerMask & 1 << other) != 0) {
                                    unnamed.MathUtil.random(course);
                                    int holes = 0 + 1;
                                    mobile.round.playerHoles[other] = (byte) holes;
                                    mobile.round.setProgress((byte) other, (byte) (mobile.round.playerHoles[other] + 1));
                                    for (int hole = 0; hole < holes; hole++) {
                                        applyRandomOffset(mobile, (byte) other, (byte) hole);
                                    }
                                }
                            }
                            break;
                        case 3:
                            {
                                byte opponent = mobile.challenges.list[mobile.round.eventIndex].opponent;
                                mobile.round.holeMask = 511;
                                mobile.round.setProgress(opponent, (byte) 1);
                            }
                        case 4:
                            {
                                byte opponent = mobile.challenges.list[mobile.round.eventIndex].opponent;
                                // Mode 4 uses challenge 2's opponent, the back-nine mask and
                                // opponent progress 10.
                                if (clubIndex2 == 4) {
                                    opponent = mobile.challenges.list[2].opponent;
                                    mobile.round.holeMask = 261632;
                                    mobile.round.setProgress(opponent, (byte) 10);
                                }
                                // If the opponent shares the current player's slot, the player
                                // moves to slot 6 and its bit 0x40 is set.
                                if (mobile.round.playerIndex == opponent) {
                                    mobile.round.playerMask |= 0x40;
                                    mobile.round.playerIndex = 6;
                                } else {
                                    mobile.round.playerMask |= 1 << opponent;
                                }
                                break;
                            }
                        case 5:
                            if (mobile.round.courseAvailable[mobile.round.courseIndex]) {
                                mobile.challenges.load(mobile.round.courseIndex);
                            }
                            mobile.round.targetIndex = -1;
                            mobile.round.targetStep = 0;
                            nextScreen = 18;
                            break;
                        case 6:
                            // Mode 6 follows mode 0 using altHoleSet. Set 5 copies the custom
                            // mask, and unknown sets keep the current mask.
                            switch (mobile.round.altHoleSet) {
                                case 0:
                                    mobile.round.holeMask = 262143;
                                    break holeSetup;
                                case 1:
                                    mobile.round.holeMask = 511;
                                    break holeSetup;
                                case 2:
                                    mobile.round.holeMask = 261632;
                                    break holeSetup;
                                case 3:
                                    randomCount = 3;
                                    mobile.round.holeMask = 0;
                                    break;
                                case 4:
                                    break;
                                case 5:
                                    mobile.round.holeMask = mobile.round.customHoleMask;
                                    break holeSetup;
                                default:
                                    break holeSetup;
                            }
                            if (mobile.round.altHoleSet == 4) {
                                randomCount = 9;
                                mobile.round.holeMask = 0;
                            }
                            for (int picked = 0; picked < randomCount; picked++) {
                                int bit;
                                do {
                                    bit = 1 << unnamed.MathUtil.random(course) % 18;
                                } while ((mobile.round.holeMask & bit) != 0);
                                mobile.round.holeMask |= bit;
                            }
                            break;
                        case 7:
                            {
                                nextScreen = 18;
                                // Mode 7 uses the values state 28 saved: one random hole and the
                                // leader mask as the players. Each other listed player starts on
                                // that one-based hole with par plus an offset from a 0 to 99 roll.
                                mobile.round.savedHoleIndex = clubIndex;
                                mobile.round.holeMask = 1 << randomHole;
                                mobile.round.playerMask = shortFlag;
                                byte firstHole = findNextOutcome(mobile, (byte) 0);
                                for (int other = 0; other < 7; other++) {
                                    if (other != mobile.round.playerIndex && (mobile.round.playerMask & 1 << other) != 0) {
                                        mobile.round.playerHoles[other] = firstHole;
                                        mobile.round.setProgress((byte) other, (byte) (mobile.round.playerHoles[other] + 1));
                                        mobile.round.scores[other][firstHole - 1] = mobile.courseInfo.getPar(firstHole - 1);
                                        int roll = unnamed.MathUtil.random(course) % 100;
                                        int offset = randomScoreOffset(mobile.round.difficulty, roll);
                                        mobile.round.scores[other][firstHole - 1] += offset;
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    byte nextHole;
                    // If the mask yields no playable hole, state 28 is queued instead of starting
                    // the loader.
                    if ((nextHole = findNextOutcome(mobile, (byte) 0)) == 0) {
                        requestState((byte) 28);
                        return;
                    }
                    mobile.round.setCurrentHole((byte) nextHole);
                    applyMobileState(mobile);
                    mobile.loader.start(mobile.courseInfo, nextScreen);
                    return;
                }
            case 30:
                // Resets touch input, soft keys, camera and charge state. Unless the previous
                // state was 32, it starts the loader on screen 18 and clears isPaused. Coming from
                // 32, it falls out of the switch.
                clipLock = 4;
                TouchController.getInstance().reset();
                updateSoftKeys(false);
                cameraState = 0;
                chargeLevel = 0;
                courseData = null;
                mobile.round.targetStep = 0;
                if (lastAction != 32) {
                    mobile.loader.start(mobile.courseInfo, 18);
                    isPaused = false;
                    return;
                }
                break;
            case 31:
                return;
            case 32:
                {
                    clipLock = 4;
                    // Hole number 0 returns to screen 1. Otherwise an available course is reloaded
                    // and the loader starts on screen 18, and an unavailable course also returns
                    // to screen 1.
                    if (mobile.round.getHoleNumber() == 0) {
                        mobile.screens.switchTo(1, unnamed.MainCanvas.NO_ARGS);
                        return;
                    }
                    if (mobile.round.courseAvailable[mobile.round.courseIndex]) {
                        mobile.challenges.load(mobile.round.courseIndex);
                        selectCourse(mobile.round.courseIndex);
                        mobile.loader.start(mobile.courseInfo, 18);
                        return;
                    }
                    mobile.screens.switchTo(1, unnamed.MainCanvas.NO_ARGS);
                    return;
                }
            case 33:
                // Restores the camera rotation from aimCursor and its position from ballPosition
                // converted with toView.
                clipLock = 4;
                player.scene.camera.setRotation(aimCursor.x, aimCursor.y);
                player.scene.camera.setPosition(unnamed.MathUtil.toView(ballPosition.x), unnamed.MathUtil.toView(ballPosition.y), unnamed.MathUtil.toView(ballPosition.z));
                switch (resumeState) {
                    case 5:
                    case 8:
                        ballState.release();
                        break;
                    default:
                        break;
                }
                // The ball state is hidden only when assetLoader.state is 0 and neither message 5
                // nor message 6 is showing.
                if (assetLoader.state == 0 && ballState.message != 5 && ballState.message != 6) {
                    ballState.setVisible(false);
                    return;
                }
                break;
            case 38:
                // State 38 starts the loader on screen 20.
                mobile.loader.start(mobile.courseInfo, 20);
                return;
            default:
                break;
        }
    }
}
