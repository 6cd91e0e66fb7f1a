/*
 * Turns events from the service layer into changes to accounts, buddies, conversations,
 * notifications and screens. The central entry is handleEvent: it resolves the service string and
 * user to an account, drops events for unknown or disabled accounts, and dispatches on a numeric
 * type to one private handler. The other public methods are called directly for connection loss,
 * reconnecting, signup errors, file sending and finished downloads. Nearly every path runs while
 * holding the lock object taken from the session, so handlers never interleave with other code
 * that uses the same lock. Its own state is limited to two listener vectors for downloaded data
 * and a flag marking a contact import in progress.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import vft.ui.Account;
import vft.ui.AccountListItem;
import vft.ui.Base64Codec;
import vft.ui.Buddy;
import vft.ui.BuddyList;
import vft.ui.ChoiceItem;
import vft.ui.CompressedInput;
import vft.ui.ContactReader;
import vft.ui.Conversation;
import vft.ui.ConversationView;
import vft.ui.DateItem;
import vft.ui.EditField;
import vft.ui.FileSendForm;
import vft.ui.FormScreen;
import vft.ui.Group;
import vft.ui.InfoAlert;
import vft.ui.ItemUtil;
import vft.ui.Notification;
import vft.ui.Notifier;
import vft.ui.PictureItem;
import vft.ui.ProfileForm;
import vft.ui.ProgressGauge;
import vft.ui.ServiceManager;
import vft.ui.TextItem;
import vft.ui.MainScreen;
import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

public final class MessengerEventHandler {
	private final MainScreen alertSource;
	private final Session session;
	private final BuddyList buddyList;
	private final MainScreen uiManager;
	private final Vector accounts;
	/**
	 * Monitor shared with the session and taken by almost every public method. Java monitors are
	 * reentrant, so nested calls such as showWarning → refreshAllAccounts → disconnectAccount take
	 * it again without blocking.
	 */
	private final Object lock;
	private final Notifier notifier;
	private final Resources strings;
	/**
	 * PictureItems registered through addProxyHandler; handleDownloadResult hands them every
	 * download whose command is "proxy". No method in this class removes entries.
	 */
	private final Vector proxyList;
	/**
	 * PictureItems registered through addFileHandler; they receive "retrieve_file" downloads in
	 * handleDownloadResult and new URLs in updateFileUrls.
	 */
	private final Vector fileList;
	/**
	 * Both sound references are loaded once here and reused on every play; messageSoundRef serves
	 * incoming messages, buzzSoundRef serves nudges.
	 */
	private final Object messageSoundRef;
	private final Object buzzSoundRef;
	/**
	 * True only while ContactReader.read runs inside handleDownloadResult; during that time
	 * handleBuddy's "add" branch skips the duplicate lookup and builds a new Buddy for each entry.
	 */
	private boolean loadingContacts = false;

	/**
	 * Collaborators are fetched from the session once and kept in final fields, so every handler
	 * works on these same instances.
	 */
	public MessengerEventHandler(Session session) {
		this.session = session;
		this.uiManager = session.getScreen();
		this.buddyList = session.getBuddyList();
		this.accounts = session.getAccounts();
		this.alertSource = session.getScreen();
		this.lock = session.getLock();
		this.notifier = uiManager.getNotifier();
		this.strings = Resources.getInstance();
		this.proxyList = new Vector();
		this.fileList = new Vector();
		this.messageSoundRef = SoundManager.getInstance().load("/message");
		this.buzzSoundRef = SoundManager.getInstance().load("/buzz");
	}

	/**
	 * Both branches show a warning with id "updatemessage" and differ only in the mode value
	 * passed (0 or 2). With update set, every account is first disconnected through
	 * refreshAllAccounts.
	 */
	public final void showWarning(String message, boolean update) {
		synchronized (lock) {
			if (update) {
				refreshAllAccounts();
				Notification notification = new Notification("updatemessage",
						strings.translate("%TXT_ALERT%"),
						message, "warning", 0, alertSource, null);
				notifier.show(notification);
			} else {
				Notification notification = new Notification("updatemessage",
						strings.translate("%TXT_ALERT%"), message, "warning",
						2, alertSource, null);
				notifier.show(notification);
			}
		}
	}

	/**
	 * Writes into the "username" item of the form on screen 9, the same form whose fields
	 * onSignupError marks.
	 */
	public final void setUsername(String username) {
		synchronized (lock) {
			TextItem usernameField = (TextItem) uiManager
					.getScreen(9)
					.getForm().getItem("username");
			ItemUtil.setText(usernameField, username);
		}
	}

	/**
	 * Runs without the lock. The language is sent to the server at most once: the sent flag is
	 * persisted by saveSettings, so later calls skip the send. Underscores become hyphens, so a
	 * stored "en_US" is sent as "lang=en-US". The service reload and banner refresh run on every
	 * call.
	 */
	public final void setLanguage(String lang) {
		session.getMasterAccount().setLanguage(lang);
		Settings settings = session.getSettings();
		if (!settings.isLanguageSent() && settings.getLanguage() != null) {
			session.getServiceManager().sendSetting(session.getMasterAccount(), "lang="
					+ settings.getLanguage().replace('_', '-'));
			settings.setLanguageSent(true);
			settings.saveSettings();
		}
		session.getServiceManager().reload();
		session.getBannerManager().refresh(true);
	}

	/**
	 * The null check lets this run twice without failing. The service manager is stopped and
	 * cleared before screen 10 is shown.
	 */
	public final void disconnect() {
		synchronized (lock) {
			ServiceManager servMan = session.getServiceManager();
			if (servMan != null) {
				servMan.stop(true);
				session.setServiceManager(null);
			}
			uiManager.showScreen(10, true);
		}
	}

	/**
	 * Accounts in status 0 are ignored entirely. For the rest, chat rooms and buddies of the
	 * account are dropped, but only when a conversation collection exists; the new status is set
	 * in every case.
	 */
	public final void disconnectAccount(Account account,
			boolean underUserAction) {
		if (account.getStatus() == 0) {
			return;
		}
		synchronized (lock) {
			if (uiManager.getConversations() != null) {
				// close every chat room of this account, restarting the scan after each removal
				boolean changed = false;
				// After each removal the scan breaks out and restarts from a fresh enumeration, so
				// an enumeration is never continued once the collection has changed. The loop ends
				// after a full pass removes nothing. Example: two rooms of this account take three
				// passes, one removal in each of the first two and none in the third.
				while (!changed) {
					changed = true;
					for (Enumeration e = uiManager.getConversations().getSessions()
							.elements(); e.hasMoreElements();) {
						Conversation conversation = (Conversation) e
								.nextElement();
						Object ref = conversation.getReference();
						if (ref instanceof ChatRoom) {
							ChatRoom room = (ChatRoom) ref;
							if (room.getAccount() == account) {
								uiManager.getRooms().removeElement(room);
								uiManager.getConversations().remove(conversation);
								changed = false;
								break;
							}
						}
					}
				}
				// The account's entries leave the contact cache before its buddies are removed one
				// by one below.
				ContactCache contactCache = ContactCache.getInstance();
				contactCache.removeAccount(account);
				BuddyList bl = session.getBuddyList();
				// Both the buddy list and the cache stay in batch mode for the whole removal loop
				// and leave it only after the single save that follows.
				bl.setBatchUpdate(true);
				contactCache.setBatchUpdate(true);
				Vector buddies = bl.getBuddies();
				for (int i = buddies.size() - 1; i >= 0; i--) {
					Buddy buddy = (Buddy) buddies
							.elementAt(i);
					if (buddy.getAccount() == account) {
						bl.remove(buddy);
						contactCache.removeBuddy(buddy, false);
					}
				}
				// One save covers all removals; removeBuddy was called with false for each buddy.
				contactCache.save();
				session.getBuddyList().setBatchUpdate(false);
				contactCache.setBatchUpdate(false);
				// The session is told that accounts changed only after the rooms, buddies and
				// cache entries are gone.
				session.onAccountsChanged();
			}
			// Status 4 records a disconnect by the user and status 3 one without user action.
			// handleEvent later turns 4 into 3 when a type 1 event arrives for the disabled
			// account.
			if (underUserAction) {
				account.setStatus(4);
			} else {
				account.setStatus(3);
			}
			uiManager.refresh();
		}
	}

	/**
	 * With lang set, the language choice on screen 7 is filled with the LocaleManager's names and
	 * one entry is preselected; otherwise screen 19 is shown. The service manager is cleared in
	 * both cases.
	 */
	public final void applyLocaleSettings(boolean lang) {
		synchronized (lock) {
			if (lang) {
				ChoiceItem languageField = (ChoiceItem) uiManager.getScreen(
						7).getForm().getItem("language");
				LocaleManager localeManager = session
						.getLocaleManager();
				for (Enumeration e = localeManager.getLanguageNames().elements(); e
						.hasMoreElements();) {
					String loc = (String) e.nextElement();
					languageField.getChoices().append(loc);
				}
				// The preselection is the first locale code that contains the current locale as a
				// substring, ignoring case; it defaults to 0. Example: locale "de" with codes
				// ["en_US", "de_DE"] selects index 1. This index only matches the appended names
				// if getLanguageNames and getLocaleCodes share the same order.
				String loc = Resources.getLocale()
						.toLowerCase();
				Vector all = localeManager.getLocaleCodes();
				int selected = 0;
				int index = 0;
				Enumeration ee = all.elements();
				while (ee.hasMoreElements()) {
					String sl = ((String) ee.nextElement())
							.toLowerCase();
					if (sl.indexOf(loc) >= 0) {
						selected = index;
						break;
					}
					index++;
				}
				languageField.setSelectedIndex(selected);
				uiManager.showScreen(7, true);
			} else {
				uiManager.showScreen(19, true);
			}
			session.setServiceManager(null);
		}
	}

	/**
	 * Earlier notifications are cleared so the connection-lost notice appears alone. A service
	 * manager must be set, because it is marked offline at the end.
	 */
	public final void connectionLost() {
		synchronized (lock) {
			notifier.clear(true);
			Notification notification = new Notification("connectionlost", "CONNECTION_LOST",
					3, alertSource, null);
			notifier.show(notification);
			session.getServiceManager().setOffline(true);
		}
	}

	/**
	 * The reconnecting flag makes repeated calls show only one notification until cancelReconnect
	 * clears it. The gauge is sized to the notification's content width first; only then is the
	 * content widened to the full notification width.
	 */
	public final void onReconnecting() {
		synchronized (lock) {
			if (!session.isReconnecting()) {
				Notification notification = new Notification("reconnecting", strings
						.translate("%TXT_RECONNECT1%"), strings
						.translate("%TXT_RECONNECT2%"), "info", 4, alertSource,
						null);
				ProgressGauge gauge = new ProgressGauge("test",
						20, alertSource);
				gauge.setFont(strings.getFont(0));
				gauge.setWidth(notification.getContentWidth());
				notification.setGauge(gauge);
				notification.setContentWidth(notification.getWidth());
				notifier.show(notification);
				session.setReconnecting(true);
			}
		}
	}

	public final void cancelReconnect() {
		synchronized (lock) {
			session.setReconnecting(false);
			notifier.clear(true);
		}
	}

	/**
	 * All accounts are disconnected first. When the service manager reports state 1, its pending
	 * data is saved, the manager is reset and the data restored into it, so that data outlives the
	 * reset. The manager then resumes with the master account and a relogged notice is shown.
	 */
	public final void onRelogged() {
		synchronized (lock) {
			refreshAllAccounts();
			ServiceManager servMan = session
					.getServiceManager();
			int status = servMan.getState();
			if (status == 1) {
				Hashtable buddyData = servMan.getPendingData();
				servMan.reset();
				servMan.restore(buddyData);
			}
			servMan.resume(session.getMasterAccount());
			InfoAlert notification = new InfoAlert(
					"relogged", strings.translate("%TXT_RELOGGED%"), "info",
					alertSource, null, notifier);
			notifier.show(notification);
		}
	}

	/**
	 * Screen 13 is shown before the service manager is stopped; the null check allows repeated
	 * calls.
	 */
	public final void onSessionEnd() {
		synchronized (lock) {
			uiManager.showScreen(13, true);
			ServiceManager servMan = session
					.getServiceManager();
			if (servMan != null) {
				servMan.stop(true);
				session.setServiceManager(null);
			}
		}
	}

	/**
	 * A fresh service manager replaces the old one, after all accounts are disconnected. Each
	 * stored buddy Hashtable is replayed into it through restore before the UI refresh.
	 */
	public final void resetSession() {
		synchronized (lock) {
			refreshAllAccounts();
			session.setServiceManager(new ServiceManager(1, this));
			Vector buddies = session.getStoredBuddies();
			for (Enumeration e = buddies.elements(); e.hasMoreElements();) {
				Hashtable buddy = (Hashtable) e.nextElement();
				session.getServiceManager().restore(buddy);
			}
			uiManager.refresh();
		}
	}

	public final void suspendUpdates() {
		synchronized (lock) {
			uiManager.getUpdater().pause();
		}
	}

	public final void resumeUpdates() {
		synchronized (lock) {
			uiManager.getUpdater().resume();
		}
	}

	/**
	 * Runs under the lock. Any handler that reads a field missing from data, or a numeric field
	 * that is not a number, throws out of this method.
	 */
	public final void handleEvent(int type, String user, String service,
			Hashtable data) {
		synchronized (lock) {
			Service serviceId = Service.fromString(service);
			Account account = null;
			// events of a known service need an enabled account; other events pass only for the master
			if (type != 20 || serviceId == Service.NONE) {
				if (serviceId != Service.NONE) {
					account = session.findAccount(user, serviceId);
					if (account == null) {
						return;
					}
					if (!account.isEnabled()) {
						// A disconnect event (type 1) for a disabled account still moves status 4
						// to status 3 before the event is dropped.
						if (type == 1 && account.getStatus() == 4) {
							account.setStatus(3);
							uiManager.refresh();
						}
						return;
					}
				} else if (type != 15 && type != 35 && !service.equals("MASTER")) {
					return;
				}
			}

			// Types without a case are ignored.
			switch (type) {
			case 0:
				handleLoginComplete(account, service);
				break;
			case 1:
				handleDisconnected(account, data);
				break;
			case 2:
				handleBuddy(account, data);
				break;
			case 3:
				handleMessage(account, data);
				break;
			case 4:
				handleOtherStatus(account, data);
				break;
			case 5:
				handleError(account, data);
				break;
			case 10:
				handleChatStatus(account, data);
				break;
			case 12:
				handleNudge(account, data);
				break;
			case 13:
				handleAddGroup(account, data);
				break;
			case 14:
				handlePicture(account, data);
				break;
			case 15:
				handleSystem(data);
				break;
			case 16:
				handleMe(account, data);
				break;
			case 17:
				handleInvite(account, data);
				break;
			case 18:
				handleNewMessage(account, data);
				break;
			case 19:
				handleUserInfo(data);
				break;
			case 20:
				handleAccountLogin(user, serviceId, service, data);
				break;
			case 22:
				handleChangeAcc(data);
				break;
			case 23:
				handleLoginStatus(data);
				break;
			case 24:
				handleSignupStatus(data);
				break;
			case 32:
				handleBuddyTime(account, data);
				break;
			case 35:
				handleBanner(data);
				break;
			default:
				break;
			}
		}
	}

	// retries the login once with the first letter of the password in lower case
	private boolean retryLowercasePassword(Account failed) {
		// A retry happens only when the password's first character is upper case, so it can happen
		// once per password. Example: "Secret" becomes "secret"; a second failure finds a
		// lower-case 's' and returns false. On success the login restarts with the master's
		// presence and the retried flag is set.
		if (failed == null) {
			return false;
		}
		StringBuffer password = new StringBuffer(failed.getPassword());
		if (password.length() > 0) {
			char firstChar = password.charAt(0);
			if (Character.isUpperCase(firstChar)) {
				password.setCharAt(0, Character.toLowerCase(firstChar));
				failed.setPassword(password.toString());
				session.getServiceManager().loginAccount(failed, session.getMasterAccount(), null);
				session.getServiceManager()
						.setPresence(failed,
								session.getMasterAccount().getPresence());
				failed.setPasswordRetried(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * The warning text is whatever the "message" field holds.
	 */
	private void handleSystem(Hashtable data) {
		Notification notification = new Notification("system",
				strings.translate("%TXT_ALERT%"), (String) data
						.get("message"), "warning", 0,
				alertSource, null);
		notifier.show(notification);
	}

	/**
	 * A missing "action" is treated as "add". "update" changes the account itself and/or one
	 * buddy, "add" creates a buddy, "del" removes one, and "new" asks the user about a contact
	 * request.
	 */
	private void handleBuddy(Account account, Hashtable data) {
		String op = (String) data.get("action");
		if (op == null) {
			op = "add";
		}
		if (op.equals("update")) {
			String user = (String) data.get("user");
			// A missing user, or the account's own name in any case, updates the account's own
			// screen name, status, message and picture.
			if (user == null
					|| user.toLowerCase().equals(account.getUser().toLowerCase())) {
				String screenName = (String) data.get("screen");
				account.setScreenName(screenName);
				String statusText = (String) data.get("status");
				Status status = Status.parse(statusText);
				// ONLINE becomes ONLINE_BI when "bi" is exactly "true"; the same rule appears in
				// updateBuddy.
				if (status == Status.ONLINE) {
					boolean bi = "true".equals(data.get("bi"));
					if (bi) {
						status = Status.ONLINE_BI;
					}
				}
				account.setOnlineStatus(status);
				// Without a "cs" field the account keeps its message, but an empty string is what
				// goes to the master account below.
				String customMessage = (String) data.get("cs");
				if (customMessage != null) {
					account.setCustomMessage(customMessage);
				} else {
					customMessage = "";
				}
				// The master's custom message follows this account only when the account's service
				// accepts the new status and the account is logged in.
				if (account.getService().acceptsStatus(status)
						&& account.isLoggedIn()) {
					session.getMasterAccount().setCustomMessage(
							customMessage, false);
				}
				String dpRef = (String) data.get("dp");
				// A "dp" value longer than 10 characters counts as a picture reference; it fills
				// the profile picture only when none is set yet.
				if (dpRef != null && dpRef.length() > 10) {
					ProfileForm settings = (ProfileForm) uiManager
							.getScreen(2).getForm();
					PictureItem picItem = (PictureItem) settings
							.getItem("picture");
					if (picItem.getPicture() == null) {
						picItem.setPicture(dpRef);
					}
				}
			}
			// This buddy part also runs when the own user name was given, in which case it finds a
			// buddy only if the own name is also in the buddy list.
			if (user != null) {
				Buddy buddy = buddyList.find(user, account);
				if (buddy != null) {
					Status oldStatus = buddy.getOnlineStatus();
					updateBuddy(buddy, data);
					// A signed in or signed off line is added only when the status changes from or
					// to OFFLINE, and only to an already open conversation. Names over 10
					// characters are cut: "abcdefghijklmno" becomes "abcdefghij...".
					if (oldStatus == Status.OFFLINE
							|| buddy.getOnlineStatus() == Status.OFFLINE) {
						Conversation conversation = uiManager.findConversation(account, user);
						if (conversation != null) {
							String name = buddy.getDisplayName();
							if (name.length() > 10) {
								name = name.substring(0, 10) + "...";
							}
							if (buddy.getOnlineStatus() == Status.OFFLINE) {
								uiManager.addMessage(conversation, name + " "
										+ strings.translate("%TXT_SIGNED_OFF%"), null);
							} else {
								uiManager.addMessage(conversation, name + " "
										+ strings.translate("%TXT_SIGNED_IN%"), null);
							}
						}
					}
				}
			}
		} else if (op.equals("add")) {
			String user = (String) data.get("user");
			Buddy buddy = null;
			// During a bulk contact import the lookup is skipped, so every "add" builds a new
			// Buddy; updateBuddy then puts it into the list.
			if (!loadingContacts) {
				buddy = session.getBuddyList().find(user, account);
			}
			if (buddy == null) {
				buddy = new Buddy(account, (String) data
						.get("user"));
				updateBuddy(buddy, data);
			}
		} else if (op.equals("del")) {
			String user = (String) data.get("user");
			Buddy buddy = session.getBuddyList()
					.find(user, account);
			if (buddy != null) {
				session.removeBuddy(buddy);
			}
		} else if (op.equals("new")) {
			// This Buddy is not added to the list; it only travels as the payload of the question
			// notification shown to the user.
			Buddy buddy = new Buddy(account, (String) data
					.get("user"));
			buddy.setScreenName((String) data.get("screen"));
			Notification notification = new Notification("new",
					strings.translate("%TXT_NEW_USER%"),
					((String) data.get("user")) + " "
							+ strings.translate("%TXT_USERREQUEST%"), "question",
					1, alertSource, buddy);
			notifier.show(notification);
		}
	}

	/**
	 * A null account means the event concerns the master login, which is handled after the account
	 * branch.
	 */
	private void handleDisconnected(Account account, Hashtable data) {
		MasterAccount master = session.getMasterAccount();
		String reason = (String) data.get("reason");
		if (account != null) {
			boolean disconnected = true;
			// While the account is in status 1 with a password, a failed login first tries the
			// lower-case retry. If no retry starts, the account is reported as disconnected only
			// when isPasswordRetried is false. The flag is then cleared, so it holds back only
			// the one disconnect that follows a retry started by handleError.
			if (account.getPassword() != null && account.getStatus() == 1) {
				if (!retryLowercasePassword(account)) {
					disconnected = !account.isPasswordRetried();
				} else {
					disconnected = false;
				}
				account.setPasswordRetried(false);
			}
			if (disconnected) {
				disconnectAccount(account, false);
				String text;
				// For a new master account the failed login is removed from the session and the
				// service manager, and screen 18 is shown with the wrong-credentials text.
				if (master.isNewAccount()) {
					session.removeAccount(account);
					session.getServiceManager().removeLogin(account);
					uiManager.showScreen(18, false);
					text = strings.translate("%TXT_WR_CRED%");
				} else {
					text = strings.translate("%TXT_DISCONNECTED%") + "\n"
							+ strings.translate("%TXT_ACCOUNT%") + ": "
							+ account.getUser() + " ("
							+ account.getService().toString() + ")"
							+ (reason != null ? "\n" + reason : "");
				}
				notifier.show(new Notification("disconnected",
						strings.translate("%TXT_ALERT%"), text, "warning", 0,
						alertSource, account));
			}
			return;
		}
		// The master-level warning is skipped while the master is logging out; otherwise all
		// accounts are disconnected first.
		if (master != null && !master.isLoggingOut()) {
			refreshAllAccounts();
			notifier.show(new Notification("disconnected", strings
					.translate("%TXT_ALERT%"), strings
					.translate("%TXT_DISCONNECTED%")
					+ "\n"
					+ strings.translate("%TXT_EBUDDYACCOUNT%")
					+ ": "
					+ session.getMasterAccount().getUser()
					+ (reason != null ? "\n" + reason : ""), "warning", 0,
					alertSource, account));
		}
	}

	/**
	 * "MASTER" completes the main login and picks screen 18 or the main screen. Any other service
	 * completes one account: it becomes valid, gets status 2 and has its retry flag cleared.
	 */
	private void handleLoginComplete(Account account, String service) {
		if (service.equals("MASTER")) {
			MasterAccount master = session.getMasterAccount();
			master.setLoggingOut(false);
			session.getServiceManager().registerMaster(master);
			if (accounts.size() == 0 && master != null && master.isNewAccount()) {
				uiManager.showScreen(18, true);
			} else {
				uiManager.showMain();
			}
			ContactCache.getInstance().loadMaster(master);
		} else {
			account.setValid(true);
			account.setStatus(2);
			account.setPasswordRetried(false);
			MasterAccount master = session.getMasterAccount();
			master.setLoginPending(false);
			// An account whose presence differs from the master's is brought to the master's
			// presence, keeping its own presence message.
			if (master != null
					&& account.getPresence() != master.getPresence()) {
				session.getServiceManager().setPresenceAndMessage(account, master.getPresence(),
						account.getPresenceMessage());
			}
			// This runs before setLoggedIn(true) below, so the master's status message is pushed
			// only when the account had not yet been marked logged in.
			if (master != null && !account.isLoggedIn() && master.hasStatusMessage()) {
				session.getServiceManager().setPresenceAndMessage(account, master.getPresence(),
						master.getStatusMessage(false));
			}
			account.setLoggedIn(true);
			uiManager.refresh();
			// The account is synced through the service manager only after it has been marked
			// logged in and the UI refreshed.
			session.getServiceManager().syncAccount(account);
		}
	}

	/**
	 * Creates a group on the account. An empty or missing id falls back to the name, and an id
	 * already present is ignored, so repeated events add nothing.
	 */
	private void handleAddGroup(Account account, Hashtable data) {
		String action = (String) data.get("action");
		if (action == null) {
			action = "add";
		}
		if (action.equals("add")) {
			String name = (String) data.get("name");
			String id = (String) data.get("id");
			if (id == null || id.length() == 0) {
				id = name;
			}
			if (account.findGroup(id) == null) {
				Group group = new Group(id, name);
				account.addGroup(group);
			}
		}
	}

	/**
	 * Unlike handleDisconnected, the retried flag is set to the result here, so it returns to
	 * false when no retry starts. An alert follows only in that case.
	 */
	private void handleError(Account account, Hashtable data) {
		boolean retried = false;
		if (account.getPassword() != null && account.getStatus() == 1) {
			if (retryLowercasePassword(account)) {
				retried = true;
			}
		}
		account.setPasswordRetried(retried);
		if (!retried) {
			StringBuffer error = new StringBuffer();
			error.append("Error: ").append(data.get("error"));
			error.append("\n")
					.append(strings.translate("%TXT_ACCOUNT%"))
					.append(": ").append(account.getUser());
			error.append(" (").append(account.getService().toString());
			error.append(")");
			Notification notification = new Notification(
					"error", strings.translate("%TXT_ALERT%"), error
							.toString(), "warning",
					0, alertSource, null);
			notifier.show(notification);
		}
	}

	private void handleMessage(Account account, Hashtable data) {
		String from = (String) data.get("from");
		String own = account.getUser();
		// when only one of the names has a domain, the part before '@' decides whether the
		// message is our own
		String fromName = from.indexOf('@') > 0 && own.indexOf('@') < 0 ? from.substring(0,
				from.indexOf('@')).toLowerCase() : from.toLowerCase();
		String ownName = own.indexOf('@') > 0 && from.indexOf('@') < 0 ? own.substring(0,
				own.indexOf('@')).toLowerCase() : own.toLowerCase();
		if (!fromName.equals(ownName)) {
			Buddy buddy = buddyList.find(from, account);
			Conversation conversation = null;
			String room = (String) data.get("room");
			// A room conversation is looked up first, then one with the sender, and only then is a
			// new one opened, titled with the buddy's display name when the buddy is known.
			if (room != null) {
				conversation = uiManager.findConversation(account, room);
			}
			if (conversation == null) {
				conversation = uiManager.findConversation(account, from);
			}
			if (conversation == null) {
				conversation = uiManager.openConversation(room != null ? room : from,
						account, buddy != null ? buddy.getDisplayName() : from, false);
			}
			Object sender = buddy != null ? buddy : from;
			uiManager.addMessage(conversation, (String) data.get("msg"),
					sender);
			// Sound, unread marks and the pending-buddy entry are applied only when this
			// conversation is not the current one or the display is hidden.
			if (conversation != uiManager.getConversations().getCurrent()
					|| !session.getDisplay().isShown()) {
				SoundManager.getInstance().play(messageSoundRef);
				SoundManager.getInstance().notifyUser();
				conversation.setUnread(true);
				if (buddy != null) {
					conversation.getPendingBuddies().addElement(buddy);
					buddy.setUnread(true);
				}
			}
			if (buddy != null) {
				// A message ends any typing indicator for the buddy.
				buddy.setTypingUntil(0L);
			}
		}
	}

	/**
	 * Mirrors handleMessage, but compares the full sender address and stores a timed message.
	 * "time" must parse as a long, or Long.parseLong throws NumberFormatException.
	 */
	private void handleNewMessage(Account account, Hashtable data) {
		String from = (String) data.get("from");
		if (!from.toLowerCase().equals(account.getUser().toLowerCase())) {
			Buddy buddy = buddyList.find(from, account);
			Conversation conversation = null;
			String room = (String) data.get("room");
			if (room != null) {
				conversation = uiManager.findConversation(account, room);
			}
			if (conversation == null) {
				conversation = uiManager.findConversation(account, from);
			}
			if (conversation == null) {
				conversation = uiManager.openConversation(room != null ? room : from,
						account, buddy != null ? buddy.getDisplayName() : from, false);
			}
			Object sender = buddy != null ? buddy : from;
			long time = Long.parseLong((String) data.get("time"));
			uiManager.addTimedMessage(conversation, (String) data.get("msg"),
					sender, time);
			if (conversation != uiManager.getConversations().getCurrent()
					|| !session.getDisplay().isShown()) {
				SoundManager.getInstance().play(messageSoundRef);
				SoundManager.getInstance().notifyUser();
				conversation.setUnread(true);
				if (buddy != null) {
					conversation.getPendingBuddies().addElement(buddy);
					buddy.setUnread(true);
				}
			}
			if (buddy != null) {
				buddy.setTypingUntil(0L);
			}
		}
	}

	private void handleInvite(Account account, Hashtable data) {
		// The account is stored in the event's own table under "session", and the table becomes
		// the question notification's payload.
		data.put("session", account);
		String user = (String) data.get("user");
		Buddy buddy = buddyList.find(user, account);
		String message = (String) data.get("msg");
		// "msg" is required; an empty message is replaced by the translated join-conference text.
		if (message.equals("")) {
			message = strings.translate("%TXT_JOIN_CONFERENCE%");
		}
		if (buddy != null) {
			user = buddy.getDisplayName();
		}
		Notification notification = new Notification("invitation", strings
				.translate("%TXT_INVITATION%"), user + ":\n" + message,
				"question", 1, alertSource, data);
		notifier.show(notification);
	}

	/**
	 * A missing "mode" counts as "on". Events about unknown buddies or about the own user are
	 * ignored.
	 */
	private void handleOtherStatus(Account account, Hashtable data) {
		String user = (String) data.get("from");
		String mode = (String) data.get("mode");
		boolean typing = mode != null ? mode.equals("on") : true;
		Buddy buddy = buddyList.find(user, account);
		if (buddy != null
				&& !user.toLowerCase().equals(account.getUser().toLowerCase())) {
			Service service = account.getService();
			// services without a typing state get a fixed five second timeout
			long time = !service.hasTypingState() ? System
					.currentTimeMillis()
					+ 5000L : typing ? -1L
					: 0L;
			buddy.setTypingUntil(time);
		}
	}

	/**
	 * Only room-status events from other users are handled. The conversation is found by room or
	 * opened with the last argument set to true, and its reference is used as a ChatRoom.
	 */
	private void handleChatStatus(Account account, Hashtable data) {
		String user = (String) data.get("user");
		Buddy buddy = buddyList.find(user, account);
		String original = (String) data.get("original");
		String room = (String) data.get("room");
		if (!user.toLowerCase().equals(account.getUser().toLowerCase())) {
			if (original == null) {
				original = user;
			}
			Conversation conversation = null;
			if (room != null) {
				conversation = uiManager.findConversation(account, room);
			}
			if (conversation == null) {
				conversation = uiManager.openConversation(room != null ? room : original,
						account, buddy != null ? buddy.getDisplayName() : original,
						true);
			}
			ChatRoom chatRoom = (ChatRoom) conversation
					.getReference();
			boolean update = false;
			ConversationView view = uiManager.getConversationView();
			// update becomes true when the conversation view shows the buddy or room this event
			// concerns; the view is then switched to the room below.
			if (view.getBuddy() != null) {
				update |= view.getBuddy()
						.getContactId()
						.equals(buddy == null ? original : buddy.getContactId());
			} else if (view.getRoomId() != null) {
				update |= view.getRoomId().equals(
						chatRoom.getId() != null ? chatRoom.getId() : chatRoom.getName());
			}
			String action = (String) data.get("action");
			String message = null;
			if (action.equals("joined")) {
				// The joined line appears only when addMember returns true, so a repeated join
				// adds no text.
				if (chatRoom.addMember(user, room)) {
					String displayUsername = buddy == null ? user : buddy
							.getDisplayName();
					message = displayUsername + " "
							+ strings.translate("%TXT_JOINEDROOM%");
				}
			} else if (action.equals("left")) {
				String displayUsername = buddy == null ? user : buddy.getDisplayName();
				message = displayUsername + " "
						+ strings.translate("%TXT_LEFTROOM%");
				chatRoom.removeMember(user);
			}
			if (update) {
				view.setBuddy(null);
				view.setRoomId(chatRoom.getId() != null ? chatRoom.getId()
						: chatRoom.getName());
				view.setAccount(account);
			}
			if (message != null) {
				uiManager.addMessage(chatRoom.getConversation(), message, null);
			}
			// The conversation is updated even when neither a message nor a view change applied.
			uiManager.getConversations().update(conversation);
		}
	}

	/**
	 * Unlike a message, the nudge sound plays even when the conversation is current and visible;
	 * only the unread mark depends on that.
	 */
	private void handleNudge(Account account, Hashtable data) {
		Conversation conversation = null;
		String user = (String) data.get("from");
		Buddy buddy = buddyList.find(user, account);
		String room = (String) data.get("room");
		if (!user.toLowerCase().equals(account.getUser().toLowerCase())) {
			if (room != null) {
				conversation = uiManager.findConversation(account, room);
			}
			if (conversation == null) {
				conversation = uiManager.findConversation(account, user);
			}
			if (conversation == null) {
				conversation = uiManager.openConversation(room != null ? room : user,
						account, buddy != null ? buddy.getDisplayName() : user, false);
			}
			uiManager.addMessage(conversation, (buddy == null ? user
					: buddy.getDisplayName())
							+ " " + strings.translate("%TXT_SENTNUDGE%"), null);
			if (conversation != uiManager.getConversations().getCurrent()
					|| !session.getDisplay().isShown()) {
				conversation.setUnread(true);
			}
			SoundManager.getInstance().play(buzzSoundRef);
			SoundManager.getInstance().notifyUser();
		}
	}

	/**
	 * Only events whose "type" is "3" are handled, and only file references longer than 10
	 * characters.
	 */
	private void handlePicture(Account account, Hashtable data) {
		if ("3".equals(data.get("type"))) {
			String user = (String) data.get("user");
			String file = (String) data.get("file");
			if (user != null && file != null && file.length() > 10) {
				// The own picture fills the profile picture only when none is set; the method then
				// returns without touching buddies.
				if (user.toLowerCase().equals(account.getUser().toLowerCase())) {
					ProfileForm settings = (ProfileForm) uiManager
							.getScreen(2).getForm();
					PictureItem picItem = (PictureItem) settings
							.getItem("picture");
					if (picItem.getPicture() == null) {
						picItem.setPicture(file);
					}
					return;
				}
				Buddy buddy = buddyList.find(user, account);
				if (buddy != null) {
					buddy.setPicture(file);
					// The profile form is refreshed only when it currently shows this buddy.
					FormScreen profile = uiManager.findForm("profile");
					PictureItem picItem = (PictureItem) profile.getItem("picture");
					if (picItem.getBuddy() == buddy) {
						picItem.setPicture(buddy.getPicture());
					}
				}
			}
		}
	}

	/**
	 * A message from the own user is unescaped and stored on both the account and the master,
	 * without pushing it back. A matching buddy gets the same unescaped text.
	 */
	private void handleMe(Account account, Hashtable data) {
		String user = (String) data.get("user");
		if (user.toLowerCase().equals(account.getUser().toLowerCase())) {
			String message = ServiceManager.unescape((String) data.get("msg"));
			account.setCustomMessage(message);
			session.getMasterAccount().setCustomMessage(message, false);
		}
		Buddy buddy;
		if (user != null && (buddy = buddyList.find(user, account)) != null) {
			buddy.setCustomMessage(ServiceManager.unescape((String) data.get("msg")));
		}
		uiManager.refresh();
	}

	/**
	 * Newsletter is on only when the field is exactly "1". The session is notified after both
	 * values are set.
	 */
	private void handleUserInfo(Hashtable data) {
		String email = (String) data.get("email");
		boolean newsletter = ((String) data.get("newsletter")).equals("1");
		MasterAccount master = session.getMasterAccount();
		master.setEmail(email);
		master.setNewsletter(newsletter);
		session.onMasterInfoChanged();
	}

	/**
	 * Any pending login task is finished first. For a non-master login, an account missing from
	 * the session is taken from stored accounts or created, added with status 1, and screen 2 or
	 * the main screen is shown.
	 */
	private void handleAccountLogin(String user, Service serviceId,
			String service, Hashtable data) {
		if (session.getLoginTask() != null) {
			session.finishLogin();
		}
		if (!service.equals("MASTER")) {
			Account account = session.findAccount(user, serviceId);
			if (account == null) {
				Account stored = session.findStoredAccount(serviceId.toString(), user);
				account = stored == null ? new Account(serviceId, user) : stored;
				account.setStatus(1);
				session.addAccount(account);
				if (session.getScreen().hasAccountScreen()) {
					AccountListItem allAccounts = uiManager.getAccountList();
					uiManager.getScreen(0)
							.focus(allAccounts);
					uiManager.showScreen(2, true);
				} else {
					uiManager.showMain();
				}
			} else {
				account.setStatus(1);
			}
			// The hash is taken from the event both for new and for existing accounts.
			account.setLoggedIn(true);
			account.setHash((String) data.get("hash"));
		}
	}

	private void handleSignupStatus(Hashtable data) {
		String status = (String) data.get("status");
		String operation = (String) data.get("operation");
		// The status is upper-cased, so "fail" and "ok" match too.
		status = status.toUpperCase();
		if (status.equals("FAIL")) {
			String error = (String) data.get("msg");
			if (operation.equals("create")) {
				onSignupError(error);
			} else if (operation.equals("add_login")) {
				Notification notification;
				MasterAccount master = session
						.getMasterAccount();
				if (master.isNewAccount()) {
					uiManager.showScreen(18, false);
					notification = new Notification("disconnected",
							strings.translate("%TXT_ALERT%"),
							strings.translate("%TXT_WR_CRED%"),
							"warning", 0,
							alertSource, null);
				} else {
					notification = new Notification("addlogin_error",
							"ADD_ERROR", 0,
							alertSource, null);
				}
				notifier.show(notification);
			} else if (operation.equals("update_ea")) {
				// Only PASSWORD_LENGTH is handled: both password fields on the "edit_ralnerex" form
				// get state 1, the first gets the error text, and the UI navigates to that form.
				if (error.equals("PASSWORD_LENGTH")) {
					uiManager.selectTab(0);
					FormScreen form = uiManager
							.openForm("edit_ralnerex");
					EditField passwordField = (EditField) form
							.getItem("password");
					passwordField.setState(1);
					passwordField = (EditField) form
							.getItem("password2");
					passwordField.setState(1);
					passwordField = (EditField) form
							.getItem("password");
					passwordField.setErrorText(strings.translate("%TXT_PASSWORD_LENGTH%"));
					uiManager.navigate("settings_accounts", "edit_ralnerex");
				}
			}
		} else if (status.equals("OK")) {
			if (operation.equals("update_ea")) {
				session.getMasterAccount().passwordUpdated();
			}
			if (operation.equals("remove_login")) {
				String user = (String) data.get("user");
				String serv = (String) data.get("service");
				Service serviceId = Service.fromString(serv);
				Account login = session
						.findAccount(user, serviceId);
				if (login != null) {
					session.removeAccount(login);
				}
			} else if (operation.equals("add_login")) {
				String user = (String) data.get("user");
				String serv = (String) data.get("service");
				Service serviceId = Service.fromString(serv);
				Account login = session
						.findAccount(user, serviceId);
				// A confirmed add_login creates the account with status 0 only when the session
				// lacks it, so a repeated confirmation adds nothing.
				if (login == null) {
					login = new Account(serviceId, user);
					login.setStatus(0);
					session.addAccount(login);
				}
			}
		}
	}

	private void handleLoginStatus(Hashtable data) {
		String service = (String) data.get("service");
		Service serviceId = Service.fromString(service);
		String user = (String) data.get("user");
		Account account = session.findAccount(user, serviceId);
		// A new account is created when none is found or when the found one's service name differs
		// regardless of case. For an unknown service the raw service string is kept as the name.
		if (account == null
				|| !account.getServiceName().toLowerCase().equals(service.toLowerCase())) {
			account = new Account(serviceId, user);
			account.setStatus(0);
			if (serviceId == Service.NONE) {
				account.setServiceName(service);
			}
			session.addAccount(account);
		}
		// "signin" and "valid" must both be present; only the exact text "true" counts as true.
		account.setSignIn(((String) data.get("signin"))
				.equals("true"));
		account.setValid(((String) data.get("valid"))
				.equals("true"));
	}

	private void handleChangeAcc(Hashtable data) {
		String oldUser = (String) data.get("user");
		String newUser = (String) data.get("newuser");
		String service = (String) data.get("service");
		Service serviceId = Service.fromString(service);
		// The rename happens only when the service is known, both names are given and the old
		// account exists.
		if (serviceId != Service.NONE) {
			if (oldUser != null) {
				if (newUser != null) {
					Account account = session
							.findAccount(oldUser, serviceId);
					if (account != null) {
						account.setUser(newUser);
					}
				}
			}
		}
	}

	private void handleBuddyTime(Account account, Hashtable data) {
		String user = (String) data.get("user");
		// "time" must parse as a long. A known buddy gets the time and the cache is saved; an
		// unknown user's time is stored against the account without a save here.
		long time = Long.parseLong((String) data.get("time"));
		Buddy buddy = buddyList.find(user, account);
		if (buddy != null) {
			ContactCache.getInstance().setBuddyTime(buddy, time);
			ContactCache.getInstance().save();
		} else {
			ContactCache.getInstance().setUserTime(account, user, time);
		}
	}

	private void handleBanner(Hashtable data) {
		String status = (String) data.get("status");
		// Type 1 shows a text banner and type 2 a Base64-decoded image; other types show nothing.
		// Any status other than "success" hides the banner.
		try {
			if ("success".equals(status)) {
				String type = (String) data.get("type");
				if ("1".equals(type) || "2".equals(type)) {
					String link = (String) data.get("link");
					String text = (String) data.get("text");
					String bannerId = (String) data.get("banner_id");

					Hashtable bannerData = new Hashtable();
					bannerData.put("type", type);
					bannerData.put("link", link);
					bannerData.put("banner_id", bannerId);
					if ("1".equals(type) ) {
						bannerData.put("text", text);
						session.getBannerManager().showText(bannerData);
					} else if ("2".equals(type) ) {
						String contentBase64 = (String) data.get("content_base64");
						byte [] content = Base64Codec.decode(contentBase64.getBytes());
						session.getBannerManager().showImage(content,bannerData);
					}
				}
			} else {
				session.getBannerManager().hide();
			}
		} catch (Exception e) {
			// a malformed banner is skipped
		} finally {
			session.getBannerManager().confirm((String) data.get("banner_id"));
		}
	}

	/**
	 * A missing "status" means OFFLINE, so an "add" event without a status creates an offline
	 * buddy. Other fields change the buddy only when present.
	 */
	private void updateBuddy(Buddy buddy, Hashtable data) {
		String screenName = (String) data.get("screen");
		if (screenName != null) {
			buddy.setScreenName(screenName);
		}
		String blocked = (String) data.get("blocked");
		if (blocked != null) {
			buddy.setBlocked("true".equals(blocked));
		}
		String statusText = (String) data.get("status");
		if (statusText != null) {
			Status status = Status
					.parse(statusText);
			if (status == Status.ONLINE) {
				boolean bi = "true".equals(data.get("bi"));
				if (bi) {
					status = Status.ONLINE_BI;
				}
			}
			buddy.setOnlineStatus(status);
		} else {
			buddy.setOnlineStatus(Status.OFFLINE);
		}
		String customMessage = (String) data.get("cs");
		if (customMessage != null) {
			buddy.setCustomMessage(customMessage);
		}
		String dpRef = (String) data.get("dp");
		if (dpRef != null && dpRef.length() > 10) {
			buddy.setPicture(dpRef);
		}
		String id = (String) data.get("group");
		if (id != null) {
			// An unknown group id gives a null group, which the fallback below replaces.
			Group group = buddy.getAccount().findGroup(id);
			buddy.setGroup(group);
		}
		if (buddy.getGroup() == null) {
			// The lookup of the "" group is skipped only when id is itself "", because that lookup
			// already failed above. Example: unknown id "7" → findGroup("7") is null →
			// findGroup("") → if that is null too, a "" group with the translated name is created
			// and added to the account.
			if (id == null || id.length() != 0) {
				buddy.setGroup(buddy.getAccount().findGroup(""));
			}
			if (buddy.getGroup() == null) {
				Group defaultGroup = new Group("", strings
						.translate("%TXT_OCON%"));
				buddy.getAccount().addGroup(defaultGroup);
				buddy.setGroup(defaultGroup);
			}
		}

		// The list is updated before the cache entry is stored under the lock.
		buddyList.update(buddy);
		synchronized (lock) {
			ContactCache.getInstance().storeBuddy(buddy);
		}
	}

	/**
	 * Every account goes through disconnectAccount with underUserAction false; accounts in status
	 * 0 pass unchanged. Callers already hold the lock.
	 */
	private void refreshAllAccounts() {
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			Account account = (Account) e
					.nextElement();
			disconnectAccount(account, false);
		}
	}

	/**
	 * error is a comma-separated token list. Each known token marks its field on screen 9 with
	 * state 1 and adds a translated line. Tokens starting with "KO_" add the text after the prefix
	 * instead, taken from the original error string so its case is kept.
	 */
	public final void onSignupError(String error) {
		synchronized (lock) {
			String msg = "";
			// nextScreen holds the screen shown afterwards; every branch and the final default set it
			// to 9.
			int nextScreen = 0;
			int index = 0;
			int oldindex = 0;
			uiManager.setState(2);
			if (error != null) {
				index = error.indexOf(',', oldindex);
				// Example: "EMAIL_INVALID,KO_Name taken" → the first token marks the email field
				// and adds "%TXT_EMAIL_INVALID%" translated; oldindex becomes 14. The second token
				// has no comma (index −1), adds "Name taken" and ends the loop.
				do {
					index = error.indexOf(',', oldindex);
					String token;
					if (index == -1) {
						token = error.substring(oldindex).toUpperCase();
					} else {
						token = error.substring(oldindex, index).toUpperCase();
					}
					if (token.equals("DOB_IN_FUTURE")
							|| token.equals("DOB_ILLEGAL_FORMAT")) {
						DateItem dateItem = (DateItem) uiManager
								.getScreen(9)
								.getForm().getItem("birthdate");
						dateItem.setState(1);
						if (nextScreen == 0) {
							nextScreen = 9;
						}
					} else if (token.equals("ILLEGAL_GENDER")) {
						ChoiceItem genderItem = (ChoiceItem) uiManager
								.getScreen(9)
								.getForm().getItem("gender");
						genderItem.setState(1);
						if (nextScreen == 0) {
							nextScreen = 9;
						}
					} else if (token.equals("EMAIL_WRONG_LENGTH")
							|| token.equals("EMAIL_INVALID")
							|| token.equals("EMAIL_EMPTY")) {
						EditField emailItem = (EditField) uiManager
								.getScreen(9)
								.getForm().getItem("email");
						emailItem.setState(1);
						if (nextScreen == 0) {
							nextScreen = 9;
						}
					} else if (token.equals("PASSWORD_LENGTH")) {
						EditField passwordItem = (EditField) uiManager
								.getScreen(9)
								.getForm().getItem("password2");
						passwordItem.setState(1);
						passwordItem = (EditField) uiManager
								.getScreen(9)
								.getForm().getItem("password");
						passwordItem.setState(1);
						nextScreen = 9;
					} else if (token.equals("LOGINNAME_LENGTH")) {
						EditField usernameItem = (EditField) uiManager
								.getScreen(9)
								.getForm()
								.getItem("username");
						usernameItem.setState(1);
						nextScreen = 9;
					}
					// tokens starting with KO_ carry their own message text
					if (token.startsWith("KO_")) {
						msg += "\n * "
								+ (index == -1 ? error.substring(oldindex + 3)
										: error.substring(oldindex + 3, index));
						nextScreen = 9;
					} else {
						msg += "\n * "
								+ strings.translate("%TXT_" + token + "%");
					}
					oldindex = index + 1;
				} while (index != -1);
			}
			// The master account is cleared before screen 9 is shown again.
			session.setMasterAccount(null);
			// Focus is set to the username item and then to the email item, so email holds the
			// focus when the screen appears.
			uiManager
					.getScreen(9).focus(
							uiManager.getScreen(9).getForm()
									.getItem("username"));
			uiManager
					.getScreen(9).focus(
							uiManager.getScreen(9).getForm()
									.getItem("email"));
			if (nextScreen == 0) {
				nextScreen = 9;
			}
			uiManager.showScreen(nextScreen, true);
			Notification notification = new Notification("signuperror",
					strings.translate("%TXT_NOT_SIGNUP%"), strings
							.translate("%TXT_SIGNUPERROR%")
							+ ":" + msg
							, "warning", 0,
					alertSource, null);
			notifier.show(notification);
		}
	}

	/**
	 * Besides the local notification, the error is sent as a notice to the target buddy of the
	 * file-send form on screen 20, prefixed with that buddy's account label.
	 */
	public final void onSendError(String error) {
		synchronized (lock) {
			Notification notification = new Notification("sendingerror",
					strings.translate("%TXT_SEND_FAILED%"), strings
							.translate("%TXT_SEND_FAILED%")
							+ ":" + error, "warning", 3, alertSource,
					null);
			notifier.show(notification);
			FileSendForm chat = ((FileSendForm) uiManager
					.getScreen(20).getForm());
			chat.setSending(false);
			Buddy buddy = (Buddy) chat.getTarget();
			session.getServiceManager().sendNotice(buddy,
					buddy.getAccount().getLabel() + ": "
							+ error);
		}
	}

	public final void finishSend() {
		synchronized (lock) {
			FileSendForm chat = ((FileSendForm) uiManager
					.getScreen(20).getForm());
			chat.reset();
		}
	}

	/**
	 * The form is reset before its target is read, and a cancel notice is sent to that buddy.
	 */
	public final void cancelSend() {
		synchronized (lock) {
			FileSendForm chat = ((FileSendForm) uiManager
					.getScreen(20).getForm());
			chat.reset();
			Buddy buddy = (Buddy) chat.getTarget();
			session.getServiceManager().sendNotice(buddy,
					buddy.getAccount().getLabel() + ": "
							+ strings.translate("%TXT_SEND_CANCEL%"));
		}
	}

	/**
	 * contains prevents registering the same item twice.
	 */
	public final void addProxyHandler(PictureItem picAction) {
		if (!proxyList.contains(picAction)) {
			proxyList.addElement(picAction);
		}
	}

	public final void addFileHandler(PictureItem fileAction) {
		if (!fileList.contains(fileAction)) {
			fileList.addElement(fileAction);
		}
	}

	/**
	 * The "command" property picks the path: "retrieve_file" and "proxy" go to the matching
	 * listeners, "get_banner" goes to the banner manager with the properties, and "get_contacts"
	 * imports a compressed contact list.
	 */
	public final void handleDownloadResult(byte[] data,
			Hashtable connectionProperties) {
		PictureItem[] picActions = null;
		String command = (String) connectionProperties.get("command");
		String url = (String) connectionProperties.get("url");
		if (command.equals("retrieve_file")) {
			// The listeners are copied into an array, so items registered during a callback do not
			// change the loop below.
			picActions = new PictureItem[fileList.size()];
			fileList.copyInto(picActions);
		} else if (command.equals("proxy")) {
			picActions = new PictureItem[proxyList.size()];
			proxyList.copyInto(picActions);
		} else if (command.equals("get_banner")) {
			session.getBannerManager().showImage(data, connectionProperties);
			return;
		} else if (command.equals("get_contacts")) {
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			CompressedInput input = null;
			try {
				input = new CompressedInput(is);
				ContactReader reader = new ContactReader(input, session
						.getServiceManager(), null);
				reader.setNotify(false);
				// Batch mode and loadingContacts surround the read. An IOException is only logged;
				// both are ended and both streams are closed in the finally block either way.
				session.getBuddyList().setBatchUpdate(true);
				loadingContacts = true;
				reader.read(false);
			} catch (IOException ioe) {
				System.out.println("Error reading compressed contacts");
			} finally {
				loadingContacts = false;
				session.getBuddyList().setBatchUpdate(false);
				if (input != null) {
					try {
						input.close();
					} catch (IOException ioe2) {
					}
				}
				try {
					is.close();
				} catch (IOException ioe3) {
				}
			}
			return;
		}
		// Listeners are called under the lock with the same data and the "url" property.
		synchronized (lock) {
			for (int i = 0; i < picActions.length; i++) {
				PictureItem picAction = picActions[i];
				picAction.onDataReceived(data, url);
			}
		}
	}

	/**
	 * Same snapshot pattern as handleDownloadResult: the file listeners are copied outside the
	 * lock and each receives the new URL under it.
	 */
	public final void updateFileUrls(Hashtable connectionProperties) {
		String url = (String) connectionProperties.get("url");
		PictureItem[] picActions = new PictureItem[fileList.size()];
		fileList.copyInto(picActions);
		synchronized (lock) {
			for (int i = 0; i < picActions.length; i++) {
				PictureItem picAction = picActions[i];
				picAction.handleUrl(url);
			}
		}
	}

	public final void showInvalidBuddy(String message) {
		synchronized (lock) {
			// A null message falls back to the translated invalid-entry text.
			Notification notification = new Notification(
					"invalidbuddy", strings.translate("%TXT_T_NOTADDBUDDY%"), message != null ? message
							: strings.translate("%TXT_INVALIDENTRY%"),
					"warning", 0, alertSource, null);
			notifier.show(notification);
		}
	}

	/**
	 * Null or empty tips are ignored. The alert is built outside the lock, lasts 5000 ms and is
	 * transient; only showing it takes the lock.
	 */
	public final void showTip(String message) {
		if (message != null && message.length() != 0) {
			InfoAlert notification = new InfoAlert("dyk",
					message, "info", alertSource, null, notifier);
			notification.setDuration(5000);
			notification.setTransient(true);
			synchronized (lock) {
				notifier.show(notification);
			}
		}
	}

	/**
	 * The string is passed to Service.configure, and the session then applies the resulting
	 * configuration, all under the lock.
	 */
	public final void setPersonalStatus(String statusMsg) {
		synchronized (lock) {
			Service.configure(statusMsg);
			session.applyConfiguration();
		}
	}
}
