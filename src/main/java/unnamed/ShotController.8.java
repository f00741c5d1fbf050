package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

public final class ShotController implements Drawable, Drawable2 {

    public static final int MAX_ANGLE = FixedMath.toFixed(-4);
    /**
     * The division by 4 happens before the multiply by 3, so any remainder of that division is
     * dropped.
     */
    public static final int HUD_SPACING = FixedMath.toFixed(1) / 4 * 3;
    public static final int unitScale = FixedMath.toFixed2(1);
    private static int labelBaseY = FixedMath.toFixed(-4);
    private static int greenStep = FixedMath.toFixed2(25);
    /**
     * 'd' is the char literal 100, used as a frame width and height.
     */
    private static int ballLieWidth = 'd';
    private static int clubsWidth = 'd';
    private static int buttonWidth = 'd';
    private static int buttonHeight = 'd';

    byte aimLevel;
    private int aimX;
    private int aimY;
    byte aimDirection;
    boolean dirty;
    private boolean aiming;
    private ActionLog camPoseA = new ActionLog();
    private ActionLog camPoseB = new ActionLog();
    private boolean dirty3 = false;
    private int topOffset;
    private int flagTimer;
    private StringBuffer messageBuffer = new StringBuffer(64);
    private short[] animFrames = new short[32];
    private boolean isShotRecorded = false;
    private StringBuffer clubList = new StringBuffer(200);
    public Mobile player;
    public IronConfig hud;
    public ShotController2 course;

    public final Point aimVector = new Point();
    private Vector3 holePos = new Vector3();
    public final Vector3 ballPos = new Vector3();
    public int ballSpinRate;
    public int distanceToPin;

    private int aimAngle;
    public int aimHeight;
    public LcgSeed arrowSprite = new LcgSeed();
    public byte[] bytesState = new byte[18];
    private BitmapTextRenderer smallFont;
    private BitmapTextRenderer fillSprite;
    private BitmapTextRenderer arrowsSprite;
    private BitmapTextRenderer flagSprite;
    private DialogView aimBob;
    private ImageFrame ballLieImage;
    private ImageFrame clubsImage;
    private ImageFrame distanceBar;
    private ImageFrame arrowIcon;
    private ImageFrame dividerImage;
    public static ImageFrame divider;
    private ImageFrame feedLineImage;
    private SpriteHolder percentScroll;
    private SpriteHolder swingFill;
    private SpriteHolder meterScroll;
    private StringBuffer distanceBuffer = new StringBuffer(26);
    /**
     * right-side reusable string buffer
     */
    private StringBuffer line2 = new StringBuffer(26);

    private int stanceIndex;
    private int aimAngleTarget;
    private int aimAngle2;

    private byte shotType;
    private byte mode;
    public byte phase;
    protected final Vector3 aimPoint = new Vector3();
    private byte animIndex;
    private byte activeState;
    private int modeTicks;
    private int maxClubRange;
    private final Vector3 courseOffset = new Vector3();
    private final Point tmpPoint = new Point();

    private int cooldownTicks;

