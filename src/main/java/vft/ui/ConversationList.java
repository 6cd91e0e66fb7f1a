/*
 * The open conversations and the current one, which the chats tab shows.
 */
package vft.ui;

import java.util.Vector;

import vft.ui.com.ebuddy.messenger.Session;

public final class ConversationList {
	/**
	 * In the order they were added; add ignores a conversation already present.
	 */
	private final Vector sessions = new Vector();
	private Conversation current;

	public Vector getSessions() {
		return sessions;
	}

	public Conversation getCurrent() {
		return current;
	}

	public void setCurrent(Conversation c) {
		current = c;
	}

	/**
	 * The argument is not used; the whole screen is repainted.
	 */
	public void update(Conversation c) {
		Session.getInstance().getScreen().refresh();
	}

	public void add(Conversation c) {
		if (!sessions.contains(c)) {
			sessions.addElement(c);
		}
	}

	public void remove(Conversation c) {
		sessions.removeElement(c);
		if (current == c) {
			// Removing the current conversation makes the last remaining one current, or null when
			// the list is empty.
			current = sessions.isEmpty() ? null : (Conversation) sessions.lastElement();
		}
	}

	public Conversation find(Account a, String id) {
		for (int i = 0; i < sessions.size(); i++) {
			Conversation c = (Conversation) sessions.elementAt(i);
			// The account is compared by identity and the id without case; the first match wins.
			if (c.getAccount() == a && c.getId().equalsIgnoreCase(id)) {
				return c;
			}
		}
		return null;
	}
}
