/*
 * One messenger session per run: the lock that every handler and the drawing take, the settings,
 * the master account and its IM accounts, the buddy list, the main screen, the connection and
 * service manager, the event handler, banner and locale managers, the login timeout and the
 * reconnecting flag. shutdown closes the connection and finishes the session, which ends the
 * canvas loop and so the MIDlet.
 */
package vft.ui.com.ebuddy.messenger;

import java.util.Vector;

import com.ralnerex.messenger.ContactCache;
import com.ralnerex.messenger.LocaleManager;
import com.ralnerex.messenger.MasterAccount;
import com.ralnerex.messenger.MessengerEventHandler;
import com.ralnerex.messenger.Service;
import com.ralnerex.messenger.Settings;

import vft.ui.Account;
import vft.ui.BannerManager;
import vft.ui.Buddy;
import vft.ui.BuddyList;
import vft.ui.Connection;
import vft.ui.MainCanvas;
import vft.ui.MainScreen;
import vft.ui.ProgressPanel;
import vft.ui.ServiceManager;
import vft.ui.TaskScheduler;

public final class Session {
	private static Session instance;

	private final Object lock = new Object();
	private final MainCanvas canvas;
	private final Settings settings = new Settings();
	private final Vector accounts = new Vector();
	/**
	 * Accounts of the last logout and accounts waiting for the server to confirm them; a login
	 * event takes them up again with their passwords.
	 */
	private final Vector storedAccounts = new Vector();
	private final BuddyList buddyList = new BuddyList();
	private final Connection connection = new Connection();
	private final LocaleManager localeManager = new LocaleManager();
	private final BannerManager bannerManager = new BannerManager();
	private MainScreen screen;
	private MessengerEventHandler handler;
	private MasterAccount master;
	private ServiceManager serviceManager;
	private Runnable loginTask;
	private boolean reconnecting;
	private boolean finished;

	private Session(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public static Session create(MainCanvas canvas) {
		instance = new Session(canvas);
		instance.screen = new MainScreen();
		ProgressPanel.setHost(instance.screen);
		instance.handler = new MessengerEventHandler(instance);
		instance.screen.refresh();
		instance.handler.applyLocaleSettings(instance.settings.getLanguage() == null);
		return instance;
	}

	public static Session getInstance() {
		return instance;
	}

	public static void destroy() {
		instance = null;
	}

	public Object getLock() {
		return lock;
	}

	public MainCanvas getDisplay() {
		return canvas;
	}

	public MainScreen getScreen() {
		return screen;
	}

	public MessengerEventHandler getHandler() {
		return handler;
	}

	public Settings getSettings() {
		return settings;
	}

	public Connection getConnection() {
		return connection;
	}

	public BuddyList getBuddyList() {
		return buddyList;
	}

	public BannerManager getBannerManager() {
		return bannerManager;
	}

	public LocaleManager getLocaleManager() {
		return localeManager;
	}

	public MasterAccount getMasterAccount() {
		return master;
	}

	public void setMasterAccount(MasterAccount master) {
		this.master = master;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * Clearing the service manager logs the session out: its accounts are kept as stored accounts
	 * and their buddies leave the list.
	 */
	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
		if (serviceManager == null && !accounts.isEmpty()) {
			for (int i = 0; i < accounts.size(); i++) {
				storedAccounts.addElement(accounts.elementAt(i));
			}
			accounts.removeAllElements();
			buddyList.clear();
			onAccountsChanged();
		}
	}

	public Vector getAccounts() {
		return accounts;
	}

	public Account findAccount(String user, Service service) {
		for (int i = 0; i < accounts.size(); i++) {
			Account account = (Account) accounts.elementAt(i);
			if (account.getService() == service && account.getUser().equalsIgnoreCase(user)) {
				return account;
			}
		}
		return null;
	}

	public Account findStoredAccount(String serviceName, String user) {
		for (int i = storedAccounts.size() - 1; i >= 0; i--) {
			Account account = (Account) storedAccounts.elementAt(i);
			if (account.getServiceName().equalsIgnoreCase(serviceName) && account.getUser().equalsIgnoreCase(user)) {
				return account;
			}
		}
		return null;
	}

	public void storeAccount(Account account) {
		storedAccounts.addElement(account);
	}

	/**
	 * An account that the server confirms takes the password of the stored account it stands for.
	 */
	public void addAccount(Account account) {
		Account stored = findStoredAccount(account.getServiceName(), account.getUser());
		if (stored != null) {
			storedAccounts.removeElement(stored);
			if (account.getPassword() == null) {
				account.setPassword(stored.getPassword());
			}
		}
		accounts.addElement(account);
		onAccountsChanged();
	}

	public void removeAccount(Account account) {
		accounts.removeElement(account);
		onAccountsChanged();
	}

	public void removeBuddy(Buddy buddy) {
		buddyList.remove(buddy);
		ContactCache.getInstance().removeBuddy(buddy, true);
	}

	public Vector getStoredBuddies() {
		return ContactCache.getInstance().getStoredBuddies();
	}

	public void onAccountsChanged() {
		screen.getListView().refresh(true);
		screen.refresh();
	}

	public void onMasterInfoChanged() {
		screen.refresh();
	}

	/**
	 * Called after Service.configure: the list shows typing and statuses anew.
	 */
	public void applyConfiguration() {
		onAccountsChanged();
	}

	/**
	 * Starts the login timeout: without a login answer in 30 seconds the connection counts as lost.
	 */
	public void startLogin() {
		loginTask = new Runnable() {
			public void run() {
				if (loginTask == this) {
					loginTask = null;
					handler.connectionLost();
				}
			}
		};
		TaskScheduler.getInstance().schedule(loginTask, 30000);
	}

	public Object getLoginTask() {
		return loginTask;
	}

	public void finishLogin() {
		TaskScheduler.getInstance().cancel(loginTask);
		loginTask = null;
	}

	public boolean isReconnecting() {
		return reconnecting;
	}

	public void setReconnecting(boolean reconnecting) {
		this.reconnecting = reconnecting;
	}

	public boolean isFinished() {
		return finished;
	}

	public void shutdown() {
		connection.close();
		finished = true;
	}
}
