/*
 * Root of the drawn UI and its manager: the title bar, the current screen, the banner, the command
 * bar and the DialogStack over them. Numbered and named screens are ProgressPanels whose first
 * child keeps the title bar's room and whose second is the screen's form; the main view holds the
 * contact list (tab 0) and the shown conversation (tab 1). Soft keys run the top popup's commands
 * while one shows, else the current screen's; Options opens the screen's menu as the overlay.
 */
package vft.ui;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ChatRoom;
import com.ralnerex.messenger.MasterAccount;
import com.ralnerex.messenger.MessengerEventHandler;
import com.ralnerex.messenger.Service;
import com.ralnerex.messenger.Settings;
import vft.ui.com.ebuddy.messenger.Resources;
import vft.ui.com.ebuddy.messenger.Session;

/**
 * Keeps screens keyed by Integer id or by name, with per-panel soft-key ids, Options menus and
 * Back targets; command turns a soft key into a screen change or a session call, and every key or
 * tap ends in refresh. It also serves as the list's ListHost.
 */
public final class MainScreen extends Container implements ListHost {
	/**
	 * Screen commands start at 100 so LABELS[id - 100] finds their label; ids below 100 come from
	 * popups through the command bar.
	 */
	private static final int OPTIONS = 100, LOGIN = 101, SIGNUP = 102, EXIT = 103, BACK = 104,
			DO_LOGIN = 105, DO_SIGNUP = 106, SET_LANGUAGE = 107, ADD = 108, DO_ADD = 109,
			DISCONNECT = 110, EDIT = 111, SAVE = 112, LANGUAGE = 113, SEND = 114, CANCEL_SEND = 115,
			OPEN = 116, TAB = 117, CHAT = 118, SEND_FILE = 119, PROFILE = 120, ACCOUNTS = 121,
			SETTINGS = 122, LOGOUT = 123;
	/**
	 * Translation keys indexed by id - 100; refresh labels TAB from the current tab, so its empty
	 * entry is not shown.
	 */
	private static final String[] LABELS = { "OPTIONS", "LOGIN", "SIGNUP", "EXIT", "BACK", "LOGIN",
			"SIGNUP", "OK", "ADD", "ADD", "DISCONNECT", "EDIT", "SAVE", "LANGUAGE", "SEND", "CANCEL",
			"OPEN", "", "CHAT", "SENDFILE", "PROFILE", "ACCOUNTS", "SETTINGS", "LOGOUT" };
	/**
	 * Key of the main view's panel in screens, commands and menus, and the Back target of several
	 * screens.
	 */
	private static final String MAIN = "main";

	private final Resources strings = Resources.getInstance();
	private final TitleBar titleBar = new TitleBar();
	private final CommandBar commandBar = new CommandBar();
	private final DialogStack dialogs = new DialogStack(this);
	private final Notifier notifier = new Notifier(dialogs);
	private final Updater updater = new Updater(dialogs);
	private final ConversationList conversations = new ConversationList();
	private final Vector rooms = new Vector();
	private final ConversationView conversationView = new ConversationView("chat");
	private final ListView listView = new ListView(this);
	private final RecentChatList recentChats = new RecentChatList(strings.translate("%TXT_RECENT_CHATS%"));
	private final AccountListItem accountList = new AccountListItem("accounts");
	/**
	 * Screens by Integer id or by name; a screen may have both.
	 */
	private final Hashtable screens = new Hashtable();
	/**
	 * Per panel, the command ids of the left, middle and right soft keys; -1 leaves a slot empty.
	 */
	private final Hashtable commands = new Hashtable();
	/**
	 * Per panel, the ids the Options popup lists; the accounts screen and the main view get one.
	 */
	private final Hashtable menus = new Hashtable();
	/**
	 * Per panel, the screen key Back shows; navigate can overwrite it.
	 */
	private final Hashtable backs = new Hashtable();
	private final Panel tabs;
	/**
	 * Null until the first show, and refresh does nothing while it is.
	 */
	private ProgressPanel current;
	private PopupMenu overlay;
	/**
	 * Command ids parallel to the overlay's entries, so the chosen index maps back to a command.
	 */
	private int[] menu;
	/**
	 * 0 shows the contact list, 1 the conversation.
	 */
	private int tab;
	private int selection;
	private boolean scrollable = true;

