/*
 * Keeps a camera point near the ball and feeds each placement back into the shot state. moveCamera
 * slides the point by rotated offsets from an anchor and picks a club whose range covers the new
 * distance. It undoes the move when power passes 100, when the point falls behind the aim
 * direction, or when the screen projection leaves the allowed box, then writes the point as the
 * ball controller's target and the shot's aim. rotateCamera orbits the point around the ball at a
 * clamped angle and radius, restores it when the terrain trace fails, and ends by simulating a
 * shot at power 100. placeCamera and snapToAngle seed the ball position and an aim, then hand off
 * to stepBall.
 */
package FendaRio.EASports;

import unnamed.Cell;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.MathUtil;
import unnamed.PathProbe;
import unnamed.Sprite;
import unnamed.Tickable;

// Moves, rotates and places the camera around the ball.
public final class CameraController implements Drawable, Tickable {

	private static int ballSpeedOffset;

	public static final int MARGIN;

	private static int maxSpeed;

	private static int COL_GAP;

	private static int heightLimit;

	public static final int PANEL_HEIGHT;

	public static final int MARGIN2;

	private static int PANEL_Y;

	private static int fairwayWidth;

	private static int greenRadius;

	static {
		ballSpeedOffset = MathUtil.fromDegrees(-10);
		MARGIN = MathUtil.toFixed(-4);
		maxSpeed = MathUtil.scaleDown(-1152);
		COL_GAP = MathUtil.toFixed(-4);
		// heightLimit is the elevation snapToAngle passes and maxSpeed its power argument;
		// fairwayWidth and greenRadius below bound rotateCamera's orbit angle to 45..135 degrees.
		heightLimit = MathUtil.fromDegrees(25);
		PANEL_HEIGHT = MathUtil.toFixed(1) / 4 * 3;
		MARGIN2 = MathUtil.fromDegrees(1);
		PANEL_Y = MathUtil.fromDegrees(25);
		fairwayWidth = MathUtil.fromDegrees(45);
		greenRadius = MathUtil.fromDegrees(135);
	}

	byte windDirection;

	private boolean dirty;

	boolean blocked;

	boolean hasNotice;

	private static long frameTimestamp;

	/**
	 * Reused trace probe: rotateCamera loads the scaled camera point into its position, traces it
	 * over the course, and treats status 3 as success.
	 */
	private PathProbe cameraPath;

	/**
	 * Shot set whose club, aim and heading moveCamera rewrites and whose heading rotateCamera
	 * reads.
	 */
	public ShotSet ballState;

	public BallController assetLoader;

	private IntVector3 ballPosition;

	public final IntPoint2 aimCursor;

	private IntVector3 aimPoint2;

	public final IntVector3 cameraPos;

	private IntVector3 holePosition2;

	/**
	 * Distance as a percentage of the current club's range, capped at 100 by moveCamera.
	 */
	public int powerLevel;

	/**
	 * Squared ball-to-camera distance from the last move or rotation.
	 */
	public int bounceCounts;

	public int ballDist;

	public short[][] heightMap;

	private Sprite playerData;

	/**
	 * Screen projection of the camera, used for the bounds checks.
	 */
	private final IntPoint2 collisionPoint;

	private int flags;

	private int delta;

	private byte courseId;

	private byte fadeLevel;

	protected final IntVector3 holePosition;

	private byte aimMode;

	private int settleTicks;

	private int powerTimer;

	/**
	 * minY and maxX are offsets along the two rotated axes that moveCamera accumulates; the camera
	 * is their rotation plus cullPoint.
	 */
	private int minY;

	private int maxX;

	/**
	 * maxY is the orbit angle relative to the shot heading, centerOffset the orbit radius.
	 */
	private int maxY;

	private int centerOffset;

	private final IntVector3 cullPoint;

	/**
	 * Saved camera position for moveCamera's undo; rotateCamera reuses it as a scratch
	 * ball-to-camera vector.
	 */
	private final IntVector3 backupPos;

	private final IntVector3 ballOffset;

	private final IntVector3 lookDir;

	/**
	 * Camera position scaled down for terrain and trace queries.
	 */
	private final IntVector3 probe;

	/**
	 * Direction in short components: the dot-product input in moveCamera, a copy of the trace
	 * direction in rotateCamera.
	 */
	private final Cell ballStateSink;

	private final IntPoint2 projectedPoint;

