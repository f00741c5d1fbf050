/*
 * Simulates the ball. update advances it each tick according to state, and draw paints it, its
 * shadow and a trail of predicted positions. launch, or getAimTarget as a preview, turns club
 * distance, power, accuracy and angle into launchVelocity. In flight, project moves the ball and a
 * ground probe detects contact, after which bounce, rolling drag or a settling method takes over.
 * Putts take a second route: startShot sets speed and step length, simulateFlight fills the
 * 32-node path, samplePath interpolates along it, and checkCup swaps in a straight or curved path
 * near the hole. Shared scratch vectors must be copied before the next call that writes them, and
 * loadAssets must reach 100 first.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimationSequence;
import unnamed.Cell;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.MainCanvas;
import unnamed.MathUtil;
import unnamed.PathProbe;
import unnamed.ResourceManager;
import unnamed.SoftwareRenderer;
import unnamed.Sprite;
import unnamed.Tickable;

public final class BallController implements Drawable, Tickable
{
	 /**
	  * Chosen once when the class loads and shared by every instance. draw adds it to the camera
	  * height when deciding which ghost balls in the later half of the trail to skip.
	  */
	 private static int randomSeed = MathUtil.randomInt(2);
	 /**
	  * Values of state, though update switches on the raw numbers. isSettled is true for GROUND,
	  * BUNKER and TREE, and isHoleState only for the last two.
	  */
	 private static final byte GROUND = 0;
	 private static final byte AIR = 1;
	 private static final byte BOUNCED = 2;
	 private static final byte IN_FLIGHT = 4;
	 private static final byte PRE_AIMING = 5;
	 private static final byte ON_GRASS = 6;
	 private static final byte CAM_CONTROL = 7;
	 private static final byte BUNKER = 8;
	 private static final byte TREE = 9;
	 
	 /**
	  * Number of filled entries in path, counted from index 0. simulateFlight and the cup path
	  * builders append at this index, and clearPath is the only place that resets it.
	  */
	 private int pathCount = 0;
	 private boolean done;
	 /**
	  * Surface kind from simulateFlight's most recent probe. computeAimOffset reads it once the
	  * path runs out, so it describes the end of the simulated roll rather than the current tick.
	  */
	 private byte probeType;
	 /**
	  * One probe is reused for every ground query. Callers write pos, runProbe or pickPolygon
	  * updates pos and fills normal and kind, and the result is copied out at once because the
	  * next query overwrites it.
	  */
	 private PathProbe probe;
	 private IntVector3 roundedPos;
	 private IntVector3 roundedTarget;
	 private int pathIndex = 0;
	 private IntVector3 prevPosition;
	 private IntVector3 renderPos;
	 /**
	  * Ball position in fixed point, converted with MathUtil.toFixed and fromFixed. anchorPos,
	  * restPos and landingPos hold whole units instead.
	  */
	 public final IntVector3 position;
	 public final IntVector3 anchorPos;
	 /**
	  * Where the ball last came to rest, in whole units. resetToRest returns the ball here, and
	  * checkHoleNearby copies the old value into pendingPos before replacing it.
	  */
	 public final IntVector3 restPos;
	 public final IntVector3 predictedPos;
	 private IntVector3 landingPos;
	 /**
	  * Current velocity. In flight, project rewrites it from launchVelocity each tick, while the
	  * putting code steps it directly.
	  */
	 public final IntVector3 velocity;
	 /**
	  * Velocity at the moment the ball left anchorPos. bounce replaces it with the rebound, state
	  * 2 decays it for rolling, and draw's trail reads it to predict the flight.
	  */
	 public final IntVector3 launchVelocity;
	 private IntPoint2 spin;
	 private IntPoint2 directionVec;
	 public final IntPoint2 screenPos;
	 private IntPoint2 projectedPos;
	 private boolean pending;
	 public byte state;
	 public byte bounceCount;
	 /**
	  * Percentage that scales shot distance in launch through computeSpinOffset. It starts at 100
	  * and is reset from accuracyFor whenever the ball comes to rest on a surface.
	  */
	 public int accuracy;
	 public byte surfaceType;
	 private boolean lostBall;
	 public byte shotDirection;
	 /**
	  * Set by applyShotDirection to twice the larger absolute component of directionVec, so it
	  * stays within 0 to 20.
	  */
	 public byte wobbleFrames;
	 /**
	  * Null until loadAssets allocates 32 nodes. Each node holds a position, a velocity, a
	  * duration in steps and an isLast flag, and samplePath walks the nodes by summing durations.
	  */
	 public PathNode[] path;
	 public boolean ballMoving;
	 private int stateTicks;
	 private boolean slopeMode;
	 private int stepLength;
	 private IntVector3 aimVector;
	 /**
	  * Four height samples filled by heightMap.sampleCorners. simulateFlight then overwrites their
	  * x and z from their grid indices.
	  */
	 private Stats[] sampleCorners;
	 private IntVector3 visitedPoints;
	 private boolean nearHole;
	 /**
	  * Outcome of the cup path. buildLipPath sets 1 or 2, buildStraightPath sets 3 or 4,
	  * finishStroke turns 1, 2 and 3 into 5, and the state 5 branch of update waits for 5 before
	  * settling the ball.
	  */
	 private byte phase;
	 /**
	  * Putting step run by computeAimOffset: 0 means simulate the roll, 1 means follow the path,
	  * and 3 means the stroke began within 24 units of the hole, so checkCup runs first.
	  */
	 private byte shotPhase;
	 public int elapsedTicks;
	 public int airTime;
	 private Layout level;
	 public Sprite ballSheet;
	 private Sprite shadowSheet;
	 public AnimationSequence ballFrame;
	 private AnimationSequence ballSprite;
	 public AnimationSequence shadowFrame;
	 /**
	  * powerMax and powerMin bound the bounce restitution percentage for each surface kind 0 to
	  * 13, and rollDrag slows rolling on that kind. The constructor gives the values.
	  */
	 private byte[] powerMax;
	 private byte[] powerMin;
	 private int[] rollDrag;
	 /**
	  * Grows by 10 on each draw with trail and wraps to 0 after passing 100. It is added to each
	  * ghost ball's sample time, so the trail appears to creep forward.
	  */
	 private int spinPhase;
	 private Cell bounceNormal;
	 /**
	  * Scratch vectors shared by several methods. workPos is also the return value of project and
	  * directionVector, and spinOffset that of computeSpinOffset, so callers copy them before any
	  * other call that may write them.
	  */
	 private final IntVector3 probeTarget;
	 private final IntVector3 spinOffset;
	 private final IntVector3 savedPos;
	 private final IntVector3 workPos;
	 private final IntVector3 negVel;
	 private final IntVector3 bounceVec;
	 private final Cell probeNormal;
	 private final IntPoint2 tempPoint;
	 private final IntVector3 pendingPos;
	 /**
	  * Set by findClearance when both of its searches ended before their step limits.
	  * reflectAgainst clears it first and reads it after its direction search.
	  */
	 private boolean blocked;

	/**
	 * Allocates every vector and table except the path nodes, which loadAssets creates.
	 * sampleCorners needs its four Stats here because simulateFlight writes into them.
	 */
	public BallController(final Layout level) {
		this.probe = new PathProbe();
		this.roundedPos = new IntVector3();
		this.roundedTarget = new IntVector3();
		this.prevPosition = new IntVector3();
		this.renderPos = new IntVector3();
		this.position = new IntVector3();
		this.anchorPos = new IntVector3();
		this.restPos = new IntVector3();
		this.predictedPos = new IntVector3();
		this.landingPos = new IntVector3();
		new IntVector3();
		this.velocity = new IntVector3();
		this.launchVelocity = new IntVector3();
		this.spin = new IntPoint2();
		this.directionVec = new IntPoint2();
		this.screenPos = new IntPoint2();
		this.projectedPos = new IntPoint2();
		this.aimVector = new IntVector3();
		this.sampleCorners = new Stats[4];
		this.visitedPoints = new IntVector3();
		this.powerMax = new byte[14];
		this.powerMin = new byte[14];
		this.rollDrag = new int[14];
		this.bounceNormal = new Cell();
		this.probeTarget = new IntVector3();
		this.spinOffset = new IntVector3();
		this.savedPos = new IntVector3();
		this.workPos = new IntVector3();
		this.negVel = new IntVector3();
		this.bounceVec = new IntVector3();
		this.probeNormal = new Cell();
		this.tempPoint = new IntPoint2();
		this.pendingPos = new IntVector3();
		this.level = level;
		for (int i = 0; i < 4; ++i) {
			this.sampleCorners[i] = new Stats();
		}
		// Restitution bounds per surface kind: bounce draws a percentage from powerMin to powerMax
		// inclusive. For kind 1 the range is 42 - 40 + 1 = 3, giving 40, 41 or 42 percent. Kind 11
		// shares kind 3's values. Kinds 5, 6, 8 and 10 give 0, so the rebound loses all speed
		// apart from any spin.
		this.powerMax[0] = 30;
		this.powerMin[0] = 30;
		this.powerMax[1] = 42;
		this.powerMin[1] = 40;
		this.powerMax[2] = 42;
		this.powerMin[2] = 40;
		this.powerMax[11] = (this.powerMax[3] = 45);
		this.powerMin[11] = (this.powerMin[3] = 42);
		this.powerMax[4] = 30;
		this.powerMin[4] = 25;
		this.powerMax[5] = 0;
		this.powerMin[5] = 0;
		this.powerMax[6] = 0;
		this.powerMin[6] = 0;
		this.powerMax[7] = 30;
		this.powerMin[7] = 25;
		this.powerMax[8] = 0;
		this.powerMin[8] = 0;
		this.powerMax[9] = 60;
		this.powerMin[9] = 60;
		this.powerMax[10] = 0;
		this.powerMin[10] = 0;
		this.powerMax[12] = 42;
		this.powerMin[12] = 40;
		this.powerMax[13] = 42;
		this.powerMin[13] = 40;
		// Rolling drag per surface kind. In state 2 the roll speed is the launch speed × 100 /
		// (100 + drag × elapsedTicks / 1000). With drag 60 after 1000 ticks that is 100 / 160,
		// about 62 percent. The 8000 on kinds 5 and 6 cuts speed below a third after only 30
		// ticks. simulateFlight also draws its random friction from these values.
		this.rollDrag[0] = 100;
		this.rollDrag[1] = 60;
		this.rollDrag[2] = 60;
		this.rollDrag[11] = (this.rollDrag[3] = 50);
		this.rollDrag[4] = 120;
		this.rollDrag[5] = 8000;
		this.rollDrag[6] = 8000;
		this.rollDrag[7] = 98;
		this.rollDrag[8] = 100;
		this.rollDrag[9] = 10;
		this.rollDrag[10] = 2000;
		this.rollDrag[12] = 60;
		this.rollDrag[13] = 60;
		this.bounceCount = 0;
		// setState with GROUND only stores the value; it has no per-state setup.
		this.setState(GROUND);
		this.accuracy = 100;
		this.path = null;
		this.ballMoving = false;
		this.blocked = false;
	}
	
	/**
	 * Loads one piece per call and returns a progress percentage: 20, 40, 50, 60, 80, and finally
	 * 100 once everything exists. The caller keeps calling until it sees 100. Each step tests its
	 * own field, so a call after completion does no work.
	 */
	public final int loadAssets() {
		if (this.ballSheet == null) {
			this.ballSheet = (Sprite)ResourceManager.load(ResourceManager.spriteGroup, "ball.spr");

			return 20;
		}
		if (this.ballFrame == null) {
			// ballFrame draws the ball itself and ballSprite draws the trail ghosts. Both start
			// from sequence b0 and are owned by this controller.
			if ((this.ballFrame = this.ballSheet.getSequence("b0")) != null) {
				this.ballFrame.setOwner(this);
				this.ballFrame.start();
			}
			this.ballSprite = this.ballSheet.getSequence("b0");
			if (this.ballSprite != null) {
				this.ballSprite.setOwner(this);
				this.ballSprite.start();
			}

			return 40;
		}
		if (this.shadowSheet == null) {
			this.shadowSheet = (Sprite)ResourceManager.load(ResourceManager.spriteGroup, "ball_shadow.spr");

			return 50;
		}
		if (this.shadowFrame == null) {
			if ((this.shadowFrame = this.shadowSheet.getSequence("shad1")) != null) {
				this.shadowFrame.setOwner(this);
				this.shadowFrame.start();
			}

			return 60;
		}
		if (this.path == null) {
			// Creates the 32 nodes. simulateFlight and the cup path builders stay within this
			// count when they start from an emptied path.
			this.path = new PathNode[32];
			for (int i = 0; i < 32; ++i) {
				this.path[i] = new PathNode();
			}
			this.clearPath();

			return 80;
		}

		return 100;
	}
	
	public final void onShortSignal(final short n) {
	}
	
	public final void onStringSignal(final String s) {
	}
	
	/**
	 * Paints the shadow, the ball and, when b is true, the predicted-flight trail. Nothing is
	 * painted once done is set, which the state 5 branch of update does when the ball reaches the
	 * curved part of a phase 1 cup path.
	 */
	public final void draw(final Mobile mobile, final Graphics graphics, final boolean b) {
		if (this.done) {
			return;
		}
		// The shadow position defaults to one sprite size up and left of the origin. This default
		// is used when neither case below applies.
		int x = -this.ballSheet.getWidth();
		int y = -this.ballSheet.getHeight();
		// In flight the shadow sits under renderPos, the ground point update computed; over
		// surface 0 that point is ignored and the default stays. In other states the shadow goes
		// at the ball's own screen point when renderPos.y does not exceed the ball's height.
		if (this.state == 1) {
			if (this.surfaceType != 0) {
				mobile.world.projectToScreen(this.renderPos, this.projectedPos);
				x = this.projectedPos.x - (this.ballSheet.getWidth() >> 1);
				y = this.projectedPos.y - this.ballSheet.getHeight() + 4;
			}
		}
		else if (this.renderPos.y <= MathUtil.fromFixed(this.position.y)) {
			x = this.screenPos.x - (this.ballSheet.getWidth() >> 1);
			y = this.screenPos.y - this.ballSheet.getHeight() + 4;
		}
		// Shadow and ball are hidden in BUNKER and TREE, and in PRE_AIMING until level.flagState
		// passes 50. Every other state draws them.
		if (((this.state != 5) ? (this.state != 8 && this.state != 9) : (this.level.flagState > 50))) {
			this.shadowFrame.paint(graphics, x, y);
		}
		final int n = this.screenPos.x - (this.ballSheet.getWidth() >> 1);
		final int n2 = this.screenPos.y - this.ballSheet.getHeight();
		if (((this.state != 5) ? (this.state != 8 && this.state != 9) : (this.level.flagState > 50))) {
			this.ballFrame.paint(graphics, n, n2);
		}
		if (!b) {
			return;
		}
		// spinPhase cycles through 0 to 100 in steps of 10, shifting every ghost's sample time a
		// little each frame.
		if ((this.spinPhase += 10) > 100) {
			this.spinPhase = 0;
		}
		// trail of ghost balls along the predicted flight
		final int airTime = this.airTime;
		// Samples the flight every 100 ticks of airTime, latest first: airTime 1250 gives 1200,
		// 1100 and so on down to 0. Each sample calls project without drift, so spinOffset
		// receives the sampled velocity and probeTarget the position.
		for (int n3 = airTime - airTime % 100; n3 >= 0; n3 -= 100) {
			this.probeTarget.set(this.project(n3 + this.spinPhase, this.spinOffset, this.anchorPos, this.launchVelocity, false));
			// Raises cameraPos.y to position.y - 768 whenever it is lower. The skip test below
			// depends on this camera height.
			if (this.position.y - 768 > this.level.cameraPos.y) {
				this.level.cameraPos.y = this.position.y - 768;
			}
			// Ghosts from the later half of the flight that fall below the camera height plus
			// randomSeed are skipped.
			if (MathUtil.fromFixed(this.probeTarget.y) < MathUtil.fromFixed(this.level.cameraPos.y) + randomSeed && n3 > airTime >> 1) {
				continue;
			}
			mobile.world.projectToScreen(this.probeTarget, this.tempPoint);
			int x2 = this.tempPoint.x - (this.ballSheet.getWidth() >> 1);
			int y2 = this.tempPoint.y - (this.ballSheet.getHeight() >> 1);
			// Sample time picks the ghost sequence and thins the trail. Sample times are multiples
			// of 100, so the modulo tests keep 300 in the 300–499 band, 600 and 900 in the 500–999
			// band, every sample from 1000 to 1999, and only multiples of 300 from 2000 on.
			if (n3 < 300) {
				this.ballSprite.play("b1");
			}
			else if (n3 < 500) {
				if (n3 % 3 != 0) {
					continue;
				}
				this.ballSprite.play("b2");
			}
			else if (n3 < 1000) {
				if (n3 % 6 != 0) {
					continue;
				}
				this.ballSprite.play("b3");
			}
			else if (n3 < 2000) {
				if (n3 % 10 != 0) {
					continue;
				}
				this.ballSprite.play("b4");
			}
			else {
				if (n3 % 15 != 0) {
					continue;
				}
				this.ballSprite.play("b4");
			}
			// A ghost is never drawn lower on screen than the top of the ball sprite.
			if (y2 > n2) {
				y2 = n2;
			}
			this.ballSprite.paint(graphics, x2, y2);
		}
	}
	
	/**
	 * Advances the ball one tick according to state, then sets renderPos, the ground point draw
	 * uses for the shadow. States 0, 8 and 9 have no case, so they only animate the sprite and
	 * refresh renderPos.
	 */
	public final void update(final Mobile mobile) {
		this.ballFrame.update(MainCanvas.frameDelta);
		// Over surface 0, the ground height used for the shadow falls back to the minimum y of the
		// physics bounds.
		if (this.surfaceType == 0) {
			this.spinOffset.y = mobile.world.physics.getRect().y;
		}
		switch (this.state) {
		 default: {
			break;
		 }
		 // Flight: remember the last whole-unit position for the sweep test, advance the clock,
		 // and recompute the position from the launch with wind and spin drift.
		 case 1: {
			this.prevPosition.set(this.position);
			this.prevPosition.x = MathUtil.fromFixed(this.prevPosition.x);
			this.prevPosition.y = MathUtil.fromFixed(this.prevPosition.y);
			this.prevPosition.z = MathUtil.fromFixed(this.prevPosition.z);
			this.elapsedTicks += MainCanvas.frameDelta;
			// project writes the drifted velocity into velocity and returns the shared workPos,
			// which is copied at once.
			this.position.set(this.project(this.elapsedTicks, this.velocity, this.anchorPos, this.launchVelocity, true));
			this.spinOffset.x = MathUtil.fromFixed(this.position.x);
			this.spinOffset.y = MathUtil.fromFixed(this.position.y);
			this.spinOffset.z = MathUtil.fromFixed(this.position.z);
			// Probes straight at the ball to get the ground height, normal and surface kind under
			// it.
			this.probe.pos.set(this.spinOffset);
			this.level.courseData = mobile.world.runProbe(this.probe);
			this.spinOffset.set(this.probe.pos);
			this.probeNormal.set(this.probe.normal);
			this.surfaceType = this.probe.kind;
			// Contact happens when the ball drops below the ground height, or when it is over a
			// stop surface after at least one bounce. Kind 8 sends the ball to fallIntoHazard, and
			// the other stop kinds, 0 and 9, send it back to its rest point.
			if (MathUtil.fromFixed(this.position.y) < this.spinOffset.y || (isStopSurface(this.surfaceType) && this.bounceCount > 0)) {
				if (this.surfaceType == 8) {
					this.fallIntoHazard();
					return;
				}
				if (isStopSurface(this.surfaceType)) {
					this.resetToRest();
					return;
				}
				this.probeTarget.x = MathUtil.fromFixed(this.position.x);
				this.probeTarget.y = MathUtil.fromFixed(this.position.y);
				this.probeTarget.z = MathUtil.fromFixed(this.position.z);
				// A landing whose squared whole-unit distance to the hole position is below 7
				// fires event 44 and moves the ball into a hole state.
				if (Layout.distanceSquared(this.probeTarget, this.level.getHolePosition()) < 7) {
					this.level.applyEventSimple(44, mobile.playerData.teamId);
					this.resetToLastSafe();
					return;
				}
				// Otherwise the ball rebounds. When the new upward speed is below 256 it switches
				// to rolling (state 2), whose setState entry captures anchorPos and copies
				// launchVelocity into velocity.
				this.bounce(this.spinOffset, this.probeNormal, this.surfaceType);
				if (this.launchVelocity.y < 256) {
					this.setState(BOUNCED);
					return;
				}
			}
			// Leaving the course bounds returns the ball to its last rest point.
			if (this.isOutOfBounds(mobile, this.position)) {
				this.resetToRest();
				return;
			}
			this.roundedPos.x = this.roundedTarget.x = MathUtil.fromFixed(this.position.x);
			this.roundedPos.y = this.roundedTarget.y = MathUtil.fromFixed(this.position.y);
			this.roundedPos.z = this.roundedTarget.z = MathUtil.fromFixed(this.position.z);
			// Before the first bounce only, a kind 3 surface crossed by the segment from the
			// previous point to the current one acts as a wall. Event 44 fires and the ball
			// rebounds off a normal built from the squared velocity components.
			if (this.bounceCount == 0) {
				this.probe.pos.set(this.roundedTarget);
				SoftwareRenderer.pickPolygon(mobile.world.physics, this.probe);
				this.surfaceType = this.probe.kind;
				this.probeNormal.set(this.probe.normal);
				this.roundedTarget.set(this.probe.pos);
				if (this.surfaceType == 3 && mobile.world.sweepHit(this.prevPosition, this.roundedPos, this.roundedTarget)) {
					this.level.applyEventSimple(44, mobile.playerData.teamId);
					final int a = this.velocity.x;
					final int b = this.velocity.y;
					final int c = this.velocity.z;
					// The normal components are v² / (|v|² >> 8), all non-negative and summing to
					// about 256: v = (16, 0, 0) gives n = 1 and a normal of (256, 0, 0). max(1, …)
					// keeps a very slow velocity from dividing by zero.
					final int n = Math.max(1, (a * a + b * b + c * c) >> 8);
					this.probeNormal.x = (short)(a * a / n);
					this.probeNormal.y = (short)(b * b / n);
					this.probeNormal.z = (short)(c * c / n);
					this.level.courseData2.playCue((byte)12);
					// Kind 0 is passed, so bounce plays no cue of its own and uses kind 0's fixed
					// 30 percent restitution.
					this.bounce(this.roundedTarget, this.probeNormal, (byte)0);
				}
			}
			break;
		 }
		 case 2: {
			// Rolling: the clock grows by frameDelta² / 30. A 30-tick frame adds 30 but a 60-tick
			// frame adds 120, so long frames slow the ball harder.
			final int frameDelta = MainCanvas.frameDelta;
			this.elapsedTicks += frameDelta * frameDelta / 30;
			// Speed is the launch speed plus a quarter of the surface normal's x or z, divided by
			// the growing drag term. The rollDrag comment in the constructor has a worked value.
			this.velocity.x = (this.launchVelocity.x + (this.probeNormal.x >> 2)) * 100 / (100 + this.rollDrag[this.surfaceType] * this.elapsedTicks / 1000);
			this.velocity.z = (this.launchVelocity.z + (this.probeNormal.z >> 2)) * 100 / (100 + this.rollDrag[this.surfaceType] * this.elapsedTicks / 1000);
			this.position.x += this.velocity.x * frameDelta / 1000;
			this.position.z += this.velocity.z * frameDelta / 1000;
			// Once the clock passes 5000 the roll is settled, but only after the bounds, hazard,
			// stop-surface and hole checks below have run.
			final boolean b = this.elapsedTicks > 5000;
			this.spinOffset.x = MathUtil.fromFixed(this.position.x);
			this.spinOffset.y = MathUtil.fromFixed(this.position.y);
			this.spinOffset.z = MathUtil.fromFixed(this.position.z);
			this.probe.pos.set(this.spinOffset);
			this.level.courseData = mobile.world.runProbe(this.probe);
			this.spinOffset.set(this.probe.pos);
			this.probeNormal.set(this.probe.normal);
			this.surfaceType = this.probe.kind;
			// The ball stays on the ground: its y is taken from the probe each tick.
			this.position.y = MathUtil.toFixed(this.spinOffset.y);
			this.probeTarget.x = MathUtil.fromFixed(this.position.x);
			this.probeTarget.y = MathUtil.fromFixed(this.position.y);
			this.probeTarget.z = MathUtil.fromFixed(this.position.z);
			final int distanceSquared = Layout.distanceSquared(this.probeTarget, this.level.getHolePosition());
			if (this.isOutOfBounds(mobile, this.position)) {
				this.resetToRest();
				return;
			}
			if (this.surfaceType == 8) {
				this.fallIntoHazard();
				return;
			}
			if (isStopSurface(this.surfaceType)) {
				this.resetToRest();
				return;
			}
			// Same hole test as in flight.
			if (distanceSquared < 7) {
				this.level.applyEventSimple(44, mobile.playerData.teamId);
				this.resetToLastSafe();
				return;
			}
			if (b) {
				this.checkHoleNearby();
			}
			break;
		 }
		 case 3: {
			// State 3 settles the ball straight away.
			this.checkHoleNearby();
			break;
		 }
		 case 4: {
			// Putting: computeAimOffset moves the ball along the path and may change state, phase
			// and the path itself. Then the ground under the new position is probed.
			this.computeAimOffset(mobile);
			this.spinOffset.x = MathUtil.fromFixed(this.position.x);
			this.spinOffset.y = MathUtil.fromFixed(this.position.y);
			this.spinOffset.z = MathUtil.fromFixed(this.position.z);
			this.probe.pos.set(this.spinOffset);
			this.level.courseData = mobile.world.runProbe(this.probe);
			this.spinOffset.set(this.probe.pos);
			this.probeNormal.set(this.probe.normal);
			this.surfaceType = this.probe.kind;
			// The bounds and hazard checks also end the stroke, clearing the path so it is not
			// resumed.
			if (this.isOutOfBounds(mobile, this.position)) {
				this.resetToRest();
				this.finishStroke();
				return;
			}
			if (this.surfaceType == 8) {
				this.fallIntoHazard();
				this.finishStroke();
				return;
			}
			this.savedPos.x = MathUtil.fromFixed(this.position.x);
			this.savedPos.y = MathUtil.fromFixed(this.position.y);
			this.savedPos.z = MathUtil.fromFixed(this.position.z);
			// checkCup, reached through computeAimOffset, may have switched the state to
			// PRE_AIMING during this tick.
			if (this.state == 5) {
				this.level.setShotDirection((byte)23);
			}
			// A phase 5 reached while still in state 4 is cleared, so only the state 5 branch acts
			// on it.
			if (this.phase == 5) {
				this.phase = 0;
			}
			break;
		 }
		 case 5: {
			// Cup approach: a ball more than 24 units from the hole on lie code 24 goes back to
			// ordinary putting.
			this.probeTarget.x = MathUtil.fromFixed(this.position.x);
			this.probeTarget.y = MathUtil.fromFixed(this.position.y);
			this.probeTarget.z = MathUtil.fromFixed(this.position.z);
			if (Layout.distanceSquared(this.probeTarget, this.level.getHolePosition()) > 576 && this.level.getLieCode() == 24) {
				this.setState(IN_FLIGHT);
				return;
			}
			// Nothing moves until level.flagState reaches 50.
			if (this.level.flagState < 50) {
				return;
			}
			final int computeAimOffset = this.computeAimOffset(mobile);
			// On a phase 1 path, passing node 16 means the ball has entered the curve that
			// buildLipPath appends after its 15 or 16 straight lead-in nodes. done is set once,
			// cue 11 plays, and draw stops painting the ball.
			if (!this.done && computeAimOffset >= 16 && this.phase == 1) {
				this.done = true;
				this.level.courseData2.playCue((byte)11);
			}
			// After 200 state ticks in phase 5 the ball is settled. ON_GRASS becomes GROUND on the
			// next tick, unless lostBall, set when a phase 1 path finished at the hole, turns it
			// into TREE, which stays.
			if (this.phase == 5 && this.stateTicks > 200) {
				this.checkHoleNearby();
				this.setState(ON_GRASS);
				if (this.lostBall) {
					this.setState(TREE);
					this.level.setShotDirection((byte)17);
					return;
				}
				this.stateTicks = 0;
				this.level.setShotDirection((byte)25);
			}
			break;
		 }
		 case 6: {
			// ON_GRASS lasts one tick before becoming GROUND.
			this.setState(GROUND);
			break;
		 }
		 // Set by aimAtPin: the ball slides along the ground in a straight line from anchorPos by
		 // velocity × elapsedTicks / 1000. It reaches anchor plus velocity at 1000 ticks, then
		 // goes into a hole state.
		 case 7:
		  this.spinOffset.x = MathUtil.fromFixed(this.position.x);
		  this.spinOffset.y = MathUtil.fromFixed(this.position.y);
		  this.spinOffset.z = MathUtil.fromFixed(this.position.z);
		  this.probe.pos.set(this.spinOffset);
		  this.level.courseData = mobile.world.runProbe(this.probe);
		  this.spinOffset.set(this.probe.pos);
		  this.surfaceType = this.probe.kind;
		  this.probeNormal.set(this.probe.normal);
		  this.position.y = MathUtil.toFixed(this.spinOffset.y);
		  this.elapsedTicks += MainCanvas.frameDelta;
		  this.position.x = MathUtil.toFixed(this.anchorPos.x) + this.velocity.x * this.elapsedTicks / 1000;
		  this.position.z = MathUtil.toFixed(this.anchorPos.z) + this.velocity.z * this.elapsedTicks / 1000;
		  if (this.elapsedTicks > 1000) {
			  this.resetToLastSafe();
			  return;
		  }
		  break;
		}
		// renderPos is zero over surface 0. Otherwise it holds the ball's x and z at the ground
		// height in fixed point, and draw projects it for the shadow.
		if (this.surfaceType == 0) {
			this.renderPos.x = 0;
			this.renderPos.z = 0;
			this.renderPos.y = 0;
		}
		else {
			this.renderPos.x = this.position.x;
			this.renderPos.z = this.position.z;
			this.renderPos.y = MathUtil.toFixed(this.spinOffset.y);
		}
	}
	
	/**
	 * Places the ball at rest at whole-unit point ab with all velocity, spin and aim input
	 * cleared. state is left unchanged.
	 */
	public final void set(final IntVector3 ab) {
		this.launchVelocity.x = (this.launchVelocity.y = (this.launchVelocity.z = (this.velocity.x = (this.velocity.y = (this.velocity.z = 0)))));
		this.wobbleFrames = (byte)((this.spin.x = (this.spin.y = 0)));
		this.directionVec.x = (this.directionVec.y = 0);
		this.restPos.set(ab);
		this.anchorPos.set(ab);
		this.position.x = MathUtil.toFixed(this.restPos.x);
		this.position.y = MathUtil.toFixed(this.restPos.y);
		this.position.z = MathUtil.toFixed(this.restPos.z);
	}
	
	 /**
	  * Accumulates one step of aim input in directionVec, each axis limited to ±10. From it,
	  * derives an eight-way shotDirection and the spin that bounce adds on the first rebound.
	  * Codes 1 and 2 move y, 4 and 8 move x, 5, 6, 9 and 10 move both, and 16 clears everything.
	  */
	 public final void applyShotDirection(final int heading, final byte direction) {
		 if (this.wobbleFrames < 20) {
			 ++this.wobbleFrames;
		 }
		 this.shotDirection = direction;
		 switch (direction) {
		 case 1: {
			 --this.directionVec.y;
			 break;
		 }
		 case 4: {
			 ++this.directionVec.x;
			 break;
		 }
		 case 5: {
			 ++this.directionVec.x;
			 --this.directionVec.y;
			 break;
		 }
		 case 8: {
			 --this.directionVec.x;
			 break;
		 }
		 case 16: {
			 this.wobbleFrames = 0;
			 this.directionVec.x = (this.directionVec.y = 0);
			 this.spin.x = (this.spin.y = 0);
			 break;
		 }
		 case 2: {
			 ++this.directionVec.y;
			 break;
		 }
		 case 6: {
			 ++this.directionVec.x;
			 ++this.directionVec.y;
			 break;
		 }
		 case 9: {
			 --this.directionVec.x;
			 --this.directionVec.y;
			 break;
		 }
		 case 10: {
			 --this.directionVec.x;
			 ++this.directionVec.y;
			 break;
		 }
		 default: {
			 break;
		 }
		 }
		 // Clamping one axis also pulls the other one step toward zero, so pressing further at the
		 // edge bends the aim back toward the axis: x = 11, y = 3 becomes x = 10, y = 2.
		 if (this.directionVec.x > 10) {
			 this.directionVec.x = 10;
			 if (this.directionVec.y != 0) {
				 this.directionVec.y += ((this.directionVec.y > 0) ? -1 : 1);
			 }
		 }
		 else if (this.directionVec.x < -10) {
			 this.directionVec.x = -10;
			 if (this.directionVec.y != 0) {
				 this.directionVec.y += ((this.directionVec.y > 0) ? -1 : 1);
			 }
		 }
		 if (this.directionVec.y > 10) {
			 this.directionVec.y = 10;
			 if (this.directionVec.x != 0) {
				 this.directionVec.x += ((this.directionVec.x > 0) ? -1 : 1);
			 }
		 }
		 else if (this.directionVec.y < -10) {
			 this.directionVec.y = -10;
			 if (this.directionVec.x != 0) {
				 this.directionVec.x += ((this.directionVec.x > 0) ? -1 : 1);
			 }
		 }
		 // The direction snaps to an axis when the larger component is at least twice the smaller.
		 // x = 5, y = 2 gives 5 / 2 = 2 and code 4, while x = 3, y = 2 gives 1 and a diagonal 5 or
		 // 6 by the sign of y. Equal non-zero components give a diagonal, and both zero keep the
		 // direction passed in.
		 if (Math.abs(this.directionVec.x) > Math.abs(this.directionVec.y)) {
			 final int n = (this.directionVec.y == 0) ? 20 : Math.abs(this.directionVec.x / this.directionVec.y);
			 if (n > 1) {
				 this.shotDirection = ((this.directionVec.x > 0) ? (byte)4 : (byte)8);
			 }
			 else if (this.directionVec.x > 0) {
				 this.shotDirection = ((this.directionVec.y < 0) ? (byte)5 : (byte)6);
			 }
			 else {
				 this.shotDirection = ((this.directionVec.y < 0) ? (byte)9 : (byte)10);
			 }
		 }
		 else if (Math.abs(this.directionVec.y) > Math.abs(this.directionVec.x)) {
			 final int n2 = (this.directionVec.x == 0) ? 20 : Math.abs(this.directionVec.y / this.directionVec.x);
			 if (n2 > 1) {
				 this.shotDirection = ((this.directionVec.y < 0) ? (byte)1 : (byte)2);
			 }
			 else if (this.directionVec.y < 0) {
				 this.shotDirection = ((this.directionVec.x > 0) ? (byte)5 : (byte)9);
			 }
			 else {
				 this.shotDirection = ((this.directionVec.x > 0) ? (byte)6 : (byte)10);
			 }
		 }
		 else if (this.directionVec.x != 0) {
			 if (this.directionVec.x > 0) {
				 this.shotDirection = ((this.directionVec.y < 0) ? (byte)5 : (byte)6);
			 }
			 else {
				 this.shotDirection = ((this.directionVec.y < 0) ? (byte)9 : (byte)10);
			 }
		 }
		 this.wobbleFrames = (byte)(Math.max(Math.abs(this.directionVec.x), Math.abs(this.directionVec.y)) << 1);
		 final int cos = MathUtil.cos(heading);
		 final int sin = MathUtil.sin(heading);
		 // Spin is directionVec rotated by heading. A negative x halves y first, and spin.y keeps
		 // one more bit than spin.x (>> 5 against >> 6).
		 final int n6 = (this.directionVec.x < 0) ? (this.directionVec.y >> 1) : this.directionVec.y;
		 this.spin.y = (this.directionVec.x * cos - n6 * sin >> 5);
		 this.spin.x = (this.directionVec.x * sin + n6 * cos >> 6);
	 }
	
	 /**
	  * Fires the shot. launchVelocity comes from club distance, aim direction intPoint2, angle n,
	  * power n2 and the current accuracy, and the state becomes AIR with the clock at zero.
	  */
	 public final void launch(final Club club, final IntPoint2 intPoint2, final int n, final int n2) {
		 this.pending = false;
		 final IntVector3 launchVelocity = this.launchVelocity;
		 final int accuracy = this.accuracy;
		 final int distance = club.getDistance(this.level.ballDist);
		 int boost;
		 // A club boost below the threshold is replaced by altBoost.
		 if (club.boost < 2138614) {
			 boost = club.altBoost;
		 }
		 else {
			 boost = club.boost;
		 }
		 launchVelocity.set(this.computeSpinOffset(club, intPoint2, n, n2, accuracy, distance, boost));
		 // Flight time is the upward launch speed over the negated elevation, times 1000. The
		 // integer division happens first, so 301 / 2 and 300 / 2 both give 150000 before
		 // truncate. The elevation must be non-zero.
		 this.airTime = MathUtil.truncate(this.launchVelocity.y / -this.level.getElevation() * 1000);
		 this.velocity.set(this.launchVelocity);
		 this.elapsedTicks = 0;
		 this.bounceCount = 0;
		 this.setState(AIR);
		 this.level.setShotDirection((byte)11);
	 }
	
	 /**
	  * Sets up state 7: the ball is moved to the hole height, then velocity becomes the
	  * fixed-point offset from the ball to the hole in x and z.
	  */
	 public final void aimAtPin() {
		 this.probeTarget.set(this.level.getHolePosition());
		 this.probeTarget.y = MathUtil.toFixed(this.probeTarget.y);
		 this.probeTarget.x = MathUtil.toFixed(this.probeTarget.x);
		 this.probeTarget.z = MathUtil.toFixed(this.probeTarget.z);
		 this.position.y = this.probeTarget.y;
		 this.velocity.x = this.probeTarget.x - this.position.x;
		 this.velocity.y = 0;
		 this.velocity.z = this.probeTarget.z - this.position.z;
		 this.setState(CAM_CONTROL);
	 }
	
	 /**
	  * Returns the ball to restPos after an out-of-bounds or stop-surface landing. It resets the
	  * camera fields, fires the level's reset events and zeros both velocities; event 1 is skipped
	  * when clubIndex2 is 1.
	  */
	 private void resetToRest() {
		 this.level.setShotDirection((byte)20);
		 this.level.cameraOffset = 0;
		 this.level.cameraState = 0;
		 this.setState(GROUND);
		 this.position.set(this.restPos);
		 this.anchorPos.set(this.restPos);
		 this.position.x = MathUtil.toFixed(this.position.x);
		 this.position.y = MathUtil.toFixed(this.position.y);
		 this.position.z = MathUtil.toFixed(this.position.z);
		 if (this.level.clubIndex2 != 1) {
			 this.level.applyEvent(1, 0, 2, 0);
		 }
		 this.level.applyEvent(0, 0, 2, 0);
		 this.launchVelocity.x = 0;
		 this.launchVelocity.y = 0;
		 this.launchVelocity.z = 0;
		 this.velocity.x = 0;
		 this.velocity.y = 0;
		 this.velocity.z = 0;
	 }
	
	 /**
	  * Adjusts landing point ab (whole units) against the previous point ab2, unless kind is 3. It
	  * keeps the trial direction whose findClearance count is lowest but above 1. If the last
	  * search left blocked set, ab moves along the kept direction, or stays as is when none was
	  * kept; otherwise ab becomes ab2.
	  */
	 private void reflectAgainst(final IntVector3 ab, final IntVector3 ab2, final byte b) {
		 this.blocked = false;
		 if (b != 3) {
			 final int a = ab.x - ab2.x;
			 final int c = ab.z - ab2.z;
			 final int n = MathUtil.sqrtFixed(a * a + c * c) >> 4;
			 final int n2 = Layout.ratio(a, n, 4) << 1;
			 final int n3 = Layout.ratio(c, n, 4) << 1;
			 int n4 = 100;
			 int a2 = 0;
			 int b2 = 0;
			 // try eight directions around the spot for the closest clear position
			 for (int i = 0; i < MathUtil.angleUnits(360); i += MathUtil.angleUnits(45)) {
				 // Each trial starts from a copy of ab in probeTarget, because findClearance moves
				 // the point it is given.
				 this.probeTarget.set(ab);
				 this.tempPoint.x = (MathUtil.cos(i) * n2 - MathUtil.sin(i) * n3 >> 8);
				 this.tempPoint.y = (MathUtil.sin(i) * n2 + MathUtil.cos(i) * n3 >> 8);
				 final int findClearance = this.findClearance(this.tempPoint, this.probeTarget, -1);
				 // A count of 1 means a direction was clear at once, which ends the search; so
				 // does a kept count below 3. A first direction returning 1 stops the loop with
				 // nothing kept.
				 if (findClearance < n4 && findClearance > 1) {
					 a2 = this.tempPoint.x;
					 b2 = this.tempPoint.y;
					 n4 = findClearance;
				 }
				 if (findClearance <= 1 || n4 < 3) {
					 break;
				 }
			 }
			 if (this.blocked) {
				 if (a2 == 0 && b2 == 0) {
					 return;
				 }
				 this.tempPoint.x = a2;
				 this.tempPoint.y = b2;
				 this.findClearance(this.tempPoint, ab, -1);
				 return;
			 }
			 ab.set(ab2);
		 }
	 }
	
	 /**
	  * Called when the ball stops in kind 8. Once the probe leaves kind 8, the ball moves three
	  * more direction steps back, and that ground point becomes the new position, anchor and rest
	  * point.
	  */
	 private void fallIntoHazard() {
		 this.level.courseData2.playCue((byte)2);
		 this.level.setShotDirection((byte)21);
		 this.level.cameraOffset = 0;
		 this.level.cameraState = 0;
		 this.setState(GROUND);
		 this.tempPoint.x = MathUtil.fromFixed(this.position.x) - this.anchorPos.x;
		 this.tempPoint.y = MathUtil.fromFixed(this.position.z) - this.anchorPos.z;
		 this.workPos.x = MathUtil.fromFixed(this.position.x);
		 this.workPos.y = MathUtil.fromFixed(this.position.y);
		 this.workPos.z = MathUtil.fromFixed(this.position.z);
		 byte kind = 0;
		 int step = 0;
		 // walk back along the shot line until leaving the bunker
		 while (step < 1000) {
			 // step grows by 10 each time the probe is still in kind 8, and each pass moves back
			 // by step / 1000 of the shot. The moves are 0, 1, 2 … percent, so the total grows
			 // quadratically. If step reaches 1000 first, landingPos keeps its earlier value.
			 final int dx = this.tempPoint.x * step / 1000;
			 final int dz = this.tempPoint.y * step / 1000;
			 this.workPos.x -= dx;
			 this.workPos.z -= dz;
			 this.probe.pos.set(this.workPos);
			 this.level.player.world.runProbe(this.probe);
			 this.workPos.set(this.probe.pos);
			 this.probeNormal.set(this.probe.normal);
			 if ((kind = this.probe.kind) == 8) {
				 step += 10;
				 continue;
			 }
			 // Normalises the shot direction through Layout.ratio before the three extra steps.
			 final int n = MathUtil.sqrtFixed(this.tempPoint.x * this.tempPoint.x + this.tempPoint.y * this.tempPoint.y) >> 4;
			 this.tempPoint.x = Layout.ratio(this.tempPoint.x, n, 4);
			 this.tempPoint.y = Layout.ratio(this.tempPoint.y, n, 4);
			 this.workPos.x -= this.tempPoint.x * 3;
			 this.workPos.z -= this.tempPoint.y * 3;
			 this.probe.pos.set(this.workPos);
			 this.level.player.world.runProbe(this.probe);
			 this.workPos.set(this.probe.pos);
			 this.probeNormal.set(this.probe.normal);
			 kind = this.probe.kind;
			 this.landingPos.set(this.workPos);
			 break;
		 }
		 this.reflectAgainst(this.landingPos, this.anchorPos, kind);
		 this.position.set(this.landingPos);
		 this.anchorPos.set(this.landingPos);
		 this.restPos.set(this.landingPos);
		 this.position.x = MathUtil.toFixed(this.position.x);
		 this.position.y = MathUtil.toFixed(this.position.y);
		 this.position.z = MathUtil.toFixed(this.position.z);
		 if (this.level.clubIndex2 != 1) {
			 this.level.applyEvent(1, 0, 2, 0);
		 }
		 this.level.applyEvent(0, 0, 2, 0);
		 // Fires event 2 in addition to the reset events resetToRest fires.
		 this.level.applyEventSimple(2, 0);
		 this.launchVelocity.x = 0;
		 this.launchVelocity.y = 0;
		 this.launchVelocity.z = 0;
		 this.velocity.x = 0;
		 this.velocity.y = 0;
		 this.velocity.z = 0;
	 }
	
	 /**
	  * Searches from ab along step intPoint2 in two passes. While any of eight points around ab,
	  * the reversed step rotated in 45-degree turns, lies on a stop surface, ab moves back one
	  * step, at most 15 times. Then, while ab is on kind 3, it moves forward a step, at most 20
	  * times. Returns the first count, at least 1, and sets blocked when both passes ended before
	  * their limits.
	  */
	 private int findClearance(final IntPoint2 intPoint2, final IntVector3 ab, final int n) {
		 final int n4 = -intPoint2.x;
		 final int n5 = -intPoint2.y;
		 int n2 = 0;
		 int n6;
		 do {
			 ++n2;
			 n6 = 0;
			 for (int i = 0; i < MathUtil.angleUnits(360); i += MathUtil.angleUnits(45)) {
				 final int n7 = MathUtil.cos(i) * n4 - MathUtil.sin(i) * n5 >> 8;
				 final int n8 = MathUtil.sin(i) * n4 + MathUtil.cos(i) * n5 >> 8;
				 this.workPos.x = ab.x + n7;
				 this.workPos.z = ab.z + n8;
				 this.workPos.y = 0;
				 this.probe.pos.set(this.workPos);
				 this.level.player.world.runProbe(this.probe);
				 this.workPos.set(this.probe.pos);
				 this.probeNormal.set(this.probe.normal);
				 if (isStopSurface(this.probe.kind)) {
					 ++n6;
				 }
			 }
			 if (n6 > 0) {
				 ab.x += -intPoint2.x;
				 ab.z += -intPoint2.y;
			 }
		 } while (n6 > 0 && n2 < 15);
		 int n3 = 0;
		 byte b3;
		 do {
			 this.probe.pos.set(ab);
			 this.level.player.world.runProbe(this.probe);
			 ab.set(this.probe.pos);
			 this.probeNormal.set(this.probe.normal);
			 if ((b3 = this.probe.kind) == 3) {
				 ab.x += intPoint2.x;
				 ab.z += intPoint2.y;
			 }
			 ++n3;
		 } while (b3 == 3 && n3 < 20);
		 if (n2 < 15 && n3 < 20) {
			 this.blocked = true;
		 }
		 return n2;
	 }
	
	 /**
	  * Moves the ball to level.holePosition and settles it there through checkHoleNearby. It then
	  * replaces the GROUND state that call sets with BUNKER, one of the two hole states.
	  */
	 private void resetToLastSafe() {
		 this.level.courseData2.playCue((byte)11);
		 this.position.x = MathUtil.toFixed(this.level.holePosition.x);
		 this.position.y = MathUtil.toFixed(this.level.holePosition.y);
		 this.position.z = MathUtil.toFixed(this.level.holePosition.z);
		 this.checkHoleNearby();
		 this.setState(BUNKER);
	 }
	
	 /**
	  * Puts the ball back at restPos with aim input and spin cleared and done reset. It assigns
	  * state directly rather than through setState.
	  */
	 public final void resetState() {
		 this.done = false;
		 this.state = GROUND;
		 this.anchorPos.set(this.restPos);
		 this.position.x = MathUtil.toFixed(this.restPos.x);
		 this.position.y = MathUtil.toFixed(this.restPos.y);
		 this.position.z = MathUtil.toFixed(this.restPos.z);
		 this.spin.x = (this.spin.y = 0);
		 this.wobbleFrames = 0;
		 this.directionVec.x = (this.directionVec.y = 0);
	 }
	
	 /**
	  * Stores state and runs its entry setup. State 2 anchors at the current whole-unit position,
	  * zeros the clock and copies launchVelocity into velocity; state 7 only zeros the clock.
	  */
	 private void setState(final byte state) {
		 this.state = state;
		 switch (state) {
		 case 2: {
			 this.elapsedTicks = 0;
			 this.anchorPos.x = MathUtil.fromFixed(this.position.x);
			 this.anchorPos.y = MathUtil.fromFixed(this.position.y);
			 this.anchorPos.z = MathUtil.fromFixed(this.position.z);
			 this.velocity.set(this.launchVelocity);
			 return;
		 }
		 case 7: {
			 this.elapsedTicks = 0;
			 break;
		 }
		 default: {
			 break;
		 }
		 }
	 }
	
	 public final boolean isSettled() {
		 return this.state == GROUND || this.isHoleState();
	 }
	
	 /**
	  * Picks the ball and shadow sequences from the squared whole-unit distance between two
	  * fixed-point points, with wider bands for b = 0 than for b = 1. An 80-unit distance gives
	  * 6400: b = 0 selects b1/shad1 (2000 up to 10000) and b = 1 selects b2/shad2 (6400 up to
	  * 7744). Other values of b change nothing.
	  */
	 public final void playImpactSound(final byte b, final IntVector3 ab, final IntVector3 ab2) {
		 this.workPos.x = MathUtil.fromFixed(ab2.x - ab.x);
		 this.workPos.y = MathUtil.fromFixed(ab2.y - ab.y);
		 this.workPos.z = MathUtil.fromFixed(ab2.z - ab.z);
		 final int n2 = this.workPos.x * this.workPos.x + this.workPos.y * this.workPos.y + this.workPos.z * this.workPos.z;
		 switch (b) {
		 case 0: {
			 if (n2 < 2000) {
				 this.ballFrame.play("b0");
				 this.shadowFrame.play("shad0");

				 return;
			 }
			 if (n2 < 10000) {
				 this.ballFrame.play("b1");
				 this.shadowFrame.play("shad1");

				 return;
			 }
			 if (n2 < 25000) {
				 this.ballFrame.play("b2");
				 this.shadowFrame.play("shad2");

				 return;
			 }
			 if (n2 < 45000) {
				 this.ballFrame.play("b3");
				 this.shadowFrame.play("shad3");

				 return;
			 }
			 this.ballFrame.play("b4");
			 this.shadowFrame.play("shad4");

			 return;
		 }
		 case 1: {
			 if (n2 < 1600) {
				 this.ballFrame.play("b0");
				 this.shadowFrame.play("shad0");

				 return;
			 }
			 if (n2 < 6400) {
				 this.ballFrame.play("b1");
				 this.shadowFrame.play("shad1");

				 return;
			 }
			 if (n2 < 7744) {
				 this.ballFrame.play("b2");
				 this.shadowFrame.play("shad2");

				 return;
			 }
			 if (n2 < 12544) {
				 this.ballFrame.play("b3");
				 this.shadowFrame.play("shad3");

				 return;
			 }
			 this.ballFrame.play("b4");
			 this.shadowFrame.play("shad4");

			 return;
		 }
		 default: {
			 break;
		 }
		 }
	 }
	
	 /**
	  * Projects the ball into screenPos. On lie code 14, the hole height shifted left 4 replaces
	  * the ball's y.
	  */
	 public final void updateScreenPosition(final Mobile mobile) {
		 this.screenPos.x = 0;
		 this.screenPos.y = 0;
		 this.workPos.set(this.position);
		 if (this.level.getLieCode() == 14) {
			 this.workPos.y = this.level.holePosition.y << 4;
		 }
		 mobile.world.projectToScreen(this.workPos, this.screenPos);
	 }
	
	 /**
	  * Aiming preview. At GROUND it computes where the shot would reach and fills launchVelocity
	  * and airTime, which draw's trail reads; in any other state it returns the last prediction
	  * unchanged. The distance is already scaled by power n2, so computeSpinOffset gets 100 for
	  * power and accuracy and no boost: club distance 200 with n2 50 gives 100.
	  */
	 public final IntVector3 getAimTarget(final Club club, final IntPoint2 intPoint2, final int n, final int n2) {
		 if (this.state != 0) {
			 return this.predictedPos;
		 }
		 final int n3 = club.getDistance(this.level.ballDist) * n2 / 100;
		 this.predictedPos.z = this.position.z + (intPoint2.y * n3 >> 4);
		 this.predictedPos.x = this.position.x + (intPoint2.x * n3 >> 4);
		 this.predictedPos.y = 0;
		 this.launchVelocity.set(this.computeSpinOffset(club, intPoint2, n, 100, 100, n3, 0));
		 this.airTime = MathUtil.truncate(this.launchVelocity.y / -this.level.getElevation() * 1000);
		 return this.predictedPos;
	 }
	
	 /**
	  * Turns distance n4, power n2 and accuracy n3 (both percentages) into a launch velocity at
	  * angle n, e.g. 200 × 80 / 100 × 90 / 100 = 144. Layout.computeHeading gives the speed,
	  * stored in club.speed as a side effect. Boost n5 is added before the speed splits into a
	  * vertical sin part and a horizontal cos part. x and z shift 8 more bits than y because the
	  * direction component is an extra factor. The result is the shared spinOffset.
	  */
	 private IntVector3 computeSpinOffset(final Club club, final IntPoint2 intPoint2, final int n, final int n2, final int n3, final int n4, final int n5) {
		 final int n6 = n4 * n2 / 100 * n3 / 100;
		 final int elevation = this.level.getElevation();
		 club.speed = Layout.computeHeading(n6, n, elevation);
		 final int sin = MathUtil.sin(n);
		 final int cos = MathUtil.cos(n);
		 this.spinOffset.y = sin * (club.speed + n5) >> 8;
		 this.spinOffset.z = intPoint2.y * cos * (club.speed + n5) >> 16;
		 this.spinOffset.x = intPoint2.x * cos * (club.speed + n5) >> 16;
		 return this.spinOffset;
	 }
	
	 /**
	  * Begins a putt: resets the putting flags, enters IN_FLIGHT unless b is set, and derives the
	  * start velocity and simulation step length from n × n2 / 100. Within 24 units of the hole,
	  * and without b, shotPhase 3 makes checkCup run before any simulation and drops the floor of
	  * 24.
	  */
	 public final void startShot(final int n, final int n2, final boolean b) {
		 final IntVector3 ab = new IntVector3();
		 final IntVector3 ab2 = new IntVector3();
		 this.elapsedTicks = 0;
		 this.stateTicks = 0;
		 this.phase = 0;
		 this.shotPhase = 0;
		 this.slopeMode = true;
		 this.lostBall = false;
		 this.nearHole = false;
		 this.done = false;
		 if (!b) {
			 this.setState(IN_FLIGHT);
		 }
		 final int n3 = n2 * n / 100;
		 ab2.set(this.level.getHolePosition());
		 ab.x = MathUtil.fromFixed(this.position.x);
		 ab.y = MathUtil.fromFixed(this.position.y);
		 ab.z = MathUtil.fromFixed(this.position.z);
		 if ((ab2.x - ab.x) * (ab2.x - ab.x) + (ab2.z - ab.z) * (ab2.z - ab.z) < 576 && !b) {
			 this.shotPhase = 3;
		 }
		 int n4;
		 // n4 is the square root of the stroke value, at least 24 unless shotPhase is 3. Example:
		 // n = 1250 and n2 = 50 give 625, then n4 = 25, n5 = sqrt(900) = 30, speed n6 = 120 and
		 // stepLength = toFixed(25) / 32.
		 if ((n4 = MathUtil.sqrt(n3)) < 24 && this.shotPhase != 3) {
			 n4 = 24;
		 }
		 final int n5 = MathUtil.sqrt(n4 * 2 * 18);
		 final int n6 = n5 << 2;
		 final Cell cell = new Cell();
		 // The direction from the ball to cameraPos in x and z is normalised and shifted 4 more
		 // bits. If the two points coincide, normalize returns null and aimVector keeps its
		 // previous value.
		 cell.x = (short)(this.level.cameraPos.x - this.position.x);
		 cell.z = (short)(this.level.cameraPos.z - this.position.z);
		 if (normalize(this.aimVector, cell) != null) {
			 this.aimVector.x = this.aimVector.x << 4;
			 this.aimVector.z = this.aimVector.z << 4;
		 }
		 this.velocity.x = this.aimVector.x * n6 >> 8;
		 this.velocity.y = 0;
		 this.velocity.z = this.aimVector.z * n6 >> 8;
		 this.stepLength = MathUtil.toFixed(n4) / 32;
		 if (!b) {
			 this.level.setShotDirection((byte)14);
		 }
		 // Requires the path created by loadAssets. computeAimOffset fills the new path on a later
		 // tick.
		 this.clearPath();
	 }

	/**
	 * Fills the path from origin (fixed point) by stepping stepLength along the current velocity.
	 * Each step probes the ground, finds the slope force and a random friction, and works out the
	 * step's duration from the start and end speeds; the node records it doubled. Filling stops
	 * when the speed runs out within a step, the velocity turns back, or 31 nodes exist, and the
	 * failing step gets no node.
	 */
	public final void simulateFlight(final Mobile mobile, final IntVector3 origin) {
		 final IntVector3 pos = new IntVector3();
		 final IntVector3 step = new IntVector3();
		 final IntVector3 force = new IntVector3();
		 final Cell cell = new Cell();
		 final IntVector3 ground = new IntVector3();
		 final IntVector3 startVelocity = new IntVector3();
		 int n = 0;
		 ground.x = MathUtil.fromFixed(origin.x);
		 ground.y = MathUtil.fromFixed(origin.y);
		 ground.z = MathUtil.fromFixed(origin.z);
		 this.probe.pos.set(ground);
		 mobile.world.runProbe(this.probe);
		 ground.set(this.probe.pos);
		 cell.set(this.probe.normal);
		 this.probeType = this.probe.kind;
		 this.stateTicks = 0;
		 pos.set(origin);
		 // Node 0 sits at origin with zero duration, so samplePath starts exactly there.
		 this.path[this.pathCount].vel.set(this.velocity);
		 this.path[this.pathCount].pos.set(pos);
		 this.path[this.pathCount].steps = 0;
		 ++this.pathCount;
		 ++n;
		 int n2 = this.velocity.x * this.velocity.x + this.velocity.y * this.velocity.y + this.velocity.z * this.velocity.z;
		 int n4 = MathUtil.sqrt(n2);
		 // Zero drag for the current surface or a zero step leaves the single node, so samplePath
		 // reports the ball as stopped at once. A zero velocity skips the loop with the same
		 // result.
		 if (this.rollDrag[this.surfaceType] == 0) {
			 return;
		 }
		 if (this.stepLength == 0) {
			 return;
		 }
		 while (n2 > 0) {
			 final int a2 = pos.x;
			 final int b2 = pos.y;
			 final int c2 = pos.z;
			 step.x = this.stepLength * this.velocity.x / n4;
			 step.y = this.stepLength * this.velocity.y / n4;
			 step.z = this.stepLength * this.velocity.z / n4;
			 pos.x = a2 + step.x;
			 pos.y = b2 + step.y;
			 pos.z = c2 + step.z;
			 ground.x = MathUtil.fromFixed(pos.x);
			 ground.y = MathUtil.fromFixed(pos.y);
			 ground.z = MathUtil.fromFixed(pos.z);
			 this.probe.pos.set(ground);
			 mobile.world.runProbe(this.probe);
			 ground.set(this.probe.pos);
			 cell.set(this.probe.normal);
			 this.probeType = this.probe.kind;
			 // Over kind 3 the ball keeps its own height and the slope comes from the cup samples
			 // below. Elsewhere it is pinned to the ground height.
			 this.slopeMode = (this.probeType == 3);
			 if (!this.slopeMode) {
				 pos.y = ground.y;
				 pos.y = MathUtil.toFixed(pos.y);
			 }
			 startVelocity.set(this.velocity);
			 // slope force acting on the ball at the current point
			 final Cell surfaceNormal = new Cell();
			 final IntVector3 normalVec = new IntVector3();
			 final IntVector3 down = new IntVector3();
			 final IntVector3 side = new IntVector3();
			 final IntVector3 holeCenter = new IntVector3();
			 final IntVector3 sample = new IntVector3();
			 sample.set(pos);
			 sample.x = MathUtil.fromFixed(sample.x);
			 sample.y = MathUtil.fromFixed(sample.y);
			 sample.z = MathUtil.fromFixed(sample.z);
			 down.x = 0;
			 down.y = -70;
			 down.z = 0;
			 if (this.slopeMode) {
				 holeCenter.set(this.level.getHolePosition());
				 // Corners are rebuilt from grid indices relative to the hole: x = cup.x + (gridX
				 // - 11) × 32, so gridX 12 lies 32 units past the hole. The centre height is the
				 // lower of the two diagonal averages.
				 mobile.world.heightMap.sampleCorners(sample, holeCenter, this.sampleCorners);
				 // cup slope normal from the four sampled corners
				 final IntVector3 center = new IntVector3();
				 final IntVector3 corner0 = new IntVector3();
				 final IntVector3 corner1 = new IntVector3();
				 final IntVector3 corner2 = new IntVector3();
				 final IntVector3 corner3 = new IntVector3();
				 final IntVector3 cupNormal = new IntVector3();
				 final int height02 = (this.sampleCorners[0].y + this.sampleCorners[2].y) / 2;
				 final int height13 = (this.sampleCorners[1].y + this.sampleCorners[3].y) / 2;
				 if (height02 != height13 && height02 > height13) {
					 center.y = height13;
				 }
				 else {
					 center.y = height02;
				 }
				 final IntVector3 cup = new IntVector3();
				 cup.set(this.level.getHolePosition());
				 this.sampleCorners[0].x = cup.x + (this.sampleCorners[0].gridX - 11 << 5);
				 this.sampleCorners[0].z = cup.z + (this.sampleCorners[0].gridZ - 11 << 5);
				 this.sampleCorners[1].x = cup.x + (this.sampleCorners[1].gridX - 11 << 5);
				 this.sampleCorners[1].z = cup.z + (this.sampleCorners[1].gridZ - 11 << 5);
				 this.sampleCorners[2].x = cup.x + (this.sampleCorners[2].gridX - 11 << 5);
				 this.sampleCorners[2].z = cup.z + (this.sampleCorners[2].gridZ - 11 << 5);
				 this.sampleCorners[3].x = cup.x + (this.sampleCorners[3].gridX - 11 << 5);
				 this.sampleCorners[3].z = cup.z + (this.sampleCorners[3].gridZ - 11 << 5);
				 center.x = (this.sampleCorners[0].x + this.sampleCorners[2].x) / 2;
				 center.z = (this.sampleCorners[0].z + this.sampleCorners[2].z) / 2;
				 final int d02x = this.sampleCorners[2].x - this.sampleCorners[0].x;
				 final int d02y = this.sampleCorners[2].y - this.sampleCorners[0].y;
				 final int d02z = this.sampleCorners[2].z - this.sampleCorners[0].z;
				 final int d13x = this.sampleCorners[3].x - this.sampleCorners[1].x;
				 final int d13y = this.sampleCorners[3].y - this.sampleCorners[1].y;
				 final int d13z = this.sampleCorners[3].z - this.sampleCorners[1].z;
				 final int side02 = d02x * (sample.x - this.sampleCorners[0].x) + d02y * (sample.y - this.sampleCorners[0].y) + d02z * (sample.z - this.sampleCorners[0].z);
				 final int side13 = d13x * (sample.x - this.sampleCorners[1].x) + d13y * (sample.y - this.sampleCorners[1].y) + d13z * (sample.z - this.sampleCorners[1].z);
				 corner0.x = this.sampleCorners[0].x - center.x;
				 corner0.y = this.sampleCorners[0].y - center.y;
				 corner0.z = this.sampleCorners[0].z - center.z;
				 corner1.x = this.sampleCorners[1].x - center.x;
				 corner1.y = this.sampleCorners[1].y - center.y;
				 corner1.z = this.sampleCorners[1].z - center.z;
				 corner2.x = this.sampleCorners[2].x - center.x;
				 corner2.y = this.sampleCorners[2].y - center.y;
				 corner2.z = this.sampleCorners[2].z - center.z;
				 corner3.x = this.sampleCorners[3].x - center.x;
				 corner3.y = this.sampleCorners[3].y - center.y;
				 corner3.z = this.sampleCorners[3].z - center.z;
				 // side02 and side13 give the sample's side of each diagonal and so choose one of
				 // four triangles. The cross product of two centre-relative corners of that
				 // triangle is its normal.
				 if (side02 > 0) {
					 if (side13 > 0) {
						 cross(cupNormal, corner3, corner2);
					 }
					 else {
						 cross(cupNormal, corner0, corner3);
					 }
				 }
				 else if (side13 > 0) {
					 cross(cupNormal, corner2, corner1);
				 }
				 else {
					 cross(cupNormal, corner1, corner0);
				 }
				 surfaceNormal.x = (short)cupNormal.x;
				 surfaceNormal.y = (short)cupNormal.y;
				 surfaceNormal.z = (short)cupNormal.z;
			 }
			 else {
				 this.probe.pos.set(sample);
				 mobile.world.runProbe(this.probe);
				 sample.set(this.probe.pos);
				 surfaceNormal.set(this.probe.normal);
				 this.surfaceType = this.probe.kind;
			 }
			 // The cup normal is normalised; the probe normal is used as given.
			 if (this.slopeMode) {
				 normalize(normalVec, surfaceNormal);
			 }
			 else {
				 normalVec.x = surfaceNormal.x;
				 normalVec.y = surfaceNormal.y;
				 normalVec.z = surfaceNormal.z;
			 }
			 // visitedPoints remembers the last normal seen. When the normal changes, a flat
			 // normal (y = 256) removes vertical speed, and any other normal is added to the
			 // velocity as a one-off kick.
			 if (!this.visitedPoints.isEqual(normalVec)) {
				 this.visitedPoints.set(normalVec);
				 if (normalVec.y == 256) {
					 this.velocity.y = 0;
				 }
				 else {
					 final IntVector3 push = new IntVector3();
					 push.x = normalVec.x;
					 push.y = normalVec.y;
					 push.z = normalVec.z;
					 this.velocity.x += push.x;
					 this.velocity.y += push.y;
					 this.velocity.z += push.z;
				 }
			 }
			 // The slope force (n × down) × n is the part of the 70-unit downward pull that lies
			 // in the surface, scaled back by 8 bits. A flat normal (0, 256, 0) makes n × down
			 // zero, so there is no force.
			 cross(side, normalVec, down);
			 cross(force, side, normalVec);
			 force.x >>= 8;
			 force.y >>= 8;
			 force.z >>= 8;
			 // The friction magnitude is random: drawn with 18 on kind 3 and with the surface's
			 // rollDrag elsewhere. It is pointed along the velocity and subtracted below.
			 int n5;
			 if (this.probeType == 3) {
				 n5 = MathUtil.toFixed(MathUtil.randomInt(18));
			 }
			 else {
				 n5 = MathUtil.toFixed(MathUtil.randomInt(this.rollDrag[this.surfaceType]));
			 }
			 final int n6 = n5 * this.velocity.x / n4;
			 final int n7 = n5 * this.velocity.y / n4;
			 final int n8 = n5 * this.velocity.z / n4;
			 // The slope term counts as a loss when it opposes the motion and as a gain when along
			 // is positive, hence the sign flip.
			 final int along = this.velocity.x * force.x + this.velocity.y * force.y + this.velocity.z * force.z;
			 int n13 = MathUtil.sqrt(force.x * force.x + force.y * force.y + force.z * force.z);
			 if (along > 0) {
				 n13 = -n13;
			 }
			 // Energy check in the form v₁² = v₀² − 2·a·d, first for friction, then for the slope.
			 // A result of zero or less means the ball stops within this step, and the path ends.
			 final int n14 = n2 - 2 * (n5 * this.stepLength);
			 if (n14 <= 0) {
				 break;
			 }
			 final int n15 = n14 - 2 * (n13 * this.stepLength);
			 if (n15 <= 0) {
				 break;
			 }
			 final int sqrt = MathUtil.sqrt(n15);
			 // Step time is 2d / (v₀ + v₁) with 10 extra bits: stepLength 64 and speeds 100 and 60
			 // give (128 << 10) / 160 = 819. The velocity then changes by (slope − friction) ×
			 // time >> 10.
			 final int n16 = (2 * this.stepLength << 10) / (n4 + sqrt);
			 this.stateTicks += n16;
			 final int n17 = force.x * n16 >> 10;
			 final int n18 = force.y * n16 >> 10;
			 final int n19 = force.z * n16 >> 10;
			 final int n20 = n6 * n16 >> 10;
			 final int n21 = n7 * n16 >> 10;
			 final int n22 = n8 * n16 >> 10;
			 this.velocity.x = this.velocity.x + (n17 - n20);
			 this.velocity.y = this.velocity.y + (n18 - n21);
			 this.velocity.z = this.velocity.z + (n19 - n22);
			 n2 = this.velocity.x * this.velocity.x + this.velocity.y * this.velocity.y + this.velocity.z * this.velocity.z;
			 n4 = MathUtil.sqrt(n2);
			 // A negative dot product with the velocity at the start of the step means the ball
			 // turned back. The limit of 31 nodes keeps the 32-node path from being overrun.
			 if (startVelocity.x * this.velocity.x + startVelocity.y * this.velocity.y + startVelocity.z * this.velocity.z < 0 || n >= 31) {
				 break;
			 }
			 this.path[this.pathCount].vel.set(this.velocity);
			 this.path[this.pathCount].pos.set(pos);
			 this.path[this.pathCount].steps = n16 << 1;
			 ++this.pathCount;
			 ++n;
		 }
		 // Leaves surfaceType at 3 regardless of the last probe.
		 this.surfaceType = 3;
	}

	/**
	 * Runs one tick of the putting step in shotPhase. Returns pathIndex while following the path,
	 * and 0 otherwise.
	 */
	private int computeAimOffset(final Mobile mobile) {
		int result = 0;
		switch (this.shotPhase) {
		case 0: {
			final IntVector3 start = new IntVector3();
			start.set(this.position);
			this.simulateFlight(mobile, start);
			this.stateTicks = 0;
			this.shotPhase = 1;
			break;
		}
		case 1: {
			this.ballFrame.update(MainCanvas.frameDelta);
			// The path clock runs at a quarter of the frame time.
			this.stateTicks += MainCanvas.frameDelta >> 2;
			final boolean moving = this.samplePath(mobile, this.stateTicks, this.velocity, this.position, 0);
			result = this.pathIndex;
			if (!this.nearHole) {
				this.checkCup();
			}
			// At the end of the path, the stroke ends on kinds 0, 3, 8 and 9, or once a cup phase
			// is set. Otherwise the ball carries on as a normal roll (state 2) at a third of its
			// velocity.
			if (!moving) {
				this.probeTarget.x = MathUtil.fromFixed(this.position.x);
				this.probeTarget.y = MathUtil.fromFixed(this.position.y);
				this.probeTarget.z = MathUtil.fromFixed(this.position.z);
				switch (this.probeType) {
				case 0:
				case 3:
				case 8:
				case 9:
					this.finishStroke();
					break;
				default:
					if (this.phase != 0) {
						this.finishStroke();
						break;
					}
					this.launchVelocity.x = this.velocity.x / 3;
					this.launchVelocity.y = this.velocity.y / 3;
					this.launchVelocity.z = this.velocity.z / 3;
					this.setState(BOUNCED);
					break;
				}
			}
			break;
		}
		case 3: {
			this.checkCup();
			// checkCup sets shotPhase to 0 when the rolling line only passes near the cup's edge,
			// which starts a simulation on the next tick. Any other outcome continues along the
			// path.
			if (this.shotPhase == 3) {
				this.shotPhase = 1;
			}
			break;
		}
		default: {
			break;
		}
		}
		return result;
	}

	/**
	 * Finds the node whose cumulative time first exceeds time and interpolates linearly from the
	 * node before it, writing a fixed-point position and that node's velocity. With durations 0,
	 * 10, 10 and time 15, it picks node 2, halfway from node 1, and pathIndex becomes 2. Returns
	 * false when the path is empty, has one node, or ended without isLast. An isLast end restarts
	 * simulateFlight from the last node and returns true.
	 */
	public final boolean samplePath(final Mobile mobile, final int time, final IntVector3 outVelocity, final IntVector3 outPosition, final int n) {
		int elapsed = 0;
		int previous = 0;
		this.pathIndex = 0;
		int index = 32;
		final IntVector3 from = new IntVector3();
		final IntVector3 to = new IntVector3();
		final int count = this.pathCount;
		int i;
		for (i = 0; i < count; i++) {
			previous = elapsed;
			if ((elapsed += this.path[i].steps) > time) {
				index = i;
				break;
			}
		}
		if (i != count) {
			// Reached only when node 0's own duration exceeds time. Its values are copied, and
			// pathIndex stays 0.
			if (index == 0) {
				outPosition.set(this.path[index].pos);
				outVelocity.set(this.path[index].vel);
			}
			else {
				// interpolate between the two path nodes around the given time
				outVelocity.set(this.path[index].vel);
				to.set(this.path[index].pos);
				from.set(this.path[index - 1].pos);
				outPosition.x = from.x + (to.x - from.x) * (time - previous) / (elapsed - previous);
				outPosition.y = from.y + (to.y - from.y) * (time - previous) / (elapsed - previous);
				outPosition.z = from.z + (to.z - from.z) * (time - previous) / (elapsed - previous);
				this.pathIndex = i;
			}
		}
		else {
			if (count == 0) {
				return false;
			}
			if (count == 1) {
				outPosition.set(this.path[0].pos);
				outVelocity.set(this.path[0].vel);
				return false;
			}
			final int last = count - 1;
			if (!this.path[last].isLast) {
				return false;
			}
			outPosition.set(this.path[last].pos);
			this.clearPath();
			final IntVector3 start = new IntVector3();
			start.set(outPosition);
			this.simulateFlight(mobile, start);
			this.stateTicks = 0;
		}
		return true;
	}

	/**
	 * Scales the short vector to unit length in the toFixed8 scale and writes it into out. A
	 * zero-length or null input returns null and leaves out as it was.
	 */
	private static IntVector3 normalize(final IntVector3 out, final Cell cell) {
		if (out != null && cell != null) {
			final int length;
			if ((length = MathUtil.sqrt(cell.x * cell.x + cell.y * cell.y + cell.z * cell.z)) == 0) {
				return null;
			}
			out.x = MathUtil.toFixed8(cell.x) / length;
			out.y = MathUtil.toFixed8(cell.y) / length;
			out.z = MathUtil.toFixed8(cell.z) / length;
			return out;
		}
		return null;
	}

	/**
	 * Cross product u × v into out. Returns null without writing when any argument is null.
	 */
	private static IntVector3 cross(final IntVector3 out, final IntVector3 u, final IntVector3 v) {
		if (out != null && u != null && v != null) {
			out.x = u.y * v.z - u.z * v.y;
			out.y = u.z * v.x - u.x * v.z;
			out.z = u.x * v.y - u.y * v.x;
			return out;
		}
		return null;
	}

	/**
	 * Within 24 units of the hole, intersects the ball's rolling line with the 24-unit cup circle
	 * to decide how the ball meets the cup. A chord shorter than 40 units only marks nearHole.
	 * Otherwise the state becomes PRE_AIMING and a straight or lip path replaces the current one.
	 */
	private void checkCup() {
		final IntVector3 hole = new IntVector3();
		final IntVector3 ball = new IntVector3();
		hole.set(this.level.getHolePosition());
		ball.x = MathUtil.fromFixed(this.position.x);
		ball.y = MathUtil.fromFixed(this.position.y);
		ball.z = MathUtil.fromFixed(this.position.z);
		if ((hole.x - ball.x) * (hole.x - ball.x) + (hole.z - ball.z) * (hole.z - ball.z) < 576) {
			final int vx = MathUtil.fromFixed(this.velocity.x);
			final int vz = MathUtil.fromFixed(this.velocity.z);
			int a;
			// A zero horizontal velocity counts as a = 1, so the root formula below does not
			// divide by zero.
			if ((a = vx * vx + vz * vz) == 0) {
				a = 1;
			}
			// where the rolling line enters and leaves the cup circle
			final int b = 2 * (vx * (ball.x - hole.x) + vz * (ball.z - hole.z));
			final int c = (ball.x - hole.x) * (ball.x - hole.x) + (ball.z - hole.z) * (ball.z - hole.z) - 576;
			// a, b and c are the coefficients of |ball + t·v − hole|² = 576 in t. The ball is
			// inside the circle, so c < 0: the −√ root is negative (entry behind the ball) and the
			// +√ root positive (exit ahead).
			final int entryX = ball.x + vx * (-b - MathUtil.sqrt(b * b - a * 4 * c)) / (a * 2);
			final int entryZ = ball.z + vz * (-b - MathUtil.sqrt(b * b - a * 4 * c)) / (a * 2);
			final int exitX = ball.x + vx * (-b + MathUtil.sqrt(b * b - a * 4 * c)) / (a * 2);
			final int exitZ = ball.z + vz * (-b + MathUtil.sqrt(b * b - a * 4 * c)) / (a * 2);
			if ((entryX - exitX) * (entryX - exitX) + (entryZ - exitZ) * (entryZ - exitZ) < 1600) {
				this.nearHole = true;
				if (this.shotPhase == 3) {
					this.shotPhase = 0;
				}
				return;
			}
			this.setState(PRE_AIMING);
			this.nearHole = true;
			// crossTerm is the 2D cross product of v with the hole-from-ball offset, built from
			// toFixed terms. Dividing its square by |v|² gives offsetSq, the squared distance of
			// the cup centre from the rolling line in that scale.
			final int crossTerm = MathUtil.toFixed(vz * hole.x) - MathUtil.toFixed(hole.z * vx)
					+ MathUtil.toFixed(vx * ball.z) - MathUtil.toFixed(vz * ball.x);
			final int offsetSq = crossTerm * crossTerm / (vz * vz + vx * vx);
			final int speed = MathUtil.sqrt(a);
			// A line close to the centre takes the lip path, except that a ball slower than 105
			// outside shotPhase 3 rolls straight. A line farther out always rolls straight.
			if (offsetSq <= 484) {
				if (this.shotPhase == 3) {
					this.buildLipPath(entryX, exitX, entryZ, exitZ, speed, offsetSq);
					return;
				}
				if (speed < 105) {
					this.buildStraightPath(vx, vz, entryX, entryZ, speed);
					return;
				}
				this.buildLipPath(entryX, exitX, entryZ, exitZ, speed, offsetSq);
				return;
			}
			this.buildStraightPath(vx, vz, entryX, entryZ, speed);
		}
	}

	/**
	 * Replaces the path with 31 nodes along (vx, vz) at hole height, spaced length / 32. In
	 * shotPhase 3 the path starts from the ball; otherwise the ball first jumps to the entry
	 * point. Length is 48 units at speed 118 and up (above 118 in shotPhase 3). Below that it is
	 * 20 × speed / 118, or 30 × speed / 118 for speeds 105 to 117 outside shotPhase 3.
	 */
	private void buildStraightPath(final int vx, final int vz, final int entryX, final int entryZ, final int speed) {
		final IntVector3 hole = new IntVector3();
		final IntVector3 start = new IntVector3();
		hole.set(this.level.getHolePosition());
		int spacing;
		if (this.shotPhase == 3) {
			final IntVector3 ball = new IntVector3();
			hole.set(this.level.getHolePosition());
			ball.x = MathUtil.fromFixed(this.position.x);
			ball.y = MathUtil.fromFixed(this.position.y);
			ball.z = MathUtil.fromFixed(this.position.z);
			int length;
			if (speed > 118) {
				length = MathUtil.toFixed(48);
			}
			else {
				length = MathUtil.toFixed(20) * speed / 118;
			}
			start.x = this.position.x;
			start.y = MathUtil.toFixed(hole.y);
			start.z = this.position.z;
			spacing = length / 32;
			this.clearPath();
		}
		else {
			int length;
			if (speed < 118) {
				if (speed < 105) {
					length = MathUtil.toFixed(20) * speed / 118;
				}
				else {
					length = MathUtil.toFixed(30) * speed / 118;
				}
			}
			else {
				length = MathUtil.toFixed(48);
			}
			this.stateTicks = 0;
			this.position.x = MathUtil.toFixed(entryX);
			this.position.y = MathUtil.toFixed(hole.y);
			this.position.z = MathUtil.toFixed(entryZ);
			this.clearPath();
			spacing = length / 32;
			start.x = MathUtil.toFixed(entryX);
			start.y = MathUtil.toFixed(hole.y);
			start.z = MathUtil.toFixed(entryZ);
		}
		for (int i = 1; i < 32; i++) {
			final IntVector3 point = new IntVector3();
			point.x = start.x + spacing * i * vx / speed;
			point.y = start.y;
			point.z = start.z + spacing * i * vz / speed;
			// Node duration falls with speed in three bands. The slowest band adds i / 3, so nodes
			// near the end take longer and the ball eases to a stop.
			if (speed > 170) {
				this.path[this.pathCount].steps = spacing * 1000 / (speed << 4);
			}
			else if (speed > 118) {
				this.path[this.pathCount].steps = spacing * 2000 / (speed << 4);
			}
			else {
				this.path[this.pathCount].steps = spacing * 3000 / (speed << 4) + i / 3;
			}
			// The final node decides the outcome. A fast ball marks it isLast, so samplePath
			// resimulates from there, with velocity cut by 59 speed units: at 177 it keeps 118 /
			// 177, two thirds. A slower ball ending within 24 units of the hole gets phase 3,
			// otherwise phase 4.
			if (i == 31) {
				if (speed > 118) {
					this.path[this.pathCount].isLast = true;
					this.phase = 4;
					this.velocity.x = this.velocity.x * (speed - 59) / speed;
					this.velocity.z = this.velocity.z * (speed - 59) / speed;
				}
				else {
					final IntVector3 end = new IntVector3();
					end.x = MathUtil.fromFixed(point.x);
					end.y = MathUtil.fromFixed(point.y);
					end.z = MathUtil.fromFixed(point.z);
					this.phase = 3;
					if (Layout.distanceSquared(end, this.level.getHolePosition()) > 576) {
						this.phase = 4;
					}
				}
			}
			this.path[this.pathCount].vel.set(this.velocity);
			this.path[this.pathCount].pos.set(point);
			++this.pathCount;
		}
	}

	/**
	 * Replaces the path with a straight lead-in along velocity, followed by a 16-point Bézier
	 * curve around or into the cup, using up to 32 nodes. phase is 2 unless the speed is 125 or
	 * less, or at most 155 on a near-centre line. Either case sets phase 1, and the curve then
	 * ends at the hole.
	 */
	private void buildLipPath(final int entryX, final int exitX, final int entryZ, final int exitZ, final int speed, final int offsetSq) {
		final IntVector3 hole = new IntVector3();
		final IntVector3 start = new IntVector3();
		hole.set(this.level.getHolePosition());
		this.clearPath();
		this.stateTicks = 0;
		final IntVector3 point = new IntVector3();
		this.phase = 2;
		int spacing;
		if (this.shotPhase == 3) {
			final IntVector3 ball = new IntVector3();
			hole.set(this.level.getHolePosition());
			ball.x = MathUtil.fromFixed(this.position.x);
			ball.y = MathUtil.fromFixed(this.position.y);
			ball.z = MathUtil.fromFixed(this.position.z);
			// In shotPhase 3 the lead-in spans the ball-to-hole distance in 16 steps. Otherwise
			// the ball moves to the entry point and the lead-in covers 24 units.
			spacing = MathUtil.toFixed(MathUtil.sqrt((hole.x - ball.x) * (hole.x - ball.x)
					+ (hole.z - ball.z) * (hole.z - ball.z))) / 16;
			start.x = this.position.x;
			start.y = MathUtil.toFixed(hole.y);
			start.z = this.position.z;
		}
		else {
			this.position.x = MathUtil.toFixed(entryX);
			this.position.y = MathUtil.toFixed(hole.y);
			this.position.z = MathUtil.toFixed(entryZ);
			spacing = MathUtil.toFixed(24) / 16;
			start.x = MathUtil.toFixed(entryX);
			start.y = MathUtil.toFixed(hole.y);
			start.z = MathUtil.toFixed(entryZ);
		}
		final int speedXZ = MathUtil.sqrt(this.velocity.x * this.velocity.x + this.velocity.z * this.velocity.z);
		// Balls faster than 125 get 16 lead-in nodes and slower ones 15, so with the 16 curve
		// nodes the path holds 32 or 31 entries.
		if (speed > 170) {
			for (int i = 0; i < 16; i++) {
				point.x = start.x + spacing * (i + 1) * this.velocity.x / speedXZ;
				point.y = start.y;
				point.z = start.z + spacing * (i + 1) * this.velocity.z / speedXZ;
				this.path[this.pathCount].pos.set(point);
				this.path[this.pathCount].steps = spacing * 800 / (speed << 4);
				++this.pathCount;
			}
		}
		else if (speed > 125) {
			for (int i = 0; i < 16; i++) {
				point.x = start.x + spacing * (i + 1) * this.velocity.x / speedXZ;
				point.y = start.y;
				point.z = start.z + spacing * (i + 1) * this.velocity.z / speedXZ;
				this.path[this.pathCount].pos.set(point);
				this.path[this.pathCount].steps = spacing * 1600 / (speed << 4);
				++this.pathCount;
			}
		}
		else if (speed > 112) {
			for (int i = 1; i < 16; i++) {
				point.x = start.x + spacing * i * this.velocity.x / speedXZ;
				point.y = start.y;
				point.z = start.z + spacing * i * this.velocity.z / speedXZ;
				this.path[this.pathCount].pos.set(point);
				this.path[this.pathCount].steps = spacing * 1400 / (speed << 4);
				++this.pathCount;
			}
		}
		else {
			for (int i = 1; i < 16; i++) {
				point.x = start.x + spacing * i * this.velocity.x / speedXZ;
				point.y = start.y;
				point.z = start.z + spacing * i * this.velocity.z / speedXZ;
				this.path[this.pathCount].pos.set(point);
				this.path[this.pathCount].steps = spacing * 1600 / (speed << 4);
				++this.pathCount;
			}
		}
		final IntVector3[] controls = new IntVector3[5];
		for (int i = 0; i < 5; i++) {
			controls[i] = new IntVector3();
		}
		final IntVector3 exit = new IntVector3();
		final IntVector3 farSide = new IntVector3();
		final IntVector3 nearSide = new IntVector3();
		final IntVector3 perpendicular = new IntVector3();
		final IntVector3 farDir = new IntVector3();
		final IntVector3 nearDir = new IntVector3();
		exit.x = exitX;
		exit.y = hole.y;
		exit.z = exitZ;
		final IntVector3 toMid = new IntVector3();
		new IntVector3();
		final IntVector3 pivot = new IntVector3();
		final IntVector3 halfPivot = new IntVector3();
		final IntVector3 mid = new IntVector3();
		mid.x = (entryX + exitX) / 2;
		mid.z = (entryZ + exitZ) / 2;
		toMid.x = mid.x - exit.x;
		toMid.z = mid.z - exit.z;
		// Above speed 125 the pivot lies on the line from exit toward the chord midpoint, nearer
		// exit the faster the ball: speed 250 puts it halfway, speed 125 at about the midpoint.
		// halfPivot lies halfway from exit to pivot.
		if (speed > 125) {
			final int halfX = toMid.x * 10 / 20;
			final int halfZ = toMid.z * 10 / 20;
			final int pivotX = (halfX << 1) * 125 / speed;
			final int pivotZ = (halfZ << 1) * 125 / speed;
			pivot.x = exit.x + pivotX;
			pivot.z = exit.z + pivotZ;
			halfPivot.x = exit.x + pivotX / 2;
			halfPivot.z = exit.z + pivotZ / 2;
		}
		else {
			this.phase = 1;
			pivot.x = mid.x - toMid.x * 3 * 18 / MathUtil.toFixed(24);
			pivot.z = mid.z - toMid.z * 3 * 18 / MathUtil.toFixed(24);
		}
		perpendicular.x = -exit.z + mid.x + mid.z;
		perpendicular.y = hole.y;
		perpendicular.z = exit.x + mid.z - mid.x;
		// normalX and normalZ are the chord's perpendicular scaled by 4. On the side the dot
		// product picks, the far and near control points are pivot and halfPivot turned 90 degrees
		// about the chord midpoint, one way or the other.
		final int normalX = (-exit.z << 2) + (entryZ + exitZ << 2) / 2;
		final int normalZ = (exit.x << 2) - (entryX + exitX << 2) / 2;
		// which side of the entry-exit chord the cup centre lies on
		final int side;
		if ((side = normalX * (hole.x - exit.x) + 0 * (hole.y - exit.y) + normalZ * (hole.z - exit.z)) > 0 && offsetSq > 121) {
			farSide.x = -pivot.z + (entryX + exitX) / 2 + (entryZ + exitZ) / 2;
			farSide.y = hole.y;
			farSide.z = pivot.x + (entryZ + exitZ) / 2 - (entryX + exitX) / 2;
			nearSide.x = -halfPivot.z + (entryX + exitX) / 2 + (entryZ + exitZ) / 2;
			nearSide.y = hole.y;
			nearSide.z = halfPivot.x + (entryZ + exitZ) / 2 - (entryX + exitX) / 2;
		}
		else if (side < 0 && offsetSq > 121) {
			farSide.x = pivot.z + (entryX + exitX) / 2 - (entryZ + exitZ) / 2;
			farSide.y = hole.y;
			farSide.z = -pivot.x + (entryZ + exitZ) / 2 + (entryX + exitX) / 2;
			nearSide.x = halfPivot.z + (entryX + exitX) / 2 - (entryZ + exitZ) / 2;
			nearSide.y = hole.y;
			nearSide.z = -halfPivot.x + (entryZ + exitZ) / 2 + (entryX + exitX) / 2;
		}
		else if (side == 0 || offsetSq <= 121) {
			if (speed > 170) {
				this.buildStraightPath(MathUtil.fromFixed(this.velocity.x), MathUtil.fromFixed(this.velocity.z), entryX, entryZ, speed);
				return;
			}
			if (speed > 155) {
				farSide.x = exit.x;
				farSide.y = hole.y;
				farSide.z = exit.z;
				nearSide.x = halfPivot.x;
				nearSide.y = hole.y;
				nearSide.z = halfPivot.z;
			}
			else {
				this.phase = 1;
				pivot.x = mid.x - toMid.x * 3 * 18 / MathUtil.toFixed(24);
				pivot.z = mid.z - toMid.z * 3 * 18 / MathUtil.toFixed(24);
				farSide.x = hole.x;
				farSide.z = hole.z;
				farSide.y = hole.y;
			}
		}
		farDir.x = farSide.x - pivot.x;
		farDir.y = 0;
		farDir.z = farSide.z - pivot.z;
		nearDir.x = nearSide.x - pivot.x;
		nearDir.y = 0;
		nearDir.z = nearSide.z - pivot.z;
		// Control 0 is the last lead-in point, so the curve continues from it. The other controls
		// are whole-unit positions converted to fixed point.
		controls[0].x = point.x;
		controls[0].y = MathUtil.toFixed(hole.y);
		controls[0].z = point.z;
		controls[1].x = MathUtil.toFixed(pivot.x + farDir.x * 10 / 20);
		controls[1].y = MathUtil.toFixed(hole.y);
		controls[1].z = MathUtil.toFixed(pivot.z + farDir.z * 10 / 20);
		// Phase 1 uses five controls ending at the hole. Above speed 112 they swing out toward
		// farSide and come back through a point mirrored about the cup; at 112 or less they lie
		// evenly on the straight line to the hole. Other phases use three controls, giving a
		// quadratic curve.
		if (this.phase == 1) {
			if (speed > 112) {
				controls[1].x = MathUtil.toFixed(pivot.x + farDir.x * 5 / 12);
				controls[1].y = MathUtil.toFixed(hole.y);
				controls[1].z = MathUtil.toFixed(pivot.z + farDir.z * 5 / 12);
				controls[2].x = MathUtil.toFixed(pivot.x + (farDir.x << 2) / 5);
				controls[2].y = MathUtil.toFixed(hole.y);
				controls[2].z = MathUtil.toFixed(pivot.z + (farDir.z << 2) / 5);
				controls[3].x = -controls[1].x + 2 * MathUtil.toFixed(hole.x);
				controls[3].y = MathUtil.toFixed(hole.y);
				controls[3].z = -controls[1].z + 2 * MathUtil.toFixed(hole.z);
				controls[3].x = (controls[3].x + MathUtil.toFixed(hole.x)) / 2;
				controls[3].z = (controls[3].z + MathUtil.toFixed(hole.z)) / 2;
				controls[4].x = MathUtil.toFixed(hole.x);
				controls[4].y = MathUtil.toFixed(hole.y);
				controls[4].z = MathUtil.toFixed(hole.z);
			}
			else {
				final int dx = MathUtil.toFixed(hole.x) - point.x;
				final int dz = MathUtil.toFixed(hole.z) - point.z;
				controls[1].x = point.x + dx / 4;
				controls[1].y = MathUtil.toFixed(hole.y);
				controls[1].z = point.z + dz / 4;
				controls[2].x = point.x + (dx << 1) / 4;
				controls[2].y = MathUtil.toFixed(hole.y);
				controls[2].z = point.z + (dz << 1) / 4;
				controls[3].x = point.x + dx * 3 / 4;
				controls[3].y = MathUtil.toFixed(hole.y);
				controls[3].z = point.z + dz * 3 / 4;
				controls[4].x = MathUtil.toFixed(hole.x);
				controls[4].y = MathUtil.toFixed(hole.y);
				controls[4].z = MathUtil.toFixed(hole.z);
			}
		}
		else {
			controls[2].x = MathUtil.toFixed(pivot.x + nearDir.x * 11 / 20);
			controls[2].y = MathUtil.toFixed(hole.y);
			controls[2].z = MathUtil.toFixed(pivot.z + nearDir.z * 11 / 20);
		}
		// Controls are made relative to the cup centre before bezier and moved back after, which
		// keeps the coordinate × weight products inside bezier small.
		final IntVector3[] curve = new IntVector3[16];
		for (int i = 0; i < 16; i++) {
			curve[i] = new IntVector3();
		}
		// the curve is evaluated relative to the cup centre
		if (this.phase == 1) {
			final int[] coefficients = new int[5];
			for (int i = 0; i < 5; i++) {
				controls[i].x -= MathUtil.toFixed(hole.x);
				controls[i].z -= MathUtil.toFixed(hole.z);
			}
			this.bezier(5, coefficients, controls, curve);
			for (int i = 0; i < 16; i++) {
				curve[i].x += MathUtil.toFixed(hole.x);
				curve[i].z += MathUtil.toFixed(hole.z);
			}
		}
		else {
			final int[] coefficients = new int[3];
			for (int i = 0; i < 3; i++) {
				controls[i].x -= MathUtil.toFixed(hole.x);
				controls[i].z -= MathUtil.toFixed(hole.z);
			}
			this.bezier(3, coefficients, controls, curve);
			for (int i = 0; i < 16; i++) {
				curve[i].x += MathUtil.toFixed(hole.x);
				curve[i].z += MathUtil.toFixed(hole.z);
			}
		}
		// Curve points fill the nodes after the lead-in. In phase 1 at speed 112 or less each node
		// takes 240 / speed, e.g. 2 at speed 100.
		for (int i = 16; i < 32; i++) {
			point.x = curve[i - 16].x;
			point.y = MathUtil.toFixed(hole.y);
			point.z = curve[i - 16].z;
			if (this.phase == 1 && speed <= 112) {
				this.path[this.pathCount].steps = 240 / speed;
			}
			else {
				this.path[this.pathCount].steps = spacing * 1000 / (speed << 4);
			}
			this.path[this.pathCount].pos.set(point);
			++this.pathCount;
		}
	}

	/**
	 * Evaluates a Bézier curve of count controls at 16 evenly spaced parameters into out, for x
	 * and z only. The end points are not computed: out[0] and out[15] become the first and last
	 * control objects themselves, so later changes to out also change controls.
	 */
	private void bezier(final int count, final int[] coefficients, final IntVector3[] controls, final IntVector3[] out) {
		final int degree = count - 1;
		// binomial coefficients
		for (int i = 0; i <= degree; i++) {
			// coefficients[i] ends as C(degree, i). For degree 4 and i = 1 the loop passes through
			// 4, 12 / 2 = 6 and 12 / 3 = 4, ending at C(4, 1) = 4.
			coefficients[i] = 1;
			int divisor = 1;
			for (int j = degree; j >= i + 1; j--) {
				coefficients[i] *= j;
				coefficients[i] /= divisor;
				divisor++;
			}
		}
		for (int i = 0; i <= 15; i++) {
			// t is the parameter in sixteenths: i = 8 gives 128 / 15 = 8, halfway.
			final int t = (i << 4) / 15;
			if (i == 0) {
				out[0] = controls[0];
			}
			else if (i == 15) {
				out[15] = controls[degree];
			}
			else {
				out[i].x = 0;
				out[i].y = 0;
				out[i].z = 0;
				for (int k = 0; k <= degree; k++) {
					final int tPow = power16(t, k);
					final int uPow = power16(16 - t, degree - k);
					// Each weight is C × t^k × (16 − t)^(degree − k). That is scale 16^degree for
					// middle terms and 16^(degree+1) for end terms, because power16 returns 16 for
					// exponent 0. The shift loops remove 4 bits per surplus factor and leave every
					// term at scale 256, which the final >> 8 removes. Degree 2, t = 8, k = 1:
					// weight 2 × 8 × 8 = 128, half of 256, with no shifts.
					final int weight = coefficients[k] * tPow * uPow;
					int wx = controls[k].x * weight;
					int wz = controls[k].z * weight;
					if (weight != 0) {
						for (int s = 1; s < k; s++) {
							wx >>= 4;
							wz >>= 4;
						}
						for (int s = 1; s < degree - k; s++) {
							wx >>= 4;
							wz >>= 4;
						}
					}
					out[i].x += wx;
					out[i].z += wz;
				}
				out[i].x = out[i].x >> 8;
				out[i].z = out[i].z >> 8;
			}
		}
	}

	/**
	 * t^exponent for exponent 1 or more. Exponent 0 returns 16, which is 1 in the sixteenths
	 * bezier uses.
	 */
	private static int power16(final int base, final int exponent) {
		int result = base;
		if (exponent == 0) {
			return 16;
		}
		for (int i = 1; i < exponent; i++) {
			result *= base;
		}
		return result;
	}

	/**
	 * Gives the ball's velocity and position time ticks after leaving origin (whole units).
	 * Velocity is launch plus drift × time, where drift is wind plus spin drift when withDrift is
	 * set, carrying 8 extra bits that >> 8 removes. The vertical part gains toFixed(elevation) ×
	 * time / 1000. Position is origin << 4 plus that velocity × time / 1000, returned in the
	 * shared workPos, while the velocity goes to outVelocity.
	 */
	private IntVector3 project(final int time, final IntVector3 outVelocity, final IntVector3 origin, final IntVector3 launch, final boolean withDrift) {
		this.tempPoint.x = 0;
		this.tempPoint.y = 0;
		if (withDrift) {
			this.tempPoint.set(this.level.computeDrift(outVelocity, this.level.getWind()));
			final int driftX = this.tempPoint.x;
			final int driftY = this.tempPoint.y;
			this.tempPoint.set(this.level.getSpinDrift((byte)0));
			this.tempPoint.x += driftX;
			this.tempPoint.y += driftY;
		}
		outVelocity.x = launch.x + (this.tempPoint.x * time / 1000 >> 8);
		outVelocity.z = launch.z + (this.tempPoint.y * time / 1000 >> 8);
		outVelocity.y = launch.y + MathUtil.toFixed(this.level.getElevation()) * time / 1000;
		this.workPos.x = (origin.x << 4) + outVelocity.x * time / 1000;
		this.workPos.y = (origin.y << 4) + outVelocity.y * time / 1000;
		this.workPos.z = (origin.z << 4) + outVelocity.z * time / 1000;
		return this.workPos;
	}

	public final boolean isHoleState() {
		return this.state == BUNKER || this.state == TREE;
	}

	/**
	 * Accuracy percentage for a lie on surface kind. Most kinds give 100, including kind 11
	 * through the default. For a non-negative draw, kinds 2, 12 and 13 give 90 to 98, kinds 4 and
	 * 7 give 65 to 85, and kinds 5, 6 and 10 give 60 to 80.
	 */
	public final int accuracyFor(final byte kind) {
		switch (kind) {
		case 0:
			return 100;
		case 1:
			return 100;
		case 2:
			return MathUtil.randomInt(this.level.seed) % 9 + 90;
		case 3:
			return 100;
		case 4:
			return MathUtil.randomInt(this.level.seed) % 21 + 65;
		case 5:
			return MathUtil.randomInt(this.level.seed) % 21 + 60;
		case 6:
			return MathUtil.randomInt(this.level.seed) % 21 + 60;
		case 7:
			return MathUtil.randomInt(this.level.seed) % 21 + 65;
		case 8:
			return 100;
		case 9:
			return 100;
		case 10:
			return MathUtil.randomInt(this.level.seed) % 21 + 60;
		case 12:
			return MathUtil.randomInt(this.level.seed) % 9 + 90;
		case 13:
			return MathUtil.randomInt(this.level.seed) % 9 + 90;
		default:
			return 100;
		}
	}

	public final IntVector3 unitDirection(final int yaw, final int pitch) {
		return this.directionVector(yaw, pitch, 0);
	}

	/**
	 * Direction from yaw and pitch scaled by length, written into the shared workPos. x and z are
	 * shifted down 8 bits but y is not, and a length of 0 is replaced by MathUtil.randomInt(1).
	 */
	public final IntVector3 directionVector(final int yaw, final int pitch, int length) {
		final int cosYaw = MathUtil.cos(yaw);
		final int sinYaw = MathUtil.sin(yaw);
		final int sinPitch = MathUtil.sin(pitch);
		final int cosPitch = MathUtil.cos(pitch);
		if (length == 0) {
			length = MathUtil.randomInt(1);
		}
		this.workPos.z = cosYaw * cosPitch * length >> 8;
		this.workPos.y = sinPitch * length;
		this.workPos.x = sinYaw * cosPitch * length >> 8;
		return this.workPos;
	}

	/**
	 * Dot product of v with a cell normal using Layout.fixedMul per component; bounce uses it for
	 * the reflection.
	 */
	public static int dot(final IntVector3 v, final Cell normal) {
		return Layout.fixedMul(v.x, normal.x) + Layout.fixedMul(v.y, normal.y) + Layout.fixedMul(v.z, normal.z);
	}

	/**
	 * Settles the ball where it is now. The old restPos is kept in pendingPos for
	 * restorePendingPosition. The current position passes through reflectAgainst relative to the
	 * old rest point, then becomes the new anchor and rest point, and accuracy is taken from the
	 * surface.
	 */
	private void checkHoleNearby() {
		this.pendingPos.set(this.restPos);
		this.anchorPos.x = MathUtil.fromFixed(this.position.x);
		this.anchorPos.y = MathUtil.fromFixed(this.position.y);
		this.anchorPos.z = MathUtil.fromFixed(this.position.z);
		this.reflectAgainst(this.anchorPos, this.restPos, this.surfaceType);
		this.restPos.set(this.anchorPos);
		this.setState(GROUND);
		this.bounceCount = 0;
		this.elapsedTicks = 0;
		// All of accuracyFor's results fit in a byte, so the cast keeps the value.
		this.accuracy = (byte)this.accuracyFor(this.surfaceType);
	}

	/**
	 * Ends a putt. Phase 1 puts the ball on the hole position and sets lostBall, phases 2 and 3
	 * move to phase 5 with the tick count reset, and phase 0 or 4 settles the ball in place. Phase
	 * 5 is left alone.
	 */
	private void finishStroke() {
		this.clearPath();
		this.slopeMode = false;
		if (this.phase == 1) {
			final IntVector3 hole = this.level.getHolePosition();
			this.position.x = MathUtil.toFixed(hole.x);
			this.position.y = MathUtil.toFixed(hole.y);
			this.position.z = MathUtil.toFixed(hole.z);
			this.lostBall = true;
			this.phase = 5;
			this.stateTicks = 0;
			return;
		}
		if (this.phase == 3) {
			this.phase = 5;
			this.stateTicks = 0;
			return;
		}
		if (this.phase == 2) {
			this.phase = 5;
			this.stateTicks = 0;
			return;
		}
		if (this.phase != 5) {
			this.checkHoleNearby();
		}
	}

	/**
	 * Rebounds off a surface of the given kind at contact. It plays the surface cue and moves
	 * anchor and position to contact. The new launchVelocity reflects the incoming velocity, is
	 * scaled by a random restitution, adds any stored spin, and has its y flipped. The clock
	 * restarts so project measures from the contact.
	 */
	private void bounce(final IntVector3 contact, final Cell normal, final byte kind) {
		switch (kind) {
		case 1:
		case 2:
		case 12:
		case 13:
			this.level.courseData2.playCue((byte)6);
			break;
		case 3:
			this.level.courseData2.playCue((byte)6);
			break;
		case 4:
		case 7:
			this.level.courseData2.playCue((byte)7);
			break;
		case 5:
		case 6:
		case 10:
			this.level.courseData2.playCue((byte)5);
			break;
		case 8:
			this.level.courseData2.playCue((byte)2);
			break;
		case 9:
			this.level.courseData2.playCue((byte)8);
			break;
		default:
			break;
		}
		++this.bounceCount;
		this.bounceNormal.set(normal);
		this.anchorPos.set(contact);
		this.position.x = MathUtil.toFixed(this.anchorPos.x);
		this.position.y = MathUtil.toFixed(this.anchorPos.y);
		this.position.z = MathUtil.toFixed(this.anchorPos.z);
		int range = this.powerMax[kind] - this.powerMin[kind];
		++range;
		final int restitution = MathUtil.randomInt(this.level.seed) % range + this.powerMin[kind];
		this.workPos.x = this.velocity.x;
		this.workPos.z = this.velocity.z;
		// The incoming vertical part is half the launch's vertical speed, not the current
		// velocity's.
		this.workPos.y = this.launchVelocity.y / 2;
		this.negVel.x = -this.workPos.x;
		this.negVel.y = -this.workPos.y;
		this.negVel.z = -this.workPos.z;
		// With the normal's x and z negated, 2 × proj × n + w, where proj = dot(−w, n), equals w −
		// 2(w·n)n, the mirror of w about the surface.
		this.bounceNormal.y = normal.y;
		this.bounceNormal.x = (short)-normal.x;
		this.bounceNormal.z = (short)-normal.z;
		// reflect the incoming velocity about the surface normal
		final int projection = dot(this.negVel, this.bounceNormal);
		this.bounceVec.x = projection * this.bounceNormal.x >> 8;
		this.bounceVec.y = projection * this.bounceNormal.y >> 8;
		this.bounceVec.z = projection * this.bounceNormal.z >> 8;
		this.launchVelocity.x = 2 * this.bounceVec.x + this.workPos.x;
		this.launchVelocity.y = 2 * this.bounceVec.y + this.workPos.y;
		this.launchVelocity.z = 2 * this.bounceVec.z + this.workPos.z;
		this.launchVelocity.x = this.launchVelocity.x * restitution / 100;
		this.launchVelocity.y = this.launchVelocity.y * restitution / 100;
		this.launchVelocity.z = this.launchVelocity.z * restitution / 100;
		// Spin from applyShotDirection is added to the first rebound only, since it is cleared
		// right after.
		this.launchVelocity.x = this.launchVelocity.x + MathUtil.toFixed(this.spin.x);
		this.launchVelocity.y = -this.launchVelocity.y;
		this.launchVelocity.z = this.launchVelocity.z + MathUtil.toFixed(this.spin.y);
		this.spin.x = 0;
		this.spin.y = 0;
		this.elapsedTicks = 0;
	}

	/**
	 * The ball is out when its whole-unit x or z lies outside the physics bounds, or when it falls
	 * more than 30 units below their minimum y.
	 */
	private boolean isOutOfBounds(final Mobile mobile, final IntVector3 pos) {
		this.workPos.set(mobile.world.physics.getRectMax());
		this.negVel.set(mobile.world.physics.getRect());
		if (MathUtil.fromFixed(pos.x) <= this.workPos.x && MathUtil.fromFixed(pos.x) >= this.negVel.x) {
			if (MathUtil.fromFixed(pos.z) <= this.workPos.z && MathUtil.fromFixed(pos.z) >= this.negVel.z) {
				if (MathUtil.fromFixed(pos.y) < this.negVel.y - 30) {
					return true;
				}
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Kinds 0, 8 and 9 end a flight on contact and make findClearance step back.
	 */
	private static boolean isStopSurface(final byte kind) {
		switch (kind) {
		case 0:
		case 8:
		case 9:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Moves the ball back to the rest point checkHoleNearby saved, snapped to the ground, and
	 * rests it there. A pendingPos of (0, 0, 0) counts as none, so nothing happens.
	 */
	public final void restorePendingPosition() {
		if (this.pendingPos.x != 0 || this.pendingPos.y != 0 || this.pendingPos.z != 0) {
			this.probe.pos.set(this.pendingPos);
			this.level.player.world.runProbe(this.probe);
			this.pendingPos.set(this.probe.pos);
			this.probeNormal.set(this.probe.normal);
			this.surfaceType = this.probe.kind;
			this.anchorPos.set(this.pendingPos);
			this.restPos.set(this.pendingPos);
			this.position.x = MathUtil.toFixed(this.anchorPos.x);
			this.position.y = MathUtil.toFixed(this.anchorPos.y);
			this.position.z = MathUtil.toFixed(this.anchorPos.z);
			this.setState(GROUND);
			this.bounceCount = 0;
			this.elapsedTicks = 0;
			this.accuracy = this.accuracyFor(this.surfaceType);
			this.level.setShotDirection((byte)4);
		}
	}

	/**
	 * Shifts the rest point by a vector from yaw and length with pitch 0, scaled down 12 bits. It
	 * then snaps the point to the ground, rests the ball there and moves the camera.
	 */
	public final void nudge(final int yaw, final int length) {
		this.workPos.set(this.directionVector(yaw, 0, length));
		this.restPos.x += this.workPos.x >> 12;
		this.restPos.y += this.workPos.y >> 12;
		this.restPos.z += this.workPos.z >> 12;
		this.probe.pos.set(this.restPos);
		this.level.player.world.runProbe(this.probe);
		this.restPos.set(this.probe.pos);
		this.probeNormal.set(this.probe.normal);
		this.surfaceType = this.probe.kind;
		this.anchorPos.set(this.restPos);
		this.position.x = MathUtil.toFixed(this.anchorPos.x);
		this.position.y = MathUtil.toFixed(this.anchorPos.y);
		this.position.z = MathUtil.toFixed(this.anchorPos.z);
		this.setState(GROUND);
		this.bounceCount = 0;
		this.elapsedTicks = 0;
		this.accuracy = this.accuracyFor(this.surfaceType);
		this.level.moveCamera(Layout.cameraMode, this.level.cameraTarget.x, Layout.cameraDepth, Layout.cameraHeight, 1);
	}

	 /**
	  * Empties the path. Every node is zeroed and isLast cleared, so a shorter later path cannot
	  * inherit stale values. path must already exist.
	  */
	 private void clearPath() {
		 this.pathCount = 0;
		 for (int i = 0; i < this.path.length; ++i) {
			 this.path[i].pos.x = 0;
			 this.path[i].pos.y = 0;
			 this.path[i].pos.z = 0;
			 this.path[i].vel.x = 0;
			 this.path[i].vel.y = 0;
			 this.path[i].vel.z = 0;
			 this.path[i].steps = 0;
			 this.path[i].isLast = false;
		 }
		}
}
