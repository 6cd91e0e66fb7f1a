/*
 * The chats tab: the current conversation's title line and, under it, its lines wrapped to the
 * width with the small font, newest at the bottom. Up and down scroll through older lines. The
 * buddy or room (and account) that it holds decide which conversation is current.
 */
package vft.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ChatRoom;

import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

public final class ConversationView extends Component {
	private Buddy buddy;
	private String roomId;
	private Account account;
	private Conversation shown;
	private final Vector wrapped = new Vector();
	/**
	 * Count of the shown conversation's lines already wrapped into wrapped.
	 */
	private int done;
	private int wrapWidth;
	/**
	 * Number of wrapped lines hidden below the bottom edge; 0 shows the newest.
	 */
	private int scroll;

	public ConversationView(String name) {
		super(name);
	}

	public Buddy getBuddy() {
		return buddy;
	}

	public void setBuddy(Buddy b) {
		buddy = b;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String id) {
		roomId = id;
	}

	/**
	 * The buddy or room set before, with this account, names the conversation that becomes current.
	 */
	public void setAccount(Account a) {
		account = a;
		ConversationList list = Session.getInstance().getScreen().getConversations();
		// setBuddy or setRoomId must come first. If no conversation matches, current becomes null.
		list.setCurrent(list.find(a, buddy != null ? buddy.getContactId() : roomId));
	}

	public void show(Conversation c) {
		Object r = c == null ? null : c.getReference();
		buddy = r instanceof Buddy ? (Buddy) r : null;
		ChatRoom room = r instanceof ChatRoom ? (ChatRoom) r : null;
		// The room id is used, or the room name when the id is null.
		roomId = room == null ? null : room.getId() != null ? room.getId() : room.getName();
		account = c == null ? null : c.getAccount();
		if (c != null) {
			// Also clears the unread mark on the conversation's pending buddies.
			c.setUnread(false);
		}
		scroll = 0;
		Session.getInstance().getScreen().getConversations().setCurrent(c);
	}

	public void paint(Graphics g) {
		Conversation c = Session.getInstance().getScreen().getConversations().getCurrent();
		Resources res = Resources.getInstance();
		Font f0 = res.getFont(0), f1 = res.getFont(1);
		// A height of 0 means fill down to the bottom of the screen. th is the title strip: font 1
		// plus 2 px.
		int h = height > 0 ? height : MainCanvas.getScreenHeight() - y, fh = f0.getHeight(), th = f1.getHeight() + 2;
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, h);
		if (c == null) {
			return;
		}
		// The cache is rebuilt only when the conversation or width changes. Otherwise only lines
		// added since the last paint are wrapped, counted from done.
		if (c != shown || width != wrapWidth) {
			shown = c;
			wrapWidth = width;
			wrapped.removeAllElements();
			done = 0;
		}
		Vector lines = c.getLines();
		for (; done < lines.size(); done++) {
			// 4 px less than the width, for a 2 px margin on each side.
			String[] a = ItemFormatter.wrap((String) lines.elementAt(done), width - 4, true);
			for (int i = 0; i < a.length; i++) {
				wrapped.addElement(a[i]);
			}
		}
		g.setColor(0xE6E6E6);
		g.fillRect(x, y, width, th);
		g.setColor(0);
		g.setFont(f1);
		String t = c.getTitle();
		Object r = c.getReference();
		if (r instanceof Buddy && ((Buddy) r).isTyping()) {
			t += " - " + res.translate("%TXT_TYPING%");
		}
		g.drawString(t, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		// The clip is saved so that it can be restored after the text area is clipped.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y + th, width, h - th);
		g.setFont(f0);
		int ly = y + h - fh;
		// Drawn bottom up from the newest visible line until a line would fall under the title
		// strip. With h = 200, fh = 14 and th = 16, that is 13 lines.
		for (int i = wrapped.size() - 1 - scroll; i >= 0 && ly + fh > y + th; i--, ly -= fh) {
			g.drawString((String) wrapped.elementAt(i), x + 2, ly, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// Key -1 moves to older lines, at most size - 1, so the oldest line can still be seen; key
		// -2 moves back toward the newest.
		if (keyCode == -1 && scroll < wrapped.size() - 1) {
			scroll++;
		} else if (keyCode == -2 && scroll > 0) {
			scroll--;
		} else {
			return false;
		}
		return true;
	}
}
