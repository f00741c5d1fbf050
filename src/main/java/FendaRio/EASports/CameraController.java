/*
 * Holds camera, ball, pin, text and scoring state, along with static helpers for fixed-point
 * arithmetic and unit conversion. The constructor allocates the vectors, buffers and arrays, seeds
 * the random source from the clock, picks a random wind angle and precomputes the arc points.
 * loadCourse then fills pars and holeLengths from a course file. It reads mobile.profile, so
 * mobile must be assigned before it is called.
 */
package FendaRio.EASports;

import unnamed.ActorModel;
import unnamed.AnimationSequence;
import unnamed.ArcPoint;
import unnamed.DataReader;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.MathUtil;
import unnamed.PagedText;
import unnamed.Phase;
import unnamed.RandomSource;
import unnamed.RawImage;
import unnamed.Resource;
import unnamed.SceneObject;
import unnamed.Sprite;
import unnamed.Tickable;
import unnamed.Trajectory;
import unnamed.Workspace;

public final class CameraController implements Drawable, Tickable {
   private static int minAngle = MathUtil.degrees(-10);
   private static int maxAngle = MathUtil.degrees(10);
   public static final int GROUND_OFFSET = MathUtil.toWorld(-4);
   private static int baseHeight = MathUtil.toFixed(-1152);
   private static int cameraDrop = MathUtil.toWorld(-4);
   private static int swingAngle = MathUtil.degrees(25);
   /**
    * The division happens before the multiply, so any remainder of toWorld(1) divided by 4 is
    * dropped before the result is scaled by 3.
    */
   public static final int THREE_QUARTERS = MathUtil.toWorld(1) / 4 * 3;
   private static int aimAngle = MathUtil.degrees(25);
   public static final int ONE_DEGREE = MathUtil.degrees(1);
   private static int sweepAngle = MathUtil.degrees(18);
   private static int turnAngle = MathUtil.degrees(25);
   private static int tiltAngle = MathUtil.degrees(20);
   private static int diagonalAngle = MathUtil.degrees(45);
   private static int wideAngle = MathUtil.degrees(135);
   private static int fullPercent = 100;
   public static int zoomPercent = 100;
   private static int scalePercent = 100;
   private static int blendPercent = 100;
   private static int speedPercent = 100;
   byte state;
   private int counter;
   private boolean visible = true;
   private boolean paused;
   byte mode;
   boolean active;
   boolean ready;
   boolean finished;
   private boolean dirty;
   private boolean locked;
   private boolean waiting;
   /**
    * Static, so every instance shares this value.
    */
   private static long lastTime = 0L;
   private boolean loaded;
   private IntPoint2 targetAngles;
   private Trajectory trajectory;
   private int step;
   private int frame;
   private int delay;
   private int timer;
   private StringBuffer text;
   private short[] samples;
   private boolean textChanged;
   private StringBuffer message;
   public Mobile mobile;
   public ShotSet shotSet;
   public BallController ballController;
   private IntVector3 position;
   public final IntPoint2 viewAngles;
   private IntVector3 target;
   private IntVector3 velocity;
   int selection;
   public final IntVector3 ballPosition;
   private IntVector3 lastPosition;
   public int power;
   public int accuracy;
   private int spin;
   public int strokes;
   private int score;
   private boolean holed;
   private byte club;
   private byte lastClub;
   public RandomSource random;
   public byte[] pars;
   /**
    * One row per tee and one column per hole, filled row by row by loadCourse.
    */
   public short[][] holeLengths;
   private int frameCount;
   private PagedText infoText;
   private PagedText scoreText;
   private PagedText helpText;
   private PagedText menuText;
   private Sprite golferSprite;
   private Sprite ballSprite;
   private Sprite flagSprite;
   private Sprite arrowSprite;
   private Sprite meterSprite;
   private Sprite cursorSprite;
   private AnimationSequence swingAnimation;
   private AnimationSequence followAnimation;
   private AnimationSequence idleAnimation;
   private AnimationSequence celebrateAnimation;
   private AnimationSequence missAnimation;
   private AnimationSequence puttAnimation;
   private RawImage backgroundImage;
   private RawImage skyImage;
   private RawImage groundImage;
   private RawImage greenImage;
   private RawImage flagImage;
   private RawImage holeImage;
   private RawImage shadowImage;
   private static RawImage fontImage;
   private RawImage iconImage;
   private RawImage windImage;
   private RawImage meterImage;
   private StringBuffer playerName;
   private StringBuffer courseName;
   private StringBuffer distanceText;
   private final IntPoint2 aimAngles;
   private final IntPoint2 cameraAngles;
   private int zoom;
   private final IntVector3 lookAt;
   private int wind;
   private byte windDirection;
   public ActorModel actor;
   public byte player;
   public int holeNumber;
   public int roundTotal;
   private int aimX;
   private int aimY;
   private int groundLevel;
   private int heightStep;
   private int windAngle;
   public byte tee;
   private byte lastTee;
   public byte difficulty;
   private byte weather;
   protected final IntVector3 cameraPosition;
   private int swingStart;
   private int swingEnd;
   private byte lieType;
   private byte soundOn;
   private byte vibrateOn;
   private byte hintsOn;
   private int level;
   private int experience;
   private int money;
   private String statusLabel;
   private byte menuIndex;
   private static boolean initialized;
   private boolean replay;
   int turn;
   private int cursorX;
   private int cursorY;
   private int scrollX;
   private int scrollY;
   private int scrollSpeed;
   private final IntVector3 aimPoint;
   private byte[] statBytes;
   private int flightTime;
   private int flightTicks;
   private ArcPoint[] arcPoints;
   private boolean showArc;
   private short greenSlope;
   private int slopeX;
   private int slopeZ;
   GameState gameState;
   private final IntVector3 startPoint;
   private final IntVector3 endPoint;
   private final IntVector3 pinPosition;
   private final IntVector3 teePosition;
   private final Workspace workspace;
   private final IntPoint2 swingAngles;
   private final IntPoint2 ballAngles;
   private final IntPoint2 holeAngles;
   private byte windSpeed;
   private byte windGust;
   short distanceToPin;
   private int puttX;
   private int puttZ;
   private int puttPower;
   private Phase phase;
   private RawImage puttImage;
   private int puttFrame;
   private RawImage powerImage;
   private RawImage accuracyImage;
   private RawImage spinImage;
   private RawImage clubImage;
   private RawImage lieImage;
   private RawImage slopeImage;
   private int meterValue;
   private int meterTarget;
   private RawImage digitsImage;
   private RawImage headerImage;
   private RawImage footerImage;
   private RawImage leftImage;
   private RawImage rightImage;
   private RawImage upImage;
   private RawImage downImage;
   private RawImage selectImage;
   private RawImage backImage;
   private RawImage logoImage;
   private int logoX;
   private int logoY;
   private SceneObject golferObject;
   private SceneObject ballObject;
   private SceneObject pinObject;
   private SceneObject teeObject;
   private SceneObject shadowObject;
   private SceneObject cameraObject;
   private SceneObject leftMarker;
   private SceneObject rightMarker;
   private SceneObject[] sceneObjects;
   private SceneObject[] hazardObjects;
   private byte frameRate;
   private int selectedIndex;
   private int selectionCount;
   private long startTime;
   private boolean skipIntro;
   private int introFrame;
   private boolean introDone;
   public static boolean demoMode;
   private static boolean firstRun;
   private StringBuffer scoreBuffer;
   private int scoreWidth;
   private long lastUpdate;

