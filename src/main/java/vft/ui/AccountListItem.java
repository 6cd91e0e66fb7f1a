/*
 * Focusable list of the session's accounts: "user (service)" over a status word per row;
 * up/down move the selection and are consumed except at the ends.
 */
package vft.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

public final class AccountListItem extends Component {
	/**
	 * Index of the highlighted row. It can fall out of range when accounts are removed, so every
	 * use clamps it through fix first.
	 */
	private int selected;

	public AccountListItem(String name) {
		super(name);
	}

	public boolean isFocusable() {
		return true;
	}

	public int getHeight() {
		// With no accounts the item still takes one row of height.
		return Math.max(1, accounts().size()) * row();
	}

	public Account getSelected() {
		Vector v = accounts();
		return v.isEmpty() ? null : (Account) v.elementAt(fix(v.size()));
	}

	public boolean handleKey(int keyCode, int gameAction) {
		int n = accounts().size();
		fix(n);
		// Key code -1 moves up and -2 moves down. At the first or last row, and for any other key,
		// false is returned so the caller handles the key.
		if (keyCode == -1 && selected > 0) {
			selected--;
		} else if (keyCode == -2 && selected < n - 1) {
			selected++;
		} else {
			return false;
		}
		return true;
	}

	public void paint(Graphics g) {
		Resources r = Resources.getInstance();
		Font b = r.getFont(1), f = r.getFont(0);
		Vector v = accounts();
		int h = row(), s = fix(v.size());
		for (int i = 0; i < v.size(); i++) {
			Account a = (Account) v.elementAt(i);
			int ry = y + i * h;
			if (i == s) {
				g.setColor(0xCCE0FF);
				g.fillRect(x, ry, width, h);
			}
			g.setColor(0);
			g.setFont(b);
			g.drawString(a.getLabel(), x + 2, ry + 1, 20);
			g.setColor(0x606060);
			g.setFont(f);
			// The status label is looked up by number: status 2 reads "%TXT_STATUS_2%". Anchor 20
			// is TOP|LEFT.
			g.drawString(r.translate("%TXT_STATUS_" + a.getStatus() + "%"), x + 2, ry + 2 + b.getHeight(), 20);
		}
	}

	private int fix(int n) {
		// Clamps the index and stores it: selected 5 with 3 accounts becomes 2. With no accounts,
		// max(0, -1) gives 0.
		return selected = Math.max(0, Math.min(selected, n - 1));
	}

	private static int row() {
		Resources r = Resources.getInstance();
		// The bold label line plus the status line plus 4 pixels of padding.
		return r.getFont(1).getHeight() + r.getFont(0).getHeight() + 4;
	}

	private static Vector accounts() {
		return Session.getInstance().getAccounts();
	}
}
