/*
 * A group chat of an IM account: its id (may be null), name, conversation and the users who
 * joined it (compared ignoring case).
 */
package com.ralnerex.messenger;

import java.util.Vector;

import vft.ui.Account;
import vft.ui.Conversation;

public final class ChatRoom {
	private String id;
	private final String name;
	private final Account account;
	private final Conversation conversation;
	/**
	 * Holds the user names as Strings. addMember checks indexOf first, so no two names differ only
	 * by case. getMembers returns this Vector itself, so a caller that changes it bypasses that
	 * check.
	 */
	private final Vector members = new Vector();

	public ChatRoom(String id, String name, Account account, Conversation conversation) {
		this.id = id;
		this.name = name;
		this.account = account;
		this.conversation = conversation;
	}

	public Account getAccount() {
		return account;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public Vector getMembers() {
		return members;
	}

	/**
	 * Returns false and leaves the list unchanged when the user is already a member under any
	 * casing. For example, "Bob" is rejected after "bob".
	 */
	public boolean addMember(String user, String room) {
		if (indexOf(user) >= 0) {
			return false;
		}
		members.addElement(user);
		return true;
	}

	/**
	 * A user who is not a member is ignored.
	 */
	public void removeMember(String user) {
		int i = indexOf(user);
		if (i >= 0) {
			members.removeElementAt(i);
		}
	}

	/**
	 * Searches linearly, ignoring case, and returns -1 when the user is absent.
	 */
	private int indexOf(String user) {
		for (int i = 0; i < members.size(); i++) {
			if (((String) members.elementAt(i)).equalsIgnoreCase(user)) {
				return i;
			}
		}
		return -1;
	}
}
