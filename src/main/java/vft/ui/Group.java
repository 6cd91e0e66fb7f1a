/*
 * A buddy group of an IM account; its buddies are kept in display-name order.
 */
package vft.ui;

public final class Group extends ContactGroup {
	public Group(String id, String name) {
		super(name, new ContactComparator(), id);
	}
}
