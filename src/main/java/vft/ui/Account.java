/*
 * An IM account of the master: its service, user, password and login state, its own presence and
 * its buddy groups. Status 0 = known but not logged in, 1 = logging in, 2 = logged in,
 * 3 = disconnected without user action, 4 = disconnected by the user; only accounts below 3 take
 * events.
 */
package vft.ui;

import java.util.Vector;

import com.ralnerex.messenger.Service;
import com.ralnerex.messenger.Status;

public final class Account {
	private final Service service;
	/**
	 * Overrides the service's own name when set. Otherwise getServiceName falls back to
	 * service.toString(), for example "MSN".
	 */
	private String serviceName;
	private String user;
	private String password;
	private String screenName;
	private String customMessage;
	private String hash;
	/**
	 * Starts at 0. isEnabled treats 3 and up as disabled.
	 */
	private int status;
	private int presence;
	private boolean passwordRetried;
	private boolean loggedIn;
	private boolean valid;
	private boolean signIn;
	/**
	 * OFFLINE until setOnlineStatus is called.
	 */
	private Status onlineStatus = Status.OFFLINE;
	/**
	 * Holds Group objects in the order they were added; findGroup casts each element to Group.
	 */
	private final Vector groups = new Vector();

	public Account(Service service, String user) {
		this.service = service;
		this.user = user;
	}

	public Service getService() {
		return service;
	}

	public String getServiceName() {
		return serviceName != null ? serviceName : service.toString();
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Example: service "MSN" with user "bob" gives the id "MSN:bob". getLabel gives "bob (MSN)"
	 * for the same account.
	 */
	public String getId() {
		return getServiceName() + ":" + user;
	}

	public String getLabel() {
		return user + " (" + getServiceName() + ")";
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Statuses 0, 1 and 2 give true; 3 and 4 give false.
	 */
	public boolean isEnabled() {
		return status < 3;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPasswordRetried() {
		return passwordRetried;
	}

	public void setPasswordRetried(boolean passwordRetried) {
		this.passwordRetried = passwordRetried;
	}

	/**
	 * The presence last sent for the account: 0 offline until then, 1 online, 2 away, 3 busy.
	 */
	public int getPresence() {
		return presence;
	}

	public void setPresence(int presence) {
		this.presence = presence;
	}

	public String getPresenceMessage() {
		return customMessage;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public Status getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(Status onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setSignIn(boolean signIn) {
		this.signIn = signIn;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Vector getGroups() {
		return groups;
	}

	/**
	 * Returns the first group whose id matches exactly, case-sensitive, or null when none matches.
	 */
	public Group findGroup(String id) {
		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.elementAt(i);
			if (group.getId().equals(id)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Duplicates are not checked. If the same id is added twice, findGroup returns the first one.
	 */
	public void addGroup(Group group) {
		groups.addElement(group);
	}
}