    private void drawHud(Graphics graphics, boolean showDistance) {
        // Returns before any clipping, so in this case the clip is left as the caller set it.
        if (activeState == 0 && Mobile.getSettings().hudMode == 0) {
            return;
        }

        clipHud(graphics);
        int color = graphics.getColor();

        dividerImage.drawAligned(graphics, 0, 0, ('\u0014'));

        // animIndex values other than 0 and 1 leave both buffers holding the previous call's text.
        switch (animIndex) {
            case 0:
                switch (phase) {
                    case 5:
                    case 1:
                        distanceBuffer.setLength(0);
                        line2.setLength(0);
                        distanceBuffer.append(player.stringTable.strings[player.courseTable.courses[player.round.courseIndex].nameId]);
                        int a1 = player.courseTable.holeNumber((int) player.round.roundIndex, (int) player.round.holeIndex, (int) player.round.courseIndex);
                        int a2 = player.courseTable.holeCount((int) player.round.courseIndex);
                        line2.append(a1).append('/').append(a2);
                        break;

                    default:
                        distanceBuffer.setLength(0);
                        line2.setLength(0);
                        distanceBuffer.append(player.stringTable.strings[121]);
                        line2.append(player.round.score);
                        break;
                }
                break;

            case 1:
                distanceBuffer.setLength(0);
                line2.setLength(0);
                distanceBuffer.append(player.stringTable.strings[111]).append(" ").append(player.round.getCurrentHole());
                // bytesState holds 18 entries indexed by hole minus one, so getCurrentHole() must
                // be 1 to 18.
                line2.append(player.stringTable.strings[110]).append(" ").append(bytesState[player.round.getCurrentHole() - 1]);
                break;
        }

        flagSprite.drawText(graphics, distanceBuffer, 4, dividerImage.height / 2 - flagSprite.lineSpacing / 4 + 1, 2560);
        flagSprite.drawText(graphics, line2, 144, dividerImage.height / 2 - flagSprite.lineSpacing / 4 + 1, 8704);

        if (!showDistance) {
            int angle = aimVector.x - aimAngle2;
            // Java % keeps the dividend's sign, so wrapped lies strictly between -360 and 360
            // degrees and needs the two branches below.
            int wrapped = angle % FixedMath.toFixed2(360);
            int step;
            // pick one of eight 45-degree direction frames
            if (wrapped > 0) {
                // Adding 22 rounds to the nearest 45-degree sector. For +90 degrees: (360 - 90 +
                // 22) / 45 = 6. For -90 degrees the other branch gives (90 + 22) / 45 = 2.
                step = (FixedMath.toFixed2(360) - Math.abs(wrapped) + FixedMath.toFixed2(22)) / FixedMath.toFixed2(45);
            } else {
                step = (Math.abs(wrapped) + FixedMath.toFixed2(22)) / FixedMath.toFixed2(45);
            }
            // A positive angle of 22 or less reaches 340 or more and gives 8, which wraps back to
            // frame 0.
            if (step > 7) {
                step = 0;
            }

            int scaled = 3600 * aimAngleTarget;
            distanceBar.drawClipped(graphics, 154, 0, buttonWidth, buttonHeight, step * buttonWidth, 0);

            int value = player.convertDistance(scaled, 3, player.round.unitSystem);

            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append(value).append(" ").append(Mobile.distanceUnit);
            String text = this.distanceBuffer.toString();
            this.distanceBuffer.setLength(0);
            // StringBuffer has no toUpperCase, so the text goes through a temporary String.
            this.distanceBuffer.append(text.toUpperCase());

            fillSprite.drawText(graphics, distanceBuffer, 154 + buttonWidth + 10, dividerImage.height / 2 - flagSprite.lineSpacing / 4 + 1, 2560);
        } else {
            int a1 = player.camera.terrain.measure(this.aimPoint, this.aimPoint);
            courseOffset.x = FixedMath.fromFixed(course.pinPosition.x);
            courseOffset.y = FixedMath.fromFixed(course.pinPosition.y);
            courseOffset.z = FixedMath.fromFixed(course.pinPosition.z);
            int delta = a1 - this.player.camera.terrain.measure(this.courseOffset, this.aimPoint);
            player.convertDistance(delta << 4, 2, 1); // temp result (unused)

            int abs = Math.abs(player.convertDistance(FixedMath.sqrt256(this.distanceToPin), 2, player.round.unitSystem));

            int i1, i2;
            StringBuffer buffer;
            // Splits the value into a whole and a remainder part: 100 per whole unit in unit
            // system 1, otherwise 36. For example, 250 with system 1 shows 2 and 50.
            if (player.round.unitSystem == 1) {
                buffer = player.stringTable.strings[120];
                i1 = abs / 100;
                i2 = abs % 100;
            } else {
                buffer = player.stringTable.strings[119];
                i1 = abs / 36;
                i2 = abs % 36;
            }

            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append(i1).append(buffer).append(" ").append(i2).append(Mobile.distanceUnit);
            String str = this.distanceBuffer.toString();
            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append(str.toUpperCase());

            this.fillSprite.drawText(graphics, this.distanceBuffer, 234, this.dividerImage.height / 2 - this.flagSprite.lineSpacing / 4 + 1, 8704);
        }

        // The divider is tiled across the 240-wide screen; its width must be positive or this loop
        // never ends.
        for (int i = 0; i < 240; i += this.divider.width) {
            this.divider.drawAligned(graphics, i, 260 - this.divider.height, 20);
        }
        if (phase != 1) {
            int state = hud.getLevel();
            ShotController self = this;
            int w = 0;
            // The level picks a frame in clubsImage: 0 to 2 use frame 0, 3 to 12 use frame 1, and
            // 13 uses frame 2. Any other level also uses frame 0.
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
            // The lie picks a frame offset in ballLieImage. Lie 1 and every unlisted lie use frame
            // 0.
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
            int textY = (224 - 4) + this.fillSprite.maxHeight;
            int textX = (240 - ShotController.clubsWidth) / 2;
            int a1, a2;

            // A club distance of 0 falls back to a value derived from distanceToPin.
            if ((a1 = this.hud.getClub().getDistance(this.aimHeight)) == 0) {
                a1 = FixedMath.sqrt256(this.distanceToPin) >> 4;
            }
            a2 = this.player.convertDistance(a1, 0, this.player.round.unitSystem);
            this.distanceBuffer.setLength(0);
            this.line2.setLength(0);

            distanceBuffer.append(player.stringTable.strings[hud.getClub().nameId]).append(" ");
            line2.append(a2).append(Mobile.distanceUnit);

            // The scrolling name is limited to the space left of the right-aligned value, with a
            // pixel kept on each side.
            camPoseA.setWidth((textX - 1 - fillSprite.measureChars(line2.toString().toCharArray(), 0)) - 1);
            camPoseA.setSpeed(1);
            camPoseA.draw(graphics, fillSprite, distanceBuffer, 1, textY, 2560);
            fillSprite.drawText(graphics, line2, textX, textY, 8704);

            int rightX = (240 + ShotController.clubsWidth) / 2;
            this.distanceBuffer.setLength(0);
            this.line2.setLength(0);
            switch (phase) {
                case 1:
                    this.distanceBuffer.append(this.player.stringTable.strings[293]);
                    this.line2.append(this.player.round.getAttempt()).append('/').append(this.player.courseTable.courses[this.player.round.courseIndex].total);
                    break;
                case 5:
                    this.distanceBuffer.append(this.player.stringTable.strings[126]);
                    // Phase 5 shows the attempt plus one; phase 1 shows it unchanged.
                    this.line2.append(this.player.round.getAttempt() + 1).append('/').append(this.player.courseTable.courses[this.player.round.courseIndex].total);
                    break;

                default:
                    this.distanceBuffer.append(this.player.stringTable.strings[115]).append(" ");
                    // Shot types 26 to 28 show the hole's stroke count as is; all others show it
                    // plus one.
                    int extra = this.shotType != 26 && this.shotType != 27 && this.shotType != 28 ? 1 : 0;
                    this.line2.append(this.player.round.getStrokes(this.player.round.getCurrentHole()) + extra);
                    break;
            }
            this.camPoseB.setWidth(240 - rightX - 1 - this.fillSprite.measureChars(this.line2.toString().toCharArray(), 0) - 1);
            this.camPoseB.setSpeed(1);
            this.camPoseB.draw(graphics, this.fillSprite, this.distanceBuffer, rightX, textY, 2560);
            this.fillSprite.drawText(graphics, this.line2, 239, textY, 8704);
        }

        switch (shotType) {
            case 5:
            case 8:
                // Soft keys are drawn only for shot types 5, 6, 8 and 9.
                player.drawSoftKeys(graphics, player.stringTable.strings[82], player.stringTable.strings[16], true);
                break;

            case 6:
            case 9:
                player.drawSoftKeys(graphics, player.stringTable.strings[83], player.stringTable.strings[16], true);
                break;
            default:
                break;
        }
        // Only the colour is restored. The clip is always left at the clipFull band, not at the
        // caller's clip.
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

        // Rounds power to the nearest multiple of 5, halves going up. 47 gives 45 and draws 9 fill
        // frames; 48 gives 50 and draws 10. A power of -3 or less draws none.
        int steps = (hud.power + 2) / 5 * 5;
        for (int s = 0; s < steps; s += 5) {
            swingFill.paintFrame(graphics, px, py, s / 5, 0, 12);
        }

        // Spin is rounded the same way, then turned into a zero-based frame. 23 gives 25, so frame
        // 4. The clamp maps spin 0 (which gives -1) to frame 0 and caps large values at the last
        // frame.
        int lastStep = ((ballSpinRate + 2) / 5 * 5) / 5 - 1;
        SpriteHolder meter = meterScroll;
        lastStep = Math.max(Math.min(lastStep, meter.sheet.frameCount - 1), 0);
        meterScroll.paintFrame(graphics, px, py, lastStep, 0, 12);

        StringBuffer buffer;
        (buffer = new StringBuffer(26)).append(hud.power).append("%");

        SpriteHolder pct;
        // Text starts 8 past the percent sprite, using the image size if one is loaded and
        // frameSize otherwise.
        int textX = px + ((pct = percentScroll).image != null ? pct.image.width : (int) pct.frameSize.width) + 8;
        int textY = (pct.image != null ? pct.image.height : (int) pct.frameSize.height);
        smallFont.drawText(graphics, buffer, textX, py - textY - 8, 2560);
    }

