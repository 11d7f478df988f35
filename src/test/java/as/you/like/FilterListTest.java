package as.you.like;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import as.you.wish.young.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The native URL lists: the library binds, and a list opens only with the licence store's key.
 */
public class FilterListTest {

	/**
	 * A licence store as the service installs one, holding no licence.
	 */
	public static class EmptyStore extends Config {
		public String getClient() { return null; }
		public String getLicense() { return null; }
		public boolean saveClient(String client) { return false; }
		public boolean saveLicense(String license) { return false; }
		public boolean saveClientAndLicense(String client, String license) { return false; }
	}

	@Test
	public void listNeedsTheLicenceKey() throws Exception {
		assertTrue(FilterList.ensureLibraryLoaded());
		File list = File.createTempFile("yellow", FilterList.LIST_FILE_EXTENSION);
		Config.setProvider(new EmptyStore());
		try {
			Files.write(list.toPath(), "example.org\n".getBytes(StandardCharsets.UTF_8));
			// The store gives no key, so the list does not load.
			assertFalse(FilterList.openList(FilterList.REQUEST_MODE, list.getPath()));
			assertNull(FilterList.getList(FilterList.REQUEST_MODE));
			assertFalse(FilterList.openList(FilterList.RESPONSE_MODE, list.getPath() + ".missing"));
		} finally {
			list.delete();
			Config.setProvider(null);
			FilterList.unloadNativeLibrary();
		}
	}
}
