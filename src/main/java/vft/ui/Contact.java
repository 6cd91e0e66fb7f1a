/*
 * A list row that stands for a person on an IM account; its label is the display name.
 */
package vft.ui;

import com.ralnerex.messenger.Status;

public abstract class Contact extends ListItem {
	public abstract String getDisplayName();
	public abstract String getName();
	public abstract Account getAccount();
	public abstract String getStatusMessage();
	public abstract Status getOnlineStatus();
	public abstract boolean hasUnread();
	public abstract boolean isTyping();

	public String getText() {
		return getDisplayName();
	}
}
