/*
 * An OK notification titled "Info" that times out: the first paint or update schedules it; when
 * the duration has passed a transient alert removes itself, any other one is removed by the next key.
 */
package vft.ui;

import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;

public final class InfoAlert extends Notification implements Runnable {
	private final Notifier notifier;
	private int duration = 3000;
	private boolean transientAlert;
	private boolean started;
	private boolean expired;

	public InfoAlert(String id, String text, String icon, MainScreen src, Object data, Notifier notifier) {
		super(id, Resources.getInstance().translate("%TXT_INFO%"), text, icon, 0, src, data);
		this.notifier = notifier;
	}

	public void setDuration(int ms) {
		duration = ms;
	}

	public void setTransient(boolean t) {
		transientAlert = t;
	}

	private void start() {
		if (!started) {
			started = true;
			TaskScheduler.getInstance().schedule(this, duration);
		}
	}

	public void paint(Graphics g) {
		start();
		super.paint(g);
	}

	public void update() {
		start();
		super.update();
	}

	public void run() {
		if (transientAlert) {
			notifier.remove(this);
		} else {
			expired = true;
		}
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (expired) {
			notifier.remove(this);
			return false;
		}
		return super.handleKey(keyCode, gameAction);
	}
}
