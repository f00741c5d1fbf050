/*
 * Simulates one ball for a ShotController. It handles flight under wind and gravity, bounces and
 * slides on surfaces found by holeView.findSurface, and rolls along a precomputed trail of up to
 * 32 timed points near the aim point. The byte state picks what update does each frame. setState,
 * settle, resetBall, sinkBall and handleWater move the ball between states and report modes and
 * stats to the course. paintBall draws the ball, its shadow and an optional dotted preview from
 * shadowPos, screenPos and distanceToHole. loadAssets must return 100 before painting or updating,
 * and vectors returned by computeOffset, computeTrailPoint and computeVelocity are shared scratch
 * to copy at once.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

/**
 * Registers itself as listener on its Anchor readers; the two SequenceListener callbacks ignore
 * every event. Position, velocity, spin and renderPos hold the scaled form made by
 * FixedMath.toFixedHalf. startPos, restPos and the surface probe points hold unscaled values read
 * back with FixedMath.fromFixed.
 */
public final class ShotController2 implements SoundPaths, SequenceListener {
    /**
     * Margin added to course.ballPos height in the preview test of paintBall; set once in the
     * static block.
     */
    private static int sSeedOffset;
    /**
     * Number of filled trail entries. clearTrail resets it, and buildTrail, buildArc and
     * buildCurve append at this index, so together they must stay within the 32 slots loadAssets
     * allocates.
     */
    private int trailCount = 0;
    /**
     * Set in state 5 once the roll is far enough along a subState 1 curve; while set, paintBall
     * draws nothing. shoot and reset clear it.
     */
    private boolean finished;
    /**
     * Surface kind under the latest step simulated by buildTrail; updatePhase decides on it when
     * the trail runs out.
     */
    private byte surfaceType;
    /**
     * Shared probe for findSurface: callers write offset, then read back the snapped point from
     * offset, the surface normal from scale and the surface kind from kind.
     */
    private PathState hitTrace = new PathState();
    /**
     * Unscaled copies of position used by the state 1 collision test; tmpPos2 is then snapped to
     * the surface below.
     */
    private Vector3 tmpPos = new Vector3(),
     tmpPos2 = new Vector3();
    /**
     * Trail segment reached by the last sampleTrail call; updatePhase returns it so state 5 can
     * tell how far along the trail the ball is.
     */
    private int lastSegment = 0;
    /**
     * prevPos is the unscaled position before this frame's flight step. screenPos is the scaled
     * point where the ball meets the surface, used by paintBall to place the shadow.
     */
    private Vector3 prevPos = new Vector3(),
     screenPos = new Vector3();
    /**
     * position is the current scaled point. startPos is the unscaled origin of the current flight
     * or slide. restPos is where the ball last came to rest. renderPos is the aim preview written
     * by predictPoint.
     */
    public final Vector3 position = new Vector3(),
     startPos = new Vector3(),
     restPos = new Vector3(),
     renderPos = new Vector3();
    /**
     * Drop point found by sinkBall before it is moved off hazards.
     */
    private Vector3 landingPos = new Vector3();
    /**
     * spin is the launch or bounce velocity that flight and slide start from. velocity is the
     * current velocity, rewritten from spin every frame while in states 1 and 2.
     */
    public final Vector3 velocity = new Vector3(),
     spin = new Vector3();
    /**
     * swingVel accumulates input from applySwing, clamped to ±10 per axis. angularVel is that
     * input rotated by the heading; bounce adds it to spin at the next bounce and then clears it.
     */
    private Point angularVel = new Point(),
     swingVel = new Point();
    /**
     * Screen point from projectToScreen; paintBall anchors the ball sprite on it.
     */
    public final Point shadowPos = new Point();
    private Point projectedPos = new Point();
    /**
     * Bounces since launch. Zero means the ball has not yet touched down, which enables the extra
     * segment test in state 1 and lets hazard lies end the flight only after a bounce.
     */
    public byte hitCount;
    /**
     * Percent from getPowerFactor for the current lie; launch passes it to computeOffset as
     * powerPercent.
     */
    public int shotPower;
    /**
     * lie is the surface kind under the ball from the latest probe and indexes the per-lie tables.
     * state drives update. swingDir and swingTimer summarize the swing input.
     */
    public byte lie,
     state,
     swingDir,
     swingTimer;
    public boolean hasShot;
    /**
     * Allocated with 32 entries by loadAssets. In each entry, from is a velocity, to is a scaled
     * position, index is the time spent reaching that point, and active marks a last entry that
     * sampleTrail continues from.
     */
    public AimState trail[];
    /**
     * Time along the trail in sampleTrail units while rolling; in state 5 it times the pause
     * before settling.
     */
    private int stateTimer;
    /**
     * True while the current trail step is on surface kind 3, which makes computeSlopeForce use
     * the green height grid.
     */
    private boolean simulating;
    /**
     * Length of each buildTrail step, derived in shoot from the roll speed.
     */
    private int stepSize;
    /**
     * Unit direction toward course.ballPos computed by shoot; it keeps its last value when that
     * direction has zero length.
     */
    private Vector3 lastTrailPoint = new Vector3();
    /**
     * Four grid corners around the ball, refilled on each computeSlopeForce call on the green.
     */
    private GridCell shadowPoints[] = new GridCell[4];
    /**
     * Last surface normal computeSlopeForce applied; velocity gets a normal kick only when the
     * normal changes.
     */
    private Vector3 trackedPos = new Vector3();
    /**
     * xtraPhase is set when the roll ends on a subState 1 curve and sends state 5 to state 9.
     * hasHit records that the aim-point crossing test already ran for this roll.
     */
    private boolean xtraPhase,
     hasHit;
    /**
     * subState records how the roll near the aim point ended (0 to 5). phase steps updatePhase: 0
     * builds the trail, 1 samples it, 3 tests the aim point first.
     */
    private byte subState, phase;
    /**
     * airTime is ms since the current flight, slide or kick began. distanceToHole is set by launch
     * and predictPoint and is the time span of the paintBall preview.
     */
    public int airTime,
     distanceToHole;
    /**
     * Owning controller; it supplies the aim point, timer, wind, random generator, modes and
     * stats.
     */
    private ShotController course;
    public SpriteSheet ballSprite;
    private SpriteSheet shadowSprite;
    public Anchor ballFrame;
    private Anchor ballFrameAlt;
    public Anchor shadowFrame;
    /**
     * Per-lie percent of speed kept on a bounce, drawn from minRange..maxRange.
     */
    private byte maxRange[] = new byte[14],
     minRange[] = new byte[14];
    /**
     * Per-lie resistance used by the slide and by buildTrail. spinTimer is the 0..100 offset that
     * animates the preview dots.
     */
    private int clubDistances[] = new int[14],
     spinTimer;
    /**
     * Copy of the impact normal with x and z negated, used for the reflection in bounce.
     */
    private ShortVec3 bounceNormal = new ShortVec3();

    /**
     * Scratch vectors shared between methods. probePos is also the return value of computeOffset,
     * and vecTmp2 is the return value of computeTrailPoint and computeVelocity.
     */
    private final Vector3 vecTmp1 = new Vector3(),
     probePos = new Vector3(),
     rollPos = new Vector3(),
     vecTmp2 = new Vector3(),
     vecTmp3 = new Vector3(),
     reflectVec = new Vector3();
    /**
     * Normal of the surface under the latest probe; several methods overwrite it as a side effect.
     */
    private final ShortVec3 lieNormal = new ShortVec3();
    private final Point pointTmp = new Point();
    /**
     * restPos before the last settle; applyKick returns the ball there.
     */
    private final Vector3 prevRestPos = new Vector3();
    /**
     * Set by probeSurface when both of its searches end within their limits; nudgeOutOfSurface
     * clears it before searching.
     */
    private boolean hitOut;

    static {
        // Kept in toFixed form and added to an unscaled height in paintBall, so the margin is
        // toFixed(2) in those units.
        sSeedOffset = FixedMath.toFixed(2);
    }

    /**
     * Tables are indexed by lie 0..13. For lie 4 the bounce keeps 25..30 percent; lies 5, 6, 8 and
     * 10 keep 0, so bounce there leaves only the added swing spin.
     */
    public ShotController2(ShotController course) {
        this.course = course;
        for (int i = 0; i < 4; i++) shadowPoints[i] = new GridCell();
        this.maxRange[0] = 30;
        this.minRange[0] = 30;
        this.maxRange[1] = 40 + 2;
        this.minRange[1] = 40;
        this.maxRange[2] = 40 + 2;
        this.minRange[2] = 40;
        this.maxRange[3] = this.maxRange[11] = 42 + 3;
        this.minRange[3] = this.minRange[11] = 42;
        this.maxRange[4] = 25 + 5;
        this.minRange[4] = 25;
        this.maxRange[5] = 0 + 0;
        this.minRange[5] = 0;
        this.maxRange[6] = 0 + 0;
        this.minRange[6] = 0;
        this.maxRange[7] = 25 + 5;
        this.minRange[7] = 25;
        this.maxRange[8] = 0;
        this.minRange[8] = 0;
        this.maxRange[9] = 60;
        this.minRange[9] = 60;
        this.maxRange[10] = 0;
        this.minRange[10] = 0;
        this.maxRange[12] = 40 + 2;
        this.minRange[12] = 40;
        this.maxRange[13] = 40 + 2;
        this.minRange[13] = 40;
        // In a slide the speed is divided by (100 + clubDistances[lie] * airTime / 1000) / 100.
        // For lie 4 (120) after 500 ms the divisor is 160/100, leaving 100/160 of the speed.
        this.clubDistances[0] = 100;
        this.clubDistances[1] = 60;
        this.clubDistances[2] = 60;
        this.clubDistances[3] = this.clubDistances[11] = 50;
        this.clubDistances[4] = 120;
        this.clubDistances[5] = 8000;
        this.clubDistances[6] = 8000;
        this.clubDistances[7] = 98;
        this.clubDistances[8] = 100;
        this.clubDistances[9] = 10;
        this.clubDistances[10] = 2000;
        this.clubDistances[12] = 60;
        this.clubDistances[13] = 60;
        this.hitCount = 0;
        // Starts at rest; setState with 0 touches nothing beyond the state byte.
        setState((byte) 0);
        this.shotPower = 100;
        this.trail = null;
        this.hasShot = false;
        this.hitOut = false;
    }

    /**
     * Loads one asset per call and returns a progress percent (20, 40, 50, 60, 80, then 100 when
     * everything exists). Callers repeat it until 100, because paintBall, update and clearTrail
     * dereference these fields.
     */
    public final int loadAssets() {
        if (ballSprite == null) {
            ballSprite = (SpriteSheet) ResourceManager.load(ResourceManager.TYPE_ANIMATION, "ball.spr");
            return 20;
        }
        if (this.ballFrame == null) {
            this.ballFrame = this.ballSprite.createReader("b0");
            // A missing reader is left null; the next call then creates it again, since this
            // branch is retried while ballFrame is null.
            if (this.ballFrame != null) {
                this.ballFrame.addListener(this);
                this.ballFrame.reset();
            }
            this.ballFrameAlt = this.ballSprite.createReader("b0");
            if (this.ballFrameAlt != null) {
                this.ballFrameAlt.addListener(this);
                this.ballFrameAlt.reset();
            }
            return 40;
        }
        if (shadowSprite == null) {
            shadowSprite = (SpriteSheet) ResourceManager.load(ResourceManager.TYPE_ANIMATION, "ball_shadow.spr");
            return 50;
        }
        if (this.shadowFrame == null) {
            this.shadowFrame = this.shadowSprite.createReader("shad1");
            if (this.shadowFrame != null) {
                this.shadowFrame.addListener(this);
                this.shadowFrame.reset();
            }
            return 60;
        }
        if (this.trail == null) {
            // 32 entries match the trail builders: buildArc writes 31, buildCurve up to 32, and
            // buildTrail at most 31 from empty.
            this.trail = new AimState[32];
            for (int i = 0; i < 32; i++) this.trail[i] = new AimState();
            this.clearTrail();
            return 80;
        }
        return 100;
    }

    /**
     * SequenceListener callbacks; events from the readers need no handling here.
     */
    public final void onShort(short i) {
    }

    public final void onString(String s) {
    }

