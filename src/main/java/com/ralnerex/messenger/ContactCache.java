/*
 * Persistent cache of the master's contacts in the RMS store "cc_" + master user: buddy records
 * (ev=2), their groups (ev=13) and buddy times (ev=32), kept as protocol lines so they can be
 * replayed into the ServiceManager at the next login. One record holds "key\tline" lines.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import vft.ui.Account;
import vft.ui.Buddy;
import vft.ui.ContactGroup;
import vft.ui.ServiceManager;
import vft.ui.com.ebuddy.messenger.Session;

public final class ContactCache {
	private static final ContactCache INSTANCE = new ContactCache();
	/**
	 * Keys look like user|service|contactId|ev with escaped parts, and the values are protocol
	 * lines. save writes exactly this map, so anything put here is stored on the next save.
	 */
	private Hashtable records = new Hashtable(); // key -> line
	/**
	 * Records parsed by the last loadMaster, with group records first, returned by
	 * getStoredBuddies.
	 */
	private Vector stored = new Vector();
	/**
	 * Null until loadMaster runs; save does nothing while it is null.
	 */
	private String storeName;
	/**
	 * While true, storeBuddy skips its own save.
	 */
	private boolean batch;

	public static ContactCache getInstance() {
		return INSTANCE;
	}

	/* The single record of an RMS store, or null; also used by Settings. */
	static byte[] read(String name) {
		// Opens the store, creating it if needed, and returns record 1. Any RMS error is printed
		// and gives null, the same result as an empty store.
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println(name + ": " + e);
			return null;
		}
	}

	static void write(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				// Here a store holds one record: the first write adds record 1 and later writes
				// overwrite it.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println(name + ": " + e);
		}
	}

	public void loadMaster(MasterAccount m) {
		Hashtable restore = new Hashtable();
		synchronized (this) {
			String name = "cc_" + m.getUser();
			// RMS store names are limited to 32 characters, so long user names are cut. Two users
			// whose names share their first 29 characters share one store.
			if (name.length() > 32) {
				name = name.substring(0, 32);
			}
			// Records in memory are dropped only when switching to a different master's store. On
			// the first load, or a reload of the same store, they are kept and take priority over
			// stored lines.
			if (storeName != null && !storeName.equals(name)) {
				records = new Hashtable();
			}
			storeName = name;
			stored = new Vector();
			byte[] data = read(name);
			String text = data == null ? "" : new String(data, 0, data.length); // lines are ASCII
			// Each line is a key, a tab, a protocol line and a newline. Parsing stops at the first
			// line without a newline or without a tab before it. Example:
			// "k1\tev=2&user=bob\nk2\tev=13&id=7\n" yields stored [k2, k1].
			for (int p = 0, e, t; p < text.length(); p = e + 1) {
				e = text.indexOf('\n', p);
				t = text.indexOf('\t', p);
				if (e < 0 || t < 0 || t > e) {
					break;
				}
				String key = text.substring(p, t);
				String line = text.substring(t + 1, e);
				Hashtable r = ServiceManager.parse(line);
				restore.put(key, r);
				// Group records go to the front so groups come before the buddies that name them.
				// Among the groups themselves the stored order is reversed.
				if ("13".equals(r.get("ev"))) {
					stored.insertElementAt(r, 0);
				} else {
					stored.addElement(r);
				}
				// A record already in memory is kept instead of the stored line for the same key.
				if (!records.containsKey(key)) {
					records.put(key, line);
				}
			}
		}
		// The restore runs outside the lock, with every stored line, including lines whose keys
		// differ in memory.
		ServiceManager sm = Session.getInstance().getServiceManager();
		if (sm != null) {
			sm.restore(restore);
		}
	}

	public Vector getStoredBuddies() {
		return stored;
	}

	private static String prefix(Account a) {
		return ServiceManager.escape(a.getUser()) + "|" + ServiceManager.escape(a.getServiceName()) + "|";
	}

	/**
	 * Builds the protocol line; a pair whose value is null is left out. Example: put(a, "bob",
	 * "32", {"user","bob","time","5"}) stores "ev=32&acc=..&svc=..&user=bob&time=5" under prefix +
	 * "bob|32". A later put with the same account, id and ev replaces it.
	 */
	private void put(Account a, String id, String ev, String[] kv) {
		StringBuffer b = new StringBuffer("ev=").append(ev).append("&acc=").append(ServiceManager.escape(a.getUser()))
				.append("&svc=").append(ServiceManager.escape(a.getServiceName()));
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				b.append('&').append(kv[i]).append('=').append(ServiceManager.escape(kv[i + 1]));
			}
		}
		records.put(prefix(a) + ServiceManager.escape(id) + "|" + ev, b.toString());
	}

	public synchronized void storeBuddy(Buddy b) {
		Account a = b.getAccount();
		ContactGroup g = b.getGroup();
		String gid = g == null ? null : g.getId();
		// A buddy with no group, or in a group whose id is empty, writes no group record, and its
		// buddy line gets no group pair.
		if (gid != null && gid.length() > 0) {
			put(a, gid, "13", new String[] {"action", "add", "id", gid, "name", g.getTitle()});
		}
		put(a, b.getContactId(), "2", new String[] {"action", "add", "user", b.getContactId(), "screen",
				b.getDisplayName(), "cs", b.getStatusMessage(), "dp", b.getPicture(), "group", gid});
		if (!batch) {
			save();
		}
	}

	/**
	 * Drops the buddy record and the time record; the group record stays.
	 */
	public synchronized void removeBuddy(Buddy b, boolean save) {
		String k = prefix(b.getAccount()) + ServiceManager.escape(b.getContactId()) + "|";
		records.remove(k + "2");
		records.remove(k + "32");
		if (save) {
			save();
		}
	}

	/**
	 * Removes every record of the account from memory only; nothing is written until the next
	 * save. Keys are collected first so the Hashtable is not changed while it is being enumerated.
	 */
	public synchronized void removeAccount(Account a) {
		String p = prefix(a);
		Vector keys = new Vector();
		for (Enumeration e = records.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.startsWith(p)) {
				keys.addElement(k);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			records.remove(keys.elementAt(i));
		}
	}

	public void setBuddyTime(Buddy b, long t) {
		setUserTime(b.getAccount(), b.getContactId(), t);
	}

	/**
	 * Only updates memory; the time reaches the store with the next save.
	 */
	public synchronized void setUserTime(Account a, String user, long t) {
		put(a, user, "32", new String[] {"user", user, "time", String.valueOf(t)});
	}

	public synchronized void setBatchUpdate(boolean b) {
		batch = b;
	}

	/**
	 * Rewrites the single record from the whole map, in Hashtable order. getBytes uses the
	 * platform encoding, which matches the decoding in loadMaster.
	 */
	public synchronized void save() {
		if (storeName == null) {
			return;
		}
		StringBuffer s = new StringBuffer();
		for (Enumeration e = records.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			s.append(k).append('\t').append(records.get(k)).append('\n');
		}
		write(storeName, s.toString().getBytes());
	}
}
