/*
 * Draws the in-round golf HUD on a 180x320 screen and supplies offsets for shot physics. drawHud
 * builds the header (hole name with score, or hole number with par), then either a wind compass or
 * a distance-to-hole readout, then a tiled footer with the lie frame, club carry and a stroke or
 * shot counter. drawPowerMeter, drawDistances and drawConditions draw the other panels. All of
 * them fill the shared labelText and valueText buffers in turn. getWindOffset, getSideOffset and
 * getSlopeOffset return the same scratchPoint object, so each call overwrites the point returned
 * by the one before.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import unnamed.ControlEvent;
import unnamed.Course;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.MathUtil;
import unnamed.PagedText;
import unnamed.PathProbe;
import unnamed.RawImage;
import unnamed.ScrollState;
import unnamed.Tickable;

public final class CameraController implements Drawable, Tickable
{
    private static int minPitch = MathUtil.degrees(-10);
    public static final int LOW_OFFSET = MathUtil.toFixed(-4);
    /**
     * Divides before multiplying, so the quarter is truncated before it is scaled by three.
     */
    public static final int THREE_QUARTER_UNIT = MathUtil.toFixed(1) / 4 * 3;
    public static final int ONE_DEGREE = MathUtil.degrees(1);
    private static int maxPitch = MathUtil.degrees(25);
    /**
     * Each sprite strip holds frames side by side, so frame n starts at source x n * width.
     */
    private static int lieFrameWidth = 100;
    private static int stanceFrameWidth = 100;
    private static int compassFrameWidth = 100;
    private static int compassFrameHeight = 100;
    byte viewMode;
    private int tick;
    private boolean active;
    byte subMode;
    boolean dirty;
    private static long lastTime = 0L;
    private IntPoint2 targetPoint;
    private PathProbe pathProbe;
    private int lieFrameX;
    private int lieFrameY;
    private int stanceFrameX;
    private int stanceFrameY;
    private StringBuffer distanceText;
    /**
     * drawConditions writes text ids here for up to 32 flag bits, so the array needs at least 32
     * entries.
     */
    private short conditionIds[];
    /**
     * When true, drawConditions rebuilds conditionText and re-lays out conditionBox, then clears
     * this flag, so the text is rebuilt only when it changes.
     */
    private boolean conditionsChanged;
    private StringBuffer conditionText;
    public Mobile player;
    public KeyFactory ballState;
    public BallController assetLoader;
    private IntVector3 ballPosition;
    /**
     * x holds the aim angle. The compass compares it with windAngle, and alignAim changes it one
     * step at a time.
     */
    public final IntPoint2 aimCursor;
    public int powerLevel;
    public int bounceCounts;
    public int ballDist;
    public Course course;
    /**
     * Indexed by hole number minus one, so hole 1 reads entry 0.
     */
    public byte holePars[];
    public short heightMap[][];
    private PagedText smallText;
    private PagedText largeText;
    private PagedText conditionBox;
    private PagedText headerText;
    private ScrollState scrollState;
    private RawImage lieImage;
    private RawImage compassImage;
    private RawImage arrowImage;
    private RawImage headerImage;
    private static RawImage footerImage;
    private RawImage underlineImage;
    /**
     * Scratch buffers shared by every drawing method; each section clears both before appending,
     * so no text carries over between sections.
     */
    private StringBuffer labelText;
    private StringBuffer valueText;
    private int shotResult;
    private int windStrength;
    private int windAngle;
    public byte state;
    private byte pendingState;
    public byte clubIndex2;
    protected final IntVector3 holePosition;
    private byte headerPage;
    private String title;
    private int stateTimer;
    private int distanceWidth;
    private final IntVector3 ballCell;
    /**
     * Shared result object for the three offset getters and for alignAim's screen projection.
     */
    private final IntPoint2 scratchPoint;
    private RawImage statusBarImage;
    /**
     * Top limit that fitBox keeps every box below.
     */
    private int minBoxY;
    private RawImage powerFrameImage;
    private RawImage powerFillImage;
    private RawImage powerMarkerImage;
    private ControlEvent touchControl;
    private ControlEvent closeControl;

    /**
     * Chooses a lie frame from the ball's surface type and draws it centred on x 90, half of the
     * 180-pixel width, at y 295. The chosen source x is kept in lieFrameX.
     */
    private void drawLieIndicator(Graphics g)
    {
        int frameX = 0;
        // Types map to frames 0 to 5. For example, types 4, 7 and 13 give frame 4, so source x is
        // 100 << 2 = 400. Type 1 and any unlisted type both use frame 0.
        switch (assetLoader.surfaceType)
        {
        default:
            break;

        case 1:
            frameX = 0;
            break;

        case 2:
            frameX = lieFrameWidth;
            break;

        case 3:
            frameX = lieFrameWidth << 1;
            break;

        case 4:
        case 7:
        case 13:
            frameX = lieFrameWidth << 2;
            break;

        case 5:
        case 6:
        case 10:
            frameX = lieFrameWidth * 3;
            break;

        case 12:
            frameX = lieFrameWidth * 5;
            break;
        }
        lieFrameX = frameX;
        lieFrameY = 0;
        lieImage.drawRegion(g, 90 - lieFrameWidth / 2, 295, lieFrameWidth, lieImage.getHeight(), lieFrameX, 0);
    }

    /**
     * Saves the current colour and restores it at the end, so callers keep their own colour.
     */
    private void drawHud(Graphics g, boolean showHoleDistance)
    {
        int color = g.getColor();
        headerImage.draw(g, 0, 0, 20);
        // While the touch control is active, the header always shows page 0.
        if (touchControl.isActive())
            headerPage = 0;
        switch (headerPage)
        {
        default:
            break;

        case 0:
            // Club modes 1 and 5 show the hole's name and a score/par pair. Every other mode shows
            // the distance label with the current shot's distance string.
            switch (clubIndex2)
            {
            case 1:
            case 5:
                labelText.setLength(0);
                valueText.setLength(0);
                labelText.append(player.strings.get(player.courseData.holes[player.round.currHole].nameId));
                int score = player.courseData.getScore(player.round.playerIndex, player.round.currShot, player.round.currHole);
                int par = player.courseData.getParForHole(player.round.currHole);
                valueText.append(score).append('/').append(par);
                break;

            default:
                labelText.setLength(0);
                valueText.setLength(0);
                labelText.append(player.strings.get(121));
                valueText.append(player.round.sDistCurrShot);
                break;
            }
            break;

        case 1:
            labelText.setLength(0);
            valueText.setLength(0);
            labelText.append(player.strings.get(111)).append(" ").append(player.round.getHoleNumber());
            // holePars is indexed by hole number minus one. This matches the hole number shown in
            // the label.
            valueText.append(player.strings.get(110)).append(" ").append(holePars[player.round.getHoleNumber() - 1]);
            break;
        }
        StringBuffer holeSample = new StringBuffer(26);
        StringBuffer parSample = new StringBuffer(26);
        StringBuffer distanceSample = new StringBuffer(26);
        holeSample.append(player.strings.get(111)).append(" 00");
        parSample.append(player.strings.get(110)).append(" 0");
        distanceSample.append(player.strings.get(121)).append(" ");
        int widest = Math.max(smallText.stringWidth(holeSample), smallText.stringWidth(parSample));
        Math.max(smallText.stringWidth(distanceSample), widest);
        // The label starts at x 10 and the value at x 98. Both sit just above the header's
        // vertical centre, with different alignment flags.
        headerText.drawString(g, labelText, 10, headerImage.getHeight() / 2 - 2, 2560);
        headerText.drawString(g, valueText, 98, headerImage.getHeight() / 2 - 2, 8704);
        // Touch mode in states 14 and 23 to 25 forces the distance readout in place of the
        // compass.
        if (touchControl.isActive())
        {
            switch (state)
            {
            case 14:
            case 23:
            case 24:
            case 25:
                showHoleDistance = true;
                break;
            }
        }
        if (!showHoleDistance)
        {
            // Pick one of the eight compass frames for the wind direction relative to the aim
            int relativeAngle = aimCursor.x - windAngle;
            // The remainder keeps the sign of relativeAngle. The two branches below turn both
            // signs into one angle measured the same way round.
            int wrapped = relativeAngle % MathUtil.degrees(360);
            int frame = 0;
            if (wrapped > 0)
                frame = MathUtil.degrees(360) - Math.abs(wrapped);
            else
                frame = Math.abs(wrapped);
            // Adding 22 rounds to the nearest 45-degree sector. For example, a relative angle of
            // 90 gives 360 - 90 = 270, and (270 + 22) / 45 = 6. An angle of -340 gives 340, and
            // (340 + 22) / 45 = 8, which the next check wraps to frame 0.
            frame = (frame + MathUtil.degrees(22)) / MathUtil.degrees(45);
            if (frame > 7)
                frame = 0;
            // The wind strength is scaled by 3600, then converted with mode 3 into the round's
            // unit system.
            int windSpeed = windStrength * 3600;
            compassImage.drawRegion(g, 100, 0, compassFrameWidth, compassFrameHeight, frame * compassFrameWidth, 0);
            int shownSpeed = player.convertDistance(windSpeed, 3, player.round.unitSystem);
            labelText.setLength(0);
            labelText.append(shownSpeed).append(" ").append(Mobile.unitSuffix);
            smallText.stringWidth(labelText);
            // StringBuffer has no case conversion, so the text goes through a String to be
            // upper-cased.
            String upper = labelText.toString();
            labelText.setLength(0);
            labelText.append(upper.toUpperCase());
            // With a 100-pixel compass frame this is x 86, just right of the compass drawn at x
            // 100.
            largeText.drawString(g, labelText, (180 - compassFrameWidth) - 2 + 8, statusBarImage.getHeight() / 2 - 2, 8704);
        } else
        {
            // Shows the distance to the hole instead of wind. The ball position is converted to
            // units in ballCell so it can be looked up in the height field.
            int holeHeight = player.terrain.heightField.lookupUpHill(holePosition, holePosition);
            ballCell.x = MathUtil.toUnits(assetLoader.position.x);
            ballCell.y = MathUtil.toUnits(assetLoader.position.y);
            ballCell.z = MathUtil.toUnits(assetLoader.position.z);
            int heightDiff = holeHeight - player.terrain.heightField.lookupUpHill(ballCell, holePosition);
            player.convertDistance(heightDiff << 4, 2, 1);
            // The shown distance comes from bounceCounts, not from the height difference.
            int distance = player.convertDistance(MathUtil.scaleDistance(bounceCounts), 2, player.round.unitSystem);
            int absDistance = Math.abs(distance);
            int major = 0;
            int minor = 0;
            StringBuffer majorUnit = null;
            // Unit system 1 splits the distance by 100 and any other system by 36. For example,
            // 250 gives 2 and 50 under system 1, and 6 and 34 otherwise. Each part gets its own
            // unit string.
            if (player.round.unitSystem == 1)
            {
                majorUnit = player.strings.get(120);
                major = absDistance / 100;
                minor = absDistance % 100;
            } else
            {
                majorUnit = player.strings.get(119);
                major = absDistance / 36;
                minor = absDistance % 36;
            }
            labelText.setLength(0);
            valueText.setLength(0);
            labelText.append(major).append(majorUnit);
            valueText.append(minor).append(Mobile.unitSuffix);
            holeSample.setLength(0);
            holeSample.append("00").append(majorUnit).append(" 00").append(Mobile.unitSuffix);
            smallText.stringWidth(holeSample);
            smallText.stringWidth(labelText);
            smallText.stringWidth(valueText);
            String upper = labelText.toString();
            labelText.setLength(0);
            labelText.append(upper.toUpperCase());
            upper = valueText.toString();
            valueText.setLength(0);
            valueText.append(upper.toUpperCase());
            largeText.drawString(g, labelText, 130, statusBarImage.getHeight() / 2, 2560);
            // The minor part starts 2 pixels after the upper-cased major part, so it always
            // follows the label's real width.
            largeText.drawString(g, valueText, 130 + largeText.stringWidth(labelText) + 2, statusBarImage.getHeight() / 2, 2560);
        }
        // Tiles the footer across the 180-pixel width. The footer image must have a positive
        // width, or this loop never ends.
        for (int x = 0; x < 180; x += footerImage.getWidth())
            footerImage.draw(g, x, 320 - footerImage.getHeight(), 20);

        // Club mode 1 skips the whole lower section: the stance frame, lie, carry and counter.
        if (clubIndex2 != 1)
        {
            int frameX = 0;
            // Terrain types 0 to 2 use stance frame 0, types 3 to 12 use frame 1, type 13 uses
            // frame 2, and any other type uses 0.
            switch (ballState.getTerrainType())
            {
            case 0:
            case 1:
            case 2:
                frameX = 0;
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
                frameX = stanceFrameWidth;
                break;

            case 13:
                frameX = stanceFrameWidth << 1;
                break;
            }
            stanceFrameX = frameX;
            stanceFrameY = 0;
            if (!touchControl.isActive())
            {
                drawLieIndicator(g);
            }
            // States 4 and 7 leave out the carry and the counter text.
            if (state != 4 && state != 7)
            {
                int carry;
                // When the club reports no carry for ballDist, the value falls back to the scaled
                // bounce distance divided by 16.
                if ((carry = ballState.getClub().getCarry(ballDist)) == 0)
                    carry = MathUtil.scaleDistance(bounceCounts) >> 4;
                int shownCarry = player.convertDistance(carry, 0, player.round.unitSystem);
                labelText.setLength(0);
                valueText.setLength(0);
                labelText.append(player.strings.get(ballState.getClub().nameId)).append(" ");
                valueText.append(shownCarry).append(Mobile.unitSuffix);
                if (!touchControl.isActive())
                {
                    String upper = labelText.toString();
                    labelText.setLength(0);
                    labelText.append(upper.toUpperCase());
                    upper = valueText.toString();
                    valueText.setLength(0);
                    valueText.append(upper.toUpperCase());
                    largeText.drawString(g, labelText, 2, 275, 2560);
                    largeText.drawString(g, valueText, 4 + largeText.stringWidth(labelText), 275, 2560);
                }
                labelText.setLength(0);
                valueText.setLength(0);
                // The default mode shows the stroke number: strokes on this hole plus one, or with
                // no offset in states 26 to 28. Modes 1 and 5 show the shot count or the next shot
                // against the hole's target, capped at the target. For example, 4 shots with a
                // target of 3 shows 3/3.
                switch (clubIndex2)
                {
                default:
                    labelText.append(player.strings.get(115)).append(" ");
                    int strokeOffset = 1;
                    if (state == 26 || state == 27 || state == 28)
                        strokeOffset = 0;
                    valueText.append(player.round.getStrokes(player.round.getHoleNumber()) + strokeOffset);
                    break;

                case 1:
                    int shots = player.round.getShotCount();
                    byte target = player.courseData.holes[player.round.currHole].targetCount;
                    if (shots > target)
                        shots = target;
                    labelText.append(player.strings.get(293));
                    valueText.append(shots).append('/').append(target);
                    break;

                case 5:
                    int nextShot = player.round.getShotCount() + 1;
                    byte limit = player.courseData.holes[player.round.currHole].targetCount;
                    if (nextShot > limit)
                        nextShot = limit;
                    labelText.append(player.strings.get(126));
                    valueText.append(nextShot).append('/').append(limit);
                    break;
                }
                if (!touchControl.isActive())
                {
                    String upper = labelText.toString();
                    labelText.setLength(0);
                    labelText.append(upper.toUpperCase());
                    upper = valueText.toString();
                    valueText.setLength(0);
                    valueText.append(upper.toUpperCase());
                    // The value is right-aligned at x 178 and the label right-aligned 2 pixels to
                    // its left, so the pair hugs the right edge.
                    largeText.drawString(g, valueText, 178, 275, 8704);
                    largeText.drawString(g, labelText, 176 - largeText.stringWidth(valueText), 275, 8704);
                }
            }
        }
        // States 5, 8, 6 and 9 all draw the same soft keys.
        switch (state)
        {
        case 5:
        case 8:
            player.drawSoftKeys(g, -1, -1, true);
            break;

        case 6:
        case 9:
            player.drawSoftKeys(g, -1, -1, true);
            break;
        }
        g.setColor(color);
    }

    /**
     * The fill and marker are placed as if the meter is 100 pixels tall, with the top at y 100.
     */
    private void drawPowerMeter(Graphics g)
    {
        powerFrameImage.draw(g, 11, 100);
        // Round to the nearest multiple of five
        int fill = (ballState.powerPercent + 2) / 5 * 5;
        // Draws only the bottom fill rows, from source y 100 - fill, so the bar grows upward from
        // the bottom.
        powerFillImage.drawRegion(g, 11, 100 + (100 - fill), powerFillImage.getWidth(), fill, 0, 100 - fill);
        // powerLevel is rounded the same way, and the marker is drawn at 99 - marker within the
        // meter.
        int marker = (powerLevel + 2) / 5 * 5;
        powerMarkerImage.draw(g, 11, 100 + (99 - marker), 6);
        StringBuffer p = new StringBuffer(26);
        p.append(ballState.powerPercent).append("%");
        int textX = 11 + (powerFrameImage.getWidth() - smallText.stringWidth(p)) / 2;
        // The percentage is centred on the frame's width and on the meter's top edge.
        int textY = 100 - smallText.stringHeight(p) / 2;
        smallText.drawString(g, p, textX, textY, 2560);
    }

    private void drawDistances(Graphics g, int offsetX, int firstDistance, int secondDistance)
    {
        int first = player.convertDistance(firstDistance, 0, player.round.unitSystem);
        distanceText.setLength(0);
        distanceText.append(first).append(Mobile.unitSuffix);
        int firstWidth = smallText.stringWidth(distanceText);
        int second = player.convertDistance(secondDistance, 0, player.round.unitSystem);
        distanceText.setLength(0);
        distanceText.append(second).append(Mobile.unitSuffix);
        int secondWidth = smallText.stringWidth(distanceText);
        if (firstWidth > secondWidth)
        {
            distanceWidth = firstWidth;
            int shift = firstWidth - secondWidth;
            labelText.setLength(0);
            player.convertDistance(firstDistance, 0, player.round.unitSystem);
            labelText.append(first).append(Mobile.unitSuffix);
            arrowImage.drawRegion(g, offsetX + 180, 222, 16, arrowImage.getHeight(), 0, 0);
            smallText.drawString(g, labelText, offsetX + 180 + 16, 220, 0);
            // The underline sits one line height plus 2 below the first line, and the second line
            // starts 4 pixels below that.
            int y = 220 + (smallText.getLineHeight() + 2);
            underlineImage.draw(g, offsetX + 180, y);
            y += 4;
            player.convertDistance(secondDistance, 0, player.round.unitSystem);
            labelText.setLength(0);
            labelText.append(second).append(Mobile.unitSuffix);
            arrowImage.drawRegion(g, offsetX + 180 + shift, y + 3, 16, arrowImage.getHeight(), 16, 0);
            smallText.drawString(g, labelText, offsetX + 180 + 16 + shift, y, 0);
            int underlineY = y + (smallText.getLineHeight() + 2);
            underlineImage.draw(g, offsetX + 180 + shift, underlineY);
        } else
        {
            distanceWidth = secondWidth;
            int shift = secondWidth - firstWidth;
            labelText.setLength(0);
            player.convertDistance(firstDistance, 0, player.round.unitSystem);
            labelText.append(first).append(Mobile.unitSuffix);
            arrowImage.drawRegion(g, offsetX + 180 + shift, 222, 16, arrowImage.getHeight(), 0, 0);
            smallText.drawString(g, labelText, offsetX + 180 + 16 + shift, 220, 0);
            int y = 220 + (smallText.getLineHeight() + 2);
            underlineImage.draw(g, offsetX + 180 + shift, y);
            y += 4;
            labelText.setLength(0);
            player.convertDistance(secondDistance, 0, player.round.unitSystem);
            labelText.append(second).append(Mobile.unitSuffix);
            arrowImage.drawRegion(g, offsetX + 180, y + 3, 16, arrowImage.getHeight(), 16, 0);
            smallText.drawString(g, labelText, offsetX + 180 + 16, y, 0);
            int underlineY = y + (smallText.getLineHeight() + 2);
            underlineImage.draw(g, offsetX + 180, underlineY);
        }
    }

    /**
     * Lists every set bit of the round's condition flags as a text id, then draws a centred box
     * with a title, the shot distance and the scrollable list.
     */
    private void drawConditions(Mobile mobile, Graphics g)
    {
        int count = 0;
        for (int bit = 0; bit < 32; bit++)
        {
            // Clearing index bit never erases a stored id. Ids are written only at indices below
            // count, and count is at most bit at this point.
            conditionIds[bit] = 0;
            int flag = mobile.round.conditionFlags & 1 << bit;
            if (flag != 0)
            {
                int textId = 0;
                // flag has a single bit set, so it matches one case. Bits 17 to 31 match none and
                // store id 0.
                switch (flag)
                {
                case 1:
                    textId = 150;
                    break;

                case 2:
                    textId = 161;
                    break;

                case 4:
                    textId = 163;
                    break;

                case 8:
                    textId = 151;
                    break;

                case 16:
                    textId = 152;
                    break;

                case 32:
                    textId = 153;
                    break;

                case 64:
                    textId = 154;
                    break;

                case 128:
                    textId = 155;
                    break;

                case 256:
                    textId = 156;
                    break;

                case 512:
                    textId = 157;
                    break;

                case 1024:
                    textId = 158;
                    break;

                case 2048:
                    textId = 159;
                    break;

                case 4096:
                    textId = 164;
                    break;

                case 8192:
                    textId = 162;
                    break;

                case 16384:
                    textId = 160;
                    break;

                case 32768:
                    textId = 165;
                    break;

                case 65536:
                    textId = 166;
                    break;
                }
                conditionIds[count++] = (short)textId;
            }
        }

        // The list height is clamped to 2 to 10 lines, plus 3 lines for the title and distance.
        // For example, no conditions gives 5 font heights, and 12 conditions gives 13.
        int lines = Math.max(2, Math.min(10, count));
        int boxHeight = (lines + 3) * conditionBox.getFontHeight();
        mobile.backdrop.paint(g, 0);
        MessageBox.drawBox(g, 3, 160 - (boxHeight >> 1) - 3, 174, boxHeight, 1, (smallText.getFontHeight() << 1) + 3);
        int y = 160 - (boxHeight >> 1);
        int width = 180;
        // Visible scroll arrows narrow the usable width, and the text is centred on the narrowed
        // width.
        if (count > 0)
        {
            if (smallText.canScrollUp())
                width = 180 - player.menu.arrows.drawUp(g, 179, y + smallText.getFontHeight() + 2) - 2;
            if (smallText.canScrollDown())
                width = 180 - player.menu.arrows.drawDown(g, y - 3, boxHeight, 179) - 2;
        }
        smallText.drawString(g, player.strings.get(286), width >> 1, y, 4096);
        y += smallText.getFontHeight();
        labelText.setLength(0);
        labelText.append(player.strings.get(121)).append(": ").append(mobile.round.sDistCurrShot);
        smallText.drawString(g, labelText, width >> 1, y, 4096);
        y += smallText.getLineHeight() + 6;
        if (conditionsChanged)
        {
            conditionsChanged = false;
            conditionText.setLength(0);
            // Each entry is a condition name followed by text 287. Entries are joined by '~', with
            // none after the last.
            for (int i = 0; i < count; i++)
            {
                conditionText.append(player.strings.get(conditionIds[i])).append(" ");
                conditionText.append(player.strings.get(287));
                if (i < count - 1)
                    conditionText.append('~');
            }

            // The text is laid out 20 pixels narrower than the box it is painted in below.
            conditionBox.select();
            conditionBox.setSize(width - 20, boxHeight - (smallText.getFontHeight() << 1));
            conditionBox.setText(conditionText);
            conditionBox.deselect();
        }
        conditionBox.select();
        conditionBox.setSize(width, boxHeight - (smallText.getFontHeight() << 1));
        conditionBox.paint(g, width >> 1, y, 4352);
        conditionBox.deselect();
        // Turns off the close control before drawing the soft keys for this screen.
        closeControl.setActive(false);
        player.drawSoftKeys(g, 19, -1, false);
    }

    private void applyAccuracy(Mobile mobile, byte row, byte lie)
    {
        // The % keeps the sign of the random value.
        int roll = MathUtil.random(course) % 100;
        int offset = skillOffset(mobile.round.skill, roll);
        // The base accuracy for the lie replaces the old entry before the skill offset is added,
        // so repeated calls do not stack offsets.
        mobile.round.accuracyTable[row][lie] = mobile.clubStats.getAccuracyForLie(lie);
        mobile.round.accuracyTable[row][lie] += offset;
    }

    public final int getShotResult()
    {
        return shotResult;
    }

    public final IntPoint2 getWindOffset()
    {
        // Terrain types 0 to 2 scale wind by 51, types 3 to 9 by 41 and types 10 to 12 by 31. Any
        // other type gives factor 0, and so a zero offset.
        int factor = 0;
        switch (ballState.getTerrainType())
        {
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
        // Negated, so the offset points opposite the wind angle's cosine and sine direction.
        scratchPoint.x = -(MathUtil.cos(windAngle) * MathUtil.magnitude(windStrength)) * factor;
        scratchPoint.y = -(MathUtil.sin(windAngle) * MathUtil.magnitude(windStrength)) * factor;
        return scratchPoint;
    }

    /**
     * Side 1 offsets 90 degrees one way from the ball's heading and side 2 the other way, each
     * scaled by 350. Any other side returns (0, 0).
     */
    public final IntPoint2 getSideOffset(byte side)
    {
        scratchPoint.x = 0;
        scratchPoint.y = 0;
        switch (side)
        {
        default:
            break;

        case 1:
            scratchPoint.x = MathUtil.cos(ballState.heading + MathUtil.degrees(-90)) * 350;
            scratchPoint.y = MathUtil.sin(ballState.heading + MathUtil.degrees(-90)) * 350;
            break;

        case 2:
            scratchPoint.x = MathUtil.cos(ballState.heading + MathUtil.degrees(90)) * 350;
            scratchPoint.y = MathUtil.sin(ballState.heading + MathUtil.degrees(90)) * 350;
            break;
        }
        return scratchPoint;
    }

    public final IntPoint2 getSlopeOffset(IntVector3 slope, IntPoint2 offset)
    {
        // Multiplication binds before the shift. For example, slope.x 1 with offset.x 0 gives 16,
        // then -24000 >> 11 = -12, because an arithmetic shift rounds down.
        scratchPoint.x = -1500 * ((slope.x << 4) + (offset.x >> 8)) >> 11;
        scratchPoint.y = -1500 * ((slope.z << 4) + (offset.y >> 8)) >> 11;
        return scratchPoint;
    }

    public final int getState()
    {
        return state;
    }

    public final int getClubIndex()
    {
        return clubIndex2;
    }

    public final void setPendingState(byte pendingState)
    {
        this.pendingState = pendingState;
        // Restarts the timer so it counts from the new pending state.
        stateTimer = 0;
    }

    public final void setClubIndex(byte clubIndex2)
    {
        this.clubIndex2 = clubIndex2;
    }

    public final IntVector3 getHolePosition()
    {
        return holePosition;
    }

    // Nudges the aim until the target projects near the screen centre column
    private int alignAim(Mobile mobile, IntVector3 target)
    {
        // At most 15 steps. Each step moves aimCursor.x by one toward the projected target and
        // stops once the target lands on screen x 89 to 91.
        int tries = 15;
        do
        {
            mobile.terrain.toScreen(target, scratchPoint);
            if (scratchPoint.x > 91)
                aimCursor.x++;
            else
            if (scratchPoint.x < 89)
                aimCursor.x--;
            else
                break;
            // Re-applies the changed cursor before the target is projected again.
            setAimPoint(aimCursor.x, aimCursor.y);
        } while (--tries > 0);
        return aimCursor.x;
    }

    private static void resetClip(Graphics g)
    {
        // Restores the clip to the full 180x320 screen.
        g.setClip(0, 0, 180, 320);
    }

    /**
     * Grows the box to the minimum size, keeping it centred, then clamps it to the screen. Left is
     * clamped to 0 and top to minBoxY. Right and bottom are pulled in so the box ends one pixel
     * inside, for example x 170 with width 20 becomes x 159. The bottom clamp runs after the top
     * clamp, so it decides the final y.
     */
    private void fitBox(ControlEvent box, int minWidth, int minHeight)
    {
        int x = box.x;
        int y = box.y;
        int width = box.width;
        int height = box.height;
        if (width < minWidth)
        {
            x -= (minWidth - width) / 2;
            width = minWidth;
        }
        if (height < minHeight)
        {
            y -= (minHeight - height) / 2;
            height = minHeight;
        }
        if (x < 0)
            x = 0;
        if (y < minBoxY)
            y = minBoxY;
        if (x + width > 180)
            x = 180 - width - 1;
        if (y + height > 320)
            y = 320 - height - 1;
        box.setBounds(x, y, width, height);
    }

}
