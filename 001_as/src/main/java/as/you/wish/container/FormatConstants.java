package as.you.wish.container;

/**
 * File format constants.
 * 
 */
public interface FormatConstants
{
  /** Header magic number */
  static final int MAGIC_HEADER = 0x41444646;   // "ADFF"
  
  /** Shell magic number */
  static final int MAGIC_WRAPPED = 0x41524646;  // "ARFF"
  
  /** XOR salt for shell meta info */
  static final int  SALT = 0x53616c74; // "Salt" 
  
  /** Flag algorithm: none (bit 5-8) */
  static final int ALGORITHM_NONE = 0;

  /** Flag compression: none (bit 1-4) */
  static final int COMPRESSION_NONE = 0;
  /** Flag compression: gzip (bit 1-4) */
  static final int COMPRESSION_GZIP = 1;
  /** Bit mask for compression flags */
  static final int COMPRESSION_MASK = 0xF;
  
  /**
   * readObject accepts both versions, while openStream accepts only VERSION_0.
   */
  static final int VERSION_0 = 0;
  static final int VERSION_1 = 1;

  /**
   * Algorithm bits 0xF0 and compression bits 0x0F share one flags int, e.g. 0x11 is crypto with
   * gzip.
   */
  static final int ALGORITHM_MASK = 0xF0;

  /** Flag algorithm: plaintext, no cryptography (bit 5-8) */
  static final int ALGORITHM_PLAIN = 0x00;
  
  /** Flag algorithm: cryptography (bit 5-8) */
  static final int ALGORITHM_CRYPTO = 0x10;

  static final int BYTE_MASK = 0xFF;
  
  /**
   * 256, the number of distinct byte values.
   */
  static final int BYTE_RANGE = BYTE_MASK + 1;
  
  /**
   * The fields are final, but numberTypes is stored as given, so its elements can still change.
   * readerClass needs a public no-argument constructor.
   */
  static final class ReaderInfo {
  	public ReaderInfo(short productCode, String readerName, Class<? extends Number>[] numberTypes,
  			Class<? extends ReaderRegistry.ValueReader> readerClass)
  	{
  		this.code = productCode;
  		this.readerClass = readerClass;
  		this.numberTypes = numberTypes;
  		this.name = readerName;
  	}
  	public final short code;
  	public final Class<? extends ReaderRegistry.ValueReader> readerClass;
  	public final Class<? extends Number>[] numberTypes;
  	public final String name;
  }
  
}
