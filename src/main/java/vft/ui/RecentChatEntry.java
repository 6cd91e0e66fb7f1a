/*
 * A contact's row in the RecentChatList: wraps the contact and answers with its data. stamp
 * numbers the entries in the order they were made, for ChatOrder.
 */
package vft.ui;

import com.ralnerex.messenger.Status;

public final class RecentChatEntry extends Contact {
	private static int count;
	final int stamp = ++count;
	private final Contact contact;

	public RecentChatEntry(Contact c, RecentChatList list) {
		contact = c;
		group = list;
	}

	public Contact getContact() {
		return contact;
	}

	public String getDisplayName() {
		return contact.getDisplayName();
	}

	public String getName() {
		return contact.getName();
	}

	public Account getAccount() {
		return contact.getAccount();
	}

	public String getStatusMessage() {
		return contact.getStatusMessage();
	}

	public Status getOnlineStatus() {
		return contact.getOnlineStatus();
	}

	public boolean hasUnread() {
		return contact.hasUnread();
	}

	public boolean isTyping() {
		return contact.isTyping();
	}
}
