/*
 * Turns byte codes into sounds by passing each one to the SoundPlayer given at construction,
 * always with false as the second argument.
 */
package unnamed;

public final class HudRenderer {

	private SoundPlayer target;

	public HudRenderer(SoundPlayer screen) {
		this.target = screen;
	}

	/**
	 * Negative key codes are ignored.
	 */
	public final void dispatchKey(byte key) {
		if (key < 0) {
			return;
		}
		target.play(key, false);
	}
}