	/**
	 * Shifts the camera by (deltaX, deltaY) in the frame rotated by the aim angle; each rejection
	 * restores the position and both offsets saved at the start.
	 */
	private void moveCamera(final Mobile mobile, final int deltaX,
			final int deltaY) {
		this.backupPos.set(this.cameraPos);
		final int backupY = this.minY;
		final int backupX = this.maxX;
		this.flags = 0;
		this.minY += deltaY;
		this.maxX += deltaX;
		// The products are shifted right by 8 to undo the trig scale before adding the anchor.
		final int sinY = MathUtil.sin(-this.aimCursor.x);
		final int cosY = MathUtil.cos(-this.aimCursor.x);
		this.cameraPos.x = ((this.minY * cosY - this.maxX * sinY) >> 8)
				+ this.cullPoint.x;
		this.cameraPos.z = ((this.minY * sinY + this.maxX * cosY) >> 8)
				+ this.cullPoint.z;
		// Club and power change only when the camera actually moved; a zero move just re-checks
		// and republishes.
		if (deltaY != 0 || deltaX != 0) {
			this.bounceCounts = shiftedDistanceSquared(
					this.assetLoader.position, this.cameraPos);
			final ShotSet set = this.ballState;
			final int distSq = this.bounceCounts;
			final int distance = this.ballDist;
			final ShotSet shotSet = set;
			// Example: if scaleDown(sqrt(distSq)*100) gives 15000 and the range is 125, power is
			// 120, so with clubIndex above 0 the club steps down and power is recomputed against
			// it.
			final int force = set.currentClub().range(distance);
			final int power;
			// Too far for the current club: step down one; otherwise try the next one up.
			if ((power = MathUtil.scaleDown(MathUtil.sqrt(distSq) * 100) / force) > 100
					&& shotSet.clubIndex > 0) {
				shotSet.shiftClub(-1);
				final int variance = shotSet.currentClub().range(distance);
				this.powerLevel = MathUtil.scaleDown(MathUtil.sqrt(distSq) * 100)
						/ variance;
			} else {
				final int nextVariance;
				// Index 12 is the last club tried; the next club is taken only if it covers the
				// distance at 100 or less, otherwise the current power is kept.
				if ((nextVariance = shotSet.clubIndex + 1) <= 12) {
					final int varianceVal;
					final int nextPower;
					if ((nextPower = MathUtil.scaleDown(MathUtil.sqrt(distSq) * 100)
							/ (varianceVal = shotSet.clubs[shotSet.clubOrder[nextVariance]]
									.range(distance))) <= 100) {
						shotSet.selectClub(nextVariance);
						this.powerLevel = nextPower;
					} else {
						this.powerLevel = power;
					}
				} else {
					this.powerLevel = power;
				}
			}
			// Power still over 100 means the chosen club cannot reach, so it is capped and the
			// move undone.
			if (this.powerLevel > 100) {
				this.powerLevel = 100;
				this.cameraPos.set(this.backupPos);
				this.minY = backupY;
				this.maxX = backupX;
			}
		}
		this.ballOffset.x = MathUtil
				.scaleDown(this.cameraPos.x - this.assetLoader.position.x);
		this.ballOffset.z = MathUtil
				.scaleDown(this.cameraPos.z - this.assetLoader.position.z);
		final int nXZ = (MathUtil.sqrt(this.ballOffset.x * this.ballOffset.x
				+ this.ballOffset.z * this.ballOffset.z) >> 4) + 1;
		this.projectedPoint.x = ratio(this.ballOffset.x, nXZ, 8);
		this.projectedPoint.y = ratio(this.ballOffset.z, nXZ, 8);
		this.lookDir.z = MathUtil.cos(this.aimCursor.x);
		this.lookDir.x = MathUtil.sin(this.aimCursor.x);
		this.lookDir.y = 0;
		this.ballStateSink.x = (short) this.projectedPoint.x;
		this.ballStateSink.y = 0;
		this.ballStateSink.z = (short) this.projectedPoint.y;
		final int dot;
		// Undo the move if the camera would end up in front of the aim direction.
		if ((dot = BallController.dotProduct(this.lookDir,
				this.ballStateSink)) < 0) {
			this.cameraPos.set(this.backupPos);
			this.minY = backupY;
			this.maxX = backupX;
		}
		// Runs before the screen check, so it sees the position left by the power and direction
		// checks.
		this.updateBallPosition(mobile);
		if (!isAirTile(this.courseId)) {
			mobile.course.project(this.cameraPos, this.collisionPoint);
			// Bounds block only movement further outward: a projection left of 0 stops moves with
			// a negative delta but still lets the camera come back.
			if ((this.collisionPoint.x < 0 && (deltaY < 0 || deltaX < 0))
					|| (this.collisionPoint.x + this.playerData.getWidth() > 180 && (deltaY > 0 || deltaX < 0))
					|| (this.collisionPoint.y + this.playerData.getHeight() > 295 && deltaX < 0)
					|| (this.collisionPoint.y < 20 && deltaX > 0)) {
				this.cameraPos.set(this.backupPos);
				this.minY = backupY;
				this.maxX = backupX;
			}
		}
		// Publishes the final, possibly restored, position as target, then a fresh ball-to-camera
		// direction as the shot's aim and heading.
		this.assetLoader.target.set(this.cameraPos);
		this.ballOffset.x = MathUtil
				.scaleDown(this.cameraPos.x - this.assetLoader.position.x);
		this.ballOffset.z = MathUtil
				.scaleDown(this.cameraPos.z - this.assetLoader.position.z);
		final int mXZ = MathUtil
				.sqrt(this.ballOffset.x * this.ballOffset.x + this.ballOffset.z
						* this.ballOffset.z) >> 4;
		this.projectedPoint.x = ratio(this.ballOffset.x, mXZ, 8);
		this.projectedPoint.y = ratio(this.ballOffset.z, mXZ, 8);
		final ShotSet set2 = this.ballState;
		final IntPoint2 src = this.projectedPoint;
		final ShotSet shotSet2 = set2;
		set2.aim.set(src);
		shotSet2.heading = MathUtil.angleOf(shotSet2.aim.x, shotSet2.aim.y);
		shotSet2.refresh(false);
		// On air tiles the screen check is skipped and holePosition2 follows the camera instead.
		if (isAirTile(this.courseId)) {
			this.holePosition2.set(this.cameraPos);
		}
	}

