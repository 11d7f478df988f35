package as.you.app.home.profiles;

import as.you.c.c.ConfigFile;
import as.you.c.c.ProductRegistry;
import as.you.c.c.Settings;
import app.home.HomeServer;
import app.home.HomeStartup;
import as.you.app.home.profiles.model.BlockAppsProfile;
import as.you.app.home.profiles.model.BlockDownProfile;
import as.you.app.home.profiles.model.CategoryFilter;
import as.you.app.home.profiles.model.FilterTime;
import as.you.app.home.profiles.model.ListSettings;
import as.you.app.home.profiles.model.UrlHistoryProfile;
import as.you.core.home.detection.UrlDetector;
import as.you.app.home.update.Updater;
import as.you.core.dictionary.Category;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.SharedLibraryManager;
import as.you.app.license.LicenseManager;
import as.you.app.analysis.ListManager;
import as.you.app.messaging.AdminHandler;
import proxy.server.ProxyServer;
import as.you.like.AdminUtil;
import as.you.like.FilterList;
import as.you.like.ProxyController;
import as.you.wish.AppException;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.h.d.ConnectionControl;
import as.you.wish.h.b.ObjectReader;
import as.you.wish.h.b.ObjectWriter;
import as.you.wish.h.b.TypeRegistry;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.core.util.HexUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Handles admin messages from the helper UI and forwards server
 * notifications to it.
 */
public class HomeAdminHandler extends AdminHandler implements KillerConstants {
	private static final int PROFILES_ID = 21;
	private static final int LISTS_ID = 20;
	private static final int PROXY_ID = 22;
	private static final int UPDATE_ID = 23;

	private Timer countdownTimer;
	private static final String siteHost = "www.vendor.example";

	/** There may be a helper for each proxy account. */
	private final Map<String, AdminConnection> helpers = new HashMap<String, AdminConnection>();

	private HomeServer context;

	public HomeAdminHandler(HomeServer delegate) {
		super(delegate);
		context = delegate;

		final NotificationCenter center = NotificationCenter.getInstance();

		// Add instance as an observer for notifications
		center.addObserver(this, LISTS_ID, "LibraryDidLoadNotification",
				SharedLibraryManager.getObject());
		center.addObserver(this, PROFILES_ID, "ProxyStatusDidChange", null);
		center.addObserver(this, PROXY_ID, "ProfileManagerDidLoadProfiles",
				null);
		center.addObserver(this, UPDATE_ID,
				"ApplicationKillerManagerDidLoadProfiles", null);
	}

	static {
		registerTypes();
	}

	private static void registerTypes() {
		try {
			TypeRegistry.register(20, ListSettings.class);
			TypeRegistry.register(21,
					CategoryFilter.class);
			TypeRegistry.register(22, FilterTime.class);
			TypeRegistry.register(23,
					UrlHistoryProfile.class);

			TypeRegistry.register(24,
					UrlHistoryProfile.UrlHistoryEntry.class);

			TypeRegistry.register(25,
					BlockAppsProfile.class);

			TypeRegistry.register(26,
					BlockDownProfile.class);

		} catch (final ExceptionInInitializerError e) {
			Logger.logExceptionWithMessage(e,
					"ExceptionInInitializerError (HomeAdminHandler): "
							+ e.getMessage());
		}
	}

	/**
	 * Called on socket close.
	 */
	@Override
	public void onClose(final ConnectionControl c) {
		super.onClose(c);
		helpers.values().removeAll(Collections.singleton(c));
		context.setDelegate(this);
	}

	// collect the names of the library's categories
	private List<String> categoryNames(final Dictionary library) {
		final List<String> dictlist = new ArrayList<String>();
		final Category[] cats = library.getCategories();
		if (null != cats) {
			for (final Category c : cats) {
				dictlist.add(c.getName());
			}
		}
		return dictlist;
	}