    /**
     * Draws the shadow, then the ball, then preview dots when showTrail is set. Nothing is drawn
     * once finished is set.
     */
    public final void paintBall(Mobile mobile, Graphics g, boolean showTrail) {
        if (this.finished) return;
        // Default corner is one frame up and left of the origin; it is used when no branch below
        // moves the shadow.
        int n = -this.ballSprite.frameWidth;
        int n2 = -this.ballSprite.frameHeight;
        // In flight the shadow sits at the projected ground point screenPos, 4 pixels lower than
        // bottom-centred. With lie 0, screenPos is zeroed and the default corner stays.
        if (this.state == 1) {
            if (this.lie != 0) {
                mobile.holeView.tryProjectInverse(screenPos, projectedPos);
                n = this.projectedPos.x - (this.ballSprite.frameWidth >> 1);
                n2 = this.projectedPos.y - this.ballSprite.frameHeight + 4;
            }
        } else if (screenPos.y <= this.position.y) {
            n = this.shadowPos.x - (this.ballSprite.frameWidth >> 1);
            n2 = this.shadowPos.y - this.ballSprite.frameHeight + 4;
        }
        if ((this.state == 5 ? this.course.idleTicks2 > 50 : this.state != 8 && this.state != 9))
            shadowFrame.paint(g, n, n2);
        // Ball is drawn bottom-centred on shadowPos.
        int ballX = this.shadowPos.x - (this.ballSprite.frameWidth >> 1);
        int ballY = this.shadowPos.y - this.ballSprite.frameHeight;
        // In state 5 the ball shows only once idleTicks2 passes 50. In every other state except 8
        // and 9 it is always drawn.
        if ((this.state == 5 ? this.course.idleTicks2 > 50 : this.state != 8 && this.state != 9))
            ballFrame.paint(g, ballX, ballY);
        // spinTimer advances 10 per paint and wraps to 0 after passing 100, so the dots crawl
        // along the path over about ten frames.
        if (showTrail) {
            this.spinTimer += 10;
            if (this.spinTimer > 100) this.spinTimer = 0;
            // Samples times from distanceToHole rounded down to a multiple of 100, back to 0. For
            // 1234 that is 1200, 1100, ..., 0, each shifted by spinTimer.
            int n3 = this.distanceToHole;
            int n4 = n3;
            for (int n5 = n3 - n3 % 100; n5 >= 0; n5 -= 100) {
                // Without wind the point depends only on spin and startPos. probePos is passed as
                // the velocity output, so it is overwritten here.
                this.vecTmp1.copyFrom(this.computeTrailPoint(n5 + this.spinTimer, this.probePos, this.startPos, this.spin, false));
                // Keeps course.ballPos.y no more than 768 below the ball before it is used as a
                // floor for the dots.
                if (this.position.y - 768 > this.course.ballPos.y) this.course.ballPos.y = this.position.y - 768;
                // A dot is shown while above the floor plus sSeedOffset, or anywhere in the first
                // half of the time span.
                if (FixedMath.fromFixed(this.vecTmp1.y) >= FixedMath.fromFixed(this.course.ballPos.y) + sSeedOffset || n5 <= n4 >> 1) {
                    mobile.holeView.tryProjectInverse(this.vecTmp1, this.pointTmp);
                    int n6 = this.pointTmp.x - (this.ballSprite.frameWidth >> 1);
                    int n7 = this.pointTmp.y - (this.ballSprite.frameHeight >> 1);
                    // n5 is always a multiple of 100, so the modulus tests thin the far dots. In
                    // 300..499 only 300 passes %3, and in 500..999 only 600 and 900 pass %6.
                    if (n5 < 300)
                        this.ballFrameAlt.load("b1");
                    else if (n5 < 500) {
                        if (n5 % 3 != 0) continue;
                        this.ballFrameAlt.load("b2");
                    } else if (n5 < 1000) {
                        if (n5 % 6 != 0) continue;
                        this.ballFrameAlt.load("b3");
                    } else if (n5 < 2000) {
                        if (n5 % 10 != 0) continue;
                        this.ballFrameAlt.load("b4");
                    } else {
                        if (n5 % 15 != 0) continue;
                        this.ballFrameAlt.load("b4");
                    }
                    // A dot is never drawn lower on screen than the ball itself.
                    if (n7 > ballY) n7 = ballY;
                    this.ballFrameAlt.paint(g, n6, n7);
                }
            }
        }
    }

    /**
     * Advances the ball one frame according to state, then refreshes screenPos for paintBall.
     * Every branch that leaves early skips the screenPos refresh.
     */
    public final void update(Mobile mobile) {
        this.ballFrame.advance(Defaults.elapsed);
        // Over lie 0 the probe height falls back to the low corner height of the fairway mesh.
        if (this.lie == 0)
            this.probePos.y = mobile.holeView.fairwayMesh.getFrameA().y;
        switch (this.state) {
            case 1:
                // Unscaled position before this step, used as the segment start in the
                // checkBallHit test below.
                this.prevPos.copyFrom(this.position);
                this.prevPos.x = FixedMath.fromFixed(this.prevPos.x);
                this.prevPos.y = FixedMath.fromFixed(this.prevPos.y);
                this.prevPos.z = FixedMath.fromFixed(this.prevPos.z);
                airTime += Defaults.elapsed;
                // Position is recomputed from the whole airTime since startPos rather than
                // stepped, so each bounce must reset airTime and startPos.
                position.copyFrom(this.computeTrailPoint(airTime, this.velocity, startPos, spin, true));
                probePos.x = FixedMath.fromFixed(this.position.x);
                probePos.y = FixedMath.fromFixed(this.position.y);
                probePos.z = FixedMath.fromFixed(this.position.z);
                hitTrace.offset.copyFrom(probePos);
                // course.currentShot receives findSurface's return on every probe in states 1, 2,
                // 4 and 7.
                course.currentShot = mobile.holeView.findSurface(hitTrace);
                probePos.copyFrom(hitTrace.offset);
                lieNormal.set(hitTrace.scale);
                lie = hitTrace.kind;
                // Touchdown happens when the ball falls below the surface height or, after at
                // least one bounce, is over a hazard lie.
                if (FixedMath.fromFixed(this.position.y) < probePos.y || (isHazard(this.lie) && this.hitCount > 0)) {
                    if (this.lie == 8) {
                        sinkBall();
                        return;
                    }
                    // Hazard lies other than 8 send the ball back to restPos.
                    if (isHazard(this.lie)) {
                        resetBall();
                        return;
                    }
                    vecTmp1.x = FixedMath.fromFixed(position.x);
                    vecTmp1.y = FixedMath.fromFixed(position.y);
                    vecTmp1.z = FixedMath.fromFixed(position.z);
                    // A squared distance under 7 from the aim point counts as reaching it: stat
                    // event 44, then handleWater snaps the ball there and enters state 8.
                    int nXDist = ShotController.distanceSquared(vecTmp1, course.getAimPoint());
                    if (nXDist < 7) {
                        course.applyStatEvent(44, mobile.saveSlots.difficultyLevel);
                        handleWater();
                        return;
                    }
                    // After the reflection, an upward spin below 256 ends the bouncing. State 2
                    // then slides from here, using the reduced spin as its start velocity.
                    bounce(probePos, this.lieNormal, this.lie);
                    if (spin.y < 256) {
                        this.setState((byte) 2);
                        return;
                    }
                }
                // Leaving the fairway mesh box, or dropping 30 below its floor, returns the ball
                // to restPos.
                if (this.isOutOfBounds(mobile, position)) {
                    resetBall();
                    return;
                }
                tmpPos.x = tmpPos2.x =
                        FixedMath.fromFixed(position.x);
                tmpPos.y = tmpPos2.y =
                        FixedMath.fromFixed(position.y);
                tmpPos.z = tmpPos2.z =
                        FixedMath.fromFixed(position.z);
                if (hitCount == 0) {
                    hitTrace.offset.copyFrom(tmpPos2);
                    mobile.holeView.findSurface(hitTrace);
                    lie = hitTrace.kind;
                    lieNormal.set(hitTrace.scale);
                    tmpPos2.copyFrom(hitTrace.offset);
                    // Only before the first bounce: the surface under the current point is probed
                    // again, and a kind 3 surface hit on the step from prevPos is bounced at once.
                    if (lie == 3 && mobile.holeView.checkBallHit(prevPos, tmpPos, tmpPos2)) {
                        course.applyStatEvent(44, mobile.saveSlots.difficultyLevel);
                        int l = velocity.x;
                        int i1 = velocity.y;
                        int j1 = velocity.z;
                        // Normal components are the squared velocity components over |v|^2 / 256,
                        // so they sum to about 256. For velocity (16, 0, 0), k1 is 1 and x gets
                        // 256. k1 is kept at least 1 when the velocity is very small.
                        int k1 = Math.max(1, l * l + i1 * i1 + j1 * j1 >> 8);
                        lieNormal.x = (short) (l * l / k1);
                        lieNormal.y = (short) (i1 * i1 / k1);
                        lieNormal.z = (short) (j1 * j1 / k1);
                        // Bounce uses lie 0 here, whose table gives exactly 30 percent kept; the
                        // switch in bounce sends no sound key for it.
                        course.hudRenderer.dispatchKey((byte) 12);
                        bounce(tmpPos2, lieNormal, (byte) 0);
                    }
                }
                break;
            case 2: {
                // airTime grows by tick squared over 30, so a 30 ms frame adds 30 and a 60 ms
                // frame adds 120. Slower frame rates slow the ball down faster.
                int tick = Defaults.elapsed;
                airTime += tick * tick / 30;
                // Speed is spin plus a quarter of the surface normal, divided down as airTime
                // grows. With spin.x 400, normal 40 and lie 3 (50), at airTime 2000 the result is
                // 410·100/200 = 205.
                velocity.x = (spin.x + (lieNormal.x >> 2)) * 100 / (100 + clubDistances[lie] * airTime / 1000);
                velocity.z = (spin.z + (lieNormal.z >> 2)) * 100 / (100 + clubDistances[lie] * airTime / 1000);
                int nVX = velocity.x * tick / 1000;
                int nVZ = velocity.z * tick / 1000;
                position.x += nVX;
                position.z += nVZ;
                // Stopping is decided before the probe but applied last, after every hazard and
                // aim-point check.
                boolean stopped = airTime > 5000;
                probePos.x = FixedMath.fromFixed(position.x);
                probePos.y = FixedMath.fromFixed(position.y);
                probePos.z = FixedMath.fromFixed(position.z);
                hitTrace.offset.copyFrom(probePos);
                course.currentShot = mobile.holeView.findSurface(hitTrace);
                probePos.copyFrom(hitTrace.offset);
                lieNormal.set(hitTrace.scale);
                lie = hitTrace.kind;
                // Height follows the surface at every step of a slide.
                position.y = FixedMath.toFixedHalf(probePos.y);
                vecTmp1.x = FixedMath.fromFixed(position.x);
                vecTmp1.y = FixedMath.fromFixed(position.y);
                vecTmp1.z = FixedMath.fromFixed(position.z);
                int nXDist = ShotController.distanceSquared(vecTmp1, course.getAimPoint());
                // Checks run in order: out of bounds, lie 8, other hazards, near the aim point,
                // then the stop. The first match wins and returns.
                if (this.isOutOfBounds(mobile, position)) {
                    this.resetBall();
                    return;
                }
                if (lie == 8) {
                    sinkBall();
                    return;
                }
                if (isHazard(lie)) {
                    resetBall();
                    return;
                }
                if (nXDist < 7) {
                    course.applyStatEvent(44, mobile.saveSlots.difficultyLevel);
                    handleWater();
                    return;
                }
                if (stopped)
                    settle();
                break;
            }
            // State 3 settles at once on the next frame.
            case 3:
                this.settle();
                break;
            case 4:
                // Moves the ball along the trail; updatePhase may change state to 2 or 5 or settle
                // the ball before the probe below.
                this.updatePhase(mobile);
                probePos.x = FixedMath.fromFixed(position.x);
                probePos.y = FixedMath.fromFixed(position.y);
                probePos.z = FixedMath.fromFixed(position.z);
                hitTrace.offset.copyFrom(probePos);
                course.currentShot = mobile.holeView.findSurface(hitTrace);
                probePos.copyFrom(hitTrace.offset);
                lieNormal.set(hitTrace.scale);
                lie = hitTrace.kind;
                if (this.isOutOfBounds(mobile, position)) {
                    this.resetBall();
                    // handleStopped clears the trail and, for an ordinary subState, settles again
                    // from the reset position.
                    this.handleStopped();
                    return;
                }
                if (lie == 8) {
                    sinkBall();
                    handleStopped();
                    return;
                }
                rollPos.x = FixedMath.fromFixed(position.x);
                rollPos.y = FixedMath.fromFixed(position.y);
                rollPos.z = FixedMath.fromFixed(position.z);
                // checkWallCollision inside updatePhase may have switched to state 5; the course
                // is told with mode 23.
                if (this.state == 5)
                    this.course.setMode((byte) 23);
                if (this.subState == 5)
                    this.subState = 0;
                break;
            // Ball is near or over the aim point and follows the arc or curve trail built by
            // checkWallCollision.
            case 5: {
                vecTmp1.x = FixedMath.fromFixed(position.x);
                vecTmp1.y = FixedMath.fromFixed(position.y);
                vecTmp1.z = FixedMath.fromFixed(position.z);
                int nXDist = ShotController.distanceSquared(vecTmp1, this.course.getAimPoint());
                // For shot type 24, being more than 24 units (576 squared) from the aim point
                // returns to rolling in state 4.
                if (nXDist > 24 * 24 && this.course.getShotType() == 24) {
                    this.setState((byte) 4);
                    return;
                }
                // Nothing moves until the course's idleTicks2 reaches 50; paintBall hides the ball
                // until then too.
                if (this.course.idleTicks2 < 50) return;
                int segment = this.updatePhase(mobile);
                // Segment 16 or later is past the straight lead-in of a buildCurve trail. For
                // subState 1 the ball is then treated as finished, and key 11 is sent once.
                if (!this.finished && segment >= 16 && this.subState == 1) {
                    this.finished = true;
                    this.course.hudRenderer.dispatchKey((byte) 11);
                }
                // subState 5 is set by handleStopped. After 200 units of stateTimer the ball
                // settles and the course gets mode 25, or state 9 and mode 17 when the roll ended
                // on a subState 1 curve.
                if (this.subState == 5 && this.stateTimer > 200) {
                    this.settle();
                    this.setState((byte) 6);
                    if (this.xtraPhase) {
                        this.setState((byte) 9);
                        this.course.setMode((byte) 17);
                        return;
                    }
                    this.stateTimer = 0;
                    this.course.setMode((byte) 25);
                }
                break;
            }
            // State 6 lasts one frame before returning to rest.
            case 6:
                this.setState((byte) 0);
                break;
            // Kick set up by kickToward: height follows the surface while x and z move linearly
            // from startPos.
            case 7:
                probePos.x = FixedMath.fromFixed(this.position.x);
                probePos.y = FixedMath.fromFixed(this.position.y);
                probePos.z = FixedMath.fromFixed(this.position.z);
                hitTrace.offset.copyFrom(probePos);
                course.currentShot = mobile.holeView.findSurface(hitTrace);
                probePos.copyFrom(hitTrace.offset);
                lie = hitTrace.kind;
                lieNormal.set(hitTrace.scale);
                position.y = FixedMath.toFixedHalf(probePos.y);
                airTime += Defaults.elapsed;
                // velocity holds the whole offset to the aim point, so the ball covers it in 1000
                // ms. At airTime 500 it is halfway.
                position.x = FixedMath.toFixedHalf(startPos.x) + this.velocity.x * airTime / 1000;
                position.z = FixedMath.toFixedHalf(startPos.z) + this.velocity.z * airTime / 1000;
                // After one second the ball is snapped to the aim point and enters state 8.
                if (airTime > 1000) {
                    this.handleWater();
                    return;
                }
                break;
            default:
                break;
        }
        // Over lie 0 screenPos is zeroed, which paintBall treats as having no ground point.
        if (lie == 0) {
            screenPos.x = 0;
            screenPos.z = 0;
            screenPos.y = 0;
            return;
        }
        screenPos.x = position.x;
        screenPos.z = position.z;
        screenPos.y = FixedMath.toFixedHalf(probePos.y);
    }

