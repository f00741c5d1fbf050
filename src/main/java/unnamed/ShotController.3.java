package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

// Paints the round view for the current shot state and keeps the values that painting needs.
public final class ShotController implements Drawable, Tickable
{
    public static final int BASE_OFFSET = FixedMath.toFixed(-4);
    /**
     * Starts equal to BASE_OFFSET but stays mutable; it is passed to moveBody in state 39.
     */
    private static int labelBaseY = FixedMath.toFixed(-4);
    public static final int HUD_SPACING;
    private static int aimStep = FixedMath.toFixed2(25);
    public static final int unitScale;
    private static int greenStep = FixedMath.toFixed2(25);
    /**
     * Frame widths used to place and cut the lie image in state 11; the image holds frames side by
     * side.
     */
    private static int ballLieWidth = 100;
    public static int ballBigWidth = 100;
    byte aimLevel;
    private int aimX;
    private boolean autoFire = true;
    private boolean dirty2;
    byte shotKind;
    boolean bankHooking;
    boolean infoVisible;
    boolean fadeHooking;
    private boolean dirty;
    private boolean drawingPass;
    private Tween primaryTween = new Tween();
    private Tween secondaryTween = new Tween();
    private boolean dirty3 = false;
    private Point ballSpin = new Point();
    private StringBuffer textBuffer = new StringBuffer(64);
    public Mobile player;
    public HudPanel hud;
    public CourseView course;
    private Vector3 aimPoint2 = new Vector3();
    public final Point aimVector = new Point();
    private Vector3 holePos = new Vector3();
    private Vector3 landingPoint = new Vector3();
    int ballState;
    public final Vector3 ballPos = new Vector3();
    public int ballSpinRate;
    private int aimAngle;
    public int aimHeight;
    private int heightOffset;
    private boolean aiming;
    private byte previousState;
    private byte nextState;
    public Scoreboard scoreboard = new Scoreboard();
    /**
     * One entry per hole, indexed by hole number minus one, so 0 to 17.
     */
    public byte[] bytesState = new byte[18];
    public short[][] holeScores = new short[3][18];
    private int cooldownTicks;
    private BitmapTextRenderer smallFont;
    private SpriteSheet aimSprite;
    private SpriteSheet flagSpriteGui;
    private SpriteSheet downSprite;
    private DialogView aimBob;
    private DialogView aimXBob;
    private DialogView flagBob;
    private DialogView greenIcon;
    private DialogView downBob;
    private DialogView hintIcon;
    private ImageFrame ballLieImage;
    private ImageFrame ballBigImage;
    private ImageFrame hintBox;
    private ImageFrame arrowIcon;
    private ImageFrame loadFlagImage;
    private ImageFrame feedLineImage;
    private ImageFrame drawShotImage;
    private ImageFrame fadeShotImage;
    private StringBuffer distanceBuffer = new StringBuffer(26);
    private StringBuffer line2 = new StringBuffer(26);
    private final Point aimBox = new Point();
    private final Point screenPoint = new Point();
    private int elevationDiff;
    private byte cameraMode;
    public ElementStack currentShot;
    private byte blockFlag;
    public int heightOffset2;
    private int clubLoft;
    private int holdTicks;
    private byte shotType;
    private byte mode;
    public byte phase;
    protected final Vector3 aimPoint = new Vector3();
    private byte hudMode;
    private byte debugMode;
    private boolean gripFlag;
    /**
     * Ten slots, the most particles the power display draws.
     */
    private Particle[] particles = new Particle[10];
    private boolean isHooking;
    private final Vector3 backupPosition = new Vector3();
    private final Vector3 hitVector = new Vector3();
    private final Point hitPoint = new Point();
    private final Point trailStart = new Point();
    private byte cheatFlag;
    short digitBuffer;
    private int auxCounter;

