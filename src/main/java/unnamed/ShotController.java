package unnamed;

import FendaRio.EASports.Mobile;

public final class ShotController implements Drawable, Drawable2 {

	private static int aimPitchBase = FixedMath.toFixed2(-10);
	private static int aimYawBase = FixedMath.toFixed2(10);
	public static final int MAX_ANGLE = FixedMath.toFixed(-4);
	private static int gravityPull = FixedMath.fromFixed(-1152);
	private static int labelBaseY = FixedMath.toFixed(-4);
	private static int spinStep = FixedMath.toFixed2(25);
	public static final int HUD_SPACING = FixedMath.toFixed(1) / 4 * 3;
	private static int clubStep = FixedMath.toFixed2(25);
	public static final int unitScale = FixedMath.toFixed2(1);
	private static int greenStep = FixedMath.toFixed2(25);
	private static int ballStep = FixedMath.toFixed2(20);
	private static int minPitch = FixedMath.toFixed2(45);
	private static int maxPitch = FixedMath.toFixed2(135);
	private static int ballLieWidth = 100;
	public static int ballBigWidth = 100;
	private static int clubsWidth = 100;
	private static int buttonWidth = 100;
	private static int buttonHeight = 100;
	byte aimLevel;
	private int aimX;
	private boolean autoFire = true;
	private boolean dirty2;
	private int aimY;
	byte aimDirection;

	boolean ballInAir;

	boolean infoVisible;
	boolean dirty;
	private boolean aiming;
	private boolean chicken;
	private boolean drawingPass;
	private ActionLog camPoseA = new ActionLog();
	private ActionLog camPoseB = new ActionLog();
	private boolean dirty3 = false;
	private Point ballSpin = new Point();
	private PathState pathState = new PathState();
	private int topOffset;
	private int flagTimer;
	private StringBuffer messageBuffer = new StringBuffer(64);
	private short[] animFrames = new short[32];
	private boolean isShotRecorded = false;

	private StringBuffer clubList = new StringBuffer(200);
	public Mobile mobile;
	public IronConfig hudManager;
	public ShotController2 player;
	private Vector3 aimPoint2 = new Vector3();
	public final Point aimVector = new Point();
	private Vector3 mechanicsTarget = new Vector3();
	private Vector3 shotApproachPoint = new Vector3();
	int ballState;
	public final Vector3 ballPos = new Vector3();
	private Vector3 landingPoint = new Vector3();
	public int ballSpinRate;
	public int distanceToPin;
	private int aimAngle;
	public int aimHeight;
	private int heightOffset;
	private boolean bunkerFlag;
	private byte lieType;
	private byte nextState;
	public LcgSeed arrowSprite = new LcgSeed();
	public byte[] bytesState = new byte[18];

	public short[][] clubTable = new short[3][18];
	private int cameraDistance;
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
	private DialogView aimBob;
	private DialogView aimXBob;
	private DialogView flagBob;
	private DialogView greenIcon;
	private DialogView downBob;
	private DialogView hintIcon;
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
	private final Vector3 aimPointAbove = new Vector3();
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
	private byte shotType2;
	private byte mode2;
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
	private int swingCounter;
	private int pitchTimer;
	private int pitchOffset;
	private int pitchAngle;
	private int distanceFromBall;
	private final Vector3 ballPosition = new Vector3();
	private byte[] actionStack = new byte[28];
	private int maxClubRange;
	private int clubRangeLimit;
	private ShortPoint[] particles = new ShortPoint[10];
	private boolean isHooking;
	private short flagMask;
	private int targetClub;
	private int targetStroke;
	HudRenderer hudRenderer;
	private final Vector3 backupPosition = new Vector3();
	private final Vector3 savedPosition = new Vector3();
	private final Vector3 delta = new Vector3();
	private final Vector3 lookupPoint = new Vector3();
	private final ColorEntry ballSimulator = new ColorEntry();
	private final Point hitPoint = new Point();
	private final Point savedPoint = new Point();
	private final Point tmpCam = new Point();
	private byte cheatFlag;
	private int keyFlags;
	short digitBuffer;
	private int recoveryTicks;
	private int hitDelay;
	private int cooldownTicks;


