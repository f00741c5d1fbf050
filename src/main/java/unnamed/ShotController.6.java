package unnamed;

import FendaRio.EASports.Mobile;

/**
 * Moves the aim target around course.position in response to input, keeping club choice, screen
 * bounds and the aim angle in step with each accepted move.
 */
public final class ShotController implements Drawable, Drawable2 {
    public static final int MAX_ANGLE;
    private static int gravityPull;
    private static int spinStep;
    public static final int HUD_SPACING;
    public static final int unitScale;
    private static int greenStep;
    private static int minPitch;
    private static int maxPitch;
    public static int ballBigWidth;
    byte aimLevel;
    boolean ballInAir;
    private boolean aiming;
    private ActionLog camPoseA = new ActionLog();
    private ActionLog camPoseB = new ActionLog();
    private PathState pathState = new PathState();
    public IronConfig hud;
    public ShotController2 course;
    private Vector3 aimPoint2 = new Vector3();
    public final Point aimVector = new Point();
    private Vector3 landingPoint = new Vector3();
    public final Vector3 ballPos = new Vector3();
    private Vector3 landing = new Vector3();
    public int ballSpinRate;
    public int distanceToPin;
    public int aimHeight;
    private SpriteSheet aimSprite;
    private final Point screenPoint = new Point();
    private int heightDelta;
    private byte cameraMode;
    private byte inputMask;
    protected final Vector3 aimPoint = new Vector3();
    private byte phaseFlag;
    private int aftermathFlag;
    private int frameCounter;
    private int pitchTimer;
    private int pitchOffset;
    private int pitchAngle;
    private int distanceFromBall;
    private final Vector3 ballPosition = new Vector3();
    private final Vector3 backupPosition = new Vector3();
    private final Vector3 delta = new Vector3();
    private final Vector3 lookupPoint = new Vector3();
    private final Vector3 hitVector = new Vector3();
    private final ColorEntry ballSimulator = new ColorEntry();
    private final Point hitPoint = new Point();
    private int cooldownTicks;

