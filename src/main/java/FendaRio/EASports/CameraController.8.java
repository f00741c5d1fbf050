/*
 * Runs one frame of a golf shot flow, driving aim, camera, swing meter, HUD animations and spoken
 * messages from a single state machine. update(Mobile) first fills and drains the ballState charge
 * meter, then turns held direction input into nudges and camera moves whose speed grows while the
 * input is held. It then dispatches on state, with most cases moving to the next state through
 * setShotDirection. After that it drains the message queue when mode is 1 and eases cameraOffset
 * toward a target chosen by cameraState. Timing throughout comes from MainCanvas.frameDelta, and
 * ball motion, surface and settling come from the BallController held in assetLoader.
 */
package FendaRio.EASports;

import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.MainCanvas;
import unnamed.MathUtil;
import unnamed.PagedText;
import unnamed.HitTest;
import unnamed.AnimationSequence;
import unnamed.ResourceManager;
import unnamed.Sprite;
import unnamed.Tickable;
import unnamed.CourseMap;

public final class CameraController implements Drawable, Tickable {

	/**
	 * Lower limit on ballState.heading minus aimCursor.x in state 5; past it, the aim follows the
	 * heading.
	 */
	private static int ballSpeedOffset = MathUtil.degToAngle(-10);

	/**
	 * Upper limit on the same heading difference in state 5; crossing it drags the aim the other
	 * way.
	 */
	private static int colCount = MathUtil.degToAngle(10);

	/**
	 * Passed to placeCamera while aiming; its absolute value is also the zoom used off surface
	 * type 3.
	 */
	public static final int MARGIN = MathUtil.toFixed(-4);

	/**
	 * Distance argument for placeCamera while the ball is being followed in states 12 and 35.
	 */
	private static int COL_GAP = MathUtil.toFixed(-4);

	/**
	 * Three quarters of fixed-point one; passed to placeCamera in state 5.
	 */
	public static final int PANEL_HEIGHT = (MathUtil.toFixed(1) / 4) * 3;

	public static final int MARGIN2 = MathUtil.degToAngle(1);

	/**
	 * Passed to placeCamera together with COL_GAP while the ball is followed.
	 */
	private static int offsetX = MathUtil.degToAngle(18);

	private static int PANEL_Y = MathUtil.degToAngle(25);

	private static int dialSpacing = 100;

	byte windDirection;

	private int aimSweep;

	private boolean active = true;

	private boolean dirty;

	/**
	 * Records the next HUD state (22, 28 or 30) in state 26 when an item is held, in place of
	 * switching at once.
	 */
	byte hudStep;

	/**
	 * One-shot flag read in state 19 that forces the hole to count as passed; it is cleared there
	 * once used.
	 */
	boolean blocked;

	/**
	 * Set in state 19 when the ball is holed with chipCount in 1..3 or equal to 9; it changes how
	 * state 26 leaves.
	 */
	boolean holdingItem;

	boolean hasNotice;

	private boolean isPaused;

	private boolean isDirty;

	private static long frameTimestamp = 0;

	private IntPoint2 aimOffset;

	private HitTest cameraPath;

	private int bannerWidth;

	private int bannerOffset;

	private int cursorOffset;

	private int pixelW;

	private StringBuffer debugLog;

	private short[] clubIndexes;

	private boolean isActive;

	private StringBuffer infoText;

	public Mobile player;

	public ShotSet ballState;

	public BallController assetLoader;

	private IntVector3 ballPosition;

	public final IntPoint2 aimCursor;

	private IntVector3 aimPoint;

	private IntVector3 aimPoint2;

	/**
	 * update does nothing unless this equals exactly 100.
	 */
	int frameCount;

	public final IntVector3 cameraPos;

	private IntVector3 holePosition2;

	public int powerLevel;

	private int lieValue;

	public int ballDist;

	private boolean ballAirborne;

	private byte lastAction;

	private byte clubType;

	public CourseMap course;

	public byte[] holePars;

	public short[][] heightMap;

	private PagedText actionHandler;

	private Sprite playerData;

	private Sprite holeStats;

	private AnimationSequence aimBob;

	private AnimationSequence aimBobAnim;

	private AnimationSequence animTimerC;

	private AnimationSequence animTimerD;

	private AnimationSequence animTimerE;

	private AnimationSequence defaultBobAnim;

	private StringBuffer scoreText;

	private int flags;

	private final IntVector3 ballBounds;

	/**
	 * The trailing switch does no work for 0; 1 means queued messages are being drained; states
	 * 19, 26 and 28 wait while it is nonzero or 1.
	 */
	public byte mode;

	/**
	 * Eased by 10 on each update toward a target chosen by cameraState, and never driven past that
	 * target.
	 */
	public int cameraOffset;

	/**
	 * 0 raises cameraOffset to zero, 1 and 2 pull it out to a club-based distance, 3 means it has
	 * settled, and 4 pins it at zero.
	 */
	public int cameraState;

	private int chipCount;

	private int maxChipDistance;

	private int aimAngle2;

	public byte state;

	/**
	 * Any nonzero value stops update right after assetLoader.update, freezing timers, input and
	 * the state machine.
	 */
	private byte flashState;

	public byte clubIndex2;

