/*
 * Drives the touch layer of the game's shot screens: it decides which on-screen controls exist for
 * each game state, turns touches on them into simulated key codes or numbered commands, and paints
 * each control from its sprite sheet. setMode clears the canvas's controls and re-adds those for
 * the given state, also depending on the current stance in lastHoleIndex and on mode. setStance
 * stores a new stance and calls setMode again, so the controls follow every stance change.
 * handleEvent maps a control id and touch code to keyPressed/keyReleased calls or to
 * handleCommand, which starts, settles or cancels a swing through the ShotSet. pressKey can hold a
 * simulated key for a timed interval, and while pendingKeyCode is nonzero both handleEvent and
 * pressKey refuse new input until checkKeyRelease releases it.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import unnamed.ControlEvent;
import unnamed.GameCanvas2;
import unnamed.HitTest;
import unnamed.InfoBox;
import unnamed.IntPoint2;
import unnamed.IntVector3;
import unnamed.MainCanvas;
import unnamed.MathUtil;
import unnamed.PagedText;
import unnamed.RawImage;
import unnamed.SoundPlayer;
import unnamed.Tickable;

public final class CameraController implements Drawable, Tickable
{
    /**
     * Layout values below are computed once at class load through MathUtil scaling; PANEL_HEIGHT
     * divides before multiplying, so a scaled width of 6 gives 6 / 4 * 3 = 3.
     */
    private static int topOffset = MathUtil.scaleY(-10);
    public static final int MARGIN = MathUtil.scaleX(-4);
    public static final int PANEL_HEIGHT = MathUtil.scaleX(1) / 4 * 3;
    public static final int MARGIN2 = MathUtil.scaleY(1);
    private static int PANEL_Y = MathUtil.scaleY(25);
    /**
     * Width in pixels of one club frame in clubsRaw; the frame's source x comes from cursorOffset.
     */
    private static int clubIconWidth = 100;
    private static int dialSpacing = 100;
    /**
     * Zeroed by command 10 when a swing starts, unless the shot's phase is 3.
     */
    byte windDirection;
    /**
     * Set back to true when command 10 starts a swing.
     */
    private boolean active = true;
    private boolean dirty;
    boolean blocked;
    boolean holdingItem;
    private IntPoint2 aimOffset;
    private HitTest cameraPath;
    /**
     * Source x of the current club frame in clubsRaw, used when painting controls 2203, 2301 and
     * 2304.
     */
    private int cursorOffset;
    private short[] clubIndexes;
    public Mobile player;
    public ShotSet ballState;
    public BallController assetLoader;
    public final IntPoint2 aimCursor;
    private IntVector3 aimPoint;
    private IntVector3 aimPoint2;
    /**
     * Compared with the shot's power after a swing is settled; a difference of 5 or less, with
     * this above 0, vibrates when the vibration option is 1.
     */
    public int powerLevel;
    /**
     * Fallback source for the popup distance when the selection gives 0: converted by
     * MathUtil.toUnits, then divided by 16.
     */
    public int bounceCounts;
    /**
     * Key passed to the selection's valueAt when the popup builds its distance label.
     */
    public int ballDist;
    public byte[] holePars;
    private PagedText aimState;
    private InfoBox playerData;
    private RawImage clubsRaw;
    public byte mode;
    private int frameCount;
    /**
     * Current game state; setStance passes it to setMode, and handleEvent and pressKey branch on
     * it, with 5, 8 and 9 being the states that get the club, turn and popup controls.
     */
    public byte state;
    /**
     * Command 9 sets bit 0x10 here.
     */
    private byte fadeLevel;
    private String animName;
    private static boolean debugMode2;
    /**
     * Canvas that receives the simulated key codes; it is cast to GameCanvas2 wherever controls
     * are added or cleared, so it must be of that type.
     */
    private MainCanvas physicsState;
    private int bounceCount;
    private RawImage tcPauseRaw;
    private RawImage tcArrowsAimRlRaw;
    private RawImage tcArrowsAimUdRaw;
    private RawImage tcArrowsSpinRlRaw;
    private RawImage tcArrowsSpinUdRaw;
    private RawImage tcArrowsSelRaw;
    private RawImage tcPopUpRaw;
    private RawImage tcCoinRaw;
    private RawImage tcTurnLeftSelRaw;
    private RawImage tcTurnLeftNsRaw;
    private RawImage tcTurnRightSelRaw;
    private RawImage tcTurnRightNsRaw;
    private RawImage tcIconsRaw;
    /**
     * Width of one frame in tcIconsRaw; with iconHeight it sizes the source region of each icon
     * button.
     */
    private int hitCount;
    private int iconHeight;
    /**
     * Its own pressed flag, not the painted event's, picks the pause frame in paintEvent.
     */
    private ControlEvent pauseRect;
    private ControlEvent leftTurnRect;
    private ControlEvent rightTurnRect;
    private ControlEvent popUpLeftRect;
    private ControlEvent popUpRightRect;
    /**
     * Outside mode 1 it is added on every setMode call but enabled only in states 6, 11, 12, 14
     * and 23 to 25.
     */
    private ControlEvent markerA;
    /**
     * Soft-key controls: updateSoftKeys enables each only when the player has a command on that
     * side, and setMode leaves both out in state 39.
     */
    private ControlEvent markerB;
    private ControlEvent hudBox;
    /**
     * Indexed by control id minus 2100, so the highest id used, 2113, needs at least 14 entries.
     */
    private ControlEvent[] aimButtons;
    /**
     * Indexed by control id minus 2200; ids 2200 to 2204 need five entries.
     */
    private ControlEvent[] buttonsB;
    /**
     * In mode 1, a value of 30 stops setMode from refreshing the soft keys.
     */
    private byte lastStateCode;
    /**
     * Last state given to setMode; a change resets the canvas focus.
     */
    private int currentMode;
    /**
     * Current stance from setStance: 1 adds the popup and its arrows in states 5, 8 and 9, and 2
     * lets control 2204 start and stop a swing; command 11 also zeroes it directly without
     * rebuilding controls.
     */
    private int lastHoleIndex;
    /**
     * -1 while a touch or swing is in progress, otherwise the time in milliseconds of the last
     * release or stance change.
     */
    private long timeoutStart;
    /**
     * True from command 10 until command 11 or 12, and cleared by every setStance call.
     */
    private boolean isPlaying;
    /**
     * While above zero, paintEvent draws nothing.
     */
    private int clipLock;
    /**
     * Raised when setStance flips musicOn and on each setMode call, outside mode 1, for a state
     * other than 5, 8 or 9.
     */
    private boolean dirty2;
    /**
     * Set by setStance on a stance change to whether the state is 8 or 9.
     */
    public static boolean soundOn;
    /**
     * Set by setStance to whether the state is 5; setMode clears it for states other than 5, 8 and
     * 9.
     */
    private static boolean musicOn;
    /**
     * Reused buffer for the popup label, emptied with setLength(0) before each build so painting
     * does not allocate a new one.
     */
    private StringBuffer debugText;
    /**
     * Key code held by pressKey; while nonzero, handleEvent and further pressKey calls are
     * refused.
     */
    private int pendingKeyCode;
    /**
     * Time after which checkKeyRelease releases the pending key; -1 means no release is scheduled.
     */
    private long keyReleaseDeadline;

    /**
     * Rebuilds the canvas's control list for a state: clears all controls and touches, then
     * re-adds the soft keys, markerA and the state's own buttons. Nothing happens while the
     * player's overlay is visible, so the old controls stay until a later call.
     */
    public final void setMode(int newMode) {
        if (this.player.overlay.visible) {
            return;
        }
        // Focus is reset only when the state changes, so a rebuild for the same state, as after
        // setStance, keeps the focused control.
        if (newMode != this.currentMode) {
            ((GameCanvas2) this.physicsState).resetFocus();
        }
        ((GameCanvas2) this.physicsState).clearControls();
        ((GameCanvas2) this.physicsState).clearTouches();

        // State 39 gets no soft-key controls at all.
        if (newMode != 39) {
            ((GameCanvas2) this.physicsState).addControl(this.markerB);
            ((GameCanvas2) this.physicsState).addControl(this.hudBox);
        }

        this.currentMode = newMode;

        // Mode 1 keeps only the soft keys; setting mode to 1 and then calling setMode, as command
        // 11 does, strips the shot controls.
        if (this.mode == 1) {
            if (this.lastStateCode != 30) {
                this.updateSoftKeys(true);
            }
            return;
        }

        // markerA starts disabled; only the states below that enable it make it usable.
        this.markerA.setEnabled(false);
        ((GameCanvas2) this.physicsState).addControl(this.markerA);

        // Outside states 5, 8 and 9 music is switched off and dirty2 flags the change, even if
        // musicOn was already false.
        if (newMode != 5 && newMode != 9 && newMode != 8) {
            musicOn = false;
            this.dirty2 = true;
        }

        switch (newMode) {
            case 5:
            case 8:
            case 9:
                ((GameCanvas2) this.physicsState).addControl(this.pauseRect);
                // The club (2203) and swing (2204) buttons are shared; state 5 adds button 2200,
                // while states 8 and 9 add 2202 instead.
                this.activateButton(2203);
                this.activateButton(2204);
                if (newMode == 5) {
                    this.activateButton(2200);
                } else {
                    this.activateButton(2202);
                }
                ((GameCanvas2) this.physicsState).addControl(this.leftTurnRect);
                ((GameCanvas2) this.physicsState).addControl(this.rightTurnRect);

                // Stance 1 adds a popup: in state 5 the left one with arrows 2110 and 2111, in
                // states 8 and 9 the right one with 2112 and 2113.
                switch (this.lastHoleIndex) {
                    case 1:
                        if (newMode == 5) {
                            ((GameCanvas2) this.physicsState).addControl(this.popUpLeftRect);
                            this.activateItem(2110);
                            this.activateItem(2111);
                            return;
                        }
                        ((GameCanvas2) this.physicsState).addControl(this.popUpRightRect);
                        this.activateItem(2112);
                        this.activateItem(2113);
                        break;
                    default:
                        break;
                }
                return;
            // State 6 shows the aim arrows 2100 to 2103 and button 2201.
            case 6:
                this.markerA.setEnabled(true);
                ((GameCanvas2) this.physicsState).addControl(this.pauseRect);
                this.activateItem(2100);
                this.activateItem(2101);
                this.activateItem(2102);
                this.activateItem(2103);
                this.activateButton(2201);
                return;
            case 11:
            case 14:
            case 23:
            case 24:
            case 25:
                this.markerA.setEnabled(true);
                ((GameCanvas2) this.physicsState).addControl(this.pauseRect);
                break;
            // State 12 shows the spin arrows 2104 to 2107.
            case 12:
                this.markerA.setEnabled(true);
                ((GameCanvas2) this.physicsState).addControl(this.pauseRect);
                this.activateItem(2104);
                this.activateItem(2105);
                this.activateItem(2106);
                this.activateItem(2107);
                return;
            case 20:
            case 21:
            case 22:
            case 26:
            case 28:
            case 38:
                // These states show only the soft keys, refreshed from the player's current
                // commands.
                this.updateSoftKeys(true);
                return;
            default:
                break;
        }
    }

    // enables one of the arrow controls (ids from 2100) and adds it to the canvas
    private void activateItem(int id) {
        // Example: id 2110 selects aimButtons[10]; the index follows the id offset directly.
        this.aimButtons[id - 2100].setEnabled(true);
        ((GameCanvas2) this.physicsState).addControl(this.aimButtons[id - 2100]);
    }

    // enables one of the icon buttons (ids from 2200) and adds it to the canvas
    private void activateButton(int id) {
        this.buttonsB[id - 2200].setEnabled(true);
        ((GameCanvas2) this.physicsState).addControl(this.buttonsB[id - 2200]);
    }

    /**
     * Turns a touch on a control into simulated key codes or a command, returning true when the
     * touch was used. The short argument is a touch code, not the state field: codes 1 and 2 drive
     * the hold-style arrows, codes 4 and 5 the tap-style ones.
     */
    public final boolean handleEvent(ControlEvent event, short state) {
        // While pressKey holds a key, touches are refused so the two paths cannot send overlapping
        // presses.
        if (this.pendingKeyCode != 0) {
            return false;
        }

        switch (event.id) {
            // The turn buttons drop the stance to 0 and then fall through to share the press and
            // release of arrow 2100; 2109 does the same with 2101.
            case 2108:
                this.timeoutStart = -1L;
                this.setStance(0);
            case 2100:
            case 2104:
                switch (state) {
                    case 1:
                        this.physicsState.keyPressed(-315);
                        return true;
                    case 2:
                        // A release records the current time in timeoutStart before the key is
                        // released.
                        this.timeoutStart = System.currentTimeMillis();
                        this.physicsState.keyReleased(-315);
                        return true;
                    default:
                        break;
                }
                // Other touch codes fall to the final return false.
                break;
            case 2109:
                this.timeoutStart = -1L;
                this.setStance(0);
            case 2101:
            case 2105:
                switch (state) {
                    case 1:
                        this.physicsState.keyPressed(-316);
                        return true;
                    case 2:
                        this.timeoutStart = System.currentTimeMillis();
                        this.physicsState.keyReleased(-316);
                        return true;
                    default:
                        return false;
                }
            case 2102:
            case 2106:
                switch (state) {
                    case 1:
                        this.physicsState.keyPressed(-313);
                        return true;
                    case 2:
                        this.physicsState.keyReleased(-313);
                        return true;
                    default:
                        return false;
                }
            case 2103:
            case 2107:
                switch (state) {
                    case 1:
                        this.physicsState.keyPressed(-314);
                        return true;
                    case 2:
                        this.physicsState.keyReleased(-314);
                        return true;
                    default:
                        return false;
                }
            // In states 8 and 9 the press goes out as soon as the code is 4 and only the release
            // waits for 5; in other states both are sent together at 5 as a single tap.
            case 2110:
                this.timeoutStart = -1L;
                if (state == 4 && (this.state == 9 || this.state == 8)) {
                    this.physicsState.keyPressed(-315);
                }
                if (state == 5) {
                    this.timeoutStart = System.currentTimeMillis();
                    if (this.state != 9 && this.state != 8) {
                        this.physicsState.keyPressed(-315);
                    }
                    this.physicsState.keyReleased(-315);
                    return true;
                }
                break;
            case 2111:
                this.timeoutStart = -1L;
                if (state == 4 && (this.state == 9 || this.state == 8)) {
                    this.physicsState.keyPressed(-316);
                }
                if (state == 5) {
                    this.timeoutStart = System.currentTimeMillis();
                    if (this.state != 9 && this.state != 8) {
                        this.physicsState.keyPressed(-316);
                    }
                    this.physicsState.keyReleased(-316);
                    return true;
                }
                break;
            // 2112 and 2113 press at code 4 and release at 5 in any state.
            case 2112:
                this.timeoutStart = -1L;
                if (state == 4) {
                    this.physicsState.keyPressed(-313);
                }
                if (state == 5) {
                    this.physicsState.keyReleased(-313);
                    return true;
                }
                break;
            case 2113:
                this.timeoutStart = -1L;
                if (state == 4) {
                    this.physicsState.keyPressed(-314);
                }
                if (state == 5) {
                    this.physicsState.keyReleased(-314);
                    return true;
                }
                break;
            // The icon buttons act only on code 5: 2200 runs command 2 and 2201 runs command 3.
            case 2200:
                if (state == 5) {
                    this.handleCommand(2);
                    return true;
                }
                break;
            case 2201:
                if (state == 5) {
                    this.handleCommand(3);
                    return true;
                }
                break;
            // 2202, 2203, 2302 and 2303 each send a whole press-and-release pair on code 5.
            case 2202:
                if (state == 5) {
                    this.physicsState.keyPressed(-311);
                    this.physicsState.keyReleased(-311);
                    return true;
                }
                break;
            case 2203:
                if (state == 5) {
                    this.physicsState.keyPressed(-318);
                    this.physicsState.keyReleased(-318);
                    return true;
                }
                break;
            case 2204:
                // In stance 2 and state 5 or 8, button 2204 works the swing: code 1 starts it with
                // command 10, code 2 cancels it with command 12, code 5 settles it with command
                // 11. Otherwise it is a plain tap of key -319.
                if (this.lastHoleIndex == 2 && (this.state == 5 || this.state == 8)) {
                    switch (state) {
                        case 1:
                            this.handleCommand(10);
                            return true;
                        case 2:
                            this.handleCommand(12);
                            return true;
                        case 5:
                            this.handleCommand(11);
                            return true;
                        default:
                            return false;
                    }
                }
                if (state == 5) {
                    this.physicsState.keyPressed(-319);
                    this.physicsState.keyReleased(-319);
                    return true;
                }
                break;
            // 2205 acts on code 1, not 5, and runs command 9.
            case 2205:
                if (state == 1) {
                    this.handleCommand(9);
                    return true;
                }
                break;
            case 2302:
                if (state == 5) {
                    this.physicsState.keyPressed(-318);
                    this.physicsState.keyReleased(-318);
                    return true;
                }
                break;
            case 2303:
                if (state == 5) {
                    this.physicsState.keyPressed(-319);
                    this.physicsState.keyReleased(-319);
                    return true;
                }
                break;
            // The pause control runs command 1.
            case 2999:
                if (state == 5) {
                    this.handleCommand(1);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Stores a new stance, rebuilds the controls for the current state and restamps timeoutStart;
     * the rebuild and timestamp happen even when the stance is unchanged.
     */
    public final void setStance(int stance)
    {
        if (stance != this.lastHoleIndex)
        {
            // Leaving stance 2 resets the shot.
            if (this.lastHoleIndex == 2) {
                this.ballState.reset();
            }
            // Sound and music flags are recomputed only on an actual change, and dirty2 is raised
            // only if musicOn flips.
            soundOn = this.state == 9 || this.state == 8;
            boolean aiming = this.state == 5;
            if (musicOn != aiming)
            {
                this.dirty2 = true;
                musicOn = aiming;
            }
        }
        // isPlaying is cleared on every call.
        this.isPlaying = false;
        this.lastHoleIndex = stance;
        // lastHoleIndex must already hold the new stance here, because setMode reads it to choose
        // the popup controls.
        this.setMode(this.state);
        this.timeoutStart = System.currentTimeMillis();
    }

    /**
     * Runs a numbered command; every command is ignored while the shot's phase is 1.
     */
    private void handleCommand(int command) {
        if (this.ballState.phase == 1) {
            return;
        }
        switch (command)
        {
            case 0:
                return;
            // Command 1 removes every control and touch, clears the touch screen and sets
            // debugMode2.
            case 1:
                ((GameCanvas2) this.physicsState).clearControls();
                ((GameCanvas2) this.physicsState).clearTouches();
                TouchController.getInstance().clearScreen();
                debugMode2 = true;
                return;
            // Command 2 resets the shot and calls setShotDirection(6), but only when no swing is
            // running.
            case 2:
                if (!this.isPlaying) {
                    this.ballState.reset();
                    this.setShotDirection((byte) 6);
                    return;
                }
                break;
            case 3:
                this.setShotDirection((byte) 5);
                this.setStance(0);
                return;
            // Command 4 switches to stance 2 with a fresh shot unless stance 2 is already active.
            case 4:
                if (this.lastHoleIndex != 2) {
                    this.ballState.reset();
                    this.setStance(2);
                    return;
                }
                break;
            // Command 6 sets direction 8 and stance 2, then leaves the switch.
            case 6:
                this.setShotDirection((byte) 8);
                this.setStance(2);
                break;
            // Command 8 sets direction 9 only in state 8, then moves to stance 1.
            case 8:
                if (this.state == 8) {
                    this.setShotDirection((byte) 9);
                }
                this.setStance(1);
                return;
            case 9:
                // Command 9 sets bit 0x10 of fadeLevel and leaves its other bits as they are.
                this.fadeLevel |= 0x10;
                return;
            // Command 10 starts a swing: the shot runs, timeoutStart becomes -1 and windDirection
            // is zeroed unless the phase is 3. A second command 10 during a swing does nothing.
            case 10:
                if (!this.isPlaying) {
                    this.isPlaying = true;
                    if (this.ballState.phase != 3) {
                        this.windDirection = 0;
                    }
                    this.ballState.setRunning(true);
                    this.active = true;
                    this.timeoutStart = -1L;
                    return;
                }
                break;
            // Command 11 ends a running swing and settles it.
            case 11:
                if (this.isPlaying) {
                    this.isPlaying = false;
                    // An unfinished shot restamps timeoutStart and zeroes the stance directly, not
                    // through setStance, so no rebuild happens here.
                    if (!this.ballState.finished) {
                        this.timeoutStart = System.currentTimeMillis();
                        this.lastHoleIndex = 0;
                    }
                    // settle the shot once the swing is released
                    ShotSet st = this.ballState;
                    // A shot outside phases 0, 1 and 4 with positive power is finished with code
                    // 1, or, when power is 30 or less and the loader's status is 1, stopped and
                    // handed to the overlay; power of zero or below finishes with code 0. Example:
                    // power 20 with status 1 opens the overlay, power 45 finishes with 1.
                    if (st.phase != 4 && st.phase != 1 && st.phase != 0 && st.power > 0) {
                        if (st.power <= 30 && st.controller.assetLoader.status == 1) {
                            st.startTime = 0L;
                            st.setRunning(false);
                            st.controller.player.overlay.show(5, 316, 19, 0);
                            st.controller.player.overlay.refresh();
                            st.controller.updateSoftKeys(true);
                            st.controller.setStance(0);
                            // Mode is set to 1 after setStance(0) and before the second setMode,
                            // so the last rebuild keeps only the soft keys.
                            st.controller.mode = 1;
                            st.controller.setMode(st.controller.state);
                            st.controller.player.screens.open(st.controller.player.overlay, 2);
                        } else {
                            st.finish((byte) 1);
                        }
                    } else if (st.power <= 0) {
                        st.finish((byte) 0);
                    }
                    // Power is read after settling: power 48 against powerLevel 50 gives a
                    // difference of 2 and vibrates if the vibration option is 1.
                    int difference = Math.abs(this.ballState.power - this.powerLevel);
                    if (difference <= 5 && this.powerLevel > 0 && this.player.options.vibration == 1) {
                        SoundPlayer.vibrate();
                    }
                    return;
                }
                break;
            // Command 12 cancels a swing: the shot is reset and, if it had not finished,
            // timeoutStart is restamped; the stance is kept.
            case 12:
                if (this.isPlaying) {
                    this.isPlaying = false;
                    if (!this.ballState.finished) {
                        this.timeoutStart = System.currentTimeMillis();
                    }
                    this.ballState.reset();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one control chosen by its id, picking the sprite frame from the control's pressed
     * flag; nothing is drawn while clipLock is above zero.
     */
    public final void paintEvent(Graphics paint, ControlEvent event) {
        if (this.clipLock > 0) {
            return;
        }

        switch (event.id) {
            case 2000:
                this.drawInfoPanel(paint, false);
                return;
            // The left-right arrow sheets hold four frames along x: the first control of each pair
            // uses frames 1 and 3, the second 0 and 2, for unpressed and pressed. Example: a
            // pressed 2100 of width 30 reads source x 3 * 30 = 90.
            case 2100:
                this.tcArrowsAimRlRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        ((event.pressed ? 3 : 1) * event.width), (0 * event.height));
                return;
            case 2101:
                this.tcArrowsAimRlRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        ((event.pressed ? 2 : 0) * event.width), (0 * event.height));
                return;
            case 2102:
                // The up-down sheets use the same frame order along y, offsetting the source by
                // multiples of the control height.
                this.tcArrowsAimUdRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        (0 * event.width), ((event.pressed ? 3 : 1) * event.height));
                return;
            case 2103:
                this.tcArrowsAimUdRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        (0 * event.width), ((event.pressed ? 2 : 0) * event.height));
                return;
            case 2104:
                this.tcArrowsSpinRlRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        ((event.pressed ? 3 : 1) * event.width), (0 * event.height));
                return;
            case 2105:
                this.tcArrowsSpinRlRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        ((event.pressed ? 2 : 0) * event.width), (0 * event.height));
                return;
            case 2106:
                this.tcArrowsSpinUdRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        (0 * event.width), ((event.pressed ? 3 : 1) * event.height));
                return;
            case 2107:
                this.tcArrowsSpinUdRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        (0 * event.width), ((event.pressed ? 2 : 0) * event.height));
                return;
            // The turn buttons use separate selected and unselected images rather than frames.
            case 2108:
                if (event.pressed) {
                    this.tcTurnLeftSelRaw.draw(paint, event.x, event.y);
                    return;
                }
                this.tcTurnLeftNsRaw.draw(paint, event.x, event.y);
                return;
            case 2109:
                if (event.pressed) {
                    this.tcTurnRightSelRaw.draw(paint, event.x, event.y);
                    return;
                }
                this.tcTurnRightNsRaw.draw(paint, event.x, event.y);
                return;
            // 2110 and 2111 share tcArrowsSelRaw, 2110 on frames 0 and 2 and 2111 on frames 1 and
            // 3; 2114 reads the same sheet along y with frames 0 and 1.
            case 2110:
                this.tcArrowsSelRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        ((event.pressed ? 2 : 0) * event.width), (0 * event.height));
                return;
            case 2111:
                this.tcArrowsSelRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        ((event.pressed ? 3 : 1) * event.width), (0 * event.height));
                return;
            // The cell is 0 for 2112 and 1 for 2113, plus 2 when pressed, so a pressed 2113 draws
            // cell 3.
            case 2112:
            case 2113:
                TouchController.drawCell(2,
                        paint,
                        event.x,
                        event.y,
                        (event.id == 2112 ? 0 : 1) + (event.pressed ? 2 : 0));
                return;
            case 2114:
                this.tcArrowsSelRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        event.width,
                        event.height,
                        (0 * event.width), ((event.pressed ? 1 : 0) * event.height));
                return;
            // When pressed, the coin is drawn behind the icon first; the icon frame is chosen by
            // multiples of hitCount, frame 3 here, so source x is 3 * hitCount.
            case 2200:
                if (event.pressed) {
                    this.paintTitle(paint, event);
                }
                this.tcIconsRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        this.hitCount,
                        this.iconHeight,
                        (3 * this.hitCount), (0));
                return;
            case 2201:
                if (event.pressed) {
                    this.paintTitle(paint, event);
                }
                this.tcIconsRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        this.hitCount,
                        this.iconHeight,
                        (0 * this.hitCount), (0));
                return;
            case 2202:
                if (event.pressed) {
                    this.paintTitle(paint, event);
                }
                this.tcIconsRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        this.hitCount,
                        this.iconHeight,
                        (5 * this.hitCount), (0));
                return;
            case 2203:
                if (event.pressed) {
                    this.paintTitle(paint, event);
                }
                // The club frame at cursorOffset is drawn first, then the strength bar over it.
                this.clubsRaw.drawRegion(paint,
                        event.x,
                        event.y,
                        clubIconWidth,
                        this.clubsRaw.getHeight(),
                        (this.cursorOffset), (0));
                this.drawStrengthBar(paint);
                return;
            // 2204 and 2205 draw only while pressed; unpressed they fall out of the switch and
            // nothing is drawn.
            case 2204:
                if (event.pressed) {
                    this.paintTitle(paint, event);
                    this.drawStrengthBar(paint);
                    return;
                }
                break;
            case 2205:
                if (event.pressed) {
                    this.paintTitle(paint, event);
                    this.drawMeter(TouchController.getMobile(), paint);
                    return;
                }
                break;
            case 2301:
            case 2304:
            {
                // s is 1 for 2304 and 0 for 2301, and it decides where the club is drawn.
                int s = (event.id == 2304) ? 1 : 0;
                ControlEvent popup = event;
                Graphics g = paint;
                // c is half the popup image width: the right half is the end cap at the popup's
                // right edge, the left half is the fill tile.
                int c = (this.tcPopUpRaw.getWidth() / 2);
                this.tcPopUpRaw.drawRegion(g,
                        (popup.x + popup.width) - c,
                        popup.y,
                        c,
                        this.tcPopUpRaw.getHeight(),
                        c, 0);
                // tile the rest of the popup background leftwards
                for (int left = ((popup.x + popup.width) - (c << 1)); left > -c; left -= c) {
                    // Tiles step left by c from the right edge minus 2c while left stays above -c.
                    // Example: popup x 0, width 100, c 20 gives the cap at 80 and tiles at 60, 40,
                    // 20 and 0; -20 ends the loop.
                    this.tcPopUpRaw.drawRegion(g,
                            left,
                            popup.y,
                            c,
                            this.tcPopUpRaw.getHeight(),
                            0, 0);
                }
                int distance;
                // The distance is the selection's value for ballDist; a zero there falls back to
                // bounceCounts passed through MathUtil.toUnits and shifted right by 4, so 320
                // becomes 20.
                if ((distance = this.ballState.getSelection().valueAt(this.ballDist)) == 0) {
                    distance = MathUtil.toUnits(this.bounceCounts) >> 4;
                }
                // The label is the selection's text, a space, the distance converted to the
                // player's units, and the unit suffix.
                this.debugText.setLength(0);
                int length = this.player.convertDistance(distance, 0, this.player.options.units);
                this.debugText.append((Object) this.player.texts.get(this.ballState.getSelection().index)).append(" ");
                this.debugText.append(length).append((Object) Mobile.unitSuffix);
                this.aimState.drawString(g,
                        this.debugText,
                        (popup.x + (popup.width / 2)),
                        popup.y, 18);

                // For 2301 the club sits at a fixed screen spot centred on 90, 180, using a third
                // of the sheet width; for 2304 it is centred across the popup and down the space
                // below a 21-pixel header.
                if (s == 0) {
                    this.clubsRaw.drawRegion(g,
                            (90 - (this.clubsRaw.getWidth() / 3) / 2),
                            (180 - (this.clubsRaw.getHeight() / 2)),
                            clubIconWidth, this.clubsRaw.getHeight(),
                            (this.cursorOffset), (0));
                    return;
                }
                // Example: popup y 100, height 81 and club height 40 give y = 100 + 21 + (60 - 40)
                // / 2 = 131.
                this.clubsRaw.drawRegion(g, popup.x + ((popup.width - clubIconWidth) / 2), popup.y + 21 + ((popup.height - 21) - this.clubsRaw.getHeight()) / 2, clubIconWidth, this.clubsRaw.getHeight(), (this.cursorOffset), (0));
                break;
            }
            case 2302:
            case 2303:
                // Pressed 2302 and 2303 draw cell 0 of set 8; unpressed they draw nothing.
                if (event.pressed) {
                    TouchController.drawCell(8,
                            paint,
                            event.x,
                            event.y,
                            0);
                    return;
                }
                break;
            case 2999:
            {
                // The pause sheet holds two frames side by side, drawn at the fixed point 160,
                // 296; the frame follows pauseRect's pressed flag.
                int half = this.tcPauseRaw.getWidth() / 2;
                this.tcPauseRaw.drawRegion(paint, 160, 296, half, this.tcPauseRaw.getHeight(), this.pauseRect.pressed ? half : 0, 0);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the coin highlight centred on a control after clipping to the 180-wide area from
     * bounceCount down to y 320; the clip stays set for whatever is drawn next in the same paint.
     */
    private void paintTitle(Graphics gt, ControlEvent bx) {
        gt.setClip(0, this.bounceCount, 180, 320 - this.bounceCount);
        // Example: control x 40, width 30 and coin width 20 give left = 40 + 15 - 10 = 45.
        final int left = bx.x + ((bx.width) / 2) - (this.tcCoinRaw.getWidth() / 2);
        final int top = bx.y + ((bx.height) / 2) - (this.tcCoinRaw.getHeight() / 2);
        this.tcCoinRaw.drawImage(gt, left, top);
    }

    final void updateSoftKeys(final boolean enabled) {
        // Each soft key is enabled only when enabled is true and the player has a command on that
        // side, -1 meaning none.
        this.markerB.setEnabled(enabled && this.player.leftCommand != -1);
        this.hudBox.setEnabled(enabled && this.player.rightCommand != -1);
    }

    /**
     * Turns a touch on the arrow controls into a simulated key press.
     */
    public final synchronized boolean pressKey(int keyType, boolean isLongPress) {
        // Only one simulated key can be pending; a call while one is held is refused.
        if (pendingKeyCode != 0) return false;
        pendingKeyCode = 0;
        keyReleaseDeadline = -1L;

        // keyType 2 maps to key -315 and 1 to -316; any other type is refused.
        if (keyType == 2) {
            pendingKeyCode = -315;
        } else if (keyType == 1) {
            pendingKeyCode = -316;
        } else {
            return false;
        }

        switch (this.state) {
            // In state 5 with stance 1 the key is tapped at once and nothing stays pending.
            case 5:
                switch (this.lastHoleIndex) {
                case 1:
                    this.physicsState.keyPressed(this.pendingKeyCode);
                    this.physicsState.keyReleased(this.pendingKeyCode);
                    this.pendingKeyCode = 0;
                    this.keyReleaseDeadline = -1L;
                    return true;
                }
                break;
            // In states 8 and 9 with stance 1 the key stays pressed: its release is scheduled 750
            // ms ahead for a long press or 250 ms otherwise, for checkKeyRelease to send.
            case 8:
            case 9:
                switch (this.lastHoleIndex) {
                case 1:
                    this.physicsState.keyPressed(this.pendingKeyCode);
                    long time = System.currentTimeMillis();
                    setKeyReleaseDeadline(time + (isLongPress ? 750 : 250));
                    return true;
                }
                break;
        }
        // Any other state or stance sends nothing and clears the pending key again, so handleEvent
        // is not left blocked.
        this.pendingKeyCode = 0;
        this.keyReleaseDeadline = -1L;
        return false;
    }

    /**
     * Sets the time at which the pending key is released.
     */
    private synchronized void setKeyReleaseDeadline(long deadline) {
        keyReleaseDeadline = deadline;
    }

    /**
     * Releases the pending key once its release time has passed.
     */
    private synchronized void checkKeyRelease() {
        // The release fires only once the current time is strictly past the deadline; the pending
        // code is zeroed last, after the canvas has received the release.
        if (pendingKeyCode != 0 && keyReleaseDeadline != -1L
                && System.currentTimeMillis() > keyReleaseDeadline) {
            this.keyReleaseDeadline = -1L;
            this.physicsState.keyReleased(this.pendingKeyCode);
            this.pendingKeyCode = 0;
        }
    }
}
