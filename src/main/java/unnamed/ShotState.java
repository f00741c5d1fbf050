/*
 * Holds the parameters of one shot over a course image: start position, aim, power and loft (both
 * default 256), spin switch, lie and a bit field of state flags. `setShot` fills the final fields
 * in place through `copyFrom`, so the caller's vector object is not kept.
 */
package unnamed;

public final class ShotState extends DepthItem {

    protected final RawImage course;
    protected final Vector3 position = new Vector3();
    protected final ShortPoint aim = new ShortPoint();
    protected final Vector3 lastPosition = new Vector3();
    protected int power = 256;
    protected int loft = 256;
    protected boolean spinEnabled = true;
    /**
     * Bit 2 is set by `markDone`. `hasFlag` is true when any bit of the mask is set.
     */
    private int stateFlags = 0;
    public int lie = 0;

    public ShotState(RawImage course) {
        this.course = course;
    }

    public final void setShot(Vector3 start, short aimX, short aimY, int power, int loft, boolean spinEnabled) {
        this.position.copyFrom(start);
        this.aim.x = aimX;
        this.aim.y = aimY;
        this.power = power;
        this.loft = loft;
        this.spinEnabled = spinEnabled;
    }

    public final void markDone() {
        this.stateFlags |= 2;
    }

    public final boolean hasFlag(int mask) {
        return (this.stateFlags & mask) != 0 ? true : false;
    }
}