    /**
     * Puts the ball at rest at an unscaled point and clears all motion and swing input; it leaves
     * state as it is.
     */
    public final void placeAt(Vector3 pos) {
        spin.x = 0;
        spin.y = 0;
        spin.z = 0;
        velocity.x = 0;
        velocity.y = 0;
        velocity.z = 0;
        angularVel.x = 0;
        angularVel.y = 0;
        swingTimer = 0;
        swingVel.y = swingVel.x = 0;
        this.restPos.copyFrom(pos);
        this.startPos.copyFrom(pos);
        this.position.x = FixedMath.toFixedHalf(this.restPos.x);
        this.position.y = FixedMath.toFixedHalf(this.restPos.y);
        this.position.z = FixedMath.toFixedHalf(this.restPos.z);
    }

    /**
     * Accumulates one step of directional input into swingVel, clamps it, and turns it into
     * swingDir and angularVel. Direction 16 clears all swing input.
     */
    public final void applySwing(int windEnvelope, byte swingDir) {
        if (this.swingTimer < 20) this.swingTimer++;
        this.swingDir = swingDir;
        switch (swingDir) {
            case 1:
                this.swingVel.y--;
                break;
            case 2:
                this.swingVel.y++;
                break;
            case 4:
                this.swingVel.x++;
                break;
            case 5:
                this.swingVel.x++;
                this.swingVel.y--;
                break;
            case 6:
                this.swingVel.x++;
                this.swingVel.y++;
                break;
            case 8:
                this.swingVel.x--;
                break;
            case 9:
                this.swingVel.x--;
                this.swingVel.y--;
                break;
            case 10:
                this.swingVel.x--;
                this.swingVel.y++;
                break;
            case 16:
                this.swingTimer = 0;
                this.swingVel.y = this.swingVel.x = 0;
                this.angularVel.y = this.angularVel.x = 0;
                break;
            default:
                break;
        }
        // Clamping one axis also moves the other one step toward zero, so holding a diagonal past
        // the limit slowly favours the clamped axis.
        if (this.swingVel.x > 10) {
            this.swingVel.x = 10;
            if (this.swingVel.y != 0) this.swingVel.y += (this.swingVel.y > 0 ? -1 : 1);
        } else if (this.swingVel.x < -10) {
            this.swingVel.x = -10;
            if (this.swingVel.y != 0) this.swingVel.y += (this.swingVel.y > 0 ? -1 : 1);
        }
        if (this.swingVel.y > 10) {
            this.swingVel.y = 10;
            if (this.swingVel.x != 0) this.swingVel.x += (this.swingVel.x > 0 ? -1 : 1);
        } else if (this.swingVel.y < -10) {
            this.swingVel.y = -10;
            if (this.swingVel.x != 0) this.swingVel.x += (this.swingVel.x > 0 ? -1 : 1);
        }
        // swingDir is rebuilt from the dominant axis. (5,2) gives ratio 2, a pure x code 4; (3,2)
        // gives ratio 1, the diagonal code 6. Equal nonzero axes always give a diagonal, and (0,0)
        // keeps the input direction.
        if (Math.abs(this.swingVel.x) > Math.abs(this.swingVel.y)) {
            // main direction == x
            int nDirRatio = this.swingVel.y == 0 ? 20 : Math.abs(this.swingVel.x / this.swingVel.y);
            if (nDirRatio > 1)
                this.swingDir = this.swingVel.x > 0 ? (byte) 4 : 8;
            else if (this.swingVel.x > 0)
                this.swingDir = this.swingVel.y < 0 ? (byte) 5 : 6;
            else
                this.swingDir = this.swingVel.y < 0 ? (byte) 9 : 10;
        } else if (Math.abs(this.swingVel.y) > Math.abs(this.swingVel.x)) {
            int nDirRatio = this.swingVel.x == 0 ? 20 : Math.abs(this.swingVel.y / this.swingVel.x);
            if (nDirRatio > 1)
                this.swingDir = this.swingVel.y < 0 ? (byte) 1 : 2;
            else if (this.swingVel.y < 0)
                this.swingDir = this.swingVel.x > 0 ? (byte) 5 : 9;
            else
                this.swingDir = this.swingVel.x > 0 ? (byte) 6 : 10;
        } else if (this.swingVel.x != 0) {
            if (this.swingVel.x > 0)
                this.swingDir = this.swingVel.y < 0 ? (byte) 5 : 6;
            else
                this.swingDir = this.swingVel.y < 0 ? (byte) 9 : 10;
        }
        // swingTimer becomes twice the larger component, so (5,2) gives 10; this replaces the
        // increment made at the top.
        this.swingTimer = (byte) (Math.max(Math.abs(this.swingVel.x), Math.abs(this.swingVel.y)) << 1);
        int nScaleY;
        // Rotates swingVel by the windEnvelope angle. Negative x halves the y part first, and x
        // uses one fewer shift than y.
        int nCos = FixedMath.cosineDegrees(windEnvelope);
        int nSin = FixedMath.sineDegrees(windEnvelope);
        if (this.swingVel.x < 0)
            nScaleY = this.swingVel.y >> 1;
        else
            nScaleY = this.swingVel.y;
        this.angularVel.y = (this.swingVel.x * nCos - nScaleY * nSin) >> 5;
        this.angularVel.x = (this.swingVel.x * nSin + nScaleY * nCos) >> 6;
    }

    /**
     * Launches a full shot: spin comes from computeOffset with the lie's shotPower, velocity
     * starts equal to spin, and the ball enters flight state 1 with course mode 11.
     */
    public final void launch(ShotInfo shot, Point direction, int angle, int power) {
        int range = shot.selectBound(this.course.aimHeight);
        // shot.bottom is used as the boost only when it reaches 2138614; otherwise shot.width is.
        int boost = shot.bottom < 2138614 ? shot.width : shot.bottom;
        this.spin.copyFrom(this.computeOffset(shot, direction, angle, power, this.shotPower, range, boost));
        int timer = course.getTimer();
        // Integer division happens before the multiply. spin.y 300 with timer -40 gives 7 · 1000,
        // not 7500.
        distanceToHole = FixedMath.floorFixed(spin.y / -timer * 1000);
        this.velocity.copyFrom(this.spin);
        this.airTime = 0;
        this.hitCount = 0;
        setState((byte) 1);
        this.course.setMode((byte) 11);
    }

    /**
     * Sets velocity to the whole scaled offset from the ball to the aim point, so state 7 reaches
     * it after one second; height jumps to the aim height first.
     */
    public final void kickToward() {
        vecTmp1.copyFrom(this.course.getAimPoint());
        vecTmp1.y = FixedMath.toFixedHalf(vecTmp1.y);
        vecTmp1.x = FixedMath.toFixedHalf(vecTmp1.x);
        vecTmp1.z = FixedMath.toFixedHalf(vecTmp1.z);
        this.position.y = vecTmp1.y;
        this.velocity.x = vecTmp1.x - this.position.x;
        this.velocity.y = 0;
        this.velocity.z = vecTmp1.z - this.position.z;
        this.setState((byte) 7);
    }

    /**
     * Returns the ball to restPos after a penalty. It reports course mode 20 and stats 0 and 1 (1
     * only when course.phase is not 1) and clears spin and velocity.
     */
    private void resetBall() {
        this.course.setMode((byte) 20);
        this.course.heightOffset2 = 0;
        this.course.shotTimer = 0;
        this.setState((byte) 0);
        this.position.copyFrom(this.restPos);
        this.startPos.copyFrom(this.restPos);
        this.position.x = FixedMath.toFixedHalf(this.position.x);
        this.position.y = FixedMath.toFixedHalf(this.position.y);
        this.position.z = FixedMath.toFixedHalf(this.position.z);
        if (this.course.phase != 1) course.applyStat(1, 0, 2, 0);
        course.applyStat(0, 0, 2, 0);
        this.spin.x = 0;
        this.spin.y = 0;
        this.spin.z = 0;
        this.velocity.x = 0;
        this.velocity.y = 0;
        this.velocity.z = 0;
    }

    // Searches the eight directions around the impact for a way out of a hazard;
    // falls back to the reference point when none is found.
    private void nudgeOutOfSurface(Vector3 impact, Vector3 reference, byte lie) {
        // Cleared first so only probes from this call can set it.
        hitOut = false;
        // Lie 3 positions are never moved.
        if (lie != 3) {
            int n6 = impact.x - reference.x;
            int n7 = impact.z - reference.z;
            // Step vector points from reference toward impact, normalized by divideShifted and
            // doubled.
            int len = FixedMath.sqrt256(n6 * n6 + n7 * n7) >> 4;
            int stepX = ShotController.divideShifted(n6, len, 4) << 1;
            int stepZ = ShotController.divideShifted(n7, len, 4) << 1;
            int n5 = 100;
            int n8 = 0;
            int n4 = 0;
            // Tries the step rotated through 0, 45, ..., 315 degrees, each probe on a copy of
            // impact. The direction needing the fewest rounds, but more than one, is kept.
            for (int j = 0; j < FixedMath.toFixed2(360); j += FixedMath.toFixed2(45)) {
                vecTmp1.copyFrom(impact);
                pointTmp.x = FixedMath.cosineDegrees(j) * stepX - FixedMath.sineDegrees(j) * stepZ >> 8;
                pointTmp.y = FixedMath.sineDegrees(j) * stepX + FixedMath.cosineDegrees(j) * stepZ >> 8;
                int tries;
                if ((tries = this.probeSurface(pointTmp, vecTmp1, -1)) < n5 && tries > 1) {
                    n8 = pointTmp.x;
                    n4 = pointTmp.y;
                    n5 = tries;
                }
                // A direction clear after one round, or a best result under 3 rounds, ends the
                // search. If the very first probe is clear in one round, no direction is stored
                // and impact stays where it is.
                if (tries <= 1 || n5 < 3) break;
            }
            // hitOut means at least one probe escaped within its limits; the best direction is
            // then replayed on impact itself.
            if (hitOut) {
                if (n8 == 0 && n4 == 0) return;
                pointTmp.x = n8;
                pointTmp.y = n4;
                this.probeSurface(pointTmp, impact, -1);
                return;
            }
            // No probe escaped, so the ball goes back to the reference point.
            impact.copyFrom(reference);
        }
    }

    /**
     * Handles landing on lie 8: it walks back along the flight until the surface changes, then
     * places the ball there at rest with a penalty. It reports key 2, course mode 21, stats 0 and
     * 1, and stat event 2.
     */
    private void sinkBall() {
        this.course.hudRenderer.dispatchKey((byte) 2);
        this.course.setMode((byte) 21);
        this.course.heightOffset2 = 0;
        this.course.shotTimer = 0;
        this.setState((byte) 0);
        // The shot ended in water (no state 16): the stroke from the drop is no tee shot.
        this.hasShot = false;
        // Horizontal flight vector from startPos to the unscaled current position.
        pointTmp.x = FixedMath.fromFixed(this.position.x) - this.startPos.x;
        pointTmp.y = FixedMath.fromFixed(this.position.z) - this.startPos.z;
        vecTmp2.x = FixedMath.fromFixed(this.position.x);
        vecTmp2.y = FixedMath.fromFixed(this.position.y);
        vecTmp2.z = FixedMath.fromFixed(this.position.z);
        byte surface = 0;
        int i = 0;
        // Each pass moves back by i/1000 of the flight vector, with i growing by 10. After probes
        // at i = 10, 20 and 30 the point is 6 percent back. If no other kind is found within 100
        // passes, landingPos keeps its previous value.
        while (i < 1000) {
            int nStepX = pointTmp.x * i / 1000;
            int nStepZ = pointTmp.y * i / 1000;
            vecTmp2.x -= nStepX;
            vecTmp2.z -= nStepZ;
            this.hitTrace.offset.copyFrom(vecTmp2);
            course.player.holeView.findSurface(this.hitTrace);
            vecTmp2.copyFrom(this.hitTrace.offset);
            this.lieNormal.set(this.hitTrace.scale);
            if ((surface = this.hitTrace.kind) == 8) {
                i += 10;
                continue;
            }
            // Once off lie 8, the flight vector is normalized and the point moves three more unit
            // steps back from the edge.
            int nStepCount = FixedMath.sqrt256(pointTmp.x * pointTmp.x + pointTmp.y * pointTmp.y) >> 4;
            pointTmp.x = ShotController.divideShifted(pointTmp.x, nStepCount, 4);
            pointTmp.y = ShotController.divideShifted(pointTmp.y, nStepCount, 4);
            vecTmp2.x -= pointTmp.x * 3;
            vecTmp2.z -= pointTmp.y * 3;
            hitTrace.offset.copyFrom(vecTmp2);
            course.player.holeView.findSurface(hitTrace);
            vecTmp2.copyFrom(hitTrace.offset);
            this.lieNormal.set(hitTrace.scale);
            surface = hitTrace.kind;
            this.landingPos.copyFrom(vecTmp2);
            break;
        }
        // The drop point is then moved off hazards toward startPos before becoming the new rest,
        // start and current position.
        this.nudgeOutOfSurface(this.landingPos, this.startPos, surface);
        this.position.copyFrom(this.landingPos);
        this.startPos.copyFrom(this.landingPos);
        this.restPos.copyFrom(this.landingPos);
        this.position.x = FixedMath.toFixedHalf(this.position.x);
        this.position.y = FixedMath.toFixedHalf(this.position.y);
        this.position.z = FixedMath.toFixedHalf(this.position.z);
        if (this.course.phase != 1) this.course.applyStat(1, 0, 2, 0);
        this.course.applyStat(0, 0, 2, 0);
        this.course.applyStatEvent(2, 0);
        this.spin.x = 0;
        this.spin.y = 0;
        this.spin.z = 0;
        this.velocity.x = 0;
        this.velocity.y = 0;
        this.velocity.z = 0;
    }

