package unnamed;

public final class BgTask extends WorkerThread {
	private final RequestEncoder transport;

	public BgTask(RequestEncoder transport, int mode) {
		super(mode);
		this.transport = transport;
	}

	/**
	 * Mode 1 sends and mode 2 reads. Other modes do nothing, and any exception ends the task
	 * quietly.
	 */
	public final void run() {
		try {
			if (this.mode == 1) {
				RequestEncoder.sendRequest(this.transport, this);
			} else if (this.mode == 2) {
				RequestEncoder.readResponse(this.transport, this);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}
}
