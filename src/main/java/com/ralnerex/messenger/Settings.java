/*
 * The saved user settings in the RMS store "settings": the chosen language code and whether it
 * has been sent to the server. Loaded by the constructor, written by saveSettings.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Settings {
	private String language;
	private boolean languageSent;

	public Settings() {
		byte[] data = ContactCache.read("settings");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			language = in.readUTF();
			languageSent = in.readBoolean();
			if (language.length() == 0) {
				language = null;
			}
		} catch (IOException e) {
		}
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String l) {
		language = l;
	}

	public boolean isLanguageSent() {
		return languageSent;
	}

	public void setLanguageSent(boolean sent) {
		languageSent = sent;
	}

	public void saveSettings() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		try {
			out.writeUTF(language == null ? "" : language);
			out.writeBoolean(languageSent);
		} catch (IOException e) {
		}
		ContactCache.write("settings", b.toByteArray());
	}
}
