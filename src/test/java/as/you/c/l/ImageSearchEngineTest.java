package as.you.c.l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	@Test
	public void searchKeepsTheTwoPartSuffixAndTheEncodedTerms() {
		URI uri = URI.create("http://images.google.co.uk/images?q=tom+%26+jerry%3D&hl=en");
		URI search = ImageSearchEngine.buildSearchUri(uri, ImageSearchEngine.ENGINE_GOOGLE);
		assertEquals("www.google.co.uk", search.getHost());
		assertTrue(search.getRawQuery(), search.getRawQuery().contains("q=tom+%26+jerry%3D"));
		uri = URI.create("http://www.altavista.com/image/results?q=caf%C3%A9");
		assertEquals("q=caf%C3%A9", ImageSearchEngine.buildSearchUri(uri, ImageSearchEngine.ENGINE_ALTAVISTA).getRawQuery());
	}
}
