/*
 * Models a named filter over numbered categories. It holds a mode value, a Flags bit set of
 * selected categories, and a count of how many indices are meaningful. The filter moves between
 * three forms: the binary stream of readFrom and writeTo, a string-keyed map of name, mode and
 * per-category booleans, and copies made by the copy constructor or copy.
 */
package as.you.app.home.profiles.model;

import as.you.wish.words.FlagList;
import as.you.wish.words.Flags;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A filter allowing or blocking one or more categories.
 *
 */
public class CategoryFilter extends NamedItem {
  /**
   * Mode values 0 to 5 are stored as plain ints; nothing here checks filterMode against them.
   */
  public static final int FILTER_MODE_0 = 0;
  public static final int FILTER_MODE_1 = 1;

  public static final int FILTER_MODE_2 = 2;
  public static final int FILTER_MODE_3 = 3;
  
  public static final int FILTER_MODE_4 = 4;
  public static final int FILTER_MODE_5 = 5;
  
  private static final String KEY_DISPLAY_NAME = "displayName";

  private static final String KEY_FILTER_MODE = "filterMode";

  private static final String KEY_CATEGORIES = "categories";

  public int filterMode;

  public Flags categories;

  /**
   * Carried only by copy; it is not part of the stream, the map or the copy constructor.
   */
  public FlagList flagList;

  public int categoryCount;

  public CategoryFilter() {
    super();
  }

  /**
   * Creates a category filter with values set explicitly.
   *
   * @param _name name of the filter
   * @param _mode filter mode
   * @param _categories flags specifying active categories
   * @param _categoryCount the total category count
   */
  public CategoryFilter(String _name, int _mode, Flags _categories, int _categoryCount) {
    super(_name);
    filterMode = _mode;
    categoryCount = _categoryCount;
    categories = _categories;
  }

  /**
   * Fields are read in the order writeTo writes them: name, mode, count, then the flag bits as one
   * int. Both methods must change together.
   */
  @Override
  public void readFrom(ObjectReader in) throws IOException {
    setName(in.readString());
    filterMode = in.readInt();
    categoryCount = in.readInt();
    categories = new Flags(in.readInt());
  }

  @Override
  public void writeTo(ObjectWriter out) throws IOException {
    out.writeString(getName());
    out.writeInt(filterMode);
    out.writeInt(categoryCount);
    out.writeInt(categories.getBits());
  }

  /* Copy constructor */
  public CategoryFilter(CategoryFilter _original) {
    // Builds a new Flags from the original's so the two filters do not share one object; flagList
    // is not carried over.
    this(_original.getName(), _original.filterMode, new Flags(_original.categories), _original.categoryCount);
  }

  public int getCategoryCount() {
    return categoryCount;
  }

  public void setCategoryCount(int _count) {
    categoryCount = _count;
  }
  
  /**
   * Emits one boolean per index below categoryCount, so flags at or beyond the count are dropped;
   * for example, count 3 with bits 0 and 2 set gives [true, false, true].
   */
  public Map<String, Object> toMap() {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put(KEY_DISPLAY_NAME, getName());
    data.put(KEY_FILTER_MODE, filterMode);
    ArrayList<Boolean> catList = new ArrayList<Boolean>();
    for (int i = 0; i < categoryCount; i++) {
      catList.add(categories.isSet(i));
    }
    data.put(KEY_CATEGORIES, catList);

    return data;
  }

  /**
   * categoryCount becomes the list length. A missing mode or category list throws on unboxing or
   * on size(), while a missing name is simply stored as null.
   */
  public static CategoryFilter fromMap(Map<?,?> data) {
    CategoryFilter filter = new CategoryFilter();
    filter.setName((String)data.get(KEY_DISPLAY_NAME));
    filter.filterMode = ((Number)data.get(KEY_FILTER_MODE)).intValue();
    filter.categories = new Flags();
    List<Boolean> categoryList = (List<Boolean>)data.get(KEY_CATEGORIES);
    for (int i=0; i < categoryList.size(); i++) {
      filter.categories.setFlag(i, categoryList.get(i).booleanValue());
    }
    filter.categoryCount = categoryList.size();
    return filter;
  }
  
  public String toString() {
    return toMap().toString();
  }

  public CategoryFilter copy() {
    // super.copy is a shallow clone, so categories and flagList are replaced with new instances
    // here to keep the copy from sharing them.
    CategoryFilter copy = (CategoryFilter)super.copy();
    copy.categories = new Flags(categories);
    if (flagList != null) {
      copy.flagList = new FlagList(flagList);
    }
    return copy;
  }

}