	// dispatch notification to admin connection
	@Override
	public void onNotification(final int id, Notification notification) {
		final AdminConnection channel = getConnection();
		if (null != channel) {
			Map<String, Object> data = null;

			int cookie = 0;
			switch (id) {
			case LISTS_ID:
				// serialize the category names
				final Dictionary library = (Dictionary) notification.getObject();
				cookie = 3;
				data = new HashMap<String, Object>();
				try {
					final List<String> dictlist = categoryNames(library);
					data.put("categories", ObjectWriter.toBytes(dictlist));
				} catch (final IOException e) {
					Logger.logException(e);
				}
				break;
			case PROFILES_ID:
				cookie = 20;
				data = new HashMap<String, Object>();
				data.put("status", notification.getObject());
				break;
			case PROXY_ID:
				cookie = 21;
				break;
			case UPDATE_ID:
				cookie = 22;
				break;
			default:
				// let superclass deliver other notifications
				super.onNotification(id, notification);
				return;
			}

			// construct update message and serialize results
			AdminMessage update = new AdminMessage(253,
					cookie, 0, null);
			if (null != data) {
				try {
					final byte[] results = ObjectWriter.toBytes(data);
					update.setData(results);
				} catch (Exception e) {
					sendException(channel, update, e,
							"Error while serializing notification");
				}
			}

			// send update
			channel.enqueue(update);
		}
	}

	@Override
	public void handleMessage(AdminConnection channel, AdminMessage msg)
			throws Exception {
		try {
			switch (msg.getType()) {
			case 20:
				// blacklist and whitelist
				handleListMessage(channel, msg);
				break;

			case 21:
				// filter profiles
				handleProfilesMessage(channel, msg);
				break;

			case 22:
				// proxy enabling
				handleProxyMessage(channel, msg);
				break;

			case 23:
				// software updates
				handleUpdateMessage(channel, msg);
				break;
			case 24:
				handleCacheMessage(channel, msg);
				break;
			case 25:
				handleSessionMessage(channel, msg);
				break;
			case 26:
				// connection test
				handleConnectionTest(channel, msg);
				break;
			case 27:
				// helper
				handleHelperMessage(channel, msg);
				break;
			case 28:
				// advanced settings
				handleSettingsMessage(channel, msg);
				break;
			case 29:
				// admin notifications for helpers
				handleAdminMessage(channel, msg);
				break;
			default:
				// call superclass
				super.handleMessage(channel, msg);
			}

			flushIfPending(channel);
		} catch (final Throwable e) {
			sendException(channel, msg, e, "Error while handing " + msg);
		}
	}

	/**
	 * Marks the first run as done when the peer reports it.
	 */
	@Override
	protected void handleNotification(AdminConnection conn, AdminMessage msg)
			throws BackingStoreException {
		switch (msg.getGroup()) {
		case 30:
			// we just booted
			final Preferences node = Environment.getPreferences().node(
					"com/ralmelix/livemark/status");
			node.putBoolean("first-run", false);
			node.sync();
			break;
		default:
			super.handleNotification(conn, msg);
		}
	}

	private void handleHelperMessage(AdminConnection channel, AdminMessage msg)
			throws IOException {
		final ApplicationKillerManager mgr = ApplicationKillerManager
				.getInstance();

		switch (msg.getGroup()) {
		case 1:
			// get profiles
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(CategoryFilterManager.getInstance().getCurrentName());

			final TreeMap profiles = mgr.getProfiles();

			mgr.fromMap(profiles);

			list.add(profiles);

			byte[] blob = ObjectWriter.toBytes(list);
			sendStatusBytes(channel, msg.getTx(), 27,
					1, 0, blob);

			break;

		case 2:
			// replace current profile set
			final Map map = (Map) ObjectReader
					.readFromBytes(msg.getData());
			mgr.setProfiles(map);
			mgr.saveProfiles();
			mgr.reload();

			sendStatus(channel, msg.getTx(), 27,
					2, 1);
			break;

		case 3:
			// register the helper's connection for its account
			final String account = (String) ObjectReader.readFromBytes(msg
					.getData());
			helpers.put(account, channel);
			sendStatusBytes(channel, msg.getTx(), 27,
					3, 0,
					(byte[]) null);
			break;

		default:
			Logger.warning("Unhandled message subtype " + msg.getGroup()
					+ " of " + msg);
		}
	}

	private void handleSettingsMessage(AdminConnection channel, AdminMessage msg)
			throws IOException {
		final DownloadBlockerManager mgr = DownloadBlockerManager.getInstance();

		switch (msg.getGroup()) {
		case 1:
			// get profiles
			List<Object> list = new ArrayList<Object>();
			list.add(CategoryFilterManager.getInstance().getCurrentName());
			final TreeMap profiles = mgr.getProfiles();

			mgr.fromMap(profiles);
			list.add(profiles);

			byte[] blob = ObjectWriter.toBytes(list);
			sendStatusBytes(channel, msg.getTx(), 28,
					1, 0, blob);
			break;

		case 2:
			// replace current profile set
			final Map map = (Map) ObjectReader
					.readFromBytes(msg.getData());
			mgr.setProfiles(map);
			mgr.save();

			sendStatus(channel, msg.getTx(), 28,
					2, 1);
			break;

		default:
			Logger.warning("Unhandled message subtype " + msg.getGroup()
					+ " of " + msg);
		}
	}