	/**
	 * Returns 0 when the divisor is 0 instead of throwing. The shift happens before the divide, so
	 * a large dividend can overflow: with shift 8, any dividend above 8388607 loses its top bits.
	 */
	public static final int divideShifted(int dividend, int divisor, int shift) {
		if (divisor == 0) return 0;
		return (dividend << shift) / divisor;
	}

	/**
	 * Both inputs carry 8 fraction bits, so the product is shifted back by 8. For example, 384
	 * (1.5) times 512 (2.0) gives 768 (3.0). The int product overflows once it passes 2^31.
	 */
	public static final int mulShift8(int a, int b) {
		return (a * b) >> 8;
	}
	/**
	 * Only x and z count, so height differences never change the result.
	 */
	public static final int distanceSquared(Vector3 a, Vector3 b) {
		int dx = FixedMath.toFixedHalf(a.x - b.x) >> 4;
		int dz = FixedMath.toFixedHalf(a.z - b.z) >> 4;
		return dx * dx + dz * dz;
	}
	/**
	 * Each axis is divided by 4 and each square by 16 before adding, which keeps the sum in range
	 * for large coordinates. With dx = 40 and dz = 0: 40 >> 2 = 10, 100 >> 4 = 6. Like
	 * distanceSquared, y is ignored.
	 */
	private static int halfDistanceSquared(Vector3 a, Vector3 b) {
		int dx = (a.x - b.x) >> 2;
		int dz = (a.z - b.z) >> 2;
		return ((dx * dx) >> 4) + ((dz * dz) >> 4);
	}


	/** Fixed-point square root of (basePower * -windComponent << 8) / (cos(angle) * sin(angle) >> 8). */
	public static final int windDrift(int basePower, int angle, int windComponent) {
		// When the cosine times sine product, shifted right by 8, is 0, the integer division
		// throws ArithmeticException. The angle must keep that product non-zero.
		return FixedMath.sqrt256(
				((basePower * -windComponent) << 8) / ((FixedMath.cosineDegrees(angle) * FixedMath.sineDegrees(angle)) >> 8)
		);
	}

	/** Rounds a value with 4 fraction bits to the nearest whole number. */
	public static final int roundNibble(int fixed4) {
		// The + binds tighter than >>, so the rounding bump is added before the shift. 0x28 (2.5)
		// becomes 0x38 and then 3; 0x27 becomes 2.
		return ((fixed4 & 0x0F) >= 8 ? 0x10 : 0) + fixed4 >> 4;
	}

	public static final int yardsToMeters(int yards) {
		// Scales by 1.0936. The int product overflows for inputs above about 196000.
		int meters = yards * 10936 / 10000;
		// Adds one whole unit (0x10) when the low four bits are 8 or more. The fraction bits stay
		// in place, so a caller taking >> 4 gets the rounded whole number.
		return ((meters & 0x0F) >= 8 ? 0x10 : 0) + meters;
	}

	public static final int metersToInches(int meters) {
		// Scales by 39.37 and rounds at 8 fraction bits, so 0x100 is one unit here. The product
		// overflows above about 545000.
		int inches = meters * 3937 / 100;
		return ((inches & 0xFF) >= 128 ? 0x100 : 0) + inches;
	}

	public static final int toMiles(int meters4) {
		// The division by 1000 truncates before the 0.6214 factor is applied, so sub-thousand
		// remainders are dropped.
		int miles = FixedMath.fromFixed(FixedMath.toFixedHalf(meters4) / 1000 * 6214 / 10000);
		// Applies the same low-nibble round-up as yardsToMeters.
		return ((miles & 0x0F) >= 8 ? 0x10 : 0) + miles;
	}

	public static final int metersToFeet(int meters4) {
		// Scales by 3.28, then applies the same low-nibble round-up as the other converters.
		int feet = FixedMath.fromFixed(FixedMath.toFixedHalf(meters4) * 328 / 100);
		return ((feet & 0x0F) >= 8 ? 0x10 : 0) + feet;
	}


