/*
 * Soft-key bar at the bottom: slots left, middle (fire), right, each a label, a command id (-1
 * when empty), an optional icon and, with mark -1, a small menu mark.
 */
package vft.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vft.ui.com.ebuddy.messenger.Resources;

public final class CommandBar {
	private final String[] labels = new String[3];
	private final int[] ids = new int[3];
	/**
	 * Marks are 0 after setCommand; paint acts only on -1, which draws the menu triangle and
	 * reserves 8 px for it. Other values draw nothing.
	 */
	private final int[] marks = new int[3];
	private final Image[] icons = new Image[3];

	public CommandBar() {
		clear();
	}

	public void clear() {
		for (int i = 0; i < 3; i++) {
			setCommand(i, null, -1, null);
		}
	}

	public void setCommand(int slot, String label, int commandId, Image icon) {
		labels[slot] = label;
		ids[slot] = commandId;
		icons[slot] = icon;
		// Any earlier mark is dropped here, so setCommandIcon has to be called after setCommand
		// for the same slot.
		marks[slot] = 0;
	}

	public void setCommandIcon(int slot, int icon) {
		marks[slot] = icon;
	}

	public int getCommandId(int slot) {
		return ids[slot];
	}

	public int getBarHeight() {
		// Font 1's height plus 2 px above and 2 px below; paint puts a strip of this height at the
		// bottom of the screen.
		return Resources.getInstance().getFont(1).getHeight() + 4;
	}

	public void paint(Graphics g) {
		Font f = Resources.getInstance().getFont(1);
		int w = MainCanvas.getScreenWidth(), h = getBarHeight(), y = MainCanvas.getScreenHeight() - h;
		g.setClip(0, y, w, h);
		g.setColor(0xE8E8E8);
		g.fillRect(0, y, w, h);
		g.setColor(0x999999);
		g.drawLine(0, y, w, y);
		g.setFont(f);
		for (int i = 0; i < 3; i++) {
			if (labels[i] == null) {
				continue;
			}
			Image im = icons[i];
			// lw is the slot's full width: the icon plus a 2 px gap, the label, and 8 px for a
			// menu mark. For example, a 16 px icon, a 40 px label and a mark give 18 + 40 + 8 =
			// 66.
			int iw = im == null ? 0 : im.getWidth() + 2, lw = iw + f.stringWidth(labels[i]) + (marks[i] == -1 ? 8 : 0);
			// Left slot at x = 2, middle centred, right ending 2 px from the edge. With w = 240
			// and lw = 66, the middle starts at 87 and the right at 172.
			int lx = i == 0 ? 2 : i == 1 ? (w - lw) / 2 : w - 2 - lw, my = y + h / 2;
			if (im != null) {
				// Anchor 6 is LEFT|VCENTER, so the icon is centred on the bar's middle line my.
				g.drawImage(im, lx, my, 6);
			}
			g.setColor(0x202020);
			// Anchor 20 is TOP|LEFT; the text starts after the icon and its gap.
			g.drawString(labels[i], lx + iw, y + 2, 20);
			if (marks[i] == -1) {
				// A 6 px wide, 4 px tall triangle pointing up, in the last 6 of the 8 reserved
				// pixels.
				g.fillTriangle(lx + lw - 6, my + 2, lx + lw, my + 2, lx + lw - 3, my - 2);
			}
		}
	}
}
