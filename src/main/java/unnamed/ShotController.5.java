package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

public final class ShotController implements Drawable, Drawable2 {
	public static final int MAX_ANGLE = FixedMath.toFixed(-4);
	private static int labelBaseY = FixedMath.toFixed(-4);
	public static final int HUD_SPACING = FixedMath.toFixed(1) / 4 * 3;
	private static int clubStep = FixedMath.toFixed2(25);
	public static final int unitScale = FixedMath.toFixed2(1);
	private static int greenStep = FixedMath.toFixed2(25);
	public static int ballBigWidth = 100;
	byte aimLevel;
	private boolean dirty2;
	byte aimDirection;
	boolean ballInAir;
	private boolean aiming;
	private ActionLog camPoseA = new ActionLog();
	private boolean dirty3 = false;
	private PathState pathState = new PathState();
	private short[] animFrames = new short[32];
	private StringBuffer messageBuffer = new StringBuffer(200);
	public Mobile player;
	public IronConfig hud;
	public ShotController2 course;
	private Vector3 aimPoint2 = new Vector3();
	public final Point aimVector = new Point();
	private Vector3 holePos = new Vector3();
	private Vector3 landingPoint = new Vector3();
	public final Vector3 ballPos = new Vector3();
	private Vector3 landing = new Vector3();
	public int distanceToPin;
	private int aimAngle;
	public int aimHeight;
	private int heightOffset;
	private boolean bunkerFlag;
	private byte lieType;
	public LcgSeed arrowSprite = new LcgSeed();
	public byte[] bytesState = new byte[18];
	private BitmapTextRenderer smallFont;
	private BitmapTextRenderer fillSprite;
	private SpriteSheet aimXSprite;
	private SpriteSheet flagSpriteGui;
	private DialogView aimBob;
	private DialogView aimXBob;
	private DialogView flagBob;
	private DialogView greenIcon;
	private DialogView downBob;
	private DialogView hintIcon;
	private ImageFrame dividerImage;
	private ImageFrame drawShotImage;
	private ImageFrame fadeShotImage;
	private StringBuffer distanceBuffer = new StringBuffer(26);
	private int heightDelta;
	public int heightOffset2;
	public int shotTimer;
	private int clubLoft;
	private int flags;
	private int aimAngle2;
	public byte phase;
	private int idleTicks;
	private byte animIndex;
	private byte activeState;
	private byte hudMode;
	private byte debugMode;
	private byte phaseFlag;
	private byte animationSpeed;
	private boolean gripFlag;
	private byte[] actionStack = new byte[28];
	private int actionStackTop;
	private boolean isHooking;
	private int targetStroke;
	private final Vector3 backupPosition = new Vector3();
	private final Vector3 delta = new Vector3();
	private final Vector3 hitVector = new Vector3();
	private final ColorEntry ballSimulator = new ColorEntry();
	private final Point hitPoint = new Point();
	private byte cheatFlag;
	private int recoveryTicks;
	private int hitDelay;
	private int cooldownTicks;

	/**
	 * In phase 5 this advances pathIndex and returns the next byte of the current hole's path, or
	 * 0 once the index reaches pathLength; pathIndex still moves past the end. In other phases it
	 * returns the 1-based position of the first set clubMask bit at or above start, so clubMask
	 * 0b1010 with start 0 gives 2, and no set bit among the 18 gives 0.
	 */
	private byte findNextBit(Mobile mobile, byte start) {
		if (phase == 5) {
			mobile.stats.pathIndex++;
			if (mobile.stats.pathIndex < mobile.course.holes[mobile.stats.holeIndex].pathLength) {
				return mobile.course.holes[mobile.stats.holeIndex].pathBytes[mobile.stats.pathIndex];
			}
			return 0;
		}
		for (int i = start; i < 18; i++) {
			if ((mobile.stats.clubMask & 1 << i) != 0) {
				return (byte) (i + 1);
			}
		}
		return 0;
	}

	/**
	 * Once 28 entries are stored, further values are dropped without notice.
	 */
	private void appendLog(byte value) {
		if (actionStackTop < 28) {
			// event 60 goes to the front of the log
			if (value == 60) {
				ResourceLoader.shiftBytes(actionStack, actionStack, 4 * actionStackTop);
				actionStack[0] = 60;
				actionStackTop++;
				return;
			}
			actionStack[actionStackTop++] = value;
		}
	}

