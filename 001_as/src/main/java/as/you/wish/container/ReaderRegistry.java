/*
 * Keeps a static map from product-code byte to ReaderInfo, filled through register, which rejects
 * a code that is already present. getReaderName supplies a display name for logging. createReader
 * makes a new ValueReader on each call from the info's class; ContainerReader then sets its
 * version, feeds it the fields and calls build.
 */
package as.you.wish.container;

import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of value readers by product code.
 * 
 */
public class ReaderRegistry 
{
	private static Map<Byte,FormatConstants.ReaderInfo> readers = new HashMap<Byte,FormatConstants.ReaderInfo>();
	
	public static void register(byte productCode, FormatConstants.ReaderInfo info)
	{
		Byte codeValue = new Byte(productCode);
		if (readers.containsKey(codeValue)) {
			throw new IllegalArgumentException("Reader for " + productCode + " already defined");
		}
		readers.put(codeValue, info);
	}
	
	public static String getReaderName(byte productCode)
	{
		String readerName = null;
		// Returns null when running as an application or when the code is unknown.
		if (!Environment.isApplication()) {
			FormatConstants.ReaderInfo readerInfo = readers.get(new Byte((byte)productCode));
			if (null != readerInfo) {
				readerName = readerInfo.name;
			}
		}
		return readerName;
	}
	
	public static abstract class ValueReader {
		public abstract void readField(String key, int valueKind, DataInputStream in) throws IOException;
		public abstract Object build();
		public abstract void setVersion(int readerVersion);
	}
	
	public static ValueReader createReader(byte productCode)
	{
		ValueReader reader = null;
		FormatConstants.ReaderInfo readerInfo = readers.get(new Byte((byte)productCode));
		// Returns null when the code is unknown, has no class, or newInstance fails (which needs a
		// public no-argument constructor); a failure is logged, not thrown.
		if (null != readerInfo && null != readerInfo.readerClass) {
			try {
				Class<? extends ValueReader> readerClass = readerInfo.readerClass;
				reader = readerClass.newInstance();
			}
			catch (Exception ex) {
				Logger.logException(ex);
			}
		}
		return reader;
	}
}
