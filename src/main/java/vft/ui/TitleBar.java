/*
 * Bar at the top of the screen showing the current title in bold.
 */
package vft.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;

public final class TitleBar {
	private String title = "";

	public void setTitle(String t) {
		title = t == null ? "" : t;
	}

	public int getHeight() {
		// The bold font height plus 4; Popup.top() and ProgressDialog use this height for the
		// bar's band.
		return Resources.getInstance().getFont(1).getHeight() + 4;
	}

	public void paint(Graphics g) {
		Font f = Resources.getInstance().getFont(1);
		int w = MainCanvas.getScreenWidth(), h = getHeight(), tw = f.stringWidth(title);
		g.setClip(0, 0, w, h);
		g.setColor(0xCCE0FF);
		g.fillRect(0, 0, w, h);
		g.setColor(0x3366CC);
		// The bottom row of the bar is a blue rule.
		g.drawLine(0, h - 1, w, h - 1);
		g.setFont(f);
		g.setColor(0);
		// A title that fits in w - 4 is centred (w 176, tw 100 gives x 38); a longer one starts at
		// 2 and is cut by the clip. Anchor 20 is TOP|LEFT.
		g.drawString(title, tw < w - 4 ? (w - tw) / 2 : 2, 2, 20);
	}
}
