/*
 * Thin bar (6 pixels) with a sliding block, shown while a server request runs.
 */
package vft.ui;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Component {

	public ProgressBar(String name, String text, Container parent) {
		super(name);
		setParent(parent);
		height = 6;
	}

	public void paint(Graphics g) {
		int s = width / 4, p = MainCanvas.getElapsed() / 8 % (width + s + 1) - s;
		g.setClip(x, y, width, height);
		g.setColor(0xDDDDDD);
		g.fillRect(x, y, width, height);
		g.setColor(0x3366CC);
		g.fillRect(x + p, y + 1, s, height - 2);
	}
}