	private void handleCacheMessage(AdminConnection channel, AdminMessage msg)
			throws IOException {
		final ProfileManager mgr = ProfileManager.getInstance();

		TreeMap profiles;
		List<Object> list;
		byte[] blob;

		switch (msg.getGroup()) {
		case 1:
			// get profiles
			list = new ArrayList<Object>();
			list.add(CategoryFilterManager.getInstance().getCurrentName());
			profiles = mgr.getProfiles();

			mgr.fromMap(profiles);

			list.add(profiles);
			blob = ObjectWriter.toBytes(list);
			sendStatusBytes(channel, msg.getTx(), 24,
					1, 0, blob);
			break;

		case 2:
			// replace current profile set
			int status = 1;
			if (msg.getSubtype() == 5) {
				status = 2;
			}

			mgr.replaceProfiles((Map) ObjectReader
					.readFromBytes(msg.getData()));
			mgr.save();

			sendStatus(channel, msg.getTx(), 24,
					2, status);

			mgr.startQuotaThread();
			break;

		default:
			Logger.warning("Unhandled message subtype " + msg.getGroup()
					+ " of " + msg);
		}
	}

	private void handleConnectionTest(AdminConnection channel, AdminMessage msg)
			throws IOException {
		switch (msg.getGroup()) {
		case 1:
			// request connection test

			// open and close a connection to the site host on port 80
			final Socket sock = new Socket(siteHost, 80);
			sock.close();
			sendStatusBytes(channel, msg.getTx(), 26,
					1, 0, (byte[]) null);
			break;

		default:
			Logger.warning("Unhandled message subtype " + msg.getGroup()
					+ " of " + msg);
		}
	}

	private void handleSessionMessage(AdminConnection channel, AdminMessage msg)
			throws IOException {
		final ReportManager mgr = ReportManager.getInstance();

		switch (msg.getGroup()) {
		case 1:
			// get reports

			ArrayList<Object> list = new ArrayList<Object>();
			list.add(CategoryFilterManager.getInstance().getCurrentName());

			final TreeMap reports = mgr
					.getReports();
			mgr.fromMap(reports);
			list.add(reports);

			byte[] blob = ObjectWriter.toBytes(list);
			sendStatusBytes(channel, msg.getTx(), 25,
					1, 0, blob);
			break;

		case 2:
			// clear existing report
			final String reportName = new String(msg.getData());
			mgr.getReport(reportName).clear();
			mgr.save();

			sendStatus(channel, msg.getTx(), 25,
					2, 1);
			break;

		default:
			Logger.warning("Unhandled message subtype " + msg.getGroup()
					+ " of " + msg);
		}
	}

	@Override
	protected int getGestalt(final int key) {
		int rc = -1;
		switch (key) {
		case 10:
			rc = FilterList.isLoaded() ? 1 : 0;
			break;
		case 11:
			final UrlDetector filter = (UrlDetector) SharedLibraryManager
					.getObject();
			if (null != filter) {
				rc = HomeStartup.startupEnabled ? 1 : 0;
			} else {
				rc = 0;
			}
			break;
		default:
			Logger.warning("Unhandled gestalt value " + key);
			rc = super.getGestalt(key);
		}
		return rc;
	}

	private void handleProfilesMessage(AdminConnection channel, AdminMessage msg)
			throws IOException {
		final CategoryFilterManager mgr = CategoryFilterManager.getInstance();

		switch (msg.getGroup()) {

		case 0:
			sendProfiles(channel, msg, mgr);
			break;

		case 1:
			applyProfiles(channel, msg, mgr);
			break;

		case 2:
			sendProfileCount(channel, msg);
			break;

		default:
			Logger.warning("Unhandled profile message subtype " + msg.getGroup()
					+ " of " + msg);
		}
	}

	private void sendProfileCount(final AdminConnection channel,
			final AdminMessage msg) throws IOException {
		byte[] blob = null;

		if (SharedLibraryManager.getObject().getCategoryCount() > 0) {
			blob = ObjectWriter.toBytes(categoryNames(SharedLibraryManager.getObject()));
		}
		sendStatusBytes(channel, msg.getTx(), 21,
				2, 0, blob);
	}