   /**
    * Shifting before dividing keeps shift fraction bits in the quotient: value 3, divisor 2, shift
    * 8 gives 768 / 2 = 384, which is 1.5 with 8 fraction bits. A zero divisor returns 0 instead of
    * throwing ArithmeticException.
    */
   public static final int fixedDivide(int value, int divisor, int shift) {
      if(divisor == 0) {
         return 0;
      }
      return (value << shift) / divisor;
   }

   /**
    * Both inputs carry 8 fraction bits, so the product carries 16 and the shift brings it back to
    * 8: 384 * 512 = 196608, then >> 8 = 768, which is 1.5 * 2 = 3. The arithmetic shift rounds
    * negative products toward negative infinity.
    */
   public static final int fixedMultiply(int first, int second) {
      return first * second >> 8;
   }

   /**
    * Only x and z count, so this is a horizontal distance squared. The extra >> 4 divides each
    * difference by 16 before squaring, which keeps the squares smaller.
    */
   public static final int distanceSquared(IntVector3 first, IntVector3 second) {
      int dx = MathUtil.fromFixed(first.x - second.x) >> 4;
      int dz = MathUtil.fromFixed(first.z - second.z) >> 4;
      return dx * dx + dz * dz;
   }

   /**
    * Works on the raw coordinates without fromFixed. Each difference is divided by 4 and each
    * square by 16, which is about difference squared over 256 in total: a raw dx of 64 becomes 16,
    * then 256, then 16, which equals 64 * 64 / 256.
    */
   private static int approxDistanceSquared(IntVector3 first, IntVector3 second) {
      int dx = first.x - second.x >> 2;
      int dz = first.z - second.z >> 2;
      return (dx * dx >> 4) + (dz * dz >> 4);
   }

