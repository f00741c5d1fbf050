/*
 * Pairs a camera with a mesh; getFrameA and getFrameB return the mesh's min and max, so set a mesh
 * first.
 */
package unnamed;

public final class StageHolder {
	protected Camera view;
	protected Mesh model;

	public final void setView(Camera aim) {
		view = aim;
	}

	public final void setModel(Mesh gimbal) {
		model = gimbal;
	}

	public final Mesh getModel() {
		return model;
	}

	public final Vector3 getFrameA() {
		return model.getMin();
	}

	public final Vector3 getFrameB() {
		return model.getMax();
	}
}
