/*
 * Container for a screen or part of one: a title and an expandable flag (a ProgressPanel gives
 * it the free height). Keys go to its form, pointer events to the child under the point.
 */
package vft.ui;

public class Panel extends Container {
	protected String title;
	protected boolean expandable;

	public Panel(String title, Container parent) {
		super(title);
		this.title = title;
		setParent(parent);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String t) {
		title = t;
	}

	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean e) {
		expandable = e;
	}

	public FormScreen getForm() {
		if (this instanceof FormScreen) {
			return (FormScreen) this;
		}
		for (int i = 0; i < children.size(); i++) {
			if (children.elementAt(i) instanceof FormScreen) {
				return (FormScreen) children.elementAt(i);
			}
		}
		return null;
	}

	public void focus(Component item) {
		getForm().setFocus(item);
	}

	public boolean handleKey(int keyCode, int gameAction) {
		FormScreen f = getForm();
		return f != null && f.handleKey(keyCode, gameAction);
	}

	public void pointerEvent(int px, int py, int type) {
		for (int i = children.size() - 1; i >= 0; i--) {
			Component c = (Component) children.elementAt(i);
			if (c.visible && px >= c.x && px < c.x + c.width && py >= c.y && py < c.y + c.getHeight()) {
				if (type == 1 && c.isFocusable()) {
					focus(c);
				}
				c.pointerEvent(px, py, type);
				return;
			}
		}
	}
}