    // draws two distances, right-aligned against each other
    private void drawDistanceCompare(Graphics graphics, int x, int y, int y2) {
        int valueA = player.convertDistance(y, 0, player.round.unitSystem);
        messageBuffer.setLength(0);
        messageBuffer.append(valueA).append(Mobile.distanceUnit);
        int widthA = smallFont.measureBuffer(messageBuffer);

        int valueB = player.convertDistance(y2, 0, player.round.unitSystem);
        messageBuffer.setLength(0);
        messageBuffer.append(valueB).append(Mobile.distanceUnit);
        int widthB = smallFont.measureBuffer(messageBuffer);

        // The wider text sets maxClubRange. The narrower row is moved right by the width gap so
        // both right edges line up. With widths 40 and 30, row B starts 10 further right. Arrow
        // frame source x is 0 for A and 16 for B.
        if (widthA > widthB) {
            maxClubRange = widthA;
            int gap = widthA - widthB;

            // draw distance A (longer case)
            distanceBuffer.setLength(0);
            player.convertDistance(y, 0, player.round.unitSystem);
            distanceBuffer.append(valueA).append(Mobile.distanceUnit);
            arrowIcon.drawClipped(graphics, x + 240, 162, 16, arrowIcon.height, 0, 0);
            smallFont.drawText(graphics, distanceBuffer, x + 240 + 16, 160, 0);
            int rowY = 160 + (smallFont.maxHeight + 2);
            feedLineImage.draw(graphics, x + 240, rowY);

            // draw distance B (shifted by the gap)
            rowY += 4;
            player.convertDistance(y2, 0, player.round.unitSystem);
            distanceBuffer.setLength(0);
            distanceBuffer.append(valueB).append(Mobile.distanceUnit);
            arrowIcon.drawClipped(graphics, x + 240 + gap, rowY + 3, 16, arrowIcon.height, 16, 0);
            smallFont.drawText(graphics, distanceBuffer, x + 240 + 16 + gap, rowY, 0);
            int rowY2 = rowY + (smallFont.maxHeight + 2);
            feedLineImage.draw(graphics, x + 240 + gap, rowY2);

        } else {
            maxClubRange = widthB;
            int gap = widthB - widthA;

            // draw distance A (shorter case)
            distanceBuffer.setLength(0);
            player.convertDistance(y, 0, player.round.unitSystem);
            distanceBuffer.append(valueA).append(Mobile.distanceUnit);
            arrowIcon.drawClipped(graphics, x + 240 + gap, 162, 16, arrowIcon.height, 0, 0);
            smallFont.drawText(graphics, distanceBuffer, x + 240 + 16 + gap, 160, 0);
            int rowY = 160 + (smallFont.maxHeight + 2);
            feedLineImage.draw(graphics, x + 240 + gap, rowY);

            // draw distance B
            rowY += 4;
            distanceBuffer.setLength(0);
            player.convertDistance(y2, 0, player.round.unitSystem);
            distanceBuffer.append(valueB).append(Mobile.distanceUnit);
            arrowIcon.drawClipped(graphics, x + 240, rowY + 3, 16, arrowIcon.height, 16, 0);
            smallFont.drawText(graphics, distanceBuffer, x + 240 + 16, rowY, 0);
            int rowY2 = rowY + (smallFont.maxHeight + 2);
            feedLineImage.draw(graphics, x + 240, rowY2);
        }
    }

