/*
 * Simulates and draws one golf ball through a whole stroke: staged sprite loading, per-frame
 * physics in update, and on-screen drawing of the ball, its shadow and a dotted trajectory
 * preview. update is a state machine on state: free flight sampled from launch impulse, gravity
 * and drift; bounces reflected off the surface normal; sliding with growing drag; a putt that
 * replays a precomputed path of AimState waypoints; and special curves when the rolling ball meets
 * the cup circle. Every step sends a point through the shared probe Transform to
 * mobile.screenD.findMesh and reads back the snapped point, surface normal and surface kind, which
 * then selects sounds, friction and bounce retention. position is fixed-point, while safePos and
 * restPos hold plain world coordinates, so conversions through MathUtil surround each probe.
 * loadStep must have returned 100 before render, update or the putt methods run, since they
 * dereference the sprites and the path array.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;

import unnamed.Vec3;
import unnamed.Transform;
import unnamed.ShortVec3;
import unnamed.Anchor;
import unnamed.Vec2;
import unnamed.SpriteAnimation;
import unnamed.ResourceManager;
import unnamed.MathUtil;
import unnamed.GameEvents;
import unnamed.Collision;
import unnamed.AnimationListener;

public final class GolfBall implements Screen, AnimationListener {
   private CourseWorld world;
   public SpriteAnimation ballSprite;
   private SpriteAnimation shadowSprite;
   public Anchor ballFrame;
   private Anchor ballFrameB;
   public Anchor shadowFrame;
   /**
    * Fixed-point margin added to the floor height in render's trail loop; dots below floor plus
    * this margin are drawn only in the first half of the trail.
    */
   private static int shotSeed = MathUtil.toFixed(2);
   /**
    * Number of filled entries in path; cleared to 0 by clearPath and advanced by simulateRoll,
    * rollStraight and curveAroundCup, which each write at path[pathCount].
    */
   private int pathCount;
   private boolean hidden;
   /**
    * Surface kind last sampled by simulateRoll; when the path runs out, updateSwing uses it to
    * choose between settling the ball and turning the leftover velocity into a bounce.
    */
   private byte resultType;
   /**
    * Shared query object for findMesh and Collision.query: offset carries the query point in and
    * the snapped point out, scale returns the surface normal and kind the surface kind, so each
    * call overwrites the previous result.
    */
   private Transform probe;
   private Vec3 lastPos;
   private Vec3 targetPos;
   /**
    * Waypoint segment reached by the last followPath call; updateSwing returns it as progress, and
    * state 5 hides the ball once it reaches 16, where curveAroundCup's curve points begin.
    */
   private int pathIndex;
   /**
    * Integer position from before the current flight step, used as the segment start for
    * intersectSegment.
    */
   private Vec3 stepVel;
   private Vec3 screenPos;
   /**
    * Fixed-point world position of the ball; every probe converts it with fromFixed first.
    */
   public final Vec3 position;
   /**
    * Integer anchor of the current motion: samplePath starts flight from it, state 7 slides from
    * it, and each bounce moves it to the contact point.
    */
   public final Vec3 safePos;
   /**
    * Integer spot where the ball last came to rest; resetAfterOut and resetState put the ball back
    * here.
    */
   public final Vec3 restPos;
   public final Vec3 resultPos;
   private Vec3 bounceTemp;
   /**
    * Current velocity; in flight samplePath rewrites it each frame, while putting and rolling hold
    * their own scales.
    */
   public final Vec3 velocity;
   /**
    * Launch vector for the current arc; adjustPosition replaces it with the rebound after each
    * bounce, and render's trail samples it.
    */
   public final Vec3 impulse;
   /**
    * Spin built by applyInput; adjustPosition adds it to the first rebound and then zeroes it, so
    * it acts once per shot.
    */
   private Vec2 spin;
   /**
    * Aim steps collected from input, each axis kept in -10..10 by applyInput.
    */
   private Vec2 aimOffset;
   public final Vec2 screenOffset;
   private Vec2 shadowPos;
   public byte state;
   public byte spinTimer;
   public byte direction;
   public byte surfaceType;
   public byte bounceCount;
   public int power;
   /**
    * Waypoints of the putt or cup curve; index holds the duration of the step that ends at that
    * waypoint, and active marks a last entry from which followPath must re-simulate.
    */
   public AimState[] path;
   /**
    * Elapsed time along the path, compared with the summed waypoint durations in followPath;
    * simulateRoll also adds its step durations here, and state 5 waits for it to exceed 200.
    */
   private int swingTime;
   private boolean rolling;
   /**
    * Fixed-point length of one simulateRoll step, set by startRoll to a 32nd of the roll distance.
    */
   private int maxStep;
   /**
    * Unit direction toward holePos from startRoll, shifted left by 4 before it scales the starting
    * speed.
    */
   private Vec3 pinLocation;
   /**
    * Four height-grid cells filled by sampleCells around the ball; simulateRoll builds the ground
    * normal from them.
    */
   private GridCell[] hazards;
   /**
    * Last unit normal handled by simulateRoll, so the normal is added to velocity only when the
    * ground orientation changes.
    */
   private Vec3 lastRest;
   /**
    * Set when the ball is moved into the cup; state 5 then finishes in state 9 instead of 6.
    */
   private boolean pendingShot;
   public boolean holed;
   private boolean inPlay;
   /**
    * Once set, followPath steps no longer run the cup test, so the cup curve is built at most once
    * per path.
    */
   private boolean grounded;
   /**
    * Outcome of the cup approach: 1 to 4 are set by rollStraight and curveAroundCup, 5 tells state
    * 5 to finish the shot, and 0 means none.
    */
   private byte shotKind;
   /**
    * Putt phase read by updateSwing: 0 simulates a new path, 1 replays it, and 3 marks a putt that
    * started within the cup circle.
    */
   private byte lieType;
   public int flightTime;
   /**
    * Trail length in flight time units, read by render when showTrail is set.
    */
   public int depth;
   /**
    * Tables indexed by surface kind, so surfaceType must stay below 14: angleMin and angleMax
    * bound the percent of speed kept on a bounce, and clubDistance is the drag factor used while
    * sliding and rolling.
    */
   private byte[] angleMax;
   private byte[] angleMin;
   private int[] clubDistance;
   private int animTick;
   /**
    * Normal used by adjustPosition's reflection; its x and z are negated there.
    */
   private ShortVec3 normal;
   /**
    * Scratch vectors reused across methods; computeFlight returns scratchB and samplePath and
    * samplePathAt return scratchD, so callers copy the result with set before another call reuses
    * it.
    */
   private final Vec3 scratchA;
   private final Vec3 scratchB;
   private final Vec3 scratchC;
   private final Vec3 scratchD;
   private final Vec3 scratchE;
   private final Vec3 scratchF;
   private final ShortVec3 bounceNormal;
   private final Vec2 tempOffset;
   /**
    * Copy of restPos taken by placeBallAtRest before the rest spot moves, so restoreSavedPosition
    * can undo one move.
    */
   private final Vec3 tempVel;
   /**
    * Set by resolveOverlap when it frees a point within its limits; setShotBounce reads it after
    * probing.
    */
   private boolean hitWall;

   /**
    * Allocates every vector once so per-frame code can reuse them; path stays null until loadStep
    * builds it.
    */
   public GolfBall(CourseWorld world) {
      this.lastRest = new Vec3();
      this.hazards = new GridCell[4];
      this.pinLocation = new Vec3();
      this.angleMax = new byte[14];
      this.angleMin = new byte[14];
      this.clubDistance = new int[14];
      this.normal = new ShortVec3();
      this.scratchA = new Vec3();
      this.scratchB = new Vec3();
      this.scratchC = new Vec3();
      this.scratchD = new Vec3();
      this.scratchE = new Vec3();
      this.scratchF = new Vec3();
      this.bounceNormal = new ShortVec3();
      this.tempOffset = new Vec2();
      this.tempVel = new Vec3();
      this.pathCount = 0;
      this.probe = new Transform();
      this.lastPos = new Vec3();
      this.targetPos = new Vec3();
      this.pathIndex = 0;
      this.stepVel = new Vec3();
      this.screenPos = new Vec3();
      this.position = new Vec3();
      this.safePos = new Vec3();
      this.restPos = new Vec3();
      this.resultPos = new Vec3();
      this.bounceTemp = new Vec3();
      new Vec3();
      this.velocity = new Vec3();
      this.impulse = new Vec3();
      this.spin = new Vec2();
      this.aimOffset = new Vec2();
      this.screenOffset = new Vec2();
      this.shadowPos = new Vec2();
      this.world = world;

      // Exactly four cells, because sampleCells fills four neighbours and simulateRoll reads
      // indices 0 to 3.
      for(int i = 0; i < 4; ++i) {
         this.hazards[i] = new GridCell();
      }

      // Per-kind rebound percents; with min 40 and max 42, adjustPosition computes range 3 and
      // keepPercent 40 plus randomInt % 3. Where both are 0 the range is 1 and keepPercent is 0,
      // so such surfaces stop a bounce dead.
      this.angleMax[0] = 30;
      this.angleMin[0] = 30;
      this.angleMax[1] = 42;
      this.angleMin[1] = 40;
      this.angleMax[2] = 42;
      this.angleMin[2] = 40;
      this.angleMax[11] = this.angleMax[3] = 45;
      this.angleMin[11] = this.angleMin[3] = 42;
      this.angleMax[4] = 30;
      this.angleMin[4] = 25;
      this.angleMax[5] = 0;
      this.angleMin[5] = 0;
      this.angleMax[6] = 0;
      this.angleMin[6] = 0;
      this.angleMax[7] = 30;
      this.angleMin[7] = 25;
      this.angleMax[8] = 0;
      this.angleMin[8] = 0;
      this.angleMax[9] = 60;
      this.angleMin[9] = 60;
      this.angleMax[10] = 0;
      this.angleMin[10] = 0;
      this.angleMax[12] = 42;
      this.angleMin[12] = 40;
      this.angleMax[13] = 42;
      this.angleMin[13] = 40;
      // Drag per surface kind. In state 2 velocity is divided by 100 + drag*flightTime/1000, so
      // with drag 50 and flightTime 2000 the divisor is 200 and speed halves; indices 3 and 11
      // share values.
      this.clubDistance[0] = 100;
      this.clubDistance[1] = 60;
      this.clubDistance[2] = 60;
      this.clubDistance[11] = this.clubDistance[3] = 50;
      this.clubDistance[4] = 120;
      this.clubDistance[5] = 8000;
      this.clubDistance[6] = 8000;
      this.clubDistance[7] = 98;
      this.clubDistance[8] = 100;
      this.clubDistance[9] = 10;
      this.clubDistance[10] = 2000;
      this.clubDistance[12] = 60;
      this.clubDistance[13] = 60;
      this.bounceCount = 0;
      // setState does extra work only for states 2 and 7, so this just assigns state 0.
      this.setState((byte)0);
      this.power = 100;
      this.path = null;
      this.holed = false;
      this.hitWall = false;
   }

   /**
    * Loads one resource per call and returns a progress percent, so a caller can spread loading
    * over frames and must keep calling until it gets 100.
    */
   public final int loadStep() {
      if (this.ballSprite == null) {
         this.ballSprite = (SpriteAnimation)ResourceManager.load(ResourceManager.SPRITES, "ball.spr");
         return 20;
      } else if (this.ballFrame == null) {
         // Main ball and trail dots are two anchors on the same "b0" frame, so setting trail
         // frames on ballFrameB does not change the main ball's frame.
         this.ballFrame = this.ballSprite.findFrame("b0");
         if (this.ballFrame != null) {
            this.ballFrame.attach(this);
            this.ballFrame.init();
         }

         this.ballFrameB = this.ballSprite.findFrame("b0");
         if (this.ballFrameB != null) {
            this.ballFrameB.attach(this);
            this.ballFrameB.init();
         }

         return 40;
      } else if (this.shadowSprite == null) {
         this.shadowSprite = (SpriteAnimation)ResourceManager.load(ResourceManager.SPRITES, "ball_shadow.spr");
         return 50;
      } else if (this.shadowFrame == null) {
         this.shadowFrame = this.shadowSprite.findFrame("shad1");
         if (this.shadowFrame != null) {
            this.shadowFrame.attach(this);
            this.shadowFrame.init();
         }

         return 60;
      } else if (this.path == null) {
         this.path = new AimState[32];

         for(int i = 0; i < 32; ++i) {
            this.path[i] = new AimState();
         }

         this.clearPath();
         return 80;
      } else {
         return 100;
      }
   }

   public final void onEventCode(short code) {   }

   public final void onEventName(String name) {   }

   /**
    * Drawing depends on update and updateShadow having set screenPos and screenOffset for this
    * frame.
    */
   public final void render(Mobile mobile, Graphics graphics, boolean showTrail) {
      if (!this.hidden) {
         // Default shadow position places the sprite fully above and left of the screen origin, so
         // no visible shadow appears unless a branch below moves it.
         int shadowX = -this.ballSprite.getFrameWidth();
         int shadowY = -this.ballSprite.getFrameHeight();
         // In flight the shadow is drawn at the ground point under the ball held in screenPos;
         // otherwise at the ball's own screen offset, and only when the ground is not above the
         // ball.
         if (this.state == 1) {
            if (this.surfaceType != 0) {
               mobile.screenD.projectEnd(this.screenPos, this.shadowPos);
               shadowX = this.shadowPos.x - (this.ballSprite.getFrameWidth() >> 1);
               shadowY = this.shadowPos.y - this.ballSprite.getFrameHeight() + 4;
            }
         } else if (this.screenPos.y <= MathUtil.fromFixed(this.position.y)) {
            shadowX = this.screenOffset.x - (this.ballSprite.getFrameWidth() >> 1);
            shadowY = this.screenOffset.y - this.ballSprite.getFrameHeight() + 4;
         }

         // In state 5 neither shadow nor ball is drawn until world.timer passes 50, matching the
         // wait in update's state 5; in state 8 both stay hidden.
         if (this.state == 5) {
            if (this.world.timer > 50) {
               this.shadowFrame.draw(graphics, shadowX, shadowY);
            }
         } else if (this.state != 8) {
            this.shadowFrame.draw(graphics, shadowX, shadowY);
         } else if (this.state == 9) {
            this.shadowFrame.draw(graphics, shadowX, shadowY);
         }

         int ballX = this.screenOffset.x - (this.ballSprite.getFrameWidth() >> 1);
         int ballY = this.screenOffset.y - this.ballSprite.getFrameHeight();
         if (this.state == 5) {
            if (this.world.timer > 50) {
               this.ballFrame.draw(graphics, ballX, ballY);
            }
         } else if (this.state != 8) {
            this.ballFrame.draw(graphics, ballX, ballY);
         } else if (this.state == 9) {
            this.ballFrame.draw(graphics, ballX, ballY);
         }

         if (showTrail) {
            // animTick cycles 0 to 100 in steps of 10, shifting every dot forward along the arc
            // each frame so the trail appears to move.
            this.animTick += 10;
            if (this.animTick > 100) {
               this.animTick = 0;
            }

            int trailLength = this.depth;

            // Samples the preview arc every 100 time units from the end back to 0, starting at the
            // largest multiple of 100 not above depth; with depth 750 the times are 700, 600 down
            // to 0.
            for(int time = trailLength - trailLength % 100; time >= 0; time -= 100) {
               this.scratchA.set(this.samplePath(time + this.animTick, this.scratchB, this.safePos, this.impulse, false));
               // Keeps the trail floor no more than 768 fixed units below the ball.
               if (this.position.y - 768 > this.world.holePos.y) {
                  this.world.holePos.y = this.position.y - 768;
               }

               // A dot is drawn if it lies above the floor plus shotSeed, or anywhere in the first
               // half of the trail.
               if (MathUtil.fromFixed(this.scratchA.y) >= MathUtil.fromFixed(this.world.holePos.y) + shotSeed || time <= trailLength >> 1) {
                  mobile.screenD.projectEnd(this.scratchA, this.tempOffset);
                  int dotX = this.tempOffset.x - (this.ballSprite.getFrameWidth() >> 1);
                  int dotY = this.tempOffset.y - (this.ballSprite.getFrameHeight() >> 1);
                  // Later dots use smaller frames and are thinned by time modulo a step: at 300
                  // the test 300 % 3 is 0 so it draws, at 400 it is 1 so it skips; under 300 every
                  // dot draws.
                  if (time < 300) {
                     this.ballFrameB.setFrame("b1");
                  } else if (time < 500) {
                     if (time % 3 != 0) {
                        continue;
                     }

                     this.ballFrameB.setFrame("b2");
                  } else if (time < 1000) {
                     if (time % 6 != 0) {
                        continue;
                     }

                     this.ballFrameB.setFrame("b3");
                  } else if (time < 2000) {
                     if (time % 10 != 0) {
                        continue;
                     }

                     this.ballFrameB.setFrame("b4");
                  } else {
                     if (time % 15 != 0) {
                        continue;
                     }

                     this.ballFrameB.setFrame("b4");
                  }

                  // Keeps dots from being drawn below the ball sprite.
                  if (dotY > ballY) {
                     dotY = ballY;
                  }

                  this.ballFrameB.draw(graphics, dotX, dotY);
               }
            }
         }

      }
   }

   /**
    * Runs once per frame; the state branch runs first, then screenPos is refreshed for the shadow.
    */
   public final void update(Mobile mobile) {
      this.ballFrame.update(GameEvents.frameDelta);
      if (this.surfaceType == 0) {
         // With no surface under the ball, scratchB.y falls back to the lower bound of the hole
         // mesh.
         this.scratchB.y = mobile.screenD.hole.getBoundsMin().y;
      }

      switch(this.state) {
      case 1:
         // Saves the pre-step position as integers so the wall test below can check the segment
         // travelled this frame.
         this.stepVel.set(this.position);
         this.stepVel.x = MathUtil.fromFixed(this.stepVel.x);
         this.stepVel.y = MathUtil.fromFixed(this.stepVel.y);
         this.stepVel.z = MathUtil.fromFixed(this.stepVel.z);
         this.flightTime += GameEvents.frameDelta;
         // Flight position comes from the closed-form arc since the last bounce, with wind and
         // spin drift, not from accumulating per-frame steps.
         this.position.set(this.samplePath(this.flightTime, this.velocity, this.safePos, this.impulse, true));
         this.scratchB.x = MathUtil.fromFixed(this.position.x);
         this.scratchB.y = MathUtil.fromFixed(this.position.y);
         this.scratchB.z = MathUtil.fromFixed(this.position.z);
         this.probe.offset.set(this.scratchB);
         this.world.hitMesh = mobile.screenD.findMesh(this.probe);
         this.scratchB.set(this.probe.offset);
         this.bounceNormal.set(this.probe.scale);
         this.surfaceType = this.probe.kind;
         // Contact happens when the ball dips below the ground, or touches a kind 0, 8 or 9
         // surface after at least one bounce; the checks below go in order hole, terminal kind,
         // cup vicinity, then normal bounce.
         if (MathUtil.fromFixed(this.position.y) < this.scratchB.y || isTerminalState(this.surfaceType) && this.bounceCount > 0) {
            if (this.surfaceType == 8) {
               this.holeOut();
               return;
            }

            if (isTerminalState(this.surfaceType)) {
               this.resetAfterOut();
               return;
            }

            this.scratchA.x = MathUtil.fromFixed(this.position.x);
            this.scratchA.y = MathUtil.fromFixed(this.position.y);
            this.scratchA.z = MathUtil.fromFixed(this.position.z);
            // distanceSq below 7 means the ball landed right at the cup, which shows message 44
            // and returns the ball through onHazard.
            if (CourseWorld.distanceSq(this.scratchA, this.world.getCupPosition()) < 7) {
               this.world.showMessage(44, mobile.settings.difficulty);
               this.onHazard();
               return;
            }

            this.adjustPosition(this.scratchB, this.bounceNormal, this.surfaceType);
            // A rebound whose vertical part is under 256 is too weak to fly again, so the ball
            // switches to sliding in state 2.
            if (this.impulse.y < 256) {
               this.setState((byte)2);
               return;
            }
         }

         if (this.isOutOfBounds(mobile, this.position)) {
            this.resetAfterOut();
            return;
         }

         this.lastPos.x = this.targetPos.x = MathUtil.fromFixed(this.position.x);
         this.lastPos.y = this.targetPos.y = MathUtil.fromFixed(this.position.y);
         this.lastPos.z = this.targetPos.z = MathUtil.fromFixed(this.position.z);
         // Only before the first bounce, a kind 3 hit from Collision.query along this frame's
         // segment counts as striking an obstacle and forces a rebound.
         if (this.bounceCount == 0) {
            this.probe.offset.set(this.targetPos);
            Collision.query(mobile.screenD.hole, this.probe);
            this.surfaceType = this.probe.kind;
            this.bounceNormal.set(this.probe.scale);
            this.targetPos.set(this.probe.offset);
            if (this.surfaceType == 3 && mobile.screenD.intersectSegment(this.stepVel, this.lastPos, this.targetPos)) {
               this.world.showMessage(44, mobile.settings.difficulty);
               int vx = this.velocity.x;
               int vy = this.velocity.y;
               int vz = this.velocity.z;
               // Builds a pseudo-normal from squared velocity components over |v|^2>>8. The
               // divisor is kept at least 1 when velocity is very small.
               int lengthSq = Math.max(1, (vx * vx + vy * vy + vz * vz) >> 8);
               this.bounceNormal.x = (short)(vx * vx / lengthSq);
               this.bounceNormal.y = (short)(vy * vy / lengthSq);
               this.bounceNormal.z = (short)(vz * vz / lengthSq);
               this.world.sound.play((byte)12);
               this.adjustPosition(this.targetPos, this.bounceNormal, (byte)0);
            }
         }
         break;
      case 2: {
         // rolling: drag grows with the surface's friction over time
         int delta = GameEvents.frameDelta;
         // The time value grows with the square of the frame delta, so drag builds faster on slow
         // frames; a delta of 30 adds 30.
         this.flightTime += delta * delta / 30;
         // Velocity is the rebound impulse plus a quarter of the surface normal, divided by a drag
         // term that grows with the surface's clubDistance and elapsed time.
         this.velocity.x = (this.impulse.x + (this.bounceNormal.x >> 2)) * 100 / (100 + this.clubDistance[this.surfaceType] * this.flightTime / 1000);
         this.velocity.z = (this.impulse.z + (this.bounceNormal.z >> 2)) * 100 / (100 + this.clubDistance[this.surfaceType] * this.flightTime / 1000);
         int moveX = this.velocity.x * delta / 1000;
         int moveZ = this.velocity.z * delta / 1000;
         this.position.x += moveX;
         this.position.z += moveZ;
         // Sliding has a time cap: once flightTime passes 5000 the ball is put at rest after the
         // exit checks below.
         boolean stopped = this.flightTime > 5000;
         this.scratchB.x = MathUtil.fromFixed(this.position.x);
         this.scratchB.y = MathUtil.fromFixed(this.position.y);
         this.scratchB.z = MathUtil.fromFixed(this.position.z);
         this.probe.offset.set(this.scratchB);
         this.world.hitMesh = mobile.screenD.findMesh(this.probe);
         this.scratchB.set(this.probe.offset);
         this.bounceNormal.set(this.probe.scale);
         this.surfaceType = this.probe.kind;
         // Keeps the ball on the sampled ground height while sliding.
         this.position.y = MathUtil.intToFixed(this.scratchB.y);
         this.scratchA.x = MathUtil.fromFixed(this.position.x);
         this.scratchA.y = MathUtil.fromFixed(this.position.y);
         this.scratchA.z = MathUtil.fromFixed(this.position.z);
         int cupDistance = CourseWorld.distanceSq(this.scratchA, this.world.getCupPosition());
         if (this.isOutOfBounds(mobile, this.position)) {
            this.resetAfterOut();
            return;
         }

         if (this.surfaceType == 8) {
            this.holeOut();
            return;
         }

         if (isTerminalState(this.surfaceType)) {
            this.resetAfterOut();
            return;
         }

         if (cupDistance < 7) {
            this.world.showMessage(44, mobile.settings.difficulty);
            this.onHazard();
            return;
         }

         if (stopped) {
            this.placeBallAtRest();
         }
         break;
      }
      // Rests the ball on the next frame.
      case 3:
         this.placeBallAtRest();
         break;
      case 4: {
         // Putting: updateSwing moves the ball along the path, then the new point is checked for
         // leaving the course or dropping in.
         this.updateSwing(mobile);
         this.scratchB.x = MathUtil.fromFixed(this.position.x);
         this.scratchB.y = MathUtil.fromFixed(this.position.y);
         this.scratchB.z = MathUtil.fromFixed(this.position.z);
         this.probe.offset.set(this.scratchB);
         this.world.hitMesh = mobile.screenD.findMesh(this.probe);
         this.scratchB.set(this.probe.offset);
         this.bounceNormal.set(this.probe.scale);
         this.surfaceType = this.probe.kind;
         if (this.isOutOfBounds(mobile, this.position)) {
            this.resetAfterOut();
            this.settleOnGround();
            return;
         }

         if (this.surfaceType == 8) {
            this.holeOut();
            this.settleOnGround();
            return;
         }

         this.scratchC.x = MathUtil.fromFixed(this.position.x);
         this.scratchC.y = MathUtil.fromFixed(this.position.y);
         this.scratchC.z = MathUtil.fromFixed(this.position.z);
         // updateSwing may have moved the ball into state 5 through the cup test, which raises
         // event 23 once on that frame.
         if (this.state == 5) {
            this.world.triggerEvent((byte)23);
         }

         if (this.shotKind == 5) {
            this.shotKind = 0;
         }
         break;
      }
      // Cup interaction: leaves it if the ball is more than 24 units from the cup (576 is 24
      // squared) during phase 24, otherwise waits for world.timer to reach 50 before moving.
      case 5: {
         this.scratchA.x = MathUtil.fromFixed(this.position.x);
         this.scratchA.y = MathUtil.fromFixed(this.position.y);
         this.scratchA.z = MathUtil.fromFixed(this.position.z);
         if (CourseWorld.distanceSq(this.scratchA, this.world.getCupPosition()) > 576 && this.world.getPhase() == 24) {
            this.setState((byte)4);
            return;
         }

         if (this.world.timer < 50) {
            return;
         }

         int progress = this.updateSwing(mobile);
         // Index 16 is where curveAroundCup's curve points begin, so a dropping ball (shotKind 1)
         // is hidden and the drop sound plays once it reaches the curve.
         if (!this.hidden && progress >= 16 && this.shotKind == 1) {
            this.hidden = true;
            this.world.sound.play((byte)11);
         }

         // After settleOnGround sets shotKind 5, the ball lingers 200 time units, then rests and
         // moves to state 6, which resets to 0 next frame, or to state 9 if it was placed in the
         // cup.
         if (this.shotKind == 5 && this.swingTime > 200) {
            this.placeBallAtRest();
            this.setState((byte)6);
            if (this.pendingShot) {
               this.setState((byte)9);
               this.world.triggerEvent((byte)17);
               return;
            }

            this.swingTime = 0;
            this.world.triggerEvent((byte)25);
         }
         break;
      }
      case 6:
         this.setState((byte)0);
         break;
      // Slides in a straight line from safePos; since aimAtHole sets velocity to the full offset
      // to the cup, at flightTime 500 the ball is halfway and at 1000 it arrives, after which
      // onHazard runs.
      case 7:
         this.scratchB.x = MathUtil.fromFixed(this.position.x);
         this.scratchB.y = MathUtil.fromFixed(this.position.y);
         this.scratchB.z = MathUtil.fromFixed(this.position.z);
         this.probe.offset.set(this.scratchB);
         this.world.hitMesh = mobile.screenD.findMesh(this.probe);
         this.scratchB.set(this.probe.offset);
         this.surfaceType = this.probe.kind;
         this.bounceNormal.set(this.probe.scale);
         this.position.y = MathUtil.intToFixed(this.scratchB.y);
         this.flightTime += GameEvents.frameDelta;
         this.position.x = MathUtil.intToFixed(this.safePos.x) + this.velocity.x * this.flightTime / 1000;
         this.position.z = MathUtil.intToFixed(this.safePos.z) + this.velocity.z * this.flightTime / 1000;
         if (this.flightTime > 1000) {
            this.onHazard();
            return;
         }
         break;
      default:
         break;
      }

      // screenPos is the ground point under the ball, used by render to place the shadow in
      // flight; with no surface it is zeroed.
      if (this.surfaceType == 0) {
         this.screenPos.x = 0;
         this.screenPos.z = 0;
         this.screenPos.y = 0;
      } else {
         this.screenPos.x = this.position.x;
         this.screenPos.z = this.position.z;
         this.screenPos.y = MathUtil.intToFixed(this.scratchB.y);
      }

   }

   /**
    * Places the ball at rest at start and clears all motion, spin and aim.
    */
   public final void reset(Vec3 start) {
      this.impulse.x = 0;
      this.impulse.y = 0;
      this.impulse.z = 0;
      this.velocity.x = 0;
      this.velocity.y = 0;
      this.velocity.z = 0;
      this.spin.x = 0;
      this.spin.y = 0;
      this.spinTimer = 0;
      this.aimOffset.y = 0;
      this.aimOffset.x = 0;
      this.restPos.set(start);
      this.safePos.set(start);
      this.position.x = MathUtil.intToFixed(this.restPos.x);
      this.position.y = MathUtil.intToFixed(this.restPos.y);
      this.position.z = MathUtil.intToFixed(this.restPos.z);
   }

   /**
    * Adds one input step to aimOffset, then derives the facing direction and the spin vector from
    * the total; input 16 clears aim and spin.
    */
   public final void applyInput(int angle, byte input) {
      if (this.spinTimer < 20) {
         ++this.spinTimer;
      }

      this.direction = input;
      switch(input) {
      case 1:
         --this.aimOffset.y;
         break;
      case 2:
         ++this.aimOffset.y;
         break;
      case 4:
         ++this.aimOffset.x;
         break;
      case 5:
         ++this.aimOffset.x;
         --this.aimOffset.y;
         break;
      case 6:
         ++this.aimOffset.x;
         ++this.aimOffset.y;
         break;
      case 8:
         --this.aimOffset.x;
         break;
      case 9:
         --this.aimOffset.x;
         --this.aimOffset.y;
         break;
      case 10:
         --this.aimOffset.x;
         ++this.aimOffset.y;
         break;
      case 16:
         this.spinTimer = 0;
         this.aimOffset.y = 0;
         this.aimOffset.x = 0;
         this.spin.y = 0;
         this.spin.x = 0;
         break;
      default:
         break;
      }

      // When one axis hits the ±10 limit, the other axis steps one unit toward 0, so holding a
      // diagonal slowly turns into a straight push.
      if (this.aimOffset.x > 10) {
         this.aimOffset.x = 10;
         if (this.aimOffset.y != 0) {
            this.aimOffset.y += this.aimOffset.y > 0 ? -1 : 1;
         }
      } else if (this.aimOffset.x < -10) {
         this.aimOffset.x = -10;
         if (this.aimOffset.y != 0) {
            this.aimOffset.y += this.aimOffset.y > 0 ? -1 : 1;
         }
      }

      if (this.aimOffset.y > 10) {
         this.aimOffset.y = 10;
         if (this.aimOffset.x != 0) {
            this.aimOffset.x += this.aimOffset.x > 0 ? -1 : 1;
         }
      } else if (this.aimOffset.y < -10) {
         this.aimOffset.y = -10;
         if (this.aimOffset.x != 0) {
            this.aimOffset.x += this.aimOffset.x > 0 ? -1 : 1;
         }
      }

      // The larger axis wins; integer division means a pure direction needs it at least twice the
      // other, so (5,2) gives 5/2 = 2 and direction 4, while (3,2) gives 1 and a diagonal.
      if (Math.abs(this.aimOffset.x) > Math.abs(this.aimOffset.y)) {
         if ((this.aimOffset.y == 0 ? 20 : Math.abs(this.aimOffset.x / this.aimOffset.y)) > 1) {
            this.direction = this.aimOffset.x > 0 ? (byte)4 : (byte)8;
         } else if (this.aimOffset.x > 0) {
            this.direction = this.aimOffset.y < 0 ? (byte)5 : (byte)6;
         } else {
            this.direction = this.aimOffset.y < 0 ? (byte)9 : (byte)10;
         }
      } else if (Math.abs(this.aimOffset.y) > Math.abs(this.aimOffset.x)) {
         if ((this.aimOffset.x == 0 ? 20 : Math.abs(this.aimOffset.y / this.aimOffset.x)) > 1) {
            this.direction = this.aimOffset.y < 0 ? (byte)1 : (byte)2;
         } else if (this.aimOffset.y < 0) {
            this.direction = this.aimOffset.x > 0 ? (byte)5 : (byte)9;
         } else {
            this.direction = this.aimOffset.x > 0 ? (byte)6 : (byte)10;
         }
      } else if (this.aimOffset.x != 0) {
         if (this.aimOffset.x > 0) {
            this.direction = this.aimOffset.y < 0 ? (byte)5 : (byte)6;
         } else {
            this.direction = this.aimOffset.y < 0 ? (byte)9 : (byte)10;
         }
      }

      // Replaces the increment above: spinTimer becomes twice the larger aim magnitude, so 0 to
      // 20.
      this.spinTimer = (byte)(Math.max(Math.abs(this.aimOffset.x), Math.abs(this.aimOffset.y)) << 1);
      int cos = MathUtil.cos(angle);
      int sin = MathUtil.sin(angle);
      // Rotates aim into world space by the shot angle; the y part is halved when aiming toward
      // negative x, and spin.x is shifted one more bit than spin.y.
      int sideways = this.aimOffset.x < 0 ? this.aimOffset.y >> 1 : this.aimOffset.y;
      this.spin.y = this.aimOffset.x * cos - sideways * sin >> 5;
      this.spin.x = this.aimOffset.x * sin + sideways * cos >> 6;
   }

   /**
    * Starts a full shot: builds the launch impulse, estimates the trail length, and enters flight
    * state 1 from safePos.
    */
   public final void launch(Bounds club, Vec2 aim, int angle, int strength) {
      this.inPlay = false;
      int shotPower = this.power;
      // Base distance is the club's bound for the current surface; lift is the club's width or
      // bottom, chosen by comparing bottom with a constant.
      int distance = club.selectBound(this.world.surfaceIndex);
      int lift;
      if (club.bottom < 2138614) {
         lift = club.width;
      } else {
         lift = club.bottom;
      }

      this.impulse.set(this.computeFlight(club, aim, angle, strength, shotPower, distance, lift));
      // depth is the vertical launch speed over gravity scaled to time units, so render's trail
      // covers the rise of the arc.
      this.depth = MathUtil.fixedToInt(this.impulse.y / -this.world.getGravity() * 1000);
      this.velocity.set(this.impulse);
      this.flightTime = 0;
      this.bounceCount = 0;
      this.setState((byte)1);
      this.world.triggerEvent((byte)11);
   }

   /**
    * Sends the ball straight to the cup: velocity is the fixed-point offset from the ball to the
    * cup, which state 7 covers in 1000 time units.
    */
   public final void aimAtHole() {
      this.scratchA.set(this.world.getCupPosition());
      this.scratchA.y = MathUtil.intToFixed(this.scratchA.y);
      this.scratchA.x = MathUtil.intToFixed(this.scratchA.x);
      this.scratchA.z = MathUtil.intToFixed(this.scratchA.z);
      this.position.y = this.scratchA.y;
      this.velocity.x = this.scratchA.x - this.position.x;
      this.velocity.y = 0;
      this.velocity.z = this.scratchA.z - this.position.z;
      this.setState((byte)7);
   }

   /**
    * Handles an out or blocked landing: raises event 20, clears aim, puts the ball back at restPos
    * and stops all motion.
    */
   private void resetAfterOut() {
      this.world.triggerEvent((byte)20);
      this.world.aimX = 0;
      this.world.aimY = 0;
      this.setState((byte)0);
      this.position.set(this.restPos);
      this.safePos.set(this.restPos);
      this.position.x = MathUtil.intToFixed(this.position.x);
      this.position.y = MathUtil.intToFixed(this.position.y);
      this.position.z = MathUtil.intToFixed(this.position.z);
      // The camera move with first argument 1 is skipped when world.shotPhase is 1; the one with 0
      // always runs.
      if (this.world.shotPhase != 1) {
         this.world.moveCamera(1, 0, 2, 0);
      }

      this.world.moveCamera(0, 0, 2, 0);
      this.impulse.x = 0;
      this.impulse.y = 0;
      this.impulse.z = 0;
      this.velocity.x = 0;
      this.velocity.y = 0;
      this.velocity.z = 0;
   }

   /**
    * For kinds other than 3, pushes point clear of nearby kind 0, 8 or 9 surfaces, or falls back
    * to fallback when no direction frees it.
    */
   private void setShotBounce(Vec3 point, Vec3 fallback, byte kind) {
      this.hitWall = false;
      if (kind != 3) {
         // Step direction runs from fallback toward point, rescaled by CourseWorld.scale against
         // its length and doubled.
         int dx = point.x - fallback.x;
         int dz = point.z - fallback.z;
         int length = MathUtil.sqrt(dx * dx + dz * dz) >> 4;
         int stepX = CourseWorld.scale(dx, length, 4) << 1;
         int stepZ = CourseWorld.scale(dz, length, 4) << 1;
         int bestTries = 100;
         int bestX = 0;
         int bestZ = 0;

         // try eight directions around the point and keep the one that frees the ball fastest
         for(int angle = 0; angle < MathUtil.toQuarter(360); angle += MathUtil.toQuarter(45)) {
            this.scratchA.set(point);
            this.tempOffset.x = MathUtil.cos(angle) * stepX - MathUtil.sin(angle) * stepZ >> 8;
            this.tempOffset.y = MathUtil.sin(angle) * stepX + MathUtil.cos(angle) * stepZ >> 8;
            int tries = this.resolveOverlap(this.tempOffset, this.scratchA, -1);
            if (tries < bestTries && tries > 1) {
               bestX = this.tempOffset.x;
               bestZ = this.tempOffset.y;
               bestTries = tries;
            }

            if (tries <= 1 || bestTries < 3) {
               break;
            }
         }

         // If some probe freed its copy, the best step is applied to the real point; with no
         // stored best, the point was already clear and stays put.
         if (this.hitWall) {
            if (bestX == 0 && bestZ == 0) {
               return;
            }

            this.tempOffset.x = bestX;
            this.tempOffset.y = bestZ;
            this.resolveOverlap(this.tempOffset, point, -1);
            return;
         }

         point.set(fallback);
      }
   }

   /**
    * Handles the ball reaching a kind 8 surface: it walks back toward safePos until it leaves that
    * surface, then rests the ball there.
    */
   private void holeOut() {
      this.world.sound.play((byte)2);
      this.world.triggerEvent((byte)21);
      this.world.aimX = 0;
      this.world.aimY = 0;
      this.setState((byte)0);
      this.tempOffset.x = MathUtil.fromFixed(this.position.x) - this.safePos.x;
      this.tempOffset.y = MathUtil.fromFixed(this.position.z) - this.safePos.z;
      this.scratchD.x = MathUtil.fromFixed(this.position.x);
      this.scratchD.y = MathUtil.fromFixed(this.position.y);
      this.scratchD.z = MathUtil.fromFixed(this.position.z);
      byte kind = 0;
      int progress = 0;

      // walk back along the incoming line until the ball is out of the cup
      while(progress < 1000) {
         // Each pass moves back a growing share of the offset to safePos: progress rises by 10 per
         // pass, so moves are 0, 1%, 2% and so on, and the loop ends after 100 passes.
         int backX = this.tempOffset.x * progress / 1000;
         int backZ = this.tempOffset.y * progress / 1000;
         this.scratchD.x -= backX;
         this.scratchD.z -= backZ;
         this.probe.offset.set(this.scratchD);
         this.world.mobile.screenD.findMesh(this.probe);
         this.scratchD.set(this.probe.offset);
         this.bounceNormal.set(this.probe.scale);
         if ((kind = this.probe.kind) == 8) {
            progress += 10;
            continue;
         }

         // Once off the kind 8 surface, the offset is rescaled by CourseWorld.scale against its
         // length and the point moves three more steps back before being stored in bounceTemp.
         int length = MathUtil.sqrt(this.tempOffset.x * this.tempOffset.x + this.tempOffset.y * this.tempOffset.y) >> 4;
         this.tempOffset.x = CourseWorld.scale(this.tempOffset.x, length, 4);
         this.tempOffset.y = CourseWorld.scale(this.tempOffset.y, length, 4);
         this.scratchD.x -= this.tempOffset.x * 3;
         this.scratchD.z -= this.tempOffset.y * 3;
         this.probe.offset.set(this.scratchD);
         this.world.mobile.screenD.findMesh(this.probe);
         this.scratchD.set(this.probe.offset);
         this.bounceNormal.set(this.probe.scale);
         kind = this.probe.kind;
         this.bounceTemp.set(this.scratchD);
         break;
      }

      // If every pass stayed on kind 8, bounceTemp keeps its earlier value.
      this.setShotBounce(this.bounceTemp, this.safePos, kind);
      this.position.set(this.bounceTemp);
      this.safePos.set(this.bounceTemp);
      this.restPos.set(this.bounceTemp);
      this.position.x = MathUtil.intToFixed(this.position.x);
      this.position.y = MathUtil.intToFixed(this.position.y);
      this.position.z = MathUtil.intToFixed(this.position.z);
      if (this.world.shotPhase != 1) {
         this.world.moveCamera(1, 0, 2, 0);
      }

      this.world.moveCamera(0, 0, 2, 0);
      this.world.showMessage(2, 0);
      this.impulse.x = 0;
      this.impulse.y = 0;
      this.impulse.z = 0;
      this.velocity.x = 0;
      this.velocity.y = 0;
      this.velocity.z = 0;
   }

   /**
    * Two phases: push point backward by step while any of eight samples around it lies on kind 0,
    * 8 or 9 (at most 15 passes), then snap it to the mesh and push it forward while it sits on
    * kind 3 (at most 20 passes).
    */
   private int resolveOverlap(Vec2 step, Vec3 point, int mode) {
      int backX = -step.x;
      int backZ = -step.y;
      int pushes = 0;
      int blocked;

      do {
         ++pushes;
         blocked = 0;

         // Samples lie on a ring whose radius is the step's length, rotated through eight
         // 45-degree turns.
         for(int angle = 0; angle < MathUtil.toQuarter(360); angle += MathUtil.toQuarter(45)) {
            int offsetX = MathUtil.cos(angle) * backX - MathUtil.sin(angle) * backZ >> 8;
            int offsetZ = MathUtil.sin(angle) * backX + MathUtil.cos(angle) * backZ >> 8;
            this.scratchD.x = point.x + offsetX;
            this.scratchD.z = point.z + offsetZ;
            this.scratchD.y = 0;
            this.probe.offset.set(this.scratchD);
            this.world.mobile.screenD.findMesh(this.probe);
            this.scratchD.set(this.probe.offset);
            this.bounceNormal.set(this.probe.scale);
            if (isTerminalState(this.probe.kind)) {
               ++blocked;
            }
         }

         if (blocked > 0) {
            point.x += -step.x;
            point.z += -step.y;
         }
      } while(blocked > 0 && pushes < 15);

      int settles = 0;
      byte kind;

      do {
         this.probe.offset.set(point);
         this.world.mobile.screenD.findMesh(this.probe);
         point.set(this.probe.offset);
         this.bounceNormal.set(this.probe.scale);
         if ((kind = this.probe.kind) == 3) {
            point.x += step.x;
            point.z += step.y;
         }

         ++settles;
      } while(kind == 3 && settles < 20);

      // Success only when both phases ended before their limits; the return value counts passes of
      // the first phase, so 1 means the point was clear at once.
      if (pushes < 15 && settles < 20) {
         this.hitWall = true;
      }

      return pushes;
   }

   /**
    * Puts the ball back at world.ballStart at rest and marks it out with state 8, which makes
    * canAct true.
    */
   private void onHazard() {
      this.world.sound.play((byte)11);
      this.position.x = MathUtil.intToFixed(this.world.ballStart.x);
      this.position.y = MathUtil.intToFixed(this.world.ballStart.y);
      this.position.z = MathUtil.intToFixed(this.world.ballStart.z);
      this.placeBallAtRest();
      this.setState((byte)8);
   }

   /**
    * Puts the ball back at restPos at state 0 without the camera or event side effects of
    * resetAfterOut.
    */
   public final void resetState() {
      this.hidden = false;
      this.state = 0;
      this.safePos.set(this.restPos);
      this.position.x = MathUtil.intToFixed(this.restPos.x);
      this.position.y = MathUtil.intToFixed(this.restPos.y);
      this.position.z = MathUtil.intToFixed(this.restPos.z);
      this.spin.x = 0;
      this.spin.y = 0;
      this.spinTimer = 0;
      this.aimOffset.y = 0;
      this.aimOffset.x = 0;
   }

   /**
    * Entering state 2 makes the current point the origin for sliding and copies the rebound into
    * velocity; entering state 7 restarts its timer.
    */
   private void setState(byte newState) {
      this.state = newState;
      switch(newState) {
      case 2:
         this.flightTime = 0;
         this.safePos.x = MathUtil.fromFixed(this.position.x);
         this.safePos.y = MathUtil.fromFixed(this.position.y);
         this.safePos.z = MathUtil.fromFixed(this.position.z);
         this.velocity.set(this.impulse);
         return;
      case 7:
         this.flightTime = 0;
         break;
      default:
         break;
      }

   }

   public final boolean canAct() {
      return this.state == 0 || this.isOutState();
   }

   /**
    * Picks ball and shadow frames by squared distance between two fixed-point points: in mode 0 a
    * distance of 100 gives 10000, which is not under 10000, so "b2" and "shad2" are used; mode 1
    * uses the tighter limits of 40, 80, 88 and 112 squared.
    */
   public final void setShadow(byte mode, Vec3 from, Vec3 to) {
      this.scratchD.x = MathUtil.fromFixed(to.x - from.x);
      this.scratchD.y = MathUtil.fromFixed(to.y - from.y);
      this.scratchD.z = MathUtil.fromFixed(to.z - from.z);
      int distanceSq = this.scratchD.x * this.scratchD.x + this.scratchD.y * this.scratchD.y + this.scratchD.z * this.scratchD.z;
      switch(mode) {
      case 0:
         if (distanceSq < 2000) {
            this.ballFrame.setFrame("b0");
            this.shadowFrame.setFrame("shad0");
            return;
         }

         if (distanceSq < 10000) {
            this.ballFrame.setFrame("b1");
            this.shadowFrame.setFrame("shad1");
            return;
         }

         if (distanceSq < 25000) {
            this.ballFrame.setFrame("b2");
            this.shadowFrame.setFrame("shad2");
            return;
         }

         if (distanceSq < 45000) {
            this.ballFrame.setFrame("b3");
            this.shadowFrame.setFrame("shad3");
            return;
         }

         this.ballFrame.setFrame("b4");
         this.shadowFrame.setFrame("shad4");
         return;
      case 1:
         if (distanceSq < 1600) {
            this.ballFrame.setFrame("b0");
            this.shadowFrame.setFrame("shad0");
            return;
         } else {
            if (distanceSq < 6400) {
               this.ballFrame.setFrame("b1");
               this.shadowFrame.setFrame("shad1");
               return;
            } else if (distanceSq < 7744) {
               this.ballFrame.setFrame("b2");
               this.shadowFrame.setFrame("shad2");
               return;
            } else {
               if (distanceSq < 12544) {
                  this.ballFrame.setFrame("b3");
                  this.shadowFrame.setFrame("shad3");
                  return;
               }

               this.ballFrame.setFrame("b4");
               this.shadowFrame.setFrame("shad4");
               return;
            }
         }
      default:
      }
   }

   /**
    * Projects the ball's position into screenOffset; during phase 14 the height is taken from
    * ballStart, shifted left by 4.
    */
   public final void updateShadow(Mobile mobile) {
      this.screenOffset.x = 0;
      this.screenOffset.y = 0;
      this.scratchD.set(this.position);
      if (this.world.getPhase() == 14) {
         this.scratchD.y = this.world.ballStart.y << 4;
      }

      mobile.screenD.projectEnd(this.scratchD, this.screenOffset);
   }

   /**
    * Preview for the aiming screen: only at rest does it recompute the landing estimate, impulse
    * and depth used by the trail; in other states it returns the last result.
    */
   public final Vec3 predictLanding(Bounds club, Vec2 aim, int angle, int strength) {
      if (this.state != 0) {
         return this.resultPos;
      } else {
         // distance here is already scaled by strength, so computeFlight gets full strength.
         int distance = club.selectBound(this.world.surfaceIndex) * strength / 100;
         this.resultPos.z = this.position.z + (aim.y * distance >> 4);
         this.resultPos.x = this.position.x + (aim.x * distance >> 4);
         this.resultPos.y = 0;
         this.impulse.set(this.computeFlight(club, aim, angle, 100, 100, distance, 0));
         this.depth = MathUtil.fixedToInt(this.impulse.y / -this.world.getGravity() * 1000);
         return this.resultPos;
      }
   }

   /**
    * Launch speed is distance scaled by two percents, e.g. 200 at strength 80 and power 90 gives
    * 160, then 144. Writes the gravity-scaled speed into club.x and returns scratchB, so callers
    * must copy the result.
    */
   private Vec3 computeFlight(Bounds club, Vec2 aim, int angle, int strength, int powerPercent, int distance, int lift) {
      int speed = distance * strength / 100 * powerPercent / 100;
      int gravity = this.world.getGravity();
      club.x = CourseWorld.scaleByGravity(speed, angle, gravity);
      int sin = MathUtil.sin(angle);
      int cos = MathUtil.cos(angle);
      // Vertical part is sin times speed plus lift; horizontal parts also carry cos and the aim
      // direction, hence the wider shift.
      this.scratchB.y = sin * (club.x + lift) >> 8;
      this.scratchB.z = aim.y * cos * (club.x + lift) >> 16;
      this.scratchB.x = aim.x * cos * (club.x + lift) >> 16;
      return this.scratchB;
   }

   /**
    * Sets up a putt: clears putt flags, decides whether the ball starts inside the cup circle, and
    * gives the ball its starting speed toward the hole. The path itself is built later, when
    * updateSwing sees lieType 0; silent skips the state change, the cup check and the event.
    */
   public final void startRoll(int percent, int strength, boolean silent) {
      Vec3 ball = new Vec3();
      Vec3 cup = new Vec3();
      this.flightTime = 0;
      this.swingTime = 0;
      this.shotKind = 0;
      this.lieType = 0;
      this.rolling = true;
      this.pendingShot = false;
      this.grounded = false;
      this.hidden = false;
      if (!silent) {
         this.setState((byte)4);
      }

      int rollPower = strength * percent / 100;
      cup.set(this.world.getCupPosition());
      ball.x = MathUtil.fromFixed(this.position.x);
      ball.y = MathUtil.fromFixed(this.position.y);
      ball.z = MathUtil.fromFixed(this.position.z);
      if ((cup.x - ball.x) * (cup.x - ball.x) + (cup.z - ball.z) * (cup.z - ball.z) < 576 && !silent) {
         this.lieType = 3;
      }

      // Roll distance is the integer root of the putt power, raised to at least 24 unless the ball
      // is near the cup; power 400 gives 20, which is raised to 24.
      int rollDistance = MathUtil.intSqrt(rollPower);
      if (rollDistance < 24 && this.lieType != 3) {
         rollDistance = 24;
      }

      // Starting speed from the roll distance; for 24, 24*2*18 is 864, whose integer root near 29
      // shifted left 2 gives about 116.
      int startSpeed = MathUtil.intSqrt(rollDistance * 2 * 18) << 2;
      ShortVec3 toHole = new ShortVec3();
      toHole.x = (short)(this.world.holePos.x - this.position.x);
      toHole.z = (short)(this.world.holePos.z - this.position.z);
      // If the hole offset has zero length, pinLocation keeps its previous direction.
      if (normalize(this.pinLocation, toHole) != null) {
         this.pinLocation.x = this.pinLocation.x << 4;
         this.pinLocation.z = this.pinLocation.z << 4;
      }
      this.velocity.x = this.pinLocation.x * startSpeed >> 8;
      this.velocity.y = 0;
      this.velocity.z = this.pinLocation.z * startSpeed >> 8;
      // A 32nd of the distance per step, so simulateRoll can walk the putt within the 32-slot
      // path.
      this.maxStep = MathUtil.intToFixed(rollDistance) / 32;
      if (!silent) {
         this.world.triggerEvent((byte)14);
      }

      this.clearPath();
   }

   /**
    * Steps the ball forward from start in maxStep increments, updating speed from slope and
    * friction by an energy balance, and records each step as a waypoint. It stops when the ball
    * would halt, reverses, or 31 waypoints are written.
    */
   public final void simulateRoll(Mobile mobile, Vec3 start) {
      Vec3 point = new Vec3();
      Vec3 step = new Vec3();
      Vec3 slope = new Vec3();
      ShortVec3 surfaceNormal = new ShortVec3();
      Vec3 sample = new Vec3();
      Vec3 previousVelocity = new Vec3();
      int steps = 0;
      sample.x = MathUtil.fromFixed(start.x);
      sample.y = MathUtil.fromFixed(start.y);
      sample.z = MathUtil.fromFixed(start.z);
      this.probe.offset.set(sample);
      mobile.screenD.findMesh(this.probe);
      sample.set(this.probe.offset);
      surfaceNormal.set(this.probe.scale);
      this.resultType = this.probe.kind;
      this.swingTime = 0;
      point.set(start);
      // The first waypoint is the start with duration 0, so followPath's interpolation has a
      // previous point for step one.
      this.path[this.pathCount].from.set(this.velocity);
      this.path[this.pathCount].to.set(point);
      this.path[this.pathCount].index = 0;
      ++this.pathCount;
      ++steps;
      int speedSq = this.velocity.x * this.velocity.x + this.velocity.y * this.velocity.y + this.velocity.z * this.velocity.z;
      int speed = MathUtil.intSqrt(speedSq);
      if (this.clubDistance[this.surfaceType] == 0) {
         return;
      }

      if (this.maxStep == 0) {
         return;
      }

      // Each pass moves one fixed-length step along the current velocity, so the distance covered
      // is fixed and only the time per step changes.
      while(speedSq > 0) {
         step.x = this.maxStep * this.velocity.x / speed;
         step.y = this.maxStep * this.velocity.y / speed;
         step.z = this.maxStep * this.velocity.z / speed;
         point.x += step.x;
         point.y += step.y;
         point.z += step.z;
         sample.x = MathUtil.fromFixed(point.x);
         sample.y = MathUtil.fromFixed(point.y);
         sample.z = MathUtil.fromFixed(point.z);
         this.probe.offset.set(sample);
         mobile.screenD.findMesh(this.probe);
         sample.set(this.probe.offset);
         surfaceNormal.set(this.probe.scale);
         this.resultType = this.probe.kind;
         // Kind 3 ground takes the grid-based normal; other ground takes its height and normal
         // from the mesh.
         if (this.resultType == 3) {
            this.rolling = true;
         } else {
            this.rolling = false;
         }

         if (!this.rolling) {
            point.y = sample.y;
            point.y = MathUtil.intToFixed(point.y);
         }

         previousVelocity.set(this.velocity);
         ShortVec3 groundNormal = new ShortVec3();
         Vec3 unitNormal = new Vec3();
         Vec3 gravity = new Vec3();
         Vec3 side = new Vec3();
         Vec3 cupPos = new Vec3();
         Vec3 at = new Vec3();
         at.set(point);
         at.x = MathUtil.fromFixed(at.x);
         at.y = MathUtil.fromFixed(at.y);
         at.z = MathUtil.fromFixed(at.z);
         gravity.x = 0;
         gravity.y = -70;
         gravity.z = 0;
         if (this.rolling) {
            // on the green the normal comes from the four height cells around the ball
            cupPos.set(this.world.getCupPosition());
            mobile.screenD.grid.sampleCells(at, cupPos, this.hazards);
            Vec3 center = new Vec3();
            Vec3 corner0 = new Vec3();
            Vec3 corner1 = new Vec3();
            Vec3 corner2 = new Vec3();
            Vec3 corner3 = new Vec3();
            Vec3 faceNormal = new Vec3();
            // Center height is the lower of the two diagonal averages of the four cells.
            int height02 = (this.hazards[0].height + this.hazards[2].height) / 2;
            int height13 = (this.hazards[1].height + this.hazards[3].height) / 2;
            if (height02 != height13 && height02 > height13) {
               center.y = height13;
            } else {
               center.y = height02;
            }

            Vec3 cellOrigin = new Vec3();
            cellOrigin.set(this.world.getCupPosition());
            // Converts each cell's row and column to world coordinates around the cup, 32 units
            // per cell with 11 as the center index.
            this.hazards[0].worldX = cellOrigin.x + (this.hazards[0].col - 11 << 5);
            this.hazards[0].worldZ = cellOrigin.z + (this.hazards[0].row - 11 << 5);
            this.hazards[1].worldX = cellOrigin.x + (this.hazards[1].col - 11 << 5);
            this.hazards[1].worldZ = cellOrigin.z + (this.hazards[1].row - 11 << 5);
            this.hazards[2].worldX = cellOrigin.x + (this.hazards[2].col - 11 << 5);
            this.hazards[2].worldZ = cellOrigin.z + (this.hazards[2].row - 11 << 5);
            this.hazards[3].worldX = cellOrigin.x + (this.hazards[3].col - 11 << 5);
            this.hazards[3].worldZ = cellOrigin.z + (this.hazards[3].row - 11 << 5);
            center.x = (this.hazards[0].worldX + this.hazards[2].worldX) / 2;
            center.z = (this.hazards[0].worldZ + this.hazards[2].worldZ) / 2;
            int diagAX = this.hazards[2].worldX - this.hazards[0].worldX;
            int diagAY = this.hazards[2].height - this.hazards[0].height;
            int diagAZ = this.hazards[2].worldZ - this.hazards[0].worldZ;
            int diagBX = this.hazards[3].worldX - this.hazards[1].worldX;
            int diagBY = this.hazards[3].height - this.hazards[1].height;
            int diagBZ = this.hazards[3].worldZ - this.hazards[1].worldZ;
            // Signs of the projections onto the two diagonals pick which of four triangles around
            // the center holds the ball; that triangle's two corner vectors give the face normal.
            int sideA = diagAX * (at.x - this.hazards[0].worldX) + diagAY * (at.y - this.hazards[0].height) + diagAZ * (at.z - this.hazards[0].worldZ);
            int sideB = diagBX * (at.x - this.hazards[1].worldX) + diagBY * (at.y - this.hazards[1].height) + diagBZ * (at.z - this.hazards[1].worldZ);
            corner0.x = this.hazards[0].worldX - center.x;
            corner0.y = this.hazards[0].height - center.y;
            corner0.z = this.hazards[0].worldZ - center.z;
            corner1.x = this.hazards[1].worldX - center.x;
            corner1.y = this.hazards[1].height - center.y;
            corner1.z = this.hazards[1].worldZ - center.z;
            corner2.x = this.hazards[2].worldX - center.x;
            corner2.y = this.hazards[2].height - center.y;
            corner2.z = this.hazards[2].worldZ - center.z;
            corner3.x = this.hazards[3].worldX - center.x;
            corner3.y = this.hazards[3].height - center.y;
            corner3.z = this.hazards[3].worldZ - center.z;
            if (sideA > 0) {
               if (sideB > 0) {
                  cross(faceNormal, corner3, corner2);
               } else {
                  cross(faceNormal, corner0, corner3);
               }
            } else if (sideB > 0) {
               cross(faceNormal, corner2, corner1);
            } else {
               cross(faceNormal, corner1, corner0);
            }

            groundNormal.x = (short)faceNormal.x;
            groundNormal.y = (short)faceNormal.y;
            groundNormal.z = (short)faceNormal.z;
         } else {
            this.probe.offset.set(at);
            mobile.screenD.findMesh(this.probe);
            at.set(this.probe.offset);
            groundNormal.set(this.probe.scale);
            this.surfaceType = this.probe.kind;
         }

         if (this.rolling) {
            normalize(unitNormal, groundNormal);
         } else {
            unitNormal.x = groundNormal.x;
            unitNormal.y = groundNormal.y;
            unitNormal.z = groundNormal.z;
         }

         // The normal is added to velocity only when it changes, giving one nudge per change in
         // ground tilt; a flat normal with y of 256 just zeroes vertical speed.
         if (!this.lastRest.sameAs(unitNormal)) {
            this.lastRest.set(unitNormal);
            if (unitNormal.y == 256) {
               this.velocity.y = 0;
            } else {
               Vec3 tilt = new Vec3();
               tilt.x = unitNormal.x;
               tilt.y = unitNormal.y;
               tilt.z = unitNormal.z;
               this.velocity.x += tilt.x;
               this.velocity.y += tilt.y;
               this.velocity.z += tilt.z;
            }
         }

         // downhill direction: (normal x gravity) x normal
         cross(side, unitNormal, gravity);
         cross(slope, side, unitNormal);
         slope.x >>= 8;
         slope.y >>= 8;
         slope.z >>= 8;
         int friction;
         if (this.resultType == 3) {
            friction = MathUtil.intToFixed(MathUtil.toFixed(18));
         } else {
            friction = MathUtil.intToFixed(MathUtil.toFixed(this.clubDistance[this.surfaceType]));
         }

         int frictionX = friction * this.velocity.x / speed;
         int frictionY = friction * this.velocity.y / speed;
         int frictionZ = friction * this.velocity.z / speed;
         // Moving downhill flips the slope term negative, so below it adds speed instead of
         // removing it.
         int along = this.velocity.x * slope.x + this.velocity.y * slope.y + this.velocity.z * slope.z;
         int slopeLength = MathUtil.intSqrt(slope.x * slope.x + slope.y * slope.y + slope.z * slope.z);
         if (along > 0) {
            slopeLength = -slopeLength;
         }

         int afterFriction;
         int afterSlope;
         // New squared speed = old squared speed minus twice friction times step minus twice slope
         // times step; if either stage reaches zero the ball stops inside this step, and no
         // waypoint is added.
         if ((afterFriction = speedSq - 2 * (friction * this.maxStep)) <= 0 || (afterSlope = afterFriction - 2 * (slopeLength * this.maxStep)) <= 0) {
            break;
         }

         int nextSpeed = MathUtil.intSqrt(afterSlope);
         // Step time is distance over average speed, 2*step/(v0+v1), scaled by 1024; the shifts by
         // 10 below undo that scale.
         int duration = (2 * this.maxStep << 10) / (speed + nextSpeed);
         this.swingTime += duration;
         int slopeX = slope.x * duration >> 10;
         int slopeY = slope.y * duration >> 10;
         int slopeZ = slope.z * duration >> 10;
         int dragX = frictionX * duration >> 10;
         int dragY = frictionY * duration >> 10;
         int dragZ = frictionZ * duration >> 10;
         this.velocity.x = this.velocity.x + (slopeX - dragX);
         this.velocity.y = this.velocity.y + (slopeY - dragY);
         this.velocity.z = this.velocity.z + (slopeZ - dragZ);
         speed = MathUtil.intSqrt(speedSq = this.velocity.x * this.velocity.x + this.velocity.y * this.velocity.y + this.velocity.z * this.velocity.z);
         // A negative dot product with the previous velocity means the ball turned back, so the
         // path ends; the 31-step cap keeps the path within its array.
         if (previousVelocity.x * this.velocity.x + previousVelocity.y * this.velocity.y + previousVelocity.z * this.velocity.z < 0 || steps >= 31) {
            break;
         }

         this.path[this.pathCount].from.set(this.velocity);
         this.path[this.pathCount].to.set(point);
         // Durations are doubled, matching updateSwing advancing swingTime at a quarter of the
         // frame delta.
         this.path[this.pathCount].index = duration << 1;
         ++this.pathCount;
         ++steps;
      }

      // Marks the ball as on kind 3 ground after the simulation.
      this.surfaceType = 3;
   }

   /**
    * Advances the putt by one frame according to lieType and returns the current waypoint index.
    */
   private int updateSwing(Mobile mobile) {
      int progress = 0;
      switch(this.lieType) {
      case 0: {
         Vec3 start = new Vec3();
         start.set(this.position);
         this.simulateRoll(mobile, start);
         this.swingTime = 0;
         this.lieType = 1;
         break;
      }
      case 1: {
         this.ballFrame.update(GameEvents.frameDelta);
         int delta = GameEvents.frameDelta;
         // Putt time runs at a quarter of the frame delta.
         this.swingTime += delta >> 2;
         boolean moving = this.followPath(mobile, this.swingTime, this.velocity, this.position, 0);
         progress = this.pathIndex;
         if (!this.grounded) {
            this.checkCupApproach();
         }

         // Once the path is used up: on kinds 0, 3, 8 and 9, or after a cup result, the ball
         // settles; otherwise a third of its velocity becomes a bounce impulse and it slides on in
         // state 2.
         if (!moving) {
            this.scratchA.x = MathUtil.fromFixed(this.position.x);
            this.scratchA.y = MathUtil.fromFixed(this.position.y);
            this.scratchA.z = MathUtil.fromFixed(this.position.z);
            switch(this.resultType) {
            case 0:
            case 3:
            case 8:
            case 9:
               this.settleOnGround();
               break;
            default:
               if (this.shotKind != 0) {
                  this.settleOnGround();
                  break;
               }

               this.impulse.x = this.velocity.x / 3;
               this.impulse.y = this.velocity.y / 3;
               this.impulse.z = this.velocity.z / 3;
               this.setState((byte)2);
               break;
            }
         }
         break;
      }
      // A putt that started inside the cup circle checks the cup first; the check may reset
      // lieType to 0 to re-simulate, otherwise replay continues in lieType 1.
      case 3:
         this.checkCupApproach();
         if (this.lieType == 3) {
            this.lieType = 1;
         }
         break;
      default:
         break;
      }

      return progress;
   }

   /**
    * Finds the waypoint whose running total of durations first exceeds time and interpolates the
    * position linearly inside that segment. With durations 0, 40 and 40 and time 60, the third
    * entry is chosen with start 40, giving a point halfway between the second and third waypoints.
    * Returns false once the path is finished.
    */
   public final boolean followPath(Mobile mobile, int time, Vec3 velocityOut, Vec3 positionOut, int flags) {
      int segmentEnd = 0;
      int segmentStart = 0;
      this.pathIndex = 0;
      int segment = 32;
      Vec3 previous = new Vec3();
      Vec3 current = new Vec3();
      int count = this.pathCount;

      int i;
      for(i = 0; i < count; ++i) {
         segmentStart = segmentEnd;
         if ((segmentEnd += this.path[i].index) > time) {
            segment = i;
            break;
         }
      }

      if (i != count) {
         // A first entry with nonzero duration has no predecessor, so the ball sits on its point.
         if (segment == 0) {
            positionOut.set(this.path[segment].to);
            velocityOut.set(this.path[segment].from);
         } else {
            velocityOut.set(this.path[segment].from);
            current.set(this.path[segment].to);
            previous.set(this.path[segment - 1].to);
            positionOut.x = previous.x + (current.x - previous.x) * (time - segmentStart) / (segmentEnd - segmentStart);
            positionOut.y = previous.y + (current.y - previous.y) * (time - segmentStart) / (segmentEnd - segmentStart);
            positionOut.z = previous.z + (current.z - previous.z) * (time - segmentStart) / (segmentEnd - segmentStart);
            this.pathIndex = i;
         }
      } else {
         if (count == 0) {
            return false;
         }

         // A path of one entry (the start only) means the simulation stopped at once.
         if (count == 1) {
            positionOut.set(this.path[0].to);
            velocityOut.set(this.path[0].from);
            return false;
         }

         int last = count - 1;
         // An active last entry is set only by rollStraight for a fast ball passing the cup;
         // replay continues by simulating a fresh roll from that point.
         if (!this.path[last].active) {
            return false;
         }

         positionOut.set(this.path[last].to);
         this.clearPath();
         Vec3 restart = new Vec3();
         restart.set(positionOut);
         this.simulateRoll(mobile, restart);
         this.swingTime = 0;
      }

      return true;
   }

   /**
    * Scales a short vector to unit length with MathUtil.toUnit; returns null for a zero-length
    * vector or null input, leaving out unchanged.
    */
   private static Vec3 normalize(Vec3 out, ShortVec3 vector) {
      if (out != null && vector != null) {
         int length = MathUtil.intSqrt(vector.x * vector.x + vector.y * vector.y + vector.z * vector.z);
         if (length == 0) {
            return null;
         }

         out.x = MathUtil.toUnit(vector.x) / length;
         out.y = MathUtil.toUnit(vector.y) / length;
         out.z = MathUtil.toUnit(vector.z) / length;
         return out;
      }

      return null;
   }

   private static Vec3 cross(Vec3 out, Vec3 left, Vec3 right) {
      if (out != null && left != null && right != null) {
         out.x = left.y * right.z - left.z * right.y;
         out.y = left.z * right.x - left.x * right.z;
         out.z = left.x * right.y - left.y * right.x;
         return out;
      }

      return null;
   }

   /**
    * Within 24 units of the cup (576 is 24 squared), intersects the travel line with that circle
    * by solving a·s² + b·s + c = 0 along the velocity. A chord under 40 units only grazes the
    * circle; otherwise it enters state 5 and picks a straight run or a curve from how far the cup
    * lies from the line and how fast the ball moves.
    */
   private void checkCupApproach() {
      Vec3 cup = new Vec3();
      Vec3 ball = new Vec3();
      cup.set(this.world.getCupPosition());
      ball.x = MathUtil.fromFixed(this.position.x);
      ball.y = MathUtil.fromFixed(this.position.y);
      ball.z = MathUtil.fromFixed(this.position.z);
      if ((cup.x - ball.x) * (cup.x - ball.x) + (cup.z - ball.z) * (cup.z - ball.z) < 576) {
         int dirX = MathUtil.fromFixed(this.velocity.x);
         int dirZ = MathUtil.fromFixed(this.velocity.z);
         int quadA = dirX * dirX + dirZ * dirZ;
         // Keeps the divisor nonzero when velocity is zero.
         if (quadA == 0) {
            quadA = 1;
         }

         // intersect the travel line with the circle around the cup
         int quadB = 2 * (dirX * (ball.x - cup.x) + dirZ * (ball.z - cup.z));
         int quadC = (ball.x - cup.x) * (ball.x - cup.x) + (ball.z - cup.z) * (ball.z - cup.z) - 576;
         // The smaller root gives the entry point and the larger root the exit point.
         int entryX = ball.x + dirX * (-quadB - MathUtil.intSqrt(quadB * quadB - quadA * 4 * quadC)) / (quadA * 2);
         int entryZ = ball.z + dirZ * (-quadB - MathUtil.intSqrt(quadB * quadB - quadA * 4 * quadC)) / (quadA * 2);
         int exitX = ball.x + dirX * (-quadB + MathUtil.intSqrt(quadB * quadB - quadA * 4 * quadC)) / (quadA * 2);
         int exitZ = ball.z + dirZ * (-quadB + MathUtil.intSqrt(quadB * quadB - quadA * 4 * quadC)) / (quadA * 2);
         // Chord under 40 (1600 is 40 squared) means a grazing pass: the cup test stops for this
         // path, and a putt that started in the circle is re-simulated.
         if ((entryX - exitX) * (entryX - exitX) + (entryZ - exitZ) * (entryZ - exitZ) < 1600) {
            this.grounded = true;
            if (this.lieType == 3) {
               this.lieType = 0;
            }

            return;
         }

         this.setState((byte)5);
         this.grounded = true;
         // Two-dimensional cross product of the direction with the cup and ball positions; its
         // square over the squared direction length measures the cup's offset from the line of
         // travel.
         int crossTerm = MathUtil.intToFixed(dirZ * cup.x) - MathUtil.intToFixed(cup.z * dirX)
               + MathUtil.intToFixed(dirX * ball.z) - MathUtil.intToFixed(dirZ * ball.x);
         int offsetSq = crossTerm * crossTerm / (dirZ * dirZ + dirX * dirX);
         int speed = MathUtil.intSqrt(quadA);
         // Offset up to 484 (22 squared) is near the center: a putt from inside the circle or a
         // ball at speed 105 or more curves, a slower ball runs straight; a larger offset always
         // runs straight.
         if (offsetSq <= 484) {
            if (this.lieType == 3) {
               this.curveAroundCup(entryX, exitX, entryZ, exitZ, speed, offsetSq);
               return;
            }

            if (speed < 105) {
               this.rollStraight(dirX, dirZ, entryX, entryZ, speed);
               return;
            }

            this.curveAroundCup(entryX, exitX, entryZ, exitZ, speed, offsetSq);
            return;
         }

         this.rollStraight(dirX, dirZ, entryX, entryZ, speed);
      }
   }

   /**
    * Fills the path with 31 waypoints on a straight line along (dirX, dirZ) at cup height,
    * starting from the ball for a putt from inside the circle, otherwise from the entry point
    * where the ball is moved.
    */
   private void rollStraight(int dirX, int dirZ, int entryX, int entryZ, int speed) {
      Vec3 cup = new Vec3();
      Vec3 origin = new Vec3();
      cup.set(this.world.getCupPosition());
      int stepLength;
      if (this.lieType == 3) {
         Vec3 ball = new Vec3();
         cup.set(this.world.getCupPosition());
         ball.x = MathUtil.fromFixed(this.position.x);
         ball.y = MathUtil.fromFixed(this.position.y);
         ball.z = MathUtil.fromFixed(this.position.z);
         int distance;
         // Run length is 48 units above speed 118; otherwise 20 units scaled by speed/118 (30 for
         // speeds 105 to 117 outside lieType 3), so speed 59 gives 10 units.
         if (speed > 118) {
            distance = MathUtil.intToFixed(48);
         } else {
            distance = MathUtil.intToFixed(20) * speed / 118;
         }

         origin.x = this.position.x;
         origin.y = MathUtil.intToFixed(cup.y);
         origin.z = this.position.z;
         stepLength = distance / 32;
         this.clearPath();
      } else {
         int distance;
         if (speed < 118) {
            if (speed < 105) {
               distance = MathUtil.intToFixed(20) * speed / 118;
            } else {
               distance = MathUtil.intToFixed(30) * speed / 118;
            }
         } else {
            distance = MathUtil.intToFixed(48);
         }

         this.swingTime = 0;
         this.position.x = MathUtil.intToFixed(entryX);
         this.position.y = MathUtil.intToFixed(cup.y);
         this.position.z = MathUtil.intToFixed(entryZ);
         this.clearPath();
         stepLength = distance / 32;
         origin.x = MathUtil.intToFixed(entryX);
         origin.y = MathUtil.intToFixed(cup.y);
         origin.z = MathUtil.intToFixed(entryZ);
      }

      for(int step = 1; step < 32; ++step) {
         Vec3 point = new Vec3();
         // Direction is divided by speed, which is the length of the direction passed in by
         // checkCupApproach.
         point.x = origin.x + stepLength * step * dirX / speed;
         point.y = origin.y;
         point.z = origin.z + stepLength * step * dirZ / speed;
         // Faster balls get shorter waypoint durations; the slowest band also adds step/3, so late
         // steps last longer.
         if (speed > 170) {
            this.path[this.pathCount].index = stepLength * 1000 / (speed << 4);
         } else if (speed > 118) {
            this.path[this.pathCount].index = stepLength * 2000 / (speed << 4);
         } else {
            this.path[this.pathCount].index = stepLength * 3000 / (speed << 4) + step / 3;
         }

         // On the last waypoint a fast ball keeps going: the entry is marked active so followPath
         // re-simulates from it, and velocity drops by 59/speed. A slow ball stops, with shotKind
         // 3 if it ends within 24 units of the cup, else 4.
         if (step == 31) {
            if (speed > 118) {
               this.path[this.pathCount].active = true;
               this.shotKind = 4;
               this.velocity.x = this.velocity.x * (speed - 59) / speed;
               this.velocity.z = this.velocity.z * (speed - 59) / speed;
            } else {
               Vec3 end = new Vec3();
               end.x = MathUtil.fromFixed(point.x);
               end.y = MathUtil.fromFixed(point.y);
               end.z = MathUtil.fromFixed(point.z);
               this.shotKind = 3;
               if (CourseWorld.distanceSq(end, this.world.getCupPosition()) > 576) {
                  this.shotKind = 4;
               }
            }
         }

         this.path[this.pathCount].from.set(this.velocity);
         this.path[this.pathCount].to.set(point);
         ++this.pathCount;
      }

   }

   /**
    * Builds a putt that bends near the cup: straight waypoints along the current planar velocity,
    * then 16 Bezier points toward the cup or around it. shotKind 2 means the ball lips around;
    * shotKind 1 means it drops to the cup.
    */
   private void curveAroundCup(int entryX, int exitX, int entryZ, int exitZ, int speed, int offsetSq) {
      Vec3 cup = new Vec3();
      Vec3 origin = new Vec3();
      cup.set(this.world.getCupPosition());
      this.clearPath();
      this.swingTime = 0;
      Vec3 point = new Vec3();
      this.shotKind = 2;
      int stepLength;
      if (this.lieType == 3) {
         Vec3 ball = new Vec3();
         cup.set(this.world.getCupPosition());
         ball.x = MathUtil.fromFixed(this.position.x);
         ball.y = MathUtil.fromFixed(this.position.y);
         ball.z = MathUtil.fromFixed(this.position.z);
         // From inside the circle the straight run covers the distance to the cup in 16 steps;
         // otherwise the ball is moved to the entry point and steps are 24/16 units.
         stepLength = MathUtil.intToFixed(MathUtil.intSqrt((cup.x - ball.x) * (cup.x - ball.x)
               + (cup.z - ball.z) * (cup.z - ball.z))) / 16;
         origin.x = this.position.x;
         origin.y = MathUtil.intToFixed(cup.y);
         origin.z = this.position.z;
      } else {
         this.position.x = MathUtil.intToFixed(entryX);
         this.position.y = MathUtil.intToFixed(cup.y);
         this.position.z = MathUtil.intToFixed(entryZ);
         stepLength = MathUtil.intToFixed(24) / 16;
         origin.x = MathUtil.intToFixed(entryX);
         origin.y = MathUtil.intToFixed(cup.y);
         origin.z = MathUtil.intToFixed(entryZ);
      }

      int planarSpeed = MathUtil.intSqrt(this.velocity.x * this.velocity.x + this.velocity.z * this.velocity.z);
      // Above speed 125 the straight run has 16 waypoints, below it 15; waypoint duration depends
      // on the speed band.
      if (speed > 170) {
         for(int i = 0; i < 16; ++i) {
            point.x = origin.x + stepLength * (i + 1) * this.velocity.x / planarSpeed;
            point.y = origin.y;
            point.z = origin.z + stepLength * (i + 1) * this.velocity.z / planarSpeed;
            this.path[this.pathCount].to.set(point);
            this.path[this.pathCount].index = stepLength * 800 / (speed << 4);
            ++this.pathCount;
         }
      } else if (speed > 125) {
         for(int i = 0; i < 16; ++i) {
            point.x = origin.x + stepLength * (i + 1) * this.velocity.x / planarSpeed;
            point.y = origin.y;
            point.z = origin.z + stepLength * (i + 1) * this.velocity.z / planarSpeed;
            this.path[this.pathCount].to.set(point);
            this.path[this.pathCount].index = stepLength * 1600 / (speed << 4);
            ++this.pathCount;
         }
      } else if (speed > 112) {
         for(int i = 1; i < 16; ++i) {
            point.x = origin.x + stepLength * i * this.velocity.x / planarSpeed;
            point.y = origin.y;
            point.z = origin.z + stepLength * i * this.velocity.z / planarSpeed;
            this.path[this.pathCount].to.set(point);
            this.path[this.pathCount].index = stepLength * 1400 / (speed << 4);
            ++this.pathCount;
         }
      } else {
         for(int i = 1; i < 16; ++i) {
            point.x = origin.x + stepLength * i * this.velocity.x / planarSpeed;
            point.y = origin.y;
            point.z = origin.z + stepLength * i * this.velocity.z / planarSpeed;
            this.path[this.pathCount].to.set(point);
            this.path[this.pathCount].index = stepLength * 1600 / (speed << 4);
            ++this.pathCount;
         }
      }

      Vec3[] controls = new Vec3[5];

      for(int i = 0; i < 5; ++i) {
         controls[i] = new Vec3();
      }

      Vec3 exit = new Vec3();
      Vec3 bendA = new Vec3();
      Vec3 bendB = new Vec3();
      Vec3 across = new Vec3();
      Vec3 armA = new Vec3();
      Vec3 armB = new Vec3();
      exit.x = exitX;
      exit.y = cup.y;
      exit.z = exitZ;
      Vec3 half = new Vec3();
      new Vec3();
      Vec3 pivot = new Vec3();
      Vec3 pivotHalf = new Vec3();
      Vec3 mid = new Vec3();
      // mid is the chord midpoint and half runs from exit to mid; a fast ball gets a pivot near
      // the exit that shrinks as speed rises above 125, a slower one is marked to drop with its
      // pivot moved past the midpoint.
      mid.x = (entryX + exitX) / 2;
      mid.z = (entryZ + exitZ) / 2;
      half.x = mid.x - exit.x;
      half.z = mid.z - exit.z;
      if (speed > 125) {
         int halfX = half.x * 10 / 20;
         int halfZ = half.z * 10 / 20;
         int pivotX = (halfX << 1) * 125 / speed;
         int pivotZ = (halfZ << 1) * 125 / speed;
         pivot.x = exit.x + pivotX;
         pivot.z = exit.z + pivotZ;
         pivotHalf.x = exit.x + pivotX / 2;
         pivotHalf.z = exit.z + pivotZ / 2;
      } else {
         this.shotKind = 1;
         pivot.x = mid.x - half.x * 3 * 18 / MathUtil.intToFixed(24);
         pivot.z = mid.z - half.z * 3 * 18 / MathUtil.intToFixed(24);
      }

      across.x = -exit.z + mid.x + mid.z;
      across.y = cup.y;
      across.z = exit.x + mid.z - mid.x;
      int normalX = (-exit.z << 2) + (entryZ + exitZ << 2) / 2;
      int normalZ = (exit.x << 2) - (entryX + exitX << 2) / 2;
      int sideDot;
      // sideDot's sign tells on which side of the exit point the cup lies, and the bend points are
      // set on the matching side; this applies only when the offset exceeds 121 (11 squared).
      if ((sideDot = normalX * (cup.x - exit.x) + 0 * (cup.y - exit.y) + normalZ * (cup.z - exit.z)) > 0 && offsetSq > 121) {
         bendA.x = -pivot.z + (entryX + exitX) / 2 + (entryZ + exitZ) / 2;
         bendA.y = cup.y;
         bendA.z = pivot.x + (entryZ + exitZ) / 2 - (entryX + exitX) / 2;
         bendB.x = -pivotHalf.z + (entryX + exitX) / 2 + (entryZ + exitZ) / 2;
         bendB.y = cup.y;
         bendB.z = pivotHalf.x + (entryZ + exitZ) / 2 - (entryX + exitX) / 2;
      } else if (sideDot < 0 && offsetSq > 121) {
         bendA.x = pivot.z + (entryX + exitX) / 2 - (entryZ + exitZ) / 2;
         bendA.y = cup.y;
         bendA.z = -pivot.x + (entryZ + exitZ) / 2 + (entryX + exitX) / 2;
         bendB.x = pivotHalf.z + (entryX + exitX) / 2 - (entryZ + exitZ) / 2;
         bendB.y = cup.y;
         bendB.z = -pivotHalf.x + (entryZ + exitZ) / 2 + (entryX + exitX) / 2;
      } else if (sideDot == 0 || offsetSq <= 121) {
         if (speed > 170) {
            this.rollStraight(MathUtil.fromFixed(this.velocity.x), MathUtil.fromFixed(this.velocity.z), entryX, entryZ, speed);
            return;
         }

         if (speed > 155) {
            bendA.x = exit.x;
            bendA.y = cup.y;
            bendA.z = exit.z;
            bendB.x = pivotHalf.x;
            bendB.y = cup.y;
            bendB.z = pivotHalf.z;
         } else {
            this.shotKind = 1;
            pivot.x = mid.x - half.x * 3 * 18 / MathUtil.intToFixed(24);
            pivot.z = mid.z - half.z * 3 * 18 / MathUtil.intToFixed(24);
            bendA.x = cup.x;
            bendA.z = cup.z;
            bendA.y = cup.y;
         }
      }

      armA.x = bendA.x - pivot.x;
      armA.y = 0;
      armA.z = bendA.z - pivot.z;
      armB.x = bendB.x - pivot.x;
      armB.y = 0;
      armB.z = bendB.z - pivot.z;
      // Control points: the first is the last straight waypoint and the rest come from the pivot
      // and bend points, converted to fixed-point at cup height.
      controls[0].x = point.x;
      controls[0].y = MathUtil.intToFixed(cup.y);
      controls[0].z = point.z;
      controls[1].x = MathUtil.intToFixed(pivot.x + armA.x * 10 / 20);
      controls[1].y = MathUtil.intToFixed(cup.y);
      controls[1].z = MathUtil.intToFixed(pivot.z + armA.z * 10 / 20);
      // A drop uses five control points ending in the cup: for speed above 112 they bend about the
      // pivot, and slower balls get evenly spaced points on the straight line from the last
      // waypoint to the cup.
      if (this.shotKind == 1) {
         if (speed > 112) {
            controls[1].x = MathUtil.intToFixed(pivot.x + armA.x * 5 / 12);
            controls[1].y = MathUtil.intToFixed(cup.y);
            controls[1].z = MathUtil.intToFixed(pivot.z + armA.z * 5 / 12);
            controls[2].x = MathUtil.intToFixed(pivot.x + (armA.x << 2) / 5);
            controls[2].y = MathUtil.intToFixed(cup.y);
            controls[2].z = MathUtil.intToFixed(pivot.z + (armA.z << 2) / 5);
            controls[3].x = -controls[1].x + 2 * MathUtil.intToFixed(cup.x);
            controls[3].y = MathUtil.intToFixed(cup.y);
            controls[3].z = -controls[1].z + 2 * MathUtil.intToFixed(cup.z);
            controls[3].x = (controls[3].x + MathUtil.intToFixed(cup.x)) / 2;
            controls[3].z = (controls[3].z + MathUtil.intToFixed(cup.z)) / 2;
            controls[4].x = MathUtil.intToFixed(cup.x);
            controls[4].y = MathUtil.intToFixed(cup.y);
            controls[4].z = MathUtil.intToFixed(cup.z);
         } else {
            int toCupX = MathUtil.intToFixed(cup.x) - point.x;
            int toCupZ = MathUtil.intToFixed(cup.z) - point.z;
            controls[1].x = point.x + toCupX / 4;
            controls[1].y = MathUtil.intToFixed(cup.y);
            controls[1].z = point.z + toCupZ / 4;
            controls[2].x = point.x + (toCupX << 1) / 4;
            controls[2].y = MathUtil.intToFixed(cup.y);
            controls[2].z = point.z + (toCupZ << 1) / 4;
            controls[3].x = point.x + toCupX * 3 / 4;
            controls[3].y = MathUtil.intToFixed(cup.y);
            controls[3].z = point.z + toCupZ * 3 / 4;
            controls[4].x = MathUtil.intToFixed(cup.x);
            controls[4].y = MathUtil.intToFixed(cup.y);
            controls[4].z = MathUtil.intToFixed(cup.z);
         }
      } else {
         controls[2].x = MathUtil.intToFixed(pivot.x + armB.x * 11 / 20);
         controls[2].y = MathUtil.intToFixed(cup.y);
         controls[2].z = MathUtil.intToFixed(pivot.z + armB.z * 11 / 20);
      }

      Vec3[] curve = new Vec3[16];

      for(int i = 0; i < 16; ++i) {
         curve[i] = new Vec3();
      }

      // the curve is built relative to the cup and moved back afterwards
      if (this.shotKind == 1) {
         int[] binomials = new int[5];

         for(int i = 0; i < 5; ++i) {
            controls[i].x -= MathUtil.intToFixed(cup.x);
            controls[i].z -= MathUtil.intToFixed(cup.z);
         }

         this.bezier(5, binomials, controls, curve);

         for(int i = 0; i < 16; ++i) {
            curve[i].x += MathUtil.intToFixed(cup.x);
            curve[i].z += MathUtil.intToFixed(cup.z);
         }
      } else {
         int[] binomials = new int[3];

         for(int i = 0; i < 3; ++i) {
            controls[i].x -= MathUtil.intToFixed(cup.x);
            controls[i].z -= MathUtil.intToFixed(cup.z);
         }

         this.bezier(3, binomials, controls, curve);

         for(int i = 0; i < 16; ++i) {
            curve[i].x += MathUtil.intToFixed(cup.x);
            curve[i].z += MathUtil.intToFixed(cup.z);
         }
      }

      // Appends 16 curve waypoints after the straight run; slow drops use a fixed duration of
      // 240/speed, so speed 112 gives 2 per waypoint.
      for(int i = 16; i < 32; ++i) {
         point.x = curve[i - 16].x;
         point.y = MathUtil.intToFixed(cup.y);
         point.z = curve[i - 16].z;
         if (this.shotKind == 1 && speed <= 112) {
            this.path[this.pathCount].index = 240 / speed;
         } else {
            this.path[this.pathCount].index = stepLength * 1000 / (speed << 4);
         }

         this.path[this.pathCount].to.set(point);
         ++this.pathCount;
      }

   }

   // Bezier curve with 16 samples, t in 1/16 steps
   private void bezier(int count, int[] binomials, Vec3[] controls, Vec3[] out) {
      // Binomial factors are built by multiplying falling factors and dividing as it goes: for
      // degree 4 and i of 0 this runs 4/1=4, 4*3/2=6, 6*2/3=4, 4*1/4=1. Callers must size
      // binomials to count and controls and out to at least count and 16 entries.
      int degree = count - 1;

      for(int i = 0; i <= degree; ++i) {
         binomials[i] = 1;
         int divisor = 1;

         for(int factor = degree; factor >= i + 1; --factor) {
            binomials[i] *= factor;
            binomials[i] /= divisor;
            ++divisor;
         }
      }

      for(int sampleIndex = 0; sampleIndex <= 15; ++sampleIndex) {
         // t runs from 0 to 16 in sixteenths, so sampleIndex 1 gives 1 and sampleIndex 8 gives 8.
         int t = (sampleIndex << 4) / 15;
         // First and last samples copy the end control points, so the curve starts at the straight
         // run's last waypoint.
         if (sampleIndex == 0) {
            out[0] = controls[0];
         } else if (sampleIndex == 15) {
            out[15] = controls[degree];
         } else {
            out[sampleIndex].x = 0;
            out[sampleIndex].y = 0;
            out[sampleIndex].z = 0;

            for(int i = 0; i <= degree; ++i) {
               // Each weight is binomial times t^i times (16−t)^(degree−i) in sixteenths; the
               // shifts by 4 and the final shift by 8 bring the sum back to the control points'
               // scale.
               int tPower = pow16(t, i);
               int restPower = pow16(16 - t, degree - i);
               int weight = binomials[i] * tPower * restPower;
               int weightedX = controls[i].x * weight;
               int weightedZ = controls[i].z * weight;
               if (weight != 0) {
                  for(int shift = 1; shift < i; ++shift) {
                     weightedX >>= 4;
                     weightedZ >>= 4;
                  }

                  for(int shift = 1; shift < degree - i; ++shift) {
                     weightedX >>= 4;
                     weightedZ >>= 4;
                  }
               }

               out[sampleIndex].x += weightedX;
               out[sampleIndex].z += weightedZ;
            }

            out[sampleIndex].x = out[sampleIndex].x >> 8;
            out[sampleIndex].z = out[sampleIndex].z >> 8;
         }
      }

   }

   /**
    * Raises base to exponent; exponent 0 returns 16, which stands for 1 in sixteenths for bezier.
    */
   private static int pow16(int base, int exponent) {
      int result = base;
      if (exponent == 0) {
         return 16;
      } else {
         for(int i = 1; i < exponent; ++i) {
            result *= base;
         }

         return result;
      }
   }

   /**
    * Closed-form flight point at time since the last launch or bounce: velocity is the launch
    * vector plus drift and gravity each times time/1000, and the point is origin shifted left by 4
    * plus velocity times time/1000. Writes velocityOut and returns scratchD, so callers must copy
    * the result.
    */
   private Vec3 samplePath(int time, Vec3 velocityOut, Vec3 origin, Vec3 launch, boolean withDrift) {
      this.tempOffset.x = 0;
      this.tempOffset.y = 0;
      // Drift combines wind and spin from the world and is only applied for the real flight; the
      // trail preview passes false and shows the arc without drift.
      if (withDrift) {
         this.tempOffset.set(this.world.getWindDrift(velocityOut, this.world.getWind()));
         int driftX = this.tempOffset.x;
         int driftY = this.tempOffset.y;
         this.tempOffset.set(this.world.getSpinDrift(this.world.spinInput));
         this.tempOffset.x += driftX;
         this.tempOffset.y += driftY;
      }

      velocityOut.x = launch.x + (this.tempOffset.x * time / 1000 >> 8);
      velocityOut.z = launch.z + (this.tempOffset.y * time / 1000 >> 8);
      velocityOut.y = launch.y + MathUtil.intToFixed(this.world.getGravity()) * time / 1000;
      this.scratchD.x = (origin.x << 4) + velocityOut.x * time / 1000;
      this.scratchD.y = (origin.y << 4) + velocityOut.y * time / 1000;
      this.scratchD.z = (origin.z << 4) + velocityOut.z * time / 1000;
      return this.scratchD;
   }

   public final boolean isOutState() {
      return this.state == 8 || this.state == 9;
   }

   /**
    * Returns the power percent for the next shot from the ball's surface kind; random kinds give
    * e.g. 65 plus randomInt % 21 for kind 4, so 65 to 85 when randomInt is non-negative, while
    * unlisted kinds and the fixed ones give 100.
    */
   public final int getShotRange(byte kind) {
      switch(kind) {
      case 0:
         return 100;
      case 1:
         return 100;
      case 2:
         return MathUtil.randomInt(this.world.random) % 9 + 90;
      case 3:
         return 100;
      case 4:
         return MathUtil.randomInt(this.world.random) % 21 + 65;
      case 5:
         return MathUtil.randomInt(this.world.random) % 21 + 60;
      case 6:
         return MathUtil.randomInt(this.world.random) % 21 + 60;
      case 7:
         return MathUtil.randomInt(this.world.random) % 21 + 65;
      case 8:
         return 100;
      case 9:
         return 100;
      case 10:
         return MathUtil.randomInt(this.world.random) % 21 + 60;
      case 12:
         return MathUtil.randomInt(this.world.random) % 9 + 90;
      case 13:
         return MathUtil.randomInt(this.world.random) % 9 + 90;
      default:
         return 100;
      }
   }

   public final Vec3 directionAt(int yaw, int pitch) {
      return this.samplePathAt(yaw, pitch, 0);
   }

   /**
    * Direction from yaw and pitch scaled by length (one fixed unit when length is 0); x and z get
    * the extra pitch-cos factor and shift, y does not. Returns scratchD, so callers copy.
    */
   public final Vec3 samplePathAt(int yaw, int pitch, int length) {
      int yawCos = MathUtil.cos(yaw);
      int yawSin = MathUtil.sin(yaw);
      int pitchSin = MathUtil.sin(pitch);
      int pitchCos = MathUtil.cos(pitch);
      if (length == 0) {
         length = MathUtil.toFixed(1);
      }

      this.scratchD.z = yawCos * pitchCos * length >> 8;
      this.scratchD.y = pitchSin * length;
      this.scratchD.x = yawSin * pitchCos * length >> 8;
      return this.scratchD;
   }

   /**
    * Dot product of vector with direction through CourseWorld.mulFixed, used by adjustPosition's
    * reflection.
    */
   public static int dot(Vec3 vector, ShortVec3 direction) {
      return CourseWorld.mulFixed(vector.x, direction.x) + CourseWorld.mulFixed(vector.y, direction.y) + CourseWorld.mulFixed(vector.z, direction.z);
   }

   /**
    * Rests the ball at its current point: the old rest spot goes into tempVel for
    * restoreSavedPosition, setShotBounce frees the point from blocking surfaces (or falls back to
    * the old spot), and power is refreshed for the surface.
    */
   private void placeBallAtRest() {
      this.tempVel.set(this.restPos);
      this.safePos.x = MathUtil.fromFixed(this.position.x);
      this.safePos.y = MathUtil.fromFixed(this.position.y);
      this.safePos.z = MathUtil.fromFixed(this.position.z);
      this.setShotBounce(this.safePos, this.restPos, this.surfaceType);
      this.restPos.set(this.safePos);
      this.setState((byte)0);
      this.bounceCount = 0;
      this.flightTime = 0;
      this.power = (byte)this.getShotRange(this.surfaceType);
   }

   /**
    * Ends a putt path: a dropped ball is placed in the cup and flagged, lip-outs and near-cup
    * stops go to shotKind 5 so state 5 finishes them, and other results rest the ball at once.
    */
   private void settleOnGround() {
      this.clearPath();
      this.rolling = false;
      if (this.shotKind == 1) {
         Vec3 cup = this.world.getCupPosition();
         this.position.x = MathUtil.intToFixed(cup.x);
         this.position.y = MathUtil.intToFixed(cup.y);
         this.position.z = MathUtil.intToFixed(cup.z);
         this.pendingShot = true;
         this.shotKind = 5;
         this.swingTime = 0;
      } else if (this.shotKind == 3) {
         this.shotKind = 5;
         this.swingTime = 0;
      } else if (this.shotKind == 2) {
         this.shotKind = 5;
         this.swingTime = 0;
      } else {
         if (this.shotKind != 5) {
            this.placeBallAtRest();
         }

      }
   }

   /**
    * Bounce at point on a surface of kind: plays that surface's sound, moves the ball onto the
    * contact point, and turns the incoming velocity into a reflected, damped rebound plus spin.
    */
   private void adjustPosition(Vec3 point, ShortVec3 surface, byte kind) {
      switch(kind) {
      case 1:
      case 2:
      case 12:
      case 13:
         this.world.sound.play((byte)6);
         break;
      case 3:
         this.world.sound.play((byte)6);
         break;
      case 4:
      case 7:
         this.world.sound.play((byte)7);
         break;
      case 5:
      case 6:
      case 10:
         this.world.sound.play((byte)5);
         break;
      case 8:
         this.world.sound.play((byte)2);
         break;
      case 9:
         this.world.sound.play((byte)8);
         break;
      default:
         break;
      }

      ++this.bounceCount;
      this.normal.set(surface);
      this.safePos.set(point);
      this.position.x = MathUtil.intToFixed(this.safePos.x);
      this.position.y = MathUtil.intToFixed(this.safePos.y);
      this.position.z = MathUtil.intToFixed(this.safePos.z);
      // keepPercent falls between angleMin and angleMax for the surface, inclusive when randomInt
      // is non-negative.
      int range = this.angleMax[kind] - this.angleMin[kind];
      ++range;
      int keepPercent = MathUtil.randomInt(this.world.random) % range + this.angleMin[kind];
      this.scratchD.x = this.velocity.x;
      this.scratchD.z = this.velocity.z;
      // Incoming vector uses horizontal velocity with half of the last launch's vertical impulse.
      this.scratchD.y = this.impulse.y / 2;
      this.scratchE.x = -this.scratchD.x;
      this.scratchE.y = -this.scratchD.y;
      this.scratchE.z = -this.scratchD.z;
      this.normal.y = surface.y;
      this.normal.x = (short)-surface.x;
      this.normal.z = (short)-surface.z;
      // reflect the incoming velocity on the surface normal
      int projection = dot(this.scratchE, this.normal);
      this.scratchF.x = projection * this.normal.x >> 8;
      this.scratchF.y = projection * this.normal.y >> 8;
      this.scratchF.z = projection * this.normal.z >> 8;
      this.impulse.x = 2 * this.scratchF.x + this.scratchD.x;
      this.impulse.y = 2 * this.scratchF.y + this.scratchD.y;
      this.impulse.z = 2 * this.scratchF.z + this.scratchD.z;
      this.impulse.x = this.impulse.x * keepPercent / 100;
      this.impulse.y = this.impulse.y * keepPercent / 100;
      this.impulse.z = this.impulse.z * keepPercent / 100;
      // Spin is added to the horizontal rebound, then cleared so later bounces get none.
      this.impulse.x = this.impulse.x + MathUtil.intToFixed(this.spin.x);
      this.impulse.y = -this.impulse.y;
      this.impulse.z = this.impulse.z + MathUtil.intToFixed(this.spin.y);
      this.spin.x = 0;
      this.spin.y = 0;
      // Resets the flight clock so samplePath starts the next arc from the contact point with the
      // new impulse.
      this.flightTime = 0;
   }

   /**
    * Out when the point is outside the hole mesh's x or z bounds, or more than 30 units below its
    * lowest y.
    */
   private boolean isOutOfBounds(Mobile mobile, Vec3 point) {
      this.scratchD.set(mobile.screenD.hole.getBoundsMax());
      this.scratchE.set(mobile.screenD.hole.getBoundsMin());
      if (MathUtil.fromFixed(point.x) <= this.scratchD.x && MathUtil.fromFixed(point.x) >= this.scratchE.x) {
         if (MathUtil.fromFixed(point.z) <= this.scratchD.z && MathUtil.fromFixed(point.z) >= this.scratchE.z) {
            return MathUtil.fromFixed(point.y) < this.scratchE.y - 30;
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Kinds 0, 8 and 9 end flight and block points during overlap resolution; kind 8 is handled
    * separately first where the ball meets it.
    */
   private static boolean isTerminalState(byte kind) {
      switch(kind) {
      case 0:
      case 8:
      case 9:
         return true;
      default:
         return false;
      }
   }

   /**
    * Undoes the last rest move by putting the ball back at tempVel; does nothing while tempVel is
    * still all zeros, as set by the constructor.
    */
   public final void restoreSavedPosition() {
      if (this.tempVel.x != 0 || this.tempVel.y != 0 || this.tempVel.z != 0) {
         this.probe.offset.set(this.tempVel);
         this.world.mobile.screenD.findMesh(this.probe);
         this.tempVel.set(this.probe.offset);
         this.bounceNormal.set(this.probe.scale);
         this.surfaceType = this.probe.kind;
         this.safePos.set(this.tempVel);
         this.restPos.set(this.tempVel);
         this.position.x = MathUtil.intToFixed(this.safePos.x);
         this.position.y = MathUtil.intToFixed(this.safePos.y);
         this.position.z = MathUtil.intToFixed(this.safePos.z);
         this.setState((byte)0);
         this.bounceCount = 0;
         this.flightTime = 0;
         this.power = this.getShotRange(this.surfaceType);
         this.world.triggerEvent((byte)4);
      }

   }

   /**
    * Moves the rest spot by a yaw-rotated vector of the given length scaled down by 12 bits, snaps
    * it to the mesh, and resets the ball there with fresh power and camera.
    */
   public final void applyPush(int yaw, int length) {
      this.scratchD.set(this.samplePathAt(yaw, 0, length));
      this.restPos.x += this.scratchD.x >> 12;
      this.restPos.y += this.scratchD.y >> 12;
      this.restPos.z += this.scratchD.z >> 12;
      this.probe.offset.set(this.restPos);
      this.world.mobile.screenD.findMesh(this.probe);
      this.restPos.set(this.probe.offset);
      this.bounceNormal.set(this.probe.scale);
      this.surfaceType = this.probe.kind;
      this.safePos.set(this.restPos);
      this.position.x = MathUtil.intToFixed(this.safePos.x);
      this.position.y = MathUtil.intToFixed(this.safePos.y);
      this.position.z = MathUtil.intToFixed(this.safePos.z);
      this.setState((byte)0);
      this.bounceCount = 0;
      this.flightTime = 0;
      this.power = this.getShotRange(this.surfaceType);
      this.world.moveCameraTo(CourseWorld.cameraMode, this.world.spawnPos.x, CourseWorld.cameraPitch, CourseWorld.cameraZoom, 1);
   }

   /**
    * Clears all 32 entries, not only the used ones, so an active flag or stale point from an
    * earlier path cannot reach followPath.
    */
   private void clearPath() {
      this.pathCount = 0;

      for(int i = 0; i < this.path.length; ++i) {
         this.path[i].to.x = 0;
         this.path[i].to.y = 0;
         this.path[i].to.z = 0;
         this.path[i].from.x = 0;
         this.path[i].from.y = 0;
         this.path[i].from.z = 0;
         this.path[i].index = 0;
         this.path[i].active = false;
      }

   }
}