	private void reset(Mobile mobile) {
		shotTimer = 0;
		heightOffset2 = 0;
		// Unused log slots hold 30, not 0.
		for (int i = 0; i < actionStack.length; i++) {
			actionStack[i] = 30;
		}
		actionStackTop = 0;
		mobile.stats.resetStats();
		bunkerFlag = false;
		isHooking = false;
		gripFlag = false;
		// course and hud may be null here, so both are guarded.
		if (course != null) {
			course.placeAt(mobile.ballPos.position);
		}
		if (hud != null) {
			hud.getShotType();
		}
		// Draws a fresh value from the arrowSprite generator and reduces it modulo 360 before
		// conversion.
		aimAngle2 = FixedMath.toFixed2(FixedMath.nextLcgValue(arrowSprite) % 360);
	}

	private void drawPercent(Graphics graphics) {
		distanceBuffer.setLength(0);
		distanceBuffer.append(hud.percent).append('%');
		int textWidth = smallFont.measureBuffer(distanceBuffer);
		// bouncing label: offset, falling speed, halved rebound speed
		recoveryTicks += hitDelay;
		hitDelay -= 3;
		if (recoveryTicks <= 0) {
			hitDelay = cooldownTicks >>= 1;
			recoveryTicks = 0;
		}
		// The text is centred on x 120 and rises from y 190 by the current height.
		smallFont.drawText(graphics, distanceBuffer, 120 - (textWidth >> 1), 260 - recoveryTicks - 70, 0);
	}