	/**
	 * Direction bit mask: 1 and 2 pair with -/+ on one axis, 8 and 4 with -/+ on the other; a
	 * value of 0 also freezes flagState in states 12 and 35.
	 */
	private byte fadeLevel;

	protected final IntVector3 holePosition;

	/**
	 * Counts milliseconds to toggle bunkerFlag every 3000 ms.
	 */
	private int frameTimer;

	private byte bunkerFlag;

	/**
	 * Count of acceleration steps while input is held, capped at 20; state 5 also uses it as the
	 * rotation step.
	 */
	private byte aimMode;

	/**
	 * Nudge and camera step size; it grows in steps while input is held.
	 */
	private int moveSpeed;

	/**
	 * Milliseconds of held input since the last acceleration step.
	 */
	private int powerTimer;

	/**
	 * Milliseconds the ball has rested with the camera settled; past 1000 the flow moves to state
	 * 16.
	 */
	private int idleTimer;

	private String animName;

	/**
	 * Last shotDirection for which defaultBobAnim was restarted, so a repeated direction does not
	 * restart the clip.
	 */
	private byte lastSoundId;

	/**
	 * One-shot request handled on the next eligible update: it clears the touch screen and resets
	 * the screen stack.
	 */
	private static boolean debugMode2;

	private boolean hasDropped;

	/**
	 * Millisecond accumulator gated in several states; freezing it means subtracting frameDelta
	 * again after the shared increment.
	 */
	int flagState;

	private int minX;

	/**
	 * Stack of queued message command codes, popped from the end, so the code pushed last is shown
	 * first.
	 */
	private byte[] messageBuffer;

	private int messageLength;

	private int clubDistance2;

	private boolean confirmPending;

	/**
	 * Scratch point zeroed and passed to scene.project with ballBounds each frame, then used as
	 * the meter target.
	 */
	private final IntPoint2 ballVelocity;

	/**
	 * Held-direction bits: 1 and 2 nudge at -/+90 degrees from aimCursor.x, 4 along it, 8 opposite
	 * it; several may apply in one frame.
	 */
	private byte aimInput;

	private byte lastStateCode;

	/**
	 * Chooses the stance timeout: 1 always times out, 2 only while the meter has not peaked.
	 */
	private int lastHoleIndex;

	/**
	 * Wall-clock start of the stance timeout; -1 turns the check off.
	 */
	private long timeoutStart;

