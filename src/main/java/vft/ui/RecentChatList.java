/*
 * A contact group listing recent chats that shows one placeholder item while it has no chats. Mode
 * 0 means the placeholder is in the list; the first addChat removes it and switches to mode 2,
 * while clear, or a tryAdd that leaves the list empty, puts it back. Added contacts are wrapped in
 * RecentChatEntry unless they already are one; the entry and unread counters are updated, and the
 * list view is refreshed unless a batch update is running.
 */
package vft.ui;

import java.util.Enumeration;
import java.util.Vector;

import vft.ui.com.ebuddy.messenger.Resources;

public final class RecentChatList extends ContactGroup {

	private final InfoItem emptyLabel = new InfoItem( Resources.getInstance().translate("%TXT_EMPTY_RECENT_CHAT_LIST%"));
	
	public RecentChatList( String title) {
		super( title, new ChatOrder(), null);
		emptyLabel.setGroup(this);
		items.addItem(emptyLabel);
		setMode(0);
	}
	
	public void addChat( Contact c) {
		if (getMode() == 0) {
			setMode(2);
			items.removeItem(emptyLabel);
		}
		RecentChatEntry entry = (c instanceof RecentChatEntry) ? (RecentChatEntry) c : new RecentChatEntry( c, this);
		items.addItem(entry);
		entryCount++;
		entry.setGroup(this);
		if (entry.hasUnread()) unreadCount++;
		if (!batchUpdate && listView != null) {
			listView.refresh(false);
		}
	}
	
	public void clear() {
		super.clear();
		items.addItem(emptyLabel);
		setMode(0);
		
		setOpen(false);
	}

	public int getType() {
		return 1;
	}

	public int getCount( boolean includeChild) {
		// When open, counts this header plus every row, the placeholder included; when closed,
		// returns just 1.
		return isOpen() ? 1 + size() : 1;
	}

	public boolean isEmpty() {
		// The placeholder counts as an item, so this is false while the list shows it.
		return items.isEmpty();
	}

	public boolean tryAdd( Contact contact) {
		if (super.tryAdd( contact)) {
			// If the parent's tryAdd succeeds and leaves items empty outside mode 0, the
			// placeholder is restored.
			if (items.isEmpty() && getMode() != 0) {
				items.addItem(emptyLabel);
				setMode(0);
			}
			return true;
		}
		return false;
	}

	public ListItem first() {
		return (ListItem) items.firstElement();
	}

	public Vector asList() {
		// Holds only the group itself, not its entries.
		Vector list = new Vector(1);
		list.addElement( this);
		return list;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	public int indexOf( ListItem item, boolean includeChild) {
		// A null item gives 0, an item not in the list gives -1, and otherwise the result is its
		// position, matched by identity; includeChild plays no part.
		if (item == null) return 0;

		int index = 0;
		if (!items.contains( item)) return -1;
		Enumeration enumeration = items.elements();
		while (enumeration.hasMoreElements()) {
			ListItem current = (ListItem) enumeration.nextElement();
			if (current == item) return index;
			index++;
		}
		return index;
	}
}
