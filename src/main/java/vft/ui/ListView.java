/*
 * The contacts tab: rows for the recent chats group and every account's non-empty groups, each
 * followed by its items while open. Contact rows show the avatar, a status dot, the label (bold
 * when unread) and the status message, or the status description when there is none or the contact
 * types. Up and down move the selection and scroll it into the visible height the host gives.
 */
package vft.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

/**
 * Keeps a flat snapshot of group rows and item rows; select, handleKey, pointerEvent and paint all
 * walk it with the same rowHeight, so scroll positions, hit tests and drawing agree on where each
 * row sits.
 */
public final class ListView extends Component {
	private static final int TL = Graphics.TOP | Graphics.LEFT;
	private final ListHost host;
	/**
	 * Replaced as a whole by refresh rather than edited in place, and each method copies the
	 * reference into a local before walking it.
	 */
	private Vector rows = new Vector();
	/**
	 * Index into rows of the selected row; with no rows select stores -1 (n = 0, so i >= n picks n
	 * - 1), which getSelected maps to null.
	 */
	private int sel;
	/**
	 * Scroll offset in pixels within the stacked row heights; paint and pointerEvent place the
	 * first row at y - top.
	 */
	private int top;

	public ListView(ListHost host) {
		super("list");
		this.host = host;
	}

	public boolean isFocusable() {
		return true;
	}

	/**
	 * The selected item is captured before rebuilding so its new index can be found; if it is
	 * gone, indexOf gives -1 and the old index is kept, then clamped by select.
	 */
	public void refresh(boolean keepSelection) {
		ListItem old = getSelected();
		Vector r = new Vector();
		Session s = Session.getInstance();
		// The recent chats group is added even when empty; account groups only when they hold
		// items.
		add(r, s.getScreen().getRecentChats(), true);
		for (Enumeration a = s.getAccounts().elements(); a.hasMoreElements();) {
			for (Enumeration e = ((Account) a.nextElement()).getGroups().elements(); e.hasMoreElements();) {
				add(r, (ContactGroup) e.nextElement(), false);
			}
		}
		rows = r;
		int i = keepSelection ? r.indexOf(old) : 0;
		select(i < 0 ? sel : i);
	}

	/**
	 * Each visited group gets this view and a dirtied cache before the emptiness check, so a
	 * skipped group also redraws its text once it returns.
	 */
	private void add(Vector r, ContactGroup g, boolean always) {
		g.setListView(this);
		g.getCache().markDirty();
		if (!always && g.size() == 0) {
			return;
		}
		r.addElement(g);
		if (g.isOpen()) {
			for (Enumeration e = g.getItems().elements(); e.hasMoreElements();) {
				r.addElement(e.nextElement());
			}
		}
	}

	public ListItem getSelected() {
		Vector r = rows;
		return sel >= 0 && sel < r.size() ? (ListItem) r.elementAt(sel) : null;
	}

	public void toggleSelected() {
		ListItem i = getSelected();
		if (i instanceof ContactGroup) {
			((ContactGroup) i).setOpen(!((ContactGroup) i).isOpen());
			// Rebuilding makes the group's items appear or vanish, and refresh(true) keeps the
			// group itself selected.
			refresh(true);
		}
	}

	private void select(int i) {
		Vector r = rows;
		// One pass sums every row height into total, the heights above the selection into ry and
		// the selected row's height into rh.
		int n = r.size(), h = view(), ry = 0, rh = 0, total = 0;
		sel = i >= n ? n - 1 : i < 0 ? 0 : i;
		for (int k = 0; k < n; k++) {
			int kh = rowHeight((ListItem) r.elementAt(k));
			if (k < sel) {
				ry += kh;
			}
			if (k == sel) {
				rh = kh;
			}
			total += kh;
		}
		// Scrolls the least needed to show the selected row; with h 100, ry 120, rh 30 and top 0,
		// top becomes 120 + 30 - 100 = 50.
		if (ry < top) {
			top = ry;
		} else if (ry + rh > top + h) {
			top = ry + rh - h;
		}
		// Stops blank space from showing below the last row; when every row fits (total <= h) top
		// becomes 0.
		if (top > total - h) {
			top = Math.max(0, total - h);
		}
		host.setScrollable(total > h);
		host.setSelection(sel);
	}

	private int view() {
		// Also stores the host's size in height, which paint uses for its clip.
		return height = host.getSize();
	}

