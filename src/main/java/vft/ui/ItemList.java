/*
 * A Vector that keeps its elements in the order of an ItemComparator: addItem inserts after every
 * element that does not come later.
 */
package vft.ui;

import java.util.Vector;

public final class ItemList extends Vector {
	private final ItemComparator order;

	public ItemList(ItemComparator order) {
		this.order = order;
	}

	public void addItem(Object o) {
		int i = 0, n = size();
		while (i < n && order.compare(o, elementAt(i)) >= 0) {
			i++;
		}
		insertElementAt(o, i);
	}

	public void removeItem(Object o) {
		removeElement(o);
	}
}
