package unnamed;

import java.util.TimerTask;

public final class PeriodicTask extends TimerTask {
   	private final RequestEncoder owner;

	public PeriodicTask(RequestEncoder owner) {
		this.owner = owner;
	}

	public final void run() {
		// Inactive owners are left alone. Otherwise the owner is marked running, pending work is
		// flushed, and its stopped state is cleared.
		if (RequestEncoder.isActive(this.owner)) {

			RequestEncoder.setRunning(this.owner, true);
			if (RequestEncoder.hasPending(this.owner)) {
				RequestEncoder.flushPending(this.owner);
			}
			RequestEncoder.setStopped(this.owner, false);
		}
	}
}
