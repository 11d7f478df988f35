/*
 * Holds the loaded dictionary: languages, categories, a word-to-language table and an optional
 * word filter, all read from files under the configured dictionary path. load() reads only when
 * nothing is loaded yet and the license check passes. It then calls loadData, which parses the
 * definition first because the language list and file map it yields decide which further files are
 * read. isLoaded() tests languages alone, so unload() clearing it lets a later load() read
 * everything again.
 */
package as.you.d.j;

import as.you.engine.config.LivemarkSettings;
import as.you.core.license.License;
import as.you.d.j.b.DefinitionParser;
import as.you.d.j.b.FilterWordsLoader;
import as.you.d.j.b.FormatRegistry;
import as.you.d.j.b.LanguagesLoader;
import as.you.d.j.b.WeightedWordsLoader;
import as.you.wish.c.NotificationCenter;
import as.you.wish.e.GenericWordMap;
import as.you.wish.e.WordMap;
import as.you.wish.f.DebugFlags;
import as.you.wish.f.Log;
import as.you.wish.g.ContainerReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class Dictionary {
	private static final String LANGUAGES_FILE = "languages.def";
	private static final String DATA_FILE = "data.def";
	private static final String ANALYSE_DIR = "analyse";
	private static final String POSTANALYSE_DIR = "postanalyse";
	
	public static final String LIBRARY_LOADED = "LibraryDidLoadNotification";
	public static final String WORD_FILTER = "WordFilter";
	public static final String STRICT_FILTER = "StrictFilter";
	
	static {
		FormatRegistry.registerFormats();
	}
	
	private Language[] languages;
	private Category[] categories;
	private Map<String, String> fileNames;
	private GenericWordMap<LanguagesLoader.Contribution> languageTable;
	private GenericWordMap<FilterWordsLoader.Filter> wordFilter;
	
	@Override
	public String toString() {
		// Counts non-null slots against the array length, e.g. 2/3 when one of three slots is
		// empty.
		int count = 0;
		if (null != languages)
			for (Language l : languages) if (null != l) ++count;
		return "Dictionary Map {\n"
			+ "\t- " + count + "/" + (languages != null ? languages.length : 0) + " languages.\n"
			+ "\t- " + (categories != null ? categories.length : 0) + " categories\n"
			+ "}";
	}
	
	public boolean isLoaded() {
		return null != languages;
	}
	
	/**
	 * A failed load throws, and the notification, sent with this dictionary, is posted only after
	 * success; a missing data file escapes as loadData's IllegalArgumentException instead.
	 */
	public void load() {
		if (isLoaded())
			return;
		// status 2: license ok
		if (License.getStatus() != 2) {
			Log.warn("License status not ok. Does not load dictionaries.");
			return;
		}
		if (!loadData(LivemarkSettings.getDictionaryPath()))
			throw new IllegalStateException("Error while loading dictionaries");
		NotificationCenter.getInstance().postNotification(LIBRARY_LOADED, Dictionary.this);
	}
	
	/**
	 * fileNames is kept; clearing languages is what makes isLoaded() false.
	 */
	public void unload() {
		if (!isLoaded()) return;
		
		languageTable = null;
		wordFilter = null;
		languages = null;
		categories = null;
	}

	public Dictionary() {
		super();
	}
	
	public GenericWordMap<FilterWordsLoader.Filter> getWordFilter() {
		return wordFilter;
	}
	
	public GenericWordMap<LanguagesLoader.Contribution> getLanguageTable() {
		return languageTable;
	}
	
	public Category[] getCategories() {
		return categories;
	}
	
	/**
	 * Returns null before loading or for an index outside 0 to length-1, e.g. i = 5 with five
	 * categories.
	 */
	private Category getCategory(int i) {
		return (null != categories && i >= 0 && i < categories.length
				? categories[i]
				: null);
	}
	
	public String getCategoryName(int i) {
		Category category = getCategory(i);
		return (category != null ? category.getName() : null);
	}

	public int getCategoryCount() {
		return (categories != null ? categories.length : 0);
	}

	public Language getLanguage(int i) {
		return (null != languages && i >= 0 && i < languages.length
				? languages[i]
				: null);
	}
	
	public String getLanguageName(int i) {
		Language language = getLanguage(i);
		return (language != null ? language.getName() : null);
	}
	
	public String getLanguageCode(int i) {
		Language language = getLanguage(i);
		return (language != null ? language.getCode() : null);
	}
	
	public WordMap getPostAnalysis(int i) {
		Language language = getLanguage(i);
		return (language != null ? language.getPostAnalysis() : null);
	}

	public GenericWordMap<WeightedWordsLoader.WordsContribution> getAnalysis(int i) {
		Language language = getLanguage(i);
		return (language != null ? language.getAnalysis() : null);
	}

	public int getLanguageCount() {
		return (languages != null ? languages.length : 0);
	}
	
	/**
	 * A parse failure becomes an IOException so loadData unloads and returns false.
	 */
	private void loadDefinition(InputStream is) throws IOException {
		DefinitionParser parser = new DefinitionParser();
		if (!parser.parse(is)) {
			throw new IOException("Invalid Definition file");
		}
		fileNames = parser.getFiles();
		languages = parser.getLanguages();
		categories = parser.getCategories();
	}
	
	protected String getFileName(String key) {
		return (null != fileNames ? fileNames.get(key) : null); 
	}
	
	/**
	 * Protected so a subclass passed to DictionaryManager.init can supply data streams another
	 * way; callers close what it returns.
	 */
	protected InputStream openStream(File file) throws IOException {
		
		return new BufferedInputStream(new FileInputStream(file));
	}
	
	/**
	 * Order matters: the definition, then the languages table, then each language's analysis and
	 * post-analysis maps, then the word filter; an IOException at any step is logged, clears
	 * everything loaded so far and returns false.
	 */
	protected boolean loadData(String datapath) {
		Log.info("Loading Core Data from " + datapath);
		try {
			File file = new File(datapath, DATA_FILE);
			
			if (!file.exists())
				throw new IllegalArgumentException("Definition file not found in " + datapath);
			
			// If ContainerReader.open fails, is stays null and raw is closed here; otherwise is is
			// closed after the definition is parsed.
			InputStream raw = openStream(file);
			InputStream is = null;
			try {
				is = ContainerReader.open(raw);
			} finally {
				if (null == is) raw.close();
			}
			try {
				loadDefinition(is);
			} finally {
				is.close();
			}
			
			file = new File(datapath, LANGUAGES_FILE);
			if (!file.exists()) throw new IOException("Definition file not found in " + datapath);
			
			is = openStream(file);
			try {
				languageTable = (GenericWordMap<LanguagesLoader.Contribution>)ContainerReader.readHeader(is);
			} finally {
				is.close();
			}
			
			// The analysis directory is required, but the post-analysis directory and each
			// per-language file are optional; a missing file leaves that language's map null.
			file = new File(datapath, ANALYSE_DIR);
			File pafile = new File(datapath, POSTANALYSE_DIR);
			if (!file.isDirectory()) throw new IOException("Cannot find valid analyze directory in : " + datapath);
			
			for (Language language : languages) {
				if (language == null) continue;
				final String fileName = language.getFile();
				
				File leafFile = new File(file, fileName);
				
				if (leafFile.exists()) {
					is = openStream(leafFile);
					try {
						language.setAnalysis((GenericWordMap<WeightedWordsLoader.WordsContribution>)ContainerReader.readHeader(is));
					} finally {
						is.close();
					}
				}
				leafFile = new File(pafile, fileName);
				if (leafFile.exists()) {
					is = openStream(leafFile);
					try {
						language.setPostAnalysis((WordMap)ContainerReader.readHeader(is));
					} finally {
						is.close();
					}
				}
			}
			
			// file is reset so a definition without a WordFilter key skips the read and only
			// warns, unless debug flags are on.
			file = null;
			final String wfile = getFileName(WORD_FILTER);
			if (null != wfile) {
				file = new File(datapath, wfile);
			}
			
			if (null != file && file.exists()) {
				is = openStream(file);
				try {
					wordFilter = (GenericWordMap<FilterWordsLoader.Filter>)ContainerReader.readHeader(is);
				} finally {
					is.close();
				}
			} else {
				if (!DebugFlags.isEnabled())
					Log.warn("WFilter file not found");
			}
			return true;
		} catch (IOException exn) {
			Log.error(exn);
			unload();
			return false;
		}
	}
}
