/*
 * Focusable date input drawn as a field: digits fill "YYYY-MM-DD", backspace deletes; getText
 * gives the digits typed with their dashes. State 1 is an error (red frame); typing clears it.
 */
package vft.ui;

import javax.microedition.lcdui.Graphics;

public final class DateItem extends Component {
	private static final String MASK = "YYYY-MM-DD";
	private final EditField box;
	private String digits = "";

	public DateItem(String name, String label) {
		super(name);
		box = new EditField(name, label, MASK, false);
		height = box.getHeight();
	}

	public boolean isFocusable() {
		return true;
	}

	public String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			if (i == 4 || i == 6) {
				sb.append('-');
			}
			sb.append(digits.charAt(i));
		}
		return sb.toString();
	}

	public void setState(int s) {
		box.setState(s);
	}

	public boolean handleKey(int keyCode, int gameAction) {
		int n = digits.length();
		if (keyCode >= '0' && keyCode <= '9' && n < 8) {
			digits += (char) keyCode;
		} else if ((keyCode == 8 || keyCode == -8) && n > 0) {
			digits = digits.substring(0, n - 1);
		} else {
			return false;
		}
		String t = getText();
		box.setText(t + MASK.substring(t.length()));
		return true;
	}

	public void paint(Graphics g) {
		box.x = x;
		box.y = y;
		box.width = width;
		box.focused = focused;
		box.paint(g);
	}
}
