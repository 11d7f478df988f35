package as.you.c.l;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

/**
 * The search URI built for an image search page.
 */
public class ImageSearchEngineTest {

	@Test
	public void googleSearchKeepsTheCountryDomain() {
		URI uri = URI.create("http://images.google.fr/images?q=chat&hl=fr");
		assertEquals(ImageSearchEngine.ENGINE_GOOGLE, ImageSearchEngine.detectEngine(uri));
		assertEquals("www.google.fr", ImageSearchEngine.buildSearchUri(uri, ImageSearchEngine.ENGINE_GOOGLE).getHost());
	}
}
