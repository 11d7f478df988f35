package as.you.core.home.detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import as.you.app.license.LicenseManager;
import as.you.app.loader.ContentResult;
import as.you.core.analysis.rules.checks.ComplianceNoticeChecker;
import as.you.core.analysis.rules.checks.PageClassifier;
import as.you.core.categorization.result.AnalysisResult;
import as.you.core.categorization.result.CategorySet;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.SharedLibraryManager;
import as.you.core.home.detection.blacklist.UrlBlacklist;
import as.you.wish.f.g.ContentType;
import as.you.wish.words.ExceptionList;
import as.you.wish.words.Flags;
import as.you.wish.words.UrlFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.crypto.CipherInputStream;
import javax.crypto.NullCipher;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped dictionary (src/main/resources/resource/data) loaded by SharedLibraryManager, and the
 * page categorization FilterPipeline runs on it. Category 1 is "gambling"; language 0 is French, 1
 * English.
 */
public class FilterPipelineTest {

	private static final String GAMBLING = "<html><head><title>Online casino</title></head><body>"
			+ "<p>Welcome to the best online casino. Play poker, roulette and blackjack, place your bets "
			+ "and win the jackpot. Our bookmaker offers the best odds for betting, and the croupier "
			+ "deals baccarat all night.</p></body></html>";

	private static final String PLAIN_EN = "<html><body><p>The garden is green in spring. We walk with "
			+ "our dog in the park when the weather is warm, and the children play there all day.</p>"
			+ "</body></html>";

	private static final String PLAIN_FR = "<html><body><p>Le jardin est tr&egrave;s beau au printemps. "
			+ "Nous marchons avec le chien dans le parc quand il fait chaud, et les enfants jouent sur "
			+ "la pelouse toute la journ\u00e9e.</p></body></html>";

	@BeforeClass
	public static void loadDictionary() {
		// The dictionary loads only with a valid licence.
		LicenseManager.setStatus(LicenseManager.STATUS_VALID);
		SharedLibraryManager.init(UrlDetector.class);
	}

	private static DetectionContext run(String page, URI uri, Flags filter) {
		ContentResult content = page == null ? new ContentResult(null, null)
				: new ContentResult(new ContentType("text/html"), page.getBytes(StandardCharsets.UTF_8));
		DetectionContext context = new DetectionContext(content, null, uri, SharedLibraryManager.getLibrary(), filter);
		context.setFilterMode(1);
		FilterPipeline.getPipeline(1, uri != null).process(context);
		return context;
	}

	private static void assertOnly(int category, CategorySet categories) {
		assertNotNull(categories);
		for (int i = 0; i < SharedLibraryManager.getLibrary().getCategoryCount(); i++) {
			assertEquals("category " + i, i == category, categories.contains(i));
		}
	}

	@Test
	public void licenceStatusLoadsAndUnloadsTheShippedDictionary() {
		Dictionary dictionary = SharedLibraryManager.getLibrary();
		assertTrue(dictionary.isLoaded());
		assertEquals(5, dictionary.getCategoryCount());
		assertEquals("en", dictionary.getLanguageCode(1));
		assertNotNull(((UrlDetector) dictionary).getUrlBlacklist());
		assertNotNull(((UrlDetector) dictionary).getStrictWordFilter());
		assertTrue(ExceptionList.isExcepted(URI.create("http://fr.wikipedia.org/wiki/Casino")));
		try {
			LicenseManager.setStatus(LicenseManager.STATUS_EXPIRED);
			assertFalse(dictionary.isLoaded());
		} finally {
			LicenseManager.setStatus(LicenseManager.STATUS_VALID);
		}
		assertTrue(dictionary.isLoaded());
	}

	@Test
	public void pageFullOfOneCategorysWordsGetsThatCategory() {
		DetectionContext context = run(GAMBLING, null, null);
		assertNull(context.getStatus());
		assertOnly(1, context.result.categories);
		// A filter that does not hold the page's category stops with an empty set.
		assertOnly(-1, run(GAMBLING, null, new Flags(1 << 3)).result.categories);
	}

	@Test
	public void pageOfPlainWordsGetsNoCategory() {
		DetectionContext context = run(PLAIN_EN, null, null);
		assertNull(context.getStatus());
		assertOnly(-1, context.result.categories);
	}

	@Test
	public void tooFewWordsStopsWithoutCategories() {
		DetectionContext context = run("<html><body>Hello world</body></html>", null, null);
		assertEquals("Not enough words", context.getStatus().getMessage());
		assertNull(context.result.categories);

		context = run(PLAIN_EN.replace("day.", "day at the casino."), null, null);
		assertEquals("Not enough recognized words.", context.getStatus().getMessage());
		assertNull(context.result.categories);
	}