	/**
	 * Per-frame tick; each step below reads the fields left by the earlier steps, so their order
	 * matters.
	 */
	public final void update(Mobile mobile) {
		if (state == 1)
			return;

		if (frameCount != 100)
			return;

		// Handled only after the guards above pass, and then cleared, so the reset happens once.
		if (debugMode2) {

			TouchController.getInstance().clearScreen();

			mobile.screens.reset();

			debugMode2 = false;
		}

		ShotSet rs = ballState;

		Mobile mobile_depot = mobile;

		// Phases 3 and 4 run the swing meter: chargeTime rises while charging, falls back after
		// peaking, and decays when charging stops.
		if (rs.phase == 3 || rs.phase == 4) {

			Mobile mobile_depot_1 = mobile_depot;

			ShotSet ballstate = rs;

			// test2 of 10 makes each charge step test2*frameDelta/10, which equals frameDelta, so
			// chargeTime moves one unit per millisecond; test is the full-scale chargeTime.
			int test2 = 10;

			int test = 500;

			// Meter type 3 fills against 1000; otherwise skills 0, 1 and 2 use 1700, 1790 and
			// 1850, and any other skill keeps 500.
			if (ballstate.meterType == 3) {
				test = 1000;

			} else {
				if (mobile_depot_1.progress.skill == 0) {
					test = 1700;
				} else if (mobile_depot_1.progress.skill == 1) {
					test = 1790;
				} else if (mobile_depot_1.progress.skill == 2) {
					test = 1850;
				}
			}

			if (ballstate.charging) {
				if (ballstate.peaked)
					ballstate.chargeTime -= test2 * MainCanvas.frameDelta / 10;
				else
					ballstate.chargeTime += test2 * MainCanvas.frameDelta / 10;

				// Hitting the 2000 cap flips peaked, so the next frames count chargeTime back
				// down.
				if (ballstate.chargeTime > 2000) {
					ballstate.chargeTime = 2000;
					ballstate.peaked = true;
				}
			} else {
				ballstate.chargeTime -= MainCanvas.frameDelta;
				if (ballstate.chargeTime < 0)
					ballstate.chargeTime = 0;
			}


			// chargeTime is moved into 8 fractional bits, divided by test in the same format
			// through ratio, scaled by 100, and shifted back down to a whole percentage.
			ballstate.percent = (int) (ballstate.chargeTime << 8);
			ballstate.percent = 100 * ratio(ballstate.percent, test << 8, 8);
			ballstate.percent >>= 8;

			// Reaching 100 percent also marks the peak, so the meter starts to drain.
			if (ballstate.percent > 100) {
				ballstate.percent = 100;
				ballstate.peaked = true;
			}

			// The labeled block lets a release skip the ready reset and the animation choice
			// below.
			meter: {
				if (ballstate.percent <= 0) {
					ballstate.percent = 0;

					// The shot is released only when the meter drains to zero after a peak; at
					// zero without a peak the bar just shows empty.
					if (ballstate.peaked) {
						ballstate.release();
						break meter;
					}

				}

				ballstate.ready = false;

				if (ballstate.meterAnim != null) {

					// Picks a frame by bucket: types 1 and 2 use 20-point steps and type 3 uses
					// 25-point steps, and a peaked meter always shows "100". For example, 45
					// percent gives "40" on type 1 and "25" on type 3.
					switch (ballstate.meterType) {
					case 2:
					case 1:
						if (ballstate.peaked)
							ballstate.meterAnim.play("100");
						else if (ballstate.percent < 10)
							ballstate.meterAnim.play("0");
						else if (ballstate.percent < 30)
							ballstate.meterAnim.play("20");
						else if (ballstate.percent < 50)
							ballstate.meterAnim.play("40");
						else if (ballstate.percent < 70)
							ballstate.meterAnim.play("60");
						else if (ballstate.percent < 90)
							ballstate.meterAnim.play("80");
						else
							ballstate.meterAnim.play("100");

						break;

					case 3:
						if (ballstate.peaked)
							ballstate.meterAnim.play("100");
						else if (ballstate.percent < 25)
							ballstate.meterAnim.play("0");
						else if (ballstate.percent < 50)
							ballstate.meterAnim.play("25");
						else if (ballstate.percent < 75)
							ballstate.meterAnim.play("50");
						else if (ballstate.percent < 100)
							ballstate.meterAnim.play("75");
						else
							ballstate.meterAnim.play("100");

						break;
					}
				}
			}

			// An empty meter returns the phase to 0, whether or not it was just released.
			if (rs.percent == 0)
				rs.setPhase((byte) 0);
		}

		// The meter animation advances on every eligible frame, even outside phases 3 and 4.
		if (rs.meterAnim != null) {
			rs.meterAnim.advance(0 + MainCanvas.frameDelta);
		}

		rs.tapCount = 0;

		assetLoader.update(mobile);

		if (flashState != 0)
			return;

		flagState += MainCanvas.frameDelta;
		minX += MainCanvas.frameDelta;

		// powerTimer runs only while some direction is held, so acceleration starts again from a
		// partial step after a release.
		if (fadeLevel != 0 || aimInput != 0) {
			powerTimer += MainCanvas.frameDelta;
		}

		// held input speeds up the nudge / camera movement step by step
		if (powerTimer > 100 && aimMode < 20) {
			aimMode++;
			// Each step adds 16 outside state 9; in state 9 it adds 1, then 3 once speed is above
			// 5, then 5 above 15, for finer control. From 0 outside state 9, three steps give 48.
			// The cap is checked before adding, so speed can end slightly above 1024.
			if (moveSpeed < 1024) {
				int amount = 1;

				if (state == 9) {
					if (moveSpeed > 15) {
						amount = 5;
					} else if (moveSpeed > 5) {
						amount = 3;
					}
				} else {
					amount = 16;
				}

				moveSpeed += amount;
			}

			powerTimer = 0;
		}

		if ((aimInput & 1) != 0) {
			assetLoader.applyNudge(aimCursor.x - MathUtil.degToAngle(90), this.moveSpeed);
		}
		if ((aimInput & 2) != 0) {
			assetLoader.applyNudge(aimCursor.x + MathUtil.degToAngle(90), this.moveSpeed);
		}

		if ((aimInput & 4) != 0) {
			assetLoader.applyNudge(aimCursor.x, this.moveSpeed);
		}
		if ((aimInput & 8) != 0) {
			assetLoader.applyNudge(aimCursor.x + MathUtil.degToAngle(180), this.moveSpeed);
		}

		// Free-running HUD timers; defaultBobAnim below instead runs at wobbleFrames quarters of
		// real time, so 4 is normal speed and 2 is half.
		aimBob.advance(MainCanvas.frameDelta);
		aimBobAnim.advance(MainCanvas.frameDelta);
		animTimerC.advance(MainCanvas.frameDelta);
		animTimerD.advance(MainCanvas.frameDelta);
		animTimerE.advance(MainCanvas.frameDelta);

		defaultBobAnim.advance(
				(MainCanvas.frameDelta * assetLoader.wobbleFrames) >> 2);

		switch (state) {
		case 3:
			// State 3 goes straight on to state 4.
			setShotDirection((byte) (4));

			break;

		case 5:

			// Bits 1 and 2 turn the shot heading by aimMode per frame; the view follows only once
			// the heading leaves the ballSpeedOffset..colCount band around aimCursor.x.
			if ((fadeLevel & 1) != 0) {
				this.ballState.rotate(-aimMode, false);

				if (ballState.heading - aimCursor.x < ballSpeedOffset) {
					moveAim(-aimMode, 0);

					placeCamera(MARGIN, aimCursor.x, MARGIN2, PANEL_HEIGHT, 1);
				}

				cameraPos.set(assetLoader.predictedPos);

				updateBallPosition(mobile);
			} else if ((fadeLevel & 2) != 0) {
				this.ballState.rotate(aimMode, false);

				if (ballState.heading - aimCursor.x > colCount) {
					moveAim(aimMode, 0);

					placeCamera(MARGIN, aimCursor.x, MARGIN2, PANEL_HEIGHT, 1);
				}

				cameraPos.set(assetLoader.predictedPos);

				updateBallPosition(mobile);
			} else {
				// With no turning input, the aim closes half the gap each frame, and a gap of 1 is
				// closed whole. A gap of 8 moves 4, then 2, then 1, then the last 1.
				int test = ballState.heading - aimCursor.x;

				if (test != 0) {
					if (test >> 1 != 0)
						test >>= 1;

					moveAim(test, 0);

					placeCamera(MARGIN, aimCursor.x, MARGIN2, PANEL_HEIGHT, 1);
				}
			}


			this.ballState.setTarget(assetLoader.screenPos);

			break;

		case 6:
			// Free camera movement: bits 8 and 4 move along the first axis, 1 and 2 along the
			// second, each by moveSpeed.
			if ((fadeLevel & 8) != 0)
				moveCamera(mobile, -moveSpeed, 0);
			if ((fadeLevel & 4) != 0)
				moveCamera(mobile, moveSpeed, 0);
			if ((fadeLevel & 1) != 0)
				moveCamera(mobile, 0, -moveSpeed);
			if ((fadeLevel & 2) != 0)
				moveCamera(mobile, 0, moveSpeed);

			// flags decays by a fifteenth each frame, for example 150 to 140, which shrinks the
			// distance d passed to stepBall.
			flags = flags * 14 / 15;

			int d = MathUtil.scale(flags) + MathUtil.toFixed(-20);

			int newHx = holePosition2.y;

			// The view point sits 33*16 units above holePosition2; 1056/32 passed to stepBall is
			// also 33.
			newHx += 33 * 16;

			aimPoint2.set(assetLoader.getVelocityVector(aimCursor.x,
					MathUtil.degToAngle(10)));

			this.ballPosition.x = this.holePosition2.x;
			ballPosition.z = this.holePosition2.z;
			ballPosition.y = newHx;


			stepBall(aimPoint2, d, 0, 1056 / 32, 1);

			assetLoader.updateScreenPosition(mobile);

			break;


		case 9: {
			// Same bit mapping as state 6, but the camera rotates in place of moving.
			if ((fadeLevel & 8) != 0)
				rotateCamera(mobile, -moveSpeed, 0);
			if ((fadeLevel & 4) != 0)
				rotateCamera(mobile, moveSpeed, 0);
			if ((fadeLevel & 1) != 0)
				rotateCamera(mobile, 0, -moveSpeed);
			if ((fadeLevel & 2) != 0)
				rotateCamera(mobile, 0, moveSpeed);

		}
			break;

		// Waits for the ball to be holed, then moves to state 18.
		case 10:
			assetLoader.playImpactSound((byte) 0, this.ballPosition,
					assetLoader.position);

			assetLoader.updateScreenPosition(mobile);

			if (assetLoader.isHoleState()) {
				this.setShotDirection((byte) 18);
			}
			break;

		case 11:
			// Phase 1 cancels this frame's increment, so flagState holds still while the meter is
			// in that phase.
			if (ballState.phase == 1) {
				flagState -= MainCanvas.frameDelta;
			}

			// After enough flight and flagState time, the flow moves to state 12 and restarts the
			// ball from launchVelocity with a zeroed tick count.
			if (flagState > 400 && assetLoader.airTime > 1500) {
				this.setShotDirection((byte) 12);

				assetLoader.elapsedTicks = 0;
				assetLoader.velocity.set(assetLoader.launchVelocity);
			}


			// The rest time counts only while the ball is settled and the camera has finished
			// easing; the break after 1000 ms skips the rest of this state.
			if (assetLoader.isSettled() && cameraState == 3) {
				idleTimer += MainCanvas.frameDelta;
			}

			if (idleTimer > 1000) {


				this.setShotDirection((byte) 16);

				break;
			}

			// Any bounce starts pulling the camera back through cameraState 1.
			if (assetLoader.bounceCount > 0) {
				cameraState = 1;
			}

			assetLoader.updateScreenPosition(mobile);

			assetLoader.playImpactSound((byte) 1, this.ballPosition,
					assetLoader.position);

			ballVelocity.x = 0;
			ballVelocity.y = 0;
			mobile.scene.project(ballBounds, ballVelocity);



			this.ballState.setTarget(ballVelocity);

			break;
		// State 35 shares this follow logic but leaves the camera placement alone.
		case 35:
		case 12:
			if (assetLoader.isSettled() && cameraState == 3) {
				idleTimer += MainCanvas.frameDelta;
			}

			if (idleTimer > 1000) {


				this.setShotDirection((byte) 16);

				break;
			}

			if (assetLoader.bounceCount > 0) {
				cameraState = 1;
			}

			// flagState grows only while some direction is held. Each 100 ms gathered before the
			// first bounce applies the held direction to the ball, and the surplus carries over.
			if (fadeLevel == 0) {
				flagState -= MainCanvas.frameDelta;
			}

			if (flagState > 100 && assetLoader.bounceCount == 0) {

				flagState -= 100;

				assetLoader.applyShotDirection(aimCursor.x, fadeLevel);

				// The clip restarts only when the resolved direction changes; 16 and any value not
				// listed map to "s0".
				if (assetLoader.shotDirection != lastSoundId) {
					switch (assetLoader.shotDirection) {
					case 2: {
						animName = "s6";
					}
						break;
					case 6: {
						animName = "s3";
					}
						break;
					case 1: {
						animName = "s4";
					}
						break;
					case 4: {
						animName = "s2";
					}
						break;
					case 5: {
						animName = "s1";
					}
						break;

					case 8: {
						animName = "s8";
					}
						break;
					case 9: {
						animName = "s7";
					}
						break;

					case 10: {
						animName = "s9";
					}
						break;
					case 16: {
						animName = "s0";
					}
						break;

					default:
						animName = "s0";
						break;
					}

					defaultBobAnim.play(animName);
				}

				lastSoundId = assetLoader.shotDirection;
			}

			// Surface type 3 uses a fixed zoom of 8; other surfaces use the absolute value of
			// MARGIN.
			if (assetLoader.surfaceType == 3)
				mobile.scene.camera.setZoom(8);
			else
				mobile.scene.camera.setZoom(Math.abs(MARGIN));

			if (this.state != 35) {
				placeCamera(COL_GAP, ballState.heading, offsetX, 10, 1);
			}



			assetLoader.updateScreenPosition(mobile);

			assetLoader.playImpactSound((byte) 1, this.ballPosition,
					assetLoader.position);

			ballVelocity.x = 0;
			ballVelocity.y = 0;
			mobile.scene.project(ballBounds, ballVelocity);



			this.ballState.setTarget(ballVelocity);

			break;
		case 14:
			// Waits for the ball to settle, then goes to state 17, keeping the view snapped to the
			// aim angle.
			if (assetLoader.isSettled()) {
				this.setShotDirection((byte) 17);
			}


			snapToAngle(aimCursor.x);

			assetLoader.updateScreenPosition(mobile);





			assetLoader.playImpactSound((byte) 0, this.ballPosition,
					assetLoader.position);

			break;

		case 16:
			// With progress flag bit 2 set, the flow holds here until flagState reaches 2500;
			// otherwise it falls through to move to state 19.
			if (flagState < 2500
					&& (player.progress.flags & 2) != 0)
				break;
		case 17:
		case 18:
			setShotDirection((byte) 19);

			break;

		case 19:


			// Outcome handling waits for any message mode to finish and, for a holed ball, until
			// flagState reaches 1500.
			if (this.mode != 0)
				break;

			if (assetLoader.isHoleState() && flagState < 1500) {
				break;
			}

			switch (this.clubIndex2) {

			case 5:
				byte soffset = 0;

				short height = (short) 0;

				boolean increase = false;

				// A target of -16 passes when surfaceType is 3, and 0 passes when the ball is
				// holed. Any other value is a distance the resting ball must be within: a square
				// root of 320 shifts down by 4 to 20, so it passes when the target is 20 or more.
				height = mobile.schedule.targetDistance(mobile.progress.eventIndex,
						mobile.progress.roundIndex, mobile.progress.holeIndex);

				if (height == -16) {
					if (assetLoader.surfaceType == 3) {
						increase = true;
					}
				}

				else if (height == 0) {
					if (assetLoader.isHoleState()) {
						soffset = (byte) 0;
						increase = true;
					}
				} else {
					int dist = distanceSquared(assetLoader.restPos,
							this.holePosition );

					final int expectedDistance = MathUtil.sqrt(dist) >> 4;

					if (expectedDistance <= height) {
						increase = true;
					}
				}

				if (blocked) {
				    soffset = 0;
					increase = true;
					blocked = false;
				}

				byte zoomGoto = 4;

				// A pass advances holeIndex; past the round's hole count the flow goes to state
				// 26, and on the final round no pass message is shown.
				if (increase) {
					mobile.progress.advanced = 1;
					soffset = 1;

					mobile.progress.holeIndex++;

					if (mobile.progress.holeIndex >= mobile.schedule.events[mobile.progress.eventIndex].holeCounts[mobile.progress.roundIndex]) {
						if (mobile.progress.roundIndex + 1 >= mobile.schedule.events[mobile.progress.eventIndex].roundCount) {
							soffset = 0;
						}

						zoomGoto = 26;
					}
				}

				// When the remaining shot budget drops below the limit for this hole, the flow
				// goes to state 28 with ballAirborne set, which state 28 turns into a jump to
				// state 31.
				if (mobile.schedule.events[mobile.progress.eventIndex].shotBudget - mobile.progress.shotsTaken() < mobile.schedule
						.shotLimit((int) mobile.progress.eventIndex)
						- (mobile.schedule.shotsUsed((int) mobile.progress.roundIndex, (int) mobile.progress.holeIndex, (int) mobile.progress.eventIndex) - 1)) {
					zoomGoto = 28;
					ballAirborne = true;
				} else {
					if (soffset == 1) {
						updateSoftKeys(true);
						mobile.messageBox.setup(5, 266, 19, 0);
						mobile.messageBox.build();
						mobile.screens.showMessage(mobile.messageBox, 2);
					} else {
						updateSoftKeys(false);
					}
				}

				this.setShotDirection(zoomGoto);

				break;

			case 0:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
				// For these modes a holed ball goes to state 26 at once; otherwise, after
				// lastAction 17 or 18, a ball within 256 sets hasNotice and a blocked shot ends
				// the hole.
				if (this.assetLoader.isHoleState()) {
					if ((chipCount > 0 && chipCount <= 3) || chipCount == 9) {
						holdingItem = true;
					}

					this.setShotDirection((byte) 26);
					break;
				}

				if (this.lastAction == 17 || this.lastAction == 18) {
					updateShotData(mobile);
					if (this.ballDist < 256 && !blocked) {
						hasNotice = true;
					}

					else if (blocked) {
						this.setShotDirection((byte) 26);
						blocked = false;
						break;
					}
				}

				this.setShotDirection((byte) 4);
				break;

			default:
				break;
			}

			break;

		case 24:
			// Waits for the ball to settle, then goes to state 17.
			if (assetLoader.isSettled()) {
				setShotDirection((byte) 17);
			}

			assetLoader.updateScreenPosition(mobile);




			break;

		case 26: {
			if (this.mode != 0)
				break;

			// Runs once flagState passes 100, after the hole result is known.
			if (flagState > 100) {
				byte newHole = findNextOutcome(mobile, mobile.progress.currentHole());

				byte w;
				switch (this.clubIndex2) {

				case 0:
				case 2:
				case 3:
				case 4:
				case 6:
					// For these modes each of the 7 score slots is cached, and every other active
					// slot gains one stroke, capped at 18.
					for (w = 0; w < 7; w++) {
						mobile.progress.scores[w] = mobile.progress
								.scoreFor(w);

						if (w == mobile.progress.playerSlot || (mobile.progress.activeMask & (1 << w)) == 0)
							continue;

						int abc = mobile.progress.scores[w] + 1;

						if (abc > 18) {
							abc = 18;
						}

						mobile.progress.setScore((byte) w, (byte) abc);
					}
					break;
				case 7:
					mobile.progress.scores[mobile.progress.playerSlot] = mobile.progress
							.scoreFor(mobile.progress.playerSlot);
					break;
				}

				// With an item held, the next HUD state is stored in hudStep in place of being
				// entered now; without one, the same choice goes straight to setShotDirection.
				if (holdingItem) {
					if (this.clubIndex2 != 1 && this.isPaused
							&& this.isDirty == false) {
						this.isPaused = false;
						this.setShotDirection((byte) 39);
						this.setMode(this.state);
						this.ballState.setStyle((byte) 0x5);

					} else {

						this.isDirty = false;
						this.setShotDirection((byte) 4);
					}

					if (newHole != 0) {
						hudStep = 30;
					} else {
						switch (this.clubIndex2) {
						case 0:
						case 2:
						case 6:
						case 7:
							TouchController.getInstance().clearScreen();
							hudStep = 22;

							break;
						default:
							TouchController.getInstance().clearScreen();
							hudStep = 28;
							break;
						}

					}
				} else {
					if (newHole == 0) {
						switch (this.clubIndex2) {
						case 0:
						case 2:
						case 6:
						case 7:
							TouchController.getInstance().clearScreen();
							setShotDirection((byte) 22);
							break;
						default:
							TouchController.getInstance().clearScreen();
							this.setShotDirection((byte) 28);
							break;
						}

					} else {
						this.setShotDirection((byte) 30);
					}
				}

				// A nonzero outcome is applied to progress and the mobile state is refreshed.
				if (newHole != 0) {
					mobile.progress.applyOutcome((byte) newHole);

					applyMobileState(mobile);
				}
			}
		}
			break;
		case 28:

			if (this.mode == 1)
				break;

			switch (this.clubIndex2) {

			case 7:
			case 2:
				if (this.confirmPending) {
					mobile.signal(-6);
				}

				break;

			case 1:
			case 5: {
				// ballAirborne is read before resetShot and applyMobileState run, so the choice
				// uses the value set in state 19.
				boolean wasAirborne = this.ballAirborne;

				resetShot(mobile);

				this.applyMobileState(mobile);

				if (wasAirborne) {
					setShotDirection((byte) 31);
					break;
				}

				// After the third attempt, attempt is held at 2 and the flow goes to state 31.
				mobile.progress.attempt++;
				if (mobile.progress.attempt >= 3) {
					mobile.progress.attempt = 2;

					setShotDirection((byte) 31);
					break;
				}

				// The event type at index attempt selects the next mode: 0 gives 1, 1 gives 3, 2
				// gives 4, 3 gives 2, 4 gives 5; any other type keeps the current mode.
				switch (mobile.schedule.events[mobile.progress.attempt].type) {
				case 0:
					this.clubIndex2 = 1;
					break;
				case 1:
					this.clubIndex2 = 3;
					break;
				case 2:
					this.clubIndex2 = 4;
					break;
				case 3:
					this.clubIndex2 = 2;
					break;
				case 4:
					this.clubIndex2 = 5;
					break;
				}

				this.setShotDirection((byte) 29);

				break;
			}
			}

			break;

		case 29:
			setShotDirection((byte) 2);

			break;

		case 30:
			// currentHole() is used 1-based here, so hole 1 reads holePars[0]; parOffset starts at
			// minus that par.
			player.progress.parOffset = (byte) -(holePars[mobile.progress
					.currentHole() - 1]);

			hasDropped = false;

			assetLoader.ballMoving = true;
			idleTimer = 0;

			aimPoint2.set(assetLoader.getVelocityVector(aimCursor.x,
					aimCursor.y));

			this.player.scene.hud.show(11);

			assetLoader.surfaceType = 1;
			assetLoader.accuracy = (byte) assetLoader.accuracyForLie(
					assetLoader.surfaceType);

			// Modes 1 and 5 skip state 3 and go straight to state 4; other values listed go to
			// state 3, and any unlisted mode does not change state.
			switch (clubIndex2) {
			case 1:
			case 5:
				this.setShotDirection((byte) 4);
				break;
			case 0:
			case 2:
			case 3:
			case 4:
			case 6:
				this.setShotDirection((byte) 3);
				break;
			}
			break;
		case 31:

			// Returns at once, so the timers, message queue and camera easing are skipped on this
			// frame.
			mobile.screens.switchTo(1, MainCanvas.NO_ARGS);

			return;
		case 32: {
			Mobile player = mobile;
			if (assetLoader != null && ballState != null) {
				ballPosition.set(player.progress.ballPosition);
				aimCursor.set(player.progress.aimDirection);
				clubType = player.progress.nextState;
				clubIndex2 = player.progress.gameMode;

				// The saved rest position is used once the hole has strokes, or in modes 1 and 5;
				// otherwise the ball starts at the pin, which also sets ballMoving.
				if (player.progress.strokesOn(player.progress.currentHole()) > 0
						|| clubIndex2 == 1 || clubIndex2 == 5) {
					assetLoader.restPos.set(player.progress.restPosition);
				} else {
					assetLoader.restPos.set(player.scene.pinPosition);
				}

				if (assetLoader.restPos.x == player.scene.pinPosition.x
						&& assetLoader.restPos.y == player.scene.pinPosition.y
						&& assetLoader.restPos.z == player.scene.pinPosition.z) {
					assetLoader.ballMoving = true;
				}
			}
			this.player.scene.camera.setAngles(aimCursor.x,
					aimCursor.y);
			this.player.scene.camera
					.setPosition(MathUtil.fromFixed(ballPosition.x), MathUtil.fromFixed(ballPosition.y),
							MathUtil.fromFixed(ballPosition.z));

			// A saved clubType of 1 resumes in state 2; any other value is used as the state
			// directly.
			if (clubType == 1) {
				setShotDirection((byte) 2);
			} else {
				setShotDirection(clubType);

			}
		}
			break;
		}

		frameTimer += MainCanvas.frameDelta;

		// bunkerFlag toggles between 0 and 1 every 3000 ms.
		if (frameTimer > 3000) {
			bunkerFlag++;

			if (bunkerFlag >= 2) {
				bunkerFlag = 0;
			}

			frameTimer = 0;
		}


		checkKeyRelease();

		// Measured in wall-clock time with System.currentTimeMillis, not frameDelta; after 3000 ms
		// the stance resets to 0.
		if (this.timeoutStart != -1) {

			boolean initAction = false;

			switch (this.lastHoleIndex) {

			case 1:
				initAction = true;
				break;

			case 2:
				if (!ballState.peaked) {
					initAction = true;
				}
				break;
			}

			if (initAction) {
				long current = System.currentTimeMillis();
				if (current > this.timeoutStart + 3000) {
					setStance(0);
				}
			}

		}

		switch (this.mode) {
		case 0:


			break;

		case 1:

			// show the next queued message once the camera has settled and no sound is playing
			if (cameraState == 3
					&& !ResourceManager.getSoundManager().isPlaying()) {
				byte command;

				// An empty queue yields 30, the same code as the explicit end marker.
				if (messageLength > 0) {
					command = messageBuffer[--messageLength];
				} else {
					command = 30;
				}

				lastStateCode = command;

				// 30 marks an empty queue
				if (command == 30) {
					// Leaving message mode restores the controls for the current state and
					// releases the message box.
					this.updateSoftKeys(false);
					this.mode = 0;
					setMode(state);

					player.messageBox.owner = null;

					break;
				}

				// Screen argument for showMessage; command 61 changes it to 28.
				int next = 2;

				// Commands with no mapped sound keep -1, so their box is built but not shown.
				short sound = -1;

				switch (command) {
				case 9:
					sound = 295;
					break;
				case 10:
					sound = 296;
					break;
				case 11:
					sound = 315;
					break;
				case 31:
					sound = 134;
					break;
				case 32:
					sound = 197;
					break;
				case 33:
					sound = 198;
					break;
				case 34:
					sound = 199;
					break;
				case 35:
					sound = 200;
					break;
				case 36:
					sound = 201;
					break;
				case 37:
					sound = 202;
					break;
				case 38:
					sound = 203;
					break;
				case 39:
					sound = 204;
					break;
				case 40:
					sound = 205;
					break;
				case 41:
					sound = 206;
					break;
				case 43:
					sound = 150;
					break;
				case 44:
					sound = 151;
					break;
				case 45:
					sound = 152;
					break;
				case 46:
					sound = 153;
					break;
				case 47:
					sound = 154;
					break;
				case 48:
					sound = 155;
					break;
				case 49:
					sound = 156;
					break;
				case 50:
					sound = 157;
					break;
				case 51:
					sound = 158;
					break;
				case 52:
					sound = 159;
					break;
				case 53:
					sound = 160;
					break;
				case 54:
					sound = 161;
					break;
				case 55:
					sound = 162;
					break;
				case 56:
					sound = 163;
					break;
				case 57:
					sound = 164;
					break;
				case 58:
					sound = 165;
					break;
				case 59:
					sound = 166;
					break;
				case 60:
					sound = 167;
					break;
				case 61:
					sound = 223;
					break;
				case 62:
					sound = 222;
					break;
				case 63:
					sound = player.schedule.messageId(
							(byte) (player.progress.eventIndex % 5),
							player.progress.roundIndex,
							player.progress.holeIndex);
					break;
				case 64:
					sound = 292;
					break;
				}

				// Skill 0, 1 and 2 add bit 8, 16 or 32 to the box style; any other skill leaves
				// only 4|1.
				int sst = 0;

				if (mobile.progress.skill == 0) {
					sst = 8;
				} else if (mobile.progress.skill == 1) {
					sst = 16;
				} else if (mobile.progress.skill == 2) {
					sst = 32;
				}

				// 38 and 39 differ only in the second argument passed to formatDistance (4 or 1);
				// 63 formats this hole's target distance and pairs it with a copy of the unit
				// label held in scoreText.
				switch (command) {
				case 38:
					this.updateShotData(mobile);
					int distance = fixedMul((int) command,
							mobile.progress.skill);
					int yards = player.formatDistance(distance, 4,
							player.progress.units);
					mobile.messageBox.setupWithText(5, sound,
							19, 3, yards, Mobile.unitLabel);
					mobile.messageBox.build();

					break;
				case 39:
					distance = fixedMul((int) command,
							mobile.progress.skill);
					yards = player.formatDistance(distance, 1,
							player.progress.units);
					mobile.messageBox.setupWithText(5, sound,
							19, 3, yards, Mobile.unitLabel);
					mobile.messageBox.build();

					break;

				case 40:
				case 41:
					mobile.messageBox.setupWithValue(5, sound,
							19, 2, fixedMul((int) command, mobile.progress.skill));
					mobile.messageBox.build();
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
					mobile.messageBox.setup(sst | 4 | 1, sound, 19, 7);
					mobile.messageBox.build();

					break;

				case 61:
					mobile.messageBox.setup(5, sound, 7, 4);
					mobile.messageBox.build();
					next = 28;
					break;

				case 62:
					mobile.messageBox.setup(sst | 4 | 1, sound, 19, 8);
					mobile.messageBox.build();
					break;

				case 63:
					yards = mobile.formatDistance(mobile.schedule.targetDistance(
							(byte) (mobile.progress.eventIndex % 5),
							mobile.progress.roundIndex,
							mobile.progress.holeIndex), 4,
							mobile.progress.units);

					scoreText.setLength(0);
					scoreText.append(Mobile.unitLabel.toString());

					mobile.messageBox.setupWithText(5, sound,
							19, 3, yards, scoreText);
					mobile.messageBox.build();
					break;

				case 64:
					mobile.messageBox.setup(sst | 4 | 1, sound, 19, 9);
					mobile.messageBox.build();
					break;

				default:
					mobile.messageBox.setupWithValue(5, sound, 19, 2,
							fixedMul((int) command, mobile.progress.skill));
					mobile.messageBox.build();

				}

				if (sound != -1) {

					updateSoftKeys(true);
					mobile.screens.showMessage(mobile.messageBox, next);
				} else {
					updateSoftKeys(false);
				}
			}

			break;

		case 2:

		}

		switch (this.cameraState) {

		// Rises by 10 per update up to 0, then settles.
		case 0:
			this.cameraOffset += 10;


			if (this.cameraOffset > 0) {
				this.cameraOffset = 0;

				cameraState = 3;
			}
			break;

		case 1:
			updateShotData(player);

			// Pulls out by 10 per update to -(clubDistance2+21), or to -(clubDistance2+5) in state
			// 3. With clubDistance2 at 100 outside state 3, it settles at -121 after 13 updates
			// from 0.
			if (state != 3) {
				this.cameraOffset -= 10;

				if (this.cameraOffset < -(this.clubDistance2
						+ 16 + 5)) {
					this.cameraOffset = -(this.clubDistance2
							+ 16 + 5);

					cameraState = 3;
				}

			} else {
				this.cameraOffset -= 10;

				if (this.cameraOffset < -(this.clubDistance2
						+ 5)) {
					this.cameraOffset = -(this.clubDistance2
							+ 5);

					cameraState = 3;
				}

			}
			break;

		// Pulls out to -(maxChipDistance+5), then settles.
		case 2:
			updateShotData(player);
			cameraOffset -= 10;

			if (cameraOffset < -(this.maxChipDistance + 5)) {
				cameraOffset = (short) -(this.maxChipDistance + 5);

				cameraState = 3;
			}

			break;

		case 3:
			break;

		case 4:
			// Holds the offset at 0 without leaving state 4.
			this.cameraOffset = 0;
			break;
		}
	}

}
