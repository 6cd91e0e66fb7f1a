/*
 * Updates every popup (gauges, alert timers) each 100 ms through the TaskScheduler until paused.
 */
package vft.ui;

public final class Updater implements Runnable {
	private final DialogStack dialogs;
	private boolean paused;

	public Updater(DialogStack dialogs) {
		this.dialogs = dialogs;
		TaskScheduler.getInstance().schedule(this, 0);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void run() {
		TaskScheduler.getInstance().schedule(this, 100);
		if (!paused) {
			dialogs.updateAll();
		}
	}
}
