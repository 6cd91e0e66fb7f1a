/*
 * A modal box centred in the popup band: a title line (bold) and the text wrapped to the content
 * width, with an optional coloured mark and progress gauge set by Notification. The soft-key
 * labels come from DialogStack.fillCommands by button type; up/down scroll a text that does not fit.
 */
package vft.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;

public class MessageBox extends Popup {
	private final String title;
	private final String text;
	private final int buttonType;
	/**
	 * -1 means the content width follows the box width minus 4.
	 */
	private int contentWidth = -1;
	private int scroll;
	private int maxScroll;
	private Vector lines;
	ProgressGauge gauge;
	/**
	 * Colour of the title mark, or -1 for none.
	 */
	int icon = -1;

	public MessageBox(String id, String title, String text, int buttonType, Object data) {
		super(id, data);
		this.title = title;
		this.text = text == null ? "" : text;
		this.buttonType = buttonType;
	}

	public int getButtonType() {
		return buttonType;
	}

	public int getWidth() {
		// Leaves a 4-pixel margin on each side of the screen.
		return MainCanvas.getScreenWidth() - 8;
	}

	public int getContentWidth() {
		return contentWidth < 0 ? getWidth() - 4 : contentWidth;
	}

	public void setContentWidth(int w) {
		contentWidth = w;
		// Drops the wrapped lines so paint rewraps for the new width.
		lines = null;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// Scroll counts lines and stops at maxScroll, which paint sets, so before the first paint
		// it cannot move down.
		if (keyCode == -1 && scroll > 0) {
			scroll--;
		}
		if (keyCode == -2 && scroll < maxScroll) {
			scroll++;
		}
		return super.handleKey(keyCode, gameAction);
	}

	public void paint(Graphics g) {
		Resources r = Resources.getInstance();
		Font f = r.getFont(0), b = r.getFont(1);
		int w = getWidth(), cw = getContentWidth(), fh = f.getHeight(), th = b.getHeight() + 4;
		if (lines == null) {
			lines = wrap(text, f, cw - 4);
		}
		int top = top(), band = bottom() - top, n = lines.size();
		int gh = gauge == null ? 0 : gauge.getHeight() + 4;
		// Whole lines that fit: with band 200, th 20, no gauge and fh 15, (200 - 20 - 0 - 6) / 15
		// gives 11.
		int vis = Math.max(0, Math.min(n, (band - th - gh - 6) / fh));
		maxScroll = n - vis;
		if (scroll > maxScroll) {
			scroll = maxScroll;
		}
		// Centred in the band, but never above its top when it is too tall.
		int h = th + vis * fh + gh + 6, y = top + Math.max(0, (band - h) / 2);
		g.setColor(0xFFFFFF);
		g.fillRect(4, y, w, h);
		g.setColor(0xD0DCEC);
		g.fillRect(4, y, w, th);
		g.setColor(0x404040);
		g.drawRect(4, y, w - 1, h - 1);
		g.setColor(0);
		g.setFont(b);
		g.drawString(title == null ? "" : title, 8, y + 2, Graphics.TOP | Graphics.LEFT);
		if (icon >= 0) {
			int s = b.getHeight() - 4;
			g.setColor(icon);
			g.fillArc(w - s, y + 4, s, s, 0, 360);
		}
		g.setColor(0);
		g.setFont(f);
		// The text column is centred in the box when the content width is narrower.
		int x = 4 + (w - cw) / 2 + 2;
		y += th + 2;
		for (int i = 0; i < vis; i++, y += fh) {
			g.drawString((String) lines.elementAt(scroll + i), x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (gauge != null) {
			gauge.setX(4 + (w - gauge.getWidth()) / 2);
			gauge.setY(y + 2);
			gauge.paint(g);
		}
	}

	private static Vector wrap(String s, Font f, int w) {
		Vector v = new Vector();
		int i = 0, n = s.length();
		while (i < n) {
			int e = i, brk = -1;
			// Grows the line while its characters fit and no newline comes, noting each space as a
			// possible break.
			while (e < n && s.charAt(e) != '\n' && f.substringWidth(s, i, e - i + 1) <= w) {
				if (s.charAt(e++) == ' ') {
					brk = e - 1;
				}
			}
			// A line cut mid-word breaks at its last space; if not even one character fits, that
			// character still takes a line so the loop always advances.
			if (e < n && s.charAt(e) != '\n') {
				if (brk > i) {
					e = brk;
				} else if (e == i) {
					e++;
				}
			}
			v.addElement(s.substring(i, e));
			i = e;
			// One space or newline at the break is dropped so the next line does not start with
			// it.
			if (i < n && (s.charAt(i) == ' ' || s.charAt(i) == '\n')) {
				i++;
			}
		}
		return v;
	}
}