    /**
     * Inputs add to pitchTimer and pitchOffset, which are rotated by -aimVector.x and added to
     * ballPosition. A failed check restores ballPos and both offsets, but a club change made on
     * the way is kept.
     */
    private void rotateCamera(final Mobile mobile, final int vInput, final int hInput) {
        // Taken before the offsets change, because all three rejection paths below restore from
        // it.
        this.backupPosition.copyFrom(this.ballPos);
        final int oldPitchTimer = this.pitchTimer;
        final int oldPitchOffset = this.pitchOffset;
        this.pitchTimer += hInput;
        this.pitchOffset += vInput;
        final int sinB = FixedMath.sineDegrees(-this.aimVector.x);
        final int cosB = FixedMath.cosineDegrees(-this.aimVector.x);
        this.ballPos.x = this.ballPosition.x + (this.pitchTimer * cosB - this.pitchOffset * sinB >> 8);
        this.ballPos.z = this.ballPosition.z + (this.pitchTimer * sinB + this.pitchOffset * cosB >> 8);
        // Club fit is recomputed only when there is input.
        if (hInput != 0 || vInput != 0) {
            this.distanceToPin = halfDistanceSquared(this.course.position, this.ballPos);
            final IronConfig hud = this.hud;
            final int distance = this.distanceToPin;
            final int aimHeight = this.aimHeight;
            final int clubDistance = hud.currentClub().maxDistance(aimHeight);
            int percent;
            final int newPercent;
            // Percent is the distance as a share of the current club's reach at aimHeight. For
            // example, a distance of 150 against a reach of 200 gives 75.
            if ((percent = FixedMath.fromFixed(FixedMath.sqrt256(distance) * 100) / clubDistance) > 100 && hud.clubIndex > 0) {
                // Over 100 steps down one club, unless already at index 0. The new percent is used
                // even if it is still over 100; the clamp below then undoes the move while the
                // club change stays.
                hud.changeClub(-1);
                final int changedDistance = hud.currentClub().maxDistance(aimHeight);
                percent = FixedMath.fromFixed(FixedMath.sqrt256(distance) * 100) / changedDistance;
                newPercent = percent;
            } else {
                final int nextIndex;
                // Index 12 is the last club tried. A switch happens only when the next club still
                // covers the distance.
                if ((nextIndex = hud.clubIndex + 1) <= 12) {
                    // switch to the next club if it still covers the distance
                    final int nextDistance = hud.clubs[hud.clubOrder[nextIndex]].maxDistance(aimHeight);
                    final int nextPercent;
                    if ((nextPercent = FixedMath.fromFixed(FixedMath.sqrt256(distance) * 100) / nextDistance) <= 100) {
                        hud.selectClub(nextIndex);
                        newPercent = nextPercent;
                    } else {
                        newPercent = percent;
                    }
                } else {
                    newPercent = percent;
                }
            }
            this.ballSpinRate = newPercent;
            if (this.ballSpinRate > 100) {
                this.ballSpinRate = 100;
                this.ballPos.copyFrom(this.backupPosition);
                this.pitchTimer = oldPitchTimer;
                this.pitchOffset = oldPitchOffset;
            }
        }
        this.delta.x = FixedMath.fromFixed(this.ballPos.x - this.course.position.x);
        this.delta.z = FixedMath.fromFixed(this.ballPos.z - this.course.position.z);
        // The +1 keeps the divisor nonzero when ballPos sits on course.position.
        final int scale = (FixedMath.sqrt256(this.delta.x * this.delta.x + this.delta.z * this.delta.z) >> 4) + 1;
        this.hitPoint.x = divideShifted(this.delta.x, scale, 8);
        this.hitPoint.y = divideShifted(this.delta.z, scale, 8);
        this.lookupPoint.z = FixedMath.cosineDegrees(this.aimVector.x);
        this.lookupPoint.x = FixedMath.sineDegrees(this.aimVector.x);
        this.lookupPoint.y = 0;
        // The short casts truncate hitPoint to 16 bits before the dot product.
        this.ballSimulator.x = (short) this.hitPoint.x;
        this.ballSimulator.y = 0;
        this.ballSimulator.z = (short) this.hitPoint.y;
        // the target may not move behind the aiming direction
        if (ShotController2.dotProduct(this.lookupPoint, this.ballSimulator) < 0) {
            this.ballPos.copyFrom(this.backupPosition);
            this.pitchTimer = oldPitchTimer;
            this.pitchOffset = oldPitchOffset;
        }
        this.updateBall(mobile);
        if (!isSolid(this.cameraMode)) {
            mobile.scene.project(this.ballPos, this.screenPoint);
            // The limits are 0..240 across and 20..235 down. A move is refused only if its input
            // pushes further past an edge, so a target already outside can still be brought back.
            if ((this.screenPoint.x < 0 && (hInput < 0 || vInput < 0)) || (this.screenPoint.x + this.aimSprite.frameWidth > 240 && (hInput > 0 || vInput < 0)) || (this.screenPoint.y + this.aimSprite.frameHeight > 235 && vInput < 0) || (this.screenPoint.y < 20 && vInput > 0)) {
                this.ballPos.copyFrom(this.backupPosition);
                this.pitchTimer = oldPitchTimer;
                this.pitchOffset = oldPitchOffset;
            }
        }
        // Copied only after every rejection has had its chance.
        this.course.renderPos.copyFrom(this.ballPos);
        this.delta.x = FixedMath.fromFixed(this.ballPos.x - this.course.position.x);
        this.delta.z = FixedMath.fromFixed(this.ballPos.z - this.course.position.z);
        final int length = FixedMath.sqrt256(this.delta.x * this.delta.x + this.delta.z * this.delta.z) >> 4;
        this.hitPoint.x = divideShifted(this.delta.x, length, 8);
        this.hitPoint.y = divideShifted(this.delta.z, length, 8);
        final IronConfig config = this.hud;
        final Point hitPoint = this.hitPoint;
        config.aimDirection.set(hitPoint);
        // The angle comes from the final direction, so refresh sees the accepted position.
        config.aimAngle = FixedMath.atan2Degrees(config.aimDirection.x, config.aimDirection.y);
        config.refresh(false);
        if (isSolid(this.cameraMode)) {
            // This is the point restoreSavedView returns to.
            this.landing.copyFrom(this.ballPos);
        }
    }

