/*
 * Parses the XML definitions with SAX into a language table, a category table and a key-to-path
 * file map. The handler first collects the entries of the languages and categories lists and
 * builds both tables when the second list closes. Only after that does it accept language
 * elements, whose nested category and concept elements write sensitivity levels and concept
 * weights into that Language. These writes use the language and category chosen by the enclosing
 * elements, so element order in the file matters. Any parse or validation error is logged, and
 * parse returns false.
 */
package as.you.core.dictionary.io;

import as.you.core.dictionary.Category;
import as.you.core.dictionary.Language;
import as.you.wish.util.Logger;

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
  /**
   * Filled from file elements; a repeated key keeps the last path.
   */
  private HashMap<String, String> files = new HashMap<String, String>();
  /**
   * Code-to-idx maps, one per list, used to reject duplicate codes and later to find a language or
   * category by code.
   */
  private Map<String, Integer> categoryIndexes = new HashMap<String, Integer>();
  private Map<String, Integer> languageIndexes = new HashMap<String, Integer>();
  
  public boolean parse(InputStream input) throws IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Do not resolve external entities.
    try {
      // Set before the parser is created, so that external entities in the definition file are not
      // fetched.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (Exception x) {
      // Features not supported by this parser; keep its defaults.
    }

    try {

      SAXParser parser = factory.newSAXParser();
      parser.parse(input, new DefinitionHandler());
      // True only when the whole document was handled without an exception; the tables can still
      // be null if one of the lists was absent.
      return true;

    } catch (Exception x) {
      Logger.logException(x);
    }
    return false;
  }
  
  public Map<String, String> getFiles() {
    return this.files;
  }

  public Language[] getLanguages() {
    return languages;
  }

  public Category[] getCategories() {
    return categories;
  }
  
  /**
   * An entry element of the languages or categories list.
   */
  private static class ParsedEntry {

    public int index;
    public String name;
    public String file;
    public String code;

    /**
     * Throws for a missing code or name, for a missing or negative idx, and, for languages, for a
     * missing file; a non-numeric idx raises NumberFormatException, which parse also catches.
     */
    public ParsedEntry(Attributes attrs, boolean isLanguage) throws SAXException {
      code = attrs.getValue("code");
      if (null == code) {
        throw new SAXException("code is mandatory in entry.");
      }
      name = attrs.getValue(  "name");
      if (null == name) {
        throw new SAXException("Invalid name attribute");
      }
      String idx = attrs.getValue(  "idx");
      index = idx != null ? Integer.parseInt(idx) : -1;
      if (index < 0) {
        throw new SAXException("Invalid index attribute: " + name);
      }
      if (isLanguage) {
        file = attrs.getValue(  "file");
        if (null == file) {
          throw new SAXException("Invalid language file");
        }
      }
    }
  }


  private class DefinitionHandler extends DefaultHandler {

    /**
     * 1 inside languages and 2 inside categories; tells each entry element which list it belongs
     * to.
     */
    private int listType = 0;
    /**
     * Set by each category element and read by its concept children as the slot to write in
     * currentLanguage.
     */
    private int currentCategory = -1;
    private Language currentLanguage = null;
    private String directory;
    private ArrayList<ParsedEntry> categoryEntries;
    private ArrayList<ParsedEntry> languageEntries;

    public DefinitionHandler() {
    }

    private int readIntAttribute(Attributes attrs, String name) {
      String value = attrs.getValue(  name);
      // Returns -1 for a missing attribute, so the callers' range checks reject it or, for
      // sensibility, skip it.
      return value != null ? Integer.parseInt(value) : -1;
    }

    private float readFloatAttribute(Attributes attrs, String name) {
      String value = attrs.getValue(  name);
      return value != null ? Float.parseFloat(value) : -1f;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
      if (qName.equals("languages")) {
        listType = 1;
        languageEntries = new ArrayList<ParsedEntry>();
        
      } else if (qName.equals("categories")) {
        listType = 2;
        categoryEntries = new ArrayList<ParsedEntry>();

      } else if (qName.equals("files")) {
        directory = attrs.getValue(  "directory");
        
      } else if (qName.equals("file")) {
        String key  = attrs.getValue(  "key");
        String name = attrs.getValue(  "name");
        if (null == name || null == key) {
          throw new SAXException("missing required attribute in file element.");
        }
        final File path = directory != null ? new File(directory, name) : new File(name);
        files.put(key, path.getPath());
        
      } else if (qName.equals("entry")) {
        Map<String, Integer> indexes = null;
        switch (listType) {
          case 1:
            indexes = languageIndexes;
            break;
          case 2:
            indexes = categoryIndexes;
            break;
          default:
            throw new SAXException("Unexpected entry.");
        }
        // Passing whether the language map was chosen makes the file attribute mandatory only for
        // language entries.
        ParsedEntry entry = new ParsedEntry(attrs, indexes == languageIndexes);
        // Codes must be unique within one list, but the same code may appear in both lists.
        if (indexes.containsKey(entry.code)) {
          throw new SAXException("Duplicate entry: " + entry.code);
        }
        switch (listType)
        {
          case 1:
            languageEntries.add(entry);
            break;
          case 2:
            categoryEntries.add(entry);
            break;
        }
        indexes.put(entry.code, new Integer(entry.index));
      } else if (qName.equals("language")) {
        // Language elements are accepted only after buildTables has run, that is, after both lists
        // have closed.
        if (null == languages) {
          throw new SAXException("Unexpected language element");
        }
        String code = attrs.getValue(  "code");
        if (null == code || !languageIndexes.containsKey(code)) {
          throw new SAXException("Invalid code for " + qName);
        }
        int idx = languageIndexes.get(code);
        currentLanguage = languages[idx];
        
      } else if (qName.equals("category")) {
        if (null == categories) {
          throw new SAXException("Unexpected categories element");
        }
        String code = attrs.getValue(  "code");
        if (null == code || !categoryIndexes.containsKey(code)) {
          throw new SAXException("Invalid code (" + code + ") for " + qName);
        }
        currentCategory = categoryIndexes.get(code);
        int sens = readIntAttribute(attrs, "sensibility");
        // Only positive levels are stored; a missing attribute (-1) or 0 leaves the slot's level
        // as it was.
        if (sens > 0)
        {
          currentLanguage.setLevel(currentCategory, sens);
        }

      } else if (qName.equals("concept")) {
        int idx = readIntAttribute(attrs, "idx");
        // Each slot has four concept weights, so idx must be 0 to 3; a missing idx (-1) also fails
        // here.
        if (idx < 0 || idx > 3) {
          throw new SAXException("Invalid concept index: " + idx);
        }
        float weight = readFloatAttribute(attrs, "weight");
        // A missing weight reads as -1 and is rejected like any other negative value; 0 is
        // allowed.
        if (weight < 0f) {
          throw new SAXException("Invalid concept weight for index: " + idx);
        }
        currentLanguage.setConceptWeight(currentCategory, idx, weight);
      }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	// Tables are built once both lists have been read.
    	if (qName.equals("languages")) {
    		// Whichever list closes second triggers the build, so the two lists may appear in
    		// either order.
    		if (null != categoryEntries) {
    			buildTables();
    		}
    	} else if (qName.equals("categories")) {
    		if (null != languageEntries) {
    			buildTables();
    		}
    	}
    }

  private void buildTables() {
    // Each entry goes to the slot named by its idx, not its position in the file; three categories
    // with idx 2, 0, 1 fill slots 2, 0 and 1.
    categories = new Category[categoryEntries.size()];
    for (ParsedEntry entry : categoryEntries) {
      Category category = new Category();
      category.setCode(entry.code);
      category.setIndex(entry.index);
      category.setName(entry.name);
      categories[category.getIndex()] = category;
    }
  	languages = new Language[languageEntries.size()];
    for (ParsedEntry entry : languageEntries) {
    	// Each language gets one weight slot per category, so category indexes address its
    	// entries.
    	Language language = new Language(categoryEntries.size());

      language.setCode(entry.code);
      language.setIndex(entry.index);
      language.setFile(entry.file);
      language.setName(entry.name);
      languages[language.getIndex()] = language;
    }
    // With the lists cleared, a later closing languages or categories tag does not rebuild or
    // replace the tables.
    categoryEntries = null;
    languageEntries = null;
  }
    
  }
}
