/*
 * Expandable panel of named items on white. Up/down move the focus between focusable items
 * (unless the focused one uses them) and scroll it into view; painting is clipped to the form.
 */
package vft.ui;

import javax.microedition.lcdui.Graphics;

public class FormScreen extends Panel {
	private Component focus;
	/**
	 * Pixels by which the content is shifted up.
	 */
	private int scroll;
	/**
	 * Set by setFocus, so the next layout scrolls the focused item into view.
	 */
	private boolean reveal;

	public FormScreen(String name, String title) {
		super(title, null);
		this.name = name;
		expandable = true;
	}

	public Component getItem(String n) {
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.elementAt(i);
			// Compared by name; the first match is returned.
			if (n.equals(c.name)) {
				return c;
			}
		}
		return null;
	}

	public void setFocus(Component item) {
		if (focus != null) {
			focus.setFocused(false);
		}
		focus = item;
		if (item != null) {
			item.setFocused(true);
		}
		reveal = true;
	}

	public Component getFocused() {
		return focus;
	}

	public void layoutChildren() {
		int t = 0, fy = 0, fh = 0;
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.elementAt(i);
			if (!c.visible) {
				continue;
			}
			// When nothing has focus, the first visible focusable item gets it.
			if (focus == null && c.isFocusable()) {
				setFocus(c);
			}
			if (c == focus) {
				fy = t;
				fh = c.getHeight();
			}
			t += c.getHeight();
		}
		// Only once the form has a height. With height 100, fy 150 and fh 30, scroll becomes 80.
		if (reveal && height > 0) {
			if (fy + fh > scroll + height) {
				scroll = fy + fh - height;
			}
			if (fy < scroll) {
				scroll = fy;
			}
			reveal = false;
		}
		// Clamped to the content height minus the form height, then to 0 when the content is
		// shorter than the form.
		if (scroll > t - height) {
			scroll = t - height;
		}
		if (scroll < 0) {
			scroll = 0;
		}
		// y is shifted for Container's layout only, so children start at y - scroll; then y is
		// restored.
		y -= scroll;
		super.layoutChildren();
		y += scroll;
	}

	public void paint(Graphics g) {
		g.setClip(x, y, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);
		super.paint(g);
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// The focused item sees each key first; up/down reach the form only if the item returns
		// false.
		if (focus != null && focus.handleKey(keyCode, gameAction)) {
			return true;
		}
		if (keyCode != -1 && keyCode != -2) {
			return false;
		}
		int d = keyCode == -1 ? -1 : 1, s = scroll;
		// With no focus, indexOf returns -1: down starts at the first child, and up does not loop.
		for (int i = children.indexOf(focus) + d; i >= 0 && i < children.size(); i += d) {
			Component c = (Component) children.elementAt(i);
			if (c.visible && c.isFocusable()) {
				setFocus(c);
				layoutChildren();
				return true;
			}
		}
		// With no focusable item in that direction, the form scrolls 20 px. It returns true only
		// if the clamped scroll actually changed.
		scroll += d * 20;
		layoutChildren();
		return s != scroll;
	}
}
