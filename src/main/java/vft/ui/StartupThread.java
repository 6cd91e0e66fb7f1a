/*
 * Runs the canvas's startup (resources, session, main screen) away from the paint thread while the
 * splash shows.
 */
package vft.ui;

final class StartupThread extends Thread {
	private final MainCanvas canvas;

	StartupThread(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		MainCanvas.init(canvas);
	}
}
