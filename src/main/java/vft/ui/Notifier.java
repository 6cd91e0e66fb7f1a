/*
 * Shows and removes notifications through the main screen's DialogStack.
 */
package vft.ui;

public final class Notifier {
	private final DialogStack dialogs;

	public Notifier(DialogStack dialogs) {
		this.dialogs = dialogs;
	}

	public void show(Notification n) {
		dialogs.enqueue(n);
	}

	public void clear(boolean all) {
		dialogs.dismiss(all);
	}

	public void remove(Popup p) {
		dialogs.removeItem(p);
	}
}
