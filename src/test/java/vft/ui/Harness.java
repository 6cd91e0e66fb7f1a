/*
 * Runs the stand-in server and the real MIDlet in the headless emulator, presses keys on the
 * program's canvas, types on the server's console and waits for the program to react.
 */
package vft.ui;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.microemu.app.Headless;

import com.ralnerex.messenger.Service;
import vft.ui.com.ebuddy.messenger.Session;

public abstract class Harness {
	/**
	 * Key codes go straight to the canvas's onKeyDown. Typed characters take the same path as
	 * their non-negative char values, so these negative codes can never be mistaken for text.
	 */
	static final int OK = -6, FIRE = -5, BACK = -7, UP = -1, DOWN = -2;
	/**
	 * Holds everything the server prints. The reader thread appends to it while the test thread
	 * searches it. It is never cleared, so a check that must see only new output passes a start
	 * index.
	 */
	static final StringBuffer log = new StringBuffer();
	static Process server;
	static Writer console;

	static void startServer() throws Exception {
		// Marks where this start's output begins. A restarted server is then judged by its own
		// listening line, not by the first server's.
		int from = log.length();
		// Runs the server as a separate JVM from its single source file. Merging stderr into
		// stdout lets the one reader thread drain both.
		server = new ProcessBuilder("java", "stubs/ChatServer.java").redirectErrorStream(true).start();
		// Whatever is written here reaches the server's stdin, where its console loop reads
		// "<master> <raw line>" and "kick <master>".
		console = new OutputStreamWriter(server.getOutputStream(), "UTF-8");
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					log.append(line).append('\n');
				}
			} catch (IOException e) {
			}
		}).start();
		// Fails after waitFor's 15 seconds if the listening line never appears.
		waitFor("the server", () -> log.indexOf("listening", from) >= 0);
	}

	static void start() throws Exception {
		startServer();
		// The MIDlet starts in this JVM with the system class loader, which is what lets
		// Session.getInstance() in this class return the program's session.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
				"stubs/local.jad", "xdu.a.com.projectgoth.Roshan.Main" });
		// Ready only once the session and its screen exist and the command bar shows 107 with -1
		// in both other slots.
		waitFor("the language screen", () -> Session.getInstance() != null && screen() != null && shows(107, -1, -1));
		Thread.sleep(1000);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	static MainScreen screen() {
		return Session.getInstance().getScreen();
	}

	/**
	 * True only when all three slots, 0 to 2, hold exactly these ids; the tests use this to tell
	 * which screen is up.
	 */
	static boolean shows(int left, int middle, int right) {
		CommandBar bar = screen().getCommandBar();
		return bar.getCommandId(0) == left && bar.getCommandId(1) == middle && bar.getCommandId(2) == right;
	}

	/**
	 * Tests compare this with dialog names, and with "" when no dialog is up.
	 */
	static String top() {
		return screen().getDialogs().describeTop();
	}

	static void press(int... keys) {
		for (int key : keys) {
			// Calls onKeyDown directly on the test thread rather than through the emulator's event
			// queue.
			Session.getInstance().getDisplay().onKeyDown(key);
		}
	}

	static void type(String text) {
		for (int i = 0; i < text.length(); i++) {
			press(text.charAt(i));
		}
	}

	/** Opens the screen's Options menu and selects entry index. */
	static void menu(int index) {
		// For example, menu(5) is OK, five DOWNs from the first entry, then FIRE.
		press(OK);
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	static void fill(int screen, String item, String text) {
		((TextItem) screen().getScreen(screen).getForm().getItem(item)).setText(text);
	}

	static void say(String line) throws IOException {
		// The console reads whole lines, so both the newline and the flush are needed before the
		// server acts.
		console.write(line + "\n");
		console.flush();
	}

	static Account account(String user, Service service) {
		return Session.getInstance().findAccount(user, service);
	}

	static Buddy buddy(String user, String account) {
		// The owning account is always looked up as an MSN account, so only buddies of MSN
		// accounts are found.
		return Session.getInstance().getBuddyList().find(user, account(account, Service.MSN));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 50 ms for up to 15 s. On timeout it fails with the last 3000 characters of
		// the log: a 5000-character log shows characters 2000 to 4999.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waiting for " + what + "; server log:\n" + log.substring(Math.max(0, log.length() - 3000)));
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
}