	public MainScreen() {
		super("screen");
		FormScreen f = new FormScreen("start", t("WELCOME"));
		f.add(new TextItem("info", "", t("START_TEXT")));
		panel(new Integer(19), f, LOGIN, SIGNUP, EXIT, null);
		f = new FormScreen("language", t("LANGUAGE"));
		f.add(new ChoiceItem("language", t("LANGUAGE")));
		// The language screen has only OK; SET_LANGUAGE decides where it leads.
		panel(new Integer(7), f, SET_LANGUAGE, -1, -1, null);
		f = new FormScreen("login", t("LOGIN"));
		f.add(new EditField("username", t("USERNAME"), "", false));
		f.add(new EditField("password", t("PASSWORD"), "", true));
		// Back from login and from signup returns to the start screen, id 19.
		panel(new Integer(10), f, DO_LOGIN, -1, BACK, new Integer(19));
		f = new FormScreen("signup", t("SIGNUP"));
		f.add(new EditField("username", t("USERNAME"), "", false));
		f.add(new EditField("email", t("EMAIL"), "", false));
		f.add(new EditField("password", t("PASSWORD"), "", true));
		f.add(new EditField("password2", t("PASSWORD2"), "", true));
		f.add(new DateItem("birthdate", t("BIRTHDATE")));
		ChoiceItem choice = new ChoiceItem("gender", t("GENDER"));
		choice.getChoices().append("-");
		choice.getChoices().append(t("MALE"));
		choice.getChoices().append(t("FEMALE"));
		f.add(choice);
		panel(new Integer(9), f, DO_SIGNUP, -1, BACK, new Integer(19));
		f = new FormScreen("ended", t("SESSION_ENDED"));
		f.add(new TextItem("info", "", t("SESSION_ENDED_TEXT")));
		panel(new Integer(13), f, LOGIN, -1, EXIT, null);
		f = new FormScreen("add_account", t("ADD_ACCOUNT"));
		choice = new ChoiceItem("service", t("SERVICE"));
		Vector services = Service.getAll();
		for (int i = 0; i < services.size(); i++) {
			// Choices are filled in Service.getAll order, which DO_ADD relies on to map the
			// selected index back.
			choice.getChoices().append(services.elementAt(i).toString());
		}
		f.add(choice);
		f.add(new EditField("username", t("USERNAME"), "", false));
		f.add(new EditField("password", t("PASSWORD"), "", true));
		panel(new Integer(18), f, DO_ADD, -1, BACK, MAIN);
		f = new FormScreen("settings_accounts", t("ACCOUNTS"));
		f.add(accountList);
		// The accounts screen is registered under id 0 and, on the next line, also under its name
		// so navigate can return to it by name.
		menus.put(panel(new Integer(0), f, OPTIONS, -1, BACK, MAIN), new int[] { ADD, DISCONNECT, EDIT });
		screens.put("settings_accounts", getScreen(0));
		f = new ProfileForm("settings", t("SETTINGS"));
		f.add(new PictureItem("picture", t("PICTURE")));
		panel(new Integer(2), f, LANGUAGE, -1, BACK, MAIN);
		// The file send screen has no Back entry; its right key runs CANCEL_SEND, which returns to
		// the main view.
		panel(new Integer(20), new FileSendForm("sendfile", t("SENDFILE")), SEND, -1, CANCEL_SEND, null);
		f = new ProfileForm("profile", t("PROFILE"));
		f.add(new PictureItem("picture", t("PICTURE")));
		// The profile screen is reached only by name and has no numeric id.
		panel("profile", f, -1, -1, BACK, MAIN);
		f = new FormScreen("edit_ralnerex", t("EDIT_ACCOUNT"));
		f.add(new EditField("password", t("PASSWORD"), "", true));
		f.add(new EditField("password2", t("PASSWORD2"), "", true));
		panel("edit_ralnerex", f, SAVE, -1, BACK, "settings_accounts");
		// Every tab child gets the whole panel area; the visibility set in refresh decides which
		// one shows.
		tabs = new Panel("", this) {
			public void layoutChildren() {
				for (int i = 0; i < children.size(); i++) {
					Component child = (Component) children.elementAt(i);
					child.setX(x);
					child.setY(y);
					child.setWidth(width);
					child.setHeight(height);
				}
			}
		};
		tabs.setExpandable(true);
		tabs.add(listView);
		tabs.add(conversationView);
		// Main view keys: Options with its menu, Open in the middle and the tab switch on the
		// right.
		menus.put(panel(MAIN, tabs, OPTIONS, OPEN, TAB, null),
				new int[] { CHAT, SEND_FILE, PROFILE, ACCOUNTS, SETTINGS, LOGOUT, EXIT });
	}

