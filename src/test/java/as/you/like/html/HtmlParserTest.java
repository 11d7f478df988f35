package as.you.like.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import as.you.wish.words.WordCounter;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The page text the analysis counts, and the PICS label it keeps.
 */
public class HtmlParserTest {

	private static final String LABEL = "(PICS-1.1 \"http://www.icra.org/ratingsv02.html\" l r (nz 1 vz 1))";

	@Test
	public void countsTheWordsOfTheTextOnly() {
		byte[] page = ("<html><head><title>Night sky</title>"
				+ "<meta http-equiv=\"pics-label\" content='" + LABEL + "'>"
				+ "<style>p { color: red }</style><script>if (a > b) hidden = '</p>';</script></head>"
				+ "<body><!-- secret --><p class=\"x>y\">Stars&amp;planets: the <b>Moon</b>&nbsp;and"
				+ " the MOON, &eacute;clat</p></body></html>").getBytes(StandardCharsets.UTF_8);
		WebDocument document = HtmlParser.parseHtml(page, page.length, null, 0x1B000F);
		WordCounter words = document.getLimit();
		assertEquals(2, words.getCount("moon"));
		assertTrue(words.containsWord("night"));
		assertTrue(words.containsWord("planets"));
		assertTrue(words.containsWord("\u00e9clat"));
		for (String hidden : new String[] { "hidden", "color", "secret", "html", "class", "y" }) {
			assertFalse(hidden, words.containsWord(hidden));
		}
		assertEquals(LABEL, document.picsLabel);
		document.clear();
		assertNull(document.getLimit());
		assertNotNull(document.picsLabel);
	}

	@Test
	public void decodesWithTheCharsetThePageNames() {
		byte[] page = "<meta charset=\"ISO-8859-1\"><p>Un \u00e9t\u00e9 chaud</p>".getBytes(StandardCharsets.ISO_8859_1);
		assertTrue(HtmlParser.parseHtml(page, page.length, null, 0).getLimit().containsWord("\u00e9t\u00e9"));
		byte[] utf8 = "<p>Un \u00e9t\u00e9 chaud</p> ignored".getBytes(StandardCharsets.UTF_8);
		WordCounter words = HtmlParser.parseHtml(utf8, utf8.length - 8, null, 0).getLimit();
		assertTrue(words.containsWord("\u00e9t\u00e9"));
		assertFalse(words.containsWord("ignored"));
	}
}