	private void sendProfiles(final AdminConnection channel,
			final AdminMessage msg, final CategoryFilterManager mgr)
			throws IOException {
		final List<Object> list = new ArrayList<Object>();
		list.add(mgr.getCurrentName());
		final TreeMap profiles = mgr.getProfilesMap();
		mgr.fromMap(profiles);
		list.add(profiles);
		final byte[] blob = ObjectWriter.toBytes(list);
		sendStatusBytes(channel, msg.getTx(), 21,
				0, 0, blob);
	}

	private void applyProfiles(final AdminConnection channel,
			final AdminMessage msg, final CategoryFilterManager mgr)
			throws IOException {
		mgr.replaceProfiles((Map) ObjectReader
				.readFromBytes(msg.getData()));
		mgr.saveProfiles();
		sendStatus(channel, msg.getTx(), 21,
				1, 0);
	}

	private void handleListMessage(final AdminConnection channel,
			final AdminMessage msg) throws IOException, URISyntaxException {
		switch (msg.getGroup()) {
		case 0:
			sendListSettings(channel, msg);
			break;

		case 1:
			applyListSettings(channel, msg);
			break;
		case 2:
			addWhitelistEntry(msg);
			break;
		case 3:
			addBlacklistEntry(msg);
			break;
		default:
			Logger.warning("Unhandled list message subtype " + msg.getGroup()
					+ " of " + msg);
		}
	}

	private void addWhitelistEntry(AdminMessage msg) throws IOException,
			URISyntaxException {
		final String listRoot = Settings.getListsDirectory();

		// get the new site
		final String site = (String) ObjectReader.readFromBytes(msg.getData());

		// modify whitelist
		Set<String> list = ListManager.getWhitelist().getItems();
		if (null == list) {
			list = new HashSet<String>();
		}
		list.add(site);

		// write updated whitelist
		final PrintStream out = new PrintStream(new File(new File(ClassLoader
				.getSystemResource(listRoot).toURI()), "whitelist.txt"));
		try {
			for (final Object element : list) {
				final String itemHost = (String) element;
				out.print(itemHost);
				out.print('\n');
			}
		} finally {
			out.close();
		}

		// reload lists
		ListManager.loadLists();
	}

	private void addBlacklistEntry(AdminMessage msg) throws IOException,
			URISyntaxException {
		final String listRoot = Settings.getListsDirectory();

		// get the new site
		final String site = (String) ObjectReader.readFromBytes(msg.getData());

		// modify blacklist
		Set<String> list = ListManager.getBlacklist().getItems();
		if (null == list) {
			list = new HashSet<String>();
		}
		list.add(site);

		// write updated blacklist
		final PrintStream out = new PrintStream(new File(new File(ClassLoader
				.getSystemResource(listRoot).toURI()), "blacklist.txt"));
		for (final Object element : list) {
			final String itemHost = (String) element;
			out.print(itemHost);
			out.print('\n');
		}
		out.close();

		// reload lists
		ListManager.loadLists();
	}

	private void sendListSettings(final AdminConnection channel,
			final AdminMessage msg) throws IOException {
		// assemble settings object
		final ListSettings l = new ListSettings();
		l.listsEnabled = Settings.isListsEnabled();
		final Set<String> list = ListManager.getBlacklist().getItems();
		if (null != list) {
			l.blacklist = new ArrayList<String>(list);
		}
		final Set<String> list2 = ListManager.getWhitelist().getItems();
		if (null != list2) {
			l.whitelist = new ArrayList<String>(list2);
		}
		Logger.verbose("Sending " + l);
		final byte[] payload = ObjectWriter.toBytes(l);

		// send status
		sendStatusBytes(channel, msg.getTx(), 20,
				0, 0, payload);
	}

