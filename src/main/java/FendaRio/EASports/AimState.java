package FendaRio.EASports;

import unnamed.Vec3;

/**
 * Holds an aim segment from one point to another, with an index and an active flag.
 */
public final class AimState {
	public final Vec3 from = new Vec3();
	public final Vec3 to = new Vec3();
    public int index;
    public boolean active;
}
