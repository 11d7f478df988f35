/*
 * Defines the four word-map formats this package reads and registers them with ReaderRegistry
 * under their negative type codes. Each format carries a label, the value types of each field and
 * the Reader class that builds it. registerFormats is synchronized and guarded by a flag, so the
 * first call registers all four and later calls do nothing.
 */
package as.you.d.j.b;

import as.you.wish.g.FormatConstants.ReaderInfo;
import as.you.wish.g.ReaderRegistry;

public class FormatRegistry {
	public static final byte WEIGHTED_WORDS_TYPE = -0x1;
	public static final byte CATEGORIZED_TYPE = -0x2;
	public static final byte LANGUAGES_TYPE = -0x3;
	public static final byte FILTER_TYPE = -0x4;
	
	public static final ReaderInfo WEIGHTED_WORDS_FORMAT =
		new ReaderInfo((short)WEIGHTED_WORDS_TYPE,
				"Weighted words",
				new Class[] { Byte.class, Byte.class, Float.class },
				WeightedWordsLoader.class);

	public static final ReaderInfo CATEGORIZED_FORMAT =
		new ReaderInfo((short)CATEGORIZED_TYPE,
				"Categorized words",
				new Class[] { Byte.class },
				CategorizedWordsLoader.class);
	
	public static final ReaderInfo LANGUAGES_FORMAT =
		new ReaderInfo((short)LANGUAGES_TYPE,
				"Languages",
				new Class[] { Byte.class, Float.class },
				LanguagesLoader.class);
	
	public static final ReaderInfo FILTER_FORMAT =
		new ReaderInfo((short)FILTER_TYPE,
				"Filter Words",
				new Class[] { Byte.class, Byte.class },
				FilterWordsLoader.class);
	
	private static boolean registered = false;

	public static synchronized void registerFormats() {
		if (!registered) {
			registered = true;
			ReaderRegistry.register(LANGUAGES_TYPE, LANGUAGES_FORMAT);
			ReaderRegistry.register(FILTER_TYPE, FILTER_FORMAT);
			ReaderRegistry.register(WEIGHTED_WORDS_TYPE, WEIGHTED_WORDS_FORMAT);
			ReaderRegistry.register(CATEGORIZED_TYPE, CATEGORIZED_FORMAT);
		}
	}
}
