/*
 * IM service of an account: a fixed set of instances compared by identity. NONE stands for the
 * master account and for every name that is not a known service. What a service supports can be
 * changed by the server's configuration string.
 */
package com.ralnerex.messenger;

import java.util.Vector;

public final class Service {
	public static final Service NONE = new Service("NONE");
	public static final Service MSN = new Service("MSN");
	public static final Service YAHOO = new Service("YAHOO");
	public static final Service AIM = new Service("AIM");
	public static final Service ICQ = new Service("ICQ");
	public static final Service JABBER = new Service("JABBER");
	private static final Service[] ALL = { MSN, YAHOO, AIM, ICQ, JABBER };

	private final String name;
	private boolean typingState = true;
	/**
	 * "+"-separated status names the service accepts besides online and offline; null accepts all.
	 */
	private String statuses;

	private Service(String name) {
		this.name = name;
	}

	public static Service fromString(String name) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].name.equalsIgnoreCase(name)) {
				return ALL[i];
			}
		}
		return NONE;
	}

	public static Vector getAll() {
		Vector all = new Vector(ALL.length);
		for (int i = 0; i < ALL.length; i++) {
			all.addElement(ALL[i]);
		}
		return all;
	}

	/**
	 * Reads entries "NAME=flag+flag" separated by ';', for example "MSN=typing+away;YAHOO=busy".
	 * The flag "typing" means the service reports when typing stops; the other flags name the
	 * statuses it accepts. Services not named keep their settings.
	 */
	public static void configure(String config) {
		int start = 0;
		while (config != null && start < config.length()) {
			int end = config.indexOf(';', start);
			if (end == -1) {
				end = config.length();
			}
			String entry = config.substring(start, end);
			int eq = entry.indexOf('=');
			Service service = fromString(eq == -1 ? entry : entry.substring(0, eq));
			if (service != NONE) {
				String flags = "+" + (eq == -1 ? "" : entry.substring(eq + 1)) + "+";
				service.typingState = flags.indexOf("+typing+") >= 0;
				service.statuses = flags;
			}
			start = end + 1;
		}
	}

	public boolean acceptsStatus(Status status) {
		return statuses == null || status == Status.ONLINE || status == Status.ONLINE_BI
				|| status == Status.OFFLINE || statuses.indexOf("+" + status.getName() + "+") >= 0;
	}

	public boolean hasTypingState() {
		return typingState;
	}

	public String toString() {
		return name;
	}
}
