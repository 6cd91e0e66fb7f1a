/*
 * The languages the user can choose, read from the "languages" property of language.txt: entries
 * "code:name" separated by commas, for example "en_US:English,de_DE:Deutsch". Names and codes keep
 * the same order.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import vft.ui.com.ebuddy.messenger.Resources;

public final class LocaleManager {
	private final Vector names = new Vector();
	private final Vector codes = new Vector();

	public LocaleManager() {
		String list = Resources.getInstance().getProperty("languages");
		int start = 0;
		while (list != null && start < list.length()) {
			int end = list.indexOf(',', start);
			if (end == -1) {
				end = list.length();
			}
			String entry = list.substring(start, end).trim();
			int colon = entry.indexOf(':');
			codes.addElement(entry.substring(0, colon));
			names.addElement(entry.substring(colon + 1));
			start = end + 1;
		}
	}

	public Vector getLanguageNames() {
		return names;
	}

	public Vector getLocaleCodes() {
		return codes;
	}
}