    /**
     * Walks vector3 in place until none of the 8 ring points at radius |step| around it is a
     * hazard, subtracting step each round, for at most 15 rounds. Then it moves forward by step
     * while the surface is kind 3, for at most 20 tries. It returns the round count and overwrites
     * vecTmp2, hitTrace and lieNormal.
     */
    private int probeSurface(Point step, Vector3 vector3, int mode) {
        int backX = -step.x;
        int backZ = -step.y;
        int rounds = 0;
        int blocked;
        do {
            rounds++;
            blocked = 0;
            for (int i = 0; i < FixedMath.toFixed2(360); i += FixedMath.toFixed2(45)) {
                int nX = FixedMath.cosineDegrees(i) * backX - FixedMath.sineDegrees(i) * backZ >> 8;
                int nZ = FixedMath.sineDegrees(i) * backX + FixedMath.cosineDegrees(i) * backZ >> 8;
                vecTmp2.x = vector3.x + nX;
                vecTmp2.z = vector3.z + nZ;
                vecTmp2.y = 0;
                this.hitTrace.offset.copyFrom(vecTmp2);
                course.player.holeView.findSurface(this.hitTrace);
                vecTmp2.copyFrom(this.hitTrace.offset);
                this.lieNormal.set(this.hitTrace.scale);
                // Ring points are probed with height 0; findSurface supplies the real height.
                if (isHazard(this.hitTrace.kind)) {
                    blocked++;
                }
            }
            if (blocked > 0) {
                vector3.x -= step.x;
                vector3.z -= step.y;
            }
        } while (blocked > 0 && rounds < 15);
        int tries = 0;
        byte surface;
        do {
            this.hitTrace.offset.copyFrom(vector3);
            course.player.holeView.findSurface(this.hitTrace);
            vector3.copyFrom(this.hitTrace.offset);
            this.lieNormal.set(this.hitTrace.scale);
            if ((surface = this.hitTrace.kind) == 3) {
                vector3.x += step.x;
                vector3.z += step.y;
            }
            tries++;
        } while (surface == 3 && tries < 20);
        // hitOut is only ever set here, never cleared, so it reports any success since
        // nudgeOutOfSurface reset it.
        if (rounds < 15 && tries < 20)
            hitOut = true;
        return rounds;
    }

    /**
     * Sends key 11, snaps the ball to course.aimPoint and settles it there. It then enters state
     * 8, so isReady and isInFlight report true.
     */
    private void handleWater() {
        this.course.hudRenderer.dispatchKey((byte) 11);
        this.position.x = FixedMath.toFixedHalf(this.course.aimPoint.x);
        this.position.y = FixedMath.toFixedHalf(this.course.aimPoint.y);
        this.position.z = FixedMath.toFixedHalf(this.course.aimPoint.z);
        // settle must come before setState(8) because settle itself sets state 0.
        this.settle();
        this.setState((byte) 8);
    }

    /**
     * Returns the ball to restPos and clears swing input, but leaves spin, velocity and airTime
     * untouched.
     */
    public final void reset() {
        finished = false;
        this.state = 0;
        this.startPos.copyFrom(this.restPos);
        this.position.x = FixedMath.toFixedHalf(this.restPos.x);
        this.position.y = FixedMath.toFixedHalf(this.restPos.y);
        this.position.z = FixedMath.toFixedHalf(this.restPos.z);
        this.angularVel.x = 0;
        this.angularVel.y = 0;
        this.swingTimer = 0;
        this.swingVel.y = this.swingVel.x = 0;
    }

    /**
     * Only states 2 and 7 do extra work on entry; any other state just stores the byte.
     */
    private void setState(byte state) {
        this.state = state;
        switch (state) {
            // A slide starts from the current point with airTime 0 and the current spin as its
            // velocity.
            case 2:
                this.airTime = 0;
                this.startPos.x = FixedMath.fromFixed(this.position.x);
                this.startPos.y = FixedMath.fromFixed(this.position.y);
                this.startPos.z = FixedMath.fromFixed(this.position.z);
                this.velocity.copyFrom(this.spin);
                return;
            case 7:
                this.airTime = 0;
                break;
            default:
                break;
        }
    }

    /**
     * True at rest (state 0) and in states 8 and 9.
     */
    public final boolean isReady() {
        if (this.state != 0 && !this.isInFlight()) return false;
        return true;
    }

    /**
     * Picks ball and shadow frames by the squared unscaled distance between two points, with
     * different thresholds per mode b. A distance of 80 (6400) gives b1 in mode 0 but b2 in mode
     * 1. Other modes change nothing.
     */
    public final void selectSprite(byte b, Vector3 vector3, Vector3 vector32) {
        vecTmp2.x = FixedMath.fromFixed(vector32.x - vector3.x);
        vecTmp2.y = FixedMath.fromFixed(vector32.y - vector3.y);
        vecTmp2.z = FixedMath.fromFixed(vector32.z - vector3.z);
        int n = vecTmp2.x * vecTmp2.x + vecTmp2.y * vecTmp2.y + vecTmp2.z * vecTmp2.z;
        switch (b) {
            case 0:
                if (n < 2000) {
                    this.ballFrame.load("b0");
                    this.shadowFrame.load("shad0");
                    break;
                }
                if (n < 10000) {
                    this.ballFrame.load("b1");
                    this.shadowFrame.load("shad1");
                    break;
                }
                if (n < 25000) {
                    this.ballFrame.load("b2");
                    this.shadowFrame.load("shad2");
                    break;
                }
                if (n < 45000) {
                    this.ballFrame.load("b3");
                    this.shadowFrame.load("shad3");
                    break;
                }
                this.ballFrame.load("b4");
                this.shadowFrame.load("shad4");
                break;
            case 1:
                if (n < 1600) {
                    this.ballFrame.load("b0");
                    this.shadowFrame.load("shad0");
                    break;
                }
                if (n < 6400) {
                    this.ballFrame.load("b1");
                    this.shadowFrame.load("shad1");
                    break;
                }
                if (n < 7744) {
                    this.ballFrame.load("b2");
                    this.shadowFrame.load("shad2");
                    break;
                }
                if (n < 12544) {
                    this.ballFrame.load("b3");
                    this.shadowFrame.load("shad3");
                    break;
                }
                this.ballFrame.load("b4");
                this.shadowFrame.load("shad4");
                break;
            default:
                break;
        }
    }

    /**
     * Fills shadowPos from the ball position; shadowPos is cleared first.
     */
    public final void projectToScreen(Mobile mobile) {
        shadowPos.x = 0;
        shadowPos.y = 0;
        vecTmp2.copyFrom(position);
        // For shot type 14 the projected height is replaced by the aim point height shifted left
        // by 4.
        if (this.course.getShotType() == 14)
            vecTmp2.y = this.course.aimPoint.y << 4;
        mobile.holeView.tryProjectInverse(vecTmp2, shadowPos);
    }

    /**
     * Aim preview, only at rest; otherwise it returns the last renderPos. It overwrites spin,
     * distanceToHole and shot.left, which launch recomputes.
     */
    public final Vector3 predictPoint(ShotInfo shot, Point direction, int angle, int power) {
        if (this.state != 0) return this.renderPos;
        // Range is scaled by power percent. A bound of 200 at power 50 gives 100.
        int nRange = shot.selectBound(this.course.aimHeight) * power / 100;
        // Preview point is offset from the ball by direction times range over 16, so direction.x
        // 16 and range 100 move it 100.
        this.renderPos.z = this.position.z + (direction.y * nRange >> 4);
        this.renderPos.x = this.position.x + (direction.x * nRange >> 4);
        this.renderPos.y = 0;
        // The preview uses full power, full percent and no boost, unlike launch.
        spin.copyFrom(computeOffset(shot, direction, angle, 100, 100, nRange, 0));
        int timer = course.getTimer();
        distanceToHole = FixedMath.floorFixed(spin.y / -timer * 1000);
        return this.renderPos;
    }

    /**
     * Speed = range * power / 100 * powerPercent / 100 (range 200, power 80 and percent 90 give
     * 144), adjusted by windDrift and stored in shot.left. Returns the shared probePos, so
     * callers copy it before anything else writes probePos.
     */
    private Vector3 computeOffset(ShotInfo shot, Point direction, int angle, int power, int powerPercent, int range, int boost) {
        int nSpeed = range * power / 100 * powerPercent / 100;
        int timer = course.getTimer();
        // shot.left is overwritten with the drifted speed on every call.
        shot.left = ShotController.windDrift(nSpeed, angle, timer);
        int nSin = FixedMath.sineDegrees(angle);
        int nCos = FixedMath.cosineDegrees(angle);
        // Splits the drifted speed plus boost into a vertical part by sine and horizontal parts by
        // cosine. The horizontal parts take 8 more bits of shift to remove the direction
        // components' scale.
        probePos.y = nSin * (shot.left + boost) >> 8;
        probePos.z = direction.y * nCos * (shot.left + boost) >> 16;
        probePos.x = direction.x * nCos * (shot.left + boost) >> 16;
        return probePos;
    }

    /**
     * Prepares a roll from the current position toward course.ballPos: it resets the trail, phase
     * and flags, sets velocity and stepSize, and for a normal roll enters state 4 with course mode
     * 14. updatePhase then builds the trail.
     */
    public final void shoot(int n, int n2, boolean autoPutt) {
        Vector3 vec1 = new Vector3();
        Vector3 vec2 = new Vector3();
        airTime = 0;
        stateTimer = 0;
        subState = 0;
        phase = 0;
        simulating = true;
        xtraPhase = false;
        hasHit = false;
        finished = false;
        if (!autoPutt) setState((byte) 4);
        // Roll power is n2 percent of n.
        int nPower = n2 * n / 100;
        vec2.copyFrom(course.getAimPoint());
        vec1.x = FixedMath.fromFixed(position.x);
        vec1.y = FixedMath.fromFixed(position.y);
        vec1.z = FixedMath.fromFixed(position.z);
        // Starting within 24 units of the aim point sets phase 3, so the aim-point test runs
        // before any trail is built.
        if ((vec2.x - vec1.x) * (vec2.x - vec1.x) + (vec2.z - vec1.z) * (vec2.z - vec1.z) < 24 * 24 && !autoPutt) {
            phase = 3;
        }
        int nSpeed;
        // Speed is held at least 24, except when starting close to the aim point.
        if ((nSpeed = FixedMath.sqrt(nPower)) < 24 && phase != 3) nSpeed = 24;
        int nImpulse = FixedMath.sqrt((nSpeed << 1) * 18) << 2;
        ShortVec3 direction = new ShortVec3();
        direction.x = (short) (course.ballPos.x - position.x);
        direction.z = (short) (course.ballPos.z - position.z);
        // Direction is normalized, then widened by 4 bits; a zero direction keeps the previous
        // lastTrailPoint.
        if (normalize(lastTrailPoint, direction) != null) {
            lastTrailPoint.x = lastTrailPoint.x << 4;
            lastTrailPoint.z = lastTrailPoint.z << 4;
        }
        velocity.x = lastTrailPoint.x * nImpulse >> 8;
        velocity.y = 0;
        velocity.z = lastTrailPoint.z * nImpulse >> 8;
        // Each buildTrail step covers one 32nd of the scaled speed.
        stepSize = FixedMath.toFixedHalf(nSpeed) / 32;
        if (!autoPutt) this.course.setMode((byte) 14);
        clearTrail();
    }