	/**
	 * deltaY turns the orbit angle maxY, deltaX changes the radius centerOffset.
	 */
	private void rotateCamera(final Mobile mobile, final int deltaX,
			final int deltaY) {
		final int savedCamX = this.cameraPos.x;
		final int savedCamZ = this.cameraPos.z;
		final int savedCamY = this.cameraPos.y;
		final int savedRotY = this.maxY;
		final int savedRotX = this.centerOffset;
		this.maxY -= deltaY;
		this.centerOffset += deltaX;
		// Example: centerOffset 7990 with deltaX 20 clamps to 8000; the radius never drops below
		// 235.
		if (this.maxY > greenRadius) {
			this.maxY = greenRadius;
		} else if (this.maxY < fairwayWidth) {
			this.maxY = fairwayWidth;
		}
		if (this.centerOffset > 8000) {
			this.centerOffset = 8000;
		} else if (this.centerOffset < 235) {
			this.centerOffset = 235;
		}
		final ShotSet set;
		// The angle is measured from the shot heading, so the orbit turns with the aim.
		final int sinY = MathUtil.sin(this.maxY - (set = this.ballState).heading);
		final ShotSet set2;
		final int cosY = MathUtil
				.cos(this.maxY - (set2 = this.ballState).heading);
		this.cameraPos.x = ((this.centerOffset * cosY) >> 8)
				+ this.assetLoader.position.x;
		this.cameraPos.z = ((this.centerOffset * sinY) >> 8)
				+ this.assetLoader.position.z;
		this.probe.x = MathUtil.scaleDown(this.cameraPos.x);
		this.probe.y = MathUtil.scaleDown(this.cameraPos.y);
		this.probe.z = MathUtil.scaleDown(this.cameraPos.z);
		// Camera height follows the terrain under the scaled-down probe.
		this.cameraPos.y = MathUtil.scaleUp(mobile.course.terrain.heightAt(this.probe,
				this.holePosition));
		this.cameraPath.position.set(this.probe);
		mobile.course.trace(this.cameraPath);
		this.probe.set(this.cameraPath.position);
		this.ballStateSink.set(this.cameraPath.direction);
		byte pathResult;
		// Any status other than 3 rolls back angle, radius and position and resets fadeLevel,
		// powerTimer, aimMode and settleTicks.
		if ((pathResult = this.cameraPath.status) != 3) {
			this.maxY = savedRotY;
			this.centerOffset = savedRotX;
			this.cameraPos.x = savedCamX;
			this.cameraPos.y = savedCamY;
			this.cameraPos.z = savedCamZ;
			this.fadeLevel = 0;
			this.powerTimer = 0;
			this.aimMode = 1;
			this.settleTicks = 1;
		}
		mobile.course.project(this.cameraPos, this.collisionPoint);
		// Off screen: face the camera straight at the ball and pull it in until the path is clear.
		if (this.collisionPoint.x < 0 || this.collisionPoint.x > 180) {
			this.backupPos.x = MathUtil
					.scaleDown(this.cameraPos.x - this.assetLoader.position.x);
			this.backupPos.z = MathUtil
					.scaleDown(this.cameraPos.z - this.assetLoader.position.z);
			this.ballState.setHeading(MathUtil.angleOf(this.backupPos.x, this.backupPos.z),
					true);
			this.snapToAngle(this.ballState.heading);
			// With the heading facing the camera, the angle is fixed at 90 degrees and the radius
			// shrinks one unit per pass until the trace returns status 3.
			final int maxY = this.maxY = MathUtil.fromDegrees(90);
			final ShotSet set3;
			final int sinY2 = MathUtil
					.sin(maxY - (set3 = this.ballState).heading);
			final ShotSet set4;
			final int cosY2 = MathUtil.cos(maxY
					- (set4 = this.ballState).heading);
			do {
				--this.centerOffset;
				this.cameraPos.x = ((this.centerOffset * cosY2) >> 8)
						+ this.assetLoader.position.x;
				this.cameraPos.z = ((this.centerOffset * sinY2) >> 8)
						+ this.assetLoader.position.z;
				this.probe.x = MathUtil.scaleDown(this.cameraPos.x);
				this.probe.y = MathUtil.scaleDown(this.cameraPos.y);
				this.probe.z = MathUtil.scaleDown(this.cameraPos.z);
				this.cameraPos.y = MathUtil.scaleUp(mobile.course.terrain.heightAt(this.probe,
						this.holePosition));
				this.cameraPath.position.set(this.probe);
				mobile.course.trace(this.cameraPath);
				this.probe.set(this.cameraPath.position);
				this.ballStateSink.set(this.cameraPath.direction);
			} while ((pathResult = this.cameraPath.status) != 3);
			// Ball placement, state sync and terrain orientation run only after such a snap.
			this.assetLoader.place(mobile);
			this.ballState.sync(this.assetLoader.groundState);
			mobile.course.terrain.orient(this.holePosition, mobile.course,
					-this.aimCursor.x);
			mobile.course.project(this.cameraPos, this.collisionPoint);
		}
		this.ballOffset.x = MathUtil.scaleDown(this.assetLoader.position.x);
		this.ballOffset.y = MathUtil.scaleDown(this.assetLoader.position.y);
		this.ballOffset.z = MathUtil.scaleDown(this.assetLoader.position.z);
		this.probe.x = MathUtil.scaleDown(this.cameraPos.x);
		this.probe.y = MathUtil.scaleDown(this.cameraPos.y);
		this.probe.z = MathUtil.scaleDown(this.cameraPos.z);
		final int altOne = mobile.course.terrain.heightAt(this.probe, this.holePosition);
		final int altTwo = mobile.course.terrain.heightAt(this.ballOffset,
				this.holePosition);
		this.cameraPos.y = MathUtil.scaleUp(altOne);
		// delta is camera altitude minus ball altitude in scaled-down units; their squared
		// distance feeds startShot before the flight simulation.
		this.delta = altOne - altTwo;
		this.bounceCounts = distanceSquared(this.ballOffset, this.probe);
		this.assetLoader.startShot(100, this.bounceCounts, true);
		this.assetLoader.simulateFlight(mobile, this.assetLoader.position);
	}

