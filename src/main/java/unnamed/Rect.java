package unnamed;

/**
 * A rectangle object.
 */
public final class Rect {
    /**
     * The left coordinate bound of the rectangle.
     */
    public int left;
    /**
     * The top coordinate bound of the rectangle.
     */
    public int top;
    /**
     * The right coordinate bound of the rectangle.
     */
    public int right;
    /**
     * The bottom coordinate bound of the rectangle.
     */
    public int bottom;
    /**
     * The horizontal center of the rectangle.
     */
    public int centerX;
    /**
     * The vertical center of the rectangle.
     */
    public int centerY;
    /**
     * The width of the rectangle.
     */
    public int width;
    /**
     * The height of the rectangle.
     */
    public int height;
    /**
     * Miscellaneous state flags. Set on every <code>setBounds</code> call.
     */
    public int flags;

    /**
     * Constructs a new <code>Rect</code>.
     */
    protected Rect() {
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        centerX = 0;
        centerY = 0;
        width = 0;
        height = 0;
        flags = 0;
    }

    /**
     * Copies all bounds and data from the given rect into the local rect.
     *
     * @param copy The rect containing the data to copy.
     *
     * @see setBounds
     */
    public final void copyFrom(Rect copy) {
        // Assign all bound attributes to the referenced copy's bounds.
        this.left = copy.left;
        this.top = copy.top;
        this.right = copy.right;
        this.bottom = copy.bottom;
        this.centerX = copy.centerX;
        this.centerY = copy.centerY;
        this.width = copy.width;
        this.height = copy.height;
        this.flags = copy.flags;
    }

    /**
     * Initializes this rect with the given bounds.
     * <p>
     * Only the left, top, width and height need to be specified. The right,
     * bottom and center values are calculated automatically.
     * <p>
     * The centers are calculated with integer division, so the remainder of
     * odd sizes is truncated.
     *
     * @param left   The left x coordinate of the rect.
     * @param top    The top y coordinate of the rect.
     * @param width  The width of the rect.
     * @param height The height of the rect.
     * @param flags  State flags that may be applied.
     */
    public final void setBounds(int left, int top, int width, int height, int flags) {
        // Set the bounds on each side of the rectangle.
        this.left = left;
        this.top = top;
        this.right = this.left + width - 1;
        this.bottom = this.top + height - 1;
        this.centerX = this.left + (width / 2);
        this.centerY = this.top + (height / 2);

        this.width = width;
        this.height = height;
        this.flags = flags;
    }
}
