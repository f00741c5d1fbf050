package unnamed;

/**
 * One named sequence of a .spr sheet (SpriteSheet), plus the string hash of the resource cache.
 */
public class FrameEntry {
	public String name;

	public short frameCount;

	public short[] frames;

	/** Duration of each frame */
	public int frameTicks;

	FrameEntry() {
	}

	/**
	 * Each character folds in as h ^ (h << 6) ^ c, and overflow wraps. For "ab", h becomes 97,
	 * then 6211.
	 */
	public static int hashName(String name) {
		if (name == null)
			throw new IllegalArgumentException("Cannot hash a null string");

		int h = 0;
		final StringBuffer buf = new StringBuffer(name);
		final int len = buf.length();

		for (int i = 0; i < len; i++)
			h = h ^ (h << 6) ^ buf.charAt(i);

		return h;
	}
}