	/**
	 * For mask, 262143 has all 18 low bits set, 511 the low nine bits, and 261632 bits 9 to 17.
	 * Flag bits read by case 12 come from case 25 (bit 1), case 28 (bit 2) and case 13 (bit 4).
	 */
	public final void applyStat(int eventType, int index, int amount, int mask) {
		switch (eventType) {
			case 0:
				player.stats.strokes += amount;
				return;
			case 1:
				player.stats.penalty += amount;
				player.stats.adjustStat(player.stats.getFairwayIndex(), (byte) amount);
				return;
			case 2:
				player.stats.fairways++;
				return;
			case 3:
				switch (amount) {
					case 5:
					case 6:
					case 9:
					case 10:
						player.stats.chips++;
						break;
				}
				return;
			case 4:
				if (amount < 0) {
					player.stats.misses++;
					player.stats.streakA++;
					return;
				}
				player.stats.misses = 0;
				return;
			case 5:
				if (amount < -1) {
					player.stats.streakB++;
					player.stats.streakC++;
					return;
				}
				player.stats.streakB = 0;
				return;
			case 6:
				return;
			case 7:
				return;
			case 8:
				player.stats.birdies[index]++;
				return;
			case 9:
				player.stats.pars[index]++;
				return;
			case 12:
				player.stats.shots[index]++;
				if ((player.stats.flags & 1) != 0) {
					player.stats.fairwayHits[index]++;
				}
				if ((player.stats.flags & 2) != 0) {
					player.stats.greens[index]++;
				}
				if ((player.stats.flags & 4) != 0) {
					// Bit 4 also moves the accumulated distance into puttDist and clears the
					// accumulator.
					player.stats.putts[index]++;
					player.stats.puttDist[index] += player.stats.distanceAcc;
					player.stats.distanceAcc = 0;
					return;
				}
				break;
			case 13:
				player.stats.flags |= 4;
				return;
			case 14:
				if (mask == 262143) {
					player.stats.eagles[index] += amount;
					return;
				}
				break;
			case 15:
				if (mask == 262143) {
					int score = player.stats.getScore();
					if (player.stats.albatrosses[index] == 0 || player.stats.albatrosses[index] > score) {
						player.stats.albatrosses[index] = (short) score;
						appendLog((byte) 41);
						return;
					}
				}
				break;
			case 16:
				return;
			case 17:
				if (mask == 511 || mask == 261632) {
					player.stats.holeOuts[index] += amount;
					return;
				}
				break;
			case 18:
				if (mask == 511 || mask == 261632) {
					int score = player.stats.getScore();
					if (player.stats.bogeyScores[index] == 0 || player.stats.bogeyScores[index] > score) {
						player.stats.bogeyScores[index] = (short) score;
						appendLog((byte) 40);
						return;
					}
				}
				break;
			case 19:
				if (mask >= 0 && amount > player.stats.parScores[index]) {
					player.stats.parScores[index] = (short) amount;
					appendLog((byte) 38);
					return;
				}
				break;
			case 20:
				if (mask >= 0 && amount > player.stats.birdieScores[index]) {
					player.stats.birdieScores[index] = (short) amount;
					appendLog((byte) 39);
					return;
				}
				break;
			case 21:
				if (amount == -1) {
					player.stats.tees[index]++;
					return;
				}
				break;
			case 22:
				// Each award case bumps its own results row and passes a distinct power of two,
				// from 1 to 65536, to addScore. Rows 0 to 16 are covered this way and row 17 by
				// case 60.
				if (amount == -2) {
					player.stats.hazards[index]++;
					appendLog((byte) 43);
					player.stats.results[0][index]++;
					player.stats.addScore(1);
					return;
				}
				break;
			case 23:
				if (amount == -3) {
					player.stats.bunkers[index]++;
					appendLog((byte) 54);
					player.stats.results[11][index]++;
					player.stats.addScore(2);
					return;
				}
				break;
			case 24:
				player.stats.waters[index]++;
				appendLog((byte) 56);
				player.stats.results[13][index]++;
				player.stats.addScore(4);
				return;
			case 25:
				if (amount == 2 || amount == 3) {
					player.stats.flags |= 1;
					return;
				}
				break;
			case 26:
				if (mask == 262143) {
					int score = player.stats.getScore();
					player.stats.sandSaves[index] += score;
					return;
				}
				break;
			case 27:
				if (mask == 511 || mask == 261632) {
					int score = player.stats.getScore();
					player.stats.upAndDowns[index] += score;
					return;
				}
				break;
			case 28:
				// Bit 2 keeps doubles from counting more than once while it stays set.
				if (amount <= -2 && (mask == 3 || course.isInFlight()) && (player.stats.flags & 2) == 0) {
					player.stats.flags |= 2;
					player.stats.doubles++;
					return;
				}
				break;
			case 29:
				player.stats.distanceAcc++;
				return;
			case 31:
				if (actionStackTop < 28) {
					appendLog((byte) 31);
					return;
				}
				break;
			case 32:
				if (player.stats.tees[index] == 25) {
					appendLog((byte) 32);
					return;
				}
				break;
			case 33:
				if (player.stats.hazards[index] == 10) {
					appendLog((byte) 33);
					return;
				}
				break;
			case 34:
				if (player.stats.bunkers[index] == 5) {
					appendLog((byte) 34);
					return;
				}
				break;
			case 35:
				if (player.stats.waters[index] == 5) {
					appendLog((byte) 35);
					return;
				}
				break;
			case 36:
				if (player.stats.countEvents(index, true) == 10) {
					appendLog((byte) 36);
					return;
				}
				break;
			case 44:
				if (phase != 1 && phase != 5) {
					appendLog((byte) 44);
					player.stats.results[1][index]++;
					player.stats.addScore(8);
					return;
				}
				break;
			case 45:
				if (mask > 48161) {
					appendLog((byte) 45);
					player.stats.results[2][index]++;
					player.stats.addScore(16);
					return;
				}
				break;
			case 46:
				if (mask > 22608884) {
					appendLog((byte) 46);
					player.stats.results[3][index]++;
					player.stats.addScore(32);
					return;
				}
				break;
			case 47:
				if (mask == 1 && amount == 3) {
					appendLog((byte) 47);
					player.stats.results[4][index]++;
					player.stats.addScore(64);
					return;
				}
				break;
			case 48:
				// getFairwayIndex() must be at least 1 here, or bytesState is read at -1.
				if (mask > 85619 && !(player.stats.penalty + bytesState[player.stats.getFairwayIndex() - 1] < 1)) {
					appendLog((byte) 48);
					player.stats.results[5][index]++;
					player.stats.addScore(128);
					return;
				}
				break;
			case 49:
				if (mask == 262143) {
					// One hole whose score exceeds its bytesState entry cancels the award.
					for (int i = 0; i < 18; i++) {
						if (player.stats.getHoleScore((byte) (i + 1)) > bytesState[i]) {
							return;
						}
					}
					appendLog((byte) 49);
					player.stats.results[6][index]++;
					player.stats.addScore(256);
					return;
				}
				break;
			case 50: {
				int score = player.stats.getScore();
				if (mask != 262143 || score > 60) {
					break;
				}
				appendLog((byte) 50);
				player.stats.results[7][index]++;
				player.stats.addScore(512);
				return;
			}
			case 51:
				if (player.stats.chips + player.stats.fairways <= 0 && mask == 262143) {
					appendLog((byte) 51);
					player.stats.results[8][index]++;
					player.stats.addScore(1024);
					return;
				}
				return;
			case 52:
				if ((mask == 261632 || mask == 511) && player.stats.lastDistance <= -9) {
					appendLog((byte) 52);
					player.stats.results[9][index]++;
					player.stats.addScore(2048);
				}
				return;
			case 53:
				if (player.stats.streakA >= 10 && mask == 262143) {
					appendLog((byte) 53);
					player.stats.results[10][index]++;
					player.stats.addScore(16384);
					return;
				}
				break;
			case 55:
				if (player.stats.streakB >= 2) {
					appendLog((byte) 55);
					player.stats.results[12][index]++;
					player.stats.streakB = 0;
					player.stats.addScore(8192);
					return;
				}
				break;
			case 57:
				if (player.stats.misses >= 5) {
					appendLog((byte) 57);
					player.stats.results[14][index]++;
					player.stats.misses = 0;
					player.stats.addScore(4096);
					return;
				}
				break;
			case 58:
				if (player.stats.streakC >= 3) {
					appendLog((byte) 58);
					player.stats.results[15][index]++;
					player.stats.addScore(32768);
					return;
				}
				break;
			case 59:
				if (mask == 262143 && player.stats.doubles >= 18) {
					appendLog((byte) 59);
					player.stats.results[16][index]++;
					player.stats.addScore(65536);
					return;
				}
				break;
			case 60:
				// This award is given once per index, and only after every other results row
				// already holds a count for that index.
				if (player.stats.results[17][index] > 0) {
					return;
				}
				for (int i = 0; i < 18; i++) {
					if (i != 17 && player.stats.results[i][index] <= 0) {
						return;
					}
				}
				appendLog((byte) 60);
				player.stats.results[17][index]++;
				// falls through
			case 62:
				applyShotStyle(player);
				player.stats.counters[player.stats.holeIndex][player.stats.currentSlot][index]++;
				return;
			case 64:
				int bit = 0;
				// Only indices 0 to 2 map to a bit; any other index leaves bit at 0.
				switch (index) {
					case 0:
						bit = 1;
						break;
					case 1:
						bit = 2;
						break;
					case 2:
						bit = 4;
						break;
				}
				// Setting the bit and counting in counters[3] need positive counts in counters 0,
				// 1 and 2 for the same slot and index.
				if ((player.stats.flagsByHole[player.stats.currentSlot] ^ bit) != 0 && player.stats.counters[0][player.stats.currentSlot][index] > 0
						&& player.stats.counters[1][player.stats.currentSlot][index] > 0 && player.stats.counters[2][player.stats.currentSlot][index] > 0) {
					player.stats.flagsByHole[player.stats.currentSlot] |= bit;
					player.stats.counters[3][player.stats.currentSlot][index]++;
				}
				break;
		}
	}

