package proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.home.BlockPages;
import app.home.HomePages;
import app.home.HomeStartup;
import app.killer.DownloadBlockerManager;
import app.killer.ProfileManager;
import app.killer.CategoryFilterManager;
import app.killer.ReportManager;
import app.killer.profile.BlockDownProfile;
import app.killer.profile.LinkHistory;
import as.you.app.analysis.ListManager;
import as.you.app.home.profiles.model.CategoryFilter;
import as.you.app.home.profiles.model.FilterTime;
import as.you.app.license.LicenseManager;
import as.you.b.ProductInfo;
import as.you.c.c.ConfigFile;
import as.you.c.c.ProductRegistry;
import as.you.core.service.quota.TimeQuotaTask;
import as.you.wish.f.c.PlistParser;
import as.you.wish.localization.Strings;
import as.you.wish.util.Cache;
import as.you.wish.util.Environment;
import as.you.wish.util.SharedTimer;
import as.you.wish.words.FlagList;
import as.you.wish.words.Flags;
import as.you.wish.words.MimeTypes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxy's per-connection handler, run on a socket against a web server on the loopback
 * interface. The licence gate is opened by this test code only (status valid, product connected),
 * which also loads the shipped dictionary; the profiles of the current user are set in memory.
 */
public class ClientHandlerTest {

	private static final String CASINO = "<html><head><title>Online casino</title></head><body>"
			+ "<p>Welcome to the best online casino. Play poker, roulette and blackjack, place your bets "
			+ "and win the jackpot. Our bookmaker offers the best odds for betting, and the croupier "
			+ "deals baccarat all night.</p></body></html>";

	private static final String GARDEN = "<html><body><p>The garden is green in spring. We walk with "
			+ "our dog in the park when the weather is warm, and the children play there all day.</p>"
			+ "</body></html>";

	private static HttpServer origin;
	private static String base;
	private static String listsDirectory;
	private static int licenceStatus;
	private static boolean connected;

	@BeforeClass
	public static void openTheLicenceGateAndStartTheWebServer() throws Exception {
		try {
			ProductRegistry.initialize(ProductInfo.computeKey(), ProductInfo.CODE_PREFIX,
					new URL(ProductInfo.DEFAULT_SERVER_URL), new URL(ProductInfo.SPY_URL));
		} catch (IllegalStateException alreadyInitialized) {
			// another test of this run did it
		}
		// what the service sets up at start
		HomeStartup.initServices();
		Cache.setInstance(new Cache(500));
		Strings.load("com.ralmelix.family.messages");
		BlockPages.loadAdultPage(HomePages.filteredPage());
		BlockPages.loadErrorPage(HomePages.networkErrorPage());
		BlockPages.loadFileTypeBlockedPage(HomePages.blockedDownloadPage());
		// the licence gate
		licenceStatus = LicenseManager.getStatus();
		connected = ProductRegistry.isConnected();
		LicenseManager.setStatus(LicenseManager.STATUS_VALID);
		ProductRegistry.setConnected(true);

		origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		origin.createContext("/", ClientHandlerTest::serve);
		origin.start();
		base = "127.0.0.1:" + origin.getAddress().getPort();
		listsDirectory = ConfigFile.getInstance().getString("livemark.lists.directory");
	}

	@AfterClass
	public static void closeTheLicenceGateAndStopTheWebServer() {
		LicenseManager.setStatus(licenceStatus);
		ProductRegistry.setConnected(connected);
		origin.stop(0);
	}

