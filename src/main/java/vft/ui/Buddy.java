/*
 * A buddy of one IM account: user id, screen name, status, custom message, picture, and the
 * unread and typing marks. Changes to the marks and the message update it in the BuddyList (and so
 * in the list view) when it is listed there. A timed typing mark is cleared by a scheduled task.
 */
package vft.ui;

import com.ralnerex.messenger.Status;

import vft.ui.com.ebuddy.messenger.Session;

public final class Buddy extends Contact {
	private final Account account;
	private final String user;
	private String screenName;
	private String message = "";
	private String picture;
	private Status status = Status.OFFLINE;
	private boolean blocked;
	private boolean unread;
	private long typing;
	private RemoteImage avatar;
	private final Runnable typingEnd = new Runnable() {
		public void run() {
			setTypingUntil(0);
		}
	};

	public Buddy(Account account, String user) {
		this.account = account;
		this.user = user;
	}

	public String getContactId() {
		return user;
	}

	public String getName() {
		return user;
	}

	public String getDisplayName() {
		return screenName != null && screenName.length() > 0 ? screenName : user;
	}

	public void setScreenName(String s) {
		screenName = s;
	}

	public void setOnlineStatus(Status s) {
		status = s;
	}

	public Status getOnlineStatus() {
		return status;
	}

	public Account getAccount() {
		return account;
	}

	public String getStatusMessage() {
		return message;
	}

	public boolean hasUnread() {
		return unread;
	}

	public boolean isTyping() {
		return typing != 0;
	}

	public String getPicture() {
		return picture;
	}

	public void setBlocked(boolean b) {
		blocked = b;
	}

	public void setCustomMessage(String m) {
		message = m == null ? "" : m;
		changed();
	}

	public void setUnread(boolean u) {
		unread = u;
		changed();
	}

	public void setTypingUntil(long t) {
		TaskScheduler ts = TaskScheduler.getInstance();
		ts.cancel(typingEnd);
		typing = t;
		if (t > 0) {
			ts.schedule(typingEnd, (int) (t - System.currentTimeMillis()));
		}
		changed();
	}

	public void setPicture(String ref) {
		if (ref == null ? picture != null : !ref.equals(picture)) {
			avatar = null;
		}
		picture = ref;
	}

	public RemoteImage getAvatar() {
		if (avatar == null) {
			avatar = new RemoteImage(picture == null ? null : Downloader.url(picture), 16);
		}
		return avatar;
	}

	private void changed() {
		BuddyList l = Session.getInstance().getBuddyList();
		if (l.getBuddies().contains(this)) {
			l.update(this);
		}
	}
}