	private String t(String key) {
		// "LOGIN" is looked up as "%TXT_LOGIN%".
		return strings.translate("%TXT_" + key + "%");
	}

	/**
	 * The empty first child takes the title bar's height so the form starts below it; the panel is
	 * returned so callers can key a menu by it.
	 */
	private ProgressPanel panel(Object key, Panel content, int left, int middle, int right, Object back) {
		ProgressPanel panel = new ProgressPanel(true, content.getTitle(), this);
		Component top = new Component("top");
		top.setHeight(titleBar.getHeight());
		panel.add(top);
		panel.add(content);
		screens.put(key, panel);
		commands.put(panel, new int[] { left, middle, right });
		if (back != null) {
			backs.put(panel, back);
		}
		return panel;
	}

	public Notifier getNotifier() {
		return notifier;
	}

	public DialogStack getDialogs() {
		return dialogs;
	}

	public TitleBar getTitleBar() {
		return titleBar;
	}

	public CommandBar getCommandBar() {
		return commandBar;
	}

	public Updater getUpdater() {
		return updater;
	}

	public ListView getListView() {
		return listView;
	}

	public RecentChatList getRecentChats() {
		return recentChats;
	}

	public AccountListItem getAccountList() {
		return accountList;
	}

	public ConversationList getConversations() {
		return conversations;
	}

	public ConversationView getConversationView() {
		return conversationView;
	}

	public Vector getRooms() {
		return rooms;
	}

	public ProgressPanel getScreen(int id) {
		return (ProgressPanel) screens.get(new Integer(id));
	}

	/**
	 * The flag is accepted for every screen and changes nothing: the screen keeps its items and focus.
	 */
	public void showScreen(int id, boolean keep) {
		show(new Integer(id));
	}

	public void showMain() {
		show(MAIN);
	}

	public FormScreen findForm(String name) {
		// The name must be registered; an unknown name ends in a NullPointerException.
		return ((ProgressPanel) screens.get(name)).getForm();
	}

	public FormScreen openForm(String name) {
		show(name);
		return findForm(name);
	}

	/**
	 * Shows the named form; its Back leads to the screen named back.
	 */
	public void navigate(String back, String name) {
		// The Back target is stored against the target panel and stays until replaced.
		backs.put(screens.get(name), back);
		show(name);
	}

	public void selectTab(int tab) {
		this.tab = tab;
		refresh();
	}

	/**
	 * 2 means that no request runs any more: the progress bar hides.
	 */
	public void setState(int state) {
		if (state == 2 && current != null) {
			current.getProgressBar().setVisible(false);
		}
	}

	/**
	 * True while the accounts screen is shown.
	 */
	public boolean hasAccountScreen() {
		return current == getScreen(0);
	}

	/**
	 * Leaving a screen hides its progress bar and closes any Options overlay; an unknown key makes
	 * current null. No refresh happens here: key and pointer handlers refresh afterwards.
	 */
	private void show(Object key) {
		if (current != null) {
			current.getProgressBar().setVisible(false);
		}
		current = (ProgressPanel) screens.get(key);
		overlay = null;
		dialogs.setOverlay(null);
	}