	private void applyStatNoArg(int eventType, int amount) {
		applyStat(eventType, 0, amount, 0);
	}

	public final void applyStatEvent(int eventType, int index) {
		applyStat(eventType, index, 0, 0);
	}

	private int getStatValue(int kind, byte index) {
		switch (kind) {
			case 11:
				return targetStroke + 1;
			case 31:
				return 64;
			case 32:
				return player.stats.tees[index];
			case 33:
				return player.stats.hazards[index];
			case 34:
				return player.stats.bunkers[index];
			case 35:
				return player.stats.waters[index];
			case 36:
				return 0;
			case 38:
				return player.stats.parScores[index];
			case 39:
				return player.stats.birdieScores[index];
			case 40:
				return player.stats.bogeyScores[index] - 36;
			case 41:
				return player.stats.albatrosses[index] - 72;
			// Kinds not listed return 35.
			default:
				return 35;
		}
	}

	public final void onSignal(short signal) {
	}

	public final void playAnimation(String name) {
		if (name.equals("aim_bob")) {
			aimXBob.play();
			aimBob.play();
			return;
		}
		if (name.equals("flag_bob")) {
			flagBob.play();
			return;
		}
		if (name.equals("up_bob")) {
			greenIcon.play();
			return;
		}
		if (name.equals("down_bob")) {
			downBob.play();
			return;
		}
		// Any name not matched above plays hintIcon; name must not be null.
		hintIcon.play();
	}

	/**
	 * Maps a percent to a rating from -2 to 2 using the thresholds for type 0, 1 or 2. For
	 * example, type 0 at 70 gives 1. Negative percents give -2, while 100 or more, or an unknown
	 * type, gives 0.
	 */
	private static int classifyRating(byte type, int percent) {
		switch (type) {
			case 0:
				if (percent < 5) {
					return -2;
				}
				if (percent < 25) {
					return -1;
				}
				if (percent < 60) {
					return 0;
				}
				if (percent < 85) {
					return 1;
				}
				if (percent < 100) {
					return 2;
				}
				break;
			case 1:
				if (percent < 5) {
					return -2;
				}
				if (percent < 35) {
					return -1;
				}
				if (percent < 70) {
					return 0;
				}
				if (percent < 90) {
					return 1;
				}
				if (percent < 100) {
					return 2;
				}
				break;
			case 2:
				if (percent < 10) {
					return -2;
				}
				if (percent < 50) {
					return -1;
				}
				if (percent < 80) {
					return 0;
				}
				if (percent < 95) {
					return 1;
				}
				if (percent < 100) {
					return 2;
				}
				break;
		}
		return 0;
	}

