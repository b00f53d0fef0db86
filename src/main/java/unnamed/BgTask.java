package unnamed;

public final class BgTask extends WorkerThread {
	private final RequestEncoder owner2;

	public BgTask(RequestEncoder owner2, int mode) {
		super(mode);
		this.owner2 = owner2;
	}

	/**
	 * Mode 1 sends and mode 2 reads. Other modes do nothing, and any exception ends the task
	 * quietly.
	 */
	public final void run() {
		try {
			if (this.mode == 1) {
				RequestEncoder.sendRequest(this.owner2, this);
			} else if (this.mode == 2) {
				RequestEncoder.readResponse(this.owner2, this);
			}
			return;
		} catch (Exception localException) {
			return;
		}
	}
}
