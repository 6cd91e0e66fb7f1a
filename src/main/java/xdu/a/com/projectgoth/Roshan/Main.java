/*
 * MIDlet entry point: the constructor stores the MIDlet-Version property, picks the static mode
 * from StartScreen.check, and shows a StartScreen, while the lifecycle callbacks do nothing and
 * exit ends the MIDlet.
 */
package xdu.a.com.projectgoth.Roshan;

import core.DisplayUtil;
import core.BaseMidlet;

import xdu.app.StartScreen;

public class Main extends BaseMidlet {
	
	public static int ONE = 1;
	public static int TWO = 2;
	/**
	 * Stays TWO unless the constructor's StartScreen.check call returns ONE.
	 */
	public static int mode = Main.TWO;
	public static String midletVersion;
	
	public Main(){
		super(30, 0);
		midletVersion = readProperty("MIDlet-Version", 30, 0);
		if(StartScreen.check(10) == ONE) {
			mode = ONE;
		}
		// The first screen is set here in the constructor, so startApp has nothing to do.
		DisplayUtil.getDisplay(this).setCurrent(new StartScreen(this));
	}
	
	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void exit() {
		// The platform does not call destroyApp after notifyDestroyed.
		notifyDestroyed();
	}
}