	private static int rowHeight(ListItem it) {
		Resources r = Resources.getInstance();
		int fh = r.getFont(0).getHeight();
		// Contacts need two text lines and at least 18 pixels for the avatar; groups use the
		// second font plus 4, other rows the first font plus 4.
		return it instanceof Contact ? Math.max(18, 2 * fh + 2) : it instanceof ContactGroup ? r.getFont(1).getHeight() + 4 : fh + 4;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// On a non-group row -5 falls through and, being neither -1 nor -2, is left unhandled.
		if (keyCode == -5 && getSelected() instanceof ContactGroup) {
			toggleSelected();
			return true;
		}
		int d = keyCode == -1 ? -1 : keyCode == -2 ? 1 : 0;
		if (d != 0) {
			// Rows whose isSelectable is false are skipped; with no selectable row that way, the
			// key is left unhandled.
			for (int i = sel + d; i >= 0 && i < rows.size(); i += d) {
				if (((ListItem) rows.elementAt(i)).isSelectable()) {
					select(i);
					return true;
				}
			}
		}
		return false;
	}

	public void pointerEvent(int px, int py, int type) {
		if (type != 1) {
			return;
		}
		Vector r = rows;
		// Row bottoms are summed from the scrolled origin until one passes py; a tap below the
		// last row hits nothing. Tapping the selected row toggles it, which changes only groups.
		int ry = y - top;
		for (int k = 0; k < r.size(); k++) {
			ListItem it = (ListItem) r.elementAt(k);
			ry += rowHeight(it);
			if (py < ry) {
				if (k == sel) {
					toggleSelected();
				} else if (it.isSelectable()) {
					select(k);
				}
				return;
			}
		}
	}

	public void paint(Graphics g) {
		Vector r = rows;
		int h = view(), ry = y - top;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width, h);
		// Rows are skipped while they end above y and the loop stops once a row would start below
		// the visible height; the caller's clip is restored afterwards.
		for (int k = 0; k < r.size() && ry < y + h; k++) {
			ListItem it = (ListItem) r.elementAt(k);
			int rh = rowHeight(it);
			if (ry + rh > y) {
				paintRow(g, it, ry, rh, k == sel);
			}
			ry += rh;
		}
		g.setClip(cx, cy, cw, ch);
	}

	private void paintRow(Graphics g, ListItem it, int ry, int rh, boolean selected) {
		Resources res = Resources.getInstance();
		Font f0 = res.getFont(0), f1 = res.getFont(1);
		boolean grp = it instanceof ContactGroup;
		g.setColor(selected ? 0xB4D2F0 : grp ? 0xE6E6E6 : 0xFFFFFF);
		g.fillRect(x, ry, width, rh);
		g.setColor(0);
		ItemDataCache d = it.getCache();
		if (it instanceof Contact) {
			Contact c = (Contact) it;
			// A recent chat entry draws the avatar of the contact it wraps.
			Contact b = c instanceof RecentChatEntry ? ((RecentChatEntry) c).getContact() : c;
			if (b instanceof Buddy) {
				((Buddy) b).getAvatar().draw(g, x + 2, ry + 1, TL);
			}
			g.setColor(c.getOnlineStatus().getColor());
			g.fillArc(x + 20, ry + 4, 6, 6, 0, 360);
			g.setColor(0);
			g.setFont(c.hasUnread() ? f1 : f0);
			// The label's width leaves 30 pixels for the avatar and the status dot; the second
			// line uses the full width.
			g.drawString(first(d.getRows(width - 30, false, 0)), x + 28, ry + 1, TL);
			String m = first(d.getRows(width, false, 1));
			// Typing or an empty message switches to row set 2, and the text colour changes while
			// typing.
			if (c.isTyping() || m.length() == 0) {
				m = first(d.getRows(width, false, 2));
			}
			g.setFont(f0);
			g.setColor(c.isTyping() ? 0xC06000 : 0x707070);
			g.drawString(m, x + 28, ry + 1 + f0.getHeight(), TL);
		} else {
			int tx = x + 4;
			g.setFont(grp ? f1 : f0);
			if (grp) {
				// The sign marks an open or closed group, and the label moves 10 pixels right to
				// clear it.
				g.drawString(((ContactGroup) it).isOpen() ? "-" : "+", tx, ry + 2, TL);
				tx += 10;
			} else {
				g.setColor(0x707070);
			}
			g.drawString(first(d.getRows(width - tx + x, false, 0)), tx, ry + 2, TL);
		}
	}

	private static String first(Object[] a) {
		// An empty row array gives an empty string, so drawString never gets null from here.
		return a.length > 0 ? (String) a[0] : "";
	}
}
