/*
 * Drives an on-screen HUD and its input. advanceLoad is called repeatedly, and each call runs one
 * loading stage keyed by frameCount: it loads sprites and images, sizes static layout values from
 * image widths, builds the ControlEvent touch regions, creates the BallController and ShotSet,
 * then loads the course and finally places the camera over the hole. Later stages read what
 * earlier ones stored, so the stages must run in the fixed order 0, 3, 6, 15, 20, 25, 30, 35, 45,
 * 49, then the course-load range 50 to 100. handleKey and handleRelease read the state byte and
 * lastHoleIndex to choose between handleCommand, setShotDirection and soft-key forwarding to
 * Mobile. reset clears the same counters that a key press clears.
 */
package FendaRio.EASports;

import unnamed.AnimationSequence;
import unnamed.HitTest;
import unnamed.Tickable;

public final class CameraController implements Drawable, Tickable {
	private static int ballSpeedOffset = unnamed.MathUtil.degrees(-10);
	public static final int ZOOM_FAST = unnamed.MathUtil.fixed(-4);
	public static final int PANEL_HEIGHT = unnamed.MathUtil.fixed(1) / 4 * 3;
	public static final int MARGIN2 = unnamed.MathUtil.degrees(1);
	private static int sweepAngle = unnamed.MathUtil.degrees(25);
	/**
	 * Static, so it is shared by every instance. It keeps the default 100 until stage 20 of
	 * advanceLoad sets it to a fifth of the lie image width; the later buttonsB[4] and buttonsB[5]
	 * layout reads that value.
	 */
	private static int barWidth = 100;
	public static int distanceIconSize = 100;
	private static int clubIconWidth = 100;
	/**
	 * dialSize and dialSpacing keep 100 until stage 20 sets them to an eighth of the wind image
	 * width and to its full height.
	 */
	private static int dialSize = 100;
	private static int dialSpacing = 100;
	byte fadePhase;
	private int aimSweep;
	private boolean active = true;
	private boolean dirty;
	byte hudStep;
	boolean blocked;
	boolean holdingItem;
	boolean hasNotice;
	private static long frameTimestamp = 0L;
	private boolean suspended;
	private HitTest cameraPath;
	private StringBuffer debugLog;
	private short[] slots;
	public Mobile player;
	public ShotSet ballState;
	public BallController assetLoader;
	private unnamed.IntVector3 clubPosition;
	/**
	 * Load stage counter for advanceLoad: the stage numbers below 50 are jumps, and values from 50
	 * to 100 come from course-load progress.
	 */
	int frameCount;
	public int ballDist;
	private int windForce;
	public short[][] heightMap;
	private unnamed.PagedText actionHandler;
	private unnamed.PagedText secondaryText;
	private unnamed.PagedText hintText;
	private unnamed.PagedText titleText;
	private unnamed.Sprite aimSprite;
	private unnamed.Sprite aimCrossSprite;
	private unnamed.Sprite caddieStats;
	private unnamed.Sprite holeStats;
	private unnamed.Sprite downSprite;
	private unnamed.Sprite imageF;
	private AnimationSequence animationSequence;
	private AnimationSequence animationSequence2;
	private AnimationSequence animTimerC;
	private AnimationSequence animTimerD;
	private AnimationSequence animTimerE;
	private AnimationSequence spinAnimation;
	private unnamed.RawImage lieRaw;
	private unnamed.RawImage ballBigRaw;
	private unnamed.RawImage clubsRaw;
	private unnamed.RawImage aimDial;
	private unnamed.RawImage distIconRaw;
	private unnamed.RawImage A_HEADER;
	private unnamed.RawImage hudTopRaw;
	private static unnamed.RawImage hudTabsRaw;
	private unnamed.RawImage feedlineRaw;
	private unnamed.RawImage cellSprite;
	private unnamed.RawImage cellSpriteAlt;
	public unnamed.ActorModel courseData2;
	/**
	 * Selects how handleKey and handleRelease react; in state 1, handleKey ignores every key.
	 */
	public byte state;
	public byte clubIndex2;
	private byte fadeTimer;
	/**
	 * Final reference whose contents are overwritten in place from the world's hole position when
	 * loading finishes.
	 */
	protected final unnamed.IntVector3 holePosition;
	private byte holeNumber;
	private byte aimMode;
	private int keyRepeat;
	private int idleTimer;
	private int holeTimer;
	private String animName;
	private boolean confirmPending;
	private int hudAlpha;
	Rect rect;
	/**
	 * Only when it equals 63 and Mobile.cheatsEnabled is set does handleKey switch to the
	 * bit-toggle key mapping.
	 */
	private byte cheatFlag;
	/**
	 * Bit flags 1, 2, 4 and 8 toggled by keys 2, 5, 1 and 6 in the cheat mapping; handleKey never
	 * clears them, reset does.
	 */
	private byte aimInput;
	private unnamed.RawImage bottomBar;
	/**
	 * Holds the HUD divider image height after stage 20 and serves as the vertical offset for the
	 * touch layout below the divider.
	 */
	private int bounceCount;
	private unnamed.RawImage tcPauseRaw;
	private unnamed.RawImage tcArrowsAimRlRaw;
	private unnamed.RawImage tcArrowsAimUdRaw;
	private unnamed.RawImage tcArrowsSpinRlRaw;
	private unnamed.RawImage tcArrowsSpinUdRaw;
	private unnamed.RawImage tcArrowsSelRaw;
	private int tcArrowWidth;
	private int tcArrowHeight;
	private unnamed.RawImage tcPopUpRaw;
	private unnamed.RawImage tcCoinRaw;
	private unnamed.RawImage powerGauge;
	private unnamed.RawImage activePowerBar;
	private unnamed.RawImage angleMarker;
	private unnamed.RawImage tcTurnLeftSelRaw;
	private unnamed.RawImage tcTurnLeftNsRaw;
	private unnamed.RawImage tcTurnRightSelRaw;
	private unnamed.RawImage tcTurnRightNsRaw;
	private unnamed.RawImage tcIconsRaw;
	/**
	 * Width of one cell of tc_icons, taken as a sixth of the image width.
	 */
	private int hitCount;
	private int iconHeight;
	private unnamed.ControlEvent pauseRect;
	private unnamed.ControlEvent turnLeftButton;
	private unnamed.ControlEvent turnRightButton;
	private unnamed.ControlEvent popUpArea;
	private unnamed.ControlEvent popUpLowerArea;
	private unnamed.ControlEvent hudArea;
	private unnamed.ControlEvent popUpLeftButton;
	private unnamed.ControlEvent popUpRightButton;
	private unnamed.ControlEvent[] buttonsA;
	private unnamed.ControlEvent[] buttonsB;
	/**
	 * Compared with 1 and 2 in the key handlers to pick between alternative commands for the same
	 * key.
	 */
	private int lastHoleIndex;
	/**
	 * Stamped with the current time by navigation keys and by the state 5, 8 and 9 back command.
	 */
	private long timeoutStart;