	public Conversation findConversation(Account account, String id) {
		return conversations.find(account, id);
	}

	/**
	 * A room gets a ChatRoom as its reference; a chat with a known buddy gets the buddy and joins
	 * the recent chats, otherwise the id is the reference and a buddy made from it joins them.
	 */
	public Conversation openConversation(String id, Account account, String title, boolean isRoom) {
		Conversation conversation = new Conversation(id, account, title, null);
		if (isRoom) {
			ChatRoom room = new ChatRoom(id, title, account, conversation);
			rooms.addElement(room);
			conversation.setReference(room);
		} else {
			// The buddy list lookup decides whether the recent chats get the known buddy or a new
			// Buddy built from the id.
			Buddy buddy = Session.getInstance().getBuddyList().find(id, account);
			conversation.setReference(buddy != null ? buddy : id);
			recentChats.addChat(buddy != null ? buddy : new Buddy(account, id));
		}
		conversations.add(conversation);
		refresh();
		return conversation;
	}

	public void addMessage(Conversation conversation, String text, Object from) {
		// With a sender the line reads "name: text", using a buddy's display name or the sender's
		// toString; without one the text stands alone.
		conversation.addLine(from == null ? text
				: (from instanceof Buddy ? ((Buddy) from).getDisplayName() : from.toString()) + ": " + text);
		refresh();
	}

	public void addTimedMessage(Conversation conversation, String text, Object from, long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		// Minutes are zero-padded and hours are not: 9:05 gives "[9:05] ", 14:30 gives "[14:30] ".
		int minutes = calendar.get(Calendar.MINUTE);
		addMessage(conversation, "[" + calendar.get(Calendar.HOUR_OF_DAY) + (minutes < 10 ? ":0" : ":")
				+ minutes + "] " + text, from);
	}

	/**
	 * Lays the current screen out over the canvas above the banner and sets the soft keys: the top popup's
	 * while one shows, else the screen's.
	 */
	public void refresh() {
		if (current == null) {
			return;
		}
		setWidth(MainCanvas.getScreenWidth());
		setHeight(MainCanvas.getScreenHeight());
		listView.setVisible(tab == 0);
		conversationView.setVisible(tab == 1);
		// Only the main view rebuilds the list, keeping its selection, and titles itself after the
		// shown tab.
		if (current == screens.get(MAIN)) {
			listView.refresh(true);
			titleBar.setTitle(t(tab == 0 ? "CONTACTS" : "CHATS"));
		} else {
			titleBar.setTitle(current.getTitle());
		}
		current.setX(0);
		current.setY(0);
		current.setWidth(width);
		// The screen ends above the banner; the command bar is drawn over the bottom afterwards.
		current.setHeight(height - Session.getInstance().getBannerManager().getHeight());
		current.layoutChildren();
		commandBar.clear();
		// True from fillCommands means a popup supplied the soft keys, so the screen's own are
		// skipped.
		if (!dialogs.fillCommands(commandBar)) {
			int[] slots = (int[]) commands.get(current);
			for (int i = 0; i < 3; i++) {
				if (slots[i] >= 0) {
					// The tab key names the other tab: on contacts (tab 0) it reads CHATS.
					commandBar.setCommand(i, slots[i] == TAB ? t(tab == 0 ? "CHATS" : "CONTACTS")
							: t(LABELS[slots[i] - 100]), slots[i], null);
				}
			}
			// An Options left key gets the -1 icon.
			if (slots[0] == OPTIONS) {
				commandBar.setCommandIcon(0, -1);
			}
		}
	}

