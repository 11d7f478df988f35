package as.you.like;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The native URL lists: the library binds, and a list opens only with the licence store's key.
 */
public class FilterListTest {

	@Test
	public void listNeedsTheLicenceKey() throws Exception {
		assertTrue(FilterList.ensureLibraryLoaded());
		File list = File.createTempFile("yellow", FilterList.LIST_FILE_EXTENSION);
		try {
			Files.write(list.toPath(), "example.org\n".getBytes(StandardCharsets.UTF_8));
			// No licence, so the store gives no key.
			assertFalse(FilterList.openList(FilterList.REQUEST_MODE, list.getPath()));
			assertNull(FilterList.getList(FilterList.REQUEST_MODE));
			assertFalse(FilterList.openList(FilterList.RESPONSE_MODE, list.getPath() + ".missing"));
		} finally {
			list.delete();
			FilterList.unloadNativeLibrary();
		}
	}
}
