/*
 * Plays the bundled alert sounds through the MIDP media API and vibrates the phone. A sound is
 * loaded once as the bytes of its WAV resource; a sound that cannot be loaded or played stays
 * silent.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

import platform.BaseMIDlet;

public final class SoundManager {
	private static SoundManager instance;

	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public Object load(String resource) {
		try {
			InputStream in = getClass().getResourceAsStream(resource);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public void play(Object sound) {
		try {
			Manager.createPlayer(new ByteArrayInputStream((byte[]) sound), "audio/x-wav").start();
		} catch (Exception e) {
			// the phone cannot play it: stay silent
		}
	}

	public void notifyUser() {
		Display.getDisplay(BaseMIDlet.getInstance()).vibrate(300);
	}
}
