/*
 * Drives a player-creation menu and loads course data behind it in stages, reporting progress. The
 * first 65535 event creates the menu, hands this object to the midlet's loader and sets pending.
 * After that, tick returns 0–49 while the menu's assets load, 50 once the course scene exists, and
 * 100 when assets, track and settings are ready, which clears pending. handleEvent passes
 * painting, keys and menu results to the menu and handles sound and exit events itself.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.ResourceManager;

public final class MainScreenController implements Tickable, SoundPaths {
    /**
     * Gates the sound stop on event 65532; set by the constructor and at the end of a completed
     * load.
     */
    private boolean ready;
    /**
     * True from the moment the loader is started until tick reaches 100; while true, menu result
     * 27 exits the midlet instead of restarting the load.
     */
    private boolean pending = false;
    private Mobile midlet = Mobile.getInstance();

    public PlayerCreationMenu screen;

    public MainScreenController() {
        this.ready = true;
    }

    public final int tick(long pDeltaTime) {
		// Asset progress fills the first half of the range: 60 from loadAssets is reported as 30,
		// and -1 is passed on as failure.
		int lProgress = screen.loadAssets(pDeltaTime);
        if (lProgress == -1) {
            return -1;
        } else if (lProgress < 100) {
            return lProgress >> 1;
        }

        // The scene is created on the first call after assets reach 100, and that call returns 50
        // at once, so the rest of the load happens on a later call.
        if (midlet.courseScene == null) {
            midlet.courseScene = new CourseScene(0, 24, 220, 106);
            if (midlet.courseScene == null) {
                return -1;
            }

            return 50;
        }

		StringBuffer lBuffer = new StringBuffer(10);
		if (!Mobile.buildFileName(midlet, midlet.settings.selectedCourse, midlet.settings.getCourseVariant(), lBuffer)) {
			return -1;
		}

        if (lProgress == -1) {
            return -1;
        } else if (lProgress < 100) {
            return (lProgress >> 1) + 50;
        }

        // Assets and track objects live on the midlet and are created only when absent, so a
        // repeated load reuses them.
        if (midlet.courseAssets == null) {
            midlet.courseAssets = new CourseAssets();
        }

        if (midlet.chdTrack == null) {
            midlet.chdTrack = new ChdTrack();
        }

        midlet.settings.prepareCourse();
        midlet.settings.prepareRound();

        pending = false;
        ready = true;
        return 100;
    }

    public final boolean handleEvent(MIDlet handle, int aEvent, int aParam, Object organizer) {
        Mobile lMidlet = (Mobile) handle;

        switch (aEvent) {
			// PAINT
			case 65530 :
				if (this.screen != null) {
					this.screen.render(lMidlet, (Graphics) organizer);
				}

				return true;

			case 65532 :
                if (this.ready) {
                    ResourceManager.getScreen().stopAll();
                }

                return true;

			case 65533:
                ResourceManager.getScreen().stopAll();
                ResourceManager.getScreen().unload();
                return true;

			case 65534:

					if (lMidlet.settings.soundEnabled == 1) {
						GameScreen.initSound();
					}
				return true;

			case 257:
				return true;

			// KEY
			case 258:
				if (screen != null) {
                    return screen.onKeyPress(lMidlet, aParam);
                }
				// without a screen a key press ticks as well

			case 65535:

				// tick
                if (screen == null) {
                    // The first tick builds the menu and starts the staged load; every later tick
                    // goes to the menu.
                    screen = new PlayerCreationMenu();
                    if (screen == null) {
                        return false;
                    } else {
                        lMidlet.loader.start(this, 20);
                        pending = true;
                    }
                } else {
                    screen.tick(lMidlet);
                }
                return true;

			case 28673:
                return (screen != null) && screen.onKeyAction(lMidlet, aParam);

			case 65531:
                lMidlet.canvas.scheduleRepaint(20);
                // Param 8 with value 1 exits; with any other value it falls through to the menu.
                if (aParam == 8) {
                    if (((Integer) organizer).intValue() == 1) {
						lMidlet.notifyDestroyed();
                        return true;
                    }
                } else if ((aParam == 29) && (((Integer) organizer).intValue() == 1)) {
                    if (!screen.playRequested) {
                        screen.playRequested = true;
                    }
                    try {
                        // Two store entries per team: the index is teamIndex*2 plus the selection,
                        // so team 3 with selection 1 opens entry 7; other selections open nothing,
                        // and failures are ignored.
                        if (screen.selectionIndex == 0) {
                            PlayerCreationMenu.openUrl(lMidlet, Mobile.storeUris[screen.teamIndex << 1]);
                        } else if (screen.selectionIndex == 1) {
                            PlayerCreationMenu.openUrl(lMidlet, Mobile.storeUris[(screen.teamIndex << 1) + 1]);
                        }
                    } catch (Exception aEx) {
                        ;
                    }

                    return true;
                }
                if (aParam == 27) {
                    // Acts only while a course scene exists outside state 100: it exits while the
                    // load is pending, otherwise restarts it, after which the menu still gets the
                    // result.
                    if ((lMidlet.courseScene != null) && (lMidlet.courseScene.state != 100)) {
                        
                        if (pending) {
                            lMidlet.notifyDestroyed();
                            return true;
                        } else {
                            lMidlet.loader.start(this, 20);
                        }
                    }
                }
                if (screen != null) {
                    return screen.onMenuResult(lMidlet, aParam, organizer);
                }
                return true;
		}
        return false;
    }

}