   // Speed needed to cover the distance at the given launch angle under the given gravity
   public static final int launchSpeed(int distance, int angle, int gravity) {
      // Gravity is negated so that a negative, downward gravity gives a positive radicand. The sin
      // * cos product is shifted down by 8, and the numerator is shifted up by 8 to match. If that
      // shifted product is 0, the integer division throws ArithmeticException.
      return MathUtil.sqrt((distance * -gravity << 8) / (MathUtil.cos(angle) * MathUtil.sin(angle) >> 8));
   }

   // Rounds to nearest and drops the four fraction bits
   public static final int roundFixed(int value) {
      // For example, 44 has low bits 12, so it becomes 60 and returns 3, while 36 has low bits 4
      // and returns 2.
      if((value & 0xf) >= 8) {
         value += 16;
      }
      return value >> 4;
   }

   public static final int metersToYards(int meters) {
      // The factor is 1.0936. Unlike roundFixed, the low four bits are kept, so the result stays
      // in the same 4-bit-fraction form and is only bumped up by one whole unit when that fraction
      // is at least one half. For example, 160 becomes 174, whose low bits are 14, so it returns
      // 190, and 190 >> 4 is 11.
      int yards = meters * 10936 / 10000;
      if((yards & 0xf) >= 8) {
         yards += 16;
      }
      return yards;
   }

   public static final int metersToInches(int meters) {
      // The factor is 39.37, and rounding uses the low eight bits with a step of 256. For example,
      // 256 becomes 10078, whose low byte is 94, below 128, so 10078 is returned and its top bits
      // give 39.
      int inches = meters * 3937 / 100;
      if((inches & 0xff) >= 128) {
         inches += 256;
      }
      return inches;
   }

   public static final int metersToMiles(int meters) {
      // The division by 1000 happens before the multiply, so a fromFixed value under 1000 yields 0
      // miles. For example, 5000 becomes 5, then 31070 / 10000 = 3, before toFixed is applied.
      int miles = MathUtil.toFixed(MathUtil.fromFixed(meters) / 1000 * 6214 / 10000);
      if((miles & 0xf) >= 8) {
         miles += 16;
      }
      return miles;
   }

   public static final int metersToFeet(int meters) {
      // The factor is 3.28, applied to the whole fromFixed value. For example, 10 gives 3280 / 100
      // = 32 before toFixed.
      int feet = MathUtil.toFixed(MathUtil.fromFixed(meters) * 328 / 100);
      if((feet & 0xf) >= 8) {
         feet += 16;
      }
      return feet;
   }