	/**
	 * Seeds the ball at its current position, aims by sx and sy, builds a launch velocity from the
	 * aim angles and power, and returns what stepBall reports over the given ticks.
	 */
	public final boolean placeCamera(final int power, final int sx,
			final int sy, final int ticks, final int extra) {
		this.ballPosition.set(this.assetLoader.position);
		this.setAimPoint(sx, sy);
		this.aimPoint2.set(this.assetLoader.velocityFromAngles(
				this.aimCursor.x, this.aimCursor.y, power));
		return this.stepBall(this.aimPoint2, MathUtil.toFixed(1), 0, ticks, 1);
	}

	/**
	 * Like placeCamera, but sets the ball's y to holePosition.y shifted left by 4 and uses
	 * elevation heightLimit, power maxSpeed and 15 ticks; stepBall's result is dropped.
	 */
	private void snapToAngle(final int n) {
		this.ballPosition.set(this.assetLoader.position);
		this.ballPosition.y = this.holePosition.y << 4;
		this.setAimPoint(n, heightLimit);
		this.aimPoint2.set(this.assetLoader.velocityFromAngles(
				this.aimCursor.x, this.aimCursor.y, maxSpeed));
		this.stepBall(this.aimPoint2, MathUtil.toFixed(1), 0, 15, 1);
	}
}
