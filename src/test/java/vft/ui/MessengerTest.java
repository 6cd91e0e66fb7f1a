/*
 * The messenger's jobs end to end, run in name order on one program and one stand-in server:
 * sign-up, log in and out; IM accounts; the contact list; conversations; notices and banners;
 * language, pictures and files; connection loss; the idle freeze and the out-of-memory alert.
 */
package vft.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.Service;
import com.ralnerex.messenger.Status;
import platform.BaseMIDlet;
import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

/**
 * Each test starts from the screen and login state the previous one leaves, so renaming a method
 * changes the run. z_outOfMemory ends the session and must sort last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerTest extends Harness {
	/**
	 * A console line for the alice master. %s takes the event number and %% yields a literal %, so
	 * String.format(ALICE, "3") starts with "alice ev=3" and carries the account already escaped.
	 */
	static final String ALICE = "alice ev=%s&acc=alice%%40msn&svc=MSN&";

	@BeforeClass
	public static void startAll() throws Exception {
		start();
		// OK leaves the language screen that start() waits for.
		press(OK);
		waitFor("the start screen", () -> shows(101, 102, 103));
	}

	static void logIn(String password) {
		// Screen 10 is the form the tests treat as the log-in screen.
		fill(10, "username", "alice");
		fill(10, "password", password);
		press(OK);
	}

	static void event(String type, String data) throws Exception {
		// The server sends the part after the master's name, unchanged, to every session logged in
		// as that master.
		say(String.format(ALICE, type) + data);
	}

	static EditField field(int screen, String name) {
		return (EditField) screen().getScreen(screen).getForm().getItem(name);
	}

	@Test
	public void a_signUpLogInAndOut() throws Exception {
		// FIRE on the start screen opens sign-up. Typed characters go to the focused field, and
		// the four DOWNs move focus to the field that takes the next typed digits.
		press(FIRE);
		waitFor("the sign-up screen", () -> shows(106, -1, 104));
		type("zoe");
		press(DOWN, DOWN, DOWN, DOWN);
		type("19900203");
		fill(9, "email", "zoe-at-home");
		fill(9, "password", "abc");
		fill(9, "password2", "abc");
		((ChoiceItem) screen().getScreen(9).getForm().getItem("gender")).setSelectedIndex(2);
		// This attempt fails the server's create checks: the email has no @ and the password is
		// shorter than six characters. The server answers FAIL with EMAIL_INVALID and
		// PASSWORD_LENGTH among its codes.
		press(OK);
		waitFor("the sign-up errors", () -> top().equals("signuperror"));
		assertEquals("zoe", field(9, "username").getText());
		// The accepted username keeps state 0, while each field behind an error code gets state 1.
		assertEquals(0, field(9, "username").getState());
		assertEquals(1, field(9, "email").getState());
		assertEquals(1, field(9, "password").getState());
		assertEquals(1, field(9, "password2").getState());
		press(OK);
		fill(9, "username", "alice");
		fill(9, "email", "zoe@example.com");
		fill(9, "password", "secret1");
		fill(9, "password2", "secret1");
		// The name is already in the server's data, so the server adds a "KO_" taken message and
		// proposes the first free suffix. The form must take alice1 before the error dialog shows.
		press(OK);
		waitFor("a free name", () -> field(9, "username").getText().equals("alice1"));
		waitFor("the taken name", () -> top().equals("signuperror"));
		press(OK);
		fill(9, "username", "zoe");
		// With a free name, create succeeds and the server logs this session in as the new master,
		// which leads to the add-account screen.
		press(OK);
		waitFor("the add-account screen", () -> shows(109, -1, 104));
		press(BACK);
		// Entry 5 of the Options menu is the one that reaches the log-in screen, as the wait
		// checks.
		menu(5);
		waitFor("the log-in screen", () -> shows(105, -1, 104));
		// The server answers a bad password with an ev=1 MASTER sign-off, which the app shows as
		// the "disconnected" dialog.
		logIn("wrong");
		waitFor("the wrong password warning", () -> top().equals("disconnected"));
		press(OK);
		logIn("secret");
		// The wait needs both the command bar and a buddy, since the screen can change before the
		// contact list fills.
		waitFor("the main view", () -> shows(100, 116, 117) && buddy("dave@msn", "alice@msn") != null);
		waitFor("the user info", () -> "alice@example.com".equals(Session.getInstance().getMasterAccount().getEmail()));
		// The console sends this line as it stands, without the account fields that ALICE adds.
		say("alice ev=end");
		waitFor("the session-ended screen", () -> shows(101, -1, 103));
		press(OK);
		logIn("secret");
		waitFor("the main view", () -> shows(100, 116, 117) && buddy("dave@msn", "alice@msn") != null);
	}

	@Test
	public void b_imAccounts() throws Exception {
		press(OK);
		// One menu row is the font height plus 2. The pointer lands three and a half rows above
		// Popup.bottom() minus 2: with a 12-pixel font the row is 14 and y is bottom - 2 - 49.
		// This picks an entry in the menu that OK opened.
		int row = Resources.getInstance().getFont(0).getHeight() + 2;
		Session.getInstance().getDisplay().pointerPressed(10, Popup.bottom() - 2 - row * 7 / 2);
		press(FIRE);
		waitFor("the accounts screen", () -> shows(100, -1, 104));
		menu(0);
		((ChoiceItem) screen().getScreen(18).getForm().getItem("service")).setSelectedIndex(1);
		fill(18, "username", "erin@yahoo");
		fill(18, "password", "wrong");
		// The server accepts the add, then sends ev=5 and an ev=1 sign-off, so the "error" dialog
		// comes first and "disconnected" follows it. The account stays in the list at status 3.
		press(OK);
		waitFor("the login error", () -> top().equals("error"));
		press(OK);
		waitFor("the disconnected warning", () -> top().equals("disconnected"));
		press(OK);
		assertEquals(3, account("erin@yahoo", Service.YAHOO).getStatus());
		menu(0);
		((ChoiceItem) screen().getScreen(18).getForm().getItem("service")).setSelectedIndex(0);
		fill(18, "username", "gina@msn");
		fill(18, "password", "Lowpass");
		press(OK);
		// Unlike the failed attempt above, this one must end at status 2 with no dialog open.
		waitFor("the retried login", () -> account("gina@msn", Service.MSN) != null
				&& account("gina@msn", Service.MSN).getStatus() == 2);
		assertEquals("", top());
		menu(0);
		fill(18, "username", "zed@msn");
		fill(18, "password", "Zedpass");
		press(OK);
		// The server knows no such IM user and answers FAIL with UNKNOWN_USER.
		waitFor("the add error", () -> top().equals("addlogin_error"));
		press(OK);
		// These console lines act as a hash and then a sign-off for the failed account. A second
		// sign-off arrives while the add error is still up, and only after OK does the
		// disconnected warning show. The account is kept at status 3.
		say("alice ev=20&acc=zed%40msn&svc=MSN&hash=h");
		say("alice ev=1&acc=zed%40msn&svc=MSN");
		waitFor("the retry's add error", () -> top().equals("addlogin_error"));
		say("alice ev=1&acc=zed%40msn&svc=MSN");
		press(OK);
		waitFor("zed's disconnected warning", () -> top().equals("disconnected"));
		press(OK);
		assertEquals(3, account("zed@msn", Service.MSN).getStatus());
		press(BACK);
		menu(3);
		waitFor("the accounts screen", () -> shows(100, -1, 104));
		menu(0);
		((ChoiceItem) screen().getScreen(18).getForm().getItem("service")).setSelectedIndex(1);
		fill(18, "username", "erin@yahoo");
		fill(18, "password", "hunter2");
		press(OK);
		Account erin = account("erin@yahoo", Service.YAHOO);
		// The correct password brings the account online, and the server sends its contacts.
		waitFor("erin's buddies", () -> Session.getInstance().getBuddyList().find("frank@yahoo", erin) != null);
		assertEquals(2, erin.getStatus());
		press(DOWN);
		// A single DOWN must select this account, so it must sit second in the account list.
		assertEquals(erin, screen().getAccountList().getSelected());
		menu(1);
		// Removing the account drops its buddies at once, while the other account's buddies stay.
		assertNull(Session.getInstance().getBuddyList().find("frank@yahoo", erin));
		assertNull(Session.getInstance().getBuddyList().find("hank@yahoo", erin));
		assertNotNull(buddy("bob@msn", "alice@msn"));
		// The app sends presence 0, and the server answers with an ev=1 sign-off, which gives
		// status 3.
		waitFor("the server's sign-off", () -> erin.getStatus() == 3 && log.indexOf("presence=0") >= 0);
		menu(2);
		waitFor("the master account form", () -> shows(112, -1, 104));
		((TextItem) screen().findForm("edit_ralnerex").getItem("password")).setText("newpass1");
		((TextItem) screen().findForm("edit_ralnerex").getItem("password2")).setText("newpass2");
		// The two passwords differ, so the form stays open with the repeat field marked.
		press(OK);
		waitFor("the marked password fields", () -> shows(112, -1, 104)
				&& ((EditField) screen().findForm("edit_ralnerex").getItem("password2")).getState() == 1);
		press(BACK, BACK);
		waitFor("the main view", () -> shows(100, 116, 117));
	}

	@Test
	public void c_contactList() throws Exception {
		Group friends = account("alice@msn", Service.MSN).findGroup("1");
		assertEquals("Bob", ((Buddy) friends.getItems().elementAt(0)).getDisplayName());
		assertEquals("Carol", ((Buddy) friends.getItems().elementAt(1)).getDisplayName());
		assertEquals("At work", buddy("bob@msn", "alice@msn").getStatusMessage());
		// The update moves the buddy into group 2 as offline, leaving one item in group 1 and two
		// in group 2.
		event("2", "action=update&user=carol%40msn&status=offline&group=2");
		waitFor("carol offline in Family", () -> buddy("carol@msn", "alice@msn").getOnlineStatus() == Status.OFFLINE
				&& account("alice@msn", Service.MSN).findGroup("2").getItems().size() == 2);
		assertEquals(1, friends.getItems().size());
		Buddy bob = buddy("bob@msn", "alice@msn");
		Hashtable truncated = new Hashtable();
		truncated.put("command", "get_contacts");
		// This byte array is passed as a get_contacts download result. The test needs the handler
		// to come back without throwing, because the events after it must still be handled.
		Session.getInstance().getHandler().handleDownloadResult(new byte[] { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, 0 },
				truncated);
		// Re-adding a buddy that is already listed keeps the same Buddy object, which is what
		// assertSame checks below.
		event("2", "action=add&user=bob%40msn&screen=Bob&group=1");
		event("2", "action=new&user=gina%40msn&screen=Gina");
		waitFor("the contact request", () -> top().equals("new") && shows(8, -1, 9));
		assertSame(bob, buddy("bob@msn", "alice@msn"));
		// BACK dismisses the first request, so a second identical request must raise the dialog
		// again.
		press(BACK);
		event("2", "action=new&user=gina%40msn&screen=Gina");
		waitFor("the contact request", () -> top().equals("new"));
		press(OK);
		waitFor("gina in the list", () -> buddy("gina@msn", "alice@msn") != null);
		// indexOf equals lastIndexOf only for a single occurrence. The wait above already proved
		// the accept arrived, so the app sent accept exactly once.
		assertEquals(log.indexOf("cmd=accept"), log.lastIndexOf("cmd=accept"));
		assertEquals(5, Session.getInstance().getStoredBuddies().size());
	}

	@Test
	public void d_conversations() throws Exception {
		Account msn = account("alice@msn", Service.MSN);
		Buddy bobBuddy = buddy("bob@msn", "alice@msn");
		// ev=3 with from and msg is an incoming message, the same form the server's notice command
		// produces.
		event("3", "from=bob%40msn&msg=hello");
		waitFor("bob's unread line", () -> screen().findConversation(msn, "bob@msn") != null
				&& screen().findConversation(msn, "bob@msn").getLines().contains("Bob: hello") && bobBuddy.hasUnread());
		Conversation bob = screen().findConversation(msn, "bob@msn");
		assertEquals(bobBuddy, ((RecentChatEntry) screen().getRecentChats().first()).getContact());
		// DOWN then FIRE opens the first recent chat, which must clear the unread mark.
		press(DOWN, FIRE);
		assertEquals(bob, screen().getConversations().getCurrent());
		assertFalse(bobBuddy.hasUnread());
		// Two join events open a room conversation as the current one, one line per join.
		event("10", "user=bob%40msn&room=r1&action=joined");
		event("10", "user=carol%40msn&room=r1&action=joined");
		waitFor("the room on the chats tab", () -> screen().getConversations().getCurrent() != null && screen()
				.getConversations().getCurrent().getLines().toString().equals("[Bob joined the room, Carol joined the room]"));
		Conversation room = screen().getConversations().getCurrent();
		// A message tagged with the room goes into the room, while the same sender without the
		// room opens its own conversation. The duplicate join must add only one line.
		event("3", "room=r1&from=carol%40msn&msg=x");
		event("3", "from=carol%40msn&msg=hi");
		event("12", "from=carol%40msn");
		event("10", "user=dave%40msn&room=r1&action=joined");
		event("10", "user=dave%40msn&room=r1&action=joined");
		event("10", "user=dave%40msn&room=r1&action=left");
		event("17", "user=bob%40msn&room=r5&msg=");
		waitFor("the invitation", () -> top().equals("invitation"));
		assertEquals("[Bob joined the room, Carol joined the room, Carol: x, Dave joined the room, Dave left the room]",
				room.getLines().toString());
		// The room is the current conversation, so its new lines must not mark it unread.
		assertFalse(room.isUnread());
		assertEquals(2, screen().findConversation(msn, "carol@msn").getLines().size());
		// Accepting the invitation opens the room and sends join. The server finds the console's
		// inviter for that room and answers with an ev=10.
		press(OK);
		assertEquals(screen().findConversation(msn, "r5"), screen().getConversations().getCurrent());
		assertTrue(screen().getConversationView().isVisible());
		waitFor("the join", () -> log.indexOf("cmd=join&service=MSN&user=alice%40msn&room=r5") >= 0);
		press(BACK);
		// A sender with no buddy entry still gets a conversation, shown under its raw id, and
		// takes the third recent-chat slot.
		event("3", "from=zoe%40msn&msg=hi%20from%20zoe");
		waitFor("zoe in the recent chats", () -> screen().getRecentChats().size() == 3);
		press(DOWN, DOWN, FIRE);
		assertEquals("[zoe@msn: hi from zoe]", screen().getConversations().getCurrent().getLines().toString());
		press(BACK);
	}

	@Test
	public void e_noticesAndBanners() throws Exception {
		// Two notices queue up, and each OK shows the next until none is left.
		event("15", "message=one");
		event("15", "message=two");
		waitFor("the first notice", () -> top().equals("system") && shows(6, -1, -1));
		press(OK);
		waitFor("the second notice", () -> top().equals("system"));
		press(OK);
		assertEquals("", top());
		say("alice ev=tip&msg=Did%20you%20know");
		waitFor("the tip", () -> top().equals("dyk"));
		// The tip must close by itself. The fixed 5-second sleep plus the wait allows up to 20
		// seconds.
		Thread.sleep(5000);
		waitFor("the tip to go", () -> top().equals(""));
		// OK brings content into the dialog layer, and BACK must remove it again.
		press(OK);
		assertTrue(screen().getDialogs().hasContent());
		press(BACK);
		assertFalse(screen().getDialogs().hasContent());
		BannerManager banner = Session.getInstance().getBannerManager();
		event("35", "status=failed&banner_id=8");
		// The failed banner must stay hidden, while the server's log shows a request carrying
		// banner=8.
		waitFor("the hidden banner", () -> banner.getHeight() == 0 && log.indexOf("banner=8") >= 0);
		event("35", "status=success&type=1&text=Hello&banner_id=7&link=x");
		waitFor("the text banner", () -> banner.getHeight() > 0);
		event("35", "status=failed&banner_id=8");
		waitFor("the hidden banner", () -> banner.getHeight() == 0);
		byte[] png = Files.readAllBytes(Paths.get("src/main/resources/no_dp.png"));
		// This mirrors ChatServer.esc, which percent-encodes every base64 character outside
		// letters and digits: + as %2B, / as %2F and = as %3D.
		event("35", "status=success&type=2&banner_id=9&link=x&content_base64="
				+ Base64.getEncoder().encodeToString(png).replace("+", "%2B").replace("/", "%2F").replace("=", "%3D"));
		waitFor("the image banner", () -> banner.getHeight() > 0);
		// A configuration that names MSN without typing takes the typing state away, as RulesTest
		// also checks.
		say("alice ev=config&value=MSN%3Daway");
		waitFor("the configuration", () -> !Service.MSN.hasTypingState());
		event("4", "from=bob%40msn&mode=on");
		waitFor("the typing mark", () -> buddy("bob@msn", "alice@msn").isTyping());
		// The typing mark must clear by itself, without any further event.
		waitFor("the typing mark to end", () -> !buddy("bob@msn", "alice@msn").isTyping());
	}

	@Test
	public void f_languagePicturesAndFiles() throws Exception {
		// The encoded lang value must appear exactly once: at least once and with the first and
		// last index equal.
		assertTrue(log.indexOf("lang%3Den-US") >= 0);
		assertEquals(log.indexOf("lang%3Den-US"), log.lastIndexOf("lang%3Den-US"));
		menu(4);
		waitFor("the settings", () -> shows(113, -1, 104));
		press(OK);
		press(-4);
		press(OK);
		// Changing the language sends a new setting while the settings screen stays open.
		waitFor("the language sent", () -> log.indexOf("lang%3Dde-DE") >= 0 && shows(113, -1, 104));
		event("14", "type=3&user=alice%40msn&file=pictures%2Falice.png");
		PictureItem own = (PictureItem) screen().getScreen(2).getForm().getItem("picture");
		// The picture event for the own user fills the own-profile form on screen 2.
		waitFor("the own picture", () -> own.getData() != null && "pictures/alice.png".equals(own.getPicture()));
		// BACK, then eight UPs to reach the top of the list and one DOWN, selects the row whose
		// profile menu(2) opens.
		press(BACK, UP, UP, UP, UP, UP, UP, UP, UP, DOWN);
		menu(2);
		PictureItem profile = (PictureItem) screen().findForm("profile").getItem("picture");
		waitFor("the profile", () -> shows(-1, -1, 104) && profile.getBuddy() != null);
		String user = profile.getBuddy().getContactId();
		event("14", "type=3&file=pictures%2Fnew.png&user=" + user.replace("@", "%40"));
		// A picture event for the buddy shown must update the profile that is already open.
		waitFor("the new profile picture", () -> "pictures/new.png".equals(profile.getPicture()));
		press(BACK);
		menu(1);
		waitFor("the send-file screen", () -> shows(114, -1, 115));
		press(BACK);
		// Only pings logged after this point count. This proves the connection still carries
		// commands after cancelling before any send, which must not produce a cancel notice.
		int from = log.length();
		Session.getInstance().getConnection().keepAlive();
		waitFor("a ping after the cancel", () -> log.indexOf("cmd=ping", from) >= 0);
		assertTrue(log.indexOf("File%20sending%20cancelled") < 0);
		menu(1);
		// Cancelling after OK has started the send must tell the server through a notice.
		press(OK, BACK);
		waitFor("the cancel notice", () -> log.indexOf("File%20sending%20cancelled") >= 0);
	}

	@Test
	public void g_connectionLoss() throws Exception {
		waitFor("a ping", () -> log.indexOf("cmd=ping") >= 0);
		menu(3);
		waitFor("the accounts screen", () -> shows(100, -1, 104));
		// Matching passwords of six or more characters make the server store the new master
		// password.
		menu(2);
		((TextItem) screen().findForm("edit_ralnerex").getItem("password")).setText("newpass1");
		((TextItem) screen().findForm("edit_ralnerex").getItem("password2")).setText("newpass1");
		press(OK);
		waitFor("the saved password", () -> log.indexOf("status=OK&operation=update_ea") >= 0);
		press(BACK);
		// kick closes the master's sockets. The lost-connection dialog must show the ids 6, -1 and
		// 53.
		say("kick alice");
		waitFor("the lost connection", () -> top().equals("connectionlost") && shows(6, -1, 53));
		press(BACK);
		// BACK reconnects, and the server's ev=relogged produces the "relogged" dialog.
		waitFor("the relogged info", () -> top().equals("relogged"));
		waitFor("the contact list", () -> buddy("dave@msn", "alice@msn") != null);
		press(OK);
		server.destroy();
		// Waiting for the process to exit ensures the app's next reconnect finds no server, so the
		// dialog comes back with reconnecting cleared.
		server.waitFor();
		waitFor("the lost connection", () -> top().equals("connectionlost"));
		press(BACK);
		waitFor("the lost connection again", () -> top().equals("connectionlost") && !Session.getInstance().isReconnecting());
		press(OK);
		menu(1);
		press(OK);
		// With no server, a file send must end in the sending error.
		waitFor("the send error", () -> top().equals("sendingerror"));
		press(OK, BACK);
		// A fresh server reloads its data file and forgets the new password, so "secret" logs in
		// again.
		startServer();
		menu(5);
		logIn("secret");
		waitFor("the main view", () -> shows(100, 116, 117) && buddy("dave@msn", "alice@msn") != null);
	}

	@Test
	public void h_idleFreezeAfterARefusedLogin() throws Exception {
		menu(5);
		logIn("wrong");
		waitFor("the wrong password warning", () -> top().equals("disconnected"));
		press(OK);
		fill(10, "password", "secret");
		// The 31-second pause outlasts the 30000 ms login timeout in Session.startLogin.
		Thread.sleep(31000);
		press(OK);
		Thread.sleep(500);
		// The first OK after the pause must leave the log-in screen unchanged with no dialog; only
		// the next OK logs in.
		assertEquals("", top());
		assertTrue(shows(105, -1, 104));
		press(OK);
		waitFor("the main view", () -> shows(100, 116, 117));
	}

	@Test
	public void z_outOfMemory() throws Exception {
		MainCanvas canvas = Session.getInstance().getDisplay();
		// The alert must replace the canvas and the session must be gone, which is why this test
		// sorts last.
		canvas.showOutOfMemory();
		Display display = Display.getDisplay(BaseMIDlet.getInstance());
		waitFor("the alert", () -> display.getCurrent() instanceof Alert);
		Alert alert = (Alert) display.getCurrent();
		assertEquals("Out of Memory", alert.getTitle());
		assertNull(Session.getInstance());
	}
}
