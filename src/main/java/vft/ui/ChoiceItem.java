/*
 * Focusable choice whose entries are a PopupMenu; left/right step the selection. State 1 is
 * an error (red frame). It is drawn as a field showing "< choice >".
 */
package vft.ui;

import javax.microedition.lcdui.Graphics;

public final class ChoiceItem extends Component {
	/**
	 * Used only for drawing. paint copies the position, size, focus, text and state into it each
	 * time.
	 */
	private final EditField box;
	private final PopupMenu choices;
	private int selected;
	private int state;

	public ChoiceItem(String name, String label) {
		super(name);
		box = new EditField(name, label, "", false);
		choices = new PopupMenu(name);
		height = box.getHeight();
	}

	public boolean isFocusable() {
		return true;
	}

	public PopupMenu getChoices() {
		return choices;
	}

	public void setSelectedIndex(int i) {
		selected = i;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public String getSelectedString() {
		// Null when the index is outside the menu, for example -1.
		return selected >= 0 && selected < choices.size() ? choices.getString(selected) : null;
	}

	public void setState(int s) {
		state = s;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		int n = choices.size();
		// Only left (-3) and right (-4) are handled. With no entries, every key goes back to the
		// caller.
		if (n == 0 || keyCode != -3 && keyCode != -4) {
			return false;
		}
		// Adding n-1 steps back without a negative remainder. With 3 entries, left from 0 gives
		// (0+2)%3 = 2, and right from 2 gives 0. Every step also clears the error state.
		selected = (selected + (keyCode == -3 ? n - 1 : 1)) % n;
		state = 0;
		return true;
	}

	public void paint(Graphics g) {
		String s = getSelectedString();
		box.setText(s == null ? "" : "< " + s + " >");
		box.setState(state);
		box.x = x;
		box.y = y;
		box.width = width;
		box.focused = focused;
		box.paint(g);
	}
}
