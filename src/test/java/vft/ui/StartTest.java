/*
 * The start as a user sees it: the language screen first, OK to the start screen, Exit ends the
 * MIDlet.
 */
package vft.ui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import vft.ui.com.ebuddy.messenger.Session;

public class StartTest extends Harness {

	@BeforeClass
	public static void startAll() throws Exception {
		start();
	}

	@Test
	public void languageThenStartScreenThenExit() {
		ChoiceItem languages = (ChoiceItem) screen().getScreen(7).getForm().getItem("language");
		assertEquals(4, languages.getChoices().size());
		press(OK);
		waitFor("the start screen", () -> shows(101, 102, 103));
		assertEquals("en_US", Session.getInstance().getSettings().getLanguage());
		press(BACK);
		waitFor("the end of the session", () -> Session.getInstance().isFinished());
	}
}