    /**
     * Places the target on a circle around course.position at angle pitchAngle - aimAngle with
     * radius distanceFromBall. Magnitude lowers the angle and dy lengthens the radius.
     */
    private void adjustPitchAndDistance(final Mobile mobile, final int dy, final int magnitude) {
        final int oldX = this.ballPos.x;
        final int oldZ = this.ballPos.z;
        final int oldY = this.ballPos.y;
        final int oldPitchAngle = this.pitchAngle;
        final int oldDistance = this.distanceFromBall;
        this.pitchAngle -= magnitude;
        this.distanceFromBall += dy;
        if (this.pitchAngle > maxPitch) {
            this.pitchAngle = maxPitch;
        } else if (this.pitchAngle < minPitch) {
            this.pitchAngle = minPitch;
        }
        // The radius is held within 235..8000.
        if (this.distanceFromBall > 8000) {
            this.distanceFromBall = 8000;
        } else if (this.distanceFromBall < 235) {
            this.distanceFromBall = 235;
        }
        final int pitchAngle = this.pitchAngle;
        final IronConfig hud = this.hud;
        final int sinHit = FixedMath.sineDegrees(pitchAngle - hud.aimAngle);
        final int cosHit = FixedMath.cosineDegrees(this.pitchAngle - this.hud.aimAngle);
        this.ballPos.x = this.course.position.x + (this.distanceFromBall * cosHit >> 8);
        this.ballPos.z = this.course.position.z + (this.distanceFromBall * sinHit >> 8);
        this.hitVector.x = FixedMath.fromFixed(this.ballPos.x);
        // hitVector.y is read before ballPos.y gets the terrain height for the new x and z, so the
        // traced point carries the previous height.
        this.hitVector.y = FixedMath.fromFixed(this.ballPos.y);
        this.hitVector.z = FixedMath.fromFixed(this.ballPos.z);
        this.ballPos.y = FixedMath.toFixedHalf(mobile.scene.terrain.heightAt(this.hitVector, this.aimPoint));
        this.pathState.point.copyFrom(this.hitVector);
        mobile.scene.collide(this.pathState);
        this.hitVector.copyFrom(this.pathState.point);
        this.ballSimulator.set(this.pathState.normal);
        // restore the previous view unless the trace ends in state 3
        if (this.pathState.state != 3) {
            this.pitchAngle = oldPitchAngle;
            this.distanceFromBall = oldDistance;
            this.ballPos.x = oldX;
            this.ballPos.y = oldY;
            this.ballPos.z = oldZ;
            // Input mask, frame counter and both flags are reset only when the move is refused.
            this.inputMask = 0;
            this.frameCounter = 0;
            this.phaseFlag = 1;
            this.aftermathFlag = 1;
        }
        mobile.scene.project(this.ballPos, this.screenPoint);
        if (this.screenPoint.x < 0 || this.screenPoint.x > 240) {
            // off screen: re-aim toward the target and pull it in until the trace ends in state 3
            this.backupPosition.x = FixedMath.fromFixed(this.ballPos.x - this.course.position.x);
            this.backupPosition.z = FixedMath.fromFixed(this.ballPos.z - this.course.position.z);
            this.hud.setAimAngle(FixedMath.atan2Degrees(this.backupPosition.x, this.backupPosition.z), true);
            final IronConfig hud2 = this.hud;
            this.alignCamera(hud2.aimAngle);
            this.pitchAngle = FixedMath.toFixed2(90);
            final int sinHit2 = FixedMath.sineDegrees(this.pitchAngle - this.hud.aimAngle);
            final int cosHit2 = FixedMath.cosineDegrees(this.pitchAngle - this.hud.aimAngle);

            // Steps one unit closer per pass and ends only when the trace reports state 3.
            do {
                --this.distanceFromBall;
                this.ballPos.x = this.course.position.x + (this.distanceFromBall * cosHit2 >> 8);
                this.ballPos.z = this.course.position.z + (this.distanceFromBall * sinHit2 >> 8);
                this.hitVector.x = FixedMath.fromFixed(this.ballPos.x);
                this.hitVector.y = FixedMath.fromFixed(this.ballPos.y);
                this.hitVector.z = FixedMath.fromFixed(this.ballPos.z);
                this.ballPos.y = FixedMath.toFixedHalf(mobile.scene.terrain.heightAt(this.hitVector, this.aimPoint));
                this.pathState.point.copyFrom(this.hitVector);
                mobile.scene.collide(this.pathState);
                this.hitVector.copyFrom(this.pathState.point);
                this.ballSimulator.set(this.pathState.normal);
            } while (this.pathState.state != 3);
            this.course.projectToScreen(mobile);
            this.hud.setAimTarget(this.course.shadowPos);
            mobile.scene.terrain.alignTo(this.aimPoint, mobile.scene, -this.aimVector.x);
            mobile.scene.project(this.ballPos, this.screenPoint);
        }
        final Mobile unit = mobile;
        final ShotController shotController = this;
        shotController.delta.x = FixedMath.fromFixed(shotController.course.position.x);
        shotController.delta.y = FixedMath.fromFixed(shotController.course.position.y);
        shotController.delta.z = FixedMath.fromFixed(shotController.course.position.z);
        shotController.hitVector.x = FixedMath.fromFixed(shotController.ballPos.x);
        shotController.hitVector.y = FixedMath.fromFixed(shotController.ballPos.y);
        shotController.hitVector.z = FixedMath.fromFixed(shotController.ballPos.z);
        final int ballHeight = unit.scene.terrain.heightAt(shotController.hitVector, shotController.aimPoint);
        final int pinHeight = unit.scene.terrain.heightAt(shotController.delta, shotController.aimPoint);
        shotController.ballPos.y = FixedMath.toFixedHalf(ballHeight);
        // Positive when the target's terrain is higher than the terrain at course.position.
        shotController.heightDelta = ballHeight - pinHeight;
        // This is distanceSquared of whole-unit vectors, whereas rotateCamera uses
        // halfDistanceSquared.
        shotController.distanceToPin = distanceSquared(shotController.delta, shotController.hitVector);
        // Every adjustment recomputes the shot at 100 percent and rebuilds the trail from
        // course.position.
        this.course.shoot(100, this.distanceToPin, true);
        this.course.buildTrail(mobile, this.course.position);
    }

