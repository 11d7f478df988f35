package app.killer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.home.HomeLicenseProvider;
import app.killer.profile.BlockAppsProfile;
import app.killer.profile.BlockDownProfile;
import app.killer.profile.LinkHistory;
import app.killer.profile.ListProfile;
import as.you.app.home.HomeServer;
import as.you.app.home.profiles.model.CategoryFilter;
import as.you.app.home.profiles.model.FilterTime;
import as.you.app.license.LicenseManager;
import as.you.b.ProductInfo;
import as.you.c.c.ConfigFile;
import as.you.c.c.ProductRegistry;
import as.you.c.d.HelperConnection;
import as.you.core.dictionary.Category;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.SharedLibraryManager;
import as.you.like.AdminUtil;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.core.util.HexUtils;
import as.you.wish.f.c.PlistParser;
import as.you.wish.i.b.Authentication;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.localization.Strings;
import as.you.wish.net.AbstractSocketClient;
import as.you.wish.net.conn.Connection;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.util.Environment;
import as.you.wish.util.SharedTimer;
import as.you.wish.words.Flags;
import as.you.wish.words.LineList;
import as.you.wish.words.MimeTypes;
import as.you.wish.young.Config;

import entrypoint.LMHelperMac;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every admin request family of the home service (types 1-4, 253 and 20-29), sent over loopback
 * by a client of the admin protocol layer to a running HomeServer. Profiles saved through a
 * request are reloaded from the preferences by the managers' own loading code, then read back.
 */
public class HomeAdminRequestsTest {
	static {
		// admin.ssl: the admin TLS context holds no key, so only anonymous suites can be negotiated;
		// the JVM disables those unless told otherwise before its TLS classes load.
		List<String> kept = new ArrayList<String>();
		for (String entry : Security.getProperty("jdk.tls.disabledAlgorithms").split(",")) {
			if (!entry.trim().equals("anon")) {
				kept.add(entry.trim());
			}
		}
		Security.setProperty("jdk.tls.disabledAlgorithms", String.join(", ", kept));
	}

	/**
	 * This run's folder among the test classes: the lists and the admin users are class-path
	 * resources; the configuration and the hosts file sit beside them.
	 */
	private static final File TMP;

	/** The program's preferences as they were before this class ran; put back afterwards. */
	private static byte[] savedPreferences;

