package app.update;

import as.you.app.license.LicenseFixture;
import as.you.c.c.ProductRegistry;
import as.you.wish.AppException;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.VendorServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/** Software updates against the stand-in update server, archives signed with the stand-in key. */
public class SoftwareUpdaterTest {

	private File folder;
	private File archive;
	private HttpServer server;
	private LicenseFixture fixture;
	private int autoBefore;
	private int version;
	/** Content of the file in the update archive, unique to this run. */
	private final String marker = UUID.randomUUID().toString();

	@Before
	public void setUp() throws Exception {
		fixture = new LicenseFixture("", "");
		version = ProductRegistry.getVersion();
		folder = Files.createTempDirectory("lic-updates").toFile();
		archive = new File(folder, "update-1.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		zip.putNextEntry(new ZipEntry("bin/"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("bin/marker.txt"));
		zip.write(marker.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		server = VendorServers.start(0, folder, null);
		SoftwareUpdater.initialize2(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), null);
		// Updates are only recorded, not applied by the check (automatic mode is 2).
		autoBefore = SoftwareUpdater.getPreferences().getInt(SoftwareUpdater.AUTO_MODE, -1);
		SoftwareUpdater.getPreferences().putInt(SoftwareUpdater.AUTO_MODE, 1);
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		Preferences prefs = SoftwareUpdater.getPreferences();
		if (autoBefore < 0)
			prefs.remove(SoftwareUpdater.AUTO_MODE);
		else
			prefs.putInt(SoftwareUpdater.AUTO_MODE, autoBefore);
		prefs.putInt(SoftwareUpdater.PRIORITY_KEY, SoftwareUpdater.PRIORITY_NONE);
		for (File file : folder.listFiles())
			file.delete();
		folder.delete();
		File unpacked = unpackedDirectory();
		if (unpacked != null) {
			new File(unpacked, "bin/marker.txt").delete();
			new File(unpacked, "bin").delete();
			unpacked.delete();
		}
		fixture.restore();
	}

	private void publish(int offered, boolean critical) throws Exception {
		VendorServers.publish(archive, offered, critical, server.getAddress().getPort());
	}

	private static int priority() {
		return SoftwareUpdater.getPreferences().getInt(SoftwareUpdater.PRIORITY_KEY, -1);
	}

	/** The folder the updater unpacked this run's archive into, beside its download, or null. */
	private File unpackedDirectory() throws Exception {
		File[] found = new File(System.getProperty("java.io.tmpdir")).listFiles(
				f -> f.isDirectory() && f.getName().startsWith("lmupdate"));
		for (File dir : found) {
			File file = new File(dir, "bin/marker.txt");
			if (file.isFile() && marker.equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)))
				return dir;
		}
		return null;
	}

	@Test
	public void newerMinorUpdateIsFoundAndRecorded() throws Exception {
		publish(version + 1, false);
		SoftwareUpdater.checkForUpdates();
		assertEquals(SoftwareUpdater.PRIORITY_MINOR, priority());
	}

	@Test
	public void newerCriticalUpdateIsRecordedAsCritical() throws Exception {
		publish(version + 1, true);
		SoftwareUpdater.checkForUpdates();
		assertEquals(SoftwareUpdater.PRIORITY_CRITICAL, priority());
	}

	@Test
	public void noNewerUpdateRecordsNothingAndDownloadsNothing() throws Exception {
		SoftwareUpdater.getPreferences().putInt(SoftwareUpdater.AUTO_MODE, SoftwareUpdater.AUTO_ALWAYS);
		publish(version, false);
		SoftwareUpdater.checkForUpdates();
		assertEquals(SoftwareUpdater.PRIORITY_NONE, priority());
		assertNull(unpackedDirectory());
	}

	@Test
	public void updateNowDownloadsVerifiesAndUnpacks() throws Exception {
		publish(version + 1, false);
		try {
			SoftwareUpdater.updateNow();
			fail("no service to shut down here");
		} catch (NullPointerException expected) {
			// After unpacking, updateNow shuts the service down and starts the update helper;
			// there is no service in this test (the shutdown handler is null).
		}
		assertNotNull("archive unpacked", unpackedDirectory());
	}

	@Test
	public void tamperedArchiveIsRefused() throws Exception {
		publish(version + 1, false);
		RandomAccessFile file = new RandomAccessFile(archive, "rw");
		file.seek(file.length() - 1);
		int last = file.read();
		file.seek(file.length() - 1);
		file.write(last ^ 1);
		file.close();
		try {
			SoftwareUpdater.updateNow();
			fail("tampered archive accepted");
		} catch (AppException expected) {
			assertEquals("Invalid archive downloaded", expected.getCause().getMessage());
		}
		assertNull(unpackedDirectory());
		// The daily check that applies updates meets the same archive: it logs and returns, so the timer lives on.
		SoftwareUpdater.getPreferences().putInt(SoftwareUpdater.AUTO_MODE, SoftwareUpdater.AUTO_ALWAYS);
		SoftwareUpdater.checkForUpdates();
		assertNull(unpackedDirectory());
	}
}