    /**
     * Simulates the roll from pos in steps of stepSize and appends trail entries with velocity,
     * position and the step time. The first entry has time 0. Steps stop when the energy would run
     * out, the velocity turns back, or 31 entries are reached from an empty trail. Finally lie is
     * set to 3.
     */
    public final void buildTrail(Mobile mobile, Vector3 pos) {
        Vector3 vector3 = new Vector3();
        Vector3 vector33 = new Vector3();
        Vector3 force = new Vector3();
        ShortVec3 colorEntry = new ShortVec3();
        Vector3 vector34 = new Vector3();
        Vector3 vector35 = new Vector3();
        int n = 0;
        vector34.x = FixedMath.fromFixed(pos.x);
        vector34.y = FixedMath.fromFixed(pos.y);
        vector34.z = FixedMath.fromFixed(pos.z);
        this.hitTrace.offset.copyFrom(vector34);
        mobile.holeView.findSurface(hitTrace);
        vector34.copyFrom(hitTrace.offset);
        colorEntry.set(hitTrace.scale);
        this.surfaceType = hitTrace.kind;
        this.stateTimer = 0;
        vector3.copyFrom(pos);
        // First entry marks the start with time 0, so sampleTrail begins exactly at pos.
        this.trail[this.trailCount].from.copyFrom(this.velocity);
        this.trail[this.trailCount].to.copyFrom(vector3);
        this.trail[this.trailCount].index = 0;
        ++this.trailCount;
        ++n;
        int energy;
        // energy is the squared speed and n3 the speed; the step loop applies v² = u² − 2·a·s to
        // them.
        int n3 = FixedMath.sqrt(energy = this.velocity.x * this.velocity.x +
                this.velocity.y * this.velocity.y +
                this.velocity.z * this.velocity.z);
        // Either a zero table entry or a zero step length leaves only the starting entry, and lie
        // unchanged.
        if (this.clubDistances[this.lie] == 0) return;
        if (this.stepSize == 0) return;
        while (energy > 0) {
            int n4 = vector3.x;
            int n5 = vector3.y;
            int n6 = vector3.z;
            // Step is stepSize along the current velocity direction.
            vector33.x = this.stepSize * this.velocity.x / n3;
            vector33.y = this.stepSize * this.velocity.y / n3;
            vector33.z = this.stepSize * this.velocity.z / n3;
            vector3.x = n4 + vector33.x;
            vector3.y = n5 + vector33.y;
            vector3.z = n6 + vector33.z;
            vector34.x = FixedMath.fromFixed(vector3.x);
            vector34.y = FixedMath.fromFixed(vector3.y);
            vector34.z = FixedMath.fromFixed(vector3.z);
            this.hitTrace.offset.copyFrom(vector34);
            mobile.holeView.findSurface(hitTrace);
            vector34.copyFrom(hitTrace.offset);
            colorEntry.set(hitTrace.scale);
            this.surfaceType = hitTrace.kind;
            // On kind 3 the step keeps its simulated height and computeSlopeForce uses the height
            // grid. On other kinds the height snaps to the surface.
            if (this.surfaceType == 3) {
                this.simulating = true;
            } else {
                this.simulating = false;
            }
            if (!this.simulating) {
                vector3.y = vector34.y;
                vector3.y = FixedMath.toFixedHalf(vector3.y);
            }
            vector35.copyFrom(this.velocity);
            this.computeSlopeForce(mobile, force, vector3);
            // Resistance is 18 on kind 3, otherwise the lie's clubDistances entry, both in scaled
            // form.
            int n7 = this.surfaceType == 3
                    ? FixedMath.toFixedHalf(FixedMath.toFixed(18))
                    : FixedMath.toFixedHalf(FixedMath.toFixed(this.clubDistances[this.lie]));
            int frictionX = n7 * this.velocity.x / n3;
            int frictionY = n7 * this.velocity.y / n3;
            int frictionZ = n7 * this.velocity.z / n3;
            // A slope force pointing along the motion is counted as negative loss, so downhill
            // steps gain energy.
            int dot = this.velocity.x * force.x + this.velocity.y * force.y + this.velocity.z * force.z;
            int forceLen = FixedMath.sqrt(force.x * force.x + force.y * force.y + force.z * force.z);
            if (dot > 0) forceLen = -forceLen;
            int remaining;
            int next;
            // Stops when friction alone, or friction plus slope, would leave no energy for the
            // next step.
            if ((remaining = energy - 2 * (n7 * this.stepSize)) <= 0 ||
                    (next = remaining - 2 * (forceLen * this.stepSize)) <= 0) break;
            int n9 = FixedMath.sqrt(next);
            // Step time is 2·s/(u + v) from the old and new speeds, shifted left by 10; it is
            // stored doubled as the entry's index.
            int n10 = (2 * this.stepSize << 10) / (n3 + n9);
            this.stateTimer += n10;
            int n11 = (force.x * n10 >> 10) - (frictionX * n10 >> 10);
            int n12 = (force.y * n10 >> 10) - (frictionY * n10 >> 10);
            int n13 = (force.z * n10 >> 10) - (frictionZ * n10 >> 10);
            this.velocity.x = this.velocity.x + n11;
            this.velocity.y = this.velocity.y + n12;
            this.velocity.z = this.velocity.z + n13;
            n3 = FixedMath.sqrt(energy = this.velocity.x * this.velocity.x +
                    this.velocity.y * this.velocity.y +
                    this.velocity.z * this.velocity.z);
            // A negative dot product means the velocity reversed during the step. The 31 limit
            // keeps the trail within its slots.
            if (vector35.x * this.velocity.x + vector35.y * this.velocity.y +
                    vector35.z * this.velocity.z < 0 || n >= 31) break;
            this.trail[this.trailCount].from.copyFrom(this.velocity);
            this.trail[this.trailCount].to.copyFrom(vector3);
            this.trail[this.trailCount].index = n10 << 1;
            ++this.trailCount;
            ++n;
        }
        this.lie = 3;
    }

    // Computes the downhill force at the given position, from the green height map
    // while simulating a putt, otherwise from the terrain normal.
    private void computeSlopeForce(Mobile mobile, Vector3 force, Vector3 pos) {
        // Gets a surface normal either from the green grid (while simulating) or from findSurface,
        // kicks velocity when the normal changes, and returns in force the part of a downward pull
        // that lies along the surface.
        ShortVec3 currCell = new ShortVec3();
        Vector3 normal = new Vector3();
        Vector3 down = new Vector3();
        Vector3 tangent = new Vector3();
        Vector3 cup = new Vector3();
        Vector3 vector3 = new Vector3();
        vector3.copyFrom(pos);
        vector3.x = FixedMath.fromFixed(vector3.x);
        vector3.y = FixedMath.fromFixed(vector3.y);
        vector3.z = FixedMath.fromFixed(vector3.z);
        // Downward pull of 70 units that the slope force is taken from.
        down.x = 0;
        down.y = -70;
        down.z = 0;
        if (simulating) {
            cup.copyFrom(this.course.getAimPoint());
            GreenView greenView = mobile.holeView.lightDir;
            // setCell stores the cell chosen by columnFor and rowFor; it is read back through
            // cellX and cellY.
            greenView.setCell(greenView.columnFor(vector3, cup), greenView.rowFor(vector3, cup));
            int n = greenView.cellX;
            int n3 = greenView.cellY;
            // Grid rows are 24 wide and index 275 is 11 + 11·24, the cell at offset zero from the
            // aim point. Corner heights are therefore relative to that cell, scaled by heightScale
            // over 16, plus the aim height.
            this.shadowPoints[0].height = (greenView.heightScale * (greenView.heightMap[n + n3 * 24] - greenView.heightMap[275]) >> 4) + cup.y;
            this.shadowPoints[0].col = n;
            this.shadowPoints[0].row = n3;
            int n1 = GreenView.clampRow(n + 1);
            this.shadowPoints[1].height = (greenView.heightScale * (greenView.heightMap[n1 + n3 * 24] - greenView.heightMap[275]) >> 4) + cup.y;
            this.shadowPoints[1].col = n1;
            this.shadowPoints[1].row = n3;
            int n2 = GreenView.clampRow(n + 1);
            int n32 = GreenView.clampColumn(n3 + 1);
            this.shadowPoints[2].height = (greenView.heightScale * (greenView.heightMap[n2 + n32 * 24] - greenView.heightMap[275]) >> 4) + cup.y;
            this.shadowPoints[2].col = n2;
            this.shadowPoints[2].row = n32;
            int n33 = GreenView.clampColumn(n3 + 1);
            this.shadowPoints[3].height = (greenView.heightScale * (greenView.heightMap[n + n33 * 24] - greenView.heightMap[275]) >> 4) + cup.y;
            this.shadowPoints[3].col = n;
            this.shadowPoints[3].row = n33;
            Vector3 center = new Vector3();
            Vector3 vector34 = new Vector3();
            Vector3 vector35 = new Vector3();
            Vector3 vector36 = new Vector3();
            Vector3 vector37 = new Vector3();
            Vector3 vector38 = new Vector3();
            // Center height is the lower of the two diagonal averages.
            int h02 = (this.shadowPoints[0].height + this.shadowPoints[2].height) / 2;
            int h13 = (this.shadowPoints[1].height + this.shadowPoints[3].height) / 2;
            if (h02 != h13 && h02 > h13) {
                center.y = h13;
            } else {
                center.y = h02;
            }
            Vector3 origin = new Vector3();
            origin.copyFrom(this.course.getAimPoint());
            // Corner world coordinates are the aim point plus (index − 11)·32, so column 13 lies
            // 64 units along x from the aim point.
            this.shadowPoints[0].screenX = origin.x + (this.shadowPoints[0].col - 11 << 5);
            this.shadowPoints[0].slot = origin.z + (this.shadowPoints[0].row - 11 << 5);
            this.shadowPoints[1].screenX = origin.x + (this.shadowPoints[1].col - 11 << 5);
            this.shadowPoints[1].slot = origin.z + (this.shadowPoints[1].row - 11 << 5);
            this.shadowPoints[2].screenX = origin.x + (this.shadowPoints[2].col - 11 << 5);
            this.shadowPoints[2].slot = origin.z + (this.shadowPoints[2].row - 11 << 5);
            this.shadowPoints[3].screenX = origin.x + (this.shadowPoints[3].col - 11 << 5);
            this.shadowPoints[3].slot = origin.z + (this.shadowPoints[3].row - 11 << 5);
            center.x = (this.shadowPoints[0].screenX + this.shadowPoints[2].screenX) / 2;
            center.z = (this.shadowPoints[0].slot + this.shadowPoints[2].slot) / 2;
            int n4 = this.shadowPoints[2].screenX - this.shadowPoints[0].screenX;
            int n5 = this.shadowPoints[2].height - this.shadowPoints[0].height;
            int n6 = this.shadowPoints[2].slot - this.shadowPoints[0].slot;
            int n7 = this.shadowPoints[3].screenX - this.shadowPoints[1].screenX;
            int n8 = this.shadowPoints[3].height - this.shadowPoints[1].height;
            int n9 = this.shadowPoints[3].slot - this.shadowPoints[1].slot;
            // which side of each cell diagonal the ball lies on
            int n10 = n4 * (vector3.x - this.shadowPoints[0].screenX) + n5 * (vector3.y - this.shadowPoints[0].height) + n6 * (vector3.z - this.shadowPoints[0].slot);
            int n11 = n7 * (vector3.x - this.shadowPoints[1].screenX) + n8 * (vector3.y - this.shadowPoints[1].height) + n9 * (vector3.z - this.shadowPoints[1].slot);
            vector34.x = this.shadowPoints[0].screenX - center.x;
            vector34.y = this.shadowPoints[0].height - center.y;
            vector34.z = this.shadowPoints[0].slot - center.z;
            vector35.x = this.shadowPoints[1].screenX - center.x;
            vector35.y = this.shadowPoints[1].height - center.y;
            vector35.z = this.shadowPoints[1].slot - center.z;
            vector36.x = this.shadowPoints[2].screenX - center.x;
            vector36.y = this.shadowPoints[2].height - center.y;
            vector36.z = this.shadowPoints[2].slot - center.z;
            vector37.x = this.shadowPoints[3].screenX - center.x;
            vector37.y = this.shadowPoints[3].height - center.y;
            vector37.z = this.shadowPoints[3].slot - center.z;
            // The two signs pick one of four triangles fanning around the center; the cross
            // product of that triangle's corner vectors is its normal, truncated to short.
            if (n10 > 0) {
                if (n11 > 0) {
                    cross(vector38, vector37, vector36);
                } else {
                    cross(vector38, vector34, vector37);
                }
            } else if (n11 > 0) {
                cross(vector38, vector36, vector35);
            } else {
                cross(vector38, vector35, vector34);
            }
            currCell.x = (short) vector38.x;
            currCell.y = (short) vector38.y;
            currCell.z = (short) vector38.z;
        } else {
            this.hitTrace.offset.copyFrom(vector3);
            mobile.holeView.findSurface(hitTrace);
            vector3.copyFrom(this.hitTrace.offset);
            currCell.set(this.hitTrace.scale);
            this.lie = this.hitTrace.kind;
        }
        // Grid normals are normalized; findSurface normals are used as given.
        if (this.simulating) {
            normalize(normal, currCell);
        } else {
            normal.x = currCell.x;
            normal.y = currCell.y;
            normal.z = currCell.z;
        }
        // A new normal kicks velocity once. A normal with y exactly 256 only clears vertical
        // speed; any other normal is added to velocity.
        if (!this.trackedPos.equalsVec(normal)) {
            this.trackedPos.copyFrom(normal);
            if (normal.y == 256) {
                this.velocity.y = 0;
            } else {
                this.velocity.x += normal.x;
                this.velocity.y += normal.y;
                this.velocity.z += normal.z;
            }
        }
        // (n × down) × n is the part of down lying in the surface, scaled by |n|². The shift by 8
        // removes one factor of the normal's scale.
        cross(tangent, normal, down);
        cross(force, tangent, normal);
        force.x >>= 8;
        force.y >>= 8;
        force.z >>= 8;
    }

    /**
     * Runs one step of the roll in states 4 and 5 and returns the trail segment reached, or 0 when
     * no sampling happened.
     */
    private int updatePhase(Mobile mobile) {
        int n = 0;
        switch (this.phase) {
            // Builds the trail from the current position once and switches to sampling.
            case 0: {
                Vector3 vector3 = new Vector3();
                vector3.copyFrom(this.position);
                this.buildTrail(mobile, vector3);
                this.stateTimer = 0;
                this.phase = 1;
                break;
            }
            case 1: {
                this.ballFrame.advance(Defaults.elapsed);
                int n3 = Defaults.elapsed;
                // Trail time advances at a quarter of real elapsed time.
                this.stateTimer += n3 >> 2;
                boolean moving = sampleTrail(mobile, stateTimer, velocity, position, 0);
                n = lastSegment;
                // The aim-point test runs until it has fired once for this roll.
                if (!hasHit) checkWallCollision();
                if (!moving) {
                    vecTmp1.x = FixedMath.fromFixed(this.position.x);
                    vecTmp1.y = FixedMath.fromFixed(this.position.y);
                    vecTmp1.z = FixedMath.fromFixed(this.position.z);
                    // When the trail runs out, kinds 0, 3, 8 and 9 end the roll. Any other kind
                    // with subState 0 continues as a slide in state 2, starting at a third of the
                    // final velocity.
                    switch (this.surfaceType) {
                        case 0:
                        case 3:
                        case 8:
                        case 9:
                            this.handleStopped();
                            break;
                        default:
                            if (this.subState != 0) {
                                this.handleStopped();
                                break;
                            }
                            this.spin.x = this.velocity.x / 3;
                            this.spin.y = this.velocity.y / 3;
                            this.spin.z = this.velocity.z / 3;
                            this.setState((byte) 2);
                            break;
                    }
                }
                break;
            }
            // Close start: the aim-point test runs first. If it builds an arc or curve, phase 3
            // becomes 1 to sample it; if it sets phase 0, the normal trail is built next frame.
            case 3:
                this.checkWallCollision();
                if (phase == 3) phase = 1;
                break;
            default:
                break;
        }
        return n;
    }