	private static void serve(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.endsWith(".zip")) {
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
			body = new byte[] {'P', 'K', 3, 4};
		} else {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			body = (path.equals("/casino.html") ? CASINO : GARDEN).getBytes(StandardCharsets.UTF_8);
			// "?deflate" or "?GZIP": the page encoded so, under that Content-Encoding
			String encoding = exchange.getRequestURI().getQuery();
			if (encoding != null) {
				body = encode(body, encoding);
				exchange.getResponseHeaders().set("Content-Encoding", encoding);
			}
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] encode(byte[] body, String encoding) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream out = encoding.equals("deflate") ? new DeflaterOutputStream(bytes) : new GZIPOutputStream(bytes)) {
			out.write(body);
		}
		return bytes.toByteArray();
	}

	private static FilterTime times() {
		return ProfileManager.getInstance().getCurrentProfile();
	}

	private static CategoryFilter categories() {
		return CategoryFilterManager.getInstance().getCurrentProfile();
	}

	private static BlockDownProfile downloads() {
		return DownloadBlockerManager.getInstance().getCurrentProfile();
	}

	private static LinkHistory history() {
		return ReportManager.getInstance().getCurrentReport();
	}

	@Before
	public void everythingAllowed() {
		times().useFilterList = false;
		times().useConnectTimerList = false;
		categories().filterMode = 0;
		downloads().useBlockDown = false;
		history().clearEntries();
	}

	@After
	public void restore() {
		history().clearEntries();
		ConfigFile.getInstance().setString(listsDirectory, "livemark.lists.directory");
		ListManager.loadLists();
	}

	/** Sends one proxy request for the path and returns the reply as ISO-8859-1 text. */
	private static String fetch(String path) throws Exception {
		return send("GET http://" + base + path + " HTTP/1.0\r\nHost: " + base + "\r\n\r\n");
	}

	/** Sends the request through the proxy and returns the reply as ISO-8859-1 text. */
	private static String send(String request) throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), proxy.getLocalPort());
				Socket accepted = proxy.accept()) {
			client.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			client.getOutputStream().flush();
			new ClientHandler(accepted, 10).run();
			return new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** The reply the proxy gives with a page of its own. */
	private static String blockReply(byte[] page) {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.writeBytes(BlockPages.okHeader);
		reply.writeBytes(page);
		return new String(reply.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void pageOfABlockedCategoryGetsTheFilteredPageAndTheHistoryRecordsTheVisits() throws Exception {
		categories().filterMode = 1;
		categories().categories = new Flags(1 << 1); // gambling

		assertEquals(blockReply(BlockPages.adultPage), fetch("/casino.html"));
		String allowed = fetch("/garden.html");
		assertTrue(allowed, allowed.startsWith("HTTP/1.1 200") && allowed.endsWith(GARDEN));

		List<String> visits = new ArrayList<String>();
		for (LinkHistory.HistoryEntry entry : history().getEntries()) {
			visits.add(entry.getUrl() + " " + entry.isState());
		}
		assertEquals(Arrays.asList("http://" + base + "/casino.html true", "http://" + base + "/garden.html false"), visits);
	}

	@Test
	public void requestOutsideTheAllowedHoursGetsTheForbiddenHoursPage() throws Exception {
		times().useFilterList = true;
		for (List<Boolean> day : times().dayList) {
			for (int hour = 0; hour < day.size(); hour++) {
				day.set(hour, false);
			}
		}
		try {
			assertEquals(blockReply(BlockPages.getForbiddenHoursPage()), fetch("/garden.html"));
		} finally {
			for (List<Boolean> day : times().dayList) {
				for (int hour = 0; hour < day.size(); hour++) {
					day.set(hour, true);
				}
			}
		}
	}

	@Test
	public void exhaustedQuotaGetsTheQuotaPage() throws Exception {
		times().useConnectTimerList = true;
		int today = SharedTimer.getIsoDayOfWeek();
		times().connectTimeList.set(today, 1); // one minute
		Preferences profiles = Environment.getPreferences().node("com/ralmelix/livemark/profiles");
		String key = ProfileManager.getInstance().getCurrentUserOrDefault() + TimeQuotaTask.CT_DATA_SUFFIX;
		try {
			// two minutes used today, stored as the time quota thread stores it
			Map<String, Object> record = new HashMap<String, Object>();
			record.put("displayName", ProfileManager.getInstance().getCurrentUserOrDefault());
			record.put("date", new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
			record.put("elapsedTime", "120000");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				PlistParser.write(gzip, record);
			}
			profiles.putByteArray(key, bytes.toByteArray());
			long until = System.currentTimeMillis() + 10000;
			while (!times().isOverConnectTime() && System.currentTimeMillis() < until) {
				Thread.sleep(200);
			}
			assertEquals(blockReply(BlockPages.getTimeoutPage()), fetch("/garden.html"));
		} finally {
			times().connectTimeList.set(today, 0);
			profiles.remove(key);
		}
	}

	@Test
	public void blockedFileTypeGetsTheBlockedDownloadPage() throws Exception {
		downloads().useBlockDown = true;
		FlagList groups = new FlagList();
		for (String extensions : MimeTypes.EXTENSION_GROUPS.values()) {
			groups.appendBit(Arrays.asList(extensions.split(":")).contains("zip"));
		}
		downloads().blockDownKeys = groups;

		assertEquals(blockReply(BlockPages.replaceMarker(BlockPages.fileTypeBlockedPage,
				BlockPages.CONTENT_TYPE_MARKER.getBytes(StandardCharsets.UTF_8), ".zip".getBytes(StandardCharsets.UTF_8))),
				fetch("/setup.zip"));
		String page = fetch("/garden.html");
		assertTrue(page, page.endsWith(GARDEN));
	}

	@Test
	public void urlOnTheUsersBlacklistGetsTheBlockPageInListMode() throws Exception {
		categories().filterMode = 4;
		// whitelist: 127.0.0.1, blacklist: 127.0.0.1/games
		ConfigFile.getInstance().setString("home-lists/", "livemark.lists.directory");
		ListManager.loadLists();

		assertEquals(blockReply(BlockPages.adultPage), fetch("/games/arcade.html"));
		String page = fetch("/homework.html");
		assertTrue(page, page.endsWith(GARDEN));
	}

	@Test
	public void encodedPagesAreDecodedBeforeCategorizing() throws Exception {
		categories().filterMode = 1;
		categories().categories = new Flags(1 << 1); // gambling

		// deflate as HTTP defines it (zlib-wrapped), and a Content-Encoding in upper case
		assertEquals(blockReply(BlockPages.adultPage), fetch("/casino.html?deflate"));
		String allowed = fetch("/garden.html?deflate");
		assertTrue(allowed, allowed.startsWith("HTTP/1.1 200") && allowed.endsWith(new String(
				encode(GARDEN.getBytes(StandardCharsets.UTF_8), "deflate"), StandardCharsets.ISO_8859_1)));
		assertEquals(blockReply(BlockPages.adultPage), fetch("/casino.html?GZIP"));
	}

	@Test
	public void plainRelayWithoutHostHeaderAndOfAChunkedReplyWhoseEndArrivesInTwoParts() throws Exception {
		// HTTP/1.0 without a Host header: the absolute request URI names the server
		String reply = send("GET http://" + base + "/garden.html HTTP/1.0\r\n\r\n");
		assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith(GARDEN));

		// the server keeps the connection open after the last chunk, whose "0\r\n\r\n" comes in two writes
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread origin2 = new Thread(() -> {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					for (int c, last = 0; last != 0x0d0a0d0a && (c = in.read()) >= 0; last = last << 8 | c)
						;
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ Integer.toHexString(GARDEN.length()) + "\r\n" + GARDEN + "\r\n0\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					Thread.sleep(300);
					out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					in.readAllBytes();
				} catch (Exception e) {
					// the test fails on the reply
				}
			});
			origin2.start();
			String authority = "127.0.0.1:" + server.getLocalPort();
			long start = System.currentTimeMillis();
			reply = send("GET http://" + authority + "/ HTTP/1.1\r\nHost: " + authority + "\r\n\r\n");
			long took = System.currentTimeMillis() - start;
			assertTrue(reply, reply.endsWith(GARDEN + "\r\n0\r\n\r\n"));
			// the handler's timeout is 10 s; the end of the body is seen at once
			assertTrue("took " + took + " ms", took < 5000);
			origin2.join(10000);
		}
	}
}
