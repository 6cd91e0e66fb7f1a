/*
 * The protocol layer of one login session. Builds the client's "cmd=..." lines and sends them
 * over the session's Connection (kept as pending "out:" lines while offline), and parses the
 * server's "ev=..." lines into calls on the MessengerEventHandler. Stored records (contact cache,
 * pending data) wait in the pending table until their account has logged in.
 */
package vft.ui;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.ralnerex.messenger.ContactCache;
import com.ralnerex.messenger.MasterAccount;
import com.ralnerex.messenger.MessengerEventHandler;
import com.ralnerex.messenger.Service;
import com.ralnerex.messenger.Settings;
import vft.ui.com.ebuddy.messenger.Session;

public final class ServiceManager {
	private final MessengerEventHandler handler;
	/**
	 * Keys are either "out:" plus a held outgoing line (the value is the line) or a lower-case
	 * "acc|svc|user-or-id|ev" (the value is the record table). reset replaces the whole table.
	 */
	private Hashtable pending = new Hashtable();
	private int state;
	/**
	 * Set by stop and setOffline, cleared by reset and resume. While it is true, send holds lines
	 * in pending.
	 */
	private boolean offline;

	public ServiceManager(int mode, MessengerEventHandler handler) {
		this.handler = handler;
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/**
	 * Every UTF-8 byte except letters, digits and "-_.~" becomes %XX, so "a b" gives "a%20b" and
	 * "é" gives "%C3%A9". null gives "".
	 */
	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		byte[] b = utf8(s);
		StringBuffer r = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 255;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
					|| "-_.~".indexOf(c) >= 0) {
				r.append((char) c);
			} else {
				r.append('%').append("0123456789ABCDEF".charAt(c >> 4))
						.append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return r.toString();
	}

