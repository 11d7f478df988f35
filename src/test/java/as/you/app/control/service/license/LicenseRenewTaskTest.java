package as.you.app.control.service.license;

import as.you.app.license.LicenseFixture;
import as.you.app.license.LicenseManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.VendorServers;

import java.io.File;
import java.net.URL;

import static org.junit.Assert.*;

/** Licence renewal against the stand-in licence server, which refuses every request. */
public class LicenseRenewTaskTest {

	private HttpServer server;
	private LicenseFixture fixture;

	@Before
	public void setUp() throws Exception {
		server = VendorServers.start(0, new File("."), null);
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		if (fixture != null)
			fixture.restore();
	}

	private URL renewalUrl() throws Exception {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/licence/licence.php");
	}

	@Test
	public void refusedRenewalLeavesTheLicenceAsItWas() throws Exception {
		fixture = new LicenseFixture("parent@example.org", "ABCD-EFGH-JKMN-PQRS-TUVW");
		int status = LicenseManager.getStatus();

		new LicenseRenewTask(renewalUrl()).run();

		fixture.restart();
		assertEquals("parent@example.org", LicenseManager.getClient());
		assertEquals("ABCD-EFGH-JKMN-PQRS-TUVW", LicenseManager.getLicense());
		assertEquals(status, LicenseManager.getStatus());
	}

	/** Without a stored licence the task sends nothing, and ends without an exception that would stop the shared timer. */
	@Test
	public void noStoredLicenceSendsNoRenewal() throws Exception {
		fixture = new LicenseFixture("", "");
		new LicenseRenewTask(renewalUrl()).run();
		assertNull(LicenseManager.getLicense());
	}
}