	public ShotController() {
		this.aimLevel = (byte)'\0';
		this.blockFlag = (byte)'\0';
		this.shotTimer = 0;
		// Defaults for a new controller. shotType2 = 1 makes keyPressed ignore all input until
		// another mode is set.
		this.stanceIndex = FixedMath.toFixed(-5);
		this.aimVector.x = FixedMath.toFixed2(90);
		this.aimVector.y = FixedMath.toFixed2(0);
		// Seeded from the clock, so the starting aim angle below differs between runs.
		this.arrowSprite.seed = (int) System.currentTimeMillis();
		this.aimAngle2 = FixedMath.toFixed2(FixedMath.nextLcgValue(this.arrowSprite) % 360);
		this.aimAngleTarget = FixedMath.toFixed(5);
		this.ballSpinRate = 100;
		this.autoFire = true;
		this.shotType2 = (byte)1;
		this.hudMode = (byte)1;
		this.debugMode = (byte)1;
		this.phaseFlag = (byte)1;
		this.aftermathFlag = 1;

		// Ten points at 0 to 81 degrees in 9-degree steps. At i = 0 the sine term is 0 and the
		// cosine term cancels the -90, so the arc starts at the origin.
		for(int i = 0; i < 10; ++i) {
			this.particles[i] = new ShortPoint((byte)0);
			this.particles[i].x = (short)(-FixedMath.sineDegrees(FixedMath.toFixed2(i * 9)) * 50 >> 8);
			this.particles[i].y = (short)((FixedMath.cosineDegrees(FixedMath.toFixed2(i * 9)) * 90 >> 8) - 90);
		}

	}

	/**
	 * When courseFlags is false for the course, the path becomes name/name.crs. The "/" + crs
	 * concatenation reads the buffer before append changes it.
	 */
	private void loadCourse(byte course_id) {
		StringBuffer crs = new StringBuffer(64);
		CourseNames.appendName(course_id, crs, false);
		if (!mobile.gameState.courseFlags[course_id]) {
			crs.append("/" + crs);
		}
		crs.append(".crs");
		int offset = 0;
		byte[] data = FileUtil.readResource(crs.toString());
		// Course files start with the bytes "CRS"
		if (data[offset++] == 67 && data[offset++] == 82 && data[offset++] == 83) {
			for (int i = 0; i < 18; i++) {
				bytesState[i] = data[offset++];
			}
			for (int k = 0; k < 3; k++) {
				for (int i = 0; i < 18; i++) {
					// Values are little-endian 16-bit. Anything above 0x7FFF becomes negative when
					// stored as a short.
					int value = data[offset + 1] & 0xFF;
					value = (value << 8) | (data[offset] & 0xFF);
					offset++;
					offset++;
					clubTable[k][i] = (short)value;
				}
			}
		}
	}

