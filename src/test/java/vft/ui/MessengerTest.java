/*
 * The messenger's jobs end to end, run in name order on one program and one stand-in server:
 * sign-up, log in and out; IM accounts; the contact list; conversations; notices and banners;
 * language, pictures and files; connection loss; the idle freeze and the out-of-memory alert.
 */
package vft.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.Service;
import com.ralnerex.messenger.Status;
import platform.BaseMIDlet;
import vft.ui.com.ebuddy.messenger.Session;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerTest extends Harness {
	static final String ALICE = "alice ev=%s&acc=alice%%40msn&svc=MSN&";

	@BeforeClass
	public static void startAll() throws Exception {
		start();
		press(OK);
		waitFor("the start screen", () -> shows(101, 102, 103));
	}

	static void logIn(String password) {
		fill(10, "username", "alice");
		fill(10, "password", password);
		press(OK);
	}

	static void event(String type, String data) throws Exception {
		say(String.format(ALICE, type) + data);
	}

	static EditField field(int screen, String name) {
		return (EditField) screen().getScreen(screen).getForm().getItem(name);
	}

	@Test
	public void a_signUpLogInAndOut() throws Exception {
		press(FIRE);
		waitFor("the sign-up screen", () -> shows(106, -1, 104));
		type("zoe");
		press(DOWN, DOWN, DOWN, DOWN);
		type("19900203");
		fill(9, "email", "zoe-at-home");
		fill(9, "password", "abc");
		fill(9, "password2", "abc");
		((ChoiceItem) screen().getScreen(9).getForm().getItem("gender")).setSelectedIndex(2);
		press(OK);
		waitFor("the sign-up errors", () -> top().equals("signuperror"));
		assertEquals("zoe", field(9, "username").getText());
		assertEquals(0, field(9, "username").getState());
		assertEquals(1, field(9, "email").getState());
		assertEquals(1, field(9, "password").getState());
		assertEquals(1, field(9, "password2").getState());
		press(OK);
		fill(9, "username", "alice");
		fill(9, "email", "zoe@example.com");
		fill(9, "password", "secret1");
		fill(9, "password2", "secret1");
		press(OK);
		waitFor("a free name", () -> field(9, "username").getText().equals("alice1"));
		waitFor("the taken name", () -> top().equals("signuperror"));
		press(OK);
		fill(9, "username", "zoe");
		press(OK);
		waitFor("the add-account screen", () -> shows(109, -1, 104));
		press(BACK);
		menu(5);
		waitFor("the log-in screen", () -> shows(105, -1, 104));
		logIn("wrong");
		waitFor("the wrong password warning", () -> top().equals("disconnected"));
		press(OK);
		logIn("secret");
		waitFor("the main view", () -> shows(100, 116, 117) && buddy("dave@msn", "alice@msn") != null);
		waitFor("the user info", () -> "alice@example.com".equals(Session.getInstance().getMasterAccount().getEmail()));
		say("alice ev=end");
		waitFor("the session-ended screen", () -> shows(101, -1, 103));
		press(OK);
		logIn("secret");
		waitFor("the main view", () -> shows(100, 116, 117) && buddy("dave@msn", "alice@msn") != null);
	}

	@Test
	public void b_imAccounts() throws Exception {
		menu(3);
		waitFor("the accounts screen", () -> shows(100, -1, 104));
		menu(0);
		((ChoiceItem) screen().getScreen(18).getForm().getItem("service")).setSelectedIndex(1);
		fill(18, "username", "erin@yahoo");
		fill(18, "password", "wrong");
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
		waitFor("the retried login", () -> account("gina@msn", Service.MSN) != null
				&& account("gina@msn", Service.MSN).getStatus() == 2);
		assertEquals("", top());
		menu(0);
		((ChoiceItem) screen().getScreen(18).getForm().getItem("service")).setSelectedIndex(1);
		fill(18, "username", "erin@yahoo");
		fill(18, "password", "hunter2");
		press(OK);
		Account erin = account("erin@yahoo", Service.YAHOO);
		waitFor("erin's buddies", () -> Session.getInstance().getBuddyList().find("frank@yahoo", erin) != null);
		assertEquals(2, erin.getStatus());
		press(DOWN);
		assertEquals(erin, screen().getAccountList().getSelected());
		menu(1);
		assertEquals(4, erin.getStatus());
		assertNull(Session.getInstance().getBuddyList().find("frank@yahoo", erin));
		menu(2);
		waitFor("the master account form", () -> shows(112, -1, 104));
		((TextItem) screen().findForm("edit_ralnerex").getItem("password")).setText("abc");
		press(OK);
		waitFor("the marked password fields", () -> shows(112, -1, 104)
				&& ((EditField) screen().findForm("edit_ralnerex").getItem("password2")).getState() == 1);
		press(BACK, BACK);
		waitFor("the main view", () -> shows(100, 116, 117));
	}
}
