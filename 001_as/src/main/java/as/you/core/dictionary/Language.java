/*
 * Holds one language's data: its identity fields, the two tables read for it (weighted words and a
 * category map), and a lazily filled array of per-slot sensitivity levels and four concept
 * weights. Slots without an entry read as defaults, a level weight of 0.36 and concept weights of
 * 1.0. The first setLevel or setConceptWeight on a slot creates its entry.
 */
package as.you.core.dictionary;

import as.you.core.dictionary.io.SparseMatrixReader;
import as.you.wish.words.WordMap;
import as.you.wish.words.WordTable;

public class Language
{
  /**
   * Sensitivity level and concept weights of one category.
   */
  private static class WordEntry {

    /**
     * Returned by getWeightVector for every slot with no entry; the array itself is shared, so
     * callers must treat it as read-only.
     */
    private final static float[] DEFAULT_WEIGHTS = {
      1.0f, 1.0f, 1.0f, 1.0f
    };

    /*
     * Weights selected by the sensitivity level.
     */
    private final static float[] WEIGHT_LEVELS = {
      0.15f, 0.2f, 0.3f, 0.34f, 0.36f, 0.4f, 0.44f
    };

    static float getDefaultWeight(int of) {
      return DEFAULT_WEIGHTS[of];
    }

    static float[] getDefaultWeights() {
      return DEFAULT_WEIGHTS;
    }

    static float getDefaultLevelWeight() {
      return WEIGHT_LEVELS[4];
    }

    /**
     * Level 4 selects 0.36f, the same value getDefaultLevelWeight gives, so a slot's level weight
     * does not change when its entry is created.
     */
    private int level = 4;
    /**
     * Starts as zeros, not as DEFAULT_WEIGHTS, so once a slot's entry exists, any concept weight
     * not set on it reads as 0.0 instead of 1.0.
     */
    private float[] conceptWeights = new float[4];

    public WordEntry() {

    }

    public float getLevelWeight() {
      // level indexes WEIGHT_LEVELS directly, so only levels 0 to 6 are usable; for example, level
      // 2 gives 0.3f.
      return WEIGHT_LEVELS[level];
    }

    public void setLevel(int level)
    {
      this.level = level;
    }

    public float[] getConceptWeights()
    {
      return conceptWeights;
    }

    public float getConceptWeight(int entry)
    {
      return conceptWeights[entry];
    }

    public void setConceptWeight(float weight, int entry)
    {
      conceptWeights[entry] = weight;
    }
  }

  private int index;
  private String code;
  private String name;
  private String file;
  private WordEntry[] wordEntries;
  private WordMap categoryMap;

  private WordTable<SparseMatrixReader.Update> weightedWords;

  public Language(int wordCount)
  {
    // One slot per index that setLevel and setConceptWeight may address; DefinitionParser sizes it
    // by the category count.
    this.wordEntries = new WordEntry[wordCount];
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public String getCode()
  {
    return code;
  }

  public void setCode(String code)
  {
    this.code = code;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getFile()
  {
    return file;
  }

  public void setFile(String file)
  {
    this.file = file;
  }

  private WordEntry getEntry(int index)
  {
    return wordEntries[index];
  }

    private void setEntry(WordEntry entry, int index)
  {
    this.wordEntries[index] = entry;
  }

  public float getLevelWeight(int wordIndex)
  {
    return getEntry(wordIndex) != null ? getEntry(wordIndex).getLevelWeight() : WordEntry.getDefaultLevelWeight();
  }

  public float[] getWeightVector(int wordIndex)
  {
    return getEntry(wordIndex) != null ? getEntry(wordIndex).getConceptWeights() : WordEntry.getDefaultWeights();
  }

  public float getConceptWeight(int wordIndex, int conceptIndex)
  {
    return getEntry(wordIndex) != null ? getEntry(wordIndex).getConceptWeight(conceptIndex) : WordEntry.getDefaultWeight(conceptIndex);
  }

  public void setLevel(int wordIndex, int level)
  {
    WordEntry entry = getEntry(wordIndex);
    // Entries are created on first write.
    if (null == entry) {
      entry = new WordEntry();
      setEntry(entry, wordIndex);
    }
    entry.setLevel(level);
  }

  public void setConceptWeight(int wordIndex, int conceptIndex, float weight)
  {
    WordEntry entry = getEntry(wordIndex);
    // Entries are created on first write.
    if (null == entry) {
      entry = new WordEntry();
      setEntry(entry, wordIndex);
    }
    entry.setConceptWeight(weight, conceptIndex);
  }

  public WordMap getCategoryMap()
  {
    return categoryMap;
  }

  public void setCategoryMap(WordMap map)
  {
    this.categoryMap = map;
  }

  public WordTable<SparseMatrixReader.Update> getWeightedWords()
  {
    return weightedWords;
  }

  public void setWeightedWords(WordTable<SparseMatrixReader.Update> sparseWords)
  {
    this.weightedWords = sparseWords;
  }
}
