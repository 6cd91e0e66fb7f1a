/*
 * Online status of a buddy or an account: a fixed set of instances compared by identity, each with
 * the name used on the wire, a colour for the list and a translated label.
 */
package com.ralnerex.messenger;

import vft.ui.com.ebuddy.messenger.Resources;

public final class Status {
	public static final Status ONLINE = new Status("online", 0x00AA00);
	public static final Status ONLINE_BI = new Status("online_bi", 0x00AA00);
	public static final Status AWAY = new Status("away", 0xFF9900);
	public static final Status BUSY = new Status("busy", 0xDD5500);
	public static final Status OFFLINE = new Status("offline", 0x999999);
	private static final Status[] ALL = { ONLINE, AWAY, BUSY, OFFLINE };

	private final String name;
	private final int color;

	private Status(String name, int color) {
		this.name = name;
		this.color = color;
	}

	/**
	 * Matches the wire name ignoring case; null and unknown names give OFFLINE.
	 */
	public static Status parse(String text) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].name.equalsIgnoreCase(text)) {
				return ALL[i];
			}
		}
		return OFFLINE;
	}

	public String getName() {
		return name;
	}

	public int getColor() {
		return color;
	}

	public String getLabel() {
		return Resources.getInstance().translate("%TXT_" + name.toUpperCase() + "%");
	}
}