	public static String unescape(String s) { // a '%' not followed by two hex digits stays as it is
		if (s == null) {
			return null;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			// A '%' needs two characters after it; other characters are re-encoded as UTF-8 so the
			// collected bytes decode as one string, and "%C3%A9" yields "é".
			int h = c == '%' && i + 2 < n ? Character.digit(s.charAt(i + 1), 16) : -1;
			int l = h >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (l >= 0) {
				o.write(h * 16 + l);
				i += 2;
			} else {
				byte[] b = utf8(String.valueOf(c));
				o.write(b, 0, b.length);
			}
		}
		try {
			return new String(o.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Pairs split at '&', and the key ends at the first '=' inside the pair. Only values are
	 * unescaped; a pair without '=' maps to "", empty pairs are skipped, and a repeated key keeps
	 * its last value. For example, "ev=5&flag" gives {ev=5, flag=""}.
	 */
	public static Hashtable parse(String line) {
		Hashtable h = new Hashtable();
		for (int p = 0, n = line.length(); p < n;) {
			int e = line.indexOf('&', p);
			int q = line.indexOf('=', p);
			if (e < 0) {
				e = n;
			}
			if (q < 0 || q > e) {
				q = e;
			}
			if (e > p) {
				h.put(line.substring(p, q), q < e ? unescape(line.substring(q + 1, e)) : "");
			}
			p = e + 1;
		}
		return h;
	}

	/**
	 * keyValues alternates key and value and must have an even length. Only the values are
	 * escaped, so {"room", "a b"} gives "cmd=join&room=a%20b".
	 */
	public void request(String cmd, String[] keyValues) {
		StringBuffer b = new StringBuffer("cmd=").append(cmd);
		for (int i = 0; keyValues != null && i < keyValues.length; i += 2) {
			b.append('&').append(keyValues[i]).append('=').append(escape(keyValues[i + 1]));
		}
		send(b.toString());
	}

	private void send(String line) {
		if (offline) {
			// Since the key is the line itself, an identical line held twice is stored once.
			pending.put("out:" + line, line);
		} else {
			Session.getInstance().getConnection().send(line);
		}
	}

	public void process(String line) {
		// A RuntimeException from parsing or dispatching, for example a non-numeric ev such as
		// "1x", is printed and the line is dropped, so later lines are still processed.
		try {
			line = line.trim();
			if (line.length() > 0) {
				dispatch(parse(line));
			}
		} catch (RuntimeException e) {
			System.out.println("bad line: " + line);
			e.printStackTrace();
		}
	}

	public void dispatch(Hashtable d) {
		// ev, acc and svc are taken out of d, so the handler receives only the remaining fields;
		// the caller's table is changed.
		String ev = (String) d.remove("ev");
		String acc = (String) d.remove("acc");
		String svc = (String) d.remove("svc");
		if (ev == null || ev.length() == 0) {
			return;
		}
		if (Character.isDigit(ev.charAt(0))) {
			int type = Integer.parseInt(ev);
			// a refused master login answers the login as well as a completed one
			if (type == 1 && acc == null && Session.getInstance().getLoginTask() != null) {
				Session.getInstance().finishLogin();
			}
			handler.handleEvent(type, acc == null ? "" : acc, svc == null ? "" : svc, d);
			// the records waiting for this account are replayed; after ev 0 they are dropped
			if ((type == 20 || type == 0) && acc != null) {
				// Lower-cased to match the keys that restore stores.
				String prefix = (acc + "|" + svc + "|").toLowerCase();
				Hashtable t = new Hashtable();
				for (Enumeration e = pending.keys(); e.hasMoreElements();) {
					String k = (String) e.nextElement();
					if (k.startsWith(prefix)) {
						t.put(k, pending.get(k));
					}
				}
				// The type test in the loop condition means records stay in pending after ev 20
				// and are removed after ev 0. Either way they are replayed once through the batch
				// form of restore.
				for (Enumeration e = t.keys(); type == 0 && e.hasMoreElements();) {
					pending.remove(e.nextElement());
				}
				if (!t.isEmpty()) {
					restore(t);
				}
			}
		} else if (ev.equals("warning")) {
			handler.showWarning((String) d.get("msg"), "1".equals(d.get("update")));
		} else if (ev.equals("username")) {
			handler.setUsername((String) d.get("name"));
		} else if (ev.equals("tip")) {
			handler.showTip((String) d.get("msg"));
		} else if (ev.equals("invalidbuddy")) {
			handler.showInvalidBuddy((String) d.get("msg"));
		} else if (ev.equals("config")) {
			handler.setPersonalStatus((String) d.get("value"));
		} else if (ev.equals("relogged")) {
			handler.onRelogged();
		} else if (ev.equals("end")) {
			handler.onSessionEnd();
		}
	}

	public void restore(Hashtable h) {
		// A table without "ev" is a batch: String values are sent as lines and table values are
		// records. A table with "ev" is a single record.
		if (h.get("ev") == null) {
			Vector v = new Vector();
			for (Enumeration e = h.elements(); e.hasMoreElements();) {
				Object o = e.nextElement();
				if (o instanceof String) {
					send((String) o);
				} else if ("13".equals(((Hashtable) o).get("ev"))) {
					// Records with ev 13 go to the front so they are restored before the others;
					// the rest follow Hashtable order.
					v.insertElementAt(o, 0);
				} else {
					v.addElement(o);
				}
			}
			ContactCache cache = ContactCache.getInstance();
			cache.setBatchUpdate(true);
			try {
				for (int i = 0; i < v.size(); i++) {
					restore((Hashtable) v.elementAt(i));
				}
			} finally {
				// Batch mode is switched off and the cache saved even when a record throws.
				cache.setBatchUpdate(false);
				cache.save();
			}
			return;
		}
		String acc = (String) h.get("acc");
		String svc = (String) h.get("svc");
		Service s = Service.fromString(svc);
		Account a = acc == null || s == Service.NONE ? null : Session.getInstance().findAccount(acc, s);
		// A record for an account that is missing or not logged in is held in pending. A later
		// record with the same account, service, user-or-id and event replaces it.
		if (acc != null && s != Service.NONE && (a == null || !a.isLoggedIn())) {
			Object u = h.get("user");
			pending.put((acc + "|" + svc + "|" + (u != null ? u : h.get("id")) + "|" + h.get("ev")).toLowerCase(), h);
		} else {
			Hashtable copy = new Hashtable(); // dispatch takes keys out; the stored record stays whole
			for (Enumeration e = h.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				copy.put(k, h.get(k));
			}
			dispatch(copy);
		}
	}

	public Hashtable getPendingData() {
		// The live table is returned, so changes by the caller affect what is held and replayed.
		return pending;
	}

	public void reset() {
		state = 0;
		pending = new Hashtable();
		offline = false;
	}

	public int getState() {
		return state;
	}

	public void resume(MasterAccount m) {
		state = 1;
		// offline is cleared first so the resent lines reach the connection instead of going back
		// into pending.
		offline = false;
		Vector lines = new Vector();
		// Keys are collected before removing, so the table is not changed while its keys are
		// enumerated. Lines go out in enumeration order, which need not be the order they were
		// held.
		for (Enumeration e = pending.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.startsWith("out:")) {
				lines.addElement(k);
			}
		}
		for (int i = 0; i < lines.size(); i++) {
			send((String) pending.remove(lines.elementAt(i)));
		}
	}

	public void setOffline(boolean off) {
		offline = off;
	}

	public void stop(boolean logout) {
		if (logout) {
			// The logout request is sent before offline is set, so it goes out rather than being
			// held.
			request("logout", null);
		}
		offline = true;
	}

	public void registerMaster(MasterAccount m) {
		state = 1;
		Downloader.get("get_contacts", "get_contacts?user=" + escape(m.getUser()));
		Settings s = Session.getInstance().getSettings();
		// The language goes through the handler only when one is set and has not been sent yet.
		if (s.getLanguage() != null && !s.isLanguageSent()) {
			handler.setLanguage(s.getLanguage());
		}
	}

	public void sendSetting(MasterAccount m, String value) {
		request("setting", new String[] {"value", value});
	}

	public void reload() {
		Vector v = Session.getInstance().getAccounts();
		for (int i = 0; i < v.size(); i++) {
			Account a = (Account) v.elementAt(i);
			if (a.isLoggedIn()) {
				syncAccount(a);
			}
		}
	}

	private void account(String cmd, Account a, String[] more) {
		// Every account command begins with service and user, then the extra pairs. For example,
		// setPresence(a, 2) sends "cmd=presence&service=...&user=...&presence=2".
		String[] kv = new String[4 + more.length];
		kv[0] = "service";
		kv[1] = a.getServiceName();
		kv[2] = "user";
		kv[3] = a.getUser();
		System.arraycopy(more, 0, kv, 4, more.length);
		request(cmd, kv);
	}

	public void loginAccount(Account a, MasterAccount m, Object unused) {
		account("add_login", a, new String[] {"password", a.getPassword()});
	}

	public void setPresence(Account a, int presence) {
		a.setPresence(presence);
		account("presence", a, new String[] {"presence", String.valueOf(presence)});
	}

	public void setPresenceAndMessage(Account a, int presence, String message) {
		a.setPresence(presence);
		account("presence", a, new String[] {"presence", String.valueOf(presence), "message", message});
	}

	public void removeLogin(Account a) {
		account("remove_login", a, new String[0]);
	}

	public void syncAccount(Account a) {
		account("sync", a, new String[0]);
	}

	public void accept(Buddy b) {
		account("accept", b.getAccount(), new String[] {"buddy", b.getContactId()});
	}

	public void join(Account a, String room) {
		account("join", a, new String[] {"room", room});
	}

	public void sendNotice(Buddy b, String text) {
		account("notice", b.getAccount(), new String[] {"to", b.getContactId(), "text", text});
	}
}
