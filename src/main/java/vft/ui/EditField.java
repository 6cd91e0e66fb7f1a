/*
 * Focusable text input: typed characters append, backspace deletes, a password shows stars.
 * State 1 is an error: red frame and the error text below.
 */
package vft.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import vft.ui.com.ebuddy.messenger.Resources;

public final class EditField extends TextItem {
	private final String label;
	private final boolean password;
	/**
	 * 0 is normal; 1 is the error state, with a red frame and the error text when one is set.
	 */
	private int state;
	private String error;

	public EditField(String name, String label, String text, boolean password) {
		super(name, label, text);
		this.label = label;
		this.password = password;
		setState(0);
	}

	public boolean isFocusable() {
		return true;
	}

	public void setText(String t) {
		super.setText(t);
		// Any change to the text returns the field to state 0, so typing clears an error.
		setState(0);
	}

	public void setState(int s) {
		state = s;
		Resources r = Resources.getInstance();
		// Label line in font 1, plus one font 0 line for the box, or two with error text, plus 9
		// px. With heights of 16 and 14 and an error showing: 16 + 28 + 9 = 53.
		height = r.getFont(1).getHeight() + r.getFont(0).getHeight() * (s == 1 && error != null ? 2 : 1) + 9;
	}

	public int getState() {
		return state;
	}

	public void setErrorText(String t) {
		error = t;
		// Applies the current state again, so the height follows the presence of error text.
		setState(state);
	}

	public boolean handleKey(int keyCode, int gameAction) {
		String t = getText();
		// Codes of 32 and up are typed characters. Codes 8 and -8 delete when there is text; all
		// other codes go back to the caller.
		if (keyCode >= 32) {
			setText(t + (char) keyCode);
		} else if ((keyCode == 8 || keyCode == -8) && t.length() > 0) {
			setText(t.substring(0, t.length() - 1));
		} else {
			return false;
		}
		return true;
	}

	public void paint(Graphics g) {
		Resources r = Resources.getInstance();
		Font b = r.getFont(1), f = r.getFont(0);
		// by is the box's top under the label line; w is the box width inside 2 px margins.
		int h = f.getHeight(), by = y + 2 + b.getHeight(), w = width - 4;
		g.setColor(0);
		g.setFont(b);
		g.drawString(label, x + 2, y + 1, 20);
		g.setColor(focused ? 0xCCE0FF : 0xFFFFFF);
		g.fillRect(x + 2, by, w, h + 4);
		g.setColor(state == 1 ? 0xCC0000 : focused ? 0x3366CC : 0x999999);
		// Drawn 1 px smaller than the filled box so the frame stays inside it.
		g.drawRect(x + 2, by, w - 1, h + 3);
		String s = getText();
		if (password) {
			StringBuffer sb = new StringBuffer();
			for (int i = s.length(); i > 0; i--) {
				sb.append('*');
			}
			s = sb.toString();
		}
		// Leading characters are dropped until the text fits, so its end stays in view.
		while (f.stringWidth(s) > w - 8) {
			s = s.substring(1);
		}
		g.setFont(f);
		g.setColor(0);
		g.drawString(s, x + 4, by + 2, 20);
		if (state == 1 && error != null) {
			g.setColor(0xCC0000);
			// The error line goes under the box, in the height that setState added for it.
			g.drawString(error, x + 2, by + h + 5, 20);
		}
	}
}
