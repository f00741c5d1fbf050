package unnamed;

public final class ScaledMapper extends Camera2 {
	private int scale = (MathUtil.toFixed8((MathUtil.toFixed(100))));

	public final boolean project(final Vec3 v3, final Vec2 p) {
		if (v3.z < minDepth)
			return false;
		p.x = MathUtil.mulDiv(v3.x, target.focal, scale) + target.centerX;
		p.y = MathUtil.mulDiv(v3.y, target.focal, scale) + target.centerY;
		return true;
	}

	public final boolean projectTo(final Vec3 v3, Vec3 p) {
		if (v3.z < minDepth)
			return false;
		p.x = MathUtil.mulDiv(v3.x, target.focal, scale) + target.centerX;
		p.y = MathUtil.mulDiv(v3.y, target.focal, scale) + target.centerY;
		return true;
	}

	public final void setScale(int factor) {
		scale = MathUtil.toFixed8(factor);
	}

	public final char getKind() {
		return '\u0001';
	}

}
