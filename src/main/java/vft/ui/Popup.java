/*
 * Base of everything the DialogStack shows: an id (its toString) and attached data. Popups paint
 * in the band between the title bar and the command bar; top() and bottom() give that band.
 */
package vft.ui;

import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Session;

public abstract class Popup {
	protected final String id;
	protected Object data;

	public Popup(String id, Object data) {
		this.id = id;
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public String toString() {
		return id;
	}

	public abstract void paint(Graphics g);

	public void update() {
	}

	public void pointerEvent(int x, int y, int type) {
	}

	/** Modal: consumes (false) every key but the soft keys, which MainScreen handles. */
	public boolean handleKey(int keyCode, int gameAction) {
		return keyCode == -5 || keyCode == -6 || keyCode == -7;
	}

	static int top() {
		return Session.getInstance().getScreen().getTitleBar().getHeight();
	}

	static int bottom() {
		return MainCanvas.getScreenHeight() - Session.getInstance().getScreen().getCommandBar().getBarHeight();
	}
}
