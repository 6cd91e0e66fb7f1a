/*
 * A vertical list of entries with one selected, drawn framed at the bottom left of the screen just
 * above the command bar; it scrolls to keep the selection visible, and a tap selects a row. ChoiceItem
 * keeps its choices in one too.
 */
package vft.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;

public class PopupMenu extends Popup {
	private final Vector items = new Vector();
	private int selected;
	private int first;

	public PopupMenu(String id) {
		super(id, null);
	}

	public void append(String s) {
		items.addElement(s);
	}

	public int size() {
		return items.size();
	}

	public String getString(int i) {
		return (String) items.elementAt(i);
	}

	public int getSelectedIndex() {
		return selected;
	}

	public void setSelectedIndex(int i) {
		selected = i;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		int n = size();
		if (n > 0 && (keyCode == -1 || keyCode == -2)) {
			selected = (selected + (keyCode == -1 ? n - 1 : 1)) % n;
		}
		return super.handleKey(keyCode, gameAction);
	}

	/** A tap on a shown row selects it, as the arrow keys do; the rows lie where paint puts them. */
	public void pointerEvent(int x, int y, int type) {
		int rh = Resources.getInstance().getFont(0).getHeight() + 2, rows = shownRows(rh);
		int rowsTop = bottom() - 2 - rows * rh;
		if (y >= rowsTop && y < rowsTop + rows * rh) {
			selected = first + (y - rowsTop) / rh;
		}
	}

	/** How many rows of height rh fit between the title bar and the command bar. */
	private int shownRows(int rh) {
		return Math.min(size(), (bottom() - top() - 4) / rh);
	}

	public void paint(Graphics g) {
		Font f = Resources.getInstance().getFont(0);
		int n = size(), rh = f.getHeight() + 2, sw = MainCanvas.getScreenWidth(), w = 0;
		for (int i = 0; i < n; i++) {
			w = Math.max(w, f.stringWidth(getString(i)));
		}
		w = Math.min(w + 10, sw);
		int bottom = bottom(), rows = shownRows(rh);
		if (selected < first) {
			first = selected;
		}
		if (selected >= first + rows) {
			first = selected - rows + 1;
		}
		first = Math.max(0, Math.min(first, n - rows));
		int h = rows * rh + 4, y = bottom - h;
		g.setClip(0, 0, sw, MainCanvas.getScreenHeight());
		g.setFont(f);
		g.setColor(0xFFFFFF);
		g.fillRect(0, y, w, h);
		g.setColor(0x404040);
		g.drawRect(0, y, w - 1, h - 1);
		for (int i = 0; i < rows; i++) {
			int ry = y + 2 + i * rh;
			if (first + i == selected) {
				g.setColor(0x3366CC);
				g.fillRect(2, ry, w - 4, rh);
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0);
			}
			g.drawString(getString(first + i), 5, ry + 1, Graphics.TOP | Graphics.LEFT);
		}
	}
}
