/*
 * Box with a wrapped message and a sliding bar centred on white. The splash (no host) uses the
 * default font and the whole screen; attached, it fills the band between title and command bar.
 */
package vft.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;

public final class ProgressDialog {
	private final Font font;
	private MainScreen host;
	private String message;

	/**
	 * With no host, paint uses the whole screen height.
	 */
	public ProgressDialog() {
		font = Font.getDefaultFont();
	}

	/**
	 * The title is shown as the first message until setMessage replaces it.
	 */
	public ProgressDialog(MainScreen host, boolean modal, String title) {
		this.host = host;
		message = title;
		font = Resources.getInstance().getFont(0);
	}

	public void setMessage(String m) {
		message = m;
	}

	public boolean isAttached() {
		return host != null;
	}

	public void attach(MainScreen h) {
		host = h;
	}

	public void paint(Graphics g) {
		int w = MainCanvas.getScreenWidth(), t = 0, b = MainCanvas.getScreenHeight();
		// Attached, the band runs from below the title bar to above the command bar.
		if (host != null) {
			t = host.getTitleBar().getHeight();
			b -= host.getCommandBar().getBarHeight();
		}
		g.setClip(0, t, w, b - t);
		g.setColor(0xFFFFFF);
		g.fillRect(0, t, w, b - t);
		Vector lines = new Vector();
		String s = message == null ? "" : message.trim();
		// Words wrap to w - 28. The prefix is cut back to the last space before n, or by one
		// character when there is none, and n never drops below 1, so each pass uses up at least
		// one character and the loop ends.
		while (s.length() > 0) {
			int n = s.length();
			while (n > 1 && font.stringWidth(s.substring(0, n)) > w - 28) {
				int sp = s.lastIndexOf(' ', n - 1);
				n = sp > 0 ? sp : n - 1;
			}
			lines.addElement(s.substring(0, n));
			s = s.substring(n).trim();
		}
		// The box is the lines plus 20 pixels of padding, centred in the band. For example, 2
		// lines of 14 in a 0..208 band give bh = 48 and by = 80.
		int fh = font.getHeight(), bh = lines.size() * fh + 20, by = (t + b - bh) / 2;
		g.setColor(0x3366CC);
		g.drawRect(10, by, w - 21, bh - 1);
		// The 20-pixel block moves one pixel per 10 of elapsed time and wraps after w - 52
		// positions, staying inside the frame.
		g.fillRect(16 + MainCanvas.getElapsed() / 10 % (w - 52), by + bh - 9, 20, 4);
		g.setFont(font);
		g.setColor(0);
		for (int i = 0; i < lines.size(); i++) {
			// Anchor 17 is TOP|HCENTER, so each line is centred on w/2.
			g.drawString((String) lines.elementAt(i), w / 2, by + 6 + i * fh, 17);
		}
	}
}
