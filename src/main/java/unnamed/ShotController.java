/*
 * Runs the round's shot screen as a state machine. shotType is the current state, setMode only
 * records the next one in mode, and processState, called at the end of paint, makes it current and
 * runs that state's entry work. updateFrame loads fonts, sprites, images, the course object and
 * the hole one step per call until ballState reaches 100. Only then does update advance the swing
 * meter, the course and the current state each frame, while keyPressed, handleKey and keyReleased
 * set inputMask, keyFlags, aim choices and modes. Results go into the save slots through
 * applyStat, which also queues commentary codes that update turns into info panels while blockFlag
 * is 1.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

/**
 * Implements SequenceListener so the marker readers created in updateFrame can report sequence
 * names back to onString, which restarts the matching reader.
 */
public final class ShotController implements SoundPaths, SequenceListener {

	/**
	 * Bounds for state 5 in update. After each turn the camera is re-aimed with setTarget and
	 * checkPosition only once hud.angle is more than 10 degrees, in toFixed2 units, below
	 * aimVector.x (aimPitchBase) or above it (aimYawBase). Smaller aim changes leave the view
	 * where it is.
	 */
	private static int aimPitchBase = FixedMath.toFixed2(-10);
	private static int aimYawBase = FixedMath.toFixed2(10);
	/**
	 * Strength that checkPosition hands to course.computeVelocity when it places the camera. Its
	 * absolute value is also the far clip set on entering state 12 and while state 12 follows the
	 * ball, except over lie 3, where update uses 8.
	 */
	public static final int MAX_ANGLE = FixedMath.toFixed(-4);
	/**
	 * Strength passed to course.computeVelocity by alignCamera, which places the camera at the
	 * ball along a given angle.
	 */
	private static int gravityPull = FixedMath.fromFixed(-1152);
	/**
	 * Scale for the camera step that paint applies through moveBody on every frame of state 39,
	 * using the velocity that setTarget computed at greenStep pitch.
	 */
	private static int labelBaseY = FixedMath.toFixed(-4);
	/**
	 * Pitch values given to setTarget: spinStep by alignCamera, clubStep on entering state 6,
	 * greenStep in state 39 and for the single low camera placed during a steep shot in state 12.
	 */
	private static int spinStep = FixedMath.toFixed2(25);
	/**
	 * unitScale and HUD_SPACING are the elevation and the heightStep that every checkPosition call
	 * in this class passes on to setTarget and moveBody.
	 */
	public static final int HUD_SPACING = FixedMath.toFixed(1) / 4 * 3;
	private static int clubStep = FixedMath.toFixed2(25);
	public static final int unitScale = FixedMath.toFixed2(1);
	private static int greenStep = FixedMath.toFixed2(25);
	/**
	 * Largest random turn applied to aimAngle2 on entering state 4 when the tour grid gives no
	 * preset angle. The draw % (ballStep << 1) - ballStep lies between -ballStep and ballStep - 1
	 * for a non-negative draw.
	 */
	private static int ballStep = FixedMath.toFixed2(20);
	/**
	 * Clamp range for pitchAngle in adjustPitchAndDistance, which orbits the marker around the
	 * ball between 45 and 135 degrees.
	 */
	private static int minPitch = FixedMath.toFixed2(45);
	private static int maxPitch = FixedMath.toFixed2(135);
	/**
	 * Widths of one frame in the strip images. They stay 100 only until the image step of
	 * updateFrame divides each image width by its frame count: 5 for ball_lie, 4 for ball_big, 3
	 * for clubs and 8 for wind_arws, whose full height becomes buttonHeight.
	 */
	private static int ballLieWidth = 100;
	public static int ballBigWidth = 100;
	private static int clubsWidth = 100;
	private static int buttonWidth = 100;
	private static int buttonHeight = 100;
	/**
	 * Particle style chosen with '5', '7' and '9' in state 5 as 0, 1 and 2. Paint draws
	 * drawShotImage particles for 1, fadeShotImage particles for 2 and none for 0. While
	 * hud.subState is 3 the keys keep the current value.
	 */
	byte aimLevel;
	/**
	 * On-screen size of the hole icon. updateFrame measures it once, while it is still 0 or less,
	 * as the projected distance between two points 40 units apart around the hole, shifted right
	 * by 4. States 23 and 33 draw holeIcon at this size near the middle of the palette clip.
	 */
	private int aimX;
	/**
	 * In states 8 and 9 '*' toggles this, and paint draws the meter through hud.draw only while it
	 * is set. Confirm in states 5 and 8 and entering state 7 set it again.
	 */
	private boolean autoFire = true;
	/**
	 * Set when '#' switches hudMode in states 8 and 9, so the next paint of those states, or of
	 * state 39, rebuilds the scene although the camera has not moved.
	 */
	private boolean dirty2;
	private int aimY;
	/**
	 * Follow-up state stored by update in state 26 while infoVisible is set: 22, 28 or 30.
	 * keyPressed enters it on confirm and clears it.
	 */
	byte aimDirection;

	/**
	 * Set by confirm in state 10 together with a request for state 18. In phases 1 and 5 state 19
	 * then counts the goal as met; in the other phases, after state 17 or 18, it sends state 19 on
	 * to 26. State 19 clears it either way.
	 */
	boolean ballInAir;

	/**
	 * Set in state 19 when clubLoft is 1 to 3 or 9. It makes state 26 choose between states 4 and
	 * 39 and keep the final follow-up in aimDirection, makes entry to states 8 and 9 hand over to
	 * 39, and lets paint state 26 draw the meter.
	 */
	boolean infoVisible;
	/**
	 * Set in state 19 when a shot that came through state 17 or 18 ends with aimHeight under 256.
	 * Confirm then picks state 10 or 4, and entering state 8 or 9 switches to 39 with hud
	 * animation 6.
	 */
	boolean dirty;
	/**
	 * Set on entering state 10 when the hole's slot value plus one is below readTerrain for the
	 * hole and the close-range conditions hold. State 26 then moves to 39 instead of 4 and clears
	 * it.
	 */
	private boolean aiming;
	/**
	 * True only while paint draws states 8 and 9.
	 */
	private boolean drawingPass;
	/**
	 * Set when entering state 7 jumps straight to state 10. State 26 then goes back to state 4
	 * even if aiming is set, and clears it.
	 */
	private boolean cancelRequested;
	/**
	 * Width-limited text drawers for the left and right labels of drawHud's bottom bar. Each draw
	 * first sets the width left beside the value text.
	 */
	private ActionLog camPoseA = new ActionLog();
	private ActionLog camPoseB = new ActionLog();
	/**
	 * Forces the next paint of state 5 to rebuild the scene. '0' sets it after toggling debugMode.
	 */
	private boolean dirty3 = false;
	/**
	 * Screen point of the marker in state 8, where paint places loadFlagImage.
	 */
	private Point ballSpin = new Point();
	/**
	 * In-out record for holeView.findSurface. Callers put the query position in offset, then read
	 * back the snapped position from offset, along with scale and the surface kind.
	 */
	private PathState pathState = new PathState();
	/**
	 * Source x offsets into ballLieImage and clubsImage, chosen by drawHud from course.lie and
	 * hud.subState.
	 */
	private int topOffset;
	private int flagTimer;
	/**
	 * Scratch text that drawDistanceCompare uses only to measure its two distance strings.
	 */
	private StringBuffer messageBuffer = new StringBuffer(64);
	/**
	 * Text ids collected by drawClubList, one per set bit of unlockMask, packed from index 0.
	 */
	private short[] animFrames = new short[32];
	/**
	 * Set on entering state 28 in phases 0, 2, 3, 4, 6 and 7 without a pending playoff. The next
	 * drawClubList rebuilds and rewraps clubList once and clears it.
	 */
	private boolean isShotRecorded = false;

	/**
	 * Award list text built by drawClubList: each entry is its name, a space and string 287, with
	 * '~' between entries.
	 */
	private StringBuffer clubList = new StringBuffer(200);
	public Mobile player;
	/**
	 * hud and course are created in updateFrame's step 30. Most methods use them without a null
	 * check, so they are only valid once loading has passed that step; applyShotStyle and reset
	 * check for null.
	 */
	public IronConfig hud;
	public ShotController2 course;
	/**
	 * Camera position. moveBody shifts it and writes it to the camera, and applyShotStyle saves it
	 * for state 32.
	 */
	private Vector3 aimPoint2 = new Vector3();
	/**
	 * Camera angles: x is the yaw and y the pitch. setTarget writes both and turns the camera;
	 * applyShotStyle saves them.
	 */
	public final Point aimVector = new Point();
	/**
	 * holePos and aimBox keep the aimPoint2 and aimVector seen at the end of the last paint.
	 * Several paint states rebuild the 3D scene only when the current values differ, so moving the
	 * camera needs no other flag; holePos.x = 0 forces a rebuild.
	 */
	private Vector3 holePos = new Vector3();
	/**
	 * Velocity from course.getVelocity or course.computeVelocity that moveBody applies to
	 * aimPoint2.
	 */
	private Vector3 landingPoint = new Vector3();
	/**
	 * Loading step of updateFrame, 0 to 100; update does nothing until it is exactly 100.
	 */
	int ballState;
	/**
	 * Position of the aim marker drawn with aimBob or aimXBob. States 5, 6, 7 and 9 move it, and
	 * updateBall drops it onto the surface.
	 */
	public final Vector3 ballPos = new Vector3();
	/**
	 * Last solid point found under the marker by traceFall or rotateCamera; restoreSavedView puts
	 * the camera 528 units above it.
	 */
	private Vector3 landing = new Vector3();
	/**
	 * Power percent the current aim needs, set with the club choice on entering state 4 and by
	 * rotateCamera, which caps it at 100; paint state 8 forces 80. Paint prints it with '%',
	 * drawTopPanel marks it on the meter, and keyPressed vibrates when the meter stops within 5 of
	 * it.
	 */
	public int ballSpinRate;
	/**
	 * Squared distance from the ball to the marker. rotateCamera computes it with
	 * halfDistanceSquared and adjustPitchAndDistance with distanceSquared, so its scale depends on
	 * the last writer.
	 */
	public int distanceToPin;
	/**
	 * Distance from the ball to ballTarget, the position the shot started from. updateAimState
	 * computes it and drawDistanceCompare shows it.
	 */
	private int aimAngle;
	/**
	 * Squared distance from the ball to aimPoint, from updateAimState. Several checks treat a
	 * value under 256, a distance under 16 in the same units, as close.
	 */
	public int aimHeight;
	/**
	 * Distance shown under the flag in state 5: measured from the ball away from the tee, taken
	 * from clubTable while on it.
	 */
	private int heightOffset;
	/**
	 * Set in phases 1 and 5 when state 19 finds the event's budget exceeded. State 28 then quits
	 * through state 31 instead of moving on; reset clears it.
	 */
	private boolean bunkerFlag;
	/**
	 * The state left by the last transition; processState copies shotType here before changing it.
	 */
	private byte lieType;
	/**
	 * State to continue with. queueState parks the current one here, state 33 switches to it, and
	 * applyShotStyle and state 32 save and restore it through waveNumber.
	 */
	private byte nextState;
	/**
	 * Random source for this class, an LcgSeed seeded from the clock in the constructor and
	 * advanced by FixedMath.nextLcgValue.
	 */
	public LcgSeed arrowSprite = new LcgSeed();
	public byte[] bytesState = new byte[18];

	public short[][] clubTable = new short[3][18];
	private int frame;
	private BitmapTextRenderer smallFont;
	private BitmapTextRenderer fillSprite;
	private BitmapTextRenderer arrowsSprite;
	private BitmapTextRenderer flagSprite;
	private SpriteSheet aimSprite;
	private SpriteSheet aimXSprite;
	private SpriteSheet flagSpriteGui;
	private SpriteSheet upSprite;
	private SpriteSheet downSprite;
	private SpriteSheet spinSprite;
	private Anchor aimBob;
	private Anchor aimXBob;
	private Anchor flagBob;
	private Anchor greenIcon;
	private Anchor downBob;
	private Anchor hintIcon;
	private ImageFrame ballLieImage;
	private ImageFrame ballBigImage;
	private ImageFrame hintBox;
	private ImageFrame clubsImage;
	private ImageFrame distanceBar;
	private ImageFrame arrowIcon;
	private ImageFrame loadFlagImage;
	private ImageFrame dividerImage;
	public static ImageFrame divider;
	private ImageFrame feedLineImage;
	private ImageFrame drawShotImage;
	private ImageFrame fadeShotImage;
	private SpriteHolder percentScroll;
	private SpriteHolder swingFill;
	private SpriteHolder meterScroll;
	private StringBuffer distanceBuffer = new StringBuffer(26);
	private StringBuffer line2 = new StringBuffer(26);
	private StringBuffer shotLabel = new StringBuffer(10);
	private final Point screenPoint = new Point();
	private final Point aimBox = new Point();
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
	private int ballAngle;
	private int idleTicks;
	private byte animIndex;
	private byte activeState;
	private byte hudMode;
	private byte debugMode;
	private byte phaseFlag;
	private int aftermathFlag;
	private int frameCounter;
	private int rollDistance;
	private String animationName;
	private byte animationSpeed;
	private static boolean pendingReset;
	private boolean gripFlag;
	int idleTicks2;
	private int tickCount;
	private int pitchTimer;
	private int pitchOffset;
	private int pitchAngle;
	private int distanceFromBall;
	private final Vector3 ballPosition = new Vector3();
	private byte[] actionStack = new byte[28];
	private int actionStackTop;
	private int maxClubRange;
	private ShortPoint[] particles = new ShortPoint[10];
	private boolean isHooking;
	private short flagMask;
	private int targetClub;
	private int targetStroke;
	HudRenderer hudRenderer;
	private final Vector3 backupPosition = new Vector3();
	private final Vector3 delta = new Vector3();
	private final Vector3 lookupPoint = new Vector3();
	private final Vector3 hitVector = new Vector3();
	private final ShortVec3 ballSimulator = new ShortVec3();
	private final Point hitPoint = new Point();
	private final Point tmpPoint = new Point();
	private final Point aimAngles = new Point();
	private byte cheatFlag;
	private int keyFlags;
	short digitBuffer;
	private int recoveryTicks;
	private int hitDelay;
	private int cooldownTicks;


	public static final int divideShifted(int dividend, int divisor, int shift) {
		if (divisor == 0) return 0;
		return (dividend << shift) / divisor;
	}

	public static final int mulShift8(int a, int b) {
		return (a * b) >> 8;
	}
	public static final int distanceSquared(Vector3 a, Vector3 b) {
		int dx = FixedMath.toFixedHalf(a.x - b.x) >> 4;
		int dz = FixedMath.toFixedHalf(a.z - b.z) >> 4;
		return dx * dx + dz * dz;
	}
	private static int halfDistanceSquared(Vector3 a, Vector3 b) {
		int dx = (a.x - b.x) >> 2;
		int dz = (a.z - b.z) >> 2;
		return ((dx * dx) >> 4) + ((dz * dz) >> 4);
	}


	/** Fixed-point square root of (basePower * -windComponent << 8) / (cos(angle) * sin(angle) >> 8). */
	public static final int windDrift(int basePower, int angle, int windComponent) {
		return FixedMath.sqrt256(
				((basePower * -windComponent) << 8) / ((FixedMath.cosineDegrees(angle) * FixedMath.sineDegrees(angle)) >> 8)
		);
	}

	/** Rounds a value with 4 fraction bits to the nearest whole number. */
	public static final int roundNibble(int fixed4) {
		return ((fixed4 & 0x0F) >= 8 ? 0x10 : 0) + fixed4 >> 4;
	}

	public static final int yardsToMeters(int yards) {
		int meters = yards * 10936 / 10000;
		return ((meters & 0x0F) >= 8 ? 0x10 : 0) + meters;
	}

	public static final int metersToInches(int meters) {
		int inches = meters * 3937 / 100;
		return ((inches & 0xFF) >= 128 ? 0x100 : 0) + inches;
	}

	public static final int toMiles(int meters4) {
		int miles = FixedMath.fromFixed(FixedMath.toFixedHalf(meters4) / 1000 * 6214 / 10000);
		return ((miles & 0x0F) >= 8 ? 0x10 : 0) + miles;
	}

	public static final int metersToFeet(int meters4) {
		int feet = FixedMath.fromFixed(FixedMath.toFixedHalf(meters4) * 328 / 100);
		return ((feet & 0x0F) >= 8 ? 0x10 : 0) + feet;
	}


	public ShotController() {
		this.aimLevel = (byte)'\0';
		this.blockFlag = (byte)'\0';
		this.shotTimer = 0;
		// Defaults for a new controller. shotType = 1 makes keyPressed ignore all input until
		// another mode is set.
		this.stanceIndex = FixedMath.toFixed(-5);
		this.aimVector.x = FixedMath.toFixed2(90);
		this.aimVector.y = FixedMath.toFixed2(0);
		this.arrowSprite.seed = (int) System.currentTimeMillis();
		this.aimAngle2 = FixedMath.toFixed2(FixedMath.nextLcgValue(this.arrowSprite) % 360);
		this.aimAngleTarget = FixedMath.toFixed(5);
		this.ballSpinRate = 100;
		this.autoFire = true;
		this.shotType = (byte)1;
		this.hudMode = (byte)1;
		this.debugMode = (byte)1;
		this.phaseFlag = (byte)1;
		this.aftermathFlag = 1;

		for(int i = 0; i < 10; ++i) {
			this.particles[i] = new ShortPoint((byte)0);
			this.particles[i].x = (short)(-FixedMath.sineDegrees(FixedMath.toFixed2(i * 9)) * 50 >> 8);
			this.particles[i].y = (short)((FixedMath.cosineDegrees(FixedMath.toFixed2(i * 9)) * 90 >> 8) - 90);
		}

	}

	private void loadCourse(byte course_id) {
		StringBuffer crs = new StringBuffer(64);
		GameSave.appendPakName(course_id, crs, false);
		if (!player.saveSlots.crsAvailable[course_id]) {
			crs.append("/" + crs);
		}
		crs.append(".crs");
		int offset = 0;
		byte[] data = Storage.loadFromPath(crs.toString());
		// Course files start with the bytes "CRS"
		if (data[offset++] == 67 && data[offset++] == 82 && data[offset++] == 83) {
			for (int i = 0; i < 18; i++) {
				bytesState[i] = data[offset++];
			}
			for (int k = 0; k < 3; k++) {
				for (int i = 0; i < 18; i++) {
					int value = data[offset + 1] & 0xFF;
					value = (value << 8) | (data[offset] & 0xFF);
					offset++;
					offset++;
					clubTable[k][i] = (short)value;
				}
			}
		}
	}

