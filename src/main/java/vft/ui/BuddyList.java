/*
 * All buddies of the session's accounts. update puts a buddy in the list (replacing an older
 * buddy object with the same user and account), moves it into the group it names, marks its rows
 * and its recent-chat entry for rebuilding and refreshes the list view unless a batch update runs.
 */
package vft.ui;

import java.util.Enumeration;
import java.util.Vector;

import vft.ui.com.ebuddy.messenger.Session;

public final class BuddyList {
	private final Vector buddies = new Vector();
	private boolean batch;

	public Vector getBuddies() {
		return buddies;
	}

	public Buddy find(String user, Account a) {
		for (int i = 0; i < buddies.size(); i++) {
			Buddy b = (Buddy) buddies.elementAt(i);
			if (b.getAccount() == a && b.getName().equalsIgnoreCase(user)) {
				return b;
			}
		}
		return null;
	}

	public void remove(Buddy b) {
		buddies.removeElement(b);
		ContactGroup g = b.getGroup();
		b.setGroup(null);
		if (g != null) {
			g.tryAdd(b);
		}
		refresh();
	}

	public void update(Buddy b) {
		Account a = b.getAccount();
		if (!buddies.contains(b)) {
			Buddy old = find(b.getName(), a);
			if (old != null) {
				remove(old);
			}
			buddies.addElement(b);
		}
		Vector gs = a.getGroups();
		for (int i = 0; i < gs.size(); i++) {
			((ContactGroup) gs.elementAt(i)).tryAdd(b);
		}
		b.getCache().markDirty();
		MainScreen m = Session.getInstance().getScreen();
		RecentChatList r = m == null ? null : m.getRecentChats();
		if (r != null) {
			for (Enumeration e = r.getItems().elements(); e.hasMoreElements();) {
				Object o = e.nextElement();
				if (o instanceof RecentChatEntry && ((RecentChatEntry) o).getContact() == b) {
					((RecentChatEntry) o).getCache().markDirty();
					r.tryAdd((RecentChatEntry) o);
					break;
				}
			}
		}
		refresh();
	}

	/** Also puts every group in or out of batch mode. */
	public void setBatchUpdate(boolean on) {
		batch = on;
		Session s = Session.getInstance();
		for (Enumeration e = s.getAccounts().elements(); e.hasMoreElements();) {
			Vector gs = ((Account) e.nextElement()).getGroups();
			for (int i = 0; i < gs.size(); i++) {
				((ContactGroup) gs.elementAt(i)).setBatchUpdate(on);
			}
		}
		if (s.getScreen() != null && s.getScreen().getRecentChats() != null) {
			s.getScreen().getRecentChats().setBatchUpdate(on);
		}
		refresh();
	}

	public void clear() {
		for (int i = 0; i < buddies.size(); i++) {
			ContactGroup g = ((Buddy) buddies.elementAt(i)).getGroup();
			if (g != null) {
				g.clear();
			}
		}
		buddies.removeAllElements();
		refresh();
	}

	private void refresh() {
		MainScreen m = Session.getInstance().getScreen();
		if (!batch && m != null && m.getListView() != null) {
			m.getListView().refresh(true);
		}
	}
}
