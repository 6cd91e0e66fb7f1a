/*
 * Indeterminate gauge inside a Notification: a block stepping along a framed track.
 */
package vft.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressGauge extends Component {
	private final int max;
	private int value;

	public ProgressGauge(String name, int max, MainScreen owner) {
		super(name);
		this.max = max;
		height = 12;
	}

	public void setFont(Font f) {
		height = f.getHeight() + 4;
	}

	public void update() {
		// The value steps 0, 1, ... max and then back to 0, one step for each Notification update.
		value = value < max ? value + 1 : 0;
	}

	public void paint(Graphics g) {
		int s = width / 5;
		g.setColor(0x999999);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0x3366CC);
		// The block travels across the inner track. With width 100, s = 20 and the offset is 76 *
		// value / max, so at max it touches the right border.
		g.fillRect(x + 2 + (width - s - 4) * value / max, y + 2, s, height - 4);
	}
}
