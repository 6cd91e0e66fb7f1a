/*
 * Base of the drawn UI: a named rectangle in screen coordinates with visibility, parent and
 * focus. Paints nothing, consumes no input.
 */
package vft.ui;

import javax.microedition.lcdui.Graphics;

/**
 * The geometry fields are protected, and Container and FormScreen write x, y and width directly
 * without the setters.
 */
public class Component {
	protected String name;
	protected int x;
	protected int y;
	protected int width;
	protected int height;
	protected boolean visible = true;
	/**
	 * Set by Container.add; Container.remove does not reset it.
	 */
	protected Container parent;
	protected boolean focused;

	public Component(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int w) {
		width = w;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int h) {
		height = h;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public Container getParent() {
		return parent;
	}

	public void setParent(Container p) {
		parent = p;
	}

	/**
	 * False keeps a component out of FormScreen's first-focus choice and its up/down focus moves.
	 */
	public boolean isFocusable() {
		return false;
	}

	public void setFocused(boolean f) {
		focused = f;
	}

	public void paint(Graphics g) {
	}

	/**
	 * Returning false gives the key back to the caller; FormScreen then uses up/down to move the
	 * focus.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}

	public void pointerEvent(int x, int y, int type) {
	}
}
