/*
 * Routes admin-protocol messages from an admin client and from helper connections to the home
 * server's list, profile, report, proxy, update and validation features, and pushes server
 * notifications back to the client. handleMessage switches on the message type, and each handler
 * switches on the return code, which acts as a subtype; it decodes the payload with ObjectReader,
 * updates a manager, file or preference node, and replies with the request's sequence number.
 * Every handled request ends with finishRequest. Helper connections are kept by login in
 * helperConnections for targeted or broadcast sends. countdownTimer is shared by
 * handleStatusRequest and unsetProxy.
 */
package app.killer;

import app.killer.profile.BlockAppsProfile;
import app.killer.profile.BlockDownProfile;
import app.killer.profile.LinkHistory;
import app.killer.profile.ListProfile;
import app.update.SoftwareUpdater;
import as.you.app.home.profiles.model.CategoryFilter;
import as.you.app.home.profiles.model.FilterTime;
import as.you.c.c.ConfigFile;
import as.you.c.c.Settings;
import as.you.c.c.ProductRegistry;
import as.you.app.license.LicenseManager;
import proxy.server.ProxyServer;
import as.you.app.home.HomeServer;
import app.home.HomeStartup;
import as.you.app.analysis.ListManager;
import as.you.core.dictionary.Category;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.SharedLibraryManager;
import as.you.server.admin.AdminHandler;
import as.you.like.FilterList;
import as.you.like.AdminUtil;
import as.you.like.ProxyController;
import as.you.wish.AppException;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.core.util.HexUtils;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.net.serial.TypeRegistry;
import as.you.wish.net.conn.Connection;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class HomeAdminHandler extends AdminHandler implements KillerConstants  {
	/**
	 * Observer tokens passed to NotificationCenter; onNotification maps them to reply return
	 * codes: 20 to 3, 22 to 21, 21 to 20, 23 to 22.
	 */
	private static final int PROXY_STATUS_NOTIFICATION = 21;
	private static final int LIBRARY_LOADED_NOTIFICATION = 20;
	private static final int PROFILES_LOADED_NOTIFICATION = 22;
	private static final int APP_KILLER_LOADED_NOTIFICATION = 23;
	/**
	 * Host that handleConnectivityCheck opens a socket to on port 80.
	 */
	private final static String HOST_NAME = "www.connectivity-probe.example";
    /**
     * At most one live timer: each new schedule cancels the previous one, and unsetProxy cancels
     * it too. When it fires it calls ProductRegistry.setConnected(true).
     */
    private Timer countdownTimer;
    private HomeServer homeServer;
	/**
	 * Helper connections keyed by the login string sent in app-killer subtype 3; a second helper
	 * with the same login replaces the first entry.
	 */
	private final Map<String,AdminConnection> helperConnections = new HashMap<String,AdminConnection>();
	
	static {
		// Runs once when the class is loaded, so the profile types are registered before any
		// instance serializes or reads a payload.
		registerMessageTypes();
    }
	
	/**
	 * Binds each profile class to a numeric id (20 to 26) in TypeRegistry, so ObjectWriter and
	 * ObjectReader can carry these types in payloads.
	 */
	private static void registerMessageTypes() {
	    try {
	    	TypeRegistry.register(20, ListProfile.class);
	    	TypeRegistry.register(21, CategoryFilter.class);
	    	TypeRegistry.register(22, FilterTime.class);
	    	TypeRegistry.register(23, LinkHistory.class);
	    	TypeRegistry.register(24, LinkHistory.HistoryEntry.class);
	    	TypeRegistry.register(25, BlockAppsProfile.class);
	    	TypeRegistry.register(26, BlockDownProfile.class);
	    } catch (ExceptionInInitializerError e) {
	    	Logger.logExceptionWithMessage(e, "ExceptionInInitializerError (HomeAdminHandler): "+e.getMessage());
	    }
	}
	
	public HomeAdminHandler(HomeServer server) {
		super(server);
		this.homeServer= server;
		// The library observer passes the current library as its last argument, while the other
		// three pass null.
		NotificationCenter.getInstance().addObserver(this, LIBRARY_LOADED_NOTIFICATION, "LibraryDidLoadNotification", SharedLibraryManager.getLibrary());
		NotificationCenter.getInstance().addObserver(this, PROXY_STATUS_NOTIFICATION, "ProxyStatusDidChange", null);
		NotificationCenter.getInstance().addObserver(this, PROFILES_LOADED_NOTIFICATION, "ProfileManagerDidLoadProfiles", null);
		NotificationCenter.getInstance().addObserver(this, APP_KILLER_LOADED_NOTIFICATION, "ApplicationKillerManagerDidLoadProfiles", null);
	}
	
	@Override
	public void onClosed(Connection connection) {
		super.onClosed(connection);
		// removeAll with a singleton removes every entry whose value is this connection, so a
		// connection registered under several logins is dropped from all of them.
		helperConnections.values().removeAll(Collections.singleton(connection));
		// Installs this handler on the home server again after the connection has closed.
		this.homeServer.setHandler(this);
	}

	/**
	 * Returns category names in the order getCategories gives them; a null category array yields
	 * an empty list.
	 */
	private List<String> collectProfileNames(Dictionary dictionary) {
		List<String> list = new ArrayList<String>();
		Category[] categories = dictionary.getCategories();
		if (null != categories) {
			for (Category c : categories) {
				list.add(c.getName());
			}
		}
		return list;
	}
	
	@Override
	public void onNotification( int type, Notification notification ) {
		// Notifications are only forwarded while an admin connection is current; otherwise they
		// are dropped.
		AdminConnection connection = getConnection();
		if (connection != null) {
			int returnCode = 0;
			Map<String, Object> map = null;
			switch (type) {
			case LIBRARY_LOADED_NOTIFICATION:
				returnCode = 3;
				Dictionary library = (Dictionary)notification.getObject();
				map = new HashMap<String,Object>();
				try {
					// If serialization fails the error is only logged; the map stays without
					// "categories" and the message is still sent.
					map.put("categories", ObjectWriter.toBytes(collectProfileNames(library)));
				} catch (IOException e) {
					Logger.logException(e);
				}
				break;
			case PROFILES_LOADED_NOTIFICATION:
				returnCode = 21;
				break;
			case PROXY_STATUS_NOTIFICATION:
				returnCode = 20;
				map = new HashMap<String, Object>();
				map.put("status", notification.getObject());
				break;
			case APP_KILLER_LOADED_NOTIFICATION:
				returnCode = 22;
				break;
			// Unknown types go to the superclass and return early, so no type-253 message is
			// queued here.
			default:
				super.onNotification(type, notification);
				return;
			}
			// Example: a proxy status change becomes a message of type 253, return code 20, with
			// the serialized map {"status": notification object} as payload.
			AdminMessage msg = new AdminMessage(253, returnCode, 0, null);
			if (map != null) {
				try {
					msg.setPayload(ObjectWriter.toBytes(map));
				} catch(Exception e) {
					// After an exception reply the message is still queued, without a payload.
					replyWithException(connection, msg, e, "Error while serializing notification");
				}
			}
			connection.enqueue(msg);
		}
	}
	
	@Override
	public void handleMessage(AdminConnection connection, AdminMessage message) throws Exception {
		try {
			switch (message.getType()) {
			case 20:
				handleListMessage(connection, message);
				break;
			case 21:
				handleProfileMessage(connection, message);
				break;
			case 22:
				handleProxyMessage(connection, message);
				break;
			case 23:
				handleSoftwareUpdate(connection, message);
				break;
			case 24:
				handleProfileManagerMessage(connection, message);
				break;
			case 25:
				handleReportMessage(connection, message);
				break;
			case 26:
				handleConnectivityCheck(connection, message);
				break;
			case 27:
				handleAppKillerMessage(connection, message);
				break;
			case 28:
				handleProfileSettingsMessage(connection, message);
				break;
			case 29:
				handleValidation(connection, message);
				break;
			default:
				super.handleMessage(connection, message);
				break;
			}
		} catch (Throwable e) {
			replyWithException(connection, message, e, "Error while handing "+message);
		}
		finishRequest(connection);
	}
	
	@Override
	protected void handleNotification(AdminConnection connection,
			AdminMessage message) throws BackingStoreException {
		switch (message.getReturnCode()) {
		// Return code 30 stores first-run as false and syncs; a BackingStoreException from sync
		// propagates to the caller.
		case 30: /* clears the first-run flag */ 
			Preferences pref = Environment.getPreferences().node("com/ralmelix/livemark/status");
			pref.putBoolean("first-run", false);
			pref.sync();
			break;
		default:
			super.handleNotification(connection, message);
		}
	}
	
	/**
	 * Subtype 1 replies with the app-blocking profiles, subtype 2 replaces and saves them, and
	 * subtype 3 registers the sender as a helper under its login.
	 */
	private void handleAppKillerMessage(final AdminConnection connection, AdminMessage message) throws IOException {
    	AppKillerManager km = AppKillerManager.getInstance();
		switch (message.getReturnCode()) {
    	case 1:	// load profiles
    		List<Object> list = new ArrayList<Object>();
    		list.add(CategoryFilterManager.getInstance().getCurrentUserOrDefault());
	    	TreeMap<String, BlockAppsProfile> map = km.getProfiles();
	    	// The map given to removeLoginWindow is the same map that is sent, so whatever it
	    	// removes is left out of the reply.
	    	km.removeLoginWindow(map);
	    	list.add(map);
	    	// Payload is a two-element list: index 0 is the current user or default, index 1 the
	    	// profile map. The download, time and report load replies use the same shape.
	    	byte[] bytes = ObjectWriter.toBytes(list);
		    sendReplyWithPayload(connection, message.getSequence(), 27, 1, 0, bytes);
		    break;
		case 2: {	// save profiles
			@SuppressWarnings("unchecked")
			Map<String, BlockAppsProfile> map1 = (Map<String, BlockAppsProfile>)ObjectReader.readObject(message.getPayload());
			km.setProfiles(map1);
			km.saveProfiles();
			// The thread is started after the profiles are set and saved, and before the reply
			// with argument 1.
			km.startThread();
			sendReply(connection, message.getSequence(), 27, 2, 1);
			break;
    		}
		case 3: { // helper connected
			final String login = (String)ObjectReader.readObject(message.getPayload());
			// sendToHelper later finds this connection by the same login string.
			helperConnections.put(login, connection);
			sendReplyWithPayload(connection, message.getSequence(), 27, 3, 0, (byte[])null);
			break;
		}	
		default:
			Logger.warning("Unhandled message subtype "+message.getReturnCode()+" of "+message);
		}
	}
	
	/**
	 * Subtype 1 replies with the download-blocking profiles in the same two-element list; subtype
	 * 2 replaces and saves them and replies with argument 1. No thread is started here.
	 */
	private void handleProfileSettingsMessage(AdminConnection connection, AdminMessage message) throws IOException {
    	DownloadBlockerManager pm = DownloadBlockerManager.getInstance();
		switch (message.getReturnCode()) {
    	case 1:	// load profiles
    		List<Object> list = new ArrayList<Object>();
    		list.add(CategoryFilterManager.getInstance().getCurrentUserOrDefault());
	    	TreeMap<String, BlockDownProfile> map = pm.getAllProfiles();
	    	pm.removeLoginWindow(map);
	    	list.add(map);
	    	byte[] bytes = ObjectWriter.toBytes(list);
		    sendReplyWithPayload(connection, message.getSequence(), 28, 1, 0, bytes);
		    break;
		case 2: {	// save profiles
			@SuppressWarnings("unchecked")
			Map<String, BlockDownProfile> map1 = (Map<String, BlockDownProfile>)ObjectReader.readObject(message.getPayload());
			pm.setProfiles(map1);
			pm.saveProfiles();
			sendReply(connection, message.getSequence(), 28, 2, 1);
			break;
    		}
		default:
			Logger.warning("Unhandled message subtype "+message.getReturnCode()+" of "+message);
		}
	}
	
	private void handleProfileManagerMessage(AdminConnection connection, AdminMessage message) throws IOException {
    	ProfileManager pm = ProfileManager.getInstance();
		switch (message.getReturnCode()) {
    	case 1:	// load profiles
    		List<Object> list = new ArrayList<Object>();
    		list.add(CategoryFilterManager.getInstance().getCurrentUserOrDefault());
	    	TreeMap<String, FilterTime> map = pm.getAllProfiles();
	    	pm.removeLoginWindow(map);
	    	list.add(map);
	    	byte[] bytes = ObjectWriter.toBytes(list);
		    sendReplyWithPayload(connection, message.getSequence(), 24, 1, 0, bytes);
		    break;
		case 2: {	// save profiles
			int arg=1;
			// An argument of 5 makes the reply argument 2 instead of 1.
			if (message.getArgument() == 5) arg=2;
			@SuppressWarnings("unchecked")
			Map<String, FilterTime> map1 = (Map<String, FilterTime>)ObjectReader.readObject(message.getPayload());
			pm.setProfiles(map1);
			pm.saveProfiles();
			sendReply(connection, message.getSequence(), 24, 2, arg);
			// The quota thread starts after the reply is queued, unlike the app-killer save, which
			// starts its thread before replying.
			pm.startTimeQuotaThread();
			break;
    		}
		default:
			Logger.warning("Unhandled message subtype "+message.getReturnCode()+" of "+message);
		}
	}

	private void handleConnectivityCheck(AdminConnection connection, AdminMessage message) throws IOException {
		switch (message.getReturnCode()) {
		case 1:	// opens and closes a connection to the probe host
			// If the host cannot be resolved or reached, the Socket constructor throws
			// IOException, which handleMessage turns into an exception reply; success replies with
			// an empty payload.
			new Socket(HOST_NAME, 80).close();
			sendReplyWithPayload(connection, message.getSequence(), 26, 1, 0, (byte[])null);
			break;
		default:
			Logger.warning("Unhandled message subtype "+message.getReturnCode()+" of "+message);
		}
	}

	private void handleReportMessage(AdminConnection connection, AdminMessage message) throws IOException {
    	ReportManager rm = ReportManager.getInstance();
		switch (message.getReturnCode()) {
    	case 1:	// load reports
    		List<Object> list = new ArrayList<Object>();
    		list.add(CategoryFilterManager.getInstance().getCurrentUserOrDefault());
	    	TreeMap<String, LinkHistory> map = rm.getAllReports();
	    	rm.removeLoginWindow(map);
	    	list.add(map);
	    	byte[] bytes = ObjectWriter.toBytes(list);
		    sendReplyWithPayload(connection, message.getSequence(), 25, 1, 0, bytes);
		    break;
		case 2: {	// clear a report
			// This payload is raw string bytes decoded with the platform default charset, not an
			// ObjectWriter-serialized object as in the other subtypes.
			String category = new String(message.getPayload());
			// Entries are cleared and then saved before the reply with argument 1 is sent.
			rm.getReport(category).clearEntries();
			rm.saveProfiles();
			sendReply(connection, message.getSequence(), 25, 2, 1);
			break;
    		}
		default:
			Logger.warning("Unhandled message subtype "+message.getReturnCode()+" of "+message);
		}
	}
	
	@Override
	protected int queryGestalt(int key) {
		switch (key) {
		case 10:	// library loaded
			return FilterList.isLoaded() ? 1 : 0;
		case 11:	// profile enabled
			if (null != SharedLibraryManager.getLibrary()) {
				return HomeStartup.startupEnabled ? 1 : 0;
			}
			return 0;
		default:
			Logger.warning("Unhandled gestalt value " + key);
			return super.queryGestalt(key);
		}
	}
	
	/**
	 * Subtype 0 sends the category filter profiles, 1 replaces them from the payload, and 2 sends
	 * the library's category names.
	 */
	private void handleProfileMessage(AdminConnection connection, AdminMessage message) throws IOException {
	    CategoryFilterManager pm = CategoryFilterManager.getInstance();
		switch (message.getReturnCode()) {
		case 0:
			sendProfileList(connection, message, pm);
			break;
		case 1:
			applyProfile(connection, message, pm);
			break;
		case 2:
			sendProfiles(connection, message);
			break;
		default:
			Logger.warning("Unhandled profile message subtype "+message.getReturnCode()+" of "+message);
		}
	}

	private void sendProfiles(AdminConnection connection, AdminMessage message) throws IOException {
	    byte[] bytes = null;
	    // An empty library gives a null payload rather than a serialized empty list.
	    if (SharedLibraryManager.getLibrary().getCategoryCount() > 0) {
		    bytes = ObjectWriter.toBytes(collectProfileNames(SharedLibraryManager.getLibrary()));
	    }
	    sendReplyWithPayload(connection, message.getSequence(), 21, 2, 0, bytes);
	}

	private void sendProfileList(AdminConnection connection, AdminMessage message, CategoryFilterManager pm) throws IOException {
		List<Object> list = new ArrayList<Object>();
		list.add(pm.getCurrentUserOrDefault());
	    TreeMap<String,CategoryFilter> map = pm.getProfileMap();
	    pm.removeLoginWindow(map);
	    list.add(map);
	    byte[] bytes = ObjectWriter.toBytes(list);
	    sendReplyWithPayload(connection, message.getSequence(), 21, 0, 0, bytes);
	}

	private void applyProfile(AdminConnection connection, AdminMessage message, CategoryFilterManager pm) throws IOException {
	    @SuppressWarnings("unchecked")
		Map<String,CategoryFilter> profiles = (Map<String,CategoryFilter>)ObjectReader.readObject(message.getPayload());
	    pm.replaceProfiles(profiles);
		pm.saveProfiles();
		// Unlike the other profile saves, this reply carries argument 0.
		sendReply(connection, message.getSequence(), 21, 1, 0);
	}
	
	/**
	 * Subtypes 2 and 3 append a single URL and send no reply from this handler.
	 */
	private void handleListMessage(AdminConnection connection, AdminMessage message)
	throws IOException, URISyntaxException {
		switch (message.getReturnCode()) {
		case 0:
			sendLists(connection, message);
			break;
		case 1:
			applyLists(connection, message);
			break;
		case 2:
			addToWhitelist(message);
			break;
		case 3:
			addToBlacklist(message);
			break;
		default:
			Logger.warning("Unhandled list message subtype "+message.getReturnCode()+" of "+message);
		}
	}
	
	/**
	 * Takes the current whitelist set, adds the URL (a duplicate leaves the set unchanged),
	 * rewrites all of whitelist.txt with one URL per line, then reloads the lists so ListManager
	 * reads the new file.
	 */
	private void addToWhitelist(AdminMessage message) throws IOException, URISyntaxException {
		String listsDirectory = Settings.getListsDirectory();
		String url = (String)ObjectReader.readObject(message.getPayload());
		Set<String> urls = ListManager.getWhitelist().getUrls();
		if (urls == null) {
			urls = new HashSet<String>();
		}
		urls.add(url);
		// The lists directory is looked up as a system classpath resource and turned into a File;
		// a URI that cannot be converted raises URISyntaxException.
		PrintStream out = new PrintStream( new File(new File(ClassLoader.getSystemResource(listsDirectory).toURI()), "whitelist.txt"));
		try {
		    for (String str : urls) {
		    	out.print(str);
	    		out.print('\n');
		    }
		} finally {
			out.close();
		}
	    ListManager.loadLists();
	}
	/**
	 * Same steps as addToWhitelist, applied to the blacklist set and blacklist.txt.
	 */
	private void addToBlacklist(AdminMessage message) throws IOException, URISyntaxException {
		String listsDirectory = Settings.getListsDirectory();
		String url = (String)ObjectReader.readObject(message.getPayload());
		Set<String> urls = ListManager.getBlacklist().getUrls();
		if (urls == null) {
			urls = new HashSet<String>();
		}
		urls.add(url);
		PrintStream out = new PrintStream( new File(new File(ClassLoader.getSystemResource(listsDirectory).toURI()), "blacklist.txt"));
	    for (String str : urls) {
	    	out.print(str);
	    	out.print('\n');
	    }
	    out.close();
	    ListManager.loadLists();
	}

	/**
	 * A null URL set leaves the matching ListProfile field at whatever value ListProfile gives it
	 * by default.
	 */
	private void sendLists(AdminConnection connection, AdminMessage message) throws IOException {
		ListProfile lp = new ListProfile();
		lp.enabled = Settings.isListsEnabled();
		Set<String> blackUrls = ListManager.getBlacklist().getUrls();
		if (blackUrls != null) lp.blacklist = new ArrayList<String>(blackUrls);
		Set<String> whiteUrls = ListManager.getWhitelist().getUrls();
		if (whiteUrls != null) lp.whitelist = new ArrayList<String>(whiteUrls);
		Logger.info("Sending "+lp);
		sendReplyWithPayload(connection, message.getSequence(), 20, 0, 0, ObjectWriter.toBytes(lp));
	}

	private void applyLists(AdminConnection connection, AdminMessage message)
	throws IOException, URISyntaxException {
		// With a null payload nothing is written and no reply is sent.
		if (message.getPayload() != null) {
			int arg=0;
			// An argument of 5 makes the reply argument 2 instead of 0.
			if (message.getArgument() == 5) arg=2;
			ListProfile lp = (ListProfile)ObjectReader.readObject(message.getPayload());
			// The enable flag is saved to the config file before either list file is written.
			ConfigFile.getInstance().setBoolean(lp.enabled, "livemark.lists.enable");
			ConfigFile.getInstance().save();
			String listsDirectory = Settings.getListsDirectory();
			// A null list leaves its file untouched, while an empty list truncates it.
			if (lp.blacklist != null) {
				PrintStream out = new PrintStream( new File(new File(ClassLoader.getSystemResource(listsDirectory).toURI()), "blacklist.txt"));
				try {
				    for (String str : lp.blacklist) {
				    	out.print(str);
			    		out.print('\n');
				    }
				} finally {
					out.close();
				}
			}
			if (lp.whitelist != null) {
				PrintStream out = new PrintStream( new File(new File(ClassLoader.getSystemResource(listsDirectory).toURI()), "whitelist.txt"));
				try {
				    for (String str : lp.whitelist) {
				    	out.print(str);
			    		out.print('\n');
				    }
				} finally {
					out.close();
				}
			}
			// Reloading after both files are written means both changes take effect together.
			ListManager.loadLists();
			Logger.info("Lists enable is now " + ConfigFile.getInstance().getBoolean("livemark.lists.enable"));
			sendReply(connection, message.getSequence(), 20, 1, arg);
		}
	}
	
	@Override
	protected void handleStatusRequest(final AdminConnection connection, AdminMessage message) {
	    switch (message.getReturnCode()) {
	    case 1:	// set status
	    	if (LicenseManager.getStatus() != 2 && LicenseManager.getStatus() != 1) {
	    		replyWithText(connection, message, -20, "Invalid license status");
	    		return;
	    	}
	    	final int timeout = message.getArgument();
	    	// A timeout of zero or less cancels any countdown, persists disabled=false, and
	    	// rewrites the argument to 1 before the superclass sees the message.
	    	if (timeout <= 0) {
	    		if (null != countdownTimer) {
	    			countdownTimer.cancel();
	    			countdownTimer = null;
	    		}
	    	    final Preferences prefs = Environment.getPreferences().node("com/ralmelix/livemark");
	    	    prefs.putBoolean("disabled", false);
	    		try {
					prefs.sync();
				} catch (BackingStoreException e) {
					Logger.logExceptionWithMessage(e, null);
				}
				message.setArgument(1);
	    	} else {
				if (null != countdownTimer) {
	    			countdownTimer.cancel();
	    			countdownTimer = null;
	    		}
	    	  	// The timer thread is a daemon, so it does not keep the process alive.
	    	  	countdownTimer = new Timer("HomeAdminCountdownTimer", true);
	    	  	countdownTimer.schedule(new TimerTask() 
	    	  	{
					@Override
					public void run() {
	    	  			ProductRegistry.setConnected(true);
	    	  		}
	    	  	}, timeout*1000);
	    		// A positive timeout rewrites the argument to 0 before the message reaches the
	    		// superclass.
	    		message.setArgument(0);
	    	}
	    	break;
	    }
	    super.handleStatusRequest(connection, message);
	}
	
	/**
	 * Subtype 1 replies only on failure. Subtype 2 checks for updates, then replies with the
	 * stored priority (default 0). Subtype 3 replies with the auto-update value (default 2).
	 */
	protected void handleSoftwareUpdate(AdminConnection connection, AdminMessage message) {
		switch (message.getReturnCode()) {
		case 1:	// run update
			try {
				SoftwareUpdater.updateNow();
			} catch (IOException e) {
				replyWithException(connection, message, e, "Update Failed");
			}
			break;
		case 2:	// get priority
			SoftwareUpdater.checkForUpdates();
			sendReply(connection, message.getSequence(), 23, 2, SoftwareUpdater.getPreferences().getInt("priority", 0));
			break;
		case 3:	// get auto update
			int autoUpdate = SoftwareUpdater.getPreferences().getInt("auto", 2);
			sendReply(connection, message.getSequence(), 23, 3, autoUpdate);
			break;
		case 4:	// set auto update
			Preferences prefs = SoftwareUpdater.getPreferences();
			prefs.putInt("auto", message.getArgument());
			try {
				prefs.sync();
			} catch (Exception e) {
				Logger.logException(e);
			}
			// The reply reuses subtype 3 and echoes the value read back after the sync, with
			// default 1.
			sendReply(connection, message.getSequence(), 23, 3, prefs.getInt("auto", 1));
			break;
		default:
			Logger.warning("Unhandled message subtype "+message.getReturnCode()+" of "+message);
		}
	}
	
	protected void handleProxyMessage(AdminConnection connection, AdminMessage message) {
		switch (message.getReturnCode()) {
		case 0:
			unsetProxy(connection, message);
			break;
		case 1:
			setProxy(connection, message);
			break;
		case 2: {	// proxy status
			int status = AdminUtil.getProxyState();
			// A negative proxy state is reported as 0.
			sendReply(connection, message.getSequence(), 22, message.getReturnCode(), status < 0 ? 0 : status);
			break;
			}
		default:
			Logger.warning("Unhandled message subtype "+message.getReturnCode()+" of "+message);
			// Unknown subtypes still get a reply, with argument 0.
			sendReply(connection, message.getSequence(), 22, message.getReturnCode(), 0);
		}
	}

	/**
	 * Turns the system proxy off for the server's own proxy host and port. On success it marks the
	 * product disconnected and cancels the countdown so the timer cannot set it connected again,
	 * then replies 1; otherwise it sends one exception reply per error.
	 */
	private void unsetProxy(AdminConnection connection, AdminMessage message) {
		ProxyServer proxy = homeServer.getProxy();
		List<Exception> errors = ProxyController.applyProxy(proxy.getHost(), proxy.getPort(), false);
		if (errors.isEmpty()) {
			ProductRegistry.setConnected(false);
			if (null != countdownTimer) {
				countdownTimer.cancel();
				countdownTimer = null;
			}
			sendReply(connection, message.getSequence(), 22, message.getReturnCode(), 1);
		} else {
			for (Exception e : errors) {
				replyWithException(connection, message, e, "Error while unsetting proxy");
			}
		}
	}
	
	private void setProxy(AdminConnection connection, AdminMessage message) {
		ProxyServer proxy = homeServer.getProxy();
		List<Exception> errors = ProxyController.applyProxy(proxy.getHost(), proxy.getPort(), true);
		if (errors.isEmpty()) {
			// Only license status 2 marks the product connected; with status 1 the proxy is
			// applied but the flag is left alone.
			if (LicenseManager.getStatus() == 2) {
				ProductRegistry.setConnected(true);
			}
			sendReply(connection, message.getSequence(), 22, message.getReturnCode(), 1);
		} else {
			for (Exception e : errors) {
				replyWithException(connection, message, e, "Error while setting proxy");
			}
		}
	}

    /**
     * Subtype 1 checks an admin key. Subtype 2 expects "user\nbundle": for "u\nb" it checks "u"
     * with checkUser, and only if that passes does it check the hex SHA-1 of "b" with checkHash.
     * With no newline, indexOf returns -1 and substring throws, which handleMessage reports as an
     * exception reply.
     */
    protected void handleValidation(AdminConnection connection, AdminMessage message)
    throws IOException, BackingStoreException, NoSuchAlgorithmException {
        String input = (String)ObjectReader.readObject(message.getPayload());
        boolean ok;
        switch (message.getReturnCode()) {
        case 1:	// admin key
        	ok = checkAdminKey(input);
    		break;
        case 2:	// url and bundle, separated by a newline
        	int cr = input.indexOf('\n');
        	ok = AdminUtil.checkUser(input.substring(0, cr));
        	if (ok) {
            	String bundle_uuid = hashSha1(input.substring(cr+1));
            	ok = AdminUtil.checkHash(bundle_uuid);
        	}
        	break;
        default:
        	// Unknown subtypes throw, so handleMessage sends an exception reply instead of a 0/1
        	// result.
        	throw new AppException("Unhandled message subtype "+message.getReturnCode()+" of "+message);
        }
        sendReply(connection, message.getSequence(), message.getType(), message.getReturnCode(), ok ? 1 : 0);
    }

	/**
	 * Stores the input under "temp" in the admin preference node and syncs it before hashing; the
	 * result comes from checkPasswordHash on the hex SHA-1 digest of the input.
	 */
	public static boolean checkAdminKey(String path) throws BackingStoreException, NoSuchAlgorithmException {
		Preferences prefs = Environment.getPreferences().node("com/ralmelix/livemark/admin");
		prefs.put("temp", path);
		prefs.sync();
		Logger.info("prefs synched");
		String uuid = hashSha1(path);
		return AdminUtil.checkPasswordHash(uuid);
	}
    
	private static String hashSha1(String toDigest) throws NoSuchAlgorithmException {
	    MessageDigest sha1;
	    sha1 = MessageDigest.getInstance("SHA1");
	    // getBytes uses the platform default charset, so non-ASCII input can hash differently on
	    // platforms with different defaults.
	    byte[] resultSHA = sha1.digest(toDigest.getBytes());
	    return HexUtils.toHex(resultSHA);
	}
	
    /**
     * Helpers are told to terminate first, then the admin connection is closed.
     */
    public void terminate() {
		broadcastTerminate();
		closeConnection(getConnection());
    }

	private void broadcastTerminate() {
		Logger.debug("Send ADMIN_TERMINATE msg to helpers");
		// Sends type 29, subtype 3, with no payload, to every registered helper.
		broadcastMessage(29, 3, null);		// subtype 3: terminate request for the helpers
	}

	public void broadcastMessage(int type, int subType, byte[] payload) {
		for (AdminConnection conn : helperConnections.values()) {
			Logger.debug("Send ADMIN_TERMINATE msg to "+conn);
			sendMessage(type, subType, payload, conn);
		}
	}
	
	/**
	 * The payload is the string's bytes followed by a NUL, e.g. "abc" becomes 4 bytes. A null data
	 * argument is sent as "null\0". An unknown login only logs a warning.
	 */
	public void sendToHelper(String login, int type, int subType, String data) {
		AdminConnection conn = helperConnections.get(login);
		if (conn != null) {
			sendMessage(type, subType, ((data+'\0').getBytes()), conn);
		} else {
			Logger.warning("Could not find a helper connection for \""+login+"\"");
		}
	}
	
	@Override
	protected AdminMessage buildMessage(int type, byte[] payload) {
		// Messages built through the superclass become AdminMessage2 with 255 as the first field
		// and the given type as the second.
		return new AdminMessage2(255, type, 0, payload);
	}
	
	private void sendMessage(int type, int subType, byte[] payload, AdminConnection conn) {
		// Unlike buildMessage, the caller's type goes in the first field and the subtype in the
		// second.
		AdminMessage2 msg2 = new AdminMessage2(type, subType, 0, payload);
		conn.enqueue(msg2);
	}

}
