/*
 * A contact's status or description text for the list, split into its lines (at line breaks,
 * optionally trimmed). The account id names the service whose markup the text may carry.
 */
package vft.ui.com.ebuddy.messenger;

import java.util.Vector;

public final class RichText {
	private final String text;

	public RichText(String text, String accountId) {
		this.text = text == null ? "" : text;
	}

	public String[] toLines(boolean trim) {
		Vector v = new Vector();
		int i = 0, n = text.length();
		do {
			int e = text.indexOf('\n', i);
			if (e < 0) {
				e = n;
			}
			String l = text.substring(i, e);
			v.addElement(trim ? l.trim() : l);
			i = e + 1;
		} while (i < n);
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}
}
