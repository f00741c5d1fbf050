/*
 * Draws one frame of a golf-shot screen by switching on the state byte. Each state draws some mix
 * of the hole scene, the ball renderer (assetLoader), the shot trail (ballState), the distance
 * labels and the HUD. Some states also move play on, by writing state directly, calling
 * setShotDirection, or posting events to mobile.messenger. The scene is rebuilt only when the ball
 * position or aim cursor differs from the snapshots aimPoint and cursorPoint, which paint
 * refreshes at the end of every frame. The caller's Graphics colour is saved on entry and restored
 * on exit.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;

import unnamed.ActorModel;
import unnamed.AnimationSequence;
import unnamed.ControlEvent;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.MainCanvas;
import unnamed.MathUtil;
import unnamed.PagedText;
import unnamed.RawImage;
import unnamed.ShadeVertex;
import unnamed.Sprite;
import unnamed.Tickable;

/**
 * Holds the per-shot drawing state read by paint. Points such as backupPos, projectedPoint,
 * collisionPoint and hudText are scratch values that several branches overwrite within one frame,
 * so none of them holds a value from one branch to the next.
 */
public final class CameraController implements Drawable, Tickable {

    private static int ballSpeedOffset = MathUtil.fixed(-10);
    public static final int MARGIN = MathUtil.randomOffset(-4);
    private static int COL_GAP = MathUtil.randomOffset(-4);
    /**
     * The division runs before the multiplication and truncates, so a randomOffset(1) of 10 gives
     * 10/4 = 2, then 2*3 = 6, not 7.
     */
    public static final int PANEL_HEIGHT = MathUtil.randomOffset(1) / 4 * 3;
    public static final int MARGIN2 = MathUtil.fixed(1);
    private static int PANEL_Y = MathUtil.fixed(25);
    /**
     * Together with ballIconWidth this places the club-bar strip at x = 178 - barWidth/2 -
     * ballIconWidth/2, which is 178 - 50 - 50 = 78 with both at 100.
     */
    private static int barWidth = 100;
    /**
     * Also the width of one frame in the ballBigRaw strip; frame n is read from source x =
     * ballIconWidth * n.
     */
    public static int ballIconWidth = 100;
    byte windDirection;
    private int chipCount;
    private boolean active = true;
    private boolean dirty;
    byte phase;
    boolean aimLocked;
    boolean holdingItem;
    boolean ballMoving;
    /**
     * Set true only while state 5 is being painted and cleared at the end of that branch.
     */
    private boolean inputLock;
    private static long lastTime = 0L;
    private boolean isReady;
    /**
     * Scratch screen point that projectInverse fills in state 8 to place the flag image.
     */
    private IntPoint2 aimOffset;
    private StringBuffer textBuffer;
    private short[] clubIndexes;
    private boolean pendingUpdate;
    public Mobile player;
    public ShotSet ballState;
    public BallController assetLoader;
    private IntVector3 ballPosition;
    public final IntPoint2 aimCursor;
    /**
     * Snapshot of ballPosition taken at the end of every paint; the next frame compares against it
     * to decide whether the scene must be rendered again.
     */
    private IntVector3 aimPoint;
    private IntVector3 aimPoint2;
    public final IntVector3 cameraPos;
    public int powerLevel;
    private int lieValue;
    public int ballDist;
    private int aimAngle;
    private byte lastAction;
    private byte clubType;
    public byte[] holePars;
    public short[][] heightMap;
    /**
     * Incremented once per paint call, including frames that hit the default state.
     */
    private int frameCounter;
    private PagedText actionHandler;
    private Sprite playerData;
    private Sprite caddieStats;
    private Sprite downSprite;
    private AnimationSequence aimBob;
    private AnimationSequence aimBobAnim;
    private AnimationSequence animTimerC;
    private AnimationSequence animTimerD;
    private AnimationSequence animTimerE;
    private AnimationSequence defaultBobAnim;
    private RawImage ballBigRaw;
    private RawImage distIconRaw;
    private RawImage loadFlagRaw;
    private RawImage dividerIcon;
    private RawImage cellSprite;
    private RawImage cellSpriteAlt;
    private StringBuffer hudText;
    private StringBuffer line2Buffer;
    /**
     * Snapshot of aimCursor taken at the end of every paint, used like aimPoint for change
     * detection.
     */
    private final IntPoint2 cursorPoint;
    private final IntPoint2 collisionPoint;
    private int timer;
    private final IntVector3 ballBounds;
    private int delta;
    private byte courseId;
    public ActorModel courseData;
    public byte mode;
    public int cameraOffset;
    private int resultType;
    public byte state;
    private byte flashState;
    public byte clubIndex2;
    protected final IntVector3 holePosition;
    private byte sideState;
    private byte debugMode;
    private String animName;
    private boolean hasDropped;
    private ShadeVertex[] cellPoints;
    private boolean skipSummary;
    private final IntVector3 backupPos;
    private final IntVector3 probe;
    private final IntPoint2 projectedPoint;
    private final IntPoint2 screenPoint;
    private byte cheatFlag;
    short enteredNumber;
    private ControlEvent[] aimButtons;
    private ControlEvent[] buttonsB;
    private int lastHoleIndex;
    /**
     * Counts down once per paint and is clamped so it never goes below 0.
     */
    private int cooldown;
    /**
     * Forces a scene rebuild in states 5, 8 and 9 even when neither the ball nor the cursor moved;
     * those branches clear it after rebuilding.
     */
    private boolean aimModified;

