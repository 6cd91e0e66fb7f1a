/*
 * A fixed line of text in a group, such as the placeholder of an empty list; it cannot be selected.
 */
package vft.ui;

public final class InfoItem extends ListItem {
	private final String text;

	public InfoItem(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public boolean isSelectable() {
		return false;
	}
}