	public final void setState(byte animIndex) {
		activeState = 1;
		this.animIndex = animIndex;
		idleTicks = 0;
	}

	private void setTarget(int x, int y) {
		aimVector.x = x;
		aimVector.y = y;
		// aimVector must be set before getVelocity, which is passed its updated fields.
		landingPoint.copyFrom(course.getVelocity(aimVector.x, aimVector.y));
		player.ballPos.screenPos.setPosition(aimVector.x, aimVector.y);
	}

	/**
	 * scale is a fraction over 256: 256 moves the full velocity per call and 128 moves half. y is
	 * subtracted, so positive velocity.y lowers aimPoint2.y.
	 */
	private boolean moveBody(Vector3 velocity, int scale, int extra, int heightStep, int bounceMode) {
		boolean bounced = false;
		hitVector.x = velocity.x * scale;
		hitVector.z = velocity.z * scale;
		hitVector.y = velocity.y * scale;
		hitVector.x >>= 8;
		hitVector.y >>= 8;
		hitVector.z >>= 8;
		aimPoint2.x += hitVector.x;
		aimPoint2.z += hitVector.z;
		aimPoint2.y -= hitVector.y;
		aimPoint2.y += FixedMath.toFixedHalf(heightStep);
		aimPoint2.z += FixedMath.toFixedHalf(0);
		if (bounceMode == 1) {
			hitVector.x = FixedMath.fromFixed(aimPoint2.x);
			hitVector.y = FixedMath.fromFixed(aimPoint2.y);
			hitVector.z = FixedMath.fromFixed(aimPoint2.z);
			pathState.step.copyFrom(hitVector);
			player.ballPos.copyFromPath(pathState);
			hitVector.copyFrom(pathState.step);
			ballSimulator.update(pathState.pos);
			byte surface = pathState.surface;
			// With bounceMode 1 the ground under the ball is sampled. If a nonzero surface lies
			// less than 5 units below the ball, the ball is lifted to 5 above it and true is
			// returned.
			if (hitVector.y > FixedMath.fromFixed(aimPoint2.y) - 5 && surface != 0) {
				aimPoint2.y = FixedMath.toFixedHalf(hitVector.y + 5);
				bounced = true;
			}
		}
		player.ballPos.screenPos.setPosition(FixedMath.identity(aimPoint2.x), FixedMath.identity(aimPoint2.y), FixedMath.identity(aimPoint2.z));
		return bounced;
	}

	private static boolean isSolid(byte tile) {
		return tile != 0 && tile != 9;
	}

	private void traceFall(byte surface) {
		// Offsets are shifted down by 4 before squaring to keep the products small.
		delta.x = ballPos.x - course.position.x >> 4;
		delta.z = ballPos.z - course.position.z >> 4;
		// The +1 keeps steps at least 1, so the divisions below never divide by zero.
		int steps = (FixedMath.sqrt256(delta.x * delta.x + delta.z * delta.z) >> 4) + 1;
		hitPoint.x = divideShifted(delta.x, steps, 8);
		hitPoint.y = divideShifted(delta.z, steps, 8);
		backupPosition.x = FixedMath.fromFixed(ballPos.x);
		backupPosition.y = FixedMath.fromFixed(ballPos.y);
		backupPosition.z = FixedMath.fromFixed(ballPos.z);
		// step back toward the course position until a solid tile is reached
		while (!isSolid(surface)) {
			pathState.step.copyFrom(backupPosition);
			player.ballPos.copyFromPath(pathState);
			backupPosition.copyFrom(pathState.step);
			ballSimulator.update(pathState.pos);
			surface = pathState.surface;
			if (!isSolid(surface)) {
				backupPosition.x -= FixedMath.fromFixed(hitPoint.x * 3);
				backupPosition.z -= FixedMath.fromFixed(hitPoint.y * 3);
			}
		}
		landing.x = FixedMath.toFixedHalf(backupPosition.x);
		landing.y = FixedMath.toFixedHalf(backupPosition.y);
		landing.z = FixedMath.toFixedHalf(backupPosition.z);
	}
}
