/*
 * Mutable pair of end vectors with an index and an active flag.
 */
package unnamed;

public final class AimState {
	public final Vector3 from = new Vector3();
	public final Vector3 to = new Vector3();
    public int index;
    public boolean active;
}