	private void applyListSettings(final AdminConnection channel,
			final AdminMessage msg) throws IOException, URISyntaxException {

		if (msg.getData() != null) {
			int status = 0;
			if (msg.getSubtype() == 5) {
				status = 2;
			}

			// read new list settings
			final ListSettings l = (ListSettings) ObjectReader.readFromBytes(msg
					.getData());

			// save preference
			ConfigFile.getInstance().setBoolean(l.listsEnabled, "livemark.lists.enable");
			ConfigFile.getInstance().save();

			// maybe write blacklist and whitelist
			final String listRoot = Settings.getListsDirectory();
			if (null != l.blacklist) {
				final PrintStream out = new PrintStream(new File(new File(
						ClassLoader.getSystemResource(listRoot).toURI()),
						"blacklist.txt"));
				try {
					for (final Iterator<String> i = l.blacklist.iterator(); i
							.hasNext(); ) {
						final String itemHost = i.next();
						out.print(itemHost);
						out.print('\n');
					}
				} finally {
					out.close();
				}
			}
			if (null != l.whitelist) {
				final PrintStream out = new PrintStream(new File(new File(
						ClassLoader.getSystemResource(listRoot).toURI()),
						"whitelist.txt"));
				try {
					for (final Iterator<String> i = l.whitelist.iterator(); i
							.hasNext(); ) {
						final String itemHost = i.next();
						out.print(itemHost);
						out.print('\n');
					}
				} finally {
					out.close();
				}
			}

			// reload lists
			ListManager.loadLists();

			Logger.verbose("Lists enable is now "
					+ ConfigFile.getInstance().getBoolean(
					"livemark.lists.enable"));

			// send status
			sendStatus(channel, msg.getTx(), 20,
					1, status);
		}
	}

	/**
	 * Checks the license, then enables the proxy now or schedules it after the
	 * requested delay.
	 */
	@Override
	protected void handleStatus(final AdminConnection conn, final AdminMessage msg) {
		switch (msg.getGroup()) {
		case 1:

			if (LicenseManager.getStatus() != 2
					&& LicenseManager.getStatus() != 1) {
				sendErrorReply(conn, msg, -20, "Invalid license status");
				return;
			}

			// delay in seconds
			final int delay = msg.getSubtype();
			if (delay <= 0) {

				// dispose of any existing timer
				if (null != countdownTimer) {
					countdownTimer.cancel();
					countdownTimer = null;
				}

				// start immediately
				final Preferences prefs = Environment.getPreferences().node(
						"com/ralmelix/livemark");
				prefs.putBoolean("disabled", false);
				try {
					prefs.sync();
				} catch (BackingStoreException e) {
					Logger.logExceptionWithMessage(e, null);
				}

				msg.setSubtype(1);
			} else {

				// dispose of any existing timer
				if (null != countdownTimer) {
					countdownTimer.cancel();
					countdownTimer = null;
				}

				// set timer
				countdownTimer = new Timer("HomeAdminCountdownTimer", true);
				final TimerTask countdown = new TimerTask() {
					@Override
					public void run() {
						ProductRegistry.setConnected(true);
					}
				};
				countdownTimer.schedule(countdown, delay * 1000);

				// pass off to parent
				msg.setSubtype(0);
			}
			break;
		}
		super.handleStatus(conn, msg);
	}

	protected void handleUpdateMessage(final AdminConnection channel,
			final AdminMessage msg) {
		switch (msg.getGroup()) {
		case 1:
			// fetch update
			try {
				Updater.updateNow();
			} catch (IOException e) {
				sendException(channel, msg, e, "Update Failed");
			}
			break;
		case 2:
			// update priority
			Updater.checkForUpdates();
			sendStatus(channel, msg.getTx(), 23,
					2, Updater.prefs().getInt("priority", 0));
			break;
		case 3:
			// auto-update setting
			final int val = Updater.prefs().getInt("auto",
					2);
			sendStatus(channel, msg.getTx(), 23,
					3, val);
			break;
		case 4:
			// store auto-update setting
			final Preferences userPrefs = Updater.prefs();
			userPrefs.putInt("auto", msg.getSubtype());
			try {
				userPrefs.sync();
			} catch (Exception e) {
				Logger.logException(e);
			}
			sendStatus(channel, msg.getTx(), 23,
					3,
					userPrefs.getInt("auto", 1));
			break;
		default:
			Logger.warning("Unhandled message subtype " + msg.getGroup()
					+ " of " + msg);
			break;
		}
	}

	protected void handleProxyMessage(final AdminConnection channel,
			final AdminMessage msg) {
		switch (msg.getGroup()) {
		case 2:
			int rc = AdminUtil.getProxyStatus();

			sendStatus(channel, msg.getTx(), 22,
					msg.getGroup(), rc < 0 ? 0 : rc);
			break;
		case 1:
			setProxy(channel, msg);
			break;
		case 0:
			unsetProxy(channel, msg);
			break;
		default:
			Logger.warning("Unhandled message subtype " + msg.getGroup()
					+ " of " + msg);
			sendStatus(channel, msg.getTx(), 22,
					msg.getGroup(), 0);
		}
	}

