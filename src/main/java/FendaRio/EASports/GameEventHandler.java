/*
 * Routes MIDlet events to one CourseWorld screen, which is created on event 0xffff and dropped or
 * exited on others. Key, command and paint events are forwarded to the screen when one exists; the
 * other events set timing, restore saved states or open the team menu. An action id from event
 * 0xfffb is kept in pendingAction and replayed through applyAction when the screen is created.
 * Most cases cast the MIDlet to Mobile, so it must be one.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEvents;
import unnamed.ResourceManager;

public final class GameEventHandler implements Tickable, Screen {

	/**
	 * Null when no course is running, as isActive reports.
	 */
	public CourseWorld screen;
	
	/**
	 * Last action id from event 0xfffb; it is 0 until then, which applyAction ignores.
	 */
	private int pendingAction;

	/**
	 * Delegates to the screen, so it is valid only while one exists.
	 */
	public final int tick(long time) {
		return screen.tick(time);
	}

	public final byte flagAt(int index) {
		return screen.flags[index];
	}

	public final boolean handleEvent(MIDlet mobile, int eventType, int arg, Object data) {
		switch (eventType) {

		// In state 3, key -7 leaves the course for the team menu and consumes the key; any other
		// key goes to the screen.
		case 0x0101: //case 257:
			if (this.screen != null) {
				if (this.screen.getState() == 3 && arg == -7) {
					((Mobile) mobile).handler.menu.openTeamMenu((Mobile) mobile);
					this.screen.exit();
					((Mobile) mobile).canvas.clearScreens();
					return true;
				}
				return this.screen.keyPressed((Mobile) mobile, arg);
			}
			return false;
			
		case 0x0102: //case 258:
			if (this.screen != null) {
				return this.screen.keyReleased((Mobile) mobile, arg);
			}
			return false;

		case 0x7001: //case 28673:
			// Like the other cases this ignores the event when there is no screen.
			if (this.screen == null) {
				return false;
			}
			return this.screen.handleCommand((Mobile) mobile, arg);
			
		case 0xfffa: //case 65530:
			if (this.screen != null) {
				this.screen.paint((Mobile) mobile, (Graphics) data);
			}
			return true;
			
		// Resets the tick interval to 50 and clears the busy flag. A screen that is still loading
		// (progress under 100) is discarded, and the event ends there.
		case 0xfffb: //case 65531:
			((Mobile) mobile).canvas.setInterval(50);
			GameEvents.busy = false;
			
			if (this.screen != null && this.screen.loadProgress < 100) {
				this.screen = null;
				return true;
			}
			
			// With a nonzero round type, shows handler with 35 and screenQ with 5 and a value of
			// 25 times (roundIndex + 1) plus 25, which is 50 for round index 0.
			if (arg == 30) {
				if (((Mobile) mobile).settings.roundType != 0) {
					((Mobile) mobile).canvas.show(((Mobile) mobile).handler, 35);
					((Mobile) mobile).canvas.show(((Mobile) mobile).screenQ,
							5, new Integer(25 * (((Mobile) mobile).settings.roundIndex + 1) + 25));
				} else {
					((Mobile) mobile).canvas.clearScreens();
					((Mobile) mobile).canvas.show(((Mobile) mobile).handler, arg);
				}
			}
			
			// Arg 30 also reaches this point, so data must be an Integer whenever arg is neither 0
			// nor -8. Action 28 with value 1 becomes 12; the action is stored and applied now only
			// if a screen exists.
			if (arg != 0 && arg != -8) {
				int value = ((Integer) data).intValue();
				int action = arg;
				if (action == 28 && value == 1) {
					action = 12;
				}
				this.pendingAction = action;

				if (this.screen != null) {
					applyAction((Mobile) mobile, action);
				}
				return true;
			} else {
				ResourceManager.getScreen().flush();
				return true;
			}

		case 0xfffc: //case 65532:
			switch (arg) {
			// -8 is consumed with no change, and 1 drops the screen.
			case -8:
				return true;
			case 1:
				this.screen = null;
				return true;
			// A saved state takes priority and is restored and cleared. Otherwise a pending
			// confirmation picks state 10 when the mode is not 1, the counter is under 256 and
			// play mode is 1, and state 4 otherwise. Both paths return false.
			case 8:
				if (this.screen != null && (this.screen.hasSavedState || this.screen.confirmPending)) {
					if (this.screen.hasSavedState) {
						this.screen.setState(this.screen.savedState);
						this.screen.savedState = ((byte) 0);
						this.screen.hasSavedState = false;
					}
					else if (this.screen.confirmPending) {
						if (this.screen.getMode() != 1 && this.screen.counter < 256
								&& this.screen.owner.settings.playMode == 1
								&& !this.screen.hasSavedState) {
							this.screen.setState( (byte) 0xa);
							this.screen.confirmPending = false;
						} else {
							this.screen.setState( (byte) 0x4);
							this.screen.confirmPending = false;
						}
					}
					return false;
				}
				
				// Reaches here with no screen, or with no saved state and no pending confirmation.
				if (this.screen != null && this.screen.getState() == 10) {
					this.screen.setState( (byte) 18);
					this.screen.returnPending = true;
					this.screen.confirmPending = false;
					return false;
				}
				break;
			}

			// Other args, and 8 when neither branch above applies, end here. Unless the state is
			// 1, any arg but 2 or 28 flushes the resource screen, opens the team menu and exits.
			// Every path returns true.
			if (this.screen != null && this.screen.getState() != 1) {
				if (arg != 2 && arg != 28) {
					ResourceManager.getScreen().flush();
					((Mobile) mobile).handler.menu.openTeamMenu((Mobile) mobile);
					this.screen.exit();
				}
				return true;
			}
			return true;
			
		case 0xffff: //case 65535:
			// An existing screen resumes and is repainted. Otherwise a new screen is created, its
			// owner is set and the pending action is replayed.
			if (this.screen != null) {
				this.screen.resume(((Mobile) mobile));
				((Mobile) mobile).canvas.refresh();
				return true;
			}
			
			this.screen = new CourseWorld();
			this.screen.owner = ((Mobile) mobile);
			this.applyAction((Mobile) mobile, this.pendingAction);
			return true;

		case 0xfffd: //case 65533:
			return true;
			
		case 0xfffe: //case 65534:
			// Suspends the screen and frees CourseWorld's shared caches; nothing happens when
			// there is no screen.
			if (this.screen != null) {
				this.screen.suspend();
				CourseWorld.freeCaches();
			}
			return true;

		default:
			return false;
		}
	}

	public final boolean isActive() {
		if (screen != null) {
			return true;
		}
		return false;
	}

	/**
	 * Needs a non-null screen. Id 9 picks state 33 when mobile is inactive, and otherwise 32 and
	 * clears active. Ids 10 to 17 select a course, set state 29 and clear active. All but 12 first
	 * reset selection and option to their defaults, while 12 selects settings.courseId. The course
	 * mapping is 10 to 6, 11 to 0, 13 to 1, 14 to 2, 15 to 3, 16 to 4 and 17 to 5. Other ids do
	 * nothing.
	 */
	private void applyAction(Mobile mobile, int targetId) {
		int newId = targetId;
		switch (newId) {
		case 9:
			if (!mobile.active) {
				this.screen.setState((byte) 33);
			} else {
				this.screen.setState((byte) 32);
				mobile.active = false;
			}
			return;
		case 10:
			mobile.settings.selection = mobile.settings.defaultSelection;
			mobile.settings.option = mobile.settings.defaultOption;
			this.screen.selectCourse((byte) 6);
			this.screen.setState((byte) 29);
			mobile.active = false;
			return;
		case 11:
			mobile.settings.selection = mobile.settings.defaultSelection;
			mobile.settings.option = mobile.settings.defaultOption;
			this.screen.selectCourse((byte) 0);
			this.screen.setState((byte) 29);
			mobile.active = false;
			return;
		case 12:
			this.screen.selectCourse(mobile.settings.courseId);
			this.screen.setState((byte) 29);
			mobile.active = false;
			return;
		case 13:
			mobile.settings.selection = mobile.settings.defaultSelection;
			mobile.settings.option = mobile.settings.defaultOption;
			this.screen.selectCourse((byte) 1);
			this.screen.setState((byte) 29);
			mobile.active = false;
			return;
		case 14:
			mobile.settings.selection = mobile.settings.defaultSelection;
			mobile.settings.option = mobile.settings.defaultOption;
			this.screen.selectCourse((byte) 2);
			this.screen.setState((byte) 29);
			mobile.active = false;
			return;
		case 15:
			mobile.settings.selection = mobile.settings.defaultSelection;
			mobile.settings.option = mobile.settings.defaultOption;
			this.screen.selectCourse((byte) 3);
			this.screen.setState((byte) 29);
			mobile.active = false;
			return;
		case 16:
			mobile.settings.selection = mobile.settings.defaultSelection;
			mobile.settings.option = mobile.settings.defaultOption;
			this.screen.selectCourse((byte) 4);
			this.screen.setState((byte) 29);
			mobile.active = false;
			return;
		case 17:
			mobile.settings.selection = mobile.settings.defaultSelection;
			mobile.settings.option = mobile.settings.defaultOption;
			this.screen.selectCourse((byte) 5);
			this.screen.setState((byte) 29);
			mobile.active = false;
			return;
		}
	}
}
