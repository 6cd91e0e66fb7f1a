/*
 * A row of the contact list: knows the group it sits in and keeps its text rows in an
 * ItemDataCache made on first use.
 */
package vft.ui;

public abstract class ListItem {
	protected ContactGroup group;
	private ItemDataCache cache;

	public void setGroup(ContactGroup g) {
		group = g;
	}

	public ContactGroup getGroup() {
		return group;
	}

	public ItemDataCache getCache() {
		if (cache == null) {
			cache = new ItemDataCache(this);
		}
		return cache;
	}

	public abstract String getText();

	public boolean isSelectable() {
		return true;
	}
}