    /**
     * Finds the position at time delta along the trail by summing entry indices, interpolating
     * between neighbouring entries. It writes startPos and velocity and returns false when the
     * roll has ended. An active last entry rebuilds a fresh trail from that point.
     */
    public final boolean sampleTrail(Mobile mobile, int delta, Vector3 velocity, Vector3 startPos, int mode) {
        int seedTime = 0;
        int n = 0;
        lastSegment = 0;
        int fTotalTime = 32;
        Vector3 vecStart = new Vector3(),
         vecEnd = new Vector3();
        int count = this.trailCount;
        int i;
        // Segment i is the first whose running time sum exceeds delta; n keeps the sum before it.
        for (i = 0; i < count; ++i) {
            n = seedTime;
            if ((seedTime += trail[i].index) > delta) {
                fTotalTime = i;
                break;
            }
        }
        if (i != count) {
            if (fTotalTime == 0) {
                startPos.copyFrom(trail[fTotalTime].to);
                velocity.copyFrom(trail[fTotalTime].from);
            } else {
                velocity.copyFrom(trail[fTotalTime].from);
                vecEnd.copyFrom(trail[fTotalTime].to);
                vecStart.copyFrom(trail[fTotalTime - 1].to);
                // Linear interpolation by (delta − n)/(sum − n). With indices 0, 10, 10 and delta
                // 15, segment 2 is chosen, n = 10, and the point is halfway between entries 1 and
                // 2.
                startPos.x = vecStart.x + (vecEnd.x - vecStart.x) * (delta - n) / (seedTime - n);
                startPos.y = vecStart.y + (vecEnd.y - vecStart.y) * (delta - n) / (seedTime - n);
                startPos.z = vecStart.z + (vecEnd.z - vecStart.z) * (delta - n) / (seedTime - n);
                lastSegment = i;
            }
        } else {
            // Past the end of the trail: empty or single-entry trails stop here.
            if (count == 0) return false;
            if (count == 1) {
                startPos.copyFrom(trail[0].to);
                velocity.copyFrom(trail[0].from);
                return false;
            }
            int last = count - 1;
            // Only a last entry marked active continues; buildArc marks it for fast rolls.
            if (!trail[last].active) return false;
            startPos.copyFrom(trail[last].to);
            this.clearTrail();
            Vector3 temp = new Vector3();
            temp.copyFrom(startPos);
            this.buildTrail(mobile, temp);
            this.stateTimer = 0;
        }
        return true;
    }

    /**
     * Writes c scaled by toFixed8 and divided by its length into v. It returns null, leaving v
     * unchanged, for a null v or a zero-length c.
     */
    private static Vector3 normalize(Vector3 v, ShortVec3 c) {
        if (v == null) return null;
        int l;
        // Length is FixedMath.sqrt of the squared components, so components must be small enough
        // for the sum to fit in an int.
        if ((l = FixedMath.sqrt(c.x * c.x + c.y * c.y + c.z * c.z)) == 0) return null;
        v.x = FixedMath.toFixed8(c.x) / l;
        v.y = FixedMath.toFixed8(c.y) / l;
        v.z = FixedMath.toFixed8(c.z) / l;
        return v;
    }

    /**
     * Standard cross product n1 × n2. out must not be n1 or n2, because out.x is written before
     * their x parts are read for y.
     */
    private static Vector3 cross(Vector3 out, Vector3 n1, Vector3 n2) {
        out.x = n1.y * n2.z - n1.z * n2.y;
        out.y = n1.z * n2.x - n1.x * n2.z;
        out.z = n1.x * n2.y - n1.y * n2.x;
        return out;
    }

    /**
     * When the ball is within 24 units of the aim point, intersects its rolling line with the
     * circle of radius 24 there. A near miss only marks the test done; otherwise it enters state 5
     * and builds an arc or curve trail through the circle.
     */
    private void checkWallCollision() {
        Vector3 aimTarget = new Vector3();
        Vector3 closestPoint = new Vector3();
        aimTarget.copyFrom(course.getAimPoint());
        closestPoint.x = FixedMath.fromFixed(position.x);
        closestPoint.y = FixedMath.fromFixed(position.y);
        closestPoint.z = FixedMath.fromFixed(position.z);
        int sumSq = (aimTarget.x - closestPoint.x) * (aimTarget.x - closestPoint.x) + (aimTarget.z - closestPoint.z) * (aimTarget.z - closestPoint.z);
        // Farther away nothing changes, so the test repeats on later frames.
        if (sumSq < 24 * 24) {
            int nVX = FixedMath.fromFixed(velocity.x);
            int nVZ = FixedMath.fromFixed(velocity.z);
            int i3;
            // Zero velocity is replaced by 1 to avoid dividing by zero below.
            if ((i3 = nVX * nVX + nVZ * nVZ) == 0) i3 = 1;
            // intersections of the rolling line with the cup circle
            int i4 = 2 * (nVX * (closestPoint.x - aimTarget.x) + nVZ * (closestPoint.z - aimTarget.z));
            int i5 = (closestPoint.x - aimTarget.x) * (closestPoint.x - aimTarget.x) + (closestPoint.z - aimTarget.z) * (closestPoint.z - aimTarget.z) - 24 * 24;
            int i6 = closestPoint.x + nVX * (-i4 - FixedMath.sqrt(i4 * i4 - (i3 << 2) * i5)) / (i3 << 1);
            int i7 = closestPoint.z + nVZ * (-i4 - FixedMath.sqrt(i4 * i4 - (i3 << 2) * i5)) / (i3 << 1);
            int i8 = closestPoint.x + nVX * (-i4 + FixedMath.sqrt(i4 * i4 - (i3 << 2) * i5)) / (i3 << 1);
            int i9 = closestPoint.z + nVZ * (-i4 + FixedMath.sqrt(i4 * i4 - (i3 << 2) * i5)) / (i3 << 1);
            // A chord shorter than 40 on a radius-24 circle means the line passes more than about
            // 13 units from the center; no arc or curve is built, and a phase 3 roll goes back to
            // building a normal trail.
            if ((i6 - i8) * (i6 - i8) + (i7 - i9) * (i7 - i9) < 40 * 40) {
                hasHit = true;
                if (phase == 3) phase = 0;
                return;
            }
            // i6,i7 and i8,i9 are the entry and exit crossings of the circle.
            setState((byte) 5);
            hasHit = true;
            int i10 = FixedMath.toFixedHalf(nVZ * aimTarget.x) - FixedMath.toFixedHalf(aimTarget.z * nVX) + FixedMath.toFixedHalf(nVX * closestPoint.z) - FixedMath.toFixedHalf(nVZ * closestPoint.x);
            // Squared perpendicular distance from the aim point to the rolling line, in the scale
            // toFixedHalf produces.
            i10 = i10 * i10 / (nVZ * nVZ + nVX * nVX);
            int nVelocity = FixedMath.sqrt(i3);
            // Close lines (at most 22 squared) curve around the cup unless the speed is under 105
            // on a normal roll, which takes the straight arc. Farther lines always take the arc.
            if (i10 <= 22 * 22) {
                if (phase == 3) {
                    buildCurve(i6, i8, i7, i9, nVelocity, i10);
                    return;
                }
                if (nVelocity < 105) {
                    buildArc(nVX, nVZ, i6, i7, nVelocity);
                    return;
                }
                buildCurve(i6, i8, i7, i9, nVelocity, i10);
                return;
            }
            buildArc(nVX, nVZ, i6, i7, nVelocity);
        }
    }

    /**
     * Builds 31 straight trail entries along velocity (n, n2) at speed n5, from the entry point
     * (n3, n4) or, in phase 3, from the current position. It sets subState from how the arc ends.
     */
    private void buildArc(int n, int n2, int n3, int n4, int n5) {
        Vector3 vec1 = new Vector3();
        Vector3 vec2 = new Vector3();
        vec1.copyFrom(course.getAimPoint());
        int n6;
        // Close start: the arc begins at the ball, and its length grows with speed up to 48.
        if (phase == 3) {
            Vector3 vector3 = new Vector3();
            vec1.copyFrom(course.getAimPoint());
            vector3.x = FixedMath.fromFixed(position.x);
            vector3.y = FixedMath.fromFixed(position.y);
            vector3.z = FixedMath.fromFixed(position.z);
            int len;
            if (n5 > 118) {
                len = FixedMath.toFixedHalf(48);
            } else {
                len = FixedMath.toFixedHalf(20) * n5 / 118;
            }
            vec2.x = position.x;
            vec2.y = FixedMath.toFixedHalf(vec1.y);
            vec2.z = position.z;
            n6 = len / 32;
            this.clearTrail();
        } else {
            // Normal roll: the ball jumps to the circle entry point at the aim height. The length
            // is 20, 30 or 48, scaled by speed under 118.
            int len;
            if (n5 < 118) {
                if (n5 < 105)
                    len = FixedMath.toFixedHalf(20) * n5 / 118;
                else
                    len = FixedMath.toFixedHalf(30) * n5 / 118;
            } else
                len = FixedMath.toFixedHalf(48);
            this.stateTimer = 0;
            this.position.x = FixedMath.toFixedHalf(n3);
            this.position.y = FixedMath.toFixedHalf(vec1.y);
            this.position.z = FixedMath.toFixedHalf(n4);
            this.clearTrail();
            n6 = len / 32;
            vec2.x = FixedMath.toFixedHalf(n3);
            vec2.y = FixedMath.toFixedHalf(vec1.y);
            vec2.z = FixedMath.toFixedHalf(n4);
        }
        // Step n6 is a 32nd of the length, scaled along the unit direction n/n5, n2/n5.
        for (int i = 1; i < 32; ++i) {
            Vector3 vector3 = new Vector3();
            vector3.x = vec2.x + n6 * i * n / n5;
            vector3.y = vec2.y;
            vector3.z = vec2.z + n6 * i * n2 / n5;
            // Faster rolls spend less time per step. With n6 of 10 and speed 100, each index is
            // 30000/1600 = 18 plus i/3, so later steps take longer.
            if (n5 > 170) {
                this.trail[this.trailCount].index = n6 * 1000 / (n5 << 4);
            } else if (n5 > 118) {
                this.trail[this.trailCount].index = n6 * 2000 / (n5 << 4);
            } else {
                this.trail[this.trailCount].index = n6 * 3000 / (n5 << 4) + i / 3;
            }
            // Above speed 118 the last entry is active, so sampleTrail continues past it, and
            // velocity keeps (n5 − 59)/n5 of itself; speed 150 keeps 91/150. Slower rolls end with
            // subState 3, or 4 when they stop more than 24 units from the aim point.
            if (i == 31) {
                if (n5 > 118) {
                    this.trail[this.trailCount].active = true;
                    this.subState = 4;
                    this.velocity.x = this.velocity.x * (n5 - 59) / n5;
                    this.velocity.z = this.velocity.z * (n5 - 59) / n5;
                } else {
                    Vector3 vec3 = new Vector3();
                    vec3.x = FixedMath.fromFixed(vector3.x);
                    vec3.y = FixedMath.fromFixed(vector3.y);
                    vec3.z = FixedMath.fromFixed(vector3.z);
                    this.subState = 3;
                    if (ShotController.distanceSquared(vec3, course.getAimPoint()) > 24 * 24)
                        this.subState = 4;
                }
            }
            this.trail[this.trailCount].from.copyFrom(this.velocity);
            this.trail[this.trailCount].to.copyFrom(vector3);
            ++this.trailCount;
        }
    }

