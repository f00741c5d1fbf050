package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

// State controller for the shot view.
//
// Debug keys: with Mobile.debug set, the sequence * 1 3 # 4 6 fills cheatFlag up to 0x3F
// and unlocks the debug keys (digit entry into cheatNumber, events 80 and 81).
public final class ShotController implements Drawable, Tickable {
    public static final int MAX_ANGLE = FixedMath.toFixed(-4);
    // 0.75 in fixed-point
    public static final int HUD_SPACING = FixedMath.toFixed(1) / 4 * 3;
    public static final int unitScale = FixedMath.toFixed2(1);
    private static int SCALED_25 = FixedMath.toFixed2(25);
    public static int maxPercent = 100;
    byte shotChoice;
    private boolean showGuide = true;
    private boolean cameraChanged;
    private boolean cameraLocked;
    private boolean zoomChanged = false;
    private PathState pathState = new PathState();
    public ShotState shotState;
    public Course course;
    private Point3 aimPoint2 = new Point3();
    public final Vec2 aimVector = new Vec2();
    public final Point3 ballPos = new Point3();
    private int aimAngle;
    public int aimHeight;
    private int clubDistance;
    private byte nextState;
    // Indexed by course, then hole (1-based hole number minus one).
    public short[][] clubTable = new short[3][18];
    private int frame;
    private OptionMenu optionMenu;
    private final Point3 ballTarget = new Point3();
    private int heightDelta;
    private byte surfaceType;
    private int aimAngleTarget;
    private byte shotType;
    public byte phase;
    private byte inputMask;
    protected final Point3 aimPoint = new Point3();
    private int ballAngle;
    private byte cameraMode;
    private byte zoomMode;
    private final Point3 hitVector = new Point3();
    private final ColorEntry ballSimulator = new ColorEntry();
    private byte cheatFlag;
    private int keyFlags;
    short cheatNumber;
    private int timer;