    /**
     * Draws one frame for the current shotType, then records the view it was drawn from and
     * advances the state machine. The pen colour in effect on entry is restored before returning.
     */
    public final void paint(final Mobile mobile, final Graphics graphics) {
        // Without a Graphics nothing is drawn and nothing advances: the view copy and processState
        // at the end are skipped too.
        if (graphics == null) {
            return;
        }
        final int color = graphics.getColor();
        clipFull(graphics);
        // Counts every painted frame, including frames of states that draw nothing.
        ++this.cooldownTicks;
        switch (this.shotType) {
            case 4: {
                this.drawHud(graphics, false);
                break;
            }
            case 5: {
                // rebuild the scene only when the view has moved
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector) || this.dirty3) {
                    mobile.scene.build(this.currentShot);
                    mobile.scene.renderer.refresh();
                    this.dirty3 = false;
                }
                mobile.scene.renderer.paint(graphics);
                if (this.debugMode == 1) {
                    HoleView.paintHole(graphics);
                }
                this.backupPosition.copyFrom(this.aimPoint);
                // Lifts the flag marker four units above the aim point; working on a copy leaves
                // aimPoint itself unchanged.
                this.backupPosition.y += FixedMath.toFixed(4);
                if (mobile.scene.project(this.backupPosition, this.hitPoint)) {
                    // Only the horizontal position follows the projection; the flag and its
                    // distance label are pinned to row 35.
                    this.hitPoint.y = 35;
                    this.flagBob.draw(graphics, this.hitPoint.x - (this.flagSpriteGui.frameWidth >> 1), this.hitPoint.y);
                    final int f = this.player.convertDistance(this.heightOffset, 0, this.player.game.units);
                    this.line2.setLength(0);
                    this.line2.append(f).append((Object)Mobile.unitSuffix);
                    this.smallFont.drawText(graphics, this.line2, this.hitPoint.x, this.hitPoint.y + (this.loadFlagImage.height >> 1), 17);
                }
                // Keeps the ball no more than 768 below the course position before it is
                // projected, so the marker cannot drop under that floor.
                if (this.course.position.y - 768 > this.ballPos.y) {
                    this.ballPos.y = this.course.position.y - 768;
                }
                mobile.scene.projectOnScreen(this.ballPos, this.screenPoint);
                if (!isSolid(this.cameraMode)) {
                    this.aimXBob.draw(graphics, this.screenPoint.x, this.screenPoint.y);
                }
                else {
                    this.aimBob.draw(graphics, this.screenPoint.x, this.screenPoint.y);
                }
                // Labels sit one sprite width right of the ball marker and two glyph heights above
                // it; the spin percentage goes one glyph height below the distance.
                final int n = this.screenPoint.x + this.aimSprite.frameWidth;
                final int n2 = this.screenPoint.y - (this.smallFont.maxGlyphBottom << 1);
                // The distance is shown unsigned; its sign only chooses between the up and the
                // down icon.
                final int abs = Math.abs(this.player.convertDistance(this.elevationDiff, 0, this.player.game.units));
                this.distanceBuffer.setLength(0);
                this.distanceBuffer.append(abs).append((Object)Mobile.unitSuffix);
                if (this.elevationDiff >= 0) {
                    this.greenIcon.draw(graphics, n, n2 + (this.smallFont.maxGlyphBottom >> 1));
                }
                else {
                    this.downBob.draw(graphics, n, n2 + (this.smallFont.maxGlyphBottom >> 1));
                }
                this.smallFont.drawText(graphics, this.distanceBuffer, n + this.downSprite.frameWidth, n2, 17);
                final int n3 = n2 + this.smallFont.maxGlyphBottom;
                this.distanceBuffer.setLength(0);
                this.distanceBuffer.append(this.ballSpinRate).append('%');
                this.smallFont.drawText(graphics, this.distanceBuffer, n, n3, 17);
                this.course.paintBall(mobile, graphics, this.mode == 0 && mobile.game.aimGuide == 1);
                this.drawHud(graphics, false);
                if (this.player.game.panelOption == 1) {
                    this.drawTopPanel(graphics, false);
                }
                this.hud.paint(graphics);
                final int shadowX = this.course.shadowPos.x - 10;
                final int y = this.course.shadowPos.y;
                final int power = this.hud.power;
                // one particle per tenth of the power
                switch (this.aimLevel) {
                    case 1: {
                        // Integer maths: power 57 gives 570 / 100 = 5 particles. The count must
                        // not exceed particles.length (10), so power must stay below 110, and
                        // every entry up to the count must be set.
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
                // Debug overlay: a white cross at the course position and a blue one at the ball.
                // Positions are converted with fromFixed before projecting.
                if (this.debugMode == 1) {
                    this.backupPosition.x = FixedMath.fromFixed(this.course.position.x);
                    this.backupPosition.y = FixedMath.fromFixed(this.course.position.y);
                    this.backupPosition.z = FixedMath.fromFixed(this.course.position.z);
                    mobile.scene.projectUnclipped(this.backupPosition, this.hitPoint);
                    graphics.setColor(16777215);
                    graphics.drawLine(this.hitPoint.x - 1, this.hitPoint.y, this.hitPoint.x + 1, this.hitPoint.y);
                    graphics.setColor(16777215);
                    graphics.drawLine(this.hitPoint.x, this.hitPoint.y - 1, this.hitPoint.x, this.hitPoint.y + 1);
                    this.hitVector.x = FixedMath.fromFixed(this.ballPos.x);
                    this.hitVector.y = FixedMath.fromFixed(this.ballPos.y);
                    this.hitVector.z = FixedMath.fromFixed(this.ballPos.z);
                    mobile.scene.projectUnclipped(this.hitVector, this.hitPoint);
                    graphics.setColor(200);
                    Defaults.saveClip(graphics);
                    // The clip is saved and restored around each clipped draw so the clip in
                    // effect before it is kept.
                    graphics.setClip(this.player.scene.clipX, this.player.scene.clipY, this.player.scene.clipWidth, this.player.scene.clipHeight);
                    graphics.drawLine(this.hitPoint.x - 1, this.hitPoint.y, this.hitPoint.x + 1, this.hitPoint.y);
                    graphics.setColor(200);
                    graphics.drawLine(this.hitPoint.x, this.hitPoint.y - 1, this.hitPoint.x, this.hitPoint.y + 1);
                    Defaults.restoreClip(graphics);
                    // ground track from the start position to the point under the ball
                    final int savedColor = graphics.getColor();
                    this.backupPosition.x = FixedMath.fromFixed(this.ballPos.x);
                    this.backupPosition.z = FixedMath.fromFixed(this.ballPos.z);
                    this.backupPosition.y = 0;
                    mobile.scene.projectUnclipped(this.backupPosition, this.hitPoint);
                    mobile.scene.projectUnclipped(this.course.startPos, this.trailStart);
                    graphics.setColor(51200);
                    Defaults.saveClip(graphics);
                    graphics.setClip(mobile.scene.clipX, this.player.scene.clipY, this.player.scene.clipWidth, this.player.scene.clipHeight);
                    graphics.drawLine(this.trailStart.x, this.trailStart.y, this.hitPoint.x, this.hitPoint.y);
                    Defaults.restoreClip(graphics);
                    graphics.setColor(savedColor);
                    mobile.scene.projectUnclipped(this.aimPoint, this.hitPoint);
                    this.loadFlagImage.draw(graphics, this.hitPoint.x, this.hitPoint.y - this.loadFlagImage.height);
                }
                break;
            }
            case 6: {
                // Horizontal distance from ball to aim point; height is ignored.
                final int fromFixed = FixedMath.fromFixed(this.aimPoint2.x - this.ballPos.x);
                final int fromFixed2 = FixedMath.fromFixed(this.aimPoint2.z - this.ballPos.z);
                final int n4 = FixedMath.fromFixed(FixedMath.sqrt256(fromFixed * fromFixed + fromFixed2 * fromFixed2));
                if (mobile.scene.projectOnScreen(this.ballPos, this.screenPoint) && this.screenPoint.x > 0) {
                    // Falls back to the saved view when the ball projects off screen or at x 0 or
                    // less, comes within a sprite width of the right edge at 240, reaches row 235,
                    // or lies beyond the distance limit from the aim point.
                    if (this.screenPoint.x + this.aimSprite.frameWidth >= 240 || this.screenPoint.y >= 235 || n4 > -FixedMath.toFixed(-35)) {
                        this.restoreSavedView();
                    }
                }
                else {
                    this.restoreSavedView();
                }
                // Unlike the other branches, no dirty flag forces a rebuild here, and the scene is
                // built without an element stack.
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector)) {
                    mobile.scene.build((ElementStack)null);
                    mobile.scene.renderer.refresh();
                }
                mobile.scene.renderer.paint(graphics);
                final int n5 = this.screenPoint.x + this.aimSprite.frameWidth;
                final int n6 = this.screenPoint.y - (this.smallFont.maxGlyphBottom << 1);
                final int abs2 = Math.abs(this.player.convertDistance(this.elevationDiff, 0, this.player.game.units));
                this.distanceBuffer.setLength(0);
                this.distanceBuffer.append(abs2).append((Object)Mobile.unitSuffix);
                if (this.elevationDiff >= 0) {
                    this.greenIcon.draw(graphics, n5, n6 + (this.smallFont.maxGlyphBottom >> 1));
                }
                else {
                    this.downBob.draw(graphics, n5, n6 + (this.smallFont.maxGlyphBottom >> 1));
                }
                this.smallFont.drawText(graphics, this.distanceBuffer, n5 + this.downSprite.frameWidth, n6, 17);
                final int n7 = n6 + this.smallFont.maxGlyphBottom;
                this.distanceBuffer.setLength(0);
                this.distanceBuffer.append(this.ballSpinRate).append('%');
                this.smallFont.drawText(graphics, this.distanceBuffer, n5, n7, 17);
                if (!isSolid(this.cameraMode)) {
                    this.aimXBob.draw(graphics, this.screenPoint.x, this.screenPoint.y);
                }
                else {
                    this.aimBob.draw(graphics, this.screenPoint.x, this.screenPoint.y);
                }
                this.course.paintBall(mobile, graphics, false);
                this.drawHud(graphics, false);
                break;
            }
            case 7: {
                // Zoom follows aimHeight: below 12800 uses level 0, from 12800 up level 1.
                if (this.aimHeight < 12800) {
                    this.player.scene.setZoom((byte)0);
                }
                else {
                    this.player.scene.setZoom((byte)1);
                }
                this.drawHud(graphics, true);
                break;
            }
            case 8: {
                // drawingPass is true only while this branch draws; it is cleared before the
                // break, so code outside paint never sees it set.
                this.drawingPass = true;
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector) || this.dirty2) {
                    mobile.scene.build(this.currentShot);
                    mobile.scene.renderer.refresh();
                    if (this.hudMode == 1) {
                        // The overlay is loaded from the renderer elements, so it has to come
                        // after refresh.
                        mobile.scene.overlay.load(mobile.scene.renderer.elements, 0);
                    }
                    // dirty2 is cleared only by the rebuilds in this state and the next.
                    this.dirty2 = false;
                }
                mobile.scene.renderer.paint(graphics);
                if (this.hudMode == 1) {
                    mobile.scene.overlay.paint(graphics);
                }
                if (mobile.game.trailOption == 1) {
                    this.drawTrail(mobile, graphics);
                }
                mobile.scene.projectOnScreen(this.ballPos, this.ballSpin);
                this.loadFlagImage.draw(graphics, this.ballSpin.x, this.ballSpin.y - this.loadFlagImage.height);
                // Overwrites the spin rate with 80 on every frame of this state.
                this.ballSpinRate = 80;
                this.drawHud(graphics, true);
                if (mobile.game.panelOption == 1) {
                    this.drawTopPanel(graphics, true);
                }
                this.course.paintBall(mobile, graphics, false);
                // autoFire starts true, so the HUD panel is drawn unless it is switched off.
                if (this.autoFire) {
                    this.hud.paint(graphics);
                }
                this.drawingPass = false;
                break;
            }
            case 9: {
                this.drawingPass = true;
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector) || this.dirty2) {
                    mobile.scene.build(this.currentShot);
                    mobile.scene.renderer.refresh();
                    if (this.hudMode == 1) {
                        mobile.scene.overlay.load(mobile.scene.renderer.elements, 0);
                    }
                    this.dirty2 = false;
                }
                mobile.scene.renderer.paint(graphics);
                if (this.hudMode == 1) {
                    mobile.scene.overlay.paint(graphics);
                }
                if (this.player.game.trailOption == 1) {
                    this.drawTrail(mobile, graphics);
                }
                mobile.scene.projectOnScreen(this.ballPos, this.screenPoint);
                this.aimBob.draw(graphics, this.screenPoint.x, this.screenPoint.y);
                this.drawingPass = false;
                this.course.paintBall(mobile, graphics, false);
                if (this.autoFire) {
                    this.hud.paint(graphics);
                }
                this.drawHud(graphics, true);
                break;
            }
            case 10: {
                mobile.scene.renderer.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.hud.paint(graphics);
                break;
            }
            case 11: {
                mobile.scene.renderer.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                if (this.course.hitCount == 0 && this.course.state == 1) {
                    // Shown only before the first hit while the course state is 1. With both
                    // widths 100 the x is 120 - 50 - 50 = 20; the source x is width times lie
                    // frame, so frame 2 is cut from x 200. The y uses the lie image's height.
                    this.ballBigImage.drawClipped(graphics, 120 - (ShotController.ballLieWidth >> 1) - (ShotController.ballBigWidth >> 1), 260 - this.ballLieImage.height, ShotController.ballBigWidth, this.ballBigImage.height, ShotController.ballBigWidth * this.player.game.lieFrame(mobile.game.lie), 0);
                }
                this.hud.paint(graphics);
                this.drawPercent(graphics);
                this.drawDistanceCompare(graphics, this.heightOffset2, this.aimAngle, FixedMath.fromFixed(FixedMath.sqrt256(this.aimHeight)));
                this.drawHud(graphics, true);
                break;
            }
            case 35:
            case 12: {
                // State 35 shares this drawing with 12.
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector)) {
                    mobile.scene.build(this.currentShot);
                    mobile.scene.renderer.refresh();
                }
                mobile.scene.renderer.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.drawHud(graphics, true);
                if (this.course.hitCount == 0 && this.course.state == 1) {
                    if (this.course.swingTimer != 0) {
                        // The hint box sits 4 pixels in from the right edge at 240 and from row
                        // 220; the icon is drawn at the same corner.
                        final int n8 = 240 - this.hintBox.width - 4;
                        final int n9 = 220 - this.hintBox.height - 4;
                        this.hintBox.draw(graphics, n8, n9);
                        this.hintIcon.draw(graphics, n8, n9);
                    }
                    this.drawPercent(graphics);
                }
                this.hud.paint(graphics);
                this.drawDistanceCompare(graphics, this.heightOffset2, this.aimAngle, FixedMath.fromFixed(FixedMath.sqrt256(this.aimHeight)));
                // Soft keys are drawn under the HUD clip, then the full clip is set again.
                this.clipHud(graphics);
                mobile.drawSoftKeys(graphics, null, mobile.text.strings[16], true);
                this.clipFull(graphics);
                break;
            }
            case 14: {
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector)) {
                    mobile.scene.build(this.currentShot);
                    mobile.scene.renderer.refresh();
                }
                mobile.scene.renderer.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.drawDistanceCompare(graphics, this.heightOffset2, this.aimAngle, FixedMath.fromFixed(FixedMath.sqrt256(this.aimHeight)));
                this.drawHud(graphics, true);
                this.clipHud(graphics);
                mobile.drawSoftKeys(graphics, null, mobile.text.strings[16], true);
                break;
            }
            case 16: {
                mobile.scene.renderer.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.hud.paint(graphics);
                if ((mobile.game.hintFlags & 0x2) != 0x0 && !this.gripFlag) {
                    // Right-aligned 2 pixels in from x 240 and 2 pixels above row 160; shown only
                    // while bit 0x2 of hintFlags is set and gripFlag is clear.
                    this.smallFont.drawText(graphics, this.player.text.strings[294], 240 - this.smallFont.measureBuffer(this.player.text.strings[294]) - 2, 160 - this.smallFont.maxGlyphBottom - 2, 0);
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
                mobile.scene.renderer.paint(graphics);
                if (this.previousState == 18 || this.previousState == 16) {
                    this.hud.paint(graphics);
                }
                if (this.course.isInFlight()) {
                    if (this.phase != 1 && this.phase != 5) {
                        // The label block starts heightOffset2 pixels right of x 240.
                        final int n10 = this.heightOffset2 + 240;
                        final int n11 = 160;
                        final StringBuffer sb = new StringBuffer(20);
                        // Source x of the arrow frame: 32 normally, 0 when the hud reports state
                        // 13; each frame is 16 wide.
                        int n12 = 32;
                        if (this.hud.getState() == 13) {
                            n12 = 0;
                        }
                        if (this.clubLoft == 7) {
                            final byte courseIndex = this.player.game.currentCourse;
                            // holeNumber counts from 1 while pars and bytesState are indexed from
                            // 0, so the result must fall in 0 to 17.
                            final int hole = this.player.game.holeNumber(courseIndex) - 1;
                            // Puts par minus bytesState[hole] in front of the club name.
                            sb.append(this.player.game.pars[courseIndex][hole] - this.bytesState[hole]).append(" " + this.player.clubName(this.clubLoft));
                        }
                        else {
                            sb.append((Object)this.player.clubName(this.clubLoft));
                        }
                        this.arrowIcon.drawClipped(graphics, n10 - 16, n11, 16, this.arrowIcon.height, n12, 0);
                        // distanceBuffer still holds whatever text the last branch to use it left
                        // there.
                        this.smallFont.drawText(graphics, this.distanceBuffer, n10, n11, 0);
                        final int n13 = n11 + (this.smallFont.maxGlyphBottom + 2);
                        this.feedLineImage.draw(graphics, n10, n13);
                        final int n14 = n13 + 4;
                        this.smallFont.drawText(graphics, sb, n10, n14, 0);
                        final int n15 = n14 + (this.smallFont.maxGlyphBottom + 2);
                        this.feedLineImage.draw(graphics, n10, n15);
                    }
                }
                else if (this.previousState != 20 && this.previousState != 21) {
                    this.course.paintBall(mobile, graphics, false);
                }
                this.drawHud(graphics, false);
                break;
            }
            case 20: {
                mobile.scene.renderer.paint(graphics);
                if (this.previousState == 11) {
                    this.hud.paint(graphics);
                }
                // The message is shown once: the state moves to 19 in the same frame, so the next
                // paint takes the 19 branch.
                if (this.phase != 1 && (mobile.game.getLevel(mobile.game.getCurrentCourse()) < 12 || this.phase == 5)) {
                    mobile.message.set(5, 79, 19, 0);
                    mobile.dialogs.show(mobile.message, 2);
                }
                this.setMode((byte)19);
                break;
            }
            case 21: {
                mobile.scene.renderer.paint(graphics);
                if (this.previousState == 11) {
                    this.hud.paint(graphics);
                }
                if (this.phase != 1 && (mobile.game.getLevel(mobile.game.getCurrentCourse()) < 12 || this.phase == 5)) {
                    mobile.message.set(5, 80, 19, 0);
                    mobile.dialogs.show(mobile.message, 2);
                }
                this.setMode((byte)19);
                break;
            }
            case 22: {
                this.clipHud(graphics);
                mobile.menu.paint(mobile, graphics);
                mobile.drawSoftKeys(graphics, mobile.text.strings[19], null, false);
                break;
            }
            case 23: {
                mobile.scene.build((ElementStack)null);
                // Centres an aimX by aimX marker on the viewport, nudged 1 left and 3 up; aimX 20
                // gives centerX - 11.
                this.hitPoint.x = mobile.scene.renderer.getViewport().centerX - (this.aimX >> 1) - 1;
                this.hitPoint.y = mobile.scene.renderer.getViewport().centerY - (this.aimX >> 1) - 3;
                mobile.scene.renderer.addMarker(mobile.scene.markerImage, this.hitPoint, (short)this.aimX, (short)this.aimX);
                mobile.scene.renderer.refresh();
                mobile.scene.renderer.paint(graphics);
                this.course.ballFrame.select("b0");
                // State 23 builds the marker scene once; state 24 then only repaints it each
                // frame.
                this.setMode((byte)24);
                break;
            }
            case 24: {
                mobile.scene.renderer.paint(graphics);
                this.course.paintBall(mobile, graphics, false);
                this.drawHud(graphics, true);
                this.clipHud(graphics);
                mobile.drawSoftKeys(graphics, null, mobile.text.strings[16], true);
                break;
            }
            case 26: {
                mobile.scene.renderer.paint(graphics);
                if (this.infoVisible && this.hud.mode != 3 && this.player.game.hudOption == 1 && this.hud != null) {
                    this.hud.paint(graphics);
                }
                this.drawHud(graphics, true);
                break;
            }
            case 28: {
                mobile.scene.renderer.paint(graphics);
                // blockFlag 1 leaves only the scene drawn.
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
                        // While isHooking is set, empty soft keys replace the club list.
                        if (!this.isHooking) {
                            this.drawClubList(mobile, graphics);
                            break;
                        }
                        mobile.drawSoftKeys(graphics, null, null, true);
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
                        mobile.scene.build(this.currentShot);
                        mobile.scene.renderer.refresh();
                        break;
                    }
                    case 23:
                    case 24: {
                        // Puts the camera three units above the aim point and pitches it to
                        // toFixed2(90) while keeping its yaw, then adds the marker as state 23
                        // does.
                        this.player.scene.camera.setPosition(FixedMath.toFixed4(this.aimPoint.x), FixedMath.toFixed4(this.aimPoint.y + FixedMath.toFixed(3)), FixedMath.toFixed4(this.aimPoint.z));
                        this.player.scene.camera.setAngles(this.player.scene.camera.getAngles().yaw, FixedMath.toFixed2(90));
                        mobile.scene.build((ElementStack)null);
                        this.hitPoint.x = mobile.scene.renderer.getViewport().centerX - (this.aimX >> 1) - 1;
                        this.hitPoint.y = mobile.scene.renderer.getViewport().centerY - (this.aimX >> 1) - 3;
                        mobile.scene.renderer.addMarker(mobile.scene.markerImage, this.hitPoint, (short)this.aimX, (short)this.aimX);
                        mobile.scene.renderer.refresh();
                        break;
                    }
                }
                // States in this list are entered by assigning shotType directly; all others go
                // through setMode.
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
                mobile.message.set(4, -1, 19, 6);
                mobile.dialogs.show(mobile.message, 2);
                // Shows the message once, then leaves for state 31.
                this.setMode((byte)31);
                break;
            }
            case 39: {
                // aimPoint2 is reset to the course position every frame before the target and body
                // are moved, so the view comparison below sees the fresh values.
                this.aimPoint2.copyFrom(this.course.position);
                this.setTarget(this.hud.angle + FixedMath.toFixed2(-90), ShotController.greenStep);
                this.moveBody(this.landingPoint, ShotController.labelBaseY, 0, 10, 0);
                if (!this.holePos.equalsVec(this.aimPoint2) || !this.aimBox.equalsPoint(this.aimVector) || this.dirty2) {
                    mobile.scene.build(this.currentShot);
                    mobile.scene.renderer.refresh();
                }
                mobile.scene.renderer.paint(graphics);
                this.hud.paint(graphics);
                this.drawHud(graphics, true);
                break;
            }
        }
        this.clipHud(graphics);
        // Debug-only marks: cheatFlag 63 and a positive digitBuffer each print a line.
        if (Mobile.debugEnabled && this.cheatFlag == 63 && this.smallFont != null) {
            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append("Cheater");
            this.smallFont.drawText(graphics, this.distanceBuffer, 0, 0, 66);
        }
        if (Mobile.debugEnabled && this.digitBuffer > 0) {
            this.distanceBuffer.setLength(0);
            this.distanceBuffer.append("Next Pow: " + this.digitBuffer);
            this.smallFont.drawText(graphics, this.distanceBuffer, 0, -12, 66);
        }
        // Must follow the switch: the next frame compares against these copies, so moving this
        // earlier would make every view look unchanged and skip rebuilds.
        this.holePos.copyFrom(this.aimPoint2);
        this.aimBox.set(this.aimVector);
        // The state advances only after drawing, so a state set here is first drawn on the next
        // paint.
        this.processState(mobile);
        graphics.setColor(color);
    }

    static {
        // Divides before multiplying, so the result is three quarters of toFixed(1), with any
        // remainder of the division by 4 dropped.
        HUD_SPACING = FixedMath.toFixed(1) / 4 * 3;
        unitScale = FixedMath.toFixed2(1);
    }
}
