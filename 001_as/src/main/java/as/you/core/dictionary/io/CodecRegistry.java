package as.you.core.dictionary.io;

import as.you.wish.container.FormatConstants;
import as.you.wish.container.ReaderRegistry;

/**
 * Registers the readers for the record types used in .def files.
 *
 * @see ReaderRegistry
  */
public class CodecRegistry {

/**
   * The weighted words type defined as 1 byte value = -1.
   */
  public final static byte WEIGHTED_TYPE_ID = -1;

  /**
   * The categorized words type defined as 1 byte value = -2.
   */
  public final static byte CATEGORIZED_TYPE_ID = -2;

  /**
   * The languages type defined as 1 byte value = -3.
   */
  public final static byte LANGUAGES_TYPE_ID = -3;

  /**
   * The filter words type defined as 1 byte value = -4.
   */
  public final static byte FILTER_TYPE_ID = -4;


  /**
   * Weighted words: byte, byte and float values per word.
   */
  public final static FormatConstants.ReaderInfo WEIGHTED_WORDS = new FormatConstants.ReaderInfo(WEIGHTED_TYPE_ID,
          "Weighted words",
          new Class[]{Byte.class, Byte.class, Float.class},
          SparseMatrixReader.class);

  /**
   * Categorized words: one byte value per category of a word.
   */
  public final static FormatConstants.ReaderInfo CATEGORIZED_WORDS = new FormatConstants.ReaderInfo(CATEGORIZED_TYPE_ID,
          "Categorized words",
          new Class[]{Byte.class},
          CategorizedWordsCodec.class);

  /**
   * Languages data: byte index and float weight values per word.
   */
  public final static FormatConstants.ReaderInfo LANGUAGES = new FormatConstants.ReaderInfo(LANGUAGES_TYPE_ID,
          "Languages",
          new Class[]{Byte.class, Float.class},
          LanguagesCodec.class);

  /**
   * Filter words: byte index and byte amount values per word.
   */
  public final static FormatConstants.ReaderInfo FILTER_WORDS = new FormatConstants.ReaderInfo(FILTER_TYPE_ID,
          "Filter Words",
          new Class[]{Byte.class, Byte.class},
          FilterWordsCodec.class);
  
  /**
   * Whether the readers have been registered.
   */
  private static boolean registered = false;

  /**
   * Register .def specific types definition. 
   * <ul>
   * <li>LANGUAGES_TYPE_ID <-> LANGUAGES</li>
   * <li>FILTER_TYPE_ID <-> FILTER_WORDS</li>
   * <li>WEIGHTED_TYPE_ID <-> WEIGHTED_WORDS</li>
   * <li>CATEGORIZED_TYPE_ID <-> CATEGORIZED_WORDS</li>
   * </ul>
   */
  public static synchronized void register() {
    // Dictionary's static initializer calls this. The flag and synchronized make the registrations
    // happen once, even with concurrent or repeated callers.
    if (!registered) {
      // The flag is set before registering, so if any register call throws, later calls do not
      // retry.
      registered = true;
      // assign codec
      ReaderRegistry.register(LANGUAGES_TYPE_ID, LANGUAGES);
      // assign codec
      ReaderRegistry.register(FILTER_TYPE_ID, FILTER_WORDS);
      // assign codec
      ReaderRegistry.register(WEIGHTED_TYPE_ID, WEIGHTED_WORDS);
      // assign codec
      ReaderRegistry.register(CATEGORIZED_TYPE_ID, CATEGORIZED_WORDS);
    }
  }
}
