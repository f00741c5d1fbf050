package FendaRio.EASports;

import unnamed.GameScreen;

public final class KeyDispatcher {

	private GameScreen target;

	public KeyDispatcher(GameScreen screen) {
		this.target = screen;
	}

	/**
	 * Negative key codes are ignored.
	 */
	public final void dispatchKey(byte key) {
		if (key < 0) {
			return;
		}
		target.pressKey(key, false);
	}
}
