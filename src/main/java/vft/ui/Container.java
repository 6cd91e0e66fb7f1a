/*
 * Component with ordered children; layoutChildren stacks the visible ones from its y at full
 * width, each keeping its own height, and recurses into containers.
 */
package vft.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Container extends Component {
	protected Vector children = new Vector();

	public Container(String name) {
		super(name);
	}

	public void add(Component c) {
		children.addElement(c);
		c.setParent(this);
	}

	public void remove(Component c) {
		children.removeElement(c);
	}

	public boolean contains(Component c) {
		return children.contains(c);
	}

	public Vector getChildren() {
		return children;
	}

	public void layoutChildren() {
		int cy = y;
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.elementAt(i);
			if (c.visible) {
				c.x = x;
				c.y = cy;
				c.width = width;
				if (c instanceof Container) {
					((Container) c).layoutChildren();
				}
				cy += c.getHeight();
			}
		}
	}

	public void paint(Graphics g) {
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.elementAt(i);
			if (c.visible) {
				c.paint(g);
			}
		}
	}
}