	public final int updateFrame(long deltaTime) {
		Mobile mobile = Mobile.getInstance();
		switch (this.ballState) {
			case 0:
				this.ballState = 3;
				break;
			case 3:
				this.smallFont = mobile.font;
				this.fillSprite = mobile.paletteFont;
				this.arrowsSprite = mobile.hudFont;
				this.flagSprite = mobile.paletteHudFont;
				this.ballState = 6;
				break;
			case 6:
				this.aimSprite = (SpriteSheet) ResourceManager.load(ResourceManager.TYPE_ANIMATION, "gui_aim.spr");
				this.aimXSprite = (SpriteSheet)ResourceManager.load(ResourceManager.TYPE_ANIMATION, "gui_aimx.spr");
				this.flagSpriteGui = (SpriteSheet) ResourceManager.load(ResourceManager.TYPE_ANIMATION, "gui_flag.spr");
				this.upSprite = (SpriteSheet) ResourceManager.load(ResourceManager.TYPE_ANIMATION, "gui_up.spr");
				this.downSprite = (SpriteSheet) ResourceManager.load(ResourceManager.TYPE_ANIMATION, "gui_down.spr");
				this.spinSprite = (SpriteSheet) ResourceManager.load(ResourceManager.TYPE_ANIMATION, "gui_spin.spr");
				this.percentScroll = new SpriteHolder("swing_meter");
				this.swingFill = new SpriteHolder("swing_fill");
				this.meterScroll = new SpriteHolder("swing_arrows");
				this.ballState = 15;
				break;
			case 15:
				this.aimBob = this.aimSprite.createReader("aim_bob");
				this.aimBob.addListener(this);
				this.aimBob.reset();
				this.aimXBob = this.aimXSprite.createReader("aim_bob");
				this.aimXBob.addListener(this);
				this.aimXBob.reset();
				this.flagBob = this.flagSpriteGui.createReader("flag_bob");
				this.flagBob.addListener(this);
				this.flagBob.reset();
				this.greenIcon = this.upSprite.createReader("up_bob");
				this.greenIcon.addListener(this);
				this.greenIcon.reset();
				this.downBob = this.downSprite.createReader("down_bob");
				this.downBob.addListener(this);
				this.downBob.reset();
				this.hintIcon = this.spinSprite.createReader("s0");
				this.hintIcon.addListener(this);
				this.hintIcon.reset();
				this.ballState = 20;
				break;
			case 20:
				this.ballLieImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "ball_lie.raw");
				ballLieWidth = this.ballLieImage.width / 5;
				this.clubsImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "clubs.raw");
				clubsWidth = this.clubsImage.width / 3;
				this.ballBigImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "ball_big.raw");
				ballBigWidth = this.ballBigImage.width / 4;
				this.hintBox = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "spinball.raw");
				this.distanceBar = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "wind_arws.raw");
				buttonWidth = this.distanceBar.width / 8;
				buttonHeight = this.distanceBar.height;
				this.arrowIcon = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "gui_disticon.raw");
				this.loadFlagImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "load_flag.raw");
				this.feedLineImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "feedline.raw");
				this.drawShotImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "drawShot.raw");
				this.fadeShotImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "fadeShot.raw");
				this.dividerImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "hud_top_divider.raw");
				divider = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "hud_tabs_bottom.raw");
				this.ballState = 25;
				break;
			case 25:
				this.ballState = 30;
				break;
			case 30:
				this.course = new ShotController2(this);
				this.hud = new IronConfig(this);
				this.ballState = 35;
				break;
			case 35:
				int remaining = this.course.loadAssets();
				if (remaining != 100) {
					this.ballState = 35;
					return this.ballState;
				}

				this.ballState = 45;
				break;
			default:
				break;
			case 45:
				IronConfig hud = this.hud;
				if (hud.clubs == null) {
					hud.clubs = new ShotInfo[14];
					for(int i = 0; i < 14; ++i) {
						hud.clubs[i] = new ShotInfo();
					}
				}

				for(short i = 0; i < 14; ++i) {
					hud.clubOrder[i] = i;
				}

				hud.setClubData((byte)1);
				this.ballState = 49;
				break;
			case 49:
				this.hudRenderer = new HudRenderer(ResourceManager.getSoundManager());
				this.ballState = 50;
		}

		if (this.ballState < 50) {
			return this.ballState;
		} else {
			StringBuffer course_name = new StringBuffer(26);
			StringBuffer courseFolder = new StringBuffer(26);
			if (!mobile.saveSlots.crsAvailable[mobile.saveSlots.currentCube]) {
				GameSave.appendPakName(mobile.saveSlots.currentCube, courseFolder, false);
			}

			int progress;
			if (this.ballState >= 50) {
				if (!Mobile.buildHoleFile(mobile, mobile.saveSlots.currentCube, mobile.saveSlots.getSlotState(), course_name)) {
					return -1;
				}

				this.currentShot = null;
				if ((progress = mobile.holeView.update(courseFolder.toString(), course_name.toString(), mobile.saveSlots.difficultyLevel)) == -1) {
					return -1;
				}

				this.ballState = 50 + (progress >> 1);
			}

			if (this.ballState >= 100) {
				Mobile owner = mobile;
				ShotController shot = this;
				shot.debugMode = owner.saveSlots.musicVolume;
				shot.aimPoint.copyFrom(owner.holeView.holePos);
				shot.rollDistance = 0;
				if (owner.holeView.lightDir == null) {
					owner.holeView.lightDir = new GreenView();
				}

				switch(owner.saveSlots.difficultyLevel) {
					case 0:
						owner.holeView.lightDir.setDifficulty(11);
						break;
					case 1:
						owner.holeView.lightDir.setDifficulty(13);
						break;
					case 2:
						owner.holeView.lightDir.setDifficulty(15);
						break;
					default:
						owner.holeView.lightDir.setDifficulty(11);
				}

				shot.course.placeAt(owner.holeView.teePos);
				shot.hud.reset();
				if (shot.aimX <= 0) {
					Vector3 aLowPt = new Vector3();
					Vector3 aHighPt = new Vector3();
					shot.player.holeView.camera.setPosition(FixedMath.toFixed4(shot.aimPoint.x), FixedMath.toFixed4(shot.aimPoint.y + FixedMath.toFixed(3)), FixedMath.toFixed4(shot.aimPoint.z));
					shot.player.holeView.camera.setAngles(0, FixedMath.toFixed2(90));
					shot.player.holeView.camera.setNearClip(FixedMath.fromFixed(256));
					aLowPt.copyFrom(shot.player.holeView.holePos);
					aHighPt.copyFrom(shot.player.holeView.holePos);
					aLowPt.x += 20;
					aHighPt.x -= 20;
					Point aLowScreen = new Point();
					Point aHighScreen = new Point();
					shot.player.holeView.tryProject(aLowPt, aLowScreen);
					shot.player.holeView.tryProject(aHighPt, aHighScreen);
					shot.aimX = Math.abs((aHighScreen.x - aLowScreen.x) >> 4);
				}

			}

			return this.ballState;
		}
	}

	public final boolean keyPressed(Mobile gameCanvas, int key)
	{
		if (key == 27) {
			key = 80;
		}

		if (this.shotType == 1)
			return false;

		this.inputMask = 0;
		this.frameCounter = 0;
		this.phaseFlag = 1;
		this.aftermathFlag = 1;

		if (Mobile.cheatEnabled && this.cheatFlag == 63)
		{
			switch (key)
			{
				case 1:
					this.keyFlags ^= 4;
					return true;
				case 2:
					this.keyFlags ^= 1;
					return true;
				case 5:
					this.keyFlags ^= 2;
					return true;
				case 6:
					this.keyFlags ^= 8;
					return true;
				default:
					return false;
			}
		}

		// Keys that go on to the swing meter leave this block with a break
		meterKeys:
		{
			switch (key)
			{
				case -8:
				case 53:
				{
					if (this.infoVisible
							&& ((int)(this.hud.sprite != null ? this.hud.sprite.getLength() : (short)0)) > 0) {
						this.setMode(this.aimDirection);
						this.aimDirection = 0;
						this.infoVisible = false;
					} else {
						if (this.dirty) {
							if (this.phase != 1
									&& this.aimHeight < 256
									&& this.player.saveSlots.effectsVolume == 1
									&& !this.infoVisible) {
								this.setMode((byte) 10);
								this.dirty = false;
							} else {
								this.setMode((byte) 4);
								this.dirty = false;
							}
						} else if (this.shotType == 10) {
							this.setMode((byte) 18);
							this.ballInAir = true;
							this.dirty = false;
						}
					}

					switch (this.shotType) {
						case 9:
						case 22:
						case 28:
							gameCanvas.setPendingEvent(81);
							break;
						default:
							break;
					}
					break meterKeys;
				}
				case 8:
					return true;
				case 55:
				case 57:
					break meterKeys;
				case 80:
				{
					switch (this.shotType)
					{
						case 5:
						case 6:
						case 8:
						case 9:
						case 12:
						case 14:
						case 24:
							gameCanvas.setPendingEvent(80);
							if (key == 8)
							{
								return true;
							}
							break;
						case 22:
						case 28:
							if (key == 8)
							{
								gameCanvas.setPendingEvent(81);
								return true;
							}
							break;
						default:
							break;
					}
					break;
				}
				case 81:
				{
					switch (this.shotType)
					{
						case 5:
						case 6:
						case 8:
						case 9:
						case 22:
						case 28:
							gameCanvas.setPendingEvent(81);
							break;
						default:
							break;
					}
					break;
				}
				default:
					break;
			}
			return false;
		}

		switch (this.shotType)
		{
			case 5:
				break;
			case 8:
				if (key != 42 && key != 35)
				{
					break;
				}
				return true;
			default:
				return true;
		}
		IronConfig meter = this.hud;
		if (meter.state != 4 && meter.state != 1 && meter.state != 0 && meter.percent > 0)
		{
			if (meter.randomizeNext && meter.percent > 70)
			{
				meter.percent = FixedMath.nextLcgValue(meter.game.arrowSprite) % 39 + 31;
				meter.randomizeNext = false;
			}
			if (meter.percent <= 30 && meter.game.player.saveSlots.showHints == 1)
			{
				meter.elapsed = 0L;
				meter.setHeld(false);
				meter.game.player.infoPanel.open(6, 316, 19, 0);
				meter.game.player.canvas.pushScreen(meter.game.player.infoPanel, 2);
			}
			else
			{
				meter.setState((byte) 1);
			}
		}
		else if (meter.percent <= 0)
		{
			meter.setState((byte) 0);
		}

		// Vibrate when the meter stops close to the target value
		if (Math.abs(this.hud.percent - this.ballSpinRate) <= 5
				&& this.ballSpinRate > 0
				&& gameCanvas.saveSlots.sfxEnabled == 1)
		{
			SoundPlayer.vibrate();
		}
		return true;
	}

	public final boolean keyReleased(Mobile gameCanvas, int key)
	{
		switch (key)
		{
			case 8:
				return true;
			case 80:
			{
				switch (this.shotType)
				{
					case 5:
					case 6:
					case 8:
					case 9:
					case 12:
					case 14:
					case 24:
					case 35:
						pendingReset = true;
						break;
					default:
						break;
				}
				break;
			}
			case 81:
			{
				switch (this.shotType)
				{
					case 5:
						this.setMode((byte) 6);
						this.hud.startMeter();
						break;
					case 6:
						this.setMode((byte) 5);
						break;
					case 8:
						this.setMode((byte) 9);
						break;
					case 9:
						this.setMode((byte) 8);
						break;
					case 22:
						this.setMode((byte) 28);
						break;
					case 28:
					{
						if (this.isHooking) {
							this.phase = 7;
							this.setMode((byte) 29);
							this.isHooking = false;
						} else {
							this.reset(gameCanvas);
							this.applyShotStyle(gameCanvas);
							this.setMode((byte) 31);
						}
						this.resetInput();
						break;
					}
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
		return false;
	}

	public final void resetInput()
	{
		this.inputMask = 0;
		this.frameCounter = 0;
		this.phaseFlag = 1;
		this.aftermathFlag = 1;
		this.keyFlags = 0;
	}

// State controller for the shot view.
//
// Debug keys: with Mobile.cheatEnabled set, the sequence * 1 3 # 4 6 fills cheatFlag up to 0x3F
// and unlocks the debug keys (digit entry into digitBuffer, events 80 and 81).
    public final boolean handleKey(Mobile mobile, int key) {
        if (shotType == 1) {
            return false;
        }
        if (Mobile.cheatEnabled && cheatFlag == 0x3f) {
            int handled = 0;
            switch (key) {
                case 1:
                    keyFlags |= 4;
                    handled = 1;
                    break;
                case 2:
                    keyFlags |= 1;
                    handled = 1;
                    break;
                case 5:
                    keyFlags |= 2;
                    handled = 1;
                    break;
                case 6:
                    keyFlags |= 8;
                    handled = 1;
                    break;
                case 35:
                    handled = 1;
                    break;
                case 48:
                    digitBuffer *= 10;
                    handled = 1;
                    break;
                case 49:
                    digitBuffer *= 10;
                    digitBuffer++;
                    handled = 1;
                    break;
                case 50:
                    digitBuffer *= 10;
                    digitBuffer += 2;
                    handled = 1;
                    break;
                case 51:
                    digitBuffer *= 10;
                    digitBuffer += 3;
                    handled = 1;
                    break;
                case 52:
                    digitBuffer *= 10;
                    digitBuffer += 4;
                    handled = 1;
                    break;
                case 53:
                    digitBuffer *= 10;
                    digitBuffer += 5;
                    handled = 1;
                    break;
                case 54:
                    digitBuffer *= 10;
                    digitBuffer += 6;
                    handled = 1;
                    break;
                case 55:
                    digitBuffer *= 10;
                    digitBuffer += 7;
                    handled = 1;
                    break;
                case 56:
                    digitBuffer *= 10;
                    digitBuffer += 8;
                    handled = 1;
                    break;
                case 57:
                    digitBuffer *= 10;
                    digitBuffer += 9;
                    handled = 1;
                    break;
                default:
                    break;
            }
            // digitBuffer is a short. Resetting it once it passes 200 keeps the next "* 10 + 9" at
            // 2009 at most, so it cannot overflow. For example, 20 followed by 5 gives 205, which
            // resets to 0.
            if (digitBuffer >= 201) {
                digitBuffer = 0;
            }
            if (handled > 0) {
                return true;
            }
        }
        switch (key) {
            case -8:
            case 53:
                if (Mobile.cheatEnabled && cheatFlag == 0x3f) {
                    cheatFlag = 0;
                    return true;
                }
                switch (shotType) {
                    case 5:
                    case 8:
                        // Mode 3 keeps the current aimLevel. The list is still selected.
                        if (hud.subState != 3) {
                            aimLevel = 0;
                        }
                        hud.select(true);
                        autoFire = true;
                        break;
                    case 6:
                        mobile.setPendingEvent(81);
                        break;
                    default:
                        break;
                }
                return true;
            case 1:
            case 50:
                if (Mobile.cheatEnabled && cheatFlag == 0x3f) {
                    return true;
                }
                switch (shotType) {
                    case 5:
                        hud.moveClub(-1);
                        hud.setHighlighted(false);
                        ballPos.copyFrom(course.renderPos);
                        updateBall(mobile);
                        if (hud.clubIndex != 13) {
                            try {
                                Thread.sleep(250L);
                            } catch (Throwable e1) {}
                        }
                        break;
                    case 6:
                    case 9:
                    case 12:
                        inputMask |= 4;
                        break;
                    case 22:
                        mobile.scorecard.scrollRowsUp();
                        break;
                    case 28:
                        smallFont.scroll((byte) 0);
                        break;
                    default:
                        break;
                }
                return true;
            case 52:
                if ((cheatFlag & 8) == 8) {
                    cheatFlag |= 0x10;
                } else {
                    cheatFlag = 0;
                }
                // falls through
            case 2:
                switch (shotType) {
                    case 5:
                    case 8:
                    case 12:
                        inputMask |= 1;
                        break;
                    case 6:
                    case 9:
                        inputMask |= 1;
                        break;
                    case 22:
                        mobile.scorecard.scrollColumnsLeft();
                        break;
                    default:
                        break;
                }
                return true;
            case 54:
                if ((cheatFlag & 0x10) == 16) {
                    cheatFlag |= 0x20;
                } else {
                    cheatFlag = 0;
                }
                // falls through
            case 5:
                switch (shotType) {
                    case 5:
                    case 8:
                    case 12:
                        inputMask |= 2;
                        break;
                    case 6:
                    case 9:
                        inputMask |= 2;
                        break;
                    case 22:
                        mobile.scorecard.scrollColumnsRight();
                        break;
                    default:
                        break;
                }
                return true;
            case 6:
            case 56:
                switch (shotType) {
                    case 5:
                        hud.moveClub(1);
                        hud.setHighlighted(false);
                        ballPos.copyFrom(course.renderPos);
                        updateBall(mobile);
                        if (hud.clubIndex != 0) {
                            try {
                                Thread.sleep(250L);
                            } catch (Throwable e1) {}
                        }
                        break;
                    case 6:
                    case 9:
                    case 12:
                        inputMask |= 8;
                        break;
                    case 22:
                        mobile.scorecard.scrollRowsDown();
                        break;
                    case 28:
                        smallFont.scroll((byte) 1);
                        break;
                    default:
                        break;
                }
                return true;
            case 8:
                return true;
            case 35:
                if (Mobile.cheatEnabled && cheatFlag == 0x3f) {
                    cheatFlag = 0;
                    setMode((byte) 10);
                    return true;
                }
                if ((cheatFlag & 4) == 4) {
                    cheatFlag |= 8;
                } else {
                    cheatFlag = 0;
                }
                switch (shotType) {
                    case 8:
                    case 9:
                        // The camera toggles between modes 0 and 1, but only while drawingPass is
                        // false. dirty2 records the toggle.
                        if (!drawingPass) {
                            hudMode = hudMode == 0 ? (byte) 1 : (byte) 0;
                            dirty2 = true;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            case 42:
                if (Mobile.cheatEnabled && cheatFlag == 0x3f) {
                    return true;
                }
                cheatFlag |= 1;
                switch (shotType) {
                    case 8:
                    case 9:
                        autoFire = !autoFire;
                        break;
                    default:
                        break;
                }
                return true;
            case 48:
                switch (shotType) {
                    case 5:
                        if (debugMode == 0 && mobile.saveSlots.mode == 1) {
                            debugMode = 1;
                        } else {
                            debugMode = 0;
                        }
                        this.dirty3 = true;
                        break;
                    case 12:
                        inputMask |= 0x10;
                        break;
                    default:
                        break;
                }
                return false;
            case 49:
                switch (shotType) {
                    case 6:
                    case 9:
                    case 12:
                        inputMask |= 5;
                        break;
                    default:
                        break;
                }
                if ((cheatFlag & 1) == 1) {
                    cheatFlag |= 2;
                } else {
                    cheatFlag = 0;
                }
                return true;
            case 51:
                switch (shotType) {
                    case 6:
                    case 9:
                    case 12:
                        inputMask |= 6;
                        break;
                    default:
                        break;
                }
                if ((cheatFlag & 2) == 2) {
                    cheatFlag |= 4;
                } else {
                    cheatFlag = 0;
                }
                return true;
            case 55:
                switch (shotType) {
                    case 5:
                        if (hud.subState != 3) {
                            aimLevel = 1;
                        }
                        hud.select(true);
                        break;
                    case 6:
                    case 9:
                    case 12:
                        inputMask |= 9;
                        break;
                    default:
                        break;
                }
                return false;
            case 57:
                switch (shotType) {
                    case 5:
                        if (hud.subState != 3) {
                            aimLevel = 2;
                        }
                        hud.select(true);
                        break;
                    case 6:
                    case 9:
                    case 12:
                        inputMask |= 0xa;
                        break;
                    default:
                        break;
                }
                return false;
            case 80:
                if (Mobile.cheatEnabled && cheatFlag == 0x3f) {
                    course.kickToward();
                    cheatFlag = 0;
                    return true;
                }
                return false;
            case 81:
                if (Mobile.cheatEnabled && cheatFlag == 0x3f) {
                    aimAngleTarget = 0;
                    cheatFlag = 0;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void updateBall(Mobile mobile) {
        hitVector.x = FixedMath.fromFixed(ballPos.x);
        hitVector.z = FixedMath.fromFixed(ballPos.z);
        hitVector.y = ballAngle;
        pathState.offset.copyFrom(hitVector);
        if (null != mobile.holeView.findSurface(pathState)) {
            ballAngle = pathState.offset.y;
        }
        hitVector.copyFrom(pathState.offset);
        ballSimulator.set(pathState.scale);
        cameraMode = pathState.kind;
        ballPos.y = FixedMath.toFixedHalf(ballAngle);
        heightDelta = FixedMath.fromFixed(ballPos.y - course.position.y);
    }

    private void updateAimState(Mobile mobile) {
        hitVector.x = FixedMath.fromFixed(course.position.x);
        hitVector.y = FixedMath.fromFixed(course.position.y);
        hitVector.z = FixedMath.fromFixed(course.position.z);
        aimAngle = distanceSquared(hitVector, ballTarget);
        aimAngle = FixedMath.fromFixed(FixedMath.sqrt256(aimAngle));
        aimHeight = distanceSquared(hitVector, aimPoint);
        // Away from the tee the distance is computed; on the tee it comes from the table.
        if (!(mobile.holeView.teePos.x == hitVector.x && mobile.holeView.teePos.y == hitVector.y && mobile.holeView.teePos.z == hitVector.z)) {
            heightOffset = FixedMath.toFixed(FixedMath.sqrt256(aimHeight) >> 8) + (FixedMath.toFixed(1) >> 1);
            return;
        }
        heightOffset = clubTable[mobile.saveSlots.level][mobile.saveSlots.getSlotState() - 1];
    }

    private void applyShotStyle(Mobile mobile) {
        // Without a course or hud, nothing is applied.
        if (course != null && hud != null) {
            byte state;
            if (shotType == 34) {
                state = this.nextState;
            } else {
                state = shotType;
            }
            switch (state) {
                case 0:
                case 1:
                case 32:
                    return;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 23:
                case 24:
                case 25:
                case 35:
                    mobile.saveSlots.waveNumber = 4;
                    mobile.saveSlots.enemyCount = phase;
                    break;
                case 26:
                case 27:
                    mobile.saveSlots.waveNumber = 30;
                    mobile.saveSlots.enemyCount = phase;
                    break;
                case 28:
                    mobile.saveSlots.waveNumber = 1;
                    break;
                case 29:
                    mobile.saveSlots.waveNumber = 4;
                    mobile.saveSlots.enemyCount = phase;
                    break;
                case 30:
                case 31:
                case 33:
                case 34:
                case 38:
                    mobile.saveSlots.enemyCount = phase;
                    break;
                default:
                    mobile.saveSlots.waveNumber = state;
                    mobile.saveSlots.enemyCount = phase;
                    break;
            }
            mobile.saveSlots.stockCounts.copyFrom(aimPoint2);
            mobile.saveSlots.pairCounts.set(aimVector);
            mobile.saveSlots.bonusCounts.copyFrom(course.restPos);
            mobile.saveSlots.save();
            return;
        }
    }

    public final void queueState() {
        switch (shotType) {
            default:
                this.nextState = shotType;
                shotType = 34;
                return;
            case 24:
                this.nextState = 23;
                shotType = 34;
                return;
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
                return;
        }
    }

    public static void requestSkip() {
        // Posts command 80, as the P key does: in the play states keyReleased takes it as the
        // request for the pause menu.
        Mobile.getInstance().setPendingEvent(80);
    }

    private void drawMarkers(Mobile mobile, Graphics graphics) {
        int length = this.course.trail.length;
        if (length == 0) {
            return;
        }
        Point screen = new Point();
        Vector3 marker = new Vector3();
        Vector3 ground = new Vector3();
        int step = 1;
        // The offset starts at frame * 40 % 400, so it cycles 0..360 over ten frames. Each pass
        // adds step * 150, so markers spread further apart with distance.
        // For example, frame 3 gives 120, then 420, then 870. markerAt receives offset >> 2, and
        // the loop stops when it returns false.
        for (int offset = frame * 40 % 400; this.course.sampleTrail(mobile, offset >> 2, ground, marker, 0); offset += step * 150) {
            this.course.selectSprite((byte) 0, aimPoint2, marker);
            mobile.holeView.tryProjectInverse(marker, screen);
            int screenX = screen.x;
            SpriteSheet sprite = this.course.ballSprite;
            int shadowX = screenX - (sprite.frameWidth >> 1);
            int shadowY = screen.y - this.course.ballSprite.frameHeight + 4;
            this.course.shadowFrame.paint(graphics, shadowX, shadowY);
            int screenX2 = screen.x;
            SpriteSheet sprite2 = this.course.ballSprite;
            int markerX = screenX2 - (sprite2.frameWidth >> 1);
            int markerY = screen.y - this.course.ballSprite.frameHeight;
            this.course.ballFrame.paint(graphics, markerX, markerY);
            step++;
        }
        // course.selectSprite was last called with a marker, so this repeats it with the ball.
        this.course.selectSprite((byte) 0, aimPoint2, this.course.position);
    }

// Paints the round view for the current shot state and keeps the values that painting needs.
    public final void paint(final Mobile mobile, final Graphics graphics) {
        if (graphics == null) {
            return;
        }
        final int color = graphics.getColor();
        clipFull(graphics);
        ++this.frame;
        switch (this.shotType) {
            case 4: {
                this.drawHud(graphics, false);
                break;
            }
            case 5: {
                // rebuild the scene only when the view has moved
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector) || this.dirty3) {
                    mobile.holeView.drawFrame(this.currentShot);
                    mobile.holeView.palette.present();
                    this.dirty3 = false;
                }
                mobile.holeView.palette.paint(graphics);
                if (this.debugMode == 1) {
                    HoleView.paintHole(graphics);
                }
                this.backupPosition.copyFrom(this.aimPoint);
                this.backupPosition.y += FixedMath.toFixed(4);
                if (mobile.holeView.tryProject(this.backupPosition, this.hitPoint)) {
                    this.hitPoint.y = 35;
                    this.flagBob.paint(graphics, this.hitPoint.x - (this.flagSpriteGui.frameWidth >> 1), this.hitPoint.y);
                    final int f = this.player.formatStat(this.heightOffset, 0, this.player.saveSlots.fullscreen);
                    this.line2.setLength(0);
                    this.line2.append(f).append((Object)Mobile.formatBuffer);
                    this.smallFont.drawText(graphics, this.line2, this.hitPoint.x, this.hitPoint.y + (this.loadFlagImage.height >> 1), 17);
                }
                if (this.course.position.y - 768 > this.ballPos.y) {
                    this.ballPos.y = this.course.position.y - 768;
                }
                mobile.holeView.tryProjectInverse(this.ballPos, this.screenPoint);
                if (!isSolid(this.cameraMode)) {
                    this.aimXBob.paint(graphics, this.screenPoint.x, this.screenPoint.y);
                }
                else {
                    this.aimBob.paint(graphics, this.screenPoint.x, this.screenPoint.y);
                }
                final int n = this.screenPoint.x + this.aimSprite.frameWidth;
                final int n2 = this.screenPoint.y - (this.smallFont.maxGlyphBottom << 1);
                final int abs = Math.abs(this.player.formatStat(this.heightDelta, 0, this.player.saveSlots.fullscreen));
                this.distanceBuffer.setLength(0);
                this.distanceBuffer.append(abs).append((Object)Mobile.formatBuffer);
                if (this.heightDelta >= 0) {
                    this.greenIcon.paint(graphics, n, n2 + (this.smallFont.maxGlyphBottom >> 1));
                }
                else {
                    this.downBob.paint(graphics, n, n2 + (this.smallFont.maxGlyphBottom >> 1));
                }
                this.smallFont.drawText(graphics, this.distanceBuffer, n + this.downSprite.frameWidth, n2, 17);
                final int n3 = n2 + this.smallFont.maxGlyphBottom;
                this.distanceBuffer.setLength(0);
                this.distanceBuffer.append(this.ballSpinRate).append('%');
                this.smallFont.drawText(graphics, this.distanceBuffer, n, n3, 17);
                this.course.paintBall(mobile, graphics, this.mode == 0 && mobile.saveSlots.gridVisible == 1);
                this.drawHud(graphics, false);
                if (this.player.saveSlots.autoSave == 1) {
                    this.drawTopPanel(graphics, false);
                }
                this.hud.draw(graphics);
                final int shadowX = this.course.shadowPos.x - 10;
                final int y = this.course.shadowPos.y;
                final int power = this.hud.percent;
                // one particle per tenth of the power
                switch (this.aimLevel) {
                    case 1: {
                        for (int i = 0; i < power * 10 / 100; ++i) {
                            this.drawShotImage.draw(graphics, this.particles[i].x + shadowX, this.particles[i].y + y);
                        }
                        break;
                    }
                    case 2: {
                        for (int j = 0; j < power * 10 / 100; ++j) {
                            this.fadeShotImage.draw(graphics, this.particles[j].x + shadowX, y + this.particles[j].y);
                        }
                        break;
                    }
                }
                if (this.debugMode == 1) {
                    this.backupPosition.x = FixedMath.fromFixed(this.course.position.x);
                    this.backupPosition.y = FixedMath.fromFixed(this.course.position.y);
                    this.backupPosition.z = FixedMath.fromFixed(this.course.position.z);
                    mobile.holeView.tryProjectWithPalette(this.backupPosition, this.hitPoint);
                    graphics.setColor(16777215);
                    graphics.drawLine(this.hitPoint.x - 1, this.hitPoint.y, this.hitPoint.x + 1, this.hitPoint.y);
                    graphics.setColor(16777215);
                    graphics.drawLine(this.hitPoint.x, this.hitPoint.y - 1, this.hitPoint.x, this.hitPoint.y + 1);
                    this.hitVector.x = FixedMath.fromFixed(this.ballPos.x);
                    this.hitVector.y = FixedMath.fromFixed(this.ballPos.y);
                    this.hitVector.z = FixedMath.fromFixed(this.ballPos.z);
                    mobile.holeView.tryProjectWithPalette(this.hitVector, this.hitPoint);
                    graphics.setColor(200);
                    Defaults.saveClip(graphics);
                    graphics.setClip(this.player.holeView.clipX, this.player.holeView.clipY, this.player.holeView.clipW, this.player.holeView.clipH);
                    graphics.drawLine(this.hitPoint.x - 1, this.hitPoint.y, this.hitPoint.x + 1, this.hitPoint.y);
                    graphics.setColor(200);
                    graphics.drawLine(this.hitPoint.x, this.hitPoint.y - 1, this.hitPoint.x, this.hitPoint.y + 1);
                    Defaults.restoreClip(graphics);
                    // ground track from the start position to the point under the ball
                    final int savedColor = graphics.getColor();
                    this.backupPosition.x = FixedMath.fromFixed(this.ballPos.x);
                    this.backupPosition.z = FixedMath.fromFixed(this.ballPos.z);
                    this.backupPosition.y = 0;
                    mobile.holeView.tryProjectWithPalette(this.backupPosition, this.hitPoint);
                    mobile.holeView.tryProjectWithPalette(this.course.startPos, this.tmpPoint);
                    graphics.setColor(51200);
                    Defaults.saveClip(graphics);
                    graphics.setClip(mobile.holeView.clipX, this.player.holeView.clipY, this.player.holeView.clipW, this.player.holeView.clipH);
                    graphics.drawLine(this.tmpPoint.x, this.tmpPoint.y, this.hitPoint.x, this.hitPoint.y);
                    Defaults.restoreClip(graphics);
                    graphics.setColor(savedColor);
                    mobile.holeView.tryProjectWithPalette(this.aimPoint, this.hitPoint);
                    this.loadFlagImage.draw(graphics, this.hitPoint.x, this.hitPoint.y - this.loadFlagImage.height);
                }
                break;
            }
            case 6: {
                final int fromFixed = FixedMath.fromFixed(this.aimPoint2.x - this.ballPos.x);
                final int fromFixed2 = FixedMath.fromFixed(this.aimPoint2.z - this.ballPos.z);
                final int n4 = FixedMath.fromFixed(FixedMath.sqrt256(fromFixed * fromFixed + fromFixed2 * fromFixed2));
                if (mobile.holeView.tryProjectInverse(this.ballPos, this.screenPoint) && this.screenPoint.x > 0) {
                    if (this.screenPoint.x + this.aimSprite.frameWidth >= 240 || this.screenPoint.y >= 235 || n4 > -FixedMath.toFixed(-35)) {
                        this.restoreSavedView();
                    }
                }
                else {
                    this.restoreSavedView();
                }
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector)) {
                    mobile.holeView.drawFrame((ElementStack)null);
                    mobile.holeView.palette.present();
                }
                mobile.holeView.palette.paint(graphics);
                final int n5 = this.screenPoint.x + this.aimSprite.frameWidth;
                final int n6 = this.screenPoint.y - (this.smallFont.maxGlyphBottom << 1);
                final int abs2 = Math.abs(this.player.formatStat(this.heightDelta, 0, this.player.saveSlots.fullscreen));
                this.distanceBuffer.setLength(0);
                this.distanceBuffer.append(abs2).append((Object)Mobile.formatBuffer);
                if (this.heightDelta >= 0) {
                    this.greenIcon.paint(graphics, n5, n6 + (this.smallFont.maxGlyphBottom >> 1));
                }
                else {
                    this.downBob.paint(graphics, n5, n6 + (this.smallFont.maxGlyphBottom >> 1));
                }
                this.smallFont.drawText(graphics, this.distanceBuffer, n5 + this.downSprite.frameWidth, n6, 17);
                final int n7 = n6 + this.smallFont.maxGlyphBottom;
                this.distanceBuffer.setLength(0);
                this.distanceBuffer.append(this.ballSpinRate).append('%');
                this.smallFont.drawText(graphics, this.distanceBuffer, n5, n7, 17);
                if (!isSolid(this.cameraMode)) {
                    this.aimXBob.paint(graphics, this.screenPoint.x, this.screenPoint.y);
                }
                else {
                    this.aimBob.paint(graphics, this.screenPoint.x, this.screenPoint.y);
                }
                this.course.paintBall(mobile, graphics, false);
                this.drawHud(graphics, false);
                break;
            }
            case 7: {
                if (this.aimHeight < 12800) {
                    this.player.holeView.handleKey((byte)0);
                }
                else {
                    this.player.holeView.handleKey((byte)1);
                }
                this.drawHud(graphics, true);
                break;
            }
            case 8: {
                this.drawingPass = true;
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector) || this.dirty2) {
                    mobile.holeView.drawFrame(this.currentShot);
                    mobile.holeView.palette.present();
                    if (this.hudMode == 1) {
                        mobile.holeView.lightDir.drawHeightLines(mobile.holeView.palette.backGraphics, 0);
                    }
                    this.dirty2 = false;
                }
                mobile.holeView.palette.paint(graphics);
                if (this.hudMode == 1) {
                    mobile.holeView.lightDir.drawContours(graphics);
                }
                if (mobile.saveSlots.smoothScroll == 1) {
                    this.drawMarkers(mobile, graphics);
                }
                mobile.holeView.tryProjectInverse(this.ballPos, this.ballSpin);
                this.loadFlagImage.draw(graphics, this.ballSpin.x, this.ballSpin.y - this.loadFlagImage.height);
                this.ballSpinRate = 80;
                this.drawHud(graphics, true);
                if (mobile.saveSlots.autoSave == 1) {
                    this.drawTopPanel(graphics, true);
                }
                this.course.paintBall(mobile, graphics, false);
                if (this.autoFire) {
                    this.hud.draw(graphics);
                }
                this.drawingPass = false;
                break;
            }
            case 9: {
                this.drawingPass = true;
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector) || this.dirty2) {
                    mobile.holeView.drawFrame(this.currentShot);
                    mobile.holeView.palette.present();
                    if (this.hudMode == 1) {
                        mobile.holeView.lightDir.drawHeightLines(mobile.holeView.palette.backGraphics, 0);
                    }
                    this.dirty2 = false;
                }
                mobile.holeView.palette.paint(graphics);
                if (this.hudMode == 1) {
                    mobile.holeView.lightDir.drawContours(graphics);
                }
                if (this.player.saveSlots.smoothScroll == 1) {
                    this.drawMarkers(mobile, graphics);
                }
                mobile.holeView.tryProjectInverse(this.ballPos, this.screenPoint);
                this.aimBob.paint(graphics, this.screenPoint.x, this.screenPoint.y);
                this.drawingPass = false;
                this.course.paintBall(mobile, graphics, false);
                if (this.autoFire) {
                    this.hud.draw(graphics);
                }
                this.drawHud(graphics, true);
                break;
            }
            case 10: {
                mobile.holeView.palette.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.hud.draw(graphics);
                break;
            }
            case 11: {
                mobile.holeView.palette.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                if (this.course.hitCount == 0 && this.course.state == 1) {
                    this.ballBigImage.drawClipped(graphics, 120 - (ShotController.ballLieWidth >> 1) - (ShotController.ballBigWidth >> 1), 260 - this.ballLieImage.height, ShotController.ballBigWidth, this.ballBigImage.height, ShotController.ballBigWidth * this.player.saveSlots.level, 0);
                }
                this.hud.draw(graphics);
                this.drawPercent(graphics);
                this.drawDistanceCompare(graphics, this.heightOffset2, this.aimAngle, FixedMath.fromFixed(FixedMath.sqrt256(this.aimHeight)));
                this.drawHud(graphics, true);
                break;
            }
            case 35:
            case 12: {
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector)) {
                    mobile.holeView.drawFrame(this.currentShot);
                    mobile.holeView.palette.present();
                }
                mobile.holeView.palette.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.drawHud(graphics, true);
                if (this.course.hitCount == 0 && this.course.state == 1) {
                    if (this.course.swingTimer != 0) {
                        final int n8 = 240 - this.hintBox.width - 4;
                        final int n9 = 220 - this.hintBox.height - 4;
                        this.hintBox.draw(graphics, n8, n9);
                        this.hintIcon.paint(graphics, n8, n9);
                    }
                    this.drawPercent(graphics);
                }
                this.hud.draw(graphics);
                this.drawDistanceCompare(graphics, this.heightOffset2, this.aimAngle, FixedMath.fromFixed(FixedMath.sqrt256(this.aimHeight)));
                this.clipHud(graphics);
                mobile.drawLabels(graphics, null, mobile.strings.strings[16], true);
                this.clipFull(graphics);
                break;
            }
            case 14: {
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector)) {
                    mobile.holeView.drawFrame(this.currentShot);
                    mobile.holeView.palette.present();
                }
                mobile.holeView.palette.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.drawDistanceCompare(graphics, this.heightOffset2, this.aimAngle, FixedMath.fromFixed(FixedMath.sqrt256(this.aimHeight)));
                this.drawHud(graphics, true);
                this.clipHud(graphics);
                mobile.drawLabels(graphics, null, mobile.strings.strings[16], true);
                break;
            }
            case 16: {
                mobile.holeView.palette.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.hud.draw(graphics);
                if ((mobile.saveSlots.flags & 0x2) != 0x0 && !this.gripFlag) {
                    // Right-aligned 2 pixels in from x 240 and 2 pixels above row 160; shown only
                    // while bit 0x2 of flags (green in regulation) is set and gripFlag is clear.
                    this.smallFont.drawText(graphics, this.player.strings.strings[294], 240 - this.smallFont.measureBuffer(this.player.strings.strings[294]) - 2, 160 - this.smallFont.maxGlyphBottom - 2, 0);
                }
                this.drawDistanceCompare(graphics, this.heightOffset2, this.aimAngle, FixedMath.fromFixed(FixedMath.sqrt256(this.aimHeight)));
                this.drawHud(graphics, false);
                break;
            }
            case 17: {
                this.drawHud(graphics, true);
                break;
            }
            case 19: {
                mobile.holeView.palette.paint(graphics);
                if (this.lieType == 18 || this.lieType == 16) {
                    this.hud.draw(graphics);
                }
                if (this.course.isInFlight()) {
                    if (this.phase != 1 && this.phase != 5) {
                        final int n10 = this.heightOffset2 + 240;
                        final int n11 = 160;
                        final StringBuffer sb = new StringBuffer(20);
                        int n12 = 32;
                        if (this.hud.state == 13) {
                            n12 = 0;
                        }
                        if (this.clubLoft == 7) {
                            final byte courseIndex = this.player.saveSlots.currentSlot;
                            final int hole = this.player.saveSlots.slotStateAt(courseIndex) - 1;
                            sb.append(this.player.saveSlots.slotValues[courseIndex][hole] - this.bytesState[hole]).append(" " + this.player.getMenuText(this.clubLoft));
                        }
                        else {
                            sb.append((Object)this.player.getMenuText(this.clubLoft));
                        }
                        this.arrowIcon.drawClipped(graphics, n10 - 16, n11, 16, this.arrowIcon.height, n12, 0);
                        this.distanceBuffer.setLength(0);
                        this.distanceBuffer.append(this.player.formatStat(FixedMath.sqrt256(distanceSquared(this.aimPoint, this.ballTarget)) >> 4, 1, this.player.saveSlots.fullscreen)).append((Object)Mobile.formatBuffer);
                        this.smallFont.drawText(graphics, this.distanceBuffer, n10, n11, 0);
                        final int n13 = n11 + (this.smallFont.maxGlyphBottom + 2);
                        this.feedLineImage.draw(graphics, n10, n13);
                        final int n14 = n13 + 4;
                        this.smallFont.drawText(graphics, sb, n10, n14, 0);
                        final int n15 = n14 + (this.smallFont.maxGlyphBottom + 2);
                        this.feedLineImage.draw(graphics, n10, n15);
                    }
                }
                else if (this.lieType != 20 && this.lieType != 21) {
                    this.course.paintBall(mobile, graphics, false);
                }
                this.drawHud(graphics, false);
                break;
            }
            case 20: {
                mobile.holeView.palette.paint(graphics);
                if (this.lieType == 11) {
                    this.hud.draw(graphics);
                }
                if (this.phase != 1 && (mobile.saveSlots.getSlotValue(mobile.saveSlots.getSlotState()) < 12 || this.phase == 5)) {
                    mobile.infoPanel.open(5, 79, 19, 0);
                    mobile.canvas.pushScreen(mobile.infoPanel, 2);
                }
                this.setMode((byte)19);
                break;
            }
            case 21: {
                mobile.holeView.palette.paint(graphics);
                if (this.lieType == 11) {
                    this.hud.draw(graphics);
                }
                if (this.phase != 1 && (mobile.saveSlots.getSlotValue(mobile.saveSlots.getSlotState()) < 12 || this.phase == 5)) {
                    mobile.infoPanel.open(5, 80, 19, 0);
                    mobile.canvas.pushScreen(mobile.infoPanel, 2);
                }
                this.setMode((byte)19);
                break;
            }
            case 22: {
                this.clipHud(graphics);
                mobile.scorecard.paint(mobile, graphics);
                mobile.drawLabels(graphics, mobile.strings.strings[19], null, false);
                break;
            }
            case 23: {
                mobile.holeView.drawFrame((ElementStack)null);
                this.hitPoint.x = mobile.holeView.palette.getClipRect().centerX - (this.aimX >> 1) - 1;
                this.hitPoint.y = mobile.holeView.palette.getClipRect().centerY - (this.aimX >> 1) - 3;
                mobile.holeView.palette.drawSprite(mobile.holeView.holeIcon, this.hitPoint, (short)this.aimX, (short)this.aimX);
                mobile.holeView.palette.present();
                mobile.holeView.palette.paint(graphics);
                this.course.ballFrame.load("b0");
                this.setMode((byte)24);
                break;
            }
            case 24: {
                mobile.holeView.palette.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.drawHud(graphics, true);
                this.clipHud(graphics);
                mobile.drawLabels(graphics, null, mobile.strings.strings[16], true);
                break;
            }
            case 26: {
                mobile.holeView.palette.paint(graphics);
                if (this.infoVisible && this.hud.subState != 3 && this.player.saveSlots.musicVolume == 1 && this.hud != null) {
                    this.hud.draw(graphics);
                }
                this.drawHud(graphics, true);
                break;
            }
            case 28: {
                mobile.holeView.palette.paint(graphics);
                if (this.blockFlag == 1) {
                    break;
                }
                switch (this.phase) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7: {
                        this.clipHud(graphics);
                        if (!this.isHooking) {
                            this.drawClubList(mobile, graphics);
                            break;
                        }
                        mobile.drawLabels(graphics, null, null, true);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 33: {
                // prepare the scene for the state being entered
                switch (this.nextState) {
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 22:
                    case 35: {
                        mobile.holeView.drawFrame(this.currentShot);
                        mobile.holeView.palette.present();
                        break;
                    }
                    case 23:
                    case 24: {
                        this.player.holeView.camera.setPosition(FixedMath.toFixed4(this.aimPoint.x), FixedMath.toFixed4(this.aimPoint.y + FixedMath.toFixed(3)), FixedMath.toFixed4(this.aimPoint.z));
                        this.player.holeView.camera.setAngles(this.player.holeView.camera.getScreen().x, FixedMath.toFixed2(90));
                        mobile.holeView.drawFrame((ElementStack)null);
                        this.hitPoint.x = mobile.holeView.palette.getClipRect().centerX - (this.aimX >> 1) - 1;
                        this.hitPoint.y = mobile.holeView.palette.getClipRect().centerY - (this.aimX >> 1) - 3;
                        mobile.holeView.palette.drawSprite(mobile.holeView.holeIcon, this.hitPoint, (short)this.aimX, (short)this.aimX);
                        mobile.holeView.palette.present();
                        break;
                    }
                }
                switch (this.nextState) {
                    case 6:
                    case 10:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 23:
                    case 24:
                    case 26:
                    case 28:
                    case 39: {
                        this.shotType = this.nextState;
                        break;
                    }
                    default: {
                        this.setMode(this.nextState);
                        break;
                    }
                }
                break;
            }
            case 38: {
                this.distanceBuffer.setLength(0);
                this.distanceBuffer.append("THIS FEATURE IS NOT YET IMPLEMENTED");
                this.smallFont.drawText(graphics, this.distanceBuffer, 0, 0, 33);
                mobile.infoPanel.open(4, -1, 19, 6);
                mobile.canvas.pushScreen(mobile.infoPanel, 2);
                this.setMode((byte)31);
                break;
            }
            case 39: {
                this.aimPoint2.copyFrom(this.course.position);
                this.setTarget(this.hud.angle + FixedMath.toFixed2(-90), ShotController.greenStep);
                this.moveBody(this.landingPoint, ShotController.labelBaseY, 0, 10, 0);
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector) || this.dirty2) {
                    mobile.holeView.drawFrame(this.currentShot);
                    mobile.holeView.palette.present();
                }
                mobile.holeView.palette.paint(graphics);
                this.hud.draw(graphics);
                this.drawHud(graphics, true);
                break;
            }
        }
        this.clipHud(graphics);
        if (Mobile.cheatEnabled && this.cheatFlag == 63 && this.smallFont != null) {
            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append("Cheater");
            this.smallFont.drawText(graphics, this.distanceBuffer, 0, 0, 66);
        }
        if (Mobile.cheatEnabled && this.digitBuffer > 0) {
            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append("Next Pow: " + this.digitBuffer);
            this.smallFont.drawText(graphics, this.distanceBuffer, 0, -12, 66);
        }
        this.holePos.copyFrom(this.aimPoint2);
        this.aimBox.set(this.aimVector);
        this.processState(mobile);
        graphics.setColor(color);
    }

  /**
   * Leaves the current state and sets up the one requested in {@code mode}.
   */
  private void processState(Mobile mobile) {
    if (mode == 0) {
      return;
    }
    idleTicks2 = 0;
    tickCount = 0;
    frameCounter = 0;
    phaseFlag = 1;
    lieType = shotType;
    shotType = mode;
    mode = 0;
    inputMask = 0;
    frameCounter = 0;
    switch (lieType) {
      case 3:
        player.holeView.camera.setNearClip(FixedMath.toFixed(1));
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
            this.course.placeAt(mobile.holeView.teePos);
            this.course.reset();
            this.hud.resetMeter();
            setMode((byte) 4);
            break;
          case 1:
          case 5:
            mobile.saveSlots.mineCount = 0;
            mobile.saveSlots.cameraY = 0;
            setMode((byte) 4);
            break;
          default:
            break;
        }
        player.saveSlots.progressMark = (byte) -bytesState[mobile.saveSlots.getSlotState() - 1];
        rollDistance = 0;
        player.holeView.lightDir.setDifficulty(11);
        backupPosition.x = FixedMath.fromFixed(this.course.position.x);
        backupPosition.y = FixedMath.fromFixed(this.course.position.y);
        backupPosition.z = FixedMath.fromFixed(this.course.position.z);
        int index = 0;
        pathState.offset.copyFrom(backupPosition);
        currentShot = player.holeView.findSurface(pathState);
        ballSimulator.set(pathState.scale);
        backupPosition.copyFrom(pathState.offset);
        byte lieResult;
        if ((lieResult = pathState.kind) == 1) {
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
        mobile.holeView.camera.setNearClip(FixedMath.toFixed(1));
        this.hud.swingTimer = 0;
        digitBuffer = 0;
        rollDistance = 0;
        animationName = "s0";
        animationSpeed = 16;
        hintIcon.load(animationName);
        IronConfig hudRef;
        if ((hudRef = this.hud).sprite != null) {
          hudRef.sprite.load("0");
        }
        switch (phase) {
          case 0:
          case 2:
          case 3:
          case 4:
          case 6:
          case 7:
            if (mobile.saveSlots.getSlotValue(mobile.saveSlots.getSlotState()) >= 12) {
              mobile.infoPanel.open(5, 81, 19, 0);
              mobile.canvas.pushScreen(mobile.infoPanel, 2);
              setMode((byte) 26);
              return;
            }
            break;
          case 1: {
            appendLog((byte) 63);
            blockFlag = 1;
            if (mobile.saveSlots.dropCount == 0) {
              hitVector.copyFrom(this.course.restPos);
            } else {
              hitVector.x = mobile.tour.getMetricA(
                  (byte) (mobile.saveSlots.level % 5),
                  mobile.saveSlots.mineCount,
                  mobile.saveSlots.cameraY);
              hitVector.z = mobile.tour.getMetricB(
                  (byte) (mobile.saveSlots.level % 5),
                  mobile.saveSlots.mineCount,
                  mobile.saveSlots.cameraY);
              hitVector.y = 0;
              if (hitVector.x == 0 && hitVector.z == 0) {
                hitVector.copyFrom(mobile.holeView.teePos);
              }
            }
            this.course.placeAt(hitVector);
            this.hud.resetMeter();
            mobile.saveSlots.dropCount = 0;
            break;
          }
          case 5:
            if (mobile.saveSlots.dropCount == 1) {
              appendLog((byte) 63);
              blockFlag = 1;
              hitVector.x = mobile.tour.getMetricA(
                  (byte) mobile.saveSlots.level,
                  mobile.saveSlots.mineCount,
                  mobile.saveSlots.cameraY);
              hitVector.z = mobile.tour.getMetricB(
                  (byte) mobile.saveSlots.level,
                  mobile.saveSlots.mineCount,
                  mobile.saveSlots.cameraY);
              hitVector.y = 0;
              if (hitVector.x == 0 && hitVector.z == 0) {
                hitVector.copyFrom(mobile.holeView.teePos);
              }
              this.course.placeAt(hitVector);
              this.hud.resetMeter();
              mobile.saveSlots.dropCount = 0;
            }
            break;
          default:
            break;
        }
        // The rest position is snapped to the element found under it. The lie read there drives
        // club selection and shot power, so this must happen before setClubData.
        pathState.offset.copyFrom(this.course.restPos);
        currentShot = player.holeView.findSurface(pathState);
        ballSimulator.set(pathState.scale);
        this.course.restPos.copyFrom(pathState.offset);
        this.course.lie = pathState.kind;
        this.hud.setClubData(this.course.lie);
        this.course.shotPower = (byte) this.course.getPowerFactor(
            this.course.lie);
        this.course.reset();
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
              ChdTrack grid = mobile.tour;
              byte col = (byte) (mobile.saveSlots.level % 5);
              byte shot = mobile.saveSlots.difficultyLevel;
              byte row = col;
              ChdTrack gridRef = grid;
              grid.pointX = grid.frames[row].highBounds[shot];
              gridRef.pointY = gridRef.frames[row].lowBounds[shot];
              presetAngle = mobile.tour.pointX;
              presetTarget = mobile.tour.pointY;
              break;
            }
            default:
              break;
          }
          if (presetAngle == -1) {
            aimAngle2 += FixedMath.nextLcgValue(this.arrowSprite) % (ballStep << 1)
                - ballStep;
            aimAngle2 %= FixedMath.toFixed2(360);
            setMode((byte) 5);
          } else {
            aimAngle2 = presetAngle;
          }
          if (presetTarget == -1) {
            byte shotKind = mobile.saveSlots.difficultyLevel;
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
        updateAimState(mobile);
        IronConfig hudLocal = this.hud;
        int aimHeightLocal = this.aimHeight;
        byte lieLocal = this.course.lie;
        int heightVal = aimHeightLocal;
        IronConfig hudCopy = hudLocal;
        int pct = 0;
        int slot = 12;
        int pctResult;
        switch (lieLocal) {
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
                if ((pct = FixedMath.fromFixed(FixedMath.sqrt256(heightVal)) * 100
                    / hudCopy.clubs[hudCopy.clubOrder[slot]]
                        .selectBound(heightVal)) >= 100) {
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
        // The landing is predicted with the club and power just chosen for this shot.
        this.hud.setAngle(this.aimVector.x, false);
        this.hud.showMeter(false);
        setState((byte) 1);
        if (!infoVisible) {
          applyShotStyle(player);
        }
        return;
      }
      case 5: {
        this.course.reset();
        player.holeView.handleKey((byte) 1);
        Point aimLocal = this.aimVector;
        IronConfig hudLocal2 = this.hud;
        aimLocal.x = hudLocal2.angle;
        checkPosition(
            MAX_ANGLE,
            this.aimVector.x,
            unitScale,
            HUD_SPACING);
        if (lieType != 6) {
          this.hud.showMeter(false);
          ballPos.copyFrom(this.course.renderPos);
        }
        this.hud.angle = findClubDistance(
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
        this.hud.updatePosition(this.course.shadowPos);
        holePos.x = 0;
        return;
      }
      case 6: {
        pitchTimer = 0;
        pitchOffset = 0;
        ballPosition.copyFrom(ballPos);
        this.course.reset();
        rotateCamera(
            mobile,
            0,
            0);

        traceFall(cameraMode);

        IronConfig hudLocal3 = this.hud;
        Object obj = null;

        setTarget(hudLocal3.angle, clubStep);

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

        this.hud.setAngle(
            FixedMath.atan2Degrees(
                backupPosition.x,
                backupPosition.z),
            true);
        IronConfig hudLocal4 = this.hud;
        alignCamera(hudLocal4.angle);
        pitchAngle = FixedMath.toFixed2(90);
        distanceFromBall = FixedMath.sqrt256(
            halfDistanceSquared(this.course.position, ballPos));
        adjustPitchAndDistance(
            player,
            0,
            0);

        if (phase != 1 && this.aimHeight < 256
            && mobile.saveSlots.effectsVolume == 1 && !infoVisible && !dirty) {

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
      case 9:
        aftermathFlag = 1;

      case 8:

        if (lieType == 7) {
          IronConfig hudLocal5 = this.hud;
          alignCamera(hudLocal5.angle);
          this.course.reset();
          this.course.selectSprite((byte) 0, this.aimPoint2,
              this.course.position);
          this.course.projectToScreen(
              mobile);
          this.hud.updatePosition(this.course.shadowPos);
          player.holeView.lightDir.scanGreen(
              aimPoint,
              player.holeView,
              -this.aimVector.x);
        }
        if (lieType == 33 || lieType == 7) {
          holePos.x = 0;
        }
        if (infoVisible) {

          this.hud.loadAnimation((byte) 5);

          shotType = 39;
        }
        if (dirty) {
          shotType = 39;
          this.hud.loadAnimation((byte) 6);
          return;
        }
        break;

      case 10: {
        this.course.reset();

        player.holeView.handleKey((byte) 0);

        if (player.saveSlots.getSlotValue(player.saveSlots.getSlotState()) + 1 < player.inputHandler
            .readTerrain(player.saveSlots.getSlotState() - 1) && phase != 1
            && this.aimHeight < 256 && player.saveSlots.effectsVolume == 1) {
          aiming = true;
        }

        IronConfig hudTap;

        (hudTap = this.hud).loadAnimation((byte) 4);
        hudTap.state = 1;
        if (hudTap.sprite != null) {
          hudTap.sprite.load("tap");

        }
        alignCamera(this.hud.angle);
        mobile.holeView.tryProjectInverse(this.course.position, hitPoint);
        this.hud.updatePosition(hitPoint);
        mobile.holeView.drawFrame(
            currentShot);
        mobile.holeView.palette.present();
        break;
      }
      case 11:
        hitDelay = cooldownTicks = Math.max(
            this.hud.swingTimer >> 3,
            4);
        recoveryTicks = 0;
        return;
      case 12:
        player.holeView.camera.setFarClip(Math.abs(MAX_ANGLE));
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
            applyStat(46, mobile.saveSlots.difficultyLevel, 0, dist);
            if (this.course.hasShot) {
              applyStat(25, mobile.saveSlots.difficultyLevel, this.course.lie, 0);
              int half = FixedMath.sqrt256(dist) >> 4;
              applyStat(19, mobile.saveSlots.difficultyLevel, half, dist);
              this.course.hasShot = false;
            }
            applyStat(28, mobile.saveSlots.difficultyLevel, mobile.saveSlots.progressMark,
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
            applyStatEvent(29, mobile.saveSlots.difficultyLevel);
            applyStatEvent(13, mobile.saveSlots.difficultyLevel);
            applyStat(1, 0, 1, 0);
            applyStat(0, 0, 1, 0);
            applyStatEvent(60, mobile.saveSlots.difficultyLevel);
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
        if ((mobile.saveSlots.flags & 2) != 0) {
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
            byte shotKindB = mobile.saveSlots.difficultyLevel;
            if (this.course.isInFlight()) {
              shotTimer = 2;
              int zeroA = 0;
              int zeroB = 0;

              int distCopy = distanceSquared(aimPoint, ballTarget);
              int halfDist = FixedMath.sqrt256(distCopy) >> 4;
              if (mobile.saveSlots.progressMark - 1 == -bytesState[mobile.saveSlots.getSlotState() - 1]) {
                if (phase == 0) {
                  mobile.saveSlots.birdiePoints -= mobile.saveSlots.progressMark;
                }
                applyStat(24, shotKindB, 0, 0);
                applyStat(35, shotKindB, 0, 0);

                clubLoft = 9;

              } else {
                switch (mobile.saveSlots.progressMark) {
                  case -3:
                    if (phase == 0) {
                      mobile.saveSlots.birdiePoints += 3;
                    }
                    clubLoft = 3;
                    applyStat(23, shotKindB, mobile.saveSlots.progressMark, 0);
                    applyStat(34, shotKindB, 0, 0);
                    break;
                  case -2:
                    if (phase == 0) {
                      mobile.saveSlots.birdiePoints += 2;
                    }
                    clubLoft = 2;
                    applyStat(22, shotKindB, mobile.saveSlots.progressMark, 0);
                    applyStat(33, shotKindB, 0, 0);
                    break;
                  case -1:
                    if (phase == 0) {
                      mobile.saveSlots.birdiePoints += 1;
                    }
                    clubLoft = 1;
                    applyStat(21, shotKindB, mobile.saveSlots.progressMark, 0);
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
                  mobile.saveSlots.difficultyLevel,
                  mobile.saveSlots.progressMark,
                  this.course.lie);
              int shown = player.formatStat(
                  halfDist,
                  1,
                  player.saveSlots.fullscreen);

              distanceBuffer.setLength(0);
              distanceBuffer.append(shown).append((Object) Mobile.formatBuffer);
              StringBuffer labelBuffer = mobile.getMenuText(clubLoft);
              flags = smallFont.measureBuffer(distanceBuffer);
              flags += 16;
              int labelWidth = smallFont.measureBuffer(labelBuffer) + 16;
              if (clubLoft == 7) {
                StringBuffer extraBuffer = new StringBuffer(64);
                byte slotKind = player.saveSlots.currentSlot;
                int slotIndex = player.saveSlots.slotStateAt(slotKind) - 1;
                int slotValue = player.saveSlots.slotValues[slotKind][slotIndex]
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

              if (bytesState[mobile.saveSlots.getSlotState() - 1] == 4) {
                applyStat(
                    47,
                    mobile.saveSlots.difficultyLevel,
                    this.course.lie,
                    mobile.saveSlots.getSlotValue(
                        mobile.saveSlots.getSlotState()));
              }
            }
            applyStatEvent(60, mobile.saveSlots.difficultyLevel);

            blockFlag = 1;
            break;
          }
          default:
            break;
        }
        blockFlag = 1;
        return;
      }
      case 20:
        return;
      case 21:
        return;
      case 22:
        mobile.scorecard.prepare(mobile);
        return;
      case 23:
        player.holeView.camera.setPosition(
            FixedMath.toFixed4(aimPoint.x),
            FixedMath.toFixed4(aimPoint.y
                + FixedMath.toFixed(3)),
            FixedMath.toFixed4(aimPoint.z));
        player.holeView.camera.setAngles(player.holeView.camera.getScreen().x,
            FixedMath.toFixed2(90));
        player.holeView.camera.setFarClip(FixedMath.fromFixed(256));
        return;
      case 25:
        this.course.reset();
        alignCamera(this.aimVector.x);
        player.holeView.lightDir.scanGreen(
            aimPoint, player.holeView, -this.aimVector.x);
        setMode((byte) 17);
        return;
      case 26: {
        if (phase != 5 && phase != 1) {
          applyStatNoArg(4, mobile.saveSlots.progressMark);
          applyStatNoArg(5, mobile.saveSlots.progressMark);
          applyStatEvent(57, mobile.saveSlots.difficultyLevel);
          applyStatEvent(55, mobile.saveSlots.difficultyLevel);
        }

        mobile.saveSlots.bestScore += mobile.saveSlots.progressMark;

        mobile.saveSlots.progressMark = (byte) -bytesState[mobile.saveSlots.getSlotState() - 1];

        this.course.state = 0;
        if (phase != 5 && phase != 1) {
          applyStat(12, mobile.saveSlots.difficultyLevel, 1, 0);
        }
        switch (phase) {
          case 2:
            for (int slot = 0; slot < 7; slot++) {
              if (slot != mobile.saveSlots.currentSlot
                  && (mobile.saveSlots.speedLevel & 1 << slot) != 0
                  && mobile.saveSlots.slotFlags[slot] < 18) {
                adjustSwingRating(mobile, (byte) slot,
                    (byte) (mobile.saveSlots.slotStateAt(slot) - 1));
              }
            }
            break;
          case 3:
          case 4: {
            byte club = mobile.tour.frames[mobile.saveSlots.level].attributes;
            if (phase == 4) {
              club = mobile.tour.frames[2].attributes;
            }
            adjustSwingRating(mobile, club,
                (byte) (mobile.saveSlots.slotStateAt(club) - 1));
            break;
          }
          default:
            break;
        }
        blockFlag = 1;
        mobile.saveSlots.flags = 0;
        return;
      }
      case 27:
      case 37: {
        blockFlag = 1;
        this.course.state = 0;
        byte found;
        if ((found = findNextBit(mobile, mobile.saveSlots.getSlotState())) == 0) {
          setMode((byte) 28);
          return;
        }
        mobile.saveSlots.setSlotState((byte) found);
        setMode((byte) 30);
        return;
      }
      case 28: {
        // The awards list paints on the scorecard's background, which state 22 prepares; phases 3
        // and 4, and a challenge event going on to a match, come here without state 22.
        mobile.scorecard.prepare(mobile);
        switch (phase) {
          case 0:
          case 2:
          case 3:
          case 4:
          case 6:
          case 7:
            if (!isHooking) {
              isShotRecorded = true;
            }
            break;
          default:
            break;
        }

        int savedMask = mobile.saveSlots.elapsedTicks;
        switch (phase) {
          case 2:
          case 3:
          case 4:
          case 7: {
            flagMask = mobile.scorecard.computeRowMask(mobile);
            ScorecardPanel panel = mobile.scorecard;
            byte idx = 1;
            Mobile mobileRef = mobile;
            ScorecardPanel panelRef = panel;
            panel.sortSlots(mobileRef);
            if (idx > panelRef.slotCount) {
              idx = panelRef.slotCount;
            }
            if (panelRef.sortedSlots[idx - 1] == mobile.saveSlots.currentSlot) {
              if ((flagMask ^ 1 << mobile.saveSlots.currentSlot) > 0) {
                isHooking = true;
                targetClub = mobile.saveSlots.shieldLevel;
                targetStroke = FixedMath
                    .nextLcgValue(this.arrowSprite) % 18;
                appendLog((byte) 11);
                break;
              }
              if (mobile.saveSlots.mode != 2) {
                applyStatEvent(62, mobile.saveSlots.difficultyLevel);
                applyStatEvent(64, mobile.saveSlots.difficultyLevel);
                appendLog((byte) 62);
                break;
              }
              applyStatEvent(8, mobile.saveSlots.difficultyLevel);
              applyStatEvent(9, mobile.saveSlots.difficultyLevel);
              appendLog((byte) 9);
              break;
            }
            if (mobile.saveSlots.mode != 2) {
              appendLog((byte) 61);
              break;
            }
            applyStatEvent(8, mobile.saveSlots.difficultyLevel);
            appendLog((byte) 10);
            break;
          }
          case 1:
          case 5:
            if (this.bunkerFlag) {
              appendLog((byte) 61);
            } else {
              applyStatEvent(62, mobile.saveSlots.difficultyLevel);
              applyStatEvent(64, mobile.saveSlots.difficultyLevel);

              if (mobile.saveSlots.courseChoice == 2) {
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
          applyStat(14, mobile.saveSlots.difficultyLevel, 1, savedMask);
          applyStat(17, mobile.saveSlots.difficultyLevel, 1, savedMask);
          applyStat(26, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(27, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(15, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(18, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(49, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(50, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(51, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(52, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(59, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(53, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStat(58, mobile.saveSlots.difficultyLevel, 0, savedMask);
          applyStatEvent(60, mobile.saveSlots.difficultyLevel);
        }
        blockFlag = 1;
        return;
      }
      case 29: {
        currentShot = null;
        int pad = 0;
        int loopCount = 0;
        reset(mobile);
        mobile.saveSlots.lastPlayer = mobile.saveSlots.currentSlot;
        // A playoff (phase 7) keeps the mode of the round it decides: its end and a retry read it.
        if (phase != 7) {
          mobile.saveSlots.mode = this.phase;
        }
        mobile.saveSlots.speedLevel |= 1 << mobile.saveSlots.currentSlot;
        mobile.saveSlots.level = mobile.saveSlots.courseChoice;
        loadCourse(mobile.saveSlots.currentCube);
        int animId = 19;
        classSwitch: switch (phase) {
          case 0:
            switch (mobile.saveSlots.cannonCount) {
              case 0:
                mobile.saveSlots.elapsedTicks = 262143;
                break classSwitch;
              case 1:
                mobile.saveSlots.elapsedTicks = 511;
                break classSwitch;
              case 2:
                mobile.saveSlots.elapsedTicks = 261632;
                break classSwitch;
              case 3:
                loopCount = 3;
                mobile.saveSlots.elapsedTicks = 0;
                break;
              case 4:
                break;
              default:
                mobile.saveSlots.elapsedTicks = 262143;
                break classSwitch;
            }
            if (mobile.saveSlots.cannonCount == 4) {
              loopCount = 9;
              mobile.saveSlots.elapsedTicks = 0;
            }
            for (int n = 0; n < loopCount; n++) {
              int bit;
              do {
                bit = 1 << FixedMath
                    .nextLcgValue(this.arrowSprite) % 18;
              } while ((mobile.saveSlots.elapsedTicks & bit) != 0);
              mobile.saveSlots.elapsedTicks |= bit;
            }
            break;

          case 1:
            mobile.saveSlots.elapsedTicks = 1 << mobile.tour.frames[(byte) (mobile.saveSlots.level % 5)]
                .tileData[0] - 1;
            mobile.saveSlots.mineCount = -1;
            mobile.saveSlots.cameraY = 0;
            animId = 20;
            break;
          case 2:
            mobile.saveSlots.elapsedTicks = 262143;
            mobile.saveSlots.speedLevel = 63;
            for (int seat = 0; seat < 7; seat++) {
              if (seat != mobile.saveSlots.currentSlot
                  && (mobile.saveSlots.speedLevel & 1 << seat) != 0) {
                FixedMath
                    .nextLcgValue(this.arrowSprite);
                int discard = 0;
                mobile.saveSlots.slotFlags[seat] = 1;
                mobile.saveSlots.setSlotStateAt(
                    (byte) seat,
                    (byte) (mobile.saveSlots.slotFlags[seat] + 1));
                for (int k = 0; k < 1; k++) {
                  adjustSwingRating(mobile,
                      (byte) seat, (byte) k);
                }
              }
            }
            break;
          case 3: {
            byte club = mobile.tour.frames[mobile.saveSlots.level].attributes;
            mobile.saveSlots.elapsedTicks = 511;
            mobile.saveSlots.setSlotStateAt(club,
                (byte) 1);
          }
          case 4: {
            byte club = mobile.tour.frames[mobile.saveSlots.level].attributes;
            if (phase == 4) {
              club = mobile.tour.frames[2].attributes;
              mobile.saveSlots.elapsedTicks = 261632;
              mobile.saveSlots.setSlotStateAt(
                  club,
                  (byte) 10);
            }
            if (mobile.saveSlots.currentSlot == club) {
              mobile.saveSlots.speedLevel |= 0x40;
              mobile.saveSlots.currentSlot = 6;
            } else {
              mobile.saveSlots.speedLevel |= 1 << club;
            }
            break;
          }
          case 5:
            if (mobile.saveSlots.crsAvailable[mobile.saveSlots.currentCube]) {
              mobile.tour.load(
                  mobile.saveSlots.currentCube);
            }

            mobile.saveSlots.mineCount = -1;
            mobile.saveSlots.cameraY = 0;
            animId = 18;
            break;
          case 6:
            switch (mobile.saveSlots.wallCount) {
              case 0:
                mobile.saveSlots.elapsedTicks = 262143;
                break classSwitch;
              case 1:
                mobile.saveSlots.elapsedTicks = 511;
                break classSwitch;
              case 2:
                mobile.saveSlots.elapsedTicks = 261632;
                break classSwitch;
              case 3:
                loopCount = 3;
                mobile.saveSlots.elapsedTicks = 0;
                break;
              case 4:
                break;
              case 5:
                mobile.saveSlots.elapsedTicks = mobile.saveSlots.scoreTotal;
                break classSwitch;
              default:
                break classSwitch;
            }
            if (mobile.saveSlots.wallCount == 4) {
              loopCount = 9;
              mobile.saveSlots.elapsedTicks = 0;
            }
            for (int n = 0; n < loopCount; n++) {
              int bit;
              do {
                bit = 1 << FixedMath
                    .nextLcgValue(this.arrowSprite) % 18;
              } while ((mobile.saveSlots.elapsedTicks & bit) != 0);
              mobile.saveSlots.elapsedTicks |= bit;
            }
            break;
          case 7: {
            animId = 18;
            mobile.saveSlots.shieldLevel = (byte) targetClub;
            mobile.saveSlots.elapsedTicks = 1 << targetStroke;
            mobile.saveSlots.speedLevel = (byte) flagMask;
            byte firstBit = findNextBit(
                mobile,
                (byte) 0);
            for (int seat = 0; seat < 7; seat++) {
              if (seat != mobile.saveSlots.currentSlot
                  && (mobile.saveSlots.speedLevel & 1 << seat) != 0) {
                mobile.saveSlots.slotFlags[seat] = firstBit;
                mobile.saveSlots
                    .setSlotStateAt(
                        (byte) seat,
                        (byte) (mobile.saveSlots.slotFlags[seat] + 1));
                mobile.saveSlots.slotValues[seat][firstBit - 1] = mobile.inputHandler
                    .readTerrain(firstBit - 1);
                int roll = FixedMath.nextLcgValue(this.arrowSprite) % 100;
                int scaled = mulShift8(
                    mobile.saveSlots.difficultyLevel,
                    roll);

                mobile.saveSlots.slotValues[seat][firstBit - 1] += scaled;
              }
            }

            break;
          }
          default:
            break;
        }

        byte found;
        if ((found = findNextBit(
            mobile,
            (byte) 0)) == 0) {
          setMode((byte) 28);
          return;
        }
        mobile.saveSlots.setSlotState(
            (byte) found);
        applyShotStyle(mobile);
        mobile.gameScreen.start(
            mobile.inputHandler, animId);
        return;
      }
      case 30:
        shotTimer = 0;
        heightOffset2 = 0;
        currentShot = null;

        mobile.saveSlots.cameraY = 0;
        if (lieType != 32) {
          mobile.gameScreen.start(
              mobile.inputHandler, 18);
          aiming = false;
          return;
        }
        break;

      case 31:
        return;
      case 32:

        if (mobile.saveSlots.getSlotState() == 0) {
          mobile.canvas.popScreen(
              1,
              Defaults.defaultArg);
          return;
        }
        if (mobile.saveSlots.crsAvailable[mobile.saveSlots.currentCube]) {
          mobile.tour.load(
              mobile.saveSlots.currentCube);
          loadCourse(mobile.saveSlots.currentCube);
          mobile.gameScreen.start(
              mobile.inputHandler, 18);
          return;
        }

        mobile.canvas.popScreen(
            1,
            Defaults.defaultArg);
        return;
      case 33:

        player.holeView.camera.setAngles(
            this.aimVector.x, this.aimVector.y);
        player.holeView.camera.setPosition(
            FixedMath.identity(this.aimPoint2.x),
            FixedMath.identity(this.aimPoint2.y),
            FixedMath.identity(this.aimPoint2.z));
        switch (nextState) {
          case 5:
          case 8:
            this.hud.reset();
            break;
          default:
            break;
        }
        if (this.course.state == 0 && this.hud.state != 5
            && this.hud.state != 6) {
          this.hud.setActive(false);
          return;
        }
        break;

      case 38:

        mobile.gameScreen.start(
            mobile.inputHandler, 20);
        return;
      default:
        break;
    }
  }

	private byte findNextBit(Mobile mobile, byte start) {
		if (phase == 5) {
			mobile.saveSlots.mineCount++;
			if (mobile.saveSlots.mineCount < mobile.tour.frames[mobile.saveSlots.level].columnCount) {
				return mobile.tour.frames[mobile.saveSlots.level].tileData[mobile.saveSlots.mineCount];
			}
			return 0;
		}
		for (int i = start; i < 18; i++) {
			if ((mobile.saveSlots.elapsedTicks & 1 << i) != 0) {
				return (byte) (i + 1);
			}
		}
		return 0;
	}

	private void appendLog(byte value) {
		if (actionStackTop < 28) {
			// event 60 goes to the front of the log
			if (value == 60) {
				System.arraycopy(actionStack, 0, actionStack, 1, actionStackTop);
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
		for (int i = 0; i < actionStack.length; i++) {
			actionStack[i] = 30;
		}
		actionStackTop = 0;
		mobile.saveSlots.resetStats();
		bunkerFlag = false;
		isHooking = false;
		gripFlag = false;
		if (course != null) {
			course.placeAt(mobile.holeView.teePos);
		}
		if (hud != null) {
			hud.reset();
		}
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
		smallFont.drawText(graphics, distanceBuffer, 120 - (textWidth >> 1), 260 - recoveryTicks - 70, 0);
	}

	public final void applyStat(int eventType, int index, int amount, int mask) {
		switch (eventType) {
			case 0:
				player.saveSlots.strokes += amount;
				return;
			case 1:
				player.saveSlots.progressMark += amount;
				player.saveSlots.addSlotValue(player.saveSlots.getSlotState(), (byte) amount);
				return;
			case 2:
				player.saveSlots.fairways++;
				return;
			case 3:
				switch (amount) {
					case 5:
					case 6:
					case 9:
					case 10:
						player.saveSlots.chips++;
						break;
				}
				return;
			case 4:
				if (amount < 0) {
					player.saveSlots.misses++;
					player.saveSlots.streakA++;
					return;
				}
				player.saveSlots.misses = 0;
				return;
			case 5:
				if (amount < -1) {
					player.saveSlots.streakB++;
					player.saveSlots.streakC++;
					return;
				}
				player.saveSlots.streakB = 0;
				return;
			case 6:
				return;
			case 7:
				return;
			case 8:
				player.saveSlots.groupTotals[index]++;
				return;
			case 9:
				player.saveSlots.kills[index]++;
				return;
			case 12:
				player.saveSlots.shots[index]++;
				if ((player.saveSlots.flags & 1) != 0) {
					player.saveSlots.pairedHits[index]++;
				}
				if ((player.saveSlots.flags & 2) != 0) {
					player.saveSlots.missedShots[index]++;
				}
				if ((player.saveSlots.flags & 4) != 0) {
					player.saveSlots.attempts[index]++;
					player.saveSlots.hits[index] += player.saveSlots.distanceAcc;
					player.saveSlots.distanceAcc = 0;
					return;
				}
				break;
			case 13:
				player.saveSlots.flags |= 4;
				return;
			case 14:
				if (mask == 262143) {
					player.saveSlots.heightSamples[index] += amount;
					return;
				}
				break;
			case 15:
				if (mask == 262143) {
					int score = player.saveSlots.totalSlotValue();
					if (player.saveSlots.spanSamples[index] == 0 || player.saveSlots.spanSamples[index] > score) {
						player.saveSlots.spanSamples[index] = (short) score;
						appendLog((byte) 41);
						return;
					}
				}
				break;
			case 16:
				return;
			case 17:
				if (mask == 511 || mask == 261632) {
					player.saveSlots.depthSamples[index] += amount;
					return;
				}
				break;
			case 18:
				if (mask == 511 || mask == 261632) {
					int score = player.saveSlots.totalSlotValue();
					if (player.saveSlots.widthSamples[index] == 0 || player.saveSlots.widthSamples[index] > score) {
						player.saveSlots.widthSamples[index] = (short) score;
						appendLog((byte) 40);
						return;
					}
				}
				break;
			case 19:
				if (mask >= 0 && amount > player.saveSlots.pairedShots[index]) {
					player.saveSlots.pairedShots[index] = (short) amount;
					appendLog((byte) 38);
					return;
				}
				break;
			case 20:
				if (mask >= 0 && amount > player.saveSlots.groupStreaks[index]) {
					player.saveSlots.groupStreaks[index] = (short) amount;
					appendLog((byte) 39);
					return;
				}
				break;
			case 21:
				if (amount == -1) {
					player.saveSlots.groupMisses[index]++;
					return;
				}
				break;
			case 22:
				if (amount == -2) {
					player.saveSlots.groupHits[index]++;
					appendLog((byte) 43);
					player.saveSlots.cellGrid[0][index]++;
					player.saveSlots.addFlags(1);
					return;
				}
				break;
			case 23:
				if (amount == -3) {
					player.saveSlots.groupBonus[index]++;
					appendLog((byte) 54);
					player.saveSlots.cellGrid[11][index]++;
					player.saveSlots.addFlags(2);
					return;
				}
				break;
			case 24:
				player.saveSlots.groupChains[index]++;
				appendLog((byte) 56);
				player.saveSlots.cellGrid[13][index]++;
				player.saveSlots.addFlags(4);
				return;
			case 25:
				if (amount == 2 || amount == 3) {
					player.saveSlots.flags |= 1;
					return;
				}
				break;
			case 26:
				if (mask == 262143) {
					int score = player.saveSlots.totalSlotValue();
					player.saveSlots.heightSums[index] += score;
					return;
				}
				break;
			case 27:
				if (mask == 511 || mask == 261632) {
					int score = player.saveSlots.totalSlotValue();
					player.saveSlots.depthSums[index] += score;
					return;
				}
				break;
			case 28:
				if (amount <= -2 && (mask == 3 || course.isInFlight()) && (player.saveSlots.flags & 2) == 0) {
					player.saveSlots.flags |= 2;
					player.saveSlots.doubles++;
					return;
				}
				break;
			case 29:
				player.saveSlots.distanceAcc++;
				return;
			case 31:
				if (actionStackTop < 28) {
					appendLog((byte) 31);
					return;
				}
				break;
			case 32:
				if (player.saveSlots.groupMisses[index] == 25) {
					appendLog((byte) 32);
					return;
				}
				break;
			case 33:
				if (player.saveSlots.groupHits[index] == 10) {
					appendLog((byte) 33);
					return;
				}
				break;
			case 34:
				if (player.saveSlots.groupBonus[index] == 5) {
					appendLog((byte) 34);
					return;
				}
				break;
			case 35:
				if (player.saveSlots.groupChains[index] == 5) {
					appendLog((byte) 35);
					return;
				}
				break;
			case 36:
				if (player.saveSlots.countCubes(index, true) == 10) {
					appendLog((byte) 36);
					return;
				}
				break;
			case 44:
				if (phase != 1 && phase != 5) {
					appendLog((byte) 44);
					player.saveSlots.cellGrid[1][index]++;
					player.saveSlots.addFlags(8);
					return;
				}
				break;
			case 45:
				if (mask > 48161) {
					appendLog((byte) 45);
					player.saveSlots.cellGrid[2][index]++;
					player.saveSlots.addFlags(16);
					return;
				}
				break;
			case 46:
				if (mask > 22608884) {
					appendLog((byte) 46);
					player.saveSlots.cellGrid[3][index]++;
					player.saveSlots.addFlags(32);
					return;
				}
				break;
			case 47:
				if (mask == 1 && amount == 3) {
					appendLog((byte) 47);
					player.saveSlots.cellGrid[4][index]++;
					player.saveSlots.addFlags(64);
					return;
				}
				break;
			case 48:
				if (mask > 85619 && !(player.saveSlots.progressMark + bytesState[player.saveSlots.getSlotState() - 1] < 1)) {
					appendLog((byte) 48);
					player.saveSlots.cellGrid[5][index]++;
					player.saveSlots.addFlags(128);
					return;
				}
				break;
			case 49:
				if (mask == 262143) {
					for (int i = 0; i < 18; i++) {
						if (player.saveSlots.getSlotValue((byte) (i + 1)) > bytesState[i]) {
							return;
						}
					}
					appendLog((byte) 49);
					player.saveSlots.cellGrid[6][index]++;
					player.saveSlots.addFlags(256);
					return;
				}
				break;
			case 50: {
				int score = player.saveSlots.totalSlotValue();
				if (mask != 262143 || score > 60) {
					break;
				}
				appendLog((byte) 50);
				player.saveSlots.cellGrid[7][index]++;
				player.saveSlots.addFlags(512);
				return;
			}
			case 51:
				if (player.saveSlots.chips + player.saveSlots.fairways <= 0 && mask == 262143) {
					appendLog((byte) 51);
					player.saveSlots.cellGrid[8][index]++;
					player.saveSlots.addFlags(1024);
					return;
				}
				return;
			case 52:
				if ((mask == 261632 || mask == 511) && player.saveSlots.bestScore <= -9) {
					appendLog((byte) 52);
					player.saveSlots.cellGrid[9][index]++;
					player.saveSlots.addFlags(2048);
				}
				return;
			case 53:
				if (player.saveSlots.streakA >= 10 && mask == 262143) {
					appendLog((byte) 53);
					player.saveSlots.cellGrid[10][index]++;
					player.saveSlots.addFlags(16384);
					return;
				}
				break;
			case 55:
				if (player.saveSlots.streakB >= 2) {
					appendLog((byte) 55);
					player.saveSlots.cellGrid[12][index]++;
					player.saveSlots.streakB = 0;
					player.saveSlots.addFlags(8192);
					return;
				}
				break;
			case 57:
				if (player.saveSlots.misses >= 5) {
					appendLog((byte) 57);
					player.saveSlots.cellGrid[14][index]++;
					player.saveSlots.misses = 0;
					player.saveSlots.addFlags(4096);
					return;
				}
				break;
			case 58:
				if (player.saveSlots.streakC >= 3) {
					appendLog((byte) 58);
					player.saveSlots.cellGrid[15][index]++;
					player.saveSlots.addFlags(32768);
					return;
				}
				break;
			case 59:
				if (mask == 262143 && player.saveSlots.doubles >= 18) {
					appendLog((byte) 59);
					player.saveSlots.cellGrid[16][index]++;
					player.saveSlots.addFlags(65536);
					return;
				}
				break;
			case 60:
				if (player.saveSlots.cellGrid[17][index] > 0) {
					return;
				}
				for (int i = 0; i < 18; i++) {
					if (i != 17 && player.saveSlots.cellGrid[i][index] <= 0) {
						return;
					}
				}
				appendLog((byte) 60);
				player.saveSlots.cellGrid[17][index]++;
				// falls through
			case 62:
				applyShotStyle(player);
				player.saveSlots.cubeGrid[player.saveSlots.level][player.saveSlots.currentCube][index]++;
				return;
			case 64:
				int bit = 0;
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
				if ((player.saveSlots.cubeFlags[player.saveSlots.currentCube] & bit) == 0 && player.saveSlots.cubeGrid[0][player.saveSlots.currentCube][index] > 0
						&& player.saveSlots.cubeGrid[1][player.saveSlots.currentCube][index] > 0 && player.saveSlots.cubeGrid[2][player.saveSlots.currentCube][index] > 0) {
					player.saveSlots.cubeFlags[player.saveSlots.currentCube] |= bit;
					player.saveSlots.cubeGrid[3][player.saveSlots.currentCube][index]++;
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
				return player.saveSlots.groupMisses[index];
			case 33:
				return player.saveSlots.groupHits[index];
			case 34:
				return player.saveSlots.groupBonus[index];
			case 35:
				return player.saveSlots.groupChains[index];
			case 36:
				return 0;
			case 38:
				return player.saveSlots.pairedShots[index];
			case 39:
				return player.saveSlots.groupStreaks[index];
			case 40:
				return player.saveSlots.widthSamples[index] - 36;
			case 41:
				return player.saveSlots.spanSamples[index] - 72;
			default:
				return 35;
		}
	}

	public final void onShort(short signal) {
	}

	public final void onString(String name) {
		if (name.equals("aim_bob")) {
			aimXBob.reset();
			aimBob.reset();
			return;
		}
		if (name.equals("flag_bob")) {
			flagBob.reset();
			return;
		}
		if (name.equals("up_bob")) {
			greenIcon.reset();
			return;
		}
		if (name.equals("down_bob")) {
			downBob.reset();
			return;
		}
		hintIcon.reset();
	}

	/**
	 * Maps a percent to a rating from -2 to 2 using the thresholds for type 0, 1 or 2. For
	 * example, type 0 at 70 gives 1. Negative percents give -2, while more than 100, or an unknown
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
				if (percent <= 100) {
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
				if (percent <= 100) {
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
				if (percent <= 100) {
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
		landingPoint.copyFrom(course.getVelocity(aimVector.x, aimVector.y));
		player.holeView.camera.setAngles(aimVector.x, aimVector.y);
	}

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
			pathState.offset.copyFrom(hitVector);
			player.holeView.findSurface(pathState);
			hitVector.copyFrom(pathState.offset);
			ballSimulator.set(pathState.scale);
			byte surface = pathState.kind;
			if (hitVector.y > FixedMath.fromFixed(aimPoint2.y) - 5 && surface != 0) {
				aimPoint2.y = FixedMath.toFixedHalf(hitVector.y + 5);
				bounced = true;
			}
		}
		player.holeView.camera.setPosition(FixedMath.identity(aimPoint2.x), FixedMath.identity(aimPoint2.y), FixedMath.identity(aimPoint2.z));
		return bounced;
	}

	private static boolean isSolid(byte tile) {
		return tile != 0 && tile != 9;
	}

	private void traceFall(byte surface) {
		delta.x = ballPos.x - course.position.x >> 4;
		delta.z = ballPos.z - course.position.z >> 4;
		int steps = (FixedMath.sqrt256(delta.x * delta.x + delta.z * delta.z) >> 4) + 1;
		hitPoint.x = divideShifted(delta.x, steps, 8);
		hitPoint.y = divideShifted(delta.z, steps, 8);
		backupPosition.x = FixedMath.fromFixed(ballPos.x);
		backupPosition.y = FixedMath.fromFixed(ballPos.y);
		backupPosition.z = FixedMath.fromFixed(ballPos.z);
		// step back toward the course position until a solid tile is reached
		while (!isSolid(surface)) {
			pathState.offset.copyFrom(backupPosition);
			player.holeView.findSurface(pathState);
			backupPosition.copyFrom(pathState.offset);
			ballSimulator.set(pathState.scale);
			surface = pathState.kind;
			if (!isSolid(surface)) {
				backupPosition.x -= FixedMath.fromFixed(hitPoint.x * 3);
				backupPosition.z -= FixedMath.fromFixed(hitPoint.y * 3);
			}
		}
		landing.x = FixedMath.toFixedHalf(backupPosition.x);
		landing.y = FixedMath.toFixedHalf(backupPosition.y);
		landing.z = FixedMath.toFixedHalf(backupPosition.z);
	}

    private void rotateCamera(final Mobile mobile, final int vInput, final int hInput) {
        this.backupPosition.copyFrom(this.ballPos);
        final int oldPitchTimer = this.pitchTimer;
        final int oldPitchOffset = this.pitchOffset;
        this.pitchTimer += hInput;
        this.pitchOffset += vInput;
        final int sinB = FixedMath.sineDegrees(-this.aimVector.x);
        final int cosB = FixedMath.cosineDegrees(-this.aimVector.x);
        this.ballPos.x = this.ballPosition.x + (this.pitchTimer * cosB - this.pitchOffset * sinB >> 8);
        this.ballPos.z = this.ballPosition.z + (this.pitchTimer * sinB + this.pitchOffset * cosB >> 8);
        if (hInput != 0 || vInput != 0) {
            this.distanceToPin = halfDistanceSquared(this.course.position, this.ballPos);
            final IronConfig hud = this.hud;
            final int distance = this.distanceToPin;
            final int aimHeight = this.aimHeight;
            final int clubDistance = hud.currentClub().selectBound(aimHeight);
            int percent;
            final int newPercent;
            if ((percent = FixedMath.fromFixed(FixedMath.sqrt256(distance) * 100) / clubDistance) > 100 && hud.clubIndex > 0) {
                hud.moveClub(-1);
                final int changedDistance = hud.currentClub().selectBound(aimHeight);
                percent = FixedMath.fromFixed(FixedMath.sqrt256(distance) * 100) / changedDistance;
                newPercent = percent;
            } else {
                final int nextIndex;
                if ((nextIndex = hud.clubIndex + 1) <= 12) {
                    // switch to the next club if it still covers the distance
                    final int nextDistance = hud.clubs[hud.clubOrder[nextIndex]].selectBound(aimHeight);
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
        final int scale = (FixedMath.sqrt256(this.delta.x * this.delta.x + this.delta.z * this.delta.z) >> 4) + 1;
        this.hitPoint.x = divideShifted(this.delta.x, scale, 8);
        this.hitPoint.y = divideShifted(this.delta.z, scale, 8);
        this.lookupPoint.z = FixedMath.cosineDegrees(this.aimVector.x);
        this.lookupPoint.x = FixedMath.sineDegrees(this.aimVector.x);
        this.lookupPoint.y = 0;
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
            mobile.holeView.tryProjectInverse(this.ballPos, this.screenPoint);
            if ((this.screenPoint.x < 0 && (hInput < 0 || vInput < 0)) || (this.screenPoint.x + this.aimSprite.frameWidth > 240 && (hInput > 0 || vInput < 0)) || (this.screenPoint.y + this.aimSprite.frameHeight > 235 && vInput < 0) || (this.screenPoint.y < 20 && vInput > 0)) {
                this.ballPos.copyFrom(this.backupPosition);
                this.pitchTimer = oldPitchTimer;
                this.pitchOffset = oldPitchOffset;
            }
        }
        this.course.renderPos.copyFrom(this.ballPos);
        this.delta.x = FixedMath.fromFixed(this.ballPos.x - this.course.position.x);
        this.delta.z = FixedMath.fromFixed(this.ballPos.z - this.course.position.z);
        final int length = FixedMath.sqrt256(this.delta.x * this.delta.x + this.delta.z * this.delta.z) >> 4;
        this.hitPoint.x = divideShifted(this.delta.x, length, 8);
        this.hitPoint.y = divideShifted(this.delta.z, length, 8);
        final IronConfig config = this.hud;
        final Point hitPoint = this.hitPoint;
        config.position.set(hitPoint);
        config.angle = FixedMath.atan2Degrees(config.position.x, config.position.y);
        config.updateShot(false);
        if (isSolid(this.cameraMode)) {
            this.landing.copyFrom(this.ballPos);
        }
    }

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
        if (this.distanceFromBall > 8000) {
            this.distanceFromBall = 8000;
        } else if (this.distanceFromBall < 235) {
            this.distanceFromBall = 235;
        }
        final int pitchAngle = this.pitchAngle;
        final IronConfig hud = this.hud;
        final int sinHit = FixedMath.sineDegrees(pitchAngle - hud.angle);
        final int cosHit = FixedMath.cosineDegrees(this.pitchAngle - this.hud.angle);
        this.ballPos.x = this.course.position.x + (this.distanceFromBall * cosHit >> 8);
        this.ballPos.z = this.course.position.z + (this.distanceFromBall * sinHit >> 8);
        this.hitVector.x = FixedMath.fromFixed(this.ballPos.x);
        this.hitVector.y = FixedMath.fromFixed(this.ballPos.y);
        this.hitVector.z = FixedMath.fromFixed(this.ballPos.z);
        this.ballPos.y = FixedMath.toFixedHalf(mobile.holeView.lightDir.heightAt(this.hitVector, this.aimPoint));
        this.pathState.offset.copyFrom(this.hitVector);
        mobile.holeView.findSurface(this.pathState);
        this.hitVector.copyFrom(this.pathState.offset);
        this.ballSimulator.set(this.pathState.scale);
        // restore the previous view unless the trace ends in state 3
        if (this.pathState.kind != 3) {
            this.pitchAngle = oldPitchAngle;
            this.distanceFromBall = oldDistance;
            this.ballPos.x = oldX;
            this.ballPos.y = oldY;
            this.ballPos.z = oldZ;
            this.inputMask = 0;
            this.frameCounter = 0;
            this.phaseFlag = 1;
            this.aftermathFlag = 1;
        }
        mobile.holeView.tryProjectInverse(this.ballPos, this.screenPoint);
        if (this.screenPoint.x < 0 || this.screenPoint.x > 240) {
            // off screen: re-aim toward the target and pull it in until the trace ends in state 3
            this.backupPosition.x = FixedMath.fromFixed(this.ballPos.x - this.course.position.x);
            this.backupPosition.z = FixedMath.fromFixed(this.ballPos.z - this.course.position.z);
            this.hud.setAngle(FixedMath.atan2Degrees(this.backupPosition.x, this.backupPosition.z), true);
            final IronConfig hud2 = this.hud;
            this.alignCamera(hud2.angle);
            this.pitchAngle = FixedMath.toFixed2(90);
            final int sinHit2 = FixedMath.sineDegrees(this.pitchAngle - this.hud.angle);
            final int cosHit2 = FixedMath.cosineDegrees(this.pitchAngle - this.hud.angle);

            do {
                --this.distanceFromBall;
                this.ballPos.x = this.course.position.x + (this.distanceFromBall * cosHit2 >> 8);
                this.ballPos.z = this.course.position.z + (this.distanceFromBall * sinHit2 >> 8);
                this.hitVector.x = FixedMath.fromFixed(this.ballPos.x);
                this.hitVector.y = FixedMath.fromFixed(this.ballPos.y);
                this.hitVector.z = FixedMath.fromFixed(this.ballPos.z);
                this.ballPos.y = FixedMath.toFixedHalf(mobile.holeView.lightDir.heightAt(this.hitVector, this.aimPoint));
                this.pathState.offset.copyFrom(this.hitVector);
                mobile.holeView.findSurface(this.pathState);
                this.hitVector.copyFrom(this.pathState.offset);
                this.ballSimulator.set(this.pathState.scale);
            } while (this.pathState.kind != 3);
            this.course.projectToScreen(mobile);
            this.hud.updatePosition(this.course.shadowPos);
            mobile.holeView.lightDir.scanGreen(this.aimPoint, mobile.holeView, -this.aimVector.x);
            mobile.holeView.tryProjectInverse(this.ballPos, this.screenPoint);
        }
        final Mobile unit = mobile;
        final ShotController shotController = this;
        shotController.delta.x = FixedMath.fromFixed(shotController.course.position.x);
        shotController.delta.y = FixedMath.fromFixed(shotController.course.position.y);
        shotController.delta.z = FixedMath.fromFixed(shotController.course.position.z);
        shotController.hitVector.x = FixedMath.fromFixed(shotController.ballPos.x);
        shotController.hitVector.y = FixedMath.fromFixed(shotController.ballPos.y);
        shotController.hitVector.z = FixedMath.fromFixed(shotController.ballPos.z);
        final int ballHeight = unit.holeView.lightDir.heightAt(shotController.hitVector, shotController.aimPoint);
        final int pinHeight = unit.holeView.lightDir.heightAt(shotController.delta, shotController.aimPoint);
        shotController.ballPos.y = FixedMath.toFixedHalf(ballHeight);
        shotController.heightDelta = ballHeight - pinHeight;
        shotController.distanceToPin = distanceSquared(shotController.delta, shotController.hitVector);
        this.course.shoot(100, this.distanceToPin, true);
        this.course.buildTrail(mobile, this.course.position);
    }

    public final boolean checkPosition(final int strength, final int angle, final int elevation, final int duration) {
        this.aimPoint2.copyFrom(this.course.position);
        this.setTarget(angle, elevation);
        this.landingPoint.copyFrom(this.course.computeVelocity(this.aimVector.x, this.aimVector.y, strength));
        return this.moveBody(this.landingPoint, FixedMath.toFixed(1), 0, duration, 1);
    }

    private void alignCamera(final int angle) {
        this.aimPoint2.copyFrom(this.course.position);
        this.aimPoint2.y = this.aimPoint.y << 4;
        this.setTarget(angle, spinStep);
        this.landingPoint.copyFrom(this.course.computeVelocity(this.aimVector.x, this.aimVector.y, ShotController.gravityPull));
        this.moveBody(this.landingPoint, FixedMath.toFixed(1), 0, 15, 1);
    }

    private void restoreSavedView() {
        this.landingPoint.copyFrom(this.course.computeVelocity(this.aimVector.x, 0, FixedMath.toFixed(-20)));
        this.aimPoint2.x = this.landing.x;
        this.aimPoint2.z = this.landing.z;
        this.aimPoint2.y = this.landing.y + 528;
        this.moveBody(this.landingPoint, FixedMath.toFixed(1), 0, 33, 1);
    }

    public final void update(Mobile playerCharacter)
    {
        if (shotType == 1)
        {
            return;
        }

        // Nothing runs until loading is complete, and ballState must equal exactly 100.
        if (ballState != 100)
        {
            return;
        }

        // pendingReset is static, so one request clears the screen stack down to the menu host
        // (the game then shows the pause menu) from whichever instance updates first.
        if (pendingReset)
        {
            playerCharacter.canvas.popScreens(playerCharacter.canvas.getScreenCount() - 1);
            pendingReset = false;
        }

        // Swing power meter: charge time is scaled to a percentage of a difficulty-dependent limit
        switch (hud.state) {
            case 3:
            case 4:
                {
                    int limit = 500;
                    if (hud.subState == 3) {
                        limit = 1000;
                    } else if (playerCharacter.saveSlots.difficultyLevel == 0) {
                        limit = 1700;
                    } else if (playerCharacter.saveSlots.difficultyLevel == 1) {
                        limit = 1790;
                    } else if (playerCharacter.saveSlots.difficultyLevel == 2) {
                        limit = 1850;
                    }

                    if (hud.held)
                    {
                        hud.chargeTime += Defaults.elapsed * 10 / 10;
                        if (hud.chargeTime > 2000) {
                            hud.chargeTime = 2000;
                            hud.maxed = true;
                        }
                    } else {
                        hud.chargeTime -= Defaults.elapsed;
                        if (hud.chargeTime < 0) {
                            hud.chargeTime = 0;
                        }
                    }
                    hud.percent = (int) (hud.chargeTime << 8);
                    hud.percent = divideShifted(hud.percent, limit << 8, 8);
                    hud.percent = hud.percent * 100;
                    hud.percent >>= 8;

                    if (hud.percent > 100) {
                        hud.percent = 100;
                    }

                    if (hud.percent < 31) {
                        hud.maxed = false;
                    }

                    if (hud.sprite != null)
                    {
                        switch (hud.subState) {
                            case 3:
                                if (hud.percent >= 25)
                                {
                                    if (hud.percent < 50)
                                    {
                                        hud.sprite.load("25");
                                    } else {
                                        if (hud.percent < 75)
                                        {
                                            hud.sprite.load("50");
                                        } else {
                                            if (hud.percent < 100)
                                            {
                                                hud.sprite.load("75");
                                            } else {
                                                hud.sprite.load("100");
                                            }
                                        }
                                    }
                                } else {
                                    hud.sprite.load("0");
                                }
                                break;
                            case 1:
                            case 2:
                                if (hud.percent >= 10)
                                {
                                    if (hud.percent < 30)
                                    {
                                        hud.sprite.load("20");
                                    } else {
                                        if (hud.percent < 50)
                                        {
                                            hud.sprite.load("40");
                                        } else {
                                            if (hud.percent < 70)
                                            {
                                                hud.sprite.load("60");
                                            } else {
                                                if (hud.percent < 90)
                                                {
                                                    hud.sprite.load("80");
                                                } else {
                                                    hud.sprite.load("100");
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    hud.sprite.load("0");
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (hud.percent == 0) {
                        hud.setState((byte) 0);
                    }
                }
                break;
            default:
                break;
        }

        if (hud.sprite != null)
        {
            hud.sprite.advance(0 + Defaults.elapsed);
        }

        course.update(playerCharacter);

        // A nonzero mode stops here. The meter and the course still update, but input, modes
        // and commentary are frozen.
        if (mode != 0) {
            return;
        }

        idleTicks2 += Defaults.elapsed;
        tickCount += Defaults.elapsed;
        if ((inputMask) != 0 || keyFlags != 0)
        {
            frameCounter += Defaults.elapsed;
        }

        // Holding a key speeds up turning and movement over time
        if (frameCounter > 100 && phaseFlag < 20)
        {
            phaseFlag++;
            // aftermathFlag is tested before the step is added, so it can end up to 15 above 1024.
            // Here it grows only alongside phaseFlag, so at most 20 steps.
            if (aftermathFlag < 1024)
            {
                int step = 1;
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

        if ((keyFlags & 1) != 0) {
            course.hitWithPower(aimVector.x - FixedMath.toFixed2(90), aftermathFlag);
        }
        if ((keyFlags & 2) != 0) {
            course.hitWithPower(aimVector.x + FixedMath.toFixed2(90), aftermathFlag);
        }
        if ((keyFlags & 4) != 0) {
            course.hitWithPower(aimVector.x, aftermathFlag);
        }
        if ((keyFlags & 8) != 0) {
            course.hitWithPower(aimVector.x + FixedMath.toFixed2(180), aftermathFlag);
        }

        aimBob.advance(Defaults.elapsed);
        aimXBob.advance(Defaults.elapsed);
        flagBob.advance(Defaults.elapsed);
        greenIcon.advance(Defaults.elapsed);
        downBob.advance(Defaults.elapsed);
        hintIcon.advance(Defaults.elapsed * course.swingTimer >> 2);

        switch (shotType)
        {
            case 3:
                setMode((byte) 4);
                break;
            case 5:
                {
                    if ((inputMask & 1) != 0)
                    {
                        hud.adjustAngle(-phaseFlag, false);
                        if (hud.angle - aimVector.x < aimPitchBase)
                        {
                            setTarget(hud.angle, 0);
                            checkPosition(MAX_ANGLE, aimVector.x, unitScale, HUD_SPACING);
                        }
                        // The target is re-placed at the predicted landing point after every turn.
                        ballPos.copyFrom(course.renderPos);
                        updateBall(playerCharacter);
                    } else if ((inputMask & 2) != 0)
                    {
                        hud.adjustAngle((int) phaseFlag, false);
                        if (hud.angle - aimVector.x > aimYawBase)
                        {
                            setTarget(hud.angle, 0);
                            checkPosition(MAX_ANGLE, aimVector.x, unitScale, HUD_SPACING);
                        }
                        ballPos.copyFrom(course.renderPos);
                        updateBall(playerCharacter);
                    }

                    hud.adjustAngle(course.swingDir, false);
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
                course.projectToScreen(playerCharacter);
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
                course.selectSprite((byte) 0, aimPoint2, course.position);
                course.projectToScreen(playerCharacter);
                if (course.isInFlight()) {
                    setMode((byte) 18);
                }
                break;
            case 11:
                if (course.airTime > course.distanceToHole / 4) {
                    setMode((byte) 12);
                } else {
                    if (course.isReady()) {
                        setMode((byte) 16);
                    }
                    course.projectToScreen(playerCharacter);
                    course.selectSprite((byte) 1, aimPoint2, course.position);
                }
                break;
            case 12:
            case 35:
                if (course.isReady() && shotTimer == 3) {
                    rollDistance += Defaults.elapsed;
                }
                if (rollDistance > 1000) {
                    setMode((byte) 16);
                } else {
                    int shotStyle;
                    // The first bounce starts the HUD slide-out.
                    if (course.hitCount > 0) {
                        shotTimer = 1;
                    }
                    if (inputMask == 0) {
                        idleTicks2 -= Defaults.elapsed;
                    }
                    if (idleTicks2 > 100 && course.hitCount == 0) {
                        idleTicks2 -= 100;
                        course.applySwing(aimVector.x, inputMask);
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
                            hintIcon.load(animationName);
                        }
                        animationSpeed = course.lie;
                    }
                    // Impact is acted on only before the first bounce.
                    if (course.hitCount == 0 && course.state == 1) {
                        if (course.lie == 3) {
                            playerCharacter.holeView.camera.setFarClip(8);
                        } else {
                            playerCharacter.holeView.camera.setFarClip(Math.abs(MAX_ANGLE));
                        }
                        shotStyle = FixedMath.sqrt256(((course.spin.x >> 1) * (course.spin.x >> 1)) + ((course.spin.z >> 1) * (course.spin.z >> 1)) + ((course.spin.y >> 1) * (course.spin.y >> 1))) >> 4;
                        aimAngles.x = Math.abs((course.spin.x << 4) / shotStyle);
                        aimAngles.y = Math.abs((course.spin.y << 4) / shotStyle);
                        int angle = FixedMath.atan2Degrees(aimAngles.y, aimAngles.x);
                        int angleRef = 1;
                        int angleTarget = -1;
                        int spin = 10;
                        if (angle <= FixedMath.toFixed2(55)) {
                            if (course.velocity.y < aimY && aimY > 400) {
                                aimY = course.velocity.y >> 2;
                                setTarget(
                                        FixedMath.atan2Degrees(course.velocity.x, course.velocity.z),
                                        angle
                                );
                                aimPoint2.copyFrom(course.position);
                            } else {
                                angleRef = 0;
                            }
                        } else if (course.velocity.y * 3 < aimY && course.distanceToHole > 500 && aimY > 0) {
                            aimY = 0;
                            hitVector.x = FixedMath.fromFixed(course.position.x);
                            hitVector.z = FixedMath.fromFixed(course.position.z);
                            hitVector.y = FixedMath.fromFixed(course.position.y);
                            pathState.offset.copyFrom(hitVector);
                            playerCharacter.holeView.findSurface(pathState);
                            hitVector.copyFrom(pathState.offset);
                            ballSimulator.set(pathState.scale);
                            if (!isSolid(pathState.kind)) {
                                angleRef = 0;
                            }
                            aimPoint2.x = FixedMath.toFixedHalf(hitVector.x);
                            aimPoint2.y = FixedMath.toFixedHalf(hitVector.y + 5);
                            aimPoint2.z = FixedMath.toFixedHalf(hitVector.z);
                            setTarget(
                                    FixedMath.atan2Degrees(course.velocity.x, course.velocity.z),
                                    greenStep
                            );
                            // The terms evaluate left to right: the loft square is shifted before
                            // multiplying by percent, then divided by 200. For example, heightDelta
                            // 20 at percent 100 gives 400 >> 4 = 25, then 25 * 100 / 200 = 12, so
                            // angleTarget is -62.
                            angleTarget = -50 - ((heightDelta * heightDelta) >> 4) * hud.percent / 200;
                            spin = 20;
                        } else {
                            angleRef = 0;
                        }
                        if (angleRef != 0) {
                            moveBody(landingPoint, angleTarget, 0, spin, 1);
                            // aimAngles is reused as scratch. After the angle math it carries the
                            // -9999 pair into hud.updatePosition, so its earlier values are not kept.
                            aimAngles.x = -9999;
                            aimAngles.y = -9999;
                            hud.updatePosition(aimAngles);
                        }
                    }
                    course.projectToScreen(playerCharacter);
                    course.selectSprite((byte) 1, aimPoint2, course.position);
                }
                break;
            case 14:
                if (course.isReady()) {
                    setMode((byte) 17);
                }
                course.projectToScreen(playerCharacter);
                course.selectSprite((byte) 0, aimPoint2, course.position);
                break;
            // Case 16 falls through to 17 and 18 unless flags bit 2 is set. In that case the mode
            // is held for up to 2500 units of idleTicks2 before moving to 19.
            case 16:
                if (idleTicks2 < 2500 && (player.saveSlots.flags & 2) != 0) {
                    break;
                }
            case 17:
            case 18:
                setMode((byte) 19);
                break;
            case 19:
                if (blockFlag == 0) {
                    // With the ball in state 8 or 9 (holed or dropped) this waits until
                    // idleTicks2 reaches 1500.
                    if (!course.isInFlight() || idleTicks2 >= 1500) {
                        switch (phase) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                            case 7:
                                if (course.isInFlight()) {
                                    if ((clubLoft > 0 && clubLoft <= 3) ||
                                            (clubLoft == 9)) {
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
                                                break;
                                            }
                                        }
                                    }
                                    setMode((byte) 4);
                                }
                                break;
                            case 1:
                            case 5: {
                                int scaledY = 0;
                                int tween = 0;
                                short maxYards;
                                // goalDistance uses -16 as a marker meaning the goal is met once
                                // the ball reaches lie 3. A value of 0 means the goal is met
                                // once the ball is holed. Any other value is a range: the square
                                // root of the squared distance, shifted right by 4, must not
                                // exceed it.
                                if ((maxYards = playerCharacter.tour.getMetricC((byte) playerCharacter.saveSlots.level, playerCharacter.saveSlots.mineCount, playerCharacter.saveSlots.cameraY)) == -16) {
                                    if (course.lie == 3) {
                                        tween = 1;
                                    }
                                } else {
                                    if (maxYards == 0) {
                                        if (course.isInFlight()) {
                                            tween = 1;
                                        }
                                    } else {
                                        int xDist = distanceSquared(course.restPos, aimPoint);
                                        if ((FixedMath.sqrt256(xDist) >> 4) <= maxYards) {
                                            tween = 1;
                                        }
                                    }
                                }

                                if (ballInAir) {
                                    tween = 1;
                                    ballInAir = false;
                                }

                                int requestId;
                                if (tween != 0) {
                                    playerCharacter.saveSlots.dropCount = 1;
                                    scaledY = 1;
                                    playerCharacter.saveSlots.cameraY++;
                                    if (playerCharacter.saveSlots.cameraY >= playerCharacter.tour.frames[playerCharacter.saveSlots.level].attributeData[playerCharacter.saveSlots.mineCount]) {
                                        if (playerCharacter.saveSlots.mineCount + 1 >= playerCharacter.tour.frames[playerCharacter.saveSlots.level].columnCount) {
                                            scaledY = 0;
                                        }
                                        requestId = 26;
                                    } else {
                                        requestId = 4;
                                    }
                                } else {
                                    requestId = 4;
                                }

                                int dist = playerCharacter.tour.frames[playerCharacter.saveSlots.level].offsetX - playerCharacter.saveSlots.totalSlotValue();

                                if (playerCharacter.tour.sumWidths((int) playerCharacter.saveSlots.level) - (playerCharacter.tour.frameOffset(
                                        (int) playerCharacter.saveSlots.mineCount,
                                        (int) playerCharacter.saveSlots.cameraY,
                                        (int) playerCharacter.saveSlots.level
                                ) - 1) > dist) {
                                    requestId = 28;
                                    bunkerFlag = true;
                                } else {
                                    if (scaledY == 1) {
                                        playerCharacter.infoPanel.open(6, 266, 19, 0);
                                        playerCharacter.canvas.pushScreen(playerCharacter.infoPanel, 2);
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
                if (course.isReady()) {
                    setMode((byte) 17);
                }
                course.projectToScreen(playerCharacter);
                break;
            case 26:
                if (blockFlag == 0 && idleTicks2 > 100) {
                    byte hitFlag = findNextBit(playerCharacter, playerCharacter.saveSlots.getSlotState());
                    switch (phase) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                            for (int slot = 0; slot < 7; slot++) {
                                playerCharacter.saveSlots.slotFlags[slot] = playerCharacter.saveSlots.slotStateAt(slot);
                                if (slot != playerCharacter.saveSlots.currentSlot && (playerCharacter.saveSlots.speedLevel & 1 << slot) != 0) {
                                    int newVal;
                                    if ((newVal = playerCharacter.saveSlots.slotFlags[slot] + 1) > 18) {
                                        newVal = 18;
                                    }
                                    playerCharacter.saveSlots.setSlotStateAt((byte) slot, (byte) newVal);
                                }
                            }
                            break;
                        case 7:
                            playerCharacter.saveSlots.slotFlags[playerCharacter.saveSlots.currentSlot] = playerCharacter.saveSlots.slotStateAt(playerCharacter.saveSlots.currentSlot);
                            break;
                        default:
                            break;
                    }
                    if (infoVisible) {
                        if (phase == 1 || !aiming || cancelRequested) {
                            cancelRequested = false;
                            setMode((byte) 4);
                        } else {
                            aiming = false;
                            setMode((byte) 39);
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
                            break;
                        }
                        setMode((byte) 30);
                    }
                    if (hitFlag != 0) {
                        playerCharacter.saveSlots.setSlotState((byte) hitFlag);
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
                                boolean bunker = bunkerFlag;
                                reset(playerCharacter);
                                applyShotStyle(playerCharacter);
                                if (bunker) {
                                    setMode((byte) 31);
                                } else {
                                    playerCharacter.saveSlots.courseChoice++;
                                    if (playerCharacter.saveSlots.courseChoice >= 3) {
                                        playerCharacter.saveSlots.courseChoice = 2;
                                        setMode((byte) 31);
                                        break;
                                    }
                                    switch (playerCharacter.tour.frames[playerCharacter.saveSlots.courseChoice].type) {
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
                            if (isHooking) {
                                playerCharacter.setPendingEvent(81);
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
                player.saveSlots.progressMark = (byte) -bytesState[playerCharacter.saveSlots.getSlotState() - 1];
                gripFlag = false;
                // The next hole is loaded now: the ball goes to its tee.
                course.placeAt(playerCharacter.holeView.teePos);
                course.hasShot = true;
                rollDistance = 0;
                landingPoint.copyFrom(course.getVelocity(aimVector.x, aimVector.y));
                hudRenderer.dispatchKey((byte) 11);
                course.lie = 1;
                course.shotPower = (byte) course.getPowerFactor(course.lie);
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
                playerCharacter.canvas.popScreen(1, Defaults.defaultArg);
                return;
            case 32:
                {
                    Mobile mob = playerCharacter;
                    ShotController view = this;
                    if (view.course != null && view.hud != null) {
                        view.aimPoint2.copyFrom(mob.saveSlots.stockCounts);
                        view.aimVector.set(mob.saveSlots.pairCounts);
                        view.nextState = mob.saveSlots.waveNumber;
                        view.phase = mob.saveSlots.enemyCount;
                        // The tee is the default rest position until a score is recorded, except in
                        // phases 1 and 5, which always use the stored session position.
                        if (mob.saveSlots.getSlotValue(mob.saveSlots.getSlotState()) <= 0 &&
                                view.phase != 1 &&
                                view.phase != 5) {
                            view.course.restPos.copyFrom(mob.holeView.teePos);
                        } else {
                            view.course.restPos.copyFrom(mob.saveSlots.bonusCounts);
                        }

                        // hasShot is set here, never cleared, when the restored position
                        // matches the tee exactly.
                        if (view.course.restPos.x == mob.holeView.teePos.x &&
                                view.course.restPos.y == mob.holeView.teePos.y &&
                                view.course.restPos.z == mob.holeView.teePos.z) {
                            view.course.hasShot = true;
                        }
                    }
                    player.holeView.camera.setAngles(aimVector.x, aimVector.y);
                    player.holeView.camera.setPosition(
                            FixedMath.identity(aimPoint2.x),
                            FixedMath.identity(aimPoint2.y),
                            FixedMath.identity(aimPoint2.z)
                    );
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

        idleTicks += Defaults.elapsed;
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
                                    textId = this.player.tour.getMetricD((byte) (this.player.saveSlots.level % 5), this.player.saveSlots.mineCount, this.player.saveSlots.cameraY);
                                    break;
                                case 64:
                                    textId = 292;
                                    break;
                                default:
                                    textId = -1;
                                    break;
                            }

                            int green = 0;
                            if (playerCharacter.saveSlots.difficultyLevel == 0) {
                                green = 8;
                            } else {
                                if (playerCharacter.saveSlots.difficultyLevel == 1) {
                                    green = 16;
                                } else {
                                    if (playerCharacter.saveSlots.difficultyLevel == 2) {
                                        green = 32;
                                    }
                                }
                            }

                            switch (shotCode) {
                                case 38: {
                                    updateAimState(playerCharacter);
                                    int pvp = getStatValue((int) shotCode, playerCharacter.saveSlots.difficultyLevel);
                                    int outz = player.formatStat(pvp, 4, player.saveSlots.fullscreen);
                                    playerCharacter.infoPanel.configure(6, textId, 19, 3, outz, Mobile.formatBuffer);
                                    break;
                                }
                                case 39:
                                {
                                    int stat2 = getStatValue((int) shotCode, playerCharacter.saveSlots.difficultyLevel);
                                    int alt = player.formatStat(stat2, 1, player.saveSlots.fullscreen);
                                    playerCharacter.infoPanel.configure(6, textId, 19, 3, alt, Mobile.formatBuffer);
                                    break;
                                }
                                case 40:
                                case 41:
                                    playerCharacter.infoPanel.openAt(textId, getStatValue((int) shotCode, playerCharacter.saveSlots.difficultyLevel));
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
                                    playerCharacter.infoPanel.open(green | 4 | 2, textId, 19, 7);
                                    break;
                                case 61:
                                    playerCharacter.infoPanel.open(6, textId, 7, 4);
                                    interrupt = 28;
                                    break;
                                case 62:
                                    playerCharacter.infoPanel.open(green | 4 | 2, textId, 19, 8);
                                    break;
                                case 63: {
                                    int distanceValue = playerCharacter.formatStat(playerCharacter.tour.getMetricC((byte) (playerCharacter.saveSlots.level % 5), playerCharacter.saveSlots.mineCount,
                                            playerCharacter.saveSlots.cameraY), 4, playerCharacter.saveSlots.fullscreen);
                                    // Mobile.formatBuffer is static and shared. Copying it into
                                    // shotLabel hands the compose call a separate buffer with the
                                    // current text.
                                    shotLabel.setLength(0);
                                    shotLabel.append(Mobile.formatBuffer.toString());
                                    playerCharacter.infoPanel.configure(6, textId, 19, 3, distanceValue, shotLabel);
                                    break;
                                }
                                case 64:
                                    playerCharacter.infoPanel.open(green | 4 | 2, textId, 19, 9);
                                    break;
                                default:
                                    playerCharacter.infoPanel.openAt(textId, getStatValue((int) shotCode, playerCharacter.saveSlots.difficultyLevel));
                                    break;
                            }

                            if (textId != -1) {
                                playerCharacter.canvas.pushScreen(playerCharacter.infoPanel, interrupt);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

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
            case 4:
                heightOffset2 = 0;
                break;
        }
    }

    private void drawHud(Graphics graphics, boolean showDistance) {
        if (activeState == 0 && Mobile.getInstance().saveSlots.hudMode == 0) {
            return;
        }

        clipHud(graphics);
        int color = graphics.getColor();

        dividerImage.drawAligned(graphics, 0, 0, ('\u0014'));

        switch (animIndex) {
            case 0:
                switch (phase) {
                    case 5:
                    case 1:
                        distanceBuffer.setLength(0);
                        line2.setLength(0);
                        distanceBuffer.append(player.strings.strings[player.tour.frames[player.saveSlots.level].offsetY]);
                        int a1 = player.tour.frameOffset((int) player.saveSlots.mineCount, (int) player.saveSlots.cameraY, (int) player.saveSlots.level);
                        int a2 = player.tour.sumWidths((int) player.saveSlots.level);
                        line2.append(a1).append('/').append(a2);
                        break;

                    default:
                        distanceBuffer.setLength(0);
                        line2.setLength(0);
                        distanceBuffer.append(player.strings.strings[121]);
                        line2.append(player.saveSlots.bestScore);
                        break;
                }
                break;

            case 1:
                distanceBuffer.setLength(0);
                line2.setLength(0);
                distanceBuffer.append(player.strings.strings[111]).append(" ").append(player.saveSlots.getSlotState());
                line2.append(player.strings.strings[110]).append(" ").append(bytesState[player.saveSlots.getSlotState() - 1]);
                break;
        }

        flagSprite.drawText(graphics, distanceBuffer, 4, dividerImage.height / 2 - flagSprite.lineSpacing / 4 + 1, 2560);
        flagSprite.drawText(graphics, line2, 144, dividerImage.height / 2 - flagSprite.lineSpacing / 4 + 1, 8704);

        if (!showDistance) {
            int angle = aimVector.x - aimAngle2;
            int wrapped = angle % FixedMath.toFixed2(360);
            int step;
            // pick one of eight 45-degree direction frames
            if (wrapped > 0) {
                step = (FixedMath.toFixed2(360) - Math.abs(wrapped) + FixedMath.toFixed2(22)) / FixedMath.toFixed2(45);
            } else {
                step = (Math.abs(wrapped) + FixedMath.toFixed2(22)) / FixedMath.toFixed2(45);
            }
            if (step > 7) {
                step = 0;
            }

            int scaled = 3600 * aimAngleTarget;
            distanceBar.drawClipped(graphics, 154, 0, buttonWidth, buttonHeight, step * buttonWidth, 0);

            int value = player.formatStat(scaled, 3, player.saveSlots.fullscreen);

            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append(value).append(" ").append(Mobile.formatBuffer);
            String text = this.distanceBuffer.toString();
            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append(text.toUpperCase());

            fillSprite.drawText(graphics, distanceBuffer, 154 + buttonWidth + 10, dividerImage.height / 2 - flagSprite.lineSpacing / 4 + 1, 2560);
        } else {
            int a1 = player.holeView.lightDir.heightAt(this.aimPoint, this.aimPoint);
            lookupPoint.x = FixedMath.fromFixed(course.position.x);
            lookupPoint.y = FixedMath.fromFixed(course.position.y);
            lookupPoint.z = FixedMath.fromFixed(course.position.z);
            int delta = a1 - this.player.holeView.lightDir.heightAt(this.lookupPoint, this.aimPoint);
            player.formatStat(delta << 4, 2, 1); // temp result (unused)

            int abs = Math.abs(player.formatStat(FixedMath.sqrt256(this.distanceToPin), 2, player.saveSlots.fullscreen));

            int i1, i2;
            StringBuffer buffer;
            if (player.saveSlots.fullscreen == 1) {
                buffer = player.strings.strings[120];
                i1 = abs / 100;
                i2 = abs % 100;
            } else {
                buffer = player.strings.strings[119];
                i1 = abs / 36;
                i2 = abs % 36;
            }

            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append(i1).append(buffer).append(" ").append(i2).append(Mobile.formatBuffer);
            String str = this.distanceBuffer.toString();
            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append(str.toUpperCase());

            this.fillSprite.drawText(graphics, this.distanceBuffer, 234, this.dividerImage.height / 2 - this.flagSprite.lineSpacing / 4 + 1, 8704);
        }

        for (int i = 0; i < 240; i += this.divider.width) {
            this.divider.drawAligned(graphics, i, 260 - this.divider.height, 20);
        }
        if (phase != 1) {
            int state = hud.subState;
            ShotController self = this;
            int w = 0;
            switch (state) {
                case 0:
                case 1:
                case 2:
                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    w = ShotController.clubsWidth;
                    break;

                case 13:
                    w = ShotController.clubsWidth * 2;
                    break;
            }
            self.flagTimer = w;
            this.clubsImage.drawClipped(graphics, 120 - ShotController.clubsWidth / 2, 268 - this.divider.height, ShotController.clubsWidth, this.clubsImage.height, this.flagTimer, 0);

            byte lie = this.course.lie;
            ShotController self2 = this;
            int v = 0;
            switch (lie) {
                case 1:
                    break;

                case 2:
                    v = ShotController.ballLieWidth;
                    break;

                case 3:
                    v = ShotController.ballLieWidth * 2;
                    break;

                case 4:
                case 7:
                case 13:
                    v = ShotController.ballLieWidth * 4;
                    break;

                case 5:
                case 6:
                case 10:
                    v = ShotController.ballLieWidth * 3;
                    break;

                case 12:
                    v = ShotController.ballLieWidth * 5;
                    break;
            }
            self2.topOffset = v;
            this.ballLieImage.drawClipped(graphics, 120 - ShotController.ballLieWidth / 2 + 2, 260 - this.ballLieImage.height - 4, ShotController.ballLieWidth, this.ballLieImage.height, this.topOffset, 0);
            int textY = (224 - 4) + this.fillSprite.maxGlyphBottom;
            int textX = (240 - ShotController.clubsWidth) / 2;
            int a1, a2;

            if ((a1 = this.hud.currentClub().selectBound(this.aimHeight)) == 0) {
                a1 = FixedMath.sqrt256(this.distanceToPin) >> 4;
            }
            a2 = this.player.formatStat(a1, 0, this.player.saveSlots.fullscreen);
            this.distanceBuffer.setLength(0);
            this.line2.setLength(0);

            distanceBuffer.append(player.strings.strings[hud.currentClub().height]).append(" ");
            line2.append(a2).append(Mobile.formatBuffer);

            camPoseA.setWidth((textX - 1 - fillSprite.measureFrom(line2.toString().toCharArray(), 0)) - 1);
            camPoseA.setMode(1);
            camPoseA.draw(graphics, fillSprite, distanceBuffer, 1, textY, 2560);
            fillSprite.drawText(graphics, line2, textX, textY, 8704);

            int rightX = (240 + ShotController.clubsWidth) / 2;
            this.distanceBuffer.setLength(0);
            this.line2.setLength(0);
            switch (phase) {
                case 1:
                    this.distanceBuffer.append(this.player.strings.strings[293]);
                    this.line2.append(this.player.saveSlots.totalSlotValue()).append('/').append(this.player.tour.frames[this.player.saveSlots.level].offsetX);
                    break;
                case 5:
                    this.distanceBuffer.append(this.player.strings.strings[126]);
                    // The strokes over the event's stroke limit: phase 5 shows the strokes plus one,
                    // phase 1 shows them unchanged.
                    this.line2.append(this.player.saveSlots.totalSlotValue() + 1).append('/').append(this.player.tour.frames[this.player.saveSlots.level].offsetX);
                    break;

                default:
                    this.distanceBuffer.append(this.player.strings.strings[115]).append(" ");
                    int extra = this.shotType != 26 && this.shotType != 27 && this.shotType != 28 ? 1 : 0;
                    this.line2.append(this.player.saveSlots.getSlotValue(this.player.saveSlots.getSlotState()) + extra);
                    break;
            }
            this.camPoseB.setWidth(240 - rightX - 1 - this.fillSprite.measureFrom(this.line2.toString().toCharArray(), 0) - 1);
            this.camPoseB.setMode(1);
            this.camPoseB.draw(graphics, this.fillSprite, this.distanceBuffer, rightX, textY, 2560);
            this.fillSprite.drawText(graphics, this.line2, 239, textY, 8704);
        }

        switch (shotType) {
            case 5:
            case 8:
                player.drawLabels(graphics, player.strings.strings[82], player.strings.strings[16], true);
                break;

            case 6:
            case 9:
                player.drawLabels(graphics, player.strings.strings[83], player.strings.strings[16], true);
                break;
            default:
                break;
        }
        graphics.setColor(color);
        clipFull(graphics);
    }

    private void drawTopPanel(Graphics graphics, boolean large) {
        int px = 8;
        int py = 215;
        if (large) {
            px = 10;
            py = 220;
        }

        percentScroll.paintFrame(graphics, px, py, 0, 0, 12);

        int steps = (hud.percent + 2) / 5 * 5;
        for (int s = 0; s < steps; s += 5) {
            swingFill.paintFrame(graphics, px, py, s / 5, 0, 12);
        }

        int lastStep = ((ballSpinRate + 2) / 5 * 5) / 5 - 1;
        SpriteHolder meter = meterScroll;
        lastStep = Math.max(Math.min(lastStep, meter.animation.frameCount - 1), 0);
        meterScroll.paintFrame(graphics, px, py, lastStep, 0, 12);

        StringBuffer buffer;
        (buffer = new StringBuffer(26)).append(hud.percent).append("%");

        SpriteHolder pct;
        int textX = px + ((pct = percentScroll).image != null ? pct.image.width : (int) pct.spriteSheet.frameWidth) + 8;
        int textY = (pct.image != null ? pct.image.height : (int) pct.spriteSheet.frameHeight);
        smallFont.drawText(graphics, buffer, textX, py - textY - 8, 2560);
    }

    // draws two distances, right-aligned against each other
    private void drawDistanceCompare(Graphics graphics, int x, int y, int y2) {
        int valueA = player.formatStat(y, 0, player.saveSlots.fullscreen);
        messageBuffer.setLength(0);
        messageBuffer.append(valueA).append(Mobile.formatBuffer);
        int widthA = smallFont.measureBuffer(messageBuffer);

        int valueB = player.formatStat(y2, 0, player.saveSlots.fullscreen);
        messageBuffer.setLength(0);
        messageBuffer.append(valueB).append(Mobile.formatBuffer);
        int widthB = smallFont.measureBuffer(messageBuffer);

        if (widthA > widthB) {
            maxClubRange = widthA;
            int gap = widthA - widthB;

            // draw distance A (longer case)
            distanceBuffer.setLength(0);
            player.formatStat(y, 0, player.saveSlots.fullscreen);
            distanceBuffer.append(valueA).append(Mobile.formatBuffer);
            arrowIcon.drawClipped(graphics, x + 240, 162, 16, arrowIcon.height, 0, 0);
            smallFont.drawText(graphics, distanceBuffer, x + 240 + 16, 160, 0);
            int rowY = 160 + (smallFont.maxGlyphBottom + 2);
            feedLineImage.draw(graphics, x + 240, rowY);

            // draw distance B (shifted by the gap)
            rowY += 4;
            player.formatStat(y2, 0, player.saveSlots.fullscreen);
            distanceBuffer.setLength(0);
            distanceBuffer.append(valueB).append(Mobile.formatBuffer);
            arrowIcon.drawClipped(graphics, x + 240 + gap, rowY + 3, 16, arrowIcon.height, 16, 0);
            smallFont.drawText(graphics, distanceBuffer, x + 240 + 16 + gap, rowY, 0);
            int rowY2 = rowY + (smallFont.maxGlyphBottom + 2);
            feedLineImage.draw(graphics, x + 240 + gap, rowY2);

        } else {
            maxClubRange = widthB;
            int gap = widthB - widthA;

            // draw distance A (shorter case)
            distanceBuffer.setLength(0);
            player.formatStat(y, 0, player.saveSlots.fullscreen);
            distanceBuffer.append(valueA).append(Mobile.formatBuffer);
            arrowIcon.drawClipped(graphics, x + 240 + gap, 162, 16, arrowIcon.height, 0, 0);
            smallFont.drawText(graphics, distanceBuffer, x + 240 + 16 + gap, 160, 0);
            int rowY = 160 + (smallFont.maxGlyphBottom + 2);
            feedLineImage.draw(graphics, x + 240 + gap, rowY);

            // draw distance B
            rowY += 4;
            distanceBuffer.setLength(0);
            player.formatStat(y2, 0, player.saveSlots.fullscreen);
            distanceBuffer.append(valueB).append(Mobile.formatBuffer);
            arrowIcon.drawClipped(graphics, x + 240, rowY + 3, 16, arrowIcon.height, 16, 0);
            smallFont.drawText(graphics, distanceBuffer, x + 240 + 16, rowY, 0);
            int rowY2 = rowY + (smallFont.maxGlyphBottom + 2);
            feedLineImage.draw(graphics, x + 240, rowY2);
        }
    }

    private void drawClubList(Mobile mobile, Graphics graphics) {
        int count = 0;

        // collect a string id for every flag bit that is set
        for (int bit = 0; bit < 32; bit++) {
            animFrames[bit] = 0;
            int flag;
            if ((flag = mobile.saveSlots.unlockMask & 1 << bit) != 0) {
                int spriteId;
                switch (flag) {
                    case 1:
                        spriteId = 150;
                        break;
                    case 2:
                        spriteId = 161;
                        break;
                    case 4:
                        spriteId = 163;
                        break;
                    case 8:
                        spriteId = 151;
                        break;
                    case 16:
                        spriteId = 152;
                        break;
                    case 32:
                        spriteId = 153;
                        break;
                    case 64:
                        spriteId = 154;
                        break;
                    case 128:
                        spriteId = 155;
                        break;
                    case 256:
                        spriteId = 156;
                        break;
                    case 512:
                        spriteId = 157;
                        break;
                    case 1024:
                        spriteId = 158;
                        break;
                    case 2048:
                        spriteId = 159;
                        break;
                    case 4096:
                        spriteId = 164;
                        break;
                    case 8192:
                        spriteId = 162;
                        break;
                    case 16384:
                        spriteId = 160;
                        break;
                    case 32768:
                        spriteId = 165;
                        break;
                    case 65536:
                        spriteId = 166;
                        break;
                    default:
                        spriteId = 0;
                        break;
                }
                int value = spriteId;
                animFrames[count] = (short) value;
                count++;
            }
        }

        int listHeight = (Math.max(2, Math.min(10, count)) + 3) * arrowsSprite.lineSpacing;
        mobile.scorecard.paintBackground(graphics);
        InfoPanel.drawPanel(graphics, 3, 130 - (listHeight >> 1) - 3, 234, listHeight, 1, (smallFont.lineSpacing << 1) + 3);
        int top = 130 - (listHeight >> 1);
        int textX = 240;
        if (count > 0) {
            BitmapTextRenderer font = this.smallFont;
            if ((font.scrollOffset == 0 ? 0 : 1) != 0) {
                textX = 240 - this.player.view.currentScreen.drawUpArrow(graphics, top + this.smallFont.lineSpacing + 2) - 2;
            }
            BitmapTextRenderer font2;
            if (((font2 = this.smallFont).scrollOffset + font2.pageLines != font2.lineCount ? 1 : 0) != 0) {
                textX = 240 - this.player.view.currentScreen.drawDownArrow(graphics, top - 3, listHeight) - 2;
            }
        }
        this.smallFont.drawText(graphics, this.player.strings.strings[286], textX >> 1, top, 4096);
        int nameY = top + this.smallFont.lineSpacing;
        this.distanceBuffer.setLength(0);
        this.distanceBuffer.append(this.player.strings.strings[121]).append(": ").append(mobile.saveSlots.bestScore);
        this.smallFont.drawText(graphics, this.distanceBuffer, textX >> 1, nameY, 4096);
        int listY = nameY + (this.smallFont.maxGlyphBottom + 6);
        if (this.isShotRecorded) {
            this.isShotRecorded = false;
            this.clubList.setLength(0);
            for (int k = 0; k < count; k++) {
                StringBuffer list = this.clubList;
                StringTable strings = this.player.strings;
                short s1 = animFrames[k];
                list.append(strings.strings[s1]).append(" ");
                this.clubList.append(this.player.strings.strings[287]);
                if (k < count - 1) {
                    this.clubList.append('~');
                }
            }
            this.arrowsSprite.saveSize();
            this.arrowsSprite.setSize(textX - 20, listHeight - (this.smallFont.lineSpacing << 1));
            this.arrowsSprite.wrap(this.clubList);
            this.arrowsSprite.restoreSize();
        }

        this.arrowsSprite.saveSize();
        this.arrowsSprite.setSize(textX, listHeight - (this.smallFont.lineSpacing << 1));
        this.arrowsSprite.drawPage(graphics, textX >> 1, listY, ('\u1100'));
        this.arrowsSprite.restoreSize();
        this.player.drawLabels(graphics, this.player.strings.strings[19], null, false);
    }

    private void adjustSwingRating(Mobile mobile, byte b1, byte b2) {
        int roll = FixedMath.nextLcgValue(arrowSprite) % 100;
        int adjust = mulShift8(mobile.saveSlots.difficultyLevel, roll);
        mobile.saveSlots.slotValues[b1][b2] = mobile.inputHandler.readTerrain(b2);
        mobile.saveSlots.slotValues[b1][b2] += adjust;
    }

    public final int getTimer() {
        return stanceIndex;
    }

    public final Point getWindVector() {
        int factor = 0;
        switch (hud.subState) {
            case 0:
            case 1:
            case 2:
                factor = 51;
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                factor = 41;
                break;

            case 10:
            case 11:
            case 12:
                factor = 31;
                break;
        }
        tmpPoint.x = -(FixedMath.sineDegrees(aimAngle2) * FixedMath.toFixedHalf(aimAngleTarget)) * factor;
        tmpPoint.y = -(FixedMath.cosineDegrees(aimAngle2) * FixedMath.toFixedHalf(aimAngleTarget)) * factor;
        return tmpPoint;
    }

    /**
     * Returns the shared tmpPoint. Type 1 offsets 90 degrees one way from hud.angle and type 2
     * the other way; any other type gives zero.
     */
    public final Point getAimOffset(byte b1) {
        tmpPoint.x = 0;
        tmpPoint.y = 0;

        switch (b1) {
            case 1:
                tmpPoint.x = FixedMath.sineDegrees(hud.angle + FixedMath.toFixed2(-90)) * 350;
                tmpPoint.y = FixedMath.cosineDegrees(hud.angle + FixedMath.toFixed2(-90)) * 350;
                break;

            case 2:
                tmpPoint.x = FixedMath.sineDegrees(hud.angle + FixedMath.toFixed2(90)) * 350;
                tmpPoint.y = FixedMath.cosineDegrees(hud.angle + FixedMath.toFixed2(90)) * 350;
                break;
        }

        return tmpPoint;
    }

    public final Point toScreenVector(Vector3 ar1, Point r1) {
        this.tmpPoint.x = (-1500 * ((ar1.x << 4) + (r1.x >> 8))) >> 11;
        this.tmpPoint.y = (-1500 * ((ar1.z << 4) + (r1.y >> 8))) >> 11;

        return tmpPoint;
    }

    public final int getShotType() {
        return shotType;
    }

    public final int getPhase() {
        return phase;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
        this.tickCount = 0;
    }

    public final void setPhase(byte phase) {
        this.phase = phase;
    }

    public final Vector3 getAimPoint() {
        return aimPoint;
    }

    // steps the aim until the projected point lies near screen x 120, at most 15 tries
    private int findClubDistance(Mobile mobile, Vector3 ar1) {
        int v = 15;
        do {
            mobile.holeView.tryProjectInverse(ar1, tmpPoint);
            if (tmpPoint.x > 121) {
                aimVector.x++;
            } else if (tmpPoint.x < 119) {
                aimVector.x--;
            } else {
                break;
            }

            this.setTarget(aimVector.x, aimVector.y);
        } while (--v > 0);

        return aimVector.x;
    }


    private static void clipHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 260);
    }

    private static void clipFull(Graphics graphics) {
        graphics.setClip(0, 24, 240, 196);
    }
}