    public final void paint(Mobile mobile, Graphics graphics) {
        if (graphics == null) {
            return;
        }
        // Restored at the very end, because the debug branch of state 5 sets its own colours.
        int savedColor = graphics.getColor();
        // From 0 the decrement gives -1, which is reset to 0; from 3 it simply becomes 2.
        if (--cooldown < 0) {
            cooldown = 0;
        }
        frameCounter++;
        // States that leave through "break paintState" skip the overlay drawn after the switch
        paintState: {
            stateSwitch: switch (state) {
                case 16: // 0x10
                    mobile.holeView.scene.draw(graphics);
                    assetLoader.render(mobile, graphics, false);
                    ballState.draw(graphics);
                    // Needs the bit of value 2 in infoFlags and hasDropped false.
                    if ((mobile.gameData.infoFlags & 2) != 0 && !hasDropped) {
                        StringBuffer buffer = player.strings.getString(294);
                        // Text is placed so its right and bottom edges sit 2 pixels inside (180,
                        // 220): with a width of 40 and a glyph height of 10, it starts at x 138, y
                        // 208.
                        actionHandler.drawString(graphics, buffer, 180 - actionHandler.stringWidth(buffer) - 2, 220 - actionHandler.getMaxGlyphHeight() - 2, 0);
                    }
                    // ballDist passes through distanceFixed and then toInt before it is handed to
                    // the label drawer.
                    drawDistanceLabels(graphics, cameraOffset, lieValue, MathUtil.toInt(MathUtil.distanceFixed(ballDist)));
                    drawHud(graphics, false);
                    break paintState;

                case 26: // '\032'
                    mobile.holeView.scene.draw(graphics);
                    // Trail drawn only while holdingItem, the shot type is not 3 and showTrail is
                    // 1.
                    if (holdingItem && ballState.shotType != 3 && player.gameData.showTrail == 1 && ballState != null) {
                        ballState.draw(graphics);
                    }
                    drawHud(graphics, true);
                    break paintState;

                case 33: // '!'
                    // This first switch only rebuilds the scene for the listed club codes; the
                    // second switch below decides where play goes next.
                    switch (clubType) {
                        case 6: // '\006'
                        case 10: // '\n'
                        case 11: // '\013'
                        case 12: // '\f'
                        case 16: // '\020'
                        case 17: // '\021'
                        case 18: // '\022'
                        case 19: // '\023'
                        case 22: // '\026'
                        case 35: // '#'
                            mobile.holeView.render(courseData);
                            mobile.holeView.scene.clear();
                            break;

                        case 23: // '\027'
                        case 24: // '\030'
                            // Moves the camera onto the hole position, lifted by randomOffset(3),
                            // with each coordinate converted by toFixed; the heading keeps the
                            // camera's current x.
                            player.holeView.camera.moveTo(MathUtil.toFixed(holePosition.x), MathUtil.toFixed(holePosition.y + MathUtil.randomOffset(3)), MathUtil.toFixed(holePosition.z));
                            player.holeView.camera.setHeading(player.holeView.camera.getPosition().x, MathUtil.fixed(90));
                            mobile.holeView.render((ActorModel) null);
                            // Centres a chipCount-sized marker on the scene bounds: with chipCount
                            // 8, x is bounds.x - 5 and y is bounds.y - 7.
                            projectedPoint.x = mobile.holeView.scene.getBounds().x - (chipCount >> 1) - 1;
                            projectedPoint.y = mobile.holeView.scene.getBounds().y - (chipCount >> 1) - 3;
                            mobile.holeView.scene.drawSprite(mobile.holeView.holeMarkSprite, projectedPoint, (short) chipCount, (short) chipCount);
                            mobile.holeView.scene.clear();
                            break;

                        default:
                            break;
                    }
                    // The listed codes are written straight into state. Any other code, including
                    // 11, 12, 22 and 35, which the first switch rendered, goes through
                    // setShotDirection.
                    switch (clubType) {
                        case 6: // '\006'
                        case 10: // '\n'
                        case 16: // '\020'
                        case 17: // '\021'
                        case 18: // '\022'
                        case 19: // '\023'
                        case 23: // '\027'
                        case 24: // '\030'
                        case 26: // '\032'
                        case 28: // '\034'
                        case 39: // '\''
                            state = clubType;
                            break;
                        default:
                            setShotDirection(clubType);
                            break;
                    }

                    break paintState;

                case 17: // '\021'
                    drawHud(graphics, true);
                    break paintState;

                case 11: // '\013'
                    mobile.holeView.scene.draw(graphics);
                    assetLoader.render(mobile, graphics, false);
                    // Club bar drawn only while the ball shows no bounces and assetLoader.state is
                    // 1; a bar value of 2 reads source x 200 when ballIconWidth is 100.
                    if (assetLoader.bounceCount == 0 && assetLoader.state == 1) {
                        int bar = player.gameData.getClubBar(mobile.gameData.selectedClub);
                        ballBigRaw.drawRegion(graphics, 178 - (barWidth >> 1) - (ballIconWidth >> 1), 295, ballIconWidth, ballBigRaw.getHeight(), ballIconWidth * bar, 0);
                    }
                    ballState.draw(graphics);
                    drawPowerBar(graphics);
                    drawDistanceLabels(graphics, cameraOffset, lieValue, MathUtil.toInt(MathUtil.distanceFixed(ballDist)));
                    drawHud(graphics, true);
                    break paintState;

                case 23: // '\027'
                    // Same hole-marker drawing as club codes 23 and 24 in state 33, but the result
                    // is also drawn to the screen here.
                    mobile.holeView.render((ActorModel) null);
                    projectedPoint.x = mobile.holeView.scene.getBounds().x - (chipCount >> 1) - 1;
                    projectedPoint.y = mobile.holeView.scene.getBounds().y - (chipCount >> 1) - 3;
                    mobile.holeView.scene.drawSprite(mobile.holeView.holeMarkSprite, projectedPoint, (short) chipCount, (short) chipCount);
                    mobile.holeView.scene.clear();
                    mobile.holeView.scene.draw(graphics);

                    // Plays the ball animation "b0" and hands on through setShotDirection(24)
                    // within the same paint.
                    assetLoader.ballFrame.play("b0");
                    setShotDirection((byte) 24);
                    break paintState;

                case 8: // '\b'
                    // Rebuilds only if the ball moved, the cursor moved, or aimModified was set
                    // since the last frame's snapshot.
                    if (!aimPoint.sameAs(ballPosition) || !cursorPoint.sameAs(aimCursor) || aimModified) {
                        mobile.holeView.render(courseData);
                        mobile.holeView.scene.clear();
                        // The listener is told of the new scene focus and offsetY only when
                        // sideState is 1, the same condition under which it is drawn below.
                        if (sideState == 1) {
                            mobile.holeView.listener.notifyChanged(mobile.holeView.scene.sceneFocus, mobile.holeView.offsetY);
                        }
                        dirty = false;
                        aimModified = false;
                    }
                    mobile.holeView.scene.draw(graphics);
                    if (sideState == 1) {
                        mobile.holeView.listener.draw(graphics);
                    }
                    if (mobile.gameData.showInfo == 1) {
                        drawMarkers(mobile, graphics);
                    }
                    // The flag's bottom edge sits on the projected camera point, hence y minus the
                    // image height.
                    mobile.holeView.projectInverse(cameraPos, aimOffset);
                    loadFlagRaw.draw(graphics, aimOffset.x, aimOffset.y - loadFlagRaw.getHeight());
                    // Reset to 80 on every frame this state paints.
                    powerLevel = 80;
                    drawHud(graphics, true);
                    if (mobile.gameData.showStats == 1) {
                        drawMeter(graphics);
                    }
                    assetLoader.render(mobile, graphics, false);
                    if (active) {
                        ballState.draw(graphics);
                    }
                    break paintState;

                case 5: // '\005'
                {
                    inputLock = true;

                    // Unlike states 8 and 9, a rebuild here clears isReady instead of dirty.
                    if (!aimPoint.sameAs(ballPosition) || !cursorPoint.sameAs(aimCursor) || aimModified) {
                        mobile.holeView.render(courseData);
                        mobile.holeView.scene.clear();
                        isReady = false;
                        aimModified = false;
                    }

                    mobile.holeView.scene.draw(graphics);
                    if (debugMode == 1) {
                        HoleView.drawShot(graphics);
                    }
                    // backupPos becomes the hole position lifted by randomOffset(4). Its
                    // projection decides whether the label is drawn and supplies only x, because y
                    // is pinned to 35.
                    backupPos.copyFrom(holePosition);
                    backupPos.y += MathUtil.randomOffset(4);
                    if (mobile.holeView.project(backupPos, projectedPoint)) {
                        projectedPoint.y = 35;
                        // Centred using caddieStats' width, not animTimerC's own.
                        animTimerC.draw(graphics, projectedPoint.x - (caddieStats.getWidth() >> 1), projectedPoint.y);
                        int aimValue = player.toDisplayUnits(aimAngle, 0, player.gameData.clubCount);
                        line2Buffer.setLength(0);
                        line2Buffer.append(aimValue).append(Mobile.unitSuffix);
                        actionHandler.drawString(graphics, line2Buffer, projectedPoint.x, projectedPoint.y + (loadFlagRaw.getHeight() >> 1), 0x10 | 1);
                    }

                    // Keeps the camera point no more than 768 below the ball: with the ball at y
                    // 1000, any cameraPos.y under 232 is raised to 232.
                    if (assetLoader.position.y - 768 > cameraPos.y) {
                        cameraPos.y = assetLoader.position.y - 768;
                    }
                    mobile.holeView.projectInverse(cameraPos, collisionPoint);

                    // isAirTile on courseId picks between the two aim markers; state 6 repeats the
                    // same choice.
                    if (!isAirTile(courseId)) {
                        aimBobAnim.draw(graphics, collisionPoint.x, collisionPoint.y);
                    } else {
                        aimBob.draw(graphics, collisionPoint.x, collisionPoint.y);
                    }

                    // The label block starts right of the marker by playerData's width, two glyph
                    // heights above the marker point.
                    int textX = collisionPoint.x + playerData.getWidth();
                    int textYs = (collisionPoint.y - (actionHandler.getMaxGlyphHeight() << 1));

                    int unitDelta = player.toDisplayUnits(delta, 0, player.gameData.clubCount);
                    int absDelta = Math.abs(unitDelta);
                    hudText.setLength(0);
                    hudText.append(absDelta).append(Mobile.unitSuffix);

                    // The sign of delta picks the arrow and only its magnitude is printed: a delta
                    // shown as -30 units draws animTimerE and the text "30" plus the unit suffix.
                    if (delta >= 0) {
                        animTimerD.draw(graphics, textX, textYs + (actionHandler.getMaxGlyphHeight() >> 1));
                    } else {
                        animTimerE.draw(graphics, textX, textYs + (actionHandler.getMaxGlyphHeight() >> 1));
                    }

                    actionHandler.drawString(graphics, hudText, textX + downSprite.getWidth(), textYs, 0x10 | 1);
                    // The power percentage goes one glyph height below the distance line.
                    textYs += actionHandler.getMaxGlyphHeight();

                    hudText.setLength(0);
                    hudText.append(powerLevel).append('%');

                    actionHandler.drawString(graphics, hudText, textX, textYs, 0x10 | 1);
                    // The ball renderer gets true only when flashState is 0 and autoMode is 1.
                    assetLoader.render(mobile, graphics, (flashState == 0) && (mobile.gameData.autoMode == 1));
                    drawHud(graphics, false);

                    if (player.gameData.showStats == 1) {
                        // The meter needs both showStats 1 and lastHoleIndex 2.
                        if (lastHoleIndex == 2) {
                            drawMeter(graphics);
                        }
                    }

                    ballState.draw(graphics);

                    // Shot cells next to the ball marker; the style is fixed at 0, so none are drawn
                    int meterX = assetLoader.screenPos.x - 10;
                    int meterY = assetLoader.screenPos.y;
                    int shotCount = ballState.shotCount;
                    int cellStyle = 0;
                    drawCells: {
                        RawImage cellImage;
                        if (cellStyle == 1) {
                            cellImage = cellSprite;
                        } else {
                            if (cellStyle != 2) {
                                break drawCells;
                            }
                            cellImage = cellSpriteAlt;
                        }
                        for (int i = 0; i < shotCount * 10 / 100; i++) {
                            cellImage.draw(graphics, cellPoints[i].x + meterX, cellPoints[i].y + meterY);
                        }
                    }

                    if (debugMode == 1) {
                        // Reuses backupPos as scratch, holding the ball position after toInt.
                        backupPos.x = MathUtil.toInt(assetLoader.position.x);
                        backupPos.y = MathUtil.toInt(assetLoader.position.y);
                        backupPos.z = MathUtil.toInt(assetLoader.position.z);

                        // Draws a 3-pixel white cross at the terrain point under the ball.
                        mobile.holeView.pickTerrain(backupPos, projectedPoint);
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(projectedPoint.x - 1, projectedPoint.y, projectedPoint.x + 1, projectedPoint.y);
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(projectedPoint.x, projectedPoint.y - 1, projectedPoint.x, projectedPoint.y + 1);

                        probe.x = MathUtil.toInt(cameraPos.x);
                        probe.y = MathUtil.toInt(cameraPos.y);
                        probe.z = MathUtil.toInt(cameraPos.z);
                        mobile.holeView.pickTerrain(probe, projectedPoint);
                        graphics.setColor(200);
                        // The clip is narrowed to the hole view so the grey cross stays inside it,
                        // and is restored right after.
                        MainCanvas.saveClip(graphics);
                        graphics.setClip(player.holeView.offsetX, player.holeView.viewY, player.holeView.viewWidth, player.holeView.viewHeight);
                        graphics.drawLine(projectedPoint.x - 1, projectedPoint.y, projectedPoint.x + 1, projectedPoint.y);
                        graphics.setColor(200);
                        graphics.drawLine(projectedPoint.x, projectedPoint.y - 1, projectedPoint.x, projectedPoint.y + 1);
                        MainCanvas.restoreClip(graphics);

                        // Line from the landing position to the camera point at ground level
                        int previousColor = graphics.getColor();
                        backupPos.x = MathUtil.toInt(cameraPos.x);
                        backupPos.z = MathUtil.toInt(cameraPos.z);
                        // y is forced to 0 so the pick uses the camera point's x and z at ground
                        // level.
                        backupPos.y = 0;
                        mobile.holeView.pickTerrain(backupPos, projectedPoint);
                        mobile.holeView.pickTerrain(assetLoader.landingPos, screenPoint);
                        graphics.setColor(0, 200, 0);
                        MainCanvas.saveClip(graphics);
                        graphics.setClip(mobile.holeView.offsetX, player.holeView.viewY, player.holeView.viewWidth, player.holeView.viewHeight);
                        graphics.drawLine(screenPoint.x, screenPoint.y, projectedPoint.x, projectedPoint.y);
                        MainCanvas.restoreClip(graphics);
                        graphics.setColor(previousColor);

                        // Marks the hole with the flag image, bottom edge on the picked point.
                        mobile.holeView.pickTerrain(holePosition, projectedPoint);
                        loadFlagRaw.draw(graphics, projectedPoint.x, projectedPoint.y - loadFlagRaw.getHeight());
                    }

                    // Cleared only at the end of this branch.
                    inputLock = false;
                    break paintState;
                }

                case 7: // '\007'
                    // ballDist values at or above 12800 select animation 1; smaller values select
                    // 0.
                    if (ballDist < 12800) {
                        player.holeView.updateAnimation((byte) 0);
                    } else {
                        player.holeView.updateAnimation((byte) 1);
                    }
                    drawHud(graphics, true);
                    break paintState;

                case 10: // '\n'
                    mobile.holeView.scene.draw(graphics);
                    assetLoader.render(mobile, graphics, false);
                    ballState.draw(graphics);
                    break paintState;

                case 9: // '\t'
                    // Same rebuild rule as state 8, but this state never forces powerLevel or
                    // draws the flag.
                    if (!aimPoint.sameAs(ballPosition) || !cursorPoint.sameAs(aimCursor) || aimModified) {
                        mobile.holeView.render(courseData);
                        mobile.holeView.scene.clear();
                        if (sideState == 1) {
                            mobile.holeView.listener.notifyChanged(mobile.holeView.scene.sceneFocus, mobile.holeView.offsetY);
                        }
                        dirty = false;
                        aimModified = false;
                    }

                    mobile.holeView.scene.draw(graphics);
                    if (sideState == 1) {
                        mobile.holeView.listener.draw(graphics);
                    }

                    if (player.gameData.showInfo == 1) {
                        drawMarkers(mobile, graphics);
                    }

                    mobile.holeView.projectInverse(cameraPos, collisionPoint);
                    aimBob.draw(graphics, collisionPoint.x, collisionPoint.y);
                    assetLoader.render(mobile, graphics, false);

                    if (active) {
                        ballState.draw(graphics);
                    }

                    drawHud(graphics, true);
                    break paintState;

                case 4: // '\004'
                    drawHud(graphics, false);
                    break paintState;

                case 6: // '\006'
                {
                    // This check ignores aimModified, and the rebuild passes no courseData.
                    if (!aimPoint.sameAs(ballPosition) || !cursorPoint.sameAs(aimCursor)) {
                        mobile.holeView.render((ActorModel) null);
                        mobile.holeView.scene.clear();
                    }
                    mobile.holeView.scene.draw(graphics);
                    mobile.holeView.projectInverse(cameraPos, collisionPoint);

                    int textX = collisionPoint.x + playerData.getWidth();
                    int textYs = (collisionPoint.y - (actionHandler.getMaxGlyphHeight() << 1));

                    int unitDelta = player.toDisplayUnits(delta, 0, player.gameData.clubCount);
                    int absDelta = Math.abs(unitDelta);
                    hudText.setLength(0);
                    hudText.append(absDelta).append(Mobile.unitSuffix);

                    if (delta >= 0) {
                        animTimerD.draw(graphics, textX, textYs + (actionHandler.getMaxGlyphHeight() >> 1));
                    } else {
                        animTimerE.draw(graphics, textX, textYs + (actionHandler.getMaxGlyphHeight() >> 1));
                    }

                    actionHandler.drawString(graphics, hudText, textX + downSprite.getWidth(), textYs, 0x10 | 1);
                    textYs += actionHandler.getMaxGlyphHeight();

                    hudText.setLength(0);
                    hudText.append(powerLevel).append('%');

                    actionHandler.drawString(graphics, hudText, textX, textYs, 0x10 | 1);
                    if (!isAirTile(courseId)) {
                        aimBobAnim.draw(graphics, collisionPoint.x, collisionPoint.y);
                    } else {
                        aimBob.draw(graphics, collisionPoint.x, collisionPoint.y);
                    }

                    assetLoader.render(mobile, graphics, false);
                    drawHud(graphics, false);
                    break paintState;
                }

                case 12: // '\f'
                case 35: // '#'

                    // States 12 and 35 rebuild without looking at aimModified.
                    if (!aimPoint.sameAs(ballPosition) || !cursorPoint.sameAs(aimCursor)) {
                        mobile.holeView.render(courseData);
                        mobile.holeView.scene.clear();
                    }
                    mobile.holeView.scene.draw(graphics);
                    assetLoader.render(mobile, graphics, false);
                    drawHud(graphics, true);
                    // While the ball is idle the club and power bars are shown. Otherwise a
                    // pending press of buttonsB[5] is consumed along with aimButtons 4 to 7.
                    if (assetLoader.bounceCount == 0 && assetLoader.state == 1) {
                        drawClubBar(mobile, graphics);
                        drawPowerBar(graphics);
                    } else if (buttonsB[5].isPressed()) {
                        buttonsB[5].setPressed(false);
                        for (int i = 0; i < 4; i++) {
                            aimButtons[i + 4].setPressed(false);
                        }
                    }
                    ballState.draw(graphics);
                    drawDistanceLabels(graphics, cameraOffset, lieValue, MathUtil.toInt(MathUtil.distanceFixed(ballDist)));
                    // Plain break, so the overlay after the switch is drawn.
                    break;

                case 14: // '\016'

                    if (!aimPoint.sameAs(ballPosition) || !cursorPoint.sameAs(aimCursor)) {
                        mobile.holeView.render(courseData);
                        mobile.holeView.scene.clear();
                    }

                    mobile.holeView.scene.draw(graphics);
                    assetLoader.render(mobile, graphics, false);
                    drawDistanceLabels(graphics, cameraOffset, lieValue, MathUtil.toInt(MathUtil.distanceFixed(ballDist)));
                    drawHud(graphics, true);
                    // drawClipScreen runs again after the switch, so this state calls it twice per
                    // frame.
                    drawClipScreen(graphics);
                    break;

                case 38: // '&'
                    hudText.setLength(0);
                    hudText.append("THIS FEATURE IS NOT YET IMPLEMENTED");
                    actionHandler.drawString(graphics, hudText, 0, 0, 32 | 1);
                    updateSoftKeys(true);
                    mobile.eventQueue.post(4, -1, 19, 6);
                    mobile.eventQueue.flush();
                    mobile.messenger.send(mobile.eventQueue, 2);
                    setShotDirection((byte) 31);
                    break paintState;

                case 19: // '\023'
                    mobile.holeView.scene.draw(graphics);
                    // The trail is drawn only after lastAction 18 or 16.
                    if (lastAction == 18 || lastAction == 16) {
                        ballState.draw(graphics);
                    }
                    if (assetLoader.isHoleState()) {
                        // No result box for clubIndex2 values 1 and 5.
                        if ((clubIndex2 != 1) && (clubIndex2 != 5)) {
                            StringBuffer strOut = new StringBuffer(20);
                            // The box is anchored at x = cameraOffset + 180 and starts at y 220.
                            int cx = cameraOffset + 180, ty = 220;
                            int yOff = 32;
                            // yOff is the source x of the 16-pixel icon: 32 normally, 0 for shot
                            // type 13.
                            if (ballState.getShotType() == 13) {
                                yOff = 0;
                            }

                            if (resultType == 7) {
                                byte cType = player.gameData.currentClub;
                                // Indexes the last entry counted for the current club, so
                                // countClubs must return at least 1.
                                int nValue = player.gameData.countClubs(cType) - 1;

                                // Prints the table value minus that entry's par, then a space and
                                // the formatted result: a table value of 5 against a par of 4
                                // gives "1 " followed by the text.
                                strOut.append(player.gameData.clubTable[cType][nValue] - holePars[nValue]).append(new StringBuffer().append(" ").append(player.formatValue(resultType)).toString());
                            } else {
                                strOut.append(player.formatValue(resultType));
                            }
                            distIconRaw.drawRegion(graphics, cx - 16, ty, 16, distIconRaw.getHeight(), yOff, 0);
                            hudText.setLength(0);
                            // The integer root of the squared hole-to-ball distance is shifted
                            // right by 4, so 320 becomes 20 before display conversion with mode 1.
                            hudText.append(player.toDisplayUnits(MathUtil.sqrt(distanceSquared(holePosition, ballBounds)) >> 4, 1, player.gameData.clubCount)).append(Mobile.unitSuffix);

                            actionHandler.drawString(graphics, hudText, cx, ty, 0);
                            // Layout runs: distance line, divider one glyph plus 2 lower, 4 more
                            // pixels, result line, then a second divider.
                            ty += (actionHandler.getMaxGlyphHeight() + 2);
                            dividerIcon.draw(graphics, cx, ty);
                            ty += 4;
                            actionHandler.drawString(graphics, strOut, cx, ty, 0);
                            ty += (actionHandler.getMaxGlyphHeight() + 2);
                            dividerIcon.draw(graphics, cx, ty);
                        }
                    } else if ((lastAction != 20) && (lastAction != 21)) {
                        assetLoader.render(mobile, graphics, false);
                    }
                    drawHud(graphics, false);
                    break paintState;

                case 28: // '\034'
                    mobile.holeView.scene.draw(graphics);
                    // In mode 1 only the scene is drawn, and the overlay is skipped.
                    if (mode == 1) {
                        break paintState;
                    }
                    // Codes 0, 2, 3, 4, 6 and 7 draw the clip screen. They add the summary unless
                    // skipSummary is set; in that case break stateSwitch falls through to the
                    // overlay instead.
                    switch (clubIndex2) {
                        case 2: // '\002'
                        case 0: // '\0'
                        case 7: // '\007'
                        case 4: // '\004'
                        case 3: // '\003'
                        case 6: // '\006'

                            drawClipScreen(graphics);
                            if (!skipSummary) {
                                drawSummary(mobile, graphics);
                                break;
                            }
                            break stateSwitch;

                        case 1: // '\001'
                        case 5: // '\005'
                        default:
                            break;
                    }
                    break paintState;

                case 22: // '\026'
                    drawClipScreen(graphics);
                    mobile.overlay.draw(mobile, graphics);
                    mobile.drawOverlay(graphics, 19, -1, false);
                    // Switches the touch layout to screen 0x09 every frame this state paints.
                    TouchController.getInstance().setScreen(0x09);
                    break paintState;

                case 20: // '\024'
                    mobile.holeView.scene.draw(graphics);
                    if (lastAction == 11) {
                        ballState.draw(graphics);
                    }
                    // The event is posted only when clubIndex2 is not 1 and either the current
                    // club's distance is under 12 or clubIndex2 is 5. State 21 repeats this with
                    // 80 instead of 79.
                    if ((clubIndex2 != 1) && ((mobile.gameData.getClubDistance(mobile.gameData.getCurrentClub()) < 12) || clubIndex2 == 5)) {
                        updateSoftKeys(true);
                        mobile.eventQueue.post(5, 79, 19, 0);
                        mobile.eventQueue.flush();
                        mobile.messenger.send(mobile.eventQueue, 2);
                    }
                    setShotDirection((byte) 19);
                    break paintState;

                case 21: // '\025'
                    mobile.holeView.scene.draw(graphics);
                    if (lastAction == 11) {
                        ballState.draw(graphics);
                    }
                    if ((clubIndex2 != 1) && ((mobile.gameData.getClubDistance(mobile.gameData.getCurrentClub()) < 12) || clubIndex2 == 5)) {
                        updateSoftKeys(true);
                        mobile.eventQueue.post(5, 80, 19, 0);
                        mobile.eventQueue.flush();
                        mobile.messenger.send(mobile.eventQueue, 2);
                    }
                    setShotDirection((byte) 19);
                    break paintState;

                case 24: // '\030'
                    mobile.holeView.scene.draw(graphics);
                    assetLoader.render(mobile, graphics, false);
                    drawHud(graphics, true);
                    drawClipScreen(graphics);
                    break;

                case 39: // '\''
                {
                    // ballPosition is refreshed from the ball before the change check, so the
                    // rebuild compares against the previous frame's snapshot.
                    ballPosition.copyFrom(assetLoader.position);
                    // The aim heading is offset by fixed(-90) before setAimPoint uses it with
                    // PANEL_Y as the distance.
                    int heading = ballState.aimHeading + MathUtil.fixed(-90);
                    int dist = PANEL_Y;
                    int maxDist = COL_GAP;

                    setAimPoint(heading, dist);
                    stepBall(aimPoint2, maxDist, 0, 10, 0);
                    if (!aimPoint.sameAs(ballPosition) || !cursorPoint.sameAs(aimCursor)) {
                        mobile.holeView.render(courseData);
                        mobile.holeView.scene.clear();
                    }
                    mobile.holeView.scene.draw(graphics);
                    ballState.draw(graphics);
                    drawHud(graphics, true);
                    break paintState;
                }

                default:
                    break paintState;
            }
            // Reached only through plain breaks: states 12, 35, 14 and 24, plus state 28 when
            // skipSummary is set.
            mobile.drawOverlay(graphics, -1, -1, true);
        }
        // Runs after every state, the default included.
        drawClipScreen(graphics);
        // The "Cheater" text appears only when Mobile.debugEnabled is on and cheatFlag equals 63.
        if (Mobile.debugEnabled && cheatFlag == 63 && actionHandler != null) {
            hudText.setLength(0);
            hudText.append("Cheater");
            actionHandler.drawString(graphics, hudText, 0, 0, 2 | 64);
        }
        // Shows the entered value as "Next Pow: n" one line above the top edge, only when it is
        // positive and debug is on.
        if (Mobile.debugEnabled && enteredNumber > 0) {
            hudText.setLength(0);
            hudText.append(new StringBuffer().append("Next Pow: ").append(enteredNumber).toString());
            actionHandler.drawString(graphics, hudText, 0, -12, 2 | 64);
        }
        // These snapshots are what the next frame's sameAs checks compare against. Skipping them
        // would make every frame look changed, or never changed.
        aimPoint.copyFrom(ballPosition);
        cursorPoint.copyFrom(aimCursor);
        // Runs after the snapshots, with the caller's colour still not yet restored.
        finishFrame(mobile);
        graphics.setColor(savedColor);
    }

    private void drawClubBar(Mobile mobile, Graphics graphics) {
        // Draws the same strip frame, at the same position, as the idle-ball case of state 11.
        int clubBar = player.gameData.getClubBar(mobile.gameData.selectedClub);
        int meterX = 178 - (barWidth >> 1) - (ballIconWidth >> 1);
        ballBigRaw.drawRegion(graphics, meterX, 295, ballIconWidth, ballBigRaw.getHeight(), ballIconWidth * clubBar, 0);
        // The bob animation is layered over the bar only while the ball renderer reports wobble
        // frames.
        if (assetLoader.wobbleFrames != 0) {
            defaultBobAnim.draw(graphics, meterX, 295);
        }
    }
}
