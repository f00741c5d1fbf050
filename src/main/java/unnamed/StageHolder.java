package unnamed;

public final class StageHolder {
	protected Camera2 view;
	protected Group model;

	public final void setView(Camera2 aim) {
		view = aim;
	}

	public final void setModel(Group gimbal) {
		model = gimbal;
	}

	public final Group getModel() {
		return model;
	}

	/**
	 * Both frame getters need setModel first, since they dereference model.
	 */
	public final Vec3 getFrameA() {
		return model.getNear();
	}

	public final Vec3 getFrameB() {
		return model.getFar();
	}
}
