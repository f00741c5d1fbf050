/*
 * Holds the aim cursor, ball-flight and camera state for a shot, and turns numbered events into
 * per-player statistics and queued message codes. applyEvent is the central dispatcher: it updates
 * counters on player.playerData, and when a threshold is crossed it calls recordEvent to add a
 * code to messageBuffer, which resetShot clears again. stepBall moves ballPosition by a
 * tick-scaled velocity, can probe the surface through cameraPath, and makes the view camera follow
 * the ball. simulateLanding walks backupPos over surface cells and stores the settled spot in
 * holePosition2. setAimPoint and moveAim keep aimCursor, aimPoint2 and the view camera in step, so
 * assetLoader and player.view must be set before either is called.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;

import unnamed.CourseData;
import unnamed.DataReader;
import unnamed.PathProbe;
import unnamed.Cell;
import unnamed.AnimationSequence;
import unnamed.Tickable;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.MathUtil;
import unnamed.PagedText;
import unnamed.RawImage;
import unnamed.Sprite;

public final class CameraController implements Drawable, Tickable {

  private boolean active = true;
  private boolean dirty;

  private static long frameTimestamp = 0L;
  public static final int MARGIN2 = MathUtil.toAngle(1);

  public final IntVector3 cameraPos;
  public final IntPoint2 aimCursor;
  private IntVector3 aimPoint2;
  private IntVector3 ballPosition;
  private IntVector3 holePosition2;

  public Mobile player;
  public ShotSet ballState;
  public BallController assetLoader;

  public byte mode;

  public int cameraState;
  public int targetX;
  public int targetY;
  private int stepCount;
  private static int panelOffset = MathUtil.toAngle(-10);
  byte windDirection;
  public static final int MARGIN = MathUtil.fixedOf(-4);
  private static int COL_GAP = MathUtil.fixedOf(-4);
  private static int heightLimit = MathUtil.toAngle(25);
  public static final int PANEL_HEIGHT = ((MathUtil.fixedOf(1) / 4) * 3);
  private static int tileHalf = MathUtil.toAngle(25);
  private static int offsetX = MathUtil.toAngle(18);
  private static int PANEL_Y = MathUtil.toAngle(25);

  byte hudStep;
  boolean blocked;
  private PathProbe cameraPath;
  private int cursorOffset;
  private int pixelW;
  /**
   * Both the message codes queued by recordEvent and the filler 30 written by resetShot go here,
   * and only the first messageLength entries count as queued; recordEvent stops at 28 entries, so
   * the array needs at least 28 slots.
   */
  private short[] clubIndexes;

  private boolean ballAirborne;
  public CourseData course;

  public byte[] holePars;
  private int frameCounter;
  private PagedText actionHandler;
  private PagedText aimState;
  private PagedText largeFont;
  private Sprite playerData;
  private Sprite aimXSprite;
  private Sprite caddieStats;
  private Sprite holeStats;
  private AnimationSequence aimBob;
  private AnimationSequence aimBobAnim;
  private AnimationSequence animTimerC;
  private AnimationSequence animTimerD;
  private AnimationSequence animTimerE;
  private AnimationSequence defaultBobAnim;
  private RawImage dividerIcon;
  private RawImage cellSpriteAlt;
  private StringBuffer hudText;
  private int flags;
  public int cameraOffset;
  private int aimAngle2;
  public byte state;
  /**
   * The value 5 makes findNextOutcome step through the course entry's outcomes instead of scanning
   * ownedBits, and the values 1 and 5 keep event 44 from being recorded.
   */
  public byte clubIndex2;
  private int frameTimer;
  private byte bunkerFlag;
  private byte aimMode;
  private byte lastSoundId;
  private byte aimPhase;
  private boolean hasDropped;
  private byte[] messageBuffer;
  private int messageLength;
  private boolean confirmPending;
  private int clubIndex;
  /**
   * Integer-unit position that simulateLanding moves across the surface; it is converted to fixed
   * point only when copied into holePosition2.
   */
  private final IntVector3 backupPos;
  private final IntVector3 ballOffset;
  private final IntVector3 probe;
  private final Cell ballStateSink;
  private final IntPoint2 projectedPoint;
  private byte cheatFlag;
  private byte aimInput;
  /**
   * barOffset is the label's height above its rest line, barSpeed its current upward speed and
   * barRest the speed of the next bounce; drawPowerBar updates all three each frame.
   */
  private int barOffset;
  private int barSpeed;
  private int barRest;

  /**
   * Returns true for every cell code except 0 and 9; for example, 3 gives true and 9 gives false.
   * simulateLanding treats 0 and 9 as the cells to settle on.
   */
  private static boolean isAirTile(byte cellIdx) {
    if (cellIdx != 0 && cellIdx != 9)
      return true;
    return false;
  }

  /**
   * With clubIndex2 equal to 5, stepIndex is advanced first and the outcome at the new index is
   * returned, or 0 once it reaches the entry's count; stepIndex still grows in that case.
   * Otherwise the first set bit of ownedBits from bit range up to 17 is returned as its index plus
   * one; for example, range 3 with bits 4 and 5 set returns 5. A result of 0 means nothing was
   * found.
   */
  private byte findNextOutcome(
      Mobile player, byte range) {
    if (clubIndex2 == 5) {
      player.playerData.stepIndex++;
      if (player.playerData.stepIndex
          < player.course.entries[player.playerData.clubIndex].count) {
        return player.course.entries[player.playerData.clubIndex]
            .outcomes[player.playerData.stepIndex];
      }
      return 0;
    }

    for (int i = range; i < 18; i++) {
      if ((player.playerData.ownedBits & (1 << i)) != 0) {
        return (byte) (i + 1);
      }
    }

    return 0;
  }

  /**
   * Queues an event code, at most 28 of them; code 60 is put at the front.
   */
  private void recordEvent(byte type) {
    if (messageLength < 28) {
      // Code 60 is inserted ahead of the others by shifting the queue right by one; for example,
      // [31, 44] with length 2 becomes [60, 31, 44]. When the queue already holds 28 codes, the
      // new code is not stored.
      if (type == 60) {
        System.arraycopy(messageBuffer, 0, messageBuffer, 1, messageLength);
        messageBuffer[0] = 60;
        messageLength++;
      } else {
        messageBuffer[messageLength++] = type;
      }
    }
  }

  /**
   * Sets mode back to 1 and calls setMode with the current state, so whatever setMode does for
   * that state is applied again.
   */
  private void resetToReady() {
    mode = 1;
    setMode(state);
  }

  /**
   * Clears the per-shot state and the queued event codes.
   */
  private void resetShot(Mobile player) {
    cameraState = 0;
    cameraOffset = 0;
    // The whole array is filled, not just the first messageLength slots, so stale codes past the
    // old length are overwritten as well.
    for (int i = 0; i < messageBuffer.length; i++) {
      messageBuffer[i] = 30;
    }
    messageLength = 0;

    player.playerData.clear();
    ballAirborne = false;
    confirmPending = false;
    hasDropped = false;
    // The null checks let a shot be reset before assetLoader or ballState has been assigned.
    if (assetLoader != null) {
      assetLoader.placeAt(player.view.startPos);
    }
    if (ballState != null) {
      ballState.reset();
    }

    // Java's remainder keeps the sign of the seed, so the degree value passed on lies between -359
    // and 359.
    aimAngle2 = MathUtil.toAngle(
        MathUtil.seedOf(course) % 360);
  }

  /**
   * Draws the bouncing percentage label of the shot.
   */
  private void drawPowerBar(Graphics g) {
    hudText.setLength(0);
    hudText.append(ballState.progress)
        .append('%');
    // The text width is measured so the label can be centred on x = 90.
    int len = actionHandler.bufferWidth(hudText);

    // Each frame adds the speed to the height and then takes 3 off the speed. When the label
    // reaches the rest line, barRest is halved and becomes the new speed, so the bounces shrink:
    // with barRest 24 the bounces start at speeds 12, 6, 3, 1 and then 0, after which the label
    // stays on the line.
    barOffset += barSpeed;
    barSpeed -= 3;

    if (barOffset <= 0) {
      barSpeed = (barRest >>= 1);
      barOffset = 0;
    }

    // The baseline is 250 pixels minus the bounce height, so a larger barOffset draws the label
    // higher.
    actionHandler.drawString(g,
        hudText,
        90 - (len >> 1),
        320 - barOffset - 70, 0);
  }

  /**
   * Dispatches on eventType. eventTier indexes the per-tier arrays of playerData, value is the
   * event's amount or outcome, and key is compared against fixed constants to decide whether the
   * event counts. Codes not listed here, such as 10, fall through without effect.
   */
  public final void applyEvent(int eventType,
      int eventTier, int value, int key) {
    switch (eventType) {
      case 0:
        player.playerData.strokes += value;
        break;
      case 1:
        player.playerData.score += value;
        player.playerData.addScore(
            player.playerData.getHole(), (byte) value);
        break;
      case 2:
        player.playerData.putts++;
        break;
      case 3:
        switch (value) {
          case 5:
          case 6:
          case 9:
          case 10:
            player.playerData.streakA++;
            break;
        }
        break;
      case 4:
        if (value < 0) {
          player.playerData.streakB++;
          player.playerData.ballsTotal++;
        } else {
          player.playerData.streakB = 0;
        }
        break;
      case 5:
        if (value < -1) {
          player.playerData.streakC++;
          player.playerData.streakD++;
        } else {
          player.playerData.streakC = 0;
        }
        break;
      case 6:
        break;
      case 7:
        break;
      case 8:
        player.playerData.tee[eventTier]++;
        break;
      case 9:
        player.playerData.chip[eventTier]++;
        break;
      // Bits 1, 2 and 4 of playerData.flags are set by events 25, 28 and 13; here each set bit
      // adds to its own counter. Bit 4 also moves the pending carryDist, counted up by event 29,
      // into carry and zeroes it.
      case 12:
        player.playerData.green[eventTier]++;
        if ((player.playerData.flags & 1) != 0) {
          player.playerData.fairway[eventTier]++;
        }
        if ((player.playerData.flags & 2) != 0) {
          player.playerData.rough[eventTier]++;
        }
        if ((player.playerData.flags & 4) != 0) {
          player.playerData.sand[eventTier]++;
          player.playerData.carry[eventTier] += player.playerData.carryDist;
          player.playerData.carryDist = 0;
        }
        break;
      case 13:
        player.playerData.flags |= 4;
        break;
      case 14:
        if (key == 262143) {
          player.playerData.par[eventTier] += value;
        }
        break;
      // bestSteps keeps the lowest rating seen, with 0 meaning unset; for example, a stored 74 and
      // a new rating of 70 store 70 and queue code 41. Case 18 keeps bogey the same way with code
      // 40.
      case 15:
        if (key == 262143) {
          int temp = player.playerData.strokeRating();
          if (player.playerData.bestSteps[eventTier] == 0
              || player.playerData.bestSteps[eventTier] > temp) {
            player.playerData.bestSteps[eventTier] = (short) temp;
            recordEvent((byte) 41);
          }
        }
        break;
      case 16:
        break;
      case 17:
        if (key == 511 || key == 261632) {
          player.playerData.birdie[eventTier] += value;
        }
        break;
      case 18:
        if (key == 511 || key == 261632) {
          int temp = player.playerData.strokeRating();
          if (player.playerData.bogey[eventTier] == 0
              || player.playerData.bogey[eventTier] > temp) {
            player.playerData.bogey[eventTier] = (short) temp;
            recordEvent((byte) 40);
          }
        }
        break;
      case 19:
        // Keeps the largest value so far for the tier and queues code 38 only when it grows; a
        // negative key skips the check. Case 20 does the same for albatross with code 39.
        if (key >= 0 && value > player.playerData.eagle[eventTier]) {
          player.playerData.eagle[eventTier] = (short) value;
          recordEvent((byte) 38);
        }
        break;
      case 20:
        if (key >= 0 && value > player.playerData.albatross[eventTier]) {
          player.playerData.albatross[eventTier] = (short) value;
          recordEvent((byte) 39);
        }
        break;
      case 21:
        if (value == -1) {
          player.playerData.hazards[eventTier]++;
        }
        break;
      case 22:
        // Only the value -2 counts. It then updates row 0 of eventTotals and marks achievement bit
        // 1. The later achievement cases follow the same pattern with their own row and bit.
        if (value == -2) {
          player.playerData.misses[eventTier]++;
          recordEvent((byte) 43);
          player.playerData.eventTotals[0][eventTier]++;
          player.playerData.markAchievement(1);
        }
        break;
      case 23:
        if (value == -3) {
          player.playerData.waters[eventTier]++;
          recordEvent((byte) 54);
          player.playerData.eventTotals[11][eventTier]++;
          player.playerData.markAchievement(2);
        }
        break;
      case 24:
        player.playerData.bunkers[eventTier]++;
        recordEvent((byte) 56);
        player.playerData.eventTotals[13][eventTier]++;
        player.playerData.markAchievement(4);
        break;
      case 25:
        if (value == 2 || value == 3) {
          player.playerData.flags |= 1;
        }
        break;
      case 26:
        if (key == 262143) {
          int odds = player.playerData.strokeRating();
          player.playerData.sumsA[eventTier] += odds;
        }
        break;
      case 27:
        if (key == 511 || key == 261632) {
          int monthlySum = player.playerData.strokeRating();
          player.playerData.sumsB[eventTier] += monthlySum;
        }
        break;
      case 28:
        if (value <= -2 && (key == 3 || assetLoader.isHoleState())) {
          if ((player.playerData.flags & 2) == 0) {
            player.playerData.flags |= 2;
            player.playerData.sandRuns++;
          }
        }
        break;
      case 29:
        player.playerData.carryDist++;
        break;
      case 31:
        if (messageLength < 28) {
          recordEvent((byte) 31);
        }
        break;
      case 32:
        // Cases 32 to 36 queue their code only when the counter equals the threshold exactly, so a
        // counter that rises by one at a time triggers it once, as it passes that number.
        if (player.playerData.hazards[eventTier] == 25) {
          recordEvent((byte) 32);
        }
        break;
      case 33:
        if (player.playerData.misses[eventTier] == 10) {
          recordEvent((byte) 33);
        }
        break;
      case 34:
        if (player.playerData.waters[eventTier] == 5) {
          recordEvent((byte) 34);
        }
        break;
      case 35:
        if (player.playerData.bunkers[eventTier] == 5) {
          recordEvent((byte) 35);
        }
        break;
      case 36:
        if (player.playerData.countOf(eventTier, true) == 10) {
          recordEvent((byte) 36);
        }
        break;
      case 44:
        if (clubIndex2 != 1 && clubIndex2 != 5) {
          recordEvent((byte) 44);
          player.playerData.eventTotals[1][eventTier]++;
          player.playerData.markAchievement(8);
        }
        break;
      case 45:
        if (key > 48161) {
          recordEvent((byte) 45);
          player.playerData.eventTotals[2][eventTier]++;
          player.playerData.markAchievement(16);
        }
        break;
      case 46:
        if (key > 22608884) {
          recordEvent((byte) 46);
          player.playerData.eventTotals[3][eventTier]++;
          player.playerData.markAchievement(32);
        }
        break;
      case 47:
        if (key == 1 && value == 3) {
          recordEvent((byte) 47);
          player.playerData.eventTotals[4][eventTier]++;
          player.playerData.markAchievement(64);
        }
        break;
      case 48:
        // getHole is taken as 1-based here, because holePars is read at getHole() - 1.
        if (key > 85619 && player.playerData.score
            + holePars[player.playerData.getHole() - 1] >= 1) {
          recordEvent((byte) 48);
          player.playerData.eventTotals[5][eventTier]++;
          player.playerData.markAchievement(128);
        }
        break;
      case 49:
        if (key == 262143) {
          // The return ends applyEvent at once if any of holes 1 to 18 has a value above its par,
          // so code 49 and the achievement are recorded only when no hole is over par.
          for (int i = 0; i < 18; i++) {
            if (player.playerData.valueOf((byte) (i + 1)) > holePars[i]) {
              return;
            }
          }
          recordEvent((byte) 49);
          player.playerData.eventTotals[6][eventTier]++;
          player.playerData.markAchievement(256);
        }
        break;
      case 50:
        int strokes = player.playerData.strokeRating();
        if (key == 262143 && strokes <= 60) {
          recordEvent((byte) 50);
          player.playerData.eventTotals[7][eventTier]++;
          player.playerData.markAchievement(512);
        }
        break;
      case 51:
        if (player.playerData.streakA + player.playerData.putts <= 0
            && key == 262143) {
          recordEvent((byte) 51);
          player.playerData.eventTotals[8][eventTier]++;
          player.playerData.markAchievement(1024);
        }
        break;
      case 52:
        if ((key == 261632 || key == 511) && player.playerData.lastDelta <= -9) {
          recordEvent((byte) 52);
          player.playerData.eventTotals[9][eventTier]++;
          player.playerData.markAchievement(2048);
        }
        break;
      case 53:
        if (player.playerData.ballsTotal >= 10 && key == 262143) {
          recordEvent((byte) 53);
          player.playerData.eventTotals[10][eventTier]++;
          player.playerData.markAchievement(16384);
        }
        break;
      case 55:
        // The streak is zeroed after the award, so it has to build up again before code 55 can be
        // queued a second time; case 57 does the same with streakB.
        if (player.playerData.streakC >= 2) {
          recordEvent((byte) 55);
          player.playerData.eventTotals[12][eventTier]++;
          player.playerData.streakC = 0;
          player.playerData.markAchievement(8192);
        }
        break;
      case 57:
        if (player.playerData.streakB >= 5) {
          recordEvent((byte) 57);
          player.playerData.eventTotals[14][eventTier]++;
          player.playerData.streakB = 0;
          player.playerData.markAchievement(4096);
        }
        break;
      case 58:
        if (player.playerData.streakD >= 3) {
          recordEvent((byte) 58);
          player.playerData.eventTotals[15][eventTier]++;
          player.playerData.markAchievement(32768);
        }
        break;
      case 59:
        if (key == 262143 && player.playerData.sandRuns >= 18) {
          recordEvent((byte) 59);
          player.playerData.eventTotals[16][eventTier]++;
          player.playerData.markAchievement(65536);
        }
        break;
      case 60:
        // Awarded at most once per tier: it stops if row 17 is already positive, and it needs each
        // of rows 0 to 16 to be positive.
        if (player.playerData.eventTotals[17][eventTier] > 0) {
          return;
        }
        for (int i = 0; i < 18; i++) {
          if (i != 17 && player.playerData.eventTotals[i][eventTier] <= 0) {
            return;
          }
        }
        recordEvent((byte) 60);
        player.playerData.eventTotals[17][eventTier]++;
        // Falls through to case 62.
      case 62:
        // Both cases 60 and 62 reach this point. holeTotals is indexed by club, hole and tier, in
        // that order.
        applyMobileState(player);

        player.playerData.holeTotals[player.playerData.clubIndex][player.playerData.curHole][eventTier]++;
        break;
      case 64:
        // Tiers 0, 1 and 2 each get their own flag bit in holeFlags for the current hole. Once the
        // bit is set, row 3 of holeTotals is not incremented again for that hole and tier.
        int bit = 0;
        switch (eventTier) {
          case 0:
            bit = 0x1;
            break;
          case 1:
            bit = 0x2;
            break;
          case 2:
            bit = 0x4;
            break;
        }

        if ((player.playerData.holeFlags[player.playerData.curHole] & bit) == 0) {
          boolean conditionsMet = false;
          if (player.playerData.holeTotals[0][player.playerData.curHole][eventTier] > 0
              && player.playerData.holeTotals[1][player.playerData.curHole][eventTier] > 0
              && player.playerData.holeTotals[2][player.playerData.curHole][eventTier] > 0) {
            conditionsMet = true;
          }

          if (conditionsMet) {
            player.playerData.holeFlags[player.playerData.curHole] |= bit;
            player.playerData.holeTotals[3][player.playerData.curHole][eventTier]++;
          }
        }
        break;

    }
  }

  /**
   * Passes tier 0 and key 0 whatever eventTier holds. Key 0 fails every key equality test in
   * applyEvent but passes the key >= 0 tests of cases 19 and 20.
   */
  private void applyEventDefault(int eventType, int eventTier,
      int value) {
    applyEvent(eventType, 0, value, 0);
  }

  /**
   * Uses value 0 and key 0, which suits events that only count, such as case 2 adding one putt.
   */
  public final void applyEventSimple(int eventType,
      int eventTier) {
    applyEvent(eventType, eventTier, 0, 0);
  }

  /**
   * Gives the number shown with a queued code; key selects the tier. Code 41 reports bestSteps
   * minus 72, so 70 gives -2, and code 40 reports bogey minus 36. Codes not listed here give 35.
   */
  private int scoreEvent(int eventType, byte key) {
    switch (eventType) {
      case 11:
        return clubIndex + 1;
      case 31:
        return 64;
      case 33:
        return player.playerData.misses[key];
      case 34:
        return player.playerData.waters[key];
      case 32:
        return player.playerData.hazards[key];
      case 35:
        return player.playerData.bunkers[key];
      case 36:
        return 0;
      case 39:
        return player.playerData.albatross[key];
      case 38:
        return player.playerData.eagle[key];
      case 41:
        return player.playerData.bestSteps[key]
            - 72;
      case 40:
        return player.playerData.bogey[key]
            - 36;
    }
    return 35;
  }

  /**
   * Stores the level and restarts frameTimer from zero.
   */
  public final void setWindLevel(byte level) {
    bunkerFlag = level;
    frameTimer = 0;
  }

  /**
   * Sets the cursor to an absolute position, recomputes aimPoint2 from assetLoader's velocity
   * vector for that point, and passes the cursor to the view camera.
   */
  private void setAimPoint(int x, int y) {
    aimCursor.x = x;
    aimCursor.y = y;
    aimPoint2.set(
        assetLoader.getVelocityVector(
            aimCursor.x, aimCursor.y));
    player.view.camera.setAim(
        aimCursor.x,
        aimCursor.y);
  }

  /**
   * Follows the same update path as setAimPoint, but with a relative shift of the cursor.
   */
  private void moveAim(int dx, int dy) {
    aimCursor.x += dx;
    // The vertical coordinate is left unchanged.
    aimCursor.y = aimCursor.y;
    aimPoint2.set(
        assetLoader.getVelocityVector(
            aimCursor.x, aimCursor.y));
    player.view.camera.setAim(
        aimCursor.x,
        aimCursor.y);
  }

  /**
   * Moves the ball by velocity times tick, shifted right by 8 bits; for example, velocity.x 512
   * with tick 3 gives 1536 >> 8 = 6. The y step is subtracted, so a positive velocity.y lowers the
   * ball, and upVelocity is then added back in fixed point. The result is true only when limit is
   * 1 and the surface was hit.
   */
  private boolean stepBall(IntVector3 velocity, int tick, int gravity, int upVelocity, int limit) {
    boolean hit = false;

    probe.x = velocity.x * tick;
    probe.z = velocity.z * tick;
    probe.y = velocity.y * tick;
    probe.x >>= 8;

    probe.y >>= 8;
    probe.z >>= 8;

    ballPosition.x += probe.x;
    ballPosition.z += probe.z;
    ballPosition.y -= probe.y;
    ballPosition.y += MathUtil.toFixed(upVelocity);
    ballPosition.z += MathUtil.toFixed(0);

    // Only limit 1 probes the surface. A non-zero surface whose height is more than 5 below the
    // ball's current height lifts the ball to that height plus 5 and reports a hit.
    if (limit == 1) {
      probe.x = MathUtil.toInt(ballPosition.x);
      probe.y = MathUtil.toInt(ballPosition.y);
      probe.z = MathUtil.toInt(ballPosition.z);
      cameraPath.probe.set(probe);
      player.view.pickPart(cameraPath);
      probe.set(cameraPath.probe);
      ballStateSink.update(cameraPath.hitInfo);

      byte cell = cameraPath.surface;
      if (probe.y > MathUtil.toInt(ballPosition.y) - 5
          && cell != 0) {
        ballPosition.y = MathUtil.toFixed(probe.y + 5);
        hit = true;
      }
    }

    // The camera follows the ball after every step, whether or not it hit anything.
    player.view.camera.setPosition(
        MathUtil.toScreen(ballPosition.x), MathUtil.toScreen(ballPosition.y), MathUtil.toScreen(ballPosition.z));
    return hit;
  }

  private void simulateLanding(byte initialCell) {
    byte curCell = initialCell;
    boolean onTerrain = false;

    // Subtraction binds tighter than the shift, so the difference is shifted right by 4 bits, not
    // just assetLoader.position.
    ballOffset.x = cameraPos.x - assetLoader.position.x >> 4;
    ballOffset.z = cameraPos.z - assetLoader.position.z >> 4;
    // Adding one keeps the divisor passed to ratio from being zero when the camera sits on the
    // asset position.
    int len = (MathUtil.sqrt(ballOffset.x * ballOffset.x + ballOffset.z * ballOffset.z) >> 4) + 1;

    projectedPoint.x = ratio(ballOffset.x, len, 8);
    projectedPoint.y = ratio(ballOffset.z, len, 8);

    backupPos.x = MathUtil.toInt(cameraPos.x);
    backupPos.y = MathUtil.toInt(cameraPos.y);
    backupPos.z = MathUtil.toInt(cameraPos.z);

    // If initialCell is neither 0 nor 9, the loop does not run at all and holePosition2 simply
    // becomes the camera position rounded to whole units. Otherwise each pass picks the surface at
    // backupPos. On a 0 or 9 cell the position moves back by three direction steps; on any other
    // cell it moves forward one step at a time until a 0 or 9 cell is found.
    while (!isAirTile(curCell) && onTerrain == false) {
      cameraPath.probe.set(backupPos);
      player.view.pickPart(cameraPath);
      backupPos.set(cameraPath.probe);
      ballStateSink.update(cameraPath.hitInfo);
      curCell = cameraPath.surface;

      if (!isAirTile(curCell)) {
        backupPos.x = backupPos.x - MathUtil.toInt(projectedPoint.x * 3);
        backupPos.z = backupPos.z - MathUtil.toInt(projectedPoint.y * 3);
      } else {
        while (curCell != 0 && curCell != 9) {
          cameraPath.probe.set(backupPos);
          player.view.pickPart(cameraPath);
          backupPos.set(cameraPath.probe);
          ballStateSink.update(cameraPath.hitInfo);
          curCell = cameraPath.surface;
          if (curCell != 0 && curCell != 9) {
            // The forward step is added in fixed point and converted back to whole units, so steps
            // shorter than one unit can be lost in the conversion.
            backupPos.x = MathUtil.toInt(MathUtil.toFixed(backupPos.x)
                + projectedPoint.x);
            backupPos.z = MathUtil.toInt(MathUtil.toFixed(backupPos.z)
                + projectedPoint.y);
          } else {
            onTerrain = true;
          }
        }
      }
    }
    // Saves the settled position in fixed point.
    holePosition2.x = MathUtil.toFixed(backupPos.x);
    holePosition2.y = MathUtil.toFixed(backupPos.y);
    holePosition2.z = MathUtil.toFixed(backupPos.z);
  }

  /**
   * Maps an accuracy percentage to a rating from -2 to 2 for the given mode.
   */
  private static int classifyShotPower(byte mode, int accuracy) {
    // The cut-offs depend on mode; for example, an accuracy of 60 rates 0 in modes 2 and 1 but 1
    // in mode 0. An accuracy above 100, or an unlisted mode, falls through to 0.
    switch (mode) {
      case 2:
        if (accuracy < 10)
          return -2;
        if (accuracy < 50)
          return -1;
        if (accuracy < 80)
          return 0;
        if (accuracy < 95)
          return 1;
        if (accuracy <= 100)
          return 2;
        break;
      case 1:
        if (accuracy < 5)
          return -2;
        if (accuracy < 35)
          return -1;
        if (accuracy < 70)
          return 0;
        if (accuracy < 90)
          return 1;
        if (accuracy <= 100)
          return 2;
        break;
      case 0:
        if (accuracy < 5)
          return -2;
        if (accuracy < 25)
          return -1;
        if (accuracy < 60)
          return 0;
        if (accuracy < 85)
          return 1;
        if (accuracy <= 100)
          return 2;
        break;
    }
    return 0;
  }

  public final void onTick(short dt) {
  }

  /**
   * name must not be null, because equals is called on it. "aim_bob" restarts two sequences, and
   * any name that isn't listed restarts defaultBobAnim.
   */
  public final void playAnimation(String name) {
    if (name.equals("aim_bob")) {
      aimBobAnim.restart();
      aimBob.restart();
    } else if (name.equals("flag_bob")) {
      animTimerC.restart();
    } else if (name.equals("up_bob")) {
      animTimerD.restart();
    } else if (name.equals("down_bob")) {
      animTimerE.restart();
    } else {
      defaultBobAnim.restart();
    }
  }
}