	private void unsetProxy(final AdminConnection conn,
			final AdminMessage msg) {
		// unset the proxy
		final ProxyServer proxy = context.getDelegate();
		List errors = ProxyController.applyProxy(proxy.getHost(), proxy
				.getPort(), false);
		if (errors.isEmpty()) {
			// disconnect and drop any pending countdown
			ProductRegistry.setConnected(false);
			if (null != countdownTimer) {
				countdownTimer.cancel();
				countdownTimer = null;
			}

			sendStatus(conn, msg.getTx(), 22, msg.getGroup(),
					1);
		} else {
			final Iterator i = errors.iterator();
			while (i.hasNext()) {
				sendException(conn, msg, (Exception) i.next(),
						"Error while unsetting proxy");
			}
		}
	}

	private void setProxy(final AdminConnection conn,
			final AdminMessage msg) {
		final ProxyServer proxy = context.getDelegate();

		// set the proxy
		List errors = ProxyController.applyProxy(proxy.getHost(), proxy
				.getPort(), true);
		if (errors.isEmpty()) {
			if (LicenseManager.getStatus() == 2) {
				// connect only for this license status
				ProductRegistry.setConnected(true);
			}

			sendStatus(conn, msg.getTx(), 22, msg.getGroup(),
					1);
		} else {
			final Iterator i = errors.iterator();
			while (i.hasNext()) {
				sendException(conn, msg, (Exception) i.next(),
						"Error while setting proxy");
			}
		}
	}

	protected void handleAdminMessage(final AdminConnection channel,
			final AdminMessage msg) throws IOException, BackingStoreException,
			NoSuchAlgorithmException {
		final String passwd = (String) ObjectReader.readFromBytes(msg.getData());
		boolean authenticated;

		switch (msg.getGroup()) {
		case 1:
			authenticated = verifyAdminPassword(passwd);
			break;
		case 2:
			// check the user name and the SHA1 hash of the password,
			// separated by a newline

			final int userEnd = passwd.indexOf('\n');
			final String user = passwd.substring(0, userEnd);
			authenticated = AdminUtil.checkUser(user)
					&& AdminUtil.checkHash(sha1Hex(passwd
					.substring(userEnd + 1)));
			break;
		default:
			throw new AppException("Unhandled message subtype "
					+ msg.getGroup() + " of " + msg);
		}

		sendStatus(channel, msg.getTx(), msg.getType(), msg.getGroup(),
				authenticated ? 1 : 0);
	}

	public static boolean verifyAdminPassword(String passwd)
			throws BackingStoreException, NoSuchAlgorithmException {
		final Preferences prefs = Environment.getPreferences().node(
				"com/ralmelix/livemark/admin");

		// save the password to the preferences
		prefs.put("temp", passwd);
		prefs.sync();

		Logger.verbose("prefs synched");

		// check the SHA1 hash of the password
		return AdminUtil.checkPasswordHash(sha1Hex(passwd));
	}

	private static String sha1Hex(String password)
			throws NoSuchAlgorithmException {
		final MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		final byte[] raw = sha1.digest(password.getBytes());
		return HexUtils.toHex(raw);
	}

	public void shutdown() {
		broadcastTerminate();
		closeConnection(getConnection());
	}

	private void broadcastTerminate() {
		Logger.debug("Send ADMIN_TERMINATE msg to helpers");

		final int adminCookie = 29;
		broadcast(adminCookie, 3, null);
	}

	public void broadcast(final int type, final int subtype, final byte[] data) {
		final Iterator conIt = helpers.values().iterator();
		while (conIt.hasNext()) {
			final AdminConnection conn = (AdminConnection) conIt.next();
			Logger.debug("Send ADMIN_TERMINATE msg to " + conn);
			sendMessage(type, subtype, data, conn);
		}
	}

	public void sendToHelper(String account, final int type,
			final int subtype, final String message) {
		final AdminConnection conn = helpers.get(account);
		if (null != conn) {
			final String msg = message + '\u0000';
			sendMessage(type, subtype, msg.getBytes(), conn);
		} else {
			Logger.warning("Could not find a helper connection for \"" + account
					+ "\"");
		}
	}

	@Override
	protected AdminMessage buildMessage(final int type, final byte[] data) {
		return new AdminMessage2(255, type, 0, data);
	}

	private void sendMessage(final int type, final int subtype,
			final byte[] data, final AdminConnection conn) {
		conn.enqueue(new AdminMessage2(type, subtype, 0, data));
	}
}
