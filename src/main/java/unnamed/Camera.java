/*
 * Holds a camera position and yaw and pitch angles and turns points into view space and then
 * screen coordinates. setAngles caches sine and cosine of both angles, and worldToView and
 * pointToView subtract the position and rotate by yaw then pitch through the shared scratch
 * vectors localPoint and viewPoint. projectToScreen and projectPoint pass x and y with the focal
 * values and depth to FixedMath.scale and offset the results by the viewport centre. setViewport
 * must run before projection, and points nearer than nearClip are rejected.
 */
package unnamed;

public class Camera {
	public Vector3 origin;
	/**
	 * Holds the last yaw in x and pitch in y; getScreen returns this same object, so callers see
	 * later setAngles changes.
	 */
	protected final Point screen;
	protected int nearClip;
	protected int farClip;
	public int sinYaw;
	public int cosYaw;
	public int sinPitch;
	public int cosPitch;
	protected int focalX;
	protected int focalY;
	protected Rect viewport;
	/**
	 * Scratch vectors overwritten by every transform call, so concurrent calls on one camera would
	 * share them.
	 */
	public Vector3 localPoint;
	public Vector3 viewPoint;

	public Camera() {
		origin = new Vector3();
		localPoint = new Vector3();
		viewPoint = new Vector3();
		screen = new Point();
		nearClip = FixedMath.toFixed8(FixedMath.toFixed(2));
		farClip = FixedMath.toFixed8(FixedMath.toFixed(2));
		// Sines stay 0 and cosines are those of 0 degrees, so a new camera starts unrotated.
		cosYaw = FixedMath.cosineDegrees(0);
		cosPitch = FixedMath.cosineDegrees(0);
		origin.x = 0;
		origin.y = 0;
		origin.z = 0;
		screen.x = 0;
		screen.y = 0;
	}

	public final void setPosition(int x, int y, int z) {
		origin.x = x;
		origin.y = y;
		origin.z = z;
	}

	public final void setAngles(int yaw, int pitch) {
		screen.x = yaw;
		screen.y = pitch;
		cosYaw = FixedMath.cosineDegrees(screen.x);
		sinYaw = FixedMath.sineDegrees(screen.x);
		cosPitch = FixedMath.cosineDegrees(screen.y);
		sinPitch = FixedMath.sineDegrees(screen.y);
	}

	public final Point getScreen() {
		return screen;
	}

	public final void setViewport(Rect viewport, int sx, int sy) {
		this.viewport = viewport;
		focalX = sx;
		focalY = sy;
	}

	public final void worldToView(Vector3 src, Vector3 dest) {
		localPoint.x = FixedMath.toFixedHalf(src.x) - FixedMath.identityFixed(origin.x);
		localPoint.y = FixedMath.toFixedHalf(src.y) - FixedMath.identityFixed(origin.y);
		localPoint.z = FixedMath.toFixedHalf(src.z) - FixedMath.identityFixed(origin.z);

		Vector3 vec = viewPoint;
		// Yaw rotates the offset in the x-z plane; y is then negated before pitch mixes y and z.
		int x = cosYaw * localPoint.x - sinYaw * localPoint.z;
		x >>= 4;
		vec.x = x;
		viewPoint.y = -localPoint.y;
		viewPoint.z = sinYaw * localPoint.x + cosYaw * localPoint.z;
		viewPoint.z >>= 4;
		dest.x = viewPoint.x;
		x = cosPitch * viewPoint.y;
		x = x - (sinPitch * viewPoint.z >> 4);
		x >>= 4;
		dest.y = x;
		x = sinPitch * viewPoint.y;
		dest.z = x + (cosPitch * viewPoint.z >> 4);
		dest.z >>= 4;
	}

	public final void pointToView(ShortVec3 point, Vector3 dest) {
		localPoint.x = FixedMath.toFixedHalf(point.x) - FixedMath.identityFixed(origin.x);
		localPoint.y = FixedMath.toFixedHalf(point.y) - FixedMath.identityFixed(origin.y);
		localPoint.z = FixedMath.toFixedHalf(point.z) - FixedMath.identityFixed(origin.z);

		Vector3 vec = viewPoint;
		int x = cosYaw * localPoint.x - sinYaw * localPoint.z;
		x >>= 4;
		vec.x = x;
		viewPoint.y = -localPoint.y;
		viewPoint.z = sinYaw * localPoint.x + cosYaw * localPoint.z;
		viewPoint.z >>= 4;
		dest.x = viewPoint.x;
		x = cosPitch * viewPoint.y;
		x = x - (sinPitch * viewPoint.z >> 4);
		x >>= 4;
		dest.y = x;
		x = sinPitch * viewPoint.y;
		dest.z = x + (cosPitch * viewPoint.z >> 4);
		dest.z >>= 4;
	}

	public boolean projectToScreen(Vector3 viewVector, Point dest) {
		if (viewVector.z < nearClip) {
			return false;
		} else {
			// Reached only when depth is at least nearClip; on rejection dest is left untouched,
			// so callers must check the return value.
			dest.x = viewport.centerX + FixedMath.scale(viewVector.x, focalX, viewVector.z);
			dest.y = viewport.centerY + FixedMath.scale(viewVector.y, focalY, viewVector.z);
			return true;
		}
	}

	/**
	 * Same projection as projectToScreen but into a vector, leaving outVector.z unchanged.
	 */
	public boolean projectPoint(Vector3 viewVector, Vector3 outVector) {
		if (viewVector.z < nearClip) {
			return false;
		} else {
			outVector.x = viewport.centerX + FixedMath.scale(viewVector.x, focalX, viewVector.z);
			outVector.y = viewport.centerY + FixedMath.scale(viewVector.y, focalY, viewVector.z);
			return true;
		}
	}

	public final void setNearClip(int clipDistance) {
		nearClip = FixedMath.toFixed8(clipDistance);
		// Clamping keeps nearClip at least 1, so after this call a projected point never has depth
		// 0 or below.
		if (nearClip <= 0) {
			nearClip = 1;
		}
	}

	public final void setFarClip(int clipDistance) {
		farClip = FixedMath.toFixed8(clipDistance);
		if (farClip <= 0) {
			farClip = 1;
		}
	}

	public char getTerminator() {
		return 0;
	}
}
