/*
 * Order of the recent chats: unread contacts first, then the most recently added entries first;
 * other items (the placeholder) come last.
 */
package vft.ui;

public final class ChatOrder implements ItemComparator {
	public int compare(Object a, Object b) {
		if (!(a instanceof Contact) || !(b instanceof Contact)) {
			return a instanceof Contact ? -1 : b instanceof Contact ? 1 : 0;
		}
		boolean ua = ((Contact) a).hasUnread(), ub = ((Contact) b).hasUnread();
		if (ua != ub) {
			return ua ? -1 : 1;
		}
		return stamp(b) - stamp(a);
	}

	private static int stamp(Object o) {
		return o instanceof RecentChatEntry ? ((RecentChatEntry) o).stamp : 0;
	}
}
