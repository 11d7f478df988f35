/*
 * Decodes the tagged binary format that ObjectWriter produces. Each value is a one-byte tag
 * followed by a DataInputStream payload. The static readObject methods wrap a stream or byte range
 * and decode a single value with readValue. readValue dispatches on the tag and recurses for
 * lists, map entries and NetworkObjects. A NetworkObject class is found by id in TypeRegistry,
 * created through its no-argument constructor and then filled by its readFrom through the typed
 * read methods. Most of those typed methods also accept the null tag in place of their own.
 */
package as.you.wish.net.serial;

import as.you.wish.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectReader {
	private DataInputStream in;
	
	/**
	 * Reuses a DataInputStream it is given instead of wrapping it a second time.
	 */
	private ObjectReader(InputStream inputStream) {
		if (inputStream instanceof DataInputStream)
			this.in = (DataInputStream)inputStream;
		else
			this.in = new DataInputStream(inputStream);
	}
	
	
	/**
	 * IOExceptions pass through unchanged. Any other exception, such as a runtime error thrown
	 * inside a readFrom, is logged and wrapped, so callers handle only IOException. Only one value
	 * is read, and any bytes after it stay in the stream.
	 */
	public static Object readObject(InputStream inputStream) throws IOException {
		Object res = null;
		try {
			res = new ObjectReader(inputStream).readValue();
		}
		catch(IOException ex) {
			throw ex;
		}
		catch(Exception ex) {
			Logger.logException(ex);
			throw new IOException(ex);
		}
		return res;
	}

    public static Object readObject(byte[] sourceBytes) throws IOException {
        return ( sourceBytes != null ? readObject(sourceBytes,0, sourceBytes.length):null);
    }

    /**
     * timeLen is the number of bytes taken from fromOffset. A null array gives null instead of an
     * exception.
     */
    public static Object readObject(byte[] sourceBytes, int fromOffset, int timeLen) throws IOException {
        Object loRes = null;
        if (sourceBytes != null)
            loRes = readObject(new ByteArrayInputStream(sourceBytes, fromOffset, timeLen));
        return loRes;
    }
	
	/**
	 * At end of stream read returns -1, which matches no tag. readValue then reports invalid
	 * content and expectTag an invalid value.
	 */
	private int readTag() throws IOException {
		return in.read();
	}

	// Returns false for a null tag, true for the expected one.
	private boolean expectTag(int tag, String name) throws IOException {
		boolean res = true;
		int readTag = readTag();
		if (readTag == '0')
			res = false;
		else if (readTag != tag) {
			throw new IOException("Invalid " + name + " value.");
		}
		return res;
	}

	
	private int readRawInt() throws IOException {
		return in.readInt();
	}

	private double readRawDouble() throws IOException {
		return in.readDouble();
	}

	private byte[] readRawData(int len) throws IOException {
		// Reads at most 8192 bytes at a time instead of allocating len bytes up front. A declared
		// length larger than the input fails with EOFException once the input runs out. For
		// example, len 20000 is read in pieces of up to 8192, 8192 and 3616 bytes.
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			// read may return fewer bytes than requested, so the loop repeats until remaining
			// reaches 0.
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	private String readRawString() throws IOException {
		String res = null;
		int len = in.readInt();
		// A length of 0 or less reads no bytes and gives an empty string.
		if (len > 0) {
			byte[] buf = readRawData(len);
			res = new String(buf, "UTF-8");
		} else
			res = "";
		return res;
	}

	private Date readRawDate() throws IOException {
		Date res = null;
		long time = in.readLong();
		// Only a positive millisecond count produces a Date. A zero or negative count reads as
		// null.
		if (time > 0)
			res = new Date(time);
		return res;
	}

	private byte[] readRawBytes() throws IOException {
		byte[] res = null;
		int len = in.readInt();
		// A length of 0 gives null rather than an empty array.
		if (len > 0) {
			res = readRawData(len);
		}
		return res;
	}

	private List<Object> readRawList() throws IOException {
		// The element count comes first. A count of 0 or less gives an empty list.
		int len = readRawInt();
		List<Object> res = new ArrayList<Object>();
		while (len > 0) {
			res.add(readValue());
			len--;
		}
		return res;
	}

	private Map<Object, Object> readRawMap() throws IOException {
		int len = readRawInt();
		Map<Object, Object> res = new HashMap<Object, Object>();
		while (len > 0) {
			// Java evaluates arguments left to right, so the key is read before the value,
			// matching the order the writer uses.
			res.put(readValue(), readValue());
			len--;
		}
		return res;
	}

	
	private NetworkObject readRawNetworkObject() throws IOException {
		NetworkObject res = null;
		int typeId = readRawInt();
		Class<? extends NetworkObject> type = TypeRegistry.classForId(typeId);
		if (null == type) {
			throw new IOException("Unknow object type :"+typeId);
		}
		try {
			// The class needs an accessible no-argument constructor. Otherwise the reflection
			// exception is logged and wrapped in IOException.
			res = type.newInstance();
    		// readFrom consumes the object's fields from this same stream. If it reads more or
    		// fewer values than writeTo wrote, every later value is decoded from the wrong
    		// position.
    		res.readFrom(this);
		} catch (InstantiationException e) {
			Logger.logException(e);
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			Logger.logException(e);
			throw new IOException(e);
		}
		return res;
	}

	
	/**
	 * Booleans carry no payload; the tag alone gives the value. Ints come back as Integer and
	 * doubles as Double.
	 */
	protected Object readValue() throws IOException {
		Object res = null;
		int tag = readTag();
		switch (tag) {
		case '0':
			res = null;
			break;
		case 'I':
			res = readRawInt();
			break;
		case 'N':
			res = false;
			break;
		case 'Y':
			res = true;
			break;
		case 'D':
			res = readRawDouble();
			break;
		case 'S':
			res = readRawString();
			break;
		case 'O':
			res = readRawNetworkObject();
			break;
		case 'T':
			res = readRawDate();
			break;
		case 'R':
			res = readRawBytes();
			break;
		case 'A':
			res = readRawList();
			break;
		case 'M':
			res = readRawMap();
			break;
		default:
			throw new IOException("Invalid Stream content");
		}
		return res;
	}


	public int readInt() throws IOException {
		// A null tag gives 0, so a written null and a written 0 read back the same.
		return expectTag('I', "integer") ? readRawInt() : 0;
	}
	
	/**
	 * Unlike the other typed reads, the null tag is rejected here.
	 */
	public boolean readBoolean() throws IOException {
		boolean res = false;
		int tag = readTag();
		switch (tag) {
		case 'N':
			res = false;
			break;
		case 'Y':
			res = true;
			break;
		default:
			throw new IOException("Invalid Boolean type");
		}
		return res;
	}

	public double readDouble() throws IOException {
		// A null tag gives 0.0.
		return expectTag('D', "double") ? readRawDouble() : 0;
	}

	public String readString() throws IOException {
		String res = null;
		if (expectTag('S', "String"))
			res = readRawString();
		return res;
	}

	public Date readDate() throws IOException {
		Date res = null;
		if (expectTag('T', "Date"))
			res = readRawDate();
		return res;
	}
	
	public byte[] readBytes() throws IOException {
		byte[] res = null;
		if (expectTag('R', "Raw data"))
			res = readRawBytes();
		return res;
	}

	public List<?> readList() throws IOException {
		List<?> res = null;
		if (expectTag('A', "Array"))
			res = readRawList();
		return res;
	}

	public Map<?,?> readMap() throws IOException {
		Map<?,?> res = null;
		if (expectTag('M', "Map"))
			res = readRawMap();
		return res;
	}

	public NetworkObject readNetworkObject() throws IOException {
		NetworkObject res = null;
		if (expectTag('O', "Network Object"))
			res = readRawNetworkObject();
		return res;
	}
}
