/*
 * Parses the XML definition into category and language arrays plus a key-to-path file map. A SAX
 * Handler collects the entry elements of the languages and categories sections, rejects duplicate
 * codes, and builds both arrays once both sections have closed. Language, category and concept
 * elements must come after that, since they write per-language sensibility and weights into the
 * built arrays. parse() logs any error and returns false rather than throwing.
 */
package as.you.d.j.b;

import as.you.d.j.Category;
import as.you.d.j.Language;
import as.you.wish.f.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DefinitionParser {
	private Language[] languages;
	private Category[] categories;
	private HashMap<String, String> files;
	private Map<String, Integer> categoryIndex, languageIndex;

	public DefinitionParser() {
		super();
		files = new HashMap<String, String>();
		categoryIndex = new HashMap<String, Integer>();
		languageIndex = new HashMap<String, Integer>();
	}
	
	/**
	 * External entity features are turned off where the factory supports them; an unsupported
	 * feature is ignored and parsing goes on.
	 */
	public boolean parse(InputStream is) throws IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// parser does not support these features
			}
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, new Handler());
			return true;
		} catch (Exception exn) {
			Log.error(exn);
		}
		return false;
	}
	
	public Map<String, String> getFiles() {
		return files;
	}
	
	public Language[] getLanguages() {
		return languages;
	}
	
	public Category[] getCategories() {
		return categories;
	}
	
	private static class Entry {
		public int index;
		public String name;
		public String file;
		public String code;
		
		/**
		 * code, name and a non-negative idx are required, and file only for languages; a
		 * non-numeric idx throws NumberFormatException, which parse() also catches and reports as
		 * false.
		 */
		public Entry(Attributes atts, boolean isLanguage) throws SAXException {
			super();
			code = atts.getValue("code");
			if (null == code) {
				throw new SAXException("code is mandatory in entry.");
			}
			name = atts.getValue("name");
			if (null == name) {
				throw new SAXException("Invalid name attribute");
			}
			String idx = atts.getValue("idx");
			
			index = (idx != null ? Integer.parseInt(idx) : -1);
			if (index < 0) {
				throw new SAXException("Invalid index attribute: " + name);
			}
			if (isLanguage) {
				file = atts.getValue("file");
				if (null == file) {
					throw new SAXException("Invalid language file");
				}
			}
		}
	}
	
	/**
	 * section is 1 inside languages and 2 inside categories and is not cleared on end tags;
	 * currentLanguage and currentCategory carry context down to nested category and concept
	 * elements.
	 */
	private class Handler extends DefaultHandler {
		private int section = 0;
		private int currentCategory = -1;
		private Language currentLanguage = null;
		private String directory;
		private ArrayList<Entry> categoryEntries, languageEntries;
		
		public Handler() {
			super();
		}

		/**
		 * A missing attribute gives -1, so a missing sensibility is skipped and a missing concept
		 * idx or weight is rejected.
		 */
		private int parseIntAttribute(Attributes atts, String key) {
			String val = atts.getValue(key);
			return (val != null ? Integer.parseInt(val) : -1);
		}
		
		private float parseFloatAttribute(Attributes atts, String key) {
			String val = atts.getValue(key);
			return (val != null ? Float.parseFloat(val) : -1.f);
		}
		
		@Override
		public void startElement(String uri, String local, String qName, Attributes atts)
				throws SAXException {
			if (qName.equals("languages")) {
				section = 0x1;
				languageEntries = new ArrayList<Entry>();
			} else if (qName.equals("categories")) {
				section = 0x2;
				categoryEntries = new ArrayList<Entry>();
			} else if (qName.equals("files")) {
				// Later file names resolve against this directory, e.g. directory data and name
				// f.bin give data/f.bin with a slash separator; with no directory the name stands
				// alone.
				directory = atts.getValue("directory");
			} else if (qName.equals("file")) {
				String key = atts.getValue("key"), name = atts.getValue("name");
				if (null == name || null == key) {
					throw new SAXException("missing required attribute in file element.");
				}
				File file = (directory != null
						? new File(directory, name)
						: new File(name));
				files.put(key, file.getPath());
			} else if (qName.equals("entry")) {
				Map<String, Integer> index = null;
				switch (section) {
				case 0x1:
					index = languageIndex;
					break;
				case 0x2:
					index = categoryIndex;
					break;
				default:
					throw new SAXException("Unexpected entry.");
				}
				Entry e = new Entry(atts, index == languageIndex);
				if (index.containsKey(e.code)) {
					throw new SAXException("Duplicate entry: " + e.code);
				}
				switch (section) {
				case 0x1:
					languageEntries.add(e);
					break;
				case 0x2:
					categoryEntries.add(e);
					break;
				default:
					break;
				}
				
				// Maps the code to its idx, through which later language and category elements
				// find their array slot.
				index.put(e.code, new Integer(e.index));
			} else if (qName.equals("language")) {
				if (null == languages) {
					throw new SAXException("Unexpected language element");
				}
				String code = atts.getValue("code");
				if (null == code || !languageIndex.containsKey(code)) {
					throw new SAXException("Invalid code for " + qName);
				}
				int index = languageIndex.get(code).intValue();
				currentLanguage = languages[index];
			} else if (qName.equals("category")) {
				if (null == categories) {
					throw new SAXException("Unexpected categories element");
				}
				String code = atts.getValue("code");
				
				if (null == code || !categoryIndex.containsKey(code)) {
					throw new SAXException("Invalid code (" + code + ") for " + qName);
				}
				
				currentCategory = categoryIndex.get(code).intValue();
				
				// Zero, negative or missing leaves the default level; otherwise the value is
				// stored as a level index for this category.
				int sensibility = parseIntAttribute(atts, "sensibility");
				if (sensibility > 0)
					currentLanguage.setSensibility(currentCategory, sensibility);
			} else if (qName.equals("concept")) {
				// Indexes 0 to 3 match the four weights each category slot holds.
				int index = parseIntAttribute(atts, "idx");
				if (index < 0 || index > 3) {
					throw new SAXException("Invalid concept index: " + index);
				}
				float weight = parseFloatAttribute(atts, "weight");
				if (weight < 0.f) {
					throw new SAXException("Invalid concept weight for index: " + index);
				}
				currentLanguage.setWeight(currentCategory, index, weight);
			}
		}

		@Override
		public void endElement(String uri, String local, String qName)
				throws SAXException {
			// Whichever section closes second does the build, since each end tag checks the other
			// list, e.g. languages then categories builds at the categories end tag; buildResult
			// nulls both lists so it runs once.
			if (qName.equals("languages")) {
				if (null != categoryEntries)
					buildResult();
			} else if (qName.equals("categories")) {
				if (null != languageEntries)
					buildResult();
			}
		}
		
		/**
		 * Each entry lands at its own idx, so an idx at or past the entry count throws and parse()
		 * returns false; each Language gets one slot per category entry.
		 */
		private void buildResult() {
			categories = new Category[categoryEntries.size()];
			for (Entry e : categoryEntries) {
				Category c = new Category();
				c.setCode(e.code);
				c.setId(e.index);
				c.setName(e.name);
				categories[c.getId()] = c;
			}
			languages = new Language[languageEntries.size()];
			for (Entry e : languageEntries) {
				Language l = new Language(categoryEntries.size());
				l.setCode(e.code);
				l.setIndex(e.index);
				l.setFile(e.file);
				l.setName(e.name);
				languages[l.getIndex()] = l;
			}
			categoryEntries = null;
			languageEntries = null;
		}
	}
}