	static {
		try {
			File classes = new File(HomeAdminRequestsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			TMP = new File(classes, "adm-" + System.nanoTime());
			TMP.mkdir();
			// Host names resolve inside this run (the JVM reads this once, at first use).
			File hosts = new File(TMP, "hosts");
			Files.write(hosts.toPath(), Arrays.asList("127.0.0.1 localhost www.connectivity-probe.example"));
			if (System.getProperty("jdk.net.hosts.file") == null) {
				System.setProperty("jdk.net.hosts.file", hosts.getPath());
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		// A system preferences root given to the build is used only if its .systemPrefs folder
		// exists; otherwise the JVM falls back to the one in java.home.
		String systemRoot = System.getProperty("java.util.prefs.systemRoot");
		if (systemRoot != null) {
			new File(systemRoot, ".systemPrefs").mkdirs();
		}
	}

	/** A library with three categories; it never loads dictionary files. */
	public static class TestDictionary extends Dictionary {
		private final Category[] categories = new Category[3];

		public TestDictionary() {
			String[] names = {"adult", "drugs", "games"};
			for (int i = 0; i < names.length; i++) {
				categories[i] = new Category();
				categories[i].setName(names[i]);
			}
		}

		@Override
		public void load() {
		}

		@Override
		public Category[] getCategories() {
			return categories;
		}

		@Override
		public String getCategoryName(int index) {
			return categories[index].getName();
		}

		@Override
		public int getCategoryCount() {
			return categories.length;
		}
	}

	/** The console side of a session: records auth messages, unsolicited errors and the close. */
	static class Client extends TransactionChannel {
		final BlockingQueue<AdminMessage> auth = new LinkedBlockingQueue<AdminMessage>();
		final BlockingQueue<ErrorInfo> errors = new LinkedBlockingQueue<ErrorInfo>();
		final CountDownLatch closed = new CountDownLatch(1);

		Client(boolean ssl) {
			super(ssl);
		}

		@Override
		protected void handleStatus(AdminConnection conn, AdminMessage msg) {
			auth.add(msg);
		}

		@Override
		protected void handleLicense(AdminConnection conn, AdminMessage msg) {
			auth.add(msg);
		}

		@Override
		protected void handleCategory(AdminConnection conn, AdminMessage msg) {
			auth.add(msg);
		}

		@Override
		protected boolean handleRequest(AdminConnection conn, int tx, int code, int arg, ErrorInfo err) {
			if (!handlers.containsKey(tx)) {
				errors.add(err);
				return true;
			}
			return super.handleRequest(conn, tx, code, arg, err);
		}

		@Override
		public void onDisconnected(Connection connection) {
			super.onDisconnected(connection);
			closed.countDown();
		}

		@Override
		public void onClosed(Connection conn) {
			super.onClosed(conn);
			closed.countDown();
		}
	}

	static class Connector extends AbstractSocketClient {
		private final ConnectionHandler handler;

		Connector(ConnectionHandler handler, int port) throws IOException {
			this.handler = handler;
			start2();
			connect("127.0.0.1", port);
		}

		@Override
		protected ConnectionHandler newHandler(SocketChannel channel, Object attached) {
			return handler;
		}

		@Override
		protected void handleData(Connection connection, Object attached, ConnectionHandler h) {
			connection.requestRead();
		}

		@Override
		protected void handleError(SelectableChannel channel, Object attached, IOException ex) {
		}
	}

	/** The reply to one request: the ACK unwrapped to (type, group, status), or the ErrorInfo. */
	static class Reply extends LinkedBlockingQueue<Object> implements TransactionChannel.ResponseHandler {
		public void onResponse(TransactionChannel channel, AdminMessage response) {
			add(response);
		}

		public void onEventResponse(TransactionChannel channel, int code, int arg, ErrorInfo err) {
			add(err);
		}
	}

	/**
	 * Answers every port with the admin handler, so the test server needs no fixed port. The one
	 * handler keeps one protocol state for all its connections, so a test waits until the server
	 * has closed the previous connection (its handler calls setHandler then).
	 */
	static class TestServer extends HomeServer {
		final int port;
		final Semaphore closes = new Semaphore(0);

		TestServer() throws Exception {
			try (ServerSocket probe = new ServerSocket(0)) {
				port = probe.getLocalPort();
			}
			startAdministration("127.0.0.1", port, true);
		}

		@Override
		public ConnectionHandler findHandler(int port) {
			return super.findHandler(25680);
		}

		@Override
		public void setHandler(HomeAdminHandler h) {
			closes.release();
		}

		void awaitClose() throws InterruptedException {
			assertTrue("server closed the connection", closes.tryAcquire(30, TimeUnit.SECONDS));
		}
	}

	private static TestServer server;
	private static String user;
	private Connector connector;
	private Client client;
	private TestServer connected;

	@BeforeClass
	public static void startService() throws Exception {
		Files.write(new File(TMP, "users").toPath(), Arrays.asList("# test user", "admin;console;secret", "guest;viewer;pw; 2"));
		Map<String, Object> cfg = new HashMap<String, Object>();
		cfg.put("admin.users.file", TMP.getName() + "/users");
		cfg.put("livemark.lists.directory", TMP.getName() + "/");
		// a licence the serial checker does not know
		cfg.put("common.client", "client-1");
		cfg.put("common.license", "ABCD-EFGH-JKMN-PQRS-TUVW");
		try (OutputStream out = new FileOutputStream(new File(TMP, "livemark.cfg"))) {
			PlistParser.write(out, cfg);
		}
		ConfigFile.setConfigDirectory(TMP.getPath());
		Preferences root = Environment.getPreferences();
		if (root.nodeExists("com/ralmelix")) {
			ByteArrayOutputStream saved = new ByteArrayOutputStream();
			root.node("com/ralmelix").exportSubtree(saved);
			savedPreferences = saved.toByteArray();
		}
		clearPreferences();

		// What the service's startup sets up before its admin server.
		try {
			ProductRegistry.initialize(ProductInfo.computeKey(), ProductInfo.CODE_PREFIX, null, null);
		} catch (IllegalStateException alreadyDone) {
		}
		SharedTimer.init(true);
		Strings.load("com.ralmelix.family.messages");
		Config.setProvider(new HomeLicenseProvider());
		SharedLibraryManager.init(TestDictionary.class);
		server = new TestServer();
		new proxy.server.ProxyServer("127.0.0.1", 4343, 60000, server);
		AppKillerManager.init2(server);
		user = CategoryFilterManager.getInstance().getCurrentUserOrDefault();
	}

	@AfterClass
	public static void stopService() throws Exception {
		AppKillerManager.getInstance().shutdown();
		server.stop();
		clearPreferences();
		if (savedPreferences != null) {
			Preferences.importPreferences(new ByteArrayInputStream(savedPreferences));
			Environment.getPreferences().flush();
		}
		// the folder stays: the configuration, which later tests of this JVM share, points into it
		for (File f : TMP.listFiles()) {
			f.delete();
		}
	}

	private static void clearPreferences() throws Exception {
		Environment.getPreferences().node("com/ralmelix").removeNode();
		Environment.getPreferences().flush();
	}

	@Before
	public void connect() throws Exception {
		client = open(server);
		assertEquals("auth ok", 1, nextAuth(client).getReturnCode());
	}

	@After
	public void disconnect() throws Exception {
		client.flush();
		connected.awaitClose();
		connector.stop();
	}

	private Client open(TestServer target) throws Exception {
		connected = target;
		Client c = new Client(false);
		connector = new Connector(c, target.port);
		return c;
	}

	private static <T> T next(BlockingQueue<T> queue, String what) throws InterruptedException {
		T item = queue.poll(30, TimeUnit.SECONDS);
		assertNotNull("no " + what, item);
		return item;
	}

	private static AdminMessage nextAuth(Client c) throws InterruptedException {
		return next(c.auth, "auth message");
	}

	private Object request(int type, int group, int arg, byte[] payload) throws Exception {
		Reply reply = new Reply();
		client.sendRequest(new AdminMessage2(type, group, arg, payload), reply);
		return next(reply, "reply to " + type + "/" + group);
	}

	/** Sends a request and returns its ACK, failing on an error reply. */
	private AdminMessage ack(int type, int group, int arg, Object payload) throws Exception {
		Object r = request(type, group, arg, payload == null ? null : ObjectWriter.toBytes(payload));
		if (r instanceof ErrorInfo) {
			fail("error reply to " + type + "/" + group + ": " + ((ErrorInfo) r).message);
		}
		AdminMessage m = (AdminMessage) r;
		assertEquals(type, m.getType());
		return m;
	}

	private ErrorInfo error(int type, int group, int arg, Object payload) throws Exception {
		Object r = request(type, group, arg, payload == null ? null : ObjectWriter.toBytes(payload));
		assertTrue("expected an error reply, got " + r, r instanceof ErrorInfo);
		return (ErrorInfo) r;
	}

	/** The profile map of a "get" answer: [current user, {login: profile}]. */
	@SuppressWarnings("unchecked")
	private <T> Map<String, T> profiles(AdminMessage m) throws IOException {
		List<Object> answer = (List<Object>) ObjectReader.readObject(m.getPayload());
		assertEquals(user, answer.get(0));
		return (Map<String, T>) answer.get(1);
	}

	private static String sha1(String s) throws Exception {
		return HexUtils.toHex(MessageDigest.getInstance("SHA1").digest(s.getBytes()));
	}

	// ---- 1: authentication (admin.auth on) ------------------------------------------------------

	private TestServer securedServer() throws Exception {
		disconnect();
		ConfigFile.getInstance().setBoolean(true, "admin.auth");
		try {
			TestServer secured = new TestServer();
			client = open(secured);
			AdminMessage challenge = nextAuth(client);
			assertEquals(3, challenge.getReturnCode());
			assertEquals(0x100, challenge.getArgument() & 0xFFFF);
			return secured;
		} finally {
			ConfigFile.getInstance().setBoolean(false, "admin.auth");
		}
	}

	private void login(String login, String password) throws IOException {
		Authentication a = new Authentication();
		a.login = login.getBytes(StandardCharsets.UTF_8);
		a.passwordBytes = password.getBytes(StandardCharsets.UTF_8);
		client.sendRequest(new AdminMessage2(1, 0, 0, ObjectWriter.toBytes(a)), null);
	}

	@Test
	public void authenticationRetriesOnAWrongPasswordAndAcceptsTheRightOne() throws Exception {
		TestServer secured = securedServer();
		try {
			// a request before logging in is answered with a new challenge
			client.sendRequest(new AdminMessage2(2, 0, 0, null), null);
			assertEquals(3, nextAuth(client).getReturnCode());
			login("admin", "wrong");
			AdminMessage retry = nextAuth(client);
			assertEquals(3, retry.getReturnCode());
			assertEquals("retry flag", 0x101, retry.getArgument() & 0xFFFF);
			login("admin", "secret");
			assertEquals(1, nextAuth(client).getReturnCode());
			assertEquals(0, ack(2, 0, 0, null).getArgument());
		} finally {
			disconnect();
			secured.stop();
			connect();
		}
	}

	@Test
	public void authenticationClosesTheConnectionAfterThreeFailures() throws Exception {
		TestServer secured = securedServer();
		try {
			login("admin", "bad");
			assertEquals(3, nextAuth(client).getReturnCode());
			login("admin", "worse");
			assertEquals(3, nextAuth(client).getReturnCode());
			login("nobody", "secret");
			ErrorInfo err = next(client.errors, "error");
			assertEquals(-1, err.code);
			assertEquals("Authentification failed", err.message);
			assertTrue("connection closed", client.closed.await(30, TimeUnit.SECONDS));
		} finally {
			connector.stop();
			secured.stop();
			connect();
		}
	}

	@Test
	public void authenticationAcceptsAUserWhoseLevelFieldHasASpace() throws Exception {
		TestServer secured = securedServer();
		try {
			login("guest", "pw");
			assertEquals(1, nextAuth(client).getReturnCode());
		} finally {
			disconnect();
			secured.stop();
			connect();
		}
	}

	// ---- 2, 3, 4, 253: status, gestalt, licence, notifications ----------------------------------

	@Test
	public void statusIsReadAndSetOnlyWithAValidLicence() throws Exception {
		ErrorInfo refused = error(2, 1, 0, null);
		assertEquals(-20, refused.code);
		assertEquals("Invalid license status", refused.message);

		LicenseManager.setStatus(2);
		try {
			assertEquals(1, ack(2, 1, 0, null).getArgument());
			assertFalse(Environment.getPreferences().node("com/ralmelix/livemark").getBoolean("disabled", true));
			assertEquals(1, ack(2, 0, 0, null).getArgument());
			// a delay pauses the filtering until the countdown ends
			assertEquals(0, ack(2, 1, 600, null).getArgument());
			assertEquals(0, ack(2, 0, 0, null).getArgument());
		} finally {
			LicenseManager.setStatus(0);
		}
	}

	// ---- admin.ssl: the session over TLS ---------------------------------------------------------

	@Test
	public void requestsRunOverTlsWithAdminSslOn() throws Exception {
		disconnect();
		ConfigFile.getInstance().setBoolean(true, "admin.ssl");
		try {
			TestServer tls = new TestServer();
			connected = tls;
			client = new Client(true);
			connector = new Connector(client, tls.port);
			assertEquals("auth ok", 1, nextAuth(client).getReturnCode());
			assertEquals(0, ack(4, 1, 0, null).getArgument());
		} finally {
			ConfigFile.getInstance().setBoolean(false, "admin.ssl");
		}
	}

	@Test
	public void gestaltAnswersKnownKeysAndRefusesOthers() throws Exception {
		assertEquals(ProductRegistry.getVersion() & 0xFFFF, ack(3, -1, 0, null).getArgument());
		assertEquals("lists not loaded", 0, ack(3, 10, 0, null).getArgument());
		assertEquals("strict filter on", 1, ack(3, 11, 0, null).getArgument());
		assertEquals("unsupported gestalt", error(3, 99, 0, null).message);
	}

	@Test
	public void licenceInfoIsInvalidHere() throws Exception {
		AdminMessage info = ack(4, 0, 0, null);
		assertEquals(0, info.getArgument());
		SerialInfo serial = (SerialInfo) ObjectReader.readObject(info.getPayload());
		assertEquals("client-1", serial.client);
		assertNull(serial.expiration);
		assertEquals(0, ack(4, 1, 0, null).getArgument());
	}

	@Test
	public void firstRunNoticeClearsTheFirstRunFlag() throws Exception {
		client.sendRequest(new AdminMessage2(253, 30, 0, null), null);
		ack(3, -1, 0, null); // answered after the notice
		assertFalse(Environment.getPreferences().node("com/ralmelix/livemark/status").getBoolean("first-run", true));
	}

	// ---- 20-29: home functions ------------------------------------------------------------------

	@Test
	public void listsAreSavedToTheListFilesAndReadBack() throws Exception {
		ListProfile lists = new ListProfile();
		lists.enabled = true;
		lists.blacklist = Arrays.asList("bad.example/", "worse.example/");
		lists.whitelist = Arrays.asList("good.example/");
		assertEquals("reply 2 for the profile page", 2, ack(20, 1, 5, lists).getArgument());

		ListProfile read = (ListProfile) ObjectReader.readObject(ack(20, 0, 0, null).getPayload());
		assertTrue(read.enabled);
		assertEquals(new HashSet<String>(lists.blacklist), new HashSet<String>(read.blacklist));
		assertEquals(lists.whitelist, read.whitelist);
		assertEquals(lists.whitelist, Files.readAllLines(new File(TMP, "whitelist.txt").toPath()));
		Map<?, ?> saved = (Map<?, ?>) PlistParser.read(Files.newInputStream(new File(TMP, "livemark.cfg").toPath()));
		assertEquals(Boolean.TRUE, saved.get("livemark.lists.enable"));
	}

	@Test
	public void categoryProfilesAreSavedAndReadBackAfterReload() throws Exception {
		Flags flags = new Flags();
		flags.setFlag(1, true);
		CategoryFilter profile = new CategoryFilter(user, 2, flags, 3);
		assertEquals(0, ack(21, 1, 0, Collections.singletonMap(user, profile)).getArgument());

		CategoryFilterManager.init();
		Map<String, CategoryFilter> read = profiles(ack(21, 0, 0, null));
		assertEquals(profile.toMap(), read.get(user).toMap());
		assertEquals(Arrays.asList("adult", "drugs", "games"), ObjectReader.readObject(ack(21, 2, 0, null).getPayload()));
	}

	@Test
	public void proxyIsSetAndUnsetAndItsStateReadBack() throws Exception {
		assertEquals(1, ack(22, 1, 0, null).getArgument());
		assertEquals(1, ack(22, 2, 0, null).getArgument());
		assertEquals(1, ack(22, 0, 0, null).getArgument());
		assertEquals(0, ack(22, 2, 0, null).getArgument());
	}

	@Test
	public void autoUpdateSettingIsSavedAndReadBack() throws Exception {
		for (int mode : new int[] {1, 2}) {
			AdminMessage set = (AdminMessage) request(23, 4, mode, null);
			assertEquals("answered as a get", 3, set.getReturnCode());
			assertEquals(mode, set.getArgument());
			Environment.getPreferences().sync();
			assertEquals(mode, ack(23, 3, 0, null).getArgument());
		}
	}

	@Test
	public void timeProfilesAreSavedAndReadBackAfterReload() throws Exception {
		FilterTime schedule = new FilterTime(user, true);
		schedule.dayList.get(2).set(5, false);
		schedule.useConnectTimerList = true;
		schedule.connectTimeList.set(4, 90);
		assertEquals("reply 2 for the profile page", 2, ack(24, 2, 5, Collections.singletonMap(user, schedule)).getArgument());

		ProfileManager pm = ProfileManager.getInstance();
		pm.setProfiles(new TreeMap<String, FilterTime>());
		pm.loadProfiles(ProfileManager.TIMES_SUFFIX);
		Map<String, FilterTime> read = profiles(ack(24, 1, 0, null));
		assertEquals(schedule.toMap(), read.get(user).toMap());
	}

	@Test
	public void anAccountLeftOutOfTheSavedTimeProfilesGetsAFreshOne() throws Exception {
		assertEquals(2, ack(24, 2, 5, Collections.singletonMap(user, new FilterTime(user, true))).getArgument());
		ProfileManager pm = ProfileManager.getInstance();
		try {
			assertEquals("guest", pm.getProfile("guest").getName());
		} finally {
			pm.setProfiles(new TreeMap<String, FilterTime>());
			pm.loadProfiles(ProfileManager.TIMES_SUFFIX);
		}
	}

	@Test
	public void aLongHistoryDoesNotStopTheReportSave() throws Exception {
		ReportManager rm = ReportManager.getInstance();
		LinkHistory report = rm.getCurrentReport();
		try {
			for (int i = 0; i < 3000; i++) {
				report.addEntry("http://site" + i + ".example/" + Integer.toHexString(i * 40503), true);
			}
			rm.saveProfiles();
		} finally {
			report.clearEntries();
		}
	}

	@Test
	public void historyRecordedForTheUserIsReturnedAndCleared() throws Exception {
		ReportManager rm = ReportManager.getInstance();
		rm.getCurrentReport().addEntry("http://blocked.example/", true);
		rm.saveProfiles();
		rm.setProfiles(new TreeMap<String, LinkHistory>());
		rm.loadProfiles(ReportManager.REPORTINFOS_SUFFIX);
		LinkHistory.HistoryEntry recorded = null;
		for (LinkHistory.HistoryEntry entry : this.<LinkHistory>profiles(ack(25, 1, 0, null)).get(user).getEntries()) {
			recorded = entry;
		}
		assertEquals("http://blocked.example/", recorded.getUrl());
		assertTrue(recorded.isState());

		assertEquals(1, ((AdminMessage) request(25, 2, 0, user.getBytes())).getArgument());
		rm.setProfiles(new TreeMap<String, LinkHistory>());
		rm.loadProfiles(ReportManager.REPORTINFOS_SUFFIX);
		assertTrue(this.<LinkHistory>profiles(ack(25, 1, 0, null)).get(user).getEntries().isEmpty());
	}

	@Test
	public void connectionTestReportsARefusedConnection() throws Exception {
		Assume.assumeTrue(InetAddress.getByName("www.connectivity-probe.example").isLoopbackAddress());
		try (Socket listening = new Socket("127.0.0.1", 80)) {
			Assume.assumeTrue("something listens on port 80 here", false);
		} catch (ConnectException nothingListens) {
		}
		ErrorInfo err = error(26, 1, 0, null);
		assertTrue(err.message, err.message.contains("Connection refused"));
	}

	@Test
	public void appKillerProfilesAreSavedAndReadBackAfterReload() throws Exception {
		LineList apps = new LineList();
		apps.add("/usr/bin/nonexistent-game");
		BlockAppsProfile profile = new BlockAppsProfile(user, true, apps, 1);
		assertEquals(1, ack(27, 2, 0, Collections.singletonMap(user, profile)).getArgument());

		AppKillerManager.getInstance().shutdown();
		AppKillerManager.init2(server);
		Map<String, BlockAppsProfile> read = profiles(ack(27, 1, 0, null));
		assertEquals(profile.toMap(), read.get(user).toMap());
	}

	@Test
	public void helperRegistersItsUserAndReceivesKillerNotices() throws Exception {
		final BlockingQueue<AdminMessage> received = new LinkedBlockingQueue<AdminMessage>();
		HelperConnection helper = new HelperConnection(false, new LMHelperMac()) {
			@Override
			public void handleMessage(AdminConnection connection, AdminMessage message) throws Exception {
				if (message.getType() == 27) {
					received.add(message);
				}
				super.handleMessage(connection, message);
			}
		};
		Connector helperLink = new Connector(helper, server.port);
		try {
			AdminMessage notice = null;
			for (int i = 0; i < 50 && notice == null; i++) {
				server.getHandler().sendToHelper(user, 27, 4, "Closed*Game");
				notice = received.poll(100, TimeUnit.MILLISECONDS);
			}
			assertNotNull("no notice for the helper's user", notice);
			assertEquals(4, notice.getReturnCode());
			assertEquals("Closed*Game\0", new String(notice.getPayload()));
		} finally {
			helper.flush();
			server.awaitClose();
			helperLink.stop();
		}
	}

	@Test
	public void downloadBlockingProfilesAreSavedAndReadBackAfterReload() throws Exception {
		BlockDownProfile profile = DownloadBlockerManager.newProfile(user, true);
		assertEquals("one flag per extension group", MimeTypes.EXTENSION_GROUPS.size(), profile.blockDownKeys.size());
		assertEquals(profile.blockDownKeys.size(), profile.blockDownCount);
		profile.blockDownKeys.getBits().set(0, false);
		assertEquals(1, ack(28, 2, 0, Collections.singletonMap(user, profile)).getArgument());

		DownloadBlockerManager dm = DownloadBlockerManager.getInstance();
		dm.setProfiles(new TreeMap<String, BlockDownProfile>());
		dm.loadProfiles(DownloadBlockerManager.BLOCK_SUFFIX);
		Map<String, BlockDownProfile> read = profiles(ack(28, 1, 0, null));
		assertEquals(profile.toMap(), read.get(user).toMap());
	}

	@Test
	public void adminPasswordAndQuestionAreStoredAndReadBack() throws Exception {
		assertEquals(1, ack(29, 1, 0, "open sesame").getArgument());
		assertEquals(1, ack(29, 2, 0, "Pet name?\nRex").getArgument());
		Environment.getPreferences().sync();
		assertEquals("open sesame", Environment.getPreferences().node("com/ralmelix/livemark/admin").get("temp", null));
		assertEquals(sha1("open sesame"), AdminUtil.getTempDirectory());
		assertEquals("Pet name?", AdminUtil.getAppName());
		assertEquals(sha1("Rex"), AdminUtil.getUserAgent());
	}

	@Test
	public void aFailedRequestGetsItsErrorAndTheConnectionKeepsAnswering() throws Exception {
		ErrorInfo err = error(29, 3, 0, "x");
		assertTrue(err.message, err.message.contains("Unhandled message subtype 3"));
		assertEquals(0, ack(4, 1, 0, null).getArgument());
	}
}
