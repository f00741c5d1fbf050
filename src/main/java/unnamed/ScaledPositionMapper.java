/*
 * Maps view-space vectors to screen coordinates: x and y each go through FixedMath.scale with the
 * inherited focal length and the stored scale, then get the viewport center added. z only rejects
 * points nearer than nearClip, and a rejected point returns false without writing the output.
 * setScale stores its argument through FixedMath.toFixed8, as the constructor does.
 */
package unnamed;

public final class ScaledPositionMapper extends Camera {

	public int scale;

	public ScaledPositionMapper() {
		super();
		// Same as setScale(FixedMath.toFixed(100)).
		this.scale = FixedMath.toFixed8(FixedMath.toFixed(100));
	}

	public final char type() {
		return 1;
	}

	public final char getTerminator() {
		return type();
	}

	public final boolean projectToScreen(Vector3 viewVector, Point dest) {
		return projectToPoint(viewVector, dest);
	}

	public final boolean projectPoint(Vector3 viewVector, Vector3 outVector) {
		return projectToPosition(viewVector, outVector);
	}

	public final boolean projectToPoint(Vector3 worldSpace, Point screenSpace) {
		// Nearer than nearClip: screenSpace is left untouched. Depth only gates here; the x and y
		// scaling does not depend on z.
		if (worldSpace.z < nearClip) {
			return false;
		}

		screenSpace.x = FixedMath.scale(worldSpace.x, focalX, scale) + viewport.centerX;
		screenSpace.y = FixedMath.scale(worldSpace.y, focalY, scale) + viewport.centerY;
		return true;
	}
	
	/**
	 * Same arithmetic as projectToPoint; screenSpace.z is never written here.
	 */
	public final boolean projectToPosition(Vector3 worldSpace, Vector3 screenSpace) {
		if (worldSpace.z < nearClip) {
			return false;
		}

		screenSpace.x = FixedMath.scale(worldSpace.x, focalX, scale) + viewport.centerX;
		screenSpace.y = FixedMath.scale(worldSpace.y, focalY, scale) + viewport.centerY;
		return true;
	}

	public final void setScale(int s) {
		this.scale = FixedMath.toFixed8(s);
	}
}