	@Test
	public void blacklistedUrlIsCaughtBeforeTheBodyIsRead() {
		// No body at all: reaching the page checks would fail the run.
		assertOnly(0, run(null, URI.create("http://www.xxx-videos.example/"), null).result.categories);
		// "sex" after "sus" is one of the blacklist's exceptions, so the page is read.
		DetectionContext context = run(PLAIN_EN, URI.create("http://www.visit-sussex.example/"), null);
		assertFalse(((FilterResult) context.result).blacklisted);
		assertOnly(-1, context.result.categories);
	}

	@Test
	public void languageDetection() {
		Dictionary dictionary = SharedLibraryManager.getLibrary();
		assertEquals("fr", dictionary.getLanguageCode(run(PLAIN_FR, null, null).result.languages.language1));
		assertEquals("en", dictionary.getLanguageCode(run(PLAIN_EN, null, null).result.languages.language1));
	}

	@Test
	public void safeSurfLabelIsScored() {
		// SS~~002 (heterosexual themes) and SS~~004 (nudity) at level 9 weigh 0.2 each for sex,
		// the score PageClassifier reads for category 0.
		String page = GAMBLING.replace("<head>", "<head><meta http-equiv=\"PICS-Label\" content='(PICS-1.1 "
				+ "\"http://www.classify.org/safesurf/\" l gen true r (SS~~002 9 SS~~004 9))'>");
		assertEquals(0.4f, run(page, null, null).result.contentRating.getScore(0), 1e-6f);
	}

	@Test
	public void linksModeLeavesTheDictionaryWeightsAlone() {
		Dictionary dictionary = SharedLibraryManager.getLibrary();
		AnalysisResult result = run(GAMBLING, null, null).result;
		float[] weights = dictionary.getLanguage(result.languages.language1).getWeightVector(1);
		float[] before = weights.clone();
		try {
			PageClassifier.classifyPage(dictionary, result, 2);
			assertArrayEquals(before, weights, 0f);
		} finally {
			System.arraycopy(before, 0, weights, 0, before.length);
		}
	}

	@Test
	public void blacklistLoadsToItsLastLine() throws IOException {
		// A decoding stream such as CipherInputStream has nothing available before its first read.
		UrlBlacklist list = new UrlBlacklist(new CipherInputStream(
				new ByteArrayInputStream("#porn\n#xxx\n".getBytes(StandardCharsets.UTF_8)), new NullCipher()));
		assertTrue(list.isBlacklisted("http://www.xxx-videos.example/"));
		// A lone exception line right after the last key.
		list = new UrlBlacklist(new ByteArrayInputStream("#sex\n,p sus\n".getBytes(StandardCharsets.UTF_8)));
		assertFalse(list.isBlacklisted("http://www.visit-sussex.example/"));
		assertTrue(list.isBlacklisted("http://www.sex-shop.example/"));
	}

	@Test(timeout = 10000)
	public void blacklistReadsBlankLinesEncodedAccentsAndRepeatedKeys() throws IOException {
		UrlBlacklist list = new UrlBlacklist(new ByteArrayInputStream(
				"#sex\n,p sus\n\n,s y\n\n#porn\n#fete\n#ana\n,p b\n,p ban\n".getBytes(StandardCharsets.UTF_8)));
		// The exceptions before and after a blank line both stay with their key.
		assertFalse(list.isBlacklisted("http://www.visit-sussex.example/"));
		assertFalse(list.isBlacklisted("http://www.sexy.example/"));
		assertTrue(list.isBlacklisted("http://www.porn.example/"));
		assertTrue(list.isBlacklisted("http://www.f%C3%AAte.example/"));
		// Each occurrence of a key is checked against the whole url before it.
		assertFalse(list.isBlacklisted("http://www.banana.example/"));
		assertFalse(new UrlBlacklist(new ByteArrayInputStream(new byte[0])).isBlacklisted("http://www.porn.example/"));
	}

	@Test
	public void noticeKeywordAtTheStartOrEndOfThePage() {
		assertTrue(ComplianceNoticeChecker.has2257Notice("USC 2257 record keeping".getBytes(StandardCharsets.US_ASCII)));
		assertTrue(ComplianceNoticeChecker.has2257Notice("2257 Notice".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void urlListStripsOnlyTheLeadingWwwOfTheHost() {
		UrlFilter filter = new UrlFilter();
		filter.add("example.org/go/www.b");
		filter.add("example.com/a");
		assertTrue(filter.matches(URI.create("http://example.org/go/www.b")));
		assertTrue(filter.matches(URI.create("www.example.com/a")));
		assertTrue(filter.matches(URI.create("http://www.example.com/a")));
	}
}
