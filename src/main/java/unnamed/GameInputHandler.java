/*
 * Routes events from the MIDlet into a `ShotController` session and keeps that session's lifetime.
 * Key events go to the session's key handlers and paint events to its `paint`. Event 65535 either
 * advances and repaints an existing session or creates a new one. Event 65531 turns a menu result
 * into an action that is stored in `pendingAction` and run through `dispatchAction`. Because the
 * action outlives the session, clearing `session` and then getting a 65535 event builds a fresh
 * session that replays the last action. `tick` and `readTerrain` delegate to the session without a
 * null check.
 */
package unnamed;

import FendaRio.EASports.Mobile;
import FendaRio.EASports.Tickable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameInputHandler implements SoundPaths, Tickable {

    /**
     * Null between rounds. Every branch of `handleEvent` that uses it checks for null first, and
     * only event 65535 creates a new one.
     */
    public ShotController session;
    /**
     * The last action chosen in event 65531. It is kept here so it can be replayed on the session
     * that event 65535 creates next.
     */
    private int pendingAction;

    public final int tick(long time) {
        // There is no null check here, so a session must exist when the frame ticks.
        return this.session.updateFrame(time);
    }

    public final byte readTerrain(int index) {
        return this.session.bytesState[index];
    }

    public final boolean handleEvent(MIDlet midlet, int event, int code, Object data) {
        boolean result = false;

        switch (event) {
            case 257:
                if (this.session != null) {
                    // Every case except shot type 3 with code 80 is forwarded. That one
                    // combination instead opens the main menu, queues the session state and pops
                    // all screens but the bottom one.
                    if (this.session.getShotType() != 3 || code != 80) {
                        return this.session.handleKey((Mobile) midlet, code);
                    }

                    ((Mobile) midlet).view.currentScreen.showMainMenu((Mobile) midlet);
                    this.session.queueState();
                    ((Mobile) midlet).canvas.popScreens(((Mobile) midlet).canvas.getScreenCount() - 1);
                    result = true;
                }
                break;
            case 258:
                if (this.session != null) {
                    return this.session.keyPressed((Mobile) midlet, code);
                }
                break;
            case 28673:
                if (this.session != null) {
                    return this.session.keyReleased((Mobile) midlet, code);
                }
                break;
            case 65530:
                if (this.session != null) {
                    this.session.paint((Mobile) midlet, (Graphics) data);
                }

                result = true;
                break;
            case 65531:
                ((Mobile) midlet).canvas.resume(50);
                Defaults.ignoreInput = false;
                // A session whose `ballState` is below 100 is dropped here, so the next 65535
                // event starts a fresh one.
                if (this.session != null && this.session.ballState < 100) {
                    this.session = null;
                    return true;
                }

                // For code 30 with a non-zero save mode, the loading screen gets 25 * (difficulty
                // + 1) + 25; difficulty 2, for example, gives 100. Processing then continues
                // below, so 30 also becomes the pending action.
                if (code == 30) {
                    if (((Mobile) midlet).saveSlots.mode != 0) {
                        ((Mobile) midlet).canvas.pushScreen(((Mobile) midlet).view, 35);
                        ((Mobile) midlet).canvas.pushScreen(((Mobile) midlet).loadingScreen, 5, new Integer(25 * (((Mobile) midlet).saveSlots.difficultyLevel + 1) + 25));
                    } else {
                        ((Mobile) midlet).canvas.popScreens(((Mobile) midlet).canvas.getScreenCount() - 1);
                        ((Mobile) midlet).canvas.pushScreen(((Mobile) midlet).view, code);
                    }
                }

                // Codes 0 and 8 return before `data` is read, so only the other codes need an
                // `Integer` in `data`.
                if (code == 0 || code == 8) {
                    ResourceManager.getSoundManager().stop();
                    return true;
                }

                int selection = ((Integer) data).intValue();
                int action = code;
                Mobile mobile = (Mobile) midlet;
                GameInputHandler handler = this;
                // Choice 28 with selection 1 is turned into action 12, which takes its phase from
                // the save mode.
                if (action == 28 && selection == 1) {
                    action = 12;
                }

                // Stored even when no session exists, so that event 65535 can replay it once it
                // creates one.
                handler.pendingAction = action;

                if (handler.session != null) {
                    handler.dispatchAction(mobile, action);
                }

                result = true;
                break;
            case 65532:
                switch (code) {
                    default:
                        break;
                    case -8:
                        // When the info panel is showing, the mode saved in `aimDirection` is
                        // restored and the panel is closed. Otherwise a dirty session picks mode
                        // 10 or 4.
                        if (this.session != null && (this.session.infoVisible || this.session.dirty)) {
                            if (this.session.infoVisible) {
                                this.session.setMode(this.session.aimDirection);
                                this.session.aimDirection = 0;
                                this.session.infoVisible = false;
                            } else if (this.session.dirty) {
                                // Mode 10 applies only outside phase 1, below aim height 256 and
                                // with the gimme option on; every other case gets mode 4.
                                if (this.session.getPhase() != 1
                                        && this.session.aimHeight < 256
                                        && this.session.player.saveSlots.effectsVolume == 1
                                        && !this.session.infoVisible) {
                                    this.session.setMode((byte) 10);
                                    this.session.dirty = false;
                                } else {
                                    this.session.setMode((byte) 4);
                                    this.session.dirty = false;
                                }
                            }

                            // Both paths report the event as not consumed.
                            return false;
                        }

                        // Shot type 10 switches to mode 18 with the ball marked in the air.
                        if (this.session != null && this.session.getShotType() == 10) {
                            this.session.setMode((byte) 18);
                            this.session.ballInAir = true;
                            this.session.dirty = false;
                            return false;
                        }
                        break;
                    case 1:
                        // The round is over: a later resume reloads the save (mode 32), as at start.
                        ((Mobile) midlet).ready = true;
                        this.session = null;
                        return true;
                    case 8:
                        return true;
                }

                // Codes that reach this point stop the sound and open the main menu, except when
                // the session is missing, the shot type is 1, or the code is 2 or 28.
                if (this.session == null || this.session.getShotType() == 1) {
                    return true;
                }
                if (code == 2 || code == 28) {
                    return true;
                }

                ResourceManager.getSoundManager().stop();
                ((Mobile) midlet).view.currentScreen.showMainMenu((Mobile) midlet);
                this.session.queueState();
                return true;
            case 65533:
                return true;
            case 65534:
                if (this.session != null) {
                    // Clears the session's input, then raises the static skip request.
                    this.session.resetInput();
                    ShotController.requestSkip();
                }

                result = true;
                break;
            case 65535:
                Mobile player = (Mobile) midlet;
                boolean handled = result;
                GameInputHandler self = this;
                if (this.session != null) {
                    // Advances the running session by one update and asks the canvas to repaint.
                    self.session.update(player);
                    player.canvas.requestRepaint();
                    handled = true;
                } else {
                    self.session = new ShotController();
                    // `player` is set before anything runs on the new session, because later
                    // branches read `session.player`.
                    self.session.player = player;
                    // The initial `pendingAction` of 0 matches no case, so a first session starts
                    // with no action applied.
                    self.dispatchAction(player, self.pendingAction);
                    handled = true;
                }

                result = handled;
        }

        return result;
    }

    public final boolean isActive() {
        // True exactly while a session exists.
        return this.session != null ? true : false;
    }

    private void dispatchAction(Mobile mobile, int action) {
        // Actions 10, 11 and 13 to 17 restore the saved difficulty and aim, then set phases 6, 0, 1, 2,
        // 3, 4, 5 with mode 29. Action 12 uses the shot's target without restoring, and unlisted
        // actions do nothing.
        switch (action) {
            // Action 9 uses mode 32 once after `ready` was set (event 65532 with code 1) and
            // clears the flag; otherwise it uses mode 33.
            case 9:
                if (mobile.ready) {
                    this.session.setMode((byte) 32);
                    mobile.ready = false;
                } else {
                    this.session.setMode((byte) 33);
                }

                return;
            case 10:
                mobile.saveSlots.difficultyLevel = mobile.saveSlots.savedDifficulty;
                mobile.saveSlots.courseChoice = mobile.saveSlots.savedAim;
                this.session.setPhase((byte) 6);
                this.session.setMode((byte) 29);
                mobile.ready = false;
                return;
            case 11:
                mobile.saveSlots.difficultyLevel = mobile.saveSlots.savedDifficulty;
                mobile.saveSlots.courseChoice = mobile.saveSlots.savedAim;
                this.session.setPhase((byte) 0);
                this.session.setMode((byte) 29);
                mobile.ready = false;
                return;
            case 12:
                this.session.setPhase(mobile.saveSlots.mode);
                this.session.setMode((byte) 29);
                mobile.ready = false;
                return;
            case 13:
                mobile.saveSlots.difficultyLevel = mobile.saveSlots.savedDifficulty;
                mobile.saveSlots.courseChoice = mobile.saveSlots.savedAim;
                this.session.setPhase((byte) 1);
                this.session.setMode((byte) 29);
                mobile.ready = false;
                return;
            case 14:
                mobile.saveSlots.difficultyLevel = mobile.saveSlots.savedDifficulty;
                mobile.saveSlots.courseChoice = mobile.saveSlots.savedAim;
                this.session.setPhase((byte) 2);
                this.session.setMode((byte) 29);
                mobile.ready = false;
                return;
            case 15:
                mobile.saveSlots.difficultyLevel = mobile.saveSlots.savedDifficulty;
                mobile.saveSlots.courseChoice = mobile.saveSlots.savedAim;
                this.session.setPhase((byte) 3);
                this.session.setMode((byte) 29);
                mobile.ready = false;
                return;
            case 16:
                mobile.saveSlots.difficultyLevel = mobile.saveSlots.savedDifficulty;
                mobile.saveSlots.courseChoice = mobile.saveSlots.savedAim;
                this.session.setPhase((byte) 4);
                this.session.setMode((byte) 29);
                mobile.ready = false;
                return;
            case 17:
                mobile.saveSlots.difficultyLevel = mobile.saveSlots.savedDifficulty;
                mobile.saveSlots.courseChoice = mobile.saveSlots.savedAim;
                this.session.setPhase((byte) 5);
                this.session.setMode((byte) 29);
                mobile.ready = false;
            // Action 17 ends by falling into the empty default.
            default:
        }
    }
}
