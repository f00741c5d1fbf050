package unnamed;

public final class ScaledPositionMapper extends Camera {

	public int scale;

	public ScaledPositionMapper() {
		super();
		// Same as setScale(MathUtil.toFixed(100)); the inverse is stored so projection can
		// multiply instead of divide.
		this.scale = MathUtil.invert(MathUtil.toFixed(100));
	}

	public final char type() {
		return 1;
	}

	public final boolean projectToPoint(Vector3 worldSpace, ScreenPoint screenSpace) {
		// Nearer than nearPlane: screenSpace is left untouched. Depth only gates here; the x and y
		// scaling does not depend on z.
		if (worldSpace.z < nearPlane) {
			return false;
		}

		screenSpace.x = MathUtil.multiply(worldSpace.x, Viewport.focalLength, scale) + Viewport.centerX;
		screenSpace.y = MathUtil.multiply(worldSpace.y, Viewport.focalLength, scale) + Viewport.centerY;
		return true;
	}
	
	public final boolean projectToPosition(Vector3 worldSpace, Vector3 screenSpace) {
		if (worldSpace.z < nearPlane) {
			return false;
		}

		screenSpace.x = MathUtil.multiply(worldSpace.x, Viewport.focalLength, scale) + Viewport.centerX;
		screenSpace.y = MathUtil.multiply(worldSpace.y, Viewport.focalLength, scale) + Viewport.centerY;
		return true;
	}

	public final void setScale(int s) {
		// A larger s shrinks the projected offsets from the viewport centre.
		this.scale = MathUtil.invert(s);
	}
}
