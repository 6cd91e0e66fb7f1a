/*
 * Read-only form item: a bold label line (none when the label is empty) over the value, wrapped
 * to the screen width.
 */
package vft.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;

public class TextItem extends Component {
	private final String label;
	private String text;
	private Vector lines;

	public TextItem(String name, String label, String text) {
		super(name);
		this.label = label;
		// A null text becomes "" here, but setText needs a non-null value because wrap trims it;
		// label must also be non-null.
		this.text = text == null ? "" : text;
		wrap();
	}

	public String getText() {
		return text;
	}

	public void setText(String t) {
		text = t;
		wrap();
	}

	public void paint(Graphics g) {
		Resources r = Resources.getInstance();
		Font b = r.getFont(1), f = r.getFont(0);
		// The value lines start just below the label line, or at the top when the label is empty.
		int ty = y + 2 + (label.length() > 0 ? b.getHeight() : 0);
		g.setColor(0);
		g.setFont(b);
		g.drawString(label, x + 2, y + 1, 20);
		g.setColor(0x404040);
		g.setFont(f);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x + 2, ty + i * f.getHeight(), 20);
		}
	}

	private void wrap() {
		Resources r = Resources.getInstance();
		Font f = r.getFont(0);
		String s = text.trim();
		lines = new Vector();
		while (s.length() > 0) {
			int n = s.length();
			// Lines wrap to the screen width less 4, cutting back to the last space, or one
			// character at a time for a word too long for the width. n stays at least 1, so the
			// loop always progresses.
			while (n > 1 && f.stringWidth(s.substring(0, n)) > MainCanvas.getScreenWidth() - 4) {
				int sp = s.lastIndexOf(' ', n - 1);
				n = sp > 0 ? sp : n - 1;
			}
			lines.addElement(s.substring(0, n));
			s = s.substring(n).trim();
		}
		// At least one line is reserved even for empty text. For example, a 14-pixel label and 3
		// lines of 12 give 14 + 36 + 4 = 54.
		height = (label.length() > 0 ? r.getFont(1).getHeight() : 0) + Math.max(1, lines.size()) * f.getHeight() + 4;
	}
}