	public void paint(Graphics g) {
		// Holds the session lock, also taken by handleKey and pointerEvent, so painting never runs
		// mid-update from those.
		synchronized (Session.getInstance().getLock()) {
			g.setClip(0, 0, width, height);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, width, height);
			current.paint(g);
			// The clip is reset because the screen's painting may have narrowed it.
			g.setClip(0, 0, width, height);
			BannerManager banner = Session.getInstance().getBannerManager();
			banner.paint(g, height - commandBar.getBarHeight() - banner.getHeight());
			titleBar.paint(g);
			commandBar.paint(g);
			// Popups paint last so they cover the title, banner and command bar.
			dialogs.paint(g);
		}
	}

	/**
	 * The soft keys (-6, -5, -7) run the command in slots 0, 1 and 2; other keys go to the top
	 * popup, and to the screen when the popup leaves them. On the main view left and right switch
	 * the tab.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		synchronized (Session.getInstance().getLock()) {
			int slot = keyCode == -6 ? 0 : keyCode == -5 ? 1 : keyCode == -7 ? 2 : -1;
			if (slot >= 0) {
				command(commandBar.getCommandId(slot));
			} else if (dialogs.handleKey(keyCode, gameAction)) {
				// Off the main view keys go to the current screen; on it, -3 and -4 flip the tab
				// and other keys go to the shown tab's view.
				if (current != screens.get(MAIN)) {
					current.handleKey(keyCode, gameAction);
				} else if (keyCode == -3 || keyCode == -4) {
					tab = 1 - tab;
				} else {
					(tab == 0 ? (Component) listView : conversationView).handleKey(keyCode, gameAction);
				}
			}
			// Every key is reported as handled and relaid out, soft keys included.
			refresh();
			return true;
		}
	}

	public void pointerEvent(int x, int y, int type) {
		synchronized (Session.getInstance().getLock()) {
			// Taps on the command bar pick a slot by thirds of the width, running only on event
			// type 3: with width 240, x 170 gives 170 * 3 / 240 = 2, the right key.
			if (y >= height - commandBar.getBarHeight()) {
				if (type == 3) {
					command(commandBar.getCommandId(x * 3 / width));
				}
			} else if (!dialogs.handlePointer(x, y, type)) {
				current.pointerEvent(x, y, type);
			}
			refresh();
		}
	}

	public void showNotify() {
		// Resumes the handler's updates each time the canvas is shown.
		Session.getInstance().getHandler().resumeUpdates();
	}

	public void onSizeChanged() {
		refresh();
	}

	private void command(int id) {
		Session session = Session.getInstance();
		MessengerEventHandler handler = session.getHandler();
		FormScreen form = current.getForm();
		// Read before the popup is dismissed below, so answerYes still sees the popup that was
		// answered.
		String top = dialogs.describeTop();
		Object data = dialogs.getTopData();
		// While the Options overlay shows, ids 4 and 5 close it; only 4 runs the command mapped
		// from the selected entry through menu.
		if (overlay != null && (id == 4 || id == 5)) {
			int chosen = menu[overlay.getSelectedIndex()];
			overlay = null;
			dialogs.setOverlay(null);
			if (id == 4) {
				command(chosen);
			}
		} else if (id == 53 && top.equals("connectionlost")) {
			dialogs.dismiss(false);
			handler.onReconnecting();
			session.getConnection().reconnect();
		} else if (id == 53 && top.equals("sendingerror")) {
			dialogs.dismiss(false);
			((FileSendForm) getScreen(20).getForm()).send();
		} else if (id == 7 && top.equals("reconnecting")) {
			handler.cancelReconnect();
		} else if (id >= 0 && id < 100) {
			dialogs.dismiss(false);
		}
		// Runs after the chain above, so a Yes (8) acts on the popup it has already dismissed.
		switch (id) {
		case 8:
			answerYes(top, data);
			break;
		case OPTIONS:
			// Kept so the chosen index can be mapped back when the overlay closes.
			menu = (int[]) menus.get(current);
			overlay = new PopupMenu("menu");
			for (int i = 0; i < menu.length; i++) {
				overlay.append(t(LABELS[menu[i] - 100]));
			}
			dialogs.setOverlay(overlay);
			break;
		case LOGIN:
			showScreen(10, true);
			break;
		case SIGNUP:
			showScreen(9, true);
			break;
		case EXIT:
			session.shutdown();
			break;
		case BACK:
			show(backs.get(current));
			break;
		case DO_LOGIN:
			// The session is reset and the master account recorded before the login request;
			// signup passes true where login passes false.
			handler.resetSession();
			session.setMasterAccount(new MasterAccount(text(form, "username"), text(form, "password"), false));
			// Arguments go as alternating keys and values.
			request("login", new String[] { "user", text(form, "username"), "password", text(form, "password") });
			session.startLogin();
			break;
		case DO_SIGNUP:
			// Earlier marks on the form's items are cleared before a new request.
			clearMarks(form);
			handler.resetSession();
			session.setMasterAccount(new MasterAccount(text(form, "username"), text(form, "password"), true));
			int gender = ((ChoiceItem) form.getItem("gender")).getSelectedIndex();
			// Gender index 1 sends "m", 2 sends "f", and 0 (the "-" choice) sends an empty string.
			request("create", new String[] { "user", text(form, "username"), "email", text(form, "email"),
					"password", text(form, "password"), "password2", text(form, "password2"),
					"birthdate", ((DateItem) form.getItem("birthdate")).getText(),
					"gender", gender == 1 ? "m" : gender == 2 ? "f" : "" });
			break;
		case SET_LANGUAGE:
			// Locale codes are indexed in the same order as the language choices.
			String code = (String) session.getLocaleManager().getLocaleCodes()
					.elementAt(((ChoiceItem) form.getItem("language")).getSelectedIndex());
			Settings settings = session.getSettings();
			// Only a changed language is saved, and it is marked as not yet sent.
			if (!code.equals(settings.getLanguage())) {
				settings.setLanguage(code);
				settings.setLanguageSent(false);
				settings.saveSettings();
			}
			ServiceManager sm = session.getServiceManager();
			// With a service manager in state 1 the handler also gets the code and the settings
			// screen follows; otherwise the start screen does.
			if (sm != null && sm.getState() == 1) {
				handler.setLanguage(code);
				showScreen(2, true);
			} else {
				showScreen(19, true);
			}
			break;
		case ADD:
			showScreen(18, true);
			break;
		case DO_ADD:
			Account account = new Account((Service) Service.getAll().elementAt(
					((ChoiceItem) form.getItem("service")).getSelectedIndex()), text(form, "username"));
			account.setPassword(text(form, "password"));
			session.storeAccount(account);
			// The stored account logs in at once and the accounts screen shows again without
			// waiting for the result.
			session.getServiceManager().loginAccount(account, session.getMasterAccount(), null);
			showScreen(0, true);
			break;
		case DISCONNECT:
			// With no selected account nothing happens; presence 0 is set before the disconnect.
			if (accountList.getSelected() != null) {
				session.getServiceManager().setPresence(accountList.getSelected(), 0);
				handler.disconnectAccount(accountList.getSelected(), true);
			}
			break;
		case EDIT:
			navigate("settings_accounts", "edit_ralnerex");
			break;
		case SAVE:
			clearMarks(form);
			// The new password is stored and the request sent, then Back shows without waiting for
			// the reply.
			session.getMasterAccount().setNewPassword(text(form, "password"));
			request("update_ea", new String[] { "password", text(form, "password"), "password2", text(form, "password2") });
			show(backs.get(current));
			break;
		case LANGUAGE:
			showScreen(7, true);
			break;
		case SEND:
			((FileSendForm) form).send();
			break;
		case CANCEL_SEND:
			// The send is cancelled only while one runs; the main view shows either way.
			if (((FileSendForm) form).isSending()) {
				handler.cancelSend();
			}
			showMain();
			break;
		case OPEN:
			// Open acts only on the contacts tab: a group toggles and any other row opens a chat;
			// on the chats tab it does nothing.
			if (tab == 0 && listView.getSelected() instanceof ContactGroup) {
				listView.toggleSelected();
			} else if (tab == 0) {
				openChat();
			}
			break;
		case TAB:
			tab = 1 - tab;
			break;
		case CHAT:
			openChat();
			break;
		case SEND_FILE:
			Buddy target = selectedBuddy();
			if (target != null) {
				// The file send form is given the selected buddy and the picture from the settings
				// screen's picture item.
				FileSendForm sendForm = (FileSendForm) getScreen(20).getForm();
				PictureItem own = (PictureItem) getScreen(2).getForm().getItem("picture");
				sendForm.setTarget(target);
				sendForm.setPicture(own.getPicture(), own.getData());
				showScreen(20, true);
			}
			break;
		case PROFILE:
			if (selectedBuddy() != null) {
				((ProfileForm) findForm("profile")).setBuddy(selectedBuddy());
				show("profile");
			}
			break;
		case ACCOUNTS:
			showScreen(0, true);
			break;
		case SETTINGS:
			showScreen(2, true);
			break;
		case LOGOUT:
			session.getMasterAccount().setLoggingOut(true);
			handler.disconnect();
			break;
		}
	}

	/**
	 * Yes on a contact request accepts the requesting buddy; on an invitation it joins the room
	 * (the inviter's id when the event names none) and shows its conversation.
	 */
	private void answerYes(String top, Object data) {
		ServiceManager sm = Session.getInstance().getServiceManager();
		if (top.equals("new")) {
			sm.accept((Buddy) data);
		} else if (top.equals("invitation")) {
			Hashtable invitation = (Hashtable) data;
			Account account = (Account) invitation.get("session");
			// The room key is used when present, else the inviting user's id names the room.
			String room = (String) invitation.get(invitation.get("room") != null ? "room" : "user");
			sm.join(account, room);
			Conversation conversation = findConversation(account, room);
			// An existing conversation is reused, else a room conversation titled with its id
			// opens.
			conversationView.show(conversation != null ? conversation : openConversation(room, account, room, true));
			tab = 1;
			show(MAIN);
		}
	}

	private void request(String cmd, String[] keyValues) {
		Session.getInstance().getServiceManager().request(cmd, keyValues);
		// The progress shown here is hidden by setState(2).
		current.showProgress(false);
	}

	private static String text(FormScreen form, String item) {
		return ((TextItem) form.getItem(item)).getText();
	}

	/**
	 * Resets the state of edit, date and choice items to 0; other items are left as they are.
	 */
	private static void clearMarks(FormScreen form) {
		Vector items = form.getChildren();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof EditField) {
				((EditField) item).setState(0);
			} else if (item instanceof DateItem) {
				((DateItem) item).setState(0);
			} else if (item instanceof ChoiceItem) {
				((ChoiceItem) item).setState(0);
			}
		}
	}

	private Buddy selectedBuddy() {
		ListItem item = listView.getSelected();
		// A recent chat entry is unwrapped to its contact; groups and other rows give null.
		if (item instanceof RecentChatEntry) {
			item = ((RecentChatEntry) item).getContact();
		}
		return item instanceof Buddy ? (Buddy) item : null;
	}

	/**
	 * Opens the selected buddy's conversation on the chats tab and clears its unread marks.
	 */
	private void openChat() {
		Buddy buddy = selectedBuddy();
		if (buddy != null) {
			// Found by account and contact id; a new one is titled with the buddy's display name.
			Conversation conversation = findConversation(buddy.getAccount(), buddy.getContactId());
			if (conversation == null) {
				conversation = openConversation(buddy.getContactId(), buddy.getAccount(), buddy.getDisplayName(), false);
			}
			// Pending buddies are cleared so the conversation starts with nothing waiting.
			conversation.getPendingBuddies().removeAllElements();
			buddy.setUnread(false);
			conversationView.show(conversation);
			tab = 1;
			show(MAIN);
		}
	}

	/**
	 * The list scrolls within its own height.
	 */
	public int getSize() {
		return listView.getHeight();
	}

	public void setSelection(int index) {
		selection = index;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public Component getPanel() {
		return tabs;
	}

	public void setTitle(String title) {
		titleBar.setTitle(title);
	}
}