    /**
     * Bits are scanned from 0 upward, so ids keep bit order. Slot bit is cleared before slot count
     * is written; count never exceeds bit, so later clears only touch slots above every stored
     * entry. At most 32 entries fit animFrames; bits 17 to 31 store id 0.
     */
    private void drawClubList(Mobile mobile, Graphics graphics) {
        int count = 0;

        // collect a string id for every flag bit that is set
        for (int bit = 0; bit < 32; bit++) {
            animFrames[bit] = 0;
            int flag;
            if ((flag = mobile.round.flags & 1 << bit) != 0) {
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

        // Visible rows are clamped to 2..10 plus 3 rows for title and score. 5 entries give 8
        // lines, and no entries still give 5.
        int listHeight = (Math.max(2, Math.min(10, count)) + 3) * arrowsSprite.lineSpacing;
        mobile.backdrop.paint(graphics);
        // The panel is centred vertically on y 130.
        InfoPanel.drawPanel(graphics, 3, 130 - (listHeight >> 1) - 3, 234, listHeight, 1, (smallFont.lineSpacing << 1) + 3);
        int top = 130 - (listHeight >> 1);
        int textX = 240;
        if (count > 0) {
            BitmapTextRenderer font = this.smallFont;
            // Arrows follow smallFont's scroll state. Each arrow drawn narrows textX by its width
            // plus 2.
            if ((font.scrollOffset == 0 ? 0 : 1) != 0) {
                textX = 240 - this.player.ui.scrollBar.drawUpArrow(graphics, top + this.smallFont.lineSpacing + 2) - 2;
            }
            BitmapTextRenderer font2;
            if (((font2 = this.smallFont).scrollOffset + font2.visibleLines != font2.totalLines ? 1 : 0) != 0) {
                textX = 240 - this.player.ui.scrollBar.drawDownArrow(graphics, top - 3, listHeight) - 2;
            }
        }
        this.smallFont.drawText(graphics, this.player.stringTable.strings[286], textX >> 1, top, 4096);
        int nameY = top + this.smallFont.lineSpacing;
        this.distanceBuffer.setLength(0);
        this.distanceBuffer.append(this.player.stringTable.strings[121]).append(": ").append(mobile.round.score);
        this.smallFont.drawText(graphics, this.distanceBuffer, textX >> 1, nameY, 4096);
        int listY = nameY + (this.smallFont.maxHeight + 6);
        // The list is wrapped again only when isShotRecorded is set. Clearing it lets later frames
        // reuse the wrapped text. Entries are joined by '~', with none after the last.
        if (this.isShotRecorded) {
            this.isShotRecorded = false;
            this.clubList.setLength(0);
            for (int k = 0; k < count; k++) {
                StringBuffer list = this.clubList;
                StringTable strings = this.player.stringTable;
                short s1 = animFrames[k];
                list.append(strings.strings[s1]).append(" ");
                this.clubList.append(this.player.stringTable.strings[287]);
                if (k < count - 1) {
                    this.clubList.append('~');
                }
            }
            // Size is saved and restored around each temporary sizing, so the renderer's own size
            // stays the same between calls.
            this.arrowsSprite.saveSize();
            this.arrowsSprite.setSize(textX - 20, listHeight - (this.smallFont.lineSpacing << 1));
            this.arrowsSprite.wrap(this.clubList);
            this.arrowsSprite.restoreSize();
        }

        this.arrowsSprite.saveSize();
        this.arrowsSprite.setSize(textX, listHeight - (this.smallFont.lineSpacing << 1));
        this.arrowsSprite.drawPage(graphics, textX >> 1, listY, ('\u1100'));
        this.arrowsSprite.restoreSize();
        this.player.drawSoftKeys(graphics, this.player.stringTable.strings[19], null, false);
    }

    private void adjustSwingRating(Mobile mobile, byte b1, byte b2) {
        // Java % keeps the sign, so roll is in -99 to 99 if the LCG value can be negative, and 0
        // to 99 otherwise.
        int roll = FixedMath.nextLcgValue(arrowSprite) % 100;
        int adjust = mulShift8(mobile.round.skill, roll);
        // The base rating replaces any earlier value before the random adjustment is added, so
        // repeated calls do not build on each other.
        mobile.round.ratings[b1][b2] = mobile.stats.baseRating(b2);
        mobile.round.ratings[b1][b2] += adjust;
    }

    public final int getTimer() {
        return stanceIndex;
    }

    /**
     * Returns the shared tmpPoint, which getAimOffset, toScreenVector and findClubDistance also
     * overwrite, so callers must read or copy it before the next such call. Levels outside 0 to 12
     * leave factor 0 and give a zero vector.
     */
    public final Point getWindVector() {
        int factor = 0;
        switch (hud.getLevel()) {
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
     * Returns the shared tmpPoint. Type 1 offsets 90 degrees one way from hud.heading and type 2
     * the other way; any other type gives zero.
     */
    public final Point getAimOffset(byte b1) {
        tmpPoint.x = 0;
        tmpPoint.y = 0;

        switch (b1) {
            case 1:
                tmpPoint.x = FixedMath.sineDegrees(hud.heading + FixedMath.toFixed2(-90)) * 350;
                tmpPoint.y = FixedMath.cosineDegrees(hud.heading + FixedMath.toFixed2(-90)) * 350;
                break;

            case 2:
                tmpPoint.x = FixedMath.sineDegrees(hud.heading + FixedMath.toFixed2(90)) * 350;
                tmpPoint.y = FixedMath.cosineDegrees(hud.heading + FixedMath.toFixed2(90)) * 350;
                break;
        }

        return tmpPoint;
    }

    /**
     * Returns the shared tmpPoint. With ar1.x = 1 and r1.x = 0: -1500 * 16 = -24000, and the
     * arithmetic shift right by 11 floors that to -12. Screen y is taken from ar1.z, not ar1.y.
     */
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

    /**
     * Switching mode always restarts the tick count.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        this.modeTicks = 0;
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
            mobile.camera.project(ar1, tmpPoint);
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

    /**
     * Limits drawing to the band from y 24 to y 220.
     */
    private static void clipFull(Graphics graphics) {
        graphics.setClip(0, 24, 240, 196);
    }
}
