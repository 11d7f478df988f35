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
import as.you.c.c.ConfigFile;
import as.you.c.c.ProductRegistry;
import as.you.core.dictionary.Category;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.SharedLibraryManager;
import as.you.wish.core.util.HexUtils;
import as.you.like.AdminUtil;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.f.c.PlistParser;
import as.you.wish.i.b.Authentication;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.localization.Strings;
import as.you.wish.net.AbstractSocketClient;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.conn.Connection;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.util.Environment;
import as.you.wish.util.SharedTimer;
import as.you.wish.words.FlagList;
import as.you.wish.words.Flags;
import as.you.wish.words.LineList;
import as.you.wish.young.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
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
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every admin request family of the home service (types 1-4 and 20-29), sent over loopback by a
 * client of the admin protocol layer to a running HomeServer. Profiles saved through a request
 * are reloaded from the preferences by the managers' own loading code before they are read back.
 */
public class HomeAdminRequestsTest {
	private static final File TMP;

	static {
		try {
			TMP = Files.createTempDirectory("adm-test").toFile();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		// Preferences and host names stay inside this run: both are read once, at first use.
		setIfUnset("java.util.prefs.userRoot", new File(TMP, "user-prefs").getPath());
		setIfUnset("java.util.prefs.systemRoot", new File(TMP, "system-prefs").getPath());
		File hosts = new File(TMP, "hosts");
		try {
			Files.write(hosts.toPath(), Arrays.asList("127.0.0.1 localhost www.connectivity-probe.example"));
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		setIfUnset("jdk.net.hosts.file", hosts.getPath());
	}

	private static void setIfUnset(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	/** A library with three categories; it never loads dictionary files. */
	public static class TestDictionary extends Dictionary {
		private final Category[] categories = new Category[3];

		public TestDictionary() {
			String[] names = {"adult", "drugs", "games"};
			for (int i = 0; i < names.length; i++) {
				categories[i] = new Category();
				categories[i].setIndex(i);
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

	/** The console side of a session: records the auth messages, unsolicited errors and the close. */
	static class Client extends TransactionChannel {
		final BlockingQueue<AdminMessage> auth = new LinkedBlockingQueue<AdminMessage>();
		final BlockingQueue<ErrorInfo> errors = new LinkedBlockingQueue<ErrorInfo>();
		final CountDownLatch closed = new CountDownLatch(1);

		Client() {
			super(false);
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
		private final Client client;

		Connector(Client client) throws IOException {
			this.client = client;
		}

		@Override
		protected ConnectionHandler newHandler(SocketChannel channel, Object attached) {
			return client;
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
	static class Reply implements TransactionChannel.ResponseHandler {
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

		public void onResponse(TransactionChannel channel, AdminMessage response) {
			received.add(response);
		}

		public void onEventResponse(TransactionChannel channel, int code, int arg, ErrorInfo err) {
			received.add(err);
		}
	}

	/** Answers every port with the admin handler, so the test server needs no fixed port. */
	static class TestServer extends HomeServer {
		final int port;

		TestServer() throws Exception {
			ServerSocket probe = new ServerSocket(0);
			port = probe.getLocalPort();
			probe.close();
			registerService3("127.0.0.1", port, true);
		}

		@Override
		public ConnectionHandler findHandler(int port) {
			return super.findHandler(25680);
		}
	}

	private static File listsDir;
	private static TestServer server;
	private static String user;
	private Connector connector;
	private Client client;

	@BeforeClass
	public static void startService() throws Exception {
		// The lists and the admin users are class-path resources, so they live in a fresh folder
		// of the test classes.
		File classes = new File(HomeAdminRequestsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		listsDir = new File(classes, "adm-" + System.nanoTime());
		assertTrue(listsDir.mkdir());
		Files.write(new File(listsDir, "users").toPath(), Arrays.asList("# test user", "admin;console;secret"));
		Map<String, Object> cfg = new HashMap<String, Object>();
		cfg.put("admin.auth", false);
		cfg.put("admin.users.file", listsDir.getName() + "/users");
		cfg.put("livemark.lists.enable", false);
		cfg.put("livemark.lists.directory", listsDir.getName() + "/");
		try (OutputStream out = new FileOutputStream(new File(TMP, "livemark.cfg"))) {
			PlistParser.write(out, cfg);
		}
		ConfigFile.setConfigDirectory(TMP.getPath());
		clearPreferences();

		// What the service's startup sets up before its admin server.
		SharedTimer.init(true);
		Strings.load("com.ralmelix.family.messages");
		Config.setProvider(new HomeLicenseProvider());
		SharedLibraryManager.init(TestDictionary.class);
		server = new TestServer();
		new proxy.server.ProxyServer("127.0.0.1", 4343, 60000, server);
		AppKillerManager.init2(server);
		user = ProfileManager2.getInstance().getCurrentUserOrDefault();
	}

	@AfterClass
	public static void stopService() throws Exception {
		AppKillerManager.getInstance().shutdown();
		ProfileManager.getInstance().shutdown();
		server.stop();
		for (File f : listsDir.listFiles()) {
			f.delete();
		}
		listsDir.delete();
		clearPreferences();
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
		client.closed.await(5, TimeUnit.SECONDS);
		connector.stop();
	}

	private Client open(TestServer target) throws Exception {
		Client c = new Client();
		connector = new Connector(c);
		connector.start2();
		connector.connect("127.0.0.1", target.port);
		return c;
	}

	private static AdminMessage nextAuth(Client c) throws InterruptedException {
		AdminMessage m = c.auth.poll(10, TimeUnit.SECONDS);
		assertNotNull("no auth message", m);
		return m;
	}

	private Object request(int type, int group, int arg, byte[] payload) throws Exception {
		Reply reply = new Reply();
		client.sendRequest(new AdminMessage2(type, group, arg, payload), reply);
		Object r = reply.received.poll(10, TimeUnit.SECONDS);
		assertNotNull("no reply to " + type + "/" + group, r);
		return r;
	}

	/** Sends a request and returns its ACK, failing on an error reply. */
	private AdminMessage ack(int type, int group, int arg, Object payload) throws Exception {
		Object r = request(type, group, arg, payload == null ? null : ObjectWriter.toBytes(payload));
		if (r instanceof ErrorInfo) {
			fail("error reply to " + type + "/" + group + ": " + ((ErrorInfo) r).message);
		}
		AdminMessage m = (AdminMessage) r;
		assertEquals(type, m.getType());
		assertEquals(group, m.getReturnCode());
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

	// ---- 1: authentication ---------------------------------------------------------------------

	private TestServer authServer() throws Exception {
		ConfigFile.getInstance().setBoolean(true, "admin.auth");
		try {
			return new TestServer();
		} finally {
			ConfigFile.getInstance().setBoolean(false, "admin.auth");
		}
	}

	private static Authentication credentials(String login, String password) {
		Authentication a = new Authentication();
		a.login = login.getBytes(StandardCharsets.UTF_8);
		a.passwordBytes = password.getBytes(StandardCharsets.UTF_8);
		return a;
	}

	@Test
	public void authenticationRetriesOnWrongPasswordAndAcceptsTheRightOne() throws Exception {
		disconnect();
		TestServer secured = authServer();
		try {
			client = open(secured);
			AdminMessage challenge = nextAuth(client);
			assertEquals(3, challenge.getReturnCode());
			assertEquals(0x100, challenge.getArgument() & 0xFFFF);
			// a request before logging in is answered with a new challenge
			client.sendRequest(new AdminMessage2(2, 0, 0, null), null);
			assertEquals(3, nextAuth(client).getReturnCode());

			client.sendRequest(new AdminMessage2(1, 0, 0, ObjectWriter.toBytes(credentials("admin", "wrong"))), null);
			AdminMessage retry = nextAuth(client);
			assertEquals(3, retry.getReturnCode());
			assertEquals("retry flag", 0x101, retry.getArgument() & 0xFFFF);

			client.sendRequest(new AdminMessage2(1, 0, 0, ObjectWriter.toBytes(credentials("admin", "secret"))), null);
			assertEquals(1, nextAuth(client).getReturnCode());
			assertEquals(ProductRegistry.isConnected() ? 1 : 0, ack(2, 0, 0, null).getArgument());
		} finally {
			disconnect();
			secured.stop();
			connect();
		}
	}

	@Test
	public void authenticationClosesTheConnectionAfterThreeFailures() throws Exception {
		disconnect();
		TestServer secured = authServer();
		try {
			client = open(secured);
			assertEquals(3, nextAuth(client).getReturnCode());
			for (int i = 0; i < 2; i++) {
				client.sendRequest(new AdminMessage2(1, 0, 0, ObjectWriter.toBytes(credentials("admin", "bad" + i))), null);
				assertEquals(3, nextAuth(client).getReturnCode());
			}
			client.sendRequest(new AdminMessage2(1, 0, 0, ObjectWriter.toBytes(credentials("nobody", "secret"))), null);
			ErrorInfo err = client.errors.poll(10, TimeUnit.SECONDS);
			assertNotNull(err);
			assertEquals(-1, err.code);
			assertEquals("Authentification failed", err.message);
			assertTrue("connection closed", client.closed.await(10, TimeUnit.SECONDS));
		} finally {
			connector.stop();
			secured.stop();
			connect();
		}
	}

	// ---- 2, 3, 4: status, gestalt, licence -----------------------------------------------------

	@Test
	public void statusIsReadAndSetOnlyWithAValidLicence() throws Exception {
		ErrorInfo refused = error(2, 1, 0, null);
		assertEquals(-20, refused.code);
		assertEquals("Invalid license status", refused.message);

		LicenseManager.setStatus(2);
		try {
			assertEquals(1, ack(2, 1, 0, null).getArgument());
			assertTrue(ProductRegistry.isConnected());
			assertFalse(Environment.getPreferences().node("com/ralmelix/livemark").getBoolean("disabled", true));
			assertEquals(1, ack(2, 0, 0, null).getArgument());
			// a delay pauses the filtering until the countdown ends
			assertEquals(0, ack(2, 1, 600, null).getArgument());
			assertFalse(ProductRegistry.isConnected());
			assertEquals(0, ack(2, 0, 0, null).getArgument());
		} finally {
			LicenseManager.setStatus(0);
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
		assertNull(serial.expiration);
		assertEquals(0, ack(4, 1, 0, null).getArgument());
	}

	// ---- 20-29: home functions ----------------------------------------------------------------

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
		assertEquals(new HashSet<String>(lists.whitelist), new HashSet<String>(read.whitelist));
		assertEquals(Arrays.asList("good.example/"), Files.readAllLines(new File(listsDir, "whitelist.txt").toPath()));
		Map<?, ?> saved = (Map<?, ?>) PlistParser.read(Files.newInputStream(new File(TMP, "livemark.cfg").toPath()));
		assertEquals(Boolean.TRUE, saved.get("livemark.lists.enable"));
	}

	@Test
	public void categoryProfilesAreSavedAndReadBackAfterReload() throws Exception {
		Map<String, CategoryFilter> sent = new HashMap<String, CategoryFilter>();
		Flags flags = new Flags();
		flags.setFlag(1, true);
		sent.put(user, new CategoryFilter(user, 2, flags, 3));
		assertEquals(0, ack(21, 1, 0, sent).getArgument());

		ProfileManager2.init();
		Map<String, CategoryFilter> read = profiles(ack(21, 0, 0, null));
		assertEquals(sent.get(user).toMap(), read.get(user).toMap());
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
		assertEquals(1, ack(23, 4, 1, null).getArgument());
		Environment.getPreferences().sync();
		AdminMessage read = ack(23, 3, 0, null);
		assertEquals(1, read.getArgument());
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
	public void historyRecordedForTheUserIsReturnedAndCleared() throws Exception {
		ReportManager rm = ReportManager.getInstance();
		rm.getCurrentReport().addEntry("http://blocked.example/", true);
		rm.saveProfiles();
		rm.setProfiles(new TreeMap<String, LinkHistory>());
		rm.loadProfiles(ReportManager.REPORTINFOS_SUFFIX);

		Map<String, LinkHistory> read = profiles(ack(25, 1, 0, null));
		LinkHistory.HistoryEntry entry = read.get(user).getEntries().peek();
		assertEquals("http://blocked.example/", entry.getUrl());
		assertTrue(entry.isState());

		Object cleared = request(25, 2, 0, user.getBytes());
		assertEquals(1, ((AdminMessage) cleared).getArgument());
		rm.setProfiles(new TreeMap<String, LinkHistory>());
		rm.loadProfiles(ReportManager.REPORTINFOS_SUFFIX);
		Map<String, LinkHistory> after = profiles(ack(25, 1, 0, null));
		assertTrue(after.get(user).getEntries().isEmpty());
	}

	@Test
	public void connectionTestReportsARefusedConnection() throws Exception {
		Assume.assumeTrue(InetAddress.getByName("www.connectivity-probe.example").isLoopbackAddress());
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
		assertEquals(0, ack(27, 3, 0, user).getArgument());
	}

	@Test
	public void downloadBlockingProfilesAreSavedAndReadBackAfterReload() throws Exception {
		BlockDownProfile profile = DownloadBlockerManager.newProfile(user, true);
		profile.blockDownKeys = new FlagList();
		for (int i = 0; i < profile.blockDownCount; i++) {
			profile.blockDownKeys.appendBit(i % 2 == 0);
		}
		assertEquals(1, ack(28, 2, 0, Collections.singletonMap(user, profile)).getArgument());

		DownloadBlockerManager dm = DownloadBlockerManager.getInstance();
		dm.setProfiles(new TreeMap<String, BlockDownProfile>());
		dm.loadProfiles(DownloadBlockerManager.BLOCK_SUFFIX);
		Map<String, BlockDownProfile> read = profiles(ack(28, 1, 0, null));
		assertEquals(profile.toMap(), read.get(user).toMap());
		assertEquals("a new profile holds one flag per extension group",
				profile.blockDownCount, DownloadBlockerManager.newProfile("x", false).blockDownKeys.size());
	}

	@Test
	public void adminPasswordAndQuestionAreStoredAndReadBack() throws Exception {
		assertEquals(1, ack(29, 1, 0, "open sesame").getArgument());
		assertEquals(1, ack(29, 2, 0, "Pet name?\nRex").getArgument());
		Environment.getPreferences().sync();
		assertEquals(sha1("open sesame"), AdminUtil.getTempDirectory());
		assertEquals("Pet name?", AdminUtil.getAppName());
		assertEquals(sha1("Rex"), AdminUtil.getUserAgent());
	}
}
