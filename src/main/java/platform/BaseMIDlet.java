/*
 * MIDlet base that remembers the running instance and reads application properties from the JAD
 * or manifest. The int pair passed to the constructor and to readAppProperty carries no meaning
 * here. Subclasses end the MIDlet in exit.
 */
package platform;

import javax.microedition.midlet.MIDlet;

public abstract class BaseMIDlet extends MIDlet {

	private static BaseMIDlet instance;

	protected BaseMIDlet(int a, int b) {
		instance = this;
	}

	public static BaseMIDlet getInstance() {
		return instance;
	}

	/**
	 * Returns the application property, or null when it is not set.
	 */
	public String readAppProperty(String key, int a, int b) {
		return getAppProperty(key);
	}

	public abstract void exit();
}
