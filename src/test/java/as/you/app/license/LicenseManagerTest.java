package as.you.app.license;

import as.you.wish.i.b.SerialInfo;
import as.you.wish.young.Config;
import org.junit.After;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.*;

public class LicenseManagerTest {

	private LicenseFixture fixture;

	@After
	public void tearDown() throws Exception {
		if (fixture != null)
			fixture.restore();
	}

	private static SerialInfo storedSerial() {
		SerialInfo info = new SerialInfo();
		info.client = LicenseManager.getClient();
		info.serial = LicenseManager.getLicense();
		info.expiration = new Date();
		return info;
	}

	@Test
	public void noKeyStoredGivesInvalid() throws Exception {
		fixture = new LicenseFixture("", "");
		assertNull(LicenseManager.getLicense());
		assertEquals(LicenseManager.STATUS_INVALID, LicenseManager.checkLicense(storedSerial()));
	}

	@Test
	public void activatingASerialIsRefusedAndStoresNothing() throws Exception {
		fixture = new LicenseFixture("", "");
		int before = LicenseManager.getStatus();
		SerialInfo info = new SerialInfo();
		info.client = " parent@example.org ";
		info.serial = "abcd efgh jkmn pqrs tuvw";
		info.expiration = new Date();

		int status = LicenseManager.activateLicense(info);

		assertEquals(LicenseManager.STATUS_INVALID, status);
		assertEquals("abcd-efgh-jkmn-pqrs-tuvw", info.serial);
		assertEquals(before, LicenseManager.getStatus());
		fixture.restart();
		assertEquals("", LicenseManager.getClient());
		assertNull(LicenseManager.getLicense());
	}

	@Test
	public void storedClientAndLicenseReadBackAfterRestart() throws Exception {
		fixture = new LicenseFixture("", "");
		assertTrue(Config.getInstance().saveClientAndLicense("parent@example.org", "ABCDEFGHJKMNPQRSTUVW"));
		fixture.restart();
		assertEquals("parent@example.org", LicenseManager.getClient());
		assertEquals("ABCD-EFGH-JKMN-PQRS-TUVW", LicenseManager.getLicense());

		// Saving the client alone keeps the stored licence.
		assertTrue(LicenseManager.setClient(" other@example.org "));
		fixture.restart();
		assertEquals("other@example.org", LicenseManager.getClient());
		assertEquals("ABCD-EFGH-JKMN-PQRS-TUVW", LicenseManager.getLicense());
	}

	@Test
	public void normalizeLicenseFormatsATypedKey() {
		assertEquals("abcd-EFGH-jkmn-PQRS-tuvw", LicenseManager.normalizeLicense(" abcd EFGH-jkmn.PQRS tuvw\n"));
		// i, I, l, L, o, O and 0 are not licence characters: they are skipped, not counted.
		assertEquals("ABCD-EFGH-JKMN-PQRS-TUVW", LicenseManager.normalizeLicense("ABCD-EFGH-0JKMN-PQRS-TUVWiIlLoO"));
		assertNull(LicenseManager.normalizeLicense("ABCD-EFGH-JKMN-PQRS-TUV"));
		assertNull(LicenseManager.normalizeLicense("ABCD-EFGH-JKMN-PQRS-TUVW-X"));
	}
}