   public CameraController() {
      new Resource();
      new Resource();
      loaded = false;
      targetAngles = new IntPoint2();
      trajectory = new Trajectory();
      text = new StringBuffer(64);
      samples = new short[32];
      textChanged = false;
      message = new StringBuffer(200);
      position = new IntVector3();
      viewAngles = new IntPoint2();
      target = new IntVector3();
      velocity = new IntVector3();
      ballPosition = new IntVector3();
      lastPosition = new IntVector3();
      random = new RandomSource();
      pars = new byte[18];
      holeLengths = new short[3][18];
      playerName = new StringBuffer(26);
      courseName = new StringBuffer(26);
      distanceText = new StringBuffer(10);
      aimAngles = new IntPoint2();
      cameraAngles = new IntPoint2();
      lookAt = new IntVector3();
      cameraPosition = new IntVector3();
      aimPoint = new IntVector3();
      statBytes = new byte[28];
      arcPoints = new ArcPoint[10];
      startPoint = new IntVector3();
      endPoint = new IntVector3();
      pinPosition = new IntVector3();
      teePosition = new IntVector3();
      workspace = new Workspace();
      swingAngles = new IntPoint2();
      ballAngles = new IntPoint2();
      holeAngles = new IntPoint2();
      cameraObject = new SceneObject(2000, 0, 0, 180, 0);
      leftMarker = new SceneObject(2302, 0, 0, 0, 0);
      rightMarker = new SceneObject(2303, 0, 0, 0, 0);
      frameRate = 30;
      selectedIndex = -1;
      introDone = false;
      scoreBuffer = new StringBuffer();
      lastUpdate = -1L;
      phase = Phase.idle;
      state = 0;
      player = 0;
      roundTotal = 0;
      groundLevel = MathUtil.toWorld(-5);
      viewAngles.x = MathUtil.degrees(90);
      viewAngles.y = MathUtil.degrees(0);
      // The cast keeps only the low 32 bits of the clock, which is enough to vary the seed from
      // run to run.
      random.seed = (int) System.currentTimeMillis();
      // Java's % keeps the sign of the dividend, so a negative nextInt gives an angle between -359
      // and -1 degrees.
      windAngle = MathUtil.degrees(MathUtil.nextInt(random) % 360);
      heightStep = MathUtil.toWorld(5);
      power = 100;
      visible = true;
      tee = 1;
      soundOn = 1;
      vibrateOn = 1;
      hintsOn = 1;
      level = 1;
      // Points along a quarter arc used to draw the shot preview
      for(int i = 0; i < 10; i++) {
         arcPoints[i] = new ArcPoint();
         arcPoints[i].x = (short) (-MathUtil.sin(MathUtil.degrees(i * 9)) * 50 >> 8);
         arcPoints[i].y = (short) ((MathUtil.cos(MathUtil.degrees(i * 9)) * 90 >> 8) - 90);
      }
   }

   // Reads pars and the hole lengths for each tee from the course's .crs file
   private void loadCourse(byte course) {
      StringBuffer buffer = new StringBuffer(64);
      CourseFiles.appendName(course, buffer, false);
      // Because the inner StringBuffer copies the name before the outer append, a name N becomes
      // N/N. The bundled array is indexed by course, so course must lie within its bounds.
      if(!mobile.profile.bundled[course]) {
         buffer.append(new StringBuffer().append("/").append(buffer).toString());
      }
      buffer.append(".crs");
      // The full layout needs 111 bytes: 3 header bytes, 18 par bytes and 54 two-byte lengths. A
      // shorter array throws ArrayIndexOutOfBoundsException.
      byte[] data = DataReader.readBytes(buffer.toString());
      // header "CRS"
      if(data[0] == 67 && data[1] == 82 && data[2] == 83) {
         int offset = 3;
         for(int hole = 0; hole < 18; hole++) {
            pars[hole] = data[offset++];
         }
         for(int teeIndex = 0; teeIndex < 3; teeIndex++) {
            for(int hole = 0; hole < 18; hole++) {
               // Lengths are stored low byte first, so bytes 0x2C then 0x01 give 300. The cast to
               // short turns any value above 32767 into a negative number.
               int length = (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
               offset += 2;
               holeLengths[teeIndex][hole] = (short) length;
            }
         }
      }
   }
}
