package as.you.wish.h.b;

import as.you.wish.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader for object deserialization.
 * <p>
 * Protocol description looks like:
 * </p>
 * 
 * <pre>
 * - Protocol objects use 1 Tag byte to define the object's type
 * - 0x30 '0' 							=> NULL
 * 
 * ** Constants value
 * - 0x4E 'N'							=> FALSE constant
 * - 0x59 'Y'							=> TRUE constants
 * 
 * * Objects
 * - 0x49 'I' + int						=> Integer
 * - 0x44 'D' + double					=> Double
 * - 0x53 'S' + int:  lengh char[]		=> UTF-8 Encoded String
 * - 0x52 'R' + int:  lengh byte[]		=> binary object
 * - 0x4F 'O' + int:  classId fields[]	=> Network Object
 * - 0x54 'T' + long: time UTC 			=> DateTime encoded in UTC
 * 
 * * Collections
 * - 0x41 'A' + int:  count  entries[] 	=> Array
 * - 0x4D 'M' + int:  count  entries[] 	=> Map
 * </pre>
 * 
 * <p>
 * Classes type must be registered in the
 * {@link TypeRegistry} object in order to be able to
 * identified during decoding
 * </p>
 * 
 * 
 * 
 */
public class ObjectReader {
	private DataInputStream in;

	private ObjectReader(InputStream stream) {
		if (stream instanceof DataInputStream)
			in = (DataInputStream) stream;
		else
			in = new DataInputStream(stream);
	}

	/**
	 * Read a serialized object from the given input stream
	 * 
	 * @param stream
	 *            The stream to read from
	 * @return The deserialized object
	 * @throws IOException
	 *             Throw when the stream is ending or corrupted
	 */
	public static Object readFromStream(final InputStream stream) throws IOException {
		Object result = null;
		try {
			ObjectReader reader = new ObjectReader(stream);
			result = reader.readObject();
		} catch (IOException e) {
			// We want to know is the connexion is broken
			throw e;
		} catch (Exception e) {
			Logger.logException(e);
			throw new IOException(e);
		}
		return result;
	}

	/**
	 * Read an object from the given byte array starting a offset 0
	 * 
	 * @param data
	 *            The byte array
	 * @return The deserialized object or NULL
	 * @throws IOException
	 *             Throw when the stream is ending or corrupted
	 */
	public static Object readFromBytes(final byte[] data) throws IOException {
		return (null != data) ? readFromBytesRange(data, 0, data.length) : null;
	}

	/**
	 * Read an object from the given byte array the given offset/lenght
	 * 
	 * @param data
	 *            The byte array
	 * @param offset
	 *            Offset of the array from which we read the object
	 * @param lenght
	 *            Expected lenght of the object encoded
	 * @return The deserialized object or NULL
	 * @throws IOException
	 *             Throw when the stream is ending or corrupted
	 */
	public static Object readFromBytesRange(final byte[] data, int offset, int lenght) throws IOException {
		return (null != data) ? readFromStream(new ByteArrayInputStream(data, offset, lenght)) : null;
	}

	/**
	 * Read the next Tag type from the input stream
	 * 
	 * @return the Byte Tag
	 * 
	 * @throws IOException
	 */
	private int readTag() throws IOException {
		return in.read();
	}

	/**
	 * Read a tag in the stream, check its type in regard to the expected one
	 * and throw an error in case of invalid tag
	 * 
	 * @param tag
	 *            The expected tag
	 * @param label
	 *            Label of the object for debugging purpose
	 * @return true if the tag is a valid Tag, false if its NULL
	 * @throws IOException
	 */
	private boolean expectTag(final int tag, final String label) throws IOException {
		int b = readTag();
		if (b == 0x30)
			return false;
		if (b != tag)
			throw new IOException("Invalid " + label + " value.");
		return true;
	}

	/***************** Simple Type Raw readers *********************/

	/**
	 * Read a raw integer from the stream
	 * 
	 * @return The decoded integer
	 * 
	 * @throws IOException
	 *             On IO error
	 */
	private int readRawInt() throws IOException {
		return in.readInt();
	}

	/**
	 * Read a raw floating point number from the stream
	 * 
	 * @return The decoded value
	 * 
	 * @throws IOException
	 *             On IO error
	 */
	private double readRawDouble() throws IOException {
		return in.readDouble();
	}

	/**
	 * Read a raw String from the stream
	 * 
	 * @return The decoded String
	 * 
	 * @throws IOException
	 *             On IO error
	 */
	private String readRawString() throws IOException {
		int lenght = in.readInt();
		if (lenght > 0) {
			byte[] data = readRawData(lenght);
			return new String(data, "UTF-8");
		}
		return "";
	}