	// Loads the HUD one stage per call; returns the progress, or -1 on failure.
	public final int advanceLoad(long n) {
		Mobile mobile = Mobile.getInstance();
		// Each call runs at most one case and then moves frameCount to the next stage number. For
		// example, the first call moves 0 to 3 and returns 3, and the next call fetches the text
		// panels.
		switch (frameCount) {
		case 0: {
			frameCount = 3;
			break;
		}
		case 3: {
			actionHandler = mobile.primaryText;
			secondaryText = mobile.secondaryText;
			hintText = mobile.hintText;
			titleText = mobile.titleText;
			frameCount = 6;
			break;
		}
		case 6: {
			aimSprite = (unnamed.Sprite) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_SPRITE, "gui_aim.spr");
			aimCrossSprite = (unnamed.Sprite) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_SPRITE, "gui_aimx.spr");

			caddieStats = (unnamed.Sprite) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_SPRITE, "gui_flag.spr");
			holeStats = (unnamed.Sprite) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_SPRITE, "gui_up.spr");
			downSprite = (unnamed.Sprite) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_SPRITE, "gui_down.spr");
			imageF = (unnamed.Sprite) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_SPRITE, "gui_spin.spr");
			new unnamed.SpriteBundle("swing_meter");
			new unnamed.SpriteBundle("swing_fill");
			frameCount = 15;
			break;
		}
		case 15: {
			// Needs the sprites from stage 6. Each animation reports to this object as its
			// listener and starts at once.
			animationSequence = aimSprite.getAnimation("aim_bob");
			animationSequence.setListener(this);
			animationSequence.start();
			animationSequence2 = aimCrossSprite.getAnimation("aim_bob");
			animationSequence2.setListener(this);
			animationSequence2.start();
			animTimerC = caddieStats.getAnimation("flag_bob");
			animTimerC.setListener(this);
			animTimerC.start();
			animTimerD = holeStats.getAnimation("up_bob");
			animTimerD.setListener(this);
			animTimerD.start();
			animTimerE = downSprite.getAnimation("down_bob");
			animTimerE.setListener(this);
			animTimerE.start();
			spinAnimation = imageF.getAnimation("s0");
			spinAnimation.setListener(this);
			spinAnimation.start();
			frameCount = 20;
			break;
		}
		case 20: {
			lieRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "ball_lie.raw");
			// The lie image is treated as five frames side by side; a 200-pixel-wide strip gives a
			// barWidth of 40.
			CameraController.barWidth = lieRaw.getWidth() / 5;
			clubsRaw = (unnamed.RawImage) unnamed.ResourceManager.load(unnamed.ResourceManager.TYPE_PNG,
					"clubs.raw");
			CameraController.clubIconWidth = clubsRaw.getWidth() / 3;

			ballBigRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "ball_big.raw");
			CameraController.distanceIconSize = ballBigRaw.getWidth() / 4;
			unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "spinball.raw");
			aimDial = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "wind_arws.raw");

			dialSize = aimDial.getWidth() / 8;
			dialSpacing = aimDial.getHeight();

			distIconRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "gui_disticon.raw");

			A_HEADER = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "load_flag.raw");
			feedlineRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "feedline.raw");
			cellSprite = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "drawShot.raw");
			cellSpriteAlt = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "fadeShot.raw");
			hudTopRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "hud_top_divider.raw");
			hudTabsRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "hud_tabs_bottom.raw");

			bottomBar = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_hud_divider.raw");

			// The divider height decides the height of hudArea and the vertical centre used for
			// the arrow buttons below.
			bounceCount = bottomBar.getHeight();
			tcPauseRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_pause.raw");
			tcIconsRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_icons.raw");
			hitCount = tcIconsRaw.getWidth() / 6;
			iconHeight = tcIconsRaw.getHeight();
			tcArrowsAimRlRaw= (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_arrows_aim_rl.raw");
			tcArrowsAimUdRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_arrows_aim_ud.raw");
			tcArrowsSpinRlRaw= (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_arrows_spin_rl.raw");
			tcArrowsSpinUdRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_arrows_spin_ud.raw");
			tcArrowsSelRaw= (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_arrows_sel.raw");
			tcArrowWidth = tcArrowsSelRaw.getWidth() / 4;
			tcArrowHeight = tcArrowsSelRaw.getHeight();
			unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_grid_golfer.raw");
			tcCoinRaw= (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_coin.raw");
			tcPopUpRaw = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_pop_up.raw");
			powerGauge = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_dis_pow_bar.raw");
			activePowerBar = (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_act_pow_bar.raw");
			angleMarker= (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_indicator.raw");
			tcTurnLeftSelRaw= (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_turnarrow_l_s.raw");
			tcTurnLeftNsRaw= (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_turnarrow_l_ns.raw");
			tcTurnRightSelRaw= (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_turnarrow_r_s.raw");
			tcTurnRightNsRaw= (unnamed.RawImage) unnamed.ResourceManager.load(
					unnamed.ResourceManager.TYPE_PNG, "tc_turnarrow_r_ns.raw");

			// Touch regions use fixed coordinates that treat the layout as 180 wide and 320 tall;
			// the first argument is the event id.
			hudArea=new unnamed.ControlEvent(2000, 0, 0,180,bounceCount);

			pauseRect = new unnamed.ControlEvent(2999, 134,280,46,40);

			// Places the turn buttons against the bottom edge. With a 32-pixel arrow, top = 304 -
			// 16 - 12 = 276, so each button is 44 tall and reaches y 320.
			int top = 304 - tcTurnLeftSelRaw.getHeight() / 2-12;
			// The left turn button is one arrow width plus 6 wide; with a 30-pixel arrow its x is
			// 48 - 15 - 6 + 15 = 42.
			turnLeftButton=new unnamed.ControlEvent(2108, 48-tcTurnLeftSelRaw.getWidth()/2-6+15,top,tcTurnLeftSelRaw.getWidth()+6,320-top);
			turnLeftButton.setImageSize(tcTurnLeftSelRaw.getWidth(), tcTurnLeftSelRaw.getHeight());
			turnRightButton=new unnamed.ControlEvent(2109, 132-tcTurnLeftSelRaw.getWidth()/2-15,top,tcTurnLeftSelRaw.getWidth()+6,320-top);
			turnRightButton.setImageSize(tcTurnRightSelRaw.getWidth(), tcTurnRightSelRaw.getHeight());

			// Centred vertically on y 180 and spanning the full 180 width.
			popUpArea = new unnamed.ControlEvent(2301, 0, 180-tcPopUpRaw.getHeight()/2,180,tcPopUpRaw.getHeight() );

			popUpLowerArea = new unnamed.ControlEvent(2304, 0, 280-tcPopUpRaw.getHeight(),90,tcPopUpRaw.getHeight() );
			popUpLeftButton = new unnamed.ControlEvent(2302, 0, 282,60, 38 );
			popUpRightButton = new unnamed.ControlEvent(2303, 120,282, 60, 38);

			int w, h, y;
			w = TouchController.getCellWidth(7);
			h = TouchController.getCellHeight(7);

			// Centres the TouchController cell-7 buttons on y 301; the left one sits at x 2, the
			// right one is centred horizontally.
			y = 301 - h / 2;
			popUpLeftButton.setCell(2, y, w, h);
			popUpRightButton.setCell((180-w)/2, y, w, h);

			// Both pop-up buttons start disabled.
			popUpLeftButton.setEnabled(false);
			popUpRightButton.setEnabled(false);

			// Indices 8 and 9 are not assigned in this stage and stay null.
			buttonsA = new unnamed.ControlEvent[15];

			// vertical centre of the area below the HUD divider
			int a=(320 - bounceCount) / 2 + bounceCount;

			// The aim left/right image holds four frames side by side. With a divider height of
			// 40, a = 140 + 40 = 180, so these arrows sit at y 180 minus half their height.
			int n1=tcArrowsAimRlRaw.getWidth()/4,n2=tcArrowsAimRlRaw.getHeight();
			setTouchMargin(buttonsA[0] = new unnamed.ControlEvent(2100, 20-n1/2, a-n2/2 , n1, n2), 50, 50);
			setTouchMargin(buttonsA[1] = new unnamed.ControlEvent(2101, 160-n1/2, a-n2/2 , n1, n2), 50, 50);

			n1=tcArrowsAimUdRaw.getWidth();
			n2=tcArrowsAimUdRaw.getHeight()/4;
			// Vertical distance of the up and down arrows from the centre a; a divider height of
			// 40 gives c = 70, putting them at a - 70 and a + 70.
			int c=110-this.bounceCount;
			setTouchMargin(buttonsA[2] = new unnamed.ControlEvent(2102, 90-n1/2, a-c-n2/2 , n1, n2), 50, 50);
			setTouchMargin(buttonsA[3] = new unnamed.ControlEvent(2103, 90-n1/2, a+c-n2/2 , n1, n2), 50, 50);

			n1=tcArrowsSpinRlRaw.getWidth()/4;
			n2=tcArrowsSpinRlRaw.getHeight();
			// The spin arrows are centred on fixed y 180 rather than on a.
			setTouchMargin(buttonsA[4] = new unnamed.ControlEvent(2104, 20-n1/2, 180-n2/2, n1, n2), 50, 50);
			setTouchMargin(buttonsA[5] = new unnamed.ControlEvent(2105, 160-n1/2, 180-n2/2, n1, n2), 50, 50);

			n1=tcArrowsSpinUdRaw.getWidth();
			n2=tcArrowsSpinUdRaw.getHeight()/4;
			c=110-this.bounceCount;
			setTouchMargin(buttonsA[6] = new unnamed.ControlEvent(2106, 90-n1/2, 180-c-n2/2 , n1, n2), 50, 50);
			setTouchMargin(buttonsA[7] = new unnamed.ControlEvent(2107, 90-n1/2, c+180-n2/2 , n1, n2), 50, 50);

			n1=tcArrowWidth;
			n2=tcArrowHeight;
			// Indices 10, 11 and 14 take one quarter-width frame of the selection arrows; 12 and
			// 13 are positioned by that frame but sized by TouchController cell 2.
			setTouchMargin(buttonsA[10] = new unnamed.ControlEvent(2110,  35-n1/2, 180-n2/2 , n1, n2), 50, 50);
			setTouchMargin(buttonsA[11] = new unnamed.ControlEvent(2111, 145-n1/2, 180-n2/2 , n1, n2), 50, 50);
			setTouchMargin(buttonsA[12] = new unnamed.ControlEvent(2112,  40-n1/2, 270-n2/2 , TouchController.getCellWidth(2), TouchController.getCellHeight(2)), 50, 50);
			setTouchMargin(buttonsA[13] = new unnamed.ControlEvent(2113,  40-n1/2, 330-n2/2, TouchController.getCellWidth(2), TouchController.getCellHeight(2)), 50, 50);
			setTouchMargin(buttonsA[14] = new unnamed.ControlEvent(2114, 20-n1/2, 220-n2/2 , n1, n2), 50, 50);

			// The first three entries share one rectangle at x 0 just below the divider, one icon
			// cell in size.
			buttonsB = new unnamed.ControlEvent[6];
			int iconW = hitCount;
			int iconH = iconHeight;
			buttonsB[0] = new unnamed.ControlEvent(2200, 0, this.bounceCount, hitCount, iconHeight);
			buttonsB[1] = new unnamed.ControlEvent(2201, 0, this.bounceCount, hitCount, iconHeight);
			buttonsB[2] = new unnamed.ControlEvent(2202, 0, this.bounceCount, hitCount, iconHeight);
			buttonsB[3] = new unnamed.ControlEvent(2203, 5, 300 - clubsRaw.getHeight() / 2, clubsRaw.getWidth() / 3, clubsRaw.getHeight());
			setTouchMargin(buttonsB[3], clubsRaw.getWidth() / 3 + 10, 40);
			// Anchors the bottom row to the bottom edge, one icon height tall.
			int barTop = 320 - iconH;
			// Centred on x 90 and widened by 8 on each side; a barWidth of 40 gives x = 62 and
			// width 56.
			buttonsB[4] = new unnamed.ControlEvent(2204, 90 - barWidth / 2 - 8, barTop, barWidth + 16, iconH);
			setTouchMargin(buttonsB[4], barWidth, 40);
			buttonsB[5] = new unnamed.ControlEvent(2205, 90 - barWidth / 2, barTop, iconW, iconH);
			setTouchMargin( buttonsB[5], 48, 40 );

			frameCount = 25;
			break;
		}
		case 25:{
			frameCount = 30;
			break;
		}
		case 30: {
			// Drops the old BallController and collects garbage before allocating the new one, so
			// both are never held at once.
			assetLoader = null;
			System.gc();
			assetLoader = new BallController(this);
			ballState = new ShotSet(this);
			frameCount = 35;
			break;
		}
		case 35: {
			// Stays in stage 35, one loadAssets step per call, until loadAssets returns 100.
			if (assetLoader.loadAssets() != 100) {
				frameCount = 35;
				break;
			}
			frameCount = 45;
			break;
		}
		case 45: {
			ShotSet shotSet;
			// The 14 Chooser objects are created only on the first load; the order array is reset
			// to 0..13 on every load.
			if ((shotSet = ballState).choosers == null) {
				shotSet.choosers = new Chooser[14];
				for (short s = 0; s < 14; ++s) {
					shotSet.choosers[s] = new Chooser();
				}
			}
			for (short s = 0; s < 14; ++s) {
				shotSet.order[s] = s;
			}
			shotSet.refresh((byte) 1);
			frameCount = 49;
			break;
		}
		case 49: {
			rect = null;
			System.gc();
			// The old Rect is released and collected before the new one is built from the sound
			// manager.
			rect = new Rect(unnamed.ResourceManager.getSoundManager());
			frameCount = 50;
			break;
		}
		default:
			break;
		}

		System.gc();

		// Every stage below 50 returns here, so course loading starts only on calls after stage 49
		// finishes.
		if (frameCount < 50) {
			return frameCount;
		}

		// Stays empty for a custom course; it is passed as the course name to loadCourse.
		StringBuffer stringBuffer = new StringBuffer(26);
		if (!mobile.gameState.customCourse[mobile.gameState.courseIndex]) {
			CourseFiles.appendName(mobile.gameState.courseIndex, stringBuffer, false);
		}
		if (frameCount >= 50) {
			StringBuffer stringBuffer2 = new StringBuffer(26);
			// Returns -1 when the hole file name cannot be built; loadCourse also returns -1 on
			// failure.
			if (!Mobile.appendHoleFile(mobile, mobile.gameState.courseIndex, mobile.gameState.getHoleIndex(),
					stringBuffer2)) {
				return -1;
			}
			courseData2 = null;

			int n1;
			if ((n1 = mobile.world.loadCourse(stringBuffer.toString(), stringBuffer2.toString(),
					mobile.gameState.teeType)) == -1) {
				return -1;
			}
			// Maps course-load progress onto 50 to 100: a result of 60 gives 80, and a result of
			// 100 gives 100, which runs the finishing block below.
			frameCount = 50 + (n1 >> 1);
		}
		if (frameCount >= 100) {
			Mobile mobile2 = mobile;
			CameraController cameraController = this;
			holeNumber = mobile2.gameState.holeNumber;
			cameraController.holePosition.set(mobile2.world.holePosition);
			cameraController.holeTimer = 0;
			if (mobile2.world.settings == null) {
				mobile2.world.settings = new CourseSettings();
			}
			// Tee types 0, 1 and 2 map to levels 11, 13 and 15; any other value falls back to 11.
			switch (mobile2.gameState.teeType) {
			case 0: {
				mobile2.world.settings.setLevel(11);
				break;
			}
			case 1: {
				mobile2.world.settings.setLevel(13);
				break;
			}
			case 2: {
				mobile2.world.settings.setLevel(15);
				break;
			}
			default: {
				mobile2.world.settings.setLevel(11);
				break;
			}
			}
			cameraController.assetLoader
					.setCourse(mobile2.world.courseData);
			cameraController.ballState.reset();
			CameraController cameraController2 = cameraController;
			// Runs only while aimSweep is not yet positive. It puts the camera 3 units above the
			// hole, projects two points 20 units either side of the pin, and keeps their screen
			// distance divided by 16.
			if (cameraController.aimSweep <= 0) {
				unnamed.IntVector3 intVector3 = new unnamed.IntVector3();
				unnamed.IntVector3 intVector32 = new unnamed.IntVector3();
				cameraController2.player.world.camera
						.setPosition(unnamed.MathUtil.toView(cameraController2.holePosition.x),
								unnamed.MathUtil.toView(cameraController2.holePosition.y+unnamed.MathUtil.fixed(3)),
								unnamed.MathUtil
										.toView(cameraController2.holePosition.z));
				cameraController2.player.world.camera.setRotation(0, unnamed.MathUtil.degrees(90));
				cameraController2.player.world.camera.setZoom(unnamed.MathUtil.scale(256));
				intVector3.set(cameraController2.player.world.holePosition);
				intVector32.set(cameraController2.player.world.holePosition);
				int n3 = 20;
				intVector3.x += n3;
				intVector32.x -= n3;
				unnamed.IntPoint2 pin_left = new unnamed.IntPoint2();
				unnamed.IntPoint2 pin_right = new unnamed.IntPoint2();
				cameraController2.player.world.project(intVector3, pin_left);
				cameraController2.player.world.project(intVector32, pin_right);
				// The subtraction binds before the shift: a distance of 320 gives 20, and -320
				// shifts to -20, which abs turns into 20.
				cameraController2.aimSweep = Math.abs(pin_right.x - pin_left.x >> 4);
			}
		}
		System.gc();
		return frameCount;
	}

	/**
	 * Any key outside state 1 clears the idle and fade counters. It returns true only for key -8
	 * and for keys toggled in the cheat mapping.
	 */
	public final boolean handleKey(Mobile mobile, int key) {
		if (state == 1) {
			return false;
		}
		fadeTimer = 0;
		idleTimer = 0;
		aimMode = 1;
		keyRepeat = 1;
		// In the cheat mapping every other key returns false and skips the normal handling
		// entirely.
		if (Mobile.cheatsEnabled && cheatFlag == 63) {
			switch (key) {
			case 1: {
				aimInput ^= 4;
				return true;
			}
			case 2: {
				aimInput ^= 1;
				return true;
			}
			case 5: {
				aimInput ^= 2;
				return true;
			}
			case 6: {
				aimInput ^= 8;
				return true;
			}
			}
			return false;
		} else {
			outer: switch (key) {
			case -8:
				return true;
			// In states 5, 8 and 9 with lastHoleIndex 2, it issues command 11 and stamps the time.
			// Otherwise states 5, 8, 9, 12, 14 and 24 reach onSoftKey(-7), while states 22, 28 and
			// any unlisted state leave without a call.
			case -7: {
				switch (state) {
				case 5:
				case 8:
				case 9:
					if (lastHoleIndex == 2) {
						handleCommand(11);
						timeoutStart = System.currentTimeMillis();
						break outer;
					}
					break;
				case 12:
				case 14:
				case 24:
					break;
				case 22:
				case 28: {
					if (key == -8) {
						mobile.onSoftKey(-6);
						return true;
					}
					break outer;
				}
				default:
					break outer;
				}
				mobile.onSoftKey(-7);
				if (key == -8) {
					return true;
				}
				break;
			}
			// Keys -6, 55 and 57 forward soft key -6 only in states 5, 6, 8, 9, 22 and 28.
			case -6:
			case 55:
			case 57: {
				switch (state) {
				case 5:
				case 6:
				case 8:
				case 9:
				case 22:
				case 28: {
					mobile.onSoftKey(-6);
					break;
				}
				}
				break;
			}
			// These keys only refresh timeoutStart.
			case 1:
			case 2:
			case 5:
			case 6: 
			case 50: 
			case 52: 
			case 54: 
			case 56: 
			 {
				timeoutStart = System.currentTimeMillis();
				break;
			}
			// First a shot direction is chosen by priority: a held item with non-empty history
			// replays hudStep; else a notice picks 10 or 4; else state 10 picks 18 and sets
			// blocked. After that, a state-specific command runs as well.
			case 8: 
			case 53: 
			{

				// A null history counts as size 0, so the held-item branch is skipped.
				if (holdingItem && (this.ballState.history!=null?this.ballState.history.size():(short) 0) > 0) {
					setShotDirection(hudStep);
					hudStep = 0;
					holdingItem = false;
				} else if (hasNotice) {
					// Direction 10 needs all four conditions, for example clubIndex2 0, ballDist
					// 200 and playMode 1 without a held item; any failure gives 4.
					if (clubIndex2 != 1 && ballDist < 256 && player.gameState.playMode == 1
							&& !holdingItem) {
						setShotDirection((byte) 10);
						hasNotice = false;
					} else {
						setShotDirection((byte) 4);
						hasNotice = false;
					}
				} else if (state == 10) {
					setShotDirection((byte) 18);
					blocked = true;
					hasNotice = false;
				}
				// States 5, 6 and 9 issue commands 2, 3 and 0; states 22 and 28 forward soft key
				// -6.
				switch (state) {
				case 5: {
					handleCommand(2);
					break;
				}
				case 6: {
					handleCommand(3);
					break;
				}
				case 9: {
					handleCommand(0);
					break;
				}
				case 22:
				case 28: {
					mobile.onSoftKey(-6);
					break;
				}
				}
				break;
			}
			}
			return false;
		}
	}

	/**
	 * Key -8 returns true; every other release returns false after dispatching on state.
	 */
	public final boolean handleRelease(Mobile mobile, int key) {
		switch (key) {
		case -8:
			return true;
		case -7: {
			// States 5 and 6 issue command 10 when lastHoleIndex is 2 and command 4 otherwise;
			// states 8 and 9 issue 6; states 12, 14, 24 and 35 issue 0.
			switch (state) {
			case 5:
			case 6: {
				if (lastHoleIndex == 2) {
					handleCommand(10);
					break;
				}
				handleCommand(4);
				break;
			}
			case 8: {
				handleCommand(6);
				break;
			}
			case 9: {
				handleCommand(6);
				break;
			}
			case 12:
			case 14:
			case 24:
			case 35: {
				handleCommand(0);
				break;
			}
			}
			break;
		}
		case -6:
			switch (state) {
			case 5:
			case 8:
			case 9: {
				// In states 5, 8 and 9, lastHoleIndex 1 resets the stance to 0 instead of issuing
				// command 8.
				if (lastHoleIndex == 1) {
					setStance(0);
					break;
				}
				handleCommand(8);
				break;
			}
			case 6: {
				handleCommand(0);
				break;
			}
			case 22: {
				setShotDirection((byte) 28);
				break;
			}
			case 28: {
				// A pending confirmation sets clubIndex2 to 7 and moves to direction 29. Otherwise
				// the shot is reset, Mobile state is reapplied and the direction becomes 31.
				if (confirmPending) {
					clubIndex2 = 7;
					setShotDirection((byte) 29);
					confirmPending = false;
				} else {
					resetShot(mobile);
					applyMobileState(mobile);
					setShotDirection((byte) 31);
				}
				// Drops any queued input once the state 28 choice has been applied.
				mobile.inputQueue.clear();
				break;
			}
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Clears the same four counters handleKey clears on every key, plus aimInput, which undoes any
	 * cheat-mapping toggles.
	 */
	public final void reset() {
		fadeTimer = 0;
		idleTimer = 0;
		aimMode = 1;
		keyRepeat = 1;
		aimInput = 0;
	}

}
