/*
 * MIDlet entry point: the constructor stores the MIDlet-Version property and shows the MainCanvas,
 * pauseApp suspends the screen updates, the other lifecycle callbacks do nothing and exit ends the
 * MIDlet.
 */
package xdu.a.com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;

import platform.BaseMIDlet;
import vft.ui.MainCanvas;
import vft.ui.com.ebuddy.messenger.Session;

public class Main extends BaseMIDlet {
	
	public static int ONE = 1;
	public static int TWO = 2;
	/**
	 * Always TWO: nothing sets or reads another mode.
	 */
	public static int mode = Main.TWO;
	public static String midletVersion;
	
	public Main(){
		super(30, 0);
		midletVersion = readAppProperty("MIDlet-Version", 30, 0);
		// The first screen is set here in the constructor, so startApp has nothing to do.
		Display.getDisplay(this).setCurrent(new MainCanvas());
	}
	
	public void startApp() {
	}

	public void pauseApp() {
		if (Session.getInstance() != null) {
			Session.getInstance().getHandler().suspendUpdates();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void exit() {
		// The platform does not call destroyApp after notifyDestroyed.
		notifyDestroyed();
	}
}
