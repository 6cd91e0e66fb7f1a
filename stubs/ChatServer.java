/*
 * A small stand-in for the real chat server, written for development and tests. It keeps a tiny
 * network in memory, read from a plain data file (default stubs/network.txt), and serves it on
 * 127.0.0.1:7110 (the client's line protocol) and 127.0.0.1:7180 (HTTP: contact list, pictures,
 * banner, uploads). Ports: -Dchat.port=.. -Dhttp.port=.. Plain JDK 17, no dependencies.
 *   java stubs/ChatServer.java [datafile]
 * Console (stdin): "<master> <raw line>" sends the line to that master's sessions,
 * "kick <master>" closes their sockets, "list" prints the logged-in masters, "help".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatServer {
	static final class Master {
		String user, pass, email; boolean news;
		final List<String> logins = new ArrayList<>();          // keys of saved IM logins
		final Map<String, String> settings = new LinkedHashMap<>();
	}
	static final class Im {
		String svc, user, pass, screen, status, cs, pic;
		final Map<String, String> groups = new LinkedHashMap<>();  // id -> name
		final Map<String, String> buddies = new LinkedHashMap<>(); // buddy key -> group id
	}
	static final class Sess {
		final Socket sock; final PrintWriter out; Master master;
		final Map<String, Integer> presence = new LinkedHashMap<>(); // IM users held -> 0..3
		final Map<String, String> message = new HashMap<>();
		Sess(Socket s) throws IOException { sock = s; out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), UTF_8)); }
		void send(String l) { log((master == null ? "-" : master.user) + " -> " + l); out.print(l + "\n"); out.flush(); }
	}

	static final Object LOCK = new Object();
	static final Map<String, Master> masters = new LinkedHashMap<>(); // lower-case user -> master
	static final Map<String, Im> ims = new LinkedHashMap<>();         // key(svc, user) -> IM user
	static final List<Sess> sessions = new ArrayList<>();
	static final Map<String, byte[]> files = new HashMap<>();
	static final Map<String, String> inviters = new HashMap<>();      // room -> who invited to it (console ev=17)
	static final String[] ST = {"offline", "online", "away", "busy"};
	static int httpPort;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		load(Path.of(args.length > 0 ? args[0] : "stubs/network.txt"));
		int port = Integer.getInteger("chat.port", 7110);
		httpPort = Integer.getInteger("http.port", 7180);
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		h.createContext("/", ChatServer::http);
		h.setExecutor(Executors.newCachedThreadPool());
		h.start();
		new Thread(ChatServer::console).start();
		log("listening on 127.0.0.1:" + port + " and http://127.0.0.1:" + httpPort);
		while (true) { Socket s = ss.accept(); new Thread(() -> serve(s)).start(); }
	}

	static void log(String s) { System.out.println(String.format("%tT ", LocalTime.now()) + s); }
	static String key(String svc, String user) { return svc.toUpperCase() + "|" + user.toLowerCase(); }
	static String g(Map<String, String> a, String k) { return a.getOrDefault(k, ""); }
	static String hash() { return Long.toHexString(ThreadLocalRandom.current().nextLong()); }

	// data file: see network.txt for the format
	static void load(Path p) throws IOException {
		for (String raw : Files.readAllLines(p, UTF_8)) {
			String l = raw.strip();
			if (l.isEmpty() || l.startsWith("#")) continue;
			String[] f = l.split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].strip().equals("-") ? "" : f[i].strip();
			switch (f[0]) {
				case "master" -> { Master m = new Master(); m.user = f[1]; m.pass = f[2]; m.email = f[3]; m.news = f[4].equals("1"); masters.put(f[1].toLowerCase(), m); }
				case "im" -> { Im i = new Im(); i.svc = f[1].toUpperCase(); i.user = f[2]; i.pass = f[3]; i.screen = f[4]; i.status = f[5]; i.cs = f[6]; i.pic = f[7]; ims.put(key(f[1], f[2]), i); }
				case "login" -> masters.get(f[1].toLowerCase()).logins.add(key(f[2], f[3]));
				case "group" -> ims.get(key(f[1], f[2])).groups.put(f[3], f[4]);
				case "buddy" -> ims.get(key(f[1], f[2])).buddies.put(key(f[1], f[3]), f[4]);
				default -> log("data file: skipped " + l);
			}
		}
		log("loaded " + p + ": " + masters.size() + " masters, " + ims.size() + " IM users");
	}

	// %-escaping over UTF-8 bytes; only A-Z a-z 0-9 - _ . ~ stay as they are
	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (byte x : s.getBytes(UTF_8)) {
			int c = x & 255;
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) b.append((char) c);
			else b.append('%').append(String.format("%02X", c));
		}
		return b.toString();
	}
	static String unesc(String s) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') o.write(' ');
			else if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) { o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
			else o.writeBytes(String.valueOf(c).getBytes(UTF_8));
		}
		return o.toString(UTF_8);
	}
	static Map<String, String> parse(String line) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : line.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) m.put(kv.substring(0, e), unesc(kv.substring(e + 1)));
		}
		return m;
	}
	// "ev=n&acc=..&svc=..&k=v.." with values escaped; a null value leaves its pair out
	static String ev(String n, String acc, String svc, String... kv) {
		StringJoiner j = new StringJoiner("&");
		j.add("ev=" + n);
		if (acc != null) j.add("acc=" + esc(acc));
		if (svc != null) j.add("svc=" + esc(svc));
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.add(kv[i] + "=" + esc(kv[i + 1]));
		return j.toString();
	}
	static String status(String ok, String op, String... kv) {
		return ev("24", null, "MASTER", Stream.concat(Stream.of("status", ok, "operation", op), Arrays.stream(kv)).toArray(String[]::new));
	}

	static void serve(Socket s) {
		Sess c;
		try { c = new Sess(s); } catch (IOException e) { return; }
		synchronized (LOCK) { sessions.add(c); }
		log("connect " + s.getRemoteSocketAddress());
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8))) {
			for (String l; (l = in.readLine()) != null; ) {
				if (l.isBlank()) continue;
				synchronized (LOCK) {
					try { command(c, l.strip()); } catch (RuntimeException e) { log("error in " + l + ": " + e); }
				}
			}
		} catch (IOException e) { /* closed */ }
		synchronized (LOCK) { logout(c); sessions.remove(c); }
		log("disconnect " + s.getRemoteSocketAddress());
	}

	static void command(Sess c, String l) {
		Map<String, String> a = parse(l);
		log((c.master == null ? "-" : c.master.user) + " <- " + l);
		String cmd = g(a, "cmd"), svc = g(a, "service").toUpperCase(), user = g(a, "user");
		if (c.master == null && !Set.of("login", "create", "ping", "logout").contains(cmd)) { log("  ignored: not logged in"); return; }
		switch (cmd) {
			case "login" -> login(c, a);
			case "create" -> create(c, a);
			case "add_login" -> addLogin(c, svc, user, g(a, "password"));
			case "remove_login" -> {
				String k = key(svc, user);
				c.master.logins.remove(k);
				if (c.presence.remove(k) != null) relay(ims.get(k), 0, "");
				c.send(status("OK", "remove_login", "service", svc, "user", user));
			}
			case "update_ea" -> {
				String p = g(a, "password");
				boolean ok = p.length() >= 6 && p.equals(g(a, "password2"));
				if (ok) c.master.pass = p;
				c.send(status(ok ? "OK" : "FAIL", "update_ea", "msg", ok ? null : "PASSWORD_LENGTH"));
			}
			case "sync" -> {
				Im i = ims.get(key(svc, user));
				if (i != null) contacts(i, c::send); else log("  unknown IM user");
			}
			case "presence" -> {
				String k = key(svc, user);
				if (!c.presence.containsKey(k)) { log("  not logged in: " + k); return; }
				int p = Math.floorMod(Integer.parseInt(g(a, "presence").isEmpty() ? "1" : a.get("presence")), 4);
				c.presence.put(k, p);
				c.message.put(k, g(a, "message"));
				relay(ims.get(k), p, g(a, "message"));
				if (p == 0) { c.presence.remove(k); c.send(ev("1", user, svc, "reason", "Signed off")); }
			}
			case "setting" -> {
				String v = g(a, "value"); int e = v.indexOf('=');
				c.master.settings.put(e < 0 ? v : v.substring(0, e), e < 0 ? "" : v.substring(e + 1));
				log("  settings of " + c.master.user + ": " + c.master.settings);
			}
			case "notice" -> {
				String to = g(a, "to");
				for (Sess s : sessions)
					if (s.presence.containsKey(key(svc, to)))
						s.send(ev("3", to, svc, "from", user, "msg", g(a, "text")));
			}
			case "accept" -> {
				Im i = ims.get(key(svc, user));
				String bk = key(svc, g(a, "buddy"));
				if (i == null || !ims.containsKey(bk)) { log("  unknown IM user"); return; }
				i.buddies.put(bk, "");
				c.send(buddy(i, bk, ""));
			}
			case "join" -> {
				String room = g(a, "room"), inviter = inviters.getOrDefault(room, room);
				for (Sess s : sessions)
					if (s.presence.containsKey(key(svc, inviter)))
						s.send(ev("10", inviter, svc, "user", user, "room", room, "action", "joined"));
			}
			case "ping" -> c.send("ev=pong");
			case "logout" -> logout(c);
			default -> log("  unknown command");
		}
	}

	static void login(Sess c, Map<String, String> a) {
		Master m = masters.get(g(a, "user").toLowerCase());
		if (m == null || !m.pass.equals(g(a, "password"))) {
			c.send(ev("1", null, "MASTER", "reason", "Wrong user name or password"));
			return;
		}
		logout(c);
		c.master = m;
		c.send(ev("20", null, "MASTER", "hash", hash()));
		if ("1".equals(a.get("relogin"))) c.send("ev=relogged");
		for (String k : m.logins) c.send(ev("20", ims.get(k).user, ims.get(k).svc, "hash", hash()));
		c.send("ev=0&svc=MASTER");
		c.send(ev("19", null, "MASTER", "email", m.email, "newsletter", m.news ? "1" : "0"));
		for (String k : m.logins) {
			Im i = ims.get(k);
			c.send(ev("0", i.user, i.svc));
			online(c, i);
		}
	}

	static void online(Sess c, Im i) {
		String k = key(i.svc, i.user);
		c.presence.put(k, 1);
		c.message.put(k, i.cs);
		relay(i, 1, i.cs);
	}

	static void create(Sess c, Map<String, String> a) {
		String u = g(a, "user"), e = g(a, "email"), p = g(a, "password"), sex = g(a, "gender");
		List<String> err = new ArrayList<>();
		if (u.length() < 3 || u.length() > 16) err.add("LOGINNAME_LENGTH");
		int at = e.indexOf('@');
		if (e.isEmpty()) err.add("EMAIL_EMPTY");
		else if (at < 1 || e.indexOf('.', at) < 0) err.add("EMAIL_INVALID");
		else if (e.length() > 64) err.add("EMAIL_WRONG_LENGTH");
		if (p.length() < 6 || !p.equals(g(a, "password2"))) err.add("PASSWORD_LENGTH");
		try {
			if (LocalDate.parse(g(a, "birthdate")).isAfter(LocalDate.now())) err.add("DOB_IN_FUTURE");
		} catch (DateTimeException x) { err.add("DOB_ILLEGAL_FORMAT"); }
		if (!sex.equalsIgnoreCase("m") && !sex.equalsIgnoreCase("f")) err.add("ILLEGAL_GENDER");
		boolean taken = masters.containsKey(u.toLowerCase());
		if (taken) err.add("KO_The name " + u + " is taken");
		if (!err.isEmpty()) {
			c.send(status("FAIL", "create", "msg", String.join(",", err)));
			int n = 1;
			while (masters.containsKey((u + n).toLowerCase())) n++;
			if (taken) c.send(ev("username", null, null, "name", u + n));
			return;
		}
		Master m = new Master();
		m.user = u; m.pass = p; m.email = e;
		masters.put(u.toLowerCase(), m);
		c.send(status("OK", "create", "user", u));
		logout(c);
		c.master = m;
		c.send(ev("20", null, "MASTER", "hash", hash()));
		c.send("ev=0&svc=MASTER");
	}

	static void addLogin(Sess c, String svc, String u, String pw) {
		String k = key(svc, u);
		Im i = ims.get(k);
		if (i == null) {
			c.send(status("FAIL", "add_login", "service", svc, "user", u, "msg", "UNKNOWN_USER"));
			return;
		}
		c.send(status("OK", "add_login", "service", svc, "user", u));
		c.send(ev("20", u, svc, "hash", hash()));
		if (i.pass.equals(pw)) {
			if (!c.master.logins.contains(k)) c.master.logins.add(k);
			c.send(ev("0", u, svc));
			online(c, i);
		} else {
			c.send(ev("5", u, svc, "error", "Wrong password"));
			c.send(ev("1", u, svc, "reason", "Wrong password"));
		}
	}

	static void logout(Sess c) {
		if (c.master == null) return;
		Set<String> held = new HashSet<>(c.presence.keySet());
		c.presence.clear();
		c.master = null;
		for (String k : held) relay(ims.get(k), 0, "");
	}

	// presence of IM user u to every logged-in session that holds an IM user with u as a buddy
	static void relay(Im u, int p, String msg) {
		String uk = key(u.svc, u.user);
		for (Sess s : sessions)
			for (String k : s.presence.keySet())
				if (ims.get(k).buddies.containsKey(uk))
					s.send(ev("2", ims.get(k).user, u.svc, "action", "update", "user", u.user, "status", ST[p], "cs", msg));
	}

	// groups (ev 13) then buddies (ev 2) of one IM user; live presence wins over the data file
	static void contacts(Im i, Consumer<String> out) {
		i.groups.forEach((id, name) -> out.accept(ev("13", i.user, i.svc, "action", "add", "id", id, "name", name)));
		i.buddies.forEach((bk, gid) -> { if (ims.containsKey(bk)) out.accept(buddy(i, bk, gid)); });
	}

	// the ev 2 add of one buddy of IM user i
	static String buddy(Im i, String bk, String gid) {
		Im b = ims.get(bk);
		String st = b.status, cs = b.cs;
		for (Sess s : sessions)
			if (s.presence.containsKey(bk)) { st = ST[s.presence.get(bk)]; cs = s.message.get(bk); }
		return ev("2", i.user, i.svc, "action", "add", "user", b.user, "screen", b.screen,
				"status", st, "cs", cs, "group", gid, "dp", b.pic.isEmpty() ? null : b.pic);
	}

	static void console() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		try {
			for (String l; (l = in.readLine()) != null; ) {
				l = l.strip();
				if (l.isEmpty()) continue;
				String[] w = l.split("\\s+", 2);
				synchronized (LOCK) {
					if (l.equals("list")) {
						for (Sess s : sessions) if (s.master != null) System.out.println("  " + s.master.user + " " + s.presence);
					} else if (l.equals("help") || w.length < 2) {
						System.out.println("  <master> <raw line> | kick <master> | list");
					} else {
						Map<String, String> line = parse(w[1]);
						if ("17".equals(line.get("ev")) && line.containsKey("room")) inviters.put(line.get("room"), line.get("user"));
						int n = 0;
						for (Sess s : sessions) {
							if (s.master == null || !s.master.user.equalsIgnoreCase(w[w[0].equals("kick") ? 1 : 0])) continue;
							n++;
							if (w[0].equals("kick")) try { s.sock.close(); } catch (IOException e) { /* gone */ }
							else s.send(w[1]);
						}
						log("console: " + n + " session(s)");
					}
				}
			}
		} catch (IOException e) { /* stdin gone */ }
		log("console closed; the server keeps running");
	}

	static void http(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery();
		Map<String, String> a = parse(q == null ? "" : q);
		byte[] body = x.getRequestBody().readAllBytes(), out = null;
		String type = "image/png";
		log("http " + x.getRequestMethod() + " " + x.getRequestURI());
		if (p.equals("/get_contacts")) {
			StringBuilder b = new StringBuilder();
			synchronized (LOCK) {
				Master m = masters.get(g(a, "user").toLowerCase());
				if (m != null) for (String k : m.logins) contacts(ims.get(k), l -> b.append(l).append('\n'));
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(z)) { gz.write(b.toString().getBytes(UTF_8)); }
			out = z.toByteArray();
			type = "application/x-gzip";
		} else if (p.matches("/pictures/[^/]+\\.png")) {
			out = picture(48, 48, p.substring(10, p.length() - 4));
		} else if (p.equals("/get_banner")) {
			out = picture(160, 24, null);
		} else if (p.equals("/upload") && x.getRequestMethod().equals("POST")) {
			String id;
			synchronized (LOCK) { id = Integer.toString(files.size() + 1); files.put(id, body); }
			log("upload " + body.length + " bytes to " + g(a, "to") + " stored as /files/" + id);
			out = ("http://local.examplechat.example:" + httpPort + "/files/" + id).getBytes(UTF_8);
			type = "text/plain";
		} else if (p.startsWith("/files/")) {
			synchronized (LOCK) { out = files.get(p.substring(7)); }
			type = "application/octet-stream";
		}
		if (out == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, out.length);
		try (OutputStream o = x.getResponseBody()) { o.write(out); }
	}

	// an avatar (head and shoulders) coloured from the name's hash, or the banner when name is null
	static byte[] picture(int w, int h, String name) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = img.createGraphics();
		if (name != null) {
			Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.9f);
			gr.setColor(c);
			gr.fillRect(0, 0, w, h);
			gr.setColor(c.darker().darker());
			gr.fillOval(w / 3, h / 6, w / 3, h / 3);
			gr.fillOval(w / 6, h * 7 / 12, w * 2 / 3, h * 2 / 3);
		} else {
			for (int y = 0; y < h; y++) { gr.setColor(new Color(40, 90 + y * 4, 200 - y * 3)); gr.drawLine(0, y, w, y); }
			gr.setColor(Color.WHITE);
			try { gr.drawString("ExampleChat", 6, h - 8); } catch (Throwable t) { /* no fonts */ }
		}
		gr.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}
}
