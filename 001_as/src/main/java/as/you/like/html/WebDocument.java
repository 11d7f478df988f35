package as.you.like.html;

import as.you.wish.words.WordCounter;

/**
 * A parsed page as the analysis reads it: the words of its text and its PICS label.
 */
public class WebDocument {

	/**
	 * Content of the page's PICS-Label meta tag, or null when it has none. clear() keeps it.
	 */
	public String picsLabel;

	private WordCounter words = new WordCounter();

	/**
	 * Returns the lower-cased words of the page text with their counts, or null after clear().
	 */
	public WordCounter getLimit() {
		return words;
	}

	/**
	 * Lets go of the word counter; whoever already holds it keeps it whole.
	 */
	public void clear() {
		words = null;
	}
}
