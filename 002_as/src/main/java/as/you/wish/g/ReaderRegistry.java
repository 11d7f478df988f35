/*
 * Maps format bytes to ReaderInfo in a static HashMap with no locking of its own. ContainerReader
 * uses it to name a format in logs and to build a fresh Reader2 by reflection for each read.
 */
package as.you.wish.g;

import as.you.wish.f.DebugFlags;
import as.you.wish.f.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReaderRegistry {
	
	private static Map<Byte, FormatConstants.ReaderInfo> readers = new HashMap<Byte, FormatConstants.ReaderInfo>();
	
	public static void register( byte format, FormatConstants.ReaderInfo info ) {
		Byte byte_format = new Byte(format);
		// Registering the same byte twice throws, and the first entry is kept.
		if(readers.containsKey( byte_format )) throw new IllegalArgumentException( "Reader for " + format + " already defined" );
		readers.put(byte_format, info);
	}
	
	/**
	 * Returns null when DebugFlags reports disabled or when the format is unknown.
	 */
	public static String describe(byte format) {
		String kind = null;
		if(!DebugFlags.isDisabled()) {
			FormatConstants.ReaderInfo ri = readers.get( new Byte( format ) );
			if( null != ri ) kind = ri.kindName;
		}
		return kind;
	}
	
	/**
	 * Returns null if the format is unknown, has no reader class, or newInstance fails; that error
	 * is only logged, and readRecords then throws IOException.
	 */
	public static Reader2 createReader(byte format) {
		Reader2 hietsnim = null;
		FormatConstants.ReaderInfo ri = readers.get( new Byte( format ) );
		if( null != ri && null != ri.readerClass ) {
			try {
				hietsnim = ri.readerClass.newInstance();
			} catch( Exception ex ) {
				Log.error( ex );
			}
		}
		return hietsnim;
	}
	
	/**
	 * Callers invoke init first, then readField once per record, then result.
	 */
	public static abstract class Reader2 {
		public abstract void init(int checksum);
		public abstract Object result();
		public abstract void readField(String key, int type, DataInputStream ms) throws IOException;
	}

}