	/**
	 * Staged loader that advances at most one asset step per call and returns ballState as
	 * progress. Values below 50 are asset loading, 50 to 100 are course loading, and -1 is
	 * failure. All switch cases lie below 50, so once loading reaches 50 the switch does nothing.
	 */
	public final int updateFrame(long deltaTime) {
		Mobile mobile = Mobile.getInstance();
		switch (this.ballState) {
			case 0:
				this.ballState = 3;
				break;
			case 3:
				this.smallFont = mobile.fontSmall;
				this.fillSprite = mobile.fontMedium;
				this.arrowsSprite = mobile.fontLarge;
				this.flagSprite = mobile.fontTitle;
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
				this.aimBob.setListener(this);
				this.aimBob.start();
				this.aimXBob = this.aimXSprite.createReader("aim_bob");
				this.aimXBob.setListener(this);
				this.aimXBob.start();
				this.flagBob = this.flagSpriteGui.createReader("flag_bob");
				this.flagBob.setListener(this);
				this.flagBob.start();
				this.greenIcon = this.upSprite.createReader("up_bob");
				this.greenIcon.setListener(this);
				this.greenIcon.start();
				this.downBob = this.downSprite.createReader("down_bob");
				this.downBob.setListener(this);
				this.downBob.start();
				this.hintIcon = this.spinSprite.createReader("s0");
				this.hintIcon.setListener(this);
				this.hintIcon.start();
				this.ballState = 20;
				break;
			case 20:
				this.ballLieImage = (ImageFrame)ResourceManager.load(ResourceManager.TYPE_IMAGE, "ball_lie.raw");
				// Each strip image holds equal-width frames side by side: 5 here, then 3, 4 and 8
				// below. These widths are static, so every instance shares them.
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
				this.player = new ShotController2(this);
				this.hudManager = new IronConfig(this);
				this.ballState = 35;
				break;
			case 35:
				int remaining = this.player.loadAssets();
				// Stays in state 35 and returns early until loadAssets reports 100.
				if (remaining != 100) {
					this.ballState = 35;
					return this.ballState;
				}

				this.ballState = 45;
				break;
			default:
				break;
			case 45:
				IronConfig hud = this.hudManager;
				// shotInfos is built only once. The sort order is refilled as 0 to 13 on every
				// pass through this state.
				if (hud.shotInfos == null) {
					hud.shotInfos = new ShotInfo[14];
					for(int i = 0; i < 14; ++i) {
						hud.shotInfos[i] = new ShotInfo();
					}
				}

				for(short i = 0; i < 14; ++i) {
					hud.sortOrder[i] = i;
				}

				hud.selectTab((byte)1);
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
			// The folder is filled only when courseFlags is false, which matches the name/name
			// path rule in loadCourse.
			if (!mobile.gameState.courseFlags[mobile.gameState.courseId]) {
				CourseNames.appendName(mobile.gameState.courseId, courseFolder, false);
			}

			int progress;
			if (this.ballState >= 50) {
				if (!Mobile.getCourseFileName(mobile, mobile.gameState.courseId, mobile.gameState.currentHole(), course_name)) {
					return -1;
				}

				this.currentShot = null;
				if ((progress = mobile.courseView.load(courseFolder.toString(), course_name.toString(), mobile.gameState.difficulty)) == -1) {
					return -1;
				}

				// Maps course-load progress of 0 to 100 onto 50 to 100. For example, 60 gives 80.
				this.ballState = 50 + (progress >> 1);
			}

			// This block runs on every call once ballState is at least 100, not just the first
			// time. The aimX measurement inside is guarded so it happens once.
			if (this.ballState >= 100) {
				Mobile owner = mobile;
				ShotController shot = this;
				shot.debugMode = owner.gameState.hudOption;
				shot.aimPoint.copyFrom(owner.courseView.teePosition);
				shot.rollDistance = 0;
				if (owner.courseView.greenView == null) {
					owner.courseView.greenView = new GreenView();
				}

				// Green sizes are 11, 13 and 15 for difficulties 0 to 2. Any other difficulty
				// falls back to 11.
				switch(owner.gameState.difficulty) {
					case 0:
						owner.courseView.greenView.setSize(11);
						break;
					case 1:
						owner.courseView.greenView.setSize(13);
						break;
					case 2:
						owner.courseView.greenView.setSize(15);
						break;
					default:
						owner.courseView.greenView.setSize(11);
				}

				shot.player.setHoleData(owner.courseView.holeData);
				shot.hudManager.reset();
				if (shot.aimX <= 0) {
					Vector3 aLowPt = new Vector3();
					Vector3 aHighPt = new Vector3();
					shot.mobile.courseView.camera.setPosition(FixedMath.toFixed4(shot.aimPoint.x), FixedMath.toFixed4(shot.aimPoint.y + FixedMath.toFixed(3)), FixedMath.toFixed4(shot.aimPoint.z));
					shot.mobile.courseView.camera.setRotation(0, FixedMath.toFixed2(90));
					shot.mobile.courseView.camera.setZoom(FixedMath.fromFixed(256));
					aLowPt.copyFrom(shot.mobile.courseView.teePosition);
					aHighPt.copyFrom(shot.mobile.courseView.teePosition);
					aLowPt.x += 20;
					aHighPt.x -= 20;
					Point aLowScreen = new Point();
					Point aHighScreen = new Point();
					shot.mobile.courseView.project(aLowPt, aLowScreen);
					shot.mobile.courseView.project(aHighPt, aHighScreen);
					// Sets aimX to the projected screen width of 40 world x-units at the tee,
					// shifted right by 4.
					shot.aimX = Math.abs((aHighScreen.x - aLowScreen.x) >> 4);
				}

			}

			return this.ballState;
		}
	}

