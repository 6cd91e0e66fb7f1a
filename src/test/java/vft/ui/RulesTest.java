/*
 * Rules the jobs rest on that the end-to-end run reaches only with friendly values: the wire
 * escaping, the server's service configuration and status names.
 */
package vft.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import com.ralnerex.messenger.Service;
import com.ralnerex.messenger.Status;

/**
 * Plain unit tests that need neither the emulator nor the server.
 */
public class RulesTest {

	@Test
	public void escapedValuesSurviveTheLine() {
		// Holds &, =, a space, %, non-ASCII characters and +, all of which must survive escape
		// followed by parse. A key with nothing after = must parse as "".
		String value = "a&b=c 100% \u00fc\u20ac+";
		Hashtable data = ServiceManager.parse("ev=3&msg=" + ServiceManager.escape(value) + "&room=");
		assertEquals(value, data.get("msg"));
		assertEquals("", data.get("room"));
		assertEquals("3", data.get("ev"));
	}

	@Test
	public void configurationChangesOnlyTheNamedServices() {
		// Service names match in any case and an unknown name is skipped. MSN alone, without =,
		// loses typing, while YAHOO is untouched. The change stays on the shared Service constants
		// afterwards.
		Service.configure("icq=typing+away;NOPE=busy;MSN");
		assertTrue(Service.ICQ.hasTypingState());
		assertTrue(Service.ICQ.acceptsStatus(Status.AWAY));
		assertFalse(Service.ICQ.acceptsStatus(Status.BUSY));
		assertTrue(Service.ICQ.acceptsStatus(Status.OFFLINE));
		assertFalse(Service.MSN.hasTypingState());
		assertTrue(Service.YAHOO.hasTypingState());
		assertTrue(Service.YAHOO.acceptsStatus(Status.BUSY));
		assertSame(Service.NONE, Service.fromString("MASTER"));
	}

	@Test
	public void unknownStatusesAreOffline() {
		// Status names match whatever their case, and both null and unknown names fall back to
		// OFFLINE.
		assertSame(Status.AWAY, Status.parse("Away"));
		assertSame(Status.OFFLINE, Status.parse(null));
		assertSame(Status.OFFLINE, Status.parse("dancing"));
	}
}
