/*
 * One open chat: its id (buddy, room or sender), account, title, reference (a Buddy, a ChatRoom or
 * the sender's id), text lines, unread mark and the buddies marked unread by its messages.
 */
package vft.ui;

import java.util.Vector;

public final class Conversation {
	private final String id;
	private final String title;
	private final Account account;
	private Object reference;
	private final Vector lines = new Vector();
	private final Vector pending = new Vector();
	private boolean unread;

	public Conversation(String id, Account account, String title, Object reference) {
		this.id = id;
		this.account = account;
		this.title = title;
		this.reference = reference;
	}

	public String getId() {
		return id;
	}

	public Account getAccount() {
		return account;
	}

	public String getTitle() {
		return title;
	}

	public Object getReference() {
		return reference;
	}

	public void setReference(Object r) {
		reference = r;
	}

	public Vector getLines() {
		return lines;
	}

	public void addLine(String line) {
		lines.addElement(line);
	}

	public boolean isUnread() {
		return unread;
	}

	public Vector getPendingBuddies() {
		return pending;
	}

	/** Clearing the mark also clears it on the pending buddies. */
	public void setUnread(boolean u) {
		unread = u;
		if (!u) {
			for (int i = 0; i < pending.size(); i++) {
				((Buddy) pending.elementAt(i)).setUnread(false);
			}
			pending.removeAllElements();
		}
	}
}