	public final boolean keyPressed(Mobile gameCanvas, int key)
	{
		// Key 27 is treated exactly like 80 for everything below.
		if (key == 27) {
			key = 80;
		}

		if (this.shotType2 == 1)
			return false;

		// Any key press in an active mode clears the idle counters and flags, even if the press is
		// not consumed.
		this.inputMask = 0;
		this.frameCounter = 0;
		this.phaseFlag = 1;
		this.aftermathFlag = 1;

		// With cheats enabled and cheatFlag at 63, keys 1, 2, 5 and 6 only toggle bits 4, 1, 2 and
		// 8 of keyFlags. All other keys are swallowed with false.
		if (Mobile.cheatsEnabled && this.cheatFlag == 63)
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
							&& ((int)(this.hudManager.activeList != null ? this.hudManager.activeList.count : (short)0)) > 0) {
						this.setMode(this.aimDirection);
						this.aimDirection = 0;
						this.infoVisible = false;
					} else {
						if (this.dirty) {
							if (this.phase != 1
									&& this.aimHeight < 256
									&& this.mobile.gameState.shotInfoOption == 1
									&& !this.infoVisible) {
								this.setMode((byte) 10);
								this.dirty = false;
							} else {
								this.setMode((byte) 4);
								this.dirty = false;
							}
						} else if (this.shotType2 == 10) {
							this.setMode((byte) 18);
							this.ballInAir = true;
							this.dirty = false;
						}
					}

					switch (this.shotType2) {
						case 9:
						case 22:
						case 28:
							gameCanvas.dispatchKey(81);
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
					switch (this.shotType2)
					{
						case 5:
						case 6:
						case 8:
						case 9:
						case 12:
						case 14:
						case 24:
							gameCanvas.dispatchKey(80);
							if (key == 8)
							{
								return true;
							}
							break;
						case 22:
						case 28:
							if (key == 8)
							{
								gameCanvas.dispatchKey(81);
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
					switch (this.shotType2)
					{
						case 5:
						case 6:
						case 8:
						case 9:
						case 22:
						case 28:
							gameCanvas.dispatchKey(81);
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

		// Only modes 5 and 8 reach the meter. In mode 8, keys 42 and 35 are consumed without
		// advancing it.
		switch (this.shotType2)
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
		IronConfig meter = this.hudManager;
		// States 0, 1 and 4, or a meter value of 0 or less, stop the meter from advancing this
		// way.
		if (meter.state != 4 && meter.state != 1 && meter.state != 0 && meter.meterValue > 0)
		{
			if (meter.randomizeNext && meter.meterValue > 70)
			{
				// Replaces a value above 70 with one in 31 to 69, once per randomizeNext flag.
				meter.meterValue = FixedMath.nextLcgValue(meter.controller.arrowSprite) % 39 + 31;
				meter.randomizeNext = false;
			}
			// With hints on, a value of 30 or less stops the meter and shows a popup instead of
			// advancing.
			if (meter.meterValue <= 30 && meter.controller.player.hintsEnabled == 1)
			{
				meter.timer = 0L;
				meter.setRunning(false);
				meter.controller.mobile.popup.setup(6, 316, 19, 0);
				meter.controller.mobile.screenManager.show(meter.controller.mobile.popup, 2);
			}
			else
			{
				meter.advance((byte) 1);
			}
		}
		else if (meter.meterValue <= 0)
		{
			meter.advance((byte) 0);
		}

		// Vibrate when the meter stops close to the target value
		if (Math.abs(this.hudManager.meterValue - this.ballSpinRate) <= 5
				&& this.ballSpinRate > 0
				&& gameCanvas.gameState.vibration == 1)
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
				switch (this.shotType2)
				{
					case 5:
					case 6:
					case 8:
					case 9:
					case 12:
					case 14:
					case 24:
					case 35:
						// pendingReset is static, so a release here is seen by every instance.
						pendingReset = true;
						break;
					default:
						break;
				}
				break;
			}
			case 81:
			{
				switch (this.shotType2)
				{
					// Releasing 81 swaps the paired modes: 5 and 6, 8 and 9, and 22 to 28. Leaving
					// mode 5 also starts the meter.
					case 5:
						this.setMode((byte) 6);
						this.hudManager.startMeter();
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
						// Clears held keys so the mode change is not followed by a stale press.
						gameCanvas.keyHandler.reset();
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

	/**
	 * Clears the same state as a key press, plus the cheat toggles in keyFlags.
	 */
	public final void resetInput()
	{
		this.inputMask = 0;
		this.frameCounter = 0;
		this.phaseFlag = 1;
		this.aftermathFlag = 1;
		this.keyFlags = 0;
	}

}
