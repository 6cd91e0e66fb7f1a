/*
 * Full-screen canvas base that turns the platform's key callbacks into onKeyDown and onKeyUp, so
 * subclasses see a repeated key as another key press.
 */
package platform;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {

	protected void keyPressed(int keyCode) {
		onKeyDown(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		onKeyDown(keyCode);
	}

	protected void keyReleased(int keyCode) {
		onKeyUp(keyCode);
	}

	public void onKeyDown(int keyCode) {
	}

	public void onKeyUp(int keyCode) {
	}
}
