/*
 * A group row of the contact list with its items kept in comparator order. tryAdd puts a contact
 * in when the contact names this group and takes it out otherwise; the list view is refreshed
 * unless a batch update runs. Groups start open.
 */
package vft.ui;

import java.util.Enumeration;
import java.util.Vector;

public class ContactGroup extends ListItem {
	protected ItemList items;
	protected int entryCount;
	protected int unreadCount;
	protected boolean batchUpdate;
	protected ListView listView;
	private final String title;
	private final String id;
	private int mode;
	private boolean open = true;

	public ContactGroup(String title, ItemComparator order, String id) {
		this.title = title;
		this.id = id;
		items = new ItemList(order);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return title + " (" + entryCount + ")";
	}

	public void setMode(int m) {
		mode = m;
	}

	public int getMode() {
		return mode;
	}

	public void setOpen(boolean o) {
		open = o;
	}

	public boolean isOpen() {
		return open;
	}

	public int size() {
		return items.size();
	}

	public Vector getItems() {
		return items;
	}

	public void setListView(ListView v) {
		listView = v;
	}

	public void setBatchUpdate(boolean b) {
		batchUpdate = b;
	}

	public void clear() {
		items.removeAllElements();
		entryCount = unreadCount = 0;
	}

	public boolean tryAdd(Contact c) {
		boolean in = items.contains(c);
		if (c.getGroup() == this) {
			if (in) {
				items.removeItem(c);
			}
			items.addItem(c);
		} else if (in) {
			items.removeItem(c);
		} else {
			return false;
		}
		entryCount = unreadCount = 0;
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof Contact) {
				entryCount++;
				if (((Contact) o).hasUnread()) {
					unreadCount++;
				}
			}
		}
		if (!batchUpdate && listView != null) {
			listView.refresh(true);
		}
		return true;
	}
}
