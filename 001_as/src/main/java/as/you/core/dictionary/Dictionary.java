/*
 * Loads and holds dictionary data from one directory. The XML definitions inside data.def give the
 * language and category tables and a key-to-file map. languages.def gives a word table of language
 * weights. Per-language files in the analyse and postanalyse subdirectories give each language's
 * weighted words and category map. load() runs only when the license status is 2 and then posts a
 * library-loaded notification, and unload() drops the tables. The index-based getters return null
 * or zero, rather than failing, when nothing is loaded or the index is out of range.
 */
package as.you.core.dictionary;

import as.you.c.c.Settings;
import as.you.core.dictionary.io.CodecRegistry;
import as.you.core.dictionary.io.DefinitionParser;
import as.you.core.dictionary.io.FilterWordsCodec;
import as.you.core.dictionary.io.LanguagesCodec;
import as.you.core.dictionary.io.SparseMatrixReader;
import as.you.app.license.LicenseManager;
import as.you.wish.words.WordMap;
import as.you.wish.words.WordTable;
import as.you.wish.container.ContainerReader;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class Dictionary {


	static {
		// Runs when the class is initialised, so the readers for the .def record types are
		// registered before any ContainerReader.readObject call in loadFrom needs them.
		CodecRegistry.register();
	}

	private final static String LANGUAGES_FILE_NAME = "languages.def";
	private final static String DATA_FILE_NAME = "data.def";
	private final static String ANALYSE_DIRECTORY = "analyse";
	private final static String POST_ANALYSE_DIRECTORY = "postanalyse";
	public final static String LIBRARY_LOADED_NOTIFICATION = "LibraryDidLoadNotification";
	public final static String WORD_FILTER_KEY = "WordFilter";
	public final static String STRICT_FILTER_KEY = "StrictFilter";
	/**
	 * Indexed by each language's idx attribute; non-null means loaded (see isLoaded), and single
	 * slots may still be null and are skipped.
	 */
	private Language[] languages;
	private Category[] categories;
	/**
	 * Key-to-path map taken from the files element of the definitions; resolvePath looks keys up
	 * here.
	 */
	private Map<String, String> languageCodes;
	private WordTable<LanguagesCodec.FloatEffect> languageData;
	private WordTable<FilterWordsCodec.FilterEffect> filterWords;

	public Dictionary() {

	}

	@Override
	public String toString() {

		// Counts only non-null slots, so with one empty slot out of four the text reads 3/4
		// languages.
		int mappedLanguages = 0;
		if (null != languages) {

			for (Language l : languages) {
				if (null == l) continue;
				++mappedLanguages;
			}
		}
		return "Dictionary Map {\n" +
				"\t- " + mappedLanguages + "/" + (languages != null ? languages.length : 0) + " languages.\n" +
				"\t- " + (categories != null ? categories.length : 0) + " categories\n" +
				"}";
	}

	public boolean isLoaded() {
		// languages is set as soon as the definitions are parsed, so this turns true partway
		// through loadFrom, before the word files are read.
		return languages != null;
	}

	public void load() {
		if (isLoaded()) {
			return;
		}
		// Status 2 means the license is ok.
		if (LicenseManager.getStatus() != 2) {
			Logger.warning("License status not ok. Does not load dictionaries.");
			return;
		}

		// Load dictionaries from the configured dictionaries path.
		if (!loadFrom(Settings.getDictionariesPath())) {
			// False here means an IOException was caught and the tables were already cleared; a
			// missing data.def instead surfaces as IllegalArgumentException from loadFrom.
			throw new IllegalStateException("Error while loading dictionaries");
		}

		NotificationCenter.getInstance().postNotification(LIBRARY_LOADED_NOTIFICATION, this);
	}

	public void unload() {
		if (!isLoaded()) {
			return;
		}
		// Clearing languages makes isLoaded() false, so the next load() reads every file again.
		this.languageData = null;
		this.filterWords = null;
		this.languages = null;
		this.categories = null;
	}

	public WordTable<FilterWordsCodec.FilterEffect> getFilterWords() {
		return filterWords;
	}

	public WordTable<LanguagesCodec.FloatEffect> getLanguageData() {
		return languageData;
	}

	public Category[] getCategories() {
		return categories;
	}

	private Category getCategory(int index) {
		// Bounds-checked so any index may be passed; index 5 with 3 categories gives null rather
		// than an exception.
		return categories != null && index >= 0 && index < categories.length ? categories[index] : null;
	}

	public String getCategoryName(int index) {
		Category category = getCategory(index);
		return category != null ? category.getName() : null;
	}

	public int getCategoryCount() {
		return categories != null ? categories.length : 0;
	}

	public Language getLanguage(int index) {
		return languages != null && index >= 0 && index < languages.length ? languages[index] : null;
	}

	public String getLanguageName(int index) {
		Language language = getLanguage(index);
		return language != null ? language.getName() : null;
	}

	public String getLanguageCode(int index) {
		Language language = getLanguage(index);
		return language != null ? language.getCode() : null;
	}

	public WordMap getCategoryMap(int index) {
		Language language = getLanguage(index);
		return language != null ? language.getCategoryMap() : null;
	}

	public WordTable<SparseMatrixReader.Update> getWeightedWords(int index) {
		Language language = getLanguage(index);
		return language != null ? language.getWeightedWords() : null;
	}

	public int getLanguageCount() {
		return languages != null ? languages.length : 0;
	}

	private void readDefinitions(InputStream input) throws IOException {
		DefinitionParser parser = new DefinitionParser();
		if (!parser.parse(input)) {
			throw new IOException("Invalid Definition file");
		}
		this.languageCodes = parser.getFiles();
		this.languages = parser.getLanguages();
		this.categories = parser.getCategories();
	}

	/**
	 * Returns the file path registered under the given key, or null.
	 */
	protected String resolvePath(String code) {
		return languageCodes != null ? languageCodes.get(code) : null;
	}

	/**
	 * Every file the loader reads is opened through this protected method, so a subclass can
	 * supply the streams another way.
	 */
	protected InputStream openStream(File file) throws IOException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	protected boolean loadFrom(String path) {
		Logger.info("Loading Core Data from " + path);
		try {
			InputStream input;
			// data.def must exist; its absence throws IllegalArgumentException, which the
			// IOException handler below does not catch, so it leaves loadFrom and load.
			final File defs = new File(path, DATA_FILE_NAME);
			if (!defs.exists()) {
				throw new IllegalArgumentException("Definition file not found in " + path);
			}
			input = openStream(defs);
			InputStream defStream = null;
			try {
				defStream = ContainerReader.openStream(input);
			} finally {
				// If ContainerReader.openStream throws, defStream stays null and the raw file
				// stream is closed here; once it succeeds, only defStream is closed, below.
				if (defStream == null) {
					input.close();
				}
			}
			try {
				this.readDefinitions(defStream);
			} finally {
				defStream.close();
			}
			File languagesFile = new File(path, LANGUAGES_FILE_NAME);
			if (!languagesFile.exists()) {
				// languages.def is required too, but its absence is an IOException, so loadFrom
				// logs it, unloads and returns false.
				throw new IOException("Definition file not found in " + path);
			}
			input = openStream(languagesFile);
			try {
				// The record's type id selects the reader registered by CodecRegistry; the cast
				// expects the Languages record type.
				this.languageData = (WordTable<LanguagesCodec.FloatEffect>) ContainerReader.readObject(input);
			} finally {
				input.close();
			}
			File analyse = new File(path, ANALYSE_DIRECTORY);
			File postAnalyse = new File(path, POST_ANALYSE_DIRECTORY);
			// Only the analyse directory is required; postanalyse may be missing, because each
			// file in it is checked with exists().
			if (!analyse.isDirectory()) {
				throw new IOException("Cannot find valid analyze directory in : " + path);
			}
			// Each non-null language looks for its file name in both directories; a missing file
			// leaves that table null for the language.
			for (Language lang : languages) {
				if (lang == null) {
					continue;
				}
				// Build file name
				String name = lang.getFile();
				
				// First open words analyze matrix
				File file = new File(analyse, name);
				if (file.exists()) {
					input = openStream(file);
					try {
						lang.setWeightedWords((WordTable<SparseMatrixReader.Update>) ContainerReader.readObject(input));
					} finally {
						input.close();
					}
				}
				// Second open words category map
				file = new File(postAnalyse, name);
				if (file.exists()) {
					input = openStream(file);
					try {
						lang.setCategoryMap((WordMap) ContainerReader.readObject(input));
					} finally {
						input.close();
					}
				}
			}
			File wFile = null;
			// The filter file name comes from the files map under the WordFilter key and is
			// resolved against the dictionaries path itself.
			String fileName = resolvePath(WORD_FILTER_KEY);
			if (null != fileName) {
				wFile = new File(path, fileName);
			}
			if (null == wFile || !wFile.exists()) {
				// A missing filter file is not an error: filterWords stays null, and the warning
				// is logged only outside the application environment.
				if (!Environment.isApplication()) {
					Logger.warning("WFilter file not found");
				}
			} else {
				input = openStream(wFile);
				try {
					filterWords = (WordTable<FilterWordsCodec.FilterEffect>) ContainerReader.readObject(input);
				} finally {
					input.close();
				}
			}
			return true;
		} catch (IOException io) {
			// Drops the tables read before the failure so that a partly loaded dictionary is not
			// kept.
			Logger.logException(io);
			unload();
		}
		return false;
	}

}