    public final boolean handleKey(Mobile mobile, int key) {
        // While shotType is 1, every key is ignored and reported as unhandled.
        if (shotType == 1) {
            return false;
        }
        // Once unlocked, debug mode takes 1, 2, 5, 6, # and every digit here and returns before
        // normal handling. Only keys not listed reach the switch below.
        if (Mobile.debug && cheatFlag == 0x3f) {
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
                    cheatNumber *= 10;
                    handled = 1;
                    break;
                case 49:
                    cheatNumber *= 10;
                    cheatNumber++;
                    handled = 1;
                    break;
                case 50:
                    cheatNumber *= 10;
                    cheatNumber += 2;
                    handled = 1;
                    break;
                case 51:
                    cheatNumber *= 10;
                    cheatNumber += 3;
                    handled = 1;
                    break;
                case 52:
                    cheatNumber *= 10;
                    cheatNumber += 4;
                    handled = 1;
                    break;
                case 53:
                    cheatNumber *= 10;
                    cheatNumber += 5;
                    handled = 1;
                    break;
                case 54:
                    cheatNumber *= 10;
                    cheatNumber += 6;
                    handled = 1;
                    break;
                case 55:
                    cheatNumber *= 10;
                    cheatNumber += 7;
                    handled = 1;
                    break;
                case 56:
                    cheatNumber *= 10;
                    cheatNumber += 8;
                    handled = 1;
                    break;
                case 57:
                    cheatNumber *= 10;
                    cheatNumber += 9;
                    handled = 1;
                    break;
                default:
                    break;
            }
            // cheatNumber is a short. Resetting it once it passes 200 keeps the next "* 10 + 9" at
            // 2009 at most, so it cannot overflow. For example, 20 followed by 5 gives 205, which
            // resets to 0.
            if (cheatNumber >= 201) {
                cheatNumber = 0;
            }
            if (handled > 0) {
                return true;
            }
        }
        switch (key) {
            case -8:
            case 53:
                if (Mobile.debug && cheatFlag == 0x3f) {
                    // With the debug keys unlocked, select relocks them instead of selecting.
                    cheatFlag = 0;
                    return true;
                }
                switch (shotType) {
                    case 5:
                    case 8:
                        // Mode 3 keeps the current shotChoice. The list is still selected.
                        if (shotState.mode != 3) {
                            shotChoice = 0;
                        }
                        shotState.select(true);
                        showGuide = true;
                        break;
                    case 6:
                        mobile.handleEvent(81);
                        break;
                    default:
                        break;
                }
                return true;
            case 1:
            case 50:
                if (Mobile.debug && cheatFlag == 0x3f) {
                    return true;
                }
                switch (shotType) {
                    case 5:
                        shotState.scroll(-1);
                        shotState.setHighlighted(false);
                        ballPos.set(course.aimTarget);
                        updateBall(mobile);
                        if (shotState.getIndex() != 13) {
                            // This blocks the key-handling thread for 250 ms between scroll steps.
                            // The pause is skipped at index 13.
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
                        mobile.menu.moveUp();
                        break;
                    case 28:
                        optionMenu.select((byte) 0);
                        break;
                    default:
                        break;
                }
                return true;
            case 52:
                // The unlock sequence builds cheatFlag one bit per key: * sets 1; 1 needs bit 1
                // and sets 2; 3 needs 2 and sets 4; # needs 4 and sets 8; 4 needs 8 and sets 0x10;
                // 6 needs 0x10 and sets 0x20. A sequence key pressed out of order clears
                // everything. Keys outside the sequence leave it untouched.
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
                        mobile.menu.moveLeft();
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
                        mobile.menu.moveRight();
                        break;
                    default:
                        break;
                }
                return true;
            case 6:
            case 56:
                switch (shotType) {
                    case 5:
                        shotState.scroll(1);
                        shotState.setHighlighted(false);
                        ballPos.set(course.aimTarget);
                        updateBall(mobile);
                        if (shotState.getIndex() != 0) {
                            // The same 250 ms pause applies when scrolling down, except at index
                            // 0.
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
                        mobile.menu.moveDown();
                        break;
                    case 28:
                        optionMenu.select((byte) 1);
                        break;
                    default:
                        break;
                }
                return true;
            case 8:
                return true;
            case 35:
                if (Mobile.debug && cheatFlag == 0x3f) {
                    cheatFlag = 0;
                    applyCheat((byte) 10);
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
                        // The camera toggles between modes 0 and 1, but only while cameraLocked is
                        // false. cameraChanged records the toggle.
                        if (!cameraLocked) {
                            cameraMode = cameraMode == 0 ? (byte) 1 : (byte) 0;
                            cameraChanged = true;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            case 42:
                if (Mobile.debug && cheatFlag == 0x3f) {
                    return true;
                }
                // * always sets the first unlock bit, so pressing * starts the sequence over from
                // any point.
                cheatFlag |= 1;
                switch (shotType) {
                    case 8:
                    case 9:
                        showGuide = !showGuide;
                        break;
                    default:
                        break;
                }
                return true;
            case 48:
                switch (shotType) {
                    case 5:
                        // Zoom can only be turned on when game mode is 1. Any other press, or any
                        // other mode, sets it back to 0.
                        if (zoomMode == 0 && mobile.game.mode == 1) {
                            zoomMode = 1;
                        } else {
                            zoomMode = 0;
                        }
                        this.zoomChanged = true;
                        break;
                    case 12:
                        inputMask |= 0x10;
                        break;
                    default:
                        break;
                }
                // This returns false even though the key may have changed zoom or inputMask. Keys
                // 7 and 9 do the same.
                return false;
            case 49:
                switch (shotType) {
                    case 6:
                    case 9:
                    case 12:
                        // The inputMask bits are 1 left, 2 right, 4 up, 8 down and 0x10 for 0.
                        // Diagonal keys combine them: 5 means up-left, 6 up-right, 9 down-left and
                        // 0xa down-right.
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
                        if (shotState.mode != 3) {
                            shotChoice = 1;
                        }
                        shotState.select(true);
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
                        if (shotState.mode != 3) {
                            shotChoice = 2;
                        }
                        shotState.select(true);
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
                if (Mobile.debug && cheatFlag == 0x3f) {
                    // Events 80 and 81 act only once unlocked, and each relocks the debug keys
                    // afterwards.
                    course.complete();
                    cheatFlag = 0;
                    return true;
                }
                return false;
            case 81:
                if (Mobile.debug && cheatFlag == 0x3f) {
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
        // The previous ballAngle serves as the starting height for the trace. If trace returns
        // null, ballAngle keeps that previous value.
        hitVector.y = ballAngle;
        pathState.position.set(hitVector);
        if (null != mobile.scene.trace(pathState)) {
            ballAngle = pathState.position.y;
        }
        hitVector.set(pathState.position);
        ballSimulator.set(pathState.surface);
        surfaceType = pathState.surfaceType;
        ballPos.y = FixedMath.toFixedHalf(ballAngle);
        // heightDelta is the traced height minus the ball's current height, converted out of
        // fixed-point.
        heightDelta = FixedMath.fromFixed(ballPos.y - course.ball.y);
    }

    private void updateAimState(Mobile mobile) {
        hitVector.x = FixedMath.fromFixed(course.ball.x);
        hitVector.y = FixedMath.fromFixed(course.ball.y);
        hitVector.z = FixedMath.fromFixed(course.ball.z);
        aimAngle = distanceSquared(hitVector, ballTarget);
        aimAngle = FixedMath.fromFixed(FixedMath.sqrt256(aimAngle));
        aimHeight = distanceSquared(hitVector, aimPoint);
        // Away from the tee the distance is computed; on the tee it comes from the table.
        if (!(mobile.scene.teePosition.x == hitVector.x && mobile.scene.teePosition.y == hitVector.y && mobile.scene.teePosition.z == hitVector.z)) {
            // The distance comes from the square root of the squared distance to aimPoint, shifted
            // down 8 bits. Half a unit (toFixed(1) >> 1) is then added.
            clubDistance = FixedMath.toFixed(FixedMath.sqrt256(aimHeight) >> 8) + (FixedMath.toFixed(1) >> 1);
            return;
        }
        // This needs courseIndex in 0..2 and getHole() in 1..18. Anything else throws
        // ArrayIndexOutOfBoundsException.
        clubDistance = clubTable[mobile.game.courseIndex][mobile.game.getHole() - 1];
    }

    private void applyShotStyle(Mobile mobile) {
        // Without a course or shotState, nothing is applied.
        if (course != null && shotState != null) {
            byte state;
            // State 34 marks a queued state. The real state was saved in nextState by queueState.
            if (shotType == 34) {
                state = this.nextState;
            } else {
                state = shotType;
            }
            switch (state) {
                case 0:
                case 1:
                case 32:
                    // These states leave the game state untouched and skip the camera, aim and pin
                    // updates.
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
                    mobile.game.state = 4;
                    mobile.game.subState = phase;
                    break;
                case 26:
                case 27:
                    mobile.game.state = 30;
                    mobile.game.subState = phase;
                    break;
                case 28:
                    mobile.game.state = 1;
                    break;
                case 29:
                    mobile.game.state = 4;
                    mobile.game.subState = phase;
                    break;
                case 30:
                case 31:
                case 33:
                case 34:
                case 38:
                    mobile.game.subState = phase;
                    break;
                default:
                    mobile.game.state = state;
                    mobile.game.subState = phase;
                    break;
            }
            mobile.game.cameraTarget.set(aimPoint2);
            mobile.game.aimDirection.set(aimVector);
            mobile.game.pin.set(course.pin);
            mobile.game.update();
            return;
        }
    }

    public final void queueState() {
        switch (shotType) {
            // This saves the current state in nextState and parks shotType at 34. State 24 is
            // queued as 23 instead.
            default:
                this.nextState = shotType;
                shotType = 34;
                return;
            case 24:
                this.nextState = 23;
                shotType = 34;
                return;
            // These states are never queued. Excluding 34 stops a second call from overwriting
            // nextState with 34.
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
                return;
        }
    }

    public static void requestSkip() {
        // Event 80 only completes the course while the debug keys are unlocked. Otherwise
        // handleKey returns false for it.
        Mobile.getInstance().handleEvent(80);
    }

    private void drawMarkers(Mobile mobile, Graphics graphics) {
        int length = this.course.markers.length;
        if (length == 0) {
            return;
        }
        Vec2 screen = new Vec2();
        Point3 marker = new Point3();
        Point3 ground = new Point3();
        int step = 1;
        // The offset starts at frame * 40 % 400, so it cycles 0..360 over ten frames. Each pass
        // sets offset to 2 * offset + step * 150, so markers spread further apart with distance.
        // For example, frame 3 gives 120, then 390, then 1080. markerAt receives offset >> 2, and
        // the loop stops when it returns false.
        for (int offset = frame * 40 % 400; this.course.markerAt(mobile, offset >> 2, ground, marker, 0); offset += step * 150 + offset) {
            this.course.place((byte) 0, aimPoint2, marker);
            mobile.scene.project(marker, screen);
            int screenX = screen.x;
            SpriteInfo sprite = this.course.markerSprite;
            // The marker is centred on its projected point with its base there. The shadow is
            // drawn first and 4 pixels lower, so the marker covers it.
            int shadowX = screenX - (sprite.width >> 1);
            int shadowY = screen.y - this.course.markerSprite.height + 4;
            this.course.shadowImage.draw(graphics, shadowX, shadowY);
            int screenX2 = screen.x;
            SpriteInfo sprite2 = this.course.markerSprite;
            int markerX = screenX2 - (sprite2.width >> 1);
            int markerY = screen.y - this.course.markerSprite.height;
            this.course.markerImage.draw(graphics, markerX, markerY);
            step++;
        }
        // course.place was last called with a marker, so this repeats it with the ball.
        this.course.place((byte) 0, aimPoint2, this.course.ball);
    }
}
