/*
 * Defines the magic numbers, versions and flag bit fields of the container format read by
 * ContainerReader. It also defines ReaderInfo, which ties a format id to a display name, field
 * types and a Reader2 class.
 */
package as.you.wish.g;

public interface FormatConstants {
	
	int MAGIC_FILE       = 0x41444646;
	int MAGIC_HEADER     = 0x41524646;
	/**
	 * Both header layouts XOR the raw salt int with this value before logging it.
	 */
	int   SALT_XOR       = 0x53616C74;
	
	int VERSION_0        = 0x0;
	int   ALG_NONE       = 0x0;
	
	int VERSION_1        = 0x01;

	// Compression layers
	int COMPRESSION_MASK = 0x0000000F;
	int   COMPRESSION_NONE = 0x0000;
	int   COMPRESSION_GZIP = 0x0001;
	
	// Cipher layers
	int ALGORITHM_MASK   = 0x000000F0;
	int   ALGORITHM_PLAIN = 0x0000;
	int   ALGORITHM_CIPHER= 0x0010;
	
	int BYTE_MASK        = 0xFF;
	
	// Format Features Constants
	int FLAG_UTF16 = 0x0100;
	
	/**
	 * Format information and reader
	 */
	final class ReaderInfo {
		public final short id;
		public final String kindName;
		public final Class<? extends Number>[] fieldTypes;
		public final Class<? extends ReaderRegistry.Reader2> readerClass;
		public ReaderInfo( final short id, final String name, final Class<? extends Number>[] ftypes, final Class<? extends ReaderRegistry.Reader2> readerClass ) {
			this.id = id;
			this.readerClass = readerClass;
			this.fieldTypes = ftypes;
			this.kindName = name;
		}
	}

}