    /**
     * Builds a straight lead-in of 15 or 16 points along velocity and then 16 points of a Bézier
     * curve around or into the aim point. It sets subState 2 for a curve passing by and 1 for one
     * ending at the aim point.
     */
    private void buildCurve(int n, int n2, int n3, int n4, int n5, int n6) {
        Vector3 vector3 = new Vector3();
        Vector3 vector32 = new Vector3();
        vector3.copyFrom(this.course.getAimPoint());
        this.clearTrail();
        this.stateTimer = 0;
        Vector3 point = new Vector3();
        this.subState = 2;
        int n7;
        if (this.phase == 3) {
            Vector3 vector33 = new Vector3();
            vector3.copyFrom(this.course.getAimPoint());
            vector33.x = FixedMath.fromFixed(this.position.x);
            vector33.y = FixedMath.fromFixed(this.position.y);
            vector33.z = FixedMath.fromFixed(this.position.z);
            int n8 = (vector3.x - vector33.x) * (vector3.x - vector33.x)
                    + (vector3.z - vector33.z) * (vector3.z - vector33.z);
            n7 = FixedMath.toFixedHalf(FixedMath.sqrt(n8)) / 16;
            vector32.x = this.position.x;
            vector32.y = FixedMath.toFixedHalf(vector3.y);
            vector32.z = this.position.z;
        } else {
            this.position.x = FixedMath.toFixedHalf(n);
            this.position.y = FixedMath.toFixedHalf(vector3.y);
            this.position.z = FixedMath.toFixedHalf(n3);
            // Lead-in step is a 16th of 24 on a normal roll, after the ball jumps to the entry
            // point, and a 16th of the distance to the aim point on a close start.
            n7 = FixedMath.toFixedHalf(24) / 16;
            vector32.x = FixedMath.toFixedHalf(n);
            vector32.y = FixedMath.toFixedHalf(vector3.y);
            vector32.z = FixedMath.toFixedHalf(n3);
        }
        int n8 = FixedMath.sqrt(this.velocity.x * this.velocity.x + this.velocity.z * this.velocity.z);
        // Above speed 125 the lead-in has 16 points starting one step in; at or below it has 15.
        // Each speed band has its own per-step time.
        if (n5 > 170) {
            for (int i = 0; i < 16; ++i) {
                point.x = vector32.x + n7 * (i + 1) * this.velocity.x / n8;
                point.y = vector32.y;
                point.z = vector32.z + n7 * (i + 1) * this.velocity.z / n8;
                this.trail[this.trailCount].to.copyFrom(point);
                this.trail[this.trailCount].index = n7 * 800 / (n5 << 4);
                ++this.trailCount;
            }
        } else if (n5 > 125) {
            for (int i = 0; i < 16; ++i) {
                point.x = vector32.x + n7 * (i + 1) * this.velocity.x / n8;
                point.y = vector32.y;
                point.z = vector32.z + n7 * (i + 1) * this.velocity.z / n8;
                this.trail[this.trailCount].to.copyFrom(point);
                this.trail[this.trailCount].index = n7 * 1600 / (n5 << 4);
                ++this.trailCount;
            }
        } else if (n5 > 112) {
            for (int i = 1; i < 16; ++i) {
                point.x = vector32.x + n7 * i * this.velocity.x / n8;
                point.y = vector32.y;
                point.z = vector32.z + n7 * i * this.velocity.z / n8;
                this.trail[this.trailCount].to.copyFrom(point);
                this.trail[this.trailCount].index = n7 * 1400 / (n5 << 4);
                ++this.trailCount;
            }
        } else {
            for (int i = 1; i < 16; ++i) {
                point.x = vector32.x + n7 * i * this.velocity.x / n8;
                point.y = vector32.y;
                point.z = vector32.z + n7 * i * this.velocity.z / n8;
                this.trail[this.trailCount].to.copyFrom(point);
                this.trail[this.trailCount].index = n7 * 1600 / (n5 << 4);
                ++this.trailCount;
            }
        }
        Vector3[] vector35 = new Vector3[5];
        for (int i = 0; i < 5; ++i) {
            vector35[i] = new Vector3();
        }
        Vector3 vector36 = new Vector3();
        Vector3 vector39 = new Vector3();
        Vector3 vector40 = new Vector3();
        Vector3 perpendicular = new Vector3();
        Vector3 vector38 = new Vector3();
        Vector3 vector34 = new Vector3();
        vector36.x = n2;
        vector36.y = vector3.y;
        vector36.z = n4;
        Vector3 vector42 = new Vector3();
        Vector3 vector41 = new Vector3();
        Vector3 vector37 = new Vector3();
        Vector3 vector43 = new Vector3();
        // vector43 is the midpoint of the two crossings and vector42 runs from the exit crossing
        // to it.
        vector43.x = (n + n2) / 2;
        vector43.z = (n3 + n4) / 2;
        vector42.x = vector43.x - vector36.x;
        vector42.z = vector43.z - vector36.z;
        // Above speed 125 the pivot vector41 sits (mid − exit)·125/n5 from the exit. At speed 250
        // that is halfway to the midpoint, with vector37 a quarter of the way.
        if (n5 > 125) {
            int n9 = vector42.x * 10 / 20;
            int n10 = vector42.z * 10 / 20;
            int offX = (n9 << 1) * 125 / n5;
            int offZ = (n10 << 1) * 125 / n5;
            vector41.x = vector36.x + offX;
            vector41.z = vector36.z + offZ;
            vector37.x = vector36.x + offX / 2;
            vector37.z = vector36.z + offZ / 2;
        } else {
            this.subState = 1;
            vector41.x = vector43.x - vector42.x * 3 * 18 / FixedMath.toFixedHalf(24);
            vector41.z = vector43.z - vector42.z * 3 * 18 / FixedMath.toFixedHalf(24);
        }
        perpendicular.x = -vector36.z + vector43.x + vector43.z;
        perpendicular.y = vector3.y;
        perpendicular.z = vector36.x + vector43.z - vector43.x;
        // n12 is the sign of the aim point's offset from the chord through the two crossings.
        // Together with an offset above 121 (11 squared), it picks which way vector41 and vector37
        // are turned 90 degrees about the midpoint.
        int normalX = (-vector36.z << 2) + (n3 + n4 << 2) / 2;
        int normalZ = (vector36.x << 2) - (n + n2 << 2) / 2;
        int n12;
        if ((n12 = normalX * (vector3.x - vector36.x) + 0 * (vector3.y - vector36.y) + normalZ * (vector3.z - vector36.z)) > 0 && n6 > 121) {
            vector39.x = -vector41.z + (n + n2) / 2 + (n3 + n4) / 2;
            vector39.y = vector3.y;
            vector39.z = vector41.x + (n3 + n4) / 2 - (n + n2) / 2;
            vector40.x = -vector37.z + (n + n2) / 2 + (n3 + n4) / 2;
            vector40.y = vector3.y;
            vector40.z = vector37.x + (n3 + n4) / 2 - (n + n2) / 2;
        } else if (n12 < 0 && n6 > 121) {
            vector39.x = vector41.z + (n + n2) / 2 - (n3 + n4) / 2;
            vector39.y = vector3.y;
            vector39.z = -vector41.x + (n3 + n4) / 2 + (n + n2) / 2;
            vector40.x = vector37.z + (n + n2) / 2 - (n3 + n4) / 2;
            vector40.y = vector3.y;
            vector40.z = -vector37.x + (n3 + n4) / 2 + (n + n2) / 2;
        } else if (n12 == 0 || n6 <= 121) {
            if (n5 > 170) {
                buildArc(FixedMath.fromFixed(this.velocity.x), FixedMath.fromFixed(this.velocity.z), n, n3, n5);
                return;
            }
            if (n5 > 155) {
                vector39.x = vector36.x;
                vector39.y = vector3.y;
                vector39.z = vector36.z;
                vector40.x = vector37.x;
                vector40.y = vector3.y;
                vector40.z = vector37.z;
            } else {
                this.subState = 1;
                vector41.x = vector43.x - vector42.x * 3 * 18 / FixedMath.toFixedHalf(24);
                vector41.z = vector43.z - vector42.z * 3 * 18 / FixedMath.toFixedHalf(24);
                vector39.x = vector3.x;
                vector39.z = vector3.z;
                vector39.y = vector3.y;
            }
        }
        // Offsets from the pivot to the rotated points, used to place the middle control points.
        vector38.x = vector39.x - vector41.x;
        vector38.y = 0;
        vector38.z = vector39.z - vector41.z;
        vector34.x = vector40.x - vector41.x;
        vector34.y = 0;
        vector34.z = vector40.z - vector41.z;
        // control points of the curve around the cup
        vector35[0].x = point.x;
        vector35[0].y = FixedMath.toFixedHalf(vector3.y);
        vector35[0].z = point.z;
        vector35[1].x = FixedMath.toFixedHalf(vector41.x + vector38.x * 10 / 20);
        vector35[1].y = FixedMath.toFixedHalf(vector3.y);
        vector35[1].z = FixedMath.toFixedHalf(vector41.z + vector38.z * 10 / 20);
        // subState 1 uses five control points. Above speed 112 they run through 5/12 and 4/5
        // toward the rotated point, then halfway between the aim point and the mirror of point 1,
        // ending at the aim point. At or below 112 all five lie evenly on the straight line into
        // the aim point.
        if (this.subState == 1) {
            if (n5 > 112) {
                vector35[1].x = FixedMath.toFixedHalf(vector41.x + vector38.x * 5 / 12);
                vector35[1].y = FixedMath.toFixedHalf(vector3.y);
                vector35[1].z = FixedMath.toFixedHalf(vector41.z + vector38.z * 5 / 12);
                vector35[2].x = FixedMath.toFixedHalf(vector41.x + (vector38.x << 2) / 5);
                vector35[2].y = FixedMath.toFixedHalf(vector3.y);
                vector35[2].z = FixedMath.toFixedHalf(vector41.z + (vector38.z << 2) / 5);
                vector35[3].x = -vector35[1].x + 2 * FixedMath.toFixedHalf(vector3.x);
                vector35[3].y = FixedMath.toFixedHalf(vector3.y);
                vector35[3].z = -vector35[1].z + 2 * FixedMath.toFixedHalf(vector3.z);
                vector35[3].x = (vector35[3].x + FixedMath.toFixedHalf(vector3.x)) / 2;
                vector35[3].z = (vector35[3].z + FixedMath.toFixedHalf(vector3.z)) / 2;
                vector35[4].x = FixedMath.toFixedHalf(vector3.x);
                vector35[4].y = FixedMath.toFixedHalf(vector3.y);
                vector35[4].z = FixedMath.toFixedHalf(vector3.z);
            } else {
                int n13 = FixedMath.toFixedHalf(vector3.x) - point.x;
                int n14 = FixedMath.toFixedHalf(vector3.z) - point.z;
                vector35[1].x = point.x + n13 / 4;
                vector35[1].y = FixedMath.toFixedHalf(vector3.y);
                vector35[1].z = point.z + n14 / 4;
                vector35[2].x = point.x + (n13 << 1) / 4;
                vector35[2].y = FixedMath.toFixedHalf(vector3.y);
                vector35[2].z = point.z + (n14 << 1) / 4;
                vector35[3].x = point.x + n13 * 3 / 4;
                vector35[3].y = FixedMath.toFixedHalf(vector3.y);
                vector35[3].z = point.z + n14 * 3 / 4;
                vector35[4].x = FixedMath.toFixedHalf(vector3.x);
                vector35[4].y = FixedMath.toFixedHalf(vector3.y);
                vector35[4].z = FixedMath.toFixedHalf(vector3.z);
            }
        } else {
            // Curves passing by use three control points: the lead-in end, halfway toward vector39
            // and 11/20 toward vector40.
            vector35[2].x = FixedMath.toFixedHalf(vector41.x + vector34.x * 11 / 20);
            vector35[2].y = FixedMath.toFixedHalf(vector3.y);
            vector35[2].z = FixedMath.toFixedHalf(vector41.z + vector34.z * 11 / 20);
        }
        Vector3[] vector45 = new Vector3[16];
        for (int i = 0; i < 16; ++i) {
            vector45[i] = new Vector3();
        }
        // Control points are made relative to the aim point before interpolation to keep the
        // weighted products small, then moved back.
        if (this.subState == 1) {
            int[] nArray = new int[5];
            for (int i = 0; i < 5; ++i) {
                vector35[i].x -= FixedMath.toFixedHalf(vector3.x);
                vector35[i].z -= FixedMath.toFixedHalf(vector3.z);
            }
            this.interpolateBezier(5, nArray, vector35, vector45);
            for (int i = 0; i < 16; ++i) {
                vector45[i].x += FixedMath.toFixedHalf(vector3.x);
                vector45[i].z += FixedMath.toFixedHalf(vector3.z);
            }
        } else {
            int[] nArray = new int[3];
            for (int i = 0; i < 3; ++i) {
                vector35[i].x -= FixedMath.toFixedHalf(vector3.x);
                vector35[i].z -= FixedMath.toFixedHalf(vector3.z);
            }
            this.interpolateBezier(3, nArray, vector35, vector45);
            for (int i = 0; i < 16; ++i) {
                vector45[i].x += FixedMath.toFixedHalf(vector3.x);
                vector45[i].z += FixedMath.toFixedHalf(vector3.z);
            }
        }
        // The 16 curve points are appended after the lead-in. A slow subState 1 curve uses index
        // 240/n5, so speed 100 gives 2 per step.
        for (int i = 16; i < 32; ++i) {
            point.x = vector45[i - 16].x;
            point.y = FixedMath.toFixedHalf(vector3.y);
            point.z = vector45[i - 16].z;
            if (this.subState == 1 && n5 <= 112) {
                this.trail[this.trailCount].index = 240 / n5;
            } else {
                this.trail[this.trailCount].index = n7 * 1000 / (n5 << 4);
            }
            this.trail[this.trailCount].to.copyFrom(point);
            ++this.trailCount;
        }
    }

    /**
     * Evaluates a Bézier curve of euNCtrl control points at 16 evenly spaced t values into
     * vector3Array2, working in sixteenths. Only x and z are computed, and nArray must hold at
     * least euNCtrl ints.
     */
    private void interpolateBezier(int euNCtrl, int[] nArray, Vector3[] vector3Array, Vector3[] vector3Array2) {
        int n3 = euNCtrl - 1;
        // binomial coefficients
        for (int i = 0; i <= n3; ++i) {
            nArray[i] = 1;
            int n2 = 1;
            for (int j = n3; j >= i + 1; --j) {
                nArray[i] *= j;
                nArray[i] /= n2;
                ++n2;
            }
        }
        // t = i·16/15 in sixteenths, so i = 1 gives 1 and i = 15 gives 16.
        for (int i = 0; i <= 15; ++i) {
            int n4 = (i << 4) / 15;
            // Endpoints are taken as the control point objects themselves, not copies.
            if (i == 0) {
                vector3Array2[0] = vector3Array[0];
            } else if (i == 15) {
                vector3Array2[15] = vector3Array[n3];
            } else {
                vector3Array2[i].x = 0;
                vector3Array2[i].y = 0;
                vector3Array2[i].z = 0;
                for (int j = 0; j <= n3; ++j) {
                    int n = powInt(n4, j);
                    int n2 = powInt(16 - n4, n3 - j);
                    // Weight is C(n3, j)·t^j·(16 − t)^(n3 − j). powInt counts power 0 as 16, and
                    // the loops below remove the extra factors of 16. For three points at t = 8,
                    // the weights come out 0.25, 0.5 and 0.25 after the final shift.
                    int weight = nArray[j] * n * n2;
                    int nX = vector3Array[j].x * weight;
                    int nZ = vector3Array[j].z * weight;
                    if (weight != 0) {
                        for (int k = 1; k < j; ++k) {
                            nX >>= 4;
                            nZ >>= 4;
                        }
                        for (int k = 1; k < n3 - j; ++k) {
                            nX >>= 4;
                            nZ >>= 4;
                        }
                    }
                    vector3Array2[i].x += nX;
                    vector3Array2[i].z += nZ;
                }
                // Final shift by 8 removes the remaining two factors of 16.
                vector3Array2[i].x = vector3Array2[i].x >> 8;
                vector3Array2[i].z = vector3Array2[i].z >> 8;
            }
        }
    }

