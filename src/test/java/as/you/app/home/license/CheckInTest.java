package as.you.app.home.license;

import as.you.app.license.LicenseFixture;
import as.you.app.license.LicenseManager;
import as.you.like.FileModes;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.util.Environment;
import as.you.wish.young.CheckInTask;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.VendorServers;

import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;

import static org.junit.Assert.*;

/** The check-in against the stand-in licence server, which refuses it (HTTP 403). */
public class CheckInTest {

	private static final String SERIAL = "ABCD-EFGH-JKMN-PQRS-TUVW";

	private HttpServer server;
	private LicenseFixture fixture;
	private Preferences node;
	private int installBefore;

	@Before
	public void setUp() throws Exception {
		server = VendorServers.start(0, new File("."), null);
		fixture = new LicenseFixture("parent@example.org", SERIAL);
		node = Environment.getPreferences().node(NativeLoader.PREFS_NODE);
		installBefore = node.getInt("install", 0);
		node.putInt("install", 0);
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		fixture.restore();
		node.putInt("install", installBefore);
	}

	@Test
	public void refusedCheckInMarksTheInstallAndLeavesTheLicence() throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/licence/collect.php");

		new CheckInTask(new PublicKeyProvider(), new ServerConfig(url), new LicenseResponseHandler()).run();

		// 403 marks the installation as checked in; only 402 or a verified answer lock the serial.
		assertEquals(1, node.getInt("install", 0));
		assertFalse(FileModes.isLockedSerial(SERIAL));
		fixture.restart();
		assertEquals("parent@example.org", LicenseManager.getClient());
		assertEquals(SERIAL, LicenseManager.getLicense());
	}
}