    /**
     * Starts the move from course.position and returns moveBody's result over the given number of
     * frames.
     */
    public final boolean checkPosition(final int strength, final int angle, final int elevation, final int duration) {
        this.aimPoint2.copyFrom(this.course.position);
        this.setTarget(angle, elevation);
        this.landingPoint.copyFrom(this.course.computeVelocity(this.aimVector.x, this.aimVector.y, strength));
        return this.moveBody(this.landingPoint, FixedMath.toFixed(1), 0, duration, 1);
    }

    private void alignCamera(final int angle) {
        this.aimPoint2.copyFrom(this.course.position);
        // aimPoint.y is shifted left by 4 before it becomes the start height.
        this.aimPoint2.y = this.aimPoint.y << 4;
        this.setTarget(angle, spinStep);
        this.landingPoint.copyFrom(this.course.computeVelocity(this.aimVector.x, this.aimVector.y, ShotController.gravityPull));
        this.moveBody(this.landingPoint, FixedMath.toFixed(1), 0, 15, 1);
    }

    private void restoreSavedView() {
        // Uses elevation 0 and a strength of toFixed(-20).
        this.landingPoint.copyFrom(this.course.computeVelocity(this.aimVector.x, 0, FixedMath.toFixed(-20)));
        this.aimPoint2.x = this.landing.x;
        this.aimPoint2.z = this.landing.z;
        // Starts 528 above the stored landing and runs for 33 frames.
        this.aimPoint2.y = this.landing.y + 528;
        this.moveBody(this.landingPoint, FixedMath.toFixed(1), 0, 33, 1);
    }

    static {
        gravityPull = FixedMath.fromFixed(-1152);
        MAX_ANGLE = FixedMath.toFixed(-4);
        greenStep = FixedMath.toFixed2(25);
        spinStep = FixedMath.toFixed2(25);
        minPitch = FixedMath.toFixed2(45);
        maxPitch = FixedMath.toFixed2(135);
        // The division comes first, so any remainder of the divide by 4 is dropped before
        // multiplying by 3.
        HUD_SPACING = (FixedMath.toFixed(1) / 4) * 3;
        unitScale = FixedMath.toFixed2(1);
        ShotController.ballBigWidth = 100;
    }
}
