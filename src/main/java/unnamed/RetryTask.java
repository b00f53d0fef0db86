/*
 * Timer task that advances the shared progress bar in shrinking steps with growing pauses until it
 * reads 100.
 */
package unnamed;

import java.util.TimerTask;

public final class RetryTask extends TimerTask {
	public short step;
	public int sleepMillis;

	public final void run() {
		while (MenuScreen.progressBar.addProgress((short) 0) < 100) {
			MenuScreen.progressBar.addProgress(step);
			// Steps run 20, 12, 8, 6, 5, 4, 4 and pauses run 1000, 1500, 2000 ms.
			step = (short) (step / 2 + 2);
			try {
				Thread.currentThread();
				Thread.sleep(sleepMillis);
				sleepMillis += 500;
			} catch (InterruptedException exception) {
				cancel();
			}
		}
		cancel();
	}

	public RetryTask(final MenuScreen screen) {
		step = 20;
		sleepMillis = 1000;
	}
}
