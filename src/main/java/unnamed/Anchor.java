/*
 * Plays a named frame sequence from a sprite sheet entry, found through the given sheet or the
 * holder's sheet. Time passed to advance drives a tick counter that picks the frame, and listeners
 * hear each new frame value and the sequence name at the end. start must run before addListener,
 * load or reset, since it creates the listener list they use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Anchor {
	private Vector listeners;
	private short index;
	private int tick;
	private FrameEntry data;
	private byte finished;
	private SpriteHolder host;
	private SpriteSheet engine;

	protected Anchor(SpriteSheet animator) {
		this.engine = animator;
		host = null;
	}

	public Anchor(SpriteHolder s) {
		host = s;
		engine = null;
	}

	public final boolean start(String key) {
		listeners = new Vector(2);
		return load(key);
	}

	public final void addListener(SequenceListener listener) {
		listeners.addElement(listener);
		listener.onShort(data.frames[index]);
	}

	/**
	 * The index is clamped to the last frame, and every frame passed is reported. With frameTicks
	 * 10 and frameCount 4, advance(25) reports frames 1 and 2. A later advance(20) reaches tick
	 * 45, reports frame 3, trims the tick to 40 and reports the end.
	 */
	public final void advance(int delta) {
		while (finished != 1) { // 1 == completed
			tick += delta;
			final int max = data.frameCount - 1;
			final int maxIndex = Math.min(tick / data.frameTicks, max);
			while (index < maxIndex) {
				final short newIndex = data.frames[++index];
				for (int i = 0; i < listeners.size(); i++)
					((SequenceListener) listeners.elementAt(i)).onShort(newIndex);
			}
			int overflow;
			if ((overflow = tick - (data.frameCount * data.frameTicks)) > 0) {
				tick -= overflow;
				// Notify listeners that the sequence has ended
				finished = 1; // Completed
				for (int i = 0; i < listeners.size(); i++)
					((SequenceListener) listeners.elementAt(i)).onString(data.name);
				delta = overflow;
			} else
				return;
		}
	}

	public final void paint(Graphics g, int x, int y) {
		if (engine != null)
			engine.drawFrame(g, x, y, data.frames[index]);
		else
			host.paintFrame(g, x, y, data.frames[index], 0, 36 - 27);
	}

	public final void reset() {
		tick = index = finished = 0;
		short newIndex = data.frames[index];
		for (int i = 0; i < listeners.size(); i++)
			((SequenceListener) listeners.elementAt(i)).onShort(newIndex);
	}

	public final boolean load(String key) {
		if (engine != null)
			data = engine.findEntry(key);
		else
			data = host.spriteSheet.findEntry(key);
		if (data == null)
			return false;
		reset();
		return true;
	}

	public final short getIndex() {
		return index;
	}

	public final int getLength() {
		return data.frameTicks;
	}
}
