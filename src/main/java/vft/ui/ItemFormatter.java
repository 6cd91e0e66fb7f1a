/*
 * Text helpers of the contact list: a contact's status description and labels cut or wrapped to a
 * width with the small plain font.
 */
package vft.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import vft.ui.com.ebuddy.messenger.Resources;

public final class ItemFormatter {
	public static String describe(Contact c, boolean full) {
		String s = c.getOnlineStatus().getLabel();
		return full && c.isTyping() ? s + " - " + Resources.getInstance().translate("%TXT_TYPING%") : s;
	}

	public static String[] wrapLabel(ListItem item, int width, boolean wrap) {
		return wrap(item.getText(), width, wrap);
	}

	/** Lines of s no wider than w; without multi only the first line, cut with "...". */
	static String[] wrap(String s, int w, boolean multi) {
		Font f = Resources.getInstance().getFont(0);
		Vector v = new Vector();
		int i = 0, n = s.length();
		do {
			int e = i, cw = 0, brk = -1;
			char ch;
			while (e < n && (ch = s.charAt(e)) != '\n' && (cw += f.charWidth(ch)) <= w) {
				if (ch == ' ') {
					brk = e;
				}
				e++;
			}
			boolean cut = e < n && s.charAt(e) != '\n';
			if (!multi) {
				String t = s.substring(i, e);
				if (cut) {
					while (t.length() > 0 && f.stringWidth(t + "...") > w) {
						t = t.substring(0, t.length() - 1);
					}
					t += "...";
				}
				v.addElement(t);
				break;
			}
			if (cut && brk > i) {
				e = brk;
			} else if (cut && e == i) {
				e++;
			}
			v.addElement(s.substring(i, e));
			i = e < n && (s.charAt(e) == ' ' || s.charAt(e) == '\n') ? e + 1 : e;
		} while (i < n);
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}
}
