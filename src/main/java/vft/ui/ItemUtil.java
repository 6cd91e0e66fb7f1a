/*
 * Writes a value into a text item (null item or value tolerated).
 */
package vft.ui;

public final class ItemUtil {

	public static void setText(TextItem item, String text) {
		if (item != null) {
			item.setText(text == null ? "" : text);
		}
	}
}