	/**
	 * Read the given number of bytes from the stream, growing the buffer as
	 * the data arrives
	 * 
	 * @param lenght
	 *            Number of bytes to read
	 * @return The bytes read
	 * 
	 * @throws IOException
	 *             On IO error or if the stream ends early
	 */
	private byte[] readRawData(final int lenght) throws IOException {
		int chunkSize = Math.min(lenght, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = lenght;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	/**
	 * Read a raw Date from the stream with ms precision
	 * 
	 * @return The decoded Date
	 * 
	 * @throws IOException
	 *             On IO error
	 */
	private Date readRawDate() throws IOException {
		long time = in.readLong();
		if (time > 0)
			return new Date(time);
		return null;
	}

	/**
	 * Read a Raw byte[] from the stream
	 * 
	 * @return The decoded byte[]
	 * 
	 * @throws IOException
	 *             On IO error
	 */
	private byte[] readRawBytes() throws IOException {
		byte[] result = null;
		int lenght = in.readInt();
		if (lenght > 0) {
			result = readRawData(lenght);
		}

		return result;
	}

	/**
	 * Read a raw List from the stream
	 * 
	 * @return The decoded List
	 * 
	 * @throws IOException
	 *             On IO error
	 */
	private List<Object> readRawList() throws IOException {
		int count = readRawInt();
		List<Object> result = new ArrayList<Object>();
		while (count-- > 0)
			result.add(readObject());
		return result;
	}

	/**
	 * Read a raw Map from the stream
	 * 
	 * @return The decoded Map
	 * 
	 * @throws IOException
	 *             On IO error
	 */
	private Map<Object, Object> readRawMap() throws IOException {
		int count = readRawInt();
		Map<Object, Object> result = new HashMap<Object, Object>();
		while (count-- > 0) {
			Object k = readObject();
			Object v = readObject();
			result.put(k, v);
		}
		return result;
	}

	/**
	 * Read an object previously registered against its Id
	 * 
	 * @return The NetworkObject created from the stream
	 * 
	 * @throws IOException
	 *             On IO error
	 */
	private NetworkObject readRawNetworkObject() throws IOException {
		int classId = readRawInt();

		Class<? extends NetworkObject> objectClass = TypeRegistry.classForId(classId);
		if (null == objectClass)
			throw new IOException("Unknow object type :" + classId);

		NetworkObject result = null;
		try {
			result = objectClass.newInstance();
			result.readFrom(this);
		} catch (InstantiationException e) {
			Logger.logException(e);
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			Logger.logException(e);
			throw new IOException(e);
		}

		return result;
	}

	/**
	 * Read any object from the stream
	 * 
	 * @return The decoded object or NULL if the stream does not contain any
	 *         object
	 * 
	 * @throws IOException
	 *             On IO error
	 */
	protected Object readObject() throws IOException {
		int b = readTag();
		switch (b) {
		case 0x59: // Y
			return true;

		case 0x4E: // N
			return false;

		case 0x30: // 0
			return null;

		case 0x49: // I
			return readRawInt();

		case 0x44: // D
			return readRawDouble();

		case 0x53:
			// S
			return readRawString();

		case 0x54:
			// T
			return readRawDate();

		case 0x52: // R
			return readRawBytes();

		case 0x41: // A
			return readRawList();

		case 0x4D: // M
			return readRawMap();

		case 0x4F: // O
			return readRawNetworkObject();

		default:
			throw new IOException("Invalid Stream content");
		}
	}

	/***************** Simple type readers *************************/

	/**
	 * Read an integer from the stream
	 * 
	 * @return The integer in the stream
	 * @throws IOException
	 *             if the tag is neither an integer nor NULL
	 */
	public int readInt() throws IOException {
		return expectTag(0x49, "integer") ? readRawInt() : 0;
	}

	/**
	 * Read a boolean value
	 * 
	 * @return boolean data, can be TRUE or FALSE
	 * @throws IOException
	 *             Throw on error
	 */
	public boolean readBoolean() throws IOException {
		switch (readTag()) {
		case 0x4E:
			return false;

		case 0x59:
			return true;

		default:
			throw new IOException("Invalid Boolean type");
		}
	}

	/**
	 * Read a floating point value
	 * 
	 * @return Decoded floating point value
	 * @throws IOException
	 *             Throw on error
	 */
	public double readDouble() throws IOException {
		return expectTag(0x44, "double") ? readRawDouble() : 0.0;
	}

	/**
	 * Read a String object from the stream
	 * <p>
	 * Protocol use UTF-8 encoding by default
	 * </p>
	 * 
	 * 
	 * @return The String in the stream, NULL if the stream does not contain any
	 *         String
	 * @throws IOException
	 *             Throw on error
	 */
	public String readString() throws IOException {
		return expectTag(0x53, "String") ? readRawString() : null;
	}

	/**
	 * Read a Date stored in the stream with ms precision
	 * 
	 * @return Decoded Date, NULL if the stream does not contain any Date
	 * @throws IOException
	 *             Throw on error
	 */
	public Date readDate() throws IOException {
		return expectTag(0x54, "Date") ? readRawDate() : null;
	}

	/**
	 * Read a Byte[] object stored in the stream
	 * 
	 * @return The Byte[] in the stream, NULL if the stream does not contain any
	 *         Byte[]
	 * @throws IOException
	 *             Throw on error
	 */
	public byte[] readBytes() throws IOException {
		return expectTag(0x52, "Raw data") ? readRawBytes() : null;
	}

	/**
	 * Read an array from the stream
	 * 
	 * @return The Array in the stream, NULL if the stream does not contain any
	 *         Array
	 * @throws IOException
	 *             Throw on error
	 */
	public List<?> readList() throws IOException {
		return expectTag(0x41, "Array") ? readRawList() : null;
	}

	/**
	 * Read a Map from the stream
	 * 
	 * @return the Map in the stream, NULL if the stream does not contain any
	 *         Map
	 * @throws IOException
	 *             Throw on error
	 */
	public Map<?, ?> readMap() throws IOException {
		return expectTag(0x4D, "Map") ? readRawMap() : null;
	}

	/****************************************************************
	 * Reference Object reading functions
	 **************************************************************************/

	/**
	 * Read a NetworkObject from the stream
	 * 
	 * @return The NetworkObject in the stream, NULL in case of error or if the
	 *         stream does not contain any NetworkObject
	 * @throws IOException
	 *             Throw on error
	 */
	public NetworkObject readNetworkObject() throws IOException {
		return expectTag(0x4F, "Network Object") ? readRawNetworkObject() : null;
	}
}
