package as.you.wish.h.b;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Writer for object serialization.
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
 * 
 */
public class ObjectWriter {
	private DataOutputStream out;

	private ObjectWriter(OutputStream stream) {
		if (stream instanceof DataOutputStream)
			out = (DataOutputStream) stream;
		else
			out = new DataOutputStream(stream);

	}

	/**
	 * Serialize an Object in the given OutputStream The object can be a simple
	 * value, a String, a Collection or an object implementing
	 * {@link NetworkObject}.
	 * 
	 * @param stream
	 *            The stream to write in
	 * @param data
	 *            The object to write
	 * @throws IOException
	 *             Throws when the writing fails
	 */
	public static void write(final OutputStream stream, final Object data) throws IOException {
		ObjectWriter writer = new ObjectWriter(stream);
		writer.writeObject(data);
		writer.flush();
	}

	/**
	 * * Serialize an Object in a byte[] The object can be a simple value, a
	 * String, a Collection or an object implementing {@link NetworkObject}.
	 * 
	 * @param data
	 *            The object to write
	 * @return The serialized object in a byte array
	 * @throws IOException
	 *             Throws when the writing fails
	 */
	public static byte[] toBytes(final Object data) throws IOException {
		if (null == data)
			return null;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		write(stream, data);
		return stream.toByteArray();
	}

	private void writeTag(final int id) throws IOException {
		assert (id < 256);
		out.writeByte(id);
	}

	private void flush() throws IOException {
		out.flush();
	}

	/***************** Simple types write methods *******************/

	/**
	 * Write a NULL value
	 * 
	 * @throws IOException
	 *             On writing error
	 */
	public void writeNull() throws IOException {
		writeTag(0x30);
	}

	/**
	 * Write an integer value
	 * 
	 * @param data
	 *            the integer value
	 * @throws IOException
	 *             On writing error
	 */
	public void writeInt(final int data) throws IOException {
		writeTag(0x49);
		out.writeInt(data);
	}

	/**
	 * Write a double value
	 * 
	 * @param data
	 *            the double value
	 * @throws IOException
	 *             On writing error
	 */
	public void writeDouble(final double data) throws IOException {
		writeTag(0x44);
		out.writeDouble(data);
	}

	/**
	 * Write a boolean value
	 * 
	 * @param data
	 *            the boolean value
	 * @throws IOException
	 *             On writing error
	 */
	public void writeBoolean(final boolean data) throws IOException {
		writeTag(data ? 0x59 : 0x4E);
	}

	/***************** Reference objects write methods *******************/

	private void writeNetworkObject(final NetworkObject networkObject) throws IOException {
		if (null == networkObject) {
			writeNull();
		} else {
			int id = TypeRegistry.idOf(networkObject.getClass());

			if (id == 0)
				throw new IOException("Object " + networkObject.getClass() + " not found in NetworkRegistry");

			writeTag(0x4F);
			out.writeInt(id);
			networkObject.writeTo(this);
		}
	}
	
	/**
	 * Write a String object using UTF-8 encoding
	 * 
	 * @param data
	 *            The String to write
	 * @throws IOException
	 *             On writing error
	 */
	public void writeString(final String data) throws IOException {
		if (null == data) {
			writeNull();
		} else {
			writeTag(0x53);
			byte[] b = data.getBytes("UTF-8");
			out.writeInt(b.length);
			if (b.length > 0)
				out.write(b);
		}
	}
	
	/**
	 * Write a Date object with ms precision
	 * 
	 * @param data
	 *            The Date to write
	 * @throws IOException
	 *             On writing error
	 */
	public void writeDate(final Date data) throws IOException {
		if (null == data) {
			writeNull();
		} else {
			writeTag(0x54);
			out.writeLong(data.getTime());
		}
	}

	/**
	 * Write a Byte[] object
	 * 
	 * @param data
	 *            The byte[] to write
	 * @throws IOException
	 *             On writing error
	 */
	public void writeBytes(final byte[] data) throws IOException {
		if (null == data) {
			writeNull();
		} else {
			writeTag(0x52);
			out.writeInt(data.length);
			if (data.length > 0)
				out.write(data);
		}
	}

	/**
	 * Write an array/List of Object
	 * 
	 * @param data
	 *            The array to write
	 * @throws IOException
	 *             On writing error
	 */
	public void writeList(final List<?> data) throws IOException {
		if (null == data) {
			writeNull();
		} else {
			writeTag(0x41);
			int size = data.size();
			out.writeInt(size);

			Iterator<?> it = data.iterator();
			while (it.hasNext())
				writeObject(it.next());
		}
	}

	/**
	 * Write a Map of Objects
	 * 
	 * @param data
	 *            The map to write
	 * @throws IOException
	 *             On writing error
	 */
	public void writeMap(final Map<?, ?> data) throws IOException {
		if (null == data) {
			writeNull();
		} else {
			writeTag(0x4D);

			int size = data.size();
			out.writeInt(size);
			if (size > 0) {
				Iterator<?> it = data.entrySet().iterator();
				while (it.hasNext()) {
					Entry<?, ?> entry = (Entry<?, ?>) it.next();
					writeObject(entry.getKey());
					writeObject(entry.getValue());
				}
			}
		}
	}

	/**
	 * Serialize a simple object : Integer, Long, Float, Double, Boolean,
	 * String, Date, byte[], Map, List, NetworkObject or NULL
	 * 
	 * @param o
	 *            The object to serialize
	 * 
	 * @throws IOException
	 *             Throw when writing fails
	 */
	protected void writeObject(final Object o) throws IOException {
		if (null == o) {
			writeNull();
		} else if (o instanceof String) {
			writeString((String) o);
		} else if (o instanceof Integer || o instanceof Long) {
			writeInt(((Number) o).intValue());
		} else if (o instanceof Float || o instanceof Double) {
			writeDouble(((Number) o).doubleValue());
		} else if (o instanceof Boolean) {
			writeBoolean(((Boolean) o).booleanValue());
		} else if (o instanceof NetworkObject) {
			writeNetworkObject((NetworkObject) o);
		} else if (o instanceof Date) {
			writeDate((Date) o);
		} else if (o instanceof byte[]) {
			writeBytes((byte[]) o);
		} else if (o instanceof List<?>) {
			writeList((List<?>) o);
		} else if (o instanceof Map<?, ?>) {
			writeMap((Map<?, ?>) o);
		} else {
			throw new IllegalArgumentException("Must be a serializable object: " + o);
		}
	}
}
