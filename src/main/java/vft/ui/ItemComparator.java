/*
 * Order of the items in a list group: negative when a comes before b.
 */
package vft.ui;

public interface ItemComparator {
	int compare(Object a, Object b);
}