    /**
     * base raised to power, with power 0 returning 16, the value one in sixteenths.
     */
    private static int powInt(int base, int power) {
        int n = base;
        if (power == 0) return 16;
        for (int i = 1; i < power; ++i)
            n *= base;
        return n;
    }

    /**
     * Gives the scaled position at dt ms from rollOrigin with start velocity baseVel. It writes
     * the velocity at dt into ballVel and overwrites pointTmp. The returned vecTmp2 is shared
     * scratch.
     */
    private Vector3 computeTrailPoint(int dt, Vector3 ballVel, Vector3 rollOrigin, Vector3 baseVel, boolean useWind) {
        pointTmp.x = 0;
        pointTmp.y = 0;
        // With wind, horizontal acceleration is the wind in screen terms plus the aim offset for
        // the current aim level.
        if (useWind) {
            pointTmp.set(course.toScreenVector(ballVel, course.getWindVector()));
            int sumX = pointTmp.x;
            int sumY = pointTmp.y;
            pointTmp.set(course.getAimOffset(this.course.aimLevel));
            pointTmp.x += sumX;
            pointTmp.y += sumY;
        }
        // Velocity grows linearly with dt; position adds velocity·dt, so at dt 500 half of each
        // velocity is added.
        ballVel.x = baseVel.x + (pointTmp.x * dt / 1000 >> 8);
        ballVel.z = baseVel.z + (pointTmp.y * dt / 1000 >> 8);
        ballVel.y = baseVel.y + FixedMath.toFixedHalf(course.getTimer()) * dt / 1000; // gravity
        vecTmp2.x = (rollOrigin.x << 4) + ballVel.x * dt / 1000;
        vecTmp2.y = (rollOrigin.y << 4) + ballVel.y * dt / 1000;
        vecTmp2.z = (rollOrigin.z << 4) + ballVel.z * dt / 1000;
        return vecTmp2;
    }

    /**
     * True only in states 8 and 9, the states handleWater and a finished subState 1 roll leave the
     * ball in.
     */
    public final boolean isInFlight() {
        if (this.state != 8 && this.state != 9) return false;
        return true;
    }

    /**
     * Shot power percent for a lie: either 100 or a value drawn from the course.arrowSprite
     * generator. Lies 2, 12 and 13 give 90..98, lies 4 and 7 give 65..85, and lies 5, 6 and 10
     * give 60..80.
     */
    public final int getPowerFactor(byte lie) {
        switch (lie) {
            case 0:
                return 100;
            case 1:
                return 100;
            case 2:
                return FixedMath.nextLcgValue(course.arrowSprite) % 9 + 90;
            case 3:
                return 100;
            case 4:
                return FixedMath.nextLcgValue(course.arrowSprite) % 21 + 65;
            case 5:
                return FixedMath.nextLcgValue(course.arrowSprite) % 21 + 60;
            case 6:
                return FixedMath.nextLcgValue(course.arrowSprite) % 21 + 60;
            case 7:
                return FixedMath.nextLcgValue(course.arrowSprite) % 21 + 65;
            case 8:
                return 100;
            case 9:
                return 100;
            case 10:
                return FixedMath.nextLcgValue(course.arrowSprite) % 21 + 60;
            case 12:
                return FixedMath.nextLcgValue(course.arrowSprite) % 9 + 90;
            case 13:
                return FixedMath.nextLcgValue(course.arrowSprite) % 9 + 90;
            default:
                return 100;
        }
    }

    /**
     * Unit-magnitude direction for a heading and an elevation angle.
     */
    public final Vector3 getVelocity(int windEnvelope, int swingDir) {
        return computeVelocity(windEnvelope, swingDir, 0);
    }

    /**
     * Builds a vector of size f_overrideVelocity, or toFixed(1) when it is 0. The heading sets the
     * x/z split by sine and cosine, and the elevation sets y by sine and scales x and z by cosine.
     * The returned vecTmp2 is shared scratch.
     */
    public final Vector3 computeVelocity(int windEnvelope, int swingDir, int f_overrideVelocity) {
        int nCos = FixedMath.cosineDegrees(windEnvelope);
        int nSin = FixedMath.sineDegrees(windEnvelope);
        int nSwing = FixedMath.sineDegrees(swingDir);
        int nTrig = FixedMath.cosineDegrees(swingDir);
        if (f_overrideVelocity == 0) {
            f_overrideVelocity = FixedMath.toFixed(1);
        }
        // Horizontal parts multiply two trig values, so they take one extra shift of 8.
        vecTmp2.z = nCos * nTrig * f_overrideVelocity >> 8;
        vecTmp2.y = nSwing * f_overrideVelocity;
        vecTmp2.x = nSin * nTrig * f_overrideVelocity >> 8;
        return vecTmp2;
    }

    /**
     * Dot product with each term shifted by mulShift8, taking off the normal's scale.
     */
    public static int dotProduct(Vector3 v, ShortVec3 c) {
        return ShotController.mulShift8(v.x, c.x) + ShotController.mulShift8(v.y, c.y) + ShotController.mulShift8(v.z, c.z);
    }

    /**
     * Ends movement at the current point: the point is moved off hazards toward the old rest
     * point, becomes the new restPos and startPos, state goes to 0, and shotPower is redrawn for
     * the lie.
     */
    private void settle() {
        // Old rest point is kept so applyKick can return to it.
        prevRestPos.copyFrom(restPos);
        startPos.x = FixedMath.fromFixed(position.x);
        startPos.y = FixedMath.fromFixed(position.y);
        startPos.z = FixedMath.fromFixed(position.z);
        this.nudgeOutOfSurface(startPos, restPos, lie);
        restPos.copyFrom(startPos);
        this.setState((byte) 0);
        this.hitCount = 0;
        this.airTime = 0;
        // The byte cast keeps values from getPowerFactor unchanged, since they are at most 100.
        this.shotPower = (byte) this.getPowerFactor(this.lie);
    }

    /**
     * Ends a trail roll. Curve and arc endings (subStates 1, 2, 3) switch to subState 5 with the
     * timer reset, so state 5 settles after its pause. A subState 1 ending also places the ball on
     * the aim point.
     */
    private void handleStopped() {
        this.clearTrail();
        this.simulating = false;
        if (this.subState == 1) {
            Vector3 vector3 = this.course.getAimPoint();
            this.position.x = FixedMath.toFixedHalf(vector3.x);
            this.position.y = FixedMath.toFixedHalf(vector3.y);
            this.position.z = FixedMath.toFixedHalf(vector3.z);
            xtraPhase = true;
            this.subState = 5;
            this.stateTimer = 0;
            return;
        }
        if (this.subState == 3) {
            this.subState = 5;
            this.stateTimer = 0;
            return;
        }
        if (this.subState == 2) {
            this.subState = 5;
            this.stateTimer = 0;
            return;
        }
        // Any other subState settles at once; subState 5 is left alone so its timer keeps running.
        if (this.subState != 5) this.settle();
    }

    // Reflects the ball off the surface normal, damped by the surface's bounce range.
    private void bounce(Vector3 impact, ShortVec3 normal, byte lie) {
        switch (lie) {
            case 1:
            case 2:
            case 12:
            case 13:
                this.course.hudRenderer.dispatchKey((byte) 6);
                break;
            case 3:
                this.course.hudRenderer.dispatchKey((byte) 6);
                break;
            case 4:
            case 7:
                this.course.hudRenderer.dispatchKey((byte) 7);
                break;
            case 5:
            case 6:
            case 10:
                this.course.hudRenderer.dispatchKey((byte) 5);
                break;
            case 8:
                this.course.hudRenderer.dispatchKey((byte) 2);
                break;
            case 9:
                this.course.hudRenderer.dispatchKey((byte) 8);
                break;
            default:
                break;
        }
        // Each bounce counts, ending the pre-bounce checks in state 1.
        this.hitCount++;
        this.bounceNormal.set(normal);
        this.startPos.copyFrom(impact);
        this.position.x = FixedMath.toFixedHalf(this.startPos.x);
        this.position.y = FixedMath.toFixedHalf(this.startPos.y);
        this.position.z = FixedMath.toFixedHalf(this.startPos.z);
        // Keep percent is drawn from minRange..maxRange inclusive. For lie 4, range is 6 and keep
        // is 25 to 30.
        int range = this.maxRange[lie] - this.minRange[lie];
        range++;
        int keep = FixedMath.nextLcgValue(course.arrowSprite) % range + this.minRange[lie];
        vecTmp2.x = velocity.x;
        vecTmp2.z = velocity.z;
        // Reflects the horizontal velocity with half of the vertical spin.
        vecTmp2.y = spin.y / 2;
        vecTmp3.x = -vecTmp2.x;
        vecTmp3.y = -vecTmp2.y;
        vecTmp3.z = -vecTmp2.z;
        // Normal x and z are negated for the reflection.
        this.bounceNormal.y = normal.y;
        this.bounceNormal.x = (short) -normal.x;
        this.bounceNormal.z = (short) -normal.z;
        int dot = dotProduct(vecTmp3, this.bounceNormal);
        reflectVec.x = dot * this.bounceNormal.x >> 8;
        reflectVec.y = dot * this.bounceNormal.y >> 8;
        reflectVec.z = dot * this.bounceNormal.z >> 8;
        // spin = v − 2(v·n)n, written with the negated v used in the dot product.
        spin.x = 2 * reflectVec.x + vecTmp2.x;
        spin.y = 2 * reflectVec.y + vecTmp2.y;
        spin.z = 2 * reflectVec.z + vecTmp2.z;
        spin.x = spin.x * keep / 100;
        spin.y = spin.y * keep / 100;
        spin.z = spin.z * keep / 100;
        // Stored swing input is added after damping, and the vertical part is flipped so the ball
        // leaves upward.
        spin.x = spin.x + FixedMath.toFixedHalf(angularVel.x);
        spin.y = -spin.y;
        spin.z = spin.z + FixedMath.toFixedHalf(angularVel.y);
        angularVel.x = 0;
        angularVel.y = 0;
        // airTime 0 with startPos at the impact makes the flight restart from here with the new
        // spin.
        this.airTime = 0;
    }

    /**
     * Out when x or z leaves the box between the fairway mesh's two corners, or when the ball is
     * more than 30 below its lower corner's height.
     */
    private boolean isOutOfBounds(Mobile mobile, Vector3 position) {
        vecTmp2.copyFrom(mobile.holeView.fairwayMesh.getFrameB());
        vecTmp3.copyFrom(mobile.holeView.fairwayMesh.getFrameA());
        if (FixedMath.fromFixed(position.x) <= vecTmp2.x &&
                FixedMath.fromFixed(position.x) >= vecTmp3.x) {
            if (FixedMath.fromFixed(position.z) <= vecTmp2.z &&
                    FixedMath.fromFixed(position.z) >= vecTmp3.z) {
                if (FixedMath.fromFixed(position.y) < vecTmp3.y - 30) return true;
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Lies 0, 8 and 9 count as hazards; all others do not.
     */
    private static boolean isHazard(byte lie) {
        switch (lie) {
            case 0:
            case 8:
            case 9:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the ball to the rest point before the last settle, probes the surface there and
     * reports course mode 4. An all-zero prevRestPos is treated as nothing stored.
     */
    public final void applyKick() {
        if (this.prevRestPos.x != 0 || this.prevRestPos.y != 0 || this.prevRestPos.z != 0) {
            this.hitTrace.offset.copyFrom(this.prevRestPos);
            course.player.holeView.findSurface(hitTrace);
            this.prevRestPos.copyFrom(this.hitTrace.offset);
            lieNormal.set(this.hitTrace.scale);
            this.lie = this.hitTrace.kind;
            this.startPos.copyFrom(this.prevRestPos);
            this.restPos.copyFrom(this.prevRestPos);
            this.position.x = FixedMath.toFixedHalf(this.startPos.x);
            this.position.y = FixedMath.toFixedHalf(this.startPos.y);
            this.position.z = FixedMath.toFixedHalf(this.startPos.z);
            this.setState((byte) 0);
            this.hitCount = 0;
            this.airTime = 0;
            this.shotPower = this.getPowerFactor(this.lie);
            this.course.setMode((byte) 4);
        }
    }

    /**
     * Moves the rest point horizontally by a vector of size power along the windEnvelope heading,
     * shifted right by 12. It then snaps the point to the surface and puts the ball at rest there
     * before asking the course to check the new position.
     */
    public final void hitWithPower(int windEnvelope, int power) {
        vecTmp2.copyFrom(this.computeVelocity(windEnvelope, 0, power));
        restPos.x += vecTmp2.x >> 12;
        restPos.y += vecTmp2.y >> 12;
        restPos.z += vecTmp2.z >> 12;
        hitTrace.offset.copyFrom(restPos);
        course.player.holeView.findSurface(hitTrace);
        restPos.copyFrom(hitTrace.offset);
        lieNormal.set(hitTrace.scale);
        lie = hitTrace.kind;
        this.startPos.copyFrom(this.restPos);
        this.position.x = FixedMath.toFixedHalf(this.startPos.x);
        this.position.y = FixedMath.toFixedHalf(this.startPos.y);
        this.position.z = FixedMath.toFixedHalf(this.startPos.z);
        this.setState((byte) 0);
        this.hitCount = 0;
        this.airTime = 0;
        this.shotPower = this.getPowerFactor(this.lie);
        this.course.checkPosition(ShotController.MAX_ANGLE, this.course.aimVector.x, ShotController.unitScale, ShotController.HUD_SPACING);
    }

    /**
     * Empties all trail slots, so trail must already be allocated by loadAssets.
     */
    private void clearTrail() {
        this.trailCount = 0;
        for (int i = 0; i < this.trail.length; ++i) {
            this.trail[i].to.x = 0;
            this.trail[i].to.y = 0;
            this.trail[i].to.z = 0;
            this.trail[i].from.x = 0;
            this.trail[i].from.y = 0;
            this.trail[i].from.z = 0;
            this.trail[i].index = 0;
            this.trail[i].active = false;
        }
    }
}
